/*
 * Implements the copilot repository by passing all thread, message, provider and suggestion
 * operations to the CopilotStore given at construction, keeping settings in an in-memory map and
 * sending chat requests through its own ChatClient. Both streaming methods check their arguments
 * in a fixed order: listener, then input, then backend. A failed check is reported to the listener
 * as a status response: 101 for missing or empty input and 102 for an unresolved backend.
 * Otherwise each client response is forwarded to the listener. chatCompletion makes the same
 * checks but returns its single response directly, adding status 103 for an empty result.
 */
package app.copilot;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CopilotManager implements CopilotRepository {

    /**
     * Only putSetting and getSetting use this map, and nothing here writes its entries to the
     * store.
     */
    public final Map<String, String> settings;
    /**
     * The streaming methods, chatCompletion and cancelStream all share this one client instance.
     */
    public final ChatClient chatClient;
    public final CopilotStore store;

    /**
     * The store is not null-checked here, and every delegating method below dereferences it.
     */
    public CopilotManager(final CopilotStore store) {
        this.settings = new HashMap<>();
        this.store = store;
        this.chatClient = new ChatClient();
    }

    /**
     * The value comes first and the key second, so swapped arguments store silently under the
     * wrong key. A null or empty value or key is ignored, and a repeated key overwrites. For
     * example, putSetting("x", "k") makes getSetting("k") return "x".
     */
    @Override
    public void putSetting(String value, String key) {
        if (value == null || key == null || value.isEmpty() || key.isEmpty()) {
            return;
        }
        settings.put(key, value);
    }

    /**
     * Returns null for a null or empty key and for a key that was never stored.
     */
    @Nullable
    @Override
    public String getSetting(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        return settings.get(key);
    }

    /**
     * A null listener ends the call with nothing reported. Input is checked before the backend, so
     * an empty input with a null backend reports 101, not 102.
     */
    @Override
    public void streamChat(List<ChatMessage> input, ChatBackend backend,
                           String model, ChatStreamListener listener) {
        if (listener == null) {
            return;
        }
        if (input != null && !input.isEmpty()) {
            if (backend != null) {
                // Each response from the client is passed to the listener unchanged, and the
                // fourth argument is passed as null.
                chatClient.streamChat(backend, model, input, null, response -> {
                    listener.onResponse(response);
                });
            } else {
                listener.onResponse(ChatStreamResponse.ofStatusError(102, null));
            }
        } else {
            listener.onResponse(ChatStreamResponse.ofStatusError(101, null));
        }
    }

    @Override
    public boolean cancelStream() {
        // The result is the client's cancel return value.
        return chatClient.cancel();
    }

    /**
     * Same checks and error codes as streamChat, but the backend is looked up by name through
     * getProvider. A null name, an empty name or a name the store doesn't know all report 102.
     */
    @Override
    public void streamChatByProviderName(List<ChatMessage> input, String provider,
                                         String model, ChatStreamListener listener) {
        if (listener == null) {
            return;
        }
        if (input != null && !input.isEmpty()) {
            ChatBackend backend = provider != null
                    ? getProvider(provider) : null;
            if (backend != null) {
                chatClient.streamChat(backend, model, input, null, response -> {
                    listener.onResponse(response);
                });
            } else {
                listener.onResponse(ChatStreamResponse.ofStatusError(102, null));
            }
        } else {
            listener.onResponse(ChatStreamResponse.ofStatusError(101, null));
        }
    }

    /**
     * From here to deleteProviderById, every method except getProvider passes its arguments and
     * the store's result through unchanged, so validation and null handling are up to the store.
     */
    @Override
    public boolean saveProvider(String name, ChatBackend provider) {
        return store.saveProvider(name, provider);
    }

    @Override
    public List<CopilotThread> getAllThreads() {
        return store.getAllThreads();
    }

    @Override
    public boolean addThread(CopilotThread content) {
        return store.addThread(content);
    }

    @Override
    public CopilotMessage getMessageById(String id) {
        return store.getMessageById(id);
    }

    @Override
    public boolean deleteNonSystemMessages(String id) {
        return store.deleteNonSystemMessages(id);
    }

    @Override
    public boolean addProvider(ChatBackend provider) {
        return store.addProvider(provider);
    }

    @Override
    public CopilotThread getThread(String id) {
        return store.getThread(id);
    }

    /**
     * A null or empty name returns null without asking the store. Both name-based chat methods
     * rely on this to turn a bad name into status 102.
     */
    @Nullable
    @Override
    public ChatBackend getProvider(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return store.getProvider(name);
    }

    @Override
    public boolean addMessage(CopilotMessage message) {
        return store.addMessage(message);
    }

    @Override
    public List<ChatBackend> getProviders() {
        return store.getProviders();
    }

    @Override
    public boolean saveSuggestion(String id, CopilotSuggestion suggestion) {
        return store.saveSuggestion(id, suggestion);
    }

    @Override
    public List<CopilotSuggestion> getSuggestions() {
        return store.getSuggestions();
    }

    @Override
    public List<CopilotSuggestion> getSuggestionsByType(int type) {
        return store.getSuggestionsByType(type);
    }

    @Override
    public boolean updateThread(String id, CopilotThread thread) {
        return store.updateThread(id, thread);
    }

    @Override
    public boolean deleteThreads(String[] ids) {
        return store.deleteThreads(ids);
    }

    @Override
    public boolean updateMessage(String id, CopilotMessage message) {
        return store.updateMessage(id, message);
    }

    @Override
    public boolean deleteSuggestionById(String id) {
        return store.deleteSuggestionById(id);
    }

    @Override
    public CopilotSuggestion getSuggestion(String id) {
        return store.getSuggestion(id);
    }

    @Override
    public boolean addSuggestion(CopilotSuggestion content) {
        return store.addSuggestion(content);
    }

    @Override
    public boolean deleteMessageById(String id) {
        return store.deleteMessageById(id);
    }

    @Override
    public List<CopilotMessage> getMessagesByThread(String threadId) {
        return store.getMessagesByThread(threadId);
    }

    @Override
    public boolean deleteProviderById(String id) {
        return store.deleteProviderById(id);
    }

    /**
     * Returns a response without a listener, using the same argument checks as the streaming
     * methods. For example, a non-empty input with a provider name the store doesn't know falls
     * through to status 102.
     */
    @Override
    public ChatStreamResponse chatCompletion(List<ChatMessage> input,
                                             String provider, String model) {
        if (input != null && !input.isEmpty()) {
            ChatBackend backend = provider != null
                    ? getProvider(provider) : null;
            if (backend != null) {
                try {
                    // Any exception from the client becomes a failure response instead of
                    // propagating. Only the first choice's message and finish reason are used.
                    ChatCompletion result = chatClient.chat(backend, model, input);
                    if (result != null && !result.getChoices().isEmpty()) {
                        return ChatStreamResponse.ofComplete(result.getChoices().get(0).getMessage(),
                                result.getChoices().get(0).getFinishReason());
                    } else {
                        // A null result or a result with no choices gives status 103.
                        return ChatStreamResponse.ofStatusError(103, null);
                    }
                } catch (Exception e) {
                    return ChatStreamResponse.ofFailure(e);
                }
            }
            // Reached only when the provider name was null, empty or unknown.
            return ChatStreamResponse.ofStatusError(102, null);
        }
        return ChatStreamResponse.ofStatusError(101, null);
    }
}
