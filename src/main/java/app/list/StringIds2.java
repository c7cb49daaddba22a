/*
 * Exposes string resource ids as static ints so code can refer to these strings through this class
 * instead of R directly.
 */
package app.list;

/**
 * String resource ids.
 */
public abstract class StringIds2 {
    public static int defaultMode = R.string.defaultMode;
    public static int descriptionFormat = R.string.descriptionFormat;
    public static int placeholderText = R.string.placeholderText;
    public static int unspecifiedLanguage = R.string.unspecifiedLanguage;
    public static int lastUpdatedSuffix = R.string.lastUpdatedSuffix;
    public static int inLabel = R.string.inLabel;
    public static int loadingTitle = R.string.loadingTitle;
    public static int loadingMessage = R.string.loadingMessage;
    public static int premium_alert_channel_name = R.string.premium_alert_channel_name;
    public static int premium_alert_channel_description = R.string.premium_alert_channel_description;
}
