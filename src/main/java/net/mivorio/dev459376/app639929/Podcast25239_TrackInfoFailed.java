/*
 * Runs when a Podcast25239 track-info lookup fails. It closes the progress dialog and shows a long
 * toast saying the info could not be loaded.
 */
package net.mivorio.dev459376.app639929;

import android.widget.Toast;

final class Podcast25239_TrackInfoFailed implements Runnable {
    final Podcast25239 activity;

    Podcast25239_TrackInfoFailed( Podcast25239 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Podcast25239.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
