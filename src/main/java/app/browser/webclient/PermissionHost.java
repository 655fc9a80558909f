/*
 * Gives permission code a Context and lets it ask its host for Android runtime permissions or for
 * site-level permissions, with the answer delivered later through ResultCallback.
 */
package app.browser.webclient;

import android.content.Context;

public interface PermissionHost {
    Context getContext();

    void requestAndroidPermissions(String[] permissions, ResultCallback callback);

    void requestPermissions(String siteUrl, String[] androidPermissions, ResultCallback callback);

    interface ResultCallback {
        void onResult(String[] permissions, boolean allGranted);
    }
}
