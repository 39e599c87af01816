/*
 * Reads typed configuration values by string key; each getter takes a second argument of its own
 * type and returns the boxed form.
 */
package app.ads.mediation;

public interface ConfigValueReader {
    Boolean getBoolean(String key, boolean value);

    Double getDouble(String key, double value);

    Long getLong(String key, long value);

    String getString(String key, String value);
}
