/*
 * Throws a NullPointerException that names the parameter when a required argument is null.
 */
package app.internal;

public final class ParameterChecks {
    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
