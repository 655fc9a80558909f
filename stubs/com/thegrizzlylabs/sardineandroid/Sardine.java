// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid), a WebDAV client that is not
// served by the registry here. Only the members the app calls.
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

    /** PROPFIND with depth 1: the resource at url and, for a collection, its direct members. */
    List<DavResource> list(String url) throws IOException;

    /** GET; the caller closes the returned stream. */
    InputStream get(String url) throws IOException;

    /** PUT of a local file with the given content type. */
    void put(String url, File localFile, String contentType) throws IOException;

    /** MKCOL. */
    void createDirectory(String url) throws IOException;

    /** HEAD: true for a 2xx answer, false for 404. */
    boolean exists(String url) throws IOException;
}
