package net.mivorio.dev459376.app639929;

/**
 * Listener bound to one activity and one audio item, passing loaded info for that item back to the
 * activity.
 */
final class Podcast25239$15 implements TrackInfoLoader.Listener {
    final Podcast25239 this$0;
    final AudioItem val$item;

    Podcast25239$15( Podcast25239 this$0,  AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onBadHtml( String source, int responseCode) {
        // Only codes -3 and -1 keep the source in lastBadHtml; any other code is ignored.
        switch(responseCode) {
            case -3:
            case -1: {
                this$0.lastBadHtml = source;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onLoaded( TrackInfo info) {
        this$0.applyTrackInfo(val$item, info);
    }
}
