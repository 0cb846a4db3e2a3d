/*
 * Redraws the visible terrain sections with a custom shader. render gets the visible section list
 * through the level renderer accessor and compiles the shader on first use. It depth-tests with
 * LEQUAL and depth writes off, so the existing depth buffer stays as it is. It binds the block
 * atlas to unit 0 and the PBR maps to units 1 and 2, then draws every non-empty layer buffer of
 * each section. dispose frees the PBR textures and the program, and the next render builds the
 * program again.
 */
package com.ralrivio.amnetic.client.gbuffer.internal;

import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.ralrivio.amnetic.mixin.accessor.LevelRendererAccessor;
import com.mojang.blaze3d.platform.GlStateManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL13;

/**
 * Redraws the visible solid and cutout terrain sections with the terrain
 * normal shader, depth-tested against the existing depth without writing it,
 * and with the block PBR maps bound when any are loaded.
 */
final class TerrainNormalFill {

    private static final ResourceLocation VSH =
            ResourceLocation.fromNamespaceAndPath("amnetic", "shaders/gbuffer/terrain_normal.vsh");
    private static final ResourceLocation FSH =
            ResourceLocation.fromNamespaceAndPath("amnetic", "shaders/gbuffer/terrain_normal.fsh");

    /**
     * Solid is drawn without alpha testing, while both cutout layers turn it on through the
     * AlphaTest uniform set inside the loop.
     */
    private static final net.minecraft.client.renderer.RenderType[] LAYERS = {
            net.minecraft.client.renderer.RenderType.solid(),
            net.minecraft.client.renderer.RenderType.cutoutMipped(),
            net.minecraft.client.renderer.RenderType.cutout()
    };

    /**
     * Created on the first render that finds visible sections, and set back to null by dispose.
     */
    private static ShaderProgram program;

    private TerrainNormalFill() {}

    static void render(CameraSnapshot cam) {
        Minecraft mc = Minecraft.getInstance();
        ObjectArrayList<SectionRenderDispatcher.RenderSection> sections =
                ((LevelRendererAccessor) mc.levelRenderer).amnetic$getVisibleSections();
        // Returning here comes before any shader creation or GL state change, so there is nothing
        // to restore.
        if (sections.isEmpty()) {
            return;
        }
        if (program == null) {
            program = new ShaderProgram(VSH, FSH);
        }

        // Depth testing is saved here so it can be switched back off at the end if it was off on
        // entry.
        boolean depthTest = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        org.lwjgl.opengl.GL11.glDepthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        org.lwjgl.opengl.GL11.glDepthMask(false);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_CULL_FACE);

        // Returns false without binding when no PBR map was stitched; HasPbr passes that result to
        // the shader.
        boolean pbr = BlockPbrAtlas.bind(1, 2);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(
                mc.getTextureManager().getTexture(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS).getId());
        program.begin();
        program.setMatrix4("ViewProj", cam.viewProj);
        program.setSampler("BlockAtlas", 0);
        program.setSampler("NormalAtlas", 1);
        program.setSampler("SpecularAtlas", 2);
        program.setInt("HasPbr", pbr ? 1 : 0);

        for (net.minecraft.client.renderer.RenderType layer : LAYERS) {
            program.setInt("AlphaTest", layer == net.minecraft.client.renderer.RenderType.solid() ? 0 : 1);
            for (SectionRenderDispatcher.RenderSection section : sections) {
                if (section.getCompiled().isEmpty(layer)) {
                    continue;
                }
                BlockPos origin = section.getOrigin();
                // The origin is made relative to the camera eye, so the float offset stays small.
                // For example, origin x 160 and eye x 150.5 give 9.5.
                program.setVec3("ChunkOffset",
                        (float) (origin.getX() - cam.eye.x),
                        (float) (origin.getY() - cam.eye.y),
                        (float) (origin.getZ() - cam.eye.z));
                com.mojang.blaze3d.vertex.VertexBuffer vb = section.getBuffer(layer);
                vb.bind();
                vb.draw();
            }
        }

        // Unbinds the vertex buffer and program, then turns depth writes back on.
        com.mojang.blaze3d.vertex.VertexBuffer.unbind();
        com.mojang.blaze3d.platform.GlStateManager._glUseProgram(0);
        org.lwjgl.opengl.GL11.glDepthMask(true);
        if (!depthTest) {
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        }
    }

    static void dispose() {
        BlockPbrAtlas.delete();
        if (program != null) {
            program.close();
            program = null;
        }
    }
}
