/*
 * Holds a single numeric id in a public, reassignable static field.
 */
package app.list;

public abstract class MiscIds {
    public static int miscId = 2131230912;
}
