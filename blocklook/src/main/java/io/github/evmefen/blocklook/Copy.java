/*
 * Holds what one drawn copy needs for a frame: the level, home cell, state, how far it moved and
 * turned, and the view-space centre its pose placed it at. Vertex paths call paint to rewrite each
 * vertex's colour and light, with culls and follows deciding whether the copy still lights like
 * its home or takes light from the cells around where it now stands. Buffers tagged for a shader
 * pack gather in tagged and are ended together by untagAll.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.compat.Iris;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One copy of a block, drawn at a pose for one frame.
 */
public final class Copy {
    /** Marks on a group of copies drawn together. */
    public static final class Group {
        /** Under Iris shaders, the group's copies are drawn as entities. */
        public boolean asEntity;
        /** The group draws its own shadow, so its copies add none. */
        public boolean ownShadow;
    }

    final ClientLevel       level;
    public final BlockPos   home;
    /** The game tick the copy was drawn on. */
    final long              tick;
    public final BlockState state;
    /** How far the copy has moved from its home, and how far it has turned, in degrees. */
    final float             moved;
    final float             turned;
    /** A copy drawn again for the shadow pass. */
    final boolean           shadow;
    /** The block centre, as transformed by the pose the copy was drawn with. */
    final Vector3f          centre = new Vector3f();
    /** The group the copy is drawn in; null for a copy drawn alone. */
    public Group            group;
    /** Buffers {@link Iris#tag} began the copy's block on; {@link #untagAll} ends them. */
    public final List<VertexConsumer> tagged = new ArrayList<>();

    Copy(ClientLevel level, BlockPos home, BlockState state, float moved, float turned, boolean shadow) {
        this.level  = level;
        this.home   = home;
        // The tick is read once here, so every journal and light lookup for this copy uses the
        // same time.
        this.tick   = level.getGameTime();
        this.state  = state;
        this.moved  = moved;
        this.turned = turned;
        this.shadow = shadow;
    }

    /** At rest, the copy stands where its block stands, so it culls faces like the block. */
    public boolean culls() {
        return moved == 0 && turned == 0;
    }

    /** Whether the copy's light follows it: true once its centre has left its home cell. */
    boolean follows() {
        // A copy nudged within its own cell still reads its home's light; only once the
        // transformed centre lies in another world cell does it follow.
        return !culls() && !cell(centre.x, centre.y, centre.z).equals(home);
    }

    /**
     * The vertex repainted: the colour passed through {@link #aoSplit} with AO, and while following,
     * the light of the cell the face looks into. Colour in the high 32 bits, light in the low.
     */
    long paint(boolean ao, boolean follow, float x, float y, float z, int color, int light, float nx, float ny, float nz) {
        if (ao) color = aoSplit(color);
        if (follow) {
            // The face normal is added to the centre, so a unit normal picks the neighbouring cell
            // across that face, and p.asLong() is the key the journal looks light up by.
            BlockPos p = cell(centre.x + nx, centre.y + ny, centre.z + nz);
            long k = p.asLong();
            // Packed as the game packs light: block light << 4, sky light << 20.
            light = Journal.light(LightLayer.BLOCK, k, tick, level, p) << 4
                  | Journal.light(LightLayer.SKY, k, tick, level, p) << 20;
        }
        // The light is masked to 32 bits so a negative int cannot sign-extend over the colour in
        // the high half.
        return (long) color << 32 | (light & 0xFFFFFFFFL);
    }

    /**
     * Moves a grey vertex colour's shade into its alpha, as a pack with separate ambient occlusion
     * reads it: 0xFF808080 becomes 0x80FFFFFF. A tinted colour can't be told from its shade and is
     * kept.
     */
    int aoSplit(int argb) {
        if (!LookBuffer.grey(argb)) return argb;
        int shade = argb & 0xFF;
        // Worked: alpha 0x80 with shade 0x80 gives 128 * 128 / 255 = 64, so the result is
        // 0x40FFFFFF; the shade scales the alpha and RGB is always set to white.
        return ((argb >>> 24) * shade / 255) << 24 | 0xFFFFFF;
    }

    /** Ends the blocks {@link Iris#tag} began on the copy's buffers. */
    public void untagAll() {
        for (VertexConsumer vc : tagged) Iris.untag(vc);
        // Clearing after ending keeps a second call from ending the same buffers again.
        tagged.clear();
    }

    /** The world cell at a point of view space. */
    private static BlockPos cell(float x, float y, float z) {
        Minecraft mc = Minecraft.getInstance();
        Vector3f p = new Vector3f(x, y, z);
        Quaternionf toWorld = Cam.viewToWorld(mc);
        // Without a camera rotation the view-space point is taken as a world-axis offset from the
        // camera.
        if (toWorld != null) toWorld.transform(p);
        Vec3 cam = Cam.position(mc);
        // containing floors each coordinate, so a point at -0.5 lands in cell -1.
        return BlockPos.containing(cam.x + p.x, cam.y + p.y, cam.z + p.z);
    }
}
