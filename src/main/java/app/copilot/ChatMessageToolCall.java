/*
 * Describes one tool call inside a message: its id, type, function name and arguments, and the
 * index that places it within a streamed reply. fromJson reads it from a tool_calls entry, and
 * toJson writes it back when a message is sent.
 */
package app.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageToolCall {
    public String id;
    public ChatMessageToolCallFunction function;
    public String type;
    /**
     * Used only while streaming, to match a delta to its slot; toJson does not write it.
     */
    public int index;

    public static ChatMessageToolCall fromJson(JSONObject json) throws JSONException {
        ChatMessageToolCall toolCall = new ChatMessageToolCall();
        toolCall.setId(CopilotUtils.optStringOrNull(json, "id"));

        JSONObject functionJson = json.optJSONObject("function");
        if (functionJson != null) {
            toolCall.setFunction(ChatMessageToolCallFunction.fromJson(functionJson));
        }

        toolCall.setType(CopilotUtils.optStringOrNull(json, "type"));
        // Defaults to 0 when absent, so deltas without an index all merge into the first tool
        // call.
        toolCall.setIndex(json.optInt("index", 0));

        return toolCall;
    }

    public ChatMessageToolCallFunction getFunction() {
        return function;
    }

    public void setFunction(ChatMessageToolCallFunction function) {
        this.function = function;
    }

    /**
     * A null id or type is left out, since org.json's put removes the key for a null value;
     * function is written only when it is set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", id);
        if (function != null) {
            result.put("function", function.toJson());
        }
        result.put("type", type);

        return result;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ChatMessageToolCall{" +
                "id='" + id + '\'' +
                ", function=" + function +
                ", type='" + type + '\'' +
                ", index=" + index +
                '}';
    }
}
