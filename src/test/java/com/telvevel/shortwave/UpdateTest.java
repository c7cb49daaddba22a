/*
 * Checks the schedule update started from the Home tab. Clicking update downloads from the stub
 * servers, fills the shortwave database, and reports progress and a status line. The tests cover a
 * full update, a failed download that keeps the stored data, and unreachable timetable hosts that
 * leave azimuths empty. They also cover falling back to an earlier season when the current one is
 * not served. Each test starts servers only when it needs them and builds main through start();
 * close() destroys that activity.
 */
package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.list.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ActivityController<main> controller;

    @After
    public void close() {
        controller.destroy();
    }

    private main start() {
        controller = Robolectric.buildActivity(main.class).setup();
        return controller.get();
    }

    private static long count(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void homeTabFillsTheDatabaseFromTheServedFiles() throws Exception {
        StubServer servers = StubServers.start(System.getProperty("stub.data"));
        try {
            main activity = start();
            TextView status = activity.findViewById(R.id.updateStatus);
            activity.findViewById(R.id.updateButton).performClick();
            // The update runs in the background, so this waits for the final status line.
            StubServers.waitFor(() -> status.getText().toString().startsWith("Schedule"));
            assertEquals("Schedule B26 is installed.", status.getText().toString());
            // The progress bar ends at 100 once the schedule is installed.
            assertEquals(100, ((ProgressBar) activity.findViewById(R.id.updateProgress)).getProgress());

            SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            // Nine rows, one expired: seven stations, eight schedules (Radio Albion in two languages).
            assertEquals(7, count(db, "stations"));
            // In season B26 Radio Maple's stop 2803 is 28 March 2027, Expired Radio's 1511 15 November 2026.
            assertEquals("Radio Maple", DatabaseUtils.stringForQuery(db, "SELECT group_concat(name) FROM stations WHERE name IN ('Radio Maple', 'Expired Radio')", null));
            // Each of the eight schedules has exactly one frequency row.
            assertEquals(8, count(db, "schedule"));
            assertEquals(8, count(db, "frequencyschedule"));
            // The three receivers in the served list fill sdr.
            assertEquals(3, count(db, "sdr"));
            assertTrue(count(db, "languages") > 0 && count(db, "targets") > 0 && count(db, "transmitters") > 0);
            // The Aoki line of 9580 kHz at 0100 gives its azimuth and power (the empty line before it is
            // passed over); the site code "USA-w" its transmitter.
            assertEquals("350|100|Shepparton", DatabaseUtils.stringForQuery(db,
                    "SELECT f.azi || '|' || f.power || '|' || t.transmitter FROM frequencyschedule f, schedule s, stations st, transmitters t "
                            + "WHERE f.schedule = s.id AND s.station = st.id AND f.transmitter = t.id AND st.name = 'Radio Southern Cross'", null));
            // The other 9580 kHz station's transmitter is found from its site code as well.
            assertEquals("Nashville", DatabaseUtils.stringForQuery(db,
                    "SELECT t.transmitter FROM frequencyschedule f, schedule s, stations st, transmitters t "
                            + "WHERE f.schedule = s.id AND s.station = st.id AND f.transmitter = t.id AND st.name = 'Voice of the Plains'", null));
            assertEquals("Australia", DatabaseUtils.stringForQuery(db, "SELECT country FROM stations WHERE name = 'Radio Southern Cross'", null));
            db.close();
            Spinner receivers = activity.findViewById(R.id.stationSpinner);
            // The served receivers follow the default receiver at position 0.
            assertEquals("Home receiver (Lake shore)", receivers.getItemAtPosition(1));
        } finally {
            servers.stop();
        }
    }

    @Test
    public void aFailedDownloadIsReportedAndKeepsTheStoredSchedule() throws Exception {
        // The database is filled before start, but no servers are started for this test's own
        // download, which therefore fails.
        PremiumTest.update();
        main activity = start();
        TextView status = activity.findViewById(R.id.updateStatus);
        activity.findViewById(R.id.updateButton).performClick();
        StubServers.waitFor(() -> status.getText().toString().startsWith("The download failed"));
        assertEquals("The download failed: Unable to download schedule CSV", status.getText().toString());
        SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        // The stations and transmitters stored before the failure are still there.
        assertEquals(7, count(db, "stations"));
        assertTrue(count(db, "transmitters") > 0);
        db.close();
    }

    @Test
    public void anUnreachableTimetableLeavesOutItsAzimuths() throws Exception {
        StubServer servers = StubServers.start(System.getProperty("stub.data"));
        Path hosts = Paths.get(System.getProperty("stub.hosts"));
        // Both timetable hosts point where nothing listens.
        Files.write(hosts, Files.readAllLines(hosts).stream().map(line -> line.replaceFirst("^127\\.0\\.0\\.1 (.*mirror)", "127.0.0.2 $1")).collect(Collectors.toList()));
        try {
            // The refresh is called without an activity. Its data is checked only after the
            // servers are stopped.
            main.refreshSchedules(percent -> { }, RuntimeEnvironment.getApplication());
        } finally {
            servers.stop();
        }
        main activity = start();
        SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        assertEquals(8, count(db, "frequencyschedule"));
        // All eight rows are kept, but none has an azimuth.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "frequencyschedule", "azi != ''"));
        db.close();
    }

    @Test
    public void anEarlierSeasonIsFetchedWhenThisOneIsNotPublished() throws Exception {
        // The served folder holds only the schedule, under the earlier season's file name, and the
        // timetable file.
        Path data = Files.createTempDirectory("season");
        Path served = Paths.get(System.getProperty("stub.data"));
        Files.createDirectories(data.resolve("dx"));
        Files.copy(served.resolve("dx/sked-b26.csv"), data.resolve("dx/sked-a25.csv"));
        Files.copy(served.resolve("aokilatest.txt"), data.resolve("aokilatest.txt"));
        StubServer servers = StubServers.start(data.toString());
        try {
            main activity = start();
            TextView status = activity.findViewById(R.id.updateStatus);
            activity.findViewById(R.id.updateButton).performClick();
            StubServers.waitFor(() -> status.getText().toString().startsWith("Schedule"));
            // The status names the season that was found, A25, instead of B26.
            assertEquals("Schedule A25 is installed.", status.getText().toString());
            SQLiteDatabase db = activity.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            // No receiver list is served: the receivers table stays empty.
            assertEquals(0, count(db, "sdr"));
            db.close();
        } finally {
            servers.stop();
        }
    }
}
