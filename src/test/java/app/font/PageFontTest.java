/*
 * Writes a small file into the cache folder, imports it through the fonts screen by answering that
 * screen's file picker with a result, and selects it. It then checks the browser's web view in two
 * ways. A progress report makes the page evaluate a script pointing at a font URL on the page's
 * host. The client serves that URL with the imported bytes. The flow depends on settings row
 * positions and on three back steps returning to the browser.
 */
package app.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import app.ui.settings.FontManagerFragment;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsFragment5;
import app.ui.settings.SettingsNav;
import inject.AppComponent2;
import mark.via.Shell;

/** A font imported and chosen on the fonts screen is put on web pages and served to them. */
@RunWith(RobolectricTestRunner.class)
public class PageFontTest {

    /**
     * A subframe GET with no headers, redirect or gesture; only the URL varies.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void chosenFontIsUsedByPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The served body is later compared against these exact bytes.
        byte[] bytes = {0, 1, 0, 0, 7, 7, 7};
        File source = new File(app.getCacheDir(), "serif.ttf");
        Files.write(source.toPath(), bytes);

        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        // General settings row 35 opens the fonts screen.
        SettingsNav.tapRow(general.recyclerView, 35);
        FontManagerFragment fonts = SettingsNav.find(shell, FontManagerFragment.class);

        // pickFontFile starts an activity for a result. The test answers it with the file's Uri,
        // as if that file had been chosen.
        fonts.pickFontFile();
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // Importing finishes asynchronously, so this polls up to 100 times at 20 ms until the list
        // holds two items.
        for (int i = 0; i < 100 && fonts.fontItems.size() < 2; i++) {
            Thread.sleep(20);
            SettingsNav.idle();
        }
        assertEquals(2, fonts.fontItems.size());
        // Tapping position 1 selects the imported font and stores its file name in the reader
        // settings.
        SettingsNav.tapAt(fonts.recyclerView, 1);
        assertEquals("serif.ttf", AppComponent2.getReaderSettings().getSource());

        // Three pops step back through the fonts, general and root settings screens to the
        // browser.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        view.loadUrl("https://example.com/page");
        // A progress report of 60 is enough for the font script to be evaluated on the page.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript()
                .contains("https://example.com/via_custom_font/serif.ttf"));

        // The client answers the font path under the page's own host with the file's bytes.
        WebResourceResponse response = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request("https://example.com/via_custom_font/serif.ttf"));
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(served);
        }
        assertArrayEquals(bytes, served.toByteArray());
    }
}
