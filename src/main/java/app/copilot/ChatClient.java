/*
 * Sends chat completion requests to a backend's chat/completions endpoint over HTTP. It works
 * either as one blocking call that returns a parsed ChatCompletion, or as a server-sent event
 * stream whose chunks are merged into a growing ChatMessage. Both paths check the backend with
 * isInvalidBackend and build the POST with buildRequest. At most one stream is tracked at a time,
 * in eventSource, under this object's lock: doStreamChat cancels the previous stream before
 * starting a new one, and each handler calls release, so a replaced or cancelled stream stops
 * reporting errors. Results reach the caller through ChatStreamListener.
 */
package app.copilot;

import com.launchdarkly.eventsource.ConnectionErrorHandler;
import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.EventSource;
import com.launchdarkly.eventsource.Logger;
import com.launchdarkly.eventsource.MessageEvent;
import com.launchdarkly.eventsource.ReadyState;
import com.launchdarkly.eventsource.UnsuccessfulResponseException;

import app.browser.url.UrlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class ChatClient {
    /**
     * Content type of every request body; buildRequest sends the serialized ChatRequest with it.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Used directly by blocking calls, and through a derived client with its own dispatcher by
     * streams. Connects and reads time out after 30 seconds, writes after 60.
     */
    public final OkHttpClient httpClient;
    /**
     * The stream currently in progress, or null; read and written only under this object's lock,
     * in cancel, release and doStreamChat.
     */
    public EventSource eventSource;
    /**
     * Cached by getLogger once it is first built.
     */
    public Logger logger = null;

    public ChatClient() {
        TimeUnit unit = TimeUnit.SECONDS;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30L, unit)
                .readTimeout(30L, unit)
                .writeTimeout(60L, unit)
                .build();
    }

    /**
     * Closes and forgets the tracked stream. Returns true only if that stream had not yet
     * connected, and false when there was no stream. Clearing the field makes release fail for the
     * closed stream, so its onError and parse-failure paths stop without notifying the listener.
     */
    public synchronized boolean cancel() {
        boolean wasConnecting = false;
        if (eventSource != null) {
            wasConnecting = eventSource.getState() == ReadyState.CONNECTING;
            eventSource.close();
            eventSource = null;
        }

        return wasConnecting;
    }

    /**
     * Blocking call with no tools, so the request carries no tools key.
     */
    public ChatCompletion chat(ChatBackend backend, String model, List<ChatMessage> messages) {
        return chatWithTools(backend, model, messages, null);
    }

    /**
     * Blocking call. Any failure is thrown unchecked, including an invalid backend or a status
     * other than 200, which raises UnsuccessfulResponseException with the status code.
     */
    public ChatCompletion chatWithTools(ChatBackend backend, String model, List<ChatMessage> messages, List<ChatTool> tools) {
        try {
            if (isInvalidBackend(backend)) {
                throw new IllegalArgumentException("Invalid backend");
            }

            Request httpRequest = buildRequest(backend, model, messages, false, tools);
            // The try-with-resources closes the response after its body has been read once through
            // string().
            try (Response httpResponse = httpClient.newCall(httpRequest).execute()) {
                if (httpResponse.code() == 200 && httpResponse.body() != null) {
                    return ChatCompletion.parse(httpResponse.body().string());
                } else {
                    throw new UnsuccessfulResponseException(httpResponse.code());
                }
            }
        } catch (Exception exception) {
            // Rethrows checked exceptions such as IOException or JSONException unchanged, although
            // the method declares none.
            throw sneakyThrow(exception);
        }
    }

    public void streamChat(ChatBackend backend, String model, List<ChatMessage> messages, List<ChatTool> tools, ChatStreamListener streamListener) {
        doStreamChat(backend, model, messages, tools, streamListener);
    }

    /**
     * Expects a backend that passed isInvalidBackend; the url must be non-empty, since charAt
     * reads its last character.
     */
    public final Request buildRequest(ChatBackend backend, String model, List<ChatMessage> messages, boolean stream, List<ChatTool> tools) {
        String backendUrl = backend.getUrl();
        // Appends the endpoint path only when it is missing, adding a slash only if needed:
        // base/v1 and base/v1/ both become base/v1/chat/completions, while a url already ending in
        // /chat/completions is kept as is.
        if (!backendUrl.endsWith("/chat/completions")) {
            if (backendUrl.charAt(backendUrl.length() - 1) == '/') {
                backendUrl += "chat/completions";
            } else {
                backendUrl += "/chat/completions";
            }
        }

        // Temperature is fixed at 0.5 for every request; stream selects whether the server answers
        // with server-sent events.
        ChatRequest request = new ChatRequest(model, messages, stream, 0.5, tools);
        String requestBodyText;
        try {
            requestBodyText = request.toJsonString();
        } catch (Exception e) {
            Timber.e(e);
            requestBodyText = "";
        }

        // The API key goes into a Bearer Authorization header, which is why isInvalidBackend
        // rejects keys with characters a header value cannot hold.
        RequestBody httpRequestBody = RequestBody.create(JSON_MEDIA_TYPE, requestBodyText);
        Request httpRequest = new Request.Builder()
                .url(backendUrl)
                .header("Authorization", "Bearer " + backend.getApiKey())
                .post(httpRequestBody)
                .build();

        return httpRequest;
    }

    /**
     * Adapts the event source's Logger interface to Timber.
     */
    public Logger getLogger() {
        if (logger != null) {
            return logger;
        }

        // Created lazily and cached. It routes the event source's log calls to Timber and
        // turns "{}" placeholders into "%s" format specifiers.
        return logger = new Logger() {
            // With one null argument the call falls to the one-argument form, so the remaining
            // value fills the first placeholder. With both present, each {} becomes %s, so "{} of
            // {}" with 3 and 5 logs "3 of 5".
            @Override
            public void debug(String message, Object arg1, Object arg2) {
                if (arg2 == null) {
                    debug(message, arg1);
                } else if (arg1 == null) {
                    debug(message, arg2);
                } else {
                    Timber.d(message.replace("{}", "%s"), arg1, arg2);
                }
            }

            @Override
            public void info(String message) {
                Timber.i(message);
            }

            @Override
            public void warn(String message) {
                Timber.w(message);
            }

            @Override
            public void error(String message) {
                Timber.e(message);
            }

            // A null argument logs the message as it stands, placeholders included.
            @Override
            public void debug(String message, Object arg1) {
                if (arg1 == null) {
                    Timber.d(message);
                } else {
                    Timber.d(message.replace("{}", "%s"), arg1);
                }
            }
        };
    }

    /**
     * Returns true for a null backend, for a url that UrlHelper accepts neither as a web url nor
     * as a file uri, for a null or empty key, or for a key containing a control character other
     * than tab or any character from 0x7F up. Those are the characters OkHttp refuses in a header
     * value, so the check keeps header building from throwing.
     */
    public final boolean isInvalidBackend(ChatBackend backend) {
        if (backend == null) {
            return true;
        } else if (!UrlHelper.instance.isWebUrl(backend.getUrl()) && !UrlHelper.instance.isFileUri(backend.getUrl())) {
            return true;
        } else if (backend.getApiKey() == null || backend.getApiKey().isEmpty()) {
            return true;
        } else {
            for (int i = 0, len = backend.getApiKey().length(); i < len; ++i) {
                char c = backend.getApiKey().charAt(i);
                if (c <= 0x1F && c != 0x09 || c >= 0x7F) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a streaming request and returns at once; every result arrives through streamListener
     * on the event source's callbacks. An invalid backend is reported at once with status 104, and
     * nothing is sent.
     */
    public final void doStreamChat(ChatBackend backend, String model, List<ChatMessage> messages, List<ChatTool> tools, ChatStreamListener streamListener) {
        if (isInvalidBackend(backend)) {
            streamListener.onResponse(ChatStreamResponse.ofStatusError(104, new IllegalArgumentException("Invalid backend")));
            return;
        }

        Request httpRequest = buildRequest(backend, model, messages, true, tools);

        // Closes any earlier stream before this one is tracked, so only one stream is active and
        // the old handler's release calls fail.
        cancel();

        // The handler works only on the stream it was created for.
        final EventSource[] ownSource = new EventSource[1];
        // Per-stream state: message collects the merged reply, finishReason keeps the last
        // non-empty reason seen, lastEmitTime throttles progress, and done records that a final
        // response was already sent.
        EventHandler eventHandler = new EventHandler() {
            private long lastEmitTime;
            private ChatMessage message;
            private boolean done = false;
            private String finishReason = null;

            @Override
            public void onComment(String comment) {
            }

            @Override
            public void onOpen() {
            }

            @Override
            public void onMessage(String event, MessageEvent messageEvent) {
                String data = messageEvent.getData();
                // The [DONE] sentinel ends the stream. The full message goes out as complete, and
                // done is set before close, so a later onClosed reports nothing.
                if (data.equals("[DONE]")) {
                    done = true;
                    streamListener.onResponse(ChatStreamResponse.ofComplete(message, finishReason));
                    ownSource[0].close();
                    release(ownSource[0]);
                    return;
                }

                // Blank data lines carry nothing to merge.
                if (data.isEmpty()) {
                    return;
                }

                try {
                    ChatCompletionDelta completion = ChatCompletionDelta.parse(data);
                    // Only the first choice is merged; a chunk with an empty choices list changes
                    // nothing and emits no progress.
                    if (!completion.getChoices().isEmpty()) {
                        ChatMessage messageDelta = completion.getChoices().get(0).getDelta();
                        String chunkFinishReason = completion.getChoices().get(0).getFinishReason();
                        if (chunkFinishReason != null && !chunkFinishReason.isEmpty()) {
                            finishReason = chunkFinishReason;
                        }

                        // The role comes from the first chunk that has a choice; the roles of
                        // later chunks are ignored.
                        if (message == null) {
                            message = new ChatMessage();
                            message.setRole(messageDelta.getRole());
                        }

                        // Text pieces are appended in arrival order, so "Hel" then "lo" gives
                        // "Hello". Content stays null until a chunk carries some, and reasoning
                        // text below is merged the same way into its own field.
                        if (messageDelta.getContent() != null) {
                            if (message.getContent() == null) {
                                message.setContent("");
                            }

                            message.setContent(message.getContent() + messageDelta.getContent());
                        }

                        if (messageDelta.getReasoningContent() != null) {
                            if (message.getReasoningContent() == null) {
                                message.setReasoningContent("");
                            }

                            message.setReasoningContent(message.getReasoningContent() + messageDelta.getReasoningContent());
                        }

                        if (messageDelta.getToolCalls() != null) {
                            if (message.getToolCalls() == null) {
                                message.setToolCalls(new ArrayList<>());
                            }

                            List<ChatMessageToolCall> messageTools = message.getToolCalls();
                            for (ChatMessageToolCall toolCallDelta : messageDelta.getToolCalls()) {
                                // Tool calls are matched by their index field, not by their
                                // position in the chunk. The first delta for index 0 appends a
                                // blank call with empty id, name and arguments, so later pieces
                                // are concatenated onto strings instead of onto null.
                                if (messageTools.size() <= toolCallDelta.getIndex()) {
                                    ChatMessageToolCall newToolCall = new ChatMessageToolCall();
                                    newToolCall.setIndex(toolCallDelta.getIndex());
                                    newToolCall.setId("");
                                    newToolCall.setType("function");
                                    newToolCall.setFunction(new ChatMessageToolCallFunction("", ""));
                                    messageTools.add(newToolCall);
                                }

                                // concat to the messages tools properties
                                ChatMessageToolCall toolCall = messageTools.get(toolCallDelta.getIndex());
                                // Id, name and arguments arrive in pieces and each is appended:
                                // arguments {"q": then "x"} merge into {"q":"x"}.
                                if (toolCallDelta.getId() != null) {
                                    toolCall.setId(toolCall.getId() + toolCallDelta.getId());
                                }

                                if (toolCallDelta.getFunction() != null) {
                                    if (toolCallDelta.getFunction().getName() != null) {
                                        toolCall.getFunction().setName(toolCall.getFunction().getName() + toolCallDelta.getFunction().getName());
                                    }

                                    if (toolCallDelta.getFunction().getArguments() != null) {
                                        toolCall.getFunction().setArguments(toolCall.getFunction().getArguments() + toolCallDelta.getFunction().getArguments());
                                    }
                                }
                            }
                        }

                        // Progress goes out at most once per 50 ms. lastEmitTime starts at 0, so
                        // the first merged chunk always emits. Skipped updates lose nothing,
                        // because each emit carries the whole message so far and the complete
                        // response carries the final one.
                        long now = System.currentTimeMillis();
                        if (now - lastEmitTime > 50) {
                            lastEmitTime = now;
                            streamListener.onResponse(ChatStreamResponse.ofProgress(message));
                        }
                    }
                } catch (Exception e) {
                    // A chunk that fails to parse or merge ends the stream with what was merged so
                    // far. If release fails, this stream was cancelled or replaced, and nothing is
                    // reported.
                    Timber.e(e);
                    if (!release(ownSource[0])) {
                        // the stream was already closed or cancelled
                        return;
                    }

                    done = true;
                    streamListener.onResponse(ChatStreamResponse.ofPartialError(message, finishReason, e));
                    ownSource[0].close();
                }
            }

            @Override
            public void onClosed() {
                // Reports a close that came before [DONE] and before any error report as a partial
                // error with no throwable, keeping the text merged so far.
                if (!done) {
                    streamListener.onResponse(ChatStreamResponse.ofPartialError(message, finishReason, null));
                }
            }

            @Override
            public void onError(Throwable t) {
                // Same ownership check as the parse-failure path: only the stream still tracked
                // may report the error and close itself.
                if (!release(ownSource[0])) {
                    // the stream was already closed or cancelled
                    return;
                }

                done = true;
                Timber.e(t);
                streamListener.onResponse(ChatStreamResponse.ofPartialError(message, finishReason, t));
                ownSource[0].close();
            }
        };

        // The event source replays the built request's method, headers and body over the shared
        // client, with a dispatcher of its own: closing a stream cancels every call on its
        // client's dispatcher, which would also end a blocking call still running (a title
        // request). A stream the server ends is not reopened, which would send the chat again.
        ownSource[0] = new EventSource.Builder(eventHandler, httpRequest.url())
                .body(httpRequest.body())
                .headers(httpRequest.headers())
                .method(httpRequest.method())
                .client(httpClient.newBuilder().dispatcher(new Dispatcher()).build())
                .logger(getLogger())
                .connectionErrorHandler(t -> t instanceof java.io.EOFException ? ConnectionErrorHandler.Action.SHUTDOWN : ConnectionErrorHandler.Action.PROCEED)
                .build();

        // Published under the lock before start, so a callback that fires early already finds its
        // stream tracked and release succeeds.
        synchronized (this) {
            eventSource = ownSource[0];
        }
        ownSource[0].start();
    }

    // clears the shared field only if it still holds the given stream
    private synchronized boolean release(EventSource source) {
        // Compares by identity, so a stream that was replaced, or cleared by cancel, cannot clear
        // the field that now holds a newer one.
        if (eventSource != source) {
            return false;
        }
        eventSource = null;
        return true;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
