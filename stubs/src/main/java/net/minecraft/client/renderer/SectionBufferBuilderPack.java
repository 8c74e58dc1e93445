// Stand-in for Minecraft's SectionBufferBuilderPack (no registry serves Minecraft): holds no
// buffers here.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    public void clearAll() {
    }

    @Override
    public void close() {
    }
}
