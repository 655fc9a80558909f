/*
 * Tests the QR scanner under Robolectric with native graphics, so bitmaps hold real pixels that
 * ZXing can encode and the app's decoder can read. qrBitmap draws text as a QR code, and pick
 * writes a bitmap to a PNG and returns it through the gallery launcher's result. The end-to-end
 * tests open the scanner from the browser menu, feed it a picked image and poll the main looper
 * until the current WebView's last loaded URL changes or a toast appears. The remaining tests
 * check that the scanner survives a switch to landscape, and call BarcodeImageDecoder directly on
 * a QR bitmap, a blank one, a recycled one and null.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.browser.ActionHost;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * Menu item 25 opens the QR scanner (v://scanner); without a camera, an image picked from the
 * gallery is decoded and its text ("qrcode" result) opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanImageTest {

    /**
     * The text is a full https address, so the test expects it to be loaded exactly as written.
     */
    static final String TEXT = "https://example.com/scanned?from=qr";

    @Test
    public void pickedQrImageDecodesAndOpensItsAddress() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // The view with this id is clicked and the looper idled before the browser fragment is
        // looked up.
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.onMenuResult(25, 1);
        shadowOf(Looper.getMainLooper()).idle();
        QrScanFragment scanner = null;
        // The loop keeps the last QrScanFragment found among the activity's fragments. It stays
        // null if none was added.
        for (androidx.fragment.app.Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof QrScanFragment) scanner = (QrScanFragment) f;
        }
        assertNotNull("scanner shown", scanner);

        File image = new File(shell.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            qrBitmap(TEXT).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Launching with null starts the picker activity. Robolectric records it for the test to
        // answer instead of showing it.
        scanner.galleryLauncher.launch(null);
        ShadowActivity.IntentForResult picker = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(shell).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // Decoding runs on a background thread; its result comes back on the main thread.
        String url = null;
        // The loop polls up to 100 times at 50 ms, idling each time so results posted from the
        // decoding thread get delivered.
        for (int i = 0; i < 100 && !TEXT.equals(url); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(host.presenter.currentWebView()).getLastLoadedUrl();
        }
        assertEquals(TEXT, url);
    }

    @Test
    public void imageWithoutCodeKeepsScannerAndPlainTextIsSearched() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.onMenuResult(25, 1);
        shadowOf(Looper.getMainLooper()).idle();
        QrScanFragment scanner = null;
        for (androidx.fragment.app.Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f instanceof QrScanFragment) scanner = (QrScanFragment) f;
        }
        // The URL before picking is recorded, so the test can later show the blank image changed
        // nothing.
        String before = shadowOf(host.presenter.currentWebView()).getLastLoadedUrl();

        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(shell, scanner, blank);
        // The loop waits up to 40 times at 50 ms, about two seconds, for the toast that reports no
        // code was found.
        for (int i = 0; i < 40 && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("told nothing was found", org.robolectric.shadows.ShadowToast.getLatestToast());
        assertTrue("scanner stays open", scanner.isAdded());
        assertEquals(before, shadowOf(host.presenter.currentWebView()).getLastLoadedUrl());

        // This text is not an address, so it must lead to a search instead of being loaded
        // directly.
        pick(shell, scanner, qrBitmap("qr plain words"));
        String url = before;
        // Objects.equals is used because the URL before picking may be null.
        for (int i = 0; i < 100 && java.util.Objects.equals(url, before); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(host.presenter.currentWebView()).getLastLoadedUrl();
        }
        // The check is loose: it expects some http URL containing both words, not one particular
        // search address.
        assertTrue(url, url != null && url.startsWith("http") && url.contains("qr") && url.contains("plain"));
    }

    @Test
    public void scannerStaysOpenWhenTurnedToLandscape() {
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        Shell shell = controller.get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        host.onMenuResult(25, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The landscape qualifier has to be set before recreate, so the new activity is built with
        // the rotated configuration.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        QrScanFragment scanner = null;
        for (androidx.fragment.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof QrScanFragment) scanner = (QrScanFragment) f;
        }
        assertNotNull("scanner shown", scanner);
        assertTrue(scanner.isResumed());
    }

    private static void pick(Shell shell, QrScanFragment scanner, Bitmap bitmap) throws Exception {
        // createTempFile gives each pick its own file name, so two picks in one test never
        // overwrite each other.
        File image = File.createTempFile("pick", ".png", shell.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scanner.galleryLauncher.launch(null);
        ShadowActivity.IntentForResult picker = shadowOf(shell).getNextStartedActivityForResult();
        shadowOf(shell).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void decoderReadsQrBitmapAndGivesNullWithoutCode() throws Exception {
        assertEquals("plain text 123", BarcodeImageDecoder.decode(qrBitmap("plain text 123")));
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(BarcodeImageDecoder.decode(blank));
        // Once the bitmap is recycled, decode must return null, just as it does for a blank bitmap
        // or for null.
        blank.recycle();
        assertNull(BarcodeImageDecoder.decode(blank));
        assertNull(BarcodeImageDecoder.decode(null));
    }

    static Bitmap qrBitmap(String text) throws Exception {
        // The matrix is requested at 300 by 300. The bitmap takes the matrix's reported size, so
        // the two always agree.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules are drawn black on white, the dark-on-light form the decoder reads.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
