/*
 * Holds one chat service endpoint as public fields with accessors: display name, base url, API
 * key, default model, tags, priority, timeout and last-use time. ChatClient reads only the url and
 * the API key from it, to check the backend and to build each request.
 */
package app.copilot;

import java.util.List;

import app.ui.util.StringUtils;

public class ChatBackend {
    public String name;
    public String url;
    public String apiKey;
    public String model;
    public List<String> tags;
    public int priority;
    public long timeoutSeconds;
    public long lastUsed;

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Replaces the whole tag list with the pieces StringUtils.splitTrimmed returns for the text
     * and a comma separator.
     */
    public void setTagsFromString(String tags) {
        this.tags = StringUtils.splitTrimmed(tags, ',');
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null both when tags was never set and when it is empty, so callers need only one
     * null check.
     */
    public String getFirstTag() {
        return tags != null && !tags.isEmpty() ? tags.get(0) : null;
    }
}
