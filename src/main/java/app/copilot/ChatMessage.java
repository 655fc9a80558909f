/*
 * Represents one chat message in both directions: its role, text, reasoning text, tool calls and
 * the id of the tool call it answers. fromJson reads it from a completion choice or a streamed
 * delta, and toJson writes it into a ChatRequest's messages array. While streaming, ChatClient
 * builds one with the no-argument constructor and grows its content, reasoning text and tool calls
 * chunk by chunk.
 */
package app.copilot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    public String content;
    public String reasoningContent;
    public String role;
    public List<ChatMessageToolCall> toolCalls;
    public String toolCallId;

    /**
     * Leaves every field null; content and role are set later, as createUserMessage and the stream
     * handler do.
     */
    public ChatMessage() {
        this(null, null);
    }
    public ChatMessage(String content, String role) {
        this.content = content;
        this.role = role;
    }

    public static ChatMessage fromJson(JSONObject json) throws JSONException {
        ChatMessage message = new ChatMessage();
        message.setContent(CopilotUtils.optStringOrNull(json, "content"));
        message.setReasoningContent(CopilotUtils.optStringOrNull(json, "reasoning_content"));

        // An absent or empty tool_calls array leaves toolCalls null, so readers need only a null
        // check.
        JSONArray toolCallsArray = json.optJSONArray("tool_calls");
        if (toolCallsArray != null && toolCallsArray.length() > 0) {
            List<ChatMessageToolCall> toolCalls = new ArrayList<>();
            for (int i = 0, size = toolCallsArray.length(); i < size; i++) {
                toolCalls.add(ChatMessageToolCall.fromJson(toolCallsArray.getJSONObject(i)));
            }

            message.setToolCalls(toolCalls);
        }

        message.setToolCallId(CopilotUtils.optStringOrNull(json, "tool_call_id"));
        message.setRole(CopilotUtils.optStringOrNull(json, "role"));
        return message;
    }

    public static ChatMessage createUserMessage(String text) {
        ChatMessage message = new ChatMessage();
        message.setRole("user");
        message.setContent(text);
        return message;
    }

    /**
     * org.json's put drops the key when the value is null, so a message with no content or role is
     * written without that key. Reasoning content is never written back, and tool_calls appears
     * only when the list is non-empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("content", content);
        result.put("role", role);
        if (toolCalls != null && !toolCalls.isEmpty()) {
            JSONArray toolCallsArray = new JSONArray();
            for (ChatMessageToolCall toolCall : toolCalls) {
                toolCallsArray.put(toolCall.toJson());
            }

            result.put("tool_calls", toolCallsArray);
        }

        if(toolCallId != null) {
            result.put("tool_call_id", toolCallId);
        }

        return result;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReasoningContent() {
        return reasoningContent;
    }

    public void setReasoningContent(String reasoningContent) {
        this.reasoningContent = reasoningContent;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * While streaming, this is the list ChatClient mutates in place as tool-call pieces arrive.
     */
    public List<ChatMessageToolCall> getToolCalls() {
        return toolCalls;
    }

    public void setToolCalls(List<ChatMessageToolCall> toolCalls) {
        this.toolCalls = toolCalls;
    }

    public void setToolCallId(String toolCallId) {
        this.toolCallId = toolCallId;
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "content='" + content + '\'' +
                ", reasoningContent='" + reasoningContent + '\'' +
                ", role='" + role + '\'' +
                ", toolCalls=" + toolCalls +
                ", toolCallId='" + toolCallId + '\'' +
                '}';
    }
}
