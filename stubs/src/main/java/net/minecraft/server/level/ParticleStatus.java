// Stand-in for Minecraft's ParticleStatus (no registry serves Minecraft).
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
