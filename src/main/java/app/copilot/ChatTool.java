/*
 * Pairs a tool type with a ChatFunction and writes the type into the JSON object that ChatRequest
 * adds to its tools array.
 */
package app.copilot;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatTool {
    public String type;
    public ChatFunction function;

    public ChatFunction getFunction() {
        return function;
    }

    /**
     * The checked JSONException from put is rethrown unchecked, so the method declares no
     * exception.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (function != null) {
                // a function cannot be serialized
                throw new NullPointerException();
            }

            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return "ChatTool{" +
                "type='" + type + '\'' +
                ", function=" + function +
                '}';
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
