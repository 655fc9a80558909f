/*
 * Maps one entry of a streamed chunk's choices array to its position, an optional finish reason
 * and the partial message in delta, which ChatClient appends to the reply it is building.
 */
package app.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChoiceDelta {
    public ChatMessage delta;
    public String finishReason;
    public int index;

    public static ChatChoiceDelta fromJson(JSONObject json) throws JSONException {
        ChatChoiceDelta choice = new ChatChoiceDelta();
        choice.setIndex(json.optInt("index", 0));
        choice.setFinishReason(CopilotUtils.optStringOrNull(json, "finish_reason"));
        // Unlike ChatChoice, the object is required here: a chunk without delta throws
        // JSONException, which ChatClient's stream handler reports as a partial error.
        choice.setDelta(ChatMessage.fromJson(json.getJSONObject("delta")));

        return choice;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ChatMessage getDelta() {
        return delta;
    }

    public void setDelta(ChatMessage delta) {
        this.delta = delta;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(String finishReason) {
        this.finishReason = finishReason;
    }

    @Override
    public String toString() {
        return "ChatChoiceDelta{" +
                "index=" + index +
                ", delta=" + delta +
                ", finishReason='" + finishReason + '\'' +
                '}';
    }
}
