package app.list;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import geocoder.GeocoderFallback;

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

/**
 * A list screen whose row positions index logGroups, adapterItems and the adapter alike;
 * removeFavorite removes from all of them at the same index to keep them aligned.
 */
public class LogFragment extends ListFragment {

    /**
     * Layout inflated in onCreateView; only the map button is looked up in it here.
     */
    View rootView;
    LayoutInflater inflater;
    /**
     * Set by showAddDialog; buildShareText, buildSinpoString and applyLocation find their views in
     * it and saveAndShare dismisses it, so each needs showAddDialog to have run first.
     */
    Dialog addDialog;

    /**
     * Written by queryLogs from the last row of the targets lookup and copied into every Bundle of
     * that schedule; when a schedule's lookup finds no row, these keep the values of the previous
     * schedule.
     */
    long targetType;
    String targetLat;
    String targetLong;
    /**
     * Header line built by buildShareText for the current spinner selection; it starts the full
     * comment on save or share.
     */
    String shareHeader = "";
    /**
     * Reset to "0" in onResume; showAddDialog preselects the spinner entry whose "freq" equals
     * this value followed by "Khz".
     */
    String currentFreq = "";

    /**
     * Obtained when the location button is pressed with permission granted.
     */
    LocationManager locationManager;
    /**
     * Last known network-provider fix, read on the background thread by resolveLocation; may be
     * null, in which case no geocoding is done.
     */
    Location lastLocation;

    /**
     * Station rows built by queryLogs, one per schedule, in the same order as logGroups.
     */
    final List logItems = new ArrayList();
    /**
     * One ArrayList of Bundles per schedule, each Bundle a frequency row; showAddDialog,
     * showMarkers and removeFavorite index it by list position.
     */
    ArrayList logGroups = new ArrayList();
    /**
     * Bundles of transmitters that have a latitude and an azimuth, across all schedules; passed
     * whole to the map from the map button.
     */
    ArrayList markers = new ArrayList();
    /**
     * Shared by LocationLookupTask and UploadAudioTask; LoadLogsTask declares its own field with
     * the same name, which hides this one inside it.
     */
    ProgressDialog progressDialog;
    /**
     * Set when showAddDialog opens and appended to every location comment.
     */
    String localTime = "";
    /**
     * Location part of the log text, placed last; the location TextWatcher, buildShareText and
     * applyLocation all overwrite it, and whichever runs last wins.
     */
    String comment = "";
    /**
     * Cleared in showAddDialog; when non-null at save time, the audio path through UploadAudioTask
     * is taken instead of a direct insert.
     */
    private File audioFile;

    private boolean refreshPending = false;
    private boolean isLoading = false;
    /**
     * Built in showLogs; removeFavorite reads Station items from it and calls
     * notifyDataSetChanged.
     */
    private SearchListAdapter adapter;
    /**
     * Replaced by an empty list in onResume before each load, since showLogs appends to it.
     */
    private ArrayList adapterItems = null;

    /**
     * Returns true only when ContextCompat reports PERMISSION_GRANTED for perm against the given
     * context; any other result gives false.
     */
    public static boolean hasPermission(String perm, Context context, Activity activity){

        if (ContextCompat.checkSelfPermission(context,perm) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    // Keeps the current screen orientation while a task shows its progress dialog.
    private void lockOrientation() {
        // Only landscape and portrait are pinned; any other configuration value leaves the
        // requested orientation unchanged. applyLocation and shareUploaded later set
        // SCREEN_ORIENTATION_UNSPECIFIED to release it.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Inflates the list layout and wires the map button to open a map of every marker collected by
     * the last load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutIds2.listFragment, container, false);
        this.inflater = inflater;
        Button mapBtn = (Button) rootView.findViewById(ViewIds.mapButton);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // SUCCESS means Google Play services is usable on this device; the block below
                // picks the map fragment from this value and from connectivity.
                int dType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
                Fragment newFragment;
                if (dType == ConnectionResult.SUCCESS) {
                    newFragment = new MapFragment();
                } else {
                    newFragment = new MapFragment2();
                }
                // "all" true tells the map it got the full markers list, unlike showMarkers, which
                // sends one group with "all" false.
                Bundle b = new Bundle();
                b.putSerializable("markers", markers);
                Log.i("SW4", markers.toString());
                b.putBoolean("all", true);
                // When offline, MapFragment2 is always used, whatever the device. Online,
                // a device with Play services gets MapFragment.
                if (hasInternet() == true) {
                    b.putBoolean("offline", false);
                    if (dType == ConnectionResult.SUCCESS) {
                        newFragment = new MapFragment();
                    } else {
                        newFragment = new MapFragment2();
                    }
                } else {
                    b.putBoolean("offline", true);
                    newFragment = new MapFragment2();
                }
                newFragment.setArguments(b);
                // Large and extra-large screens put the map into largeScreenContainer, and other
                // sizes replace fragment_container; the back-stack entry lets Back return to this
                // list.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    ft.replace(ViewIds.largeScreenContainer, newFragment, null);
                } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    ft.replace(ViewIds.largeScreenContainer, newFragment, null);
                } else {
                    ft.replace(ViewIds.fragment_container, newFragment, null);
                }
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return rootView;
    }

    /**
     * Only request code 3 is handled, and only by logging the result; any other code, such as 5
     * from the location button, leaves the switch with nothing done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i("SW2", "Run this please");
        switch (requestCode) {
            case 3: {
                // An empty grantResults, as delivered when the request is interrupted, counts as
                // not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("SW2", "Granted");


                } else {

                    Log.i("SW2", "Not Granted");
                }

                return;
            }
        }
    }

    /**
     * When the system says a rationale should be shown, an AlertDialog comes first: "RE-TRY" asks
     * again with the same permission and request code, "I'M SURE" only closes it. Otherwise the
     * permission is requested at once.
     */
    public void requestPermissionWithRationale(final String permission, final int requestCode, Context context, Activity activity) {
        Log.i("SW2", "here");
        if (shouldShowRequestPermissionRationale(permission)) {
            Log.i("SW2", "here2");
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Permission Denied");
            builder.setMessage("Without microphone and storage access the app cannot record and store audio from the station you are logging and location is needed to add to your logging, you use you want to deny this permission?");
            builder.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermissions(new String[]{permission},requestCode);
                }
            });
            builder.show();

        } else {
            Log.i("SW2", "here3");
            requestPermissions(new String[]{permission},requestCode);
        }
    }

    /**
     * Each resume reloads from the database, so favourites changed elsewhere show up when the user
     * comes back.
     */
    @Override
    public void onResume(){
        super.onResume();
        currentFreq = "0";
        // A fresh list is needed because showLogs appends; reusing the old one would double the
        // rows on every resume.
        adapterItems = new ArrayList();
        new LoadLogsTask().execute(new String[0]);

    }

    /**
     * Always inserts the log first, with shareBody as the stored log text, then, only when shareIt
     * is true, opens an ACTION_SEND chooser. The subject is the station name plus GMT time in
     * "HHmm d MMM " form, so 14:30 GMT on the 5th of March gives "Station 1430 5 Mar " (month name
     * per locale). The add dialog is dismissed in both cases.
     */
    void saveAndShare(String shareBody, String datetime, String rxLoc, String stationName, String frequency,
                      String transmitter, String dateStr, String language, String country, String power, String azimuth, String lat,
                      String lon, String comment, String targets, String filename, String sig, String url, Boolean shareIt) {

        SimpleDateFormat sdf = new SimpleDateFormat("HHmm d MMM ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        insertLog(stationName, frequency, transmitter, datetime, language, country, rxLoc, power, azimuth, lat, lon, shareBody, targets, filename,sig, url);
        if (shareIt) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, stationName + " " + sdf.format(new Date()));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
        addDialog.dismiss();
    }

    /**
     * Opens the database, inserts one row into logs inside a transaction, and closes it. Every
     * argument must be non-null, because SQLiteStatement.bindString throws
     * IllegalArgumentException on null, so a Bundle missing any field used by the caller makes the
     * save fail.
     */
    public void insertLog(String stationName, String frequency, String transmitter, String date, String language, String country, String rxloc, String power,
                          String azi, String lat, String lon, String logText, String targets, String filename, String sig, String url) {
        Log.i("SW4", "Lang" + language);
        Context context = getActivity();
        SQLiteDatabase db = getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        // setTransactionSuccessful must come before endTransaction; without it the single insert
        // would be rolled back when the transaction ends.
        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("INSERT INTO logs (stationname, freq, transname, logdatetime, language, country, rxloc, power, azi, lat, long, logtext, target, filename,sig, url) " +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        st.bindString(1, stationName);
        st.bindString(2, frequency);
        st.bindString(3, transmitter);
        st.bindString(4, date);
        st.bindString(5, language);
        st.bindString(6, country);
        st.bindString(7, rxloc);
        st.bindString(8, power);
        st.bindString(9, azi);
        st.bindString(10, lat);
        st.bindString(11, lon);
        st.bindString(12, logText);
        st.bindString(13, targets);
        st.bindString(14, filename);
        st.bindString(15, sig);
        st.bindString(16, url);
        st.executeInsert();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Acts only when the child's "fav" is "true". It updates the in-memory group and the adapter
     * first, then the frequencyschedule row, then the "favset" preference, where stationName is
     * the key stored (station, language, start and kHz), and then the alerts.
     */
    public void removeFavorite(int groupPosition, String stationName, String freq, int childPosition) {
        // The selected schedule's frequency Bundles; groupPosition must also be the matching
        // position in the adapter and adapterItems.
        ArrayList gp = (ArrayList) logGroups.get(groupPosition);
        String schedId = ((Bundle) gp.get(childPosition)).getString("id");
        Context context = getActivity();
        ArrayList favList;
        int countTrues = 0;
        favList = ((Bundle) gp.get(childPosition)).getStringArrayList("favlist");
        Log.i("SW8", ((Bundle) gp.get(childPosition)).toString() + " " + childPosition + " " + Boolean.valueOf(((Bundle) gp.get(childPosition)).getString("fav")));
        // Boolean.valueOf is true only for "true", ignoring case, so once this child's "fav" is
        // set to "false" a repeat call on the same child does nothing.
        if (Boolean.valueOf(((Bundle) gp.get(childPosition)).getString("fav")) == true) {
            ((Bundle) gp.get(childPosition)).putString("fav", "false");
            // Counts the favourites left in the group after clearing this one; for each
            // non-favourite, a "freq" holding the star character followed by its "freqalone" value
            // has the star dropped, and any other "freq" is left as is.
            for (int i = 0; i < gp.size(); i++) {
                if (((Bundle) gp.get(i)).get("fav").equals("true")) {
                    countTrues += 1;
                } else {
                    ((Bundle) gp.get(i)).putString("freq", ((Bundle) gp.get(i)).get("freq").toString().replace("\u2605" + ((Bundle) gp.get(i)).get("freqalone").toString(), ((Bundle) gp.get(i)).get("freqalone").toString()));
                }
            }
            // With no favourite left, the station is unmarked and the group leaves logGroups and
            // adapterItems at the same index; the next LoadLogsTask would not list it either,
            // since its query needs at least one row with fav 'true'.
            if (countTrues < 1) {
                ((Station) adapter.getItem(groupPosition)).setFavourite(false);
                logGroups.remove(groupPosition);
                adapterItems.remove(groupPosition);
                adapter.notifyDataSetChanged();
            } else {
                // The Station's frequency list was built in the same row order as the group's
                // Bundles, so childPosition points at the same frequency here; removing "F" turns
                // "F6195" into "6195".
                ArrayList<String> frq = ((Station) adapter.getItem(groupPosition)).getFrequencies();
                frq.set(childPosition, frq.get(childPosition).toString().replace("F", ""));
                ((Station) adapter.getItem(groupPosition)).setFrequencies(frq);
                adapter.notifyDataSetChanged();
            }
            Log.i("SW10", schedId);
            SQLiteDatabase db = getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            db.beginTransaction();
            // Updates only the frequencyschedule row whose id came from this child's "id" field.
            SQLiteStatement st2 = db.compileStatement("UPDATE frequencyschedule SET fav = (?) WHERE id = " + schedId );
            st2.bindString(1, "false");
            st2.executeUpdateDelete();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            Set favSet = new HashSet<>();
            SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
            favSet = settings.getStringSet("favset", new HashSet<String>());
            // The set returned by getStringSet must not be changed in place, so a copy is edited
            // and written back.
            Set newFavSet = new HashSet<>(favSet);
            Log.i("SW10", newFavSet.toString());
            Log.i("SW10", freq);
            // stationName is the stored favourite key; if it is not in the set, the set is written
            // back unchanged.
            newFavSet.remove(stationName);
            Log.i("SW10", newFavSet.toString());
            settings.edit().putStringSet("favset", newFavSet).commit();
            // Runs after the commit, so the preferences already hold the reduced favourite set
            // when alerts are rescheduled.
            PremiumAlertManager.getInstance(getActivity()).rescheduleIfEnabled();
        }

    }

    /**
     * Reports whatever the ConnectivityChecker singleton returns for this activity; used to choose
     * between online and offline map fragments and to skip geocoding and uploads.
     */
    public boolean hasInternet() {
        boolean connected = false;
        ConnectivityChecker cc = ConnectivityChecker.getInstance(getActivity());
        if (cc.checkConnectivity(getActivity())) {
            connected = true;
        }
        return connected;
    }

    /**
     * gpsInt is an index into logGroups; the dialog's spinner lists that group's frequencies, and
     * every button reads the Bundle at the spinner's current position.
     */
    public void showAddDialog(final int gpsInt) {
        addDialog = new Dialog(getActivity());
        addDialog.setContentView(LayoutIds2.addLogDialog);
        String currentStation = "";
        // Clearing comment and audioFile here keeps text or audio from an earlier dialog out of
        // this log.
        comment = "";
        audioFile = null;
        // Fixed once when the dialog opens, in GMT with "yyyy-MM-dd HH:mm:ss", so a log saved
        // minutes later still carries the opening time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String strDbDate = df.format(new Date());
        addDialog.setTitle("Add to Log");
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        // Hour and minute are joined as two digits each, in the device's local zone: 9:05 gives
        // "0905" and 14:30 gives "1430".
        localTime = "Local time: " + time.format("%H%M") + ".";
        final EditText comments = (EditText) addDialog.findViewById(ViewIds.commentText);
        final EditText locEdit = (EditText) addDialog.findViewById(ViewIds.locationEdit);
        locEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including setText calls from buildShareText and
                // applyLocation, which set the field first and may then overwrite comment with a
                // distance version.
                comment = " Recieved at " + locEdit.getText().toString() + ". " + localTime;

            }
        });
        final Spinner stationSpinner = (Spinner) addDialog.findViewById(ViewIds.stationSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The Bundles for this group; spinner positions map one to one onto this list, as entries
        // are added in its iteration order.
        final ArrayList logInst = (ArrayList) logGroups.get(gpsInt);
        Log.i("SW4", logInst.toString());
        // Each entry reads "stationname freq (name)"; the same string is built for the
        // preselection so getPosition can find it.
        for (Iterator<Bundle> it6 = logInst.iterator(); it6.hasNext(); ) {
            Bundle b = it6.next();
            dataAdapter.add(b.getString("stationname") + " " + b.getString("freq") + " (" + b.getString("name") + ")");
            // currentFreq is "0" after onResume, so only a "0Khz" row would match; with no match
            // nothing is preselected and the spinner starts at position 0.
            if (b.getString("freq").equals(currentFreq + "Khz")) {
                currentStation = b.getString("stationname") + " " + b.getString("freq") + " (" + b.getString("name") + ")";
            }
        }
        stationSpinner.setAdapter(dataAdapter);
        // An empty currentStation means no entry matched, and the selection is left alone.
        if (currentStation.length() > 1) {
            stationSpinner.setSelection(dataAdapter.getPosition(currentStation));
        }
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilding the header on each selection keeps shareHeader and the distance
                // comment in line with the chosen transmitter; buildShareText also overwrites
                // comment when a location is stored.
                shareHeader = buildShareText(logInst, stationSpinner.getSelectedItemPosition(), localTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
        Button uplBtn = (Button) addDialog.findViewById(ViewIds.saveButton);
        uplBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A period is added only to a non-empty comment, so an empty one adds nothing to
                // the text.
                String comntS = comments.getText().toString();
                if (comntS.length() > 0) {
                    comntS += ".";
                }
                // The log text is header, then signal report, then the user's comment, then the
                // location comment, in that order.
                String fullCmnt = shareHeader + buildSinpoString() + comntS + comment;
                String sig = buildSinpoString();
                SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
                String rxLoc = settings.getString("locationname", "");
                // With audio, the selected Bundle's fields go into uploadPackage for
                // UploadAudioTask, which saves the log after the upload; "share" false means no
                // chooser opens afterwards.
                if (audioFile != null) {
                    String filename = audioFile.getAbsolutePath();
                    Bundle uploadPackage = new Bundle();
                    // "frequrl" is "freq" trimmed, with dots turned into hyphens and "Khz"
                    // removed: "9410.5Khz" gives "9410-5".
                    uploadPackage.putString("frequrl", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq").trim().replace(".", "-").replace("Khz", ""));
                    uploadPackage.putString("filename", filename);
                    uploadPackage.putString("sharebody", fullCmnt);
                    uploadPackage.putString("strdbdate", strDbDate);
                    uploadPackage.putString("rxloc", rxLoc);
                    uploadPackage.putString("stationname", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("stationname"));
                    uploadPackage.putString("freq", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq"));
                    uploadPackage.putString("name", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("name"));
                    uploadPackage.putString("language", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("language"));
                    uploadPackage.putString("country", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("country"));
                    uploadPackage.putString("power", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("power"));
                    uploadPackage.putString("azi", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("azi"));
                    uploadPackage.putString("lat", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("lat"));
                    uploadPackage.putString("long", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("long"));
                    uploadPackage.putString("targets", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("targets"));
                    uploadPackage.putBoolean("share", false);
                    uploadPackage.putString("sig", sig);
                    new UploadAudioTask().execute(new Bundle[]{uploadPackage});
                    // The dialog closes while the upload runs; saveAndShare dismisses it again
                    // when the task finishes.
                    addDialog.dismiss();
                } else {
                    // Without audio the log is inserted at once, with empty filename and url
                    // columns.
                    insertLog(((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("stationname"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("name"),
                            strDbDate,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("language"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("country"),
                            rxLoc,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("power"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("azi"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("lat"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("long"),
                            fullCmnt,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("targets"), "", sig, "");
                    addDialog.dismiss();
                }
            }
        });
        Button uplShareBtn = (Button) addDialog.findViewById(ViewIds.shareButton);
        uplShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("HHmm d MMM");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String comntS = comments.getText().toString();
                if (comntS.length() > 0) {
                    comntS += ".";
                }
                String fullCmnt = shareHeader + buildSinpoString() + comntS + comment;
                String sig = buildSinpoString();
                SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
                String rxLoc = settings.getString("locationname", "");
                // Same package as the save button but with "share" true; the dialog stays open
                // until saveAndShare dismisses it after the upload.
                if (audioFile != null) {
                    String filename = audioFile.getAbsolutePath();
                    Bundle uploadPackage = new Bundle();
                    uploadPackage.putString("frequrl", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq").trim().replace(".", "-").replace("Khz", ""));
                    uploadPackage.putString("filename", filename);
                    uploadPackage.putString("sharebody", fullCmnt);
                    uploadPackage.putString("strdbdate", strDbDate);
                    uploadPackage.putString("rxloc", rxLoc);
                    uploadPackage.putString("stationname", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("stationname"));
                    uploadPackage.putString("freq", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq"));
                    uploadPackage.putString("name", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("name"));
                    uploadPackage.putString("language", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("language"));
                    uploadPackage.putString("country", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("country"));
                    uploadPackage.putString("power", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("power"));
                    uploadPackage.putString("azi", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("azi"));
                    uploadPackage.putString("lat", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("lat"));
                    uploadPackage.putString("long", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("long"));
                    uploadPackage.putString("targets", ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("targets"));
                    uploadPackage.putString("sig", sig);
                    uploadPackage.putBoolean("share", true);
                    new UploadAudioTask().execute(new Bundle[]{uploadPackage});

                } else {
                    // Without audio, saveAndShare inserts the log and opens the chooser right
                    // away, since shareIt is true.
                    saveAndShare(fullCmnt,
                            strDbDate,
                            rxLoc,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("stationname"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("freq"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("name"),
                            strDbDate,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("language"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("country"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("power"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("azi"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("lat"),
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("long"),
                            fullCmnt,
                            ((Bundle) logInst.get(stationSpinner.getSelectedItemPosition())).getString("targets"), "", sig, "",true
                    );
                }
            }
        });
        final TextView recordTxt = (TextView) addDialog.findViewById(ViewIds.statusText);
        final ImageView playBtn = (ImageView) addDialog.findViewById(ViewIds.playButton);
        final ImageView deleteBtn = (ImageView) addDialog.findViewById(ViewIds.stopButton);
        final ImageView recordBtn = (ImageView) addDialog.findViewById(ViewIds.recordButton);
        Button cancelBtn = (Button) addDialog.findViewById(ViewIds.cancelButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });
        // With fine-location permission, takes the last known network fix and resolves it in
        // LocationLookupTask; otherwise asks for the permission with request code 5.
        Button locBtn = (Button) addDialog.findViewById(ViewIds.locationButton);
        locBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPermission("android.permission.ACCESS_FINE_LOCATION", getActivity(), getActivity())) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // getLastKnownLocation can return null; resolveLocation then skips geocoding
                    // and applyLocation works only from stored preferences.
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    new LocationLookupTask().execute(new ArrayList[]{logInst});
                } else {
                    requestPermissionWithRationale(Manifest.permission.ACCESS_FINE_LOCATION, 5, getActivity(), getActivity());
                }
            }
        });

        addDialog.show();
    }

    /**
     * Opens the map with only one group's Bundles, including those without coordinates, which
     * markers leaves out; "all" false marks this single-group case.
     */
    public void showMarkers(final int groupId) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        int dType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        Fragment newFragment;
        Bundle args = new Bundle();
        args.putSerializable("markers", (ArrayList)logGroups.get(groupId));
        args.putBoolean("all", false);
        // Offline always gets MapFragment2; online, a device with Play services gets MapFragment.
        if (hasInternet() == true) {
            args.putBoolean("offline", false);
            if (dType == ConnectionResult.SUCCESS) {
                newFragment = new MapFragment();
            } else {
                newFragment = new MapFragment2();
            }
        }else{
            args.putBoolean("offline", true);
            newFragment = new MapFragment2();
        }
        newFragment.setArguments(args);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            ft.replace(ViewIds.largeScreenContainer, newFragment, null);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            ft.replace(ViewIds.largeScreenContainer, newFragment, null);
        } else {
            ft.replace(ViewIds.fragment_container, newFragment, null);
        }
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Left-pads with zeros to four characters: "930" gives "0930" and "5" gives "0005"; strings of
     * four or more come back unchanged, and null throws NullPointerException.
     */
    public String padFrequency(String freq) {
        while (freq.length() < 4) {
            freq = "0" + freq;
        }
        return freq;
    }

    /**
     * Raw AsyncTask: doInBackground calls queryLogs on a worker thread, onPostExecute hands over
     * to showLogs on the UI thread, which builds the adapter and dismisses the dialog.
     */
    private class LoadLogsTask extends AsyncTask {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // This task's own progressDialog field hides the fragment's, so LocationLookupTask and
            // UploadAudioTask cannot dismiss it.
            progressDialog = ProgressDialog.show(getActivity(), getString(StringIds2.loadingTitle), getString(StringIds2.loadingMessage), true);
        }

        protected String queryLogs(String... params) {
            // markers, logGroups and logItems are rebuilt on every load, so the map and the list
            // get only what the latest query finds.
            markers.clear();
            logGroups.clear();
            logItems.clear();
            Context context = getActivity();
            SQLiteDatabase db = getActivity().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            // Column indices used below: 0 station id, 1 station name, 2 timestart, 3 timeend, 4
            // schedule id, 5 country, 6 target code, 7 language code, 8 timeend plus 2400. Only
            // schedules with at least one frequency row whose fav is 'true' are returned, earliest
            // start first.
            Cursor cursor = db.rawQuery("SELECT stations.id, stations.name, schedule.timestart, schedule.timeend, schedule.id, stations.country, schedule.target, " +
                    "schedule.language,  schedule.timeend + 2400 AS timeend24 FROM stations, schedule WHERE  schedule.id IN (SELECT schedule FROM frequencyschedule WHERE fav = 'true') AND stations.id = schedule.station ORDER by schedule.timestart ASC", null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ArrayList gp = new ArrayList();
                    if (Boolean.TRUE) {
                        String targets = "";

                        // If several targets share the code, the last row's values are kept.
                        Cursor cursor4 = db.rawQuery("SELECT targets.target,targets.type,targets.lat,targets.long FROM targets WHERE targets.code = '" + cursor.getString(6) + "'", null);
                        if (cursor4.getCount() > 0) {
                            while (cursor4.moveToNext()) {
                                targets = cursor4.getString(0);
                                targetType = cursor4.getLong(1);
                                targetLat = cursor4.getString(2);
                                targetLong = cursor4.getString(3);
                            }
                        }
                        cursor4.close();

                        String language = "";
                        // No matching language leaves it "", which later picks the label without a
                        // language.
                        Cursor cursor3 = db.rawQuery("SELECT language FROM languages WHERE languages.code = '" + cursor.getString(7) + "'", null);
                        if (cursor3.getCount() > 0) {
                            while (cursor3.moveToNext()) {
                                language = cursor3.getString(0);
                            }
                        }
                        cursor3.close();

                        // Lists every frequency of the schedule, favourite or not; the LEFT JOIN
                        // keeps rows with no transmitter, giving null in column 1, which picks the
                        // else branch with empty name, lat and long.
                        Cursor cursor2 = db.rawQuery("SELECT frequencyschedule.frequency, transmitters.transmitter, transmitters.latitude, transmitters.longitude," +
                                "frequencyschedule.azi, frequencyschedule.power, frequencyschedule.fav, frequencyschedule.id FROM frequencyschedule LEFT JOIN transmitters ON " +
                                "frequencyschedule.transmitter= transmitters.id WHERE frequencyschedule.schedule = '" + cursor.getString(4) + "'", null);
                        // freqs is the display string, e.g. a favourite 6195 at Site reads as the
                        // star character followed by "6195 (Site) ", and a non-favourite as "7325
                        // (Site) ". favFrequencies gets "F6195" or "7325" in the same row order as
                        // the group's Bundles.
                        String freqs = "";
                        Boolean isFavourite = false;
                        ArrayList favFrequencies = new ArrayList();
                        ArrayList tab1_items = new ArrayList();
                        if (cursor2.getCount() > 0) {
                            while (cursor2.moveToNext()) {
                                if (cursor2.getString(1) != null) {
                                    Bundle b = new Bundle();
                                    b.putString("name", cursor2.getString(1));
                                    b.putString("lat", cursor2.getString(2));
                                    b.putString("long", cursor2.getString(3));
                                    b.putLong("type", targetType);
                                    b.putString("targetlat", targetLat);
                                    b.putString("targetlong", targetLong);
                                    b.putString("azi", cursor2.getString(4));
                                    b.putString("power", cursor2.getString(5));
                                    b.putString("targets", targets);
                                    b.putString("freq", cursor2.getString(0)+ "Khz");
                                    b.putString("stationname", cursor.getString(1));
                                    b.putString("language", language);
                                    b.putString("country", cursor.getString(5));
                                    b.putString("langcode", cursor.getString(7));
                                    b.putString("id", cursor2.getString(7));
                                    if (cursor2.getString(6).equals("true")) {
                                        b.putString("fav", cursor2.getString(6));
                                        isFavourite = true;
                                        favFrequencies.add("F" + cursor2.getString(0));
                                        freqs += "\u2605" + cursor2.getString(0) + " (" + cursor2.getString(1) + ") ";

                                    } else {
                                        b.putString("fav", cursor2.getString(6));
                                        favFrequencies.add(cursor2.getString(0));
                                        freqs += cursor2.getString(0) + " (" + cursor2.getString(1) + ") ";

                                    }
                                    b.putString("freqalone", cursor2.getString(0));
                                    gp.add(b);
                                    // Only transmitters with coordinates and an azimuth go on the map.
                                    if (((cursor2.getString(2).length() > 0) & (cursor2.getString(4).length() > 0)) == true) {
                                        markers.add(b);
                                    }
                                } else {
                                    Bundle b = new Bundle();
                                    b.putString("name", "");
                                    b.putString("lat", "");
                                    b.putString("long", "");
                                    b.putLong("type", targetType);
                                    b.putString("targetlat", targetLat);
                                    b.putString("targetlong", targetLong);
                                    b.putString("azi", cursor2.getString(4));
                                    b.putString("power", cursor2.getString(5));
                                    b.putString("targets", targets);
                                    b.putString("freq", cursor2.getString(0)+ "Khz");
                                    b.putString("stationname", cursor.getString(1));
                                    b.putString("language", language);
                                    b.putString("langcode", cursor.getString(7));
                                    b.putString("country", cursor.getString(5));
                                    b.putString("id", cursor2.getString(7));
                                    if (cursor2.getString(6).equals("true")) {
                                        b.putString("fav", cursor2.getString(6));
                                        isFavourite = true;
                                        favFrequencies.add("F"+cursor2.getString(0));
                                        freqs += "\u2605" + cursor2.getString(0) + " (" + cursor2.getString(1) + ") ";
                                    }else{
                                        b.putString("fav", cursor2.getString(6));
                                        favFrequencies.add(cursor2.getString(0));
                                        freqs += cursor2.getString(0) + " (" + cursor2.getString(1) + ") ";
                                    }
                                    b.putString("freqalone", cursor2.getString(0));
                                    gp.add(b);
                                }
                            }
                        }
                        // The group is added even when no frequency row was found, so logGroups
                        // and logItems keep the same length and order.
                        logGroups.add(gp);
                        cursor2.close();

                        cursor4.close();
                        String labelStation;
                        // Label reads "Name (Country)", or "Name (Country) ", the inLabel string
                        // and the language name when one was found.
                        if (language.compareTo("") == 0) {
                            labelStation = cursor.getString(1) + " (" + cursor.getString(5) + ")";
                        } else {
                            labelStation = cursor.getString(1) + " (" + cursor.getString(5) + ") " + getString(StringIds2.inLabel) + " " + language;
                        }
                        // Start and end times are zero-padded to four characters before being
                        // given to Station, e.g. 930 becomes "0930".
                        logItems.add(new Station(labelStation, padFrequency(cursor.getString(2)), padFrequency(cursor.getString(3)), targets, freqs, favFrequencies, cursor.getString(1), cursor.getString(7), isFavourite));

                    }
                }
            }
            cursor.close();
            db.close();
            return null;
        }

        protected void reportProgress(Void... values) {
        }

        /**
         * Rebuilds each Station from its getters and setters into adapterItems, then builds a new
         * adapter over that list and passes it this fragment.
         */
        protected void showLogs(String s) {
            for (int i = 0; i < logItems.size(); i++) {
                Station item = ((Station) logItems.get(i));
                Station ib = new Station(item.getRegion(), item.getCity(), item.getName(),
                        item.getMode(), item.getDescription(), item.getFrequencies(), item.getCode(), item.getCountry(), item.getFavourite());
                ib.setSelected(item.isSelected());
                ib.setLabel(item.getLabel());
                ib.setVisible(item.isVisible());
                ib.setDetail(item.getDetail());
                adapterItems.add(ib);
            }
            adapter = new SearchListAdapter(getActivity(), LayoutIds2.stationItemLayout, adapterItems, LogFragment.this);
            setListAdapter(adapter);
            Log.i("SW", String.valueOf(adapterItems.size()));
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryLogs((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showLogs((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Void[]) values);
        }

    }

    /**
     * groupPos indexes logInst directly. Besides returning the header, this fills the location
     * field and, when coordinates are stored, overwrites comment with the distance to the
     * transmitter.
     */
    public String buildShareText(final ArrayList logInst, final int groupPos, String localTime) {
        SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        // Nothing about location is changed unless a place name has been stored.
        if (settings.getString("locationname", "").equals("") == false) {
            EditText locEdit = (EditText) addDialog.findViewById(ViewIds.locationEdit);
            locEdit.setText(settings.getString("locationname", ""));
            if (settings.getString("latitude", "").equals("") == false) {
                Location locationA = new Location("Your loc");
                locationA.setLatitude(Double.valueOf(settings.getString("latitude", "")));
                locationA.setLongitude(Double.valueOf(settings.getString("longitude", "")));
                Location locationB = new Location("point B");
                Spinner stationSpinner = (Spinner) addDialog.findViewById(ViewIds.stationSpinner);
                int stationSelected = stationSpinner.getSelectedItemPosition();
                String longit = (String) ((Bundle) logInst.get(groupPos)).get("long");
                String lat = (String) ((Bundle) logInst.get(groupPos)).get("lat");
                String tempLong = "";
                // Coordinates swap their hemisphere letter for a decimal point, and W or S adds a
                // minus sign: "12W30" gives "-12.30" and "51N30" gives "51.30". The digits after
                // the letter are read as a decimal fraction, so "51N30" becomes 51.30 degrees.
                if (longit.contains("W") == true) {
                    tempLong = "-" + longit.replace("W", ".");
                } else {
                    tempLong = longit.replace("E", ".");
                }
                String tempLat = "";
                if (lat.contains("S") == true) {
                    tempLat = "-" + lat.replace("S", ".");
                } else {
                    tempLat = lat.replace("N", ".");
                }
                // A Bundle without a transmitter has empty "lat", which skips the distance and
                // leaves only the place name and local time.
                if (tempLat.equals("") == false) {
                    locationB.setLatitude(Double.valueOf(tempLat));
                    locationB.setLongitude(Double.valueOf(tempLong));
                    // distanceTo gives metres; divided by 1000 and rounded, 1234567 m gives
                    // "1235KM" in the named branch, while the other branch prints the unrounded
                    // float, such as "1234.567KM".
                    float distance = locationA.distanceTo(locationB);
                    if (((Bundle) logInst.get(groupPos)).get("name").equals("") == false) {
                        comment = " Received at " + settings.getString("locationname", "") + ", " + String.valueOf(Math.round(distance / 1000)) + "KM from transmitter at " + ((Bundle) logInst.get(groupPos)).get("name") + ". " + localTime;
                    } else {
                        comment = " Distance from TX to RX is " + String.valueOf(distance / 1000) + "KM. " + localTime;
                    }
                } else {
                    comment = " Received at " + settings.getString("locationname", "") + ". " + localTime;
                }
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm d MMM ");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // sdf's pattern ends in a space, so 6195Khz at 14:30 GMT on the 5th of March gives
        // "6195Khz 1430 5 MAR - STATION"; country and language add " (COUNTRY) " and " in
        // ENGLISH", and the site adds " from SITE" before the final period.
        String shareBody = (String) ((Bundle) logInst.get(groupPos)).get("freq") + " " + sdf.format(new Date()).toUpperCase() + "- " + ((String) ((Bundle) logInst.get(groupPos)).get("stationname")).toUpperCase();
        if (((Bundle) logInst.get(groupPos)).get("country").equals("") == false) {
            shareBody += " (" + ((String) ((Bundle) logInst.get(groupPos)).get("country")).toUpperCase() + ") ";
        }
        if (((Bundle) logInst.get(groupPos)).get("language").equals("") == false) {
            shareBody += " in " + ((String) ((Bundle) logInst.get(groupPos)).get("language")).toUpperCase();
        }
        if (((Bundle) logInst.get(groupPos)).get("name").equals("") == false) {
            shareBody += " from " + ((String) ((Bundle) logInst.get(groupPos)).get("name")).toUpperCase();
        }
        shareBody += ".";
        return shareBody;
    }

    /**
     * onPreExecute pins the orientation and shows the shared progress dialog; resolveLocation
     * geocodes in the background, and applyLocation on the UI thread updates the dialog, dismisses
     * the progress dialog and releases the orientation.
     */
    public class LocationLookupTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), "Please wait..", "Getting location", true);
        }

        protected ArrayList resolveLocation(ArrayList... params) {
            ArrayList logInst = params[0];
            // Offline, or with no last known fix, the preferences keep what was stored before and
            // logInst is returned untouched.
            if (hasInternet() == true) {
                if (lastLocation != null) {
                    int dType = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
                    List<Address> addresses = null;
                    // A device with Play services uses the platform Geocoder; others use GeocoderFallback.
                    // An IOException leaves addresses null, so nothing is saved.
                    if (dType == ConnectionResult.SUCCESS) {
                        Geocoder geocoder = new Geocoder(getActivity());
                        try {
                            addresses = geocoder.getFromLocation(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(), 1);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    } else {
                        GeocoderFallback geocoderAlt = new GeocoderFallback(getActivity());
                        try {
                            addresses = geocoderAlt.getFromLocation(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(), 1);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                    // String.valueOf turns a null locality into "null", hence the string
                    // comparison; a null locality leaves only the country name, otherwise
                    // "Locality, Country".
                    if (addresses != null && addresses.size() > 0) {
                        Log.i("SW4", addresses.toString());
                        String placeName = addresses.get(0).getSubLocality();
                        String locName = String.valueOf(addresses.get(0).getLocality());
                        String locCoun = String.valueOf(addresses.get(0).getCountryName());
                        String locationName;
                        if ((locName.equals("null") == false)) {
                            locationName = locName + ", " + locCoun;
                        } else {
                            locationName = locCoun;
                        }
                        Log.i("SW4", locationName);
                        SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("locationname", locationName);
                        editor.putString("latitude", String.valueOf(lastLocation.getLatitude()));
                        editor.putString("longitude", String.valueOf(lastLocation.getLongitude()));
                        // Coordinates are stored as decimal strings, the form Double.valueOf reads
                        // back in buildShareText and applyLocation; nothing is written when no
                        // address was found.
                        editor.commit();
                    }
                }
            }
            return logInst;
        }

        /**
         * Same distance rule as buildShareText but for the spinner's current selection; when the
         * selected Bundle has no latitude, comment keeps the text set by the location field's
         * TextWatcher through setText above.
         */
        protected void applyLocation(ArrayList logInst) {
            SharedPreferences settings = getActivity().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
            if (settings.getString("locationname", "").equals("") == false) {
                EditText locEdit = (EditText) addDialog.findViewById(ViewIds.locationEdit);
                locEdit.setText(settings.getString("locationname", ""));
                if (settings.getString("latitude", "").equals("") == false) {
                    Location locationA = new Location("Your loc");
                    locationA.setLatitude(Double.valueOf(settings.getString("latitude", "")));
                    locationA.setLongitude(Double.valueOf(settings.getString("longitude", "")));
                    Location locationB = new Location("point B");
                    Spinner stationSpinner = (Spinner) addDialog.findViewById(ViewIds.stationSpinner);
                    int stationSelected = stationSpinner.getSelectedItemPosition();
                    String longit = (String) ((Bundle) logInst.get(stationSelected)).get("long");
                    String lat = (String) ((Bundle) logInst.get(stationSelected)).get("lat");
                    String tempLong = "";
                    if (longit.contains("W") == true) {
                        tempLong = "-" + longit.replace("W", ".");
                    } else {
                        tempLong = longit.replace("E", ".");
                    }
                    String tempLat = "";
                    if (lat.contains("S") == true) {
                        tempLat = "-" + lat.replace("S", ".");
                    } else {
                        tempLat = lat.replace("N", ".");
                    }
                    if (tempLat.equals("") == false) {
                        locationB.setLatitude(Double.valueOf(tempLat));
                        locationB.setLongitude(Double.valueOf(tempLong));
                        float distance = locationA.distanceTo(locationB);
                        if (((Bundle) logInst.get(stationSelected)).get("name").equals("") == false) {
                            comment = " Received at " + settings.getString("locationname", "") + ", " + String.valueOf(Math.round(distance / 1000)) + "KM from transmitter at " + ((Bundle) logInst.get(stationSelected)).get("name") + ". " + localTime;
                        } else {
                            comment = " Distance from TX to RX is " + String.valueOf(distance / 1000) + "KM. " + localTime;
                        }
                    }
                }
            }
            // Runs whether or not a location was stored, so the progress dialog always closes and
            // the orientation is released.
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveLocation((ArrayList[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyLocation((ArrayList) result);
        }
    }

    /**
     * onPreExecute pins the orientation and shows the shared progress dialog; uploadAudio posts
     * the file in the background and puts the reply into the package, and shareUploaded saves the
     * log and shares it when "share" is true.
     */
    public class UploadAudioTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), "Please wait..", "Uploading MP3", true);
        }

        protected Bundle uploadAudio(Bundle... params) {
            Bundle results = new Bundle();
            Bundle uploadPackage = params[0];
            // frequrl is used as the first host label of the upload address.
            String originFreq = uploadPackage.getString("frequrl");
            String filename = uploadPackage.getString("filename");
            String urlStr = "http://" + originFreq + ".audio-logs.example/addsound.php";
            // Offline, no request is made and shorturl stays "", so the saved text ends in "
            // Audio: " with nothing after it.
            boolean online = hasInternet();
            String shortUrl = "";
            if (online == true) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpContext httpContext = new BasicHttpContext();
                HttpPost httppost = new HttpPost(urlStr);
                try {
                    // Multipart body with the station name, language and the file itself; the full
                    // response body is kept as shorturl.
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    entity.addPart("name", new StringBody(uploadPackage.getString("stationname")));
                    entity.addPart("language", new StringBody(uploadPackage.getString("language")));
                    entity.addPart("file", new FileBody(new File(filename)));
                    httppost.setEntity(entity);
                    HttpResponse response = httpclient.execute(httppost, httpContext);
                    String resultStr = EntityUtils.toString(response.getEntity());
                    // An IOException during the request leaves shorturl "", and the log is still
                    // saved.
                    shortUrl = resultStr;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            uploadPackage.putString("shorturl", shortUrl);
            return uploadPackage;
        }

        protected void reportProgress(Void... values) {
        }

        /**
         * Dismisses the progress dialog and releases the orientation before saving, then stores
         * the file path and shorturl with the log.
         */
        protected void shareUploaded(Bundle uploadPackage) {
            progressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            String fullCmnt = uploadPackage.getString("sharebody") + " Audio: " + uploadPackage.getString("shorturl");
            saveAndShare(fullCmnt,
                    uploadPackage.getString("strdbdate"),
                    uploadPackage.getString("rxloc"),
                    uploadPackage.getString("stationname"),
                    uploadPackage.getString("freq"),
                    uploadPackage.getString("name"),
                    uploadPackage.getString("strdbdate"),
                    uploadPackage.getString("language"),
                    uploadPackage.getString("country"),
                    uploadPackage.getString("power"),
                    uploadPackage.getString("azi"),
                    uploadPackage.getString("lat"),
                    uploadPackage.getString("long"),
                    fullCmnt,
                    uploadPackage.getString("targets"),
                    uploadPackage.getString("filename"),
                    uploadPackage.getString("sig"),
                    uploadPackage.getString("shorturl"), uploadPackage.getBoolean("share")
            );
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadAudio((Bundle[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            shareUploaded((Bundle) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Void[]) values);
        }
    }

    /**
     * With all five bars above zero, each rating is rounded and joined in the order signalRating,
     * interferenceRating, noiseRating, propagationRating, overallRating: 4, 5, 4, 3.5, 4 gives "
     * SINPO = 45444. ". With only signalRating, interferenceRating and overallRating set, it gives
     * the three-digit " SIO = " form; otherwise "".
     */
    String buildSinpoString() {
        RatingBar signal = (RatingBar) addDialog.findViewById(ViewIds.signalRating);
        RatingBar noise = (RatingBar) addDialog.findViewById(ViewIds.interferenceRating);
        RatingBar static_p = (RatingBar) addDialog.findViewById(ViewIds.noiseRating);
        RatingBar fades = (RatingBar) addDialog.findViewById(ViewIds.propagationRating);
        RatingBar overall = (RatingBar) addDialog.findViewById(ViewIds.overallRating);
        String sinpo = "";
        Log.i("SW4", "SIG = " + String.valueOf(signal.getRating()));
        if ((signal.getRating() > 0) & (noise.getRating() > 0) & (static_p.getRating() > 0) & (fades.getRating() > 0) & (overall.getRating() > 0)) {
            sinpo = " SINPO = " + String.valueOf(Math.round((signal.getRating())))
                    + String.valueOf(Math.round(noise.getRating())) + String.valueOf(Math.round(static_p.getRating())) +
                    String.valueOf(Math.round(fades.getRating())) + String.valueOf(Math.round(overall.getRating())) + ". ";
            Log.i("SW4", "SIG1 = " + String.valueOf(signal.getRating()));
        } else if ((signal.getRating() > 0) & (noise.getRating() > 0) & (overall.getRating() > 0)) {
            sinpo = " SIO = " + String.valueOf(Math.round((signal.getRating())))
                    + String.valueOf(Math.round(noise.getRating())) + String.valueOf(Math.round(overall.getRating())) + ". ";
            Log.i("SW4", "SIG2 = " + String.valueOf(signal.getRating()));
        }
        return sinpo;
    }

    /**
     * Only defers to the superclass; loading is done in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
