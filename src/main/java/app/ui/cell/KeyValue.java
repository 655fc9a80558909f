/*
 * Plain pair of public key and value strings, read back through getFirst and getSecond.
 */
package app.ui.cell;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String first, String second) {
        this.key = first;
        this.value = second;
    }

    public String getSecond() {
        return value;
    }

    public String getFirst() {
        return key;
    }

}
