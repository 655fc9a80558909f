/*
 * Builds a zip holding one blank PNG icon and walks the settings UI to the skin import screen. It
 * hands the zip to that screen through the picker result, then checks four things in order: the
 * skin is listed after the existing entry, tapping it selects it, ThemeDrawables serves its icon
 * after startup runs again, and a long-press with confirmation removes it from the list and from
 * disk. Each screen is found only after the tap that opens it. The import finishes asynchronously,
 * so the test polls before asserting.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.progress.TopBar;
import app.ui.settings.PrivacySettingsFragment;
import app.ui.settings.SettingsFragment2;
import app.ui.settings.SettingsNav;
import app.util2.FileUtils2;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/**
 * An icon skin imported from a zip on the skins screen (privacy settings) is selected, applied
 * at the next start (its icons are what ThemeDrawables returns), and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinImportTest {

    @Test
    public void importedSkinIsSelectedAppliedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The zip lives in the app's cache directory so that Uri.fromFile gives a file Uri the
        // picker result can carry; its base name "dark" becomes the skin's name.
        File zip = new File(app.getCacheDir(), "dark.zip");
        // Try-with-resources closes the ZipOutputStream, which writes the zip's central directory;
        // the file is only a readable zip after that close.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The only entry is ic_back.png, so the skin defines that icon name and no other,
            // which is what the ic_back and ic_forward assertions rely on.
            out.putNextEntry(new ZipEntry("ic_back.png"));
            ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB), "png", out);
            out.closeEntry();
        }

        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        // Five quick taps on the title show the hidden privacy row.
        for (int i = 0; i < 5; i++) {
            root.requireView().findViewById(TopBar.titleId).performClick();
        }
        // After the hidden row is revealed, this row opens the privacy screen that the next line
        // looks up.
        SettingsNav.tapRow(root.recyclerView, 12);
        PrivacySettingsFragment privacy = SettingsNav.find(shell, PrivacySettingsFragment.class);
        SettingsNav.tapRow(privacy.recyclerView, 2);
        ThemeImportFragment skins = SettingsNav.find(shell, ThemeImportFragment.class);

        // The picker is started for a result, and the activity shadow records it so the next lines
        // can fetch its intent.
        skins.pickZipFile();
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        // Answering with RESULT_OK and the zip's Uri as data stands for a user choosing that file.
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Polls at most 100 times, sleeping 20 ms and idling the main looper each time (about 2
        // s), until a second item appears; the assertion after it reports a timeout.
        for (int i = 0; i < 100 && skins.adapter.getItemCount() < 2; i++) {
            Thread.sleep(20);
            SettingsNav.idle();
        }
        assertEquals(2, skins.adapter.getItemCount());
        assertEquals("dark", skins.adapter.getItem(1).getName());

        // Tapping the row selects the skin; the settings' status text then holds its name.
        SettingsNav.tapAt(skins.recyclerView, 1);
        assertEquals("dark", AppComponent2.getReaderSettings().getStatusText());

        // The next start applies the chosen skin.
        app.onCreate();
        // ic_back resolves to a bitmap from the imported skin, while ic_forward, absent from the
        // zip, yields null with this second argument of 0.
        assertTrue(ThemeDrawables.getIconOrFallback(app, 0, "ic_back") instanceof BitmapDrawable);
        assertNull(ThemeDrawables.getIconOrFallback(app, 0, "ic_forward"));

        // Dismisses the dialog showing now, so that the latest dialog after the long-press is the
        // delete confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        skins.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        SettingsNav.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.id00c5).performClick();
        SettingsNav.idle();
        assertEquals(1, skins.adapter.getItemCount());
        // Deleting removes the skin's folder, named after the skin, from the skins directory as
        // well as its list row.
        assertFalse(new File(FileUtils2.getSkinsDir(app), "dark").exists());
        // The screen still holds the settings of the first start; the restarted graph reads
        // what it wrote after a reload.
        AppComponent2.getReaderSettings().reload();
        // An empty status text after the reload means no skin is selected any more.
        assertEquals("", AppComponent2.getReaderSettings().getStatusText());
    }
}
