package net.mivorio.dev459376.app639929;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial (no ad SDK is available): it never has an ad, so
 * InterstitialHelperBase.show() runs the pending action at once.
 */
class AdNetworkInterstitial extends InterstitialHelperBase {
    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return ActionTiming.AFTER_SHOW;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }
}
