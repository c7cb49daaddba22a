/*
 * Holds one station's descriptive strings, frequency list and favourite flag, plus list state that
 * starts unselected and visible with no label or detail; all access goes through plain getters and
 * setters.
 */
package app.list;

import java.util.ArrayList;

public class Station {
    private String name, region, city, mode, description, country, code;
    private boolean selected, visible;
    /**
     * Raw list of strings; the search adapter treats entries containing "F" as favourited
     * frequencies.
     */
    private ArrayList frequencies;
    /**
     * Boxed, so it holds whatever the caller passes, null included.
     */
    private Boolean favourite;
    private String label, detail;

    /**
     * Parameter order differs from field order: region, city and name come first, and code comes
     * before country.
     */
    public Station(String region, String city, String name, String mode, String description, ArrayList frequencies, String code, String country, Boolean favourite) {
        this.region = region;
        this.code = code;
        this.country = country;
        this.city = city;
        this.name = name;
        this.mode = mode;
        this.description = description;
        this.frequencies = frequencies;
        this.favourite = favourite;
        this.selected = false;
        this.label = null;
        this.visible = true;
        this.detail = null;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this station.
     */
    public ArrayList getFrequencies() {
        return this.frequencies;
    }

    public String getDescription() {
        return this.description;
    }

    public Boolean getFavourite() {
        return this.favourite;
    }

    public String getCountry() {
        return this.country;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getLabel() {
        return this.label;
    }

    public String getCity() {
        return this.city;
    }

    public String getRegion() {
        return this.region;
    }

    public String getCode() {
        return this.code;
    }

    public String getMode() {
        return this.mode;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Keeps the caller's list by reference.
     */
    public void setFrequencies(ArrayList frequencies) {
        this.frequencies = frequencies;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
