/*
 * Keeps one interstitial helper for the whole app. The helper is created on first use and shared
 * by every screen until it is reset. runWithInterstitial hands the caller's action to that helper.
 * resetInterstitial drops the helper so the next call builds a new AdNetworkInterstitial.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * The screens' entry to ads. The ad network is the stand-in AdNetworkInterstitial, which has no ad
 * to show: banner layouts stay empty and actions run at once.
 */
final class AdLayoutHelper {
    private static InterstitialHelperBase interstitial;

    /** The ad network gives no banner, so the layout stays empty. */
    static void attachBanner(Activity activity, LinearLayout layout) {
    }

    /** Shows an interstitial if one is ready; the action runs as the helper's timing says. */
    static void runWithInterstitial(Activity activity, Runnable action) {
        if (interstitial == null) {
            interstitial = new AdNetworkInterstitial();
        }
        interstitial.show(activity, action);
    }

    /** A screen that comes back asks for a fresh interstitial. */
    static void resetInterstitial() {
        interstitial = null;
    }

    static void release(Context context) {
        // Delegates to InterstitialHelperBase.unregisterReceiver and leaves the cached
        // interstitial field as it is.
        InterstitialHelperBase.unregisterReceiver(context);
    }
}
