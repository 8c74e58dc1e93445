package io.github.evmefen.blocklook;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

/** The world as a copy's model reads it. */
public interface LookView extends BlockAndTintGetter {
    /** The copy this view is drawn for. */
    Copy lookCopy();
}
