/*
 * Reads and writes the JSON object kept in a script's comment field, which holds a run-at value
 * and four pattern strings. fromJson turns the text into an instance, or null, and toJson does the
 * reverse, returning null when there is nothing to store. ScriptPattern.fromContent uses the
 * parsed form to override run-at and to add include and exclude patterns.
 */
package app.script.model;

import app.net.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptMatchConfig {
    public static final String TAG = "e";

    public int runAt;
    public String matches;
    public String excludeMatches;
    public String includes;
    public String excludes;

    public ScriptMatchConfig() {
    }

    public static ScriptMatchConfig fromJson(String comment) {
        if (comment != null && !comment.isEmpty()) {
            try {
                JSONObject jo = new JSONObject(comment);
                ScriptMatchConfig c = new ScriptMatchConfig();
                // A missing runAt reads as 0, which fromContent treats as unset before falling
                // back to the content's own runAt.
                c.setRunAt(jo.optInt("runAt", 0));
                // With org.json, optString gives an empty string rather than null for a missing
                // key, so a parsed config holds no null pattern fields.
                c.setMatches(jo.optString("matches"));
                c.setExcludeMatches(jo.optString("excludeMatches"));
                c.setIncludes(jo.optString("includes"));
                c.setExcludes(jo.optString("excludes"));
                return c;
            } catch (Exception e) {
                AppLog.logWarningThrowable(TAG, e);
            }
        }
        return null;
    }

    public static String toJson(ScriptMatchConfig c) {
        // Only null strings count as empty here; a config read back by fromJson holds empty
        // strings instead, so it still produces JSON.
        if (c == null
                || (c.getRunAt() == 0 && c.getMatches() == null && c.getExcludeMatches() == null
                && c.getIncludes() == null && c.getExcludes() == null)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject();
            // A runAt of 0 is left out, which fromJson reads back as its default of 0.
            if (c.getRunAt() != 0) {
                jo.put("runAt", c.getRunAt());
            }
            // With org.json, putting a null value removes the key, so null patterns leave no entry
            // in the output.
            jo.put("matches", c.getMatches());
            jo.put("excludeMatches", c.getExcludeMatches());
            jo.put("includes", c.getIncludes());
            jo.put("excludes", c.getExcludes());
            return jo.toString();
        } catch (JSONException e) {
            AppLog.logWarningThrowable(TAG, e);
        }
        return null;
    }

    public String getExcludeMatches() {
        return excludeMatches;
    }

    public String getExcludes() {
        return excludes;
    }

    public String getIncludes() {
        return includes;
    }

    public String getMatches() {
        return matches;
    }

    public int getRunAt() {
        return runAt;
    }

    public void setExcludeMatches(String excludeMatches) {
        this.excludeMatches = excludeMatches;
    }

    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    public void setIncludes(String includes) {
        this.includes = includes;
    }

    public void setMatches(String matches) {
        this.matches = matches;
    }

    public void setRunAt(int runAt) {
        this.runAt = runAt;
    }
}
