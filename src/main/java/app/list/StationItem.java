/*
 * Holds one schedule row of the results list. Several getters return values other than their names
 * suggest, as their comments note, so callers must go by those comments. All fields are fixed at
 * construction except the favourite mark, which setFav can change afterwards.
 */
package app.list;

import java.util.ArrayList;

/**
 * One row of the results list: the schedule's title, start and end time, target area, the
 * frequencies text and list, the station name, the language code and the favourite mark.
 */
public class StationItem {
    private final String title, subtitle, frequency, region, detail, name, country;
    /**
     * A raw ArrayList: element type is not checked, so callers must cast what they take out.
     */
    private final ArrayList frequencies;
    /**
     * The only mutable field, and a boxed Boolean: a null passed to the constructor or setFav
     * comes back from isFavourite and fails if unboxed.
     */
    private Boolean favourite;

    public StationItem(String title, String subtitle, String frequency, String region, String detail, ArrayList frequencies, String name, String country, Boolean favourite) {
        this.title = title;
        this.subtitle = subtitle;
        this.frequency = frequency;
        this.region = region;
        this.detail = detail;
        this.frequencies = frequencies;
        this.name = name;
        this.country = country;
        this.favourite = favourite;
    }

    public String getTitle() {
        return title;
    }

    /** The start time. */
    public String getSubtitle() {
        return subtitle;
    }

    /** The end time. */
    public String getFrequency() {
        return frequency;
    }

    /** The target area. */
    public String getRegion() {
        return region;
    }

    /** The frequencies with their transmitters, as one text. */
    public String getDetail() {
        return detail;
    }

    public ArrayList getFrequencies() {
        return frequencies;
    }

    /** The station name. */
    public String getName() {
        return name;
    }

    /** The language code. */
    public String getCountry() {
        return country;
    }

    public Boolean isFavourite() {
        return favourite;
    }

    public void setFav(Boolean favourite) {
        this.favourite = favourite;
    }
}
