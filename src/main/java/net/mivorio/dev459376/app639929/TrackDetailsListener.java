/*
 * The listeners shown treat a null track as no details found.
 */
package net.mivorio.dev459376.app639929;

interface TrackDetailsListener {
    void onDetailsLoaded(TrackDetails track);
}
