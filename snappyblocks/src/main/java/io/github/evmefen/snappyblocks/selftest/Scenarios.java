/*
 * Builds the self-test scripts that drive a live client through scenes. Each scene method appends
 * steps to a Script: server commands that set up blocks, items and game rules; client actions such
 * as placing, aiming and mining; tick waits; and checks that return null on success or a message
 * on failure. build() makes a fresh world, forceloads and lays a stone platform, then adds the
 * scenes picked by a system property, always in one fixed order. Most checks compare counters on
 * Pops, Bursts, Pulses, Ghosts, ItemFx and Probe against a snapshot taken in an earlier step, held
 * in small arrays because lambdas can only capture effectively final locals. Many scenes end by
 * restoring Config fields, the HUD and the platform so the next scene starts from the same ground.
 */
package io.github.evmefen.snappyblocks.selftest;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.burst.Break;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Looks;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pop.ShaderPack;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The scenarios, in the order they run in one client. */
final class Scenarios {
    /**
     * Height of the floor the player stands on; the stone platform sits at Y - 1. Several commands
     * below write the literals 101 to 106 instead of Y plus an offset, so those heights only line
     * up with the scene layouts while Y stays 100.
     */
    static final int Y = 100;
    /**
     * Cell where client "a" places planks in the multiplayer script. Both roles wait until the
     * block below it is stone before doing anything, and the mined dirt is derived from it at x +
     * 1, z - 1, which is (3, 100, -1).
     */
    static final BlockPos MP_SPOT = new BlockPos(2, Y, 0);

    /**
     * Holds only static scene builders, so it is never instantiated.
     */
    private Scenarios() {
    }

    /** Runs a command with the server's own command source. */
    static void cmd(net.minecraft.server.MinecraftServer srv, String command) {
        // Runs the command on the server with the server's own source, so target selectors such as
        // @p resolve from that source and permission checks use the server's level. Every
        // server(...) step goes through here.
        srv.getCommands().performPrefixedCommand(srv.createCommandSourceStack(), command);
    }

    static void say(Minecraft mc, String command) {
        mc.player.connection.sendCommand(command);
    }

    /**
     * Queues every step up front and returns the Script; nothing runs here. World creation, the
     * load waits and the platform always come first, then the selected scenes in the order of the
     * names list.
     */
    static Script build() {
        var s = new Script();

        // The world name carries the current time in milliseconds, so each run creates a new world
        // rather than reopening an earlier one.
        s.run(mc -> TestCompat.createWorld(mc, "sbtest-" + System.currentTimeMillis()));
        // Waits, up to the given bound, until a player and level exist and no screen is open, then
        // 40 more ticks before checking that the player is alive.
        s.until("world to load", 2400, mc -> mc.player != null && mc.level != null && mc.gui.screen() == null)
                .waitTicks(40)
                .check("world loaded", mc -> mc.player.isAlive() ? null : "player not alive");

        s.server(srv -> {
            // Random ticks off keeps grass, crops and plants from changing on their own between
            // steps. A frozen clock at a fixed time (default 6000, overridable by property) keeps
            // the lighting the same in every capture.
            Scenarios.cmd(srv, "gamerule random_tick_speed 0");
            Scenarios.cmd(srv, "gamerule advance_time false");
            Scenarios.cmd(srv, "time set " + System.getProperty("snappy_blocks.selftest.time", "6000"));
            // Keep the platform's chunks loaded; the wait below checks they are there.
            Scenarios.cmd(srv, "forceload add -16 -16 16 16");
        }).until("platform chunks", 1200, mc -> {
            // Probes two opposite corners and the centre of the platform area, all inside the
            // forceloaded -16..16 range. The wait ends only when all three chunks are present on
            // the server level.
            var level = mc.getSingleplayerServer().overworld();
            for (int[] c : new int[][]{{-14, -14}, {14, 14}, {0, 0}})
                if (!level.hasChunkAt(new BlockPos(c[0], Y, c[1]))) return false;
            // Only after the chunks are there is the platform laid, followed by 40 settle ticks.
            return true;
        }).server(srv -> platform(srv)).waitTicks(40);

        // Comma-separated scene names; "all" runs every default scene, while opt-in scenes must be
        // named explicitly.
        String only = System.getProperty("snappy_blocks.selftest.scenes", "all");
        // The default scenes. Their position in this list, not the order in the property, decides
        // the run order, so "pulse,smoke" still runs smoke first.
        java.util.List<String> names = new java.util.ArrayList<>(java.util.List.of(
                "smoke", "pop", "burst", "breaks",
                "pulse", "mining", "drops", "deny", "events", "bepop", "landing", "merge",
                "despawn", "farm1000", "pickup", "pickupwalk", "plants", "particles"));
        // Scale scenes are appended after the defaults and so run under "all" too.
        names.addAll(ScaleScenes.NAMES);
        // The opt-in scenes below are appended only when named, so "all" never includes them. For
        // example, "pop,ui" queues pop from the default list and then ui from here.
        if (java.util.Arrays.asList(only.split(",")).contains("ui")) names.add("ui");
        if (java.util.Arrays.asList(only.split(",")).contains("ctlook")) names.add("ctlook");
        if (java.util.Arrays.asList(only.split(",")).contains("twirlclip")) names.add("twirlclip");
        if (java.util.Arrays.asList(only.split(",")).contains("placeclip")) names.add("placeclip");
        if (java.util.Arrays.asList(only.split(",")).contains("slimeclip")) names.add("slimeclip");
        if (java.util.Arrays.asList(only.split(",")).contains("placelight")) names.add("placelight");
        if (java.util.Arrays.asList(only.split(",")).contains("chiplight")) names.add("chiplight");
        // Report scenes are also opt-in; each is added only when its own name is in the property.
        for (String r : ReportScenes.NAMES)
            if (java.util.Arrays.asList(only.split(",")).contains(r)) names.add(r);
        if (java.util.Arrays.asList(only.split(",")).contains("shakeedge")) names.add("shakeedge");
        for (String name : names) {
            // The filter that skips unnamed defaults when a list is given. Opt-in names always
            // pass it, since they were added only because they were named.
            if (!only.equals("all") && !java.util.Arrays.asList(only.split(",")).contains(name)) continue;
            switch (name) {
                case "smoke" -> smoke(s);
                case "pop" -> pop(s);
                case "burst" -> burst(s);
                case "breaks" -> breaks(s);
                case "mining" -> mining(s);
                case "pulse" -> pulse(s);
                case "drops" -> drops(s);
                case "deny" -> deny(s);
                case "events" -> events(s);
                case "bepop" -> bepop(s);
                case "landing" -> landing(s);
                case "merge" -> merge(s);
                case "despawn" -> despawn(s);
                case "farm1000" -> farm(s);
                case "pickup" -> pickup(s);
                case "pickupwalk" -> pickupWalk(s);
                case "plants" -> plants(s);
                case "particles" -> ParticleScenes.add(s);
                case "ui" -> UiScenes.add(s);
                case "ctlook" -> ctLook(s);
                case "twirlclip" -> twirlClip(s);
                case "placeclip" -> placeClip(s);
                case "slimeclip" -> slimeClip(s);
                case "placelight" -> placeLight(s);
                case "chiplight" -> chipLight(s);
                case "shakeedge" -> shakeEdge(s);
                // Anything not matched above is one of the appended lists. Report names are tested
                // first; every other name is handed to ScaleScenes.
                default -> {
                    if (ReportScenes.NAMES.contains(name)) ReportScenes.add(s, name);
                    else ScaleScenes.add(s, name);
                }
            }
        }
        // The script comes back fully queued; the caller runs it.
        return s;
    }

    /** A block between two neighbours, hit a few times and then built on, for a capture. */
    private static void ctLook(Script s) {
        // Two rounds: a stone block between two stone neighbours, and a dirt block, under the name
        // "overlay", between two deepslate neighbours.
        for (String[] round : new String[][]{{"stone", "stone"}, {"overlay", "dirt"}}) {
            String name = "ctlook-" + round[0];
            // round[1] is both the centre block and the item given to the player, so the final
            // place puts the same block on top.
            var block = round[1];
            BlockPos at = new BlockPos(0, Y, 0);
            // Each round rebuilds its own row, because the previous round leaves a placed block on
            // top of the centre.
            s.server(srv -> {
                clearArea(srv);
                String side = block.equals("stone") ? "stone" : "deepslate";
                cmd(srv, "setblock -1 " + Y + " 0 minecraft:" + side);
                cmd(srv, "setblock 1 " + Y + " 0 minecraft:" + side);
                cmd(srv, "setblock 0 " + Y + " 0 minecraft:" + block);
                // The teleport sets a rough view only; aim() later points the camera at the centre
                // block.
                cmd(srv, "tp @p 1.2 " + Y + " -1.8 24 28");
                cmd(srv, "gamemode survival @p");
                cmd(srv, "clear @p");
                cmd(srv, "item replace entity @p weapon.mainhand with minecraft:" + block + " 8");
            }).waitTicks(30).run(mc -> {
                // Toggling flips the HUD, so it is toggled only while it is showing. The same
                // guard appears in every captured scene, with the reverse guard on the way out.
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                aim(mc, at);
            }).waitTicks(4).run(mc -> SelfTest.startCapture(name, 150));
            // Four hits six ticks apart go straight to Pulses.hit, without mining, so the block
            // animates but is never broken.
            for (int i = 0; i < 4; i++) {
                s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(6);
            }
            // Clicks the top face: the hit point is the block centre raised 0.5 onto the face, and
            // the face is UP, so the block lands at at.above().
            s.run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at).add(0, 0.5, 0), Direction.UP, at, false)))
                    .waitTicks(30)
                    .check(name, mc -> {
                        // Capture and HUD are reset before the verdict, so they are undone whether
                        // the check passes or fails.
                        SelfTest.stopCapture();
                        if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                        return mc.level.getBlockState(at.above()).isAir() ? "nothing was placed" : null;
                    });
        }
        // Puts the standard platform back, since clearArea and the setblocks above changed it.
        s.server(srv -> platform(srv));
    }

    /**
     * Lays a 25 by 25 stone floor at Y - 1 and clears seven layers of air above it, Y to Y + 6. It
     * then puts the player at (0.5, Y, -2.5) facing along +z with a 30 degree downward pitch, in
     * survival with an empty inventory.
     */
    private static void platform(net.minecraft.server.MinecraftServer srv) {
        cmd(srv, "fill -12 " + (Y - 1) + " -12 12 " + (Y - 1) + " 12 minecraft:stone");
        cmd(srv, "fill -12 " + Y + " -12 12 " + (Y + 6) + " 12 minecraft:air");
        cmd(srv, "tp @p 0.5 " + Y + " -2.5 0 30");
        cmd(srv, "gamemode survival @p");
        cmd(srv, "clear @p");
    }

    private static void smoke(Script s) {
        // The stone is placed on top of under, so it lands at placeAt = (0, Y, 0); target (1, Y,
        // 0) is the block later mined.
        BlockPos under = new BlockPos(0, Y - 1, 0);
        BlockPos placeAt = under.above();
        BlockPos target = new BlockPos(1, Y, 0);

        // Holds the Clock reading taken in the place step, so the later check can test that the
        // clock moved on.
        long[] clock = new long[1];
        s.server(srv -> {
            cmd(srv, "item replace entity @p weapon.mainhand with minecraft:stone 8");
            // The block at target is set to stone.
            cmd(srv, "setblock 1 " + Y + " 0 minecraft:stone");
        }).waitTicks(10).run(mc -> {
            // Probe counters are zeroed right before the click, so the checks see only this
            // placement.
            Probe.placedPredicted = Probe.placed = 0;
            clock[0] = Clock.ticks();
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(under).add(0, 0.5, 0), Direction.UP, under, false));
        }).waitTicks(10).check("place_predicted", mc -> {
            // Two conditions must both hold: stone really stands at placeAt, and the probe saw at
            // least one predicted place whose last position is placeAt.
            if (!mc.level.getBlockState(placeAt).is(Blocks.STONE))
                return "no stone at " + placeAt + ": " + mc.level.getBlockState(placeAt);
            return Probe.placedPredicted >= 1 && placeAt.equals(Probe.lastPlaced)
                    ? null : "probe: " + Probe.summary() + " last " + Probe.lastPlaced;
        }).check("clock_runs", mc -> Clock.ticks() > clock[0] ? null : "clock stuck at " + Clock.ticks());

        // Counts how many times the break wait polled before the target turned to air; it appears
        // only in the event_2020 failure text and the log.
        int[] miningTicks = {0};
        // Mining starts from hotbar slot 8, four ticks after the slot change.
        s.run(mc -> TestCompat.selectSlot(mc.player, 8)).waitTicks(4)
                .run(mc -> {
                    // All four mining counters are zeroed together, so break_predicted, event_2001
                    // and event_2020 count only this break.
                    Probe.hitEvents = Probe.destroyEvents = Probe.removedPredicted = Probe.removed = 0;
                    aim(mc, target);
                    // The attack flag stays up until the wait below sees air, and is lowered in
                    // that same poll, so mining stops on the tick the block goes.
                    SelfTest.attack = true;
                })
                .until("stone to break", 400, mc -> {
                    // The view is re-aimed on every poll, not only once before mining.
                    aim(mc, target);
                    if (mc.level.getBlockState(target).isAir()) {
                        SelfTest.attack = false;
                        return true;
                    }
                    miningTicks[0]++;
                    return false;
                })
                .waitTicks(10)
                .check("break_predicted", mc -> Probe.removedPredicted >= 1 && target.equals(Probe.lastRemoved)
                        ? null : "probe: " + Probe.summary() + " last " + Probe.lastRemoved)
                .check("event_2001", mc -> Probe.destroyEvents >= 1 && target.equals(Probe.lastDestroyEvent)
                        ? null : "probe: " + Probe.summary())
                .check("event_2020", mc -> hits(target, miningTicks[0]))
                .run(mc -> SnappyBlocks.LOG.info("[selftest] smoke probe: {}, mined {} ticks", Probe.summary(), miningTicks[0]));

        // A dropped item must go through the item pose hook unless landings are left to another mod.
        int[] posed = new int[1];
        // Snapshots the item pose count, then summons an apple just in front of the player. The
        // check passes if the count rose or if Compat.landAside is set.
        s.run(mc -> posed[0] = Probe.itemPoses)
                .server(srv -> cmd(srv, item(0.5, Y + 0.5, -0.5, "apple", 1, ",PickupDelay:200")))
                .waitTicks(30)
                .check("item_drawn", mc -> Compat.landAside || Probe.itemPoses > posed[0]
                        ? null : "the item pose hook never ran")
                .server(srv -> cmd(srv, "kill @e[type=item]"));
    }

    /**
     * Needs at least ten hit events with the last one on the target block; ticks is used only in
     * the failure text.
     */
    private static String hits(BlockPos target, int ticks) {
        return Probe.hitEvents >= 10 && target.equals(Probe.lastHitEvent) ? null
                : "probe: " + Probe.summary() + " after " + ticks + " mining ticks";
    }

    /**
     * Turns the player to look at the centre of a block. Yaw is atan2(-dx, dz) and pitch is the
     * negated elevation angle, so a positive pitch looks down. Example: eye at (0.5, 101.62, -2.5)
     * and target (1, 100, 0) with centre (1.5, 100.5, 0.5) give dx 1, dz 3, yaw about -18.4
     * degrees; dy -1.12 over a horizontal 3.16 gives a pitch of about +19.5 degrees.
     */
    static void aim(Minecraft mc, BlockPos at) {
        var eye = mc.player.getEyePosition();
        var c = Vec3.atCenterOf(at);
        double dx = c.x - eye.x;
        double dy = c.y - eye.y;
        double dz = c.z - eye.z;
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /**
     * A placement described as the block clicked, the face clicked and the item to hold. at() is
     * where the new block ends up, e.g. against (2, Y, 0) on face EAST gives (3, Y, 0).
     */
    record Place(BlockPos against, Direction face, String item) {
        BlockPos at() {
            return against.relative(face);
        }
    }

    // The pop scene's items; override with -Dsnappy_blocks.selftest.items=a+b+c.
    static final String[] ITEMS = items(System.getProperty("snappy_blocks.selftest.items", ""));

    /**
     * An empty property gives the ten default blocks. The split uses the character class [+] so
     * '+' is a literal separator and not a regex quantifier; "a+b" yields ["a", "b"].
     */
    private static String[] items(String named) {
        return (named.isEmpty() ? "stone+oak_planks+glass+dirt+cobblestone+oak_log+bricks+oak_leaves+glowstone+white_wool" : named).split("[+]");
    }

    // One round of placements: two 5x3 layers on the platform, a 2x3 wall
    // against their east side, and three torches on their west side.
    static List<Place> round(int seed) {
        // Yields 39 placements: 30 for the two 5x3 layers, 6 for the wall and 3 torches. The item
        // index starts at seed and cycles through ITEMS, so seed 3 with the ten defaults starts on
        // dirt.
        List<Place> out = new ArrayList<>();
        int i = seed;
        // Layer 0 clicks the floor at Y - 1 and lands at Y; layer 1 clicks those new blocks and
        // lands at Y + 1. Placements run in list order, so layer 0 must come first.
        for (int layer = 0; layer < 2; layer++)
            for (int z = -1; z <= 1; z++)
                for (int x = -2; x <= 2; x++)
                    out.add(new Place(new BlockPos(x, Y - 1 + layer, z), Direction.UP, ITEMS[i++ % ITEMS.length]));
        // Clicks the east face of the x = 2 column of both layers, so the wall lands at x = 3 for
        // y Y and Y + 1 and z -1..1.
        for (int y = 0; y < 2; y++)
            for (int z = -1; z <= 1; z++)
                out.add(new Place(new BlockPos(2, Y + y, z), Direction.EAST, ITEMS[i++ % ITEMS.length]));
        // Clicks the west face of the x = -2 blocks of layer 1, so each torch hangs on a wall at
        // (-3, Y + 1, z).
        for (int z = -1; z <= 1; z++)
            out.add(new Place(new BlockPos(-2, Y + 1, z), Direction.WEST, "torch"));
        return out;
    }

    private static void pop(Script s) {
        // Rounds default to 2; gap is the tick spacing between placements, default 8.
        int rounds = Integer.getInteger("snappy_blocks.selftest.rounds", 2);
        int gap = Integer.getInteger("snappy_blocks.selftest.gap", 8);
        // Indexes 0 to 2 hold the started, handed-off and watchdog counts taken at the start of
        // each round.
        int[] base = new int[4];
        long[] ns = new long[1];
        int[] frames0 = new int[1];
        for (int r = 0; r < rounds; r++) {
            final int round = r;
            // Each round shifts the item cycle by three, so round 1 places different blocks at the
            // same spots as round 0.
            List<Place> places = round(r * 3);
            s.server(srv -> {
                // The cleared box, x -4..4, y Y..103, z -2..2, covers the wall at x = 3 and the
                // torches at x = -3.
                cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air");
                cmd(srv, "tp @p 0.5 " + Y + " -3.5 0 42");
                cmd(srv, "gamemode creative @p");
                // Turning command feedback off keeps the item replace lines out of chat during the
                // capture.
                cmd(srv, "gamerule send_command_feedback false");
            }).waitTicks(20).run(mc -> {
                base[0] = Pops.started;
                base[1] = Pops.handedOff;
                base[2] = Pops.watchdogs;
                ns[0] = Pops.spentNanos;
                frames0[0] = SelfTest.frames;
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                mc.gui.hud.getChat().clearMessages(false);
                // Only round 0 is captured. The default length is 12 * gap * 3 + 30, which is 318
                // with gap 8.
                if (round == 0)
                    SelfTest.startCapture("pop", Integer.getInteger("snappy_blocks.selftest.capture", 12 * gap * 3 + 30));
            });
            // The item arrives one tick before the click, and gap - 1 ticks follow it, so
            // placements start exactly gap ticks apart.
            for (Place p : places) {
                // Each placement gets a fresh stack of its own item, so torches and blocks can
                // alternate without an inventory of their own.
                s.server(srv -> cmd(srv,
                                "item replace entity @p weapon.mainhand with minecraft:" + p.item() + " 64"))
                        .waitTicks(1)
                        .run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atCenterOf(p.against()).relative(p.face(), 0.5),
                                        p.face(), p.against(), false)))
                        .waitTicks(gap - 1);
            }
            s.waitTicks(30).run(mc -> {
                SelfTest.stopCapture();
                if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            }).check("pop_round" + r, mc -> {
                // Deltas since the round's snapshot, so earlier rounds and scenes do not count.
                int started = Pops.started - base[0];
                int handed = Pops.handedOff - base[1];
                int dogs = Pops.watchdogs - base[2];
                int missing = 0, expected = 0;
                // Air at a placement's cell counts as missing. For the rest, only states
                // Pops.eligible accepts add to the number of pops expected.
                for (var q : places) {
                    if (mc.level.getBlockState(q.at()).isAir()) {
                        missing++;
                        continue;
                    }
                    if (Pops.eligible(mc.level.getBlockState(q.at()))) expected++;
                }
                // Average pop cost in ms per rendered frame; the frame count is clamped to at
                // least 1. Example: 4,000,000 ns over 40 frames gives 0.1 ms.
                double ms = (Pops.spentNanos - ns[0]) / 1e6
                        / Math.max(1, SelfTest.frames - frames0[0]);
                SnappyBlocks.LOG.info("[selftest] pop round {}: {} placed, {} eligible, {} popped, {} handed off,"
                                + " {} watchdog, {} missing, {} ms/frame",
                        round, places.size(), expected, started, handed, dogs, missing, String.format("%.4f", ms));
                // Failures are reported in order: missing blocks, a pop count that differs from
                // the eligible count, hand-offs that differ from pops or any watchdog, leftover
                // pops or hidden blocks, and a cost above 0.25 ms per frame.
                if (missing > 0) return missing + " of " + places.size() + " blocks not placed";
                if (started != expected) return "popped " + started + " of " + expected + " eligible";
                if (handed != started || dogs > 0)
                    return "handed off " + handed + " of " + started + ", " + dogs + " watchdog";
                if (Pops.active() > 0 || !Hidden.isEmpty())
                    return Pops.active() + " pops left, hidden set not empty";
                if (ms > 0.25) return String.format("%.3f ms/frame > 0.25", ms);
                // With the shadows property set, round 0 must also have drawn at least one pop
                // copy in the shadow pass.
                if (round == 0 && Boolean.getBoolean("snappy_blocks.selftest.shadows")
                        && Pops.shadowDrawn == 0)
                    return "no pop copy was drawn into the shadow pass";
                return null;
            });
        }
        // The speed scenes reuse the same area after the rounds.
        popSpeeds(s);
    }

    // Plants broken one by one must each get a burst.
    private static void plants(Script s) {
        // Plant ids come from a property, split on either '+' or ','.
        String[] plants = System.getProperty("snappy_blocks.plants",
                "minecraft:short_grass,minecraft:poppy,minecraft:fern,minecraft:dandelion")
                .split("[+,]");
        int[] base = new int[1];
        s.server(srv -> {
            cmd(srv, "fill -4 " + (Y - 1) + " -2 4 " + (Y - 1) + " 2 minecraft:grass_block");
            cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air");
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "tp @p 0.5 " + Y + " -2.5 0 35");
            cmd(srv, "gamemode survival @p");
            // Plants are centred on x = 0: with four plants, j - 2 puts them at x -2, -1, 0, 1.
            // The loop at 371 uses the same formula to find them again.
            for (int j = 0; j < plants.length; j++)
                cmd(srv, "setblock " + (j - plants.length / 2) + " " + Y
                        + " 0 " + plants[j]);
        }).waitTicks(20).run(mc -> {
            // Snapshot of Bursts.started before the first break.
            base[0] = Bursts.started;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("plants", 40 + plants.length * 12);
        });
        for (int i = 0; i < plants.length; i++) {
            final int x = i - plants.length / 2;
            // "destroy" makes the server break the plant as if mined, one plant every 12 ticks.
            s.server(srv -> cmd(srv, "setblock " + x + " " + Y + " 0 minecraft:air destroy"))
                    .waitTicks(12);
        }
        s.waitTicks(20).check("plants_burst", mc -> {
            int started = Bursts.started - base[0];
            SnappyBlocks.LOG.info("[selftest] plants: {} bursts for {} plants {}",
                    started, plants.length, java.util.Arrays.toString(plants));
            // Passes only with exactly one burst per plant.
            return started == plants.length
                    ? null : "bursts " + started + " of " + plants.length;
        });
    }

    // A shaking block inside a dirt wall must be taken out of the mesh and put back.
    private static void shakeEdge(Script s) {
        // The target sits at Y + 1 inside the dirt wall filled over x -4..3, y Y..103, z 0..1, so
        // it is surrounded by dirt except on its front face.
        BlockPos at = new BlockPos(0, Y + 1, 0);
        int[] base = new int[1];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "fill -4 " + Y + " 0 3 103 1 minecraft:dirt");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
            cmd(srv, "tp @p 2.0 " + Y + " -1.8 48 3");
        }).waitTicks(60).run(mc -> {
            // Forces the shake style with chips off; the check sets them to "pulse" and true, not
            // to what they were before.
            Config.get().pulseStyle = "shake";
            Config.get().chips = false;
            // Pulses.hid counts blocks taken out of the mesh; the check needs it to rise.
            base[0] = Pulses.hid;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("shakeedge", 100);
        }).waitTicks(4);
        // Six hits four ticks apart.
        for (int i = 0; i < 6; i++) s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(4);
        s.waitTicks(20).check("shakeedge", mc -> {
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            Config.get().pulseStyle = "pulse";
            Config.get().chips = true;
            // Passes when at least one block was hidden and none remains hidden after the hits
            // finished.
            return Pulses.hid > base[0] && Hidden.isEmpty()
                    ? null : "the block was not hidden and put back";
        }).server(srv -> platform(srv));
    }

    // Every pop style at 20 and 5 ticks per second, captured for review.
    private static void placeClip(Script s) {
        // Five placements, ordered so later ones build on earlier ones: the pumpkin clicks the top
        // of the hay placed at (0, Y, 1), and the bricks click the west face of the bookshelf at
        // (2, Y, 1) and land at (1, Y, 1).
        var shapes = java.util.List.of(
                new Place(new BlockPos(2, Y - 1, 1), Direction.UP, "bookshelf"),
                new Place(new BlockPos(0, Y - 1, 1), Direction.UP, "hay_block"),
                new Place(new BlockPos(-2, Y - 1, 1), Direction.UP, "oak_door"),
                new Place(new BlockPos(0, Y, 1), Direction.UP, "pumpkin"),
                new Place(new BlockPos(2, Y, 1), Direction.WEST, "bricks"));
        // Indexes 0 to 3 hold started, handed-off, watchdog and the per-style styled count at the
        // start of each clip.
        int[] base = new int[4];
        // Each tick rate is paired with every pop style, giving one named clip per pair, e.g.
        // "place-<style>-5".
        for (int rate : new int[]{20, 5}) {
            for (int style = 0; style < io.github.evmefen.snappyblocks.pop.Place.STYLES.length; style++) {
                // A final copy of the loop index for the lambdas, which use it to read Pops.styled
                // for this style.
                int n = style;
                String id = io.github.evmefen.snappyblocks.pop.Place.STYLES[style], name = "place-" + id + "-" + rate;
                s.server(srv -> {
                    cmd(srv, "gamerule send_command_feedback false");
                    cmd(srv, "gamemode creative @p");
                    // A grass floor over x -14..14, z -12..10, air above it, and a stone brick
                    // backdrop at z = 3.
                    cmd(srv, "fill -14 " + (Y - 1) + " -12 14 " + (Y - 1) + " 10 minecraft:grass_block");
                    cmd(srv, "fill -14 " + Y + " -12 14 106 10 minecraft:air");
                    cmd(srv, "fill -5 " + Y + " 3 5 102 3 minecraft:stone_bricks");
                    cmd(srv, "kill @e[type=item]");
                    cmd(srv, "tp @p 0.5 " + Y + " -2.9 0 22");
                }).waitTicks(60).run(mc -> {
                    // The style under test is set before the snapshot, so the styled count rises
                    // only from this clip's placements.
                    Config.get().popStyle = id;
                    mc.options.fov().set(55);
                    if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    mc.gui.hud.getChat().clearMessages(false);
                    base[0] = Pops.started;
                    base[1] = Pops.handedOff;
                    base[2] = Pops.watchdogs;
                    // Snapshot of this style's counter.
                    base[3] = Pops.styled[n];
                }).server(srv -> cmd(srv, "tick rate " + rate)).waitTicks(5)
                        .run(mc -> SelfTest.startCapture(name, 2000)).waitTicks(4);
                // Two ticks after the item is given and 13 after the click, so each shape takes 15
                // ticks.
                for (Place p : shapes) {
                    s.server(srv -> cmd(srv,
                                    "item replace entity @p weapon.mainhand with minecraft:" + p.item() + " 64"))
                            .waitTicks(2)
                            .run(mc -> {
                                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                                        new BlockHitResult(Vec3.atCenterOf(p.against()).relative(p.face(), 0.5),
                                                p.face(), p.against(), false));
                                // Logs which style the pop at the new cell ended up with.
                                SnappyBlocks.LOG.info("[selftest] {}: {} at {} -> {}",
                                        name, p.item(), p.at(), Pops.styleAt(p.at()));
                            })
                            .waitTicks(13);
                }
                // Checked after 20 more ticks. The door makes six pops from five placements, and
                // at least shapes.size() - 1, i.e. four, must be in the chosen style.
                s.waitTicks(20).check(name, mc -> {
                    SelfTest.stopCapture();
                    int started = Pops.started - base[0];
                    int handed = Pops.handedOff - base[1];
                    int dogs = Pops.watchdogs - base[2];
                    int styled = Pops.styled[n] - base[3];
                    SnappyBlocks.LOG.info("[selftest] {}: {} popped, {} in style, {} handed off, {} watchdog",
                            name, started, styled, handed, dogs);
                    // The door is two blocks.
                    if (started != shapes.size() + 1)
                        return started + " pops of " + (shapes.size() + 1) + " blocks";
                    if (styled < shapes.size() - 1) return styled + " in " + id;
                    // Every pop must be handed off, with no watchdog.
                    return handed == started && dogs == 0 ? null
                            : handed + " of " + started + " handed off, " + dogs + " watchdog";
                }).server(srv -> cmd(srv, "tick rate 20")).waitTicks(10);
            }
        }
        // Restores the default pop style and shows the HUD again after the last clip.
        s.run(mc -> {
            Config.get().popStyle = "pop";
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> platform(srv));
    }

    // One placement per pop style in sunlight, under a gap, under a roof and on top of a block.
    private static void placeLight(Script s) {
        // spots and places are matched by index. sun is open planks; gap puts bricks between the
        // stones at (2, Y, 1) and (0, Y, 1); roof puts planks under the spruce roof at x -4..-2;
        // top places planks on the stone at (-1, Y, 1), landing at (-1, Y + 1, 1).
        String[] spots = {"sun", "gap", "roof", "top"};
        List<Place> places = List.of(new Place(new BlockPos(3, Y - 1, 1), Direction.UP, "oak_planks"),
                new Place(new BlockPos(1, Y - 1, 1), Direction.UP, "bricks"),
                new Place(new BlockPos(-3, Y - 1, 1), Direction.UP, "oak_planks"),
                new Place(new BlockPos(-1, Y, 1), Direction.UP, "oak_planks"));
        String named = System.getProperty("snappy_blocks.selftest.styles", "");
        // The styles come from a property split on '+', with pop, twirl and drop by default.
        String[] styles = (named.isEmpty() ? "pop+twirl+drop" : named).split("[+]");
        for (String id : styles) {
            for (int spot = 0; spot < spots.length; spot++) {
                Place p = places.get(spot);
                String name = "light-" + id + "-" + spots[spot];
                // A fresh snapshot array per clip, captured by that clip's lambdas.
                int[] base = new int[2];
                s.server(srv -> {
                    cmd(srv, "gamerule send_command_feedback false");
                    cmd(srv, "gamemode creative @p");
                    // The time is set again for every clip, so all of them share the same sun.
                    cmd(srv, "time set 6000");
                    cmd(srv, "fill -14 " + (Y - 1) + " -12 14 " + (Y - 1) + " 10 minecraft:grass_block");
                    cmd(srv, "fill -14 " + Y + " -12 14 106 10 minecraft:air");
                    cmd(srv, "setblock 2 " + Y + " 1 minecraft:stone");
                    cmd(srv, "setblock 0 " + Y + " 1 minecraft:stone");
                    cmd(srv, "setblock -1 " + Y + " 1 minecraft:stone");
                    // A spruce roof at y 103 over x -4..-2, z 0..3, and a back wall at z = 3 up to
                    // 102, which shade the "roof" spot.
                    cmd(srv, "fill -4 103 0 -2 103 3 minecraft:spruce_planks");
                    cmd(srv, "fill -4 " + Y + " 3 -2 102 3 minecraft:spruce_planks");
                    cmd(srv, "kill @e[type=item]");
                    cmd(srv, "tp @p 0.5 " + Y + " -2.9 0 24");
                    cmd(srv, "item replace entity @p weapon.mainhand with minecraft:" + p.item() + " 64");
                }).waitTicks(80).run(mc -> {
                    Config.get().popStyle = id;
                    mc.options.fov().set(60);
                    // Ambient occlusion stays on unless the flat property is true.
                    mc.options.ambientOcclusion().set(!Boolean.getBoolean("snappy_blocks.selftest.flat"));
                    if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    mc.gui.hud.getChat().clearMessages(false);
                    base[0] = Pops.started;
                    base[1] = Pops.handedOff;
                }).server(srv -> cmd(srv, "tick rate 5")).waitTicks(4)
                        .run(mc -> SelfTest.startCapture(name, 600)).waitTicks(3)
                        .run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atCenterOf(p.against()).relative(p.face(), 0.5),
                                        p.face(), p.against(), false)))
                        .waitTicks(20).check(name, mc -> {
                            SelfTest.stopCapture();
                            int started = Pops.started - base[0];
                            int handed = Pops.handedOff - base[1];
                            // Exactly one pop and one hand-off for the single placement.
                            return started == 1 && handed == 1
                                    ? null : started + " popped, " + handed + " handed off";
                        }).server(srv -> cmd(srv, "tick rate 20")).waitTicks(5);
            }
        }
        s.run(mc -> {
            Config.get().popStyle = "pop";
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> platform(srv));
    }

    // A block placed into a bed of particles must relight them.
    private static void chipLight(Script s) {
        // The block is placed on top of the floor cell below at, so it lands on the particle bed
        // laid in the cell at.
        BlockPos at = new BlockPos(0, Y, 1);
        for (String id : new String[]{"pop", "drop"}) {
            String name = "chips-" + id;
            int[] base = new int[1];
            s.server(srv -> {
                cmd(srv, "gamerule send_command_feedback false");
                // Block drops are turned off for this scene and turned back on at the end.
                cmd(srv, "gamerule block_drops false");
                cmd(srv, "gamemode creative @p");
                cmd(srv, "time set 6000");
                cmd(srv, "fill -14 " + (Y - 1) + " -12 14 " + (Y - 1) + " 10 minecraft:smooth_stone");
                cmd(srv, "fill -14 " + Y + " -12 14 106 10 minecraft:air");
                cmd(srv, "kill @e[type=item]");
                cmd(srv, "tp @p 0.5 " + Y + " -1.2 0 27");
                cmd(srv, "item replace entity @p weapon.mainhand with minecraft:deepslate_bricks 64");
            }).waitTicks(80).run(mc -> {
                Config.get().popStyle = id;
                mc.options.fov().set(55);
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                mc.gui.hud.getChat().clearMessages(false);
            }).server(srv -> cmd(srv, "tick rate 5")).waitTicks(4).run(mc -> {
                // Lays 196 still snow-block particles on a 14 by 14 grid spaced 0.1 apart, 0.1
                // above the floor. The grid runs from 0.15 before the cell's corner to 0.15 past
                // its far edge: -0.15 + 13 * 0.1 = 1.15.
                BlockParticleOption crumb = new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.SNOW_BLOCK.defaultBlockState());
                for (int i = 0; i < 14; i++)
                    for (int k = 0; k < 14; k++)
                        mc.level.addParticle(crumb, at.getX() - 0.15 + i * 0.1, at.getY() + 0.1,
                                at.getZ() - 0.15 + k * 0.1, 0, 0, 0);
            }).waitTicks(3).run(mc -> {
                // The relit count is taken after the particles exist and just before capture
                // starts.
                base[0] = Probe.relit;
                SelfTest.startCapture(name, 600);
            }).waitTicks(2)
                    .run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(at.below()).relative(Direction.UP, 0.5),
                                    Direction.UP, at.below(), false)))
                    .waitTicks(14).check(name, mc -> {
                        SelfTest.stopCapture();
                        int lit = Probe.relit - base[0];
                        // Passes when the block is present and at least one particle was relit
                        // since the snapshot.
                        return !mc.level.getBlockState(at).isAir() && lit > 0 ? null
                                : "block " + mc.level.getBlockState(at) + ", " + lit + " particles relit";
                    }).server(srv -> cmd(srv, "tick rate 20")).waitTicks(5);
        }
        s.run(mc -> {
            Config.get().popStyle = "pop";
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> {
            // Restores drops and the platform for the scenes after.
            cmd(srv, "gamerule block_drops true");
            platform(srv);
        });
    }

    // Every landing style at 20 and 5 ticks per second, captured for review.
    private static void slimeClip(Script s) {
        // Four items dropped per clip, and the check wants exactly one landing per item.
        String[] items = {"apple", "slime_ball", "diamond", "bread"};
        int[] base = new int[1];
        // One clip per tick rate and landing style, e.g. "land-<style>-20".
        for (int rate : new int[]{20, 5}) {
            for (String id : ItemFx.LANDINGS) {
                String name = "land-" + id + "-" + rate;
                s.server(srv -> {
                    cmd(srv, "gamerule send_command_feedback false");
                    // Spectator mode keeps the player from collecting the items, on top of the
                    // long pickup delay from item().
                    cmd(srv, "gamemode spectator @p");
                    cmd(srv, "fill -14 " + (Y - 1) + " -12 14 " + (Y - 1) + " 10 minecraft:smooth_stone");
                    cmd(srv, "fill -14 " + Y + " -12 14 106 10 minecraft:air");
                    cmd(srv, "fill -5 " + Y + " 3 5 102 3 minecraft:stone_bricks");
                    cmd(srv, "kill @e[type=item]");
                    cmd(srv, "tp @p 0.5 " + Y + " -0.9 0 34");
                }).waitTicks(60).run(mc -> {
                    Config.get().landingStyle = id;
                    mc.options.fov().set(50);
                    if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    mc.gui.hud.getChat().clearMessages(false);
                    // Snapshot of ItemFx.landings before the drops.
                    base[0] = ItemFx.landings;
                }).server(srv -> cmd(srv, "tick rate " + rate)).waitTicks(5)
                        .run(mc -> SelfTest.startCapture(name, 2000)).waitTicks(4);
                for (int i = 0; i < items.length; i++) {
                    // Spreads the drops across x: 1.55, 0.85, 0.15, -0.55 for i = 0..3.
                    double x = 1.55 - 0.7 * i;
                    String stack = items[i];
                    // Summoned at y 102.6 with zero motion, so they fall straight onto the floor
                    // top at Y, four ticks apart.
                    s.server(srv -> cmd(srv, item(x, 102.6, 1.2, stack, 1, ",Motion:[0.0,0.0,0.0]"))).waitTicks(4);
                }
                s.waitTicks(36).check(name, mc -> {
                    SelfTest.stopCapture();
                    int landed = ItemFx.landings - base[0];
                    SnappyBlocks.LOG.info("[selftest] {}: {} landings", name, landed);
                    return landed == items.length ? null : landed + " landings of " + items.length;
                }).server(srv -> cmd(srv, "tick rate 20")).waitTicks(10);
            }
        }
        s.run(mc -> {
            // Sets the landing style to "slime" after the clips, not to whatever it was before.
            Config.get().landingStyle = "slime";
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> {
            cmd(srv, "kill @e[type=item]");
            platform(srv);
        });
    }

    // The twirl break style at 20 and 5 ticks per second, captured for review.
    private static void twirlClip(Script s) {
        // Absolute "x y z" strings that assume Y is 100: (2, 100, 0) in front of the wall, and two
        // cells inside the brick wall at y 101. targets, blocks and rest are matched by index.
        String[] targets = {"2 100 0", "0 101 1", "-2 101 1"};
        String[] blocks = {"pumpkin", "bookshelf", "deepslate_redstone_ore"};
        String[] rest = {"air", "air", "air"};
        int[] base = new int[3];
        for (int rate : new int[]{20, 5}) {
            String name = "twirl-" + rate;
            s.server(srv -> {
                cmd(srv, "gamerule send_command_feedback false");
                cmd(srv, "gamemode spectator @p");
                cmd(srv, "fill -14 " + (Y - 1) + " -12 14 " + (Y - 1) + " 8 minecraft:grass_block");
                cmd(srv, "fill -14 " + Y + " -12 14 106 8 minecraft:air");
                // A stone brick wall over x -4..4, y Y..102, z 1..2, with a spruce roof at 103;
                // the setblocks then put the target blocks into it.
                cmd(srv, "fill -4 " + Y + " 1 4 102 2 minecraft:stone_bricks");
                cmd(srv, "fill -4 103 0 4 103 2 minecraft:spruce_planks");
                for (int j = 0; j < targets.length; j++)
                    cmd(srv, "setblock " + targets[j] + " minecraft:" + blocks[j]);
                cmd(srv, "kill @e[type=item]");
                // Experience orbs are cleared along with items.
                cmd(srv, "kill @e[type=experience_orb]");
                cmd(srv, "tp @p 0.5 " + Y + " -3.4 0 9");
            }).waitTicks(100).run(mc -> {
                Config.get().breakStyle = "twirl";
                mc.options.fov().set(50);
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                // base[0] snapshots bursts and base[1] library draws.
                base[0] = Bursts.started;
                base[1] = Looks.drawn;
            }).server(srv -> cmd(srv, "tick rate " + rate)).waitTicks(5)
                    .run(mc -> SelfTest.startCapture(name, 2000)).waitTicks(8);
            for (int i = 0; i < targets.length; i++) {
                String at = targets[i];
                String left = rest[i];
                // Each target is broken with "destroy", leaving air, 18 ticks apart.
                s.server(srv -> cmd(srv, "setblock " + at + " minecraft:" + left + " destroy")).waitTicks(18);
            }
            s.check(name, mc -> {
                SelfTest.stopCapture();
                int started = Bursts.started - base[0];
                int looks = Looks.drawn - base[1];
                SnappyBlocks.LOG.info("[selftest] {}: {} bursts, {} library draws", name, started, looks);
                // The library counts as on unless the snappy_blocks.blocklook property is exactly
                // "false".
                boolean library = !"false".equals(System.getProperty("snappy_blocks.blocklook"));
                if (started != targets.length) return "bursts " + started + " of " + targets.length;
                // With the library on, there must be at least one library draw; with it off, there
                // must be none.
                return library == (looks > 0) ? null
                        : looks + " library draws with the library " + (library ? "on" : "off");
            }).server(srv -> cmd(srv, "tick rate 20")).waitTicks(10);
        }
        s.run(mc -> {
            Config.get().breakStyle = "burst";
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> platform(srv));
    }

    // Every break style in the open, against a wall and at double strength.
    private static void breaks(Script s) {
        // base holds started, claimed and watchdog snapshots; was[0] keeps the break style the
        // scene found, to restore at the end.
        int[] base = new int[3];
        String[] was = new String[1];
        s.server(srv -> {
            cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air");
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "tp @p 1.5 " + Y + " -1.7 28 27");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "gamerule send_command_feedback false");
        }).waitTicks(20).run(mc -> {
            was[0] = Config.get().breakStyle;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        });
        // Each break style is tried three ways: in the open, inside a stone wall, and at strength
        // 200 instead of 100.
        for (String style : Break.STYLES) {
            for (String kind : new String[]{"open", "wall", "strong"}) {
                boolean wall = kind.equals("wall");
                int strength = kind.equals("strong") ? 200 : 100;
                String name = "breaks-" + style + "-" + kind;
                s.server(srv -> {
                    // Fills or clears the 5 by 3 by 2 box at x -2..2, y Y..102, z 0..1, then puts
                    // a bookshelf at the origin inside it.
                    cmd(srv, "fill -2 " + Y + " 0 2 102 1 minecraft:" + (wall ? "stone" : "air"));
                    cmd(srv, "setblock 0 " + Y + " 0 minecraft:bookshelf");
                    cmd(srv, "kill @e[type=item]");
                }).waitTicks(15).run(mc -> {
                    Config.get().breakStyle = style;
                    Config.get().breakStrength = strength;
                    base[0] = Bursts.started;
                    base[1] = Bursts.claimed;
                    base[2] = Bursts.watchdogs;
                    // Capture starts three ticks before the server breaks the bookshelf.
                    SelfTest.startCapture(name, 60);
                }).waitTicks(3).server(srv -> cmd(srv, "setblock 0 " + Y + " 0 minecraft:air destroy"))
                        .waitTicks(40).check(name, mc -> {
                            SelfTest.stopCapture();
                            int started = Bursts.started - base[0];
                            int claimed = Bursts.claimed - base[1];
                            int dogs = Bursts.watchdogs - base[2];
                            // One burst, at least one claimed drop, no watchdog and no drop still
                            // hidden after 40 ticks.
                            if (started != 1) return "bursts " + started + " of 1";
                            if (claimed < 1 || dogs > 0) return "claimed " + claimed + ", " + dogs + " by watchdog";
                            if (Bursts.hiddenDrops() > 0) return Bursts.hiddenDrops() + " drops still hidden";
                            return null;
                        });
            }
        }
        // The speed runs and the cover test reuse the open-area setup before the settings are
        // restored.
        breakSpeeds(s);
        s.run(mc -> {
            Config.get().breakStyle = was[0];
            Config.get().breakStrength = 100;
            Config.get().breakSpeed = 100;
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
        }).server(srv -> platform(srv));
    }

    /**
     * base[3] holds the covered count for the final cover test.
     */
    private static void breakSpeeds(Script s) {
        int[] base = new int[4];
        for (String style : Break.STYLES) {
            // Each style is tried at break speeds 50 and 150.
            for (int speed : new int[]{50, 150}) {
                String name = "breaks-" + style + "-speed" + speed;
                s.server(srv -> {
                    cmd(srv, "fill -2 " + Y + " 0 2 102 1 minecraft:air");
                    cmd(srv, "setblock 0 " + Y + " 0 minecraft:bookshelf");
                    cmd(srv, "kill @e[type=item]");
                }).waitTicks(15).run(mc -> {
                    Config.get().breakStyle = style;
                    Config.get().breakStrength = 100;
                    Config.get().breakSpeed = speed;
                    base[0] = Bursts.started;
                    base[1] = Bursts.claimed;
                    base[2] = Bursts.watchdogs;
                    // latestReveal is zeroed so the check reads only this break's latest planned
                    // reveal.
                    Bursts.latestReveal = 0;
                    SelfTest.startCapture(name, 90);
                }).waitTicks(3).server(srv -> cmd(srv, "setblock 0 " + Y + " 0 minecraft:air destroy"))
                        .waitTicks(45).check(name, mc -> {
                            SelfTest.stopCapture();
                            int started = Bursts.started - base[0];
                            int claimed = Bursts.claimed - base[1];
                            int dogs = Bursts.watchdogs - base[2];
                            SnappyBlocks.LOG.info("[selftest] {}: latest reveal {} ticks, {} claimed",
                                    name, r2(Bursts.latestReveal), claimed);
                            if (started != 1) return "bursts " + started + " of 1";
                            if (claimed < 1 || dogs > 0) return "claimed " + claimed + ", " + dogs + " by watchdog";
                            // Below speed 100, every hidden drop must be planned to reveal by tick
                            // 8.
                            if (speed < 100 && Bursts.latestReveal > 8)
                                return "a drop planned for tick " + Bursts.latestReveal;
                            // The burst must be finished, with no drop hidden and no burst left
                            // running.
                            return Bursts.hiddenDrops() <= 0 && Bursts.active() <= 0 ? null
                                    : Bursts.hiddenDrops() + " drops hidden, " + Bursts.active() + " bursts left";
                        });
            }
        }
        // A block placed into a running burst covers it.
        s.server(srv -> {
            cmd(srv, "setblock 0 " + Y + " 0 minecraft:bookshelf");
            cmd(srv, "kill @e[type=item]");
        }).waitTicks(15).run(mc -> {
            // Break speed 50 is set before the break, and stone goes into the same cell three
            // ticks after it; covered must rise by exactly one.
            Config.get().breakSpeed = 50;
            base[3] = Bursts.covered;
        }).server(srv -> cmd(srv, "setblock 0 " + Y + " 0 minecraft:air destroy")).waitTicks(3)
                .server(srv -> cmd(srv, "setblock 0 " + Y + " 0 minecraft:stone")).waitTicks(4)
                .check("breaks-replaced", mc -> Bursts.covered - base[3] == 1
                        ? null : (Bursts.covered - base[3]) + " bursts covered by the new block")
                .waitTicks(30);
    }

    private static void popSpeeds(Script s) {
        int[] base = new int[3];
        BlockPos under = new BlockPos(0, Y - 1, 0);
        // want = 500.0 / speed: 12.5 ticks at speed 40 and about 3.33 at 150.
        for (int speed : new int[]{40, 150}) {
            String name = "pop-speed" + speed;
            s.server(srv -> {
                cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air");
                cmd(srv, "tp @p 0.5 " + Y + " -2.5 0 35");
                cmd(srv, "gamemode creative @p");
                cmd(srv, "item replace entity @p weapon.mainhand with minecraft:bricks 64");
            }).waitTicks(20).run(mc -> {
                Config.get().popSpeed = speed;
                base[0] = Pops.started;
                base[1] = Pops.handedOff;
                base[2] = Pops.watchdogs;
                // maxLife is zeroed so the check reads only this pop.
                Pops.maxLife = 0;
                SelfTest.startCapture(name, 60);
                // Places the held bricks on top of under, which lands at (0, Y, 0).
                ScaleScenes.place(mc, under, Direction.UP);
            }).waitTicks(30).check(name, mc -> {
                SelfTest.stopCapture();
                int started = Pops.started - base[0];
                int handed = Pops.handedOff - base[1];
                int dogs = Pops.watchdogs - base[2];
                double want = 500.0 / speed;
                SnappyBlocks.LOG.info("[selftest] {}: copy stood in for {} ticks (pop {})",
                        name, r2(Pops.maxLife), r2(want));
                if (started != 1 || handed != 1 || dogs > 0)
                    return started + " popped, " + handed + " handed off, " + dogs + " watchdog";
                // Accepts a life from 0.01 below want to 5 above it, e.g. 12.49 to 17.5 ticks at
                // speed 40.
                return Pops.maxLife >= want - 0.01 && Pops.maxLife <= want + 5.0 ? null
                        : "a pop of " + want + " ticks lasted " + Pops.maxLife;
            });
        }
        // Restores pop speed 100 and clears the test area.
        s.run(mc -> Config.get().popSpeed = 100)
                .server(srv -> cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air"));
    }

    private static void burst(Script s) {
        // Five blocks at x -2..2; four of them drop an item.
        String[] blocks = {"dirt", "stone", "oak_log", "glass", "oak_planks"};
        // Glass drops nothing.
        int drops = 4;
        // Indexes: started, claimed, revealed, watchdogs.
        int[] base = new int[4];
        s.server(srv -> {
            cmd(srv, "fill -4 " + Y + " -2 4 103 2 minecraft:air");
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "tp @p 0.5 " + Y + " -3.0 0 45");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "gamerule send_command_feedback false");
            for (int j = 0; j < blocks.length; j++)
                cmd(srv, "setblock " + (j - 2) + " " + Y + " 0 minecraft:" + blocks[j]);
        }).waitTicks(20).run(mc -> {
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
            base[2] = Bursts.revealed;
            base[3] = Bursts.watchdogs;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("burst", 240);
        });
        for (int i = 0; i < blocks.length; i++) {
            final int x = i - 2;
            // Breaks one block every 12 ticks from x = -2 upward.
            s.server(srv -> cmd(srv, "setblock " + x + " " + Y + " 0 minecraft:air destroy")).waitTicks(12);
        }
        s.waitTicks(30).check("burst_server", mc -> {
            int started = Bursts.started - base[0];
            int claimed = Bursts.claimed - base[1];
            int revealed = Bursts.revealed - base[2];
            int dogs = Bursts.watchdogs - base[3];
            SnappyBlocks.LOG.info("[selftest] burst server: {} bursts, {} claimed, {} revealed, {} watchdog, {} live, {} hidden",
                    started, claimed, revealed, dogs, Bursts.active(), Bursts.hiddenDrops());
            // Every block must burst, exactly four drops must be claimed, and each claimed drop
            // must be revealed without a watchdog.
            if (started != blocks.length) return "bursts " + started + " of " + blocks.length;
            if (claimed != drops) return "claimed " + claimed + " of " + drops + " drops";
            if (revealed != claimed || dogs > 0)
                return "revealed " + revealed + " of " + claimed + ", " + dogs + " by watchdog";
            if (Bursts.hiddenDrops() > 0) return Bursts.hiddenDrops() + " drops still hidden";
            // meshWaits is read as a total rather than against a snapshot, so any watchdog-started
            // burst earlier in the session also fails this check.
            if (Bursts.meshWaits > 0)
                return Bursts.meshWaits + " bursts started by the watchdog (no remesh within 150 ms)";
            return null;
        });

        // The same burst on a block the player mines.
        BlockPos dirt = new BlockPos(0, Y, -1);
        s.server(srv -> {
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "setblock 0 " + Y + " -1 minecraft:dirt");
        }).waitTicks(10).run(mc -> {
            // Slot 8 is selected and only started, claimed and watchdogs are snapshotted again;
            // revealed is not checked for this break.
            TestCompat.selectSlot(mc.player, 8);
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
            base[3] = Bursts.watchdogs;
        }).waitTicks(4).run(mc -> {
            aim(mc, dirt);
            SelfTest.attack = true;
        }).until("dirt to break", 200, mc -> {
            aim(mc, dirt);
            if (!mc.level.getBlockState(dirt).isAir()) return false;
            SelfTest.attack = false;
            return true;
        }).waitTicks(30).check("burst_predicted", mc -> {
            // Stops the "burst" capture started before the server breaks, so the clip also covers
            // this mined break.
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            int started = Bursts.started - base[0];
            int claimed = Bursts.claimed - base[1];
            int dogs = Bursts.watchdogs - base[3];
            if (started != 1) return "bursts " + started + " of 1";
            // Exactly one claimed drop and no watchdog.
            return claimed == 1 && dogs <= 0 ? null : "claimed " + claimed + " of 1, " + dogs + " by watchdog";
        });
    }

    /**
     * Shared mining helper. It aims and attacks until the block at the position is air, re-aiming
     * on every poll and lowering the attack flag on the poll that sees air; the timeout bounds the
     * wait.
     */
    static void mine(Script s, BlockPos at, int timeout) {
        s.run(mc -> {
            aim(mc, at);
            SelfTest.attack = true;
        }).until("mining " + at, timeout, mc -> {
            aim(mc, at);
            if (!mc.level.getBlockState(at).isAir()) return false;
            SelfTest.attack = false;
            return true;
        });
    }

    static void clearArea(MinecraftServer srv) {
        // Clears x -6..6, y Y..103, z -2..6, removes every entity except players, and turns off
        // command feedback.
        cmd(srv, "fill -6 " + Y + " -2 6 103 6 minecraft:air");
        cmd(srv, "kill @e[type=!player]");
        cmd(srv, "gamerule send_command_feedback false");
    }

    /** A summon command for an item that can't be picked up unless {@code extra} says otherwise. */
    static String item(double x, double y, double z, String id, int count, String extra) {
        // Builds a summon command with PickupDelay 32767 followed by the extra text. For example,
        // item(0.5, 100.5, -0.5, "apple", 1, "") gives summon item 0.5 100.5 -0.5
        // {Item:{id:"minecraft:apple",count:1},PickupDelay:32767}.
        return "summon item " + x + " " + y + " " + z + " {Item:{id:\"minecraft:" + id + "\",count:" + count
                + "},PickupDelay:32767" + extra + "}";
    }

    private static void landing(Script s) {
        int[] base = new int[3];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
            // Landing surfaces under the drops: wool at (2, Y - 1, 2), grass at (-2, Y - 1, 2),
            // and water at (4, Y - 1, 4).
            cmd(srv, "setblock 2 " + (Y - 1) + " 2 minecraft:white_wool");
            cmd(srv, "setblock -2 " + (Y - 1) + " 2 minecraft:grass_block");
            cmd(srv, "setblock 4 " + (Y - 1) + " 4 minecraft:water");
        }).waitTicks(20).run(mc -> {
            base[0] = ItemFx.landings;
            base[1] = ItemFx.sounds;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("landing", 60);
        }).server(srv -> {
            // Each item falls 3.5 blocks onto a different surface: stone on the platform, the
            // apple onto wool, the bone onto grass and the stick into water.
            cmd(srv, item(0.5, Y + 3.5, 2.5, "stone", 1, ""));
            cmd(srv, item(2.5, Y + 3.5, 2.5, "apple", 1, ""));
            cmd(srv, item(-1.5, Y + 3.5, 2.5, "bone", 1, ""));
            cmd(srv, item(4.5, Y + 3.5, 4.5, "stick", 1, ""));
            // A crowd of stacks in one spot: none of them should hop.
            for (int i = 0; i < 20; i++)
                cmd(srv, item(-3.5 + i * 0.01, Y + 3.5, 5.5, "cobblestone", 64, ""));
        }).waitTicks(50).check("landing_hop", mc -> {
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            int landed = ItemFx.landings - base[0];
            int sounds = ItemFx.sounds - base[1];
            SnappyBlocks.LOG.info("[selftest] landing: {} landings, {} sounds, {} tracked",
                    landed, sounds, ItemFx.tracked);
            // Three landings and three landing sounds; the twenty crowded stacks must add none.
            if (landed != 3) return landed + " landings (3 expected: stone, wool, grass; none in water or the crowd)";
            return sounds == 3 ? null : sounds + " landing sounds";
        }).server(srv -> {
            cmd(srv, "kill @e[type=item]");
            // A single stack of stone in hotbar slot 0, selected and dropped from the hand, must
            // count as exactly one throw.
            cmd(srv, "item replace entity @p hotbar.0 with minecraft:stone 8");
        }).waitTicks(10).run(mc -> {
            TestCompat.selectSlot(mc.player, 0);
            base[2] = ItemFx.thrown;
            TestCompat.drop(mc);
        }).waitTicks(10)
                .check("landing_throw", mc -> ItemFx.thrown - base[2] == 1
                        ? null : (ItemFx.thrown - base[2]) + " throws from the hand")
                .server(srv -> cmd(srv, "kill @e[type=item]"));
    }

    /**
     * Two stone stacks of 3 and 5, 0.4 apart, with pickup delay 200 so the player does not take
     * them.
     */
    private static void merge(Script s) {
        int[] base = new int[2];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
        }).waitTicks(20).run(mc -> {
            base[0] = Ghosts.merges;
            base[1] = Ghosts.despawns;
        }).server(srv -> {
            cmd(srv, "summon item 0.3 " + Y + " 1.5 {Item:{id:\"minecraft:stone\",count:3},PickupDelay:200}");
            cmd(srv, "summon item 0.7 " + Y + " 1.5 {Item:{id:\"minecraft:stone\",count:5},PickupDelay:200}");
        }).waitTicks(60).check("merge_slide", mc -> {
            int merged = Ghosts.merges - base[0];
            int gone = Ghosts.despawns - base[1];
            // Counts item entities within six blocks of the player; exactly one means the server
            // merged them.
            long stacks = mc.level.getEntitiesOfClass(ItemEntity.class, mc.player.getBoundingBox().inflate(6)).size();
            if (stacks != 1) return stacks + " stacks left (the server didn't merge)";
            // Exactly one merge slide and no despawn shrink.
            return merged == 1 && gone == 0 ? null : merged + " merge slides, " + gone + " despawn shrinks";
        }).server(srv -> cmd(srv, "kill @e[type=item]"));
    }

    private static void despawn(Script s) {
        int[] base = new int[2];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
        }).waitTicks(20).run(mc -> {
            base[0] = Ghosts.merges;
            base[1] = Ghosts.despawns;
        }).server(srv -> cmd(srv, item(0.5, Y, 1.5, "apple", 1, ",Age:5980"))).waitTicks(50)
                .check("despawn_shrink", mc -> {
                    int merged = Ghosts.merges - base[0];
                    int gone = Ghosts.despawns - base[1];
                    long left = mc.level.getEntitiesOfClass(ItemEntity.class,
                            mc.player.getBoundingBox().inflate(6)).size();
                    // The apple must be gone, no ghost must remain, and exactly one despawn shrink
                    // and no merge slide must have been counted.
                    if (left != 0) return "the apple didn't despawn";
                    if (Ghosts.active() != 0) return Ghosts.active() + " ghosts left";
                    return gone == 1 && merged == 0 ? null : gone + " despawn shrinks, " + merged + " merge slides";
                });
    }

    // A thousand item stacks: the tracking stays capped, and /kill leaves a capped number of ghosts.
    private static void farm(Script s) {
        int[] base = new int[1];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            // A 10 by 10 grid with ten stacks per cell, each offset 0.05 along x, gives 1000
            // stacks of 64 cobblestone.
            for (int x = 0; x < 10; x++)
                for (int z = 0; z < 10; z++)
                    for (int i = 0; i < 10; i++)
                        cmd(srv, item(-4.5 + x + i * 0.05, Y + 0.5, 1.5 + z, "cobblestone", 64, ""));
        }).waitTicks(40).check("farm1000_cap", mc -> {
            long n = mc.level.getEntitiesOfClass(ItemEntity.class, mc.player.getBoundingBox().inflate(16)).size();
            SnappyBlocks.LOG.info("[selftest] farm: {} items, {} tracked", n, ItemFx.tracked);
            // At least 1000 items must exist near the player, but no more than 64 may be tracked.
            if (n < 1000) return "only " + n + " items";
            return ItemFx.tracked <= 64 ? null : ItemFx.tracked + " items tracked";
        }).run(mc -> base[0] = Ghosts.despawns).server(srv -> cmd(srv, "kill @e[type=item]")).waitTicks(1)
                .check("farm1000_kill", mc -> {
                    // One tick after /kill, between 1 and 64 ghosts must be live; ten ticks later
                    // none may be.
                    int ghosts = Ghosts.active();
                    return ghosts > 0 && ghosts <= 64 ? null : ghosts + " ghosts after /kill";
                })
                .waitTicks(10)
                .check("farm1000_clear", mc -> Ghosts.active() == 0 ? null : Ghosts.active() + " ghosts left");
    }

    private static void pickup(Script s) {
        int[] base = new int[6];
        // Takes fresh snapshots of pickups, slot flights, slot bumps, hidden slots and retargets;
        // each part of the scene calls it again before its own pickup.
        Runnable snap = () -> {
            base[0] = Ghosts.pickups;
            base[1] = Ghosts.slotFlights;
            base[2] = Ghosts.slotBumps;
            base[3] = Ghosts.hiddenSlots;
            base[4] = Ghosts.retargets;
        };
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
            // Slot 3 already holds 10 stone and slot 0 a stick, so picked-up stone has a stack to
            // join and a new item has slot 1 as the first free slot.
            cmd(srv, "item replace entity @p hotbar.3 with minecraft:stone 10");
            cmd(srv, "item replace entity @p hotbar.0 with minecraft:stick");
        }).waitTicks(20).run(mc -> {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            TestCompat.selectSlot(mc.player, 0);
            snap.run();
        }).server(srv -> {
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 55");
            // The stone sits at z 0.6; the player moves to z -0.5 afterwards and walks into it.
            cmd(srv, "summon item 0.5 " + Y + " 0.6 {Item:{id:\"minecraft:stone\",count:4},PickupDelay:0}");
        }).waitTicks(20).run(mc -> {
            mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
            SelfTest.startCapture("pickup", 60);
        }).waitTicks(3).server(srv -> cmd(srv, "tp @p 0.5 " + Y + " -0.5 0 55")).waitTicks(40)
                .check("pickup_slot", mc -> {
                    SelfTest.stopCapture();
                    mc.options.chatVisibility().set(ChatVisiblity.FULL);
                    int picks = Ghosts.pickups - base[0];
                    int flights = Ghosts.slotFlights - base[1];
                    int bumps = Ghosts.slotBumps - base[2];
                    SnappyBlocks.LOG.info("[selftest] pickup: {} pickups, {} slot flights to {}, {} bumps, {} retargets",
                            picks, flights, Ghosts.lastSlot, bumps, Ghosts.retargets - base[4]);
                    // 10 + 4 stone must now be in slot 3, with exactly one pickup, one flight, the
                    // last flight aimed at slot 3 and one slot bump.
                    if (mc.player.getInventory().getItem(3).getCount() != 14)
                        return "slot 3 holds " + mc.player.getInventory().getItem(3);
                    if (picks != 1 || flights != 1) return picks + " pickups, " + flights + " slot flights";
                    if (Ghosts.lastSlot != 3) return "flew to slot " + Ghosts.lastSlot;
                    return bumps == 1 ? null : bumps + " slot bumps";
                })
                .run(mc -> snap.run())
                .server(srv -> cmd(srv,
                        "summon item 0.5 " + Y + " -1.4 {Item:{id:\"minecraft:apple\",count:1},PickupDelay:10}"))
                .waitTicks(40)
                .check("pickup_empty_slot", mc -> {
                    int flights = Ghosts.slotFlights - base[1];
                    int hidden = Ghosts.hiddenSlots - base[3];
                    int bumps = Ghosts.slotBumps - base[2];
                    // The apple must reach slot 1, that slot must no longer be hidden, and
                    // flights, hidden slots and bumps must each have risen by exactly one.
                    if (!mc.player.getInventory().getItem(1).is(Items.APPLE))
                        return "apple went to " + mc.player.getInventory().findSlotMatchingItem(new ItemStack(Items.APPLE));
                    if (Ghosts.hiddenSlot(mc.player.getInventory().getItem(1))) return "slot 1 still hidden";
                    return flights == 1 && hidden == 1 && bumps == 1 && Ghosts.lastSlot == 1 ? null
                            : flights + " flights, " + hidden + " hidden slots, " + bumps + " bumps, slot " + Ghosts.lastSlot;
                })
                .run(mc -> {
                    // The same pickup in third person; the camera goes back to first person in the
                    // check.
                    mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    snap.run();
                })
                .server(srv -> cmd(srv,
                        "summon item 0.5 " + Y + " -1.4 {Item:{id:\"minecraft:stone\",count:1},PickupDelay:10}"))
                .waitTicks(40)
                // No flight to the hotbar in third person.
                .check("pickup_third_person", mc -> {
                    mc.options.setCameraType(CameraType.FIRST_PERSON);
                    int picks = Ghosts.pickups - base[0];
                    int flights = Ghosts.slotFlights - base[1];
                    // One pickup, no slot flight and no ghost left.
                    return picks == 1 && flights == 0 && Ghosts.active() == 0 ? null
                            : picks + " pickups, " + flights + " slot flights, " + Ghosts.active() + " live";
                });
    }

    // Sprinting through a line of items: every flight must end on its slot.
    private static void pickupWalk(Script s) {
        int[] base = new int[2];
        s.server(srv -> {
            clearArea(srv);
            // Starts the player at z -10 facing +z, so sprinting forward runs through the items.
            cmd(srv, "tp @p 0.5 " + Y + " -10.0 0 0");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
            cmd(srv, "item replace entity @p hotbar.3 with minecraft:stone 10");
            cmd(srv, "item replace entity @p hotbar.0 with minecraft:stick");
        }).waitTicks(20).run(mc -> {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            TestCompat.selectSlot(mc.player, 0);
            mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
            base[0] = Ghosts.pickups;
            base[1] = Ghosts.slotFlights;
            // Clears the trace and turns recording on, so only this walk's flight frames are kept.
            Ghosts.trace.clear();
            Ghosts.record = true;
            SelfTest.startCapture("pickupwalk", 100);
        }).server(srv -> {
            // The ".5" is appended to the text, so z values -6, -2, 2, 6 become -6.5, -2.5, 2.5,
            // 6.5.
            for (int z = -6; z <= 6; z += 4)
                cmd(srv, "summon item 0.5 " + Y + " " + z + ".5 {Item:{id:\"minecraft:stone\",count:1},PickupDelay:0}");
        }).run(mc -> {
            // Holds forward and sprint for 75 ticks, then releases both and stops recording.
            mc.options.keyUp.setDown(true);
            mc.options.keySprint.setDown(true);
        }).waitTicks(75).run(mc -> {
            mc.options.keyUp.setDown(false);
            mc.options.keySprint.setDown(false);
            Ghosts.record = false;
            SelfTest.stopCapture();
            mc.options.chatVisibility().set(ChatVisiblity.FULL);
        }).waitTicks(10).check("pickupwalk_slot", mc -> {
            int picks = Ghosts.pickups - base[0];
            int flights = Ghosts.slotFlights - base[1];
            // Traced frames grouped by item (r[0]).
            Map<Integer, List<double[]>> byItem = new TreeMap<>();
            for (double[] r : Ghosts.trace)
                byItem.computeIfAbsent((int) r[0], k -> new ArrayList<>()).add(r);
            double worst = 0;
            int hidden = 0;
            for (List<double[]> frames : byItem.values()) {
                int inView = 0;
                double gap = 0;
                for (double[] r : frames) {
                    // A frame counts as in view when r[4] is positive and both screen coordinates
                    // lie within -1..1.
                    if (r[4] > 0 && Math.abs(r[2]) <= 1 && Math.abs(r[3]) <= 1) inView++;
                    // Only frames whose r[1] is at least 0.5 count toward the gap. With r[4]
                    // positive the gap is the distance from (r[2], r[3]) to the slot at (r[5],
                    // r[6]); otherwise it is 9.0, which always fails.
                    if (r[1] >= 0.5)
                        gap = Math.max(gap, r[4] > 0 ? Math.hypot(r[2] - r[5], r[3] - r[6]) : 9.0);
                }
                double[] first = frames.get(0);
                double[] mid = frames.get(frames.size() / 2);
                double[] last = frames.get(frames.size() - 1);
                StringBuilder path = new StringBuilder();
                for (double[] r : frames)
                    path.append(String.format(Locale.ROOT, " %.2f:e%.2f:(%.2f,%.2f)->t(%.2f,%.2f)",
                            r[1], r[9], r[2], r[3], r[7], r[8]));
                SnappyBlocks.LOG.info("[selftest] pickupwalk path {}:{}", (int) frames.get(0)[0], path);
                SnappyBlocks.LOG.info("[selftest] pickupwalk item {}: {} frames, {} in view; ndc first ({}, {}) mid ({}, {}) last ({}, {}) slot ({}, {}); gap in 2nd half {}",
                        (int) first[0], frames.size(), inView, r2(first[2]), r2(first[3]), r2(mid[2]), r2(mid[3]),
                        r2(last[2]), r2(last[3]), r2(last[5]), r2(last[6]), r2(gap));
                worst = Math.max(worst, gap);
                // An item counts as mostly out of view when fewer than half its frames were in
                // view.
                if (inView * 2 < frames.size()) hidden++;
            }
            SnappyBlocks.LOG.info("[selftest] pickupwalk: {} pickups, {} slot flights, {} items traced, worst gap {}, {} mostly out of view",
                    picks, flights, byItem.size(), r2(worst), hidden);
            // At least four pickups and four flights. Then the worst second-half gap must not
            // exceed 0.2, e.g. (0.1, -0.8) against a slot at (0.1, -0.95) gives 0.15 and passes.
            if (picks < 4 || flights < 4) return picks + " pickups, " + flights + " slot flights";
            return worst > 0.2
                    ? "a flight stayed " + r2(worst) + " (screen widths) from its slot in the second half" : null;
        });
    }

    private static double r2(double v) {
        // Rounds to two decimals for logs, e.g. 3.14159 becomes 3.14.
        return Math.round(v * 100.0) / 100.0;
    }

    private static void pulse(Script s) {
        BlockPos at = new BlockPos(0, Y, 0);
        int[] base = new int[4];
        s.server(srv -> {
            clearArea(srv);
            // The block id comes from a property, stone by default.
            cmd(srv, "setblock 0 " + Y + " 0 " + System.getProperty("snappy_blocks.selftest.block", "minecraft:stone"));
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            if (Boolean.getBoolean("snappy_blocks.selftest.cave")) {
                // The cave option boxes the area: a roof at 103, walls at x = -4, x = 4 and z =
                // -6, and a torch at (2, 101, -2) unless notorch is set.
                cmd(srv, "fill -4 103 -6 4 103 4 minecraft:stone");
                cmd(srv, "fill -4 103 -6 -4 " + Y + " 4 minecraft:stone");
                cmd(srv, "fill 4 103 -6 4 " + Y + " 4 minecraft:stone");
                cmd(srv, "fill -4 103 -6 4 " + Y + " -6 minecraft:stone");
                if (!Boolean.getBoolean("snappy_blocks.selftest.notorch"))
                    cmd(srv, "setblock 2 101 -2 minecraft:torch");
            }
            if (Boolean.getBoolean("snappy_blocks.selftest.embed")) {
                // Encases the target in deepslate; the first fill also covers the origin, so the
                // target block is set again after the fills.
                cmd(srv, "fill -1 99 0 1 101 1 minecraft:deepslate");
                cmd(srv, "fill -1 99 -1 -1 101 -1 minecraft:deepslate");
                cmd(srv, "fill 1 99 -1 1 101 -1 minecraft:deepslate");
                cmd(srv, "fill -1 101 -1 1 101 -1 minecraft:deepslate");
                cmd(srv, "fill -1 99 -1 1 99 -1 minecraft:deepslate");
                cmd(srv, "setblock 0 " + Y + " 0 " + System.getProperty("snappy_blocks.selftest.block", "minecraft:stone"));
            }
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
        }).waitTicks(20).run(mc -> {
            // The pulse style comes from a property, "pulse" by default.
            Config.get().pulseStyle = System.getProperty("snappy_blocks.selftest.style", "pulse");
            TestCompat.selectSlot(mc.player, 8);
            base[0] = Pulses.started;
            base[1] = Probe.hitEvents;
            base[2] = Probe.cracks;
            base[3] = Probe.outlines;
        }).waitTicks(6)
                .check("pulse_outline", mc -> Probe.outlines == base[3]
                        ? "the selection-outline hook never ran on the targeted block" : null)
                .run(mc -> {
                    if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    SelfTest.startCapture("pulse", 120);
                }).waitTicks(4);
        // The still option skips mining: eight direct hits 12 ticks apart, and the check then
        // returns success after undoing capture and HUD.
        if (Boolean.getBoolean("snappy_blocks.selftest.still")) {
            s.run(mc -> aim(mc, at));
            for (int i = 0; i < 8; i++) s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(12);
        } else {
            mine(s, at, 400);
        }
        s.waitTicks(10).check("pulse_hits", mc -> {
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            if (Boolean.getBoolean("snappy_blocks.selftest.still")) return null;
            int pulses = Pulses.started - base[0];
            int hits = Probe.hitEvents - base[1];
            SnappyBlocks.LOG.info("[selftest] pulse: {} pulses for {} server hits, {} live",
                    pulses, hits, Pulses.active());
            // Under a shader pack with the pulse.shaded tune below 0.5, no pulse copy may be
            // drawn. Otherwise there must be at least ten server hits and at least one pulse per
            // hit.
            if (ShaderPack.active() && Tune.get("pulse.shaded") < 0.5) {
                // Under a shader pack the pulse copies stay off unless tuned on.
                if (pulses > 0) return pulses + " pulse copies drawn under a shader pack";
            } else {
                if (hits < 10) return "only " + hits + " server hits";
                if (pulses < hits) return pulses + " pulses for " + hits + " hits";
            }
            // After the break, no pulse may still run, and the crack overlay hook must have run.
            if (Pulses.active() > 0) return Pulses.active() + " pulses left after the break";
            if (Probe.cracks == base[2]) return "the crack-overlay hook never ran while mining";
            return null;
        });
    }

    // One real mining round, then every pulse style against a wall and in the open.
    private static void mining(Script s) {
        BlockPos spot = new BlockPos(0, Y, 0);
        BlockPos higher = spot.above();
        int[] base = new int[3];
        // Two rounds per style, one against a wall and one in the open, after the first round that
        // really mines.
        int styleRounds = Pulses.STYLES.length * 2;
        for (int round = 0; round < 1 + styleRounds; round++) {
            boolean real = round == 0;
            // Round 0 is mined in the shake style against a wall, one block up. Round k from 1
            // uses style (k - 1) / 2 and is against a wall when k is even: round 1 is style 0
            // open, round 2 style 0 wall, round 3 style 1 open.
            String style = real ? "shake"
                    : Pulses.STYLES[(round - 1) / 2];
            boolean wall = real || round % 2 == 0;
            String name = "mining-" + style + (wall ? "-wall" : "-open") + (real ? "-mined" : "");
            BlockPos at = real ? higher : spot;
            s.server(srv -> {
                clearArea(srv);
                // Fills x -2..2, y Y..102, z 0..1 with deepslate for a wall round or air for an
                // open one, then puts stone at the target's height.
                cmd(srv, "fill -2 " + Y + " 0 2 102 1 minecraft:"
                        + (wall ? "deepslate" : "air"));
                cmd(srv, "setblock 0 " + at.getY() + " 0 minecraft:stone");
                cmd(srv, "tp @p 1.5 " + Y + " -1.7 28 27");
                cmd(srv, "gamemode survival @p");
                cmd(srv, "clear @p");
            }).waitTicks(20).run(mc -> {
                Config.get().pulseStyle = style;
                TestCompat.selectSlot(mc.player, 8);
                base[0] = Pulses.started;
                base[1] = Probe.cracks;
                base[2] = Pulses.hid;
                // The watchdog count is zeroed here rather than snapshotted.
                Pulses.watchdogs = 0;
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                aim(mc, at);
            }).waitTicks(4).run(mc -> SelfTest.startCapture(name, 90));
            if (real) {
                mine(s, at, 400);
            } else {
                for (int i = 0; i < 6; i++) {
                    s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(4);
                }
            }
            s.waitTicks(12).check(name, mc -> {
                SelfTest.stopCapture();
                if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                int pulses = Pulses.started - base[0];
                // At least 8 pulses for the mined round and 6 for the scripted ones. Shake must
                // hide the block at least once, and afterwards nothing may be running, hidden or
                // watchdogged.
                if (pulses < (real ? 8 : 6))
                    return "only " + pulses + " pulses";
                if (style.equals("shake") && Pulses.hid == base[2])
                    return "the shaking block was never taken out of the mesh";
                if (Pulses.active() > 0 || !Hidden.isEmpty())
                    return Pulses.active() + " pulses left, or a block still hidden";
                if (Pulses.watchdogs > 0)
                    return Pulses.watchdogs + " copies no mesh took over";
                if (real && Probe.cracks == base[1])
                    return "the crack-overlay hook never ran";
                return null;
            });
        }
        // The slow and quick runs reuse the origin cell before the pulse settings are restored.
        flowing(s, spot);
        quicker(s, spot);
        s.run(mc -> {
            Config.get().pulseStyle = "pulse";
            Config.get().pulseSpeed = 100;
        }).server(srv -> platform(srv));
    }

    // The shake style at a higher pulse speed: one movement per hit.
    private static void quicker(Script s, BlockPos at) {
        int[] base = new int[1];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "setblock 0 " + at.getY() + " 0 minecraft:stone");
            cmd(srv, "tp @p 1.5 " + Y + " -1.7 28 27");
        }).waitTicks(20).run(mc -> {
            Config.get().pulseStyle = "shake";
            // Pulse speed 150 with six hits four ticks apart must give exactly six movements, with
            // no capture or HUD change.
            Config.get().pulseSpeed = 150;
            base[0] = Pulses.started;
            Pulses.watchdogs = 0;
            aim(mc, at);
        }).waitTicks(4);
        for (int i = 0; i < 6; i++) {
            s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(4);
        }
        s.waitTicks(12).check("mining-shake-quick", mc -> {
            int pulses = Pulses.started - base[0];
            if (pulses != 6) return pulses + " movements for 6 hits";
            if (Pulses.active() > 0 || !Hidden.isEmpty())
                return Pulses.active() + " pulses left, or a block still hidden";
            if (Pulses.watchdogs > 0)
                return Pulses.watchdogs + " copies no mesh took over";
            return null;
        });
    }

    // Every style at a low pulse speed: hits flow into one movement that
    // never steps faster than the style's limit.
    private static void flowing(Script s, BlockPos at) {
        // Eight hits with tick gaps that add up to 35.
        int[] gaps = {4, 4, 3, 7, 4, 4, 5, 4};
        // One step limit per pulse style, matched by index to Pulses.STYLES.
        double[] stepLimits = {0.01, 0.15, 0.1};
        int[] base = new int[1];
        for (int i = 0; i < Pulses.STYLES.length; i++) {
            String style = Pulses.STYLES[i], name = "mining-" + style + "-slow";
            double limit = stepLimits[i];
            s.server(srv -> {
                clearArea(srv);
                cmd(srv, "setblock 0 " + at.getY() + " 0 minecraft:stone");
                cmd(srv, "tp @p 1.5 " + Y + " -1.7 28 27");
            }).waitTicks(20).run(mc -> {
                Config.get().pulseStyle = style;
                // Pulse speed 25; the eight hits must merge into exactly one movement.
                Config.get().pulseSpeed = 25;
                base[0] = Pulses.started;
                Pulses.watchdogs = 0;
                // fastestStep is zeroed so the check reads only this run.
                Pulses.fastestStep = 0;
                if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                aim(mc, at);
            }).waitTicks(4).run(mc -> SelfTest.startCapture(name, 150));
            for (int gap : gaps) {
                s.run(mc -> Pulses.hit(at, Direction.NORTH)).waitTicks(gap);
            }
            s.waitTicks(14).check(name, mc -> {
                SelfTest.stopCapture();
                if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                SnappyBlocks.LOG.info("[selftest] {}: fastest step {} per tick",
                        name, r2(Pulses.fastestStep));
                int pulses = Pulses.started - base[0];
                if (pulses != 1) return pulses + " movements for one block";
                // The fastest step must be above zero and no higher than the style's limit.
                if (Pulses.fastestStep <= 0 || Pulses.fastestStep > limit)
                    return "fastest step " + Pulses.fastestStep
                            + " per tick (limit " + limit + ")";
                if (Pulses.active() > 0 || !Hidden.isEmpty())
                    return Pulses.active() + " pulses left, or a block still hidden";
                if (Pulses.watchdogs > 0)
                    return Pulses.watchdogs + " copies no mesh took over";
                return null;
            });
        }
    }

    private static void drops(Script s) {
        int[] base = new int[6];
        // Snapshots started, claimed, watchdogs, lite and over-budget counts; each part takes a
        // new snapshot before its break.
        java.lang.Runnable snap = () -> {
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
            base[2] = Bursts.watchdogs;
            base[3] = Bursts.lite;
            base[4] = Bursts.overBudget;
        };

        // Silk Touch and Fortune: one burst, one claimed drop each.
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
            // A Silk Touch pickaxe in slot 0 and a Fortune III pickaxe in slot 1, for stone at
            // (-1, Y, 0) and diamond ore at (1, Y, 0).
            cmd(srv, "item replace entity @p hotbar.0 with minecraft:diamond_pickaxe[enchantments={silk_touch:1}]");
            cmd(srv, "item replace entity @p hotbar.1 with minecraft:diamond_pickaxe[enchantments={fortune:3}]");
            cmd(srv, "setblock -1 " + Y + " 0 minecraft:stone");
            cmd(srv, "setblock 1 " + Y + " 0 minecraft:diamond_ore");
        }).waitTicks(20).run(mc -> {
            TestCompat.selectSlot(mc.player, 0);
            snap.run();
        }).waitTicks(4);
        mine(s, new BlockPos(-1, Y, 0), 200);
        s.waitTicks(20).check("drops_silk", mc -> {
            int bursts = Bursts.started - base[0], claimed = Bursts.claimed - base[1];
            // Counts stone items near the player; Silk Touch must leave exactly one.
            long stone = mc.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    mc.player.getBoundingBox().inflate(6),
                    e -> e.getItem().is(Items.STONE)).size();
            if (bursts != 1 || claimed != 1) return bursts + " bursts, " + claimed + " claimed";
            return stone == 1 ? null : "silk touch dropped " + stone + " stone items";
        }).run(mc -> {
            // Switches to the Fortune pickaxe and snapshots again before mining the ore.
            TestCompat.selectSlot(mc.player, 1);
            snap.run();
        }).waitTicks(4);
        mine(s, new BlockPos(1, Y, 0), 200);
        s.waitTicks(20).check("drops_fortune", mc -> {
            int bursts = Bursts.started - base[0], claimed = Bursts.claimed - base[1];
            return bursts == 1 && claimed == 1 ? null
                    : bursts + " bursts, " + claimed + " claimed";
        });

        // A chest of twelve items and the chest itself: 13 drops, 8 of them
        // claimed, fanned out over time. Then glass, which drops nothing.
        StringBuilder items = new StringBuilder();
        // Builds the chest's item list, e.g. {Slot:0b,id:"minecraft:apple",count:1},{Slot:1b,...},
        // one entry per kind in slots 0 to 11.
        String[] kinds = {"apple", "stick", "dirt", "stone", "bone", "string",
                "feather", "coal", "flint", "clay_ball", "wheat", "bread"};
        for (int i = 0; i < kinds.length; i++) {
            items.append(i == 0 ? "" : ",").append("{Slot:")
                .append(i).append("b,id:\"minecraft:").append(kinds[i]).append("\",count:1}");
        }
        s.server(srv -> {
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "setblock 0 " + Y + " 1 minecraft:chest{Items:[" + items + "]}");
            cmd(srv, "setblock 2 " + Y + " 1 minecraft:glass");
        }).waitTicks(20).run(mc -> {
            snap.run();
            // lastFanSpread is zeroed so the check reads only this break.
            Bursts.lastFanSpread = 0;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("drops", 80);
        }).server(srv -> cmd(srv, "setblock 0 " + Y + " 1 minecraft:air destroy"))
                .waitTicks(30)
                .check("drops_chest", mc -> {
                    int bursts = Bursts.started - base[0];
                    int claimed = Bursts.claimed - base[1];
                    int dogs = Bursts.watchdogs - base[2];
                    SnappyBlocks.LOG.info("[selftest] chest: {} bursts, {} claimed, fan {} ticks, {} watchdog",
                            bursts, claimed, Bursts.lastFanSpread, dogs);
                    // One burst, eight claimed drops, a fan spread of at least 3 ticks, and no
                    // watchdog.
                    if (bursts != 1) return bursts + " bursts";
                    if (claimed != 8) return "claimed " + claimed + " of 13 drops (8 expected)";
                    if (Bursts.lastFanSpread < 3)
                        return "fan spread " + Bursts.lastFanSpread + " ticks";
                    return dogs == 0 ? null : dogs + " by watchdog";
                })
                .run(mc -> snap.run())
                .server(srv -> cmd(srv, "setblock 2 " + Y + " 1 minecraft:air destroy"))
                .waitTicks(20)
                .check("drops_glass", mc -> {
                    SelfTest.stopCapture();
                    if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
                    int bursts = Bursts.started - base[0];
                    int claimed = Bursts.claimed - base[1];
                    // Glass must burst once with nothing claimed, and its chips must use the GLASS
                    // material.
                    if (bursts != 1 || claimed != 0)
                        return bursts + " bursts, " + claimed + " claimed";
                    return Bursts.lastMaterial == Chip.Material.GLASS
                            ? null : "chips flew as " + Bursts.lastMaterial;
                });

        // Creative mining bursts but drops nothing to claim.
        BlockPos dirt = new BlockPos(0, Y, -1);
        s.server(srv -> {
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "gamemode creative @p");
            cmd(srv, "setblock 0 " + Y + " -1 minecraft:dirt");
        }).waitTicks(20).run(mc -> {
            snap.run();
            // Starts a creative break directly through the game mode; the check requires the dirt
            // to be gone, one burst and nothing claimed.
            mc.gameMode.startDestroyBlock(dirt, Direction.UP);
        }).waitTicks(20).check("drops_creative", mc -> {
            int bursts = Bursts.started - base[0], claimed = Bursts.claimed - base[1];
            if (!mc.level.getBlockState(dirt).isAir()) return "dirt not broken";
            return bursts == 1 && claimed == 0 ? null
                    : bursts + " bursts, " + claimed + " claimed";
        });

        // The work budget: a 54-block wall broken at once gets full bursts,
        // lite bursts and breaks left to vanilla.
        s.server(srv -> {
            cmd(srv, "kill @e[type=item]");
            cmd(srv, "gamemode survival @p");
            // x -4..4, y Y..101 and z 3..5 give 9 * 2 * 3 = 54 dirt blocks, all broken by one fill
            // command.
            cmd(srv, "fill -4 " + Y + " 3 4 101 5 minecraft:dirt");
        }).waitTicks(20).run(mc -> snap.run())
                .server(srv -> cmd(srv, "fill -4 " + Y + " 3 4 101 5 minecraft:air destroy"))
                .waitTicks(30)
                .check("drops_budget", mc -> {
                    int bursts = Bursts.started - base[0];
                    int lite = Bursts.lite - base[3];
                    int over = Bursts.overBudget - base[4];
                    SnappyBlocks.LOG.info("[selftest] budget: 54 breaks -> {} full, {} lite, {} vanilla only",
                            bursts - lite, lite, over);
                    // Every break seen, by exactly one path each.
                    if (bursts + over != 54) return bursts + over + " of 54 breaks seen";
                    // Full bursts are bursts minus lite bursts and may not exceed 16; at least one
                    // lite burst is required.
                    if (bursts - lite > 16) return (bursts - lite) + " full bursts (budget 8 per tick)";
                    return lite > 0 ? null : "no lite bursts";
                })
                .server(srv -> cmd(srv, "kill @e[type=item]"));
    }

    // A break and a place the server refuses: the broken block regrows, the
    // placed block fades away.
    private static void deny(Script s) {
        BlockPos fake = new BlockPos(0, Y, 0);
        int[] base = new int[4];
        s.server(srv -> {
            clearArea(srv);
            // The server holds bedrock at the origin, but the client is given dirt there by a
            // local setBlock, so it predicts a break the server will refuse.
            cmd(srv, "setblock 0 " + Y + " 0 minecraft:bedrock");
            cmd(srv, "tp @p 0.5 " + Y + " -2.0 0 30");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "clear @p");
        }).waitTicks(20).run(mc -> {
            TestCompat.selectSlot(mc.player, 8);
            mc.level.setBlock(fake, Blocks.DIRT.defaultBlockState(), 3);
            // Snapshots of denied bursts and regrown pops.
            base[0] = Bursts.denied;
            base[1] = Pops.regrows;
        }).waitTicks(10);
        s.run(mc -> {
            // Mines the fake dirt, then waits for the server to restore the cell.
            aim(mc, fake);
            SelfTest.attack = true;
        }).until("fake dirt to break", 200, mc -> {
            aim(mc, fake);
            if (!mc.level.getBlockState(fake).isAir()) return false;
            SelfTest.attack = false;
            return true;
        }).until("the server to put it back", 100, mc -> !mc.level.getBlockState(fake).isAir())
                .waitTicks(20)
                .check("deny_break", mc -> {
                    int denied = Bursts.denied - base[0];
                    int regrows = Pops.regrows - base[1];
                    SnappyBlocks.LOG.info("[selftest] deny break: {} denied, {} regrown, now {}",
                            denied, regrows, mc.level.getBlockState(fake));
                    // Exactly one denial and one regrow, and afterwards no pop left running or
                    // hidden.
                    if (denied != 1 || regrows != 1) return denied + " denied, " + regrows + " regrown";
                    return Pops.active() == 0 && Hidden.isEmpty() ? null : "pop left hidden";
                });

        // The place lands outside the server's world border, while the
        // client's border is widened so it predicts the place.
        BlockPos against = new BlockPos(5, Y - 1, 0);
        // The planks would land at (5, Y, 0).
        BlockPos at = against.above();
        s.server(srv -> {
            cmd(srv, "setblock 0 " + Y + " 0 minecraft:air");
            // A server border of size 8 centred on 0, 0 spans -4..4, so x = 5 lies outside it.
            cmd(srv, "worldborder center 0 0");
            cmd(srv, "worldborder set 8");
            cmd(srv, "tp @p 3.5 " + Y + " 0.5 90 40");
            cmd(srv, "item replace entity @p weapon.mainhand with minecraft:oak_planks 8");
        }).waitTicks(20).run(mc -> {
            // Widens only the client's border, so the client predicts the place the server then
            // refuses.
            mc.level.getWorldBorder().setSize(60_000_000d - 32d);
            base[2] = Pops.denied;
            base[3] = Bursts.fades;
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(against).add(0, 0.5, 0), Direction.UP, against, false));
        }).waitTicks(20).check("deny_place", mc -> {
            int denied = Pops.denied - base[2];
            int fades = Bursts.fades - base[3];
            if (!mc.level.getBlockState(at).isAir()) return "the planks stayed: " + mc.level.getBlockState(at);
            // The planks must be gone, with exactly one denied place and one fade.
            return denied == 1 && fades == 1 ? null : denied + " denied, " + fades + " faded";
        }).server(srv -> cmd(srv, "worldborder set 59999968"));
    }

    // Level events that are not a player's break: grass turned to dirt, a
    // golem built from blocks, a torch broken by a piston.
    private static void events(Script s) {
        int[] base = new int[2];
        BlockPos grass = new BlockPos(-3, Y - 1, 0);
        // Grass to dirt with a 2001 event, the way a sheep eats: no burst.
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -3.0 0 30");
            cmd(srv, "gamemode survival @p");
            cmd(srv, "setblock -3 " + (Y - 1) + " 0 minecraft:grass_block");
        }).waitTicks(20).run(mc -> {
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
        }).server(srv -> {
            var level = srv.overworld();
            // Sends the event with the grass block state's id and then turns the grass into dirt;
            // no burst may start.
            level.levelEvent(2001, grass, net.minecraft.world.level.block.Block.getId(
                    Blocks.GRASS_BLOCK.defaultBlockState()));
            level.setBlockAndUpdate(grass, Blocks.DIRT.defaultBlockState());
        }).waitTicks(10).check("events_sheep", mc -> Bursts.started == base[0]
                ? null : (Bursts.started - base[0]) + " bursts for grass to dirt");

        // An iron golem built from four blocks: four bursts, nothing claimed.
        s.server(srv -> {
            // Four iron blocks in a T, which the carved pumpkin on top completes into a golem.
            cmd(srv, "setblock 0 " + Y + " 2 minecraft:iron_block");
            cmd(srv, "setblock 0 " + (Y + 1) + " 2 minecraft:iron_block");
            cmd(srv, "setblock -1 " + (Y + 1) + " 2 minecraft:iron_block");
            cmd(srv, "setblock 1 " + (Y + 1) + " 2 minecraft:iron_block");
        }).waitTicks(20).run(mc -> {
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
        }).server(srv -> cmd(srv, "setblock 0 " + (Y + 2) + " 2 minecraft:carved_pumpkin[facing=north]"))
                .waitTicks(20).check("events_golem", mc -> {
                    int bursts = Bursts.started - base[0];
                    int claimed = Bursts.claimed - base[1];
                    // The bottom iron block turning to air is taken as proof the golem was built;
                    // four bursts and nothing claimed are required.
                    if (!mc.level.getBlockState(new BlockPos(0, Y, 2)).isAir()) return "no golem built";
                    return bursts == 4 && claimed == 0
                            ? null : bursts + " bursts, " + claimed + " claimed";
                })
                // A piston pushed into a torch breaks it: one burst, one claimed drop.
                .server(srv -> {
                    cmd(srv, "kill @e[type=iron_golem]");
                    // An east-facing piston at (2, Y, -1) with a torch in front at (3, Y, -1); the
                    // redstone block placed west of it powers the push.
                    cmd(srv, "setblock 2 " + Y + " -1 minecraft:piston[facing=east]");
                    cmd(srv, "setblock 3 " + Y + " -1 minecraft:torch");
                }).waitTicks(20).run(mc -> {
                    base[0] = Bursts.started;
                    base[1] = Bursts.claimed;
                }).server(srv -> cmd(srv, "setblock 1 " + Y + " -1 minecraft:redstone_block"))
                .waitTicks(20)
                .check("events_piston", mc -> {
                    int bursts = Bursts.started - base[0];
                    int claimed = Bursts.claimed - base[1];
                    long torches = mc.level.getEntitiesOfClass(ItemEntity.class,
                            mc.player.getBoundingBox().inflate(8),
                            e -> e.getItem().is(Items.TORCH)).size();
                    // Exactly one torch item nearby, plus one burst and one claimed drop.
                    if (torches != 1) return torches + " torch drops (piston didn't break it?)";
                    return bursts == 1 && claimed == 1
                            ? null : bursts + " bursts, " + claimed + " claimed";
                })
                .server(srv -> clearArea(srv));
    }

    // Blocks with block entities: the chest and banner pop through their
    // renderer, the furnace and barrel are handed off, the enchanting table
    // does not pop.
    private static void bepop(Script s) {
        String[] items = {"chest", "white_banner", "furnace", "barrel", "enchanting_table"};
        int[] base = new int[3];
        s.server(srv -> {
            clearArea(srv);
            cmd(srv, "tp @p 0.5 " + Y + " -3.0 0 40");
            cmd(srv, "gamemode creative @p");
        }).waitTicks(20).run(mc -> {
            base[0] = Pops.started;
            base[1] = Pops.entityPops;
            base[2] = Pops.handedOff;
            if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            SelfTest.startCapture("bepop", 80);
        });
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // Each item is placed on top of the floor at x = i * 2 - 4, so -4, -2, 0, 2 and 4, one
            // tick after being given and 11 ticks before the next.
            BlockPos against = new BlockPos(i * 2 - 4, Y - 1, 0);
            s.server(srv -> cmd(srv, "item replace entity @p weapon.mainhand with minecraft:" + item))
                    .waitTicks(1)
                    .run(mc -> mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(against).add(0, 0.5, 0),
                                    Direction.UP, against, false)))
                    .waitTicks(11);
        }
        s.waitTicks(20).check("bepop_paths", mc -> {
            SelfTest.stopCapture();
            if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            int started = Pops.started - base[0];
            int entity = Pops.entityPops - base[1];
            int handed = Pops.handedOff - base[2];
            SnappyBlocks.LOG.info("[selftest] bepop: {} pops, {} through the renderer, {} handed off",
                    started, entity, handed);
            // Every item must stand at its cell before the counts are judged.
            for (int j = 0; j < items.length; j++)
                if (mc.level.getBlockState(new BlockPos(j * 2 - 4, Y, 0)).isAir())
                    return items[j] + " not placed";
            // Two renderer pops, four pops in all and two hand-offs, with nothing left running or
            // hidden.
            if (entity != 2) return entity + " renderer pops (chest, banner expected)";
            if (started != 4) return started + " pops (4 expected: no pop for the enchanting table)";
            if (handed != 2) return handed + " hand-offs (furnace, barrel expected)";
            return Pops.active() == 0 && Hidden.isEmpty() ? null : "pops left";
        });
    }

    /**
     * Two clients on one server: client "a" places and mines, the other
     * sees the placement pop and the break burst.
     */
    static Script multiplayer(String role) {
        var s = new Script();
        // Waits for the join, logs that this role is ready, then waits until the block below
        // MP_SPOT is stone before any role acts.
        s.until("join", 2400, mc -> mc.player != null && mc.level != null && mc.gui.screen() == null)
                .waitTicks(40)
                .check("joined_" + role, mc -> null)
                .run(mc -> SnappyBlocks.LOG.info("SB-MP {} ready", role))
                .until("platform", 2400, mc -> mc.level.getBlockState(MP_SPOT.below()).is(Blocks.STONE))
                .waitTicks(40);

        // Role "a" places; any other role watches.
        if (role.equals("a")) {
            // Gives planks through the player's own command and waits until they are in hand
            // before clicking.
            s.run(mc -> say(mc, "item replace entity @s weapon.mainhand with minecraft:oak_planks 8"))
                    .until("planks in hand", 200, mc -> mc.player.getMainHandItem().is(Items.OAK_PLANKS))
                    .run(mc -> {
                        // The probe is zeroed right before the click, so the check sees only this
                        // place.
                        Probe.placedPredicted = Probe.placed = 0;
                        BlockPos under = MP_SPOT.below();
                        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atCenterOf(under).add(0, 0.5, 0), Direction.UP, under, false));
                    })
                    .until("server to keep the planks", 200,
                            mc -> mc.level.getBlockState(MP_SPOT).is(Blocks.OAK_PLANKS))
                    .check("mp_place_predicted", mc -> Probe.placedPredicted >= 1
                            ? null : "probe: " + Probe.summary())
                    .waitTicks(200);
        } else {
            s.until("remote planks", 1200, mc -> mc.level.getBlockState(MP_SPOT).is(Blocks.OAK_PLANKS))
                    .check("mp_remote_seen", mc -> Probe.placed >= 1 && Probe.placedPredicted == 0
                            && MP_SPOT.equals(Probe.lastPlaced) ? null : "probe: " + Probe.summary() + " last " + Probe.lastPlaced)
                    .check("mp_remote_pop", mc -> Pops.remote >= 1 ? null
                            : "the remote placement didn't pop (" + Pops.started + " pops)");
        }

        // The dirt cell is (3, Y, -1) for MP_SPOT (2, Y, 0).
        BlockPos dirt = new BlockPos(MP_SPOT.getX() + 1, Y, MP_SPOT.getZ() - 1);
        int[] base = new int[4];
        s.run(mc -> {
            base[0] = Bursts.started;
            base[1] = Bursts.claimed;
            base[2] = Bursts.watchdogs;
            base[3] = Pulses.started;
            // maxClaimDelay is zeroed so the log shows only this break's delay.
            Bursts.maxClaimDelay = 0;
        });
        if (role.equals("a")) {
            // Role "a" sets the dirt, empties its hand, waits 20 ticks and mines it.
            s.run(mc -> say(mc, "setblock " + (MP_SPOT.getX() + 1) + " " + Y + " " + (MP_SPOT.getZ() - 1) + " minecraft:dirt"))
                    .until("dirt", 200, mc -> mc.level.getBlockState(dirt).is(Blocks.DIRT))
                    .run(mc -> say(mc, "item replace entity @s weapon.mainhand with minecraft:air"))
                    .waitTicks(20)
                    .run(mc -> {
                        aim(mc, dirt);
                        SelfTest.attack = true;
                    })
                    .until("dirt to break", 400, mc -> {
                        aim(mc, dirt);
                        if (!mc.level.getBlockState(dirt).isAir()) return false;
                        SelfTest.attack = false;
                        return true;
                    });
        } else {
            // The other role waits until the dirt appears and then until it is gone.
            s.until("remote dirt", 1200, mc -> mc.level.getBlockState(dirt).is(Blocks.DIRT))
                    .until("remote dirt to break", 1200, mc -> mc.level.getBlockState(dirt).isAir());
        }

        // One burst and one claimed drop on both clients.
        s.waitTicks(40).check("mp_burst_" + role, mc -> {
            // Each client must show one burst and one claimed drop with no watchdog.
            int started = Bursts.started - base[0];
            int claimed = Bursts.claimed - base[1];
            int dogs = Bursts.watchdogs - base[2];
            SnappyBlocks.LOG.info("SB-MP {} burst: {} bursts, {} claimed, {} watchdog, drop arrived {} ticks after the burst",
                    role, started, claimed, dogs, String.format("%.1f", Bursts.maxClaimDelay));
            if (started != 1) return "bursts " + started + " of 1";
            if (claimed != 1) return "claimed " + claimed
                    + " of 1 (drop arrived after the claim window?)";
            if (dogs > 0) return dogs + " drops shown by the watchdog";
            return null;
        }).check("mp_pulse_" + role, mc -> Pulses.started - base[3] >= 2
                ? null : (Pulses.started - base[3]) + " pulses while the dirt was mined")
                .waitTicks(role.equals("a") ? 100 : 20);

        // Logs the final probe summary for this role.
        s.run(mc -> SnappyBlocks.LOG.info("SB-MP {} done: {}", role, Probe.summary()));
        // The script is only queued here; the caller runs it.
        return s;
    }

}
