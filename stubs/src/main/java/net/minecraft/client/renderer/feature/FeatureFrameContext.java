// Stand-in for Minecraft's FeatureFrameContext (no registry serves Minecraft): what a frame's
// feature renderers are given.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;
import net.minecraft.client.renderer.state.OptionsRenderState;

public record FeatureFrameContext(OptionsRenderState options, Object textures, BlockStateModelSet models,
                                  BlockColors blockColors, Object a, Object b, Object c, Object d) {
}
