/*
 * Contract for watching network changes: set one callback, then start and stop listening with a
 * context.
 */
package app.network;

import android.content.Context;

public interface NetworkChangeObserver {

    interface Callback {
        void onNetworkChanged();
    }

    void setCallback(Callback callback);

    void startListening(Context context);

    void stopListening(Context context);
}
