/*
 * Starts main with Robolectric and checks what a user sees on opening the app. This covers the
 * title, the tabs, the first fragment, the receiver panel, and the search on an empty Stations
 * tab. Other tests cover unlocking premium from an owned purchase, the panel's play, mode and stop
 * controls, and playing with every receiver disabled. Each test builds its own controller. close()
 * destroys it and clears the billing client's test purchases, so a purchase added in one test
 * cannot unlock premium in the next.
 */
package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.list.StationStore;

import app.list.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by each test; close() assumes it was set.
     */
    private ActivityController<main> controller;

    @After
    public void close() {
        controller.destroy();
        BillingClient.clearOwnedPurchasesForTest();
    }

    /**
     * Joins the labels in tab order with commas, so a missing, extra or reordered tab changes the
     * string.
     */
    static String tabs(main activity) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        }
        return labels.toString();
    }

    @Test
    public void startsOnHomeWithTheSevenTabsAndTheReceiverPanel() {
        controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        // Runs the work posted at start-up before the title and the fragment are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Shortwave Listener", activity.getSupportActionBar().getTitle().toString());
        // Unpaid, there are seven tabs; premium adds an eighth, SDR.
        assertEquals("Home,Scan,Stations,Targets,Now,Favourites,Logs", tabs(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UpdateFragment);
        Spinner receivers = activity.findViewById(R.id.stationSpinner);
        // The first receiver in the spinner is selected at start.
        assertEquals("WebSDR Twente", receivers.getSelectedItem());
        assertNotNull(activity.findViewById(R.id.mode_spinner));
    }

    @Test
    public void aFreshStartSearchesTheEmptyStationsTab() {
        controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.searchButton).performClick();
        // With no station chosen, the search only shows a toast and opens no results.
        assertEquals("Please select a station", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnedPurchaseUnlocksPremium() {
        // Registered before setup so the purchase check made at start-up finds it.
        BillingClient.addOwnedPurchaseForTest(new Purchase("nowupgrade", "token-1"));
        controller = Robolectric.buildActivity(main.class).setup();
        // The title is read only after the looper runs, so any update from the purchase check has
        // been applied.
        ShadowLooper.idleMainLooper();
        main activity = controller.get();
        assertEquals("Shortwave Listener Premium", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Home,Scan,Stations,Targets,Now,Favourites,Logs,SDR", tabs(activity));
        // The paid state is also stored in the boolean preference paid.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("swprefs", Context.MODE_PRIVATE).getBoolean("paid", false));
    }

    @Test
    public void theReceiverPanelPlaysSetsTheModeAndStops() {
        // The frequency field is static and outlives earlier activities. Clearing it makes the
        // status line read "Now: khz" below.
        main.frequency = "";
        controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        ShadowLooper.idleMainLooper();
        WebView player = activity.findViewById(R.id.stream_player);
        // The receiver's page gets its frequency once it has loaded.
        assertFalse(String.valueOf(shadowOf(player).getLastEvaluatedJavascript()).contains("setfreq"));
        // Reports the page as loaded, which is when the frequency script is run.
        shadowOf(player).getWebViewClient().onPageFinished(player, shadowOf(player).getLastLoadedUrl());
        // After load, the script picks mode index 3, fires the page's change handler and calls
        // setfreq.
        assertEquals("javascript: ( function() {document.getElementById('modesel').selectedIndex=3;document.getElementById('modesel').onchange();;setfreq()} () );", shadowOf(player).getLastEvaluatedJavascript());
        ((Spinner) activity.findViewById(R.id.mode_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Spinner position 2 sets page index 1, so the spinner's order differs from the page's
        // mode list.
        assertEquals("document.getElementById('modesel').selectedIndex=1;document.getElementById('modesel').onchange();", shadowOf(player).getLastEvaluatedJavascript());

        activity.findViewById(R.id.playPauseButton).performClick();
        // Play reloads the receiver page; with an empty frequency the status reads "Now: khz".
        assertEquals("http://websdr.ewi.utwente.nl:8901/m.html", shadowOf(player).getLastLoadedUrl());
        assertEquals("Now: khz", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        activity.findViewById(R.id.stopButton).performClick();
        // Stop loads a blank page and hides the whole panel.
        assertEquals("about:blank", shadowOf(player).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.websdr_panel).getVisibility());
    }

    @Test
    public void playingWithNoReceiverEnabledOnlyTellsTheUser() {
        // commit() writes the preference before setup, so the activity finds the default receiver
        // disabled.
        RuntimeEnvironment.getApplication().getSharedPreferences("swprefs", Context.MODE_PRIVATE).edit()
                .putBoolean(StationStore.keyFor("http://websdr.ewi.utwente.nl:8901/m.html"), false).commit();
        controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        activity.findViewById(R.id.playPauseButton).performClick();
        // Play then only shows a toast, and the status stays at Stopped.
        assertEquals("Choose a receiver first", ShadowToast.getTextOfLatestToast());
        assertEquals("Stopped", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void buyingPremiumEndsUnpaidWithTheStandInStore() {
        controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(4).select();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.topButtonId).performClick();
        ShadowLooper.idleMainLooper();
        // No toast means the product was found. The purchase never completes, so the title and the
        // paid flag stay unpaid.
        assertNull("the product was found", ShadowToast.getTextOfLatestToast());
        assertEquals("Shortwave Listener", activity.getSupportActionBar().getTitle().toString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("swprefs", Context.MODE_PRIVATE).getBoolean("paid", false));
    }
}
