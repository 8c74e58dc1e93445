/*
 * Appends the larger self-test scenes to a Script: add picks a scene by name, and each scene
 * method queues server commands, client actions, waits and checks that run later, in order, as the
 * script plays. Most scenes read static counters from Pops, Bursts, Ghosts, ItemFx, Pulses and
 * Compat into small arrays at a start step. Their checks subtract those values so only that
 * scene's activity is judged, and each check returns null to pass or a message describing the
 * mismatch. The arrays are shared with the step lambdas because the steps run after the scene
 * method has returned. Helpers set up the 20-cell scratch row at y 100, place blocks with a
 * simulated right click, and set or remove tuning overrides for the steps between tune and untune.
 */
package io.github.evmefen.snappyblocks.selftest;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.ConfigScreens;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The larger self-test scenes, added to a {@link Script} by name. */
final class ScaleScenes {
    /**
     * Only static members, so no instance is ever made.
     */
    private ScaleScenes() {}

    /**
     * Appends the named scene's steps to s when the scene is built; they run later when the script
     * plays. An unknown name appends nothing, so it is skipped without an error. NAMES lists the
     * same twelve names as these cases.
     */
    static void add(Script s, String name) {
        switch (name) {
            case "actions100" -> actions100(s);
            case "vein64" -> vein64(s);
            case "autoplace" -> autoplace(s);
            case "freeze" -> freeze(s);
            case "dimension" -> dimension(s);
            case "ctm" -> ctm(s);
            case "timber" -> timber(s);
            case "blast" -> blast(s);
            case "sweep" -> sweep(s);
            case "aside" -> aside(s);
            case "replay" -> replay(s);
            case "config" -> config(s);
            default -> {}
        }
    }

    /** The scenes a run can name. */
    static final java.util.List<String> NAMES = java.util.List.of(
            "actions100", "vein64", "autoplace", "freeze", "dimension",
            "ctm", "timber", "blast", "sweep", "aside", "replay", "config");

    /**
     * Uses the main-hand item on the given face of against, as a right click would. The hit point
     * is the block centre moved half a block along face, which lands on that face. For against
     * (0,99,0) and UP the hit is at (0.5,100.0,0.5), so a held block item lands in (0,100,0). That
     * is why callers pass cell.below() with UP.
     */
    static void place(Minecraft mc, BlockPos against, Direction face) {
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(against).relative(face, 0.5), face, against, false));
    }

    /** The bounds of the scratch row at y 100 that the volume scenes build in. */
    static final int GX0 = -2, GX1 = 2, GZ0 = -1, GZ1 = 2;

    /** The first air cell in the scratch row, or null when every cell is filled. */
    static BlockPos freeCell(Minecraft mc) {
        // Scans z in the outer loop and x in the inner one, over the 5 × 4 = 20 cells of GX0..GX1
        // by GZ0..GZ1. Cells therefore fill along x first: (-2,100,-1), (-1,100,-1) … (2,100,-1),
        // then z 0, and so on.
        for (int z = GZ0; z <= GZ1; z++)
            for (int x = GX0; x <= GX1; x++) {
                BlockPos p = new BlockPos(x, 100, z);
                if (mc.level.getBlockState(p).isAir()) return p;
            }
        // Reached only when all twenty cells hold a block; actions100 then skips that placement.
        return null;
    }

    /** The hotbar the volume scenes build from. */
    static final String[] HOTBAR = {
            "stone", "oak_planks", "glass", "bricks", "oak_log", "white_wool", "chest", "torch", "cobblestone"
    };

    /** What the in-room tests share: a cleared area, the player in view of the scratch row, in creative,
     * with {@link #HOTBAR} in the hotbar. */
    static void volumeSetup(net.minecraft.server.MinecraftServer srv) {
        Scenarios.clearArea(srv);
        // Yaw 0 faces +z and pitch 35 looks down, so from z -2.5 the player looks over the scratch
        // row, which starts at z -1.
        Scenarios.cmd(srv, "tp @p 0.5 100 -2.5 0 35");
        Scenarios.cmd(srv, "gamemode creative @p");
        // The inventory is emptied first, so only the nine stacks below are held. Slot i gets
        // HOTBAR[i]: slot 6 is chest, 7 torch and 8 cobblestone, which actions100 and config
        // select by index.
        Scenarios.cmd(srv, "clear @p");
        for (int i = 0; i < HOTBAR.length; i++)
            Scenarios.cmd(srv, "item replace entity @p hotbar." + i + " with minecraft:" + HOTBAR[i] + " 64");
    }

    /** One step that calls {@code each} once a tick for {@code ticks} ticks. */
    static void sample(Script s, int ticks, java.util.function.Consumer<Minecraft> each) {
        // The remaining count is kept in an array so the step lambda, which runs after this method
        // returns, can decrement it.
        int[] left = {ticks};
        s.steps.add(mc -> {
            each.accept(mc);
            // The step reports done once the count reaches zero, so each runs ticks times. With
            // ticks zero or negative it still runs once, because the call comes before the test.
            return --left[0] <= 0;
        });
    }

    /** Overrides tuning values for the steps that follow. */
    static void tune(Script s, Map<String, Double> values) {
        // Runs as a step, so the overrides take effect at that point in the script rather than
        // when the scene is built. putAll replaces any value already set for the same key.
        s.run(mc -> Config.get().tune.putAll(values));
    }

    /** Removes the overrides that {@link #tune} set. */
    static void untune(Script s, Map<String, Double> values) {
        s.run(mc -> {
            // Removes every key in values, so a value a key held before tune was called is not put
            // back.
            for (String k : values.keySet()) Config.get().tune.remove(k);
        });
    }

    /* scale */

    /** One hundred actions of every kind in rotation, {@code gap} ticks apart: places, breaks on the
     * client and on the server, a thrown stack and a pickup. Afterwards the pop and burst counters
     * must balance and nothing may be left active or hidden. */
    private static void actions100(Script s) {
        // Ticks from each action's follow-up check to the next action: gap - 1 is waited after the
        // check, on top of the 2 ticks before it. With gap 4 the default capture length is 100 × 4
        // × 3 + 60 = 1260, which the system property snappy_blocks.selftest.capture can override.
        int gap = 4;
        // base keeps the twelve counters read at the start, so the check measures only this scene.
        // seen[0] counts placements that landed and seen[1] those wouldPop says should pop.
        // seen[2] counts breaks issued, and seen[3] server breaks of blocks other than glass.
        int[] base = new int[12], seen = new int[4];
        // Cells placed so far, in order; the break actions poll the oldest one first.
        var placed = new java.util.ArrayDeque<BlockPos>();
        // The cell the current action placed, or null; the step two ticks later checks only that
        // cell.
        BlockPos[] just = new BlockPos[1];
        s.server(srv -> {
            volumeSetup(srv);
            Scenarios.cmd(srv, "gamerule send_command_feedback false");
        }).waitTicks(20).run(mc -> {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
            // The snapshot is taken after the setup and the 20-tick wait, so pops or bursts caused
            // by the setup are not counted.
            base[0] = Pops.started;     base[1] = Pops.handedOff;
            base[2] = Pops.watchdogs;
            base[3] = Pops.entityPops;
            base[4] = Bursts.started;   base[5] = Bursts.claimed;
            base[6] = Bursts.revealed;  base[7] = Bursts.watchdogs;
            base[8] = Ghosts.pickups;   base[9] = ItemFx.thrown;
            base[10] = Pops.overCap;    base[11] = Bursts.overBudget;
            SelfTest.costReset();
            SelfTest.startCapture("actions100",
                    Integer.getInteger("snappy_blocks.selftest.capture", (100 * gap * 3) + 60));
        });
        // k = i % 10 picks the action. In every ten, k 0, 1, 2, 5 and 8 place, 3 breaks on the
        // client, 4 and 9 break on the server, 6 throws and 7 summons a pickup. Over 100 actions
        // that is 50 placements, 10 client breaks, 20 server breaks, 10 throws and 10 pickups.
        for (int i = 0; i < 100; i++) {
            // Copied into finals so each step lambda keeps its own action kind and index.
            final int k = i % 10, n = i;
            s.run(mc -> {
                // Cleared at the start of every action, so an action that does not place leaves
                // the follow-up step nothing to check.
                just[0] = null;
                switch (k) {
                    // Placement into the first free cell.
                    case 0, 1, 2, 5, 8 -> {
                        final BlockPos cell = freeCell(mc);
                        // With no free cell the action does nothing, and seen[0] is not raised.
                        if (cell == null) return;
                        // k 5 uses slot 6 (chest) and k 8 slot 7 (torch); the rest rotate over
                        // slots 0–5 by (n / 10 × 3 + k) % 6. For n 0 that is slot 0 (stone), for n
                        // 21 it is (2 × 3 + 1) % 6 = 1 (oak_planks), and for n 12 it is (3 + 2) %
                        // 6 = 5 (white_wool).
                        int slot = k == 5 ? 6 : k == 8 ? 7 : (n / 10 * 3 + k) % 6;
                        TestCompat.selectSlot(mc.player, slot);
                        place(mc, cell.below(), Direction.UP);
                        // Queued even if the placement did not take; the break actions skip a
                        // queued cell that is air.
                        placed.add(cell);
                        just[0] = cell;
                    }
                    // Break on the client.
                    case 3 -> {
                        BlockPos p = placed.poll();
                        // If nothing has been placed yet, or the cell is already air, no break is
                        // issued and seen[2] is not raised. Bursts are therefore compared only
                        // with breaks that were sent.
                        if (p == null || mc.level.getBlockState(p).isAir()) return;
                        // The player is in creative from volumeSetup, so starting to destroy
                        // breaks the block at once.
                        mc.gameMode.startDestroyBlock(p, Direction.UP);
                        seen[2]++;
                    }
                    // Break on the server.
                    case 4, 9 -> {
                        BlockPos p = placed.poll();
                        if (p == null || mc.level.getBlockState(p).isAir()) return;
                        // The destroy mode of setblock breaks the block as mining would and drops
                        // its item, so this break comes from the server instead of the client.
                        Scenarios.say(mc, "setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " air destroy");
                        seen[2]++;
                        // Glass has no drop to claim.
                        if (!mc.level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.GLASS)) seen[3]++;
                    }
                    // A thrown stack.
                    case 6 -> {
                        // Slot 8 holds the cobblestone stack from volumeSetup.
                        TestCompat.selectSlot(mc.player, 8);
                        TestCompat.drop(mc);
                    }
                    // A pickup.
                    default -> Scenarios.say(mc, "summon item 0.5 100 -1.2 {Item:{id:\"minecraft:apple\",count:1},PickupDelay:5}");
                }
            }).waitTicks(2).run(mc -> {
                // Runs two ticks after the action and returns at once when the action placed
                // nothing.
                if (just[0] == null) return;
                BlockPos cell = just[0];
                BlockState st = mc.level.getBlockState(cell);
                // The placement did not land, so it counts toward neither seen[0] nor seen[1].
                if (st.isAir()) return;
                seen[0]++;
                // A cell that should pop but is not popping is only logged here; the check fails
                // on the totals instead.
                if (Pops.wouldPop(cell, st)) {
                    seen[1]++;
                    if (!Pops.popping(cell))
                        SnappyBlocks.LOG.warn("[selftest] actions100 #{}: {} at {} placed but not popping",
                                n, st, cell);
                }
            }).waitTicks(gap - 1);
        }
        // Forty ticks let the last animations end before the capture stops and chat is shown
        // again.
        s.waitTicks(40).run(mc -> {
            SelfTest.stopCapture();
            mc.options.chatVisibility().set(ChatVisiblity.FULL);
        }).check("actions100", mc -> {
            int started = Pops.started - base[0];
            int handed = Pops.handedOff - base[1];
            int dogs = Pops.watchdogs - base[2];
            int entity = Pops.entityPops - base[3];
            int bursts = Bursts.started - base[4];
            int claimed = Bursts.claimed - base[5];
            int revealed = Bursts.revealed - base[6];
            int bdogs = Bursts.watchdogs - base[7];
            String cost = SelfTest.cost();
            SnappyBlocks.LOG.info("[selftest] actions100: {} placed, {} should pop, {} popped ({} renderer), "
                            + "{} handed off, {} watchdog; {} breaks ({} server), {} bursts, {} claimed, "
                            + "{} revealed, {} watchdog; {} pickups, {} throws; {}",
                    seen[0], seen[1], started, entity, handed, dogs, seen[2], seen[3],
                    bursts, claimed, revealed, bdogs, Ghosts.pickups - base[8],
                    ItemFx.thrown - base[9], cost);
            // At least 40 of the 50 placements must land; fewer means the setup failed, not the
            // animations.
            if (seen[0] < 40) return "only " + seen[0] + " of 50 placements landed";
            // Every placement that wouldPop predicted must have started exactly one pop.
            if (started != seen[1]) return "popped " + started + " of " + seen[1];
            // Each pop not counted in entityPops must hand off. With 30 started and 4 counted in
            // entityPops, handed must be exactly 26. Any watchdog fails.
            if (handed != started - entity || dogs > 0)
                return "handed off " + handed + " of " + (started - entity) + ", " + dogs + " watchdog";
            // One burst for each break actually sent, whether on the client or the server.
            if (bursts != seen[2]) return bursts + " bursts for " + seen[2] + " breaks";
            // Claims may exceed the server breaks with a drop but never fall short of them, and
            // every claimed drop must have been revealed.
            if (claimed < seen[3] || revealed != claimed || bdogs > 0)
                return claimed + " claimed for " + seen[3] + " server breaks with a drop, "
                        + revealed + " revealed, " + bdogs + " watchdog";
            // Compared with the snapshot, so only a cap or budget exceeded during this scene
            // fails.
            if (Pops.overCap > base[10] || Bursts.overBudget > base[11])
                return "over the cap or budget";
            // Nothing may still be running or hidden after the 40-tick tail.
            if (Pops.active() > 0 || !Hidden.isEmpty() || Bursts.hiddenDrops() > 0)
                return "left over: " + Pops.active() + " pops, " + Bursts.hiddenDrops() + " hidden drops";
            // Mean cost per captured frame; Math.max keeps the division defined when no frame was
            // captured.
            return SelfTest.costSum / Math.max(1, SelfTest.costFrames) > 0.25 ? cost + " (mean > 0.25)" : null;
        }).server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
    }

    /** Sixty-four ores at once: first removed by a single fill, then mined by hand, where Veinminer,
     * if loaded, breaks the rest of the cube. */
    private static void vein64(Script s) {
        // Counter snapshots: bursts started, lite, over budget and claimed. base[0] is reused for
        // the hand-mined half.
        int[] base = new int[4];
        // Corners (2,100,2) and (5,103,5) give 4 × 4 × 4 = 64 ores.
        String cube = "2 100 2 5 103 5";
        s.server(srv -> {
            Scenarios.clearArea(srv);
            Scenarios.cmd(srv, "fill -6 100 -2 6 106 8 minecraft:air");
            // Yaw -30 turns the player toward +x as well as +z, toward the cube.
            Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 -30 20");
            Scenarios.cmd(srv, "gamemode creative @p");
            Scenarios.cmd(srv, "fill " + cube + " minecraft:coal_ore");
        }).waitTicks(20).run(mc -> {
            base[0] = Bursts.started;
            base[1] = Bursts.lite;
            base[2] = Bursts.overBudget;
            base[3] = Bursts.claimed;
            SelfTest.costReset();
            SelfTest.startCapture("vein64", 120);
        }).server(srv -> Scenarios.cmd(srv, "fill " + cube + " minecraft:air destroy")).waitTicks(40)
        .check("vein64_destroy", mc -> {
            // The capture stops before the counts are read; the destroying fill ran on the server
            // forty ticks earlier.
            SelfTest.stopCapture();
            int started = Bursts.started - base[0];
            int lite = Bursts.lite - base[1];
            int over = Bursts.overBudget - base[2];
            int claimed = Bursts.claimed - base[3];
            String cost = SelfTest.cost();
            SnappyBlocks.LOG.info("[selftest] vein64 destroy: {} bursts ({} lite), {} over budget, "
                    + "{} claimed; {}", started, lite, over, claimed, cost);
            // All 64 ores go in one fill. Exactly 40 must burst, 32 of those lite, and 24 must
            // count as over budget; 40 + 24 = 64, the whole cube.
            if (started != 40 || lite != 32 || over != 24)
                return started + " bursts (" + lite + " lite), " + over
                        + " over budget; want 40 (32 lite), 24";
            // costMax is the worst frame; any frame over 2 ms fails.
            if (SelfTest.costMax > 2.0) return cost + " (worst > 2 ms)";
            return Bursts.hiddenDrops() <= 0 && Hidden.isEmpty() ? null
                    : Bursts.hiddenDrops() + " drops still hidden";
        }).server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
        // The same cube mined by hand.
        boolean vein = SnappyBlocks.platform().isModLoaded("vanilla_veinminer");
        BlockPos first = new BlockPos(2, 100, 2);
        s.server(srv -> {
            Scenarios.cmd(srv, "fill " + cube + " minecraft:coal_ore");
            // Survival with an emptied inventory and a single pickaxe, so the ore is mined over
            // time instead of broken instantly.
            Scenarios.cmd(srv, "gamemode survival @p");
            Scenarios.cmd(srv, "tp @p 0.5 100 0.5 -30 20");
            Scenarios.cmd(srv, "clear @p");
            // Enchanted Veinminer needs its own enchantment on the tool.
            String vm = SnappyBlocks.platform().isModLoaded("enchanted_veinminer")
                    ? ",\"enchanted_veinminer:veinminer\":1" : "";
            // The extra enchantment entry is added only when enchanted_veinminer is loaded;
            // otherwise the pickaxe has Efficiency V alone.
            Scenarios.cmd(srv, "item replace entity @p hotbar.0 with "
                    + "minecraft:netherite_pickaxe[enchantments={efficiency:5" + vm + "}]");
            Scenarios.cmd(srv, "scoreboard players set #require_sneak veinminer.config 0");
        }).waitTicks(20).run(mc -> {
            TestCompat.selectSlot(mc.player, 0);
            base[0] = Bursts.started;
            SelfTest.costReset();
            SelfTest.startCapture("vein64_chain", 150);
        });
        // Only this corner ore is mined directly; any other ore that goes must be broken by a
        // chain.
        Scenarios.mine(s, first, 100);
        // Without vanilla_veinminer this finishes at once. With it, the step waits up to 300 for
        // at most one ore to remain.
        s.until("chain to finish", 300, mc -> {
            if (!vein) return true;
            int left = 0;
            for (var p : BlockPos.betweenClosed(2, 100, 2, 5, 103, 5))
                if (!mc.level.getBlockState(p).isAir()) left++;
            return left <= 1;
        }).waitTicks(60).check("vein64_chain", mc -> {
            SelfTest.stopCapture();
            int left = 0;
            for (var p : BlockPos.betweenClosed(2, 100, 2, 5, 103, 5))
                if (!mc.level.getBlockState(p).isAir()) left++;
            int started = Bursts.started - base[0];
            String cost = SelfTest.cost();
            SnappyBlocks.LOG.info("[selftest] vein64 chain (Veinminer {}): {} of 64 left, {} bursts; {}",
                    vein ? "installed" : "absent", left, started, cost);
            // With the chain, at most one ore may remain; without it, exactly 63 must, the cube
            // less the mined one.
            if (vein && left > 1) return left + " ores left: Veinminer didn't chain";
            if (!vein && left != 63) return left + " ores left without Veinminer (want 63)";
            // Exactly one burst either way: ores broken by a chain must not burst.
            if (started != 1) return started + " bursts (only the mined block should burst)";
            if (SelfTest.costMax > 2.0) return cost + " (worst > 2 ms)";
            return Pops.active() <= 0 && Hidden.isEmpty() && Bursts.hiddenDrops() <= 0 ? null
                    : "something left hidden";
        }).server(srv -> {
            Scenarios.cmd(srv, "fill " + cube + " minecraft:air");
            Scenarios.cmd(srv, "kill @e[type=item]");
        });
    }

    /** Ten rounds of twenty placements, one every two ticks, the row cleared between rounds; then the
     * same through Build Buddy when it is loaded. */
    private static void autoplace(Script s) {
        // base holds five Pops counters. seen[0] counts placements that landed and seen[1] those
        // wouldPop says should pop.
        int[] base = new int[5], seen = new int[2];
        s.server(srv -> {
            volumeSetup(srv);
            Scenarios.cmd(srv, "gamerule send_command_feedback false");
        }).waitTicks(20).run(mc -> {
            base[0] = Pops.started;     base[1] = Pops.handedOff;
            base[2] = Pops.watchdogs;   base[3] = Pops.overCap;
            base[4] = Pops.entityPops;
            SelfTest.costReset();
            SelfTest.startCapture("autoplace", 120);
        });
        String[] blocks = {"stone", "oak_planks", "bricks", "oak_log"};
        // Ten rounds of twenty give the 200 placements the check expects.
        for (int round = 0; round < 10; round++) {
            final int r = round;
            for (int i = 0; i < 20; i++) {
                final int n = i;
                // Index n maps to x = GX0 + n % 5 and z = GZ0 + n / 5, so n 7 is (0,100,0) and n
                // 19 is (2,100,2). The twenty indices cover the row once.
                final BlockPos cell = new BlockPos(GX0 + (n % 5), 100, GZ0 + (n / 5));
                s.run(mc -> {
                    // Even n use slot 0 (stone) in even rounds and slot 1 (oak_planks) in odd
                    // ones; odd n use slot 3 (bricks) or slot 4 (oak_log) the same way.
                    TestCompat.selectSlot(mc.player, n % 2 == 0 ? r % 2 == 0 ? 0 : 1 : r % 2 == 0 ? 3 : 4);
                    place(mc, cell.below(), Direction.UP);
                }).waitTicks(2).run(mc -> {
                    // Read two ticks after placing; a cell that is still air did not take the
                    // placement and is not counted.
                    BlockState st = mc.level.getBlockState(cell);
                    if (st.isAir()) return;
                    seen[0]++;
                    if (Pops.wouldPop(cell, st)) seen[1]++;
                });
            }
            // After each round the row is emptied with a fill, then three ticks pass so the next
            // round places into air.
            s.waitTicks(15)
                    .server(srv -> Scenarios.cmd(srv, "fill " + GX0 + " 100 " + GZ0 + " "
                            + GX1 + " 100 " + GZ1 + " minecraft:air")).waitTicks(3);
        }
        s.waitTicks(10).check("autoplace200", mc -> {
            SelfTest.stopCapture();
            int started = Pops.started - base[0];
            int handed = Pops.handedOff - base[1];
            int dogs = Pops.watchdogs - base[2];
            int over = Pops.overCap - base[3];
            String cost = SelfTest.cost();
            SnappyBlocks.LOG.info("[selftest] autoplace: {} placed at 20/s, {} should pop, "
                            + "{} popped, {} handed off, {} watchdog, {} over cap; {} (Build Buddy {})",
                    seen[0], seen[1], started, handed, dogs, over, cost,
                    SnappyBlocks.platform().isModLoaded("buildbuddy") ? "installed" : "absent");
            // Up to five of the 200 placements may fail.
            if (seen[0] < 195) return "only " + seen[0] + " of 200 placed";
            // Every predicted pop must start and every pop outside entityPops must hand off, with
            // no watchdog and no cap overrun.
            if (started != seen[1] || handed != started - (Pops.entityPops - base[4]) || dogs > 0 || over > 0)
                return started + " popped of " + seen[1] + ", " + handed + " handed off, " + dogs + " watchdog, "
                        + over + " over cap";
            // Fails on a mean above 0.25 or a worst frame above 2 ms.
            if (SelfTest.costSum / Math.max(1, SelfTest.costFrames) > 0.25 || SelfTest.costMax > 2.0)
                return cost;
            return Pops.active() <= 0 && Hidden.isEmpty() ? null : "pops left";
        });
        // Runs only when buildbuddy is loaded, since buildBuddy reaches that mod by reflection.
        if (SnappyBlocks.platform().isModLoaded("buildbuddy")) buildBuddy(s);
    }

    /** Runs a Build Buddy command through its dev command entry point, looked up by reflection. */
    static void bb(String line) {
        // Invokes a static run(String) with null as the receiver. A missing class or method, or an
        // exception thrown inside run, arrives as a ReflectiveOperationException and becomes an
        // IllegalStateException that names the command.
        try {
            Class.forName("io.github.evmefen.buildbuddy.command.DevCommands")
                    .getMethod("run", String.class).invoke(null, line);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Build Buddy command " + line, e);
        }
    }

    /** Sets Build Buddy's automatic placement rate, looked up by reflection. */
    static void bbRate(int perSecond) {
        // get() is called statically and returns the settings object, whose public int field
        // autoRate is then set.
        try {
            Class<?> settings = Class.forName("io.github.evmefen.buildbuddy.ui.Settings");
            Object data = settings.getMethod("get").invoke(null);
            data.getClass().getField("autoRate").setInt(data, perSecond);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Build Buddy rate", e);
        }
    }

    /** Build Buddy's sample blueprint built in auto sweep mode at twenty a second, watched until the
     * pop count stays still, then checked for balanced handoffs and cost. */
    private static void buildBuddy(Script s) {
        // quiet[0] is the last Pops.started value seen, and quiet[1] counts the calls since it
        // changed.
        int[] base = new int[5], quiet = new int[2];
        s.server(srv -> {
            Scenarios.clearArea(srv);
            Scenarios.cmd(srv, "fill -12 100 -2 12 110 12 minecraft:air");
            Scenarios.cmd(srv, "tp @p 0.5 100 0.5 0 20");
            Scenarios.cmd(srv, "gamemode creative @p");
            Scenarios.cmd(srv, "clear @p");
        }).waitTicks(20).run(mc -> {
            // The rate is set before the sample and placement commands, so the sweep started later
            // runs at 20 a second.
            bbRate(20);
            bb("/buildbuddy sample");
        }).waitTicks(20).run(mc -> bb("/buildbuddy place -5 100 3")).waitTicks(20)
        .run(mc -> {
            base[0] = Pops.started;     base[1] = Pops.handedOff;
            base[2] = Pops.watchdogs;   base[3] = Pops.overCap;
            base[4] = Pops.entityPops;
            SelfTest.costReset();
            SelfTest.startCapture("autoplace_bb", 240);
            // The sweep starts only after the snapshot, so every pop it makes is counted.
            bb("/buildbuddy auto sweep");
        }).until("Build Buddy to finish", 2400, mc -> {
            // Done once no new pop has started for sixty ticks.
            if (Pops.started != quiet[0]) { quiet[0] = Pops.started; quiet[1] = 0; }
            // quiet[0] starts at 0, so the first call normally just records the count. After that,
            // 61 calls in a row without a new pop end the wait, within the 2400 limit.
            return ++quiet[1] > 60;
        }).run(mc -> bb("/buildbuddy auto off")).waitTicks(10)
        .check("autoplace_buildbuddy", mc -> {
            SelfTest.stopCapture();
            int started = Pops.started - base[0];
            int handed = Pops.handedOff - base[1];
            int dogs = Pops.watchdogs - base[2];
            int over = Pops.overCap - base[3];
            int entity = Pops.entityPops - base[4];
            String cost = SelfTest.cost();
            SnappyBlocks.LOG.info("[selftest] Build Buddy auto sweep: {} pops ({} renderer), {} handed off, "
                    + "{} watchdog, {} over cap; {}", started, entity, handed, dogs, over, cost);
            // Fewer than 20 pops means the blueprint was not built.
            if (started < 20)
                return "only " + started + " pops: Build Buddy didn't build";
            // The same balance as autoplace: handed must equal started minus entityPops, with no
            // watchdog and no overrun.
            if (handed != started - entity || dogs > 0 || over > 0)
                return handed + " handed off of " + (started - entity) + ", "
                        + dogs + " watchdog, " + over + " over cap";
            if (SelfTest.costSum / Math.max(1, SelfTest.costFrames) > 0.25 || SelfTest.costMax > 2.0)
                return cost;
            return Pops.active() <= 0 && Hidden.isEmpty() ? null : "pops left";
        }).server(srv -> {
            Scenarios.cmd(srv, "fill -12 100 -2 12 110 12 minecraft:air");
            // Removes every entity except players.
            Scenarios.cmd(srv, "kill @e[type=!player]");
        });
    }

    /* lifecycle */

    /** Puts several things in flight at once: pops from three placements, a burst from a broken block
     * and a pickup. */
    private static void hideAll(Script s) {
        s.server(srv -> {
            volumeSetup(srv);
            // Survival after the creative mode set by volumeSetup, with only 16 stone in slot 0.
            Scenarios.cmd(srv, "gamemode survival @p");
            Scenarios.cmd(srv, "clear @p");
            Scenarios.cmd(srv, "item replace entity @p hotbar.0 with minecraft:stone 16");
            // Dirt to break, so a burst and its drop are in flight.
            Scenarios.cmd(srv, "setblock 2 100 3 minecraft:dirt");
        }).waitTicks(20).run(mc -> {
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            TestCompat.selectSlot(mc.player, 0);
            // Three stones at (-1,100,0), (0,100,0) and (1,100,0), each placed on the top face of
            // the block beneath.
            for (int x = -1; x <= 1; x++)
                place(mc, new BlockPos(x, 99, 0), Direction.UP);
        }).server(srv -> {
            // Breaking the dirt with destroy drops an item. The apple, with PickupDelay 0 at the
            // player's position, can be picked up at once.
            Scenarios.cmd(srv, "setblock 2 100 3 minecraft:air destroy");
            Scenarios.cmd(srv, "summon item 0.5 100 -2.5 {Item:{id:\"minecraft:apple\",count:1},"
                    + "PickupDelay:0}");
        }).waitTicks(2).run(mc -> {
            // Only logged, so a later failure can be compared with what was in flight.
            SnappyBlocks.LOG.info("[selftest] before the stop: hidden blocks {}, hidden drops {}, hidden slots {}",
                    !Hidden.isEmpty(), Bursts.hiddenDrops(), Ghosts.hiddenNow());
        });
    }

    /** Slowed-down timings, so the animations are still running when a scene stops them. */
    static final Map<String, Double> LONG =
            Map.<String, Double>of("pop.ticks", 40.0, "pickup.ticks", 40.0, "burst.hold", 20.0);

    /** Stops the game while everything is in flight, first with tick freeze and then with the pause
     * screen, and checks that the stop released all of it. */
    private static void freeze(Script s) {
        // Stop counters read before each half: pops released, drops revealed and hotbar slots
        // revealed.
        int[] base = new int[3];
        // Shared by both halves, so each stop is measured from its own snapshot.
        Runnable snap = () -> {
            base[0] = Pops.stopReleases;
            base[1] = Bursts.stopReveals;
            base[2] = Ghosts.slotStopReveals;
        };
        // Set before hideAll, so the 40-tick pops and pickups and the 20-tick burst hold are still
        // running when the stop is checked three ticks after it takes effect.
        tune(s, LONG);
        s.run(mc -> snap.run());
        hideAll(s);
        // Freezes server ticks and waits up to 40 for the client clock to report frozen, then
        // three more ticks before checking that the stop released everything.
        s.server(srv -> Scenarios.cmd(srv, "tick freeze"))
                .until("clock to freeze", 40, mc -> Clock.frozen())
                .waitTicks(3)
                .check("freeze_nothing_hidden", mc -> stopped("frozen", base))
                .server(srv -> Scenarios.cmd(srv, "tick unfreeze"))
                .waitTicks(60)
                .check("freeze_after", mc -> Pops.active() == 0 && Ghosts.active() == 0 ? null
                        : Pops.active() + " pops, " + Ghosts.active() + " ghosts left after the unfreeze");

        // A fresh snapshot, so the pause half is not credited with releases from the freeze half.
        s.run(mc -> snap.run());
        hideAll(s);
        // Opens the pause screen, and the game must report paused within 40. Closing the screen
        // afterwards resumes it.
        s.run(mc -> mc.pauseGame(false))
                .until("game to pause", 40, Minecraft::isPaused)
                .waitTicks(3)
                .check("pause_nothing_hidden", mc -> stopped("paused", base))
                .run(mc -> mc.gui.setScreen(null))
                .waitTicks(60)
                .check("pause_after", mc -> Pops.active() == 0 && Ghosts.active() == 0 ? null
                        : Pops.active() + " pops, " + Ghosts.active() + " ghosts left after the pause");

        // The long timings are removed only after both halves.
        untune(s, LONG);
        s.server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
    }

    /**
     * Returns null only when nothing is still hidden and the stop released at least one pop, one
     * drop and one slot since base was taken; how labels the message.
     */
    private static String stopped(String how, int[] base) {
        int pops = Pops.stopReleases - base[0];
        int drops = Bursts.stopReveals - base[1];
        String left = left();
        int slots = Ghosts.slotStopReveals - base[2];
        SnappyBlocks.LOG.info("[selftest] {}: released by the stop: {} pops, {} drops, {} slots",
                how, pops, drops, slots);
        // Something still hidden fails before the release counts are judged.
        if (left != null) return how + ": " + left;
        return pops > 0 && drops > 0 && slots > 0 ? null
                : how + ": released by the stop: " + pops + " pops, " + drops + " drops, "
                        + slots + " slots (each should be > 0)";
    }

    /** What is still hidden: blocks, drops or hotbar slots; null when nothing is. */
    private static String left() {
        var mc = Minecraft.getInstance();
        for (int i = 0; i < 9; i++) Ghosts.hiddenSlot(mc.player.getInventory().getItem(i));
        // Checked in this order, and only the first thing still hidden is reported.
        if (!Hidden.isEmpty()) return "blocks still hidden";
        if (Bursts.hiddenDrops() > 0) return Bursts.hiddenDrops() + " drops still hidden";
        if (Ghosts.hiddenNow() > 0) return Ghosts.hiddenNow() + " hotbar slots still hidden";
        return null;
    }

    /** Changes dimension while everything is in flight, checks that nothing runs or stays hidden
     * afterwards, and comes back. */
    private static void dimension(Script s) {
        // Holds how many pops, bursts and ghosts were running just before the change.
        int[] pre = new int[1];
        tune(s, LONG);
        hideAll(s);
        // Read after hideAll, so the check can tell a real clear from a setup that started
        // nothing.
        s.run(mc -> pre[0] = Pops.active() + Bursts.active() + Ghosts.active());
        // Creative, then moved to the nether. The wait below needs the client level to be the
        // nether with no screen open, and allows up to 600.
        s.server(srv -> {
                    Scenarios.cmd(srv, "gamemode creative @p");
                    Scenarios.cmd(srv, "execute in minecraft:the_nether run tp @p 0.5 100 0.5");
                })
                .until("the nether", 600, mc -> mc.level != null
                        && mc.level.dimension() == Level.NETHER
                        && mc.gui.screen() == null)
                .check("dimension_clears", mc -> {
                    // Nothing in flight before the change would let the check pass without testing
                    // anything, so it fails instead.
                    if (pre[0] == 0) return "setup: nothing was running before the change";
                    // Pulses are included here as well; any live animation fails.
                    int live = Pops.active() + Bursts.active() + Pulses.active() + Ghosts.active();
                    if (live > 0)
                        return Pops.active() + " pops, " + Bursts.active() + " bursts, "
                                + Pulses.active() + " pulses, " + Ghosts.active() + " ghosts after the change";
                    return Hidden.isEmpty() && Bursts.hiddenDrops() <= 0 && Ghosts.hiddenNow() <= 0
                            ? null : "something still hidden";
                })
                .server(srv -> Scenarios.cmd(srv,
                        "execute in minecraft:overworld run tp @p 0.5 100 -2.5 0 30"))
                .until("the overworld", 600, mc -> mc.level != null
                        && mc.level.dimension() == Level.OVERWORLD
                        && mc.gui.screen() == null
                        && mc.level.hasChunkAt(new BlockPos(0, 100, 0)))
                .waitTicks(40);
        // Timings are restored after the return to the overworld and the 40-tick settle.
        untune(s, LONG);
        s.server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
    }

    /* engine */

    /** Three blocks set as if from the server; the first gets its place sound in the same frame, the
     * middle one a frame late and the last never, and exactly the first must pop. */
    private static void replay(Script s) {
        // Three cells on z 1, two blocks apart, inside the scratch row.
        BlockPos a = new BlockPos(-2, 100, 1), b = new BlockPos(0, 100, 1), c = new BlockPos(2, 100, 1);
        BlockState stone = Blocks.STONE.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        // frame[0] stores SelfTest.frames when the blocks are set, so the wait below ends on the
        // next counted frame.
        int[] base = new int[3], frame = new int[1];
        s.server(ScaleScenes::volumeSetup)
                .waitTicks(20)
                .run(mc -> {
                    base[0] = Pops.started;     base[1] = Pops.remote;
                    base[2] = Pops.lateSounds;
                    // Sets the block on the client as if the server had sent it; a's place sound
                    // follows in the same step, so in the same frame.
                    mc.level.setServerVerifiedBlockState(a, stone, 19);
                    placeSound(mc, a, stone);
                    // b and c are set with the same flags but get no sound in this frame.
                    mc.level.setServerVerifiedBlockState(b, stone, 19);
                    mc.level.setServerVerifiedBlockState(c, stone, 19);
                    frame[0] = SelfTest.frames;
                })
                .until("a frame", 40, mc -> SelfTest.frames > frame[0])
                .run(mc -> placeSound(mc, b, stone))
                .waitTicks(30)
                .check("replay_late_sound", mc -> {
                    int started = Pops.started - base[0], remote = Pops.remote - base[1];
                    int late = Pops.lateSounds - base[2];
                    SnappyBlocks.LOG.info("[selftest] replay: {} popped ({} remote, {} on a late sound)",
                            started, remote, late);
                    // Exactly one pop, one remote pop and one late sound: the sound played for b a
                    // frame after it was set.
                    if (started != 1 || remote != 1 || late != 1)
                        return started + " popped, " + remote + " remote, "
                                + late + " late (want 1, 1, 1)";
                    // Thirty ticks must be enough for the single pop to end with nothing left
                    // hidden.
                    return Pops.active() == 0 && Hidden.isEmpty() ? null : "still popping or hidden after 30 ticks";
                })
                .run(mc -> {
                    // All three cells are set back to air the same way they were filled.
                    for (BlockPos p : java.util.List.of(a, b, c))
                        mc.level.setServerVerifiedBlockState(p, air, 19);
                });
    }

    /** Plays the place sound of a state at the centre of a block. */
    private static void placeSound(Minecraft mc, BlockPos pos, BlockState state) {
        // Played at the block centre on the BLOCKS source at volume 1, pitch 0.8 and seed 0;
        // Holder.direct wraps the state's place sound.
        mc.level.playSeededSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                net.minecraft.core.Holder.direct(state.getSoundType().getPlaceSound()),
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.8f, 0L);
    }

    /* compatibility */

    /** Connected textures: five blocks placed against a wall must pop and hand off without a copy
     * standing in longer than a pop, then break with a burst each and nothing hidden meanwhile. */
    private static void ctm(Script s) {
        // hiddenTicks counts the sampled ticks on which any block was hidden during the bursts.
        int[] base = new int[4], hiddenTicks = new int[1];
        s.server(srv -> {
                    volumeSetup(srv);
                    // A stone wall to place against, at z 2, x -2..2 and y 100..102: 15 blocks.
                    Scenarios.cmd(srv, "fill " + GX0 + " 100 2 " + GX1 + " 102 2 minecraft:stone");
                    Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 0 10");
                })
                .waitTicks(20)
                .run(mc -> {
                    TestCompat.selectSlot(mc.player, 0);
                    // The HUD is hidden for this scene and shown again in ctm_burst.
                    if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    base[0] = Pops.started;
                    base[1] = Pops.handedOff;
                    base[2] = Pops.watchdogs;
                    // Reset so maxLife holds only the longest copy lifetime in this scene.
                    Pops.maxLife = 0;
                    SelfTest.startCapture("ctm", 150);
                });
        // Each placement hits the north face of the wall block at (x,101,2), so the new block
        // lands at (x,101,1). The five placements are seven ticks apart.
        for (int x = GX0; x <= GX1; x++) {
            final BlockPos against = new BlockPos(x, 101, 2);
            s.run(mc -> place(mc, against, Direction.NORTH)).waitTicks(7);
        }
        s.waitTicks(15).check("ctm_pop", mc -> {
            int started = Pops.started - base[0], handed = Pops.handedOff - base[1];
            int dogs = Pops.watchdogs - base[2];
            // A copy may outlast the pop time by 1.5 ticks; if popTicks() were 4, the limit would
            // be 5.5.
            double limit = Pops.popTicks() + 1.5;
            SnappyBlocks.LOG.info("[selftest] ctm: {} popped, {} handed off, longest copy {} ticks (Continuity {})",
                    started, handed, String.format("%.2f", Pops.maxLife),
                    SnappyBlocks.platform().isModLoaded("continuity") ? "installed" : "absent");
            // All five blocks must pop and all five must hand off, none through a watchdog.
            if (started != 5 || handed != 5 || dogs > 0)
                return started + " popped, " + handed + " handed off, " + dogs + " watchdog";
            return Pops.maxLife <= limit ? null
                    : String.format("a copy stood in for %.2f ticks (> %.1f)", Pops.maxLife, limit);
        })
                .run(mc -> base[3] = Bursts.started);
        for (int x = GX0; x <= GX1; x++) {
            final int bx = x;
            // Breaks the placed block at (bx,101,1) on the server; the sample after it watches six
            // ticks of its burst.
            s.server(srv -> Scenarios.cmd(srv, "setblock " + bx + " 101 1 minecraft:air destroy"));
            // Counts the ticks on which any block is hidden while the burst runs.
            sample(s, 6, mc -> { if (!Hidden.isEmpty()) hiddenTicks[0]++; });
        }
        // Five bursts, one per broken block, and no sampled tick with a hidden block.
        s.waitTicks(20).check("ctm_burst", mc -> {
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            int bursts = Bursts.started - base[3];
            if (bursts != 5) return bursts + " bursts of 5";
            return hiddenTicks[0] == 0 ? null
                    : "a block was hidden for " + hiddenTicks[0] + " ticks while bursting";
        }).server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
    }

    /** A small tree chopped at its base. Only the chopped log may burst; with Timber loaded the rest of
     * the trunk falls without a burst or pop of its own. */
    private static void timber(Script s) {
        // Read when the scene is built.
        boolean timber = SnappyBlocks.platform().isModLoaded("vanilla_timber");
        // The bottom log; the trunk runs from y 100 to 104.
        BlockPos base = new BlockPos(0, 100, 3);
        int[] b = new int[2];
        s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "fill -4 100 -2 4 108 8 minecraft:air");
                    // Grass under the trunk, turned back to stone at the end.
                    Scenarios.cmd(srv, "setblock 0 99 3 minecraft:grass_block");
                    // Leaves around the top of the trunk, placed with persistent=false.
                    Scenarios.cmd(srv, "fill -2 103 1 2 104 5 minecraft:oak_leaves[persistent=false,distance=1]");
                    Scenarios.cmd(srv, "fill -1 105 2 1 105 4 minecraft:oak_leaves[persistent=false,distance=1]");
                    Scenarios.cmd(srv, "fill 0 100 3 0 104 3 minecraft:oak_log");
                    Scenarios.cmd(srv, "tp @p 0.5 100 0.5 0 20");
                    Scenarios.cmd(srv, "gamemode survival @p");
                    Scenarios.cmd(srv, "clear @p");
                    // Enchanted Timber needs its own enchantment on the axe.
                    Scenarios.cmd(srv, "item replace entity @p hotbar.0 with minecraft:diamond_axe"
                            + (SnappyBlocks.platform().isModLoaded("enchanted_timber")
                                    ? "[enchantments={\"enchanted_timber:timber\":1}]" : ""));
                })
                .waitTicks(20)
                .run(mc -> {
                    TestCompat.selectSlot(mc.player, 0);
                    b[0] = Bursts.started;
                    b[1] = Pops.started;
                    SelfTest.startCapture("timber", 200);
                });
        // Only the base log is mined by the player.
        Scenarios.mine(s, base, 200);
        // Without vanilla_timber this finishes at once. With it, the step waits up to 400 until no
        // oak log remains at y 101 to 104.
        s.until("the tree to fall", 400, mc -> {
            if (!timber) return true;
            for (int y = 1; y <= 4; y++)
                if (mc.level.getBlockState(base.above(y)).is(Blocks.OAK_LOG)) return false;
            return true;
        }).waitTicks(100).check("timber_no_burst", mc -> {
            SelfTest.stopCapture();
            int bursts = Bursts.started - b[0], pops = Pops.started - b[1];
            int logs = 0;
            // Counts the four logs above the base.
            for (int y = 1; y <= 4; y++)
                if (mc.level.getBlockState(base.above(y)).is(Blocks.OAK_LOG)) logs++;
            SnappyBlocks.LOG.info("[selftest] timber (Timber {}, Seamless Displays {}): {} bursts, "
                            + "{} pops, {} logs left",
                    timber ? "installed" : "absent",
                    SnappyBlocks.platform().isModLoaded("seamless_displays") ? "installed" : "absent",
                    bursts, pops, logs);
            // With the mod, every upper log must be gone; without it, all four must still stand.
            if (timber && logs > 0) return logs + " logs left: Timber didn't fell the tree";
            if (!timber && logs != 4) return logs + " logs left without Timber";
            // Exactly one burst, for the chopped base, and no pop: falling logs must start
            // neither.
            if (bursts != 1 || pops != 0)
                return bursts + " bursts, " + pops + " pops (only the chopped log bursts)";
            return Hidden.isEmpty() && Bursts.hiddenDrops() <= 0 ? null : "something left hidden";
        }).server(srv -> {
            Scenarios.cmd(srv, "fill -4 100 -2 4 108 8 minecraft:air");
            // Puts stone back under the tree site and removes every non-player entity left behind.
            Scenarios.cmd(srv, "setblock 0 99 3 minecraft:stone");
            Scenarios.cmd(srv, "kill @e[type=!player]");
        });
    }

    /** Explosions: blocks broken by TNT are not ours to burst or claim, and blocks that Having a Blast
     * puts back are not ours to pop. */
    private static void blast(Script s) {
        // Read when the scene is built; the havingablast commands are sent only when that mod is
        // loaded.
        boolean hab = SnappyBlocks.platform().isModLoaded("havingablast");
        // b[0] and b[1] hold bursts and claims for the first blast, b[2] pops for the second, and
        // b[3] blastSkips.
        int[] b = new int[4];
        String house = "-2 100 8 2 102 10"; // 45 blocks
        s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "fill " + house + " minecraft:cobblestone");
                    // A dirt core inside the cobblestone house.
                    Scenarios.cmd(srv, "fill -1 100 9 1 101 9 minecraft:dirt");
                    Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 0 15");
                    Scenarios.cmd(srv, "gamemode creative @p");
                    // Repair off, so the first blast leaves the house broken.
                    if (hab) Scenarios.cmd(srv, "havingablast repair tnt false");
                })
                .waitTicks(20)
                .run(mc -> {
                    b[0] = Bursts.started;   b[1] = Bursts.claimed;
                    b[3] = Compat.blastSkips;
                    SelfTest.startCapture("blast", 120);
                })
                .server(srv -> Scenarios.cmd(srv,
                        "summon tnt 0.5 103 9.5 {fuse:1}"))
                .waitTicks(6)
                .server(srv -> Scenarios.cmd(srv,
                        "kill @e[type=item]"))
                .waitTicks(2)
                .check("blast_not_ours", mc -> {
                    SelfTest.stopCapture();
                    int bursts = Bursts.started - b[0], claims = Bursts.claimed - b[1];
                    int skips = Compat.blastSkips - b[3];
                    SnappyBlocks.LOG.info("[selftest] blast (Having a Blast {}): {} bursts, {} claims, "
                                    + "{} ghosts, {} hidden drops left alone",
                            hab ? "installed" : "absent", bursts, claims, Ghosts.active(), skips);
                    // Blocks broken by an explosion must never start a burst or a claim.
                    if (bursts != 0 || claims != 0)
                        return bursts + " bursts, " + claims + " claims from an explosion";
                    // With the mod loaded, at least one hidden drop must have been left alone.
                    if (hab && skips == 0)
                        return "no drop Having a Blast hid was left alone (none hidden, or we didn't ask)";
                    return null;
                });
        // The same house blown up again, this time with Having a Blast repairing it.
        s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "fill " + house + " minecraft:cobblestone");
                    // Repair on, with delay 3, for the second blast.
                    if (hab) {
                        Scenarios.cmd(srv, "havingablast repair tnt true");
                        Scenarios.cmd(srv, "havingablast repair delay 3");
                    }
                })
                .waitTicks(20)
                .run(mc -> b[2] = Pops.started)
                .server(srv -> Scenarios.cmd(srv,
                        "summon tnt 0.5 103 9.5 {fuse:1}"))
                .waitTicks(hab ? 160 : 10)
                .check("blast_repair_not_ours", mc -> {
                    int pops = Pops.started - b[2];
                    int back = 0;
                    // Counts the non-air cells among the house's 45.
                    for (BlockPos p : BlockPos.betweenClosed(-2, 100, 8, 2, 102, 10))
                        if (!mc.level.getBlockState(p).isAir()) back++;
                    SnappyBlocks.LOG.info("[selftest] blast repair: {} of 45 blocks standing, {} pops", back, pops);
                    // With repair, all 45 blocks must stand again; without the mod, only the pop
                    // count matters.
                    if (hab && back < 45) return "Having a Blast repaired only " + back + " of 45";
                    // Restored blocks must not pop.
                    return pops == 0 ? null : pops + " pops during the repair";
                })
                .server(srv -> {
                    // Repair is turned off again, so later explosions are not repaired.
                    if (hab) Scenarios.cmd(srv, "havingablast repair tnt false");
                    Scenarios.clearArea(srv);
                });
    }

    /** Ripe wheat broken by hand, then harvested with a hoe. With Harvest Sweep loaded neither may
     * burst; without it the hand break bursts once. */
    private static void sweep(Script s) {
        // Taken from Compat rather than from the mod list.
        boolean hs = Compat.harvestSweep;
        int[] b = new int[1];
        s.server(srv -> {
                    Scenarios.clearArea(srv);
                    // Farmland at x -2..2, z 2, with ripe wheat (age 7) on it.
                    Scenarios.cmd(srv, "fill -2 99 2 2 99 2 minecraft:farmland");
                    Scenarios.cmd(srv, "fill -2 100 2 2 100 2 minecraft:wheat[age=7]");
                    // Pitch 40 looks down toward the crop row.
                    Scenarios.cmd(srv, "tp @p 0.5 100 0.0 0 40");
                    Scenarios.cmd(srv, "gamemode survival @p");
                    Scenarios.cmd(srv, "clear @p");
                    Scenarios.cmd(srv, "item replace entity @p hotbar.0 with minecraft:iron_hoe");
                })
                .waitTicks(20)
                .run(mc -> {
                    TestCompat.selectSlot(mc.player, 0);
                    b[0] = Bursts.started;
                });
        // The westmost wheat, at (-2,100,2), is broken by the player.
        Scenarios.mine(s, new BlockPos(-2, 100, 2), 40);
        s.waitTicks(10).check("sweep_hand_break", mc -> {
            int bursts = Bursts.started - b[0];
            SnappyBlocks.LOG.info("[selftest] sweep (Harvest Sweep {}): crop broken by hand, {} bursts",
                    hs ? "installed" : "absent", bursts);
            // Expected bursts: 0 when Compat.harvestSweep is set, 1 otherwise.
            return bursts == (hs ? 0 : 1) ? null : bursts + " bursts for a crop broken by hand";
        }).run(mc -> {
            b[0] = Bursts.started;
            // A new baseline, then a right click with the hoe on the top of the middle wheat at
            // (0,100,2).
            Scenarios.aim(mc, new BlockPos(0, 100, 2));
            place(mc, new BlockPos(0, 100, 2), Direction.UP);
        })
                .waitTicks(40)
                .check("sweep_harvest", mc -> {
                    int bursts = Bursts.started - b[0];
                    BlockState mid = mc.level.getBlockState(new BlockPos(0, 100, 2));
                    // Harvested if the cell is no longer wheat or its age dropped below 7, for
                    // example replanted at age 0.
                    boolean harvested = !mid.is(Blocks.WHEAT) || mid.getValue(CropBlock.AGE) < 7;
                    SnappyBlocks.LOG.info("[selftest] sweep harvest: harvested {}, {} bursts", harvested, bursts);
                    // Without the mod, an unharvested crop is fine; either way, the hoe harvest
                    // must not burst.
                    if (hs && !harvested) return "Harvest Sweep didn't harvest";
                    return bursts == 0 ? null : bursts + " bursts from a hoe harvest";
                })
                .server(srv -> {
                    Scenarios.clearArea(srv);
                    // Turns the farmland row back to stone.
                    Scenarios.cmd(srv, "fill -2 99 2 2 99 2 minecraft:stone");
                });
    }

    /* compatibility */

    /** Standing aside for mods that animate the same things: with all four stand-in mods loaded every
     * feature stands aside and nothing runs; with none loaded nothing stands aside and everything runs. */
    private static void aside(Script s) {
        // Four mod ids; stubbed holds only when every one of them is found.
        java.util.List<String> stubs = java.util.List.of("a_good_place", "itemphysiclite",
                "tiny_pickup_animation", "snappy_stub_block_motion");
        boolean stubbed = Compat.found.containsAll(stubs);
        int[] b = new int[4];
        // Runs before any setup, since it only reads Compat flags.
        s.check("aside_detect", mc -> {
            SnappyBlocks.LOG.info("[selftest] aside: found {}, place {}, landing {}, pickup {}",
                    Compat.found, Compat.placeAside && Compat.pulseAside, Compat.landAside, Compat.pickupAside);
            // With all four loaded, all four aside flags must be set.
            if (stubbed)
                return Compat.placeAside && Compat.pulseAside && Compat.landAside && Compat.pickupAside
                        ? null : "stand-ins loaded but a feature didn't stand aside";
            // Reached only when not all four are found, so any single one found means a partial
            // set, which fails.
            for (String id : stubs) if (Compat.found.contains(id))
                return "only some stand-ins found: " + Compat.found;
            // With none found, no aside flag may be set.
            return !(Compat.placeAside || Compat.pulseAside || Compat.landAside || Compat.pickupAside)
                    ? null : "something stands aside with no such mod: " + Compat.found;
        });
        s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 0 30");
                    Scenarios.cmd(srv, "gamemode survival @p");
                    Scenarios.cmd(srv, "clear @p");
                    Scenarios.cmd(srv, "item replace entity @p hotbar.0 with minecraft:stone 8");
                    // A stone to mine at (1,100,1).
                    Scenarios.cmd(srv, "setblock 1 100 1 minecraft:stone");
                })
                .waitTicks(20)
                .run(mc -> {
                    if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                    TestCompat.selectSlot(mc.player, 0);
                    b[0] = Pops.started;
                    b[1] = Pulses.started;
                    b[2] = ItemFx.landings;
                    // Pickup animations of either kind count.
                    b[3] = Ghosts.slotFlights + Ghosts.pickups;
                    // Places a stone at (-1,100,0) on top of (-1,99,0).
                    place(mc, new BlockPos(-1, 99, 0), Direction.UP);
                })
                // An item falling from above to land, and one at the player's feet to pick up.
                .server(srv -> {
                    // A bone dropped from y 103.5 so it lands, and an apple at the player's feet
                    // that can be picked up after 10 ticks.
                    Scenarios.cmd(srv, Scenarios.item(2.5, 103.5, 2.5, "bone", 1, ""));
                    Scenarios.cmd(srv,
                            "summon item 0.5 100 -1.2 {Item:{id:\"minecraft:apple\",count:1},PickupDelay:10}");
                })
                .waitTicks(4);
        // Mines the stone at (1,100,1).
        Scenarios.mine(s, new BlockPos(1, 100, 1), 200);
        s.waitTicks(40).check("aside_behaviour", mc -> {
            int pops = Pops.started - b[0], pulses = Pulses.started - b[1];
            int landings = ItemFx.landings - b[2];
            int pickups = Ghosts.slotFlights + Ghosts.pickups - b[3];
            SnappyBlocks.LOG.info("[selftest] aside behaviour: {} pops, {} pulses, {} landings, "
                    + "{} pickup flights", pops, pulses, landings, pickups);
            boolean on = !stubbed;
            // Relational operators bind tighter than ==, so each term reads (count > 0) == on.
            // With none of the four mods loaded every count must be positive; with all of them
            // loaded every count must be zero.
            boolean fired = pops > 0 == on && pulses > 0 == on
                    && landings > 0 == on && pickups > 0 == on;
            return fired ? null : pops + " pops, " + pulses + " pulses, " + landings
                    + " landings, " + pickups + " pickup flights (stand-ins " + (stubbed ? "loaded" : "absent") + ")";
        }).server(srv -> Scenarios.cmd(srv, "kill @e[type=item]"));
    }

    /* settings */

    /** The settings: each toggle switches off exactly its own feature, an edited file is read back
     * with clamping and defaults, and closing the settings screen writes the file. */
    private static void config(Script s) {
        // The cell each trial places into, on top of (0,99,0).
        BlockPos cell = new BlockPos(0, 100, 0);
        // Counters read at each trial's start: pops, bursts, throws, pickups and chips.
        int[] base = new int[5];
        // The config file text before the hand edit, written back after the reload check.
        String[] saved = new String[1];
        java.nio.file.Path file = SnappyBlocks.platform().configDir().resolve("snappy_blocks.json");

        s.server(srv -> {
            volumeSetup(srv);
            Scenarios.cmd(srv, "gamerule send_command_feedback false");
        }).waitTicks(20)
        .run(mc -> {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            Scenarios.say(mc, "kill @e[type=item]");
        });

        // A trial's settings change, and whether pops, bursts, throws and pickups should then run.
        record Trial(String name, java.util.function.Consumer<Config> set,
                     boolean pop, boolean burst, boolean thrown, boolean pickup) {}
        // chips_off and calm still expect all four kinds to run; their own effects are checked
        // separately below.
        var trials = java.util.List.of(
                new Trial("all_on", c -> {}, true, true, true, true),
                new Trial("enabled_off", c -> c.enabled = false, false, false, false, false),
                new Trial("pop_off", c -> c.pop = false, false, true, true, true),
                new Trial("burst_off", c -> c.burst = false, true, false, true, true),
                new Trial("items_off", c -> c.items = false, true, true, false, false),
                new Trial("pickup_off", c -> c.pickup = false, true, true, true, false),
                new Trial("chips_off", c -> c.chips = false, true, true, true, true),
                new Trial("calm", c -> c.calm = true, true, true, true, true));

        // Each trial is a run, wait, run, wait, check sequence. The steps for all trials are
        // appended now and play one after another.
        for (var t : trials) s.run(mc -> {
            // Everything on first, then the one change this trial makes.
            Config c = Config.get();
            // A chained assignment sets all seven flags true, so each trial starts from everything
            // on.
            c.pickup = c.items = c.chips = c.burst = c.pulse = c.pop = c.enabled = true;
            c.calm = false;
            c.intensity = 100;
            // Applied after the reset, so only this trial's change differs from all on.
            t.set().accept(c);
            base[0] = Pops.started;     base[1] = Bursts.started;
            base[2] = ItemFx.thrown;    base[3] = Ghosts.pickups;
            base[4] = Bursts.chipsMade + Pulses.chipsMade;
            TestCompat.selectSlot(mc.player, 0);
            // Placing into (0,100,0) starts this trial's pop.
            place(mc, cell.below(), Direction.UP);
        }).waitTicks(8).run(mc -> {
            // Broken eight ticks later, but only if the placement landed, so the burst has a block
            // to break.
            if (!mc.level.getBlockState(cell).isAir())
                mc.gameMode.startDestroyBlock(cell, Direction.UP);
        }).waitTicks(10).run(mc -> {
            // A thrown stack and an item to pick up.
            TestCompat.selectSlot(mc.player, 8);
            TestCompat.drop(mc);
            // The apple is summoned at the player's feet with a 5-tick pickup delay.
            Scenarios.say(mc, "summon item 0.5 100 -1.2 {Item:{id:\"minecraft:apple\",count:1},PickupDelay:5}");
        }).waitTicks(40).check("config_" + t.name(), mc -> {
            // Each entry is true when its counter rose during this trial.
            boolean[] got = {
                Pops.started > base[0], Bursts.started > base[1],
                ItemFx.thrown > base[2], Ghosts.pickups > base[3]};
            boolean[] want = {t.pop(), t.burst(), t.thrown(), t.pickup()};
            String[] what = {"pops", "bursts", "throws", "pickups"};
            // The first mismatch is reported; pop_off with a pop started gives "pops ran (expected
            // no)".
            for (int i = 0; i < 4; i++)
                if (got[i] != want[i])
                    return what[i] + (got[i] ? " ran" : " did not run") + " (expected " + (want[i] ? "yes" : "no") + ")";
            // Chips from bursts and pulses together.
            int chips = Bursts.chipsMade + Pulses.chipsMade - base[4];
            if (t.name().equals("all_on") && chips <= 0) return "no chips with everything on";
            if (t.name().equals("chips_off") && chips != 0) return chips + " chips with Snappy chips off";
            // Calm must give an amplitude of 0.3 within 1e-9 and no hit-stop; every other trial
            // needs a positive hold.
            if (t.name().equals("calm")) {
                double amp = Config.get().amplitude();
                if (Math.abs(amp - 0.3) > 1e-9)
                    return "calm amplitude " + amp;
                if (Bursts.hold(false) != 0)
                    return "calm hit-stop " + Bursts.hold(false);
            } else if (Bursts.hold(false) <= 0)
                return "hit-stop missing without calm";
            return null;
        }).run(mc -> Scenarios.say(mc, "kill @e[type=item]"))
        .waitTicks(4);

        // The file edited by hand: the original is kept and written back once the reload is checked.
        s.run(mc -> {
            // All flags on and calm off again before the edit, so calm on and pop off after the
            // reload can only have come from the file.
            Config c = Config.get();
            c.pickup = c.items = c.chips = c.burst = c.pulse = c.pop = c.enabled = true;
            c.calm = false;
            try {
                // The current text is kept; an IOException here stops the step with an
                // IllegalStateException.
                saved[0] = Files.readString(file);
                // An intensity out of range, missing keys and an unknown key.
                Files.writeString(file,
                        "{\"calm\": true, \"intensity\": 400, \"pop\": false, \"mine\": 1}");
            } catch (IOException e) { throw new IllegalStateException(e); }
        }).waitTicks(100)
        .check("config_reload", mc -> {
            // Read 100 ticks after the edit.
            Config c = Config.get();
            try {
                // calm true and pop false must now come from the file.
                if (!c.calm || c.pop) return "file change not read: calm=" + c.calm + " pop=" + c.pop;
                // 400 is above the range and must come back as 150.
                if (c.intensity != 150) return "intensity " + c.intensity + " (expected 150, clamped)";
                // burst and the pop.ticks tuning entry are absent from the edited file and must
                // still have values.
                if (!c.burst) return "missing keys did not get defaults";
                if (c.tune.get("pop.ticks") == null) return "missing keys did not get defaults";
                // The unknown key mine must still be in the file.
                if (!Files.readString(file).contains("\"mine\""))
                    return "unknown key dropped from the file";
            } catch (IOException e) { return e.toString(); }
            finally {
                // Written back whether the checks above passed or not, so the edited file never
                // stays in place. config_restored then expects calm off, pop on and intensity 100,
                // so it relies on the saved file holding those values.
                try { Files.writeString(file, saved[0]); } catch (IOException e) { throw new IllegalStateException(e); }
            }
            // Reached only when every check passed; the finally block has already restored the
            // file.
            return null;
        }).waitTicks(100)
        .check("config_restored", mc -> !Config.get().calm && Config.get().pop
                && Config.get().intensity == 100 ? null : "restored file not read")
        // The settings screen.
        .run(mc -> mc.gui.setScreen(ConfigScreens.create(null)))
        .waitTicks(6)
        .run(mc -> SelfTest.startCapture("settings", 1))
        .waitTicks(4)
        .check("config_screen_open", mc -> ConfigScreens.isConfigScreen(mc.gui.screen()) ? null
                : "settings screen not open: " + String.valueOf(mc.gui.screen()))
        // Closing the screen after a change must write the file.
        .run(mc -> {
            // A change made while the screen is open, then the screen is closed; closing is what
            // must write the change.
            Config.get().pickup = false;
            mc.gui.setScreen(null);
        })
        .waitTicks(10)
        .check("config_screen_saved", mc -> {
            try {
                // The file is read first, then pickup is set back and saved, so the file ends with
                // pickup on whether or not the check passes.
                String text = Files.readString(file);
                Config.get().pickup = true;
                Config.save();
                // Whitespace is stripped, so the check does not depend on how the file is
                // formatted.
                return text.replaceAll("\\s", "").contains("\"pickup\":false") ? null
                        : "closing the screen did not write pickup=false";
            } catch (IOException e) {
                return e.toString();
            }
        });
    }
}
