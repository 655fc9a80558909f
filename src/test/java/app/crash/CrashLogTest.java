package app.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.itemlist.ListItem;
import app.ui.settings.AboutFragment;
import app.ui.settings.LogViewerFragment;
import app.ui.settings.SettingsFragment2;
import app.ui.util.FragmentUtils;
import app.ui2.AsyncFileLogger;
import mark.via.Shell;
import mark.viz.gp.R;
import timber.log.Timber;

/**
 * A crash on a worker thread reaches the crash hook BrowserApp installs; it is written to the log
 * file, and settings -> about -> version opens the log viewer that shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void crashIsWrittenAndShownByTheLogViewer() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A thread of its own, so the exception goes to the default uncaught handler and does not
        // fail the test thread.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crash for the log");
        }, "worker");
        worker.start();
        // join returns only after the dying thread has run its uncaught handler, so the crash has
        // reached the logger by this point.
        worker.join();
        // The file logger writes its lines 300 ms after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 400 ms of looper time covers the 300 ms delay, and the real sleep leaves time for a
        // write that runs outside the looper.
        Thread.sleep(300);

        FragmentManager fm = shell.getSupportFragmentManager();
        // Each screen is found by its simple class name as the tag.
        FragmentUtils.replaceWithClass(fm.findFragmentByTag(Shell.TAG_BROWSER), SettingsFragment2.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(5, "about"));
        shadowOf(Looper.getMainLooper()).idle();
        ((AboutFragment) fm.findFragmentByTag("AboutFragment")).openDetailPage();
        shadowOf(Looper.getMainLooper()).idle();

        LogViewerFragment viewer = (LogViewerFragment) fm.findFragmentByTag("LogViewerFragment");
        boolean shown = false;
        // Polls up to 50 times 100 ms, idling on each pass because the viewer's text can arrive
        // later through the main looper.
        for (int i = 0; i < 50 && !shown; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shown = viewer.logView.getText().toString().contains("worker crash for the log");
        }
        assertTrue("crash shown in the log viewer", shown);
    }

    @Test
    public void logFileKeepsWarningsAndErrorsOnly() throws Exception {
        // One line at each of three levels. Only the W and E lines may reach the file.
        Timber.d("debug line for the log");
        Timber.w("warning line for the log");
        Timber.e(new IllegalArgumentException("error line for the log"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        File file = null;
        // The path comes from the AsyncFileLogger planted in Timber's forest.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof AsyncFileLogger) file = new File(((AsyncFileLogger) tree).getFilePath());
        }
        String text = "";
        // Polls up to 50 times 50 ms, stopping once the error line, the last one logged, has
        // appeared.
        for (int i = 0; i < 50 && !text.contains("error line"); i++) {
            Thread.sleep(50);
            text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        // The file text is the failure message, so a failed run shows what was written.
        assertTrue(text, text.contains("W/") && text.contains("warning line for the log"));
        assertTrue(text, text.contains("E/") && text.contains("error line for the log"));
        assertFalse(text, text.contains("debug line for the log"));
    }
}
