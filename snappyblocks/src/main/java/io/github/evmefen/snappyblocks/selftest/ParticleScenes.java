/*
 * Builds the particle self-test by appending steps to a Script, which runs them later in the order
 * they were added. Server steps build the world with commands, client run steps change Config and
 * save counter baselines, waits let ticks pass, and each check compares static counters against
 * those baselines, returning null to pass or a message that says what went wrong. The shared base
 * array is reused by every scene, so each scene writes its baselines before its own check reads
 * them. Most scenes start a capture that their closing check or run stops, and the HUD is hidden
 * in the first scene and shown again in the last.
 */
package io.github.evmefen.snappyblocks.selftest;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.burst.Dust;
import io.github.evmefen.snappyblocks.burst.DustArt;
import io.github.evmefen.snappyblocks.burst.Puff;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Particle scenarios: placing effects, dust clouds, bursts at different
 * strengths, chip collisions and cubes. */
final class ParticleScenes {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ParticleScenes() {}

    /** Right-click the top face of a block with the held item. */
    private static void place(Minecraft mc, BlockPos on) {
        // atCenterOf gives the block's middle, and the extra 0.5 moves the hit point onto the top
        // face, so the new block lands one above the given one; for example, on (0,99,0) the hit
        // is at (0.5,100.0,0.5) and the block goes to (0,100,0).
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0),
                        Direction.UP, on, false));
    }

    /** Sums every number in the particle engine's count text. */
    private static int particles(Minecraft mc) {
        // Splitting on runs of non-digits leaves an empty first piece when the text starts with a
        // letter, and the isEmpty test skips it; for example, "P: 12, T: 3" gives "", "12", "3"
        // and a total of 15.
        int total = 0;
        for (String num : mc.particleEngine.countParticles().split("[^0-9]+")) {
            if (!num.isEmpty()) total += Integer.parseInt(num);
        }
        return total;
    }

    /**
     * The lambdas passed here run only when the script plays, so values from loops are copied into
     * effectively final locals such as effect, y, x, ax and cubesOn before they are captured.
     */
    static void add(Script s) {
        // Counter baselines shared between the steps of a scene.
        final int[] base = new int[4];

        // A smooth stone floor at y 99 from x -6 to 6 holds every placement, and survival mode
        // with a cleared inventory means only the three hotbar items given here can be placed; the
        // 20-tick wait lets the commands take effect before the client acts.
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "fill -6 99 -4 6 99 6 minecraft:smooth_stone");
                Scenarios.cmd(srv, "tp @p 0.5 100 -2.6 0 36");
                Scenarios.cmd(srv, "gamemode survival @p");
                Scenarios.cmd(srv, "clear @p");
                Scenarios.cmd(srv, "item replace entity @p hotbar.0 with minecraft:oak_planks 16");
                Scenarios.cmd(srv, "item replace entity @p hotbar.1 with minecraft:oak_door 4");
                Scenarios.cmd(srv, "item replace entity @p hotbar.2 with minecraft:red_bed 1");
            }).waitTicks(20)

            // Placing: no puff with the effect off; with bits one puff per
            // placement, a door and a bed included.
            .run(mc -> {
                // Puts every switch into a known state so that a setting left over from an earlier
                // run cannot change the puff counts; the place effect starts off, so the first
                // placement must leave Puff.puffs unchanged.
                Config c = Config.get();
                c.cubes = false;
                c.placeEffect = "off";
                c.placeStrength = 100;
                c.pop = true;
                c.burst = true;
                c.chips = true;
                c.enabled = true;
                TestCompat.selectSlot(mc.player, 0);
                base[0] = Puff.puffs;
            }).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(-2, 99, 0))).waitTicks(16)
            .check("place_off", mc -> Puff.puffs == base[0]
                    ? null : "a puff with placing particles off")
            .run(mc -> {
                // base[0] is not reset again for the plank, door and bed placements, so the
                // expected puff count grows by one per placement (+1, +2, +3), and each failure
                // message subtracts the earlier placements to show the count for that block alone.
                Config.get().placeEffect = "bits";
                base[0] = Puff.puffs;
                base[1] = Puff.chipsMade;
                // The HUD is hidden only when it is shown, so this toggle can never show it; the
                // last check shows it again.
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc); // a clean frame
                SelfTest.startCapture("place", 150);
            }).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(0, 99, 0))).waitTicks(20)
            .check("place_on", mc -> Puff.puffs == base[0] + 1
                    && Puff.chipsMade > base[1]
                    ? null : "puffs " + (Puff.puffs - base[0])
                    + ", chips " + (Puff.chipsMade - base[1]))
            .run(mc -> TestCompat.selectSlot(mc.player, 1)).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(1, 99, 0))).waitTicks(20)
            .check("place_door", mc -> Puff.puffs == base[0] + 2
                    ? null : "puffs after a door: " + (Puff.puffs - base[0] - 1))
            .run(mc -> TestCompat.selectSlot(mc.player, 2)).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(-1, 99, 0))).waitTicks(20)
            .check("place_bed", mc -> Puff.puffs == base[0] + 3
                    ? null : "puffs after a bed: " + (Puff.puffs - base[0] - 2))
            .run(mc -> {
                // The capture started for the bits placements covers the plank, door and bed and
                // ends here, before the pop-off case.
                SelfTest.stopCapture();
                // With pop off, placing still has to give its puff.
                Config c = Config.get();
                // Only pop is turned off; bits stays on, so one puff is still expected from the
                // next placement.
                c.pop = false;
                TestCompat.selectSlot(mc.player, 0);
                base[0] = Puff.puffs;
            }).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(2, 99, 0))).waitTicks(12)
            .check("place_without_pop", mc -> Puff.puffs == base[0] + 1
                    ? null : "no puff with the pop off")
            .run(mc -> {
                // Puts pop back on and the effect back to off, so the next scenes start from the
                // same state as this one.
                Config c = Config.get();
                c.pop = true;
                c.placeEffect = "off";
            });

        // Each place effect, tried on two blocks.
        for (String effect : new String[]{"off", "poof", "shockwave", "explosion"}) {
            // Each effect gets a freshly cleared area and two new stacks in slots 3 and 4, which
            // gives two materials for the two placements.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "item replace entity @p hotbar.3 with minecraft:sandstone 16");
                    Scenarios.cmd(srv, "item replace entity @p hotbar.4 with minecraft:deepslate 16");
                }).waitTicks(20)
                .run(mc -> {
                    Config.get().placeEffect = effect;
                    TestCompat.selectSlot(mc.player, 3);
                    base[0] = Dust.made; base[1] = Puff.chipsMade; base[2] = Dust.rings;
                    // No capture is started for "off", yet the check still calls stopCapture.
                    if (!effect.equals("off")) SelfTest.startCapture(effect, 90);
                }).waitTicks(4)
                .run(mc -> place(mc, new BlockPos(0, 99, 0))).waitTicks(18)
                // A second block of another material, two blocks to the side.
                .run(mc -> TestCompat.selectSlot(mc.player, 4)).waitTicks(4)
                .run(mc -> place(mc, new BlockPos(-2, 99, 0))).waitTicks(24)
                .check("effect_" + effect, mc -> {
                    // The capture is stopped and the effect reset before any result is returned,
                    // so a failing check still leaves the settings clean for the next scene.
                    SelfTest.stopCapture();
                    Config.get().placeEffect = "off";
                    int made = Dust.made - base[0];
                    int rings = Dust.rings - base[2];
                    int chips = Puff.chipsMade - base[1];
                    SnappyBlocks.LOG.info("[selftest] particles: {}: {} chips,"
                            + " {} clouds, {} rings for two blocks", effect, chips, made, rings);
                    // Expected counts cover both blocks: explosion needs at least 24 chips and no
                    // clouds, the other effects need no chips, "off" needs no clouds, shockwave
                    // needs exactly 2 rings and poof none, and poof and shockwave need at least 12
                    // clouds.
                    if (effect.equals("explosion")) {
                        // The explosion throws chips and makes no clouds.
                        return chips >= 24 && made == 0 ? null
                                : chips + " chips, " + made + " clouds";
                    }
                    if (chips != 0) return chips + " chips";
                    if (effect.equals("off")) return made == 0 ? null
                            : made + " clouds with the effect off";
                    // Only the shockwave makes rings, one per block.
                    if (rings != (effect.equals("shockwave") ? 2 : 0))
                        return rings + " rings";
                    return made >= 12 ? null : made + " clouds for two blocks";
                });
        }

        // Three blocks stacked on each other: the clouds have to be drawn
        // lit over several frames and all end.
        for (String effect : new String[]{"poof", "shockwave"}) {
            // Placing on top of the block placed just before builds a column, so each cloud starts
            // next to a block that has only just appeared.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "item replace entity @p hotbar.3 with minecraft:sandstone 16");
                }).waitTicks(20)
                .run(mc -> {
                    Config.get().placeEffect = effect;
                    TestCompat.selectSlot(mc.player, 3);
                    // Three dust counters are saved: clouds drawn unlit, clouds made and cloud
                    // draws.
                    base[0] = Dust.dim;
                    base[1] = Dust.made;
                    base[2] = Dust.drawn;
                    SelfTest.startCapture("stack-" + effect, 60);
                });
            // Placing on (0,99,0), then (0,100,0), then (0,101,0) puts blocks at y 100, 101 and
            // 102, each on the block from the step before, 4 ticks apart.
            for (int i = 0; i < 3; i++) {
                int y = 99 + i;
                s.waitTicks(4).run(mc -> place(mc, new BlockPos(0, y, 0)));
            }
            s.waitTicks(24)
                .check("stack_" + effect, mc -> {
                    SelfTest.stopCapture();
                    Config.get().placeEffect = "off";
                    int dim = Dust.dim - base[0];
                    int made = Dust.made - base[1];
                    int drawn = Dust.drawn - base[2];
                    SnappyBlocks.LOG.info("[selftest] particles: stacked {}: {} clouds,"
                            + " {} drawn, {} of them unlit, {} left", effect, made, drawn, dim,
                            Dust.active());
                    // With the minimum of 8 clouds, at least 24 draws are needed, since every
                    // cloud must show in at least three frames; by the time of the check, 24 ticks
                    // after the last placement, no cloud may still be active and none may have
                    // been drawn unlit.
                    if (made < 8) return "only " + made + " clouds";
                    // Each cloud is drawn over several frames.
                    if (drawn < made * 3) return "the clouds were drawn only " + drawn + " times";
                    // All clouds have ended by now.
                    if (Dust.active() > 0)
                        return Dust.active() + " clouds never ended";
                    // None of them is drawn unlit.
                    return dim == 0 ? null : "clouds drawn black " + dim + " times";
                });
        }

        // A small wall placed a tick apart: the clouds still have to be lit.
        for (String effect : new String[]{"poof", "shockwave"}) {
            // Holds 32 sandstone, which is enough for the nine placements of the wall.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "item replace entity @p hotbar.3 with minecraft:sandstone 32");
                }).waitTicks(20)
                .run(mc -> {
                    Config.get().placeEffect = effect;
                    TestCompat.selectSlot(mc.player, 3);
                    base[0] = Dust.dim;
                    base[1] = Dust.made;
                    SelfTest.startCapture("wall-" + effect, 70);
                });
            // The back row, then the row above it, then the front row.
            for (int[] at : new int[][]{
                    {-1, 0, 1}, {1, 0, 1}, {0, 0, 1},
                    {-1, 1, 1}, {1, 1, 1}, {0, 1, 1},
                    {0, 0, 0}, {-1, 0, 0}, {1, 0, 0}}) {
                // Each entry holds an x offset, a y offset from 99 and a z; placing on top of the
                // target means a second-row entry such as {-1,1,1} builds on the block made by
                // {-1,0,1}, so the order matters, and one tick between placements makes the clouds
                // overlap.
                int x = at[0];
                int y = 99 + at[1];
                int z = at[2];
                s.waitTicks(1).run(mc -> place(mc, new BlockPos(x, y, z)));
            }
            s.waitTicks(24)
                .check("wall_" + effect, mc -> {
                    SelfTest.stopCapture();
                    Config.get().placeEffect = "off";
                    int dim = Dust.dim - base[0];
                    int made = Dust.made - base[1];
                    SnappyBlocks.LOG.info("[selftest] particles: wall {}: {} clouds, drawn unlit {} times",
                            effect, made, dim);
                    // At least 8 of the 9 placements must make clouds, and none of those clouds
                    // may be drawn unlit.
                    if (made < 8) return "only " + made + " clouds";
                    return dim == 0 ? null : "clouds drawn black " + dim + " times";
                });
        }

        // Placing against the side of a block: dust only with an effect on,
        // and no extra game particles either way.
        for (String effect : new String[]{"off", "shockwave"}) {
            // A shelf of planks at y 101 from x -3 to -1 at z 1, with the player moved and turned
            // toward it, gives a side face to place against; the 40-tick wait lets the move
            // settle.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    // A shelf of planks to place against.
                    Scenarios.cmd(srv, "fill -3 101 1 -1 101 1 minecraft:oak_planks");
                    Scenarios.cmd(srv, "item replace entity @p hotbar.3 with minecraft:oak_planks 16");
                    Scenarios.cmd(srv, "tp @p 1.8 100 -1.6 32 8");
                }).waitTicks(40)
                .run(mc -> {
                    Config c = Config.get();
                    c.placeEffect = effect;
                    // Chips are turned off so that only dust quads are counted, and base[3] stores
                    // the summed game particle count from before the placement.
                    c.chips = false;
                    TestCompat.selectSlot(mc.player, 3);
                    base[0] = Dust.drawn;
                    base[3] = particles(mc);
                    if (!effect.equals("off"))
                        SelfTest.startCapture("side", 60);
                }).waitTicks(2)
                .run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(new Vec3(0, 101.5, 1.5), Direction.EAST,
                                new BlockPos(-1, 101, 1), false)))
                .waitTicks(5)
                .check("own_" + effect, mc -> {
                    // A hit on the east face of (-1,101,1) places the block at (0,101,1), which is
                    // the position tested below to make sure the placement really happened.
                    int drawn = Dust.drawn - base[0];
                    int others = particles(mc) - base[3];
                    SnappyBlocks.LOG.info("[selftest] particles: side placement, {}:"
                            + " {} dust quads, {} more game particles",
                            effect, drawn, others);
                    if (mc.level.getBlockState(new BlockPos(0, 101, 1)).isAir())
                        return "not placed against the side";
                    // A placement adds no game particles of its own.
                    if (others > 0) return others + " game particles for a placement";
                    // The comparison > binds tighter than ==, so this compares "any quads drawn"
                    // with "effect on": "off" passes with zero quads and shockwave passes with at
                    // least one.
                    return drawn > 0 == !effect.equals("off")
                            ? null : drawn + " dust quads";
                })
                .waitTicks(20)
                .run(mc -> {
                    // Runs 20 ticks after the check, so the capture also holds the later frames,
                    // and chips are turned on again for the scenes after this one.
                    SelfTest.stopCapture();
                    Config c = Config.get();
                    c.placeEffect = "off";
                    c.chips = true;
                });
        }

        // Back to the starting spot.
        s.server(srv -> Scenarios.cmd(srv, "tp @p 0.5 100 -2.6 0 36"))
            .waitTicks(10);
        // Placing beside water, with glass behind it: the dust still has to
        // be drawn.
        s.server(srv -> {
                // A water pool on sand takes the place of the floor in front of the player, with a
                // glass wall behind it; the 60-tick wait gives the water time to settle before
                // placing.
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "fill -3 99 1 3 99 4 minecraft:water");
                Scenarios.cmd(srv, "fill -3 98 1 3 98 4 minecraft:sand");
                Scenarios.cmd(srv, "fill -3 100 3 3 101 3 minecraft:light_blue_stained_glass");
                Scenarios.cmd(srv, "item replace entity @p hotbar.3 with minecraft:sandstone 16");
            }).waitTicks(60)
            .run(mc -> {
                Config.get().placeEffect = "shockwave";
                TestCompat.selectSlot(mc.player, 3);
                base[0] = Dust.drawn;
                SelfTest.startCapture("wet", 60);
            }).waitTicks(4)
            .run(mc -> place(mc, new BlockPos(0, 99, 0))).waitTicks(24)
            .check("over_water", mc -> {
                SelfTest.stopCapture();
                Config.get().placeEffect = "off";
                // Passes when any dust quad was drawn after the shockwave placement.
                return Dust.drawn > base[0]
                        ? null : "no dust drawn beside water";
            })
            .server(srv -> {
                // The floor where the water was is filled back with smooth stone before clearing,
                // so later scenes have a solid floor again.
                Scenarios.cmd(srv, "fill -3 99 1 3 99 4 minecraft:smooth_stone");
                Scenarios.clearArea(srv);
            }).waitTicks(10);

        // Strength scales the explosion, the poofs and the ring size.
        s.run(mc -> {
            // No world is used here: the strength is changed and the size functions are read
            // directly, and 100 is put back before the middle ring size is read, so the setting is
            // restored.
            Config c = Config.get();
            c.placeStrength = 25;
            int chipsAt25 = Puff.blastCount();
            int madeAt25 = Dust.count(Dust.Style.POOF);
            double ringAt25 = Dust.half(DustArt.Sheet.RING);
            double flareAt25 = Dust.radius(1.0);
            c.placeStrength = 200;
            int chipsAt200 = Puff.blastCount();
            int madeAt200 = Dust.count(Dust.Style.POOF);
            double ringAt200 = Dust.half(DustArt.Sheet.RING);
            double flareAt200 = Dust.radius(1.0);
            c.placeStrength = 100;
            double ringAt100 = Dust.half(DustArt.Sheet.RING);
            // With a ring of 1.0 at strength 100, strength 25 must give less than 0.6 and strength
            // 200 must give more than 1.0 and at most 1.3; the flare-to-ring ratio must be the
            // same at both strengths to within 1e-6, so the flare grows with the ring.
            SelfTest.record("ring_strength",
                    ringAt25 < ringAt100 * 0.6 && ringAt200 > ringAt100
                    && ringAt200 <= ringAt100 * 1.3
                    && Math.abs(flareAt25 / ringAt25 - flareAt200 / ringAt200) < 1e-6,
                ringAt25 + "/" + ringAt100 + "/" + ringAt200);
            SnappyBlocks.LOG.info("[selftest] particles: strength 25/200:"
                    + " explosion {}/{}, poofs {}/{}",
                    chipsAt25, chipsAt200, madeAt25, madeAt200);
            // Going from strength 25 to 200 must give at least six times the explosion chips and
            // six times the poofs, and strength 25 must still give some chips.
            SelfTest.record("effect_strength",
                    chipsAt25 > 0 && chipsAt200 >= chipsAt25 * 6
                    && madeAt200 >= madeAt25 * 6,
                    chipsAt25 + "/" + chipsAt200 + " " + madeAt25 + "/" + madeAt200);
        });

        // Chips: those of glass bounce, those of sand do not.
        for (String[] o : new String[][]{{"glass", "yes"}, {"sand", "no"}}) {
            // A single block of the tested material is set and given 30 ticks, then broken with
            // the destroy mode so that the break makes particles.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "setblock 0 100 0 minecraft:" + o[0]);
                }).waitTicks(30)
                .run(mc -> {
                    base[0] = Chip.bounced;
                    base[1] = Bursts.chipsMade;
                })
                .server(srv -> Scenarios.cmd(srv,
                        "setblock 0 100 0 minecraft:air destroy")).waitTicks(50)
                .check("bounce_" + o[0], mc -> {
                    int bounced = Chip.bounced - base[0];
                    int chips = Bursts.chipsMade - base[1];
                    SnappyBlocks.LOG.info("[selftest] particles: {} chips of {}"
                            + " bounced {} times", chips, o[0], bounced);
                    if (chips <= 0) return "no chips";
                    // Passes when chips were made and they bounced exactly when the material is
                    // marked "yes".
                    return (bounced > 0) == o[1].equals("yes") ? null
                            : bounced + " bounces";
                });
        }

        // Breaking blocks with 3D cubes off and on: cubes are drawn only
        // when they are on. Five different materials.
        String[] materials = {"stone", "oak_log", "grass_block", "glass", "diamond_ore"};
        for (String mode : new String[]{"flat", "cubes"}) {
            final boolean cubesOn = mode.equals("cubes");
            // Five blocks, one per material, are set at x -2 to 2 on y 100.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    for (int i = 0; i < materials.length; i++)
                        Scenarios.cmd(srv, "setblock " + (i - 2) + " 100 0 minecraft:" + materials[i]);
                }).waitTicks(30)
                .run(mc -> {
                    Config.get().cubes = cubesOn;
                    base[0] = Cubes.drawn;
                    SelfTest.startCapture(mode, 200);
                });
            // Each block is broken 7 ticks after the one before, so the five bursts are spread
            // over 35 ticks.
            for (int i = 0; i < materials.length; i++) {
                int x = i - 2;
                // One block at a time, seven ticks apart.
                s.server(srv -> Scenarios.cmd(srv, "setblock " + x + " 100 0 minecraft:air destroy"))
                    .waitTicks(7);
            }
            s.waitTicks(30).check("cubes_" + (cubesOn ? "on" : "off"), mc ->
                    {
                        SelfTest.stopCapture();
                        int drawn = Cubes.drawn - base[0];
                        SnappyBlocks.LOG.info("[selftest] particles: {} cubes drawn ({})", drawn, mode);
                        // Passes when some cubes were drawn with 3D on, or none were drawn with it
                        // off.
                        return drawn > 0 == cubesOn ? null
                                : drawn + " cubes drawn with 3D " + (cubesOn ? "on" : "off");
                    });
        }

        // Breaking under a low ceiling: chips have to meet the roof but
        // must not hang from it.
        for (String mode : new String[]{"flat", "cubes"}) {
            final boolean cubesOn = mode.equals("cubes");
            // A smooth stone roof at y 102 sits right above a row of stone at y 101, so chips from
            // the breaks hit the ceiling at once; the player is turned level to look at them.
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "fill -3 102 -4 3 102 2 minecraft:smooth_stone");
                    Scenarios.cmd(srv, "fill -1 101 0 1 101 0 minecraft:stone");
                    Scenarios.cmd(srv, "tp @p 0.5 100 -2.6 0 0");
                }).waitTicks(30)
                .run(mc -> {
                    Config.get().cubes = cubesOn;
                    base[0] = Chip.roofed;
                    base[1] = Chip.hung;
                    base[2] = Bursts.chipsMade;
                    SelfTest.startCapture("roof-" + mode, 120);
                });
            for (int x = -1; x <= 1; x++) {
                // The loop variable x changes, so it is copied into ax before the lambda captures
                // it.
                int ax = x;
                s.server(srv -> Scenarios.cmd(srv, "setblock " + ax + " 101 0 minecraft:air destroy"))
                    .waitTicks(7);
            }
            s.waitTicks(40).check("roof_" + mode, mc -> {
                    SelfTest.stopCapture();
                    int roofed = Chip.roofed - base[0];
                    int hung = Chip.hung - base[1];
                    int made = Bursts.chipsMade - base[2];
                    SnappyBlocks.LOG.info("[selftest] particles: tunnel ({}): {} chips,"
                            + " {} met the roof, {} hung there", mode, made, roofed, hung);
                    // At least one chip must reach the roof, or the hang test would prove nothing,
                    // and no chip may stay stuck to it.
                    if (roofed == 0) return "no chip met the roof";
                    return hung == 0 ? null
                            : hung + " of " + made + " chips hung from the roof";
                });
        }

        // Remove the ceiling and bring the player back.
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "fill -3 102 -4 3 102 2 minecraft:air");
                Scenarios.cmd(srv, "tp @p 0.5 100 -2.6 0 36");
            }).waitTicks(10);
        // Cost of drawing cubes over a 60-block break.
        final long[] nsBase = new long[1];
        // The filled box is 5 wide (x -2..2), 3 high (y 100..102) and 4 deep (z 0..3), which makes
        // the 60 blocks broken at once.
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "fill -2 100 0 2 102 3 minecraft:stone");
            }).waitTicks(30)
            .run(mc -> {
                Config.get().cubes = true;
                base[0] = Cubes.drawn;
                nsBase[0] = Cubes.spentNanos;
            })
            .server(srv -> Scenarios.cmd(srv,
                    "fill -2 100 0 2 102 3 minecraft:air destroy")).waitTicks(30)
            .check("cubes_mass", mc -> {
                int drawn = Cubes.drawn - base[0];
                long ns = Cubes.spentNanos - nsBase[0];
                SnappyBlocks.LOG.info("[selftest] particles: 60-block break,"
                        + " {} cube draws, {} ns each", drawn, drawn == 0 ? 0 : ns / drawn);
                return drawn > 0 ? null : "no cubes";
            });

        // With chips off the vanilla crumbs remain: they have to be drawn as
        // cubes and shrink.
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "setblock 0 100 0 minecraft:stone");
            }).waitTicks(30)
            .run(mc -> {
                // With chips off, only the game's own breaking particles remain; the first check
                // runs 10 ticks after the break, and the shrink check 45 ticks after that.
                Config.get().chips = false;
                base[0] = Cubes.drawn;
                base[1] = Chip.shrunk;
                SelfTest.startCapture("crumbs", 150);
            })
            .server(srv -> Scenarios.cmd(srv, "setblock 0 100 0 minecraft:air destroy"))
            .waitTicks(10)
            .check("cubes_vanilla", mc -> {
                int drawn = Cubes.drawn - base[0];
                return drawn > 0 ? null : "vanilla crumbs stayed flat";
            })
            .waitTicks(45)
            .check("crumbs_shrink", mc -> {
                SelfTest.stopCapture();
                int shrunk = Chip.shrunk - base[1];
                // Puts chips back on and cubes back off, and shows the HUD again if it is still
                // hidden, which undoes the hiding done in the first scene.
                Config c = Config.get();
                c.chips = true;
                c.cubes = false;
                if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                return shrunk > 0 ? null : "vanilla crumbs never shrank";
            });
    }
}
