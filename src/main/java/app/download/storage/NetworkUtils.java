/*
 * Classifies the current connection as none, Wi-Fi or mobile. From Marshmallow on it reads the
 * active network's capabilities. Below that, or when no ConnectivityManager is returned, it falls
 * back to the deprecated NetworkInfo calls.
 */
package app.download.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {
    public final static int NETWORK_TYPE_NONE = 0;
    public final static int NETWORK_TYPE_WIFI = 1;
    public final static int NETWORK_TYPE_MOBILE = 2;

    public static int getNetworkType(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return getLegacyNetworkType(context);
        }

        final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null){
            return getLegacyNetworkType(context);
        }

        // No active network, or no capabilities reported for it, both count as none.
        final Network network = cm.getActiveNetwork();
        if (network == null){
            return NETWORK_TYPE_NONE;
        }

        final NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null){
            return NETWORK_TYPE_NONE;
        }

        // Any unmetered network is reported as Wi-Fi and any metered one as mobile, whatever its
        // actual transport.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)){
            return NETWORK_TYPE_WIFI;
        }

        return NETWORK_TYPE_MOBILE;
    }

    @SuppressWarnings("deprecation")
    public static int getLegacyNetworkType(Context context) {
        final Context appContext = context.getApplicationContext();
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null){
            return NETWORK_TYPE_NONE;
        }

        final NetworkInfo info = manager.getActiveNetworkInfo();
        // An active network that is not available counts as none, before any type is checked.
        if (info == null || !info.isAvailable()) {
            return NETWORK_TYPE_NONE;
        }

        // A connected mobile network wins. Any other available active network is reported as
        // Wi-Fi.
        final NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            return NETWORK_TYPE_MOBILE;
        }

        return NETWORK_TYPE_WIFI;
    }
}
