// Stand-in for Minecraft's MeshData (no registry serves Minecraft): a vertex buffer and its
// format.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/**
 * No index buffer or close here, unlike Minecraft's MeshData.
 */
public record MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
    public record DrawState(Format format, int vertexCount) {
    }

    public record Format(int getVertexSize) {
    }
}
