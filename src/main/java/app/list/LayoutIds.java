package app.list;

/**
 * Layout resource numbers; each must equal the id of the layout it inflates.
 */
public abstract class LayoutIds {
    public static int layoutFirst = 2130903040;
    public static int layoutSecond = 2130903041;
    public static int layoutThird = 2130903043;
    public static int layoutFourth = 2130903044;
    public static int layoutFifth = 2130903045;
    public static int layoutSixth = 2130903046;
}
