/*
 * Draws decals, each a box oriented by its normal, as scissored screen passes over the main render
 * target: one pass blends lit colour into the scene, and a second, run only when the G-buffer is
 * populated, writes material data for decals that ask for it. render culls each decal by a
 * bounding sphere and then by its projected pixel rectangle, keeping per-decal matrices, light
 * samples and texture views in an identity-keyed cache that is dropped on a level change and
 * pruned when it grows. Shader programs and a 1x1 white fallback texture are made on the first
 * frame with something to draw and released by close.
 */
package com.ralrivio.amnetic.client.decal.internal;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.decal.Decal;
import com.ralrivio.amnetic.client.gbuffer.internal.GBufferTargets;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.ImportedTextures;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class NativeDecalRenderer
        implements AutoCloseable {
    /**
     * Entries allowed beyond the current decal count before pruneCache runs; 100 decals allow up
     * to 164 entries.
     */
    private static final int CACHE_SLACK = 64;
    /**
     * Write mask enabling all four colour channels.
     */
    private static final int WRITE_ALL = 0xF;
    /**
     * Added to the bounding-sphere radius, widening the frustum test slightly.
     */
    private static final double BOUNDS_MARGIN = 0.002;
    /**
     * Distance along the normal from the decal centre to the block whose light is sampled.
     */
    private static final double LIGHT_OFFSET = 0.025;
    private static final float DEFAULT_ROUGHNESS = 0.7f;
    private static final Identifier COLOR_FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/decal/decal.fsh");
    private static final Identifier MATERIAL_FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/decal/decal_gbuffer.fsh");
    /**
     * Keyed by identity, so two decals that compare equal still get separate entries.
     */
    private final IdentityHashMap<Decal, Visible> cache = new IdentityHashMap<>();
    /**
     * Scratch set used only inside pruneCache for identity lookups into the current list.
     */
    private final Set<Decal> active = Collections.newSetFromMap(new IdentityHashMap<>());
    private ClientLevel level;
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
    private final DecalBounds projectedBounds = new DecalBounds();
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final ArrayList<Visible> visible = new ArrayList<>();
    private final Set<Identifier> loaded = new HashSet<>();
    private NativeScreenProgram color;
    private NativeScreenProgram material;
    private GpuTexture white;
    private GpuTextureView whiteView;
    private final Matrix4f model = new Matrix4f();
    private final int[] viewport = new int[4];
    /**
     * Copy of the latest projected rect, needed because projectedBounds reuses one array for every
     * decal.
     */
    private final int[] bounds = new int[4];

    /**
     * Per-decal state kept across frames: inverse box matrix, basis vectors, scissor rect, sampled
     * light and resolved texture views.
     */
    private static final class Visible {
        final Decal decal;
        final Matrix4f inverse = new Matrix4f();
        final Vector3f normal = new Vector3f();
        final Vector3f right = new Vector3f();
        final Vector3f up = new Vector3f();
        int x;
        int y;
        int width;
        int height;
        float block;
        float sky;
        /**
         * Long.MIN_VALUE never equals a game time, so light is sampled on the first projection.
         */
        long lightTick = Long.MIN_VALUE;
        Identifier textureId;
        Identifier normalId;
        GpuTextureView texture;
        GpuTextureView normalTexture;

        Visible(Decal decal) {
            this.decal = decal;
        }
    }

    /**
     * Written targets blend translucently; unwritten ones keep their attachment slot with no blend
     * and a zero write mask.
     */
    private static ColorTargetState target(GpuFormat format, boolean write) {
        Optional<BlendFunction> blend = write ? Optional.of(BlendFunction.TRANSLUCENT) : Optional.<BlendFunction>empty();
        return new ColorTargetState(blend, format, write ? WRITE_ALL : 0);
    }

    void render(List<Decal> decals) {
        Minecraft mc = Minecraft.getInstance();
        CameraSnapshot camera = CameraSnapshot.current();
        if (camera == null || mc.level == null) {
            return;
        }
        // Cached entries refer to the old level's decals, so all are dropped on a level switch.
        if (this.level != mc.level) {
            this.cache.clear();
            this.level = mc.level;
        }
        if (this.cache.size() > decals.size() + CACHE_SLACK) {
            this.pruneCache(decals);
        }
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        this.viewport[2] = main.width;
        this.viewport[3] = main.height;
        this.visible.clear();
        // The model translation is centre minus eye, so both culling tests run in camera-relative
        // space.
        this.frustum.set(camera.viewProj);
        for (Decal decal : decals) {
            Visible item = this.project(decal, camera, mc.level, main.width, main.height);
            if (item == null) continue;
            this.visible.add(item);
        }
        // Returning here skips program, texture and encoder creation on frames with nothing
        // visible.
        if (this.visible.isEmpty()) {
            return;
        }
        this.ensurePrograms(main.getColorTexture().getFormat());
        this.ensureWhite();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPassDescriptor colorPass = NativePassDescriptors.builder(() -> "Amnetic decal color").withColorAttachment(main.getColorTextureView()).build();
        GBufferTargets gbuffer = GBufferTargets.INSTANCE;
        // Null when the G-buffer has no content, which skips the whole material pass.
        RenderPassDescriptor materials = gbuffer.isPopulated() ? NativeDecalRenderer.materialPass(main.getColorTextureView(), gbuffer) : null;
        // All textures are resolved before either pass opens.
        for (Visible item : this.visible) {
            this.refreshTextures(item);
        }
        this.color.prepare();
        this.configureCommon(this.color, camera, main.getDepthTextureView());
        this.color.setInt("TppLitWater", 0);
        this.color.setInt("TppWorldLit", 1);
        this.color.setTexture("TppLightmap", mc.gameRenderer.levelLightmap());
        try (RenderPass pass = encoder.createRenderPass(colorPass)) {
            NativeScreenProgram.Batch batch = this.color.batch(encoder, pass);
            for (Visible item : this.visible) {
                this.configure(this.color, item, false);
                // Each decal is one three-vertex draw scissored to its rect, so only pixels inside
                // that rect run the decal shader.
                batch.draw(renderPass -> NativeDecalRenderer.drawClipped(renderPass, item));
            }
        }
        if (materials != null) {
            this.material.prepare();
            this.configureCommon(this.material, camera, main.getDepthTextureView());
            try (RenderPass pass = encoder.createRenderPass(materials)) {
                NativeScreenProgram.Batch batch = this.material.batch(encoder, pass);
                for (Visible item : this.visible) {
                    if (!item.decal.writesGBuffer()) continue;
                    this.configure(this.material, item, true);
                    batch.draw(renderPass -> NativeDecalRenderer.drawClipped(renderPass, item));
                }
            }
        }
        // Both passes go out in a single submission.
        encoder.submit();
    }

    private void pruneCache(List<Decal> decals) {
        this.active.clear();
        this.active.addAll(decals);
        // A cached decal stays only if it is still in the list and not removed.
        this.cache.keySet().removeIf(d -> d.isRemoved() || !this.active.contains(d));
        // Cleared again so the scratch set does not hold decals until the next prune.
        this.active.clear();
    }

    private Visible project(Decal decal, CameraSnapshot camera, ClientLevel world, int width, int height) {
        if (decal.isRemoved() || decal.opacity() <= 0.0f || decal.width() <= 0.0f || decal.height() <= 0.0f || decal.depth() <= 0.0f) {
            return null;
        }
        Vec3 center = decal.center();
        double extent = decal.width() * decal.width() + decal.height() * decal.height() + decal.depth() * decal.depth();
        // Half the box diagonal reaches every corner from the centre; a 1 x 1 x 1 decal gets 0.5 *
        // sqrt(3) + 0.002 ≈ 0.868.
        double radius = 0.5 * Math.sqrt(extent) + BOUNDS_MARGIN;
        float cx = (float)(center.x - camera.eye.x);
        float cy = (float)(center.y - camera.eye.y);
        float cz = (float)(center.z - camera.eye.z);
        if (!this.frustum.testSphere(cx, cy, cz, (float)radius)) {
            return null;
        }
        // Only decals that pass the sphere test get a cache entry.
        Visible item = this.cache.computeIfAbsent(decal, Visible::new);
        Vector3f normal = item.normal.set(decal.normal()).normalize();
        // right is normal × +Y; for a vertical normal that product is near zero, so +X is used,
        // and normal (0, 1, 0) gives right (1, 0, 0) and up = right × normal = (0, 0, 1).
        Vector3f right = item.right.set(normal).cross(0.0f, 1.0f, 0.0f);
        if (right.lengthSquared() < 1.0E-6f) {
            right.set(1.0f, 0.0f, 0.0f);
        }
        right.normalize();
        Vector3f up = item.up.set(right).cross(normal).normalize();
        // Columns send unit-box x to right scaled by width, y to normal scaled by depth and z to
        // up scaled by height, and the translation is the centre relative to the eye, so the
        // centred unit box becomes the decal volume.
        this.model.identity().m00(right.x * decal.width()).m01(right.y * decal.width()).m02(right.z * decal.width()).m10(normal.x * decal.depth()).m11(normal.y * decal.depth()).m12(normal.z * decal.depth()).m20(up.x * decal.height()).m21(up.y * decal.height()).m22(up.z * decal.height()).m30((float)(center.x - camera.eye.x)).m31((float)(center.y - camera.eye.y)).m32((float)(center.z - camera.eye.z));
        // true selects the centred -0.5..0.5 box this matrix assumes.
        if (!this.projectedBounds.compute(camera.viewProj, this.model, true, width, height)) {
            return null;
        }
        System.arraycopy(this.projectedBounds.rect(), 0, this.bounds, 0, 4);
        // Light is sampled at most once per game tick per decal.
        if (item.lightTick != world.getGameTime()) {
            this.lightPos.set(center.x + normal.x * LIGHT_OFFSET, center.y + normal.y * LIGHT_OFFSET, center.z + normal.z * LIGHT_OFFSET);
            // Brightness 0..15 becomes a texel-centre value: 15 gives 15.5 / 16 = 0.96875 and 0
            // gives 0.03125.
            item.block = (world.getBrightness(LightLayer.BLOCK, this.lightPos) + 0.5f) / 16.0f;
            item.sky = (world.getBrightness(LightLayer.SKY, this.lightPos) + 0.5f) / 16.0f;
            item.lightTick = world.getGameTime();
        }
        // Uploaded as DecalInv; maps camera-relative points back into the unit box's space.
        item.inverse.set(this.model).invert();
        item.x = this.bounds[0];
        item.y = this.bounds[1];
        item.width = this.bounds[2];
        item.height = this.bounds[3];
        return item;
    }

    private void ensurePrograms(GpuFormat sceneFormat) {
        // Both programs are built together, so a non-null color means material exists too; the
        // scene format seen on that first call is kept.
        if (this.color != null) {
            return;
        }
        this.color = new NativeScreenProgram(COLOR_FSH, NativeDecalRenderer.target(sceneFormat, true));
        // The five targets follow materialPass's attachment order: the scene and G-buffer view 2
        // stay attached but unwritten, while views 0, 1 and 3 are written with translucent
        // blending.
        this.material = new NativeScreenProgram(MATERIAL_FSH, NativeDecalRenderer.target(sceneFormat, false), NativeDecalRenderer.target(GpuFormat.RGBA16_FLOAT, true), NativeDecalRenderer.target(GpuFormat.RGBA8_UNORM, true), NativeDecalRenderer.target(GpuFormat.RGBA16_FLOAT, false), NativeDecalRenderer.target(GpuFormat.RGBA8_UNORM, true));
    }

    private void ensureWhite() {
        if (this.white != null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // Cleared to opaque white and bound wherever a decal has no colour texture or normal map;
        // HasTexture, TppHasColor and HasNormalMap tell the shader which case applies.
        this.white = device.createTexture("Amnetic decal fallback", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        this.whiteView = device.createTextureView(this.white);
        CommandEncoder clear = device.createCommandEncoder();
        clear.clearColorTexture(this.white, new Vector4f(1.0f));
        clear.submit();
    }

    private static RenderPassDescriptor materialPass(GpuTextureView scene, GBufferTargets gbuffer) {
        return NativePassDescriptors.builder(() -> "Amnetic decal material").withColorAttachment(scene).withColorAttachment(gbuffer.nativeColorView(0)).withColorAttachment(gbuffer.nativeColorView(1)).withColorAttachment(gbuffer.nativeColorView(2)).withColorAttachment(gbuffer.nativeColorView(3)).build();
    }

    private void refreshTextures(Visible item) {
        // Re-resolved when no view is held, the held view is closed, or the decal now names a
        // different texture; Objects.equals lets null ids compare.
        if (item.texture == null || item.texture.isClosed() || !Objects.equals(item.textureId, item.decal.texture())) {
            item.textureId = item.decal.texture();
            item.texture = item.textureId == null ? this.whiteView : this.texture(item.textureId);
        }
        if (item.normalTexture == null || item.normalTexture.isClosed() || !Objects.equals(item.normalId, item.decal.normalMap())) {
            item.normalId = item.decal.normalMap();
            item.normalTexture = item.normalId == null ? this.whiteView : this.texture(item.normalId);
        }
    }

    private static void drawClipped(RenderPass pass, Visible item) {
        pass.enableScissor(item.x, item.y, item.width, item.height);
        pass.draw(3, 1, 0, 0);
    }

    private void configure(NativeScreenProgram shader, Visible item, boolean gbuffer) {
        Decal d = item.decal;
        shader.setMatrix("DecalInv", item.inverse);
        shader.setFloat("Opacity", d.opacity());
        shader.setFloat("AngleFade", d.angleFade());
        shader.setVector("DecalAxis", item.normal.x, item.normal.y, item.normal.z);
        GpuTextureView texture = item.texture;
        // The material pass binds the colour texture under TppWaterColor and adds the basis
        // vectors, roughness and metallic.
        if (gbuffer) {
            shader.setTexture("NormalSampler", item.normalTexture);
            shader.setInt("HasNormalMap", d.normalMap() == null ? 0 : 1);
            shader.setTexture("TppWaterColor", texture);
            shader.setInt("TppHasColor", d.texture() == null ? 0 : 1);
            shader.setVector("TppTint", d.tint().x, d.tint().y, d.tint().z);
            shader.setVector("DecalRight", item.right.x, item.right.y, item.right.z);
            shader.setVector("DecalUp", item.up.x, item.up.y, item.up.z);
            // DEFAULT_ROUGHNESS is the fallback handed to roughnessOr.
            shader.setFloat("Roughness", d.roughnessOr(DEFAULT_ROUGHNESS));
            shader.setFloat("Metallic", d.metallic());
            // Set after the default bindings, so nearest filtering replaces them under the same
            // sampler names.
            if (d.nearest()) {
                shader.setTextureNearest("NormalSampler", item.normalTexture);
                shader.setTextureNearest("TppWaterColor", texture);
            }
        } else {
            shader.setTexture("DecalSampler", texture);
            shader.setInt("HasTexture", d.texture() == null ? 0 : 1);
            shader.setVector("Tint", d.tint().x, d.tint().y, d.tint().z);
            // The block and sky values from project, each already at a texel centre.
            shader.setVector("TppLightUV", item.block, item.sky);
            if (d.nearest()) {
                shader.setTextureNearest("DecalSampler", texture);
            }
        }
    }

    private void configureCommon(NativeScreenProgram shader, CameraSnapshot camera, GpuTextureView depth) {
        shader.setTexture("DepthSampler", depth);
        shader.setMatrix("InvViewProj", camera.invViewProj);
        shader.setInt("ZeroToOne", camera.zeroToOne ? 1 : 0);
    }

    private GpuTextureView texture(Identifier id) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Each non-imported id is loaded at most once until close clears loaded; the view is
        // looked up on every call.
        if (!ImportedTextures.isImported(id) && this.loaded.add(id)) {
            VanillaCompat.loadTexture(textures, id);
        }
        return textures.getTexture(id).getTextureView();
    }

    @Override
    public void close() {
        if (this.color != null) {
            this.color.close();
        }
        if (this.material != null) {
            this.material.close();
        }
        if (this.whiteView != null) {
            this.whiteView.close();
        }
        if (this.white != null) {
            this.white.close();
        }
        // Nulling the fields lets ensurePrograms and ensureWhite build fresh objects if render
        // runs after close.
        this.whiteView = null;
        this.white = null;
        this.color = null;
        this.material = null;
        this.loaded.clear();
        this.visible.clear();
        this.cache.clear();
        // A null level forces the cache-clear branch on the next render.
        this.level = null;
    }
}
