/*
 * Used when no track details are available for an item: it closes the progress dialog, ends the
 * lookup, fills the track-info fields from the item's title and description with the rest blank,
 * and shows the track-info dialog.
 */
package net.mivorio.dev459376.app639929;

final class Podcast25238_NoTrackDetails implements Runnable {
    final Podcast25238 activity;
    final AudioItem item;

    Podcast25238_NoTrackDetails( Podcast25238 activity,  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Podcast25238.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Podcast25238.DIALOG_TRACK_INFO);
    }
}
