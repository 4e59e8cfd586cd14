/*
 * Opens the Podcast25239 track-info dialog when no tag details are found. It closes the progress
 * dialog, clears the running task and the pending item, and fills the fields from the episode's
 * title and description alone, leaving artist, album, year and Shoutcast text empty.
 */
package net.mivorio.dev459376.app639929;

final class Podcast25239_NoTrackDetails implements Runnable {
    final Podcast25239 activity;
    final AudioItem item;

    Podcast25239_NoTrackDetails( Podcast25239 activity,  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Podcast25239.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Podcast25239.TRACK_INFO_DIALOG_ID);
    }
}
