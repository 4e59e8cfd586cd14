/*
 * Reads the embedded title and bitrate of a remote episode through MediaMetadataRetriever on the
 * background thread. The result goes to the task's callback.
 */
package net.mivorio.dev459376.app639929;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote episode's own metadata from its URL.
 */
class RemoteTrackInfoLoader extends TrackInfoTask<String> {
    RemoteTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads a network source.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // Runs whether the read succeeded or not, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
