/*
 * Drives main through its search tabs against stub servers. Before each test the servers start on
 * fresh data, the schedules are refreshed, and the activity is set up; afterwards both are torn
 * down. A search selects a tab, fills its spinner or text field and clicks. results() then pumps
 * the main looper until a LogFragment with an adapter is shown, and joins the row titles. Later
 * tests click result rows' buttons and check the shortwave database, the preferences, the web
 * player, the map and the logs tab. They can also build a LogFragment by hand from search
 * arguments.
 */
package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.list.MapFragment2;
import app.list.R;
import app.list.StationItem;
import stubserver.StubServer;

/** The searches (station, frequency, target) and what the results rows do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * Started in updateAndStart and stopped in close, so each test has its own servers.
     */
    private StubServer servers;
    private ActivityController<main> controller;
    private main activity;

    @Before
    public void updateAndStart() throws Exception {
        // Each test gets a new copy of the data folder, so one test's changes to the served files
        // cannot reach the next.
        servers = StubServers.start(System.getProperty("stub.data"));
        // The database is filled before the activity starts, so the spinners and searches find the
        // served stations. The progress callback is ignored.
        main.refreshSchedules(percent -> { }, RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.destroy();
        servers.stop();
    }

    /**
     * The fragment in the container at the moment of the call; it changes as tabs are selected.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void openTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Fragment transactions commit asynchronously, so the looper is idled before the new tab's
        // views are looked up.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the results list and returns its rows' titles. */
    private String results() throws InterruptedException {
        // Results load in the background, so this polls until the result fragment is shown and has
        // an adapter.
        StubServers.waitFor(() -> shown() instanceof LogFragment && ((ListFragment) shown()).getListAdapter() != null);
        ListAdapter rows = ((ListFragment) shown()).getListAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // There is a separator between titles only, so rows A and B give "A|B".
            titles.append(i == 0 ? "" : "|").append(((StationItem) rows.getItem(i)).getTitle());
        }
        return titles.toString();
    }

    /**
     * Selects the entry whose text equals label. If nothing matches, the spinner is left as it
     * was; if several match, the last one wins.
     */
    static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) {
                spinner.setSelection(i);
            }
        }
    }

    private View row(int position) {
        ListView list = ((ListFragment) shown()).getListView();
        // Asks the adapter for a new row view instead of looking for an on-screen child, so the
        // row's buttons can be clicked even if the list has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void stationSearchListsTheStationsSchedules() throws Exception {
        // Tab 2 is Stations. Its spinner lists the station names read from the refreshed database.
        openTab(2);
        choose(activity.findViewById(R.id.stationSpinner), "Radio Albion");
        activity.findViewById(R.id.searchButton).performClick();
        // A station broadcasting in two languages is listed once per schedule.
        assertEquals("Radio Albion (United Kingdom) in English|Radio Albion (United Kingdom) in French", results());
    }

    @Test
    public void frequencySearchListsWhatIsOnThatFrequency() throws Exception {
        // Tab 1 is Scan, where a frequency in kHz is typed.
        openTab(1);
        ((EditText) activity.findViewById(R.id.scanFrequency)).setText("9580");
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals("Radio Southern Cross (Australia) in English|Voice of the Plains (United States) in English", results());
    }

    @Test
    public void targetSearchListsWhatIsBeamedThere() throws Exception {
        // Tab 3 is Targets, which searches by the area a schedule is beamed to.
        openTab(3);
        choose(activity.findViewById(R.id.targetSpinner), "Europe");
        activity.findViewById(R.id.targetButton).performClick();
        assertEquals("Radio Albion (United Kingdom) in English|Radio Rhein (Germany) in German", results());
    }

    @Test
    public void resultRowsFavouriteTuneLogAndMap() throws Exception {
        openTab(1);
        ((EditText) activity.findViewById(R.id.scanFrequency)).setText("9580");
        activity.findViewById(R.id.scanButton).performClick();
        results();
        // Opened after results() has returned, so the database already holds the refreshed
        // schedules.
        SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);

        // Unpaid: the first tap shows the premium notice, and once it is seen the tap favourites.
        row(0).findViewById(R.id.favouriteButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Dismissing the notice does not count as a favourite: no row has fav set to the text
        // 'true' yet.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "frequencyschedule", "fav = 'true'"));
        row(0).findViewById(R.id.favouriteButton).performClick();
        // The second tap flags exactly one frequencyschedule row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "frequencyschedule", "fav = 'true'"));
        // The favourite is also added to the favset preference. Its key starts with the station
        // name lowercased with the spaces removed and ends with the frequency.
        assertTrue(activity.getSharedPreferences("swprefs", Context.MODE_PRIVATE).getStringSet("favset", null).contains("radiosoutherncrosse01009580"));

        row(0).findViewById(R.id.playButton).performClick();
        // Play puts the row's frequency into the status line and loads the receiver page into the
        // web player.
        assertEquals("Now: 9580khz", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals("http://websdr.ewi.utwente.nl:8901/m.html", shadowOf((android.webkit.WebView) activity.findViewById(R.id.stream_player)).getLastLoadedUrl());

        row(0).findViewById(R.id.addButton).performClick();
        // The log dialog appears only after the looper runs.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commentText)).setText("Clear signal");
        dialog.findViewById(R.id.saveButton).performClick();
        String log = DatabaseUtils.stringForQuery(db, "SELECT stationname || '|' || freq || '|' || logtext FROM logs", null);
        // The saved text starts with the frequency twice. It ends with an upper-cased description
        // of station, country, language and transmitter, followed by the comment and a full stop.
        assertTrue(log, log.startsWith("Radio Southern Cross|9580Khz|9580Khz ") && log.contains("- RADIO SOUTHERN CROSS (AUSTRALIA)  in ENGLISH from SHEPPARTON.Clear signal."));
        db.close();

        // Location allowed, with a network fix only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider has a fix, so the home marker checked below can only come from
        // it.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.2);
        fix.setLongitude(6.9);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The info button swaps in MapFragment2.
        row(0).findViewById(R.id.infoButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof MapFragment2);
        MapView map = shown().getView().findViewById(R.id.map);
        // The map shows a polygon overlay, and the home marker is the last item of the first
        // marker overlay.
        assertTrue(map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Polygon));
        ItemizedIconOverlay<?> markers = (ItemizedIconOverlay<?>) map.getOverlays().stream().filter(overlay -> overlay instanceof ItemizedIconOverlay).findFirst().get();
        assertEquals("home", markers.getItem(markers.size() - 1).getTitle());
    }

    @Test
    public void aRecordingIsUploadedAndPlaysBackFromTheLogsTab() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone gives 8000 samples a second, as a device's does, and counts them.
        AtomicInteger recorded = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeping sizeInShorts/8 milliseconds paces reads at 8000 samples a second:
                    // 800 shorts take 100 ms.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Counts every sample handed to the app, so the recording's real length is known
                // whatever the sleep below gives.
                recorded.addAndGet(sizeInShorts);
                return sizeInShorts;
            }
        });
        openTab(1);
        ((EditText) activity.findViewById(R.id.scanFrequency)).setText("9580");
        activity.findViewById(R.id.scanButton).performClick();
        results();
        row(0).findViewById(R.id.addButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.recordButton).performClick();
        // About 1.2 s of wall time; the assertions use the counter, not this figure.
        Thread.sleep(1200);
        dialog.findViewById(R.id.stopButton).performClick();
        dialog.findViewById(R.id.saveButton).performClick();
        SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        // The row is written in the background once saving and uploading end; only then does it
        // hold both the URL and the local file name.
        StubServers.waitFor(() -> DatabaseUtils.queryNumEntries(db, "logs") == 1);
        String url = DatabaseUtils.stringForQuery(db, "SELECT url FROM logs", null);
        File mp3 = new File(DatabaseUtils.stringForQuery(db, "SELECT filename FROM logs", null));
        db.close();
        // At 32 kbit/s the mp3 lasts as long as the recording, plus the encoder's padding.
        double recordedSeconds = recorded.get() / 8000.0, mp3Seconds = mp3.length() / 4000.0;
        // The mp3 may run up to 0.3 s longer than the samples, but never shorter.
        assertTrue(recordedSeconds + " s in " + mp3Seconds + " s", mp3Seconds >= recordedSeconds && mp3Seconds < recordedSeconds + 0.3);
        // The upload lands on a host named after the frequency. The file name is a number, then
        // the frequency in Khz, then a 14-digit stamp.
        assertTrue(url, url.matches("http://9580\\.audiolog\\.example/uploads/\\d+-9580Khz-\\d{14}\\.mp3"));

        // Tab 6 is Logs. Its first card is the log just saved, and its playback button shows
        // because the log has audio.
        openTab(6);
        ListFragment logs = (ListFragment) shown();
        View card = logs.getListAdapter().getView(0, null, logs.getListView());
        assertEquals(View.VISIBLE, card.findViewById(R.id.playbackButton).getVisibility());
        // Registers the uploaded URL with the media player shadow as a one-second clip with no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        card.findViewById(R.id.playbackButton).performClick();
        card.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser. The intent it wraps carries the log text ending in the audio
        // URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(" Audio: " + url));
    }

    /**
     * Builds the LogFragment a search would show, with time, frequency and language set and target
     * and station empty, puts it in the container, and waits for its rows.
     */
    private String resultsFor(String time, String freq, String language) throws InterruptedException {
        Bundle arguments = new Bundle();
        arguments.putString("time", time);
        arguments.putString("target", "");
        arguments.putString("station", "");
        arguments.putString("freq", freq);
        arguments.putString("language", language);
        Fragment results = new LogFragment();
        results.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, results).commit();
        return results();
    }

    @Test
    public void timeAndLanguageNarrowTheResults() throws Exception {
        // 2330 falls in 2200-0200, which wraps midnight, and not in 0100-0200.
        assertEquals("Voice of the Plains (United States) in English", resultsFor("2330", "9580", "999"));
        // A wrapping window's start minute is in it, as a window's bounds are in the SQL's BETWEEN.
        assertEquals("Voice of the Plains (United States) in English", resultsFor("2200", "9580", "999"));
        // An empty time applies no time filter, and language code F keeps only the French schedule
        // on 11710 kHz.
        assertEquals("Radio Albion (United Kingdom) in French", resultsFor("", "11710", "F"));
    }
}
