/*
 * Robolectric tests that gesture actions chosen in settings take effect in the browser. Navigation
 * goes through SettingsNav, which taps rows by item id and idles the main looper after each step.
 * One test picks a long-press action for the bottom bar's first button in settings and then
 * long-presses that button in the browser. One sets the swipe setting directly and swipes. The
 * last sends a synthetic drag across the control panel row after a rebind and counts the new back
 * stack entries.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import app.findbar.ResultListFragment;
import app.progress.DragLayout;
import app.tabs5.TabCountBar;
import app.ui.rows.ControlPanelAdapter;
import inject.AppComponent2;
import mark.via.Shell;

/** Actions chosen on the gesture settings screen run from the browser's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class GestureActionsTest {

    /**
     * Path: settings root, the row with id 1, then the row with id 19 in the general list, which
     * opens the picker screen. The final layout gives the rows view holders, so callers can take
     * position 4.
     */
    private static PickerSettingsFragment openGestures(Shell shell) {
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 19);
        PickerSettingsFragment gestures = SettingsNav.find(shell, PickerSettingsFragment.class);
        SettingsNav.layout(gestures.recyclerView);
        return gestures;
    }

    @Test
    public void buttonLongPressRunsTheChosenAction() {
        Shell shell = SettingsNav.start();
        PickerSettingsFragment gestures = openGestures(shell);
        // The control panel row: tapping the bar's first button picks its long-press action.
        gestures.recyclerView.findViewHolderForAdapterPosition(4).itemView.findViewById(TabCountBar.ID_FIRST_BUTTON).performClick();
        // Idling commits the selection fragment, so find() can return it.
        SettingsNav.idle();
        SelectFragment picker = SettingsNav.find(shell, SelectFragment.class);
        // The row with id 1 is chosen, and its stored result is read back through getCharCount.
        SettingsNav.tapRow(picker.recyclerView, 1);
        assertEquals(1, AppComponent2.getReaderSettings().getCharCount());

        // Pops every back stack entry synchronously, so the browser is on top again before the bar
        // is used.
        while (shell.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            shell.getSupportFragmentManager().popBackStackImmediate();
        }
        SettingsNav.idle();
        ActionHost browser = SettingsNav.browser(shell);
        // Same button id as the one set in settings; the action it runs adds its fragment to the
        // browser's child manager under the tag "panel".
        browser.bottomBar.findViewById(TabCountBar.ID_FIRST_BUTTON).performLongClick();
        SettingsNav.idle();
        assertTrue(browser.getChildFragmentManager().findFragmentByTag("panel") instanceof ResultListFragment);
    }

    @Test
    public void swipeRunsTheChosenActionInsteadOfSwitchingTabs() {
        Shell shell = SettingsNav.start();
        ActionHost browser = SettingsNav.browser(shell);
        browser.openTab("https://example.com/");
        SettingsNav.idle();
        // Two tabs means the start tab plus this one, so a tab can close without leaving none.
        assertEquals(2, browser.getCount());
        // Left swipe (gesture 6) set to close the tab.
        AppComponent2.getReaderSettings().setPageHeight(9);
        browser.onSwiped(2);
        SettingsNav.idle();
        // The count falls from 2 to 1, so the swipe closed a tab rather than switching to another.
        assertEquals(1, browser.getCount());
    }

    /** A swipe across the control panel row opens one picker, even after the row was bound again. */
    @Test
    public void panelSwipeAfterTheRowIsBoundAgainOpensOnePicker() {
        Shell shell = SettingsNav.start();
        PickerSettingsFragment gestures = openGestures(shell);
        // Rebinds every row, the case this test covers; laying out again makes the holder at
        // position 4 exist once more.
        gestures.recyclerView.getAdapter().notifyDataSetChanged();
        SettingsNav.layout(gestures.recyclerView);
        // Recorded so the assertion can demand exactly one new entry.
        int entries = shell.getSupportFragmentManager().getBackStackEntryCount();
        DragLayout panel = gestures.recyclerView.findViewHolderForAdapterPosition(4).itemView.findViewById(ControlPanelAdapter.containerId);
        // One timestamp serves for every event; the drag runs along y 10 from x 20 through 60, 200
        // and 400, and is released at 400.
        long time = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 10, 0));
        for (float x : new float[]{60, 200, 400}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 400, 10, 0));
        SettingsNav.idle();
        // One more entry, and a SelectFragment present, means the drag opened a single picker
        // despite the earlier rebind.
        assertEquals(entries + 1, shell.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(SettingsNav.find(shell, SelectFragment.class) != null);
    }
}
