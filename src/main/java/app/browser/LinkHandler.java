/*
 * Handler bound to the main looper that passes the url, src and title strings from a message's
 * data bundle to a LinkListener, so the listener runs on the main thread.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LinkHandler extends Handler {
    public LinkListener listener;

    public LinkHandler() {
        super(Looper.getMainLooper());
    }

    public void setListener(LinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        // Messages with an empty data bundle, or arriving while no listener is set, are dropped; a
        // missing key arrives as null.
        if (this.listener != null && !message.getData().isEmpty()) {
            this.listener.onLink(message.getData().getString("url"), message.getData().getString("src"), message.getData().getString("title"));
        }
    }

    public interface LinkListener {
        void onLink(String str, String str2, String str3);
    }
}
