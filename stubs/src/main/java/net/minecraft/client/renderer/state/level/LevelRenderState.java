// Stand-in for Minecraft's LevelRenderState (no registry serves Minecraft): what a frame's level
// render reads.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
