/*
 * Shared setup for the download tests. An HttpServer on a free local port serves BODY with range
 * support, a redirect and a path that always answers 500, and the settings point the download
 * folder at a temporary directory before Shell is built. serveFile writes half of each response,
 * may wait on the gate, then writes the rest, which lets a test act while a transfer is in flight.
 * Started-service intents stay queued in Robolectric until deliverServiceCommands hands them to
 * one DownloadService controller. The helpers confirm a download through the page's name dialog
 * and read the newest task from the engine's manager.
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

/** A local file server, the browser started from Shell, and the download service run as Android would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeekingOs.class)
public abstract class DownloadTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 2,500,000 bytes, filled once from the fixed seed 7, so every test and every response sees
     * the same content.
     */
    static final byte[] BODY = new byte[2_500_000];

    static {
        new Random(7).nextBytes(BODY);
    }

    HttpServer server;
    String base;
    /**
     * Each Range header received, in order; a copy-on-write list because the server's handler
     * threads add to it while tests read it.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile because handler threads read it while the test thread sets and releases it; null
     * means responses are not held.
     */
    volatile CountDownLatch gate;
    ServiceController<DownloadService> service;
    Shell shell;
    ActionHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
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
        // A cached pool lets later requests be served while one response waits on the gate.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The static manager is cleared before each test so that it does not hold state from a run
        // before.
        DownloadEngine.manager = null;
        AppComponent2.getReaderSettings().setAgreementState(1);
        AppComponent2.getReaderSettings().setCurrentPath(folder.getRoot().getAbsolutePath());
        // the app's own engine, not a downloader chosen by an earlier test
        AppComponent2.getReaderSettings().setTooltip("");
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    @After
    public void tearDown() {
        // Releasing the gate lets a held handler finish instead of waiting out its 20 seconds.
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
            // Split with limit -1 so an open end keeps an empty second part, meaning up to the
            // last byte: bytes=1250000- gives from 1250000 and to 2499999, a length of 1250000.
            String[] parts = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Integer.parseInt(parts[1]);
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
        }
        // HEAD sends the length only as a header; -1 tells HttpServer that no body follows.
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(range != null ? 206 : 200, -1);
            ex.close();
            return;
        }
        // 206 with Content-Range when a Range header was sent, else 200 for the whole body.
        ex.sendResponseHeaders(range != null ? 206 : 200, length);
        try (OutputStream out = ex.getResponseBody()) {
            // For a full range from 0, half is 1,250,000: that many bytes are written and flushed
            // before the gate is checked.
            int half = length / 2;
            out.write(BODY, from, half);
            out.flush();
            CountDownLatch g = gate;
            // Only a ranged request from byte 0 is held, so a resumed request starting later is
            // served straight through.
            if (g != null && range != null && from == 0) {
                try {
                    // The wait is capped at 20 seconds, so a test that never releases the gate
                    // still ends.
                    g.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(BODY, from + half, length - half);
        } catch (IOException ignored) {
            // the client went away (paused)
        }
    }


    /** Hands the commands sent to the download service to it, as Android would. */
    void deliverServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every intent queued by startService since the last call; the first builds and
        // creates the service, later ones reuse it, and each becomes one onStartCommand call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    DownloadTask task() {
        List<DownloadTask> all = DownloadEngine.getManager(shell).getAll();
        // The task with the highest id is taken as the newest; null when the manager has none.
        return all.stream().max(java.util.Comparator.comparingLong(DownloadTask::getId)).orElse(null);
    }

    /** The page asks for a download; the name dialog confirms it. */
    DownloadNameDialog confirmFromPage(String url, String mime, long length) throws InterruptedException {
        // Starts a download on the presenter as a page would, with a fixed user agent, then waits
        // for the name dialog under tag download.
        host.presenter.onDownloadStart(url, "TestAgent", null, mime, length);
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("download") != null);
        DownloadNameDialog dialog = (DownloadNameDialog) host.getChildFragmentManager().findFragmentByTag("download");
        assertNotNull(dialog);
        return dialog;
    }

    void confirm(DownloadNameDialog dialog) {
        // The dialog's confirm button; the looper is drained, then any service command the click
        // queued is delivered.
        dialog.requireView().findViewById(R.id.id00cb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceCommands();
    }


    /** Confirms a download of the page's url with the dialog's name and waits for its end. */
    DownloadTask download(String url) throws InterruptedException {
        DownloadNameDialog dialog = confirmFromPage(url, "application/octet-stream", BODY.length);
        confirm(dialog);
        // Ends on status 100 or 200, and callers check which of the two they got.
        waitFor(() -> task() != null && (task().getStatus() == 100 || task().getStatus() == 200));
        return task();
    }
}
