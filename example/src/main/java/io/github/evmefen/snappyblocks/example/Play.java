/*
 * Runs the snappyblocks hooks through a short scripted client session with no real game window,
 * and prints one line for each rendered frame. main first loads every client entrypoint and builds
 * a small level. It then drives the session through setBlock, sound and play, which call the mod's
 * hooks in the order the mixins would. play pairs each client tick with one render. render turns
 * queued section rebuilds into meshLive calls, gathers the frame's effects and item entities into
 * a fresh SubmitNodeStorage, and hands it to print. REBUILD, frame, particlesSeen and soundsSeen
 * are static state that these calls share from one frame to the next.
 */
package io.github.evmefen.snappyblocks.example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.evmefen.blocklook.Journal;
import io.github.evmefen.blocklook.LookView;
import io.github.evmefen.profetsettings.Skin;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.item.ItemPose;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Plays the host for a few seconds of game: loads the mods the way Fabric Loader does, sets up a
 * small level, places a block and breaks another, calling at each moment what Minecraft with the
 * mods' mixins applied would call, and prints what the mod submits to each frame. Then it opens
 * the settings through Mod Menu's entrypoint and prints the hub's rows.
 */
public final class Play {
    /**
     * Every helper reads the level and the player through this instance, so main must set MC.level
     * before it calls any of them.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Packed section positions waiting to be announced as meshed on the next render. setBlock and
     * the extractor's dirty ranges both add to it, and render empties it. Nothing removes
     * duplicates, so a section queued twice gets two rounds of meshLive calls.
     */
    private static final List<Long> REBUILD = new ArrayList<>();
    /**
     * Counts render calls. It is incremented before printing, so the first printed frame is 1.
     */
    private static int frame;
    /**
     * Particle count at the last print, so each line reports only the growth since then.
     */
    private static int particlesSeen;
    /**
     * Index in the level's sound list of the first sound not yet printed.
     */
    private static int soundsSeen;

    private Play() {
    }

    public static void main(String[] args) throws Exception {
        // Fabric Loader: each mod's client entrypoints, as its fabric.mod.json names them.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Each named class is built through its no-argument constructor and cast. A class that
            // does not implement ClientModInitializer throws here and ends the run.
            for (String cls : mod.getEntrypoints("client")) {
                ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }

        // A level with a stone floor, a pillar to break, and the player looking on.
        ClientLevel level = new ClientLevel();
        MC.level = level;
        // Called once the new level is in MC, the same point at which MinecraftMixin reports a
        // level change, so the effects start out empty.
        SnappyBlocks.onLevelChange();
        // The floor is written straight to the level rather than through setBlock, so no hook
        // fires and no pop or rebuild is queued for it.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3, 512);
        // The pillar stands on the floor's east edge, at x 2, directly above the floor block at
        // (2, 63, 0).
        BlockPos pillar = new BlockPos(2, 64, 0);
        level.setBlock(pillar, Blocks.STONE.defaultBlockState(), 3, 512);
        Player player = new Player();
        // Set twice, so the previous tick's position is the same.
        player.setPos(0.5, 64, -3.5);
        player.setPos(0.5, 64, -3.5);
        MC.player = player;
        // render reads the camera from here, and print adds it back to the camera-relative poses
        // to get world coordinates.
        MC.gameRenderer.mainCamera().position = player.getEyePosition();

        System.out.println("-- the player places stone on the floor");
        BlockPos floor = new BlockPos(0, 63, 0);
        BlockPos placed = floor.above(1);
        // The clicked face is given before the write, as the HEAD hook on useItemOn does. The
        // floor at (0, 63, 0) with face UP yields the placed block at (0, 64, 0).
        Pops.clickedFace(floor, Direction.UP);
        // predicted is true because the client writes this block itself, as happens when a player
        // places one.
        setBlock(placed, Blocks.STONE.defaultBlockState(), true);
        sound(placed, Blocks.STONE.defaultBlockState().getSoundType().getPlaceSound());
        // Twelve ticks give twelve printed frames of the pop.
        play(12);

        System.out.println("-- the player mines and breaks the pillar");
        // Three hits, two ticks apart, give six frames of pulses before the break.
        for (int hit = 0; hit < 3; hit++) {
            Pulses.hit(pillar, Direction.NORTH);
            play(2);
        }
        // The state is read before the write, because afterwards the position holds air and
        // Block.getId would return air's id.
        BlockState stone = level.getBlockState(pillar);
        setBlock(pillar, Blocks.AIR.defaultBlockState(), true);
        // The destroy event follows the block change here. Probe and Bursts are both told, each
        // with the id of the stone that was there.
        Probe.levelEvent(2001, pillar, Block.getId(stone));
        Bursts.levelEvent(2001, pillar, Block.getId(stone));
        // Its drop arrives from the server, as ClientPacketListener.handleAddEntity reaches the mod,
        // and falls to the floor: the burst holds it, then springs it out of the block.
        ItemEntity drop = new ItemEntity(new ItemStack(Items.EMERALD, 1));
        // The spawn point is inside the pillar's cell (2, 64, 0), above where the drop comes to
        // rest.
        drop.setPos(2.5, 64.3, 0.5);
        level.addEntity(drop);
        // Bursts gets the id, the type and the spawn position so that a running burst can take the
        // drop. ItemFx is told about the drop after that.
        Bursts.entityAdded(drop.getId(), EntityTypes.ITEM, drop.getX(), drop.getY(), drop.getZ());
        ItemFx.added(drop);
        // The drop moves only after both hooks have seen the spawn point, so the entity rests at
        // 64 while they still hold the higher position.
        drop.setPos(2.5, 64, 0.5);
        play(14);

        System.out.println("-- Mod Menu opens the settings");
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (String cls : mod.getEntrypoints("modmenu")) {
                ModMenuApi api = (ModMenuApi) Class.forName(cls).getDeclaredConstructor().newInstance();
                // Each factory is called with a null parent screen, and the screen it returns
                // becomes the current one before its rows are printed.
                Screen hub = api.getModConfigScreenFactory().create(null);
                MC.setScreen(hub);
                printRows(hub);
            }
        }
    }

    /** Each group's tab is clicked and the rows under it are printed, as the hub draws them. */
    private static void printRows(Screen hub) {
        // This first render, with the mouse at (-1, -1) so that nothing is hovered, serves only to
        // find where the tabs are drawn.
        GuiGraphics first = new GuiGraphics();
        hub.render(first, -1, -1, 0);
        // Tabs are picked out by their draw colour alone, so any other draw in Skin.GROUP would
        // also be clicked.
        for (GuiGraphics.Draw tab : first.draws.stream().filter(d -> d.color() == Skin.GROUP).toList()) {
            // A left click (button 0) lands one pixel inside the tab's top-left corner.
            hub.mouseClicked(tab.x() + 1, tab.y() + 1, 0);
            GuiGraphics g = new GuiGraphics();
            hub.render(g, -1, -1, 0);
            System.out.println("[" + tab.what() + "]");
            StringBuilder row = new StringBuilder();
            // The NaN start matters little, because the row is empty on the first text and nothing
            // is printed for it.
            float y = Float.NaN;
            for (GuiGraphics.Draw d : g.draws) {
                // Only text drawn below the tab's top edge counts, which leaves out the tab strip
                // and anything above it.
                if (!d.kind().equals("text") || d.y() <= tab.y()) continue;
                // Consecutive texts with the same y make up one row. A label and a value both at y
                // 40 print as "Label  Value". A new y flushes the row that was being built.
                if (d.y() != y && row.length() > 0) {
                    System.out.println("  " + row);
                    row.setLength(0);
                }
                y = d.y();
                row.append(row.length() > 0 ? "  " : "").append(d.what());
            }
            // The last row has no following y change to flush it, so it is printed here.
            if (row.length() > 0) System.out.println("  " + row);
        }
    }

    /** A block write on the client, as ClientLevel.setBlock reaches the mods' hooks. */
    private static void setBlock(BlockPos pos, BlockState now, boolean predicted) {
        ClientLevel level = MC.level;
        // The old state must be read before the write so that the hooks can compare it with the
        // new one.
        BlockState old = level.getBlockState(pos);
        // When the level reports no change, no hook runs and no rebuild is queued.
        if (!level.setBlock(pos, now, 3, 512)) return;
        Journal.changed(level, pos, old, now);
        Probe.blockChanged(pos, old, now, predicted);
        Pops.blockChanged(pos, old, now, predicted);
        // Bursts is the only hook here that is not given the predicted flag.
        Bursts.blockChanged(pos, old, now);
        // The block's section is queued. For example, (2, 64, 0) shifts to section (0, 4, 0).
        REBUILD.add(SectionPos.asLong(pos));
    }

    /** A positioned sound, as ClientLevel.playSeededSound reaches the mod. */
    private static void sound(BlockPos pos, net.minecraft.sounds.SoundEvent sound) {
        // The sound plays at the block's centre with volume and pitch 1 and no distance delay.
        // Pops receives the same centre and event.
        MC.level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound,
            net.minecraft.sounds.SoundSource.BLOCKS, 1, 1, false);
        Pops.sound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound);
    }

    /** Client ticks, each followed by one rendered frame. */
    private static void play(int ticks) {
        // Each tick is followed by exactly one frame, so play(n) prints n lines.
        for (int i = 0; i < ticks; i++) {
            // The level ticks first (blocklook's mixin at its head), then the client tick ends.
            Journal.tick(MC.level);
            // The supplier always answers true.
            MC.level.tick(() -> true);
            SnappyBlocks.onClientTick(MC);
            render();
        }
    }

    private static void render() {
        frame++;
        // Sections the mod or a block change marked dirty are rebuilt; their meshes go live.
        for (int[] r : MC.levelExtractor.dirty) {
            // Every section the range touches, from its lower corner's to its upper corner's.
            for (int x = r[0] >> 4; x <= r[3] >> 4; x++)
                for (int y = r[1] >> 4; y <= r[4] >> 4; y++)
                    for (int z = r[2] >> 4; z <= r[5] >> 4; z++) REBUILD.add(SectionPos.asLong(x, y, z));
        }
        // Cleared so that the next frame does not rebuild the same ranges again.
        MC.levelExtractor.dirty.clear();
        // One timestamp is shared by every section announced in this frame.
        long compileStart = Util.getNanos();
        // Each queued section goes to Journal, Pops and Bursts, in that order.
        for (long section : REBUILD) {
            Journal.meshLive(section, compileStart);
            Pops.meshLive(section, compileStart);
            Bursts.meshLive(section, compileStart);
        }
        REBUILD.clear();

        // frame() runs before any submit, in the same order as in LevelRendererMixin.
        Pops.frame();
        Bursts.frame();
        Cubes.frame();
        // Each frame starts from an empty storage, so a line shows only that frame's submits.
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = MC.gameRenderer.mainCamera().position();
        RenderPass pass = new RenderPass(new PoseStack(), storage, state);
        Pops.submit(pass);
        Pulses.submit(pass);
        Bursts.submit(pass);
        Ghosts.submit(pass);
        // The item entities shouldRender lets through (the mod's mixin answers no for a drop a burst
        // holds), each at the pose ItemEntityRenderer's extractRenderState gives it with the mixin.
        EntityRenderDispatcher d = MC.getEntityRenderDispatcher();
        Vec3 cam = state.cameraRenderState.pos;
        for (Entity e : MC.level.entitiesForRendering()) {
            if (!(e instanceof ItemEntity item) || Bursts.hidden(item) || !d.shouldRender(item, cam.x, cam.y, cam.z)) continue;
            // The pose starts at the entity's position. ItemFx adjusts it first and Bursts adds
            // its offset after, the same order the mixin's extract hook uses.
            ItemPose pose = new ItemPose();
            pose.x = item.getX();
            pose.y = item.getY();
            pose.z = item.getZ();
            ItemFx.extract(item, pose);
            Bursts.offset(item.getId(), pose);
            // The entity is submitted at its offset from the camera, with partial tick 0.
            d.submit(d.extractEntity(item, 0), state.cameraRenderState, pose.x - cam.x, pose.y - cam.y, pose.z - cam.z,
                new PoseStack(), storage);
        }
        print(storage, state.cameraRenderState.pos);
    }

    private static void print(SubmitNodeStorage storage, Vec3 cam) {
        // The frame number is padded to two columns, for example "frame  3:".
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "frame %2d:", frame));
        // Visits every submit of every phase in the order that phase sorts them.
        storage.drainPhases(phase -> phase.sortInto((submit, ordered) -> {
            if (submit instanceof MovingBlockFeatureRenderer.Submit s) {
                // The pose translation is relative to the camera, so the camera position is added
                // back. A translation of (0, -1, 4) with the camera at (0.5, 65, -3.5) prints 0.50
                // 64.00 0.50.
                Vector3f at = s.pose().getTranslation(new Vector3f()).add((float) cam.x, (float) cam.y, (float) cam.z);
                Vector3f scale = s.pose().getScale(new Vector3f());
                line.append(String.format(Locale.ROOT, " [%s %s at %.2f %.2f %.2f, scale %.2f %.2f %.2f]",
                    s.movingBlockRenderState() instanceof LookView ? "blocklook copy of" : "moving",
                    s.movingBlockRenderState().blockState.getBlock().id, at.x, at.y, at.z, scale.x, scale.y, scale.z));
            } else if (submit instanceof SubmitNodeStorage.CustomGeometrySubmit g) {
                line.append(" [geometry ").append(g.type().name()).append(", ").append(g.vertices().size()).append(" vertices]");
            } else if (submit instanceof SubmitNodeStorage.EntitySubmit e) {
                Vector3f at = e.pose().getTranslation(new Vector3f()).add((float) cam.x, (float) cam.y, (float) cam.z);
                line.append(String.format(Locale.ROOT, " [item at %.2f %.2f %.2f]", at.x, at.y, at.z));
            }
        }));
        int particles = MC.particleEngine.particles.size();
        // Only growth is printed: 12 particles followed by 20 prints " +8 particles". A drop in
        // the count prints nothing but lowers the baseline.
        if (particles > particlesSeen) line.append(" +").append(particles - particlesSeen).append(" particles");
        particlesSeen = particles;
        List<String> sounds = MC.level.sounds;
        // Prints each sound added since the last line, in the order it was played.
        for (int i = soundsSeen; i < sounds.size(); i++) line.append(" sound ").append(sounds.get(i));
        soundsSeen = sounds.size();
        System.out.println(line);
    }
}
