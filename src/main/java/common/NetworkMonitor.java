/*
 * Keeps one shared instance. Each register call adds its own callback for the default network
 * request and forwards that network's arrival and loss to the listener.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

/**
 * Tells when a network comes or goes (on a background thread).
 */
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    public interface Listener {
        void onAvailable();

        void onLost();
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void register(Context context, Listener listener) {
        // The application context is used so the callback does not hold on to an activity.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onAvailable();
            }

            @Override
            public void onLost(Network network) {
                // Fires for each network: with Wi-Fi and mobile data both up, losing one calls
                // onLost while the other stays connected.
                listener.onLost();
            }
        });
    }
}
