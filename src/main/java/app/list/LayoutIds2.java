/*
 * Holds layout resource ids as mutable static ints that the list screens pass to inflate calls.
 * The first group are fixed integer literals, which must match the packaged resources because
 * nothing here checks them. The rest read the generated R.layout constants.
 */
package app.list;

public abstract class LayoutIds2 {
    public static int layoutA = 2131492892;
    public static int layoutB = 2131492895;
    public static int layoutC = 2131492912;
    public static int layoutD = 2131492914;
    public static int layoutE = 2131492916;
    public static int layoutF = 2131492919;
    public static int layoutG = 2131492920;
    public static int layoutH = 2131492921;
    public static int layoutI = 2131492927;
    public static int layoutJ = 2131492928;
    public static int layoutK = 2131492929;
    public static int layoutL = 2131492982;
    public static int layoutM = 2131492983;
    public static int layoutN = 2131492984;
    public static int layoutO = 2131492985;
    /**
     * Inflated for each row by StationAdapter.getView. fragmentLayout below is inflated by
     * StationFragment.onCreateView.
     */
    public static int stationItemLayout = 2131492986;
    public static int layoutQ = 2131492988;
    public static int fragmentLayout = 2131492992;
    public static int layoutS = 2131492994;
    /**
     * From here on, ids come from the generated R class, so they follow the resources at build
     * time.
     */
    public static int mainLayout = R.layout.activity_main;
    public static int topButtons = R.layout.top_buttons;
    public static int bottomButtons = R.layout.bottom_buttons;
    public static int schedule = R.layout.schedule;
    public static int wheelItem = R.layout.wheel_item;
    public static int spinnerDropdownItem = R.layout.spinner_dropdown_item;
    public static int logItemLayout = R.layout.log_item;
    public static int listFragment = R.layout.list_fragment;
    public static int addLogDialog = R.layout.add_log_dialog;
}
