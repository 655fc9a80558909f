/*
 * Exercises read-aloud end to end: a menu action or an action result hands page text to the
 * browser fragment, which splits it into sentences as a task in the static ReadAloudManager queue,
 * shows the player dialog and starts ReadAloudService. The shadow TextToSpeech is initialised by
 * hand, and started-service intents are replayed into a single service instance through
 * startService, so speech advances only as the tests run looper tasks. Notification actions are
 * simulated by calling ReadAloudReceiver directly and replaying the service intent it starts. As
 * the queue is static, every setup path here sets ReadAloudManager.instance to null first.
 */
package app.text.chunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

import app.browser.ActionHost;
import mark.via.Shell;
import mark.via.receiver.ReadAloudReceiver;
import mark.via.service.ReadAloudService;
import mark.viz.gp.R;

/**
 * Menu item 33 reads the page aloud: the page's text is chunked into sentences, queued and spoken
 * in order by the read-aloud service; pause and play from the notification's receiver continue
 * from the same sentence.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudPageTest {

    /**
     * Joined with single spaces, these three become exactly three chunks in the assertions below.
     */
    static final String ONE = "The first sentence of this page is long enough to be read out on its own.";
    static final String TWO = "The second sentence of this page is also long enough to stand on its own.";
    static final String THREE = "The third and last sentence of this page closes the text the reader speaks.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built lazily by startService from the first intent and reused for later intents within the
     * same test.
     */
    ServiceController<ReadAloudService> service;

    @Test
    public void pageTextIsChunkedSpokenInOrderAndResumesAfterPause() {
        ActionHost host = startBrowser();
        WebView view = host.presenter.currentWebView();
        assertNotNull("a tab is open", view);

        host.onMenuResult(33, 1);
        // The page's text script answers as a WebView does: a JSON string.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + ONE + " " + TWO + " " + THREE + "\"");
        // Runs the posted work that builds the task and shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("player dialog shown", host.getChildFragmentManager().findFragmentByTag("readaloud"));

        // The static instance the flow created, holding the new task first.
        ReadAloudManager queue = ReadAloudManager.instance;
        ReadAloudTask task = queue.getFirst();
        assertEquals(Arrays.asList(ONE, TWO, THREE), task.getSentences());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports init by itself, so the test calls the listener with
        // SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Replaying the start intent makes the service speak the first sentence straight away.
        startService(shadowOf(app).getNextStartedService());
        assertEquals(ONE, shadowOf(tts).getLastSpokenText());
        // The engine reports each sentence done on the main thread; the next one follows.
        for (int i = 0; i < 20 && !TWO.equals(shadowOf(tts).getLastSpokenText()); i++) {
            // Runs one main-thread task at a time, at most 20, stopping as soon as TWO has been
            // spoken so the loop never runs on to THREE.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(TWO, shadowOf(tts).getLastSpokenText());

        // Pause from the notification while the second sentence is spoken: nothing more is
        // spoken, the task keeps its sentence.
        new ReadAloudReceiver().onReceive(app, new Intent("mark.via.receiver.ReadAloudReceiver.PAUSE").putExtra("id", task.getId()));
        // The receiver only starts the service; the pause takes effect when that intent is
        // replayed.
        startService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isPlaying());
        assertTrue(shadowOf(tts).isStopped());
        // Index 1 is TWO, counting from zero.
        assertEquals(1, task.getCurrentIndex());
        assertEquals(Arrays.asList(ONE, TWO), shadowOf(tts).getSpokenTextList());

        // Play again: the same sentence, then the next, then the end.
        new ReadAloudReceiver().onReceive(app, new Intent("mark.via.receiver.ReadAloudReceiver.PLAY").putExtra("id", task.getId()));
        startService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // TWO appears twice because play resumes at the start of the interrupted sentence, then
        // runs on to THREE and the end.
        assertEquals(Arrays.asList(ONE, TWO, TWO, THREE), shadowOf(tts).getSpokenTextList());
        assertTrue(task.isFinished());
        assertFalse(task.isPlaying());
    }

    @Test
    public void pageWithoutTextQueuesNothing() {
        ActionHost host = startBrowser();
        WebView view = host.presenter.currentWebView();

        host.onMenuResult(33, 1);
        // the text script's answer on a page with no text: the empty JSON string
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        // Flushes posted work so that a dialog, had one been shown, would be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no player dialog", host.getChildFragmentManager().findFragmentByTag("readaloud"));
        // Passes if no manager was ever created or if the one created holds no tasks.
        assertTrue("nothing queued", ReadAloudManager.instance == null || ReadAloudManager.instance.getTasks().isEmpty());
    }

    @Test
    public void dialogSkipsToSentenceRestartsFinishedTaskAndStopClearsQueue() {
        ActionHost host = startBrowser();
        // Passing the text directly skips the page script and its JSON answer.
        host.onActionResult("readaloud", "Page", "https://example.com/", 0, ONE + " " + TWO + " " + THREE);
        shadowOf(Looper.getMainLooper()).idle();
        ReadAloudDialog dialog = (ReadAloudDialog) host.getChildFragmentManager().findFragmentByTag("readaloud");
        ReadAloudTask task = ReadAloudManager.instance.getFirst();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Consumes the initial start intent without running it, so the next fetch returns only
        // what the dialog's buttons start.
        assertNotNull(shadowOf(app).getNextStartedService());

        // Next twice: one play command, at the third sentence, which is spoken to the end.
        dialog.requireView().findViewById(R.id.id0065).performClick();
        dialog.requireView().findViewById(R.id.id0065).performClick();
        // Runs tasks due within 300 ms; after two steps from index 0, a single intent carrying
        // index 2 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Intent playAt = shadowOf(app).getNextStartedService();
        assertEquals(2, playAt.getIntExtra("index", -1));
        // No second intent: the two taps produced one play command.
        assertNull(shadowOf(app).getNextStartedService());
        startService(playAt);
        shadowOf(Looper.getMainLooper()).idle();
        // Only THREE is spoken, since playback starts at the chosen index.
        assertEquals(Arrays.asList(THREE), shadowOf(tts).getSpokenTextList());
        assertTrue(task.isFinished());

        // Play on a finished task starts again from the first sentence.
        dialog.requireView().findViewById(R.id.id006f).performClick();
        // The engine's last text is ONE, showing that the finished task restarted from the
        // beginning.
        startService(shadowOf(app).getNextStartedService());
        assertEquals(ONE, shadowOf(tts).getLastSpokenText());

        // Stop from the notification: the queue is emptied and the service ends.
        new ReadAloudReceiver().onReceive(app, new Intent("mark.via.receiver.ReadAloudReceiver.STOP"));
        startService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The stop intent, once replayed, empties the queue, stops the engine and makes the
        // service stop itself.
        assertTrue(ReadAloudManager.instance.getTasks().isEmpty());
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Just THREE and then ONE: stopping added no further speech.
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void notificationTapReopensPlayerDialog() {
        // Builds the activity here instead of in startBrowser, to keep the controller for
        // newIntent below.
        ReadAloudManager.instance = null;
        org.robolectric.android.controller.ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        // The consent click, as in startBrowser.
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.onActionResult("readaloud", "Page", "https://example.com/", 0, ONE + " " + TWO);
        shadowOf(Looper.getMainLooper()).idle();
        ((ReadAloudDialog) host.getChildFragmentManager().findFragmentByTag("readaloud")).dismiss();
        // Lets the dismissal finish, so the lookup below sees no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getChildFragmentManager().findFragmentByTag("readaloud"));
        // The service starts even though the dialog has already been dismissed.
        startService(shadowOf(app).getNextStartedService());

        // The service runs in the foreground, so it must have posted a notification.
        android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("playing in the foreground with a notification", shown);
        // The saved intent behind the notification's content intent, which targets the trampoline
        // activity.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(mark.via.Trampoline.class, tap).create();
        Intent toShell = shadowOf(app).getNextStartedActivity();
        assertEquals("v://readaloud", String.valueOf(toShell.getData()));
        // Delivered to the existing activity as a new intent, so the same host must show the
        // dialog again.
        controller.newIntent(toShell);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("player dialog shown again", host.getChildFragmentManager().findFragmentByTag("readaloud"));
    }

    /** A new start with an empty read-aloud queue; the consent is accepted. */
    private static ActionHost startBrowser() {
        ReadAloudManager.instance = null;
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Accepts the consent, after which the browser fragment is added.
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    private void startService(Intent intent) {
        assertNotNull("service started", intent);
        if (service == null) {
            // Only create runs here; onStartCommand is then called by hand for every intent, each
            // with start id 1.
            service = Robolectric.buildService(ReadAloudService.class, intent).create();
        }
        service.get().onStartCommand(intent, 0, 1);
    }
}
