/*
 * Bridges WebView video fullscreen events to FullscreenCallbacks. A custom-view request goes to
 * showFullscreenView, and hiding the video calls exitFullscreen. getVideoLoadingView inflates its
 * layout from the stored context.
 */
package app.browser.webclient;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import app.webchrome.ChromeClientDelegate;

import mark.viz.gp.R;

public class FullscreenClient extends ChromeClientDelegate {
    public final Context context;
    public final FullscreenCallbacks callbacks;

    public FullscreenClient(Context context, FullscreenCallbacks pageCallbacks) {
        this.context = context;
        this.callbacks = pageCallbacks;
    }

    @Override
    public View getVideoLoadingView() {
        // context must be an Activity or the cast throws. The content view is passed only for
        // layout parameters with attachToRoot false, so the returned view is not attached here.
        return LayoutInflater.from(context).inflate(R.layout.layout0002,
                (ViewGroup) ((Activity) context).findViewById(android.R.id.content), false);
    }

    @Override
    public boolean onHideVideo() {
        callbacks.exitFullscreen();
        return true;
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Always passes 0 as requestedOrientation, together with the platform's callback.
        callbacks.showFullscreenView(view, 0, callback);
        return true;
    }

    public interface FullscreenCallbacks {
        void showFullscreenView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

        void exitFullscreen();
    }
}
