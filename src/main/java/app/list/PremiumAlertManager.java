/*
 * Schedules exact wake-up alarms ahead of favourite broadcasts, for paid users who have switched
 * alerts on. Settings and the set of already scheduled event ids live in the "swprefs"
 * SharedPreferences, and events come from favourite rows of the local "shortwave" SQLite database.
 * Full reschedules and per-frequency schedules run on a single background thread: each queries
 * events, then updates AlarmManager and the stored id set under a lock on the instance, which
 * keeps repeated passes from scheduling an event twice. Each alarm is a broadcast PendingIntent
 * keyed by the event id's hash code and carries the event details as extras for
 * PremiumAlertReceiver.
 */
package app.list;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.telvevel.shortwave.PremiumAlertReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles persistence and scheduling of premium broadcast alarms.
 */
public class PremiumAlertManager {

    public static final String ACTION_PREMIUM_ALERT = "com.telvevel.shortwave.action.PREMIUM_ALERT";
    public static final String NOTIFICATION_CHANNEL_ID = "premium_broadcast_alerts";

    public static final String EXTRA_EVENT_ID = "extra_event_id";
    public static final String EXTRA_STATION_NAME = "extra_station";
    public static final String EXTRA_FREQUENCY_LABEL = "extra_frequency";
    public static final String EXTRA_START_TIME = "extra_start_time";
    public static final String EXTRA_END_TIME = "extra_end_time";
    public static final String EXTRA_LANGUAGE = "extra_language";

    private static final String PREFS_NAME = "swprefs";
    private static final String KEY_PAID = "paid";
    private static final String KEY_PREMIUM_ALERTS_ENABLED = "pref_premium_alerts_enabled";
    private static final String KEY_PREMIUM_ALERTS_LEAD_MINUTES = "pref_premium_alerts_lead_minutes";
    private static final String KEY_PREMIUM_ALERTS_IDS = "pref_premium_alerts_ids";

    /**
     * SQL that lowercases the stored frequency and strips "khz", spaces, dots, commas and the
     * letter f, so "9.410 kHz" becomes "9410". It is compared with digitsOnly output, which turns
     * "9,410 kHz" into the same "9410".
     */
    private static final String NORMALIZED_FREQUENCY_EXPRESSION =
            "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(frequencyschedule.frequency), 'khz', ''), ' ', ''), '.', ''), ',', ''), 'f', '')";

    /**
     * Built by getInstance and kept for the process lifetime; it holds only the application
     * context, so passing an Activity does not retain that Activity.
     */
    private static PremiumAlertManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final AlarmManager alarmManager;
    /**
     * One worker thread runs queued reschedules and per-frequency schedules in submission order,
     * keeping database queries off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PremiumAlertManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        createNotificationChannel();
    }

    public static synchronized PremiumAlertManager getInstance(Context context) {
        if (instance == null) {
            instance = new PremiumAlertManager(context);
        }
        return instance;
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, and FLAG_IMMUTABLE stops the receiver side from altering it.
     */
    private int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Registers the alert channel at construction; creating a channel whose id already exists
     * updates its name and description instead of adding another.
     */
    private void createNotificationChannel() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                context.getString(StringIds2.premium_alert_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(context.getString(StringIds2.premium_alert_channel_description));
        manager.createNotificationChannel(channel);
    }

    public boolean isPaid() {
        return prefs.getBoolean(KEY_PAID, false);
    }

    public boolean isAlertsEnabled() {
        return prefs.getBoolean(KEY_PREMIUM_ALERTS_ENABLED, false);
    }

    /**
     * Minutes ahead of an event at which its alarm fires; defaults to 10 when never set.
     */
    public int getLeadMinutes() {
        return prefs.getInt(KEY_PREMIUM_ALERTS_LEAD_MINUTES, 10);
    }

    /**
     * Does nothing when the value is unchanged. Turning alerts off cancels every stored alarm, and
     * turning them on queues a full reschedule, which still does nothing unless the user is paid.
     */
    public void setAlertsEnabled(boolean enabled) {
        boolean previous = isAlertsEnabled();
        if (previous == enabled) {
            return;
        }
        prefs.edit().putBoolean(KEY_PREMIUM_ALERTS_ENABLED, enabled).apply();
        if (!enabled) {
            clearAlarms();
        } else {
            rescheduleIfEnabled();
        }
    }

    /**
     * Zero or negative input is stored as 10, so setLeadMinutes(0) saves 10; when ready, all
     * alarms are rebuilt so existing ones move to the new lead time.
     */
    public void setLeadMinutes(int minutes) {
        int value = minutes > 0 ? minutes : 10;
        prefs.edit().putInt(KEY_PREMIUM_ALERTS_LEAD_MINUTES, value).apply();
        if (isReady()) {
            rescheduleIfEnabled();
        }
    }

    public void rescheduleIfEnabled() {
        if (!isReady()) {
            return;
        }
        executor.execute(this::rescheduleAll);
    }

    /**
     * Reduces the frequency to its digits before queuing, so "6,070 kHz" becomes "6070"; input
     * with no digits schedules nothing.
     */
    public void scheduleForFrequencyAsync(String frequency) {
        if (!isReady()) {
            return;
        }
        String digits = digitsOnly(frequency);
        if (TextUtils.isEmpty(digits)) {
            return;
        }
        executor.execute(() -> scheduleForFrequency(digits));
    }

    private boolean isReady() {
        return isPaid() && isAlertsEnabled();
    }

    /**
     * Queries outside the lock, then clears and schedules under it, so the stored id set is empty
     * when scheduleAlarms starts and every future favourite gets a fresh alarm.
     */
    private void rescheduleAll() {
        List<PremiumEvent> events = queryFavouriteEvents(null);
        synchronized (this) {
            clearStoredAlarms();
            scheduleAlarms(events);
        }
    }

    private void scheduleForFrequency(String frequency) {
        List<PremiumEvent> events = queryFavouriteEvents(frequency);
        if (!events.isEmpty()) {
            scheduleList(events);
        }
    }

    /**
     * Adds alarms without clearing first; events whose ids are already in the stored set are
     * skipped.
     */
    public void scheduleList(List<PremiumEvent> events) {
        if (!isReady() || events == null || events.isEmpty()) {
            return;
        }
        synchronized (this) {
            scheduleAlarms(events);
        }
    }

    /**
     * Works on a copy of the stored set and writes the copy back once at the end. An event is
     * skipped when it is null, when the trigger time it derives from leadMinutes is not after now,
     * when its id is empty or already stored, or when no PendingIntent is made.
     * setExactAndAllowWhileIdle fires at the exact wall-clock time even while the device idles.
     */
    private void scheduleAlarms(List<PremiumEvent> events) {
        if (alarmManager == null || events == null || events.isEmpty()) {
            return;
        }
        Set<String> scheduledIds = new HashSet<>(prefs.getStringSet(KEY_PREMIUM_ALERTS_IDS, new HashSet<>()));
        int leadMinutes = getLeadMinutes();
        long now = System.currentTimeMillis();

        for (PremiumEvent event : events) {
            if (event == null) {
                continue;
            }
            long triggerTime = event.getTriggerTime(leadMinutes);
            if (triggerTime <= now) {
                continue;
            }
            String eventId = event.getEventId();
            if (TextUtils.isEmpty(eventId) || scheduledIds.contains(eventId)) {
                continue;
            }
            PendingIntent pendingIntent = createPendingIntent(event);
            if (pendingIntent == null) {
                continue;
            }
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            scheduledIds.add(eventId);
        }

        prefs.edit().putStringSet(KEY_PREMIUM_ALERTS_IDS, scheduledIds).apply();
    }

    /**
     * The request code is the event id's hashCode, the same value cancelAlarm uses to find this
     * alarm again.
     */
    private PendingIntent createPendingIntent(PremiumEvent event) {
        Intent intent = new Intent(context, PremiumAlertReceiver.class);
        intent.setAction(ACTION_PREMIUM_ALERT);
        intent.putExtra(EXTRA_EVENT_ID, event.getEventId());
        intent.putExtra(EXTRA_STATION_NAME, event.getStationName());
        intent.putExtra(EXTRA_FREQUENCY_LABEL, event.getFrequencyLabel());
        intent.putExtra(EXTRA_START_TIME, event.getStartTime());
        intent.putExtra(EXTRA_END_TIME, event.getEndTime());
        intent.putExtra(EXTRA_LANGUAGE, event.getLanguage());
        int requestCode = event.getEventId().hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, getPendingIntentFlags());
    }

    public void clearAlarms() {
        synchronized (this) {
            clearStoredAlarms();
        }
    }

    /**
     * Cancels the alarm for each stored id, then stores an empty set; both callers hold the
     * instance lock.
     */
    private void clearStoredAlarms() {
        Set<String> scheduledIds = new HashSet<>(prefs.getStringSet(KEY_PREMIUM_ALERTS_IDS, new HashSet<>()));
        if (scheduledIds.isEmpty()) {
            return;
        }
        for (String id : scheduledIds) {
            cancelAlarm(id);
        }
        prefs.edit().putStringSet(KEY_PREMIUM_ALERTS_IDS, new HashSet<>()).apply();
    }

    /**
     * Rebuilds an intent with the same component, action and request code but no extras;
     * PendingIntent matching ignores extras, so this finds the alarm made by createPendingIntent.
     * FLAG_NO_CREATE returns null when no such alarm exists, and then nothing is cancelled.
     */
    private void cancelAlarm(String eventId) {
        Intent intent = new Intent(context, PremiumAlertReceiver.class);
        intent.setAction(ACTION_PREMIUM_ALERT);
        int flags = getPendingIntentFlags() | PendingIntent.FLAG_NO_CREATE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId.hashCode(), intent, flags);
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Only removes the id from the stored set and leaves AlarmManager untouched, so a later
     * scheduling pass may set an alarm for that event again.
     */
    public void cancelAlertId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        synchronized (this) {
            Set<String> scheduledIds = new HashSet<>(prefs.getStringSet(KEY_PREMIUM_ALERTS_IDS, new HashSet<>()));
            if (scheduledIds.remove(eventId)) {
                prefs.edit().putStringSet(KEY_PREMIUM_ALERTS_IDS, scheduledIds).apply();
            }
        }
    }

    /**
     * A null or empty filter returns every favourite; otherwise only rows whose normalized
     * frequency equals the filter. Favourites are rows whose fav column holds the text 'true'. Any
     * failure is logged and the rows read so far are returned, and the cursor and database are
     * closed in every case.
     */
    private List<PremiumEvent> queryFavouriteEvents(String frequencyFilter) {
        List<PremiumEvent> events = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = context.openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT schedule.timestart, schedule.timeend, stations.name, schedule.language, ")
                    .append("frequencyschedule.frequency, frequencyschedule.id, ")
                    .append(NORMALIZED_FREQUENCY_EXPRESSION)
                    .append(" AS normalized_frequency ")
                    .append("FROM schedule ")
                    .append("JOIN stations ON stations.id = schedule.station ")
                    .append("JOIN frequencyschedule ON frequencyschedule.schedule = schedule.id ")
                    .append("WHERE frequencyschedule.fav = 'true'");

            List<String> args = new ArrayList<>();
            if (!TextUtils.isEmpty(frequencyFilter)) {
                sql.append(" AND ")
                        .append(NORMALIZED_FREQUENCY_EXPRESSION)
                        .append(" = ?");
                args.add(frequencyFilter);
            }

            cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
            // Column indexes follow the SELECT order: 0 start, 1 end, 2 station, 3 language, 4
            // frequency, 5 the frequencyschedule id used as event id, 6 normalized frequency. Rows
            // without an id or a start time are dropped.
            while (cursor.moveToNext()) {
                String eventId = cursor.getString(5);
                String startTime = normalizeTime(cursor.getString(0));
                if (TextUtils.isEmpty(eventId) || TextUtils.isEmpty(startTime)) {
                    continue;
                }
                String endTime = normalizeTime(cursor.getString(1));
                String stationName = cursor.getString(2);
                String language = cursor.getString(3);
                String frequency = cursor.getString(4);
                String normalized = cursor.getString(6);
                events.add(new PremiumEvent(eventId, stationName, trimOrEmpty(frequency), normalized, startTime, endTime, language));
            }
        } catch (Exception e) {
            Log.w("PremiumAlerts", "Unable to query favourite events", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return events;
    }

    private static String digitsOnly(String frequency) {
        if (frequency == null) {
            return "";
        }
        return frequency.replaceAll("[^0-9]", "");
    }

    /**
     * Keeps the first four characters of the trimmed time or left-pads it with zeros to four, so
     * "930" gives "0930" and "1530Z" gives "1530"; null or empty input gives "".
     */
    private static String normalizeTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 4) {
            return trimmed.substring(0, 4);
        }
        StringBuilder builder = new StringBuilder(trimmed);
        while (builder.length() < 4) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    private static String trimOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }
}
