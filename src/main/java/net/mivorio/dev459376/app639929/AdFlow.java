/*
 * Holds one static resume hook whose body is empty, so calling it has no effect.
 */
package net.mivorio.dev459376.app639929;

/**
 * Playback around interstitial ads. The ad stand-in shows no ad, so nothing is ever paused for one
 * and resume has nothing to give back.
 */
final class AdFlow {
    static void resume() {
    }
}
