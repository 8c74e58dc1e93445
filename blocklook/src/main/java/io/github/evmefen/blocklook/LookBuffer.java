/*
 * Wraps a VertexConsumer so a copy's vertices are repainted before reaching the inner buffer. The
 * full addVertex asks the copy for a new colour and light. Packed and per-channel colours go
 * through the copy's AO split when AO is on. Every other setter passes straight through and
 * returns this wrapper, so chained calls stay on it.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * VertexConsumer wrapper that repaints vertex colour and light for a copy.
 */
public final class LookBuffer implements VertexConsumer {
    private final VertexConsumer in;
    private final Copy           c;
    private final boolean        ao;
    private final boolean        follow;

    private LookBuffer(VertexConsumer in, Copy c, boolean ao) {
        this.in     = in;
        this.c      = c;
        this.ao     = ao;
        // Read once here, so a later change in c.follows() does not reach this wrapper.
        this.follow = c.follows();
    }

    public static VertexConsumer wrap(VertexConsumer in, Copy c, boolean ao) {
        // With neither AO nor follow there is nothing to repaint, so the inner buffer itself is
        // returned and no wrapper is made.
        if (!ao && !c.follows()) return in;
        return new LookBuffer(in, c, ao);
    }

    /** True when the colour's red, green and blue are equal. */
    static boolean grey(int col) {
        int r = (col >> 16) & 0xFF;
        // Alpha is ignored; for example 0xFF808080 gives 0x80 for all three channels and is grey.
        return r == ((col >> 8) & 0xFF) && r == (col & 0xFF);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        in.addVertex(x, y, z);
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int ol, int light, float nx, float ny, float nz) {
        // The copy returns colour in the high 32 bits and light in the low 32 bits. UV, overlay
        // and normal pass through unchanged.
        long p = c.paint(ao, follow, x, y, z, color, light, nx, ny, nz);
        in.addVertex(x, y, z, (int) (p >>> 32), u, v, ol, (int) p, nx, ny, nz);
    }

    // With AO, the packed colour is passed through the copy's AO split.
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (ao) {
            // Channels are masked to 8 bits and packed as ARGB, so r=255, g=0, b=0, a=255 becomes
            // 0xFFFF0000.
            in.setColor(c.aoSplit(((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF)));
        } else {
            in.setColor(r, g, b, a);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        in.setColor(ao ? c.aoSplit(color) : color);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        in.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        in.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        in.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        in.setUv3(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        in.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        in.setLineWidth(width);
        return this;
    }
}
