/*
 * Parses a non-streaming chat completion reply into its id, creation time, model, token usage and
 * list of choices. ChatClient.chatWithTools calls parse on the response body; parse turns the text
 * into a JSONObject and hands it to fromJson, which builds a ChatUsage and one ChatChoice per
 * choices entry.
 */
package app.copilot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCompletion {
    public String id;
    public int created;
    public String model;
    public ChatUsage usage;
    public List<ChatChoice> choices;

    /**
     * Rethrows the checked JSONException unchecked, so callers see malformed text as a
     * JSONException without declaring it.
     */
    public static ChatCompletion parse(String jsonString) {
        try {
            return ChatCompletion.fromJson(new JSONObject(jsonString));
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Unlike the optional fields, created and usage are required: getInt and getJSONObject throw
     * JSONException when either is missing, and the whole parse fails.
     */
    public static ChatCompletion fromJson(JSONObject json) throws JSONException {
        ChatCompletion completion = new ChatCompletion();
        completion.setId(CopilotUtils.optStringOrNull(json, "id"));
        completion.setCreated(json.getInt("created"));
        completion.setModel(CopilotUtils.optStringOrNull(json, "model"));
        completion.setUsage(ChatUsage.fromJson(json.getJSONObject("usage")));

        // When the reply has no choices array, choices stays null rather than becoming an empty
        // list.
        JSONArray choicesArray = json.optJSONArray("choices");
        if (choicesArray != null) {
            List<ChatChoice> choices = new ArrayList<>();
            for (int i = 0, size = choicesArray.length(); i < size; i++) {
                choices.add(ChatChoice.fromJson(choicesArray.getJSONObject(i)));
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

    public void setUsage(ChatUsage usage) {
        this.usage = usage;
    }

    public List<ChatChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<ChatChoice> choices) {
        this.choices = choices;
    }

    @Override
    public String toString() {
        return "ChatCompletion{" +
                "id='" + id + '\'' +
                ", created=" + created +
                ", model='" + model + '\'' +
                ", choices=" + choices +
                ", usage=" + usage +
                '}';
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
