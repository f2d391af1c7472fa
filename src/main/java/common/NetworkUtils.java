package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Routing for the local device link.
 */
public class NetworkUtils {

    /**
     * With bindToWifi, the app's connections go through the Wi-Fi network as soon as it is up, so
     * a device's own access point (which has no internet) stays reachable while mobile data is on.
     */
    public static void init(Context context, boolean bindToWifi) {
        if (!bindToWifi) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                manager.bindProcessToNetwork(network);
            }
        });
    }
}
