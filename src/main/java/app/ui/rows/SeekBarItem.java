/*
 * List item that describes a slider: value, min, max and step in real units, plus a label and a
 * scale. The inherited text serves as the format string for the value, and the two progress
 * getters convert to the zero-based step counts a SeekBar uses.
 */
package app.ui.rows;

import app.ui.itemlist.ListItem;

public class SeekBarItem extends ListItem {

    public int min;
    public int max;
    public int step;
    public int value;
    public int scale;
    public String label;

    public SeekBarItem(int id, String key, String text, String label, int value, int min, int max, int step, int scale) {
        super(id, key, text);
        this.label = label;
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public String getFormat() {
        return getText();
    }

    public int getMin() {
        return min;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Integer division drops a partial last step: min 10, max 25 and step 4 give 3. A step of 0
     * throws ArithmeticException.
     */
    public int getMaxProgress() {
        return (max - min) / step;
    }

    public int getProgress() {
        return (value - min) / step;
    }

    public int getStep() {
        return step;
    }
}
