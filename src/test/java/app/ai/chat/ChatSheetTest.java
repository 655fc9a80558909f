/*
 * Drives the AI chat sheet of the Shell activity under Robolectric against a local
 * ChatStandInServer; the assertions show each reply as the request's model in brackets followed by
 * the user's text, such as "[m2] hello there". setUp starts a new server before each test and
 * tearDown stops it after. openSheet stores backends in the copilot repository, chooses a backend
 * and a model through the reader settings and opens the sheet from the bottom bar. Work that ends
 * on background threads is awaited with waitFor, which polls while idling the main looper. Tests
 * then check the server's recorded requests, the repository's threads and messages, and the view
 * model's state.
 */
package app.ai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.browser.ActionHost;
import app.copilot.ChatBackend;
import app.copilot.CopilotMessage;
import app.copilot.CopilotRepository;
import app.copilot.CopilotSuggestion;
import app.copilot.CopilotThread;
import app.copilot.standin.ChatStandInServer;
import app.tabs5.TabCountBar;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * A long press on the bottom bar's home button opens the AI chat sheet; a message sent there goes
 * to the chosen backend and model (the stand-in server) and its streamed reply is shown and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSheetTest {

    /**
     * Created anew for every test in setUp; its URL goes into each backend that should answer, and
     * its request log is what streamRequests reads.
     */
    private ChatStandInServer server;
    /**
     * Set by openSheet and used by later steps as the activity for sendMessage's weak reference,
     * the clipboard and started-activity results; tests that skip openSheet leave it null.
     */
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // start() returns the server itself, so the field holds the running instance that every
        // backend URL in the test points at.
        server = new ChatStandInServer(0).start();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test's server starts without the previous one
        // still running.
        server.stop();
    }

    /**
     * Every sheet opened here has two stored backends: "other", aimed at port 1 of the loopback
     * address, and the named one aimed at the server with models m1 and m2. The chosen backend
     * name and model are written before the activity is built, so the sheet reads them on
     * creation.
     */
    private PagerSheetFragment openSheet(String backendName, String model) {
        CopilotRepository repository = AppComponent2.getCopilotRepository();
        ChatBackend other = new ChatBackend();
        other.setName("other");
        other.setModel("Other");
        other.setUrl("http://127.0.0.1:1/none");
        other.setApiKey("x");
        other.setTags(Arrays.asList("o1"));
        // Adding a second backend first makes the later choice meaningful: a test passes only if
        // the name set through setOutputPath, not the first or only stored backend, is the one
        // used.
        repository.addProvider(other);
        ChatBackend backend = new ChatBackend();
        backend.setName(backendName);
        backend.setModel("Local");
        backend.setUrl(server.getUrl());
        backend.setApiKey("key1");
        backend.setTags(Arrays.asList("m1", "m2"));
        repository.addProvider(backend);
        // Reading the backend back confirms addProvider stored it under its name with both model
        // tags before the UI reads them.
        ChatBackend saved = repository.getProvider(backendName);
        assertNotNull("backend stored", saved);
        assertEquals(Arrays.asList("m1", "m2"), saved.getTags());
        // setOutputPath holds the chosen backend's name and setPath the chosen model; the later
        // request assertions, such as model "m2", depend on these two values.
        AppComponent2.getReaderSettings().setOutputPath(backendName);
        AppComponent2.getReaderSettings().setPath(model);

        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the clicks below.
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        // Robolectric's main looper is paused, so posted work, including fragment transactions
        // started by the click, only runs on idle; without it findFragmentByTag below could see
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.bottomBar.findViewById(TabCountBar.ID_THIRD_BUTTON).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is a child of the browser fragment under the tag "chat", not of the activity's
        // own fragment manager.
        PagerSheetFragment sheet = (PagerSheetFragment) host.getChildFragmentManager().findFragmentByTag("chat");
        assertNotNull("chat sheet shown", sheet);
        // The model is resolved off the main thread, so tests would race the sheet without this
        // wait; a null result means no model is known yet.
        waitFor(() -> sheet.viewModel.resolveModel() != null);
        return sheet;
    }

    /**
     * Polls every 20 ms for up to 20000 ms, about 1000 rounds, and fails through assertTrue with
     * "timed out" when the deadline passes. Each round idles the main looper so callbacks posted
     * by background threads, such as LiveData updates, can run and make the condition true.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition met
            // on the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapping keeps the helper usable in lambdas and tests that do not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds runs whatever the last change posted, so the
        // caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only requests whose JSON has "stream" true; non-streamed calls, such as the title
     * request that renames a conversation, are left out, so counts here are the number of chat
     * replies asked for.
     */
    private List<JSONObject> streamRequests() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : server.getRequests()) {
            // optBoolean returns false when the key is missing, so a request without "stream" is
            // dropped.
            if (request.optBoolean("stream")) {
                list.add(request);
            }
        }
        return list;
    }

    @Test
    public void sentMessageStreamsReplyFromChosenBackendAndModelAndStoresBoth() {
        // Chooses model m2 of the two so the bracketed model in the reply proves the chosen model,
        // not the first tag, was sent.
        PagerSheetFragment sheet = openSheet("local", "m2");
        ChatViewModel viewModel = sheet.viewModel;

        // The reply streams in the background; isLoading stays true until it ends.
        viewModel.sendMessage("hello there", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        try {
            // Waits 1.5 s of real time after the reply so any second request the stream's end
            // might start would reach the server before the count below.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Sent once: the stream ending after its reply does not ask the backend again.
        List<JSONObject> requests = streamRequests();
        assertEquals(1, requests.size());
        // The request body's "model" field carries the chosen model name.
        assertEquals("m2", requests.get(0).optString("model"));
        // Both the user's message and the reply are stored under the current chat's thread id.
        List<CopilotMessage> stored = AppComponent2.getCopilotRepository()
                .getMessagesByThread(viewModel.getCurrentChat().getId());
        List<String> texts = new ArrayList<>();
        for (CopilotMessage message : stored) {
            texts.add(message.getRole() + ":" + message.getContent());
        }
        assertTrue(texts.toString(), texts.contains("user:hello there"));
        // The server's reply text is "[m2] hello there", the model in brackets before the sent
        // text.
        assertTrue(texts.toString(), texts.contains("assistant:[m2] hello there"));
        // Index 0 of the shown messages is the user's, index 1 the reply; trim drops whitespace
        // around the shown label.
        assertEquals("[m2] hello there", viewModel.getMessages().getValue().get(1).getLabel().toString().trim());
    }

    @Test
    public void titleRequestWaitingWhileAReplyStreamsOutlivesTheReplysCancel() throws Exception {
        // 300 ms between chunks keeps the stream running long enough to be cancelled while the
        // title request waits.
        server.setChunkDelayMillis(300);
        CopilotRepository repository = AppComponent2.getCopilotRepository();
        ChatBackend backend = new ChatBackend();
        backend.setName("local");
        backend.setModel("Local");
        backend.setUrl(server.getUrl());
        backend.setApiKey("key1");
        backend.setTags(Arrays.asList("m1"));
        repository.addProvider(backend);
        // A streaming reply with a no-op callback, started directly on the repository without the
        // sheet.
        repository.streamChat(Arrays.asList(app.copilot.ChatMessage.createUserMessage("one two three four five six")),
                backend, "m1", response -> { });
        // The stand-in answers one request at a time, so the title request waits for the stream.
        waitFor(() -> server.getRequests().size() == 1);
        // chatCompletion blocks until its answer, so it runs in a FutureTask on its own thread,
        // which lets this thread cancel the stream meanwhile.
        java.util.concurrent.FutureTask<app.copilot.ChatStreamResponse> title = new java.util.concurrent.FutureTask<>(
                () -> repository.chatCompletion(Arrays.asList(app.copilot.ChatMessage.createUserMessage("title")), "local", "m1"));
        new Thread(title).start();
        // Half a second lets the title request reach the repository and queue behind the stream
        // before the cancel.
        Thread.sleep(500);

        // Cancels only the streaming reply; the assertions below require the waiting title request
        // to finish normally.
        repository.cancelStream();
        // get waits up to 20 s and throws TimeoutException if the title request never completes.
        app.copilot.ChatStreamResponse response = title.get(20, java.util.concurrent.TimeUnit.SECONDS);

        // The throwable's text is the failure message, so a failure shows why the request did not
        // complete.
        assertTrue(String.valueOf(response.getThrowable()), response.isComplete());
        assertEquals("[m1] title", response.getChatMessage().getContent());
    }

    /** Sends text, waits for the reply and returns the message page laid out on a phone screen. */
    private MessageFragment answeredPage(PagerSheetFragment sheet, String text) {
        // Sent through the view model rather than the input field, so no send-button click timing
        // applies.
        sheet.viewModel.sendMessage(text, new WeakReference<>(shell));
        waitFor(() -> !sheet.viewModel.isLoading());
        MessageFragment page = messagePage(sheet);
        // A RecyclerView creates no view holders until measured and laid out; the 1080 by 1920
        // size lets findViewHolderForAdapterPosition find rows 0 and 1.
        page.messageList.measure(1080, 1920);
        page.messageList.layout(0, 0, 1080, 1920);
        return page;
    }

    /**
     * The message page is one of the pager's child fragments in the sheet's own fragment manager;
     * the first MessageFragment found is returned.
     */
    private MessageFragment messagePage(PagerSheetFragment sheet) {
        for (androidx.fragment.app.Fragment fragment : sheet.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MessageFragment) {
                return (MessageFragment) fragment;
            }
        }
        // Fails the test at once instead of returning null and failing later with a less clear
        // error.
        throw new AssertionError("message page not shown");
    }

    @Test
    public void sendButtonWhileStreamingCancelsTheReply() throws Exception {
        server.setChunkDelayMillis(300);
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        MessageFragment page = messagePage(sheet);
        // Ten words long so the reply, which echoes this text, is still streaming after its first
        // word when the cancel comes, and its last word "ten" can show whether chunks arrived
        // after it.
        String text = "one two three four five six seven eight nine ten";

        page.inputField.setText(text);
        // The first click sends, so loading is true at once and the second click below acts as a
        // cancel.
        page.sendButton.performClick();
        assertTrue(viewModel.isLoading());
        // Waits until the streamed reply shows its first word, which proves streaming began before
        // the cancel.
        waitFor(() -> viewModel.getMessages().getValue().get(1).getLabel().toString().contains("one"));
        // Thread.sleep only lets real time pass; the button's 300 ms rule is measured on the
        // looper's clock, which idleFor advances next.
        Thread.sleep(400);
        // The button ignores a second click within 300 ms of the host's clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        page.sendButton.performClick();
        waitFor(() -> !viewModel.isLoading());
        // A snapshot of the reply as shown right after the cancel, compared after a further 1.5 s
        // in which later chunks would have arrived had the stream gone on.
        String shown = viewModel.getMessages().getValue().get(1).getLabel().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("no chunk after cancel", shown, viewModel.getMessages().getValue().get(1).getLabel().toString());
        assertTrue(shown, !shown.contains("ten"));
        // The stored reply, like the shown one, must hold only the text received before the
        // cancel.
        for (CopilotMessage message : AppComponent2.getCopilotRepository().getMessagesByThread(viewModel.getCurrentChat().getId())) {
            if ("assistant".equals(message.getRole())) {
                assertTrue(message.getContent(), !message.getContent().contains("ten"));
            }
        }
    }

    @Test
    public void conversationIsListedRenamedByTheBackendAndDeleted() {
        // Model m2 so the title request's answer "[m2] name me" is told apart from the text sent.
        PagerSheetFragment sheet = openSheet("local", "m2");
        ChatViewModel viewModel = sheet.viewModel;
        viewModel.sendMessage("name me", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        String id = viewModel.getCurrentChat().getId();
        // The conversation is renamed with the backend's answer to a separate title request, which
        // arrives after the reply.
        waitFor(() -> "[m2] name me".equals(AppComponent2.getCopilotRepository().getThread(id).getName()));
        // The title request is not streamed, so only the chat reply counts here.
        assertEquals(1, streamRequests().size());

        // The list is loaded on request; without reloadConversations the LiveData can stay null.
        viewModel.reloadConversations();
        waitFor(() -> viewModel.getConversations().getValue() != null && viewModel.getConversations().getValue().size() == 1);
        CopilotThread listed = viewModel.getConversations().getValue().get(0);
        assertEquals(id, listed.getId());
        assertEquals("[m2] name me", listed.getName());

        // Takes an array of ids; one id here deletes a single conversation.
        viewModel.removeConversations(new String[]{id});
        waitFor(() -> viewModel.getConversations().getValue() != null && viewModel.getConversations().getValue().isEmpty());
        // Removing a conversation deletes the thread and, as the next line checks, its messages.
        assertEquals(null, AppComponent2.getCopilotRepository().getThread(id));
        assertTrue(AppComponent2.getCopilotRepository().getMessagesByThread(id).isEmpty());
    }

    /**
     * Each backend gets the upper-cased name as its model field, "key-" plus the name as key and
     * one model tag; getProvider later finds it by name.
     */
    private static void addBackend(String name, String url, String model) {
        ChatBackend backend = new ChatBackend();
        backend.setName(name);
        backend.setModel(name.toUpperCase());
        backend.setUrl(url);
        backend.setApiKey("key-" + name);
        backend.setTags(Arrays.asList(model));
        AppComponent2.getCopilotRepository().addProvider(backend);
    }

    /**
     * Idles, lays out and clicks the row at a position, then idles again so a fragment the click
     * opens is in the manager before the caller looks it up.
     */
    private static void clickRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backendPickedInAiSettingsIsTheOneTheNextChatUses() {
        // Both added backends point at the same server, so whichever is chosen can answer.
        addBackend("a", server.getUrl(), "a1");
        addBackend("b", server.getUrl(), "b1");
        // With a, b, other and local stored, the backend list below has 4 backends plus one row
        // with no backend.
        PagerSheetFragment sheet = openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        ActionHost host = (ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER);

        // The conversation list's "more" button: the sheet's result asks the browser for AI settings.
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The AI settings screens are added to the activity's fragment manager, not the sheet's.
        app.apiconfig.HomeMenuFragment home = (app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment");
        assertNotNull("AI settings shown", home);
        // Row 0 of the AI settings home opens the backend list; row 1 opens the template list in
        // other tests.
        clickRow(home.recyclerView, 0);
        app.apiconfig.ItemListFragment backends = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        assertNotNull("backend list shown", backends);
        // Five rows: the four stored backends and the row checked when no backend is chosen, which
        // sits at index 0 in chosenBackendDeletedFromItsLongPressLeavesNoneChosen.
        waitFor(() -> backends.adapter.getItemCount() == 5);
        int position = -1;
        List<Object> rows = backends.adapter.getItems();
        for (int i = 0; i < rows.size(); i++) {
            // Each row's id is its backend's name hash, so "b".hashCode() finds b's row whatever
            // its position.
            if (((app.ui.itemlist.SimpleItem) rows.get(i)).getId() == "b".hashCode()) {
                position = i;
            }
        }
        clickRow(backends.recyclerView, position);
        // A tap on a backend row writes its name as the chosen backend, the value openSheet set
        // directly.
        assertEquals("b", AppComponent2.getReaderSettings().getOutputPath());

        // Two pops close the backend list and the settings home, back to the browser.
        activityManager.popBackStackImmediate();
        activityManager.popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens a new sheet, which reads the chosen backend anew.
        host.showChat();
        shadowOf(Looper.getMainLooper()).idle();
        PagerSheetFragment next = (PagerSheetFragment) host.getChildFragmentManager().findFragmentByTag("chat");
        // b has only the model b1, so the resolved model follows from the choice of b.
        waitFor(() -> "b1".equals(next.viewModel.resolveModel()));
        next.viewModel.sendMessage("which", new WeakReference<>(shell));
        waitFor(() -> !next.viewModel.isLoading());
        assertEquals("b1", streamRequests().get(0).optString("model"));
        // The last id in recentMessageIds is the reply just stored, whose content carries model
        // b1.
        assertEquals("[b1] which", AppComponent2.getCopilotRepository()
                .getMessageById(next.viewModel.recentMessageIds.get(next.viewModel.recentMessageIds.size() - 1)).getContent());
    }

    @Test
    public void unreachableBackendGivesAFlaggedErrorReplyKeptOutOfTheHistory() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        // The sheet was opened with local; the settings are then switched to a backend on port 1
        // of the loopback address, where the send is to fail.
        ChatViewModel viewModel = sheet.viewModel;
        addBackend("down", "http://127.0.0.1:1/v1", "d1");
        AppComponent2.getReaderSettings().setOutputPath("down");
        // loadAgentAsync reads the chosen backend again; without it the open sheet would keep
        // local and m1.
        viewModel.loadAgentAsync();
        waitFor(() -> "d1".equals(viewModel.resolveModel()));

        viewModel.sendMessage("anyone", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());

        CopilotMessage reply = null;
        for (CopilotMessage message : AppComponent2.getCopilotRepository().getMessagesByThread(viewModel.getCurrentChat().getId())) {
            if ("assistant".equals(message.getRole())) {
                reply = message;
            }
        }
        assertNotNull("error reply stored", reply);
        // Bit 1 of the flags marks a stored reply as an error reply.
        assertEquals(1, reply.getFlags() & 1);
        // Error replies begin with a fixed marker character before the error text.
        assertTrue(reply.getContent(), reply.getContent().startsWith("\u2757"));
        // The error reply is stored but not added to recentMessages, so it is not sent as history
        // with the next message.
        assertEquals("only the user message is history", 1, viewModel.recentMessages.size());
    }

    @Test
    public void templateWrittenInAiSettingsFillsItsVariablesInTheNextChat() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        ActionHost host = (ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER);
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.HomeMenuFragment home = (app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment");
        // Row 1 of the AI settings home opens the template list.
        clickRow(home.recyclerView, 1);
        androidx.fragment.app.Fragment list = activityManager.findFragmentByTag("SuggestionListFragment");
        assertNotNull("template list shown", list);
        // The list's type picker, first choice (page templates).
        app.ui.util.FragmentUtils.replaceWithTag(list, app.apiconfig.TemplateEditFragment.class,
                app.apiconfig.TemplateEditFragment.createTypeArgs(1), null);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.TemplateEditFragment editor = null;
        for (androidx.fragment.app.Fragment fragment : activityManager.getFragments()) {
            if (fragment instanceof app.apiconfig.TemplateEditFragment) {
                editor = (app.apiconfig.TemplateEditFragment) fragment;
            }
        }
        // The editor is found by type among the activity's fragments, since it is added without a
        // tag the test can use.
        assertNotNull("template editor shown", editor);
        editor.titleInput.setText("Page");
        editor.bodyInput.setText("Explain {{webpage_url}} please");
        editor.save(false);
        // Type 1 is the type passed through createTypeArgs(1) above; the wait ends when the save
        // reached the repository.
        waitFor(() -> !AppComponent2.getCopilotRepository().getSuggestionsByType(1).isEmpty());
        CopilotSuggestion saved = AppComponent2.getCopilotRepository().getSuggestionsByType(1).get(0);
        // The variables are taken from the body: "Explain {{webpage_url}} please" gives the single
        // required tag "{{webpage_url}}".
        assertEquals(Arrays.asList("{{webpage_url}}"), saved.getRequiredTags());

        // Pops every back stack entry so the browser is on top again before the chat is reopened.
        while (activityManager.getBackStackEntryCount() > 0) {
            activityManager.popBackStackImmediate();
        }
        shadowOf(Looper.getMainLooper()).idle();
        host.showChat();
        shadowOf(Looper.getMainLooper()).idle();
        PagerSheetFragment next = (PagerSheetFragment) host.getChildFragmentManager().findFragmentByTag("chat");
        // Waits for both the resolved model and the preset list, here of two entries, so
        // selectPreset finds the saved template.
        waitFor(() -> next.viewModel.resolveModel() != null && next.viewModel.getPresets().getValue() != null
                && next.viewModel.getPresets().getValue().size() == 2);
        next.viewModel.selectPreset(saved.getId());
        next.viewModel.sendMessage("hi", new WeakReference<>(shell));
        waitFor(() -> !next.viewModel.isLoading());

        // The page context's subtitle is the URL the template's variable is filled with.
        String url = next.viewModel.getPageContext().getValue().getSubtitle();
        // The first message of the streamed request is where the filled template is sent.
        JSONObject system = streamRequests().get(0).optJSONArray("messages").optJSONObject(0);
        // "Explain {{webpage_url}} please" with the tag replaced by the page URL.
        assertEquals("Explain " + url + " please", system.optString("content"));
    }

    @Test
    public void conversationSavedAsTextFileHoldsItsMessages() throws Exception {
        PagerSheetFragment sheet = openSheet("local", "m2");
        ChatViewModel viewModel = sheet.viewModel;
        // Model m2, so the saved file's reply line reads "[m2] save me".
        viewModel.sendMessage("save me", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        MessageFragment page = messagePage(sheet);

        // The title row's menu button, then its "save" entry (id 2).
        android.view.View menuButton = ((android.view.ViewGroup) page.titleView.getParent()).getChildAt(2);
        // The title row's child at index 2 is the menu button; index 0 turns to the list page in
        // other tests.
        menuButton.performClick();
        // 100 ms of looper time lets the menu dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The list inside the latest dialog holds the menu entries; this same view id is used for
        // every menu dialog in these tests.
        android.widget.ListView entries = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
        entries.performItemClick(null, 1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The save entry starts a create-document request; the test answers it itself below.
        android.content.Intent create = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/plain", create.getType());
        // A real file in the app's cache directory, so the written text can be read back.
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "chat.txt");
        // Hands a file URI back as the picked document, as the system picker would with RESULT_OK.
        shadowOf(shell).receiveResult(create, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // Writing happens off the main thread; the wait ends once any byte is written.
        waitFor(() -> file.length() > 0);
        // A short extra wait lets the write finish past its first bytes before the file is read.
        Thread.sleep(200);

        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Each user message becomes a "## " heading and each reply a plain paragraph, every block
        // followed by a blank line.
        assertEquals("## save me\n\n[m2] save me\n\n", text);
    }

    @Test
    public void replyDetailOpenedFromItsLongPressShowsItsMarkdownAndRawText() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        // The sent text is Markdown; the reply echoes it with the model prefix.
        MessageFragment page = answeredPage(sheet, "**bold** words");

        // Long press on the reply, then the dialog's second entry (detail).
        android.view.View reply = page.messageList.findViewHolderForAdapterPosition(1).itemView
                .findViewById(app.ui.cell.TextItemCell.LONG_CLICK_VIEW_ID);
        reply.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        DefinitionFragment detail = null;
        // The detail opens inside the message page's own fragment manager.
        for (androidx.fragment.app.Fragment fragment : page.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DefinitionFragment) {
                detail = (DefinitionFragment) fragment;
            }
        }
        assertNotNull("detail shown", detail);
        DefinitionFragment shown = detail;
        // The raw text loads asynchronously; rawText stays null until then.
        waitFor(() -> shown.rawText != null);

        assertEquals("[m1] **bold** words", shown.rawText);
        // The rich view renders the Markdown, so "**bold**" shows as "bold" without its markers.
        assertEquals("[m1] bold words", shown.contentView.getText().toString());
        // The raw and rich action items switch the same content view between the source and the
        // rendered text.
        shown.actionPanel.findViewById(DefinitionFragment.rawItemId).performClick();
        assertEquals("[m1] **bold** words", shown.contentView.getText().toString());
        shown.actionPanel.findViewById(DefinitionFragment.richItemId).performClick();
        assertEquals("[m1] bold words", shown.contentView.getText().toString());
    }

    /**
     * Returns null once the backend editor has closed, which lets tests wait for a save to finish
     * with editor(...) == null.
     */
    private static app.apiconfig.ApiConfigFragment editor(androidx.fragment.app.FragmentManager manager) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof app.apiconfig.ApiConfigFragment) {
                return (app.apiconfig.ApiConfigFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void backendEditedInAiSettingsIsUsedForTheNextRequest() {
        // Aimed at port 1 of the loopback address so a request made before the edit could not be
        // answered.
        addBackend("e", "http://127.0.0.1:1/v1", "e1");
        PagerSheetFragment sheet = openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        ActionHost host = (ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER);
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.HomeMenuFragment home = (app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment");
        clickRow(home.recyclerView, 0);
        app.apiconfig.ItemListFragment backends = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        // Four rows: e, other, local and the row for no backend.
        waitFor(() -> backends.adapter.getItemCount() == 4);
        int position = -1;
        List<Object> rows = backends.adapter.getItems();
        for (int i = 0; i < rows.size(); i++) {
            if (((app.ui.itemlist.SimpleItem) rows.get(i)).getId() == "e".hashCode()) {
                position = i;
            }
        }
        // The row found before editing is reused after the save, when the list is reloaded.
        int row = position;

        // Long press on the backend, then "edit" (first entry).
        backends.recyclerView.measure(1080, 1920);
        backends.recyclerView.layout(0, 0, 1080, 1920);
        backends.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.ApiConfigFragment editor = editor(activityManager);
        assertNotNull("backend editor shown", editor);
        // The editor loads the backend asynchronously; its URL field is empty until then.
        waitFor(() -> "http://127.0.0.1:1/v1".equals(editor.urlField.getText().toString()));
        // The name field shows the backend's model field, which addBackend set to
        // "e".toUpperCase(), that is "E".
        assertEquals("E", editor.nameField.getText().toString());

        // The saved URL below equals server.getUrl(), so the "/chat/completions" suffix typed here
        // is removed on save.
        editor.urlField.setText(server.getUrl() + "/chat/completions");
        editor.keyField.setText("key-new");
        editor.modelList.measure(1080, 1920);
        editor.modelList.layout(0, 0, 1080, 1920);
        editor.modelList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(app.ui.cell.ClickableTextCell.BUTTON_ID).performClick(); // tap drops "e1"
        // After e1 is dropped, e2 becomes the only model tag, as the saved tags show.
        editor.modelField.setText("e2");
        editor.saveConfig(false);
        // The editor leaves the fragment manager when the save is done.
        waitFor(() -> editor(activityManager) == null);
        app.copilot.ChatBackend saved = AppComponent2.getCopilotRepository().getProvider("e");
        assertEquals(server.getUrl(), saved.getUrl());
        assertEquals("key-new", saved.getApiKey());
        assertEquals(Arrays.asList("e2"), saved.getTags());

        app.apiconfig.ItemListFragment list = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        waitFor(() -> list.adapter.getItemCount() == 4);
        // A tap on the edited row chooses e as the backend, so the next chat uses the edited
        // settings.
        clickRow(list.recyclerView, row);
        assertEquals("e", AppComponent2.getReaderSettings().getOutputPath());
        while (activityManager.getBackStackEntryCount() > 0) {
            activityManager.popBackStackImmediate();
        }
        shadowOf(Looper.getMainLooper()).idle();
        host.showChat();
        shadowOf(Looper.getMainLooper()).idle();
        PagerSheetFragment next = (PagerSheetFragment) host.getChildFragmentManager().findFragmentByTag("chat");
        // e2 is e's only model after the edit.
        waitFor(() -> "e2".equals(next.viewModel.resolveModel()));
        next.viewModel.sendMessage("edited", new WeakReference<>(shell));
        waitFor(() -> !next.viewModel.isLoading());
        // The request reached the server, so the edited URL replaced the unreachable one.
        assertEquals("e2", streamRequests().get(0).optString("model"));
        assertEquals("[e2] edited", AppComponent2.getCopilotRepository()
                .getMessageById(next.viewModel.recentMessageIds.get(next.viewModel.recentMessageIds.size() - 1)).getContent());
    }

    @Test
    public void templateTypePickedInTheListIsStoredListedUnderItsGroupAndDeleted() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.HomeMenuFragment home = (app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment");
        clickRow(home.recyclerView, 1);
        // Row 1 of the AI settings home opens this template list.
        app.apiconfig.SuggestionListFragment list = (app.apiconfig.SuggestionListFragment) activityManager.findFragmentByTag("SuggestionListFragment");

        // The header's add button, then the picker's second type (templates for a running chat).
        app.ui.util.ViewUtils.findViewOfType(list.requireView(), app.progress.TopBar.class).findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.TemplateEditFragment editor = null;
        for (androidx.fragment.app.Fragment fragment : activityManager.getFragments()) {
            if (fragment instanceof app.apiconfig.TemplateEditFragment) {
                editor = (app.apiconfig.TemplateEditFragment) fragment;
            }
        }
        assertNotNull("template editor shown", editor);
        editor.titleInput.setText("Shorter");
        editor.bodyInput.setText("Make it shorter");
        editor.save(false);
        waitFor(() -> !AppComponent2.getCopilotRepository().getSuggestionsByType(2).isEmpty());
        CopilotSuggestion saved = AppComponent2.getCopilotRepository().getSuggestionsByType(2).get(0);
        assertEquals(2, saved.getType());
        // The title entered in the editor is stored as the template's name.
        assertEquals("Shorter", saved.getName());

        // Back on the list: the group header, then the row.
        waitFor(() -> list.adapter.getItemCount() == 2);
        // Two rows: the group header, a TextItem2, then the template's row.
        assertTrue(list.adapter.getItems().get(0) instanceof app.ui.itemlist.TextItem2);
        list.recyclerView.measure(1080, 1920);
        list.recyclerView.layout(0, 0, 1080, 1920);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 1, 1);
        // With its only template gone the group's header goes too, leaving no rows.
        waitFor(() -> list.adapter.getItemCount() == 0);
        assertTrue(AppComponent2.getCopilotRepository().getSuggestions().isEmpty());
    }

    /**
     * The conversation list page, like the message page, is a child of the sheet's fragment
     * manager.
     */
    private static PageListFragment listPage(PagerSheetFragment sheet) {
        for (androidx.fragment.app.Fragment fragment : sheet.getChildFragmentManager().getFragments()) {
            if (fragment instanceof PageListFragment) {
                return (PageListFragment) fragment;
            }
        }
        throw new AssertionError("list page not shown");
    }

    /**
     * Rows are CopilotThread objects; the row of a conversation is found by id because the list's
     * order is not assumed.
     */
    private static int rowOf(PageListFragment page, String id) {
        List<Object> rows = page.adapter.getItems();
        for (int i = 0; i < rows.size(); i++) {
            if (id.equals(((CopilotThread) rows.get(i)).getId())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    @Test
    public void conversationPickedInTheListOpensAndOneSelectedByLongPressIsDeleted() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        viewModel.sendMessage("first", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        String first = viewModel.getCurrentChat().getId();
        // The message page's first top button turns to the list page.
        ((android.view.ViewGroup) messagePage(sheet).titleView.getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.pager.measure(1080, 1920);
        sheet.pager.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 0 of the pager is the conversation list.
        assertEquals(0, sheet.pager.getCurrentItem());
        PageListFragment page = listPage(sheet);
        page.toggleButton.performClick(); // outside selection mode: a new conversation
        shadowOf(Looper.getMainLooper()).idle();
        // The toggle button starts a new conversation without creating a thread, so none is
        // current until a message is sent.
        assertEquals(null, viewModel.getCurrentChat());
        viewModel.sendMessage("second", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        String second = viewModel.getCurrentChat().getId();
        // Both conversations get their backend titles before the list is checked, so the rows
        // below hold their final names.
        waitFor(() -> "[m1] first".equals(AppComponent2.getCopilotRepository().getThread(first).getName())
                && "[m1] second".equals(AppComponent2.getCopilotRepository().getThread(second).getName()));

        viewModel.reloadConversations();
        // The list page shows the reloaded conversations through its adapter.
        waitFor(() -> page.adapter.getItemCount() == 2);
        page.recyclerView.measure(1080, 1920);
        page.recyclerView.layout(0, 0, 1080, 1920);
        // A tap outside selection mode opens that conversation.
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, first)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> viewModel.getCurrentChat() != null && first.equals(viewModel.getCurrentChat().getId()));
        // Two messages, the user's and the reply, once the first conversation is loaded.
        waitFor(() -> viewModel.getMessages().getValue() != null && viewModel.getMessages().getValue().size() == 2);
        assertEquals("[m1] first", viewModel.getMessages().getValue().get(1).getLabel().toString().trim());

        // Long press selects the row; the toggle button then deletes it after the confirmation.
        page.recyclerView.measure(1080, 1920);
        page.recyclerView.layout(0, 0, 1080, 1920);
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, second)).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press starts selection mode with that one row selected, so the count view shows
        // "1".
        assertTrue(page.selectionTracker.isSelectionMode());
        assertEquals("1", page.countView.getText().toString());
        // In selection mode the toggle button deletes the selected rows after a confirmation,
        // where outside it starts a new conversation.
        page.toggleButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> page.adapter.getItemCount() == 1);

        assertEquals(first, ((CopilotThread) page.adapter.getItems().get(0)).getId());
        assertEquals(null, AppComponent2.getCopilotRepository().getThread(second));
        assertTrue(AppComponent2.getCopilotRepository().getMessagesByThread(second).isEmpty());
        assertNotNull(AppComponent2.getCopilotRepository().getThread(first));
        // Selection mode ends once the deletion is done.
        assertTrue(!page.selectionTracker.isSelectionMode());
    }

    /**
     * Joins the text of every TextView under the view, depth first, each followed by "|"; tests
     * search this string for a dialog's message.
     */
    private static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            // A TextView's text is taken whole; its children, if any, are not visited.
            return ((android.widget.TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first TextView in depth-first order whose text equals the given text exactly, or
     * null; used to find top-bar buttons by their labels.
     */
    private static android.view.View viewWithText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backendAddedFromAPresetIsTestedAgainstItsAddressAndSavedUnderANewName() {
        openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        // The sheet is read back from the browser fragment because openSheet's result is not kept
        // here.
        PagerSheetFragment sheet = (PagerSheetFragment) ((ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER))
                .getChildFragmentManager().findFragmentByTag("chat");
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(((app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment")).recyclerView, 0);
        app.apiconfig.ItemListFragment backends = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        // Three rows: local, other and the row for no backend.
        waitFor(() -> backends.adapter.getItemCount() == 3);

        // The header's add button, then the picker's ChatGPT preset.
        app.ui.util.ViewUtils.findViewOfType(backends.requireView(), app.progress.TopBar.class).findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker lists presets in CopilotUtils.getProviderOrder() order, so the preset's index
        // there is its position in the dialog.
        int preset = Arrays.asList(app.copilot.CopilotUtils.getProviderOrder()).indexOf("CHATGPT");
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, preset, preset);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.ApiConfigFragment editor = editor(activityManager);
        assertNotNull("backend editor shown", editor);
        // The editor fills the preset's fields asynchronously.
        waitFor(() -> editor.urlField.getText().length() > 0);
        assertEquals("ChatGPT", editor.nameField.getText().toString());
        assertEquals("https://api.openai.com/v1", editor.urlField.getText().toString());
        // The preset's first model, which the test request below uses.
        assertEquals("gpt-4.1-mini", editor.models.get(0));

        // "Test" against an address that answers nothing: the failure dialog.
        editor.urlField.setText("http://127.0.0.1:1/v1");
        editor.keyField.setText("key-p");
        app.progress.TopBar bar = app.ui.util.ViewUtils.findViewOfType(editor.requireView(), app.progress.TopBar.class);
        // The button is found by its label text in the top bar.
        viewWithText(bar, editor.getString(R.string.a0c)).performClick();
        waitFor(() -> texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(editor.getString(R.string.a0d)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // Then against the stand-in: the success dialog, after a request with the first model.
        editor.urlField.setText(server.getUrl());
        // Moves the looper clock 400 ms ahead before the same button is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        viewWithText(bar, editor.getString(R.string.a0c)).performClick();
        waitFor(() -> texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(editor.getString(R.string.a0e)));
        // The test request is streamed and names the preset's first model.
        assertEquals("gpt-4.1-mini", streamRequests().get(0).optString("model"));
        // replyFor gives the server's answer to a request, which here shows the test prompt sent.
        assertEquals("[gpt-4.1-mini] Say 'test'", ChatStandInServer.replyFor(streamRequests().get(0)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // The save button of the top bar, found by its label.
        viewWithText(bar, editor.getString(R.string.str002e)).performClick();
        waitFor(() -> editor(activityManager) == null);
        app.apiconfig.ItemListFragment list = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        // Four rows once the preset is stored: local, other, the new backend and the row for no
        // backend.
        waitFor(() -> list.adapter.getItemCount() == 4);
        app.copilot.ChatBackend added = null;
        for (app.copilot.ChatBackend backend : AppComponent2.getCopilotRepository().getProviders()) {
            // The preset's shown name is kept in the model field, so the stored backend is found
            // by that field.
            if ("ChatGPT".equals(backend.getModel())) {
                added = backend;
            }
        }
        assertNotNull("preset stored", added);
        // The stored name is 36 characters long, the length of a UUID in its usual text form, so
        // the preset is saved under a generated name instead of its shown name.
        assertEquals(36, added.getName().length());
        assertEquals(server.getUrl(), added.getUrl());
        assertEquals("key-p", added.getApiKey());
    }

    @Test
    public void chosenBackendDeletedFromItsLongPressLeavesNoneChosen() {
        addBackend("gone", server.getUrl(), "g1");
        openSheet("local", "m1");
        // Chosen after the sheet opened, so this backend is the one checked in the list.
        AppComponent2.getReaderSettings().setOutputPath("gone");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        PagerSheetFragment sheet = (PagerSheetFragment) ((ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER))
                .getChildFragmentManager().findFragmentByTag("chat");
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(((app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment")).recyclerView, 0);
        app.apiconfig.ItemListFragment backends = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        // Four rows: gone, other, local and the row for no backend.
        waitFor(() -> backends.adapter.getItemCount() == 4);
        int row = -1;
        for (int i = 0; i < backends.adapter.getItems().size(); i++) {
            app.ui.itemlist.SimpleItem item = (app.ui.itemlist.SimpleItem) backends.adapter.getItems().get(i);
            if (item.getId() == "gone".hashCode()) {
                row = i;
                // The chosen backend's row is shown checked.
                assertTrue("chosen row checked", item.getChecked());
            }
        }

        backends.recyclerView.measure(1080, 1920);
        backends.recyclerView.layout(0, 0, 1080, 1920);
        backends.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 1, 1);
        waitFor(() -> backends.adapter.getItemCount() == 3);

        assertEquals(null, AppComponent2.getCopilotRepository().getProvider("gone"));
        // Deleting the chosen backend also clears the choice.
        assertEquals(null, AppComponent2.getReaderSettings().getOutputPath());
        // Row 0, the row for no backend, becomes checked.
        assertTrue("none row checked", ((app.ui.itemlist.SimpleItem) backends.adapter.getItems().get(0)).getChecked());
    }

    @Test
    public void replyCopiedAndDeletedFromItsLongPressLeavesTheStoreAndTheHistory() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        MessageFragment page = answeredPage(sheet, "**keep** me");
        String chat = viewModel.getCurrentChat().getId();
        // The reply is at adapter position 1, after the user's message.
        android.view.View reply = page.messageList.findViewHolderForAdapterPosition(1).itemView
                .findViewById(app.ui.cell.TextItemCell.LONG_CLICK_VIEW_ID);

        // First entry: the reply's markdown source goes to the clipboard.
        reply.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 0, 0);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) shell.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip());
        // The copy entry takes the reply's Markdown source, markers included.
        assertEquals("[m1] **keep** me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Third entry, confirmed: the reply leaves the list, the store and the history sent next.
        reply.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        // Only the user's message remains shown.
        waitFor(() -> viewModel.getMessages().getValue().size() == 1);
        List<String> stored = new ArrayList<>();
        for (CopilotMessage message : AppComponent2.getCopilotRepository().getMessagesByThread(chat)) {
            stored.add(message.getRole() + ":" + message.getContent());
        }
        assertTrue(stored.toString(), stored.contains("user:**keep** me"));
        assertTrue(stored.toString(), !stored.contains("assistant:[m1] **keep** me"));
        // The deleted reply is also gone from recentMessages, so the next request does not send it
        // as history.
        assertEquals(1, viewModel.recentMessages.size());
    }

    @Test
    public void messageTextSelectedBackwardIsCopiedFromItsSelectionMenu() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        MessageFragment page = answeredPage(sheet, "copy me");
        // Position 0 is the user's message, whose text view is selectable.
        android.widget.TextView text = page.messageList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(app.ui.cell.SelectableTextCell.TEXT_VIEW_ID);

        // Selected from the end back to the start: the selection starts after it ends.
        android.text.Selection.setSelection((android.text.Spannable) text.getText(), 4);
        android.text.Selection.extendSelection((android.text.Spannable) text.getText(), 0);
        android.view.ActionMode.Callback menu = text.getCustomSelectionActionModeCallback();
        // The first custom action of the cell's selection menu is invoked directly with a
        // RoboMenuItem carrying its id.
        menu.onActionItemClicked(text.startActionMode(menu, android.view.ActionMode.TYPE_FLOATING),
                new org.robolectric.fakes.RoboMenuItem(app.ui.cell.SelectableTextCell.ACTION_ID_FIRST));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) shell.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.hasPrimaryClip());
        // The clipboard gets the whole message "copy me".
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Opens the AI settings backend list only when it is not already shown, so the helper can be
     * called twice in a row; then opens the named backend's editor through its row's long press
     * and waits until the editor shows the stored URL.
     */
    private app.apiconfig.ApiConfigFragment openBackendEditor(String name) {
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        PagerSheetFragment sheet = (PagerSheetFragment) ((ActionHost) activityManager.findFragmentByTag(Shell.TAG_BROWSER))
                .getChildFragmentManager().findFragmentByTag("chat");
        if (activityManager.findFragmentByTag("ItemListFragment") == null) {
            sheet.viewModel.setProgress(1);
            shadowOf(Looper.getMainLooper()).idle();
            clickRow(((app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment")).recyclerView, 0);
        }
        app.apiconfig.ItemListFragment backends = (app.apiconfig.ItemListFragment) activityManager.findFragmentByTag("ItemListFragment");
        // More than one row means at least one backend is listed beside the row for no backend.
        waitFor(() -> backends.adapter.getItemCount() > 1);
        int row = -1;
        for (int i = 0; i < backends.adapter.getItems().size(); i++) {
            // Rows are matched by the backend name's hash, the id each row carries.
            if (((app.ui.itemlist.SimpleItem) backends.adapter.getItems().get(i)).getId() == name.hashCode()) {
                row = i;
            }
        }
        backends.recyclerView.measure(1080, 1920);
        backends.recyclerView.layout(0, 0, 1080, 1920);
        backends.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082))
                .performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        app.apiconfig.ApiConfigFragment editor = editor(activityManager);
        waitFor(() -> editor.urlField.getText().length() > 0);
        return editor;
    }

    @Test
    public void backWithUnsavedBackendEditsAsksAndOnlyAValidSaveIsStored() {
        addBackend("k", "http://127.0.0.1:1/v1", "k1");
        openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();

        // Back, then cancel in the question: the screen closes and the edit is dropped.
        app.apiconfig.ApiConfigFragment editor = openBackendEditor("k");
        // An unsaved change that makes back ask before leaving.
        editor.keyField.setText("dropped");
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel closes the editor without saving, so the key stays "key-k".
        assertEquals(null, editor(activityManager));
        assertEquals("key-k", AppComponent2.getCopilotRepository().getProvider("k").getApiKey());

        // Back, then save with the address emptied: nothing is stored and the screen stays.
        app.apiconfig.ApiConfigFragment second = openBackendEditor("k");
        // An empty address makes the save in the question fail.
        second.urlField.setText("");
        second.keyField.setText("kept");
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The same editor instance stays open after the failed save.
        assertTrue(second == editor(activityManager));
        assertEquals("key-k", AppComponent2.getCopilotRepository().getProvider("k").getApiKey());

        // With the address filled in the same answer stores the edit under the same name.
        second.urlField.setText("http://127.0.0.1:2/v1");
        // With a valid address the same save answer now stores.
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> editor(activityManager) == null);
        app.copilot.ChatBackend saved = AppComponent2.getCopilotRepository().getProvider("k");
        assertEquals("kept", saved.getApiKey());
        assertEquals("http://127.0.0.1:2/v1", saved.getUrl());
        // Unchanged fields keep their values: the model list is still k1.
        assertEquals(Arrays.asList("k1"), saved.getTags());
    }

    @Test
    public void templateTappedInItsListIsEditedInPlaceWithItsVariablesRecomputed() {
        // Stored before the sheet opens, under the fixed id "t1", so the edit can be checked
        // against it.
        CopilotSuggestion template = CopilotSuggestion.createTemplate("Plain", "Say hi");
        template.setType(1);
        template.setId("t1");
        AppComponent2.getCopilotRepository().addSuggestion(template);
        PagerSheetFragment sheet = openSheet("local", "m1");
        androidx.fragment.app.FragmentManager activityManager = shell.getSupportFragmentManager();
        sheet.viewModel.setProgress(1);
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(((app.apiconfig.HomeMenuFragment) activityManager.findFragmentByTag("HomeMenuFragment")).recyclerView, 1);
        app.apiconfig.SuggestionListFragment list = (app.apiconfig.SuggestionListFragment) activityManager.findFragmentByTag("SuggestionListFragment");
        // Two rows: the group header and the stored template.
        waitFor(() -> list.adapter.getItemCount() == 2);
        // A tap on the template's row opens it for editing.
        clickRow(list.recyclerView, 1);
        app.apiconfig.TemplateEditFragment editor = null;
        for (androidx.fragment.app.Fragment fragment : activityManager.getFragments()) {
            if (fragment instanceof app.apiconfig.TemplateEditFragment) {
                editor = (app.apiconfig.TemplateEditFragment) fragment;
            }
        }
        assertNotNull("template editor shown", editor);
        app.apiconfig.TemplateEditFragment shown = editor;
        // The editor loads the template asynchronously; the wait ends when its body shows.
        waitFor(() -> "Say hi".equals(shown.bodyInput.getText().toString()));
        assertEquals("Plain", shown.titleInput.getText().toString());

        shown.titleInput.setText("Titled");
        shown.bodyInput.setText("Say hi to {{webpage_title}}");
        shell.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving from the back question stores the edit.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id00c5).performClick();
        waitFor(() -> "Titled".equals(AppComponent2.getCopilotRepository().getSuggestion("t1").getName()));

        CopilotSuggestion saved = AppComponent2.getCopilotRepository().getSuggestion("t1");
        assertEquals("Say hi to {{webpage_title}}", saved.getContent());
        // The required tags are computed again from the new body: "Say hi to {{webpage_title}}"
        // gives "{{webpage_title}}".
        assertEquals(Arrays.asList("{{webpage_title}}"), saved.getRequiredTags());
        assertEquals(1, saved.getFlags());
        // Still one template, so the edit replaced "t1" instead of adding a new one.
        assertEquals(1, AppComponent2.getCopilotRepository().getSuggestions().size());
        // The list reloads and shows the new title on the template's row.
        waitFor(() -> list.adapter.getItemCount() == 2
                && "Titled".equals(((app.ui.itemlist.ListItem) list.adapter.getItems().get(1)).getKey()));
    }

    @Test
    public void modelPickedFromTheChatMenuIsTheOneTheNextRequestUses() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        MessageFragment page = messagePage(sheet);

        // With no messages yet the title row's menu button shows the backend's models at once.
        ((android.view.ViewGroup) page.titleView.getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.ListView models = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.id0082);
        // Two entries, the backend's models m1 and m2 in their stored order.
        assertEquals(2, models.getAdapter().getCount());
        assertEquals("m2", models.getAdapter().getItem(1).toString());
        // Position 1 picks m2.
        models.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The pick takes effect at once for the resolved model.
        assertEquals("m2", viewModel.resolveModel());

        viewModel.sendMessage("which model", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());
        assertEquals("m2", streamRequests().get(0).optString("model"));
        assertEquals("[m2] which model", viewModel.getMessages().getValue().get(1).getLabel().toString().trim());
    }

    /** The finger lifted after a long press: ends the list's drag selection. */
    private static void lift(androidx.recyclerview.widget.RecyclerView list) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; only
        // ACTION_UP matters here.
        android.view.MotionEvent up = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0);
        // Dispatched to the list itself so its touch handling sees the finger lifted.
        list.dispatchTouchEvent(up);
        // Events from obtain come from a pool and are handed back after use.
        up.recycle();
    }

    @Test
    public void conversationsSelectedTogetherAreDeletedTogetherAndCancelKeepsThem() {
        PagerSheetFragment sheet = openSheet("local", "m1");
        ChatViewModel viewModel = sheet.viewModel;
        ((android.view.ViewGroup) messagePage(sheet).titleView.getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet.pager.measure(1080, 1920);
        sheet.pager.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        PageListFragment page = listPage(sheet);
        // Each round starts a new conversation with the toggle button and sends one message,
        // giving three threads whose ids are kept in creation order.
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            page.toggleButton.performClick(); // a new conversation
            shadowOf(Looper.getMainLooper()).idle();
            viewModel.sendMessage("chat " + i, new WeakReference<>(shell));
            waitFor(() -> !viewModel.isLoading());
            ids[i] = viewModel.getCurrentChat().getId();
        }
        viewModel.reloadConversations();
        waitFor(() -> page.adapter.getItemCount() == 3);
        page.recyclerView.measure(1080, 1920);
        page.recyclerView.layout(0, 0, 1080, 1920);

        // Long press one, tap another: two selected; cancel leaves selection with nothing deleted.
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, ids[0])).itemView.performLongClick();
        // Without the lift, the list would still treat the next touch as part of the long press's
        // drag selection.
        lift(page.recyclerView);
        // In selection mode a tap adds the row to the selection instead of opening it.
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, ids[1])).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", page.countView.getText().toString());
        // Cancel leaves selection mode and deletes nothing, as the thread count of 3 shows.
        page.cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!page.selectionTracker.isSelectionMode());
        assertEquals(3, AppComponent2.getCopilotRepository().getAllThreads().size());

        // Moves the looper clock 400 ms ahead before the same rows are pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        page.recyclerView.measure(1080, 1920);
        page.recyclerView.layout(0, 0, 1080, 1920);
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, ids[0])).itemView.performLongClick();
        lift(page.recyclerView);
        page.recyclerView.findViewHolderForAdapterPosition(rowOf(page, ids[1])).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With rows selected, the toggle button asks to delete them.
        page.toggleButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()), texts(confirm.getWindow().getDecorView())
                .contains(page.getString(R.string.str00e5, 2)));
        confirm.findViewById(R.id.id00c5).performClick();
        waitFor(() -> page.adapter.getItemCount() == 1);

        // Only the third conversation, never selected, is left in the list and the store.
        assertEquals(ids[2], ((CopilotThread) page.adapter.getItems().get(0)).getId());
        assertEquals(null, AppComponent2.getCopilotRepository().getThread(ids[0]));
        assertEquals(null, AppComponent2.getCopilotRepository().getThread(ids[1]));
        assertNotNull(AppComponent2.getCopilotRepository().getThread(ids[2]));
    }
}
