package net.mivorio.dev459376.app639929;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled episode's metadata. TODO(track info issue).
 */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return TrackInfo.empty();
    }
}
