/*
 * Holds an activity and an intent so that starting the episode screen can be deferred and run
 * later as a Runnable.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens an episode screen; run by the interstitial helper when its ad timing allows.
 */
final class OpenEpisodeAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    OpenEpisodeAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
