package net.mivorio.dev459376.app639929;

/**
 * What a track-info loader found: a stream's status (online flag, listener counts, bitrate in
 * kbps) and a subtitle such as the song now playing. empty() is the one "no info" instance.
 */
class TrackInfo {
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

    /** Never null. */
    String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }
}
