/*
 * Holds one saved log entry as an immutable card; LogsFragment builds one per row of the logs
 * table and later reads the title, log text and link back for sharing and playback.
 */
package app.list;

/**
 * One saved log entry as a card: station, frequency, reception place, transmitter, country,
 * mode and code, the log text and the audio link ("" when there is none).
 */
public class CardItem {
    private final String title, frequency, location, name, country, mode, code, extra, link;

    public CardItem(String title, String frequency, String location, String name, String country, String mode, String code, String extra, String link) {
        this.title = title;
        this.frequency = frequency;
        this.location = location;
        this.name = name;
        this.country = country;
        this.mode = mode;
        this.code = code;
        this.extra = extra;
        // A null link is stored as "", so getLink never returns null; the other fields are kept
        // exactly as passed, nulls included.
        this.link = link == null ? "" : link;
    }

    public String getTitle() {
        return title;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getMode() {
        return mode;
    }

    public String getCode() {
        return code;
    }

    public String getExtra() {
        return extra;
    }

    public String getLink() {
        return link;
    }
}
