/*
 * Holds a tool call's function name and its arguments text, read from and written to the function
 * object of a tool_calls entry.
 */
package app.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageToolCallFunction {
    public String name;
    public String arguments;

    public ChatMessageToolCallFunction() {
    }

    /**
     * ChatClient's stream handler starts each tool call with empty name and arguments, so that
     * streamed pieces append to strings instead of to null.
     */
    public ChatMessageToolCallFunction(String name, String arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    /**
     * Missing keys leave name or arguments null; arguments is kept as the raw string the server
     * sent, not parsed.
     */
    public static ChatMessageToolCallFunction fromJson(JSONObject json) throws JSONException {
        ChatMessageToolCallFunction function = new ChatMessageToolCallFunction();
        function.setName(CopilotUtils.optStringOrNull(json, "name"));
        function.setArguments(CopilotUtils.optStringOrNull(json, "arguments"));

        return function;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * With org.json, a null name or arguments drops that key from the output.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("arguments", arguments);

        return result;
    }

    @Override
    public String toString() {
        return "ChatMessageToolCallFunction{" +
                "name='" + name + '\'' +
                ", arguments='" + arguments + '\'' +
                '}';
    }
}
