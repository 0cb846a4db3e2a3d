package com.ralrivio.amnetic.client.shadow.internal;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.framebuffer.ColorFormat;
import com.ralrivio.amnetic.client.framebuffer.FramebufferSpec;
import com.ralrivio.amnetic.client.framebuffer.internal.NativeFramebuffer;
import com.ralrivio.amnetic.client.light.Light;
import com.ralrivio.amnetic.client.light.LightType;
import com.ralrivio.amnetic.client.light.internal.LightRegistry;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.ralrivio.amnetic.client.render.ShaderSwitches;
import com.ralrivio.amnetic.client.shadow.ShadowSettings;
import com.ralrivio.amnetic.client.shadow.Shadows;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shadow maps for local point and spot lights, plus cascaded maps for the directional sun.
 *
 * <p>Each chosen light gets one tile of a shared atlas: six faces in a row for a point light, one grid
 * cell for a spot light. The nearest casters within range fill the pool up to the configured maximums,
 * and a light keeps its slot for as long as it stays chosen. A map is re-baked only when its signature
 * changes, and stale re-bakes are limited by the bake budget, oldest first.
 *
 * <p>Occluder geometry is built relative to an anchor ({@code pos - anchor}) so it stays near the
 * origin. Cutout blocks are drawn with the block atlas bound.
 */
public final class NativeLocalShadows implements AutoCloseable {

    public static final NativeLocalShadows INSTANCE = new NativeLocalShadows();

    private static final Logger LOG = LoggerFactory.getLogger("Amnetic/Shadows");

    /** Whole-target cap on width and height. */
    private static final int MAX_EXTENT = 1 << 14;
    /**
     * Byte ceiling for the whole point target, 2^29.
     */
    private static final long POINT_BUDGET = 1L << 29;
    private static final int MIN_FACE_SIZE = 128;
    /**
     * Per-texel cost used only for the point memory estimate.
     */
    private static final int BYTES_PER_TEXEL = 8;
    private static final int CUBE_FACES = 6;

    private record CubeFace(float x, float y, float z, float upX, float upY, float upZ) {
    }

    /** The six directions of a cube map, each with its up vector. */
    private static final CubeFace[] FACES = {
                new CubeFace(1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f),
                new CubeFace(-1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f),
                new CubeFace(0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f),
                new CubeFace(0.0f, -1.0f, 0.0f, 0.0f, 0.0f, -1.0f),
                new CubeFace(0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f),
                new CubeFace(0.0f, 0.0f, -1.0f, 0.0f, -1.0f, 0.0f)
            };

    /** Sun cascades sit side by side in this many columns. */
    private static final int SUN_COLUMNS = 4;
    
    private static final int MAX_SUN_CASCADES = 4;
    /** Occluder cache key for the sun, kept apart from light ids. */
    private static final long SUN_CACHE_ID = 1L << 63;
    /**
     * Base shadow ref for point slots.
     */
    private static final int POINT_SHADOW_REF = 1000;
    /**
     * Shadow ref given to the sun.
     */
    private static final int SUN_SHADOW_REF = 2000;

    private static final float NEAR_PLANE = 0.05f;
    private static final float MIN_FAR_PLANE = 0.15f;
    /** Smallest spot field of view, in radians. */
    private static final float MIN_SPOT_FOV = 0.0175f;
    /** The sun's occluder anchor snaps to this grid, so small movements reuse the same occluder query. */
    private static final int SUN_ANCHOR_GRID = 8;
    /** Extra occluder radius covering the offset between the camera and the snapped anchor. */
    private static final int SUN_OCCLUDER_MARGIN = 7;
    /** Largest radius around the camera in which entities cast sun shadows. */
    private static final float SUN_ENTITY_RADIUS = 64.0f;

    private static final int MATRIX_FLOATS = 16;
    private static final int BOX_VERTICES = 36;
    private static final int BOX_FLOATS = BOX_VERTICES * 3;
    private static final int CUTOUT_VERTEX_FLOATS = 5;
    private static final int MIN_UPLOAD_BYTES = 4096;

    private final NativeFramebuffer point = target("Amnetic point shadows");
    private final NativeFramebuffer spot = target("Amnetic spot shadows");
    private final NativeFramebuffer sun = target("Amnetic directional shadows");

    /** The occluder mesh behind {@link #sun}, reused while its occluder list is unchanged. */
    private Mesh sunMesh;
    /**
     * Last matrix drawn into each cascade, compared to skip redraws.
     */
    private final Matrix4f[] sunBakedMatrices = new Matrix4f[MAX_SUN_CASCADES];
    private long sunEntitySignature;
    private boolean sunEntityModels;

    /** Cascades baked this frame; up to four ortho frusta side by side in {@link #sun}. */
    public int sunCascades;
    /**
     * Sixteen floats per cascade, packed in cascade order.
     */
    public final float[] sunMatrices = new float[MAX_SUN_CASCADES * MATRIX_FLOATS];
    public final float[] sunRadii = new float[MAX_SUN_CASCADES];

    /** Rebuilt from nearby entities each bake, unless entity shadows are toggled off. */
    private final EntityOccluders entities =
            new EntityOccluders();
    /** Whether {@link #entities} holds a mesh right now, so {@link #draw} knows to include them. */
    private boolean entityGeometry;

    private final Map<Long, Mesh> meshes = new HashMap<>();

    private NativeScreenProgram opaque;
    
    private NativeScreenProgram cutout;
    
    private NativeScreenProgram clear;

    /** Signature of what was last baked into each light's map, to skip re-baking a map nothing changed. */
    private final Map<Long, Integer> baked = new HashMap<>();

    private final ArrayList<Light> candidates = new ArrayList<>();

    private final ArrayList<Light> chosen = new ArrayList<>();

    private final Map<Long, Integer> pointSlots = new HashMap<>();
    private final Map<Long, Integer> spotSlots = new HashMap<>();

    /** When each light's map was last baked, so the oldest stale maps re-bake first. */
    private final Map<Long, Long> bakedFrame = new HashMap<>();
    /** This frame's bake work, sorted so new maps bake before stale re-bakes. */
    private final ArrayList<Bake> pending = new ArrayList<>();
    /**
     * Counts frames that reach the bake step, for oldest-first ordering.
     */
    private long frame;
    /** The candidates that made it into these maps — anything else keeps no cached geometry. */
    private final Set<Long> live = new HashSet<>();

    /** Reusable, grow-only vertex storage, so uploads don't allocate per mesh. */
    private ByteBuffer opaqueUpload;
    private ByteBuffer cutoutUpload;

    /** How many lights hold a map this frame. */
    public int points;
    public int spots;

    /** Point maps are six faces wide, laid out in a grid of columns and rows. */
    public int rows;
    public int columns = 1;
    /**
     * The face resolution actually used: the configured sharpness, shrunk just enough that the maps fit
     * the per-dimension and memory ceilings.
     */
    public int faceSize;
    /** The clamp behind {@link #faceSize}, so a changed one is logged rather than re-derived each frame. */
    private PointClamp lastClamp;

    /** How many tiles each side of {@link #spot} carries; 1 until a pool needs a second. */
    public int spotGrid = 1;
    /** Camera-relative spot view-projection matrices, one per tile. */
    public final float[] spotMatrices = new float[16 * MATRIX_FLOATS];

    private static NativeFramebuffer target(String name) {
        return new NativeFramebuffer(FramebufferSpec.builder()
            .color(ColorFormat.RGBA8)
            .depthTexture()
        .build(), name);
    }

    /** The sun map, or null while it has no target, for the directional pass to bind against. */
    public GpuTextureView sunDepth() {
        // Null until the target has been allocated.
        return sun.isAllocated() ? sun.depthView() : null;
    }

    public GpuTextureView pointDepth() {
        return point.isAllocated() ? point.depthView() : null;
    }

    public GpuTextureView spotDepth() {
        return spot.isAllocated() ? spot.depthView() : null;
    }

    /** The spot colour target, or null while it has none. */
    public GpuTextureView spotColor() {
        return spot.isAllocated() ? spot.colorView(0) : null;
    }

    public void render(CameraSnapshot camera) {
        points = 0;
        spots = 0;
        sunCascades = 0;

        Minecraft mc = Minecraft.getInstance();
        for (Light light : LightRegistry.INSTANCE.all()) {
            // Every light's ref is cleared first, so a light not chosen this frame reads -1 rather
            // than a tile from an earlier frame.
            light.setShadowRef(-1);
        }
        if (!Shadows.isEnabled() || camera == null || mc.level == null) {
            return;
        }
        ShadowSettings settings = ShadowSettings.defaults();
        renderSun(camera, settings);
        collectCandidates(camera, settings);
        // The sun was already baked above. With no local casters only the per-light meshes are
        // freed, and the slot and signature maps are left as they are.
        if (candidates.isEmpty()) {
            closeMeshes();
            return;
        }

        ensure();
        int wantedPoints = Math.min(settings.maxPointShadows(), countCandidates(LightType.POINT));
        int wantedSpots = Math.min(settings.maxSpotShadows(), countCandidates(LightType.SPOT));
        // At least one slot is laid out even with no point lights, so columns and rows are never
        // zero when a Tile divides by them.
        layoutPoints(Math.max(1, wantedPoints), settings.pointFaceSize());
        if (allocateTargets(settings.resolution(), wantedPoints, wantedSpots)) {
            // A resized target has lost its contents, so every signature is forgotten and every
            // chosen map bakes as new.
            baked.clear();
        }
        chooseLights(wantedPoints, wantedSpots);
        // The partial tick interpolates entity positions for this frame.
        float tick = VanillaCompat.partialTick(false);

        // Queue every chosen light; only those whose signature changed get a bake.
        frame++;
        pending.clear();
        for (Light light : chosen) {
            queueBake(light, camera, settings, mc.level, tick);
        }

        // New maps bake first; stale re-bakes are capped by the budget, oldest first.
        int budget = settings.bakeBudget() > 0 ? settings.bakeBudget() : Integer.MAX_VALUE;
        // New maps (stale false) sort ahead of stale ones. Within each group the least recently
        // baked comes first, and a light never baked counts as frame 0.
        pending.sort(Comparator
            .comparingInt((Bake bake) -> bake.stale ? 1 : 0)
            .thenComparingLong(bake -> bakedFrame.getOrDefault(bake.light.id(), 0L)));
        int rebakes = 0;
        for (Bake bake : pending) {
            // Stale bakes sort last, so once the budget is spent the loop can stop outright. A
            // skipped light keeps its old signature and old bake frame, so next frame it is queued
            // again and, being older, moves ahead of lights baked since. A budget of zero or less
            // means no limit.
            if (bake.stale && rebakes++ >= budget) {
                break;
            }
            bakeLight(bake, settings, mc.level, tick);
        }

        // Drop meshes and cached state of lights that are no longer chosen.
        entityGeometry = false;
        meshes.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            return true;
        });
        // The sun keeps its occluder cache entry even though its mesh lives in sunMesh rather than
        // in meshes.
        if (sunCascades > 0) {
            live.add(SUN_CACHE_ID);
        }
        OccluderCache.retainOnly(live);
        baked.keySet().retainAll(live);
        bakedFrame.keySet().retainAll(live);
    }

    /** Assigns a slot and mesh, and queues a bake if the light's signature changed. */
    private void queueBake(Light light, CameraSnapshot camera, ShadowSettings settings, ClientLevel level, float tick) {
        boolean point = light.type() == LightType.POINT;
        Map<Long, Integer> slots = point ? pointSlots : spotSlots;
        Integer slot = slots.get(light.id());
        if (slot == null) {
            slot = freeSlot(slots);
            slots.put(light.id(), slot);
            // A light that gets a new slot loses its recorded signature, so its bake counts as new
            // rather than stale and sorts first.
            baked.remove(light.id());
        }

        OccluderCache.Collected collected = OccluderCache.getOrCompute(
                light.id(), level, (float) light.x(), (float) light.y(), (float) light.z(), light.range());
        Mesh mesh = meshes.get(light.id());
        // Compared by identity: while the cache keeps returning the same list object, the uploaded
        // mesh is reused.
        if (mesh == null || mesh.collected.list != collected.list) {
            if (mesh != null) {
                mesh.close();
            }
            mesh = build(collected);
            meshes.put(light.id(), mesh);
        }

        // The entity occluder set is shared, so after this loop it holds only the last light's
        // entities. bakeLight therefore gathers again before building.
        long entitySignature = gatherEntities(light, settings, level, tick);

        // The entity models setting folds into the signature, so toggling it re-bakes rather than
        // serving a map baked the other way.
        int shadowRef = point ? POINT_SHADOW_REF + slot : slot;
        // The slot's shadow ref is part of the hash, so a light that moves to another tile
        // re-bakes. The occluder list enters by identity, so a freshly computed list forces a bake
        // even when its contents match the old one.
        int signature = Objects.hash(entitySignature,
                System.identityHashCode(collected.list), light.x(), light.y(), light.z(), light.dirX(), light.dirY(), light.dirZ(), 
                light.cosOuter(), light.range(), settings.entityModels(), shadowRef);
        Integer previous = baked.get(light.id());
        if (!Objects.equals(previous, signature)) {
            // Stale means the light already had a baked map.
            pending.add(new Bake(light, collected, mesh, slot, signature, previous != null));
        }
        light.setShadowRef(shadowRef);

        if (!point) {
            float rx = (float) (light.x() - camera.eye.x);
            float ry = (float) (light.y() - camera.eye.y);
            float rz = (float) (light.z() - camera.eye.z);
            // The matrix published for lighting is camera-relative, while the bake matrix is
            // anchor-relative. Each slot takes 16 floats at slot × 16.
            spotViewProj(light, rx, ry, rz).get(spotMatrices, slot * MATRIX_FLOATS);
        }
    }

    private long gatherEntities(Light light, ShadowSettings settings, ClientLevel level, float tick) {
        if (!settings.entityShadows()) {
            return 0L;
        }
        return entities.gather(level, light.x(), light.y(), light.z(), light.range(), tick);
    }

    /** Bakes one previously prepared map into its slot. */
    private void bakeLight(Bake bake, ShadowSettings settings, ClientLevel level, float tick) {
        Light light = bake.light;
        OccluderCache.Collected collected = bake.collected;
        // Refills the shared entity set for this light, because later queued lights overwrote it.
        long entitySignature = gatherEntities(light, settings, level, tick);
        entityGeometry = entitySignature != 0L
            && entities.build(collected.anchorX, collected.anchorY, collected.anchorZ,
                    settings.entityModels(), tick);
        float lx = (float) (light.x() - collected.anchorX);
        float ly = (float) (light.y() - collected.anchorY);
        float lz = (float) (light.z() - collected.anchorZ);
        int slot = bake.slot;

        if (light.type() == LightType.POINT) {
            // Six 90° square frusta together cover every direction around the light.
            Matrix4f projection = new Matrix4f().perspective((float) (Math.PI / 2.0), 1.0f, NEAR_PLANE, farPlane(light));
            for (int face = 0; face < CUBE_FACES; face++) {
                CubeFace f = FACES[face];
                Matrix4f view = new Matrix4f().lookAt(lx, ly, lz, lx + f.x(), ly + f.y(), lz + f.z(), f.upX(), f.upY(), f.upZ());
                // Face columns run six per light. Example: 3 columns, slot 4, face 2 gives tile x
                // = 2 + 6·1 = 8 and y = 1 in an 18×2 grid.
                Tile tile = new Tile(face + CUBE_FACES * (slot % columns), slot / columns, CUBE_FACES * columns, rows);
                draw(bake.mesh, new Matrix4f(projection).mul(view), point, tile);
            }
        } else {
            // Example: spotGrid 2, slot 3 sits at tile (1, 1).
            draw(bake.mesh, spotViewProj(light, lx, ly, lz), spot, new Tile(slot % spotGrid, slot / spotGrid, spotGrid, spotGrid));
        }
        baked.put(light.id(), bake.signature);
        bakedFrame.put(light.id(), frame);
    }

    /** Far planes scale with each light's range. */
    private static float farPlane(Light light) {
        return Math.max(MIN_FAR_PLANE, light.range());
    }

    private static Matrix4f spotViewProj(Light light, float x, float y, float z) {
        Matrix4f projection = new Matrix4f().perspective(spotFov(light), 1.0f, NEAR_PLANE, farPlane(light));
        return projection.mul(new Matrix4f().lookAt(new Vector3f(x, y, z),
                new Vector3f(x + light.dirX(), y + light.dirY(), z + light.dirZ()), spotUp(light)));
    }

    private static float spotFov(Light light) {
        // The cone's full angle is twice the outer half-angle. Example: a cosOuter of 0.7071 gives
        // about 1.571 rad.
        return Math.max(MIN_SPOT_FOV,
                2.0f * (float) Math.acos(Math.clamp(light.cosOuter(), -1.0f, 1.0f)));
    }

    private static Vector3f spotUp(Light light) {
        // The up vector switches when the direction is nearly vertical, because lookAt cannot use
        // an up vector parallel to its view direction.
        return Math.abs(light.dirY()) > 0.99f
                ? new Vector3f(1.0f, 0.0f, 0.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
    }

    /** The lowest tile not held by a light in this map. */
    private static int freeSlot(Map<Long, Integer> slots) {
        int slot = 0;
        while (slots.containsValue(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Arranges {@code slots} point maps into columns and rows within {@link #MAX_EXTENT}, halving the face
     * size until the target fits the extent and memory budget, or reaches {@link #MIN_FACE_SIZE}.
     */
    private void layoutPoints(int slots, int wanted) {
        int size = wanted;
        for (;;) {
            // Example: 8 slots at 2048px gives 1 column of 12288px and 8 rows. That is
            // 1,610,612,736 bytes, over the budget, so the size halves to 1024px: 2 columns, 4
            // rows, 402,653,184 bytes, which fits.
            columns = Math.max(1, Math.min(slots, MAX_EXTENT / (CUBE_FACES * size)));
            rows = (slots + columns - 1) / columns;
            long bytes = (long) CUBE_FACES * size * columns * size * rows * BYTES_PER_TEXEL;
            // At MIN_FACE_SIZE the loop stops whether or not the target fits.
            if (size <= MIN_FACE_SIZE || (rows * size <= MAX_EXTENT && bytes <= POINT_BUDGET)) {
                break;
            }
            size /= 2;
        }
        // Log only when the clamp itself changes, not on every layout.
        PointClamp clamp = new PointClamp(wanted, slots);
        // The pair of wanted size and slot count keys the log, so an unchanged clamp logs once.
        if (size != wanted && !clamp.equals(lastClamp)) {
            LOG.info("{} point shadows at {}px don't fit, using {}px faces", slots, wanted, size);
            lastClamp = clamp;
        }
        faceSize = size;
    }

    private record PointClamp(int wanted, int slots) {
    }

    /** Bakes the sun's cascades, skipping any whose matrix and inputs are unchanged. */
    private void renderSun(CameraSnapshot camera, ShadowSettings settings) {
        Light light = findSun();
        if (light == null) {
            sun.close();
            closeSunMesh();
            return;
        }
        ensure();
        ClientLevel level = Minecraft.getInstance().level;
        int resolution = settings.sunResolution();
        int cascades = settings.sunCascades();
        // Measured before allocate, so a size change forces every cascade to redraw.
        boolean resized = sun.width() != resolution * SUN_COLUMNS
                || sun.height() != resolution;
        sun.allocate(resolution * SUN_COLUMNS, resolution);

        float range = settings.sunDistance();
        float cullRange = Math.min(settings.sunBlockOccluderRadius(), range);
        OccluderCache.Collected collected = OccluderCache.getOrCompute(SUN_CACHE_ID, level,
                sunAnchor(camera.eye.x), sunAnchor(camera.eye.y), sunAnchor(camera.eye.z),
                cullRange + SUN_OCCLUDER_MARGIN);
        boolean geometryChanged = sunMesh == null || sunMesh.collected.list != collected.list;
        if (geometryChanged) {
            closeSunMesh();
            sunMesh = build(collected);
        }

        float tick = VanillaCompat.partialTick(false);
        // Entity casters are gathered around the camera within the smaller of the sun distance and
        // 64 blocks.
        long entitySignature = settings.entityShadows()
                ? entities.gather(level, camera.eye.x, camera.eye.y, camera.eye.z,
                Math.min(range, SUN_ENTITY_RADIUS), tick)
                : 0L;
        boolean forceBake = resized || geometryChanged || entitySignature != sunEntitySignature
                || settings.entityModels() != sunEntityModels;
        entityGeometry = false;
        boolean entitiesPrepared = false;
        // Light-space basis for the ortho cascades.
        Vector3f direction = new Vector3f(light.dirX(), light.dirY(), light.dirZ()).normalize();
        // The same degeneracy is avoided for the sun. Up is rebuilt from right × direction so the
        // basis is orthonormal.
        Vector3f up = Math.abs(direction.y) > 0.99f
                ? new Vector3f(0.0f, 0.0f, 1.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f right = new Vector3f(direction).cross(up).normalize();
        up = new Vector3f(right).cross(direction).normalize();
        // The camera looks down its view-space -Z.
        Vector3f forward = camera.view.positiveZ(new Vector3f()).negate();
        // Half-extent tangents of the camera frustum.
        float tanH = 1.0f / camera.projection.m00();
        float tanV = 1.0f / camera.projection.m11();
        float k2 = tanH * tanH + tanV * tanV;
        float[] splits = cascadeSplits(cascades, range, settings.sunSplitLambda());
        for (int i = 0; i < cascades; i++) {
            float cascadeNear = splits[i];
            float cascadeFar = splits[i + 1];
            // Bounding sphere of the slice's frustum corners, rounded up to half a block.
            float center = Math.clamp((cascadeNear + cascadeFar) * (1.0f + k2) * 0.5f,
                    cascadeNear, cascadeFar);
            // Doubling, ceiling and halving rounds up to the next half block. Example: 22.36
            // becomes 22.5.
            float radius = (float) Math.ceil(Math.sqrt(Math.max(
                    cascadeFar * cascadeFar * k2 + (center - cascadeFar) * (center - cascadeFar),
                    cascadeNear * cascadeNear * k2 + (center - cascadeNear) * (center - cascadeNear))) * 2.0) / 2.0f;
            radius = Math.max(radius, 0.5f);

            double centerX = camera.eye.x + forward.x * center;
            double centerY = camera.eye.y + forward.y * center;
            double centerZ = camera.eye.z + forward.z * center;
            // Example: radius 32 at 2048px gives 0.03125 blocks per texel.
            double texel = 2.0 * radius / resolution;
            // Snap the slice centre to whole texels on the light plane.
            double rightCoordinate = centerX * right.x + centerY * right.y + centerZ * right.z;
            double upCoordinate = centerX * up.x + centerY * up.y + centerZ * up.z;
            // Flooring moves the centre by less than one texel onto the texel grid, so sideways
            // camera motion does not make the sun's edges shimmer.
            double shiftRight = Math.floor(rightCoordinate / texel) * texel - rightCoordinate;
            double shiftUp = Math.floor(upCoordinate / texel) * texel - upCoordinate;
            centerX += right.x * shiftRight + up.x * shiftUp;
            centerY += right.y * shiftRight + up.y * shiftUp;
            centerZ += right.z * shiftRight + up.z * shiftUp;
            // The eye sits radius + extension behind the centre. A far plane of 2·radius +
            // extension then reaches radius past the centre, so casters up to the extension
            // outside the sphere still land in the map.
            float casterExtension = radius + settings.sunCasterExtension();
            Matrix4f projection = new Matrix4f().ortho(-radius, radius, -radius, radius,
                    0.0f, 2.0f * radius + settings.sunCasterExtension());
            // The bake matrix is relative to the mesh anchor.
            Vector3f eye = new Vector3f(
                    (float) (centerX - collected.anchorX) - direction.x * casterExtension,
                    (float) (centerY - collected.anchorY) - direction.y * casterExtension,
                    (float) (centerZ - collected.anchorZ) - direction.z * casterExtension);
            Matrix4f bake = new Matrix4f(projection).mul(new Matrix4f()
                    .lookAt(eye, new Vector3f(eye).add(direction), up));
            // A cascade redraws only when its anchor-relative matrix differs exactly from the last
            // one drawn, or when size, geometry or entity state changed.
            if (forceBake || sunBakedMatrices[i] == null || !bake.equals(sunBakedMatrices[i])) {
                // Entity geometry is built at most once per sun pass, and only if some cascade
                // actually draws.
                if (!entitiesPrepared) {
                    entityGeometry = entitySignature != 0L && entities.build(collected.anchorX,
                            collected.anchorY, collected.anchorZ, settings.entityModels(), tick);
                    entitiesPrepared = true;
                }
                draw(sunMesh, bake, sun, new Tile(i, 0, SUN_COLUMNS, 1));
                if (sunBakedMatrices[i] == null) {
                    sunBakedMatrices[i] = new Matrix4f();
                }
                sunBakedMatrices[i].set(bake);
            }
            // The published matrices are camera-relative.
            eye.set(
                    (float) (centerX - camera.eye.x) - direction.x * casterExtension,
                    (float) (centerY - camera.eye.y) - direction.y * casterExtension,
                    (float) (centerZ - camera.eye.z) - direction.z * casterExtension);
            Matrix4f viewProjection = new Matrix4f(projection).mul(new Matrix4f()
                    .lookAt(eye, new Vector3f(eye).add(direction), up));
            viewProjection.get(sunMatrices, i * MATRIX_FLOATS);
            sunRadii[i] = radius;
        }
        sunEntitySignature = entitySignature;
        sunEntityModels = settings.entityModels();
        sunCascades = cascades;
        light.setShadowRef(SUN_SHADOW_REF);
    }

    private static Light findSun() {
        for (Light candidate : LightRegistry.INSTANCE.all()) {
            if (candidate.isEnabled() && candidate.castsShadow()
                    && candidate.type() == LightType.DIRECTIONAL) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Snaps to the centre of an 8-block cell. Example: 13.2 falls in cell 1 and gives 12.
     */
    private static float sunAnchor(double coordinate) {
        return (float) (Math.floor(coordinate / SUN_ANCHOR_GRID) * SUN_ANCHOR_GRID
                + SUN_ANCHOR_GRID / 2.0);
    }

    /** Interpolates logarithmic and linear distances from {@link #NEAR_PLANE}. */
    private static float[] cascadeSplits(int cascades, float distance, float lambda) {
        float minimum = NEAR_PLANE;
        float[] splits = new float[cascades + 1];
        splits[0] = minimum;
        splits[cascades] = distance;
        for (int i = 1; i < cascades; i++) {
            float linear = (float) i / cascades;
            // Blends geometric and linear spacing from the near plane. Example: 4 cascades,
            // distance 100, lambda 0.5 give a first split of 0.5·0.334 + 0.5·25.04 ≈ 12.69.
            splits[i] = lambda * minimum * (float) Math.pow(distance / minimum, linear)
                    + (1.0f - lambda) * (minimum + (distance - minimum) * linear);
        }
        return splits;
    }

    private void collectCandidates(CameraSnapshot camera, ShadowSettings settings) {
        candidates.clear();
        // The limit is squared so candidates are compared without square roots.
        double maxDistance = settings.maxDistance() * settings.maxDistance();
        for (Light light : LightRegistry.INSTANCE.all()) {
            boolean local = light.type() == LightType.POINT || light.type() == LightType.SPOT;
            if (light.isEnabled() && light.castsShadow() && local
                    && distanceSquared(light, camera) <= maxDistance) {
                candidates.add(light);
            }
        }
        // Nearest first, so the pool limits drop the farthest.
        candidates.sort(Comparator.comparingDouble(light -> distanceSquared(light, camera)));
    }

    private static double distanceSquared(Light light, CameraSnapshot camera) {
        double px = light.x() - camera.eye.x;
        double py = light.y() - camera.eye.y;
        double pz = light.z() - camera.eye.z;
        return px * px + py * py + pz * pz;
    }

    private int countCandidates(LightType type) {
        return (int) candidates.stream().filter(light -> light.type() == type).count();
    }

    /** Sizes the point and spot targets; returns whether either changed size. */
    private boolean allocateTargets(int tileSize, int wantedPoints, int wantedSpots) {
        // One spot needs a 1×1 grid, up to four need 2×2, and more need 4×4, which gives the 16
        // tiles of spotMatrices. While the target exists the grid only grows, so slots already
        // baked keep their tiles.
        int neededGrid = wantedSpots <= 1 ? 1 : wantedSpots <= 4 ? 2 : 4;
        int nextGrid = Math.max(spot.isAllocated() ? spotGrid : 1, neededGrid);
        int pointWidth = faceSize * CUBE_FACES * columns;
        int pointHeight = faceSize * rows;
        // Resize flags compare the old sizes, so they must be taken before allocate changes them.
        boolean pointResized = wantedPoints > 0
                && (point.width() != pointWidth || point.height() != pointHeight);
        boolean spotResized = wantedSpots > 0
                && (spot.width() != tileSize * nextGrid || spot.height() != tileSize * nextGrid);
        if (wantedPoints > 0) {
            point.allocate(pointWidth, pointHeight);
        } else {
            point.close();
        }
        if (wantedSpots > 0) {
            spotGrid = nextGrid;
            spot.allocate(tileSize * spotGrid, tileSize * spotGrid);
        }
        return pointResized || spotResized;
    }

    private void chooseLights(int wantedPoints, int wantedSpots) {
        live.clear();
        chosen.clear();
        int pointCount = 0;
        int spotCount = 0;
        for (Light light : candidates) {
            boolean point = light.type() == LightType.POINT;
            // Candidates are nearest first, so each type's cap keeps its nearest lights.
            if (point ? pointCount >= wantedPoints : spotCount >= wantedSpots) {
                continue;
            }
            if (point) {
                pointCount++;
            } else {
                spotCount++;
            }
            chosen.add(light);
            live.add(light.id());
        }
        // Release slots of unchosen lights and slots beyond the current pool size.
        pointSlots.keySet().retainAll(live);
        spotSlots.keySet().retainAll(live);
        pointSlots.values().removeIf(index -> index >= wantedPoints);
        spotSlots.values().removeIf(index -> index >= wantedSpots);
        points = pointCount;
        spots = spotCount;
    }

    private void ensure() {
        if (opaque != null) {
            return;
        }
        Set<String> switches = VanillaCompat.zeroToOne() ? Set.of(ShaderSwitches.ZERO_TO_ONE) : Set.of();
        // Nearest occluder wins and writes depth.
        Optional<DepthStencilState> depth = Optional.of(new DepthStencilState(CompareOp.LESS_THAN, true));
        VertexFormat positions = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .build();
        VertexFormat texturedPositions = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                .addAttribute("UV", GpuFormat.RG32_FLOAT)
            .build();
        opaque = new NativeScreenProgram(id("native/depth.vsh"), id("depth.fsh"),
                new VertexFormat[] {positions}, false, depth, switches, ColorTargetState.DEFAULT);
        cutout = new NativeScreenProgram(id("native/depth_cutout.vsh"), id("depth_cutout.fsh"),
                new VertexFormat[] {texturedPositions}, false, depth, switches, ColorTargetState.DEFAULT);
        // The clear pass always writes depth, so each tile is reset before its bake.
        clear = new NativeScreenProgram(id("native/clear.vsh"), id("clear.fsh"), new VertexFormat[0],
                false, Optional.of(new DepthStencilState(CompareOp.ALWAYS_PASS, true)),
                ColorTargetState.DEFAULT);
    }

    private static Identifier id(String file) {
        return Identifier.fromNamespaceAndPath("amnetic", "shaders/shadow/" + file);
    }

    /**
     * Clears {@code tile}, then draws the opaque occluders, the entity occluders if prepared, and the
     * cutout occluders with the block atlas bound, all in one command encoder.
     */
    private void draw(Mesh mesh, Matrix4f viewProjection, NativeFramebuffer target, Tile tile) {
        // The clear pass uses this tile's placement and scissor, so neighbouring tiles keep their
        // contents.
        tile.bind(clear);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        clear.draw(encoder, target.descriptor(), pass -> {
            tile.scissor(pass, target);
            // Three vertices with no vertex buffer, limited to the tile by the scissor.
            pass.draw(3, 1, 0, 0);
        });
        draw(encoder, opaque, mesh.opaque, mesh.opaqueCount, viewProjection, target, tile);
        if (entityGeometry) {
            draw(encoder, opaque, entities.nativeVertices(),
                    entities.nativeCount(), viewProjection, target, tile);
        }
        if (mesh.cutoutCount > 0) {
            AbstractTexture atlas = Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_BLOCKS);
            cutout.setTexture("uAtlas", atlas.getTextureView());
            draw(encoder, cutout, mesh.cutout, mesh.cutoutCount, viewProjection, target, tile);
        }
        encoder.submit();
    }

    private static void draw(CommandEncoder encoder, NativeScreenProgram program, GpuBuffer buffer,
            int count, Matrix4f viewProjection, NativeFramebuffer target, Tile tile) {
        if (count == 0) {
            return;
        }
        draw(encoder, program, buffer.slice(), count, viewProjection, target, tile);
    }

    private static void draw(CommandEncoder encoder, NativeScreenProgram program, GpuBufferSlice buffer,
            int count, Matrix4f viewProjection, NativeFramebuffer target, Tile tile) {
        if (count == 0) {
            return;
        }
        program.setMatrix("uViewProj", viewProjection);
        tile.bind(program);
        program.draw(encoder, target.descriptor(), pass -> {
            tile.scissor(pass, target);
            pass.setVertexBuffer(0, buffer);
            pass.draw(count, 1, 0, 0);
        });
    }

    private Mesh build(OccluderCache.Collected collected) {
        // A one-element array, so the box-counting lambda can increment it.
        int[] opaqueBoxes = {0};
        int cutoutFloats = 0;
        for (OccluderEntry entry : collected.list) {
            if (entry.shape != null) {
                entry.shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> opaqueBoxes[0]++);
            }
            if (entry.cutoutVerts != null) {
                cutoutFloats += entry.cutoutVerts.length;
            }
        }
        // Each box is 36 vertices of three floats, or 432 bytes.
        int opaqueBytes = opaqueBoxes[0] * BOX_FLOATS * Float.BYTES;
        int cutoutBytes = cutoutFloats * Float.BYTES;
        opaqueUpload = reserve(opaqueUpload, opaqueBytes);
        cutoutUpload = reserve(cutoutUpload, cutoutBytes);
        // Limits are set to this mesh's size. The float views share the bytes, and the byte
        // buffers' positions stay at zero, so remaining() equals the bytes written.
        ByteBuffer opaqueBuffer = opaqueUpload.clear().limit(opaqueBytes);
        ByteBuffer cutoutBuffer = cutoutUpload.clear().limit(cutoutBytes);
        FloatBuffer opaqueVerts = opaqueBuffer.asFloatBuffer();
        FloatBuffer cutoutVerts = cutoutBuffer.asFloatBuffer();
        for (OccluderEntry entry : collected.list) {
            // Offsets from the anchor keep float coordinates small.
            float ox = entry.pos.getX() - collected.anchorX;
            float oy = entry.pos.getY() - collected.anchorY;
            float oz = entry.pos.getZ() - collected.anchorZ;
            if (entry.shape != null) {
                entry.shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                        OccluderMesh.emitBox(opaqueVerts, ox + (float) minX, oy + (float) minY, oz + (float) minZ,
                                ox + (float) maxX, oy + (float) maxY, oz + (float) maxZ));
            }
            if (entry.cutoutVerts != null) {
                putCutout(cutoutVerts, entry.cutoutVerts, ox, oy, oz);
            }
        }
        GpuDevice device = RenderSystem.getDevice();
        // An empty half gets no GPU buffer; its count is zero, so draw skips it.
        GpuBuffer opaqueGpuBuffer = opaqueBuffer.remaining() > 0
                ? device.createBuffer(() -> "Amnetic shadow geometry", 32, opaqueBuffer) : null;
        GpuBuffer cutoutGpuBuffer = cutoutBuffer.remaining() > 0
                ? device.createBuffer(() -> "Amnetic cutout shadows", 32, cutoutBuffer) : null;
        // A cutout vertex is five floats: position, then UV.
        return new Mesh(collected, opaqueGpuBuffer, opaqueBoxes[0] * BOX_VERTICES, cutoutGpuBuffer,
                cutoutFloats / CUTOUT_VERTEX_FLOATS);
    }

    private static void putCutout(FloatBuffer out, float[] verts, float x, float y, float z) {
        // A trailing group of fewer than five floats is ignored.
        for (int i = 0; i + 4 < verts.length; i += CUTOUT_VERTEX_FLOATS) {
            out.put(verts[i] + x);
            out.put(verts[i + 1] + y);
            out.put(verts[i + 2] + z);
            out.put(verts[i + 3]);
            out.put(verts[i + 4]);
        }
    }

    /** Grows {@code buffer} to at least {@code bytes}, never shrinks. Null in, fresh buffer out. */
    private static ByteBuffer reserve(ByteBuffer buffer, int bytes) {
        if (buffer != null && buffer.capacity() >= bytes) {
            return buffer;
        }
        // The new buffer is allocated before the old one is freed; at least 4 KiB is taken to
        // limit regrowth.
        ByteBuffer grown = MemoryUtil.memAlloc(Math.max(MIN_UPLOAD_BYTES, bytes));
        if (buffer != null) {
            MemoryUtil.memFree(buffer);
        }
        return grown;
    }

    private void closeSunMesh() {
        if (sunMesh == null) {
            return;
        }
        sunMesh.close();
        sunMesh = null;
    }

    private void closeMeshes() {
        for (Mesh mesh : meshes.values()) {
            mesh.close();
        }
        meshes.clear();
    }

    private void closePrograms() {
        if (opaque != null) {
            opaque.close();
            opaque = null;
        }
        if (cutout != null) {
            cutout.close();
            cutout = null;
        }
        if (clear != null) {
            clear.close();
            clear = null;
        }
    }

    private void freeUploads() {
        if (opaqueUpload != null) {
            MemoryUtil.memFree(opaqueUpload);
            opaqueUpload = null;
        }
        if (cutoutUpload != null) {
            MemoryUtil.memFree(cutoutUpload);
            cutoutUpload = null;
        }
    }

    /** Geometry indexed by light; it survives until its occluder list changes. */
    private record Mesh(OccluderCache.Collected collected, GpuBuffer opaque, int opaqueCount,
                        GpuBuffer cutout, int cutoutCount) {
        void close() {
            if (opaque != null) {
                opaque.close();
            }
            if (cutout != null) {
                cutout.close();
            }
        }
    }

    /** One queued bake. */
    private record Bake(Light light, OccluderCache.Collected collected, Mesh mesh, int slot,
                        int signature, boolean stale) {
    }

    /** Where a map sits: one cell of the spot grid, or one face column of the point map. */
    private record Tile(int x, int y, int columns, int rows) {
        void bind(NativeScreenProgram program) {
            // The first two values scale clip space to the tile, and the last two move it to the
            // tile centre. Example: x = 1 of 4 columns gives scale 0.25 and offset -0.25, covering
            // -0.5 to 0.
            program.setVector("Tile", 1.0f / columns, 1.0f / rows,
                    (2.0f * x + 1.0f) / columns - 1.0f, (2.0f * y + 1.0f) / rows - 1.0f);
        }

        void scissor(RenderPass pass, NativeFramebuffer target) {
            // Integer division. The origin is computed as x·width/columns rather than x·tileWidth.
            int tileWidth = target.width() / columns;
            int tileHeight = target.height() / rows;
            pass.enableScissor(x * target.width() / columns,
                    y * target.height() / rows, tileWidth, tileHeight);
        }
    }

    @Override
    public void close() {
        candidates.clear();
        live.clear();
        entityGeometry = false;
        entities.dispose();
        freeUploads();
        sun.close();
        closeSunMesh();
        Arrays.fill(sunBakedMatrices, null);
        sunCascades = 0;
        closeMeshes();
        point.close();
        spot.close();
        closePrograms();
        points = 0;
        spots = 0;
        spotGrid = 1;
        baked.clear();
        bakedFrame.clear();
        pointSlots.clear();
        spotSlots.clear();
    }
}
