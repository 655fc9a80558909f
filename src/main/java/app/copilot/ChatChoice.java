/*
 * Maps one entry of a non-streaming completion's choices array to its position, finish reason and
 * whole reply message; ChatCompletion.fromJson builds one per entry.
 */
package app.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChoice {
    public ChatMessage message;
    public String finishReason;
    public int index;

    public static ChatChoice fromJson(JSONObject json) throws JSONException {
        ChatChoice choice = new ChatChoice();
        // A missing index defaults to 0, and a missing or null finish_reason stays null.
        choice.setIndex(json.optInt("index", 0));
        choice.setFinishReason(CopilotUtils.optStringOrNull(json, "finish_reason"));

        // The message is optional: without a message object the field stays null, so readers of
        // getMessage must check it.
        JSONObject messageJson = json.optJSONObject("message");
        if (messageJson != null) {
            choice.setMessage(ChatMessage.fromJson(messageJson));
        }

        return choice;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(String finishReason) {
        this.finishReason = finishReason;
    }

    @Override
    public String toString() {
        return "ChatChoice{" +
                "index=" + index +
                ", message=" + message +
                ", finishReason='" + finishReason + '\'' +
                '}';
    }
}
