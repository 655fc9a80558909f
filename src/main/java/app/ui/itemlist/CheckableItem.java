/*
 * Holds a ListItem plus a checked flag, and can show a different text for each state. Equality and
 * hashing add the flag to the parent's, so two copies that differ only in checked compare unequal.
 */
package app.ui.itemlist;

public class CheckableItem extends ListItem {
    public boolean checked;
    public String checkedText;
    public String uncheckedText;

    public CheckableItem(int id, String key, boolean checked) {
        // Leaves every text null, so getText returns null and CheckableItemAdapter hides the
        // subtitle.
        this(id, key, null, checked);
    }

    public CheckableItem(int id, String key, String text, boolean checked) {
        this(id, key, text, checked, false);
    }

    public CheckableItem(int id, String key, String text, boolean checked, boolean disabled) {
        super(id, key, text, disabled);
        this.checked = checked;
    }

    public CheckableItem(int id, String key, String checkedText, String uncheckedText, boolean checked) {
        this(id, key, checkedText, uncheckedText, checked, false);
    }

    public CheckableItem(int id, String key, String checkedText, String uncheckedText, boolean checked, boolean disabled) {
        // Passes null as text so getText falls through to the per-state texts; a later setText
        // overrides both.
        super(id, key, null, disabled);
        this.checked = checked;
        this.checkedText = checkedText;
        this.uncheckedText = uncheckedText;
    }

    @Override
    public String getText() {
        // A non-null text always wins; otherwise checked picks the text, e.g. checked false
        // returns uncheckedText.
        return text != null ? text : (checked ? checkedText : uncheckedText);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CheckableItem that = (CheckableItem) o;
        return checked == that.checked;
    }

    @Override
    public int hashCode() {
        // A parent hash of 10 gives 311 when checked and 310 when not.
        return super.hashCode() * 31 + (checked ? 1 : 0);
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
