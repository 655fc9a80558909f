/*
 * Pairs a URL with a mutable int where. Equality and hash use only the URL, so entries that differ
 * only in where are equal.
 */
package app.url.state;

public class UrlEntry {
    public final String url;
    public int where;

    public UrlEntry(String url, int where) {
        this.url = url;
        this.where = where;
    }

    public String getUrl() {
        return url;
    }

    public int getWhere() {
        return where;
    }

    public void setWhere(int where) {
        this.where = where;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance is never equal to a plain one.
        if (o == null || UrlEntry.class != o.getClass()) return false;
        UrlEntry other = (UrlEntry) o;
        return url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
