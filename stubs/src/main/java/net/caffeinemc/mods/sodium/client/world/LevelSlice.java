// Stand-in for Sodium's LevelSlice (no registry serves Sodium): named in a compat mixin's signature.
package net.caffeinemc.mods.sodium.client.world;

public class LevelSlice {
}
