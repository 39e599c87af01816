/*
 * A static guard that throws an IllegalStateException, with no message, when its condition is
 * false.
 */
package app.ads.mediation;

public abstract class Preconditions {
    public static void checkState(boolean expression) {

        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
