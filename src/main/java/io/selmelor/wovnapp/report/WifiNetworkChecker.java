/*
 * Treats the device as connected only when an active network exists, its capabilities are known
 * and it uses Wi-Fi transport, so mobile-data connections return false and reports wait for Wi-Fi.
 */
package io.selmelor.wovnapp.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class WifiNetworkChecker implements NetworkChecker {
    private final Context context;

    public WifiNetworkChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is raised as an error rather than reported as no
        // connection, so the exception reaches the caller of isConnected.
        if (cm == null) {
            throw new IllegalStateException("No connectivity manager present");
        }

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return false;
        }

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
