// Stand-in for Minecraft's EntityRenderDispatcher (no registry serves Minecraft): copies an
// entity into a render state and submits render states to the frame's collector as they are.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public class EntityRenderDispatcher {
    /**
     * Makes item render states. In the game the mixins add their interfaces to the class itself;
     * here a run that plays the host hands in a subclass that has them.
     */
    public Supplier<ItemEntityRenderState> itemStates = ItemEntityRenderState::new;

    /** Whether the entity is drawn this frame: here the view holds every entity. */
    public boolean shouldRender(Entity e, double camX, double camY, double camZ) {
        return true;
    }

    public EntityRenderState extractEntity(Entity e, float pt) {
        EntityRenderState s;
        if (e instanceof ItemEntity item) {
            ItemEntityRenderState is = itemStates.get();
            is.item.model = item.getItem();
            is.count = item.getItem().getCount();
            s = is;
        } else {
            s = new EntityRenderState();
        }
        // Only the interpolated position is filled in, plus the item and count for a dropped
        // stack. Age, shadow, outline and bob stay at their defaults, where the game's entity
        // renderer fills them.
        s.x = Mth.lerp(pt, e.xo, e.getX());
        s.y = Mth.lerp(pt, e.yo, e.getY());
        s.z = Mth.lerp(pt, e.zo, e.getZ());
        return s;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack ps, SubmitNodeCollector collector) {
        ps.pushPose();
        ps.translate(x, y, z);
        collector.submitEntity(state, ps);
        ps.popPose();
    }
}
