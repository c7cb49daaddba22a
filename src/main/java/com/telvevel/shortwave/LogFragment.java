/*
 * Shows shortwave station schedules read from the local "shortwave" SQLite database, and lets the
 * user log, record, share and mark as favourite single frequencies. onCreate passes the fragment
 * arguments to StationLoadTask, whose background query fills stations, stationGroups and markers
 * in matching order; onPostExecute then wraps the stations in a StationListAdapter, so a list
 * position also indexes stationGroups. showAddLogDialog builds the logging dialog and stores it in
 * the dialog field, which buildSignalReport, buildShareHeader and LocationLookupTask read, so it
 * must run before them. Audio is recorded on writerThread into a raw file, which is handed to
 * Mp3tools when recording stops. A saved entry goes either straight to insertLogEntry or first
 * through ShareUploadTask, which uploads the audio and then calls saveAndShare.
 */
package com.telvevel.shortwave;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.list.ConnectivityChecker;
import app.list.LayoutIds2;
import app.list.MapFragment;
import app.list.MapFragment2;
import app.list.PremiumAlertManager;
import app.list.StationItem;
import app.list.StationListAdapter;
import app.list.StringIds2;
import app.list.ViewIds;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import geocoder.GeocoderFallback;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class LogFragment extends ListFragment {
    /**
     * Holds every transmitter Bundle that has both a latitude and an azimuth, gathered across all
     * rows by queryStations. It is cleared at the start of each load and handed whole to the map
     * button as the "markers" argument.
     */
    ArrayList markers = new ArrayList();
    /**
     * Sentence about where the signal was received, appended to every saved or shared body. It is
     * reset to "" when a dialog opens and is then rewritten by the location text watcher,
     * buildShareHeader and updateLocationInfo, whichever of them runs last.
     */
    String extraInfo = "";
    /**
     * Share header for the spinner's current bundle, rebuilt by buildShareHeader on each selection
     * and prefixed to the body by save and share. If no selection callback has run, it keeps its
     * earlier value or "".
     */
    String header = "";
    /**
     * Frequency argument from onCreate. showAddLogDialog preselects the spinner entry whose "freq"
     * equals this value plus "Khz", so "9410" matches a bundle holding "9410Khz".
     */
    String frequency = "";
    /**
     * Receiver-local clock text, such as "Local time: 1405." for 14:05, set once when the dialog
     * opens and appended after extraInfo.
     */
    String localTime = "";
    /**
     * Kept as a field together with targetLat and targetLong: queryStations writes all three per
     * schedule row and copies them into every frequency Bundle of that row. If a row's target code
     * finds no match, the values from the previous matching row stay in place.
     */
    long targetType ;
    private StationListAdapter adapter;
    /**
     * Copies of the StationItems made on the main thread in updateStationList; this is the list
     * the adapter actually shows.
     */
    private ArrayList displayItems = null;
    View rootView;
    /**
     * Written by StationLoadTask on its background thread and read only after onPostExecute, so
     * the list is complete before it is copied.
     */
    final List stations = new ArrayList();

     /**
      * Shared by ShareUploadTask and LocationLookupTask: each onPreExecute overwrites it and each
      * completion dismisses whatever it holds at that moment.
      */
     ProgressDialog progressDialog;
    LayoutInflater inflater;
    Dialog dialog;
    String targetLat;
    String targetLong;
    Location lastLocation;
    LocationManager locationManager;
    /**
     * One ArrayList of frequency Bundles per list row, added in the same order as stations so a
     * row position indexes both. showAddLogDialog, toggleFavorite and openMarkersMap all look
     * groups up by that position.
     */
    ArrayList stationGroups = new ArrayList();
    AudioRecord audioRecord;
    /**
     * recording keeps the writer thread's read loop alive and tells the stop handlers to finish a
     * capture; playing tells them to release mediaPlayer. Both the stop button and stopAllAudio
     * clear these flags.
     */
    private boolean recording = false, playing = false;
    /**
     * Allocated on each record press, sized by AudioRecord.getMinBufferSize. That byte count is
     * used as the number of shorts.
     */
    private short[] audioBuffer;
    /**
     * Stays null until record is pressed. A non-null value sends save and share through the upload
     * task instead of inserting directly.
     */
    private File mp3File;
    private File rawFile;
    /**
     * Joined before audioRecord is released so the raw file is fully written and closed before it
     * is converted.
     */
    private Thread writerThread;
    MediaPlayer mediaPlayer;

    /**
     * Only the context is consulted; the activity argument is not read. Returns true only when the
     * permission state is PERMISSION_GRANTED.
     */
    public static boolean hasPermission(String permission, Context context, Activity activity) {
        return (ContextCompat.checkSelfPermission(context,
                permission)
                == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Builds a path of the form freq-yyyyMMddHHmmss.extension inside a "shortwave" folder on
     * external storage. The folder is not created here; writeAudioToFile creates it before
     * writing.
     */
    private File createRecordFile(String freq, String extension) {
        Time time = new Time();
        time.setToNow();

        return new File(Environment.getExternalStorageDirectory() + "/shortwave/", freq+"-" +time.format("%Y%m%d%H%M%S")+ "."+extension);

    }
    /**
     * Pins the current portrait or landscape orientation while an AsyncTask shows a progress
     * dialog, so a rotation does not recreate the activity under it. Both tasks reset the
     * orientation to UNSPECIFIED when they finish. Any other orientation value leaves the setting
     * unchanged.
     */
    private void lockOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        switch(currentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
        /**
         * Starts writerThread, which reads from audioRecord into audioBuffer while recording is
         * true and writes each sample with writeShort. DataOutputStream writes shorts in
         * big-endian order. The record handler must already have created audioRecord, allocated
         * audioBuffer, set recording and started capture, or the loop exits at once or reads
         * nothing.
         */
        private void writeAudioToFile(File fileName) {

            // Write the recorded audio as 16-bit samples

            writerThread = new Thread(new Runnable() {
                public void run() {
                    // The directory is created before the stream is opened. Otherwise
                    // FileOutputStream throws FileNotFoundException, which is caught as an
                    // IOException and leaves no file.
                    String filePath = Environment.getExternalStorageDirectory().toString() + "/shortwave/";
                    File file = new File(filePath);
                    if (!file.exists()){
                        file.mkdirs();
                    }
                    DataOutputStream dos = null;

                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));

                        while(recording)
                        {
                            // read can return fewer samples than the buffer holds, or a negative
                            // error code. The inner loop writes only the count returned, so a
                            // negative result writes nothing and the loop tries again.
                            int numberOfShort = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                            for(int i = 0; i < numberOfShort; i++)
                            {
                                dos.writeShort(audioBuffer[i]);
                            }
                        }

                    } catch (IOException e) {
                        Log.i("SW4", "A"+e.toString());
                    }finally{
                        // flush and close sit in nested finally blocks so close still runs when
                        // flush throws. Each failure is only logged, with the prefixes A, B and C
                        // telling the three places apart.
                        if(dos != null)
                            try {
                                dos.flush();
                            } catch(IOException e) {
                                Log.i("SW4", "B"+e.toString());
                            }finally {
                                try {
                                    dos.close();
                                } catch (IOException e) {
                                    Log.i("SW4", "C"+e.toString());
                                }
                            }
                    }}});
            writerThread.start();
        }

    /**
     * Inflates the list layout, keeps the inflater, and wires the map button to open a map of
     * every marker collected by the last load.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
       rootView = inflater.inflate(LayoutIds2.listFragment, container, false);
        this.inflater = inflater;

        Button mapButton = (Button) rootView.findViewById(ViewIds.mapButton);

        mapButton.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {

                                           FragmentManager fragmentManager = getParentFragmentManager();

                                           FragmentTransaction ft = fragmentManager.beginTransaction();
                                           // The Play services check chooses MapFragment when it
                                           // returns SUCCESS and MapFragment2 otherwise. The
                                           // licensed branch below repeats that choice, while the
                                           // unlicensed branch always uses MapFragment2 with
                                           // "offline" true, so the later assignment decides.
                                           int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
                                           Fragment md;
                                           if(deviceType==ConnectionResult.SUCCESS) {
                                               md = new MapFragment();
                                           }else{
                                               md = new MapFragment2();
                                           }
                                           Bundle data = new Bundle();
                                           // markers is an ArrayList of Bundles, which is why it
                                           // can be put as a Serializable.
                                           data.putSerializable("markers", markers);
                                           Log.i("SW4", markers.toString());
                                           // "all" true marks this as the whole marker set;
                                           // openMarkersMap sends a single station's group with
                                           // "all" false.
                                           data.putBoolean("all", true);
                                           if(isLicensed()) {
                                               data.putBoolean("offline", false);
                                               if(deviceType==ConnectionResult.SUCCESS){
                                                   md = new MapFragment();
                                               }else{
                                                   md = new MapFragment2();
                                               }
                                           }else{
                                               data.putBoolean("offline", true);
                                               md = new MapFragment2();
                                           }
                                           md.setArguments(data);
                                           // Large and extra-large screens put the map in
                                           // largeScreenContainer, leaving the list visible; other
                                           // sizes replace fragment_container. addToBackStack lets
                                           // Back return to the list.
                                           if ((((getResources().getConfiguration().screenLayout
                                                   & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))) {
                                               ft.replace(ViewIds.largeScreenContainer, md, null);
                                           }else   if ((((getResources().getConfiguration().screenLayout
                                                   & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
                                               ft.replace(ViewIds.largeScreenContainer, md, null);
                                           }
                                           else{
                                               ft.replace(ViewIds.fragment_container, md, null);
                                           }

                                           ft.addToBackStack(null);
                                           ft.commit();
                                 }
                             }
        );
        return rootView;

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults){
        Log.i("SW2", "Run this please");
        // Only request code 3, sent when recording is refused for lack of permission, is logged.
        // Codes 4 and 5 fall through with no action, and a granted permission does not start
        // recording; the user has to press record again.
        switch(requestCode){
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.i("SW2", "Granted");
                }else{
                    Log.i("SW2", "Not Granted");
                }
        }
    }

    /**
     * Inserts the log row, then, when share is true, opens a text chooser whose subject is the
     * station plus the current GMT time as "HHmm d MMM ". The row's logdatetime comes from strDate
     * and its logtext from messageBody.
     */
    void saveAndShare(String messageBody, String strDate, String rxLoc, String strStation, String freq, String transName, String strDBDate, String language, String country, String power, String azi, String lat, String mLong, String shareBody, String targets,String fileName,String sig, String shortURL, Boolean share){

        DateFormat df;
        df = new SimpleDateFormat("HHmm d MMM ");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The argument order here differs from the parameter names: strDate goes into
        // insertLogEntry's strDBDate slot and messageBody into its shareBody slot.
        insertLogEntry(strStation, freq, transName, strDate, language, country, rxLoc, power,azi, lat, mLong, messageBody, targets,fileName,sig, shortURL);

    if(share) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, strStation + " " + df.format(new Date()));
        shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
        // Dismisses whatever Dialog the field holds last, after the chooser has been started, so
        // the share sheet is launched from the still-open dialog.
        dialog.dismiss();
    }
    /**
     * Opens the private "shortwave" database and inserts one row into logs inside its own
     * transaction, binding the 16 values in column order. bindString throws
     * IllegalArgumentException on null, so every argument must be non-null; callers pass "" for a
     * missing filename or URL.
     */
    public void insertLogEntry(String strStation,String freq, String transName, String strDBDate, String language, String country, String rxLoc, String power,String azi, String lat, String mLong, String shareBody, String targets, String fileName, String sig, String shortURL){
        Log.i("SW4", "Lang"+language);
        SQLiteDatabase myDB = getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);

        myDB.beginTransaction();
        SQLiteStatement logInsert = myDB.compileStatement("INSERT INTO logs (stationname, freq, transname, logdatetime, language, country, rxloc, power, azi, lat, long, logtext, target, filename,sig, url)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        logInsert.bindString(1, strStation);
        logInsert.bindString(2, freq);
        logInsert.bindString(3, transName);
        logInsert.bindString(4, strDBDate);
        logInsert.bindString(5, language);
        logInsert.bindString(6, country);
        logInsert.bindString(7, rxLoc);
        logInsert.bindString(8, power);
        logInsert.bindString(9, azi);
        logInsert.bindString(10, lat);
        logInsert.bindString(11, mLong);
        logInsert.bindString(12, shareBody);
        logInsert.bindString(13, targets);
        logInsert.bindString(14, fileName);
        logInsert.bindString(15, sig);
        logInsert.bindString(16, shortURL);
        logInsert.executeInsert();
        // setTransactionSuccessful must come before endTransaction, or the insert is rolled back.
        // The database is closed after each entry.
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
        myDB.close();
    }
    /**
     * Flips the fav flag of one frequency bundle and mirrors it in three places: the bundle, the
     * frequencyschedule row and the "favset" set in preferences, and hands the change to the
     * alerts. The station row stays marked while any of its frequencies is a favourite.
     */
    public void toggleFavorite(int groupPosition, String favKey, String sn, int pos) {

        // Looks up the row's group and the chosen frequency Bundle. That Bundle's "id" is the
        // frequencyschedule primary key copied in by queryStations.
        ArrayList logFreqs = (ArrayList) stationGroups.get(groupPosition);
        String id = ((Bundle) logFreqs.get(pos)).getString("id");

        SQLiteDatabase myDB =
                getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);

        ((Bundle) logFreqs.get(pos)).getStringArrayList("favlist");
        Log.i("SW8", ((Bundle) logFreqs.get(pos)).toString() + " "+pos+" "+ Boolean.valueOf(((Bundle) logFreqs.get(pos)).getString("fav")));
        // Boolean.valueOf is true only for "true", ignoring case, and gives false for null, so
        // this branch clears a favourite and the else branch sets one.
        if(Boolean.valueOf(((Bundle) logFreqs.get(pos)).getString("fav"))) {
            ((Bundle) logFreqs.get(pos)).putString("fav", "false");
            int faves = 0;
            // Counts the Bundles still marked "true" after this one has been cleared. The row's
            // star is removed only when the count is zero: with two of three frequencies marked,
            // clearing one leaves 1 and the star stays.
            for(int i=0; i<logFreqs.size();i++){
                if(((Bundle) logFreqs.get(i)).get("fav").equals("true")){
                    faves++;
                }
            }
            if(faves<1){
                StationItem item = (StationItem) adapter.getItem(groupPosition);
                item.setFav(Boolean.FALSE);
                adapter.notifyDataSetChanged();
            }
            Log.i("SW10", id);
            myDB.beginTransaction();
            SQLiteStatement updateStationStmt = myDB.compileStatement("UPDATE frequencyschedule SET fav = (?) WHERE id = " + id);
            // fav is stored as the text "false" or "true", matching the equals("true") test
            // queryStations uses when it rebuilds the bundles.
            updateStationStmt.bindString(1, "false");
            updateStationStmt.executeUpdateDelete();
            myDB.setTransactionSuccessful();
            myDB.endTransaction();
            myDB.close();
            Set<String> set = new HashSet<String>();
            SharedPreferences prefs = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
            Set<String> thisFav = new HashSet<String>();
            // The stored set is copied into a new HashSet before favKey is removed.
            // SharedPreferences requires that the set returned by getStringSet is not modified,
            // and a fresh set is needed for putStringSet to record the change.
            thisFav = prefs.getStringSet("favset", new HashSet<String>());
            set = new HashSet<String>(thisFav);
            set.remove(favKey);
            prefs.edit().putStringSet("favset", set).commit();
            // After a removal the alerts are only rescheduled; after an addition
            // scheduleForFrequencyAsync is called with sn instead.
            PremiumAlertManager.getInstance(getActivity()).rescheduleIfEnabled();

        } else {
            // Adding a favourite marks the row at once, whatever the state of its other
            // frequencies.
            StationItem item = (StationItem) adapter.getItem(groupPosition);
            item.setFav(Boolean.TRUE);
            adapter.notifyDataSetChanged();

            ((Bundle) logFreqs.get(pos)).putString("fav", "true");
            myDB.beginTransaction();
            String str = "UPDATE frequencyschedule SET fav = (?) WHERE id = " + id;
            Log.i("SW9", str);
            SQLiteStatement updateStationStmt = myDB.compileStatement(str);
            updateStationStmt.bindString(1, "true");
            updateStationStmt.executeUpdateDelete();


            myDB.setTransactionSuccessful();
            myDB.endTransaction();
            myDB.close();
            Set<String> set = new HashSet<String>();
            SharedPreferences prefs = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
            Set<String> thisFav = new HashSet<String>();
            thisFav = prefs.getStringSet("favset", new HashSet<String>());
            set = new HashSet<String>(thisFav);
            set.add(favKey);
            prefs.edit().putStringSet("favset", set).commit();
            prefs.getStringSet("favset", new HashSet<String>());
            PremiumAlertManager.getInstance(getActivity()).scheduleForFrequencyAsync(sn);

        }
        // Stores the same list reference back; the Bundle inside it was already changed in place.
        stationGroups.set(groupPosition,logFreqs);
    }
    /**
     * Returns exactly what ConnectivityChecker.checkConnectivity reports. It gates the audio
     * upload, reverse geocoding and the choice of online maps.
     */
    public boolean isLicensed() {
        ConnectivityChecker mConnectivityChecker;
        mConnectivityChecker = ConnectivityChecker.getInstance(getActivity());
        if(mConnectivityChecker.checkConnectivity(getActivity())){
            return true;
        }
        return false;
    }
    /**
     * Builds the add-log dialog for one row and stores it in the dialog field, resetting extraInfo
     * and mp3File for the new entry. strDBDate is captured once here as GMT "yyyy-MM-dd HH:mm:ss",
     * so an entry saved minutes later still records the time the dialog opened.
     */
    public void showAddLogDialog(final int groupPosition) {

     dialog = new Dialog(getActivity());
        dialog.setContentView(LayoutIds2.addLogDialog);
        String spName="";
        extraInfo = "";
        mp3File = null;
        DateFormat df;
        String strDBDate;
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        strDBDate = df.format(new Date());
        dialog.setTitle("Add to Log");
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        localTime = "Local time: "+time.format("%H%M")+".";
        final EditText commentText = (EditText) dialog.findViewById(ViewIds.commentText);
        final EditText locationText = (EditText) dialog.findViewById(ViewIds.locationEdit);
        // Each edit rewrites extraInfo. buildShareHeader and updateLocationInfo call setText
        // before assigning extraInfo, so this watcher fires first and their distance sentence
        // replaces its text whenever a stored latitude exists.
        locationText.addTextChangedListener(new TextWatcher() {


            public void afterTextChanged(Editable s) {
                extraInfo = " Recieved at "+locationText.getText().toString()+". "+localTime;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        final Spinner stationSpinner = (Spinner) dialog.findViewById(ViewIds.stationSpinner);

        // Labels are "stationname freq (name)" and are added in group order. The code relies on
        // that when it indexes group with getSelectedItemPosition.
        ArrayAdapter spinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          ArrayList logFreqs = (ArrayList) stationGroups.get(groupPosition);
        Log.i("SW4", logFreqs.toString());
        for(final Object o : logFreqs) {
           Bundle oData = (Bundle)o;
           spinnerAdapter.add(oData.getString("stationname")+" "+oData.getString("freq") + " ("+oData.getString("name") + ")");
            // When several Bundles share the fragment's frequency, the last match wins. An empty
            // spName means no match, and the spinner keeps its default first position; getPosition
            // returns the first label equal to spName.
            if(oData.getString("freq").equals(frequency+"Khz")){
                spName= oData.getString("stationname")+" "+oData.getString("freq") + " ("+oData.getString("name") + ")";
            }
        }
        final ArrayList group = logFreqs;

       stationSpinner.setAdapter(spinnerAdapter);
        if(spName.length()>1){
            stationSpinner.setSelection(spinnerAdapter.getPosition(spName));
     }
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Rebuilds header for the selected Bundle. buildShareHeader also refreshes the
                // location field and extraInfo as a side effect.
                header = buildShareHeader(group, stationSpinner.getSelectedItemPosition(), localTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final Button saveButton = (Button) dialog.findViewById(ViewIds.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stopping first makes sure a running recording has been written out and passed to
                // conversion before mp3File's path is used.
                stopAllAudio();
                String tempBody ="";
                String comment = commentText.getText().toString();

                // A comment "Clear" becomes "Clear."; an empty comment adds nothing. The body is
                // header, signal report, comment, then extraInfo.
                if (comment.length()>0){tempBody = comment + ".";}else{tempBody = comment;}

                String shareBody = header + buildSignalReport() + tempBody + extraInfo;
                String sig = buildSignalReport();
                SharedPreferences prefs =  getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);

                String rxLoc = prefs.getString("locationname", "");
                if(mp3File!=null){
                    String fileName = mp3File.getAbsolutePath();
                    Bundle tempBundle = new Bundle();
                    // Turns the frequency into a host label: "9410Khz" becomes "9410", and
                    // "6070.5Khz" becomes "6070-5".
                    tempBundle.putString("frequrl",((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq").trim().replace(".","-").replace("Khz", ""));
                    tempBundle.putString("filename", fileName);
                    tempBundle.putString("sharebody", shareBody);
                    tempBundle.putString("strdbdate", strDBDate);
                    tempBundle.putString("rxloc", rxLoc);
                    tempBundle.putString("stationname", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("stationname"));
                    tempBundle.putString("freq", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"));
                    tempBundle.putString("name", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("name"));
                    tempBundle.putString("language", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("language"));
                    tempBundle.putString("country", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("country"));
                    tempBundle.putString("power", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("power"));
                    tempBundle.putString("azi", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("azi"));
                    tempBundle.putString("lat", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("lat"));
                    tempBundle.putString("long", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("long"));
                    tempBundle.putString("targets", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("targets"));
                    tempBundle.putBoolean("share",  false);
                    tempBundle.putString("sig", sig);

                    // The upload runs with share false. The dialog is dismissed now, and
                    // saveAndShare dismisses the same field again when the upload returns.
                    new ShareUploadTask().execute(tempBundle);
                    dialog.dismiss();

                }else {
                    // Without a recording the entry is inserted at once, with "" for the filename
                    // and URL columns.
                    insertLogEntry(((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("stationname"),((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("name"), strDBDate, ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("language"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("country"),  rxLoc,((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("power"),((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("azi"),((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("lat"),((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("long"),shareBody,((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("targets"),"",sig,"");
                    dialog.dismiss();
                }
            }});
        final Button shareButton = (Button) dialog.findViewById(ViewIds.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopAllAudio();
                SimpleDateFormat df1 = new SimpleDateFormat("HHmm d MMM");
                df1.setTimeZone(TimeZone.getTimeZone("GMT"));
                String tempBody ="";
                String comment = commentText.getText().toString();

                if (comment.length()>0){tempBody = comment + ".";}else{tempBody = comment;}

                String shareBody = header + buildSignalReport() + tempBody + extraInfo;
                String sig = buildSignalReport();
                SharedPreferences prefs =  getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);

                String rxLoc = prefs.getString("locationname", "");
                if(mp3File!=null){

                    String fileName = mp3File.getAbsolutePath();
                    Bundle tempBundle = new Bundle();
                    tempBundle.putString("frequrl",((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq").trim().replace(".","-").replace("Khz", ""));
                    tempBundle.putString("filename", fileName);
                    tempBundle.putString("sharebody", shareBody);
                    tempBundle.putString("strdbdate", strDBDate);
                    tempBundle.putString("rxloc", rxLoc);
                    tempBundle.putString("stationname", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("stationname"));
                    tempBundle.putString("freq", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"));
                    tempBundle.putString("name", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("name"));
                    tempBundle.putString("language", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("language"));
                    tempBundle.putString("country", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("country"));
                    tempBundle.putString("power", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("power"));
                    tempBundle.putString("azi", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("azi"));
                    tempBundle.putString("lat", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("lat"));
                    tempBundle.putString("long", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("long"));
                    tempBundle.putString("targets", ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("targets"));
                    tempBundle.putString("sig", sig);
                    tempBundle.putBoolean("share", true);
                    // Unlike save, the dialog stays open here; saveAndShare dismisses it after the
                    // chooser starts.
                    new ShareUploadTask().execute(tempBundle);
                }else {
                    // The no-recording share path passes strDBDate as the stored date and
                    // shareBody as the stored text, with share true.
                    saveAndShare(shareBody, strDBDate, rxLoc, ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("stationname"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("name"), strDBDate, ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("language"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("country"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("power"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("azi"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("lat"), ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("long"), shareBody, ((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("targets"),"",sig,"", true);
                }
            }
        });

        final TextView textView = (TextView) dialog.findViewById(ViewIds.statusText);
final ImageView stopButton = (ImageView) dialog.findViewById(ViewIds.stopButton);
        final ImageView recordButton = (ImageView) dialog.findViewById(ViewIds.recordButton);
        final ImageView playButton = (ImageView) dialog.findViewById(ViewIds.playButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
Log.i("SW4", "REC");
                if(hasPermission(Manifest.permission.RECORD_AUDIO, getActivity(), getActivity())){
                    // Capture is 8000 Hz, mono, 16-bit PCM, and the same minimum size sets both
                    // the AudioRecord buffer and audioBuffer.
                    int bufferSize = AudioRecord.getMinBufferSize(8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

                    audioBuffer = new short[bufferSize];

                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                            8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
recordButton.setVisibility(View.INVISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    // recording is set and capture started before writeAudioToFile, so the new
                    // thread's loop runs and reads live data from its first pass.
                    recording = true;
                    audioRecord.startRecording();
                    textView.setText("Recording...");
                    // Both names come from the selected frequency. The raw file receives the
                    // samples now; the mp3 path is filled by Mp3tools when recording stops.
                    rawFile = createRecordFile (((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"), "raw");
                    mp3File = createRecordFile(((Bundle) group.get(stationSpinner.getSelectedItemPosition())).getString("freq"), "mp3");
                    writeAudioToFile(rawFile);
                    // After starting a permitted recording a request with code 4 is still made,
                    // and onRequestPermissionsResult takes no action for that code.
                    requestPermissionWithRationale(Manifest.permission.RECORD_AUDIO, 4,getActivity(), getActivity());
                }else{
                    requestPermissionWithRationale(Manifest.permission.RECORD_AUDIO, 3,getActivity(), getActivity());
                }
            }});

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                recordButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                // Play needs a finished recording: mp3File is the converted file set on record and
                // filled on stop. Open and prepare errors are only printed, and start is still
                // called afterwards.
                String fileName = mp3File.getAbsolutePath();
                FileInputStream is = null;

                FileDescriptor fd = null;

                try {
                    is = new FileInputStream(fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    fd = is.getFD();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mediaPlayer = new MediaPlayer();
                // On natural completion the player is stopped, reset and released, and the buttons
                // return to their idle state, the same steps the stop button takes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        recordButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.INVISIBLE);
                        playing = false;
                        mediaPlayer.release();
                        textView.setText("");
                    }
                });
                try {
                    mediaPlayer.setDataSource(fd);
                    // The descriptor is handed to the player before the input stream is closed.
                    is.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    mediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                textView.setText("Playing...");
                playing = true;
                mediaPlayer.start();
            }});

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stopping waits for the writer thread to flush and close rawFile, releases
                // audioRecord and then converts rawFile into mp3File on this thread, so play has a
                // file to open.
                if(recording) {
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    recording = false;
                    audioRecord.stop();
                    try { writerThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    audioRecord.release();
                    Mp3tools mp3i = new Mp3tools();
                    textView.setText("Encoding...");
                    mp3i.convert(rawFile, mp3File);
                    textView.setText("Complete");

                }if(playing) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    recordButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.INVISIBLE);
                    mediaPlayer.release();
                    playing = false;
                    textView.setText("");

                }
            }});

        Button cancelButton = (Button) dialog.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button locationButton = (Button) dialog.findViewById(ViewIds.locationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With permission, the last network-provider fix is read into lastLocation and the
                // lookup task runs on the current group. The fix may be null, in which case the
                // task skips geocoding and only refreshes the dialog from stored preferences.
                if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity(), getActivity())){
                    locationManager =
                            (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    lastLocation =
                            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    new LocationLookupTask().execute(group);

                }else{
                    // Without permission, location access is requested with code 5 and nothing
                    // else happens.
                    requestPermissionWithRationale(Manifest.permission.ACCESS_FINE_LOCATION, 5,getActivity(), getActivity());
                }
            }});
        dialog.show();
    }
    /**
     * Opens the map for one row: its frequency group becomes the "markers" list with "all" false.
     * The map class and container are chosen the same way as for the map button.
     */
    public void openMarkersMap(int position) {

        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        Fragment md;
        Bundle data = new Bundle();
        data.putSerializable("markers", (Serializable) stationGroups.get(position));
        data.putBoolean("all", false);
        if(isLicensed()) {
            data.putBoolean("offline", false);
            if(deviceType==ConnectionResult.SUCCESS){
                md = new MapFragment();
            }else{
                md = new MapFragment2();
            }
        }else{
            data.putBoolean("offline", true);
            md = new MapFragment2();
        }
        md.setArguments(data);
        if ((((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))) {
            ft.replace(ViewIds.largeScreenContainer, md, null);
        }else   if ((((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
            ft.replace(ViewIds.largeScreenContainer, md, null);
        }
        else{
            ft.replace(ViewIds.fragment_container, md, null);
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Left-pads with zeros to at least four characters, so "30" becomes "0030" and "130" becomes
     * "0130"; longer strings come back unchanged.
     */
    public String padToFourDigits(String str) {

        while (str.length() < 4) {
            str = "0" + str;
        }
        return str;
    }


    /**
     * Tunes the web receiver panel through static state in main. Type 0 loads main.currentUrl and
     * calls setfreq once the page finishes. Type 1 already playing sets the page's frequency input
     * and fires its onkeyup. Otherwise a new stream URL is built from the mode name and played.
     * frequency2 is inserted into the script text without quotes, so it must be plain numeric text
     * such as "9410".
     */
    public void tuneWebFrequency(int position, String frequency2, int frequency0) {
        getActivity().findViewById(ViewIds.websdr_panel).setVisibility(View.VISIBLE);
        WebView webview = (WebView) getActivity().findViewById(ViewIds.stream_player);
        webview.getSettings().setJavaScriptEnabled(true);
        if (main.receiverType == 0) {
            webview.loadUrl(main.currentUrl);

            String finalFrequency2 = frequency2;
            String functionCall = "setfreq(" + finalFrequency2 + ")";

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    webView.evaluateJavascript(functionCall, null);
                }
            });
        } else {
            if (main.playing && main.receiverType == 1) {
                webview.evaluateJavascript("document.getElementById('id-freq-input').value=" + frequency2, null);
                webview.evaluateJavascript("document.getElementById('id-freq-input').onkeyup()", null);

            } else {
                String from = main.modeNameFor(main.modeCode);
                String finalStr = main.buildUrl(main.currentUrl, frequency2, from);
                main.playWebStream(webview, finalStr);

            }
        }
        // Whichever branch runs, main records the new frequency and a playing state, and the
        // status line shows "Now: 9410khz" for "9410".
        main.frequency = frequency2;
        main.playing = Boolean.TRUE;
        TextView tv6 = (TextView) getActivity().findViewById(ViewIds.status_text);
        tv6.setText("Now: " + frequency2 + "khz");
    }

    /**
     * When Android says a rationale should be shown, a dialog offers to keep the denial or to
     * retry the request; otherwise the system request is made at once. Either way the answer
     * arrives in onRequestPermissionsResult with REQUEST_CODE.
     */
    public void requestPermissionWithRationale(final String permission,final  int REQUEST_CODE, Context context, Activity activity) {
        Log.i("SW2", "here");
        if (shouldShowRequestPermissionRationale(permission)) {
            Log.i("SW2", "here2");
            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("Permission Denied");
            dialog.setMessage("Without microphone and storage access the app cannot record and store audio from the station you are logging and location is needed to add to your logging, you use you want to deny this permission?");
            dialog.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermissions(new String[]{permission},REQUEST_CODE);
                }
            });
            dialog.show();
        } else {
            Log.i("SW2", "here3");
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * Reads the five rating bars of the current dialog. With all five above zero it gives, for
     * example, 4, 3, 4, 3, 4 as " SINPO = 43434. ". With only signal, interference and overall
     * above zero it gives " SIO = 434. ", and otherwise "". Math.round turns a 3.5 star into 4.
     */
    String buildSignalReport(){
        String returnText = "";
        RatingBar sig = (RatingBar) dialog.findViewById(ViewIds.signalRating);
        RatingBar inter = (RatingBar) dialog.findViewById(ViewIds.interferenceRating);
        RatingBar noise = (RatingBar) dialog.findViewById(ViewIds.noiseRating);
        RatingBar prop = (RatingBar) dialog.findViewById(ViewIds.propagationRating);
        RatingBar overall = (RatingBar) dialog.findViewById(ViewIds.overallRating);
        Log.i("SW4", "SIG = "+String.valueOf(sig.getRating()));
        if(sig.getRating() > 0 && inter.getRating() > 0 && noise.getRating() > 0 && prop.getRating() > 0 && overall.getRating() > 0) {
            returnText = " SINPO = " + String.valueOf(java.lang.Math.round(sig.getRating())) + String.valueOf(java.lang.Math.round(inter.getRating())) + String.valueOf(java.lang.Math.round(noise.getRating())) + String.valueOf(java.lang.Math.round(prop.getRating())) + String.valueOf(java.lang.Math.round(overall.getRating())) + ". ";
            Log.i("SW4", "SIG1 = " + String.valueOf(sig.getRating()));
        }else{
            if(sig.getRating() > 0 && inter.getRating() > 0 && overall.getRating() > 0) {
                returnText = " SIO = " + String.valueOf(java.lang.Math.round(sig.getRating())) + String.valueOf(java.lang.Math.round(inter.getRating())) + String.valueOf(java.lang.Math.round(overall.getRating())) + ". ";
                Log.i("SW4", "SIG2 = " + String.valueOf(sig.getRating()));
            }
        }

        return returnText;
    }

    /**
     * Uploads a recording and then logs it. onPreExecute locks orientation and shows progress,
     * doInBackground posts the file, and onPostExecute appends the returned text to the body
     * before calling saveAndShare with the Bundle's share flag.
     */
    public class ShareUploadTask extends AsyncTask<Bundle, Void, Bundle> {

        protected Bundle uploadAudio(Bundle... dataIn){
            new Bundle();
            Bundle temp = dataIn[0];
            String frequUrl = temp.getString("frequrl");
            String filename = temp.getString("filename");
            // The frequency label becomes the host prefix, so frequrl "9410" posts to
            // 9410.audiolog.example.
            String url = "http://" + frequUrl + ".audiolog.example/addsound.php";
            boolean licensed = isLicensed();
            String responseStr="";
            // When isLicensed is false or the request throws an IOException, responseStr stays "".
            // The logged text then ends in " Audio: " and the url column is empty.
            if(licensed) {
                HttpClient client = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(url);
                MultipartEntity reqEntity;
                HttpResponse httpResp;
                try {
                    reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The multipart body carries three parts, the station name, the language and
                    // the audio file, in browser-compatible mode.
                    reqEntity.addPart("name", new StringBody(temp.getString("stationname")));
                    reqEntity.addPart("language", new StringBody(temp.getString("language")));
                    reqEntity.addPart("file", new FileBody(new File(filename)));
                    httpPost.setEntity(reqEntity);
                    httpResp = client.execute(httpPost, localContext);

                    // The whole response body is used as the short URL, with no parsing.
                    responseStr = EntityUtils
                            .toString(httpResp.getEntity());


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            temp.putString("shorturl", responseStr);
            return temp;
        }
        /**
         * Runs on the main thread: it closes the progress dialog, releases the orientation lock,
         * and passes the final text as both the message and the stored log text.
         */
        protected void shareUploadResult(Bundle dataOut) {
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            String finalText = dataOut.getString("sharebody");
            finalText = finalText + " Audio: " + dataOut.getString("shorturl");

            saveAndShare(finalText, dataOut.getString("strdbdate"), dataOut.getString("rxloc"),dataOut.getString("stationname"), dataOut.getString("freq"), dataOut.getString("name"), dataOut.getString("strdbdate"), dataOut.getString("language"), dataOut.getString("country"), dataOut.getString("power"), dataOut.getString("azi"), dataOut.getString("lat"), dataOut.getString("long"), finalText, dataOut.getString("targets"),dataOut.getString("filename"),dataOut.getString("sig"), dataOut.getString("shorturl"), dataOut.getBoolean("share"));

        }
        protected void onUploadProgress(Void... progress) {
        }
        @Override
        protected Bundle doInBackground(Bundle... params) {
            return uploadAudio(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            shareUploadResult(result);
        }

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), "Please wait..", "Uploading MP3", true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onUploadProgress(values);
        }
    }

    /**
     * Reverse-geocodes lastLocation in the background and saves the place name and coordinates to
     * preferences. The frequency group passes through unchanged, so onPostExecute can work out the
     * distance to the selected transmitter.
     */
    public class LocationLookupTask extends AsyncTask<ArrayList,Void,ArrayList> {

        protected ArrayList reverseGeocode(ArrayList... regions) {
            ArrayList tempBundle = regions[0];
            if (isLicensed()) {


                if (lastLocation != null) {
                    // Uses the platform Geocoder when Play services report SUCCESS and
                    // GeocoderFallback otherwise, asking for one address in either case.
                    int deviceType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
                    List<Address> addresses = null;
                    if (deviceType == ConnectionResult.SUCCESS) {
                        Geocoder geocoder = new Geocoder(getActivity());
                        try {
                            addresses =
                                    geocoder.getFromLocation(lastLocation.getLatitude(),
                                            lastLocation.getLongitude(), 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        GeocoderFallback geocoder = new GeocoderFallback(getActivity());
                        try {
                            addresses =
                                    geocoder.getFromLocation(lastLocation.getLatitude(),
                                            lastLocation.getLongitude(), 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (addresses != null && addresses.size() > 0) {
                        Log.i("SW4", addresses.toString());

                        addresses.get(0).getSubLocality();
                        // String.valueOf(null) yields "null", hence the text comparison. Locality
                        // "Springfield" with country "Freedonia" gives "Springfield, Freedonia";
                        // with no locality only the country name is kept.
                        String locName = String.valueOf(addresses.get(0).getLocality());
                        String countryName = String.valueOf(addresses.get(0).getCountryName());
                        if (!locName.equals("null")) {
                            countryName = locName + ", " + countryName;
                        }
                        Log.i("SW4", countryName);
                        SharedPreferences prefs = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEdior = prefs.edit();
                        mEdior.putString("locationname", countryName);
                        mEdior.putString("latitude", String.valueOf(lastLocation.getLatitude()));
                        mEdior.putString("longitude", String.valueOf(lastLocation.getLongitude()));
                        // commit writes synchronously on this background thread, so the values are
                        // in place before updateLocationInfo reads them in onPostExecute.
                        mEdior.commit();

                    }
                }
            }
            return tempBundle;
        }
        /**
         * Applies the stored location to the open dialog. When both a place name and a latitude
         * are stored, it also computes the distance to the selected transmitter. It always closes
         * the progress dialog and releases the orientation lock at the end.
         */
        protected void updateLocationInfo(ArrayList result) {
            SharedPreferences prefs =  getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
            if(!prefs.getString("locationname", "").equals("")){

                EditText locationText = (EditText) dialog.findViewById(ViewIds.locationEdit);
                locationText.setText(prefs.getString("locationname", ""));
                if(!prefs.getString("latitude", "").equals("")){
                Location locationA = new Location("Your loc");
                locationA.setLatitude(Double.valueOf(prefs.getString("latitude", "")));
                locationA.setLongitude(Double.valueOf(prefs.getString("longitude", "")));
                Location locationB = new Location("point B");
                Spinner spinner = (Spinner) dialog.findViewById(ViewIds.stationSpinner);
                int pos = spinner.getSelectedItemPosition();
                String longStr = (String) ((Bundle) result.get(pos)).get("long");
                String longStr2;
                String latStr = (String) ((Bundle) result.get(pos)).get("lat");
                // Coordinates are parsed by turning the hemisphere letter into a decimal point:
                // "51N30" becomes 51.30, and "0W07" becomes -0.07. An empty latitude stays "" and
                // selects the no-distance sentence below.
                if (longStr.contains("W")) {
                    longStr2 = "-" + longStr.replace("W", ".");
                } else {
                    longStr2 = longStr.replace("E", ".");
                }
                if (latStr.contains("S")) {
                    latStr = "-" + latStr.replace("S", ".");
                } else {
                    latStr = latStr.replace("N", ".");
                }
                    if (!latStr.equals("")) {
                    locationB.setLatitude(Double.valueOf(latStr));
                    locationB.setLongitude(Double.valueOf(longStr2));
                    float distance = locationA.distanceTo(locationB);

                    if (!((Bundle) result.get(pos)).get("name").equals("")) {

                        // distanceTo returns metres. 1234567 m gives 1234.567, which rounds to
                        // "1235KM". The unnamed-transmitter sentence below prints the unrounded
                        // "1234.567KM".
                        extraInfo = " Received at " + prefs.getString("locationname", "") + ", " + String.valueOf(java.lang.Math.round(distance / 1000)) + "KM from transmitter at " + ((Bundle) result.get(pos)).get("name") + ". "+localTime;
                    } else {
                        extraInfo = " Distance from TX to RX is " + String.valueOf(distance / 1000) + "KM. "+localTime;
                    }
                    } else {
                        extraInfo = " Received at " + prefs.getString("locationname", "") + ". "+localTime;
                    }

                }
            }
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        @Override
        protected ArrayList doInBackground(ArrayList... params) {
            return reverseGeocode(params);

        }
        @Override
        protected void onPostExecute(ArrayList result) {
            updateLocationInfo(result);
        }

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), "Please wait..", "Getting location", true);
        }
    }
    /**
     * Refreshes the location field and extraInfo from stored preferences, using the same
     * coordinate parsing as updateLocationInfo, then builds the header. The header is the
     * frequency, the GMT time and day as "HHmm d MMM " upper-cased, "- " and the station
     * upper-cased, followed by " (COUNTRY) ", " in LANGUAGE" and " from NAME." when those fields
     * are non-empty, or "." when the name is empty.
     */
    public String buildShareHeader(ArrayList group, int pos, String localTime) {
        String output;
        SharedPreferences prefs =  getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        if(!prefs.getString("locationname", "").equals("")){

            EditText locationText = (EditText) dialog.findViewById(ViewIds.locationEdit);
            locationText.setText(prefs.getString("locationname", ""));
            if(!prefs.getString("latitude", "").equals("")) {
                Location locationA = new Location("Your loc");
                locationA.setLatitude(Double.valueOf(prefs.getString("latitude", "")));
                locationA.setLongitude(Double.valueOf(prefs.getString("longitude", "")));
                Location locationB = new Location("point B");
                Spinner spinner = (Spinner) dialog.findViewById(ViewIds.stationSpinner);
                spinner.getSelectedItemPosition();
                String longStr = (String) ((Bundle) group.get(pos)).get("long");
                String longStr2;
                String latStr = (String) ((Bundle) group.get(pos)).get("lat");
                if (longStr.contains("W")) {
                    longStr2 = "-" + longStr.replace("W", ".");
                } else {
                    longStr2 = longStr.replace("E", ".");
                }
                if (latStr.contains("S")) {
                    latStr = "-" + latStr.replace("S", ".");
                } else {
                    latStr = latStr.replace("N", ".");
                }

                if (!latStr.equals("")) {
                    locationB.setLatitude(Double.valueOf(latStr));
                    locationB.setLongitude(Double.valueOf(longStr2));
                    float distance = locationA.distanceTo(locationB);

                    if (!((Bundle) group.get(pos)).get("name").equals("")) {

                        extraInfo = " Received at " + prefs.getString("locationname", "") + ", " + String.valueOf(java.lang.Math.round(distance / 1000)) + "KM from transmitter at " + ((Bundle) group.get(pos)).get("name") + ". "+localTime;
                    } else {
                        extraInfo = " Distance from TX to RX is " + String.valueOf(distance / 1000) + "KM. "+localTime;
                    }
                } else {
                    extraInfo = " Received at " + prefs.getString("locationname", "") + ". "+localTime;
                }
            }
        }


        DateFormat
                df;
        df = new SimpleDateFormat("HHmm d MMM ");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The date pattern ends in a space, so the text reads like "9410Khz HHMM D MON - STATION";
        // a country followed by a language gives two spaces before "in".
        output = (String) ((Bundle) group.get(pos)).get("freq")+" "+df.format(new Date()).toUpperCase() + "- "+((String) ((Bundle) group.get(pos)).get("stationname")).toUpperCase();
        if(!((Bundle) group.get(pos)).get("country").equals("")){
            output = output +" ("+ ((String) ((Bundle) group.get(pos)).get("country")).toUpperCase()+") ";
        }
        if(!((Bundle) group.get(pos)).get("language").equals("")){
            output = output + " in "+ ((String) ((Bundle) group.get(pos)).get("language")).toUpperCase() ;
        }
        if(!((Bundle) group.get(pos)).get("name").equals("")){
            output = output +" from "+ ((String) ((Bundle) group.get(pos)).get("name")).toUpperCase()+ "."  ;
        }else{
            output = output + ".";
        }
        return output;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments must be present. Their order here (time, target, station, freq, language) is
        // the index order queryStations reads from tempvars.
        Bundle fragData = getArguments();
        String[] someResults = {
                fragData.getString("time"),
                fragData.getString("target"),
                fragData.getString("station"),
                fragData.getString("freq"),
                fragData.getString("language"),
        };
        frequency = fragData.getString("freq");
        displayItems = new ArrayList();
        // Cleared before the load starts, not when the view is made: the load may finish first.
        stations.clear();

        new StationLoadTask().execute(someResults);

    }

    public void stopAllAudio(){
        if(recording){
            recording = false;
            audioRecord.stop();
            try { writerThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            audioRecord.release();
            Mp3tools mp3i = new Mp3tools();
            mp3i.convert(rawFile, mp3File);
        }if(playing) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            playing = false;
        }
    }

    private class StationLoadTask extends AsyncTask<String, Void, String> {

        ProgressDialog dialog;

        /**
         * Builds one SELECT from the filters and runs it, then for each row that passes the time
         * check looks up the target, the language and the frequencies. The results go into a
         * StationItem, a Bundle group and map markers. Later filters replace the SQL chosen by
         * earlier ones, so a frequency beats a target, which beats a station, which beats time
         * alone; the time and language clauses are prefixed to whichever SQL wins.
         */
        protected String queryStations(String... tempvars) {
            String timeOnly = tempvars[0].toString();
            String targetOnly = tempvars[1].toString();
            String stationOnly = tempvars[2].toString();
            String freqOnly = tempvars[3].toString();
            String languageOnly = tempvars[4].toString();
            String sql = "";
            String timeClause = "";
            String languageClause = "";
            List<String> timeArgs = new ArrayList<String>();
            List<String> languageArgs = new ArrayList<String>();
            List<String> args = new ArrayList<String>();
            // "999" and "0" both mean no language filter.
            if(!languageOnly.equals("999") && !languageOnly.equals("0")){
                languageClause = "language = ? AND";
                languageArgs.add(languageOnly);
            }
            // "nullnull", "null" and "" all mean no time filter, both here and in the per-row
            // check below.
            if(!timeOnly.equals("nullnull")
                    && !timeOnly.equals("null")
                    && !timeOnly.equals("")
                    ) {

                // For rows whose window wraps past midnight the CASE yields 1+24, which is 25 and
                // non-zero, so SQLite lets the row through for the Java check; other rows must
                // have the time BETWEEN start and end.
                timeClause = "CASE WHEN (timeend < timestart) THEN 1+24 ELSE ? BETWEEN timestart AND timeend END AND ";
                timeArgs.add(timeOnly);
                sql = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, schedule.language FROM schedule, stations  WHERE " + timeClause + languageClause + " stations.id = schedule.station ORDER BY stations.name ASC";
                args = new ArrayList<String>(timeArgs);
                args.addAll(languageArgs);

            }   if(stationOnly != null && !stationOnly.equals("")) {

                    String stationClause = "stations.id = ? AND ";

                    sql = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, schedule.language FROM schedule, stations  WHERE " + timeClause +  stationClause   + languageClause + " stations.id = schedule.station ORDER BY schedule.timestart ASC";
                    // Argument order follows placeholder order: the time value, then the station
                    // id, then the language.
                    args = new ArrayList<String>(timeArgs);
                    args.add(stationOnly);
                    args.addAll(languageArgs);
              }
                if (!targetOnly.equals("999") && !targetOnly.equals("null") && !targetOnly.equals("")) {
                    sql = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target , schedule.language FROM stations, schedule WHERE  " + timeClause + languageClause + "  target = ? AND stations.id = schedule.station ORDER by stations.name ASC";
                    // In this SQL the language placeholder comes before target, so the language
                    // value is added before the target value.
                    args = new ArrayList<String>(timeArgs);
                    args.addAll(languageArgs);
                    args.add(targetOnly);

                }

                if (!freqOnly.equals("")) {
                    // The frequency is written into the SQL rather than bound: "9410" gives the
                    // literals '9401' and '9419'. Integer.valueOf throws NumberFormatException
                    // when freqOnly is not a whole number.
                    sql = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, schedule.language,  schedule.timeend + 2400 AS timeend24 FROM stations, schedule WHERE  " + timeClause + languageClause + " schedule.id IN (SELECT schedule FROM frequencyschedule WHERE CAST(frequency AS INTEGER) > '" + (Integer.valueOf(freqOnly) - 9) + "' AND CAST(frequency AS INTEGER) < '" + (Integer.valueOf(freqOnly) + 9) + "') AND stations.id = schedule.station ORDER by stations.name ASC";
                    args = new ArrayList<String>(timeArgs);
                    args.addAll(languageArgs);
                }
                if (sql == null || sql.equals("")) {

                    // With no filter chosen, the frequency query runs with the fixed value 10,
                    // which gives the bounds 1 and 19.
                    sql = "SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, schedule.language,  schedule.timeend + 2400 AS timeend24 FROM stations, schedule WHERE  " + timeClause + languageClause + " schedule.id IN (SELECT schedule FROM frequencyschedule WHERE CAST(frequency AS INTEGER) > '" + (Integer.valueOf("10") - 9) + "' AND CAST(frequency AS INTEGER) < '" + (Integer.valueOf("10") + 9) + "') AND stations.id = schedule.station ORDER by stations.name ASC";
                    args = new ArrayList<String>(timeArgs);
                    args.addAll(languageArgs);

                }

            // Markers are rebuilt on every load; stationGroups and stations are only ever appended
            // to here.
            markers.clear();
            SQLiteDatabase myDB = getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);

            Cursor query1 = myDB.rawQuery(sql, args.toArray(new String[0]));
            if (query1.getCount() > 0) {
                while (query1.moveToNext()) {
                    Boolean timeok = false;
                    String freqs = "";
                    String targets = "";
                    String language = "";
                    ArrayList group = new ArrayList();
                    if (!timeOnly.equals("nullnull") && !timeOnly.equals("null") && !timeOnly.equals("")) {
                        // Wrapping windows are tested twice: once with the end moved up a day,
                        // once with the start moved down a day. With 2200 to 0200, 2330 passes the
                        // first test (2200 <= 2330 <= 2600) and 0100 passes the second (-200 <= 100
                        // <= 200). 1200 fails both. Bounds are inclusive here, as in the BETWEEN
                        // that already filtered the non-wrapping rows in SQL.
                        if (Integer.valueOf(query1.getString(2)) > Integer.valueOf(query1.getString(3))) {
                            if (Integer.valueOf(timeOnly) >= Integer.valueOf(query1.getString(2)) && Integer.valueOf(timeOnly) <= Integer.valueOf(query1.getString(3)) + 2400) {
                                timeok = true;
                                Log.i("SW4", query1.getString(2) + " HERE" + query1.getString(3));
                            }
                            if (Integer.valueOf(timeOnly) >= Integer.valueOf(query1.getString(2)) -2400 && Integer.valueOf(timeOnly) <= Integer.valueOf(query1.getString(3))) {
                                timeok = true;
                                Log.i("SW4", query1.getString(2) + " HERE NEW" + query1.getString(3));
                            }
                        } else {
                            // Non-wrapping rows were already limited by the BETWEEN in SQL.
                            timeok = true;
                        }
                    } else {
                        timeok = true;
                    }
                    if (timeok) {
                        // Looks up the row's target code in column 6. With several matches, the
                        // last one's name, type and coordinates are kept.
                        String targetQuery = "SELECT targets.target,targets.type,targets.lat,targets.long FROM targets WHERE targets.code = ?";
                        Cursor query5 = myDB.rawQuery(targetQuery, new String[]{String.valueOf(query1.getString(6))});
                        if (query5.getCount() > 0) {

                            while (query5.moveToNext()) {
                                targets = query5.getString(0);
                                targetType = query5.getLong(1);
                                targetLat = query5.getString(2);
                                targetLong = query5.getString(3);
                            }
                        }
                        query5.close();
                        // Resolves the language code in column 7 to its name. The name stays ""
                        // when there is no match, which leaves " in ..." out of the title.
                        String langQuery = "SELECT language FROM languages WHERE languages.code = ?";
                        Cursor query6 = myDB.rawQuery(langQuery, new String[]{String.valueOf(query1.getString(7))});
                        if (query6.getCount() > 0) {
                            while (query6.moveToNext()) {
                                language = query6.getString(0);
                            }
                        }
                        query6.close();
                        // LEFT JOIN keeps frequencies that have no transmitter; their transmitter
                        // columns come back null, and the check on column 1 picks the branch.
                        String freqQuery = "SELECT frequencyschedule.frequency, transmitters.transmitter, transmitters.latitude, transmitters.longitude,frequencyschedule.azi, frequencyschedule.power, frequencyschedule.fav, frequencyschedule.id FROM frequencyschedule LEFT JOIN transmitters ON frequencyschedule.transmitter= transmitters.id WHERE frequencyschedule.schedule = ?";

                        Cursor query2 = myDB.rawQuery(freqQuery, new String[]{String.valueOf(query1.getString(4))});
                        Boolean hasFav = false;
                        ArrayList favList = new ArrayList();
                        if (query2.getCount() > 0) {
                            while (query2.moveToNext()) {
                                if (query2.getString(1) != null) {
                                    // Both branches fill the same keys. This one takes name, lat
                                    // and long from the transmitter row, the other uses "". "freq"
                                    // carries a "Khz" suffix and "freqalone" the bare value.
                                    favList.add(query2.getString(0));
                                    freqs = freqs + query2.getString(0) + " (" + query2.getString(1) + ") ";
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", query2.getString(1));
                                    bundle.putString("lat", query2.getString(2));
                                    bundle.putString("long", query2.getString(3));
                                    bundle.putLong("type", targetType);
                                    bundle.putString("targetlat", targetLat);
                                    bundle.putString("targetlong", targetLong);
                                    bundle.putString("azi", query2.getString(4));
                                    bundle.putString("power", query2.getString(5));
                                    bundle.putString("targets", targets);
                                    bundle.putString("freq", query2.getString(0) + "Khz");
                                    bundle.putString("stationname", query1.getString(1));
                                    bundle.putString("language", language);
                                    bundle.putString("country", query1.getString(5));
                                    bundle.putString("langcode", query1.getString(7));
                                    bundle.putString("id", query2.getString(7));
                                    // fav is copied as stored; any "true" marks the whole row as a
                                    // favourite through hasFav.
                                    if (query2.getString(6).equals("true")) {
                                        bundle.putString("fav", query2.getString(6));
                                        hasFav = true;
                                    } else {
                                        bundle.putString("fav", query2.getString(6));
                                    }
                                    bundle.putString("freqalone", query2.getString(0));
                                    group.add(bundle);
                                    // Only transmitters with a position and an azimuth go on the map
                                    if((query2.getString(2).length() > 0)&(query2.getString(4).length() > 0)){
                                        markers.add(bundle);

                                    }
                                } else {
                                    favList.add(query2.getString(0));
                                    freqs = freqs + query2.getString(0) + " ";
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name","");
                                    bundle.putString("lat","");
                                    bundle.putString("long", "");
                                    bundle.putLong("type", targetType);
                                    bundle.putString("targetlat", targetLat);
                                    bundle.putString("targetlong", targetLong);
                                    bundle.putString("azi", query2.getString(4));
                                    bundle.putString("power", query2.getString(5));
                                    bundle.putString("targets", targets);
                                    bundle.putString("freq", query2.getString(0) + "Khz");
                                    bundle.putString("stationname", query1.getString(1));
                                    bundle.putString("language", language);
                                    bundle.putString("langcode", query1.getString(7));
                                    bundle.putString("country", query1.getString(5));
                                    bundle.putString("id", query2.getString(7));
                                    if (query2.getString(6).equals("true")) {
                                        bundle.putString("fav", query2.getString(6));
                                        hasFav = true;
                                    } else {
                                        bundle.putString("fav", query2.getString(6));
                                    }
                                    bundle.putString("freqalone", query2.getString(0));
                                    group.add(bundle);
                                }


                            }}

                        // The group is added inside the same timeok branch as the StationItem
                        // below, which keeps stationGroups and stations index-aligned.
                        stationGroups.add(group);
                        query2.close();
                        query5.close();
                        String titleStr = "";
                        // The title is "Name (Country)", with the localized inLabel and the
                        // language name added when a language was found.
                        if (language.compareTo("") == 0) {
                            titleStr = query1.getString(1)+" ("+query1.getString(5) + ")";
                        } else {
                            titleStr = query1.getString(1)+" ("+query1.getString(5) + ") " + getString(StringIds2.inLabel) + " " + language;
                        }
                        // Start and end times are zero-padded to four digits, so "30" shows as
                        // "0030".
                        stations.add(new StationItem(titleStr, padToFourDigits(query1.getString(2)), padToFourDigits(query1.getString(3)), targets, freqs,favList, query1.getString(1), query1.getString(7), hasFav ));
                    }
                }
            }
            query1.close();
            myDB.close();
            return null;
        }

        /**
         * Runs on the main thread after the query: it copies each StationItem into displayItems,
         * builds the adapter with a reference back to this fragment, and closes the task's
         * progress dialog.
         */
        protected void updateStationList(String result){
            for(int i=0;i<stations.size();i++){
                StationItem item=(StationItem)stations.get(i);
                StationItem item2 = new StationItem(item.getTitle(), item.getSubtitle(), item.getFrequency(), item.getRegion(),item.getDetail(), item.getFrequencies(), item.getName(),  item.getCountry(), item.isFavourite());

                displayItems.add(item2);
            }
            adapter = new StationListAdapter(getActivity(), LayoutIds2.stationItemLayout, displayItems, LogFragment.this);
            setListAdapter(adapter);

            Log.i("SW", String.valueOf(displayItems.size()));
            dialog.dismiss();


        }
        protected void onStationProgress(Void... progress) {
        }

        @Override
        protected String doInBackground(String... params) {
            return queryStations(params);
        }

        @Override
        protected void onPostExecute(String result) {
            updateStationList(result);
        }


        @Override
        protected void onPreExecute() {
            // This ProgressDialog is the task's own field and is separate from the fragment's
            // add-log dialog.
            dialog = ProgressDialog.show(getActivity(), getString(StringIds2.loadingTitle), getString(StringIds2.loadingMessage), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onStationProgress(values);
        }
    }

}
