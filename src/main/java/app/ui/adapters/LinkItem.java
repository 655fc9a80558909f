/*
 * Holds the title, url and secure flag for one link row, with equality and hashing over all three
 * fields.
 */
package app.ui.adapters;

import app.util.ObjectUtils;

public class LinkItem {
    public String title;
    public String url;
    public boolean secure;

    public LinkItem(String title, String url, boolean secure) {
        this.title = title;
        this.url = url;
        this.secure = secure;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals a LinkItem.
        if (o == null || LinkItem.class != o.getClass()) return false;
        LinkItem linkItem = (LinkItem) o;
        // Strings are compared with ObjectUtils.areEqual, the same helper LinkItem uses for titles
        // that may be null.
        return secure == linkItem.secure && ObjectUtils.areEqual(title, linkItem.title)
                && ObjectUtils.areEqual(url, linkItem.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal items always produce equal hash
        // codes.
        return ObjectUtils.hash(title, url, secure);
    }
}
