// Stand-in for Minecraft's RandomSource (no registry serves Minecraft): java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double nextDouble();

    float nextFloat();

    int nextInt();

    int nextInt(int bound);

    boolean nextBoolean();

    /**
     * Seeds from the clock alone, unlike Minecraft's, which draws a unique seed.
     */
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public int nextInt() { return r.nextInt(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
        };
    }
}
