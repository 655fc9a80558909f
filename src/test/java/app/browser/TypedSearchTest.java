package app.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bind.SearchBarFragment;
import app.tabs5.SecureToolbar;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** Text typed in the address bar's input screen loads as the chosen engine's search URL. */
@RunWith(RobolectricTestRunner.class)
public class TypedSearchTest {

    @Test
    public void typedTextLoadsEngineSearchUrl() {
        // The placeholder %s in the template takes the typed text.
        ActionHost host = startWithEngine("https://search.test/find?q=%s");

        SearchBarFragment bar = openAddressBar(host);
        bar.urlInput.setText("red pandas");
        // Only an ACTION_UP Enter event is sent, and the input submits on it.
        bar.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        // The space in "red pandas" is encoded as %20, not '+'.
        assertEquals("https://search.test/find?q=red%20pandas", host.currentItem().getUrl());
    }

    @Test
    public void addressBarReopenedOnTheEnginesOwnResultPageOffersTheQuery() {
        // The template writes the site filter's escape as %3a, while the loaded page writes %3A.
        ActionHost host = startWithEngine("https://www.baidu.com/s?wd=site%3azhihu.com%20%s&ie=utf-8");
        // The engine's page writes the site filter's escape in upper case.
        host.presenter.loadUrl("https://www.baidu.com/s?wd=site%3Azhihu.com%20red%20pandas&ie=utf-8");
        shadowOf(Looper.getMainLooper()).idle();

        SearchBarFragment bar = openAddressBar(host);
        // The query is still recovered from the page URL, so matching it against the template
        // cannot depend on the case of the escape.
        assertEquals("red pandas", bar.requireArguments().getString("keyword"));
    }

    /** Starts the browser past its consent with the given search template as the chosen engine. */
    private static ActionHost startWithEngine(String template) {
        AppComponent2.getReaderSettings().setOpacity(1);
        // Both settings are written before Shell is built, so the first browser screen already has
        // this template.
        AppComponent2.getReaderSettings().setFontFamilyName(template);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Idling lets the fragment transaction from the click finish before the lookup.
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
    }

    /** Taps the address bar's title, which opens the input screen. */
    private static SearchBarFragment openAddressBar(ActionHost host) {
        host.addressBar.findViewById(SecureToolbar.titleId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The input screen sits in the activity's fragment manager under its simple class name,
        // not in the host's child manager.
        return (SearchBarFragment) host.requireActivity().getSupportFragmentManager().findFragmentByTag(SearchBarFragment.class.getSimpleName());
    }
}
