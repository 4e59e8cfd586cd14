/*
 * Shared mutable size limits, 2048 by 2048 pixels until something overwrites them.
 */
package net.mivorio.dev459376.app639929;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    static int maxWidth = 2048;
    static int maxHeight = 2048;
}
