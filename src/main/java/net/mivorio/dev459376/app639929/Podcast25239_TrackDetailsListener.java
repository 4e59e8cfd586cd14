/*
 * Finishes a track-details lookup for one episode of Podcast25239. It replaces the progress dialog
 * with the track-info dialog, after filling the activity's track-info fields from the found tags
 * and from the episode's own title and description.
 */
package net.mivorio.dev459376.app639929;

final class Podcast25239_TrackDetailsListener implements TrackDetailsListener {
    final Podcast25239 activity;
    final AudioItem item;

    Podcast25239_TrackDetailsListener( Podcast25239 activity,  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails track) {
        activity.removeDialog(Podcast25239.TRACK_INFO_PROGRESS_DIALOG_ID);
        // Clearing trackInfoTask here and pendingTrackItem below marks the lookup as finished on
        // the activity.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year rather than
        // null.
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tag details hold no stream status, so the Shoutcast text is always empty here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        // Called only after every track-info field has been set.
        activity.showDialog(Podcast25239.TRACK_INFO_DIALOG_ID);
    }
}
