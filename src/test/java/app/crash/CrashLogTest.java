/*
 * Drives the app under Robolectric to check the crash log from end to end. An exception thrown out
 * of a plain thread must show up in the log viewer's text. A viewer showing a short first log must
 * go straight on to the second planted file logger's text without scrolling. Only Timber warnings
 * and errors may reach the file logger's file. The first two tests reach the viewer through
 * openLogViewer, which finds each fragment by the tag of the one before it, so the main looper
 * must be idled after every step.
 */
package app.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.bookmark.BookmarkFlowTest;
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
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click; the idle() after it runs whatever the click posted to the main looper.
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The lambda throws out of run(), so the exception is uncaught on this thread and goes to
        // the default handler in place at that moment; join() returns only once that handling has
        // ended.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker crash for the log");
        }, "worker");
        worker.start();
        worker.join();
        // The file logger writes its lines 300 ms after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // idleFor only advances Robolectric's clock for main-looper work, so this real sleep adds
        // wall-clock time for work that does not run on that looper.
        Thread.sleep(300);

        LogViewerFragment viewer = openLogViewer(shell);
        boolean shown = false;
        // Polls up to 50 times at 100 ms, about five seconds, because the viewer fills logView
        // after loading; each idle() runs the updates it posted before the text is checked.
        for (int i = 0; i < 50 && !shown; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shown = viewer.logView.getText().toString().contains("worker crash for the log");
        }
        assertTrue("crash shown in the log viewer", shown);
    }

    /** Settings -> about -> version. */
    private static LogViewerFragment openLogViewer(Shell shell) {
        // Each lookup finds the fragment added by the step before it, and a replace only commits
        // when the looper runs, so without the idle() calls the lookup returns null and the next
        // call on it throws a NullPointerException.
        FragmentManager fm = shell.getSupportFragmentManager();
        FragmentUtils.replaceWithClass(fm.findFragmentByTag(Shell.TAG_BROWSER), SettingsFragment2.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsFragment2) fm.findFragmentByTag("SettingsFragment2")).openItem(new ListItem(5, "about"));
        shadowOf(Looper.getMainLooper()).idle();
        ((AboutFragment) fm.findFragmentByTag("AboutFragment")).openDetailPage();
        shadowOf(Looper.getMainLooper()).idle();
        return (LogViewerFragment) fm.findFragmentByTag("LogViewerFragment");
    }

    /** A log short enough to fit without scrolling is followed by the next log file at once. */
    @Test
    public void shortLogIsFollowedByTheNextFileWithoutAScroll() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The planted trees are kept before uprootAll so that finally can plant them back; without
        // that, later tests would log with no trees or with the two test loggers.
        List<Timber.Tree> planted = Timber.forest();
        Timber.uprootAll();
        File first = new File(shell.getFilesDir(), "first.log");
        File second = new File(shell.getFilesDir(), "second.log");
        Files.write(first.toPath(), "short first log\n".getBytes("UTF-8"));
        Files.write(second.toPath(), "line of the second log\n".getBytes("UTF-8"));
        // Both loggers filter at Log.WARN and each points at a file that already holds one line,
        // so the viewer has two files' text to show.
        Timber.plant(new AsyncFileLogger(first.getPath(), Log.WARN), new AsyncFileLogger(second.getPath(), Log.WARN));
        try {
            LogViewerFragment viewer = openLogViewer(shell);
            boolean shown = false;
            for (int i = 0; i < 50 && !shown; i++) {
                Thread.sleep(100);
                // The window is laid out on each round so the views have real sizes when the
                // viewer judges whether the short log fits without scrolling.
                BookmarkFlowTest.layout(shell.getWindow().getDecorView());
                shown = viewer.logView.getText().toString().contains("line of the second log");
            }
            // The viewer's current text is the failure message, so a failure shows what was loaded
            // instead.
            assertTrue(viewer.logView.getText().toString(), shown);
        } finally {
            Timber.uprootAll();
            Timber.plant(planted.toArray(new Timber.Tree[0]));
        }
    }

    @Test
    public void logFileKeepsWarningsAndErrorsOnly() throws Exception {
        // No Shell is built here, so these lines go to the trees already planted, and the loop
        // below expects an AsyncFileLogger among them.
        Timber.d("debug line for the log");
        Timber.w("warning line for the log");
        Timber.e(new IllegalArgumentException("error line for the log"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // Keeps the file of the last AsyncFileLogger in the forest; if none is planted, file stays
        // null and the polling loop throws a NullPointerException.
        File file = null;
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof AsyncFileLogger) file = new File(((AsyncFileLogger) tree).getFilePath());
        }
        String text = "";
        // Polls up to 50 times at 50 ms until the error line, the last one logged, is in the file;
        // a file that does not exist yet counts as empty text.
        for (int i = 0; i < 50 && !text.contains("error line"); i++) {
            Thread.sleep(50);
            text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        assertTrue(text, text.contains("W/") && text.contains("warning line for the log"));
        assertTrue(text, text.contains("E/") && text.contains("error line for the log"));
        // The debug line must be missing, because only the W/ and E/ levels may pass the logger.
        assertFalse(text, text.contains("debug line for the log"));
    }
}
