/*
 * Turns the text of a user script into a ScriptBundle by reading the "// @key value" lines between
 * the header markers. parse collects these values into a fresh ScriptMeta and ScriptContent, then
 * rejects the script if it has no name and fills in the derived fields. Lists and resources are
 * stored as JSON text through JsonUtils. runAtOf and grantOf map header words to the RUN_AT_ and
 * grant bits. setId and setEnabled write both halves, so the two parts stay in step.
 */
package app.script.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.net.util.JsonUtils;
import app.util2.StringCodec;

/**
 * A user script as stored: the list data (ScriptMeta) and the code with its header values
 * (ScriptContent), read from the "// ==UserScript==" header. Both parts share the id.
 */
public class ScriptBundle {
    /** Run-at bits of ScriptContent.runAt. */
    public static final int RUN_AT_START = 1;
    public static final int RUN_AT_END = 2;
    public static final int RUN_AT_IDLE = 4;
    public static final int RUN_AT_MENU = 8;
    /** Flag bit of ScriptContent.flags: the script is not run in frames. */
    public static final int FLAG_NO_FRAMES = 1;
    /** Grant bits, in the order of GRANTS. */
    public static final String[] GRANTS = {
            "getValue", "setValue", "deleteValue", "listValues", "getResourceText", "getResourceURL",
            "addStyle", "xmlhttpRequest", "openInTab", "setClipboard", "notification",
            "registerMenuCommand", "unsafeWindow", "download", "addValueChangeListener", "info"
    };

    public final ScriptMeta meta;
    public final ScriptContent content;

    /**
     * The two parts are kept as given. The bundle's setters change these same objects.
     */
    public ScriptBundle(ScriptMeta meta, ScriptContent content) {
        this.meta = meta;
        this.content = content;
    }

    /**
     * Reads a script's header; null when the text has no header or no @name.
     *
     * @param url where the script came from; used for updates unless the header names an address
     */
    public static ScriptBundle parse(String text, String url) {
        if (text == null) {
            return null;
        }
        // Both markers are searched in the whole text. A missing closing marker gives -1, which is
        // below start, so the script is rejected. Because the markers differ at their third
        // character, they can never start at the same index.
        int start = text.indexOf("==UserScript==");
        int end = text.indexOf("==/UserScript==");
        if (start < 0 || end < start) {
            return null;
        }
        String name = null;
        String namespace = null;
        ScriptMeta meta = new ScriptMeta();
        ScriptContent content = new ScriptContent();
        List<String> matches = new ArrayList<>();
        List<String> excludeMatches = new ArrayList<>();
        List<String> includes = new ArrayList<>();
        List<String> excludes = new ArrayList<>();
        List<String> requires = new ArrayList<>();
        Map<String, String> resources = new LinkedHashMap<>();
        String downloadUrl = null;
        String updateUrl = null;
        // The slice begins at the opening marker, so its first piece holds no "//" and is skipped.
        // The closing marker's line leaves only "//", which has no "@" and is also skipped.
        for (String line : text.substring(start, end).split("\n")) {
            line = line.trim();
            if (!line.startsWith("//")) {
                continue;
            }
            line = line.substring(2).trim();
            if (!line.startsWith("@")) {
                continue;
            }
            int space = indexOfBlank(line);
            String key = (space < 0 ? line.substring(1) : line.substring(1, space)).toLowerCase(Locale.ROOT);
            String value = space < 0 ? "" : line.substring(space).trim();
            switch (key) {
                case "name":
                    // Only the first @name counts. Later @name lines are ignored, while namespace,
                    // version and most other single keys keep their last value.
                    if (name == null) {
                        name = value;
                    }
                    break;
                case "namespace":
                    namespace = value;
                    break;
                case "version":
                    meta.setVersion(value);
                    break;
                case "icon":
                case "iconurl":
                case "icon64":
                case "icon64url":
                    // Whichever of the four icon keys comes first is kept, and later ones are
                    // ignored.
                    if (meta.getIconUrl() == null) {
                        meta.setIconUrl(value);
                    }
                    break;
                case "homepage":
                case "homepageurl":
                case "website":
                case "source":
                    if (meta.getHomepageUrl() == null) {
                        meta.setHomepageUrl(value);
                    }
                    break;
                case "supporturl":
                    meta.setSupportUrl(value);
                    break;
                case "downloadurl":
                    downloadUrl = value;
                    break;
                case "updateurl":
                    updateUrl = value;
                    break;
                case "match":
                    matches.add(value);
                    break;
                case "exclude-match":
                    excludeMatches.add(value);
                    break;
                case "include":
                    includes.add(value);
                    break;
                case "exclude":
                    excludes.add(value);
                    break;
                case "require":
                    requires.add(value);
                    break;
                case "resource": {
                    int blank = indexOfBlank(value);
                    if (blank > 0) {
                        resources.put(value.substring(0, blank), value.substring(blank).trim());
                    }
                    break;
                }
                case "run-at":
                    // A later @run-at replaces an earlier one; the bits are not combined.
                    content.setRunAt(runAtOf(value));
                    break;
                case "grant":
                    content.addGrant(grantOf(value));
                    break;
                case "noframes":
                    // The flag is ORed in, so other flag bits stay set.
                    content.setFlags(content.getFlags() | FLAG_NO_FRAMES);
                    break;
                default:
                    break;
            }
        }
        // An empty @name also rejects the script. Nothing built so far is returned.
        if (name == null || name.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        meta.setName(name);
        // The address is chosen in this order: @downloadURL, then @updateURL, then the url
        // argument. With only "@updateURL u" in the header, u is stored.
        meta.setDownloadUrl(downloadUrl != null ? downloadUrl : updateUrl != null ? updateUrl : url);
        meta.setEnabled(true);
        meta.setCreatedAt(now);
        meta.setLastUpdatedAt(now);
        // The id is derived by StringCodec.hashKey from the namespace, which is null when the
        // header has none, and the name.
        content.setScriptId(StringCodec.hashKey(namespace, name));
        // The whole text is stored, not only the header.
        content.setContent(text);
        content.setEnabled(true);
        // Each list keeps header order and becomes an empty JSON array when its key never
        // appeared.
        content.setMatches(JsonUtils.listToJsonArray(matches));
        content.setExcludeMatches(JsonUtils.listToJsonArray(excludeMatches));
        content.setIncludes(JsonUtils.listToJsonArray(includes));
        content.setExcludes(JsonUtils.listToJsonArray(excludes));
        content.setRequires(JsonUtils.listToJsonArray(requires));
        content.setResources(JsonUtils.mapToJsonObject(resources));
        return new ScriptBundle(meta, content);
    }

    /**
     * Any character Character.isWhitespace accepts counts as a blank, tabs included. Returns -1
     * when there is none.
     */
    public static int indexOfBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown words and "document-idle" give RUN_AT_IDLE. "Document-Start" gives 1, since matching
     * ignores case.
     */
    public static int runAtOf(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "document-start":
                return RUN_AT_START;
            case "document-end":
            case "document-body":
                return RUN_AT_END;
            case "context-menu":
                return RUN_AT_MENU;
            default:
                return RUN_AT_IDLE;
        }
    }

    /**
     * Bit of a granted API; "GM_getValue" and "GM.getValue" give the same one, "none" and unknown
     * names none.
     */
    public static int grantOf(String value) {
        // The three-character prefix is cut off, and matching is case-sensitive.
        // "GM.xmlhttpRequest" becomes "xmlhttpRequest" at index 7, which gives 1 << 7 = 128. The
        // 16 names fit in an int.
        String name = value.startsWith("GM_") || value.startsWith("GM.") ? value.substring(3) : value;
        for (int i = 0; i < GRANTS.length; i++) {
            if (GRANTS[i].equals(name)) {
                return 1 << i;
            }
        }
        return 0;
    }

    public ScriptMeta getMeta() {
        return meta;
    }

    public ScriptContent getContent() {
        return content;
    }

    /** The script's identity (namespace and name), stored as script_id. */
    public String getScriptId() {
        return content.getScriptId();
    }

    public int getId() {
        return meta.getId();
    }

    /**
     * Both parts get the id, which keeps them linked as one stored script.
     */
    public void setId(int id) {
        meta.setId(id);
        content.setId(id);
    }

    public void setEnabled(boolean enabled) {
        meta.setEnabled(enabled);
        content.setEnabled(enabled);
    }

    @Override
    public String toString() {
        return "ScriptBundle{" + meta + ", " + content + "}";
    }
}
