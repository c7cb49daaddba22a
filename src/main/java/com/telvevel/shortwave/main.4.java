package com.telvevel.shortwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import app.list.ColorIds;
import app.list.LayoutIds;
import app.list.LayoutIds2;
import app.list.LogFragment;
import app.list.PremiumAlertManager;
import app.list.ScheduleFragment;
import app.list.SecondTabFragment;
import app.list.StationFragment;
import app.list.StationRecord;
import app.list.StationStore;
import app.list.TopButtonsFragment;
import app.list.ViewIds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpResponse;

@SuppressLint("NewApi")
public class main extends AppCompatActivity implements TabLayout.c_2 {
    /**
     * These fragments are static, so they are created once when the class loads and are shared by
     * every instance of this activity, including one recreated after a configuration change.
     */
    static Fragment firstTabFragment = new StationFragment();
    static Fragment secondTabFragment = new SecondTabFragment();
    static Fragment thirdTabFragment = new LogsFragment();
    static Fragment fourthTabFragment = new ScheduleFragment();
    static Fragment fifthTabFragment = new TopButtonsFragment();

    static Fragment premiumMapFragment = new LogFragment();
    /**
     * Playback state is static as well and outlives any single activity instance.
     */
    static String frequency = "";
    static Boolean playing = false;
    static int currentTab = 0;
    static String modeCode = "3";
    static String currentUrl = "http://websdr.ewi.utwente.nl:8901/m.html";
    private TabLayout tabLayout;
    private Spinner frequencySpinner;
    private SpinnerAdapter adapter;
    private SharedPreferences preferences;
    private BillingClient billingClient;
    private final List frequencies = new ArrayList<>();
    private final Map cache = new HashMap<>();
    private boolean paid = false;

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
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * An empty or null url is ignored, and no state changes.
     */
    public void setStation(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        currentUrl = url;
        updateModeFromUrl(url);
        if (frequencySpinner != null) {
            // indexOf returns -1 for a url that is not in the current list; in that case the
            // spinner keeps its selection.
            int position = frequencies.indexOf(url);
            // The selection is only changed when it differs, so the spinner's own listener is not
            // triggered again for the same station.
            if (position >= 0 && frequencySpinner.getSelectedItemPosition() != position) {
                frequencySpinner.setSelection(position);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        WebView wv = (WebView) findViewById(ViewIds.webView);
        if (wv == null) {
            return;
        }
        wv.getSettings().setJavaScriptEnabled(true);
        View playback = findViewById(ViewIds.playbackLayout);
        if (playback != null) {
            playback.setVisibility(View.VISIBLE);
        }
        MaterialButton pauseButton = (MaterialButton) findViewById(ViewIds.playPauseButton);
        if (pauseButton != null) {
            pauseButton.setIconResource(android.R.drawable.ic_media_pause);
        }
        TextView nowPlaying = (TextView) findViewById(ViewIds.nowPlayingText);
        if (nowPlaying != null) {
            // The label shows the frequency when one is known; otherwise it shows the raw url.
            if (!TextUtils.isEmpty(frequency)) {
                nowPlaying.setText("Now: " + frequency + "khz");
            } else {
                nowPlaying.setText(url);
            }
        }
        // Tab 0 loads the station page directly. Other tabs build a stream url from the frequency
        // and the mode name.
        if (currentTab == 0) {
            wv.loadUrl(url);
        } else {
            String mode = modeNameFor(modeCode);
            String streamUrl = buildUrl(url, frequency, mode);
            playWebStream(wv, streamUrl);
        }
        playing = true;
    }
    /**
     * Rebuilds the spinner from stored stations. The labels shown and the frequencies list stay
     * parallel, so spinner position i plays frequencies.get(i).
     */
    public void refreshStations() {
        if (frequencySpinner == null) {
            return;
        }
        if (preferences == null) {
            // This is the same preferences file that onCreate opens, so the enable flags are
            // shared.
            preferences = getApplicationContext().getSharedPreferences("swprefs", 0);
        }
        List<String> labels = new ArrayList<>();
        List<String> freqs = new ArrayList<>();
        List<StationRecord> records = StationStore.loadStations(this, preferences);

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
                String key = StationStore.preferenceKey(url);
                // Only default stations, or the one listed id, are enabled on first sight; all
                // other stored stations start disabled.
                boolean premium = StationStore.isDefaultId(record.getId())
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
                boolean enabled = preferences.getBoolean(key, defaultEnabled);
                if (enabled) {
                    labels.add(formatLabel(record));
                    freqs.add(url);
                }
            }
        } else {
            // With no stored stations, the list falls back to two resource arrays, and every entry
            // defaults to enabled.
            String[] stationNames = getResources().getStringArray(LayoutIds.layoutFirst);
            String[] stationFreqs = getResources().getStringArray(LayoutIds.layoutSecond);
            // Extra entries in the longer array are dropped. For example, 10 names and 8 urls give
            // 8 stations.
            int count = Math.min(stationNames.length, stationFreqs.length);
            for (int i = 0; i < count; i++) {
                String url = stationFreqs[i];
                String key = StationStore.preferenceKey(url);
                if (!preferences.contains(key)) {
                    if (editor == null) {
                        editor = preferences.edit();
                    }
                    editor.putBoolean(key, true);
                }
                boolean enabled = preferences.getBoolean(key, true);
                if (enabled) {
                    labels.add(stationNames[i]);
                    freqs.add(url);
                }
            }
        }
        if (editor != null) {
            editor.apply();
        }
        frequencies.clear();
        frequencies.addAll(freqs);
        if (adapter == null) {
            adapter = new SpinnerAdapter(this);
            frequencySpinner.setAdapter(adapter);
        }
        adapter.updateItems(labels);
        // With no enabled station, the spinner is disabled and the tab index is reset to 0.
        if (freqs.isEmpty()) {
            frequencySpinner.setEnabled(false);
            currentTab = 0;
            return;
        }
        frequencySpinner.setEnabled(true);
        // If the current url is no longer listed, the first station is chosen instead and the mode
        // is derived again from its url.
        int index = freqs.indexOf(currentUrl);
        if (index < 0) {
            index = 0;
            currentUrl = freqs.get(0);
            updateModeFromUrl(currentUrl);
        }
        frequencySpinner.setSelection(index);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void l(TabLayout.e_2 tab) {
        showTab(tab.g());
    }

    @Override
    public void p(TabLayout.e_2 tab) {
        showFragment(tab.g());
    }

    @Override
    public void q(TabLayout.e_2 tab) {
        showFragment(tab.g());
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call must stay before super.onCreate.
        n2.j_2.a(this);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        setContentView(LayoutIds2.mainLayout);
        // Insets are set up after setContentView so that the views they pad already exist.
        setupWindowInsets();

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);
        if (tabLayout != null) {
            setupTabs();
        }
        billingClient = BillingClient.newBuilder(this)
                    .setListener(purchaseListener)
                .enablePendingPurchases()
                    .build();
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
        preferences = getApplicationContext().getSharedPreferences("swprefs", 0);

        // The paid flag is read from preferences and defaults to false.
        paid =preferences.getBoolean("paid", false);
        updateTitle();
        PremiumAlertManager.getInstance(this).start();
        Spinner modespinner = (Spinner) findViewById(ViewIds.modeSpinner);
        frequencySpinner = (Spinner) findViewById(ViewIds.stationSpinner);
        // frequencySpinner must be assigned before this call; otherwise refreshStations returns
        // without building the list.
        refreshStations();

        modespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Set 'modesel' to trigger radio etc
                @SuppressLint({"NonConstantResourceId", "LocalSuppress", "SetJavaScriptEnabled"})
                int pos = ((Spinner) findViewById(ViewIds.modeSpinner)).getSelectedItemPosition();
                // modeCode is the string at the selected position of the array. It is spliced into
                // JavaScript as a selectedIndex, so the entries must be numeric.
                modeCode = String.valueOf(getResources().getStringArray(LayoutIds.layoutThird)[pos]);

                WebView wv = (WebView) findViewById(ViewIds.webView);
                wv.getSettings().setJavaScriptEnabled(true);
                if (currentTab == 0) {
                    wv.evaluateJavascript("document.getElementById('modesel').selectedIndex="+modeCode+";document.getElementById('modesel').onchange();", null);
                } else {
                    // On other tabs, codes 3, 4, 1, 0, 2 and 5 each click their own mode column;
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
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null url means there is no station at this position, and the click is ignored.
                int spinnerPosition = parent.getSelectedItemPosition();
                String url = frequencyAt(spinnerPosition);
                if (url == null) {
                    return;
                }
                currentUrl = url;
                updateModeFromUrl(url);
                WebView wv = (WebView) findViewById(ViewIds.webView);
                wv.getSettings().setJavaScriptEnabled(true);
                if (currentTab == 0) {
                    wv.loadUrl(currentUrl);
                    String s1 = "document.getElementById('modesel').selectedIndex="+(modeCode)+";document.getElementById('modesel').onchange();";
                    // The frequency is concatenated into the call as is, so it must already be
                    // numeric text.
                    String s2 = "setfreq(" + frequency + ")";
                    wv.evaluateJavascript(s1, null);
                    wv.evaluateJavascript(s2, null);
                } else {
                    String modeName = modeNameFor(modeCode);
                    String streamUrl = buildUrl(url, frequency, modeName);
                    playWebStream(wv, streamUrl);
                    // The built stream url is logged under the tag "SW10".
                    Log.i("SW10", streamUrl);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        MaterialButton buttonMiddle = (MaterialButton) findViewById(ViewIds.playPauseButton);
        // Both buttons act on buttonMiddle, so stopping also updates the play/pause button.
        buttonMiddle.setOnClickListener(v -> togglePlayback(buttonMiddle, v));

        MaterialButton buttonStop = (MaterialButton) findViewById(ViewIds.stopButton);
        buttonStop.setOnClickListener(v -> stopPlayback(buttonMiddle, v));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ColorIds.primaryColor, menu);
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
        super.onResume();
        // Reloading on resume makes enable flags changed since creation take effect.
        refreshStations();
    }

    /**
     * Holds a view's padding as read at construction time; later changes to the view are not
     * reflected.
     */
    static class PaddingSnapshot {
        final int paddingLeft;
        final int paddingTop;
        final int paddingRight;
        final int paddingBottom;

        PaddingSnapshot(View view) {
            this.paddingLeft = view.getPaddingLeft();
            this.paddingTop = view.getPaddingTop();
            this.paddingRight = view.getPaddingRight();
            this.paddingBottom = view.getPaddingBottom();
        }
    }

    private static class ResponseHolder {
        final HttpResponse response;
        final String body;

        ResponseHolder(HttpResponse response, String body) {
            this.response = response;
            this.body = body;
        }
    }

    /**
     * Spinner adapter that marks the currently selected station as checked in the drop-down.
     */
    private class SpinnerAdapter extends ArrayAdapter {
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
                boolean selected = frequencySpinner != null && position == frequencySpinner.getSelectedItemPosition();
                checkedView.setChecked(selected);
            }
            return view;
        }
    }
}
