// Stand-in for Minecraft's Options (no registry serves Minecraft): holds the option values the
// mods read.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("Left Button");
    public final KeyMapping keyUse = new KeyMapping("Right Button");
    public final KeyMapping keyDrop = new KeyMapping("Q");
    private final OptionInstance<Boolean> ambientOcclusion = OptionInstance.createBoolean("options.ao", null, true, v -> { });
    private final OptionInstance<Boolean> cutoutLeaves = OptionInstance.createBoolean("options.cutoutLeaves", null, true, v -> { });
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", null, null, null, ParticleStatus.ALL, v -> { });
    public CameraType cameraType = CameraType.FIRST_PERSON;
    public int renderDistance = 12;

    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }

    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }

    public OptionInstance<ParticleStatus> particles() { return particles; }

    public CameraType getCameraType() { return cameraType; }

    /**
     * The plain option here; Minecraft caps it by the view distance a server sends, when one is
     * set.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }
}
