/*
 * Builds scripted self-test scenes, each appending steps to a Script: server commands, client
 * actions, tick waits, screenshot captures and named checks that pass on null and fail with a
 * message. add picks a scene by name. Most scenes snapshot global counters such as Pops.started,
 * Pulses.started or Bursts.started in a step just before an action, then compare the difference in
 * a later check. Small arrays carry values between the lambdas of one scene, because captured
 * locals must be effectively final. Several scenes change shared state (game mode, world border,
 * HUD, config, tuning properties) and set it back in a later step.
 */
package io.github.evmefen.snappyblocks.selftest;

import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pop.ShaderPack;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Special-purpose screenshot scenes. */
final class ReportScenes {

    /**
     * Only static scene builders live here, so the class is never instantiated.
     */
    private ReportScenes() {}

    /**
     * The scene names this class answers to, in one fixed order; each one maps to a builder in
     * add.
     */
    static final List<String> NAMES = List.of(
        "pausemenu", "sable", "othermod", "blinkitems",
        "cutout", "plantplace", "plantsway");

    /**
     * Dispatches a scene name to its builder, which only appends steps to s and runs nothing yet.
     * "blinkitems" has no case of its own and reaches blinkItems through default, as does any
     * other unmatched name.
     */
    static void add(Script s, String name) {
        switch (name) {
            case "pausemenu" -> pauseMenu(s);
            case "sable" -> sable(s);
            case "othermod" -> otherMod(s);
            case "cutout" -> cutout(s);
            case "plantplace" -> plantPlace(s);
            case "plantsway" -> plantSway(s);
            default -> blinkItems(s);
        }
    }

    /// Pause menu at menu blur 5 and 10: exactly one golem button, and clicking it
    /// opens the settings screen.
    private static void pauseMenu(Script s) {
        // The same sequence runs once per blur value, so every check and capture tag carries the
        // blur, for example pausemenu_button_5 and pausemenu_hub_10.
        for (int blur : new int[] {5, 10}) {
            s.run(mc -> {
                    mc.options.menuBackgroundBlurriness().set(blur);
                    // The pause screen is rebuilt after the blur is set so it opens with the new
                    // blurriness.
                    mc.gui.setScreen(new PauseScreen(true));
                })
                .waitTicks(20)
                .run(mc -> SelfTest.startCapture("pausemenu-" + blur + "-a", 1))
                .waitTicks(3)
                .run(mc -> {
                    // Exactly one golem button must exist; zero or duplicates both fail the
                    // record, while the click below still goes to the first one if any exists.
                    List<Button> golems = UiScenes.golems(mc);
                    SelfTest.record("pausemenu_button_" + blur, golems.size() == 1,
                        "golem buttons: " + golems.size());
                    // Clicking 10 pixels right and down from the button's top-left corner lands
                    // inside its bounds.
                    if (!golems.isEmpty()) UiInput.click(mc, golems.get(0).getX() + 10, golems.get(0).getY() + 10);
                })
                // Give the settings screen time to open.
                .waitTicks(40).check("pausemenu_hub_" + blur, mc -> ProfetSettings.isScreen(mc.gui.screen())
                    ? null : "screen " + mc.gui.screen())
                .run(mc -> SelfTest.startCapture("pausemenu-" + blur + "-b", 1))
                .waitTicks(3)
                .run(mc -> mc.gui.setScreen(null))
                .waitTicks(5);
        }
    }

    /// Sable: cobblestone assembled into a sub-level. The crosshair must land on it, and
    /// placing, mining and breaking there get none of our feedback. Then a placement in
    /// the ordinary world still pops.
    private static void sable(Script s) {
        // One-element holder for the cell the block is placed into; it is filled in one step and
        // read by later checks.
        BlockPos[] at = new BlockPos[1];
        // Counter snapshots taken before each action, so the checks compare only what happened
        // since.
        int[] base = new int[3]; // pops, pulses, bursts
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "gamemode creative @p");
                Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 0 22");
                // Fills a 3 by 3 cobblestone floor at y 100 in front of the player; the next
                // command assembles this same area.
                Scenarios.cmd(srv, "fill -1 100 0 1 100 2 minecraft:cobblestone");
            })
            .waitTicks(20)
            .server(srv -> Scenarios.cmd(srv, "sable assemble area -1 100 0 1 100 2"))
            .server(srv -> Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:gold_block 8"))
            .waitTicks(80)
            .check("sable_aim", mc -> {
                // The hit must be a block hit on a non-air block; a miss or an entity hit fails
                // here before the cast below is reached.
                if (!(mc.hitResult instanceof BlockHitResult h)
                    || mc.level.getBlockState(h.getBlockPos()).isAir()) {
                    return "no block under the crosshair: " + mc.hitResult;
                }
                BlockPos p = h.getBlockPos();
                SnappyBlocks.LOG.info("[selftest] sable: crosshair on {} {}", p, mc.level.getBlockState(p));
                // Sub-level blocks sit far away from the origin.
                return Math.abs(p.getX()) + Math.abs(p.getZ()) > 10_000 ? null
                    : "not a sub-level block: " + p;
            })
            .run(mc -> {
                // The cast relies on sable_aim having passed just before, which confirmed a block
                // hit.
                BlockHitResult h = (BlockHitResult) mc.hitResult;
                // The block lands in the neighbour cell on the clicked face, so that cell is where
                // placement, mining and breaking are tested.
                at[0] = h.getBlockPos().relative(h.getDirection());
                // Pops.started is snapshotted immediately before useItemOn in the same step, so no
                // other placement can slip into the count.
                base[0] = Pops.started;
                SelfTest.startCapture("sable-place", 24);
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, h);
            })
            .waitTicks(2)
            .check("sable_place_no_pop", mc -> {
                if (mc.level.getBlockState(at[0]).isAir()) return "nothing was placed at " + at[0];
                int pops = Pops.started - base[0];
                // Placement must have happened, yet start no pop and leave nothing hidden.
                return pops == 0 && Hidden.isEmpty() ? null
                    : pops + " pops, hidden empty " + Hidden.isEmpty();
            })
            .waitTicks(40)
            // Mining and breaking on the sub-level must not pulse or burst.
            .run(mc -> {
                SelfTest.stopCapture();
                SelfTest.startCapture("sable-after", 1);
                base[1] = Pulses.started;
                base[2] = Bursts.started;
                // The pulse style is switched to shake for the mining test and set back to pulse
                // inside sable_break_no_burst.
                Config.get().pulseStyle = "shake";
            })
            .waitTicks(3)
            .run(mc -> Pulses.hit(at[0], Direction.NORTH))
            .waitTicks(2)
            .check("sable_mine_no_pulse", mc -> Pulses.started == base[1] && Hidden.isEmpty() ? null
                : (Pulses.started - base[1]) + " pulses")
            .server(srv -> {}) // no-op
            .run(mc -> mc.gameMode.startDestroyBlock(at[0], Direction.UP))
            .waitTicks(20)
            .check("sable_break_no_burst", mc -> {
                Config.get().pulseStyle = "pulse";
                // The block must actually be gone; otherwise a zero burst count would prove
                // nothing.
                if (!mc.level.getBlockState(at[0]).isAir()) return "the block did not break";
                return Bursts.started == base[2] ? null : (Bursts.started - base[2]) + " bursts";
            });
        // The ordinary world still pops.
        s.run(mc -> base[0] = Pops.started)
            .server(srv -> Scenarios.cmd(srv, "tp @p 8.5 100 -2.0 0 35"))
            .waitTicks(20)
            .run(mc -> {
                // The ordinary-world placement targets the top face of the floor block at (8, 99,
                // 0), east of the assembled area, after the player is teleported there.
                BlockPos floor = new BlockPos(8, 99, 0);
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                        Direction.UP, floor, false));
            })
            .waitTicks(2)
            .check("sable_world_still_pops", mc -> Pops.started > base[0] ? null : "no pop in the ordinary world")
            .waitTicks(30);
    }

    /// Other mods' blocks: the item ids come from the snappy_blocks.selftest.items
    /// property, separated by '+'. Each is placed, captured and broken.
    private static void otherMod(Script s) {
        // Ids are split on a literal plus sign, so "a:x+b:y" gives two scenes tagged othermod-0
        // and othermod-1.
        String[] ids = System.getProperty("snappy_blocks.selftest.items", "").split("[+]");
        BlockPos floor = new BlockPos(0, 99, 0);
        // The placed block lands on top of the floor cell, at (0, 100, 0), which is also the cell
        // the setblock command below clears.
        BlockPos at = floor.above();
        int[] base = new int[2];
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            String tag = "othermod-" + i;
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "gamemode creative @p");
                    Scenarios.cmd(srv, "tp @p 0.5 100 -2.0 0 35");
                    Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with " + id + " 4");
                })
                .waitTicks(20)
                .run(mc -> {
                    base[0] = Pops.started;
                    base[1] = Bursts.started;
                    // Clicks the top face of the floor: the hit point is the floor's centre raised
                    // by half a block, on the UP face.
                    mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                            Direction.UP, floor, false));
                    // Capture starts right after placement so the early frames cover the start of
                    // any pop.
                    SelfTest.startCapture(tag + "-early", 6);
                })
                .waitTicks(30)
                .run(mc -> {
                    SelfTest.stopCapture();
                    SelfTest.startCapture(tag + "-late", 1);
                })
                .waitTicks(3)
                .check("othermod_place_" + i, mc -> {
                    BlockState state = mc.level.getBlockState(at);
                    // Logs pop count, quad availability and block entity presence for each id;
                    // these are diagnostics only, as the check passes on placement and an empty
                    // hidden set alone.
                    SnappyBlocks.LOG.info("[selftest] othermod {}: {} pops {} quads {} blockEntity {}",
                        id, state, Pops.started - base[0], Pops.hasQuads(state), state.hasBlockEntity());
                    if (state.isAir()) return id + " was not placed";
                    return Hidden.isEmpty() ? null : id + " still hidden";
                })
                .server(srv -> Scenarios.cmd(srv, "setblock 0 100 0 minecraft:air destroy"))
                .waitTicks(4)
                .run(mc -> SelfTest.startCapture(tag + "-broken", 1))
                .waitTicks(30)
                .run(mc -> SnappyBlocks.LOG.info("[selftest] othermod {}: bursts {}", id, Bursts.started - base[1]));
        }
    }

    /// A cutout block (anvil) pops on place, then mining it gets the pulse and breaking
    /// it the burst.
    private static void cutout(Script s) {
        BlockPos floor = new BlockPos(0, 99, 0);
        BlockPos at = floor.above();
        // Indices 0 to 2 snapshot pops, pulses and bursts before placement, so the final check
        // counts both mining pulses and the break burst from one baseline.
        int[] base = new int[3]; // pops, pulses, bursts
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "gamemode creative @p");
                Scenarios.cmd(srv, "tp @p 0.5 100 -1.6 0 35");
                Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:anvil");
            })
            .waitTicks(40)
            .run(mc -> {
                base[0] = Pops.started;
                base[1] = Pulses.started;
                base[2] = Bursts.started;
                SelfTest.startCapture("cutout-place", 16);
                mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                        Direction.UP, floor, false));
            })
            .waitTicks(30)
            .run(mc -> {
                SelfTest.stopCapture();
                SelfTest.startCapture("cutout-rest", 1);
            })
            .waitTicks(5)
            .check("cutout_pop", mc -> Pops.started > base[0] && !mc.level.getBlockState(at).isAir() ? null : "no pop")
            // Creative breaks instantly, so mine in survival.
            .server(srv -> {
                // Survival mode makes mining take time, which is what lets a pulse appear before
                // the break.
                Scenarios.cmd(srv, "gamemode survival @p");
                Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:netherite_pickaxe");
            })
            .waitTicks(20)
            .run(mc -> {
                Scenarios.aim(mc, at);
                SelfTest.startCapture("cutout-mine", 90);
                // Attack stays held until the anvil is gone; until polls for up to 200 with the
                // aim renewed each time, then releases attack and switches to the break capture.
                SelfTest.attack = true;
            })
            .until("the anvil to break", 200, mc -> {
                Scenarios.aim(mc, at);
                // Returning false keeps polling while the anvil still stands.
                if (!mc.level.getBlockState(at).isAir()) return false;
                SelfTest.attack = false;
                SelfTest.stopCapture();
                SelfTest.startCapture("cutout-break", 16);
                return true;
            })
            .waitTicks(30)
            .check("cutout_pulse_burst", mc -> {
                SelfTest.stopCapture();
                int pulses = Pulses.started - base[1];
                int bursts = Bursts.started - base[2];
                return pulses > 0 && bursts > 0 ? null : pulses + " pulses, " + bursts + " bursts";
            })
            .server(srv -> Scenarios.cmd(srv, "kill @e[type=!player]"));
    }

    /// Plants placed from the hand pop, tall ones as a whole. Plants set by the server,
    /// snow, water and placements the border denies must not leave a pop behind.
    private static void plantPlace(Script s) {
        String grass = "short_grass";
        String[] plants = {
            grass, "fern", "tall_grass", "large_fern",
            "dead_bush", "poppy", "dandelion", "oak_sapling",
        };
        // Only index 0 is re-snapshotted per plant; indices 1 to 3 each serve one later check.
        int[] base = new int[4]; // pops, denied, pops at the border, shadows
        s.server(srv -> {
                Scenarios.clearArea(srv);
                // Grass floor from x -6 to 6 and z -2 to 6 at y 99, so every plant cell below sits
                // on grass.
                Scenarios.cmd(srv, "fill -6 99 -2 6 99 6 minecraft:grass_block");
                Scenarios.cmd(srv, "gamemode creative @p");
                Scenarios.cmd(srv, "tp @p 0.5 100 -2.6 0 28");
            })
            .waitTicks(40)
            .run(mc -> {
                // The HUD is hidden for clean captures and shown again at the end of the scene,
                // only if it is hidden then.
                if (!TestCompat.hudHidden(mc)) {
                    TestCompat.toggleHud(mc);
                }
                SnappyBlocks.LOG.info("[selftest] plantplace: shader pack active = {}", ShaderPack.active());
                base[3] = Pops.shadowDrawn;
                // Capture length grows with the plant count: 8 plants give 8 * 36 + 120 = 408.
                SelfTest.startCapture("plantplace", plants.length * 36 + 120);
            });
        for (int i = 0; i < plants.length; i++) {
            String id = plants[i];
            // Two rows of plants.
            BlockPos at = i < 5 ? new BlockPos(2 - i, 100, 0) : new BlockPos(6 - i, 100, -1);
            // Only tall_grass and large_fern are two blocks tall, and each is expected to start
            // two pops.
            boolean tall = id.startsWith("tall_") || id.startsWith("large_");
            s.server(srv -> Scenarios.cmd(srv,
                    "item replace entity @p weapon.mainhand with minecraft:" + id + " 8"))
                .waitTicks(4)
                .run(mc -> {
                    base[0] = Pops.started;
                    // Clicking the top face of the block below places the plant into at.
                    use(mc, at.below());
                    int pops = Pops.started - base[0];
                    // The == binds tighter than &&, so this reads popping(at) &&
                    // (popping(at.above()) == tall): the lower cell must always pop, and the upper
                    // cell must pop exactly when the plant is two blocks tall.
                    boolean whole = Pops.popping(at) && Pops.popping(at.above()) == tall;
                    SelfTest.record("plantplace_" + id, pops == (tall ? 2 : 1) && whole,
                        pops + " pops, " + mc.level.getBlockState(at));
                })
                .waitTicks(8);
        }
        // All pops must have settled.
        s.waitTicks(40)
            .run(mc -> {
                SelfTest.stopCapture();
                // Counts copies drawn into the shadow pass during the whole row; the record is
                // made only when the snappy_blocks.selftest.shadows system property is "true",
                // otherwise it is just logged.
                int shadows = Pops.shadowDrawn - base[3];
                SnappyBlocks.LOG.info("[selftest] plantplace: {} copies drawn into the shadow pass", shadows);
                if (Boolean.getBoolean("snappy_blocks.selftest.shadows")) {
                    SelfTest.record("plantplace_shadows", shadows > 0, shadows + " drawn");
                }
                SelfTest.startCapture("plantplace-rest", 1);
            })
            .waitTicks(5)
            .check("plantplace_settled", mc -> Pops.active() == 0 && Hidden.isEmpty() ? null
                : Pops.active() + " pops left");
        // (-4, 100, 0) lies west of both rows, so the server setblock places grass into an empty
        // cell.
        BlockPos server = new BlockPos(-4, 100, 0);
        s.run(mc -> base[0] = Pops.started)
            .server(srv -> Scenarios.cmd(srv, "setblock -4 100 0 minecraft:" + grass))
            .waitTicks(10)
            .check("plantplace_server_still", mc ->
                !mc.level.getBlockState(server).isAir() && Pops.started == base[0] ? null
                    : (Pops.started - base[0]) + " pops, " + mc.level.getBlockState(server));
        // A snow layer placed from the hand must not pop.
        BlockPos snow = new BlockPos(3, 100, 0);
        // Snow at (3, 100, 0), east of the first row, must be placed yet start no pop.
        s.server(srv -> Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:snow 8"))
            .waitTicks(4)
            .run(mc -> {
                base[0] = Pops.started;
                use(mc, snow.below());
            })
            .waitTicks(10)
            .check("plantplace_snow_still", mc ->
                !mc.level.getBlockState(snow).isAir() && Pops.started == base[0] ? null
                    : (Pops.started - base[0]) + " pops, " + mc.level.getBlockState(snow));
        // Stone placed into grass replaces it with exactly one pop.
        BlockPos rested = new BlockPos(2, 100, 0); // holds the short grass from the first row
        // (-3, 100, 0) sits just past the first row's last plant, so it starts empty.
        BlockPos fresh = new BlockPos(-3, 100, 0); // still empty
        s.server(srv -> Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:stone 8"))
            .waitTicks(10)
            .run(mc -> {
                base[0] = Pops.started;
                use(mc, rested);
            })
            .waitTicks(30)
            .check("plantplace_into_grass", mc ->
                Pops.started - base[0] == 1 && mc.level.getBlockState(rested).canOcclude() ? null
                    : (Pops.started - base[0]) + " pops, " + mc.level.getBlockState(rested))
            // Grass from the off hand, then stone into it while it is still popping.
            .server(srv -> Scenarios.cmd(srv, "item replace entity @p weapon.offhand with minecraft:" + grass + " 8"))
            .waitTicks(4)
            .run(mc -> {
                // Grass is placed from the off hand so the main hand can keep the stone for the
                // very next placement in the same step.
                mc.gameMode.useItemOn(mc.player, InteractionHand.OFF_HAND, hit(fresh.below()));
                // Read before the stone goes in; the record needs the grass to still be popping at
                // that moment.
                boolean still = Pops.popping(fresh);
                base[0] = Pops.started;
                use(mc, fresh);
                SelfTest.record("plantplace_into_popping_grass",
                    still && Pops.started - base[0] == 1 && mc.level.getBlockState(fresh).canOcclude(),
                    "grass popping " + still + ", " + (Pops.started - base[0])
                        + " pops, " + mc.level.getBlockState(fresh));
            })
            .waitTicks(30)
            .check("plantplace_into_grass_settled", mc ->
                Pops.active() == 0 && Hidden.isEmpty() ? null : Pops.active() + " pops left")
            .server(srv -> Scenarios.cmd(srv, "item replace entity @p weapon.offhand with minecraft:air"));
        // Border: the server's border is small while the client's stays wide, so the
        // server denies the tall grass and its pops must end with nothing left behind.
        BlockPos at = new BlockPos(5, 100, 0);
        // A border of size 8 centred on 0 spans x -4 to 4, so the cell at x 5 is outside it on the
        // server.
        s.server(srv -> {
                Scenarios.cmd(srv, "worldborder center 0 0");
                Scenarios.cmd(srv, "worldborder set 8");
                Scenarios.cmd(srv, "tp @p 3.5 100 0.5 -90 40");
                Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:tall_grass 8");
            })
            .waitTicks(20)
            .run(mc -> {
                // The client border is widened to the same size the server border is set back to
                // afterwards, so the client predicts the placement and pops while the server
                // refuses it.
                mc.level.getWorldBorder().setSize(5.999_996_8E7);
                base[1] = Pops.denied;
                base[2] = Pops.started;
                use(mc, at.below());
            })
            .waitTicks(30)
            .check("plantplace_denied", mc -> {
                int denied = Pops.denied - base[1];
                int pops = Pops.started - base[2];
                // Both tall grass halves must have popped, a denial must have been counted, both
                // cells must end empty and no pop or hidden block may remain.
                return pops == 2 && denied > 0 && mc.level.getBlockState(at).isAir()
                        && mc.level.getBlockState(at.above()).isAir()
                        && Pops.active() == 0 && Hidden.isEmpty()
                    ? null : pops + " pops, " + denied + " denied, " + mc.level.getBlockState(at);
            })
            .server(srv -> Scenarios.cmd(srv, "worldborder set 59999968"));
        // Water poured from a bucket must not pop.
        BlockPos water = new BlockPos(-5, 100, 4);
        s.server(srv -> {
                Scenarios.cmd(srv, "tp @p -4.5 100 2.2 0 50");
                Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:water_bucket");
            })
            .waitTicks(10)
            .run(mc -> {
                base[0] = Pops.started;
                // useItem places fluid where the player looks, so the aim at the block under (-5,
                // 100, 4) decides where the water goes.
                Scenarios.aim(mc, water.below()); // looking at it places it
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            })
            .waitTicks(10)
            .check("plantplace_water_still", mc ->
                !mc.level.getFluidState(water).isEmpty() && Pops.started == base[0] ? null
                    : Pops.started - base[0] + " pops, " + mc.level.getBlockState(water))
            .server(srv -> Scenarios.cmd(srv, "setblock -5 100 4 minecraft:air"))
            .run(mc -> {
                // Shows the HUD again if the earlier step hid it.
                if (TestCompat.hudHidden(mc)) {
                    TestCompat.toggleHud(mc);
                }
            });
    }

    /// Plants placed with quick pop tuning: each pop must be handed off and leave
    /// nothing behind. The tuning properties are restored afterwards.
    private static void plantSway(Script s) {
        String grass = "short_grass";
        // Tuning keys and their quick values pair up by index: pop.start 1, pop.peak 1, pop.ticks
        // 18.
        String[] keys = {"pop.start", "pop.peak", "pop.ticks"};
        String[] values = {"1", "1", "18"};
        // Previous property values, so the final step can restore each key exactly as it was.
        String[] before = new String[keys.length];
        int[] base = new int[1];
        s.run(mc -> {
            for (int i = 0; i < keys.length; i++) {
                // setProperty returns the previous value, or null when the key was unset; null
                // later means the key is cleared, not set.
                before[i] = System.setProperty("snappy_blocks.tune." + keys[i], values[i]);
            }
            if (!TestCompat.hudHidden(mc)) {
                TestCompat.toggleHud(mc);
            }
        });
        for (String id : new String[] {grass, "fern", "tall_grass", "poppy", "dandelion", "oak_sapling",
                "wheat_seeds", "sugar_cane", "twisting_vines"}) {
            // Every plant goes into the same cell, which clearArea and the refill reset before
            // each one.
            BlockPos at = new BlockPos(0, 100, 0);
            s.server(srv -> {
                    Scenarios.clearArea(srv);
                    Scenarios.cmd(srv, "fill -6 99 -2 6 99 6 minecraft:grass_block");
                    Scenarios.cmd(srv, "gamemode creative @p");
                    Scenarios.cmd(srv, "tp @p 0.5 100 -1.7 0 32");
                    // Wheat seeds need farmland, and the water at (1, 99, 0) beside (0, 99, 0) is
                    // the water placed for wheat seeds and sugar cane.
                    if (id.equals("wheat_seeds")) {
                        Scenarios.cmd(srv, "setblock 0 99 0 minecraft:farmland[moisture=7]");
                    }
                    if (id.equals("wheat_seeds") || id.equals("sugar_cane")) {
                        Scenarios.cmd(srv, "setblock 1 99 0 minecraft:water");
                    }
                    Scenarios.cmd(srv, "item replace entity @p weapon.mainhand with minecraft:" + id + " 8");
                })
                .waitTicks(40)
                .run(mc -> SelfTest.startCapture("plantsway-" + id, 150))
                .waitTicks(4)
                .run(mc -> {
                    // Pops.handedOff is snapshotted right before the placement, and the check
                    // needs it to have risen.
                    base[0] = Pops.handedOff;
                    use(mc, at.below());
                })
                .waitTicks(50)
                .check("plantsway_" + id, mc -> {
                    SelfTest.stopCapture();
                    // Besides the handoff, no pop may still run and nothing may stay hidden after
                    // the 50-tick wait.
                    return Pops.handedOff > base[0] && Pops.active() == 0 && Hidden.isEmpty() ? null
                        : Pops.active() + " pops left";
                });
        }
        // Runs after every plant's steps, so the quick tuning holds for the whole scene before
        // each key is restored or cleared.
        s.run(mc -> {
            for (int i = 0; i < keys.length; i++) {
                if (before[i] == null) {
                    System.clearProperty("snappy_blocks.tune." + keys[i]);
                } else {
                    System.setProperty("snappy_blocks.tune." + keys[i], before[i]);
                }
            }
            if (TestCompat.hudHidden(mc)) {
                TestCompat.toggleHud(mc);
            }
        });
    }

    /// Uses the main hand item on the upper face of a block.
    private static void use(Minecraft mc, BlockPos on) {
        // Targets the block's top face, so a placed block lands in the cell above on.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit(on));
    }

    private static BlockHitResult hit(BlockPos on) {
        // The hit point is the block's centre raised by half a block, the middle of its top face.
        return new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0), Direction.UP, on, false);
    }

    /// Items close to despawning, captured while they blink. Logs whether Forgery's
    /// despawn blinking is on.
    private static void blinkItems(Script s) {
        s.server(srv -> {
                Scenarios.clearArea(srv);
                Scenarios.cmd(srv, "tp @p 0.5 100 -3.0 0 25");
                Scenarios.cmd(srv, "setblock 2 100 2 minecraft:chest");
                Scenarios.cmd(srv, "summon armor_stand -1.5 100 2.0");
            })
            .waitTicks(20)
            .server(srv -> {
                // Six apples spaced 0.4 apart along x, from -1.0 to 1.0, at y 101.5 and z 1.0.
                for (int i = 0; i < 6; i++) {
                    // Age 5800 of 6000: close to despawning.
                    Scenarios.cmd(srv, Scenarios.item(-1.0 + i * 0.4, 101.5, 1.0,
                        "apple", 1, ",Age:5800"));
                }
            })
            .run(mc -> {
                // Ask Forgery instead of guessing.
                try {
                    // Looks up the other mod's config class by reflection; if it or its method is
                    // absent, the ReflectiveOperationException is caught and only logged, so the
                    // scene also runs without that mod.
                    Object on = Class.forName("com.unascribed.fabrication.FabConf")
                        .getMethod("isEnabled", String.class)
                        .invoke(null, "*.despawning_items_blink");
                    SnappyBlocks.LOG.info("[selftest] blinkitems: Forgery despawn blinking on = {}", on);
                } catch (ReflectiveOperationException absent) {
                    SnappyBlocks.LOG.info("[selftest] blinkitems: no Forgery");
                }
                // Capture starts after the items are spawned and the setting is logged, then runs
                // during the 160-tick wait.
                SelfTest.startCapture("blinkitems", 60);
            })
            .waitTicks(160)
            .check("blinkitems_alive", mc -> {
                SelfTest.stopCapture();
                // This check always passes; it exists only to stop the capture at this point in
                // the sequence.
                return null; // the screenshots carry the verdict
            })
            .server(srv -> Scenarios.cmd(srv, "kill @e[type=!player]"));
    }
}
