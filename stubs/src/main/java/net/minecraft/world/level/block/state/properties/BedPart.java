// Stand-in for Minecraft's BedPart (no registry serves Minecraft).
package net.minecraft.world.level.block.state.properties;

public enum BedPart { FOOT, HEAD }
