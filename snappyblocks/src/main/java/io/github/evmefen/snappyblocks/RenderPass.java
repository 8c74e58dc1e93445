package io.github.evmefen.snappyblocks;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * What a render pass hands the effects: the pose stack, the collector that takes what they submit, and the camera's position and matrices.
 */
public final class RenderPass {
	/** The frame's camera; null for a pass built without a level render state. */
	public final CameraRenderState camera;

	public final PoseStack ps;
	public final SubmitNodeCollector collector;

	public final Vec3 cam;
	public final Matrix4fc projection;
	public final Matrix4fc viewRotation;

	/** The pass's running order, carried by the entries it submits. */
	public int order;


	/** The last frame's projection and view rotation. */
	public static final Matrix4f FRAME_PROJECTION = new Matrix4f();
	/**
	 * Final only fixes the reference: both matrices are shared and mutable.
	 */
	public static final Matrix4f FRAME_VIEW = new Matrix4f();

	/** Takes the camera and its matrices from the level render state. */
	public RenderPass(PoseStack ps, SubmitNodeCollector collector, LevelRenderState state) {
		this.ps = ps;
		this.collector = collector;
		// The state's cameraRenderState must be non-null; its fields are read directly here.
		this.camera = state.cameraRenderState;
		this.cam = state.cameraRenderState.pos;
		// These are references to the state's own matrices, so later changes to them show through
		// this pass.
		this.projection = state.cameraRenderState.projectionMatrix;
		this.viewRotation = state.cameraRenderState.viewRotationMatrix;
	}

	/** A stand-alone pass with no camera: identity matrices. */
	public RenderPass(PoseStack ps, SubmitNodeCollector collector, Vec3 cam) {
		this.ps = ps;
		this.collector = collector;
		this.camera = null;
		this.cam = cam;
		// A new JOML Matrix4f starts as identity.
		this.projection = new Matrix4f();
		this.viewRotation = new Matrix4f();
	}

	/** Does nothing. */
	public void flush() {
	}
}
