package net.mivorio.dev459376.app639929;

/**
 * Resource tables shared by the custom views.
 */
final class AppResources {
    static final class Styleable {
        /** Index 0 is the scrim drawable (insetForeground) of the ScrimInsets layouts. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
