/*
 * Holds one chat message that belongs to a thread: its text, optional reasoning text, role string,
 * flags and creation and update times. The static factories all go through createMessage, which
 * fills in a new id and timestamps. toChatMessage reduces a message to the role and content a
 * ChatMessage carries.
 */
package app.copilot;

import androidx.annotation.NonNull;

import java.util.UUID;

public class CopilotMessage {

    public String id;
    public String threadId;
    public String content;
    public String reasoningContent;
    public String role;
    public int flags;
    public long updatedAt;
    public long createdAt;

    /**
     * The role-specific factories differ only in the fixed role string they pass: "assistant",
     * "system" or "user".
     */
    public static CopilotMessage createAssistantMessage(String content, String threadId) {
        return createMessage(content, "assistant", threadId);
    }

    /**
     * Each call gets a fresh random UUID string as its id. Any role string is accepted unchecked.
     * flags stays 0 and reasoningContent stays null until set.
     */
    public static CopilotMessage createMessage(String content, String role, String threadId) {
        CopilotMessage message = new CopilotMessage();
        message.setId(UUID.randomUUID().toString());
        message.setThreadId(threadId);
        message.setRole(role);
        message.setContent(content);
        message.setCreatedAt(System.currentTimeMillis());
        // updatedAt is copied from createdAt rather than read from the clock again, so a new
        // message has two equal timestamps.
        message.setUpdatedAt(message.getCreatedAt());
        return message;
    }

    public static CopilotMessage createSystemMessage(String content, String threadId) {
        return createMessage(content, "system", threadId);
    }

    public static CopilotMessage createUserMessage(String content, String threadId) {
        return createMessage(content, "user", threadId);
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

    public String getReasoningContent() {
        return reasoningContent;
    }

    public String getRole() {
        return role;
    }

    public String getThreadId() {
        return threadId;
    }

    public long getUpdatedAt() {
        return updatedAt;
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

    public void setReasoningContent(String reasoningContent) {
        this.reasoningContent = reasoningContent;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Only role and content are copied. The id, threadId, reasoning text, flags and timestamps are
     * dropped.
     */
    public ChatMessage toChatMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setRole(role);
        chatMessage.setContent(content);
        return chatMessage;
    }

    @NonNull
    @Override
    public String toString() {
        return "CopilotMessage{" +
                "id='" + id + '\'' +
                ", threadId='" + threadId + '\'' +
                ", content='" + content + '\'' +
                ", reasoningContent='" + reasoningContent + '\'' +
                ", role='" + role + '\'' +
                ", flags=" + flags +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
