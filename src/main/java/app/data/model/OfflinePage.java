/*
 * Describes a saved page file by its Uri, display name, MIME type, size and last-modified time.
 */
package app.data.model;

import android.net.Uri;

public class OfflinePage {
    public Uri fileUri;
    public String name;
    public String mimeType;
    public long size;
    public long lastModified;

    public OfflinePage(final Uri fileUri) {
        // Neither constructor sets size, so it stays 0 until setSize is called.
        this(fileUri, null, null, 0);
    }

    public OfflinePage(final Uri fileUri, final String name, final String mimeType, final long lastModified) {
        this.fileUri = fileUri;
        this.name = name;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getUriString() {
        // fileUri must be non-null here, or the call throws.
        return fileUri.toString();
    }

    public boolean isPdf() {
        // The match is exact and case-sensitive, and mimeType must be non-null; the one-argument
        // constructor leaves it null.
        return mimeType.equals("application/pdf");
    }

    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "OfflinePage{" + "fileUri=" + fileUri + ", name='" + name + '\'' + ", mimeType='" + mimeType + '\'' + ", lastModified=" + lastModified + '}';
    }
}
