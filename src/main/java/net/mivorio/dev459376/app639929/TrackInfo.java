/*
 * Holds the result of one track-info load. Loaders fill it either from a stream's status page or
 * from a file's own metadata, and return the shared empty instance when nothing is found. Callers
 * read subtitle through getSubtitle, which never gives null.
 */
package net.mivorio.dev459376.app639929;

import android.media.MediaMetadataRetriever;

/**
 * What a track-info loader found: a stream's status (online flag, listener counts, bitrate in
 * kbps) and a subtitle such as the song now playing. empty() is the one "no info" instance.
 */
class TrackInfo {
    /**
     * One instance is shared by every "no info" result, so writing its fields would change them
     * all.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String subtitle = "";

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * A file's own metadata as far as these fields hold it: its title as subtitle and its bitrate;
     * empty() when it has neither.
     */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) return EMPTY;
        TrackInfo info = new TrackInfo();
        // May be null when only a bitrate was found; getSubtitle turns that into "".
        info.subtitle = title;
        // The retriever gives bits per second.
        if (bitrate != null) info.bitrate = Integer.parseInt(bitrate) / 1000;
        return info;
    }

    /** Never null. */
    String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }
}
