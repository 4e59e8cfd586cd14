package net.mivorio.dev459376.app639929;

/**
 * Reads a remote episode's metadata. TODO(track info issue).
 */
class RemoteTrackInfoLoader extends TrackInfoTask<String> {
    RemoteTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.empty();
    }
}
