package app.list;

/**
 * Menu resource id kept as a fixed integer, like the layout ids.
 */
public abstract class ColorIds {
    public static int mainMenu = 2131623936;
}
