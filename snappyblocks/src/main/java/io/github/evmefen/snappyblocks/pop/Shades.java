package io.github.evmefen.snappyblocks.pop;

import net.minecraft.core.Direction;

import org.joml.Matrix3fc;
import org.joml.Vector3f;

/**
 * Face shades for a turned block: each face's shade is blended from the world
 * shades of the axes its turned normal points along. Not used while a shader
 * pack is active.
 */
final class Shades {
    /** The shade of an unturned face. */
    interface World {
        float of(Direction side);
    }

    private Shades() {
    }

    /**
     * Cached once, since Direction.values() returns a new array on each call.
     */
    private static final Direction[] SIDES = Direction.values();

    /**
     * Fill out, indexed by Direction ordinal, with the shades of the six faces
     * turned by the matrix. Returns false without a matrix, while a shader pack
     * is active, or when the matrix collapses a face's normal.
     */
    static boolean turned(Matrix3fc matrix, World world, float[] out) {
        if (matrix == null || ShaderPack.active()) {
            return false;
        }

        Vector3f n = new Vector3f();
        for (Direction d : SIDES) {
            matrix.transform(n.set(d.getStepX(), d.getStepY(), d.getStepZ()));
            // A face the matrix collapsed (a zero scale) has no normal to speak for
            // it: refuse rather than shade it from a meaningless direction.
            if (n.lengthSquared() < 1.0e-8f) {
                return false;
            }

            // After normalizing, the three squared components sum to 1, so the shade is a weighted
            // average of world shades.
            n.normalize();
            // For n = (0.6, 0.8, 0) the shade is 0.36 of EAST's plus 0.64 of UP's. A zero
            // component's side choice carries no weight.
            out[d.ordinal()] = n.x * n.x * world.of(n.x >= 0 ? Direction.EAST : Direction.WEST)
                    + n.y * n.y * world.of(n.y >= 0 ? Direction.UP : Direction.DOWN)
                    + n.z * n.z * world.of(n.z >= 0 ? Direction.SOUTH : Direction.NORTH);
        }

        return true;
    }
}
