/*
 * Runs the app's update check against a local HTTP server that serves a version JSON and a
 * 300,000-byte package with Range and HEAD support. setUp starts the server and points
 * AppUpdater.serverUrl at it before building the Shell activity. checkAndAccept opens About, taps
 * its update row and accepts the offer. One test serves the package's true md5 and expects an
 * install dialog whose button starts a package-install intent. The other serves a different md5
 * and, once the file is fully downloaded, expects neither.
 */
package app.download2;

import static mark.via.Waits.settle;
import static mark.via.Waits.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

import app.ui.itemlist.FlagItem;
import app.ui.settings.AboutFragment;
import app.ui.util.FragmentUtils;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * About's update row: the version file of a newer version offers the package, which is downloaded,
 * checked against its md5 and offered for install; a wrong md5 offers no install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    static final byte[] APK = new byte[300_000];

    static {
        // The fixed seed makes every run serve the same bytes, so md5(APK) is stable.
        new Random(3).nextBytes(APK);
    }

    HttpServer server;
    String base;
    /**
     * Volatile because the test thread sets it while the server's pool threads read it into each
     * version response.
     */
    volatile String md5;
    Shell shell;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/latest_cn.json", ex -> {
            // Built per request, so it carries the md5 the test set beforehand and the base URL,
            // which is assigned after start but before any request arrives.
            byte[] json = ("{\"version\":20270101,\"changelog\":\"Faster pages\",\"url\":\"" + base + "/files/app.apk\",\"md5\":\"" + md5 + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, json.length);
            ex.getResponseBody().write(json);
            ex.close();
        });
        server.createContext("/files/app.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = APK.length - 1;
            if (range != null) {
                // Strips the six characters of "bytes=" and splits with limit -1 so an open range
                // keeps its empty end: "bytes=100-" gives from 100 and to 299,999, sent as 299,900
                // bytes with status 206.
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    to = Integer.parseInt(parts[1]);
                }
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().add("Content-Length", String.valueOf(APK.length));
                // HEAD only reports the full length; -1 tells HttpServer that no body follows.
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(APK, from, to - from + 1);
            } catch (IOException ignored) {
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppUpdater.serverUrl = base + "/v1/";

        AppComponent2.getReaderSettings().setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }


    /**
     * Searches depth-first in child order for the first TextView whose text equals the given
     * string; contentEquals compares any CharSequence, including styled text. Returns null when
     * nothing matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean showsText(Dialog dialog, String text) {
        // False for a missing or dismissed dialog, so polling can begin before any dialog exists.
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** About's update row, then the offered update's download button. */
    Dialog checkAndAccept() throws Exception {
        FragmentUtils.addFragment(shell, AboutFragment.class, null, "about");
        shadowOf(Looper.getMainLooper()).idle();
        AboutFragment about = (AboutFragment) shell.getSupportFragmentManager().findFragmentByTag("about");
        about.onItemClick(null, 0, new FlagItem(12, ""));
        waitFor(() -> showsText(ShadowDialog.getLatestDialog(), "Faster pages"));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(showsText(offer, "Faster pages"));
        findText(offer.getWindow().getDecorView(), shell.getString(R.string.str0016)).performClick();
        return offer;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, with %x treating a negative byte as
        // unsigned: -1 gives "ff" and 10 gives "0a", so the 16 bytes make 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        md5 = md5(APK);
        Dialog offer = checkAndAccept();
        // The new dialog must differ from the offer and show the str01be text, which its button
        // also carries.
        waitFor(() -> ShadowDialog.getLatestDialog() != offer && showsText(ShadowDialog.getLatestDialog(), shell.getString(R.string.str01be)));
        Dialog install = ShadowDialog.getLatestDialog();
        assertTrue(showsText(install, shell.getString(R.string.str01be)));

        findText(install.getWindow().getDecorView(), shell.getString(R.string.str01be)).performClick();
        Intent intent = shadowOf(shell).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void wrongMd5OffersNoInstall() throws Exception {
        md5 = "00000000000000000000000000000000";
        Dialog offer = checkAndAccept();
        File apk = AppUpdater.getDownloadFile(shell, base + "/files/app.apk");
        String whole = md5(APK);
        // Waiting until the file on disk hashes to the whole package shows the download finished
        // intact, so any missing install offer comes from the md5 check.
        waitFor(() -> whole.equals(AppUpdater.md5Of(apk)));
        assertEquals(whole, AppUpdater.md5Of(apk));
        // The pause and settle give the app time to verify the file and react. Afterwards, either
        // the offer is still the latest dialog or the newest dialog lacks the install text.
        Thread.sleep(1500);
        settle();
        assertTrue(ShadowDialog.getLatestDialog() == offer || !showsText(ShadowDialog.getLatestDialog(), shell.getString(R.string.str01be)));
        assertNull(shadowOf(shell).getNextStartedActivity());
    }
}
