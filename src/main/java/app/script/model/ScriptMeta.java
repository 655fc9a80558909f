/*
 * Plain mutable record of a script's descriptive and bookkeeping data: its numeric id, name,
 * version, icon and page URLs, creation and last-update times, and the enabled and auto-update
 * switches. It holds no matching rules, which live in ScriptContent and ScriptPattern. Every field
 * is public and can also be reached through its getter and setter, with no checks on any value.
 */
package app.script.model;

public class ScriptMeta {
    public int id;

    public String name;

    public String version;

    public String iconUrl;

    /**
     * The home page (default null)
     */
    public String homepageUrl;

    /**
     * The support page (default null)
     */
    public String supportUrl;

    /**
     * The download page (default null)
     */
    public String downloadUrl;

    /**
     * Last changed time
     */
    public long lastUpdatedAt;

    /**
     * Creation time, held as a long like lastUpdatedAt; both stay 0 until set.
     */
    public long createdAt;

    /**
     * Indicates whether the script is enabled
     */
    public boolean enabled;

    /**
     * Indicates whether the script allow auto update
     */
    public boolean autoUpdate;

    /**
     * The empty constructor leaves every string null, both times at 0 and both switches false, so
     * a caller must set the fields before use.
     */
    public ScriptMeta() {}

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public long getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public String getName() {
        return name;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Plain read of the auto-update switch, which is false unless set.
     */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setLastUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists every field except autoUpdate, and prints null strings as the word null inside the
        // quotes.
        return "ScriptMeta{" + "id=" + id + ", name='" + name + '\'' + ", version='" + version + '\'' +
                ", iconUrl='" + iconUrl + '\'' + ", homepageUrl='" + homepageUrl + '\'' +
                ", supportUrl='" + supportUrl + '\'' + ", downloadUrl='" + downloadUrl + '\'' +
                ", lastUpdatedAt=" + lastUpdatedAt + ", createdAt=" + createdAt +
                ", enabled=" + enabled + '}';
    }
}
