/*
 * Background task that reads the first asset descriptor with a MediaMetadataRetriever and builds a
 * TrackInfo from it for the Callback passed to TrackInfoTask.
 */
package net.mivorio.dev459376.app639929;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled episode's own metadata from its asset descriptor, which it closes.
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor may point into the packed
            // app file rather than to a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // A retriever failure gives an empty TrackInfo instead of ending the task with an
            // exception.
            return TrackInfo.empty();
        } finally {
            try {
                // The retriever is released before the descriptor is closed; an IOException from
                // close is only logged.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
