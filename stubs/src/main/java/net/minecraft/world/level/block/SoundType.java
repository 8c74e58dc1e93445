// Stand-in for Minecraft's SoundType (no registry serves Minecraft): a block's place and step
// sounds.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SUSPICIOUS_SAND = new SoundType("suspicious_sand");
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType("suspicious_gravel");
    public static final SoundType WOOL = new SoundType("wool");

    private final SoundEvent place;
    private final SoundEvent step;

    /**
     * Builds the place and step sounds from the name alone, while Minecraft's SoundType
     * constructor takes a volume, a pitch and five sound events.
     */
    public SoundType(String name) {
        this.place = new SoundEvent("block." + name + ".place");
        this.step = new SoundEvent("block." + name + ".step");
    }

    public SoundEvent getPlaceSound() { return place; }

    public SoundEvent getStepSound() { return step; }
}
