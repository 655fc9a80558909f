/*
 * Carries one streaming result to a ChatStreamListener: a status code, the message merged so far,
 * the finish reason and any error. Status 0 marks progress, 1 completion and 100 a failure, while
 * ofStatusError takes its code from the caller; ChatClient passes 104 for an invalid backend.
 */
package app.copilot;

public class ChatStreamResponse {
    public final int status;
    public final ChatMessage chatMessage;
    public final String finishReason;
    public final Throwable throwable;

    public ChatStreamResponse(int status, ChatMessage chatMessage, String finishReason, Throwable throwable) {
        this.status = status;
        this.chatMessage = chatMessage;
        this.finishReason = finishReason;
        this.throwable = throwable;
    }

    public static ChatStreamResponse ofStatusError(int status, Throwable throwable) {
        return new ChatStreamResponse(status, null, null, throwable);
    }

    public static ChatStreamResponse ofFailure(Throwable throwable) {
        return new ChatStreamResponse(100, null, null, throwable);
    }

    /**
     * Used when a stream stops early. The message may be partly filled, or null if no chunk was
     * merged, and throwable is null when the stream only closed.
     */
    public static ChatStreamResponse ofPartialError(ChatMessage chatMessage, String finishReason, Throwable throwable) {
        return new ChatStreamResponse(100, chatMessage, finishReason, throwable);
    }

    public static ChatStreamResponse ofComplete(ChatMessage chatMessage, String finishReason) {
        return new ChatStreamResponse(1, chatMessage, finishReason, null);
    }

    /**
     * Progress responses carry no finish reason; it comes only with the final response.
     */
    public static ChatStreamResponse ofProgress(ChatMessage chatMessage) {
        return new ChatStreamResponse(0, chatMessage, null, null);
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public int getStatus() {
        return status;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Every status other than 0 and 1 counts as a failure, so both 100 and the 104 of an invalid
     * backend return true.
     */
    public boolean isFailure() {
        return !isComplete() && !isProgress();
    }

    public boolean isComplete() {
        return status == 1;
    }

    public boolean isProgress() {
        return status == 0;
    }

    @Override
    public String toString() {
        return "ChatStreamResponse{" +
                "status=" + status +
                ", chatMessage=" + chatMessage +
                ", finishReason='" + finishReason + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
