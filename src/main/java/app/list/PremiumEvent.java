/*
 * Describes one favourite broadcast and works out when its alert should fire. The start time must
 * begin with four digits, hours then minutes, for getTriggerTime to parse it. The alarm moment is
 * always taken on the current UTC date.
 */
package app.list;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One favourite broadcast an alert can be set for. Times are UTC "HHmm".
 */
public class PremiumEvent {
    private final String eventId, stationName, frequencyLabel, normalizedFrequency, startTime, endTime, language;

    public PremiumEvent(String eventId, String stationName, String frequencyLabel, String normalizedFrequency, String startTime, String endTime, String language) {
        this.eventId = eventId;
        this.stationName = stationName;
        this.frequencyLabel = frequencyLabel;
        this.normalizedFrequency = normalizedFrequency;
        this.startTime = startTime;
        this.endTime = endTime;
        this.language = language;
    }

    /**
     * Today's UTC start time less the lead minutes, in epoch milliseconds.
     */
    public long getTriggerTime(int leadMinutes) {
        // Today's date comes from a UTC calendar, so the device's own time zone never shifts the
        // result. Fewer than four characters in startTime throws StringIndexOutOfBoundsException,
        // and non-digits throw NumberFormatException.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.substring(0, 2)));
        start.set(Calendar.MINUTE, Integer.parseInt(startTime.substring(2, 4)));
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Calendar.add rolls back across midnight: startTime "0005" with 15 lead minutes gives
        // 23:50 UTC on the previous day, which is already in the past.
        start.add(Calendar.MINUTE, -leadMinutes);
        return start.getTimeInMillis();
    }

    public String getEventId() {
        return eventId;
    }

    public String getStationName() {
        return stationName;
    }

    public String getFrequencyLabel() {
        return frequencyLabel;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLanguage() {
        return language;
    }
}
