/*
 * Saves a file for a fragment, first through a create-document picker and otherwise by writing
 * into the public Downloads directory, asking for write permission where the platform needs it.
 * Both launchers are registered in the constructor, so an instance must be created before the
 * fragment is created, as AndroidX requires of registerForActivityResult. download() stores a
 * callback that notifyResult fires at most once. saveWithPermission parks the save in
 * pendingAction until the permission result arrives.
 */
package app.ui.util2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.download.util.MimeTypes;
import app.ui.contracts.CreateDocumentContract;

import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.PermissionHelper;
import timber.log.Timber;

public class DownloadHelper {

    @Nullable
    public final ActivityResultLauncher<String> permissionLauncher;
    public final ActivityResultLauncher<String> downloadLauncher;
    public final Fragment fragment;
    @Nullable
    public Runnable pendingAction = null;
    @Nullable
    public DownloadCallback callback = null;

    public DownloadHelper(Fragment fragment, String mimeType) {
        this.fragment = fragment;
        // WRITE_EXTERNAL_STORAGE is requested at runtime only on API 23-28
        this.permissionLauncher = Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28 ?
                fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        granted -> onPermissionResult(fragment, granted)) : null;
        this.downloadLauncher = fragment.registerForActivityResult(new CreateDocumentContract(mimeType), uri -> onDownloadResult(uri));
    }

    private void onPermissionResult(Fragment fragment, Boolean granted) {
        if (!granted) {
            // On denial the pending save is kept, not cleared, and the dialog is shown instead.
            PermissionHelper.showPermissionDialog(fragment.requireActivity());
            return;
        }
        runPendingAction();
    }

    private void onDownloadResult(@Nullable Uri uri) {
        notifyResult(uri, null);
    }

    public void download(String fileName, DownloadCallback callback) {
        this.callback = callback;
        // Creating a document needs API 19
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int dotIndex = fileName.lastIndexOf('.');
                // Only the last extension is dropped from the suggested title: report.tar.gz
                // becomes report.tar, while .bashrc, whose dot is at index 0, stays whole.
                String baseName = dotIndex <= 0 ? fileName : fileName.substring(0, dotIndex);
                downloadLauncher.launch(baseName);
                launched = true;
            } catch (ActivityNotFoundException e) {
                Timber.w(e);
            }
        }
        if (!launched) {
            // Reached before API 19 or when no activity handles the create-document launch; the
            // full name, extension included, is used.
            saveWithPermission(fileName);
        }
    }

    public final void saveWithPermission(@Nullable String fileName) {
        this.pendingAction = () -> saveToDownloads(fileName);
        // The launcher is null outside API 23-28, so the save runs at once on this thread.
        if (permissionLauncher == null) {
            pendingAction.run();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void saveToDownloads(String fileName) {
        Context ctx = fragment.requireContext();
        String extension = FileUtils2.getFileExtension(fileName);
        // Unknown extensions fall back to application/octet-stream.
        String mime = MimeTypes.getMimeTypeFromExtension(extension, "application/octet-stream");
        Uri uri = FileUtils.createFile(ctx, Environment.DIRECTORY_DOWNLOADS, fileName, mime);
        if (uri == null) {
            // Returns without calling notifyResult, so the callback stays set.
            return;
        }
        String name = FileUtils.getDisplayName(ctx, uri);
        // Uses the display name read back from the new URI rather than the requested name.
        String filePath = FileUtils2.joinPath(Environment.DIRECTORY_DOWNLOADS, name);
        notifyResult(uri, filePath);
    }

    public final void notifyResult(@Nullable Uri uri, @Nullable String filePath) {
        // Clearing after the call makes each callback one-shot; a second result before a new
        // download() is ignored.
        if (callback == null) return;
        callback.onResult(uri, filePath);
        callback = null;
    }

    public final void runPendingAction() {
        // Nulled after running so that a repeated grant result does not save twice.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public interface DownloadCallback {
        void onResult(@Nullable Uri uri, @Nullable String filePath);
    }

}
