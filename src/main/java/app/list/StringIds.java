package app.list;

/**
 * String resource id kept as a fixed integer. It must match the packaged resources.
 */
public abstract class StringIds {
    public static int appTitle = 2131820546;
}
