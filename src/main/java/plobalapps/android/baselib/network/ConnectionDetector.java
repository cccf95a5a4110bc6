/*
 * Process-wide singleton that answers whether a network connection is up. getInstance keeps only
 * the application context, and isConnected asks ConnectivityManager for the active network on
 * every call.
 */
package plobalapps.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private static ConnectionDetector instance;
    private final Context context;

    private ConnectionDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionDetector(context);
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the result is null, reported as false; a network that is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }
}
