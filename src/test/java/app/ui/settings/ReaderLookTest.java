/*
 * Picks the third colour swatch and enters custom CSS on the reader look screen, then returns to
 * the browser and opens reader mode with menu id 41. The test plays the page's side by hand,
 * answering each script callback in order. It then checks that the last script sent contains the
 * custom style id, the swatch colour and the CSS text.
 */
package app.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mark.via.Shell;

/** The reader-mode look chosen in settings (colour swatch, custom CSS) is put on the page when reader mode opens. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLookTest {

    @Test
    public void chosenLookStylesReaderView() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        // Row 30 of general settings opens the reader look screen, which is found by its class
        // name tag.
        SettingsNav.tapRow(general.recyclerView, 30);
        SettingsFragment look = SettingsNav.find(shell, SettingsFragment.class);

        // Row 2 holds the colour swatches; the third is 0xFFC0EDC7.
        SettingsNav.layout(look.recyclerView);
        // The swatch row is laid out first so that a view holder exists for position 2.
        ViewGroup swatches = (ViewGroup) look.recyclerView.findViewHolderForAdapterPosition(2).itemView;
        swatches.getChildAt(2).performClick();

        SettingsNav.tapRow(look.recyclerView, 3);
        EditTextFragment editor = SettingsNav.find(shell, EditTextFragment.class);
        editor.editText.setText("p{letter-spacing:2px}");
        // The editor is left through its own back handling rather than by a pop, and the idle lets
        // any work it posts finish.
        editor.handleBack(false);
        SettingsNav.idle();

        // Pops back until the browser is on top, so reader mode is opened from the browser menu.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        view.getSettings().setJavaScriptEnabled(true);
        view.loadUrl("https://example.com/article");
        SettingsNav.menu(shell, 41);
        // The page answers the reader status script, then the reader-active query.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        SettingsNav.idle();
        // Each answer is given only after idling, so the next script has already been sent and its
        // callback is the latest one.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        SettingsNav.idle();

        String style = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(style, style.contains("via-reader-custom-style"));
        // The swatch 0xFFC0EDC7 drops its FF alpha and appears as the lower-case CSS colour
        // #c0edc7.
        assertTrue(style, style.contains("#c0edc7"));
        assertTrue(style, style.contains("p{letter-spacing:2px}"));
    }
}
