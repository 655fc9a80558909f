/*
 * Wraps one font size that the size row loads into its seek bar.
 */
package app.ui.adapters;

public class FontSizeItem {
    public int value;
    
    public FontSizeItem(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
