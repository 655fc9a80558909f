package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.findbar.ResultListFragment;
import app.tabs5.TabCountBar;
import inject.AppComponent2;
import mark.via.Shell;

/** Actions chosen on the gesture settings screen run from the browser's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class GestureActionsTest {

    @Test
    public void buttonLongPressRunsTheChosenAction() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 19);
        PickerSettingsFragment gestures = SettingsNav.find(shell, PickerSettingsFragment.class);
        SettingsNav.layout(gestures.recyclerView);
        // The control panel row: tapping the bar's first button picks its long-press action.
        gestures.recyclerView.findViewHolderForAdapterPosition(4).itemView.findViewById(TabCountBar.ID_FIRST_BUTTON).performClick();
        SettingsNav.idle();
        SelectFragment picker = SettingsNav.find(shell, SelectFragment.class);
        SettingsNav.tapRow(picker.recyclerView, 1);
        // The picked action's index is stored in getCharCount.
        assertEquals(1, AppComponent2.getReaderSettings().getCharCount());

        while (shell.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            shell.getSupportFragmentManager().popBackStackImmediate();
        }
        SettingsNav.idle();
        ActionHost browser = SettingsNav.browser(shell);
        browser.bottomBar.findViewById(TabCountBar.ID_FIRST_BUTTON).performLongClick();
        SettingsNav.idle();
        // Action 1 shows the panel fragment under the tag "panel".
        assertTrue(browser.getChildFragmentManager().findFragmentByTag("panel") instanceof ResultListFragment);
    }

    @Test
    public void swipeRunsTheChosenActionInsteadOfSwitchingTabs() {
        Shell shell = SettingsNav.start();
        ActionHost browser = SettingsNav.browser(shell);
        // Opens a second tab, so closing can be told apart from switching.
        browser.openTab("https://example.com/");
        SettingsNav.idle();
        assertEquals(2, browser.getCount());
        // Left swipe (gesture 6) set to close the tab.
        AppComponent2.getReaderSettings().setPageHeight(9);
        // The tab count dropping from 2 to 1 shows the swipe closed a tab instead of switching.
        browser.onSwiped(2);
        SettingsNav.idle();
        assertEquals(1, browser.getCount());
    }
}
