package app.filter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter list the user subscribes to: its address, the local file its rules are downloaded to,
 * the title read from the list's header, whether it is used, and when it was last downloaded.
 * Two subscriptions are equal when their addresses are (case ignored).
 */
public class Subscription {
    public String url;
    public String title;
    public String filePath;
    public boolean enabled = true;
    public long lastUpdated;

    public Subscription() {
    }

    public Subscription(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * One line of JSON; fields that are not set are left out.
     */
    public String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.putOpt("title", title);
            json.putOpt("path", filePath);
            json.put("enabled", enabled);
            // A time of 0 means never downloaded. It is left out of the JSON, and parse reads a
            // missing value back as 0.
            if (lastUpdated > 0) {
                json.put("updated", lastUpdated);
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * Reads a line written by serialize; null for a blank line, bad JSON or a missing address.
     */
    public static Subscription parse(String line) {
        // Blank lines give null, so list readers can drop them the same way as bad entries.
        if (line == null || line.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(line);
            String url = json.optString("url", "");
            if (url.isEmpty()) {
                return null;
            }
            Subscription s = new Subscription(url);
            // isNull is true for a missing key as well as for a JSON null, so a missing title
            // stays null rather than becoming "".
            s.title = json.isNull("title") ? null : json.optString("title");
            s.filePath = json.isNull("path") ? null : json.optString("path");
            // An entry without the flag counts as enabled, like the field's default.
            s.enabled = json.optBoolean("enabled", true);
            s.lastUpdated = json.optLong("updated", 0);
            return s;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Subscription && url != null && url.equalsIgnoreCase(((Subscription) o).url);
    }

    @Override
    public int hashCode() {
        // The address is lower-cased so that addresses differing only in case hash alike, as
        // equals requires.
        return url == null ? 0 : url.toLowerCase().hashCode();
    }
}
