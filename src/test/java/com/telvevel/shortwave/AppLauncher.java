/*
 * Launches the main activity under Robolectric at a 411 by 800 dp screen while StubServers answer
 * its network calls. It optionally selects a tab, prints the title, the tabs and the shown
 * fragment's class, and saves a PNG of the window. The servers are stopped in a finally block, so
 * a failure part way still releases them.
 */
package com.telvevel.shortwave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import app.list.R;
import stubserver.StubServer;

/**
 * Starts the app as its host does, with the stand-in servers running: prints the title, the tabs
 * and the fragment shown (-Dtab=N selects tab N first) and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The stub.data system property names the data the servers answer with.
        StubServer servers = StubServers.start(System.getProperty("stub.data"));
        try {
            main activity = Robolectric.buildActivity(main.class).setup().get();
            // Runs the tasks queued during setup so the tabs and first fragment exist before they
            // are read.
            ShadowLooper.idleMainLooper();
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            // The tab system property picks the index, 0 when unset; an index with no tab makes
            // getTabAt return null and the test fail.
            tabs.getTabAt(Integer.getInteger("tab", 0)).select();
            // Idled again so the fragment transaction started by the tab switch completes before
            // the container is queried.
            ShadowLooper.idleMainLooper();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            System.out.println("Tabs: " + StartTest.tabs(activity));
            System.out.println("Shown: " + activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
            View window = activity.getWindow().getDecorView();
            // Sized to the decor view as laid out for the configured screen qualifiers.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            servers.stop();
        }
    }
}
