/*
 * Builds the JSON body of a chat completion request from the model, message history, stream flag,
 * temperature and optional tools. ChatClient.buildRequest creates one per call and sends
 * toJsonString as the POST body.
 */
package app.copilot;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRequest {
    public String model;
    public List<ChatMessage> messages;
    public boolean stream;
    public double temperature;
    public List<ChatTool> tools;

    public ChatRequest(String model, List<ChatMessage> messages, boolean stream, double temperature, List<ChatTool> tools) {
        this.model = model;
        this.messages = messages;
        this.stream = stream;
        this.temperature = temperature;
        this.tools = tools;
    }

    public String toJsonString() throws JSONException {
        return toJson().toString();
    }

    /**
     * messages must be non-null, since it is iterated; each message serializes itself through
     * ChatMessage.toJson, in list order.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("model", model);
        json.put("stream", stream);
        json.put("temperature", temperature);

        JSONArray messagesArray = new JSONArray();
        for (ChatMessage message : messages) {
            messagesArray.put(message.toJson());
        }

        json.put("messages", messagesArray);

        // The tools key is added only for a non-empty list, so a null or empty list sends a plain
        // chat request.
        if (tools != null && !tools.isEmpty()) {
            JSONArray toolsArray = new JSONArray();
            for (ChatTool tool : tools) {
                toolsArray.put(tool.toJson());
            }

            json.put("tools", toolsArray);
        }

        return json;
    }

    /**
     * Leaves tools out of the text.
     */
    @Override
    public String toString() {
        return "ChatRequest{" +
                "model='" + model + '\'' +
                ", messages=" + messages +
                ", stream=" + stream +
                ", temperature=" + temperature +
                '}';
    }
}
