package com.telvevel.shortwave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.k2;
import androidx.core.view.l1_2;
import androidx.core.view.x0_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n0_2;

import com.android.billingclient.api.Purchase;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import app.ArrayIds;
import app.list.BottomButtonsFragment;
import app.list.LogFragment;
import app.list.PremiumAlertManager;
import app.ScanFragment;
import app.list.ScheduleFragment;
import app.SecondTabFragment;
import app.list.StationFragment;
import app.list.StationListFragment;
import app.StringIds;
import app.list.TopButtonsFragment;
import app.list.ViewIds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class main extends androidx.appcompat.app.c_2 implements TabLayout.c_2 {

    /**
     * Tracks whether the user has unlocked the premium tier.
     */
    private boolean paid = false;

    /**
     * TabbButton row
     */
    private TabLayout tabLayout;

    /**
     * Fragments shown in the main container, one per tab.
     */
    static Fragment homeFragment = new UpdateFragment();
    /**
     * These fragment instances are static, so every activity instance in the same process shows
     * the same objects.
     */
    static Fragment scanFragment = new ScanFragment();
    static Fragment firstTabFragment = new StationFragment();
    static Fragment secondTabFragment = new SecondTabFragment();
    static Fragment logsFragment = new LogsFragment();
    static Fragment fourthTabFragment = new ScheduleFragment();
    static Fragment fifthTabFragment = new TopButtonsFragment();
    static Fragment premiumMapFragment = new LogFragment();
    static Fragment freeMapFragment = new BottomButtonsFragment();
    static Fragment premiumExtraFragment = new StationListFragment();

    static String bandPrefix = "b";

    /**
     * Frequency in kHz to tune to.
     */
    static String frequency = "";

    /**
     * Play state
     */
    static Boolean playing = false;
    /**
     * 0 when the selected receiver page is an m.html page, 1 otherwise.
     */
    static int currentTab = 0;

    /* ---------- Views & state ---------- */
    private Spinner frequencySpinner;

    /**
     * "3" has no explicit case in modeNameFor and falls through to "AM".
     */
    static String modeCode = "3"; // default am//

    /**
     * When currentTab is 0, entries are loaded as page URLs. Otherwise they are passed to
     * buildUrl.
     */
    private final List frequencies = new ArrayList<>();
    /**
     * product-id -> product details, filled in from queryProductDetails()
     */
    private final Map cache = new HashMap<>();

    /**
     * A null input also throws NumberFormatException and so returns false. Decimals such as "12.5"
     * and values outside the int range also return false. A leading sign is accepted.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Any out-of-range position, including -1, returns null instead of throwing.
     */
    private String frequencyAt(int pos) {
        return (pos >= 0 && pos < frequencies.size()) ? (String) frequencies.get(pos) : null;
    }

    /**
     * The flag is persisted with apply, so the write finishes in the background. UI changes are
     * posted to the UI thread, so this can be called from any thread.
     */
    private void markPremium() {
        this.paid = true;
        SharedPreferences sp = getApplicationContext().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("paid", true);
        editor.apply();
        // Show "Premium" next to the app name and reveal the overflow menu
        runOnUiThread(this::onPremiumUnlocked);
    }

    /**
     * Acknowledges a purchased item that has not been acknowledged yet.
     *
     * @param purchase A new non-acknowledged purchase
     */
    private void acknowledgePurchase(Purchase purchase) {

        // Get the productId
        String productId = (String) purchase.b().get(0);
        if (purchase.c() == 1) {
            if (!purchase.f()) {
                q0.a_2 acknowledgePurchaseParams =
                        q0.a_2.b()
                                .b(purchase.d())
                                .a();

                // Acknowledge purchase
                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
            }

        }
    }

    /**
     * Returns {@code true} when the system is currently in dark mode
     * (night mode). Used to pick the colour of the system-bar icons.
     */
    private boolean isDarkMode() {
        int nightModeFlags = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void onPremiumUnlocked() {
        // Update the toolbar title (and tab list) so "Premium" appears next to
        // the app name.
        updateTitle();
        // Make sure the overflow-menu items (incl. Reset) become visible
        invalidateOptionsMenu();

        // Premium alerts are re-armed only through the manager's own enabled check.
        PremiumAlertManager.getInstance(this).rescheduleIfEnabled();
    }

    private void togglePlayback(MaterialButton startButton, View view) {
        WebView streamPlayer = findViewById(ViewIds.stream_player);
        // Enable Javascript
        WebSettings webSettings = streamPlayer.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (playing) {
            TextView status = findViewById(ViewIds.status_text);
            status.setText("Stopped");
            streamPlayer.loadUrl("about:blank");
            startButton.setIconResource(android.R.drawable.ic_media_play);
            playing = false;
        } else {
            // Get right stream and mode
            Spinner s = findViewById(ViewIds.mode_spinner);
            String[] stationStreams = getResources().getStringArray(ArrayIds.streams);
            int pos = s.getSelectedItemPosition();
            // The mode index comes from the streams array at the mode spinner's position. It must
            // have at least as many entries as the spinner, or this throws.
            String websdrNo = String.valueOf(stationStreams[pos]);
            // A missing spinner gives -1, which frequencyAt turns into null.
            int fPos = frequencySpinner != null ? frequencySpinner.getSelectedItemPosition() : -1;
            String freq = frequencyAt(fPos);
            // With no valid frequency the method returns before the icon, the status text or
            // playing change, so the UI stays in the stopped state.
            if (freq == null) {
                Toast.makeText(this, StringIds.no_frequency, Toast.LENGTH_SHORT).show();
                return;
            }
            TextView status = findViewById(ViewIds.status_text);
            status.setText("Now: " + frequency + "khz");
            startButton.setIconResource(android.R.drawable.ic_media_pause);
            // On an m.html page the selected entry is loaded directly as the page URL. Frequency
            // and mode are then set through injected JavaScript once the page finishes loading.
            if (currentTab == 0) {

                streamPlayer.loadUrl(freq);

                String freqjs = "setfreq(" + frequency + ")";

                String modejs = "document.getElementById('modesel').selectedIndex=" + websdrNo + ";document.getElementById('modesel').onchange();";

                streamPlayer.setWebViewClient(new JsInjectingWebViewClient(this, freqjs, modejs));

            } else {
                String modstr = modeNameFor(modeCode);

                String kiwiurl = buildUrl(freq, frequency, modstr);

                playWebStream(streamPlayer, kiwiurl);

                Log.i("SW10", kiwiurl);

            }
            // Both branches end in the playing state. Only the missing-frequency path leaves
            // playing false.
            playing = true;
        }

    }

    private void stopPlayback(MaterialButton startButton, View view) {
        // Stopping also hides the WebSDR panel and blanks the player, regardless of whether
        // anything was playing.
        WebView streamPlayer = (WebView) findViewById(ViewIds.stream_player);
        startButton.setIconResource(android.R.drawable.ic_media_play);
        View overlay = findViewById(ViewIds.websdr_panel);
        overlay.setVisibility(View.GONE);

        playing = false;
        WebSettings webSettings = streamPlayer.getSettings();
        webSettings.setJavaScriptEnabled(true);
        streamPlayer.loadUrl("about:blank");

    }

    /**
     * Billing client.
     */
    private com.android.billingclient.api.a_2 billingClient;

    /**
     * Marks the app as premium once the returned purchases contain a purchased item.
     */
    private void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List purchases) {
        // A non-zero result code or a null list leaves the premium state unchanged.
        if (billingResult.b() != 0 || purchases == null) {
            return; // handle error / null list
        }

        // Only the first purchase with c() equal to 1 triggers markPremium. The loop then stops,
        // so premium is marked at most once per callback.
        for (Object p : purchases) {
            Purchase purchase = (Purchase) p;

            if (purchase.c() == 1) {
                markPremium();

                break;
            }
        }
    }

    /**
     * Stores the product details returned by Google Play in the cache.
     */
    private void onProductDetails(com.android.billingclient.api.d_2 billingResult, List productDetailsList) {
        Log.i("BILLING",
                "Response code: " + billingResult.b()
                        + ", message: " + billingResult.a());
        Log.i("BILLING", "Products returned: " + productDetailsList);
        if (billingResult.b() == 0 && productDetailsList != null) {

            // The cache is cleared only on a successful response, so a failed query keeps the
            // previous entries. If two entries share a key, the later one wins.
            cache.clear();
            for (Object o : (List<?>) productDetailsList) {
                com.android.billingclient.api.f_2 pd = (com.android.billingclient.api.f_2) o;
                cache.put(pd.b(), pd);
            }
        }
    }

    /**
     * Populate product list from Google Play.
     * Cache the list so you can reuse it later to initiate purchases.
     */
    private void queryProductDetails() {
        // Query multiple in-app products at once
        com.android.billingclient.api.g_2 params = com.android.billingclient.api.g_2.a()
                .b(d3.g_2.m(
                        com.android.billingclient.api.g_2.b_2.a()
                                .b("nowupgrade")
                                .c("inapp")
                                .a(),
                        com.android.billingclient.api.g_2.b_2.a()
                                .b("test")
                                .c("inapp")
                                .a()))
                .a();

        // The result arrives asynchronously, so the cache is empty until the callback runs.
        billingClient.d(params, (billingResult, productDetailsList) ->
                onProductDetails(billingResult, productDetailsList));
    }

    /**
     * Query for existing purchases.
     */
    private void queryPurchases() {
        // Get list of all in-app purchases
        billingClient.e(
                q0.g_2.a()
                        .b("inapp")
                        .a(),
                (billingResult, list) ->

                        onPurchasesUpdated(billingResult, list)
        );
    }

    /**
     * Null and unrecognised codes, including the default "3", map to "AM".
     */
    public static String modeNameFor(String mode) {
        if ("4".equals(mode)) {
            return "SAM";
        }
        if ("1".equals(mode)) {
            return "LSB";
        }
        if ("0".equals(mode)) {
            return "USB";
        }
        if ("2".equals(mode)) {
            return "CW";
        }
        if ("5".equals(mode)) {
            return "FM";
        }
        return "AM";
    }

    /**
     * Any null lookup (package manager, launch intent or component) aborts with no restart and no
     * exit.
     */
    private void restartApp() {
        PackageManager pm = getPackageManager();
        if (pm == null) return;
        android.content.Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) return;
        android.content.ComponentName component = launchIntent.getComponent();
        if (component == null) return;
        android.content.Intent restartIntent = android.content.Intent.makeRestartActivityTask(component);
        restartIntent.setPackage(getPackageName());
        startActivity(restartIntent);
        // Exiting right after startActivity kills the process, so the new task starts fresh. All
        // static state, including the shared fragments, playing and frequency, returns to its
        // initial values.
        Runtime.getRuntime().exit(0);
    }

    private void applyWindowInsets() {
        View rootLayout = findViewById(ViewIds.root_layout);
        // Without the root layout, none of the inset, bar-colour or icon handling below runs.
        if (rootLayout == null) {
            x0_2.b(getWindow(), true);
            return;
        }

        x0_2.b(getWindow(), false);

        // Resolve each target view
        View appbar = findViewById(ViewIds.app_bar);
        View bannerAd = findViewById(ViewIds.banner_ad);
        View tabRow = findViewById(ViewIds.tab_row);
        View bottomSpacer = findViewById(ViewIds.fragment_container);
        View bannerAdLower = findViewById(ViewIds.banner_ad_lower);
        View dashboardWebSDR = findViewById(ViewIds.websdr_panel);
        View MainwebStreamPlayer = findViewById(ViewIds.stream_player);

        // Snapshot their original padding so we can extend it below.
        PaddingSnapshot rootPad = new PaddingSnapshot(rootLayout);
        // A view that is missing from the layout gets a null snapshot. applyInsets checks both the
        // view and its snapshot before touching it.
        PaddingSnapshot barPad = (appbar != null) ? new PaddingSnapshot(appbar) : null;
        PaddingSnapshot bannerPad = (bannerAd != null) ? new PaddingSnapshot(bannerAd) : null;
        PaddingSnapshot tabPad = (tabRow != null) ? new PaddingSnapshot(tabRow) : null;
        PaddingSnapshot spacerPad = (bottomSpacer != null) ? new PaddingSnapshot(bottomSpacer) : null;
        PaddingSnapshot bannerLowerPad = (bannerAdLower != null) ? new PaddingSnapshot(bannerAdLower) : null;
        PaddingSnapshot dashboardPad = (dashboardWebSDR != null) ? new PaddingSnapshot(dashboardWebSDR) : null;
        PaddingSnapshot playerPad = (MainwebStreamPlayer != null) ? new PaddingSnapshot(MainwebStreamPlayer) : null;

        // The listener reuses the same snapshots on every inset dispatch, so repeated dispatches
        // reset padding rather than stack it.
        androidx.core.view.n0_2.D0(rootLayout, (v, insets) -> applyInsets(rootLayout, rootPad,
                appbar, barPad, bannerAd, bannerPad, tabRow, tabPad,
                bottomSpacer, spacerPad, bannerAdLower, bannerLowerPad, MainwebStreamPlayer, playerPad,
                dashboardWebSDR, dashboardPad, v, insets));

        androidx.core.view.n0_2.m0(rootLayout);

        // Transparent bars let content drawn behind them show through. The padding from
        // applyInsets keeps it clear of them.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        k2 controller = androidx.core.view.n0_2.K(getWindow().getDecorView());
        if (controller != null) {
            // Light system bars (dark icons) only when the app is NOT in dark mode.
            boolean isDark = isDarkMode();
            // Icons are light-bar style, that is dark, only outside dark mode, so they stay
            // readable on the transparent bars.
            controller.b(!isDark);
            controller.a(!isDark);

        }
    }

    private static l1_2 applyInsets(
            View rootLayout, PaddingSnapshot rootPad,
            View appbar, PaddingSnapshot barPad,
            View bannerAd, PaddingSnapshot bannerPad,
            View tabRow, PaddingSnapshot tabPad,
            View bottomSpacer, PaddingSnapshot spacerPad,
            View bannerAdLower, PaddingSnapshot bannerLowerPad,
            View MainwebStreamPlayer, PaddingSnapshot playerPad,
            View dashboardWebSDR, PaddingSnapshot dashboardPad,
            View v,
            l1_2 insets) {

        // rootLayout absorbs horizontal system bars (notch/cutouts).
        // body + top bars absorb the top status-bar inset.

        // Bottom inset goes to the bottom views.
        androidx.core.graphics.b_2 bars = insets.f(l1_2.m_2.d());

        rootLayout.setPadding(
                rootPad.paddingLeft + bars.a,
                rootPad.paddingTop,
                rootPad.paddingRight + bars.c,
                rootPad.paddingBottom
        );

        // The top inset goes to the app bar, or to the banner only when there is no app bar. It is
        // never added to both, so the top offset is not applied twice.
        if (appbar != null && barPad != null) {
            appbar.setPadding(
                    barPad.paddingLeft,
                    barPad.paddingTop + bars.b,
                    barPad.paddingRight,
                    barPad.paddingBottom
            );
        } else if (bannerAd != null && bannerPad != null) {
            bannerAd.setPadding(
                    bannerPad.paddingLeft,
                    bannerPad.paddingTop + bars.b,
                    bannerPad.paddingRight,
                    bannerPad.paddingBottom
            );
        }
        // The tab row gets its original padding back unchanged. No inset is added here.
        if (tabRow != null && tabPad != null) {
            tabRow.setPadding(tabPad.paddingLeft,
                    tabPad.paddingTop,
                    tabPad.paddingRight,
                    tabPad.paddingBottom);

        }

        // Each bottom-anchored view adds bars.d to its own original bottom padding.
        if (bottomSpacer != null && spacerPad != null) {
            bottomSpacer.setPadding(spacerPad.paddingLeft,
                    spacerPad.paddingTop,
                    spacerPad.paddingRight,
                    spacerPad.paddingBottom + bars.d
            );

        }
        if (bannerAdLower != null && bannerLowerPad != null) {
            bannerAdLower.setPadding(
                    bannerLowerPad.paddingLeft,
                    bannerLowerPad.paddingTop,
                    bannerLowerPad.paddingRight,
                    bannerLowerPad.paddingBottom + bars.d
            );

        }
        // mainWebStream
        if (MainwebStreamPlayer != null && playerPad != null) {
            MainwebStreamPlayer.setPadding(
                    playerPad.paddingLeft,
                    playerPad.paddingTop,
                    playerPad.paddingRight,
                    playerPad.paddingBottom + bars.d
            );

        }
        if (dashboardWebSDR != null && dashboardPad != null) {
            dashboardWebSDR.setPadding(
                    dashboardPad.paddingLeft,
                    dashboardPad.paddingTop,
                    dashboardPad.paddingRight,
                    dashboardPad.paddingBottom + bars.d
            );

        }
        return l1_2.b;
    }

    /**
     * Simple view-padding snapshot used by applyInsets so we can add
     * the system-bar insets to the *original* padding each time without
     * compounding them.
     */
    static class PaddingSnapshot {
        final int paddingLeft;
        final int paddingTop;
        final int paddingRight;
        final int paddingBottom;

        /**
         * Padding is captured once, before any insets arrive, so applyInsets can always add the
         * insets to the layout's own padding. For example, a bottom padding of 8 with bars.d of 48
         * gives 56 on every pass, never 104 on the second.
         */
        PaddingSnapshot(View v) {
            this.paddingLeft = v.getPaddingLeft();
            this.paddingTop = v.getPaddingTop();
            this.paddingRight = v.getPaddingRight();
            this.paddingBottom = v.getPaddingBottom();
        }
    }

    /* ---------- WebView ---------- */
    public static void playWebStream(WebView webView, String url) {
        // A null WebView or an empty URL makes this a no-op.
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);

        // The client is set before loadUrl so the auto-play hook is in place for this load. The
        // script calls play_button_click_cb if it exists, otherwise clicks an element that
        // references it. Script errors are ignored.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView wv, String loadedUrl) {
                super.onPageFinished(wv, loadedUrl);
                wv.evaluateJavascript(
                        "javascript:(function(){"
                                + "try{"
                                + "if(typeof play_button_click_cb==='function'){"
                                + "play_button_click_cb();"
                                + "}else{"
                                + "var btn=document.querySelector('[onclick*=\"play_button_click_cb\"]');"
                                + "if(btn){btn.click();}"
                                + "}"
                                + "}catch(e){}"
                                + "})();",
                        null);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Swap the main container Fragment for the given tab.
     */
    private void showFragment(int position) {
        n0_2 tx = X().o();
        tx.f(null);

        // Positions follow the tab order built in setupTabs: Home, Scan, Stations, fourth, Now,
        // Favourites, Logs, then SDR only when paid.
        switch (position) {
            case 0:
                tx.o(ViewIds.fragment_container, homeFragment, null);
                break;
            case 1:
                tx.o(ViewIds.fragment_container, scanFragment, null);
                break;

            case 2:
                tx.o(ViewIds.fragment_container, firstTabFragment, null);
                break;

            case 3:
                tx.o(ViewIds.fragment_container, secondTabFragment, null);
                break;

            case 4:

                // Tabs 4 and 5 keep the same position whether or not the user has paid, but show a
                // different fragment.
                if (paid) {
                    tx.o(ViewIds.fragment_container, fourthTabFragment, null);
                } else {
                    tx.o(ViewIds.fragment_container, fifthTabFragment, null);
                }
                break;
            case 5:
                if (paid) {
                    tx.o(ViewIds.fragment_container, premiumMapFragment, null);
                } else {
                    tx.o(ViewIds.fragment_container, freeMapFragment, null);
                }
                break;
            case 6:
                tx.o(ViewIds.fragment_container, logsFragment, null);
                /* logs */
                break;
            // When not paid, position 7 replaces nothing and the container keeps its current
            // fragment. Positions above 7 behave the same way.
            case 7:
                if (paid) {
                    tx.o(ViewIds.fragment_container, premiumExtraFragment, null);
                }
                break;
        }


        tx.g();
    }

    /* ---------- Inner classes ---------- */

    /**
     * Runs the given JavaScript statements once the page has finished loading.
     */
    private class JsInjectingWebViewClient extends WebViewClient {

        private final Activity context;

        private final String[] params;
        JsInjectingWebViewClient(Activity context, String... js) {
            this.context = context;

            params = js;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The statements are joined with ";" and wrapped in an immediately invoked function.
            // They run on every page finish the client sees, not just the first one.
            final String paramStr = TextUtils.join(";", params);
            try {
                context.runOnUiThread(() -> view.evaluateJavascript("javascript: ( function() {" + paramStr
                        + "} () );", null));
            } catch (Exception e) {

                // Any exception while posting the script is logged and swallowed, so playback
                // continues without the injected settings.
                Log.e("SW6", "Configuration", e);
            }
        }
    }

    private void setupTabs() {
        // With no tab layout there is nothing to rebuild, and the tabs stay as they are.
        if (tabLayout == null) return;
        // Remember the tab the user had selected so a rebuild shows the same
        // section instead of snapping back to tab 0.
        int previousTab = tabLayout.getSelectedTabPosition();

        tabLayout.r();
        tabLayout.H();

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        tabLayout.i(tabLayout.E().n(getString(StringIds.tab_home)));
        tabLayout.i(tabLayout.E().n(getString(StringIds.tab_scan)));
        tabLayout.i(tabLayout.E().n(getString(StringIds.tab_stations)));
        tabLayout.i(tabLayout.E().n(getString(StringIds.tab_fourth)));
        tabLayout.i(tabLayout.E().n("Now"));
        tabLayout.i(tabLayout.E().n("Favourites"));
        tabLayout.i(tabLayout.E().n("Logs"));

        if (paid) {
            tabLayout.i(tabLayout.E().n("SDR"));
        }
        tabLayout.h(this);

        // Restore the previously-selected tab.
        int tabCount = tabLayout.getTabCount();

        if (tabCount != 0) {
            // The old selection is clamped to the new tab count. If SDR (position 7) was selected
            // and paid is now false, tab 6 is chosen. With no previous selection (-1), tab 0 is
            // chosen.
            int toSelect = previousTab >= 0
                    ? Math.min(previousTab, tabCount - 1)
                    : 0;

            TabLayout.e_2 target = tabLayout.B(toSelect);

            if (target != null) {
                target.l();
            }
        }
    }


    /**
     * Sync the visibility of menu items with premium status.
     */
    private void updateMenuVisibility(Menu menu) {
        if (menu == null) return;
        MenuItem reset = menu.findItem(ViewIds.menu_reset);
        // Reset is shown only to paid users. A menu without this item is left as is.
        if (reset != null) reset.setVisible(paid);

    }

    /**
     * A null URL counts as "anything else" and sets 1.
     */
    private void updateModeFromUrl(String url) {
        // 0 for an m.html page, 1 for anything else
        if (url != null && url.contains("m.html")) {
            this.currentTab = 0;
        } else {
            this.currentTab = 1;
        }
    }

    private void updateTitle() {
        // If premium has been unlocked, the toolbar title shows the usual
        // app name followed by "Premium". Otherwise the title is just the app name.
        if (paid) {
            i0().u(getString(StringIds.app_name) + " Premium");
        } else {
            i0().u(getString(StringIds.app_name));
        }
        // Invalidating the menu here lets updateMenuVisibility pick up a change in paid.
        invalidateOptionsMenu();
        // The tab list is paid-aware (the "SDR" tab is added only once 'paid'),
        // so rebuild it whenever the entitlement changes.
        if (tabLayout != null) {
            // Rebuilding adds or drops the SDR tab to match paid, keeping the current selection
            // where possible.
            setupTabs();
        }
    }
}
