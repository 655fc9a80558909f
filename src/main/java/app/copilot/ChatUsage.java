/*
 * Reads the token counts from a completion's usage object; ChatCompletion.fromJson requires that
 * object and passes it here.
 */
package app.copilot;

import org.json.JSONObject;

public class ChatUsage {
    public int promptTokens;
    public int completeTokens;
    public int totalTokens;

    /**
     * Each count defaults to 0 when its key is missing; completion_tokens is stored in
     * completeTokens.
     */
    public static ChatUsage fromJson(JSONObject json) {
        ChatUsage usage = new ChatUsage();
        usage.setPromptTokens(json.optInt("prompt_tokens", 0));
        usage.setCompleteTokens(json.optInt("completion_tokens", 0));
        usage.setTotalTokens(json.optInt("total_tokens", 0));

        return usage;
    }

    public void setCompleteTokens(int completeTokens) {
        this.completeTokens = completeTokens;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }

    @Override
    public String toString() {
        return "ChatUsage{" +
                "promptTokens=" + promptTokens +
                ", completeTokens=" + completeTokens +
                ", totalTokens=" + totalTokens +
                '}';
    }
}
