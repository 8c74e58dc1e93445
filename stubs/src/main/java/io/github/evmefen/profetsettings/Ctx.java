// Replacement for the maker's settings library (no registry serves it), written from its callers:
// what a preview scene is given with each frame.
package io.github.evmefen.profetsettings;

/** One frame's time and sizes. */
public final class Ctx {
    /** The frame's time in milliseconds. */
    public final long ms;
    public final Sz sz;

    public Ctx(long ms, Sz sz) {
        this.ms = ms;
        this.sz = sz;
    }

    /** The hub's sizes. */
    public static final class Sz {
        /** The scale of small text, such as key hints. */
        public final float fs;

        public Sz(float fs) {
            this.fs = fs;
        }
    }
}
