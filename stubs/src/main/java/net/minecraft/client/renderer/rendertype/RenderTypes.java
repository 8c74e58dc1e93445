// Stand-in for Minecraft's RenderTypes (no registry serves Minecraft): one instance per kind, so
// they compare by identity as the game's do.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType of(String name) { return TYPES.computeIfAbsent(name, RenderType::new); }

    public static RenderType solidMovingBlock() { return of("solid_moving_block"); }

    public static RenderType cutoutMovingBlock() { return of("cutout_moving_block"); }

    public static RenderType translucentMovingBlock() { return of("translucent_moving_block"); }

    public static RenderType itemCutout(Identifier texture) { return of("item_cutout " + texture); }

    public static RenderType text(Identifier texture) { return of("text " + texture); }
}
