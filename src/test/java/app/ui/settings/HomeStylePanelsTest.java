/*
 * Each test starts a Shell, opens the home page designer from root row 8, selects a tab and
 * changes a setting on the panel it shows. It then compares homepage.css in the files directory
 * before and after. panel stores the Shell in the shell field that homeFile and the wallpaper
 * checks use, so panel must run first in every test. homeFile calls the presenter's getHomeUrl
 * before it reads the file.
 */
package app.ui.settings;

import static mark.via.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.ActionHost;
import app.homepage.HomeFragment;
import app.ui.prefs.BackgroundFragment;
import app.ui.prefs.SliderSettingsFragment;
import app.ui.prefs.model.color.DefaultColorItem;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The home page designer's panels, opened from the settings root, change the generated home page. */
@RunWith(RobolectricTestRunner.class)
public class HomeStylePanelsTest {

    private Shell shell;

    /**
     * Waits until the designer's child container holds a fragment of the requested type, since
     * selectTabById may return before the panel is attached.
     */
    private <T extends Fragment> T panel(int tabId, Class<T> type) throws InterruptedException {
        shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 8);
        HomeFragment designer = SettingsNav.find(shell, HomeFragment.class);
        designer.selectTabById(tabId);
        waitFor(() -> type.isInstance(designer.getChildFragmentManager().findFragmentById(R.id.id0051)));
        return type.cast(designer.getChildFragmentManager().findFragmentById(R.id.id0051));
    }

    /**
     * Reads the file as UTF-8 text. A missing file makes readAllBytes throw and fails the test.
     */
    private String homeFile(String name) throws Exception {
        ActionHost browser = SettingsNav.browser(shell);
        browser.presenter.getHomeUrl(shell);
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void searchBarSliderChangesTheHomePageStyle() throws Exception {
        SliderSettingsFragment sliders = panel(R.id.id0091, SliderSettingsFragment.class);
        String before = homeFile("homepage.css");
        SliderItem border = null;
        // The loop keeps the last item whose id is 4, together with its adapter position. Both go
        // to onSliderClick before the panel's seekBar is used.
        int position = 0;
        for (int i = 0; i < sliders.listAdapter.getItemCount(); i++) {
            SettingItem item = sliders.listAdapter.getItem(i);
            if (item.getId() == 4) {
                border = (SliderItem) item;
                position = i;
            }
        }
        sliders.onSliderClick(border, position);
        SeekBar seek = sliders.seekBar;
        // The progress is set, then onStopTrackingTouch is called by hand, as releasing the thumb
        // would. The test then expects 6 from getBoxShadow and "6px" in the changed stylesheet.
        seek.setProgress(6);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        SettingsNav.idle();
        assertEquals(6, AppComponent2.getReaderSettings().getOrientationLock().getBoxShadow());
        String after = homeFile("homepage.css");
        assertTrue(after, !after.equals(before) && after.contains("6px"));
    }

    @Test
    public void pickedWallpaperIsScaledAndShownOnTheHomePage() throws Exception {
        BackgroundFragment background = panel(R.id.id008e, BackgroundFragment.class);
        String before = homeFile("homepage.css");
        File image = new File(shell.getCacheDir(), "pick.png");
        // A 400 by 800 solid-colour PNG is written to the cache directory to serve as the picked
        // image.
        Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(10, 120, 200));
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Applying the first DefaultColorItem must start a picker. The test checks that the intent
        // is ACTION_GET_CONTENT and answers it with RESULT_OK and the image's file URI.
        for (int i = 0; i < background.adapter.getItemCount(); i++) {
            if (background.adapter.getItem(i) instanceof DefaultColorItem) {
                background.applyItem(background.adapter.getItem(i), i);
                break;
            }
        }
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The scaled copy is waited for at BackgroundCache.currentFilePath. The stored path from
        // getProfileName must also name an existing file.
        File scaled = new File(app.wallpaper.BackgroundCache.currentFilePath(shell));
        waitFor(() -> scaled.exists());
        assertTrue(scaled.getPath(), scaled.exists());
        String wallpaper = AppComponent2.getReaderSettings().getProfileName();
        assertTrue(wallpaper != null && new File(wallpaper).exists());
        // The home page's style turns see-through over a wallpaper.
        assertNotEquals(before, homeFile("homepage.css"));

        // Back in the browser, the scaled wallpaper is drawn behind the pages.
        while (shell.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Popping every screen returns to the browser, whose content must then report a
            // wallpaper image.
            shell.getSupportFragmentManager().popBackStackImmediate();
        }
        SettingsNav.idle();
        assertTrue(SettingsNav.browser(shell).content.hasWallpaperImage());
    }
}
