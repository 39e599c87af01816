/*
 * Holds one integer ID constant, set in a static initializer.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int ID;

    static {
        ID = 2131296664;
    }
}
