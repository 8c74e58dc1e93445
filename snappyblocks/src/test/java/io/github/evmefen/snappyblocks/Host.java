/*
 * Holds the shared test world in static fields (the Minecraft instance, the level and the player)
 * and offers one call for each moment the game reaches the mod. Those moments are start, a tick, a
 * block write, a level event, a drop arriving, a frame, a Sodium build and its results, a shadow
 * pass, and a block meshed into a buffer. start must come first in every test, since every other
 * call reads the level, player and config it sets up. Each moment calls the mod's systems in a
 * fixed order, and frame and shadowPass return the submitted nodes in storage order, which blocks
 * then filters by cell.
 */
package io.github.evmefen.snappyblocks;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.item.ItemFxState;
import io.github.evmefen.snappyblocks.item.ItemPose;
import io.github.evmefen.snappyblocks.platform.fabric.FabricEntry;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.PopRenderState;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pop.ShaderPack;
import io.github.evmefen.snappyblocks.pop.SodiumHidden;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the game with Snappy Blocks' mixins applied: each method calls the mod where the mixin
 * named beside it would.
 */
final class Host {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Both are replaced by every start.
     */
    static ClientLevel level;
    static Player player;

    private Host() {}

    /**
     * The client entrypoint with this config file, then a fresh level with a player at (0.5, 0, -3)
     * facing +z: near the origin, so the first tick sees no teleport.
     */
    static void start(String config) throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("snappy_blocks.json");
        Files.createDirectories(file.getParent());
        // The entrypoint below loads whatever this writes, so the config string is all a test
        // needs to set.
        Files.writeString(file, config);
        new FabricEntry().onInitializeClient();
        // ItemEntityRenderStateMixin adds ItemFxState to every item render state.
        MC.getEntityRenderDispatcher().itemStates = FxState::new;
        // These four lines reset the client so that a screen, a pause, a partial tick or particles
        // left by an earlier test don't carry in; tests count particles from zero.
        MC.setScreen(null);
        MC.paused = false;
        MC.getDeltaTracker().partialTick = 0;
        MC.particleEngine.particles.clear();
        level = new ClientLevel();
        player = new Player();
        player.setPos(0.5, 0, -3);
        player.setPos(0.5, 0, -3);
        level.addEntity(player);
        // frame reads the camera position to place submits relative to it, so the camera starts at
        // the player's eyes.
        MC.gameRenderer.mainCamera().position = player.getEyePosition();
        // MinecraftMixin, on updateLevelInEngines.
        SnappyBlocks.onLevelChange();
        // This runs after onLevelChange, in MinecraftMixin's order; that onLevelChange also closes
        // the counts of the level the last test left.
        MC.updateLevelInEngines(level);
        MC.player = player;
    }

    /** MinecraftMixin, at the end of each client tick. */
    static void tick() {
        SnappyBlocks.onClientTick(MC);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** ClientLevelMixin, around setBlock: a block write on the client. */
    static void setBlock(BlockPos pos, BlockState state, boolean predicted) {
        // Read before the write, so every hook gets both the before and after states.
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, 3, 512);
        // Probe runs first so its trace comes before what Pops and Bursts do; Bursts alone is not
        // told whether the write was predicted.
        Probe.blockChanged(pos, old, state, predicted);
        Pops.blockChanged(pos, old, state, predicted);
        Bursts.blockChanged(pos, old, state);
    }

    /** ClientLevelMixin, on levelEvent. */
    static void levelEvent(int type, BlockPos pos, int data) {
        Probe.levelEvent(type, pos, data);
        Bursts.levelEvent(type, pos, data);
    }

    /** ClientPacketListenerMixin, on handleAddEntity: a drop arrives. */
    static ItemEntity addDrop(ItemEntity item, double x, double y, double z) {
        // The drop is placed and in the level before the hooks run, so Bursts and ItemFx see it
        // where it landed.
        item.setPos(x, y, z);
        item.setPos(x, y, z);
        level.addEntity(item);
        Bursts.entityAdded(item.getId(), EntityTypes.ITEM, x, y, z);
        ItemFx.added(item);
        return item;
    }

    /** SectionMeshLiveMixin: the mesh of this block's section, compiled from now on, goes live. */
    static void meshLive(BlockPos pos) {
        long node = SectionPos.blockToSection(pos.asLong());
        // A vanilla mesh counts as compiled from this moment; sodiumResults passes the recorded
        // build start instead.
        long start = Util.getNanos();
        Pops.meshLive(node, start);
        Bursts.meshLive(node, start);
    }

    /** LevelRendererMixin: one rendered frame; answers what it submitted. */
    static List<Object> frame() {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = MC.gameRenderer.mainCamera().position();
        // Every frame step runs before any submit, and the submits run in this order; drain hands
        // them back in storage order.
        Pops.frame();
        Bursts.frame();
        Cubes.frame();
        RenderPass pass = new RenderPass(new PoseStack(), storage, state);
        Pops.submit(pass);
        Pulses.submit(pass);
        Bursts.submit(pass);
        Ghosts.submit(pass);
        // The item entities shouldRender lets through (EntityRenderDispatcherMixin answers no for a
        // drop a burst holds), each at the pose ItemEntityRendererMixin gives it.
        EntityRenderDispatcher d = MC.getEntityRenderDispatcher();
        Vec3 cam = state.cameraRenderState.pos;
        for (Entity e : level.entitiesForRendering()) {
            // Skips entities that are not items, drops a burst is holding, and any the dispatcher
            // culls from the camera.
            if (!(e instanceof ItemEntity item) || Bursts.hidden(item) || !d.shouldRender(item, cam.x, cam.y, cam.z)) continue;
            ItemEntityRenderState s = (ItemEntityRenderState) d.extractEntity(item, 0);
            ItemPose pose = pose(item);
            s.x = pose.x;
            s.y = pose.y;
            s.z = pose.z;
            // Submitted camera-relative, so an EntitySubmit's translation is its distance from the
            // camera, which is what ItemEffectsTest measures.
            d.submit(s, state.cameraRenderState, s.x - cam.x, s.y - cam.y, s.z - cam.z, new PoseStack(), storage);
        }
        return drain(storage);
    }

    /** ItemEntityRendererMixin: the pose a drop is drawn at this frame. */
    static ItemPose pose(ItemEntity item) {
        ItemPose pose = new ItemPose();
        pose.x = item.getX();
        pose.y = item.getY();
        pose.z = item.getZ();
        // The pose starts from the entity's position; ItemFx adjusts it first and the Bursts
        // offset lands on top.
        ItemFx.extract(item, pose);
        Bursts.offset(item.getId(), pose);
        return pose;
    }

    /** SodiumMeshLiveMixin, on createRebuildTask: a Sodium build of this section starts. */
    static void sodiumBuildStarts(RenderSection section) {
        // Records now as this section's build start, the time sodiumResults later gives to Pops
        // and Bursts.
        Hidden.compileStarted(SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ()), Util.getNanos());
    }

    /** SodiumMeshLiveMixin, on processChunkBuildResults: the meshes of these builds go live. */
    static void sodiumResults(BuilderTaskOutput... results) {
        for (BuilderTaskOutput output : results) {
            RenderSection section = output.render;
            long node = SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ());
            // This is the start recorded when the section's build began, so a build begun before a
            // pop's release does not hand the pop off.
            long compileStart = Hidden.compileStart(node);
            Pops.meshLive(node, compileStart);
            Bursts.meshLive(node, compileStart);
        }
    }

    /** SodiumMeshingTaskMixin, around the slice's getBlockState: the state a task that captured these cells meshes. */
    static BlockState sodiumBlock(LongSet task, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A null task captured nothing and meshes the world's state; a captured cell gets
        // Hidden.standIn instead.
        return task != null && task.contains(pos.asLong()) ? Hidden.standIn(state) : state;
    }

    /** SodiumMeshingTaskMixin on execute, and SodiumLightMixin on each read: a cell's light word in that task. */
    static int sodiumLight(LongSet task, BlockPos pos, SodiumHidden.Cells slice) {
        // openWord reads the task from CURRENT; removing it in finally keeps it off later calls on
        // this thread.
        SodiumHidden.CURRENT.set(task);
        try {
            return SodiumHidden.openWord(slice.word(pos.getX(), pos.getY(), pos.getZ()), pos.getX(), pos.getY(), pos.getZ(), slice);
        } finally {
            SodiumHidden.CURRENT.remove();
        }
    }

    /** IrisShadowMixin, as Iris ends the shadow pass's entities, its camera at the frame's: answers what it submitted. */
    static List<Object> shadowPass() {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        // Only Pops.submitShadow runs here, so a shaking block that reaches the shadow, as
        // CompatTest expects, comes through Pops; the camera is the frame's.
        Pops.submitShadow(new RenderPass(new PoseStack(), storage, MC.gameRenderer.mainCamera().position()));
        return drain(storage);
    }

    /** MovingBlockFeatureRendererMixin, around renderBlock: a copy of ours meshed into its buffer. */
    static void renderBlock(MovingBlockFeatureRenderer.Submit submit, VertexConsumer buffer, boolean translucent) {
        // The cast holds only for submits whose render state is a PopRenderState, the copies the
        // mod draws.
        PopRenderState copy = (PopRenderState) submit.movingBlockRenderState();
        // The tag, phase and AO flag are set before the block is meshed and undone in reverse
        // order after it, which is why overridePhase reads null afterwards in CompatTest.
        ShaderPack.tagging(copy.blockState, copy.blockPos);
        ShaderPack.tag(buffer);
        ShaderPack.phase(translucent ? "TERRAIN_TRANSLUCENT" : "TERRAIN_CUTOUT");
        ShaderPack.aoCopy = ShaderPack.separateAo();
        new MovingBlockFeatureRenderer().renderBlock(submit, buffer, translucent);
        ShaderPack.untag(buffer);
        ShaderPack.aoCopy = false;
        ShaderPack.phase(null);
        ShaderPack.tagging(null, null);
    }

    /** ParticleMixin, on move: whether a particle stopped rising under a ceiling is let fall. */
    static boolean fallsFromCeiling(Particle particle) {
        // Chips always fall; other particles fall only while Cubes draws them.
        return particle instanceof Chip || Cubes.draws(particle);
    }

    /** ParticleMixin, on getLightCoords: the packed light of a particle in this cell. */
    static int particleLight(BlockPos pos) {
        int light = LightCoordsUtil.getLightCoords(level, pos);
        // Lit or ordinary cells keep their light; only a zero reading in an occluding block, with
        // the mod on, is rebuilt.
        if (light != 0 || !Config.get().enabled || !level.getBlockState(pos).canOcclude()) return light;
        // Block light and sky light are opened separately, with the flag choosing sky; in
        // ParticlesTest an east neighbour at block light 12 gives 11. Probe.relit counts each
        // rebuild.
        int block = Hidden.openLight(p -> level.getBrightness(LightLayer.BLOCK, p), false, pos, 0);
        int sky = Hidden.openLight(p -> level.getBrightness(LightLayer.SKY, p), true, pos, 0);
        Probe.relit++;
        return LightCoordsUtil.pack(block, sky);
    }

    /** Everything submitted to this storage, in its order. */
    static List<Object> drain(SubmitNodeStorage storage) {
        List<Object> out = new ArrayList<>();
        // Each phase is sorted and drained in turn, and its submits are appended as they come.
        storage.drainPhases(phase -> phase.sortInto((submit, strict) -> out.add(submit)));
        return out;
    }

    /** The moving blocks a frame submitted for this cell. */
    static List<MovingBlockFeatureRenderer.Submit> blocks(List<Object> frame, BlockPos pos) {
        List<MovingBlockFeatureRenderer.Submit> out = new ArrayList<>();
        for (Object o : frame)
            if (o instanceof MovingBlockFeatureRenderer.Submit s && s.movingBlockRenderState().blockPos.equals(pos))
                out.add(s);
        return out;
    }

    /** An item render state as ItemEntityRenderStateMixin makes it. */
    static final class FxState extends ItemEntityRenderState implements ItemFxState {
        /**
         * Values of 1 and 1 mean unsquashed; snappy_blocks$squash overwrites both.
         */
        float sxz = 1, sy = 1;

        @Override public float snappy_blocks$sxz() { return sxz; }

        @Override public float snappy_blocks$sy() { return sy; }

        @Override public void snappy_blocks$squash(float sxz, float sy) {
            this.sxz = sxz;
            this.sy = sy;
        }
    }
}
