package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.blocklook.BlockLook;
import io.github.evmefen.blocklook.LookPass;
import io.github.evmefen.snappyblocks.RenderPass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Draws individually-looked blocks through BlockLook's LookPass entry, directly into the pass's
 * collector. The yaw is handed over in degrees.
 */
public final class Looks {
    public static int drawn;

    private Looks() {}

    /**
     * Enabled unless the property is exactly "false"; absent or any other value leaves it on.
     */
    private static final boolean ON = !"false".equals(System.getProperty("snappy_blocks.blocklook"));
    private static final Matrix4f MOVE = new Matrix4f();
    private static final Vector3f CORNER = new Vector3f();


    static boolean draw(RenderPass pass, Matrix4fc base, BlockState state, BlockPos home,
                        double yaw) {
        if (!ON) {
            return false;
        }
        // Transform from the block's base placement into the current pose.
        MOVE.set(base).translate((float) (home.getX() - pass.cam.x),
                        (float) (home.getY() - pass.cam.y), (float) (home.getZ() - pass.cam.z))
                .invert().mul(pass.ps.last().pose());
        // Largest displacement of any unit-cube corner under that transform.
        float moved = 0f;
        for (int i = 0; i < 8; i++) {
            // The three low bits of i pick the corner, e.g. i = 5 gives (1, 0, 1).
            float x = i & 1, y = (i >> 1) & 1, z = (i >> 2) & 1;
            MOVE.transformPosition(x, y, z, CORNER);
            moved = Math.max(moved, CORNER.distance(x, y, z));
        }
        // An identity pose gives zero displacement; the floor keeps the value passed on strictly
        // positive.
        moved = Math.max(moved, 1.0e-6f);
        // Yaw arrives in radians and only its magnitude is passed, e.g. -π/2 becomes 90.
        boolean ok = BlockLook.draw(state, home, pass.ps, LookPass.of(pass.collector), moved,
                (float) Math.abs(Math.toDegrees(yaw)));
        if (ok) {
            drawn++;
        }
        return ok;
    }
}
