/*
 * Builds and holds prompt snippets of two kinds, distinguished by the type field. Both factories
 * give the object a random id and equal timestamps, and record which placeholders in the content
 * are valid for that type. The placeholders come from CopilotUtils.extractVariables, which keeps
 * only names accepted for the given type. Templates also set flags from those placeholders.
 */
package app.copilot;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Class used as templates and suggestions
 */
public class CopilotSuggestion {

    public String id;
    public String name;
    public String content;
    public Map<String, String> vendors;
    /**
     * Stays null, not empty, when the content has no valid placeholder, which is why
     * isRequiredEmpty checks for both.
     */
    public List<String> requiredTags;
    public int type;  // 1: template; 2: suggestion
    public int flags;
    public long createdAt;
    public long updatedAt;

    /**
     * With type 2, only "{{input}}" survives extraction. For "Summarize {{webpage_content}} for
     * {{input}}", requiredTags becomes ["{{input}}"], and flags stays 0 because this factory never
     * sets it.
     */
    public static CopilotSuggestion createSuggestion(String name, String content) {
        CopilotSuggestion template = new CopilotSuggestion();
        template.setId(UUID.randomUUID().toString());
        template.setName(name);
        template.setContent(content);
        template.setType(2);
        if (content != null && !content.isEmpty()) {
            List<String> required = CopilotUtils.extractVariables(content, template.getType());
            if (!required.isEmpty()) {
                template.setRequiredTags(required);
            }
        }
        template.setCreatedAt(System.currentTimeMillis());
        template.setUpdatedAt(template.getCreatedAt());
        return template;
    }

    /**
     * With type 1, only the three webpage placeholders survive extraction. The same content as
     * above gives requiredTags ["{{webpage_content}}"].
     */
    public static CopilotSuggestion createTemplate(String name, String content) {
        CopilotSuggestion template = new CopilotSuggestion();
        template.setId(UUID.randomUUID().toString());
        template.setName(name);
        template.setContent(content);
        template.setType(1);
        if (content != null && !content.isEmpty()) {
            List<String> required = CopilotUtils.extractVariables(content, template.getType());
            if (!required.isEmpty()) {
                template.setRequiredTags(required);
            }
        }
        // Extraction for type 1 keeps only webpage placeholders, so flags is 1 exactly when
        // requiredTags is non-empty and 0 when it is null.
        template.setFlags(CopilotUtils.hasWebpageVariable(template.getRequiredTags()));
        template.setCreatedAt(System.currentTimeMillis());
        template.setUpdatedAt(template.getCreatedAt());
        return template;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getFlags() {
        return flags;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getRequiredTags() {
        return requiredTags;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * True for a null list and for an empty one.
     */
    public boolean isRequiredEmpty() {
        return requiredTags == null || requiredTags.isEmpty();
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequiredTags(List<String> required) {
        this.requiredTags = required;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CopilotSuggestion{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", content='" + content + '\'' +
                ", vendors=" + vendors +
                ", required=" + requiredTags +
                ", type=" + type +
                ", flags=" + flags +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
