/*
 * Wraps runtime permission requests for fragments. Two helpers register a single-permission
 * launcher whose result runs the given callbacks, one checks and asks for shared-storage write
 * access through the older requestPermissions call, and one shows a popup that starts
 * IntentUtils.appSettingsIntent(). As registerForActivityResult requires, the launchers must be
 * registered before the fragment is started and are later launched with the permission name.
 */
package app.util2;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;

import mark.viz.gp.R;

@SuppressWarnings("SameParameterValue")
public class PermissionHelper {

    /**
     * On denial the popup is shown on the fragment's activity; success may be null.
     */
    public static ActivityResultLauncher<String> requestPermission(Fragment fragment, Runnable success) {

        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                if (success != null) success.run();
            } else {
                showPermissionDialog(fragment.requireActivity());
            }
        });
    }

    /**
     * Unlike requestPermission, a denial runs failure and shows no popup; either callback may be
     * null.
     */
    public static ActivityResultLauncher<String> requestPermissionWithFallback(Fragment fragment, Runnable success,
                                                            Runnable failure) {

        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
            if (success != null) success.run();

        } else {
            if (failure != null) failure.run();
        }
    });
    }

    /**
     * Whether the app may read and write shared storage; if not, asks for it with the given request
     * code and returns false. Not needed before API 23 (granted at install) nor from API 29 (scoped
     * storage).
     */
    public static boolean ensurePermission(Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 29
                || ResourceUtils.hasPermission(fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        // The answer arrives later in the fragment's onRequestPermissionsResult with this request
        // code, so false means the caller must wait for it.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    public static void showPermissionDialog(Activity activity) {
        UiMessages.showPopupResWithAction(activity, R.string.str009b, android.R.string.ok,
                view -> IntentUtils.tryStartActivity(activity, IntentUtils.appSettingsIntent()));
    }

}
