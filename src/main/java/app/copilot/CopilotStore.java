package app.copilot;

import java.util.List;

/**
 * Persistence contract for providers, threads, messages and suggestions; boolean results report
 * whether the store changed.
 */
public interface CopilotStore {

    /*
     * Save a provider under the given name.
     */
    boolean saveProvider(String name, ChatBackend provider);

    /*
     * Return all CopilotThread objects.
     */
    List<CopilotThread> getAllThreads();

    /*
     * Insert the given thread as a new row.
     */
    boolean addThread(CopilotThread thread);

    /*
     * Return the CopilotMessage object identified by the given id.
     */
    CopilotMessage getMessageById(String id);

    /*
     * Delete the messages of the thread with this id, keeping those with role "system".
     */
    boolean deleteNonSystemMessages(String id);

    /*
     * Insert a new provider.
     */
    boolean addProvider(ChatBackend provider);

    /*
     * Return the CopilotThread object identified by the given id.
     */
    CopilotThread getThread(String id);

    /*
     * Return a ChatBackend identified by the given name.
     */
    ChatBackend getProvider(String name);

    /*
     * Insert the given CopilotMessage as a new row.
     */
    boolean addMessage(CopilotMessage message);

    /*
     * Return all ChatBackend providers.
     */
    List<ChatBackend> getProviders();

    /*
     * Save a suggestion.
     */
    boolean saveSuggestion(String id, CopilotSuggestion suggestion);

    /*
     * Return all suggestions and templates.
     */
    List<CopilotSuggestion> getSuggestions();

    /*
     * Return suggestions and templates segmented by type.
     */
    List<CopilotSuggestion> getSuggestionsByType(int type);

    /*
     * Update the thread with the given id.
     */
    boolean updateThread(String id, CopilotThread thread);

    /**
     * Removes every thread whose id is in the array in one call.
     */
    boolean deleteThreads(String[] ids);

    boolean updateMessage(String id, CopilotMessage message);

    boolean deleteSuggestionById(String id);

    CopilotSuggestion getSuggestion(String id);

    boolean addSuggestion(CopilotSuggestion content);

    /**
     * Deletes the message with this id.
     */
    boolean deleteMessageById(String id);

    /**
     * Returns the messages belonging to the thread with this id.
     */
    List<CopilotMessage> getMessagesByThread(String threadId);

    boolean deleteProviderById(String id);
}
