/*
 * A plain data holder for one conversation thread: id, name, a content preview, flags and creation
 * and update times. It has no factory.
 */
package app.copilot;

import androidx.annotation.NonNull;

public class CopilotThread {

    /**
     * Nothing here assigns an id or timestamps, so the caller must set them; otherwise they stay
     * null and 0.
     */
    public String id;
    public String name;
    public String preview;  // Content preview
    public int flags;
    public long updatedAt;
    public long createdAt;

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

    public String getPreview() {
        return preview;
    }

    public long getUpdatedAt() {
        return updatedAt;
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

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * Only updatedAt changes; createdAt is left as it was.
     */
    public void setUpdatedAt(long lastMessageDate) {
        this.updatedAt = lastMessageDate;
    }

    @NonNull
    @Override
    public String toString() {
        return "CopilotThread{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", preview='" + preview + '\'' +
                ", flags=" + flags +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
