package com.telvevel.shortwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import app.list.StationRecord;
import app.list.StationStore;
import app.list.StringIds;
import com.google.android.material.tabs.TabLayout;
import csv.CsvReader;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("NewApi")
public class main extends AppCompatActivity implements TabLayout.c_2 {
    /**
     * Static, so a value set during one refresh stays for later refreshes in the same process.
     */
    static String bandPrefix = "b";

    /**
     * Pairs a schedule response with the body string that is taken as the schedule version.
     */
    private static class ResponseHolder {
        final HttpResponse intCompare;
        final String body;

        ResponseHolder(HttpResponse response, String body) {
            this.intCompare = response;
            this.body = body;
        }
    }

    /**
     * Rebuilds the schedule, station and receiver tables from downloads. Progress goes 0-20 while
     * the CSV is read, 20-90 while entries are matched and 90-100 while receivers are inserted. It
     * throws IOException when no schedule CSV can be fetched.
     */
    @SneakyThrows
    public static void refreshSchedules(UpdateFragment.UpdateTask.ProgressPublisher onProgressUpdate, Context context) {
        System.gc();
        Integer count1 = 0;
        SharedPreferences prefs = context.getSharedPreferences("swprefs",MODE_PRIVATE);
        Set<String> set1=prefs.getStringSet("favset", new HashSet<String>());

        // Copy the bundled offline map archive into the osmdroid folder
        if(prefs.getBoolean("ext", false)) {

            Log.i("SW2", "downloading maps");
            String state = Environment.getExternalStorageDirectory().toString();
            if (state != null) {
                File f = new File(state + "/osmdroid/");
                if (!f.exists()) {
                    f.mkdirs();
                }
                f = new File(state + "/osmdroid/sws.zip");
                // An existing sws.zip is never overwritten.
                if (!f.exists()) {
                    InputStream in = context.getResources().openRawResource(StringIds.appTitle);
                    FileOutputStream out = null;
                    boolean isErr = false;
                    try {

                        out = new FileOutputStream(f);
                    } catch (FileNotFoundException e) {
                        isErr = true;
                        e.printStackTrace();
                    }
                    byte[] buff = new byte[1024];
                    int read = 0;

                    if (!isErr) {
                        try {

                            while ((read = in.read(buff)) > 0) {
                                out.write(buff, 0, read);


                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (java.lang.NullPointerException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

            }
        }else{
            Log.i("SW2", "NOT downloading maps");
        }

        SQLiteDatabase db =null;
        try {
            // Errors while creating tables are logged and the method carries on.
            db = context.openOrCreateDatabase("shortwave", context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS stations (id LONG PRIMARY KEY, name VARCHAR, country VARCHAR)");
            db.execSQL("CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, stationname VARCHAR, freq VARCHAR, transname VARCHAR, logdatetime DATETIME, language VARCHAR, country VARCHAR, rxloc VARCHAR, power VARCHAR,azi VARCHAR,lat VARCHAR,long VARCHAR,logtext VARCHAR,target VARCHAR, filename VARCHAR, sig VARCHAR, url VARCHAR)");

            db.execSQL("CREATE TABLE IF NOT EXISTS schedule (id LONG PRIMARY KEY, timestart VARCHAR, timeend VARCHAR, station INTEGER, target INTEGER, language INTEGER, fav BOOLEAN)");

            db.execSQL("CREATE TABLE IF NOT EXISTS frequencyschedule (id INTEGER PRIMARY KEY, frequency VARCHAR, schedule VARCHAR, transmitter INTEGER, azi VARCHAR, power VARCHAR, fav STRING)");

            db.execSQL("CREATE TABLE IF NOT EXISTS targets (id INTEGER PRIMARY KEY, code VARCHAR, target  VARCHAR, type LONG, lat VARCHAR, long VARCHAR)");
            // transmitters is rebuilt on every run, so changes to its columns take effect. The
            // other tables keep the columns they were first created with.
            db.execSQL("DROP TABLE IF EXISTS transmitters;");
            db.execSQL("CREATE TABLE IF NOT EXISTS transmitters (id INTEGER PRIMARY KEY, transmitter VARCHAR, code VARCHAR, country VARCHAR, latitude VARCHAR, longitude VARCHAR)");

            db.execSQL("CREATE TABLE IF NOT EXISTS languages (id INTEGER PRIMARY KEY, language VARCHAR, code VARCHAR)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sdr (id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, kiwiid VARCHAR, cont int, name VARCHAR, loc VARCHAR, url VARCHAR)");
            // Adds the url column to sdr tables created without it; the error when it already exists is ignored.
            try { db.execSQL("ALTER TABLE sdr ADD COLUMN url VARCHAR"); } catch (Exception ignore) { }

        }

        catch (Exception e) {
            Log.e("Error", "Error", e);
        }
        finally {
            if (db != null)
                db.close();
        }

        db = context.openOrCreateDatabase("shortwave", context.MODE_PRIVATE, null);
        // All tables are emptied before prepareDatabase. The language and transmitter lookups
        // below read what is in those tables after this point.
        db.execSQL("DELETE FROM frequencyschedule;");
        db.execSQL("DELETE FROM schedule;");
        db.execSQL("DELETE FROM languages;");
        db.execSQL("DELETE FROM stations;");
        db.execSQL("DELETE FROM targets;");
        db.execSQL("DELETE FROM transmitters");
        db.execSQL("DELETE FROM sdr");
        prepareDatabase(context);
        HttpResponse response = null;
        BufferedReader r = null;
        HttpClient client = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        String VersionCode="",schedule_version="";
        SimpleDateFormat newDateFormat = new SimpleDateFormat("y");
        SimpleDateFormat newDateFormat2 = new SimpleDateFormat("M");
        Integer int_compare = 0;
        Integer y = Integer.valueOf(newDateFormat.format(new Date()));
        Integer m = Integer.valueOf(newDateFormat2.format(new Date()));

        Integer next_y = y;
        VersionCode= "b";
        // Season code by month: January-March gives "b" with last year, April-October gives "a"
        // and November-December gives "b", both with this year. February 2025 gives "b24", June
        // 2025 "a25" and November 2025 "b25".
        if(m==1 ||m==2||m==3) {
            next_y = y-1;
            VersionCode= "b";}
            if(m==4 ||m==5||m==6||m==7||m==8||m==9||m==10) {next_y = y;
                VersionCode= "a";}
                if(m==11||m==12) { next_y = y ;
                    VersionCode= "b";
                }

        // Two-digit year with a leading zero, so 2005 gives "05".
        String version15 = VersionCode+String.format(Locale.US,"%02d", Math.abs(next_y) % 100);
        schedule_version = version15;
        List scheduleCandidates = buildCandidates(version15);

        ResponseHolder csvResponse = null;
        try {
            csvResponse = fetchSchedule(client, httpContext, scheduleCandidates);
        } catch (java.io.IOException e) {
            Log.e("SW7", "Unable to download schedule from eibispace", e);
        }

        if (csvResponse != null) {

            response = csvResponse.intCompare;
            schedule_version = csvResponse.body;
            if(csvResponse.body!= null && csvResponse.body.length() > 0) {
                // The season letter is the lower-cased first character of the returned version.
                VersionCode = String.valueOf(Character.toLowerCase(csvResponse.body.charAt(0)));
            }
        }

        if (response == null) {

            HttpGet httpGet = new HttpGet("https://schedule-mirror.example/eibilatest.csv");
            try {

                response = client.execute(httpGet, httpContext);
                int_compare = 1;

            } catch (IOException e) {
                Log.e("SW7", "Unable to download schedule from mirror", e);
            }
        }
        if (response == null) {
            throw new IOException("Unable to download schedule CSV");
        }

            // Read the downloaded schedule to detect a missing-document page
            StringBuilder builder = new StringBuilder();

            try {
                r = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"), 65728);

                String string = "";
                while ((string = r.readLine()) != null) {
                    builder.append(string);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String C = builder.toString();
            // This first download is read only to spot the server's not-found page. On that page
            // the season letter flips and the year drops by one, so for y=2025 "b" becomes "a24".
            // The body has been consumed, so the CSV is requested again further down.
            if(C.contains("The requested document was not found on this server")) {
                bandPrefix ="a";
                if(VersionCode.equals("b")) {
                    VersionCode ="a";
                }
                else if(VersionCode.equals("a")) {
                    VersionCode ="b";
                }
                schedule_version = VersionCode+String.valueOf(y-1).substring(2);
            }








        HttpGet httpGet = new HttpGet( "https://schedule-mirror.example/aokilatest.txt");
        BufferedReader readAoki=null;
        try {
            response = client.execute(httpGet, httpContext);
        } catch (ClientProtocolException e) {
            Log.i("SW10","HERE2");
            e.printStackTrace();
            response = null;
        } catch (IOException e) {
            Log.i("SW10","HERE");
            httpGet = new HttpGet( "https://assets-mirror.example/aokilatest.txt");


            try {
                response = client.execute(httpGet, httpContext);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                response = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                response = null;
            }
            e.printStackTrace();
        }

        try {
            readAoki = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(),"ISO-8859-1"), 8*1024);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            readAoki=null;
        } catch (IOException e) {
            e.printStackTrace();
            readAoki=null;
        }
        String inputAoki ="";
        Map<String, String> logs = new HashMap<String, String>();
        try {
            while ((inputAoki = readAoki.readLine()) != null) {
                Integer c=0;
                String targetCode="";
                // Fixed-width line. Only lines whose fifth character is numeric, longer than 120
                // characters and with text in columns 88-92 are used.
                if(isNumeric(inputAoki.substring(4, 5))&&inputAoki.length()>120&&inputAoki.substring(88, 92).trim().length()>0) {
                    // The replacements run in order on text already replaced, so a pattern inside
                    // a later one is applied first.
                    String stationName=inputAoki.substring(6, 38).trim().toUpperCase().replace("CHINA RADIO INTER.","CHINA RADIO INT.").replace("R.ROMANIA INT.","RADIO ROMANIA INT.").replace("VO ISLAMIC REP.IRAN","IRIB VOICE OF I.R.IRAN").replace("RFE/R.LIBERTY","RADIO LIBERTY").replace("RADIO SLOVAKIA INTERNATIONAL","RADIO SLOVAKIA INT.").replace("ALL INDIA RADIO","ALL INDIA RADIO GOS").replace("VATICAN RADIO","RADIO VATICANA").replace("CVC INTERNATIONAL","CVC VOICE ASIA").replace("BIBLE VOICE BCN","BIBLE VOICE").replace("WHRI CYPRESS","WORLD HARVEST RADIO").replace("(DRM)"," DIGITAL").replace("PCJ RADIO INTERNATIONAL","PCJ RADIO").replace("WRMI PCJ Radio","PCJ RADIO").replace("CNR","CHINA NATIONAL RADIO").replace("THE OVERCOMER MINISTRY","BROTHER STAIR").replace("VOICE OF GREECE","ERT 3 THESSALONIKI").replace("R.BANGLADESH BETAR","BANGLADESH BETAR").replace("TWR ASIA","TRANS WORLD RADIO").replace("TWR EUROPE","TRANS WORLD RADIO").replace("TWR AFRICA","TRANS WORLD RADIO").replace("R.SLOVAKIA INT.","RADIO SLOVAKIA INT.").replace("ADVENTIST WORLD R.","ADVENTIST WORLD RADIO").replace("TWR GUAM","TRANS WORLD RADIO").replace("CNR 2","CHINA BUSINESS R.");
                    // A target column shorter than two characters is stored as "99".
                    if(inputAoki.substring(85, 87).trim().length()<2) {

                        targetCode = "99";
                    }else {
                        targetCode = inputAoki.substring(85, 87).trim();
                    }


                    // Finds the first free counter suffix so that lines sharing the first five
                    // columns and start time are kept side by side as key0, key1 and so on, rather
                    // than overwriting each other.
                    while (logs.get(inputAoki.substring(0, 5).trim() + inputAoki.substring(38, 47).trim().split("-")[0]+String.valueOf(c))!=null) {

                        c++;
                    }


                    if(inputAoki.length()<115)
                        continue;
                    // The value is five fields joined by "_": columns 81-85, columns 77-81, target
                    // code, columns 107-111 and the station name. The split("_") calls below read
                    // them back by these positions.
                    logs.put(inputAoki.substring(0, 5).trim() + inputAoki.substring(38, 47).trim().split("-")[0]+String.valueOf(c), inputAoki.substring(81, 85).trim() +"_"+inputAoki.substring(77, 81).trim()+"_"+ targetCode + "_" + inputAoki.substring(107, 111).trim() + "_" + stationName.trim());
                    Log.i("SW2019",inputAoki.substring(0, 5).trim() + inputAoki.substring(38, 47).trim().split("-")[0]+String.valueOf(c) +inputAoki.substring(81, 85).trim() +"_"+inputAoki.substring(77, 81).trim()+"_"+ targetCode + "_" + inputAoki.substring(107, 111).trim() + "_" + stationName.trim() );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            readAoki.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
System.gc();

        // The first schedule response was read to the end above. A fresh request is needed, using
        // the schedule_version that may have been changed.
        response = null;
        // int_compare is 1 only when the first attempt fell back to the mirror, and then eibispace
        // is not tried again.
        if(int_compare==0) {
            try {
                csvResponse = fetchSchedule(client, httpContext, buildCandidates(schedule_version));
                if (csvResponse != null) {
                    response = csvResponse.intCompare;
                    schedule_version = csvResponse.body;
                    if(schedule_version != null && schedule_version.length() > 0) {
                        VersionCode = String.valueOf(Character.toLowerCase(schedule_version.charAt(0)));
                    }
                }
            } catch (java.io.IOException e) {
                Log.e("SW7", "Unable to download schedule from eibispace", e);
            }
        }

        if (response == null) {
            httpGet = new HttpGet("https://schedule-mirror.example/eibilatest.csv");
            try {

                response = client.execute(httpGet, httpContext);

            } catch (IOException e) {
                Log.e("SW7", "Unable to download schedule from mirror", e);
            }
        }

        if (response == null) {
            throw new IOException("Unable to download schedule CSV");
        }

        BufferedReader readfile = null;
        try {
            readfile = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(),"ISO-8859-1"), 8*1024);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        CsvReader data = null;
        String[] rows = null;
        ArrayList evens = new ArrayList(),  odds = new ArrayList();
        ArrayList<ArrayList> mainstations=new ArrayList<ArrayList>();
        Integer realcount = count1;
        try {
            data = new CsvReader(readfile);
            Integer percent = 0, oldpercent=0;

            while (true) {
                rows = data.readRecord();
                // realcount starts at 0, so the first record is skipped and counting starts. A
                // null record ends the loop.
                if (rows == null || realcount == 0) {
                    if (realcount == 0) {
                        // The first row is the header
                        realcount++;
                        continue;
                    }
                    data.close();
                    break;
                }
                // Progress 0-20 is taken from rows[0]: 15000 gives 10, and "9,650" is read as
                // 9.65.
                Double cur = 0.0;
                try {
                    cur = Double.valueOf(rows[0].replace(",", ".")) / 30000 * 20;
                }catch (Exception e) {
                    // An unreadable frequency counts as 0
                }
                percent = cur.intValue();
                if(percent > oldpercent) {

                    onProgressUpdate.publish(percent);
                    oldpercent = percent;
                }
                String temp = rows[1];
                Boolean wasAdded=true;

                if(rows[10]!=null) {
                    if (rows[10].length() > 3) {
                        String _date = "";

                        _date = rows[10].replaceAll("[^\\d]", "");
                        // rows[10] keeps only its digits as DDMM, and a year is appended. A "b"
                        // schedule with month 06 or later gets y+1, so for y=2025 "3103" becomes
                        // "31032025" and "3006" becomes "30062026".
                        if (VersionCode.equals("a")) {
                            _date = _date + y;
                        } else if (Integer.valueOf(_date.substring(2, 4)) >= 6) {
                            _date = _date + String.valueOf(y + 1);
                        } else {
                            _date = _date + y;
                        }

                        // Only a well-formed 8-digit date can drop the entry, and only once the
                        // end of that day has passed. "31032025" is checked as 2025-03-31
                        // 23:59:59.
                        if (_date.length() == 8 && ((Integer.valueOf(_date.substring(2, 4)) < 13 && Integer.valueOf(_date.substring(0, 2)) < 32 && Timestamp.valueOf(_date.substring(4, 8) + "-" + _date.substring(2, 4) + "-" + _date.substring(0, 2) + " 23:59:59.000").before(timestamp)))) {
                            wasAdded = false;
                        }


                        // Entries whose remark contains "[" are kept whatever their end date
                        if (rows[10].contains("[")) {
                            wasAdded = true;
                        }

                    }
                }

                // A start time shorter than four characters drops the entry.
                if(temp.split("-")[0].length()<4) { wasAdded=false; }

                if (wasAdded) {

                    // Positions in each entry: 0 start, 1 end, 2 rows[3], 3 rows[4], 4 rows[6], 5
                    // rows[0], 6 target code, 7 rows[5], 8 language id. The loop below reads them
                    // by these indexes.
                    evens = new ArrayList();
                    evens.add(temp.split("-")[0]);
                    evens.add(temp.split("-")[1]);
                    evens.add(rows[3]);
                    evens.add(rows[4].replace("'",""));
                    evens.add(rows[6]);
                    evens.add(rows[0]);
                    // An empty rows[7] gives rows[3] without "/". An all-lowercase value, or
                    // exactly "L", is appended to rows[3], so "USA" and "w" give "USA-w". Anything
                    // else is used as it stands.
                    if(rows[7].replace("/","").trim().length()<1){
                        evens.add(rows[3].replace("/",""));
                    }else if(rows[7].replace("/","").trim().toLowerCase().equals(rows[7].replace("/","").trim())||rows[7].replace("/","").equals("L")){
                        evens.add(rows[3]+"-"+rows[7].replace("/","").trim());
                    }else{evens.add(rows[7].replace("/","").trim());}

                    evens.add(rows[5]);
                    Cursor countrylite = db.rawQuery("SELECT id FROM languages WHERE language = ?", new String[]{rows[5]});

                    String c0x = null;
                    if (countrylite.getCount() > 1)
                        while (countrylite.moveToNext()) {
                            c0x = countrylite.getString(0);
                        }
                    countrylite.close();
                    evens.add(c0x);

                    mainstations.add(evens);


                }

                realcount++;
            }
        }catch(IOException e)
        {
            e.printStackTrace();
        }

        ArrayList<ArrayList> stations=new ArrayList<ArrayList>();
        ArrayList<ArrayList> targets=new ArrayList<ArrayList>();
        ArrayList<ArrayList> tmp=new ArrayList<ArrayList>(realcount*2);

        Integer oldpercent2 = 20;
        for(int fetch_stations=0;fetch_stations<mainstations.size();fetch_stations++)
        {

            ArrayList el = (ArrayList)mainstations.get(fetch_stations);

            String freq= el.get(3).toString();
            String country_string= el.get(2).toString();
            String startend= el.get(0).toString();
            String name=el.get(1).toString();
            String lat_string= el.get(4).toString();
            String long_string=el.get(7).toString();
            String power_string=el.get(5).toString();
            String id=String.valueOf(fetch_stations);

            String targetcode = el.get(6).toString();

            // Progress 20-90 is taken from rows[0]: 15000 gives 15000/30000*70+20 = 55. It is
            // published only when it rises.
            Double percent = 0.0;

    try {
        percent = Double.valueOf(power_string.replace(",", "."))/30000*70+20;

    } catch (Exception e) {
        // An unreadable frequency counts as 0
    }
    Integer percent2 = percent.intValue();
    if(percent2 > oldpercent2) {

        onProgressUpdate.publish(percent2);
        oldpercent2 = percent2;
    }
    Boolean r_done = false;
            // Entries are merged by the rows[4] value. The first one's index in mainstations
            // becomes the station id, so ids need not be consecutive.
            for (int readstation = 0; readstation < stations.size(); readstation++) {
                el = stations.get(readstation);
                if (freq.compareTo(el.get(1).toString()) == 0) { r_done = true;  id=el.get(0).toString(); break;
                }
            }

            if(r_done==false){
                // The last matching transmitters row wins. With no match the raw code is kept.
                Cursor countrylite = db.rawQuery("SELECT country FROM transmitters WHERE code = ?", new String[]{country_string});

                String c0x = country_string;
                if (countrylite.getCount() > 0)
                    while (countrylite.moveToNext()) {
                        c0x = countrylite.getString(0);
                    }
                countrylite.close();
                el = new ArrayList();
                el.add(id);
                el.add(freq);

                el.add(c0x);
                stations.add(el);
            }


            boolean flag = false;
            Integer scheduleId = count1;
            // A schedule row is reused when station id, start, end, rows[6] and rows[5] all match.
            // New rows take ids 0, 1, 2 and so on from count1.
            for(int fetch_targets=0;fetch_targets<targets.size();fetch_targets++) {
                el = (ArrayList)targets.get(fetch_targets);
                if(id.compareTo(el.get(1).toString())==0&&startend.compareTo(el.get(2).toString())==0&&name.compareTo(el.get(3).toString())==0&&lat_string.compareTo(el.get(4).toString())==0&&long_string.compareTo(el.get(5).toString())==0) {flag=true;scheduleId=Integer.valueOf(el.get(0).toString()); break;
                }
            }

            if(flag==false) {
                el = new ArrayList();
                el.add(String.valueOf(count1));
                el.add(id);
                el.add(startend);
                el.add(name);
                el.add(lat_string);

                el.add(long_string);
                targets.add(el);
                scheduleId = count1;
                count1++;
            }



            Cursor countrylite = db.rawQuery("SELECT id,transmitter FROM transmitters WHERE code = ?", new String[]{targetcode.trim()});

            String c0x = null;
            String c0b = "";
            String c0bT = "";
            if (countrylite.getCount() > 0)
                while (countrylite.moveToNext()) {
                    c0x = countrylite.getString(0);if(countrylite.getString(1).length()>0) {
                        c0b = countrylite.getString(1).substring(0, 2);
                        c0bT = countrylite.getString(1).substring(0, 1);
                    }
                }
            countrylite.close();

            String _freq="";
            String _target="";

            // The station row already holds the original text. Only the matching and the favourite
            // key below see this renamed value.
            if(freq.trim().toUpperCase().contains("RADIO EXTERIOR ESP")) {freq="R.EXTERIOR DE ESPANA";}





            // Keys are read from suffix 0 upward and stop at the first gap, which is why keys are
            // stored with contiguous suffixes. There is no break, so when several entries match,
            // _freq and _target come from the last one.
            for(int readlog=0;logs.get(power_string.trim()+ startend + String.valueOf(readlog))!=null;readlog++) {


                String log = logs.get(power_string.trim()+ startend + String.valueOf(readlog));
                Log.i("SW3",freq.trim().toUpperCase()+power_string.trim()+ startend);
                Log.i("SW4","log"+power_string.trim()+" "+startend);


                if(log != null & log!="") {
                    Log.i("SW3","NEW"+log);
                    String bi=log.split("_")[4],xb=log.split("_")[2],kb=log.split("_")[3];
                    // Checks run in order and the first that matches is used: name plus first
                    // target-code character, then two-character transmitter prefix plus country,
                    // then name alone, then name with "RADIO " shortened to "R.", then prefix
                    // alone. xb always has two characters, either "99" or a two-character column.
                    if(freq.trim().toUpperCase().equals(bi)&&c0bT.equals(xb.substring(0,1))
                    ) {
                        _freq=log.split("_")[0];_target=log.split("_")[1];
                    }
                    else {
                        if(c0b.equals(xb.substring(0,2)) &&country_string.equals(kb)) {
                            _freq=log.split("_")[0];_target=log.split("_")[1];
                        } else {

                            if (freq.trim().toUpperCase().equals(bi)) {
                                _freq=log.split("_")[0];_target=log.split("_")[1];
                            } else {
                                if ((freq.trim().toUpperCase().replace("RADIO ", "R.")).equals(bi)) {
                                    _freq=log.split("_")[0];_target=log.split("_")[1];
                                } else {
                                    if (c0b.equals(xb.substring(0,2))) {
                                        _freq=log.split("_")[0];_target=log.split("_")[1];
                                    }
                                }
                            }
                        }
                    }
                }

            }



            odds = new ArrayList();
            odds.add(power_string);
            odds.add(String.valueOf(scheduleId));
            odds.add(c0x);
            odds.add(_freq);
            odds.add(_target);

            // Favourite key: the values joined, lowercased, with everything but letters, digits
            // and dots removed. "R Test", "E", "0100" and "9650" give "rteste01009650".
            if(set1.contains((freq+long_string+ startend + power_string ).toLowerCase().replaceAll("[^A-Za-z0-9.]", ""))) {
                odds.add("true");
            }
            else{
                odds.add("false");
            }
            tmp.add(odds);

        }


        db.close();
        db = context.openOrCreateDatabase("shortwave", context.MODE_PRIVATE, null);

        SQLiteStatement insertStudent = null;
        boolean flag=true;
        // Runs once: success clears flag, and an exception leaves the loop after endTransaction
        // rolls back.
        while (flag!=false) {
            db.beginTransaction();
            try {
                insertStudent = db.compileStatement("INSERT INTO stations (id, name, country)  VALUES (?,?,?)");
                for (int statn = 0; statn < stations.size(); statn++) {
                    ArrayList el = stations.get(statn);
                    insertStudent.bindLong(1, Long.valueOf(String.valueOf(el.get(0))));
                    insertStudent.bindString(2, String.valueOf(el.get(1)));
                    insertStudent.bindString(3, String.valueOf(el.get(2)));
                    insertStudent.executeInsert();

                }
                db.setTransactionSuccessful();
                flag = false;
            } finally {
                db.endTransaction();
            }
        }
        flag=true;
        while (flag!=false) {
            db.beginTransaction();
            try {
                // target takes rows[6] and language takes rows[5], from positions 4 and 5 of each
                // targets entry.
                insertStudent = db.compileStatement("INSERT INTO schedule (id, timestart, timeend, station, target, language)  VALUES (?,?,?,?,?,?);");
                for (int statn2 = 0; statn2 < targets.size(); statn2++) {
                    ArrayList el = (ArrayList)targets.get(statn2);
                    insertStudent.bindLong(1, Long.valueOf(String.valueOf(el.get(0))));
                    insertStudent.bindString(2, String.valueOf(el.get(2)));
                    insertStudent.bindString(3, String.valueOf(el.get(3)));
                    insertStudent.bindString(4, String.valueOf(el.get(1)));
                    insertStudent.bindString(5, String.valueOf(el.get(4)));
                    insertStudent.bindString(6, String.valueOf(el.get(5)));
                    insertStudent.executeInsert();

                }


                db.setTransactionSuccessful();
                flag = false;
            } finally {


                db.endTransaction();


            }
        }

        flag=true;
        while (flag!=false) {
            db.beginTransaction();
            try {
                // transmitter is stored through String.valueOf, so a code with no transmitters row
                // is stored as the text "null".
                insertStudent = db.compileStatement("INSERT INTO frequencyschedule (frequency, schedule, transmitter, azi, power,fav)  VALUES (?,?,?,?,?,?)");
                for (int statn3 = 0; statn3 < tmp.size(); statn3++) {
                    ArrayList el = tmp.get(statn3);
                    insertStudent.bindString(1, String.valueOf(el.get(0)));
                    insertStudent.bindString(2, String.valueOf(el.get(1)));
                    insertStudent.bindString(3, String.valueOf(el.get(2)));
                    insertStudent.bindString(4, String.valueOf(el.get(3)));
                    insertStudent.bindString(5, String.valueOf(el.get(4)));
                    insertStudent.bindString(6, String.valueOf(el.get(5)));
                    insertStudent.executeInsert();

                }


                db.setTransactionSuccessful();
                flag = false;
            } finally {


                db.endTransaction();


            }
        }


        String CSV_URL = "https://receiver-list.example/";
        StringBuilder sb = null;

        HttpGet httpget = new HttpGet(CSV_URL);
        InputStream is=null;
        try {
            HttpResponse response2 = client.execute(httpget, httpContext);
            HttpEntity e = response2.getEntity();
            is = e.getContent();
        } catch (ClientProtocolException eee) {
            Log.i("SW10","HERE2");
            eee.printStackTrace();
            is = null;
        } catch (IOException eee) {

            eee.printStackTrace();
        }

        String csvString="";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");

            }
            is.close();
            csvString = sb.toString();

        } catch (Exception e) {
            Log.e("Log_tag", "Error Converting result" + e.toString());
        }


        // Receivers are stored only when the download gave a non-empty text. A missing location
        // becomes "".
        if (is != null && !csvString.equals("")) {

            List<StationRecord> payload = StationStore.parse(csvString);
            if (payload != null && !payload.isEmpty()) {
                StationStore.save(context, payload);
                Integer oldpercent3 = 90;
                int payloadSize = payload.size();
                db.beginTransaction();
                SQLiteStatement insertStation = null;
                try {
                    insertStation = db
                            .compileStatement("INSERT INTO sdr (kiwiid, name, loc, url)  VALUES (?,?,?,?)");
                    for (int k = 0; k < payloadSize; k++) {
                        StationRecord rec = payload.get(k);
                        if (rec != null) {
                            insertStation.clearBindings();
                            insertStation.bindString(1, rec.getKiwiId());
                            insertStation.bindString(2, rec.getName());
                            insertStation.bindString(3,
                                    rec.getLocation() != null ? rec.getLocation() : "");
                            insertStation.bindString(4, rec.getUrl());
                            insertStation.executeInsert();
                            Double cur3 = 0.0;
                            try {
                                // For 100 receivers, k=50 gives 95.
                                cur3 = ((double) k) / ((double) payloadSize) * 10 + 90;
                            } catch (Exception ignore) { }
                            Integer percent3 = cur3.intValue();
                            if (percent3 > oldpercent3) {
                                onProgressUpdate.publish(percent3);
                                oldpercent3 = percent3;
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (insertStation != null) {
                        insertStation.close();
                    }
                }
            }


        }
        db.close();
        System.gc();
        SharedPreferences.Editor editor = prefs.edit();
        // Stored upper-cased, so "b24" is saved as "B24". An empty version removes the key.
        if (schedule_version != null && schedule_version.length() > 0) {
            editor.putString("schedule_version", schedule_version.toUpperCase(Locale.US));
        } else {
            editor.remove("schedule_version");
        }
        editor.commit();

    }

}
