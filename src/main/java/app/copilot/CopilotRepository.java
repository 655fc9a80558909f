/*
 * Declares the operations CopilotManager implements: string settings, streaming chat to a
 * listener, stream cancellation, a one-shot chat completion, and create, read, update and delete
 * calls for threads, messages, providers and suggestions.
 */
package app.copilot;

import java.util.List;

public interface CopilotRepository {

    /*
     * Save and get settings
     */
    void putSetting(String value, String key);

    /**
     * Reads back a value stored by putSetting under the key given as that method's second
     * argument.
     */
    String getSetting(String key);

    /*
     * Streaming process of action methods
     */
    void streamChat(List<ChatMessage> input, ChatBackend backend,
                    String model, ChatStreamListener listener);

    /**
     * Cancels any active stream; the boolean reports the cancel result.
     */
    boolean cancelStream();

    /**
     * Unlike streamChat, this takes a provider name that the implementation resolves to a backend
     * before streaming.
     */
    void streamChatByProviderName(List<ChatMessage> input, String provider,
                                  String model, ChatStreamListener listener);

    boolean saveProvider(String name, ChatBackend provider);

    List<CopilotThread> getAllThreads();

    boolean addThread(CopilotThread thread);

    CopilotMessage getMessageById(String id);

    boolean deleteNonSystemMessages(String id);

    boolean addProvider(ChatBackend provider);

    CopilotThread getThread(String id);

    /**
     * In CopilotManager, a null or empty name yields null without a store lookup.
     */
    ChatBackend getProvider(String name);

    boolean addMessage(CopilotMessage message);

    List<ChatBackend> getProviders();

    boolean saveSuggestion(String id, CopilotSuggestion suggestion);

    List<CopilotSuggestion> getSuggestions();

    List<CopilotSuggestion> getSuggestionsByType(int type);

    boolean updateThread(String id, CopilotThread thread);

    /**
     * Takes a whole array of ids in one call, unlike the single-id deletes.
     */
    boolean deleteThreads(String[] ids);

    boolean updateMessage(String id, CopilotMessage message);

    boolean deleteSuggestionById(String id);

    CopilotSuggestion getSuggestion(String id);

    boolean addSuggestion(CopilotSuggestion content);

    boolean deleteMessageById(String id);

    List<CopilotMessage> getMessagesByThread(String threadId);

    boolean deleteProviderById(String id);

    /*
     * Simple chat completion method
     */
    ChatStreamResponse chatCompletion(List<ChatMessage> input, String provider,
                                      String model);
}
