package app.list;

/**
 * Raw resource id of the offline map kept as a fixed integer, and string resource ids. The fixed
 * integer must match the packaged resources.
 */
public abstract class StringIds {
    public static int offlineMap = 2131820546;
    public static int app_name = R.string.app_name;
    public static int tab_home = R.string.tab_home;
    public static int tab_scan = R.string.tab_scan;
    public static int tab_stations = R.string.tab_stations;
    public static int tab_fourth = R.string.tab_fourth;
    public static int no_frequency = R.string.no_frequency;
}
