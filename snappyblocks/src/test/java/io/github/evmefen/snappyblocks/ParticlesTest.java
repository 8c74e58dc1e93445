/*
 * Checks particles in three ways. With cubes on, pulse chips and terrain crumbs are drawn as cubes
 * that tumble and fall from ceilings. Crumbs shrink over the end of their life, and a particle
 * inside a solid block takes its light from the open cells around it. sides builds a cube's six
 * side normals from Cubes.rotation and Cubes.side, so the cube's shape is checked as vectors.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Chips and crumbs as the particle mixins draw, shrink, drop and light them. */
class ParticlesTest {
    static final BlockPos AT = new BlockPos(0, 0, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();

    /** SingleQuadParticleMixin: the side normals of a cube turned by this seed at tick t, still flying. */
    static Vector3f[] sides(int seed, float t) {
        Quaternionf turn = Cubes.rotation(seed, t, -1, new Quaternionf());
        Vector3f[] normals = new Vector3f[Cubes.SIDES];
        for (int i = 0; i < Cubes.SIDES; i++) Cubes.side(i, turn, new Quaternionf(), normals[i] = new Vector3f());
        return normals;
    }

    @Test
    void withCubesOnChipsAndCrumbsAreTumblingCubesThatFallFromCeilings() throws Exception {
        Host.start("{\"cubes\": true}");
        Host.level.setBlock(AT, STONE, 3, 512);
        Pulses.hit(AT, Direction.NORTH);
        assertFalse(Host.MC.particleEngine.particles.isEmpty(), "the hit knocked chips off");
        Particle chip = Host.MC.particleEngine.particles.get(0);
        // Made directly, not through the particle engine.
        Particle crumb = new TerrainParticle(Host.level, 0.5, 1, 0.5, 0, 0, 0, STONE, AT);
        assertTrue(Cubes.draws(chip) && Cubes.draws(crumb), "drawn as cubes");
        assertTrue(Host.fallsFromCeiling(crumb), "a crumb drawn as a cube falls from a ceiling as chips do");

        // Each side has one opposite and stands square to the other four: a closed cube.
        Vector3f[] sides = sides(0x5A5A5A5, 3);
        for (Vector3f a : sides) {
            int opposite = 0, square = 0;
            for (Vector3f b : sides) {
                // A dot below -0.999 counts a side pointing the other way, and one under 1e-3
                // counts a side at right angles; a side's dot with itself is 1 and counts as
                // neither.
                if (a.dot(b) < -0.999f) opposite++;
                if (Math.abs(a.dot(b)) < 1e-3f) square++;
            }
            assertEquals(1, opposite);
            assertEquals(4, square);
        }
        // Same seed at tick 6 against tick 3: the first side must have turned.
        assertTrue(sides[0].dot(sides(0x5A5A5A5, 6)[0]) < 0.99f, "it tumbles as it flies");

        // The empty config leaves cubes off, and the same crumb now answers false, so Cubes.draws
        // follows the current config.
        Host.start("{}");
        assertFalse(Cubes.draws(crumb) || Host.fallsFromCeiling(crumb), "cubes off: a vanilla crumb stays flat and stops at a ceiling");
    }

    @Test
    void vanillaCrumbsShrinkAwayOverTheEndOfTheirLife() {
        // SingleQuadParticleMixin, on getQuadSize: over the last 6 ticks, or half a short life.
        assertEquals(1, Chip.crumbShrink(20, 10));
        // With a life of 20: at age 10 the last 6 ticks have not begun, giving 1; at 17, 3 of 6
        // remain, giving 0.5; at 20, it gives 0. A life of 4 shrinks over half its life, 2 ticks,
        // so age 3 leaves 1 of 2, giving 0.5.
        assertEquals(0.5, Chip.crumbShrink(20, 17), 1e-6);
        assertEquals(0, Chip.crumbShrink(20, 20));
        assertEquals(0.5, Chip.crumbShrink(4, 3), 1e-6);
    }

    @Test
    void particleInsideABlockTakesTheLightOfItsOpenNeighbours() throws Exception {
        Host.start("{}");
        Host.level.setBlock(AT, STONE, 3, 512);
        // AT's own light is 0, so particleLight takes the rebuild branch.
        Host.level.setLight(AT, 0, 0);
        Host.level.setLight(AT.relative(Direction.EAST), 0, 12);

        // Block light one step dimmer than the east side's; sky light straight from above.
        assertEquals(LightCoordsUtil.pack(11, 15), Host.particleLight(AT));
    }
}
