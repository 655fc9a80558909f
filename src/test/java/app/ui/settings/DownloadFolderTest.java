/*
 * Picks a document tree for downloads from general settings row 14 and checks that it is stored as
 * the current path. It then returns to the browser, fires a download through the WebView's
 * download listener, and checks that the download name dialog proposes the same tree as its path.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.download.DownloadNameDialog;
import inject.AppComponent2;
import mark.via.Shell;

/** The folder picked for downloads on the general settings screen is where a page's download goes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFolderTest {

    @Test
    public void pickedFolderReceivesDownloads() {
        Shell shell = SettingsNav.start();
        SettingsFragment2 root = SettingsNav.openRoot(shell);
        SettingsNav.tapRow(root.recyclerView, 1);
        SettingsFragment5 general = SettingsNav.find(shell, SettingsFragment5.class);
        SettingsNav.tapRow(general.recyclerView, 14);

        // The tree Uri comes back from the ACTION_OPEN_DOCUMENT_TREE picker and is stored as its
        // string form.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMine");
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        SettingsNav.idle();
        assertEquals(tree.toString(), AppComponent2.getReaderSettings().getCurrentPath());

        // Two back-stack pops leave the settings screens, so the browser's current WebView can
        // take the download.
        shell.getSupportFragmentManager().popBackStackImmediate();
        shell.getSupportFragmentManager().popBackStackImmediate();
        SettingsNav.idle();
        WebView view = SettingsNav.browser(shell).presenter.currentWebView();
        // Calls the WebView's listener directly with URL, user agent, content disposition, MIME
        // type and a length of 1234 bytes.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/file.zip",
                "agent", "attachment; filename=file.zip", "application/zip", 1234);
        SettingsNav.idle();
        // The dialog is a child fragment of the browser fragment under the tag "download".
        DownloadNameDialog dialog = (DownloadNameDialog) SettingsNav.browser(shell)
                .getChildFragmentManager().findFragmentByTag("download");
        assertEquals(tree.toString(), dialog.downloadInfo.getPath());
    }
}
