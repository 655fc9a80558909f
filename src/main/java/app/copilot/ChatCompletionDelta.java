/*
 * Parses the data text of one streamed chunk into its id, creation time, model and choice deltas.
 * ChatClient's stream handler calls parse for every data line other than [DONE] and merges the
 * first choice into its reply.
 */
package app.copilot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCompletionDelta {
    public String id;
    public int created;
    public String model;
    public List<ChatChoiceDelta> choices;

    /**
     * Lets JSONException propagate as a checked exception; the stream handler catches it and ends
     * the stream with a partial error.
     */
    public static ChatCompletionDelta parse(String jsonString) throws JSONException {
        return ChatCompletionDelta.fromJson(new JSONObject(jsonString));
    }

    public static ChatCompletionDelta fromJson(JSONObject json) throws JSONException {
        ChatCompletionDelta completion = new ChatCompletionDelta();
        completion.setId(CopilotUtils.optStringOrNull(json, "id"));
        // Every field here is optional, and a missing created reads as 0; chunks carry no usage
        // object to parse.
        completion.setCreated(json.optInt("created", 0));
        completion.setModel(CopilotUtils.optStringOrNull(json, "model"));

        // Without a choices array the list stays null, not empty. Each entry that is present must
        // contain a delta object, or ChatChoiceDelta.fromJson throws.
        JSONArray choicesArray = json.optJSONArray("choices");
        if (choicesArray != null) {
            List<ChatChoiceDelta> choices = new ArrayList<>();
            for (int i = 0, size = choicesArray.length(); i < size; i++) {
                choices.add(ChatChoiceDelta.fromJson(choicesArray.getJSONObject(i)));
            }

            completion.setChoices(choices);
        }

        return completion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<ChatChoiceDelta> getChoices() {
        return choices;
    }

    public void setChoices(List<ChatChoiceDelta> choices) {
        this.choices = choices;
    }

    @Override
    public String toString() {
        return "ChatCompletionDelta{" +
                "id='" + id + '\'' +
                ", created=" + created +
                ", model='" + model + '\'' +
                ", choices=" + choices +
                '}';
    }
}
