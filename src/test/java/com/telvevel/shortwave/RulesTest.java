/*
 * Checks three rules with Robolectric supplying an Android context. The first is how main turns a
 * base address, a frequency and a mode code into a stream URL. The second is how StationStore
 * parses, saves and reloads the receiver list. The third is when a PremiumEvent's alert fires.
 * Each test calls these helpers directly, without starting an activity.
 */
package com.telvevel.shortwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.list.PremiumEvent;
import app.list.StationRecord;
import app.list.StationStore;

/** The rules the listening, web receiver and alert jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void streamUrlsCarryFrequencyAndMode() {
        // A base ending in a slash gets f and u added after a '?'. Frequency 9580 with mode code
        // "3" gives f=9580AM.
        assertEquals("http://kiwi.example:8073/?f=9580AM&u=ShortwaveApp", main.buildUrl("http://kiwi.example:8073/", "9580", main.modeNameFor("3")));
        // A base that already has a query keeps it first and adds the new parameters with '&'.
        // Mode code "1" gives LSB.
        assertEquals("http://kiwi.example/?x=1&f=7310LSB&u=ShortwaveApp", main.buildUrl("http://kiwi.example/?x=1", "7310", main.modeNameFor("1")));
        // An empty frequency leaves f holding only the mode name, and a base ending in '?' does
        // not get a second '?'.
        assertEquals("http://kiwi.example/?f=USB&u=ShortwaveApp", main.buildUrl("http://kiwi.example/?", "", main.modeNameFor("0")));
        assertEquals("AM", main.modeNameFor(null));
    }

    @Test
    public void theReceiverListIsReadAndKept() {
        // The header line is skipped, and a quoted name keeps its comma. A fifth column is read as
        // the mode. The row with no URL is dropped, but the row with an empty id is kept, so the
        // result has two records.
        List<StationRecord> records = StationStore.parse("id,name,location,url\n"
                + "k1,\"Hill, north\",Hilltop,http://hill.example/,USB\n"
                + "k2,No url,Nowhere,\n"
                + ",Town,Town centre,http://town.example/\n");
        assertEquals(2, records.size());
        assertEquals("Hill, north", records.get(0).getName());
        assertEquals("USB", records.get(0).getMode());
        assertEquals("", records.get(1).getMode());
        // The kept row with an empty id counts as a default receiver, while k1 does not.
        assertTrue(StationStore.isDefault(records.get(1).getId()));
        assertFalse(StationStore.isDefault(records.get(0).getId()));

        StationStore.save(RuntimeEnvironment.getApplication(), records);
        // The list is reloaded from the application's storage, and the order is kept: the town
        // receiver comes back at index 1.
        List<StationRecord> kept = StationStore.loadRecords(RuntimeEnvironment.getApplication(), null);
        assertEquals("http://town.example/", kept.get(1).getUrl());
        // An address that appears nowhere in the parsed text is still recognised as a default.
        assertTrue(StationStore.isDefaultUrl(RuntimeEnvironment.getApplication(), "http://websdr.ewi.utwente.nl:8901/m.html"));
    }

    @Test
    public void anAlertComesTheLeadMinutesBeforeTodaysStart() {
        // The alert time is today at 13:50 UTC: a start of 1405 minus a lead of 15 minutes.
        // Seconds and milliseconds are zeroed to match a whole-minute result.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.set(Calendar.HOUR_OF_DAY, 13);
        expected.set(Calendar.MINUTE, 50);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        PremiumEvent event = new PremiumEvent("1", "Radio Albion", "11710", "11710", "1405", "1500", "E");
        assertEquals(expected.getTimeInMillis(), event.getTriggerTime(15));
    }
}
