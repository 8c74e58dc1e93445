// Replacement for the maker's settings library (no registry serves it), written from its callers:
// the hub's colours.
package io.github.evmefen.profetsettings;

/** Colours as ARGB. */
public final class Skin {
    /** The preview box's background. */
    public static final int IN_BG = 0xC0101018;
    public static final int GROUP = 0xFFF0A566, ROW = 0xFFFFFFFF, VALUE = 0xFFA0E0FF, DIM = 0xFFA0A0A0,
            HOVER = 0x30FFFFFF, BUTTON = 0x80000000, KEY = 0xFF505060, KEY_DOWN = 0xFFF0A566;

    private Skin() {
    }

    public static int argb(int alpha, int rgb) {
        return alpha << 24 | rgb & 0xFFFFFF;
    }
}
