/*
 * Mutable record for an add-on entry holding two int ids, descriptive text, a code body, a bit
 * flag and tags, parsed from JSON by fromJson. setUrl also rebuilds tags by splitting the url at
 * commas, so url and tags stay in step only when the url is set through setUrl.
 */
package app.data.model;

import app.ui.util.StringUtils;

import org.json.JSONObject;

public class AddonItem {
    public int id;
    public int oid;
    public String name;
    public String author;
    public String url;
    public String info;
    public String code;
    public int flag;
    public String[] tags;

    public AddonItem() {
        oid = 0;
        flag = 0;
        // Starts tags as an empty array rather than null.
        tags = new String[0];
    }

    public static AddonItem fromJson(final JSONObject json) {
        // fromJson never sets id, so it stays 0.
        final AddonItem item = new AddonItem();
        // Without non-null url and code, every field stays at its default and url and code stay
        // null, which isIncomplete reports. This method never returns null.
        if (json != null && !json.isNull("url") && !json.isNull("code")) {
            item.setUrl(json.optString("url"));
            item.setCode(json.optString("code"));
            // Optional keys are read only when they are present and non-null; absent ones keep
            // null, or 0 for oid and flag.
            if (!json.isNull("oid")) {
                item.setOid(json.optInt("oid"));
            }
            if (!json.isNull("name")) {
                item.setName(json.optString("name"));
            }
            if (!json.isNull("author")) {
                item.setAuthor(json.optString("author"));
            }
            if (!json.isNull("info")) {
                item.setInfo(json.optString("info"));
            }
            if (!json.isNull("flag")) {
                // optInt returns the default 0 when the value can't be read as a number.
                item.setFlag(json.optInt("flag", 0));
            }
        }
        return item;
    }

    public String getAuthor() {
        return author;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getOid() {
        return oid;
    }

    public String[] getTags() {
        return tags;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFlagged() {
        // Tests only the lowest bit: flag 3 gives true, flag 2 gives false.
        return (flag & 1) == 1;
    }

    public boolean isComplete() {
        return !isIncomplete();
    }

    public boolean isIncomplete() {
        // An empty string counts as missing, the same as null.
        return url == null || url.isEmpty() || code == null || code.isEmpty();
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setFlag(final int flag) {
        this.flag = flag;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOid(final int oid) {
        this.oid = oid;
    }

    public final void setTags(final String[] tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "AddonItem{" + "id=" + id + ", oid=" + oid + ", name='" + name + '\'' + ", author='" + author + '\'' + ", url='" + url + '\'' + ", info='" + info + '\'' + ", code='" + code + '\''
                + ", flag=" + flag + '}';
    }

    public void setUrl(final String url) {
        this.url = url;
        // A null or empty url gives an empty tags array rather than null.
        setTags(url != null && !url.isEmpty() ? StringUtils.splitTrimmed(url,',').toArray(new String[0]) : new String[0]);
    }
}
