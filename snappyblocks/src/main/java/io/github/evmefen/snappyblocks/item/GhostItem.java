package io.github.evmefen.snappyblocks.item;

import io.github.evmefen.snappyblocks.RenderPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/** One item entity's render state, frozen at capture and drawn as many times as the flight needs. */
final class GhostItem {

    /**
     * Position and render age are read once at capture; later changes to the state's age do not
     * move these.
     */
    final double x;
    final double y;
    final double z;
    final float age0;
    private final ItemEntityRenderState state;

    private GhostItem(ItemEntityRenderState state) {
        this.state = state;
        this.x = state.x;
        this.y = state.y;
        this.z = state.z;
        this.age0 = state.ageInTicks;
    }

    /** null when the extracted render state is not an item's — the caller just lets go of it. */
    static GhostItem capture(ItemEntity e, int count) {
        Minecraft mc = Minecraft.getInstance();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        EntityRenderState s = mc.getEntityRenderDispatcher().extractEntity(e, pt);
        // The dispatcher may hand back a state of another kind; only item states can be frozen
        // here.
        if (!(s instanceof ItemEntityRenderState state)) {
            return null;
        }
        ((ItemFxState) state).snappy_blocks$squash(1.0f, 1.0f);
        // Ghosts draw with no shadow and no outline.
        state.shadowPieces.clear();
        state.shadowRadius = 0.0f;
        state.outlineColor = 0;
        // When only part of the stack was taken, draw a single item rather than the pile; an
        // unknown count (0 or less) or the whole stack keeps the captured count.
        if (count > 0 && count < e.getItem().getCount()) {
            state.count = 1;
        }
        return new GhostItem(state);
    }

    /** Advance the item's animation clock to the flight's time — bob and spin continue. */
    void age(float ticks) {
        this.state.ageInTicks = ticks;
    }

    /** Height of the drawn item's center above the entity position: bob, base offset and half the model height. */
    double lift() {
        AABB box = this.state.item.getModelBoundingBox();
        // The sine term keeps the bob between 0 and 0.2 blocks.
        double bob = Mth.sin(this.state.ageInTicks / 10.0f + this.state.bobOffset) * 0.1f + 0.1f;
        // For example, a model 0.25 high at bob 0.1 gives 0.1 + 0.0625 + 0.125 = 0.2875.
        return bob + 0.0625 + box.getYsize() / 2.0;
    }

    /** Largest of the item's own modelled X/Y bounds, for on-screen sizing. */
    double size() {
        AABB box = this.state.item.getModelBoundingBox();
        return Math.max(box.getXsize(), box.getYsize());
    }

    /** Hand the frozen state to vanilla's entity rendering, lowered by {@code lift} in the current pose. */
    void draw(RenderPass pass, double lift, double cx, double cy, double cz) {
        // The pose origin sits at the drawn center, so offsetting by -lift puts the entity
        // position back below it.
        Minecraft.getInstance().getEntityRenderDispatcher()
                .submit(this.state, pass.camera, 0.0, -lift, 0.0, pass.ps, pass.collector);
    }
}
