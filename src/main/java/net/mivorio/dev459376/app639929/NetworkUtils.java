/*
 * Gives static access to connectivity. MivorioActivity.onCreate calls init, and until then every
 * check reports no network.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. The screens hand over the application context when they start.
 */
final class NetworkUtils {
    private static Context context;

    static void init(Context appContext) {
        // Keeps the application context rather than the calling screen, since this static field
        // lives as long as the process.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Queued episodes are fetched on their own only over a connection that is not metered. */
    static boolean isAutoDownloadEnabled() {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs an active, connected network that the platform reports as unmetered; it is false
        // before init as well.
        return isAvailable() && cm != null && !cm.isActiveNetworkMetered();
    }
}
