/*
 * Builds a network-change watcher suited to the running Android version and adapts two platform
 * mechanisms to the shared observer interface. On Lollipop and later the watcher is a
 * ConnectivityManager.NetworkCallback; before that it is a BroadcastReceiver for the
 * connectivity-change broadcast. Both only forward a bare onNetworkChanged to the stored callback,
 * carrying no network details, and do nothing while no callback is set. A public registered flag
 * makes repeated startListening or stopListening calls no-ops.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkObserverFactory {

    public static NetworkChangeObserver create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new NetworkCallbackObserver();
        } else {
            return new BroadcastObserver();
        }
    }

    public static class NetworkCallbackObserver extends ConnectivityManager.NetworkCallback implements NetworkChangeObserver {

        public boolean registered;
        public Callback callback;

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void startListening(Context context) {
            if (registered) {
                return;
            }
            registered = true;

            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Nougat the callback follows only the system default network; earlier releases
            // use a request with builder defaults, which can report each matching network
            // separately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(this);
            } else {
                NetworkRequest request = new NetworkRequest.Builder().build();
                cm.registerNetworkCallback(request, this);
            }
        }

        @Override
        public void stopListening(Context context) {
            if (!registered) {
                return;
            }
            registered = false;

            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The application context is used on both sides, so start and stop reach the same
            // ConnectivityManager whatever context the caller passes.
            cm.unregisterNetworkCallback(this);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (callback != null) {
                callback.onNetworkChanged();
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            if (callback != null) {
                callback.onNetworkChanged();
            }
        }
    }

    public static class BroadcastObserver extends BroadcastReceiver implements NetworkChangeObserver {
        public boolean registered;
        public Callback callback;

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void startListening(Context context) {
            if (registered) {
                return;
            }
            registered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is bound to this exact context, so stopListening must be given the same
            // context or unregisterReceiver fails.
            context.registerReceiver(this, filter);
        }

        @Override
        public void stopListening(Context context) {
            if (!registered) {
                return;
            }
            registered = false;
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null) {
                return;
            }
            callback.onNetworkChanged();
        }
    }
}
