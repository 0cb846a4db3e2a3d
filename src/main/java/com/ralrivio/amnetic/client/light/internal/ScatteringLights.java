package com.ralrivio.amnetic.client.light.internal;

import com.ralrivio.amnetic.client.light.Light;
import com.ralrivio.amnetic.client.light.LightType;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;

/** Selects Light Shafts sources and bounds their conservative screen-space work. */
public final class ScatteringLights {
	private static final List<Light> SELECTED = new ArrayList<>();
	/** Retained scene lights that contributed to the frame's packed light buffer. */
	public static int selected;
	/** Subset of {@link #selected} that asks the scattering pass to do work. */
	public static int scattering;
	private static final float[] BOUNDS = new float[4];
	private static final float[] TEMP = new float[4];

	private ScatteringLights() {}

	/**
	 * Packs the visible lights, counting those with a positive godray strength, and
	 * computes the screen rectangle the scattering pass is clipped to.
	 */
	public static int pack(LightBuffer buffer, List<Light> lights, Vec3 eye, FrustumIntersection frustum) {
		// The predicate counts only lights with a positive godray strength; the selection count is
		// read from the buffer after packing.
		scattering = buffer.pack(lights, eye, frustum, SELECTED, light -> light.godray() > 0f);
		selected = buffer.selectionCount();
		bounds(eye);
		return scattering;
	}

	private static void bounds(Vec3 eye) {
		CameraSnapshot camera = CameraSnapshot.current();
		// With no camera or no scattering light, the clip rectangle is the whole screen.
		if (camera == null || scattering == 0) {
			SpotlightBounds.full(BOUNDS);
			return;
		}
		RenderTarget out = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		// Start inverted, with min at 1 and max at 0, so the first spotlight's bounds replace it
		// through the min and max below.
		BOUNDS[0] = BOUNDS[1] = 1f;
		BOUNDS[2] = BOUNDS[3] = 0f;
		for (Light light : SELECTED) {
			// One non-spot light already makes the union full screen, so the remaining lights are
			// not projected.
			if (light.type() != LightType.SPOT) { // non-spot lights cover the full screen
				SpotlightBounds.full(BOUNDS);
				return;
			}
			SpotlightBounds.project(camera.viewProj, (float) (light.x() - eye.x),
					(float) (light.y() - eye.y), (float) (light.z() - eye.z), light.dirX(),
					light.dirY(), light.dirZ(), light.range(), light.cosOuter(), out.width,
					out.height, TEMP);
			BOUNDS[0] = Math.min(BOUNDS[0], TEMP[0]);
			BOUNDS[1] = Math.min(BOUNDS[1], TEMP[1]);
			BOUNDS[2] = Math.max(BOUNDS[2], TEMP[2]);
			BOUNDS[3] = Math.max(BOUNDS[3], TEMP[3]);
		}
	}

	public static void bind(NativeScreenProgram shader, boolean active) {
		shader.setInt("ScatteringClip", active ? 1 : 0);
		if (active) {
			shader.setVector("ScatteringRect", BOUNDS[0], BOUNDS[1], BOUNDS[2], BOUNDS[3]);
		}
	}
}
