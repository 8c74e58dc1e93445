// Stand-in for Minecraft's BuiltInRegistries (no registry serves Minecraft): block ids.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry BLOCK = new Registry();

    private BuiltInRegistries() {
    }

    public static final class Registry {
        public Identifier getKey(Block block) { return Identifier.parse(block.id); }
    }
}
