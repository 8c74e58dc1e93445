/*
 * Bundles the collector copies are submitted to with whether they are shadow copies; the two
 * factories are the only way to build one, and both leave outline at 0.
 */
package io.github.evmefen.blocklook;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Where copies are submitted: a frame's collector, or the shadow pass's storage. */
public final class LookPass {
    public final SubmitNodeCollector collector;
    /** The outline colour copies are submitted with; 0 draws none. */
    public final int outline;
    /** Copies of this pass are shadow copies. */
    final boolean shadow;

    private LookPass(SubmitNodeCollector collector, boolean shadow) {
        this.collector = collector;
        this.outline   = 0;
        this.shadow    = shadow;
    }

    public static LookPass of(SubmitNodeCollector collector) {
        return new LookPass(collector, false);
    }

    /** The shadow pass: copies drawn into it add no shadows of their own. */
    public static LookPass shadow(SubmitNodeStorage storage) {
        // The storage is kept as the pass's collector, so shadow copies are submitted through the
        // same field as a frame's.
        return new LookPass(storage, true);
    }
}
