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
        AppComponent2.getReaderSettings().setOpacity(1);
        AppComponent2.getReaderSettings().setFontFamilyName("https://search.test/find?q=%s");
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        host.addressBar.findViewById(SecureToolbar.titleId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchBarFragment bar = (SearchBarFragment) shell.getSupportFragmentManager().findFragmentByTag(SearchBarFragment.class.getSimpleName());
        bar.urlInput.setText("red pandas");
        bar.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://search.test/find?q=red%20pandas", host.currentItem().getUrl());
    }

    @Test
    public void addressBarReopenedOnTheEnginesOwnResultPageOffersTheQuery() {
        AppComponent2.getReaderSettings().setOpacity(1);
        AppComponent2.getReaderSettings().setFontFamilyName("https://www.baidu.com/s?wd=site%3azhihu.com%20%s&ie=utf-8");
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);
        // The engine's page writes the site filter's escape in upper case.
        host.presenter.loadUrl("https://www.baidu.com/s?wd=site%3Azhihu.com%20red%20pandas&ie=utf-8");
        shadowOf(Looper.getMainLooper()).idle();

        host.addressBar.findViewById(SecureToolbar.titleId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchBarFragment bar = (SearchBarFragment) shell.getSupportFragmentManager().findFragmentByTag(SearchBarFragment.class.getSimpleName());
        assertEquals("red pandas", bar.requireArguments().getString("keyword"));
    }
}
