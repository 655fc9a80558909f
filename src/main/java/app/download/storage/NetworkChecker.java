/*
 * Reports the network as available whenever NetworkUtils finds any connection type, whether Wi-Fi
 * or mobile.
 */
package app.download.storage;

import android.content.Context;

public class NetworkChecker implements NetworkStatus {

    public final Context context;

    public NetworkChecker(Context context){
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtils.getNetworkType(context) != NetworkUtils.NETWORK_TYPE_NONE;
    }
}
