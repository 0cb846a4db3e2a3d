package com.ralrivio.amnetic.client.gbuffer.internal;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.gbuffer.GBuffer;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.GlState;
import com.ralrivio.amnetic.client.render.ScreenPass;
import com.ralrivio.amnetic.client.render.ShaderProgram;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Motion vectors for moving entities that don't draw their own.
 *
 * Each moving entity is tracked by its interpolated position between frames; its bounding box,
 * moved to that position and padded, is handed to a screen pass that tests the boxes against depth
 * and writes the entity's motion into the motion attachment.
 */
public final class EntityMotion extends ScreenPass {
    public static final EntityMotion INSTANCE = new EntityMotion();

    private static final Identifier VSH = Identifier.fromNamespaceAndPath("amnetic",
            "shaders/light/deferred.vsh");
    private static final Identifier FSH = Identifier.fromNamespaceAndPath("amnetic",
            "shaders/gbuffer/entity_motion.fsh");

    /** Most moving entities handled per frame, nearest first. */
    private static final int MAX = 32;

    /** Padding added around each bounding box. */
    private static final double PAD = 0.15;
    /** The box bottom sits this far above the entity's feet. */
    private static final double FLOOR = 0.05;

    private record Seen(Vec3 at, long frame) {}
    private record Moving(Entity entity, Vec3 at, Vec3 motion, double distance) {}

    private final Int2ObjectOpenHashMap<Seen> seen = new Int2ObjectOpenHashMap<>();
    private final List<Moving> moving = new ArrayList<>();
    /** Three vec4s per box: min corner, max corner, motion. */
    private final float[] boxes = new float[MAX * 12];

    private EntityMotion() {
        super("EntityMotion");
    }

    public void render() {
        dispatch();
    }

    @Override
    protected boolean enabled() {
        return GBuffer.isEnabled();
    }

    @Override
    protected ShaderProgram createProgram() {
        return new ShaderProgram(VSH, FSH);
    }

    @Override
    protected boolean record(CameraSnapshot cam, ShaderProgram program) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        long frame = GBuffer.frame();
        float partialTick = VanillaCompat.partialTick(false);

        moving.clear();
        for (Entity e : mc.level.entitiesForRendering()) {
            Vec3 at = e.getPosition(partialTick);
            // The entry is refreshed for every rendered entity, including those skipped below, so
            // next frame's comparison always has this frame's position.
            Seen before = seen.put(e.getId(), new Seen(at, frame));
            // Both frames must be consecutive. A first sighting or a gap of even one frame would
            // turn teleports or respawns into huge motion.
            if (before == null || before.frame != frame - 1) continue; // unseen last frame → no motion
            if (GBuffer.drawsOwnMotion(e)) continue;
            // References the camera by identity, never a distance cutoff.
            if (e == mc.getCameraEntity()) continue; // never see yourself in your own motion vectors
            Vec3 motion = at.subtract(before.at);
            // A squared length of 1e-8 is a movement of 1e-4 blocks per frame.
            if (motion.lengthSqr() < 1.0e-8) continue; // negligible motion
            moving.add(new Moving(e, at, motion, at.distanceToSqr(cam.eye)));
        }

        // Bound the cache. Past the cap, drop everything not seen this frame; below it, prune
        // stale entries every 256 frames.
        if (seen.size() > 4096){
            // Every entity rendered this frame was just stored with this frame, so only those
            // entries survive.
            seen.values().removeIf(entry -> entry.frame != frame);
        }else if ((frame & 0xFF) == 0){
            // (frame & 0xFF) == 0 runs once per 256 frames. An entry two frames old is kept.
            // Anything older could no longer produce motion anyway.
            seen.values().removeIf(entry -> frame - entry.frame > 2);
        }

        if (moving.isEmpty()) return false;
        // The cap keeps the nearest entities.
        moving.sort((x, y) -> Double.compare(x.distance, y.distance));
        // Entities beyond the nearest MAX get no motion this frame, but their positions stay
        // recorded.
        int count = Math.min(moving.size(), MAX);

        for (int i = 0; i < count; i++) {
            Moving m = moving.get(i);
            // Follow the entity's interpolated spot instead of its collision box — the box sits at
            // the last tick position.
            Vec3 shift = m.at.subtract(m.entity.position());
            AABB box = m.entity.getBoundingBox().move(shift).inflate(PAD);
            // Each box takes 12 floats. Slots 3, 7 and 11 are the w components, are never written
            // and stay 0.
            int o = i * 12;
            // Corners are sent relative to the eye, which keeps float precision far from the world
            // origin.
            boxes[o]     = (float) (box.minX - cam.eye.x);
            // The inflated bottom is minY - PAD. Adding PAD + FLOOR puts it at minY + 0.05, so the
            // box does not reach into the ground under the feet.
            boxes[o + 1] = (float) (box.minY + PAD + FLOOR - cam.eye.y);
            boxes[o + 2] = (float) (box.minZ - cam.eye.z);
            boxes[o + 4] = (float) (box.maxX - cam.eye.x);
            boxes[o + 5] = (float) (box.maxY - cam.eye.y);
            boxes[o + 6] = (float) (box.maxZ - cam.eye.z);
            boxes[o + 8] = (float)  m.motion.x;
            boxes[o + 9] = (float)  m.motion.y;
            boxes[o + 10] = (float) m.motion.z;
        }

        GBufferTargets g = GBufferTargets.INSTANCE;
        int prevFbo = g.bind();
        // -1 means nothing was bound, so there is no framebuffer state to restore.
        if (prevFbo == -1) return false;
        int depthId = g.depthGlId();

        // Detach depth so it can be sampled while drawing; it is reattached afterwards.
        try {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D, 0, 0);
            // Write only the motion attachment.
            try (MemoryStack s = MemoryStack.stackPush()) {
                // Index 5 of this six-entry list routes fragment output 5 to attachment 5. Outputs
                // 0–4 are discarded.
                GL30.glDrawBuffers(s.ints(
                        GL30.GL_NONE, GL30.GL_NONE, GL30.GL_NONE,
                        GL30.GL_NONE, GL30.GL_NONE, GL30.GL_COLOR_ATTACHMENT5));
            }

            GlState.bindTexture(0, depthId);
            program.begin();
            program.setSampler("DepthSampler", 0);
            program.setMatrix4("InvViewProj", cam.invViewProj);
            program.setInt("ZeroToOne", cam.zeroToOne ? 1 : 0);
            program.setInt("BoxCount", count);
            // There are three vec4s per box, so count * 3 vec4s are uploaded.
            program.setVec4Array("Boxes", boxes, count * 3);
            program.draw();
        } finally {
            // This restores draw buffers, the depth attachment and the prior framebuffer, even
            // when a uniform upload or the draw throws.
            GBufferTargets.drawAll();
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D, depthId, 0);
            g.restore(prevFbo);
        }
        return true;
    }
}
