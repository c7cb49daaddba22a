/*
 * Exercises the paid features end to end under Robolectric: the Now tab, favourites, web
 * receivers, the alert settings and the alert receiver. Before each test the alert manager
 * singleton and the static schedule fragment are reset, the paid flag is stored, and update loads
 * the schedules from StubServers into the database. Each test then edits rows with sql, opens a
 * tab with openTab and waits with StubServers.waitFor for background loads. @After destroys
 * whichever activity openTab built last.
 */
package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.list.PremiumAlertManager;
import app.list.R;
import app.list.ScheduleFragment;
import app.list.Station;
import app.list.StationListFragment;
import kankan.wheel.widget.WheelView;
import stubserver.StubServer;

/** What a paid user has: now on air, favourites, web receivers, alerts. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Set by openTab; stays null in tests that never open a tab, which close allows for.
     */
    private ActivityController<main> controller;
    private main activity;
    private SharedPreferences prefs;

    @Before
    public void paidAndUpdated() throws Exception {
        // The alert manager and the Now tab are one per process; each test has an application of its own.
        Field instance = PremiumAlertManager.class.getDeclaredField("instance");
        // Cleared by reflection so getInstance builds a new manager bound to this test's
        // application and preferences.
        instance.setAccessible(true);
        instance.set(null, null);
        // A new fragment for the static field, so no state from an earlier test leaks into the Now
        // tab.
        main.scheduleFragment = new ScheduleFragment();
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before any activity reads it.
        prefs.edit().putBoolean("paid", true).commit();
        // Fills the database before any test edits rows with sql.
        update();
    }

    /**
     * Static so other tests can reload the schedules the same way; progress is ignored and the
     * servers stop even if the refresh throws.
     */
    static void update() throws Exception {
        StubServer servers = StubServers.start(System.getProperty("stub.data"));
        try {
            main.refreshSchedules(percent -> { }, RuntimeEnvironment.getApplication());
        } finally {
            servers.stop();
        }
    }

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void sql(String statement) {
        // Opens, runs and closes the database on each call, so no connection stays open while the
        // app uses the same file.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        db.execSQL(statement);
        db.close();
    }

    private Fragment openTab(int position) {
        // A new activity on each call; the previous controller is replaced.
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        // The first idle finishes the setup work and the second completes the tab switch before
        // the shown fragment is read.
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        ShadowLooper.idleMainLooper();
        return shown();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Counts the wheel's adapter items, which include items not drawn on screen.
     */
    private static int items(WheelView wheel) {
        return wheel.getAdapter().getCount();
    }

    @Test
    public void nowOnAirListsTheBroadcastsByBandAndLanguage() throws Exception {
        // Every broadcast runs 0000 to 2359, so the on-air list does not depend on the clock.
        sql("UPDATE schedule SET timestart = '0000', timeend = '2359'");
        assertTrue(openTab(4) instanceof ScheduleFragment);
        TextView updated = activity.findViewById(R.id.lastUpdatedTextId);
        // The label is empty until the load finishes, so it serves as the completion signal.
        StubServers.waitFor(() -> updated.getText().length() > 0);
        // The expected label is "Last Updated : " with a four-digit UTC time.
        assertTrue(updated.getText().toString(), updated.getText().toString().matches("Last Updated : \\d{4} UTC"));
        WheelView bands = activity.findViewById(R.id.bandWheelId);
        WheelView frequencies = activity.findViewById(R.id.frequencyWheelId);
        // Band index 4 is expected to hold two frequencies, the first shown as "9580", two spaces,
        // "- Radio Southern Cross".
        bands.setCurrentItem(4);
        assertEquals(2, items(frequencies));
        assertEquals("9580  - Radio Southern Cross", ((TextView) frequencies.getAdapter().getView(0, null, frequencies)).getText().toString());

        SearchTest.choose(activity.findViewById(R.id.languageSpinnerId), "German");
        bands.setCurrentItem(3);
        // Cleared so waitFor sees the refreshed label rather than the earlier one.
        updated.setText("");
        activity.findViewById(R.id.refreshButtonId).performClick();
        StubServers.waitFor(() -> updated.getText().length() > 0);
        // The frequency wheel stays on the band shown.
        assertEquals(1, items(frequencies));
        // Going back to band 4 with German chosen leaves no frequencies.
        bands.setCurrentItem(4);
        assertEquals(0, items(frequencies));
        // Choosing "German" stores "G" under nowlangname.
        assertEquals("G", prefs.getString("nowlangname", ""));
    }

    @Test
    public void nowOnAirLeftWhileItLoadsShowsItsBroadcastsOnReturn() throws Exception {
        // Same all-day schedule as the previous test.
        sql("UPDATE schedule SET timestart = '0000', timeend = '2359'");
        openTab(4);
        TextView updated = activity.findViewById(R.id.lastUpdatedTextId);
        StubServers.waitFor(() -> updated.getText().length() > 0);
        ((WheelView) activity.findViewById(R.id.bandWheelId)).setCurrentItem(4);
        // Refresh, then leave the app before the result arrives.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        updated.setText("");
        activity.findViewById(R.id.refreshButtonId).performClick();
        // The activity is destroyed before the result reaches it.
        controller.destroy();
        // Waits on the old label to learn that the refresh finished after the destroy.
        StubServers.waitFor(() -> updated.getText().length() > 0);
        // A new activity must show the frequencies at once from what the refresh stored.
        openTab(4);
        WheelView frequencies = activity.findViewById(R.id.frequencyWheelId);
        // getChildAt reads the row actually drawn, not just the adapter's data.
        assertEquals("9580  - Radio Southern Cross", ((TextView) frequencies.getChildAt(0)).getText().toString());
    }

    @Test
    public void favouritesListsAndRemovesFavouriteSchedules() throws Exception {
        // Marks every 9580 schedule row as a favourite in the database.
        sql("UPDATE frequencyschedule SET fav = 'true' WHERE frequency = '9580'");
        // The stored favourite ids match the two 9580 rows.
        prefs.edit().putStringSet("favset", new HashSet<>(Arrays.asList("radiosoutherncrosse01009580", "voiceoftheplainse22009580"))).commit();
        ListFragment favourites = (ListFragment) openTab(5);
        // The favourites list loads in the background; the adapter is null until it is set.
        StubServers.waitFor(() -> favourites.getListAdapter() != null);
        ListAdapter rows = favourites.getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Radio Southern Cross (Australia) in English", ((Station) rows.getItem(0)).getRegion());
        ((app.list.LogFragment) favourites).removeFavorite(0, "radiosoutherncrosse01009580", "9580", 0);
        // The unqualified LogFragment at the scan test resolves to this package's class, while the
        // removal uses app.list.LogFragment; the existing adapter must now show one row and the
        // stored set keep only the other id.
        assertEquals(1, rows.getCount());
        assertEquals(Collections.singleton("voiceoftheplainse22009580"), prefs.getStringSet("favset", null));

        // Back from the background, the tab lists each favourite once.
        controller.pause().resume();
        // The list is rebuilt on resume with a new adapter; the wait ends when it replaces the old
        // one.
        StubServers.waitFor(() -> favourites.getListAdapter() != rows);
        assertEquals(1, favourites.getListAdapter().getCount());
        // An update keeps the removed favourite removed.
        update();
        // After update, exactly one row is still marked as a favourite.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "frequencyschedule", "fav = 'true'"));
        db.close();
    }

    @Test
    public void favouritingALaterBroadcastWithAlertsOnSetsItsAlarm() throws Exception {
        // Every broadcast starts at 2359.
        sql("UPDATE schedule SET timestart = '2359'");
        PremiumAlertManager alerts = PremiumAlertManager.getInstance(RuntimeEnvironment.getApplication());
        alerts.setAlertsEnabled(true);
        // With one lead minute the trigger is 23:58 UTC today, as PremiumEvent.getTriggerTime
        // computes it.
        alerts.setLeadMinutes(1);
        // Its alarm at 23:58 UTC is later today but in the day's last minutes: then the test waits for the next day.
        while (LocalTime.now(ZoneOffset.UTC).isAfter(LocalTime.of(23, 57))) {
            Thread.sleep(1000);
        }
        openTab(1);
        ((EditText) activity.findViewById(R.id.scanFrequency)).setText("7310");
        // Scanning 7310 opens the results list, which loads in the background.
        activity.findViewById(R.id.scanButton).performClick();
        StubServers.waitFor(() -> shown() instanceof LogFragment && ((ListFragment) shown()).getListAdapter() != null);
        ListFragment results = (ListFragment) shown();
        // The favourite button of the first result is expected to set the alarm.
        results.getListAdapter().getView(0, null, results.getListView()).findViewById(R.id.favouriteButton).performClick();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Passes once an alarm is scheduled; waitFor decides how long it keeps trying.
        StubServers.waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
    }

    @Test
    public void webReceiversAreListedEnabledAndTuned() throws Exception {
        // Cleared because main.frequency is static and may hold a value from an earlier test.
        main.frequency = "";
        StationListFragment receivers = (StationListFragment) openTab(7);
        StubServers.waitFor(() -> receivers.getListAdapter() != null);
        ListAdapter rows = receivers.getListAdapter();
        // Three receivers are listed in total.
        assertEquals(3, rows.getCount());
        Spinner spinner = activity.findViewById(R.id.stationSpinner);
        // The bundled receiver and the listed id start enabled; the third does not.
        assertEquals(2, spinner.getCount());
        ((SwitchCompat) rows.getView(2, null, receivers.getListView()).findViewById(R.id.favouriteSwitch)).setChecked(true);
        // Switching the third receiver on adds it to the spinner straight away.
        assertEquals(3, spinner.getCount());
        // Spinner entries read "name (location)".
        assertEquals("Hilltop receiver (Hilltop)", spinner.getItemAtPosition(2));

        // Tapping the row's detail text loads that receiver into the WebView and selects it in the
        // spinner.
        rows.getView(2, null, receivers.getListView()).findViewById(R.id.detailText).performClick();
        // The loaded URL is the receiver URL with "f=AM" and "u=ShortwaveApp" query parameters.
        assertEquals("http://kiwi-hill.example:8073/?f=AM&u=ShortwaveApp", shadowOf((WebView) activity.findViewById(R.id.stream_player)).getLastLoadedUrl());
        assertEquals(2, spinner.getSelectedItemPosition());
    }

    @Test
    public void theMenuOpensTheAlertSettings() {
        openTab(0);
        shadowOf(activity).clickMenuItem(R.id.premiumItem);
        // The menu item must start PremiumDashboardActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumDashboardActivity.class.getName(), started.getComponent().getClassName());
        PremiumDashboardActivity settings = Robolectric.buildActivity(PremiumDashboardActivity.class, started).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.alertsSwitch)).setChecked(true);
        ((EditText) settings.findViewById(R.id.leadMinutes)).setText("15");
        // getInstance returns the same manager the dashboard changed, so its values show that the
        // switch and text listeners saved them.
        PremiumAlertManager alerts = PremiumAlertManager.getInstance(settings);
        assertTrue(alerts.isAlertsEnabled());
        assertEquals(15, alerts.getLeadMinutes());
    }

    @Test
    public void anAlertNamesTheBroadcastAndReleasesItsId() {
        Context app = RuntimeEnvironment.getApplication();
        // The id is stored before the manager is created at the next line.
        prefs.edit().putStringSet("pref_premium_alerts_ids", new HashSet<>(Collections.singleton("7"))).commit();
        PremiumAlertManager.getInstance(app);
        Intent alarm = new Intent(PremiumAlertManager.ACTION_PREMIUM_ALERT)
                .putExtra(PremiumAlertManager.EXTRA_EVENT_ID, "7")
                .putExtra(PremiumAlertManager.EXTRA_STATION_NAME, "Radio Albion")
                .putExtra(PremiumAlertManager.EXTRA_FREQUENCY_LABEL, "11710")
                .putExtra(PremiumAlertManager.EXTRA_START_TIME, "1200")
                .putExtra(PremiumAlertManager.EXTRA_END_TIME, "1300")
                .putExtra(PremiumAlertManager.EXTRA_LANGUAGE, "E");
        // onReceive is called directly instead of through a broadcast.
        new PremiumAlertReceiver().onReceive(app, alarm);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Radio Albion 11710 kHz", shadowOf(posted).getContentTitle().toString());
        assertEquals("1200-1300 UTC, E", shadowOf(posted).getContentText().toString());
        // The notification uses the manager's channel.
        assertEquals(PremiumAlertManager.NOTIFICATION_CHANNEL_ID, posted.getChannelId());
        // After the alert the stored id set is empty.
        assertTrue(prefs.getStringSet("pref_premium_alerts_ids", null).isEmpty());
    }
}
