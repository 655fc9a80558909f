/*
 * Callback that ignores success and cancellation and shows the error message as a popup in the
 * stored context.
 */
package app.auth;

import android.content.Context;

import app.ui.util.UiMessages;

public class ToastAuthCallback implements AuthCallback {
    public final Context context;

    public ToastAuthCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(String error) {
        UiMessages.showPopup(context, error);
    }
}
