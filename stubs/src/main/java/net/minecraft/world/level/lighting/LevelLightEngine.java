// Stand-in for Minecraft's LevelLightEngine (no registry serves Minecraft): hands out readers of
// the light a level holds.
package net.minecraft.world.level.lighting;

import java.util.function.Function;

import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final Function<LightLayer, LayerLightEventListener> layers;

    /**
     * Built from one function per layer, while Minecraft's engine is built from a chunk getter.
     */
    public LevelLightEngine(Function<LightLayer, LayerLightEventListener> layers) {
        this.layers = layers;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) { return layers.apply(layer); }
}
