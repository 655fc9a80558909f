/*
 * A mutable kv-table entry with JSON conversion in both directions, using the same seven keys in
 * fromJson and toJson. Lookups through create fill only id, name and value.
 */
package app.storage.sync;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One stored key-value entry of the kv table: a custom search engine or a user agent, told apart
 * by type. The value is the engine's URL template or the user agent string.
 */
public class SearchEngine {
    public int id;
    public int type;
    public String name;
    public String value;
    /**
     * Set only from JSON or by callers; it is 0 when the JSON lacks it, as the type and timestamps
     * are.
     */
    public int status;
    public long createdAt;
    public long modifiedAt;

    /**
     * The value is left null.
     */
    public static SearchEngine create(int id, String name) {
        return create(id, name, null);
    }

    public static SearchEngine create(int id, String name, String value) {
        SearchEngine entry = new SearchEngine();
        entry.setId(id);
        entry.setName(name);
        entry.setValue(value);
        return entry;
    }

    /**
     * Returns null when the object lacks a name or a value, so such entries are never stored.
     */
    public static SearchEngine fromJson(JSONObject json) {
        // isNull is true both for a missing key and for JSON null, so either case rejects the
        // object.
        if (json == null || json.isNull("name") || json.isNull("value")) {
            return null;
        }
        // A missing id becomes 0. The name and value are known to be present after the check
        // above.
        SearchEngine entry = create(json.optInt("id", 0), json.optString("name"), json.optString("value"));
        entry.setType(json.optInt("type", 0));
        entry.setStatus(json.optInt("status", 0));
        entry.setCreatedAt(json.optLong("created_at", 0));
        entry.setModifiedAt(json.optLong("modified_at", 0));
        return entry;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // JSONObject.put declares JSONException. If it is thrown, the warning is logged and the
        // object is returned holding only the keys put before the failure.
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("name", name);
            json.put("value", value);
            json.put("status", status);
            json.put("created_at", createdAt);
            json.put("modified_at", modifiedAt);
        } catch (JSONException e) {
            Timber.w(e);
        }
        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
