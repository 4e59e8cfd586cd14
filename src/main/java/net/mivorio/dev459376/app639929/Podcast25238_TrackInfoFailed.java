/*
 * Runs when a Podcast25238 track-info lookup fails. It closes the progress dialog and shows a long
 * toast saying the info could not be loaded.
 */
package net.mivorio.dev459376.app639929;

import android.widget.Toast;

final class Podcast25238_TrackInfoFailed implements Runnable {
    final Podcast25238 activity;

    Podcast25238_TrackInfoFailed( Podcast25238 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Podcast25238.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
