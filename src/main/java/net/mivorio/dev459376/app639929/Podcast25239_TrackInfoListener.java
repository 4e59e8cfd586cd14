/*
 * Receives a TrackInfoLoader's results for one Podcast25239 episode. Loaded info goes to
 * applyTrackInfo together with the bound item. For two failure codes, the page text is kept on the
 * activity; every other code is dropped.
 */
package net.mivorio.dev459376.app639929;

/**
 * Listener bound to one activity and one audio item, passing loaded info for that item back to the
 * activity.
 */
final class Podcast25239_TrackInfoListener implements TrackInfoLoader.Listener {
    final Podcast25239 activity;
    final AudioItem item;

    Podcast25239_TrackInfoListener( Podcast25239 activity,  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onBadHtml( String source, int responseCode) {
        // Only codes -3 and -1 keep the source in lastBadHtml; any other code is ignored.
        switch(responseCode) {
            case -3:
            case -1: {
                activity.lastBadHtml = source;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onLoaded( TrackInfo info) {
        // Passing the bound item ties the info to the episode the lookup was started for.
        activity.applyTrackInfo(item, info);
    }
}
