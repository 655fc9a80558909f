package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.dialog.DialogBuilder;
import app.net.util.UrlResourceLoader;

import mark.viz.gp.R;

/**
 * Fetches one URL in the background and hands the trimmed response text to the listener on the
 * main thread; a failed request gives "". With dialogs on, a loading dialog shows while it runs.
 */
public class PageLoader {

    public interface Listener {
        void onLoaded(String text);
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Listener listener;
    public boolean showDialogs;

    public PageLoader(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setShowDialogs(boolean showDialogs) {
        this.showDialogs = showDialogs;
    }

    public void load(final String url) {
        // Each call gets its own dialog. It cannot be cancelled by back or an outside touch, so it
        // stays until this call's result is posted.
        final DialogBuilder dialog = showDialogs
                ? DialogBuilder.create(context)
                .setLoadingMessage(R.string.a0s)
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false)
                : null;
        if (dialog != null) {
            dialog.show();
        }
        UiThreads.runInBackground(() -> {
            String text = UrlResourceLoader.fetchText(url);
            // A null fetch result means the request failed and becomes "", so the listener never
            // receives null.
            final String result = text == null ? "" : text.trim();
            // Posted to the main looper, so the dialog and the listener are only touched on the UI
            // thread.
            handler.post(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The listener is read when the result arrives. A listener set or cleared while
                // the request runs decides who, if anyone, is told.
                if (listener != null) {
                    listener.onLoaded(result);
                }
            });
        });
    }
}
