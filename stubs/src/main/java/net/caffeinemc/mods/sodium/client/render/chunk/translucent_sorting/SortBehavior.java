// Stand-in for Sodium's SortBehavior (no registry serves Sodium): named in a compat mixin's signature.
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

public enum SortBehavior { }
