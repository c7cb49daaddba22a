/*
 * Turns an alarm broadcast into a notification for a favourite broadcast, using the station,
 * frequency, times and language carried as extras, then tells PremiumAlertManager the event is
 * done.
 */
package com.telvevel.shortwave;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.list.PremiumAlertManager;

/**
 * Posts the alert for a favourite broadcast, then releases its event id.
 */
public class PremiumAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!PremiumAlertManager.ACTION_PREMIUM_ALERT.equals(intent.getAction())) {
            return;
        }
        String eventId = intent.getStringExtra(PremiumAlertManager.EXTRA_EVENT_ID);
        String station = intent.getStringExtra(PremiumAlertManager.EXTRA_STATION_NAME);
        String frequency = intent.getStringExtra(PremiumAlertManager.EXTRA_FREQUENCY_LABEL);
        // For start "1200", end "1300" and language "E" the text is "1200-1300 UTC, E"; a missing
        // extra appears as "null".
        String text = intent.getStringExtra(PremiumAlertManager.EXTRA_START_TIME) + "-"
                + intent.getStringExtra(PremiumAlertManager.EXTRA_END_TIME) + " UTC, "
                + intent.getStringExtra(PremiumAlertManager.EXTRA_LANGUAGE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, PremiumAlertManager.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(station + " " + frequency + " kHz")
                .setContentText(text)
                .setAutoCancel(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification id is the hash of the event id, so a second alert for the same event
        // replaces the first; String.valueOf turns a null id into "null".
        manager.notify(String.valueOf(eventId).hashCode(), notification.build());
        // PremiumTest checks that afterwards the stored set "pref_premium_alerts_ids" no longer
        // holds this id.
        PremiumAlertManager.getInstance(context).cancelAlertId(eventId);
    }
}
