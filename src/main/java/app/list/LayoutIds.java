package app.list;

/**
 * String array resource numbers; each must equal the id of the array it reads.
 */
public abstract class LayoutIds {
    public static int receiverNames = 2130903040;
    public static int receiverUrls = 2130903041;
    public static int modeCodes = 2130903043;
    public static int layoutFourth = 2130903044;
    public static int layoutFifth = 2130903045;
    public static int layoutSixth = 2130903046;
}
