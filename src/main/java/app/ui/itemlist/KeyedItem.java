/*
 * Base item carrying a key string. Equality and hash depend only on the key and the exact class; a
 * null key equals only another null key and hashes to 0.
 */
package app.ui.itemlist;

public class KeyedItem
{
    public String key;

    public KeyedItem(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return this.key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyedItem that = (KeyedItem) o;
        return key != null ? key.equals(that.key) : that.key == null;
    }

    @Override
    public int hashCode()
    {
        return key != null ? key.hashCode() : 0;
    }
}
