/*
 * Drives the settings screens from a freshly started browser to set the night dim slider to 100,
 * then returns to the browser and reads the page frame's foreground. Menu id 1 is sent once before
 * settings are opened and once at the end. The assertions expect a translucent black foreground
 * after the first send and none after the second.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.browser.ActionHost;
import mark.via.Shell;

/** The darkness set on the night mode screen dims the browser's pages while night mode is on. */
@RunWith(RobolectricTestRunner.class)
public class NightDimTest {

    @Test
    public void dimSliderDarkensPagesInNightModeOnly() {
        Shell shell = SettingsNav.start();
        // Sent before settings are opened, so the dim value is stored while this menu state is
        // already in effect.
        SettingsNav.menu(shell, 1);
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        // Row ids are looked up through the adapter's items rather than by position, so 6 here is
        // an item id.
        SettingsNav.tapRow(general.recyclerView, 6);
        LocationSettingsFragment night = SettingsNav.find(shell, LocationSettingsFragment.class);
        SettingsNav.tapRow(night.recyclerView, 1);
        // The slider is taken as the second child of the night screen's content view, once row 1
        // has been tapped.
        SeekBar seek = (SeekBar) ((ViewGroup) night.contentView).getChildAt(1);
        seek.setProgress(100);
        // setProgress does not fire onStopTrackingTouch, so the registered listener is called by
        // hand as if a drag had just ended.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);

        // One pop for each settings screen opened above, which leaves the browser on top; the idle
        // then runs the posted work.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        ActionHost browser = SettingsNav.browser(shell);
        ColorDrawable dim = (ColorDrawable) browser.content.contentFrame.getForeground();
        // A progress of 100 becomes the alpha over pure black: Color.argb(100, 0, 0, 0).
        assertEquals(Color.argb(100, 0, 0, 0), dim.getColor());

        SettingsNav.menu(shell, 1);
        // Sending menu id 1 again must clear the foreground altogether, not just lower its alpha.
        assertNull(browser.content.contentFrame.getForeground());
    }
}
