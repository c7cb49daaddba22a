/*
 * Holds one web receiver of the list kept by StationStore, which trims each field before building
 * a record.
 */
package app.list;

/**
 * One web receiver of the receiver list: its id, name, location, URL and mode ("" when the list
 * gives none).
 */
public class StationRecord {
    /**
     * mode is "" rather than null when the CSV row has no fifth column.
     */
    private final String id, name, location, url, mode;

    public StationRecord(String id, String name, String location, String url, String mode) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.url = url;
        this.mode = mode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getMode() {
        return mode;
    }
}
