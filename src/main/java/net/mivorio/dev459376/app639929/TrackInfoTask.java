/*
 * Base for the track-info loaders. Subclasses fetch in doInBackground, and onPostExecute hands the
 * result to the one callback given at construction.
 */
package net.mivorio.dev459376.app639929;

import android.os.AsyncTask;

/**
 * A background load of track info. The callback runs on the main thread, and not at all once the
 * task is cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    interface Callback {
        void onTrackInfoLoaded(TrackInfo info);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Both loaders shown return the empty info rather than null, so the callback always
        // receives an object from them.
        if (!isCancelled()) callback.onTrackInfoLoaded(info);
    }
}
