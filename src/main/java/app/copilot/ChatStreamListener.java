/*
 * Receives each ChatStreamResponse from ChatClient's streaming call, both progress updates and
 * final completion or failure responses.
 */
package app.copilot;

public interface ChatStreamListener {
    void onResponse(ChatStreamResponse response);
}
