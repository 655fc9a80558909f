/*
 * Value object made of an id, a checked flag and a count, compared field by field.
 * SelectionItemDiff checks contents with equals and builds its change bits from these same three
 * fields. equals requires the exact class, so a subclass instance never equals a SelectionItem.
 */
package app.ui.rows;

import app.util.ObjectUtils;

public class SelectionItem {

    public int id;
    public boolean checked;
    public int count;

    public SelectionItem(int id, boolean checked, int count) {
        this.id = id;
        this.checked = checked;
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || SelectionItem.class != obj.getClass())
            return false;
        SelectionItem other = (SelectionItem) obj;
        return id == other.id &&
                checked == other.checked &&
                count == other.count;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(id, checked, count);
    }
}
