/*
 * Two ways to play an episode; the names are stored in preferences.
 */
package net.mivorio.dev459376.app639929;

/**
 * How an episode is played: streamed from its URL, or downloaded first and then played. The names
 * are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
