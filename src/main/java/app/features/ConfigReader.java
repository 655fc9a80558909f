/*
 * Key-based typed lookup in which every call carries its own default value.
 */
package app.features;

public interface ConfigReader {
    int getInt( String key, int defValue);

    String getString(String name, String defValue);
}
