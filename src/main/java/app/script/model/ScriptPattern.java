package app.script.model;

import app.net.util.JsonUtils;
import app.net.util.WildcardMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Compiled, matching-ready form of a ScriptContent. flags packs three fields: bit 0 enabled, bits
 * 1-3 mode, bits 4 and up run-at. For example, enabled with mode 4 and run-at 2 gives 1 | 4<<1 |
 * 2<<4 = 41.
 */
public class ScriptPattern {
    public int id;
    public String scriptId;
    public String[] includes;
    public String[] excludes;
    public String[] requires;
    public String[][] resources;
    public String content;
    public int flags;
    public int grant;

    public ScriptPattern() {}

    /**
     * Creates a ScriptPattern instance from a ScriptContent object.
     * * This static method converts a ScriptContent instance into a ScriptPattern
     * instance (optimized for pattern matching).
     * It splits include/exclude patterns, handles run-time flags, and parses resources.
     * * @param sc The ScriptContent object to convert.
     * @return A new ScriptPattern instance populated with data from the ScriptContent,
     * or {@code null} if the input {@code sc} is null.
     */
    public static ScriptPattern fromContent(ScriptContent sc) {
        if (sc == null) {
            return null;
        }
        ScriptPattern sp = new ScriptPattern();
        // A null or invalid comment yields a null config, leaving only the content's own fields in
        // effect.
        ScriptMatchConfig smc = ScriptMatchConfig.fromJson(sc.getComment());

        // 1. Basic Information and Flags
        sp.setId(sc.getId());
        sp.setScriptId(sc.getScriptId());
        sp.setEnabled(sc.isEnabled());

        // A config runAt of 0 means "not set" and falls back to the content's value; only the low
        // three bits survive setMode.
        int mode = smc != null && smc.getRunAt() != 0 ? smc.getRunAt() : sc.getRunAt();
        sp.setMode(mode);
        sp.setGrant(sc.getGrants());
        // Must follow setEnabled and setMode, because setRunAt keeps only the low four bits
        // already set.
        sp.setRunAt(sc.getFlags());

        // 2. Pattern Parsing (Matches/Includes and Excludes)
        // --- Parse and Combine Matches/Includes ---
        List<String> excludePatterns = new ArrayList<>();
        List<String> includePatterns = new ArrayList<>();
        if (smc != null) {
            // Config patterns are added first and so take precedence; later content patterns are
            // filtered against them.
            excludePatterns.addAll(JsonUtils.parseJsonArrays(
                    smc.getExcludeMatches(),
                    smc.getExcludes()));
            includePatterns.addAll(JsonUtils.parseJsonArrays(
                    smc.getMatches(),
                    smc.getIncludes()));
        }

        List<String> tempExcludes = JsonUtils.parseJsonArrays(
                sc.getExcludeMatches(),
                sc.getExcludes());
        // A content exclude that also appears in the config's includes is dropped, so the config's
        // include wins.
        if (!tempExcludes.isEmpty()) {
            if (includePatterns.isEmpty()) {
                excludePatterns.addAll(tempExcludes);
            } else {
                for (String value : tempExcludes) {
                    if (!includePatterns.contains(value)) {
                        excludePatterns.add(value);
                    }
                }
            }
        }
        List<String> tempIncludes = JsonUtils.parseJsonArrays(
                sc.getMatches(),
                sc.getIncludes());
        // A content include that is also excluded is dropped. Example: excludes [a], content
        // includes [a, b] give includes [b].
        if (!tempIncludes.isEmpty()) {
            if (excludePatterns.isEmpty()) {
                includePatterns.addAll(tempIncludes);
            }else {
                for (String value : tempIncludes) {
                    if (!excludePatterns.contains(value)) {
                        includePatterns.add(value);
                    }
                }
            }
        }
        // Empty lists become null, which matchesUrl treats as "no includes", so the script matches
        // nothing.
        sp.setIncludes(includePatterns.isEmpty() ? null : includePatterns.toArray(new String[0]));
        sp.setExcludes(excludePatterns.isEmpty() ? null : excludePatterns.toArray(new String[0]));

        // 5. Requires
        List<String> requireList = JsonUtils.parseJsonArray(sc.getRequires());
        sp.setRequires(requireList == null || requireList.isEmpty() ? null : requireList.toArray(new String[0]));

        // 7. Resources
        Map<String, String> resourceMap = JsonUtils.parseJsonMap(sc.getResources());
        if (resourceMap != null && !resourceMap.isEmpty()) {
            // Each row is {name, value}; row order follows the map's iteration order.
            String[][] rs = new String[resourceMap.size()][2];
            int index = 0;
            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                rs[index][0] = entry.getKey();
                rs[index][1] = entry.getValue();
                index++;
            }
            sp.setResources(rs);
        }

        // 8. Content
        String content = sc.getContent();
        if (content == null) {
            // Missing content is normalised to empty so callers never get null.
            content = "";
        }
        sp.setContent(content);
        return sp;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the value stored above the low four bits of the flags.
     */
    public int getRunAt() {
        // Arithmetic shift, so a negative run-at value stays negative.
        return flags >> 4;
    }

    public int getGrant() {
        return grant;
    }

    public int getId() {
        return id;
    }

    public String[] getRequires() {
        return requires;
    }

    public String[][] getResources() {
        return resources;
    }

    public int getMode() {
        // Three bits, so the result is always 0-7.
        return ((flags >> 1) & 0x07);
    }

    public String getScriptId() {
        return scriptId;
    }

    public boolean isEnabled() {
        return (flags & 0x01) == 1;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            flags |= 0x01; // Set bit 0
        } else {
            flags &= ~0x01; // Clear bit 0
        }
    }

    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    public void setGrant(int grant) {
        this.grant = grant;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    public void setRequires(String[] requires) {
        this.requires = requires;
    }

    public void setResources(String[][] resources) {
        this.resources = resources;
    }

    /**
     * Set mode (3 bits: 0-7).
     */
    public void setMode(int mode) {
        // Only bits 1-3 change; a mode above 7 wraps, so 9 is stored as 1.
        this.flags = (this.flags & ~(0x07 << 1)) | ((mode & 0x07) << 1);
    }

    public void setRunAt(int runAt) {
        // Keeps enabled and mode bits; run-at is not masked, so its high bits shift out above bit
        // 27.
        this.flags = (this.flags & 0x0F) | (runAt << 4);
    }

    @Override
    public String toString() {
        return "ScriptPattern{" + "id=" + id + ", scriptId='" + scriptId + '\'' +
                ", includes=" + Arrays.toString(includes) +
                ", excludes=" + Arrays.toString(excludes) +
                ", requires=" + Arrays.toString(requires) +
                ", resources=" + Arrays.toString(resources) +
                ", content='" + content + '\'' +
                ", flags=" + flags +
                ", grant=" + grant +
                '}';
    }

    /**
     * Sets the scriptId (String).
     */
    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * Determines whether a given URL matches this script's pattern.
     * * This method applies the matching rules with this priority:
     * 1. Basic URL validation: The input {@code url} must not be null or empty.
     * 2. Explicit exclusion: If the {@link #excludes} array is not null, iterate through each exclusion pattern.
     * If the URL matches any one of these patterns, the script is explicitly excluded, and
     * this method immediately returns {@code false}.
     * 3. Explicit inclusion: If the script is not excluded, the URL must match at least one of the
     * inclusion patterns listed in the {@link #includes} array. If a match is found,
     * this method returns {@code true}.
     * 4. Default Deny: If the URL is not explicitly excluded and does not match any explicit
     * inclusion pattern (or if the {@link #includes} array is null/empty), the script is not applied,
     * and this method returns {@code false}.
     * * @param url The URL string to check against the script's rules.
     * @return {@code true} if the URL matches the script's rules, {@code false} otherwise.
     */
    public boolean matchesUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        // Checked before excludes, so a script without includes is never applied whatever its
        // excludes are.
        if (includes == null || includes.length == 0) {
            return false;
        }

        // Exclusions are checked first, so a URL matching both lists is rejected.
        if (excludes != null) {
            for (String e : excludes) {
                if (WildcardMatcher.matchesPattern(e, url)) {
                    return false;
                }
            }
        }

        if (includes != null) {
            for (String i : includes) {
                if (WildcardMatcher.matchesPattern(i, url)) {
                    return true;
                }
            }
        }

        return false;
    }
}
