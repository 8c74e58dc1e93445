// Stand-in for Minecraft's DynamicTexture (no registry serves Minecraft): a named image.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public record DynamicTexture(Supplier<String> label, NativeImage image) {
}
