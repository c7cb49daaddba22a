/*
 * Exposes three string resource ids as static ints for code that refers to them through this
 * class.
 */
package app.list;

/**
 * String resource ids of the search form's language labels and the link error.
 */
public abstract class TextIds {
    public static int firstLanguageLabel = R.string.firstLanguageLabel;
    public static int secondLanguageLabel = R.string.secondLanguageLabel;
    public static int linkOpenError = R.string.linkOpenError;
}
