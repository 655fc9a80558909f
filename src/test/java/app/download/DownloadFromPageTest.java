package app.download;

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
import java.util.function.BooleanSupplier;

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
public class DownloadFromPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final byte[] BODY = new byte[2_500_000];

    static {
        new Random(7).nextBytes(BODY);
    }

    HttpServer server;
    String base;
    final List<String> ranges = new CopyOnWriteArrayList<>();
    volatile CountDownLatch gate;
    ServiceController<DownloadService> service;
    Shell shell;
    ActionHost host;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", this::serveFile);
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", base + "/file.bin");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/broken.bin", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        DownloadEngine.manager = null;
        AppComponent2.getReaderSettings().setAgreementState(1);
        AppComponent2.getReaderSettings().setCurrentPath(folder.getRoot().getAbsolutePath());
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    @After
    public void tearDown() {
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    void serveFile(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = BODY.length - 1;
        if (range != null) {
            ranges.add(range);
            String[] parts = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Integer.parseInt(parts[1]);
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
        }
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(range != null ? 206 : 200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, length);
        try (OutputStream out = ex.getResponseBody()) {
            int half = length / 2;
            out.write(BODY, from, half);
            out.flush();
            CountDownLatch g = gate;
            if (g != null && range != null && from == 0) {
                try {
                    g.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(BODY, from + half, length - half);
        } catch (IOException ignored) {
            // the client went away (paused)
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the commands sent to the download service to it, as Android would. */
    void deliverServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    DownloadTask task() {
        List<DownloadTask> all = DownloadEngine.getManager(shell).getAll();
        return all.isEmpty() ? null : all.get(0);
    }

    /** The page asks for a download; the name dialog confirms it. */
    DownloadNameDialog confirmFromPage(String url, String mime, long length) throws InterruptedException {
        host.presenter.onDownloadStart(url, "TestAgent", null, mime, length);
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("download") != null);
        DownloadNameDialog dialog = (DownloadNameDialog) host.getChildFragmentManager().findFragmentByTag("download");
        assertNotNull(dialog);
        return dialog;
    }

    void confirm(DownloadNameDialog dialog) {
        dialog.requireView().findViewById(R.id.id00cb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceCommands();
    }

    @Test
    public void pageDownloadIsProbedNamedAndSavedWithItsBytes() throws Exception {
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", null, -1);
        waitFor(() -> dialog.downloadInfo.getContentLength() == BODY.length);
        assertEquals(BODY.length, dialog.downloadInfo.getContentLength());
        assertEquals("file.bin", dialog.fileNameEdit.getText().toString());

        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        File saved = new File(folder.getRoot(), "file.bin");
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
    }

    /** Confirms a download of the page's url with the dialog's name and waits for its end. */
    DownloadTask download(String url) throws InterruptedException {
        DownloadNameDialog dialog = confirmFromPage(url, "application/octet-stream", BODY.length);
        confirm(dialog);
        waitFor(() -> task() != null && (task().getStatus() == 100 || task().getStatus() == 200));
        return task();
    }

    @Test
    public void pausedDownloadResumesFromWhereItStoppedWithTheSameBytes() throws Exception {
        gate = new CountDownLatch(1);
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length);
        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 92 && !ranges.isEmpty());
        long id = task().getId();

        Thread.sleep(500);
        DownloadCommands.pauseDownload(shell, id);
        deliverServiceCommands();
        // a second passes: the chunk's progress is saved with the next bytes
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        gate.countDown();
        waitFor(() -> task().getStatus() == 80);
        assertEquals(80, task().getStatus());

        DownloadCommands.resumeDownload(shell, id);
        deliverServiceCommands();
        waitFor(() -> task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        assertTrue(ranges.toString(), ranges.stream().anyMatch(r -> !r.startsWith("bytes=0-")));
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));
    }

    @Test
    public void redownloadFetchesRangedChunksIntoTheSameFile() throws Exception {
        DownloadTask done = download(base + "/file.bin");
        assertEquals(100, done.getStatus());
        ranges.clear();

        DownloadCommands.redownload(shell, done.getId());
        deliverServiceCommands();
        waitFor(() -> task().getStatus() == 100 && ranges.size() >= 3);

        assertEquals(100, task().getStatus());
        // 2.5 MB at least 1 MB a chunk: three ranges
        assertEquals(ranges.toString(), 3, ranges.size());
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "file.bin").toPath()));
    }

    @Test
    public void redirectIsFollowedAndServerErrorFailsTheTask() throws Exception {
        DownloadTask moved = download(base + "/moved");
        assertEquals(100, moved.getStatus());
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), moved.getName()).toPath()));

        DownloadTask broken = download(base + "/broken.bin");
        assertEquals(200, broken.getStatus());
        assertNotNull(broken.getMessage());
    }

    @Test
    public void dataUrlSavesItsDecodedBytes() throws Exception {
        DownloadNameDialog dialog = confirmFromPage("data:text/plain;base64,aGVsbG8gd29ybGQ+Pz8=", null, 0);
        assertEquals("text/plain", dialog.downloadInfo.getMimeType());
        assertEquals(14, dialog.downloadInfo.getContentLength());
        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertEquals(100, task().getStatus());
        assertEquals("hello world>??", new String(Files.readAllBytes(new File(folder.getRoot(), task().getName()).toPath()), "UTF-8"));
    }

    @Test
    public void blobIsReadByThePageAndSavedThroughTheDialog() throws Exception {
        host.presenter.onDownloadStart("blob:https://page.test/1234", "TestAgent", null, "image/png", 0);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(host.presenter.currentWebView()).getLastLoadedUrl();
        String secret = host.presenter.getJsBridge().getSecret();
        assertTrue(script, script.startsWith("javascript:") && script.contains("blob:https://page.test/1234") && script.contains(secret));

        // the page's script answers through the bridge with the blob read as a data: URL
        host.presenter.getJsBridge().download(secret, "blob:https://page.test/1234", "data:image/png;base64,iVBORw0KGgo=");
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("download") != null);
        DownloadNameDialog dialog = (DownloadNameDialog) host.getChildFragmentManager().findFragmentByTag("download");
        assertEquals("download.png", dialog.fileNameEdit.getText().toString());
        confirm(dialog);
        waitFor(() -> task() != null && task().getStatus() == 100);

        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                Files.readAllBytes(new File(folder.getRoot(), "download.png").toPath()));
    }

    @Test
    public void systemDownloaderChosenInSettingsGetsTheDownload() throws Exception {
        AppComponent2.getReaderSettings().setTooltip("system");
        android.app.DownloadManager dm = shell.getSystemService(android.app.DownloadManager.class);
        // Robolectric numbers its downloads from 0, a device from 1
        dm.enqueue(new android.app.DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/other")));
        DownloadNameDialog dialog = confirmFromPage(base + "/file.bin", "application/octet-stream", BODY.length);
        confirm(dialog);

        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(dm).getRequest(1));
        assertEquals(base + "/file.bin", request.getUri().toString());
        assertEquals("1", AppComponent2.getReaderSettings().getDisplayText());
        assertEquals(null, task());
    }
}
