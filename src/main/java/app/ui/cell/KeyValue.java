package app.ui.cell;

/**
 * The constructor and getters cross the fields over, so getFirst returns the first constructor
 * argument.
 */
public class KeyValue {
    public String key;
    public String first;

    /**
     * first argument is stored in second, second argument in first.
     */
    public KeyValue(String first, String second) {
        this.key = first;
        this.first = second;
    }

    public String getSecond() {
        return first;
    }

    public String getFirst() {
        return key;
    }

}
