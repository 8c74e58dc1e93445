// Stand-in for Iris's BlockSensitiveBufferBuilder (no registry serves Iris): a buffer that gives
// the vertices between beginBlock and endBlock a block's id; a run hands in its own.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    /** The block's id, two bytes (the second its light emission) and its place in its section. */
    void beginBlock(int id, byte first, byte emission, int x, int y, int z);

    void endBlock();
}
