/*
 * Mutable LabeledItem pairing a string key with a CharSequence label; setText swaps the label that
 * getLabel returns.
 */
package app.ui.cell;

public class TextItem2 implements LabeledItem {

    public CharSequence text;
    public String key;

    public TextItem2(String key, CharSequence text) {
        this.key = key;
        this.text = text;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public CharSequence getLabel() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

}
