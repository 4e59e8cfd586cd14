/*
 * Names the four moments at which an interstitial may run its action, as plain int constants.
 */
package net.mivorio.dev459376.app639929;

/**
 * When an interstitial runs the action it was shown for (InterstitialHelperBase.getState()).
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_COMPLETE = 2;
    static final int ON_COMPLETE_OR_ERROR = 3;
}
