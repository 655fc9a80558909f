/*
 * Holds one tab's persisted metadata as a mutable record with public fields and matching getters
 * and setters; TabFileCodec fills it from JSON and turns it into a SavedTab.
 */
package app.tabs3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tab metadata, stored in persistent storage.
 */
public class TabEntry {
    /**
     * Identifies the tab; TabFileCodec rejects JSON without a non-empty id, and SavedTab carries
     * this value.
     */
    public String id;
    public String url;
    public String title;
    /**
     * Points to a file holding the tab's parcel-encoded Bundle; when it is null or empty,
     * TabFileCodec.toSavedTab falls back to url and title.
     */
    public String filePath;
    public int flags;
    /**
     * Stays 0 when the JSON lacks the key, since optLong defaults to 0.
     */
    public long lastVisitedAt;

    public TabEntry() {

    }

    public TabEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getFilePath() {
        return filePath;
    }

    public int getFlags() {
        return flags;
    }

    public long getLastVisitedAt() {
        return lastVisitedAt;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilePath(@Nullable String filePath) {
        this.filePath = filePath;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLastVisitedAt(long lastVisitedAt) {
        this.lastVisitedAt = lastVisitedAt;
    }
}
