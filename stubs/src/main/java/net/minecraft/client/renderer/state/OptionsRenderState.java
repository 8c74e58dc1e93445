// Stand-in for Minecraft's OptionsRenderState (no registry serves Minecraft).
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
    public boolean ambientOcclusion;
    public boolean cutoutLeaves;
}
