/*
 * Plain holder; the track-details listeners copy its three fields as they are.
 */
package net.mivorio.dev459376.app639929;

/**
 * Tag details of a track; any field may be null.
 */
class TrackDetails {
    String artist;
    String album;
    String year;
}
