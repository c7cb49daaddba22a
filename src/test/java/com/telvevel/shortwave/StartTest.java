package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;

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

import app.list.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<main> controller;

    @After
    public void close() {
        controller.destroy();
        BillingClient.clearOwnedPurchasesForTest();
    }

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
        ShadowLooper.idleMainLooper();
        assertEquals("Shortwave Listener", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Home,Scan,Stations,Targets,Now,Favourites,Logs", tabs(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UpdateFragment);
        Spinner receivers = activity.findViewById(R.id.stationSpinner);
        assertEquals("WebSDR Twente", receivers.getSelectedItem());
        assertNotNull(activity.findViewById(R.id.mode_spinner));
    }

    @Test
    public void anOwnedPurchaseUnlocksPremium() {
        BillingClient.addOwnedPurchaseForTest(new Purchase("nowupgrade", "token-1"));
        controller = Robolectric.buildActivity(main.class).setup();
        ShadowLooper.idleMainLooper();
        main activity = controller.get();
        assertEquals("Shortwave Listener Premium", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Home,Scan,Stations,Targets,Now,Favourites,Logs,SDR", tabs(activity));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("swprefs", Context.MODE_PRIVATE).getBoolean("paid", false));
    }
}
