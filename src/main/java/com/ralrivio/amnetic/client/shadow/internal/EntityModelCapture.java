package com.ralrivio.amnetic.client.shadow.internal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Re-renders an entity model into an occlusion consumer for the local shadow pass.
 *
 * <p>Uses vanilla's own extract and setupAnim output; render layers are not drawn.
 */
public final class EntityModelCapture {
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Model-space offset from the model pivot down to the entity's feet. */
    private static final double MODEL_Y_OFFSET = -1.501;

    private EntityModelCapture() {}

    /** Renders the entity's model relative to the anchor; false if it has no living model or capture fails. */
    public static boolean capture(Entity entity, float partialTick,
            double anchorX, double anchorY, double anchorZ, CaptureConsumer consumer) {
        // Any Throwable, including errors from model code, turns into false.
        try {
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
            // Both the render state and the renderer must be living; other entities are not
            // captured.
            if (!(state instanceof LivingEntityRenderState lrs)) {
                return false;
            }
            EntityRenderer<Entity, ?> renderer = dispatcher.getRenderer(entity);
            if (!((Object) renderer instanceof LivingEntityRenderer<?, ?, ?> livingRenderer)) {
                return false;
            }
            EntityModel model = livingRenderer.getModel();
            if (model == null) {
                return false;
            }

            float bodyRot = lrs.bodyRot;
            float scale = lrs.scale;
            // Interpolated position, matching the state extracted for this partial tick.
            Vec3 p = entity.getPosition(partialTick);

            PoseStack pose = new PoseStack();
            // Offsets from the anchor are taken in double precision before reaching the float pose
            // matrix, so large world coordinates keep their accuracy.
            pose.translate(p.x - anchorX, p.y - anchorY, p.z - anchorZ);
            // bodyRot 0 gives a 180 degree turn, bodyRot 180 gives none.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
            // model space is flipped on X and Y
            float s = scale <= 0.0F ? 1.0F : scale;
            pose.scale(-s, -s, s);
            pose.translate(0.0, MODEL_Y_OFFSET, 0.0);

            // Poses the model parts from this render state before drawing.
            model.setupAnim(lrs);
            renderOpaqueSkin(model, pose, consumer);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Hides the player's outer skin layers while rendering. Everything else still renders. */
    private static void renderOpaqueSkin(EntityModel<?> model,
            PoseStack pose, CaptureConsumer vertices) {
        if (model instanceof PlayerModel player) {
            ModelPart[] layers = {
                    player.hat, player.jacket, player.leftSleeve,
                    player.rightSleeve, player.leftPants, player.rightPants};
            boolean[] saved = new boolean[layers.length];
            try {
                for (int i = 0; i < layers.length; i++) {
                    // Saving each flag keeps layers that were already hidden hidden afterward.
                    saved[i] = layers[i].skipDraw;
                    layers[i].skipDraw = true;
                }
                model.renderToBuffer(pose, vertices, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
            } finally {
                // Restoring in finally means a failed render cannot leave the layers hidden for
                // normal drawing.
                for (int i = 0; i < layers.length; i++) {
                    layers[i].skipDraw = saved[i];
                }
            }
        } else {
            model.renderToBuffer(pose, vertices, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }
}
