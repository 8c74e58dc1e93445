// Stand-in for Minecraft's SectionPos (no registry serves Minecraft): a 16-block section
// position, packed into a long as 22 bits of x, 22 of z and 20 of y.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static long blockToSection(long blockPos) {
        BlockPos p = BlockPos.of(blockPos);
        return asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static long asLong(BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    private static int x(long packed) { return (int) (packed >> 42); }

    private static int y(long packed) { return (int) (packed << 44 >> 44); }

    private static int z(long packed) { return (int) (packed << 22 >> 42); }

    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public BlockPos origin() { return new BlockPos(x << 4, y << 4, z << 4); }
}
