/*
 * Runs downloads end to end against the HttpServer that DownloadTestBase serves at base. A URL is
 * handed over as a page download and the name dialog is confirmed. The test then polls the
 * engine's task for a status and compares the saved file with BODY byte for byte. Pause, resume
 * and redownload are sent through DownloadCommands and only take effect after
 * deliverServiceCommands, which is called after each one. Tests that need a transfer held mid-way
 * set gate before it starts and count it down later, and ranges is read as a list of Range header
 * values so chunks can be counted.
 */
package app.download;

import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.browser.ActionHost;
import download.engine.core.DownloadEngine;
import download.task.DownloadTask;
import inject.AppComponent2;
import mark.via.Shell;
import mark.via.service.DownloadService;
import mark.viz.gp.R;

/**
 * A download the page asks for goes through the name dialog into the app's own engine, run by the
 * download service, and lands in the chosen folder; pause/resume, redownload in ranged chunks,
 * redirects, server errors and data: URLs take their paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeekingOs.class)
public class DownloadFromPageTest extends DownloadTestBase {

    @Test
    public void pageDownloadIsProbedNamedAndSavedWithItsBytes() throws Exception {
        // A null type and a length of -1 leave the dialog to probe the URL, so the test waits
        // until downloadInfo reports BODY's length before it checks the suggested name.
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", null, -1);
        waitFor(() -> dialog.downloadInfo.getContentLength() == BODY.length);
        assertEquals(BODY.length, dialog.downloadInfo.getContentLength());
        assertEquals("file.bin", dialog.fileNameEdit.getText().toString());

        confirm(dialog);
        // task() is null until the engine has made a task, so that is checked first; waitFor then
        // polls until the status is 100.
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        File saved = new File(folder.getRoot(), "file.bin");
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
    }


    @Test
    public void pausedDownloadResumesFromWhereItStoppedWithTheSameBytes() throws Exception {
        // gate is set before the download starts so that the transfer can't finish until countDown
        // is called, which leaves pause a running download to stop.
        gate = new CountDownLatch(1);
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length);
        confirm(dialog);
        // Waits for status 92 and a first recorded range before pausing; the id is taken now so
        // that later commands can refer to the same task.
        waitFor(() -> task() != null && task().getStatus() == 92 && !ranges.isEmpty());
        long id = task().getId();

        // This real half-second sleep gives the transfer thread time to move bytes before the
        // pause is sent.
        Thread.sleep(500);
        DownloadCommands.pauseDownload(shell, id);
        deliverServiceCommands();
        // a second passes: the chunk's progress is saved with the next bytes
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The gate opens only after the pause has been delivered, so the held request ends with
        // the task paused and not finished; the test then waits for status 80.
        gate.countDown();
        waitFor(() -> task().getStatus() == 80);
        assertEquals(80, task().getStatus());

        DownloadCommands.resumeDownload(shell, id);
        deliverServiceCommands();
        waitFor(() -> task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        // At least one range that doesn't start at bytes=0- shows the resume asked for the rest of
        // the file instead of starting over; the ranges list is the failure message.
        assertTrue(ranges.toString(), ranges.stream().anyMatch(r -> !r.startsWith("bytes=0-")));
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));
    }

    @Test
    public void redownloadFetchesRangedChunksIntoTheSameFile() throws Exception {
        DownloadTask done = download(base + "/file.bin");
        assertEquals(100, done.getStatus());
        // The first download's ranges are cleared so that only the redownload's requests are
        // counted.
        ranges.clear();

        DownloadCommands.redownload(shell, done.getId());
        deliverServiceCommands();
        // Waits for at least three ranges; the assert below then needs exactly three.
        waitFor(() -> task().getStatus() == 100 && ranges.size() >= 3);

        assertEquals(100, task().getStatus());
        // 2.5 MB at least 1 MB a chunk: three ranges
        assertEquals(ranges.toString(), 3, ranges.size());
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));
    }

    @Test
    public void redownloadOfARunningDownloadStartsItAgain() throws Exception {
        gate = new CountDownLatch(1);
        confirm(confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length));
        waitFor(() -> task() != null && task().getStatus() == 92 && !ranges.isEmpty());

        // The redownload is sent while the first transfer is still held by the gate; the byte
        // comparison afterwards checks that nothing from the old run is left in the file.
        DownloadCommands.redownload(shell, task().getId());
        deliverServiceCommands();
        gate.countDown();
        waitFor(() -> task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));
    }

    @Test
    public void finishedDownloadCountsAllItsBytes() throws Exception {
        DownloadTask done = download(base + "/file.bin");
        assertEquals(100, done.getStatus());
        // The downloaded size must equal BODY.length exactly, not only reach status 100.
        assertEquals(BODY.length, done.getDownloadedSize());
    }

    @Test
    public void chunkRefusedOnceIsFetchedAgainAndTheDownloadEnds() throws Exception {
        // The flag lets the handler refuse a single request per reset.
        java.util.concurrent.atomic.AtomicBoolean refused = new java.util.concurrent.atomic.AtomicBoolean();
        server.createContext("/busy.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only a ranged request that doesn't start at 0 can be refused, and compareAndSet lets
            // just the first such request through to the 503; the bytes=0- request and every later
            // one are served normally. The first download can already set the flag this way, which
            // is why it is reset before the redownload.
            if (range != null && !range.startsWith("bytes=0-") && refused.compareAndSet(false, true)) {
                // A length of -1 sends no body, and close() ends the exchange so that the client
                // gets the 503 at once.
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            serveFile(ex);
        });
        DownloadTask done = download(base + "/busy.bin");
        assertEquals(100, done.getStatus());
        ranges.clear();
        refused.set(false);

        DownloadCommands.redownload(shell, done.getId());
        deliverServiceCommands();
        // Waits for both the refusal and status 100, so the task has to finish after its chunk was
        // refused.
        waitFor(() -> refused.get() && task().getStatus() == 100);

        assertTrue(refused.get());
        assertEquals(100, task().getStatus());
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "busy.bin").toPath()));
    }

    @Test
    public void redirectIsFollowedAndServerErrorFailsTheTask() throws Exception {
        DownloadTask moved = download(base + "/moved");
        assertEquals(100, moved.getStatus());
        // The file name is read from the task, not assumed from the /moved path.
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), moved.getName()).toPath()));

        DownloadTask broken = download(base + "/broken.bin");
        // The broken path must end with status 200 and a message that isn't null.
        assertEquals(200, broken.getStatus());
        assertNotNull(broken.getMessage());
    }

    @Test
    public void dataUrlSavesItsDecodedBytes() throws Exception {
        // A null type and a length of 0 are passed, so the type and length asserted below must
        // come from the data: URL itself.
        DownloadNameDialog dialog = confirmFromPage("data:text/plain;base64,aGVsbG8gd29ybGQ+Pz8=", null, 0);
        assertEquals("text/plain", dialog.downloadInfo.getMimeType());
        // 14 is the length of the decoded text asserted below: "hello world" is 11 characters and
        // ">??" adds 3.
        assertEquals(14, dialog.downloadInfo.getContentLength());
        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        assertEquals("hello world>??", new String(Files.readAllBytes(new File(folder.getRoot(), task().getName()).toPath()), "UTF-8"));
    }

    @Test
    public void blobIsReadByThePageAndSavedThroughTheDialog() throws Exception {
        // For a blob: URL the download start is expected to load a javascript: URL into the
        // current WebView that carries both the blob URL and the bridge secret.
        host.presenter.onDownloadStart("blob:https://page.test/1234", "TestAgent", null, "image/png", 0);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(host.presenter.currentWebView()).getLastLoadedUrl();
        String secret = host.presenter.getJsBridge().getSecret();
        assertTrue(script, script.startsWith("javascript:") && script.contains("blob:https://page.test/1234") && script.contains(secret));

        // the page's script answers through the bridge with the blob read as a data: URL
        host.presenter.getJsBridge().download(secret, "blob:https://page.test/1234", "data:image/png;base64,iVBORw0KGgo=");
        // The dialog appears after the bridge call, so the test polls for the child fragment
        // tagged download.
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("download") != null);
        DownloadNameDialog dialog = (DownloadNameDialog) host.getChildFragmentManager().findFragmentByTag("download");
        // The blob URL carries no file name, so the name shown is download.png.
        assertEquals("download.png", dialog.fileNameEdit.getText().toString());
        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                Files.readAllBytes(new File(folder.getRoot(), "download.png").toPath()));
    }

    @Test
    public void systemDownloaderChosenInSettingsGetsTheDownload() throws Exception {
        // Writing "system" through setTooltip is what sends this test's download to the system
        // DownloadManager.
        AppComponent2.getReaderSettings().setTooltip("system");
        android.app.DownloadManager dm = shell.getSystemService(android.app.DownloadManager.class);
        // Robolectric numbers its downloads from 0, a device from 1
        dm.enqueue(new android.app.DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/other")));
        // The dummy enqueue above takes id 0, so the app's request gets id 1; that is why
        // getRequest(1) is read and "1" is expected from getDisplayText.
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length);
        confirm(dialog);

        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(dm).getRequest(1));
        assertEquals(base + "/file.bin", request.getUri().toString());
        assertEquals("1", AppComponent2.getReaderSettings().getDisplayText());
        // No engine task may exist, because the download went to the system manager instead.
        assertEquals(null, task());
    }

    @Test
    public void atMostThreeDownloadsRunAtOnceAndTheFourthFollows() throws Exception {
        // The gate holds every transfer, so none can finish while the number of running ones is
        // checked.
        gate = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            confirm(confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length));
        }
        // Three ranges means three transfers have sent a request, and the sleep gives a fourth
        // time to start. The asserts then need four tasks, but still only three ranges and three
        // entries in tasksInProgress.
        waitFor(() -> ranges.size() >= 3);
        Thread.sleep(300);
        List<DownloadTask> all = DownloadEngine.getManager(shell).getAll();
        assertEquals(4, all.size());
        assertEquals(3, ranges.size());
        assertEquals(3, DownloadEngine.getManager(shell).queue.tasksInProgress.size());

        // Opening the gate lets the three running transfers finish; after that the fourth must
        // run, and all four must reach 100 with BODY's full bytes each.
        gate.countDown();
        waitFor(() -> DownloadEngine.getManager(shell).getAll().stream().allMatch(t -> t.getStatus() == 100));
        for (DownloadTask t : DownloadEngine.getManager(shell).getAll()) {
            assertEquals(100, t.getStatus());
            assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), t.getName()).toPath()));
        }
    }
}
