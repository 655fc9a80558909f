/*
 * Runs downloads against the local server of DownloadTestBase, where the gate latch holds the
 * first ranged response halfway so the task stays mid-transfer while a command is sent. Commands
 * reach the service only when deliverServiceCommands passes on the started-service intents. So
 * every pause or resume is followed by that call, and the gate is released only after it. The
 * first test follows the notification's action and content intents by hand through
 * DownloadReceiver and Trampoline to Shell; findScreen searches fragments depth first for the
 * downloads screen.
 */
package app.download;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import mark.via.Shell;
import mark.via.Trampoline;
import mark.via.receiver.DownloadReceiver;

/**
 * The download service runs the commands it is sent (pause all, resume all), posts a notification
 * per task whose button goes through DownloadReceiver back to the service, and a tap on it opens
 * the downloads screen through Trampoline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeekingOs.class)
public class DownloadServiceTest extends DownloadTestBase {

    /**
     * Returns the first posted notification with at least one action, which is taken as the task's
     * own; null while none is posted.
     */
    Notification taskNotification() {
        NotificationManager nm = shell.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions != null && n.actions.length > 0) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void notificationButtonPausesAndServiceResumesAllThenTapOpensDownloads() throws Exception {
        // Set before confirming, so the server holds the first range request from byte 0 after
        // half of the body.
        gate = new CountDownLatch(1);
        confirm(confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length));
        // Waits until the newest task shows status 92 and its notification is posted, both while
        // the server still holds the response.
        waitFor(() -> task() != null && task().getStatus() == 92 && taskNotification() != null);
        Notification running = taskNotification();
        assertNotNull(running);

        // the notification's pause button: a broadcast to DownloadReceiver, which tells the service
        Intent pause = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals("mark.via.receiver.DownloadReceiver.PAUSE", pause.getAction());
        // The receiver is called directly with the saved intent instead of a real broadcast; the
        // service command it sends is delivered on the next line.
        new DownloadReceiver().onReceive(shell, pause);
        deliverServiceCommands();
        // The gate opens only after the command is delivered, so the pause lands while the
        // transfer is still held.
        gate.countDown();
        waitFor(() -> task().getStatus() == 80);
        assertEquals(80, task().getStatus());

        DownloadCommands.sendCommand(shell, new Intent(shell, mark.via.service.DownloadService.class)
                .setAction("mark.via.receiver.DownloadReceiver.RESUME_ALL"));
        deliverServiceCommands();
        waitFor(() -> task().getStatus() == 100);
        assertEquals(100, task().getStatus());
        // The file on disk must equal BODY byte for byte, so the resumed part has to join the
        // first part exactly.
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));

        // a tap on the running task's notification: Trampoline hands v://downloader to Shell
        PendingIntent tap = running.contentIntent;
        assertEquals("mark.via.DOWNLOADER", shadowOf(tap).getSavedIntent().getAction());
        Trampoline trampoline = Robolectric.buildActivity(Trampoline.class, shadowOf(tap).getSavedIntent()).setup().get();
        Intent toShell = shadowOf(trampoline).getNextStartedActivity();
        assertEquals("v://downloader", toShell.getDataString());
        shell.onNewIntent(toShell);
        waitFor(() -> shell.getSupportFragmentManager().getFragments().stream().anyMatch(f -> findScreen(f) != null));
        assertTrue(shell.getSupportFragmentManager().getFragments().stream().anyMatch(f -> findScreen(f) != null));
    }

    /**
     * Depth first over a fragment and its child fragments; returns the first RecentFilesFragment
     * met, or null when the tree holds none.
     */
    static RecentFilesFragment findScreen(androidx.fragment.app.Fragment f) {
        if (f instanceof RecentFilesFragment) {
            return (RecentFilesFragment) f;
        }
        for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments()) {
            RecentFilesFragment found = findScreen(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pauseAllStopsTheRunningTask() throws Exception {
        gate = new CountDownLatch(1);
        confirm(confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length));
        waitFor(() -> task() != null && task().getStatus() == 92);

        // Same hold, command and release order as above, but the pause comes from
        // DownloadCommands.pauseAllDownloads.
        DownloadCommands.pauseAllDownloads(shell);
        deliverServiceCommands();
        gate.countDown();
        waitFor(() -> task().getStatus() == 80);
        assertEquals(80, task().getStatus());
    }
}
