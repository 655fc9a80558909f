/*
 * Holds the state behind a chat screen as LiveData: the stored conversations, the open
 * conversation, its rendered message items, the loading flag and the selectable prompt presets.
 * Most repository reads and writes run through Single.fromCallable on the io scheduler, deliver
 * results on the Android main thread, and are routed through Observables.fromPublisher(this).
 * sendMessage opens a conversation when none is open, stores the user message and an empty
 * assistant reply, then streams the answer into onReplyChunk. onReplyChunk rewrites the reply
 * item, saves it, and at the end updates the conversation preview. sendMessage and
 * switchConversation both bump the generation counter, and callbacks that captured an older value
 * skip their follow-up work.
 */
package app.ai.chat;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import java.util.Optional;
import app.ui.util.StringUtils;

import io.noties.markwon.Markwon;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.ui.cell.KeyedLabelItem;
import app.ui.cell.LabeledItem;
import app.ui.cell.SelectableItem;
import app.ui.cell.Shareable;
import app.ui.cell.TextItem;
import app.ui.cell.TextItem2;
import app.copilot.ChatMessage;
import app.copilot.ChatStreamResponse;
import app.copilot.CopilotMessage;
import app.copilot.CopilotSuggestion;
import app.copilot.CopilotThread;
import app.copilot.CopilotUtils;
import app.copilot.ChatBackend;
import app.copilot.CopilotRepository;
import app.flags.ReaderSettings;
import app.rx.bind.Observables;
import app.ui2.SingleEventLiveData;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Single;
import androidx.core.util.Pair;

public class ChatViewModel extends AutoDisposeViewModel {
    public final CopilotRepository repository;
    public final ReaderSettings settings;
    public final Markwon markdown;

    public ChatViewModel(ReaderSettings settings, CopilotRepository repository, Markwon markdown) {
        this.repository = repository;
        this.settings = settings;
        this.markdown = markdown;
    }

    /**
     * Time of the last repository write of a streaming reply. onReplyChunk compares it against the
     * current time so that, while a reply is streaming, it is written at most once every 2000 ms.
     */
    public long lastSaveTime;
    /**
     * Holds the system prompt of the open conversation. On load it comes from the first stored
     * system message, and on creation it comes from resolveSystemPrompt. It is null when no
     * conversation is open, and sendMessage then sends no system message.
     */
    public String systemPrompt = null;
    /**
     * Rolling context sent to the model, with one entry per stored message id in recentMessageIds
     * at the same index. The two lists must always be changed together so that deleteStoredMessage
     * can remove matching entries by a single index.
     */
    public final List<ChatMessage> recentMessages = new ArrayList<>();
    public final List<String> recentMessageIds = new ArrayList<>();
    /**
     * Set by loadAgentAsync and null until that finishes or when the repository has no provider
     * for the output path. While it is null, resolveModel and getAgentModels both return null.
     */
    public ChatBackend agent = null;
    /**
     * Incremented by switchConversation and sendMessage. Async work captures it at start and
     * compares it on return, so results that belong to an earlier chat or reply are not applied.
     */
    public int generation;
    public final MutableLiveData<List<CopilotThread>> conversations = new MutableLiveData<>();
    public final MutableLiveData<CopilotThread> currentChat = new MutableLiveData<>();
    public final MutableLiveData<List<LabeledItem>> messages = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    /**
     * Position in the messages list of the reply row whose text changed. It is set on the main
     * thread after every streamed chunk, so observers can redraw just that row.
     */
    public final MutableLiveData<Integer> changedReplyIndex = new MutableLiveData<>();
    public final MutableLiveData<Integer> pendingCount = new MutableLiveData<>();
    public final MutableLiveData<Shareable> pageContext = new MutableLiveData<>();
    public final SingleEventLiveData<Integer> progress = new SingleEventLiveData<>();
    public final MutableLiveData<Boolean> searchEnabled = new MutableLiveData<>();
    public final MutableLiveData<List<SelectableItem>> presets = new MutableLiveData<>();
    public final MutableLiveData<Integer> backPressedPage = new MutableLiveData<>();
    public final SingleEventLiveData<Void> clearSignal = new SingleEventLiveData<>();
    public final SingleEventLiveData<Void> listSignal = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> toastMessage = new SingleEventLiveData<>();

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<List<LabeledItem>> getMessages() {
        return messages;
    }

    public LiveData<Integer> getPendingCount() {
        return pendingCount;
    }

    /**
     * The argument is ignored. This runs only after cancelStream returned true, so loading is
     * cleared only when a stream was actually stopped.
     */
    private void onLoadingDone(Boolean loading2) {
        loading.setValue(false);
    }

    public void cancelReply() {
        // cancelStream runs on the io scheduler. The filter turns the Single into a Maybe that
        // emits only true, so a false result completes without touching the loading flag.
        Single.fromCallable(repository::cancelStream)
                .filter(x -> x).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onLoadingDone, Timber::w);
    }

    public LiveData<Boolean> getSearchEnabled() {
        return searchEnabled;
    }

    public LiveData<List<SelectableItem>> getPresets() {
        return presets;
    }

    /**
     * For a new chat (no current chat) this asks the repository for type 1 suggestions, and for an
     * open chat it asks for type 2. It runs on the io scheduler when called from reloadPresets.
     */
    private List buildPresetList() {
        boolean isNewChat = getCurrentChat() == null;
        List<SelectableItem> items = new ArrayList<>();
        List<CopilotSuggestion> suggestions = repository.getSuggestionsByType(isNewChat ? 1 : 2);
        boolean hasPage = isNewChat && hasPageContext();
        for (CopilotSuggestion preset : suggestions) {
            // Rejects type 2 presets for a new chat and type 1 presets for an open chat, even if
            // the repository returned them.
            if ((!isNewChat || preset.getType() != 2) && (isNewChat || preset.getType() != 1)) {
                // Flag bit 1 marks page-dependent presets. With page context present on a new
                // chat, only presets with the bit set pass; otherwise, only presets with the bit
                // clear pass. Example: a new chat with page context and flags 1 is added, while
                // flags 0 is skipped. An open chat never counts as having a page.
                if (hasPage != ((preset.getFlags() & 1) == 0)) {
                    items.add(new SelectableItem(preset, false));
                }
            }
        }
        // The selected "default" entry is put first only when at least one preset passed the
        // filters, so an empty result stays empty and getSelectedPreset then returns null.
        if (!items.isEmpty()) {
            CopilotSuggestion casualChat = new CopilotSuggestion();
            casualChat.setId("default");
            casualChat.setName("Casual chat");
            items.add(0, new SelectableItem(casualChat, true));
        }
        return items;
    }

    private void publishPresets(List presetList) {
        presets.setValue(presetList);
    }

    /**
     * Rebuilding replaces the whole list, so any earlier selection is lost and the "default" entry
     * becomes selected again.
     */
    public void reloadPresets() {
        Single.fromCallable(this::buildPresetList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::publishPresets, Timber::w);
    }

    public LiveData<Integer> getChangedReplyIndex() {
        return changedReplyIndex;
    }

    private List loadConversations() {
        return repository.getAllThreads();
    }

    private void publishConversations(List conversations2) {
        conversations.setValue(conversations2);
    }

    public void reloadConversations() {
        Single.fromCallable(this::loadConversations)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::publishConversations, Timber::w);
    }

    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    public LiveData<Integer> getBackPressedPage() {
        return backPressedPage;
    }

    public LiveData<Shareable> getPageContext() {
        return pageContext;
    }

    public LiveData<Integer> getProgress() {
        return progress;
    }

    public LiveData<List<CopilotThread>> getConversations() {
        return conversations;
    }

    public LiveData<CopilotThread> getCurrentChatData() {
        return currentChat;
    }

    public LiveData<Void> getListSignal() {
        return listSignal;
    }

    public LiveData<Void> getClearSignal() {
        return clearSignal;
    }

    /**
     * Returns null until loadAgentAsync has set the agent.
     */
    public List<String> getAgentModels() {
        return agent == null ? null : agent.getTags();
    }

    public final CopilotThread getCurrentChat() {
        return currentChat.getValue();
    }

    /**
     * Runs on the main thread. It clears loading only for the final chunk, but it publishes
     * replyIndex on every chunk so the row is refreshed.
     */
    private void finishReply(boolean finished, int replyIndex) {
        if (finished) {
            Timber.d("message completed");
            loading.setValue(false);
        }
        changedReplyIndex.setValue(replyIndex);
    }

    /**
     * Called for each streamed response. The reply's reasoning and content are replaced, not
     * appended, so each response is taken as the whole text so far.
     */
    private void onReplyChunk(CopilotMessage reply, WeakReference<Context> contextRef, int startGeneration, TextItem2 replyTextItem, int replyIndex, ChatStreamResponse res) {
        if (res.getChatMessage() != null) {
            reply.setReasoningContent(res.getChatMessage().getReasoningContent());
            reply.setContent(res.getChatMessage().getContent());
            reply.setUpdatedAt(System.currentTimeMillis());
        }
        // The result counts as successful when the stream completed, or when it failed after some
        // content or reasoning had arrived. Example: a failure after partial text keeps that text
        // and adds it to history. A failure with nothing received sets flag 1 and replaces the
        // content with a warning-prefixed error message.
        boolean finished = res.isComplete() || res.isFailure();
        boolean success = res.isComplete() || !(TextUtils.isEmpty(reply.getContent()) && TextUtils.isEmpty(reply.getReasoningContent()));
        if (finished && !success) {
            // Flag 1 keeps this error reply out of the model context, both in addToHistory and
            // when loadConversationData rebuilds the history.
            reply.setFlags(1);
            reply.setContent(String.format(Locale.getDefault(), "❗%s", CopilotUtils.getErrorMessage(contextRef.get(), res)));
        }
        // The reply object above is still mutated, but once another send or switch has bumped
        // generation, no UI update, save or preview change is made for it.
        if (generation != startGeneration) return;
        replyTextItem.setText(renderMessage(reply));
        // While streaming, the reply is stored at most every two seconds
        if (finished || System.currentTimeMillis() - lastSaveTime > 2000) {
            repository.updateMessage(reply.getId(), reply);
            lastSaveTime = System.currentTimeMillis();
        }
        if (finished) {
            CopilotThread conversation = getCurrentChat();
            conversation.setUpdatedAt(System.currentTimeMillis());
            // The preview is the rendered label cut to 200 characters by
            // StringUtils.truncateChars. A null or empty result becomes a single space.
            CharSequence preview = StringUtils.truncateChars(replyTextItem.getLabel(), 200);
            String defaultIfEmpty = StringUtils.defaultIfEmpty(preview != null ? preview.toString() : null, " ");
            conversation.setPreview(defaultIfEmpty);
            listSignal.postValue(null);
            if (success) {
                // Only successful replies enter the context. The user prompt was already added in
                // sendMessage.
                addToHistory(reply);
            }
            repository.updateThread(conversation.getId(), conversation);
        }
        boolean finalFinished = finished;
        // LiveData.setValue must run on the main thread, so the reply index and the loading flag
        // are handed to it there.
        AndroidSchedulers.mainThread().scheduleDirect(() -> finishReply(finalFinished, replyIndex));
    }

    /**
     * Runs on the io scheduler. Only non-system messages are deleted, so the system prompt
     * survives. When the delete reports success, the preview is cleared and the thread is saved.
     */
    private Boolean clearConversationMessages(CopilotThread conversation) {
        if (repository.deleteNonSystemMessages(conversation.getId())) {
            conversation.setPreview(null);
            conversation.setUpdatedAt(System.currentTimeMillis());
            repository.updateThread(conversation.getId(), conversation);
            return true;
        }
        return false;
    }

    private void onMessagesCleared(CopilotThread thread, Boolean success) {
        if (success) {
            // Forcing a switch to the same id reloads the conversation from storage, which
            // rebuilds the message items and the context. Without force, switchConversation would
            // return early because the id matches the open chat.
            switchConversation(thread.getId(), true);
            listSignal.setNullValue();
        }
    }

    /**
     * Runs on the io scheduler. When the message is in the context window, it is removed from both
     * parallel lists at the same index; otherwise only storage changes.
     */
    private Boolean deleteStoredMessage(String messageId) {
        if (repository.deleteMessageById(messageId)) {
            int index = recentMessageIds.indexOf(messageId);
            if (index >= 0) {
                recentMessageIds.remove(index);
                recentMessages.remove(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Searches from the end and removes only the last item whose key matches. The preview is
     * recomputed only when that item was the last one shown. Example: in a three-item list,
     * removing index 2 takes the preview from index 1's label, and an emptied list clears the
     * preview.
     */
    private void onMessageRemoved(String id, Boolean success) {
        if (success) {
            List<LabeledItem> items = messages.getValue();
            if (items == null || items.isEmpty()) return;
            List<LabeledItem> list = new ArrayList<>(items);
            boolean removed = false;
            boolean needsNotify = false;
            int lastIndex = list.size() - 1;
            int index = lastIndex;
            while (index >= 0) {
                if (id.equals(list.get(index).getKey())) {
                    list.remove(index);
                    removed = true;
                    needsNotify = index == lastIndex;
                    break;
                }
                index--;
            }
            if (removed) {
                CopilotThread chat = getCurrentChat();
                if (needsNotify && chat != null) {
                    if (list.isEmpty()) {
                        chat.setPreview(null);
                    } else {
                        CharSequence updatedPreview = StringUtils.truncateChars(list.get(list.size() - 1).getLabel(), 200);
                        chat.setPreview(StringUtils.defaultIfEmpty(updatedPreview != null ? updatedPreview.toString() : null, " "));
                    }
                    repository.updateThread(chat.getId(), chat);
                    listSignal.setNullValue();
                }
                messages.setValue(list);
            }
        }
    }

    private void onConversationsRemoved(Pair pair) {
        // pair.first is the delete result and pair.second tells whether the open conversation was among the
        // deleted ones.
        if ((Boolean) pair.first) {
            reloadConversations();
            // selectConversation(null) resets to the empty new-chat state because the open
            // conversation no longer exists.
            if ((Boolean) pair.second) {
                selectConversation(null);
            }
        }
    }

    public void setProgress(int value) {
        progress.setValue(value);
    }

    public void setPendingCount(int value) {
        pendingCount.setValue(value);
    }

    public void setToastMessage(String value) {
        toastMessage.setValue(value);
    }

    public void setPageContext(Shareable content) {
        pageContext.setValue(content);
    }

    public boolean hasPageContext() {
        return pageContext.getValue() != null;
    }

    /**
     * A value that was never set counts as not loading.
     */
    public boolean isLoading() {
        return loading.getValue() != null && loading.getValue() == Boolean.TRUE;
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled.setValue(enabled);
    }

    public void setBackPressedPage(int page) {
        backPressedPage.setValue(page);
    }

    public void triggerClear() {
        clearSignal.setNullValue();
    }

    /**
     * Joins the open thread's messages into one markdown text. Returns null when there is no open
     * thread or nothing was written, and Maybe.fromCallable then completes empty.
     */
    private String buildContextText() {
        CopilotThread thread = getCurrentChat();
        if (thread == null) return null;
        List<CopilotMessage> messages2 = repository.getMessagesByThread(thread.getId());
        boolean atTop = true;
        StringBuilder sb = new StringBuilder();
        for (CopilotMessage message : messages2) {
            // Only system messages before the first other message are skipped. A system message
            // that appears later is written out like any other reply.
            if (!atTop || !"system".equals(message.getRole())) {
                atTop = false;
                if ("user".equals(message.getRole())) {
                    // User messages become "## " headings. Reasoning from other roles is quoted
                    // line by line with "> " before the content.
                    sb.append("## ");
                } else if (!TextUtils.isEmpty(message.getReasoningContent())) {
                    sb.append("> ").append(message.getReasoningContent().replace("\n", "\n> "));
                }
                sb.append(message.getContent()).append("\n\n");
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * No scheduler is applied here, so the repository read runs wherever the caller subscribes.
     */
    public Maybe<String> getContextTextAsync() {
        return Maybe.fromCallable(this::buildContextText);
    }

    public Maybe<String> loadMessageTextAsync(String messageId) {
        return Maybe.fromCallable(() -> loadMessageText(messageId));
    }

    private String loadMessageText(String messageId) {
        // A null or empty id, or an id with no stored message, yields null, so the Maybe completes
        // empty.
        if (messageId == null || messageId.isEmpty()) return null;
        CopilotMessage message = repository.getMessageById(messageId);
        if (message == null) return null;
        return formatMessageText(message);
    }

    /**
     * Makes a blocking completion request with a title instruction, the page title as an extra
     * user message when there is one, and the given text. If the reply is incomplete or empty, the
     * title falls back to StringUtils.truncate(text, 20). Returns the result of saving the thread.
     */
    private Boolean generateTitle(String text, CopilotThread thread) {
        List<ChatMessage> messages2 = new ArrayList<>();
        messages2.add(new ChatMessage("Act as an Expert Title Summarizer. Generate a concise summary title (max 10 words, one sentence) in the same language as the input text. If the input contains proper terms (e.g., 'Java/Python'), prioritize the user's language context over term language. Avoid markdown formatting.", "system"));
        Shareable pageContent2 = pageContext.getValue();
        if (pageContent2 != null) {
            messages2.add(ChatMessage.createUserMessage(pageContent2.getTitle()));
        }
        messages2.add(ChatMessage.createUserMessage(text));
        ChatStreamResponse response = repository.chatCompletion(messages2, settings.getOutputPath(), resolveModel());
        thread.setName(response.isComplete() && response.getChatMessage() != null && !TextUtils.isEmpty(response.getChatMessage().getContent()) ? response.getChatMessage().getContent().trim() : StringUtils.truncate(text, 20));
        return repository.updateThread(thread.getId(), thread);
    }

    private void onTitleGenerated(int startGeneration, Boolean success) {
        // Re-setting the same object makes observers see the new name. This is skipped when
        // generation moved on, though the title was already saved.
        if (success && startGeneration == generation) {
            currentChat.setValue(currentChat.getValue());
        }
    }

    public final void requestTitle(String text) {
        CopilotThread conversation = getCurrentChat();
        if (conversation == null) return;
        // Captured before the async work, so onTitleGenerated can tell whether a send or switch
        // happened in between.
        int startGeneration = generation;
        Single.fromCallable(() -> generateTitle(text, conversation))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe((success) -> onTitleGenerated(startGeneration, success), Timber::w);

    }

    /**
     * Wrapped in Optional because a Single cannot emit null, and a missing provider would
     * otherwise become an error instead of a null agent.
     */
    private Optional fetchAgent() {
        String path = settings.getOutputPath();
        return Optional.ofNullable(repository.getProvider(path));
    }

    private void onAgentLoaded(Optional optional) {
        agent = (ChatBackend) optional.orElse(null);
    }

    public void loadAgentAsync() {
        Single.fromCallable(this::fetchAgent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe((maybeAgent) -> onAgentLoaded(maybeAgent), Timber::w);
    }

    /**
     * Maps one placeholder tag to its value. The URL comes from the subtitle, and page content
     * comes only from a TextItem's detail. Time is formatted with the default locale, and any
     * unknown tag gives null. Callers turn null into an empty string.
     */
    public final String resolveTemplateVariable(String tag, Shareable content, String userInput) {
        if ("{{webpage_url}}".equals(tag)) {
            return content != null ? content.getSubtitle() : null;
        } else if ("{{webpage_title}}".equals(tag)) {
            return content != null ? content.getTitle() : null;
        } else if ("{{webpage_content}}".equals(tag)) {
            if (content instanceof TextItem) {
                return ((TextItem) content).getDetail();
            } else {
                return null;
            }
        } else if ("{{time}}".equals(tag)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEEE (ZZZZ)", Locale.getDefault());
            return format.format(new Date());
        } else if ("{{input}}".equals(tag)) {
            return userInput;
        } else {
            return null;
        }
    }

    /**
     * A preset other than "default" supplies the prompt. When isRequiredEmpty is true, its content
     * is used as is; otherwise each non-empty tag is filled from the page content with no user
     * input, so {{input}} becomes empty. Without a chosen preset, CopilotUtils builds the prompt
     * from the page content.
     */
    public final String resolveSystemPrompt(Shareable content) {
        CopilotSuggestion selectedPreset = getSelectedPreset();
        if (selectedPreset != null && !"default".equals(selectedPreset.getId())) {
            if (selectedPreset.isRequiredEmpty()) {
                return selectedPreset.getContent();
            }
            String result = selectedPreset.getContent();
            for (String var : selectedPreset.getRequiredTags()) {
                if (var != null && !var.isEmpty()) {
                    result = result.replace(var, StringUtils.emptyIfNull(resolveTemplateVariable(var, content, null)));
                }
            }
            return result;
        }
        return CopilotUtils.buildSystemPrompt(content, null);
    }

    /**
     * Used for messages in an already open chat. A preset for which isRequiredEmpty is true is put
     * above the text, separated by a newline. Otherwise its tags are filled with no page content
     * and the text as input. Example: "Translate: {{input}}" with "hola" gives "Translate: hola".
     */
    public final String applyPresetTemplate(String content) {
        CopilotSuggestion selectedPreset = getSelectedPreset();
        if (selectedPreset != null && !"default".equals(selectedPreset.getId())) {
            if (selectedPreset.isRequiredEmpty()) {
                return selectedPreset.getContent() + "\n" + content;
            }
            String result = selectedPreset.getContent();
            for (String var : selectedPreset.getRequiredTags()) {
                result = result.replace(var, StringUtils.emptyIfNull(resolveTemplateVariable(var, null, content)));
            }
            return result;
        }
        return content;
    }

    public final CharSequence renderMessage(CopilotMessage message) {
        return markdown.toMarkdown(formatMessageText(message));
    }

    /**
     * Returns the first selected preset, or null when presets were never loaded, are empty, or
     * none is selected.
     */
    public final CopilotSuggestion getSelectedPreset() {
        List<SelectableItem> options = presets.getValue();
        if (options != null && !options.isEmpty()) {
            for (SelectableItem selectableItem : options) {
                if (selectableItem.getSelected()) {
                    return selectableItem.getItem();
                }
            }
        }
        return null;
    }

    /**
     * Uses the model stored in settings when the agent lists it among its tags, and otherwise the
     * agent's first tag.
     */
    public String resolveModel() {
        if (agent == null || agent.getTags() == null) {
            return null;
        } else {
            String selected = settings.getPath();
            return agent.getTags().contains(selected) ? selected : agent.getFirstTag();
        }
    }

    /**
     * The order matters here. currentChat is set before requestTitle, which returns early when no
     * chat is open. The system prompt is resolved before it is stored as the first message. The
     * page URL is stored under the conversation id only for TextItem content.
     */
    public final CopilotThread createConversation(String content) {
        CopilotThread conversation = new CopilotThread();
        conversation.setId(UUID.randomUUID().toString());
        conversation.setCreatedAt(System.currentTimeMillis());
        conversation.setUpdatedAt(conversation.getCreatedAt());
        conversation.setPreview(StringUtils.defaultIfEmpty(StringUtils.truncate(content, 200), " "));
        listSignal.setNullValue();
        currentChat.setValue(conversation);
        Shareable pageContent = pageContext.getValue();
        systemPrompt = resolveSystemPrompt(pageContent);
        repository.addThread(conversation);
        repository.addMessage(CopilotMessage.createSystemMessage(systemPrompt, conversation.getId()));
        requestTitle(content);
        if (pageContent instanceof TextItem) {
            repository.putSetting(conversation.getId(), ((TextItem) pageContent).getUrl());
        }
        return conversation;
    }

    /**
     * Rebuilds the list so that only items whose id equals the given one are selected, reusing
     * unchanged items. A null id deselects all items. LiveData is published only when at least one
     * selection changed.
     */
    public void selectPreset(String id) {
        List<SelectableItem> oldList = presets.getValue();
        if (oldList != null && !oldList.isEmpty()) {
            List<SelectableItem> newList = new ArrayList<>();
            int changes = 0;
            for (SelectableItem selectableItem : oldList) {
                boolean selected = id != null && id.equals(selectableItem.getItem().getId());
                if (selected == selectableItem.getSelected()) {
                    newList.add(selectableItem);
                } else {
                    newList.add(new SelectableItem(selectableItem.getItem(), selected));
                    ++changes;
                }
            }
            if (changes > 0) {
                presets.setValue(newList);
            }
        }
    }

    // Keeps a bounded window of recent messages that is sent to the model as context
    public final void addToHistory(CopilotMessage message) {
        // Error replies (flag 1) and messages with empty content are never added.
        if (message != null && (message.getFlags() & 1) == 0 && !TextUtils.isEmpty(message.getContent())) {
            // The oldest pair is dropped once the size exceeds 18, before the new one is added. So
            // the list settles at 19: with 19 entries, one is removed and one is added.
            if (recentMessages.size() > 18) {
                recentMessages.remove(0);
                recentMessageIds.remove(0);
            }

            recentMessages.add(message.toChatMessage());
            recentMessageIds.add(message.getId());
        }
    }

    /**
     * Copies the current list so that observers receive a new instance. A null or empty argument
     * leaves the list untouched.
     */
    public final void appendMessages(LabeledItem... newItems) {
        if (newItems != null && newItems.length != 0) {
            List<LabeledItem> replyItems = messages.getValue() == null ? new ArrayList<>() : new ArrayList<>(messages.getValue());
            for (LabeledItem item : newItems) {
                replyItems.add(item);
            }
            messages.setValue(replyItems);
        }
    }

    /**
     * A null or empty name keeps the stored model.
     */
    public void setModelName(String name) {
        if (name != null && !name.isEmpty()) {
            settings.setPath(name);
        }
    }

    /**
     * Reasoning is shown as a markdown blockquote above the content. Example: reasoning "a\nb"
     * with content "c" gives ">a\n>b\n\nc". Without reasoning, the content is used, with null
     * turned into an empty string.
     */
    public final String formatMessageText(CopilotMessage replyItem) {
        if (replyItem.getReasoningContent() != null && !replyItem.getReasoningContent().isEmpty()) {
            StringBuilder quoted = new StringBuilder(">");
            quoted.append(replyItem.getReasoningContent().replace("\n", "\n>"));
            if (replyItem.getContent() != null && !replyItem.getContent().isEmpty()) {
                quoted.append("\n\n").append(replyItem.getContent());
            }
            return quoted.toString();
        } else {
            return StringUtils.emptyIfNull(replyItem.getContent());
        }
    }

    /**
     * Runs on the io scheduler. The first system message sets systemPrompt, and only messages
     * stored after its index are turned into display items.
     */
    private Pair loadConversationData(String id) {
        CopilotThread conversation = repository.getThread(id);
        List<CopilotMessage> storedReplies = repository.getMessagesByThread(id);
        int systemIndex = 0;
        systemPrompt = null;
        int storedSize = storedReplies.size();
        for (int i = 0; i < storedSize; i++) {
            if (systemPrompt == null && "system".equals(storedReplies.get(i).getRole())) {
                systemPrompt = storedReplies.get(i).getContent();
                systemIndex = i;
                break;
            }
        }
        recentMessages.clear();
        recentMessageIds.clear();
        // Only the last 18 stored messages can enter the context. Example: with 30 messages and
        // the system message at index 0, max(1, 12) gives 12, so indices 12 to 29 are considered,
        // minus error or empty ones.
        int compressionIndex = Math.max(systemIndex + 1, storedReplies.size() - 9 * 2);
        List<LabeledItem> messages2 = new ArrayList<>();
        for (int i = systemIndex + 1; i < storedSize; i++) {
            CopilotMessage message = storedReplies.get(i);
            messages2.add(toChatItem(message));
            if (i >= compressionIndex && (message.getFlags() & 1) == 0
                    && message.getContent() != null && !message.getContent().isEmpty()) {
                recentMessages.add(message.toChatMessage());
                recentMessageIds.add(message.getId());
            }
        }
        return Pair.create(conversation, messages2);
    }

    private void onConversationLoaded(Pair pair) {
        // If the thread no longer exists, the current state is kept, but presets are still
        // reloaded.
        if (pair.first != null) {
            currentChat.setValue((CopilotThread) pair.first);
            messages.setValue((List<LabeledItem>) pair.second);
            loading.setValue(false);
        }
        reloadPresets();
    }

    public void switchConversation(String id, boolean force) {
        CopilotThread currentChat = this.getCurrentChat();
        // The flag is true when the requested id matches the open chat, or when both are empty or
        // null. Without force, that case returns with nothing changed.
        boolean chatIdChanged = TextUtils.isEmpty(id) ? currentChat == null : currentChat != null && id.equals(currentChat.getId());
        if (!force && chatIdChanged) return;
        // Bumping generation before cancelling makes chunk and title callbacks from the old chat
        // skip their work.
        ++generation;
        cancelReply();
        if (id != null && !id.isEmpty()) {
            Single.fromCallable(() -> this.loadConversationData(id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromPublisher(this))
                    .subscribe(pair -> this.onConversationLoaded(pair), Timber::w);
        } else {
            // An empty id resets at once to the new-chat state, with no storage access.
            this.systemPrompt = null;
            this.recentMessages.clear();
            this.recentMessageIds.clear();
            this.currentChat.setValue(null);
            this.messages.setValue(new ArrayList<>());
            this.loading.setValue(false);
            this.reloadPresets();
        }
    }

    /**
     * The returned reply streams into onReplyChunk, which fills the TextItem2 created here and
     * refreshes its row through replyIndex.
     */
    public void sendMessage(String text, WeakReference<Context> contextRef) {
        if (text == null || text.isEmpty()) return;

        // A new generation makes any earlier stream's callbacks stop updating the UI and storage.
        ++this.generation;
        this.loading.setValue(true);

        CopilotThread conversation = this.getCurrentChat();
        boolean isNew = (conversation == null);
        if (isNew) {
            conversation = createConversation(text);
            // Runs after createConversation has used the selected preset for the system prompt.
            // The rebuild then offers the presets for an open chat.
            reloadPresets();
        } else {
            // A new chat already used the preset in its system prompt, so the template is applied
            // only to messages in an open chat.
            text = applyPresetTemplate(text);
        }

        List<ChatMessage> history = new ArrayList<>();
        if (this.systemPrompt != null && !this.systemPrompt.isEmpty()) {
            history.add(new ChatMessage(this.systemPrompt, "system"));
        }

        CopilotMessage prompt1 = CopilotMessage.createUserMessage(text, conversation.getId());
        repository.addMessage(prompt1);
        // The prompt is added to the context before the context is copied into history, so the
        // model receives it after the system prompt.
        addToHistory(prompt1);
        history.addAll(recentMessages);

        CopilotMessage reply = CopilotMessage.createAssistantMessage("", conversation.getId());
        // The cast holds because toChatItem returns a TextItem2 for any role other than "user".
        TextItem2 replyItem = (TextItem2) this.toChatItem(reply);
        appendMessages(this.toChatItem(prompt1), replyItem);

        // The reply item was appended last, so its position is size minus one. appendMessages
        // guarantees the list is set.
        int replyIndex = this.messages.getValue().size() - 1;
        String backend = settings.getOutputPath();
        String effectiveModel = resolveModel();
        // The empty reply is stored before streaming, so the updateMessage calls in onReplyChunk
        // have a stored message to update.
        repository.addMessage(reply);

        int capturedGeneration = this.generation;
        Timber.d("send message");
        repository.streamChatByProviderName(history, backend, effectiveModel,
                res -> this.onReplyChunk(reply, contextRef, capturedGeneration, replyItem, replyIndex, res));
    }

    /**
     * Does nothing when no conversation is open. On success, onMessagesCleared reloads the
     * conversation.
     */
    public void clearCurrentMessages() {
        CopilotThread conversation = getCurrentChat();
        if (conversation == null) return;
        Single.fromCallable(() -> clearConversationMessages(conversation))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe((success) -> onMessagesCleared(conversation, success), Timber::w);
    }

    public void removeMessage(String id) {
        if (id == null || id.isEmpty()) return;
        Single.fromCallable(() -> deleteStoredMessage(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe((success) -> onMessageRemoved(id, success), Timber::w);
    }

    /**
     * Runs on the io scheduler. It returns the delete result paired with whether the open
     * conversation is among the ids.
     */
    private Pair deleteStoredConversations(String[] ids) {
        CopilotThread currentConversation = getCurrentChat();
        boolean isCurrentRemoved = false;
        if (currentConversation != null) {
            for (String id2 : ids) {
                if (id2.equals(currentConversation.getId())) {
                    isCurrentRemoved = true;
                    break;
                }
            }
        }
        return Pair.create(repository.deleteThreads(ids), isCurrentRemoved);
    }

    public void removeConversations(String[] ids) {
        if (ids == null || ids.length == 0) return;
        Single.fromCallable(() -> deleteStoredConversations(ids))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::onConversationsRemoved, Timber::w);
    }

    public void selectConversation(String id) {
        // Not forced, so selecting the already open conversation does nothing.
        switchConversation(id, false);
    }

    /**
     * User messages become keyed items rendered from their raw content. Every other role becomes a
     * TextItem2 whose text includes any reasoning, through renderMessage.
     */
    public final LabeledItem toChatItem(CopilotMessage replyItem) {
        return "user".equals(replyItem.getRole()) ? new KeyedLabelItem(replyItem.getId(), markdown.toMarkdown(replyItem.getContent())) : new TextItem2(replyItem.getId(), renderMessage(replyItem));
    }
}
