/*
 * Binds the alert switch and the lead-minutes field to the shared PremiumAlertManager. Each
 * control is filled from the stored value before its listener is attached, so the first display
 * writes nothing back. Later user edits are saved immediately.
 */
package com.telvevel.shortwave;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.list.PremiumAlertManager;
import app.list.R;

/**
 * Premium alert settings: alerts on or off, and how many minutes before a broadcast they come.
 */
public class PremiumDashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_dashboard);
        PremiumAlertManager alerts = PremiumAlertManager.getInstance(this);
        SwitchCompat enabled = findViewById(R.id.alertsSwitch);
        enabled.setChecked(alerts.isAlertsEnabled());
        // Each toggle is saved straight away; there is no separate save step.
        enabled.setOnCheckedChangeListener((button, checked) -> alerts.setAlertsEnabled(checked));
        EditText lead = findViewById(R.id.leadMinutes);
        // Set before the watcher is added, so showing the stored value does not trigger a save.
        lead.setText(String.valueOf(alerts.getLeadMinutes()));
        lead.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text main.isNumeric accepts is saved: clearing the field keeps the last
                // stored value, and typing "15" stores 15.
                if (main.isNumeric(s.toString())) {
                    alerts.setLeadMinutes(Integer.parseInt(s.toString()));
                }
            }
        });
    }
}
