/*
 * Plain mutable holder for one script's stored form: numeric id and script id, source text,
 * pattern lists kept as strings, requires and resources, grant and flag bits, the enabled switch
 * and a comment string. ScriptPattern.fromContent reads it, parses the pattern, require and
 * resource strings with JsonUtils, and reads the comment as a match configuration JSON object.
 */
package app.script.model;

public class ScriptContent {
    public int id;
    public String scriptId;
    public String content;
    /**
     * Kept as text; fromContent parses it together with includes into the include list, and
     * excludeMatches together with excludes into the exclude list.
     */
    public String matches;
    public String excludeMatches;
    public String includes;
    public String excludes;
    public String requires;
    public String resources;
    /**
     * A bit set that addGrant ORs values into, so grants accumulate; for example, addGrant(1) then
     * addGrant(4) leaves 5.
     */
    public int grants;
    public int flags;
    public boolean enabled;
    /**
     * Parsed by ScriptMatchConfig.fromJson; when it holds a JSON object with a nonzero runAt, that
     * value replaces the runAt below as the pattern's mode.
     */
    public String comment;
    /**
     * Defaults to 4 until set; fromContent passes it to setMode, which keeps only the low three
     * bits, so 4 stays 4 while 9 would become 1.
     */
    public int runAt = 4;

    public ScriptContent() {}

    public String getContent() {
        return content;
    }

    public String getExcludeMatches() {
        return excludeMatches;
    }

    public String getExcludes() {
        return excludes;
    }

    public int getFlags() {
        return flags;
    }

    public int getGrants() {
        return grants;
    }

    public int getId() {
        return id;
    }

    public String getIncludes() {
        return includes;
    }

    public String getMatches() {
        return matches;
    }

    public String getRequires() {
        return requires;
    }

    public String getResources() {
        return resources;
    }

    public int getRunAt() {
        return runAt;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getComment() {
        return comment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExcludeMatches(String excludeMatches) {
        this.excludeMatches = excludeMatches;
    }

    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        // Shows the content only as its length, with -1 for null, and leaves the comment out.
        return "ScriptContent{" + "id=" + id + ", scriptId='" + scriptId + '\'' +
                ", contentLength='" + (content == null ? -1 : content.length()) + '\'' +
                ", matches='" + matches + '\'' + ", excludeMatches='" + excludeMatches + '\'' +
                ", includes='" + includes + '\'' + ", excludes='" + excludes + '\'' +
                ", runAt=" + runAt + ", requires='" + requires + '\'' +
                ", resources='" + resources + '\''
                + ", flags=" + flags + ", enabled=" + enabled + '}';
    }

    public void setGrants(int grants) {
        this.grants = grants;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIncludes(String includes) {
        this.includes = includes;
    }

    public void setMatches(String matches) {
        this.matches = matches;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public void setRunAt(int runAt) {
        this.runAt = runAt;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Only ORs bits in, so repeating a value changes nothing and no bit is ever cleared here.
     */
    public void addGrant(int value) {
        this.grants |= value;
    }
}
