// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid), a WebDAV client that is not
// served by the registry here. One entry of a PROPFIND listing; only the members the app calls.
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

public class DavResource {
    private final String path;
    private final Date creation;
    private final Date modified;

    public DavResource(String path, Date creation, Date modified) {
        this.path = path;
        this.creation = creation;
        this.modified = modified;
    }

    /** The decoded path part of the resource's href, e.g. "/dav/Via/bookmarks.html". */
    public String getPath() {
        return path;
    }

    /** The creationdate property, or null when the server did not give one. */
    public Date getCreation() {
        return creation;
    }

    /** The getlastmodified property, or null when the server did not give one. */
    public Date getModified() {
        return modified;
    }
}
