package com.ralrivio.amnetic.client.gbuffer.internal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stitches optional normal ({@code _n.png}) and specular ({@code _s.png}) maps
 * of block textures into two atlas-sized RGBA textures, each tile placed at
 * the position of its sprite in the block atlas, and binds them for the
 * terrain fill.
 *
 * <p>Rebuilt lazily whenever the block atlas' missing-texture sprite instance
 * changes, which happens on every resource reload.
 */
final class BlockPbrAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("Amnetic/BlockPbr");

    /** Highest mip level of both maps. */
    private static final int MIP_LEVELS = 4;

    /**
     * Both are 0 whenever nothing is allocated, so delete() can always be called.
     */
    private static int normalTex;
    private static int specularTex;
    /**
     * Compared by identity only: a new missing sprite means the block atlas was rebuilt.
     */
    private static TextureAtlasSprite stamp;
    private static boolean any;

    private BlockPbrAtlas() {}

    /**
     * Rebuilds on sprite identity change and binds both maps: normal to
     * {@code normalUnit}, specular to {@code specularUnit}, then leaves unit 0
     * active. Returns false without binding when no map was stitched.
     */
    static boolean bind(int normalUnit, int specularUnit) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite missing = atlas.getSprite(MissingTextureAtlasSprite.getLocation());
        // The stamp is set before building, so a build that stitches nothing is not retried until
        // the next reload.
        if (missing != stamp) {
            stamp = missing;
            build(mc.getResourceManager(), atlas, missing);
        }
        if (!any) {
            return false;
        }

        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + normalUnit);
        GlStateManager._bindTexture(normalTex);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + specularUnit);
        GlStateManager._bindTexture(specularTex);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        return true;
    }

    private static void build(ResourceManager resources, TextureAtlas atlas, TextureAtlasSprite missing) {
        // Clears any, so an early return below leaves bind() returning false.
        delete();

        // Only list the maps that actually ship.
        Map<ResourceLocation, Resource> found = resources.listResources(
                "textures",
                id -> id.getPath().endsWith("_n.png") || id.getPath().endsWith("_s.png"));
        // With no maps at all, no textures are created and both ids stay 0.
        if (found.isEmpty()) {
            return;
        }

        // Atlas size derived from the missing sprite's pixel size and UV extent.
        int w = Math.round(missing.contents().width() / (missing.getU1() - missing.getU0()));
        int h = Math.round(missing.contents().height() / (missing.getV1() - missing.getV0()));

        normalTex = createTex(w, h);
        specularTex = createTex(w, h);

        int stitched = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : found.entrySet()) {
            String path = entry.getKey().getPath();
            boolean isNormal = path.endsWith("_n.png");
            // "_n.png" and "_s.png" have the same length, so one cut gives the base name for both,
            // e.g. "textures/block/stone_s.png" becomes "block/stone".
            String base = path.substring("textures/".length(), path.length() - "_n.png".length());
            TextureAtlasSprite sprite = atlas.getSprite(ResourceLocation.fromNamespaceAndPath(
                    entry.getKey().getNamespace(), base));
            // Unknown names resolve to the missing sprite; such maps have no tile to go into.
            if (sprite == missing) {
                continue;
            }
            try (InputStream in = entry.getValue().open(); NativeImage image = NativeImage.read(in)) {
                upload(isNormal ? normalTex : specularTex, sprite, image, isNormal);
                stitched++;
            } catch (Exception e) {
                // An unreadable map is skipped, and its rectangle keeps the zeroed contents.
                LOGGER.warn("couldn't read {}", entry.getKey(), e);
            }
        }

        // Build the mip chain once all tiles are uploaded.
        for (int tex : new int[] {normalTex, specularTex}) {
            GlStateManager._bindTexture(tex);
            // This runs after all tiles are in, so the mip levels include every tile.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
        GlStateManager._bindTexture(0);

        any = stitched > 0;
        LOGGER.info("stitched {} block pbr maps into {}x{}", stitched, w, h);
    }

    private static int createTex(int w, int h) {
        int tex = GlStateManager._genTexture();
        GlStateManager._bindTexture(tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Caps the chain at level 4, where a 16-pixel tile shrinks to one pixel.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, MIP_LEVELS);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        unpackDefaults();
        // Zero-filled, so texels without a map read as all zero, e.g. 2048x2048 takes 16 MiB.
        ByteBuffer clear = MemoryUtil.memCalloc(w * h * 4);
        try {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, clear);
        } finally {
            MemoryUtil.memFree(clear);
        }
        return tex;
    }

    /**
     * Nearest-resamples the image into the sprite's rectangle. Normals keep
     * R, G and B; specular keeps R and G with B zeroed. Alpha is always opaque.
     */
    private static void upload(int tex, TextureAtlasSprite sprite, NativeImage image, boolean isNormal) {
        int sw = sprite.contents().width();
        int sh = sprite.contents().height();
        ByteBuffer pixels = MemoryUtil.memAlloc(sw * sh * 4);
        try {
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    int rgba = image.getPixelRGBA(
                            x * image.getWidth() / sw,
                            y * image.getWidth() / sw % image.getHeight());
                    // ABGR in little-endian memory: R,G,B,A bytes.
                    pixels.put((byte) rgba)
                            .put((byte) (rgba >> 8))
                            .put(isNormal ? (byte) (rgba >> 16) : (byte) 0)
                            .put((byte) 0xFF);
                }
            }
            pixels.flip();

            GlStateManager._bindTexture(tex);
            // Resets the unpack state before every upload, so leftover row length or skip values
            // cannot shift the read. Tightly packed RGBA rows always meet an alignment of 4.
            unpackDefaults();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, sprite.getX(), sprite.getY(), sw, sh, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    private static void unpackDefaults() {
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    static void delete() {
        if (normalTex != 0) {
            GlStateManager._deleteTexture(normalTex);
        }
        if (specularTex != 0) {
            GlStateManager._deleteTexture(specularTex);
        }
        normalTex = 0;
        specularTex = 0;
        any = false;
    }
}
