/*
 * A KeyedItem whose key is the title, with an int id, an optional subtitle and three boolean
 * states packed as bits in flags. Every boolean getter and setter goes through hasFlag and
 * setFlag, so flags is the only store for expanded, checked and disabled. Constructors that take a
 * checked argument also set expanded to true, and expanded is what makes FlagItemBinder show the
 * checkbox; the other constructors leave both false. Disabled is stored inverted, so a new item,
 * whose flags start at 0, is enabled.
 */
package app.ui.itemlist;

public class FlagItem extends KeyedItem
{
    public int id, flags;
    public String subtitle;

    /**
     * Bits 4, 2 and 1. For example, flags 6 means expanded and checked, and still enabled.
     */
    private static final int
            FLAG_EXPANDED =    1 << 2,
            FLAG_CHECKED =     1 << 1,
            FLAG_DISABLED =    1 << 0;

    public FlagItem(int id, String key)
    {
        this(id, key, null, false, false);
    }

    public FlagItem(int id, String key, boolean checked)
    {
        this(id, key, null, true, checked);
    }

    public FlagItem(int id, String key, String subtitle)
    {
        this(id, key, subtitle, false, false);
    }

    public FlagItem(int id, String key, String subtitle, boolean checked)
    {
        this(id, key, subtitle, true, checked);
    }

    public FlagItem(int id, String key, String subtitle, boolean expanded, boolean checked)
    {
        super(key);
        setId(id);
        setSubtitle(subtitle);
        setExpanded(expanded);
        setChecked(checked);
    }

    public int getId()
    {
        return id;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public boolean toggleChecked()
    {
        boolean newChecked = !isChecked();
        setChecked(newChecked);
        return newChecked;
    }

    public boolean isExpanded()
    {
        return hasFlag(FLAG_EXPANDED);
    }

    public boolean isChecked()
    {
        return hasFlag(FLAG_CHECKED);
    }

    public boolean isEnabled()
    {
        return !hasFlag(FLAG_DISABLED);
    }

    public final boolean hasFlag(int flag)
    {
        return (flag & this.flags) != 0;
    }

    public void setExpanded(boolean expanded)
    {
        setFlag(FLAG_EXPANDED, expanded);
    }

    public void setChecked(boolean checked)
    {
        setFlag(FLAG_CHECKED, checked);
    }

    public void setEnabled(boolean enabled)
    {
        setFlag(FLAG_DISABLED, !enabled);
    }

    public final void setFlag(int flag, boolean val)
    {
        // Sets or clears only the given bits. With flags 5 and flag 2, true gives 7 and false
        // leaves 5.
        this.flags = val ? flag | this.flags : this.flags & ~flag;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }
}
