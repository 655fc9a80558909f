/*
 * Base list entry that adds an int id, optional text, and disabled and highlighted flags to a
 * keyed item. Equality covers all of these plus the parent's check.
 */
package app.ui.itemlist;

public class ListItem extends KeyedItem {
    public int id;
    public String text;
    public boolean disabled;
    public boolean highlighted;

    public ListItem(int id, String key) {
        this(id, key, null);
    }

    public ListItem(int id, String key, String text) {
        this(id, key, text, false);
    }

    public ListItem(int id, String key, String text, boolean disabled) {
        super(key);
        this.id = id;
        this.text = text;
        this.disabled = disabled;
        // Every item starts unhighlighted; only direct writes to the public field change it.
        this.highlighted = false;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ListItem listItem = (ListItem) o;
        if (id != listItem.id) return false;
        if (disabled != listItem.disabled) return false;
        if (highlighted != listItem.highlighted) return false;
        // Null-safe text check: two null texts match, while one null and one non-null do not.
        return text != null ? text.equals(listItem.text) : listItem.text == null;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals, each with the factor 31, so equal items get equal
        // hashes.
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (disabled ? 1 : 0);
        result = 31 * result + (highlighted ? 1 : 0);
        return result;
    }
}
