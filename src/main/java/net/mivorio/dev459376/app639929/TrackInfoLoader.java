package net.mivorio.dev459376.app639929;

/**
 * Loads a live stream's status page. TODO(track info issue): fetch and parse the page.
 */
class TrackInfoLoader extends TrackInfoTask<String> {

    interface Listener {
        void onBadHtml(String source, int responseCode);

        void onLoaded(TrackInfo info);
    }

    TrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.empty();
    }
}
