/*
 * Reader that ignores every key and returns the caller's default, so RemoteConfig falls back to
 * its built-in values.
 */
package app.features;

public class DefaultConfigReader implements ConfigReader {
    @Override
    public int getInt( String key, int defValue) {
        return defValue;
    }
    @Override
    public String getString(String name, String defValue) {
        return defValue;
    }
}
