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

    private ChatStandInServer server;
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        server = new ChatStandInServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PagerSheetFragment openSheet(String backendName, String model) {
        CopilotRepository repository = AppComponent2.getCopilotRepository();
        ChatBackend other = new ChatBackend();
        other.setName("other");
        other.setModel("Other");
        other.setUrl("http://127.0.0.1:1/none");
        other.setApiKey("x");
        other.setTags(Arrays.asList("o1"));
        repository.deleteProvider(other); // the store's insert, as ApiConfigFragment adds a backend
        ChatBackend backend = new ChatBackend();
        backend.setName(backendName);
        backend.setModel("Local");
        backend.setUrl(server.getUrl());
        backend.setApiKey("key1");
        backend.setTags(Arrays.asList("m1", "m2"));
        repository.deleteProvider(backend);
        ChatBackend saved = repository.getProvider(backendName);
        assertNotNull("backend stored", saved);
        assertEquals(Arrays.asList("m1", "m2"), saved.getTags());
        AppComponent2.getReaderSettings().setOutputPath(backendName);
        AppComponent2.getReaderSettings().setPath(model);

        shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.bottomBar.findViewById(TabCountBar.ID_THIRD_BUTTON).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        PagerSheetFragment sheet = (PagerSheetFragment) host.getChildFragmentManager().findFragmentByTag("chat");
        assertNotNull("chat sheet shown", sheet);
        waitFor(() -> sheet.viewModel.resolveModel() != null);
        return sheet;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> streamRequests() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : server.getRequests()) {
            if (request.optBoolean("stream")) {
                list.add(request);
            }
        }
        return list;
    }

    @Test
    public void sentMessageStreamsReplyFromChosenBackendAndModelAndStoresBoth() {
        PagerSheetFragment sheet = openSheet("local", "m2");
        ChatViewModel viewModel = sheet.viewModel;

        viewModel.sendMessage("hello there", new WeakReference<>(shell));
        waitFor(() -> !viewModel.isLoading());

        List<JSONObject> requests = streamRequests();
        assertEquals(1, requests.size());
        assertEquals("m2", requests.get(0).optString("model"));
        List<CopilotMessage> stored = AppComponent2.getCopilotRepository()
                .getMessagesByThread(viewModel.getCurrentChat().getId());
        List<String> texts = new ArrayList<>();
        for (CopilotMessage message : stored) {
            texts.add(message.getRole() + ":" + message.getContent());
        }
        assertTrue(texts.toString(), texts.contains("user:hello there"));
        assertTrue(texts.toString(), texts.contains("assistant:[m2] hello there"));
        assertEquals("[m2] hello there", viewModel.getMessages().getValue().get(1).getLabel().toString().trim());
    }
}
