/*
 * Stores and reads the receiver list as CSV text under a single preference key. save writes it and
 * loadRecords reads it back through parse. Both use the "swprefs" preferences file, so one save
 * and a later load round-trip the same records.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the receiver list (CSV: id, name, location, url and an optional mode), keeps it in the
 * app's preferences and names the preference that enables each receiver.
 */
public final class StationStore {
    /**
     * The one preference key holding the whole list as a single CSV string.
     */
    private static final String KEY_STATIONS = "sdrlist";

    /**
     * Private, so the class only offers static helpers.
     */
    private StationStore() {
    }

    /**
     * One record per line with a URL; a header line starting with "id" and short lines are
     * skipped.
     */
    public static List<StationRecord> parse(String csv) {
        List<StationRecord> records = new ArrayList<>();
        // Null or empty text gives an empty, modifiable list rather than an error.
        if (TextUtils.isEmpty(csv)) {
            return records;
        }
        try (CSVReader reader = new CSVReader(new StringReader(csv))) {
            for (String[] row : reader.readAll()) {
                // Any row with fewer than four columns, an "id" header in any case, or an empty
                // URL is dropped; for example "a,Name,Place," is skipped for its empty fourth
                // field.
                if (row.length < 4 || "id".equalsIgnoreCase(row[0].trim()) || TextUtils.isEmpty(row[3].trim())) {
                    continue;
                }
                // A fifth column is optional; anything beyond it is ignored.
                records.add(new StationRecord(row[0].trim(), row[1].trim(), row[2].trim(), row[3].trim(), row.length > 4 ? row[4].trim() : ""));
            }
        } catch (Exception e) {
            // On a read failure the records parsed so far are still returned, possibly none.
            return records;
        }
        return records;
    }

    public static void save(Context context, List<StationRecord> records) {
        StringWriter text = new StringWriter();
        try (CSVWriter writer = new CSVWriter(text)) {
            for (StationRecord record : records) {
                // Always writes five columns, so a "" mode survives a save and a later parse
                // unchanged.
                writer.writeNext(new String[]{record.getId(), record.getName(), record.getLocation(), record.getUrl(), record.getMode()});
            }
        } catch (IOException e) {
            // If writing fails the stored list is left as it was.
            return;
        }
        // apply writes in the background, but the value is readable through the same preferences
        // object at once.
        context.getSharedPreferences("swprefs", Context.MODE_PRIVATE).edit().putString(KEY_STATIONS, text.toString()).apply();
    }

    public static List<StationRecord> loadRecords(Context context, SharedPreferences prefs) {
        if (prefs == null) {
            // A null prefs falls back to the "swprefs" file that save writes.
            prefs = context.getSharedPreferences("swprefs", Context.MODE_PRIVATE);
        }
        return parse(prefs.getString(KEY_STATIONS, ""));
    }

    /** The preference that holds whether the receiver at this URL is enabled. */
    public static String keyFor(String url) {
        // The URL is used verbatim, so two spellings of one address get separate enabled flags.
        return "sdr_enabled_" + url;
    }

    /** True for a URL of the bundled receiver list. */
    public static boolean isDefaultUrl(Context context, String url) {
        // Membership is an exact string match against the bundled resource array.
        return Arrays.asList(context.getResources().getStringArray(LayoutIds.receiverUrls)).contains(url);
    }

    /** A receiver without an id of its own is one of the defaults. */
    public static boolean isDefault(String id) {
        // Null and "" both count as no id.
        return TextUtils.isEmpty(id);
    }
}
