package com.telvevel.shortwave;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n0_2;

import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;

import app.list.LogFragment;
import app.list.ScheduleFragment;
import app.list.TopButtonsFragment;
import app.list.BottomButtonsFragment;
import app.list.StationListFragment;
import app.list.StationFragment;
import list.ScanFragment;
import app.list.StationRecord;
import list.SecondTabFragment;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

@SuppressLint("NewApi")
public class main extends androidx.appcompat.app.c_2 implements TabLayout.c_2 {

    static Fragment homeFragment = new UpdateFragment();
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
    static String frequency = "";
    static Boolean playing = Boolean.FALSE;
    static int currentTab = 0;
    static String modeCode = "3";
    static String currentUrl = "http://websdr.ewi.utwente.nl:8901/m.html";

    private TabLayout tabLayout;
    private Spinner frequencySpinner;
    private SpinnerAdapter adapter;
    private SharedPreferences preferences;
    private com.android.billingclient.api.a_2 billingClient;
    private final List frequencies = new ArrayList<>();
    private final Map cache = new HashMap<>();
    private boolean paid = false;
    private Map values = new HashMap<>();

    private final q0.f_2 purchaseListener = new q0.f_2() {
        @Override
        public void a(com.android.billingclient.api.d_2 billingResult, List purchases) {
            if (billingResult.b() == 0 && purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    acknowledgePurchase(purchase);
                }
            } else {
                billingResult.b();
            }
        }
    };

    q0.b_2 acknowledgeListener = new q0.b_2() {
        @Override
        public void a(com.android.billingclient.api.d_2 billingResult) {
            if (billingResult.b() == 0) {
                boolean wasPaid = paid;
                markPremium();
                if (!wasPaid) {
                    runOnUiThread(() -> restartApp());
                }
            } else {

                Log.w("BILLING", "Failed to acknowledge purchase: " + billingResult.a());

            }
        }

    };

    // Builds twelve schedule codes, stepping back from the given one and alternating the b/a letter.
    private static List buildCandidates(String original) {
        List result = new ArrayList<>();
        if (original == null || original.length() == 0) return result;
        if (original.length() < 2) {
            result.add(original.toLowerCase(Locale.US));
            return result;
        }

        String numberPart = original.substring(1);
        int digits = Math.max(1, numberPart.length());

        int base = 1;
        for (int i = 0; i < digits; i++) {
            base = base * 10;
        }

        int value;
        try {
            value = Integer.parseInt(numberPart);
        } catch (NumberFormatException ex) {
            result.add(original.toLowerCase(Locale.US));
            return result;
        }

        char starting = Character.toLowerCase(original.charAt(0));
        if (starting != 'a' && starting != 'b') {
            starting = 'a';
        }

        char letter = starting;
        int current = value;

        for (int h = 0; h < 12; h++) {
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
        String site = record.getSite();
        if (!TextUtils.isEmpty(site)) {
            return name + " (" + site + ")";
        }
        return name;
    }

    private void showTab(int index) {
        n0_2 transaction = X().o();
        switch (index) {
            case 0:
                transaction.m(homeFragment);
                break;
            case 1:
                transaction.m(scanFragment);
                break;
            case 2:
                transaction.m(firstTabFragment);
                break;
            case 3:
                transaction.m(secondTabFragment);
                break;
            case 4:
                if (paid)
                    transaction.m(fourthTabFragment);
                else
                    transaction.m(fifthTabFragment);
                break;
            case 5:
                if (paid)
                    transaction.m(premiumMapFragment);
                else
                    transaction.m(freeMapFragment);
                break;
            case 6:
                transaction.m(logsFragment);
                break;
            case 7:
                if (paid)
                    transaction.m(premiumExtraFragment);
                break;
        }
        transaction.g();
    }

    // Tries each schedule code in turn; the first I/O failure stops the search and is rethrown.
    private static ResponseHolder fetchSchedule(HttpClient client, HttpContext context, List weekDates) {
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
            throw rethrow$(undeclared);
        }
    }

}
