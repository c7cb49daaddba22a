/*
 * Runs a shortwave listening screen and refreshes its broadcast schedule data. A tab bar swaps
 * shared static fragments into one container. Two spinners pick a receiver page and a demodulation
 * mode, and a WebView plays the choice: it either loads an m.html page and injects JavaScript
 * after the load, or loads a stream URL built from frequency and mode. Google Play Billing runs
 * alongside: once setup succeeds, product details fill a cache used by purchaseUpgrade, and an
 * acknowledged purchase sets the persisted paid flag, which rebuilds the title, the menu and the
 * tabs. The static refreshSchedules, run from an update task with a progress publisher, downloads
 * a schedule CSV, a fixed-width timetable and a receiver list, matches them, and rewrites the
 * SQLite tables that createTables defines. Much playback state is static, so it is shared by every
 * activity instance in the process until restartApp ends the process.
 */
package com.telvevel.shortwave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import app.list.BottomButtonsFragment;
import app.list.ColorIds;
import app.list.LayoutIds;
import app.list.LayoutIds2;
import app.list.LogFragment;
import app.list.PremiumAlertManager;
import app.list.R;
import app.list.ScanFragment;
import app.list.ScheduleFragment;
import app.list.SecondTabFragment;
import app.list.StationFragment;
import app.list.StationListFragment;
import app.list.StationRecord;
import app.list.StationStore;
import app.list.StringIds;
import app.list.TopButtonsFragment;
import app.list.ViewIds;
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

/**
 * The activity is its own tab listener. onTabSelected and onTabReselected call showFragment, and
 * onTabUnselected calls removeTabFragment, all with the tab's position. The two switch statements
 * must therefore map positions to fragments in the same way, including the paid-dependent
 * positions 4, 5 and 7, or a tab change would remove a fragment other than the one on screen.
 */
@SuppressLint("NewApi")
public class main extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Tracks whether the user has unlocked the premium tier.
     */
    private boolean paid = false;

    /**
     * Tab button row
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
    static Fragment stationFragment = new StationFragment();
    static Fragment secondTabFragment = new SecondTabFragment();
    static Fragment logsFragment = new LogsFragment();
    static Fragment scheduleFragment = new ScheduleFragment();
    static Fragment topButtonsFragment = new TopButtonsFragment();
    /**
     * The favourites position holds a LogFragment, which is a different class from the
     * LogsFragment held by logsFragment at position 6.
     */
    static Fragment favouritesFragment = new LogFragment();
    static Fragment bottomButtonsFragment = new BottomButtonsFragment();
    static Fragment stationListFragment = new StationListFragment();
    /**
     * These fragments are static, so they are created once when the class loads and are shared by
     * every instance of this activity, including one recreated after a configuration change.
     */
    static Fragment thirdTabFragment = new LogsFragment();

    /**
     * Static, so a value set during one refresh stays for later refreshes in the same process.
     */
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
    static int receiverType = 0;

    /* ---------- Views & state ---------- */
    private Spinner stationSpinner;

    /**
     * "3" has no explicit case in modeNameFor and falls through to "AM".
     */
    static String modeCode = "3"; // default am//
    /**
     * Playback state is static as well and outlives any single activity instance.
     */
    static String currentUrl = "http://websdr.ewi.utwente.nl:8901/m.html";
    /**
     * Created by refreshStations the first time it runs with a spinner present, then kept. Later
     * refreshes replace its rows through updateItems rather than installing a new adapter.
     */
    private SpinnerAdapter adapter;
    /**
     * Opened in onCreate, or by refreshStations if it is still null. The "swprefs" file is also
     * the one that markPremium writes the paid flag to and refreshSchedules reads favourites from.
     */
    private SharedPreferences preferences;
    private Map values = new HashMap<>();

    /**
     * When receiverType is 0, entries are loaded as page URLs. Otherwise they are passed to
     * buildUrl.
     */
    private final List receiverUrls = new ArrayList<>();
    /**
     * product-id -> product details, filled in from queryProductDetails()
     */
    private final Map cache = new HashMap<>();

    /**
     * A null input also throws NumberFormatException and so returns false. Decimals such as "12.5"
     * and values outside the int range also return false. A leading sign is accepted.
     */
    public static boolean isNumeric(String str) {
        // The timetable parser calls this on a single character, so "7" gives true, while " " or a
        // lone "-" gives false because parseInt rejects them.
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
    private String receiverUrlAt(int pos) {
        return (pos >= 0 && pos < receiverUrls.size()) ? (String) receiverUrls.get(pos) : null;
    }

    /**
     * The flag is persisted with apply, so the write finishes in the background. UI changes are
     * posted to the UI thread, so this can be called from any thread.
     */
    private void markPremium() {
        // paid is set before the preference write and before the UI update is posted, so
        // updateTitle, setupTabs and updateMenuVisibility already see true when they run on the UI
        // thread.
        this.paid = true;
        // The application context opens the same "swprefs" file that onCreate reads the flag from,
        // whichever activity instance made the call.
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
        String productId = (String) purchase.getProducts().get(0);
        // Only purchases in state 1 that are not yet acknowledged reach the billing call. Any
        // other state, or a purchase already acknowledged, returns without a call, so
        // acknowledgeListener, and with it markPremium, does not run for that purchase through
        // this path.
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                // The purchase token identifies the purchase to the billing service. The result
                // arrives later in acknowledgeListener, which marks premium and restarts the app
                // on a first unlock.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // Acknowledge purchase
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }

        }
    }

    /**
     * Returns {@code true} when the system is currently in dark mode
     * (night mode). Used to pick the colour of the system-bar icons.
     */
    private boolean isDarkMode() {
        // uiMode packs several fields into one int. Masking keeps only the night-mode bits, so the
        // comparison below is not disturbed by the UI-mode type bits stored in the same value.
        int nightModeFlags = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Posted to the UI thread by markPremium because it touches the action bar, the options menu
     * and the tab layout. It can run while a billing callback is still finishing on another
     * thread.
     */
    private void onPremiumUnlocked() {
        // Update the toolbar title (and tab list) so "Premium" appears next to
        // the app name.
        updateTitle();
        // Make sure the overflow-menu items (incl. Reset) become visible
        invalidateOptionsMenu();

        // Premium alerts are re-armed only through the manager's own enabled check.
        PremiumAlertManager.getInstance(this).rescheduleIfEnabled();
    }

    /**
     * Play/pause handler. When playing, it blanks the WebView and shows the stopped state.
     * Otherwise it reads the mode array entry and the selected station, then either loads an
     * m.html page with injected scripts or plays a URL built by buildUrl. The playing field
     * decides which branch runs, so it must match what the WebView is doing.
     */
    private void togglePlayback(MaterialButton startButton, View view) {
        WebView streamPlayer = findViewById(ViewIds.stream_player);
        // Enable Javascript
        WebSettings webSettings = streamPlayer.getSettings();
        // JavaScript is enabled before either branch runs, because the injected setfreq and mode
        // statements and the auto-play script in playWebStream all need it.
        webSettings.setJavaScriptEnabled(true);

        if (playing) {
            TextView status = findViewById(ViewIds.status_text);
            status.setText("Stopped");
            // Loading about:blank replaces the receiver page, which ends its playback. Unlike
            // stopPlayback, this leaves the WebSDR panel visible.
            streamPlayer.loadUrl("about:blank");
            startButton.setIconResource(android.R.drawable.ic_media_play);
            playing = false;
        } else {
            // Get right stream and mode
            Spinner s = findViewById(ViewIds.mode_spinner);
            String[] stationStreams = getResources().getStringArray(LayoutIds.modeCodes);
            int pos = s.getSelectedItemPosition();
            // The mode index comes from the streams array at the mode spinner's position. It must
            // have at least as many entries as the spinner, or this throws.
            String websdrNo = String.valueOf(stationStreams[pos]);
            // A missing spinner gives -1, which receiverUrlAt turns into null.
            int fPos = stationSpinner != null ? stationSpinner.getSelectedItemPosition() : -1;
            String freq = receiverUrlAt(fPos);
            // With no valid frequency the method returns before the icon, the status text or
            // playing change, so the UI stays in the stopped state.
            if (freq == null) {
                Toast.makeText(this, StringIds.no_frequency, Toast.LENGTH_SHORT).show();
                return;
            }
            TextView status = findViewById(ViewIds.status_text);
            // The label uses the static frequency, not the selected entry. For example, frequency
            // "9650" shows "Now: 9650khz", and an empty frequency shows "Now: khz".
            status.setText("Now: " + frequency + "khz");
            startButton.setIconResource(android.R.drawable.ic_media_pause);
            // On an m.html page the selected entry is loaded directly as the page URL. Frequency
            // and mode are then set through injected JavaScript once the page finishes loading.
            if (receiverType == 0) {

                streamPlayer.loadUrl(freq);

                // frequency is spliced in without quotes, so the page's setfreq receives a
                // JavaScript number: "9650" gives "setfreq(9650)", and an empty frequency gives
                // "setfreq()".
                String freqjs = "setfreq(" + frequency + ")";

                // websdrNo is the array entry at the mode spinner's current position, not
                // modeCode. The index sent here therefore follows the spinner even if modeCode has
                // not yet been updated by the mode listener.
                String modejs = "document.getElementById('modesel').selectedIndex=" + websdrNo + ";document.getElementById('modesel').onchange();";

                // The client joins its statements in argument order, so setfreq runs before the
                // mode change once the page has loaded. The client stays on the WebView and runs
                // both statements again on any later page finish it sees.
                streamPlayer.setWebViewClient(new JsInjectingWebViewClient(this, freqjs, modejs));

            } else {
                // For a non-m.html receiver, modeCode picks the mode name that buildUrl appends to
                // the frequency. With modeCode "0" and frequency "9650", the query gets
                // "f=9650USB".
                String modstr = modeNameFor(modeCode);

                String kiwiurl = buildUrl(freq, frequency, modstr);

                // playWebStream installs its own WebViewClient, which replaces any
                // JsInjectingWebViewClient left from an earlier m.html load. The old setfreq
                // script therefore does not run on this page.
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

        // playing is cleared even if nothing was playing, so the next press on the play/pause
        // button always takes the start branch of togglePlayback.
        playing = false;
        WebSettings webSettings = streamPlayer.getSettings();
        webSettings.setJavaScriptEnabled(true);
        streamPlayer.loadUrl("about:blank");

    }

    /**
     * Billing client.
     */
    private BillingClient billingClient;

    /**
     * Marks the app as premium once the returned purchases contain a purchased item.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // A non-zero result code or a null list leaves the premium state unchanged.
        if (billingResult.getResponseCode() != 0 || purchases == null) {
            return; // handle error / null list
        }

        // Only the first purchase with c() equal to 1 triggers markPremium. The loop then stops,
        // so premium is marked at most once per callback.
        for (Object p : purchases) {
            Purchase purchase = (Purchase) p;

            if (purchase.getPurchaseState() == 1) {
                markPremium();

                break;
            }
        }
    }

    /**
     * Stores the product details returned by Google Play in the cache.
     */
    private void onProductDetails(BillingResult billingResult, List productDetailsList) {
        // The response code, the debug message and the whole returned list are logged under the
        // BILLING tag before the result is checked.
        Log.i("BILLING",
                "Response code: " + billingResult.getResponseCode()
                        + ", message: " + billingResult.getDebugMessage());
        Log.i("BILLING", "Products returned: " + productDetailsList);
        if (billingResult.getResponseCode() == 0 && productDetailsList != null) {

            // The cache is cleared only on a successful response, so a failed query keeps the
            // previous entries. If two entries share a key, the later one wins.
            cache.clear();
            // The callback's list is untyped here, so each element is cast to ProductDetails and
            // stored under its product id. purchaseUpgrade later reads the "nowupgrade" key from
            // this cache.
            for (Object o : (List<?>) productDetailsList) {
                ProductDetails pd = (ProductDetails) o;
                cache.put(pd.getProductId(), pd);
            }
        }
    }

    /**
     * Populate product list from Google Play.
     * Cache the list so you can reuse it later to initiate purchases.
     */
    private void queryProductDetails() {
        // Query multiple in-app products at once
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("nowupgrade")
                                .setProductType("inapp")
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("test")
                                .setProductType("inapp")
                                .build()))
                .build();

        // The result arrives asynchronously, so the cache is empty until the callback runs.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) ->
                onProductDetails(billingResult, productDetailsList));
    }

    /**
     * Query for existing purchases.
     */
    private void queryPurchases() {
        // Get list of all in-app purchases
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (billingResult, list) ->

                        onPurchasesUpdated(billingResult, list)
        );
    }

    /**
     * Null and unrecognised codes, including the default "3", map to "AM".
     */
    public static String modeNameFor(String mode) {
        // Codes are compared as exact strings, so " 4", "04" or null all fall through to "AM", the
        // same as the default "3".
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
        // makeRestartActivityTask builds an intent that clears the task and relaunches the
        // launcher component. setPackage keeps the intent within this app's package.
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

    /**
     * Switches the window to edge-to-edge drawing, then pads selected views by the system-bar
     * insets through applyInsets. Each view's padding is snapshotted here, once, so every later
     * inset dispatch starts from the layout's own values.
     */
    private void applyWindowInsets() {
        View rootLayout = findViewById(ViewIds.root_layout);
        // Without the root layout, none of the inset, bar-colour or icon handling below runs.
        if (rootLayout == null) {
            // With the root missing, the window goes back to fitting system windows, so the
            // platform itself keeps content clear of the bars and no view padding is needed.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Resolve each target view
        View appbar = findViewById(ViewIds.app_bar);
        View bannerAd = findViewById(ViewIds.banner_ad);
        View tabRow = findViewById(ViewIds.tab_row);
        // The fragment container plays the role of the bottom spacer. It receives the bottom
        // inset, so fragment content stays above the navigation bar.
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
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyInsets(rootLayout, rootPad,
                appbar, barPad, bannerAd, bannerPad, tabRow, tabPad,
                bottomSpacer, spacerPad, bannerAdLower, bannerLowerPad, MainwebStreamPlayer, playerPad,
                dashboardWebSDR, dashboardPad, v, insets));

        // Requests a dispatch right away, so padding is applied on the first layout instead of
        // waiting for the next inset change.
        ViewCompat.requestApplyInsets(rootLayout);

        // Transparent bars let content drawn behind them show through. The padding from
        // applyInsets keeps it clear of them.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (controller != null) {
            // Light system bars (dark icons) only when the app is NOT in dark mode.
            boolean isDark = isDarkMode();
            // Icons are light-bar style, that is dark, only outside dark mode, so they stay
            // readable on the transparent bars.
            controller.setAppearanceLightStatusBars(!isDark);
            controller.setAppearanceLightNavigationBars(!isDark);

        }
    }

    /**
     * Adds the system-bar insets to the snapshotted padding: left and right go to the root, the
     * top goes to one header view, and the bottom goes to each bottom-anchored view. Returning
     * CONSUMED stops the insets from reaching the root's children, so they do not add the same
     * insets again. The v parameter is not read.
     */
    private static WindowInsetsCompat applyInsets(
            View rootLayout, PaddingSnapshot rootPad,
            View appbar, PaddingSnapshot barPad,
            View bannerAd, PaddingSnapshot bannerPad,
            View tabRow, PaddingSnapshot tabPad,
            View bottomSpacer, PaddingSnapshot spacerPad,
            View bannerAdLower, PaddingSnapshot bannerLowerPad,
            View MainwebStreamPlayer, PaddingSnapshot playerPad,
            View dashboardWebSDR, PaddingSnapshot dashboardPad,
            View v,
            WindowInsetsCompat insets) {

        // rootLayout absorbs horizontal system bars (notch/cutouts).
        // body + top bars absorb the top status-bar inset.

        // Bottom inset goes to the bottom views.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // For example, with root padding 0 and a 48-pixel navigation bar on the left, the left
        // padding becomes 48. The top and bottom stay at the layout's values because other views
        // take those insets.
        rootLayout.setPadding(
                rootPad.paddingLeft + bars.left,
                rootPad.paddingTop,
                rootPad.paddingRight + bars.right,
                rootPad.paddingBottom
        );

        // The top inset goes to the app bar, or to the banner only when there is no app bar. It is
        // never added to both, so the top offset is not applied twice.
        if (appbar != null && barPad != null) {
            appbar.setPadding(
                    barPad.paddingLeft,
                    barPad.paddingTop + bars.top,
                    barPad.paddingRight,
                    barPad.paddingBottom
            );
        } else if (bannerAd != null && bannerPad != null) {
            bannerAd.setPadding(
                    bannerPad.paddingLeft,
                    bannerPad.paddingTop + bars.top,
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

        // Each bottom-anchored view adds bars.bottom to its own original bottom padding.
        if (bottomSpacer != null && spacerPad != null) {
            bottomSpacer.setPadding(spacerPad.paddingLeft,
                    spacerPad.paddingTop,
                    spacerPad.paddingRight,
                    spacerPad.paddingBottom + bars.bottom
            );

        }
        if (bannerAdLower != null && bannerLowerPad != null) {
            bannerAdLower.setPadding(
                    bannerLowerPad.paddingLeft,
                    bannerLowerPad.paddingTop,
                    bannerLowerPad.paddingRight,
                    bannerLowerPad.paddingBottom + bars.bottom
            );

        }
        // mainWebStream
        if (MainwebStreamPlayer != null && playerPad != null) {
            MainwebStreamPlayer.setPadding(
                    playerPad.paddingLeft,
                    playerPad.paddingTop,
                    playerPad.paddingRight,
                    playerPad.paddingBottom + bars.bottom
            );

        }
        if (dashboardWebSDR != null && dashboardPad != null) {
            dashboardWebSDR.setPadding(
                    dashboardPad.paddingLeft,
                    dashboardPad.paddingTop,
                    dashboardPad.paddingRight,
                    dashboardPad.paddingBottom + bars.bottom
            );

        }
        return WindowInsetsCompat.CONSUMED;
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
         * insets to the layout's own padding. For example, a bottom padding of 8 with bars.bottom of 48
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
                // evaluateJavascript runs the text as a script in the loaded page, where the
                // leading "javascript:" parses as a statement label and does not stop the function
                // from running. The click is attempted on every onPageFinished call for this
                // client.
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
        // Every switch is pushed onto the back stack, so the Back key reverses fragment swaps one
        // at a time. Nothing in this class reselects the tab to match the fragment shown after
        // Back.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.addToBackStack(null);

        // Positions follow the tab order built in setupTabs: Home, Scan, Stations, fourth, Now,
        // Favourites, Logs, then SDR only when paid.
        switch (position) {
            case 0:
                tx.replace(ViewIds.fragment_container, homeFragment, null);
                break;
            case 1:
                tx.replace(ViewIds.fragment_container, scanFragment, null);
                break;

            case 2:
                tx.replace(ViewIds.fragment_container, stationFragment, null);
                break;

            case 3:
                tx.replace(ViewIds.fragment_container, secondTabFragment, null);
                break;

            case 4:

                // Tabs 4 and 5 keep the same position whether or not the user has paid, but show a
                // different fragment.
                if (paid) {
                    tx.replace(ViewIds.fragment_container, scheduleFragment, null);
                } else {
                    tx.replace(ViewIds.fragment_container, topButtonsFragment, null);
                }
                break;
            case 5:
                if (paid) {
                    tx.replace(ViewIds.fragment_container, favouritesFragment, null);
                } else {
                    tx.replace(ViewIds.fragment_container, bottomButtonsFragment, null);
                }
                break;
            case 6:
                tx.replace(ViewIds.fragment_container, logsFragment, null);
                /* logs */
                break;
            // When not paid, position 7 replaces nothing and the container keeps its current
            // fragment. Positions above 7 behave the same way.
            case 7:
                if (paid) {
                    tx.replace(ViewIds.fragment_container, stationListFragment, null);
                }
                break;
        }


        // commit schedules the transaction. The container changes on a later main-thread pass, not
        // before this method returns.
        tx.commit();
    }

    /* ---------- Inner classes ---------- */

    /**
     * Runs the given JavaScript statements once the page has finished loading.
     */
    private class JsInjectingWebViewClient extends WebViewClient {

        private final Activity context;

        private final String[] params;
        /**
         * The varargs array is stored as passed. The order of the arguments is the order in which
         * the statements run.
         */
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
                // runOnUiThread runs the call at once when it is already on the UI thread. For
                // example, "setfreq(9650)" and "a=1" become "javascript: ( function()
                // {setfreq(9650);a=1} () );".
                context.runOnUiThread(() -> view.evaluateJavascript("javascript: ( function() {" + paramStr
                        + "} () );", null));
            } catch (Exception e) {

                // Any exception while posting the script is logged and swallowed, so playback
                // continues without the injected settings.
                Log.e("SW6", "Configuration", e);
            }
        }
    }

    /**
     * Rebuilds the whole tab row from the current paid flag. The previous selection is read first,
     * listeners are detached while tabs are removed and added, then reattached before the saved
     * position is selected again.
     */
    private void setupTabs() {
        // With no tab layout there is nothing to rebuild, and the tabs stay as they are.
        if (tabLayout == null) return;
        // Remember the tab the user had selected so a rebuild shows the same
        // section instead of snapping back to tab 0.
        int previousTab = tabLayout.getSelectedTabPosition();

        // Listeners are cleared before removeAllTabs, so removing the old tabs does not call
        // onTabUnselected and remove a fragment in the middle of the rebuild.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.tab_home)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.tab_scan)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.tab_stations)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.tab_fourth)));
        tabLayout.addTab(tabLayout.newTab().setText("Now"));
        tabLayout.addTab(tabLayout.newTab().setText("Favourites"));
        tabLayout.addTab(tabLayout.newTab().setText("Logs"));

        if (paid) {
            tabLayout.addTab(tabLayout.newTab().setText("SDR"));
        }
        // The listener is attached only after all tabs exist. The first addTab has already
        // selected tab 0 with no listener attached, so selecting tab 0 below arrives as
        // onTabReselected and still shows its fragment. Selecting any other tab first runs
        // onTabUnselected for tab 0, which removes tab 0's fragment.
        tabLayout.addOnTabSelectedListener(this);

        // Restore the previously-selected tab.
        int tabCount = tabLayout.getTabCount();

        if (tabCount != 0) {
            // The old selection is clamped to the new tab count. If SDR (position 7) was selected
            // and paid is now false, tab 6 is chosen. With no previous selection (-1), tab 0 is
            // chosen.
            int toSelect = previousTab >= 0
                    ? Math.min(previousTab, tabCount - 1)
                    : 0;

            TabLayout.Tab target = tabLayout.getTabAt(toSelect);

            if (target != null) {
                target.select();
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
            // Written through this, but the field is static, so the value is shared across
            // instances. togglePlayback, setStation and both spinner listeners read it to choose
            // between loading the page directly and building a stream URL.
            this.receiverType = 0;
        } else {
            this.receiverType = 1;
        }
    }

    private void updateTitle() {
        // If premium has been unlocked, the toolbar title shows the usual
        // app name followed by "Premium". Otherwise the title is just the app name.
        if (paid) {
            // Relies on setSupportActionBar having run in onCreate before the first call. onCreate
            // sets the toolbar well before it calls updateTitle.
            getSupportActionBar().setTitle(getString(StringIds.app_name) + " Premium");
        } else {
            getSupportActionBar().setTitle(getString(StringIds.app_name));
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

    /**
     * Receives the results of purchase flows started by launchBillingFlow. It only acknowledges.
     * Premium is marked later, by acknowledgeListener, once the acknowledgement succeeds.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // Only a successful update with a non-null purchase list is acknowledged;
                    // cancellations and other errors leave everything unchanged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            acknowledgePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    } else {
                    }
                }
            };


    /**
     * Passes its arguments to applyInsets by position. channelLayout therefore takes the banner
     * slot and gets the top inset only when appBar is null. lowerLayout takes the tab-row slot and
     * keeps its padding. webControls, buttonLayout, playbackInfo and buttonContainer take the four
     * bottom slots and each get the bottom inset. tabDivider lands in the v slot.
     */
    public static WindowInsetsCompat applyWindowInsets(final View view, final PaddingSnapshot viewInitial, final View appBar, final PaddingSnapshot appBarInitial, final View channelLayout, final PaddingSnapshot channelLayoutInitial, final View lowerLayout, final PaddingSnapshot lowerLayoutInitial, final View webControls, final PaddingSnapshot webControlsInitial, final View buttonLayout, final PaddingSnapshot buttonLayoutInitial, final View playbackInfo, final PaddingSnapshot playbackInfoInitial, final View buttonContainer, final PaddingSnapshot buttonContainerInitial, final View tabDivider, final WindowInsetsCompat insets) {
        return applyInsets(view, viewInitial, appBar, appBarInitial, channelLayout, channelLayoutInitial, lowerLayout, lowerLayoutInitial, webControls, webControlsInitial, buttonLayout, buttonLayoutInitial, playbackInfo, playbackInfoInitial, buttonContainer, buttonContainerInitial, tabDivider, insets);
    }


    public void purchaseUpgrade() {
        // The upgrade is looked up in the cache under "nowupgrade"; while no entry is there, the
        // user gets a toast and no billing flow starts.
        ProductDetails product =  (ProductDetails) cache.get("nowupgrade");
        if (product == null) {
            Toast.makeText(this, "Product not found, please try again later.", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(productDetailsParams))
                .build();
        // launchBillingFlow shows the purchase screen over this activity. Its outcome comes back
        // through purchaseListener, not through this method.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * An empty or null url is ignored, and no state changes.
     */
    public void setStation(String url) {
        // Public entry for choosing a receiver by URL. It updates currentUrl and receiverType,
        // syncs the spinner, then starts playback much as togglePlayback does. For an m.html page,
        // however, it only loads the URL and injects no frequency or mode statements.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        currentUrl = url;
        updateModeFromUrl(url);
        if (stationSpinner != null) {
            // indexOf returns -1 for a url that is not in the current list; in that case the
            // spinner keeps its selection.
            int position = receiverUrls.indexOf(url);
            // The selection is only changed when it differs, so the spinner's own listener is not
            // triggered again for the same station.
            if (position >= 0 && stationSpinner.getSelectedItemPosition() != position) {
                stationSpinner.setSelection(position);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        WebView wv = (WebView) findViewById(ViewIds.stream_player);
        if (wv == null) {
            return;
        }
        wv.getSettings().setJavaScriptEnabled(true);
        View playback = findViewById(ViewIds.websdr_panel);
        if (playback != null) {
            playback.setVisibility(View.VISIBLE);
        }
        MaterialButton pauseButton = (MaterialButton) findViewById(ViewIds.playPauseButton);
        if (pauseButton != null) {
            pauseButton.setIconResource(android.R.drawable.ic_media_pause);
        }
        TextView nowPlaying = (TextView) findViewById(ViewIds.status_text);
        if (nowPlaying != null) {
            // The label shows the frequency when one is known; otherwise it shows the raw url.
            if (!TextUtils.isEmpty(frequency)) {
                nowPlaying.setText("Now: " + frequency + "khz");
            } else {
                nowPlaying.setText(url);
            }
        }
        // An m.html page is loaded directly. Other receivers get a stream url built from the frequency
        // and the mode name.
        if (receiverType == 0) {
            // The WebView's current client stays in place. A JsInjectingWebViewClient left by an
            // earlier m.html load still runs its old statements once this page finishes.
            wv.loadUrl(url);
        } else {
            String mode = modeNameFor(modeCode);
            String streamUrl = buildUrl(url, frequency, mode);
            playWebStream(wv, streamUrl);
        }
        // playing is set as soon as the load is started, whatever the page does afterwards. The
        // next press on the play/pause button therefore takes the stop branch.
        playing = true;
    }
    /**
     * Rebuilds the spinner from stored stations. The labels shown and the receiverUrls list stay
     * parallel, so spinner position i plays receiverUrls.get(i).
     */
    public void refreshStations() {
        // Without the spinner there is nothing to fill. receiverUrls keeps its old contents, and
        // receiverUrlAt still answers from them.
        if (stationSpinner == null) {
            return;
        }
        if (preferences == null) {
            // This is the same preferences file that onCreate opens, so the enable flags are
            // shared.
            preferences = getApplicationContext().getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        }
        List<String> labels = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // Stored records are used first. The resource arrays are used only when loadRecords
        // returns null or an empty list.
        List<StationRecord> records = StationStore.loadRecords(this, preferences);

        SharedPreferences.Editor editor = null;
        if (records != null && !records.isEmpty()) {
            for (StationRecord record : records) {
                if (record == null) {
                    continue;
                }
                String url = record.getUrl();
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // The same keyFor function gives the enable-flag key in both branches, so a URL
                // that appears in the records and in the resource arrays shares one flag.
                String key = StationStore.keyFor(url);
                // Only default stations, or the one listed id, are enabled on first sight; all
                // other stored stations start disabled.
                boolean premium = StationStore.isDefault(record.getId())
                        || StationStore.isDefaultUrl(this, url)
                        || "f82e0c01a790".equalsIgnoreCase(record.getId());
                boolean defaultEnabled = premium;
                // A flag is written only when its key is absent, so a choice the user made earlier
                // is never overwritten. The editor is created lazily and applied once after the
                // loop.
                if (!preferences.contains(key)) {
                    if (editor == null) {
                        editor = preferences.edit();
                    }
                    editor.putBoolean(key, defaultEnabled);
                }
                // The queued default has not been applied yet, so contains and getBoolean still
                // see the old file. For a first-seen station, defaultEnabled is what getBoolean
                // returns and so decides whether it is listed.
                boolean enabled = preferences.getBoolean(key, defaultEnabled);
                if (enabled) {
                    labels.add(formatLabel(record));
                    urls.add(url);
                }
            }
        } else {
            // With no stored stations, the list falls back to two resource arrays, and every entry
            // defaults to enabled.
            String[] stationNames = getResources().getStringArray(LayoutIds.receiverNames);
            String[] stationUrls = getResources().getStringArray(LayoutIds.receiverUrls);
            // Extra entries in the longer array are dropped. For example, 10 names and 8 urls give
            // 8 stations.
            int count = Math.min(stationNames.length, stationUrls.length);
            for (int i = 0; i < count; i++) {
                String url = stationUrls[i];
                String key = StationStore.keyFor(url);
                if (!preferences.contains(key)) {
                    if (editor == null) {
                        editor = preferences.edit();
                    }
                    editor.putBoolean(key, true);
                }
                boolean enabled = preferences.getBoolean(key, true);
                if (enabled) {
                    labels.add(stationNames[i]);
                    urls.add(url);
                }
            }
        }
        // One apply covers every new key from either branch and writes in the background. Nothing
        // is written when every key already existed.
        if (editor != null) {
            editor.apply();
        }
        // receiverUrls is final, so it is cleared and refilled in place. The adapter labels are
        // replaced right after from the parallel list, so both have the same length and spinner
        // positions map to URLs.
        receiverUrls.clear();
        receiverUrls.addAll(urls);
        if (adapter == null) {
            adapter = new SpinnerAdapter(this);
            stationSpinner.setAdapter(adapter);
        }
        adapter.updateItems(labels);
        // With no enabled station, the spinner is disabled and the receiver type is reset to 0.
        if (urls.isEmpty()) {
            stationSpinner.setEnabled(false);
            receiverType = 0;
            return;
        }
        stationSpinner.setEnabled(true);
        // If the current url is no longer listed, the first station is chosen instead and the mode
        // is derived again from its url.
        int index = urls.indexOf(currentUrl);
        if (index < 0) {
            index = 0;
            currentUrl = urls.get(0);
            updateModeFromUrl(currentUrl);
        }
        // If the index differs from the spinner's current position, the station listener runs and
        // reloads that URL into the WebView. The same index causes no reload.
        stationSpinner.setSelection(index);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // The paid value at the moment of the call decides which fragment is removed for positions
        // 4, 5 and 7. Unselect runs before the new tab's showFragment.
        removeTabFragment(tab.getPosition());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showFragment(tab.getPosition());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting a tab replays the replace, which adds another back-stack entry for the same
        // fragment.
        showFragment(tab.getPosition());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call must stay before super.onCreate.
        DynamicColors.applyToActivityIfAvailable(this);
        // Follow-system night mode makes isDarkMode track the device setting. applyWindowInsets
        // reads isDarkMode to choose the bar icon style.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        setContentView(LayoutIds2.mainLayout);
        // Insets are set up after setContentView so that the views they pad already exist.
        applyWindowInsets();

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        // The database is opened only to create missing tables and is closed at once.
        // prepareDatabase and refreshSchedules open their own connections to the same file.
        SQLiteDatabase db = openOrCreateDatabase("shortwave", MODE_PRIVATE, null);
        createTables(db);
        db.close();
        tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);
        if (tabLayout != null) {
            // paid is still false at this point, because it is read from preferences only further
            // down. This first tab list therefore never has SDR, and updateTitle rebuilds the tabs
            // once paid is known.
            setupTabs();
        }
        // Purchase-flow results go to purchaseListener. The client is kept in billingClient for
        // the queries, the acknowledgement and purchaseUpgrade.
        billingClient = BillingClient.newBuilder(this)
                    .setListener(purchaseListener)
                .enablePendingPurchases()
                    .build();
        // startConnection is asynchronous, so the cache stays empty until setup reports OK and the
        // product query answers. A later disconnect does nothing here, so the cache keeps its last
        // contents.
        billingClient.startConnection(new BillingClientStateListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Product and purchase queries run only after the billing setup reports OK.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        preferences = getApplicationContext().getSharedPreferences("swprefs", Context.MODE_PRIVATE);

        // The paid flag is read from preferences and defaults to false.
        paid =preferences.getBoolean("paid", false);
        updateTitle();
        PremiumAlertManager.getInstance(this).rescheduleIfEnabled();
        // The mode spinner is looked up without a null check, so the layout must contain it.
        // togglePlayback also reads its position on each press.
        Spinner modespinner = (Spinner) findViewById(ViewIds.mode_spinner);
        stationSpinner = (Spinner) findViewById(ViewIds.stationSpinner);
        // stationSpinner must be assigned before this call; otherwise refreshStations returns
        // without building the list.
        refreshStations();

        // A Spinner also reports its initial selection after its first layout. modeCode is
        // therefore taken from the array at that point, before the user touches the spinner.
        modespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Set 'modesel' to trigger radio etc
                @SuppressLint({"NonConstantResourceId", "LocalSuppress", "SetJavaScriptEnabled"})
                int pos = ((Spinner) findViewById(ViewIds.mode_spinner)).getSelectedItemPosition();
                // modeCode is the string at the selected position of the array. It is spliced into
                // JavaScript as a selectedIndex, so the entries must be numeric.
                modeCode = String.valueOf(getResources().getStringArray(LayoutIds.modeCodes)[pos]);

                WebView wv = (WebView) findViewById(ViewIds.stream_player);
                wv.getSettings().setJavaScriptEnabled(true);
                if (receiverType == 0) {
                    // Setting selectedIndex from script does not fire the select's change event,
                    // so the page's onchange handler is called explicitly afterwards. With
                    // modeCode "2", index 2 is selected and its handler runs.
                    wv.evaluateJavascript("document.getElementById('modesel').selectedIndex="+modeCode+";document.getElementById('modesel').onchange();", null);
                } else {
                    // On other receivers, codes 3, 4, 1, 0, 2 and 5 each click their own mode column;
                    // any other code runs an empty script.
                    wv.evaluateJavascript(
                            modeCode.equals("3")?"document.getElementById('0-id-mode-col').onclick();" :
                                    modeCode.equals("4")?"document.getElementById('1-id-mode-col').onclick();" :
                                            modeCode.equals("1")?"document.getElementById('3-id-mode-col').onclick();" :
                                                    modeCode.equals("0")?"document.getElementById('4-id-mode-col').onclick();" :
                                                            modeCode.equals("2")?"document.getElementById('5-id-mode-col').onclick();" :
                                                                    modeCode.equals("5")?"document.getElementById('6-id-mode-col').onclick();" :
                                                                    "", null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        // Runs on every selection change, including those made by setSelection in refreshStations
        // and setStation. It reloads the receiver whether or not anything is playing and leaves
        // the playing flag unchanged.
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null url means there is no station at this position, and the click is ignored.
                int spinnerPosition = parent.getSelectedItemPosition();
                String url = receiverUrlAt(spinnerPosition);
                if (url == null) {
                    return;
                }
                currentUrl = url;
                updateModeFromUrl(url);
                WebView wv = (WebView) findViewById(ViewIds.stream_player);
                wv.getSettings().setJavaScriptEnabled(true);
                if (receiverType == 0) {
                    wv.loadUrl(currentUrl);
                    // Here the mode statement comes first and setfreq second, the reverse of
                    // togglePlayback's order. modeCode, not the mode spinner position, supplies
                    // the index.
                    String s1 = "document.getElementById('modesel').selectedIndex="+(modeCode)+";document.getElementById('modesel').onchange();";
                    // The frequency is concatenated into the call as is, so it must already be
                    // numeric text.
                    String s2 = "setfreq(" + frequency + ")";
                    // Both run once the new page has loaded, as when playing.
                    wv.setWebViewClient(new JsInjectingWebViewClient(main.this, s1, s2));
                } else {
                    String modeName = modeNameFor(modeCode);
                    String streamUrl = buildUrl(url, frequency, modeName);
                    playWebStream(wv, streamUrl);
                    // The built stream url is logged under the tag "SW10".
                    Log.i("SW10", streamUrl);
                }
                // Redraws the drop-down rows so getDropDownView moves the check mark to the new
                // selection.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Both buttons are looked up without null checks, so the layout must contain them.
        MaterialButton playPauseButton = (MaterialButton) findViewById(ViewIds.playPauseButton);
        // Both buttons act on playPauseButton, so stopping also updates the play/pause button.
        playPauseButton.setOnClickListener(v -> togglePlayback(playPauseButton, v));

        MaterialButton buttonStop = (MaterialButton) findViewById(ViewIds.stopButton);
        buttonStop.setOnClickListener(v -> stopPlayback(playPauseButton, v));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ColorIds.mainMenu, menu);
        // Reset visibility is applied when the menu is built, and again on each prepare, so it
        // follows the paid flag after invalidateOptionsMenu.
        updateMenuVisibility(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.premiumItem) {
            // Only the premium item is handled here. Every other id goes to the superclass.
            startActivity(new Intent(this, PremiumDashboardActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuVisibility(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so on the first launch the station list is built twice
        // in a row.
        super.onResume();
        // Reloading on resume makes enable flags changed since creation take effect.
        refreshStations();
    }

    /**
     * Spinner adapter that marks the currently selected station as checked in the drop-down.
     */
    private class SpinnerAdapter extends ArrayAdapter {
        /**
         * Starts from an empty list that updateItems clears and refills. Rows use the platform's
         * simple spinner item, and the drop-down uses the layout from LayoutIds2.
         */
        SpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, new ArrayList());
            setDropDownViewResource(LayoutIds2.spinnerDropdownItem);
        }

        /**
         * A null or empty list leaves the adapter empty, and the change is still broadcast.
         */
        void updateItems(List items) {
            clear();
            if (items != null && !items.isEmpty()) {
                addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The superclass may reuse convertView. The checked state is therefore set on every
            // call, because a recycled row would otherwise keep the check from its previous
            // position.
            View view = super.getDropDownView(position, convertView, parent);
            CheckedTextView checkedView = null;
            if (view instanceof CheckedTextView) {
                checkedView = (CheckedTextView) view;
            } else {
                // Some row layouts wrap the text in a container, so the check view is looked up by
                // android.R.id.text1.
                View child = view.findViewById(android.R.id.text1);
                if (child instanceof CheckedTextView) {
                    checkedView = (CheckedTextView) child;
                }
            }
            if (checkedView != null) {
                // Only the row matching the spinner's current selection is checked. With no
                // spinner yet, no row is checked.
                boolean selected = stationSpinner != null && position == stationSpinner.getSelectedItemPosition();
                checkedView.setChecked(selected);
            }
            return view;
        }
    }

    /**
     * Called by the billing library after acknowledgePurchase. On response code 0, markPremium
     * persists the flag and posts the UI update. The restart happens only on a first unlock, so a
     * repeated acknowledgement while already paid does not relaunch the app.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                // paid is read before markPremium sets it, which is how a first unlock is told
                // apart from a repeated one.
                boolean wasPaid = paid;
                markPremium();
                if (!wasPaid) {
                    // restartApp is posted after the onPremiumUnlocked call that markPremium
                    // posted, so both run on the UI thread in that order before the process exits.
                    runOnUiThread(() -> restartApp());
                }
            } else {

                Log.w("BILLING", "Failed to acknowledge purchase: " + billingResult.getDebugMessage());

            }
        }

    };

    // Builds twelve schedule codes, stepping back from the given one and alternating the b/a letter.
    private static List buildCandidates(String original) {
        // Example: "b25" gives b25, a25, b24, a24, b23, a23 and so on down to a20. "a25" gives
        // a25, b24, a24, b23 and so on, because the year steps back each time the letter turns
        // from a to b.
        List result = new ArrayList<>();
        // Null or empty input gives an empty list, which fetchSchedule treats as nothing to try
        // and answers with null.
        if (original == null || original.length() == 0) return result;
        // A single character holds no number, so it is returned alone and lower-cased, and only
        // one request is made.
        if (original.length() < 2) {
            result.add(original.toLowerCase(Locale.US));
            return result;
        }

        String numberPart = original.substring(1);
        // digits fixes the width of every candidate, and base is 10 to that power. "b25" gives
        // width 2 and base 100, so the years wrap within two digits.
        int digits = Math.max(1, numberPart.length());

        int base = 1;
        for (int i = 0; i < digits; i++) {
            base = base * 10;
        }

        int value;
        try {
            // A tail that is not a number, such as "bxy", yields only "bxy" lower-cased.
            value = Integer.parseInt(numberPart);
        } catch (NumberFormatException ex) {
            result.add(original.toLowerCase(Locale.US));
            return result;
        }

        char starting = Character.toLowerCase(original.charAt(0));
        // Any other first letter is treated as "a", so "c25" starts at "a25".
        if (starting != 'a' && starting != 'b') {
            starting = 'a';
        }

        char letter = starting;
        int current = value;

        for (int h = 0; h < 12; h++) {
            // The double modulo keeps a negative value in range, and current wraps as well. "b00"
            // therefore gives b00, a00, then b99.
            int normalized = ((current % base) + base) % base;
            String digitsString = String.format(Locale.US, "%0" + digits + "d", normalized);
            result.add(letter + digitsString);
            if (letter == 'b') {
                letter = 'a';
            } else {
                letter = 'b';
                current = current - 1;
                current = (current + base) % base;
            }
        }

        return result;
    }

    /**
     * Closing the content stream of a rejected response, before the next candidate is requested,
     * frees the connection held by the shared client. A stream already read or closed is only
     * logged.
     */
    private static void closeEntity(HttpEntity entity) {
        if (entity == null) return;
        try {
            InputStream stream = entity.getContent();
            if (stream != null) {
                stream.close();
            }
        } catch (IllegalStateException ignored) {
            Log.w("SW7", "Entity content already consumed", ignored);
        } catch (IOException ioe) {
            Log.w("SW7", "Unable to close response entity stream", ioe);
        }
    }

    /**
     * Pairs a schedule response with the body string that is taken as the schedule version.
     */
    private static class ResponseHolder {
        final HttpResponse response;
        final String body;

        ResponseHolder(HttpResponse response, String body) {
            this.response = response;
            this.body = body;
        }
    }

    public static String buildUrl(String base, String frequency, String mode) {
        if (TextUtils.isEmpty(base)) {
            return base;
        }
        StringBuilder url = new StringBuilder(base);
        if (!base.contains("?")) {
            url.append('?');
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            url.append('&');
        }
        url.append("f=");
        if (!TextUtils.isEmpty(frequency)) {
            url.append(frequency);
        }
        if (!TextUtils.isEmpty(mode)) {
            url.append(mode);
        }
        url.append("&u=ShortwaveApp");
        return url.toString();
    }

    private String formatLabel(StationRecord record) {
        if (record == null) {
            return "";
        }
        String name = record.getName();
        String site = record.getLocation();
        if (!TextUtils.isEmpty(site)) {
            return name + " (" + site + ")";
        }
        return name;
    }

    private void removeTabFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (index) {
            case 0:
                transaction.remove(homeFragment);
                break;
            case 1:
                transaction.remove(scanFragment);
                break;
            case 2:
                transaction.remove(stationFragment);
                break;
            case 3:
                transaction.remove(secondTabFragment);
                break;
            case 4:
                if (paid)
                    transaction.remove(scheduleFragment);
                else
                    transaction.remove(topButtonsFragment);
                break;
            case 5:
                if (paid)
                    transaction.remove(favouritesFragment);
                else
                    transaction.remove(bottomButtonsFragment);
                break;
            case 6:
                transaction.remove(logsFragment);
                break;
            case 7:
                if (paid)
                    transaction.remove(stationListFragment);
                break;
        }
        transaction.commit();
    }

    // Tries each schedule code in turn; the first I/O failure stops the search and is rethrown.
    private static ResponseHolder fetchSchedule(HttpClient client, HttpContext context, List weekDates) throws IOException {
        // Requests a schedule CSV named after each candidate in turn. The first response with a
        // status from 200 to 299 is returned open, together with the candidate that found it.
        // Other responses are closed before the next request. Running out of candidates gives
        // null.
        try {
            if (weekDates == null || weekDates.isEmpty()) return null;
            IOException failure = null;
            for (Object item : weekDates) {
                String date = (String) item;
                HttpGet request = new HttpGet("http://eibispace.de/dx/sked-" + date + ".csv");
                try {
                    HttpResponse response = client.execute(request, context);
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 200 && status < 300) {
                        // The response is returned unread. The caller owns its entity and reads
                        // it. refreshSchedules takes the candidate string as the schedule version.
                        return new ResponseHolder(response, date);
                    }
                    closeEntity(response.getEntity());
                } catch (IOException ioe) {
                    failure = ioe;
                    break;
                }
            }
            if (failure != null) {
                throw failure;
            }
            return null;
        } catch (Throwable undeclared) {
            // Any other throwable, checked or not, passes through rethrow$ unchanged instead of
            // being wrapped.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Rethrows the throwable unchanged, checked or not, as @SneakyThrows does for refreshSchedules.
     */
    @SneakyThrows
    private static RuntimeException rethrow$(Throwable throwable) {
        throw throwable;
    }

    /**
     * Fills languages, targets and transmitters from the data bundled with the app (res/raw, one
     * ";"-separated row per line). The schedule import looks its codes up in these tables.
     */
    static void prepareDatabase(Context context) throws IOException {
        // All three tables load in one transaction. A failure in any of them rolls back every
        // insert, and the database is closed either way.
        SQLiteDatabase db = context.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        db.beginTransaction();
        try {
            // Each file's fields fill the listed columns in order. The INTEGER PRIMARY KEY id
            // column is left out, so SQLite assigns it.
            loadTable(context, db, R.raw.languages, "INSERT INTO languages (language, code) VALUES (?,?)");
            loadTable(context, db, R.raw.targets, "INSERT INTO targets (code, target, type, lat, long) VALUES (?,?,?,?,?)");
            loadTable(context, db, R.raw.transmitters, "INSERT INTO transmitters (code, transmitter, country, latitude, longitude) VALUES (?,?,?,?,?)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * One compiled insert is reused for every line. Fields are bound as text by position, starting
     * at 1, so the number of fields on a line must not exceed the number of placeholders in sql.
     */
    private static void loadTable(Context context, SQLiteDatabase db, int resource, String sql) throws IOException {
        SQLiteStatement insert = db.compileStatement(sql);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resource), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The limit of -1 keeps trailing empty fields, so "EN;" gives two fields, the
                // second one empty.
                String[] fields = line.split(";", -1);
                // clearBindings resets every placeholder first, so a line with fewer fields than
                // placeholders inserts NULL for the rest rather than the previous line's values.
                insert.clearBindings();
                for (int i = 0; i < fields.length; i++) {
                    insert.bindString(i + 1, fields[i].trim());
                }
                insert.executeInsert();
            }
        } finally {
            insert.close();
        }
    }

    /**
     * Creates the app's tables that do not exist yet; at start it runs before any tab is shown.
     */
    static void createTables(SQLiteDatabase db) {
        // With IF NOT EXISTS, every statement does nothing for a table that exists, so this can
        // run on every launch and before each schedule refresh. An existing table keeps its old
        // columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS stations (id LONG PRIMARY KEY, name VARCHAR, country VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, stationname VARCHAR, freq VARCHAR, transname VARCHAR, logdatetime DATETIME, language VARCHAR, country VARCHAR, rxloc VARCHAR, power VARCHAR,azi VARCHAR,lat VARCHAR,long VARCHAR,logtext VARCHAR,target VARCHAR, filename VARCHAR, sig VARCHAR, url VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS schedule (id LONG PRIMARY KEY, timestart VARCHAR, timeend VARCHAR, station INTEGER, target INTEGER, language INTEGER, fav BOOLEAN)");

        db.execSQL("CREATE TABLE IF NOT EXISTS frequencyschedule (id INTEGER PRIMARY KEY, frequency VARCHAR, schedule VARCHAR, transmitter INTEGER, azi VARCHAR, power VARCHAR, fav STRING)");

        db.execSQL("CREATE TABLE IF NOT EXISTS targets (id INTEGER PRIMARY KEY, code VARCHAR, target  VARCHAR, type LONG, lat VARCHAR, long VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS transmitters (id INTEGER PRIMARY KEY, transmitter VARCHAR, code VARCHAR, country VARCHAR, latitude VARCHAR, longitude VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS languages (id INTEGER PRIMARY KEY, language VARCHAR, code VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sdr (id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, kiwiid VARCHAR, cont int, name VARCHAR, loc VARCHAR, url VARCHAR)");
        // Adds the url column to sdr tables created without it; the error when it already exists is ignored.
        try { db.execSQL("ALTER TABLE sdr ADD COLUMN url VARCHAR"); } catch (Exception ignore) { }
    }

    /**
     * Rebuilds the schedule, station and receiver tables from downloads. Progress goes 0-20 while
     * the CSV is read, 20-90 while entries are matched and 90-100 while receivers are inserted. It
     * throws IOException when no schedule CSV can be fetched.
     */
    @SneakyThrows
    public static void refreshSchedules(UpdateFragment.UpdateTask.ProgressPublisher onProgressUpdate, Context context) {
        System.gc();
        // count1 numbers the schedule rows from 0 and also seeds realcount, so both start at zero.
        Integer count1 = 0;
        SharedPreferences prefs = context.getSharedPreferences("swprefs",MODE_PRIVATE);
        // favset holds favourite keys in the form built near the end of the matching loop. A hit
        // stores "true" in the fav column of frequencyschedule.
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
                    InputStream in = context.getResources().openRawResource(StringIds.offlineMap);
                    FileOutputStream out = null;
                    boolean isErr = false;
                    try {

                        // If the file cannot be opened, the input stream is closed here and isErr
                        // skips the copy below.
                        out = new FileOutputStream(f);
                    } catch (FileNotFoundException e) {
                        isErr = true;
                        e.printStackTrace();
                        try { in.close(); } catch (IOException e2) { e2.printStackTrace(); }
                    }
                    byte[] buff = new byte[1024];
                    int read = 0;

                    if (!isErr) {
                        try {

                            // Copies in chunks of up to 1024 bytes until read returns 0 or -1.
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

        HttpResponse response = null;
        BufferedReader r = null;
        // One client and one context serve every request in this method, from the schedule
        // candidates to the receiver list.
        HttpClient client = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        String VersionCode="",schedule_version="";
        // Pattern "y" gives the full year of the current date, such as 2025, and "M" gives the
        // month number without padding. Both are parsed into Integers.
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
        // Candidates start from the season code and step back, so "b24" tries b24, a24, b23 and
        // onward, twelve in all.
        List scheduleCandidates = buildCandidates(version15);

        ResponseHolder csvResponse = null;
        try {
            // A failure to reach the schedule host is logged and leaves csvResponse null, which
            // leads to the fallback request below.
            csvResponse = fetchSchedule(client, httpContext, scheduleCandidates);
        } catch (java.io.IOException e) {
            Log.e("SW7", "Unable to download schedule from eibispace", e);
        }

        if (csvResponse != null) {

            response = csvResponse.response;
            // schedule_version becomes the candidate that answered, which may be older than the
            // computed season.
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
                // int_compare marks that the schedule came from the fallback. It makes the second
                // fetch below skip the schedule host.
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
                    // Lines are joined with no separator. Only the not-found check below reads
                    // this text.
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
                // bandPrefix is static, so the "a" set here stays for later refreshes in the same
                // process.
                bandPrefix ="a";
                if(VersionCode.equals("b")) {
                    VersionCode ="a";
                }
                else if(VersionCode.equals("a")) {
                    VersionCode ="b";
                }
                schedule_version = VersionCode+String.valueOf(y-1).substring(2);
            }








        // The timetable comes from a fixed host. A protocol error gives up, while any other I/O
        // error retries once from a second host.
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
            // Without a timetable response the update goes on without azimuths and powers.
            if (response != null) readAoki = new BufferedReader(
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
            // Lines are read until the end of the stream. With readAoki null the loop never runs,
            // and logs stays empty.
            while (readAoki != null && (inputAoki = readAoki.readLine()) != null) {
                Integer c=0;
                String targetCode="";
                // Fixed-width line. Only lines longer than 120 characters, whose fifth character is
                // numeric and with text in columns 88-92 are used.
                if(inputAoki.length()>120&&isNumeric(inputAoki.substring(4, 5))&&inputAoki.substring(88, 92).trim().length()>0) {
                    // The replacements run in order on text already replaced and upper-cased, so
                    // "CNR 2" is replaced before "CNR".
                    String stationName=inputAoki.substring(6, 38).trim().toUpperCase().replace("CHINA RADIO INTER.","CHINA RADIO INT.").replace("R.ROMANIA INT.","RADIO ROMANIA INT.").replace("VO ISLAMIC REP.IRAN","IRIB VOICE OF I.R.IRAN").replace("RFE/R.LIBERTY","RADIO LIBERTY").replace("RADIO SLOVAKIA INTERNATIONAL","RADIO SLOVAKIA INT.").replace("ALL INDIA RADIO","ALL INDIA RADIO GOS").replace("VATICAN RADIO","RADIO VATICANA").replace("CVC INTERNATIONAL","CVC VOICE ASIA").replace("BIBLE VOICE BCN","BIBLE VOICE").replace("WHRI CYPRESS","WORLD HARVEST RADIO").replace("(DRM)"," DIGITAL").replace("PCJ RADIO INTERNATIONAL","PCJ RADIO").replace("WRMI PCJ RADIO","PCJ RADIO").replace("CNR 2","CHINA BUSINESS R.").replace("CNR","CHINA NATIONAL RADIO").replace("THE OVERCOMER MINISTRY","BROTHER STAIR").replace("VOICE OF GREECE","ERT 3 THESSALONIKI").replace("R.BANGLADESH BETAR","BANGLADESH BETAR").replace("TWR ASIA","TRANS WORLD RADIO").replace("TWR EUROPE","TRANS WORLD RADIO").replace("TWR AFRICA","TRANS WORLD RADIO").replace("R.SLOVAKIA INT.","RADIO SLOVAKIA INT.").replace("ADVENTIST WORLD R.","ADVENTIST WORLD RADIO").replace("TWR GUAM","TRANS WORLD RADIO");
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

                        // Example: frequency column "9650", time column "0100-0200" and one
                        // earlier entry under that key give c=1 and the key "965001001". The
                        // matching loop later rebuilds keys in the same way, from khz, timeStart
                        // and its own counter.
                        c++;
                    }


                    if(inputAoki.length()<115)
                        continue;
                    // The value is five fields joined by "_": azimuth (columns 77-81), power (81-85), target
                    // code, columns 107-111 and the station name. The split("_") calls below read
                    // them back by these positions.
                    logs.put(inputAoki.substring(0, 5).trim() + inputAoki.substring(38, 47).trim().split("-")[0]+String.valueOf(c), inputAoki.substring(77, 81).trim() +"_"+inputAoki.substring(81, 85).trim()+"_"+ targetCode + "_" + inputAoki.substring(107, 111).trim() + "_" + stationName.trim());
                    // The logged text puts power before azimuth, the reverse of the order in the
                    // stored value.
                    Log.i("SW2019",inputAoki.substring(0, 5).trim() + inputAoki.substring(38, 47).trim().split("-")[0]+String.valueOf(c) +inputAoki.substring(81, 85).trim() +"_"+inputAoki.substring(77, 81).trim()+"_"+ targetCode + "_" + inputAoki.substring(107, 111).trim() + "_" + stationName.trim() );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (readAoki != null) readAoki.close();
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
                // The candidates now start from schedule_version, which the not-found check may
                // have moved back by a season.
                csvResponse = fetchSchedule(client, httpContext, buildCandidates(schedule_version));
                if (csvResponse != null) {
                    response = csvResponse.response;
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

                // This request runs when the second fetch found nothing, or was skipped because
                // the first attempt had already used the fallback.
                response = client.execute(httpGet, httpContext);

            } catch (IOException e) {
                Log.e("SW7", "Unable to download schedule from mirror", e);
            }
        }

        if (response == null) {
            throw new IOException("Unable to download schedule CSV");
        }

        SQLiteDatabase db =null;
        try {
            // Errors while creating tables are logged and the method carries on.
            db = context.openOrCreateDatabase("shortwave", context.MODE_PRIVATE, null);
            // transmitters is rebuilt on every run, so changes to its columns take effect. The
            // other tables keep the columns they were first created with.
            db.execSQL("DROP TABLE IF EXISTS transmitters;");
            createTables(db);

        }

        catch (Exception e) {
            Log.e("Error", "Error", e);
        }
        finally {
            if (db != null)
                db.close();
        }

        // A fresh connection is opened after the table-creation connection closed.
        // prepareDatabase, called below, opens and closes a third connection to the same file.
        db = context.openOrCreateDatabase("shortwave", context.MODE_PRIVATE, null);
        // All tables are emptied once the schedule has been downloaded (a failed download keeps
        // them), and before prepareDatabase. The language and transmitter lookups below read what
        // is in those tables after this point.
        db.execSQL("DELETE FROM frequencyschedule;");
        db.execSQL("DELETE FROM schedule;");
        db.execSQL("DELETE FROM languages;");
        db.execSQL("DELETE FROM stations;");
        db.execSQL("DELETE FROM targets;");
        db.execSQL("DELETE FROM transmitters");
        db.execSQL("DELETE FROM sdr");
        // The bundled lookup tables are refilled right after being emptied and before any schedule
        // row is read, so the language and transmitter queries below find them.
        prepareDatabase(context);

        BufferedReader readfile = null;
        try {
            // The entity of the second schedule response is read here. If it cannot be opened,
            // readfile stays null.
            readfile = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(),"ISO-8859-1"), 8*1024);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        // The year of the season installed: "b26" gives 2026.
        Integer seasonYear = 2000 + Integer.valueOf(schedule_version.substring(1));
        CSVReader data = null;
        String[] rows = null;
        // evens holds one filtered CSV entry. odds holds one frequencyschedule row, built in the
        // second pass.
        ArrayList evens = new ArrayList(),  odds = new ArrayList();
        ArrayList<ArrayList> mainstations=new ArrayList<ArrayList>();
        Integer realcount = count1;
        try {
            // opencsv splits each record on ";" and honours quoted fields, so a quoted field may
            // contain ";".
            data = new CSVReaderBuilder(readfile).withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build();
            Integer percent = 0, oldpercent=0;

            while (true) {
                rows = data.readNext();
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
                // rows[1] holds the time range as "start-end", which is split on "-" below. For
                // example, "0100-0200" gives start "0100" and end "0200".
                String temp = rows[1];
                Boolean wasAdded=true;

                if(rows[10]!=null) {
                    if (rows[10].length() > 3) {
                        String _date = "";

                        _date = rows[10].replaceAll("[^\\d]", "");
                        // rows[10] keeps only its digits as DDMM, and the season's year is
                        // appended. An "a" season lies in its own year; a "b" season runs from
                        // November to March, so a month from 06 on gets its year and an earlier
                        // one the next: for "b26" "1511" becomes "15112026" and "2803" "28032027".
                        if (VersionCode.equals("a")) {
                            _date = _date + seasonYear;
                        } else if (Integer.valueOf(_date.substring(2, 4)) >= 6) {
                            _date = _date + seasonYear;
                        } else {
                            _date = _date + String.valueOf(seasonYear + 1);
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
                    // Example: "0100-0200" gives start "0100" and end "0200". The four-character
                    // check above has already dropped starts such as "100".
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
                    // Looks up the language id for rows[5]. When several rows match, the last one
                    // wins, and with no match null is stored.
                    Cursor countrylite = db.rawQuery("SELECT id FROM languages WHERE language = ?", new String[]{rows[5]});

                    String c0x = null;
                    if (countrylite.getCount() > 0)
                        while (countrylite.moveToNext()) {
                            c0x = countrylite.getString(0);
                        }
                    countrylite.close();
                    evens.add(c0x);

                    mainstations.add(evens);


                }

                // realcount counts every row read after the header, whether kept or dropped. It
                // sizes tmp below.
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
        // Second pass over the kept entries. It merges stations, merges schedule rows, and builds
        // one frequencyschedule row per entry, matching each entry against the timetable map for
        // azimuth and power. Progress runs from 20 to 90 in this loop.
        for(int fetch_stations=0;fetch_stations<mainstations.size();fetch_stations++)
        {

            ArrayList el = mainstations.get(fetch_stations);

            // stationName is entry position 3, which is rows[4] without quotes. itu is position 2,
            // rows[3], and is used for the country lookup and for the timetable match on field 3.
            String stationName= el.get(3).toString();
            String itu= el.get(2).toString();
            String timeStart= el.get(0).toString();
            String timeEnd=el.get(1).toString();
            String target= el.get(4).toString();
            String language=el.get(7).toString();
            String khz=el.get(5).toString();
            // id starts as this entry's index. It is replaced by the existing station's id when
            // the name is already known.
            String id=String.valueOf(fetch_stations);

            String transmitterCode = el.get(6).toString();

            // Progress 20-90 is taken from rows[0]: 15000 gives 15000/30000*70+20 = 55. It is
            // published only when it rises.
            Double percent = 0.0;

    try {
        percent = Double.valueOf(khz.replace(",", "."))/30000*70+20;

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
                // Names are compared exactly, case included, so differently cased spellings become
                // separate stations.
                if (stationName.compareTo(el.get(1).toString()) == 0) { r_done = true;  id=el.get(0).toString(); break;
                }
            }

            if(r_done==false){
                // The last matching transmitters row wins. With no match the raw code is kept.
                Cursor countrylite = db.rawQuery("SELECT country FROM transmitters WHERE code = ?", new String[]{itu});

                String c0x = itu;
                if (countrylite.getCount() > 0)
                    while (countrylite.moveToNext()) {
                        c0x = countrylite.getString(0);
                    }
                countrylite.close();
                el = new ArrayList();
                el.add(id);
                el.add(stationName);

                el.add(c0x);
                stations.add(el);
            }


            boolean flag = false;
            Integer scheduleId = count1;
            // A schedule row is reused when station id, start, end, rows[6] and rows[5] all match.
            // New rows take ids 0, 1, 2 and so on from count1.
            for(int fetch_targets=0;fetch_targets<targets.size();fetch_targets++) {
                el = targets.get(fetch_targets);
                if(id.compareTo(el.get(1).toString())==0&&timeStart.compareTo(el.get(2).toString())==0&&timeEnd.compareTo(el.get(3).toString())==0&&target.compareTo(el.get(4).toString())==0&&language.compareTo(el.get(5).toString())==0) {flag=true;scheduleId=Integer.valueOf(el.get(0).toString()); break;
                }
            }

            if(flag==false) {
                el = new ArrayList();
                el.add(String.valueOf(count1));
                el.add(id);
                el.add(timeStart);
                el.add(timeEnd);
                el.add(target);

                el.add(language);
                targets.add(el);
                scheduleId = count1;
                count1++;
            }



            // Looks up the transmitter id and name by the code in position 6, trimmed. c0x, the
            // id, is stored in the transmitter column of frequencyschedule.
            Cursor countrylite = db.rawQuery("SELECT id,transmitter FROM transmitters WHERE code = ?", new String[]{transmitterCode.trim()});

            String c0x = null;
            String c0b = "";
            String c0bT = "";
            if (countrylite.getCount() > 0)
                while (countrylite.moveToNext()) {
                    // c0b and c0bT are the first two characters and the first character of the
                    // transmitter name. They are compared with the target-code field of each
                    // timetable entry below.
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
            if(stationName.trim().toUpperCase().contains("RADIO EXTERIOR ESP")) {stationName="R.EXTERIOR DE ESPANA";}





            // Keys are read from suffix 0 upward and stop at the first gap, which is why keys are
            // stored with contiguous suffixes. There is no break, so when several entries match,
            // _freq and _target come from the last one.
            for(int readlog=0;logs.get(khz.trim()+ timeStart + String.valueOf(readlog))!=null;readlog++) {


                String log = logs.get(khz.trim()+ timeStart + String.valueOf(readlog));
                Log.i("SW3",stationName.trim().toUpperCase()+khz.trim()+ timeStart);
                Log.i("SW4","log"+khz.trim()+" "+timeStart);


                if(log != null & log!="") {
                    Log.i("SW3","NEW"+log);
                    // bi is the station name, xb the target code and kb the value from columns
                    // 107-111, read from fields 4, 2 and 3 of the stored value. "45_250_EU_X_RADIO
                    // Y" gives azimuth 45 and power 250 when it matches.
                    String bi=log.split("_")[4],xb=log.split("_")[2],kb=log.split("_")[3];
                    // Checks run in order and the first that matches is used: name plus first
                    // target-code character, then two-character transmitter prefix plus country,
                    // then name alone, then name with "RADIO " shortened to "R.", then prefix
                    // alone. xb always has two characters, either "99" or a two-character column.
                    if(stationName.trim().toUpperCase().equals(bi)&&c0bT.equals(xb.substring(0,1))
                    ) {
                        _freq=log.split("_")[0];_target=log.split("_")[1];
                    }
                    else {
                        if(c0b.equals(xb.substring(0,2)) &&itu.equals(kb)) {
                            _freq=log.split("_")[0];_target=log.split("_")[1];
                        } else {

                            if (stationName.trim().toUpperCase().equals(bi)) {
                                _freq=log.split("_")[0];_target=log.split("_")[1];
                            } else {
                                if ((stationName.trim().toUpperCase().replace("RADIO ", "R.")).equals(bi)) {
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



            // One row per kept entry: frequency, schedule id, transmitter id, azimuth, power and
            // the favourite flag, in the column order of the insert below. Azimuth and power stay
            // "" when no timetable entry matched.
            odds = new ArrayList();
            odds.add(khz);
            odds.add(String.valueOf(scheduleId));
            odds.add(c0x);
            odds.add(_freq);
            odds.add(_target);

            // Favourite key: the values joined, lowercased, with everything but letters, digits
            // and dots removed. "R Test", "E", "0100" and "9650" give "rteste01009650".
            if(set1.contains((stationName+language+ timeStart + khz ).toLowerCase().replaceAll("[^A-Za-z0-9.]", ""))) {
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
                // Station ids are the mainstations indexes kept as text, so they are parsed back
                // into longs for binding.
                insertStudent = db.compileStatement("INSERT INTO stations (id, name, country)  VALUES (?,?,?)");
                for (int statn = 0; statn < stations.size(); statn++) {
                    ArrayList el = stations.get(statn);
                    insertStudent.bindLong(1, Long.valueOf(String.valueOf(el.get(0))));
                    insertStudent.bindString(2, String.valueOf(el.get(1)));
                    insertStudent.bindString(3, String.valueOf(el.get(2)));
                    insertStudent.executeInsert();

                }
                insertStudent.close();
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
                    ArrayList el = targets.get(statn2);
                    insertStudent.bindLong(1, Long.valueOf(String.valueOf(el.get(0))));
                    insertStudent.bindString(2, String.valueOf(el.get(2)));
                    insertStudent.bindString(3, String.valueOf(el.get(3)));
                    // The binding order differs from the entry order: entry position 1, the
                    // station id, goes to the station column, and position 0 goes to id.
                    insertStudent.bindString(4, String.valueOf(el.get(1)));
                    insertStudent.bindString(5, String.valueOf(el.get(4)));
                    insertStudent.bindString(6, String.valueOf(el.get(5)));
                    insertStudent.executeInsert();

                }
                insertStudent.close();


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
                    // Position 5 is the "true" or "false" text from the favourite check, stored in
                    // the fav column.
                    insertStudent.bindString(6, String.valueOf(el.get(5)));
                    insertStudent.executeInsert();

                }
                insertStudent.close();


                db.setTransactionSuccessful();
                flag = false;
            } finally {


                db.endTransaction();


            }
        }


        // The receiver list is fetched last. If the request fails, is stays null, the read below
        // fails and is logged, and the receiver step is skipped.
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
                // Lines are joined with "\n", so StationStore.parse sees one record per line, as
                // in the download.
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

            // The parsed records are saved for refreshStations, which reads them back through
            // loadRecords. The same records fill the sdr table.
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
                            insertStation.bindString(1, rec.getId());
                            insertStation.bindString(2, rec.getName());
                            insertStation.bindString(3,
                                    rec.getLocation() != null ? rec.getLocation() : "");
                            // A null record is skipped and does not advance the progress value.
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
        // commit writes synchronously, so the version is stored before the method returns to the
        // update task.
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
