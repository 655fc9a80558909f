/*
 * Adds the general settings screen and the tabs fragment to one activity, then finds the bookmark
 * page among the tabs fragment's children. It then checks by identity that the settings screen and
 * the bookmark view model hold the same settings and store objects that AppComponent2 returns.
 * Every check uses assertSame, so equal but separate copies would fail.
 */
package inject;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bookmark.list.BookmarkFragment;
import app.tabs4.TabsFragment;
import app.ui.settings.SettingsFragment5;
import app.ui.util.FragmentUtils;
import mark.via.Shell;

/** The settings screen and the bookmark list are handed the very settings and bookmark store of the graph. */
@RunWith(RobolectricTestRunner.class)
public class SharedInstancesTest {

    @Test
    public void settingsScreenAndBookmarkListShareSettingsAndStore() {
        // Set before the activity is built, so start-up already sees the agreement state.
        AppComponent2.getReaderSettings().setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();

        FragmentUtils.addFragment(shell, SettingsFragment5.class, null, "settings");
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment5 settingsScreen =
                (SettingsFragment5) shell.getSupportFragmentManager().findFragmentByTag("settings");

        // The tabs fragment takes its arguments from TabsFragment.newArguments(true, 1).
        FragmentUtils.addFragment(shell, TabsFragment.class, TabsFragment.newArguments(true, 1), "tabs");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabs = shell.getSupportFragmentManager().findFragmentByTag("tabs");
        // The tabs view is given a 1080 by 1920 size and laid out, and then the looper is idled,
        // so its child pages can attach before they are searched.
        View root = tabs.requireView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkFragment bookmarks = null;
        // If more than one child is a BookmarkFragment, the last one found is kept.
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            if (child instanceof BookmarkFragment) {
                bookmarks = (BookmarkFragment) child;
            }
        }
        assertNotNull(bookmarks);

        assertSame(AppComponent2.getReaderSettings(), settingsScreen.settings);
        assertSame(settingsScreen.settings, bookmarks.bookmarkViewModel.settings);
        // The bookmark store is read through the settings screen's field named backupCodec.
        assertSame(AppComponent2.getBookmarkStore(), settingsScreen.backupCodec);
        assertSame(settingsScreen.backupCodec, bookmarks.bookmarkViewModel.store);
    }
}
