/*
 * Finishes a track-details lookup for one episode of Podcast25238. It closes the progress dialog,
 * copies the tag details and the episode's own title and description into the activity's
 * track-info fields, and then opens the track-info dialog.
 */
package net.mivorio.dev459376.app639929;

final class Podcast25238_TrackDetailsListener implements TrackDetailsListener {
    final Podcast25238 activity;
    final AudioItem item;

    Podcast25238_TrackDetailsListener( Podcast25238 activity,  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails track) {
        activity.removeDialog(Podcast25238.DIALOG_GETTING_TRACK_INFO);
        // Clearing trackInfoTask here and pendingItem below marks the lookup as finished on the
        // activity.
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
        // Tag details carry no stream status, so on this path the Shoutcast text is always empty.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        // Called only after every track-info field has been set.
        activity.showDialog(Podcast25238.DIALOG_TRACK_INFO);
    }
}
