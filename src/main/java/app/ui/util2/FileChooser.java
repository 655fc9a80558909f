/*
 * Lets a fragment pick one document of the given MIME types and reports its URI to a one-shot
 * callback. The constructor registers exactly one launcher, chosen by API level. From API 19 it is
 * OpenDocument, which takes the whole type array; below that it is GetContent, which takes a
 * single type. onPicked delivers the result and clears the callback.
 */
package app.ui.util2;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.ui.util.UiMessages;

import mark.viz.gp.R;
import timber.log.Timber;

public class FileChooser {

    @Nullable
    public final ActivityResultLauncher<String> singleLauncher;
    @Nullable
    public final ActivityResultLauncher<String[]> multiLauncher;
    @Nullable
    public ResultCallback callback;
    public final Fragment fragment;

    public FileChooser(Fragment fragment) {
        this.fragment = fragment;
        this.multiLauncher = Build.VERSION.SDK_INT >= 19 ?
                fragment.registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                        uri -> onPicked(uri))
                : null;
        this.singleLauncher = Build.VERSION.SDK_INT >= 19 ? null :
                fragment.registerForActivityResult(new ActivityResultContracts.GetContent(),
                        uri -> onPicked(uri));
    }

    public void pick(String[] allowedTypes, ResultCallback callback) {
        if (allowedTypes == null || allowedTypes.length == 0) {
            // Empty or null types return before the callback is stored, so nothing is launched or
            // reported.
            return;
        }
        this.callback = callback;
        boolean launched = false;
        if (Build.VERSION.SDK_INT >= 19 && multiLauncher != null) {
            try {
                multiLauncher.launch(allowedTypes);
                launched = true;
            } catch (ActivityNotFoundException e) {
                Timber.w(e);
            }
        }
        if (!launched && singleLauncher != null) {
            try {
                String allowedType = allowedTypes.length == 1 ? allowedTypes[0] : "*/*";
                singleLauncher.launch(allowedType);
                launched = true;
            } catch (ActivityNotFoundException e) {
                Timber.w(e);
            }
        }
        if (!launched) {
            // Shown when neither launcher could start, including when OpenDocument had no handler,
            // since singleLauncher is null from API 19.
            UiMessages.showPopupRes(fragment.requireContext(), R.string.str03b2);
        }
    }

    public final void onPicked(@Nullable Uri uri) {
        if (callback == null) return;
        callback.onResult(uri);
        callback = null;
    }

    public interface ResultCallback {
        void onResult(@Nullable Uri uri);
    }

}
