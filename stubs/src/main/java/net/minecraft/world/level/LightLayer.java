// Stand-in for Minecraft's LightLayer (no registry serves Minecraft).
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
