/*
 * Wraps one color int that the picker row marks as selected.
 */
package app.ui.adapters;

public class ColorIndexItem {
    public int value;
    
    public ColorIndexItem(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
