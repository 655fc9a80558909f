/*
 * A CheckableItem with no fields of its own. equals only defers to the parent, and hashCode is
 * inherited unchanged.
 */
package app.ui.itemlist;

public class SimpleItem extends CheckableItem
{
    public SimpleItem(int id, String text, String dataName, boolean disabled)
    {
        super(id, text, dataName, disabled);
    }

    public SimpleItem(int id, String text, boolean disabled)
    {
        super(id, text, disabled);
    }

    @Override public boolean equals(Object o)
    {
        return super.equals(o);
    }
}
