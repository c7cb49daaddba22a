package app.list;

/**
 * Colour resource id kept as a fixed integer, like the layout ids.
 */
public abstract class ColorIds {
    public static int primaryColor = 2131623936;
}
