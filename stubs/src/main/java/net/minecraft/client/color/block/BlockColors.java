// Stand-in for Minecraft's BlockColors (no registry serves Minecraft): no tints.
package net.minecraft.client.color.block;

public class BlockColors {
}
