package com.ralrivio.amnetic.client.light.internal;

import com.ralrivio.amnetic.client.light.Light;
import com.ralrivio.amnetic.client.light.LightType;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

/** Uploads screen-tile occupancy that shading lights use to evaluate only nearby lights. */
public final class TiledLighting {
	private static final int GEOMETRY_STRIDE = 10;
	private static final int RECTANGLE_STRIDE = 6;
	private static final int MIN_TILED_LIGHTS = 4;
	private static final int FIRST_TILE_PIXELS = 32;

	private static final List<Light> SELECTED = new ArrayList<>();
	private static final int[] BOUNDS = new int[4];
	private static final float[] SPOT_BOUNDS = new float[4];
	private static GpuBuffer buffer;
	private static int capacity;
	private static int columns;
	private static int rows;
	/** Upper bound on cluster entries; tiles are coarsened until the estimate fits. */
	private static int limit = 1048576;
	/** Retained across frames; its list and scratch storage are allocated once. */
	private static final LightClusterLists CLUSTERS = new LightClusterLists();
	private static ByteBuffer uploadBytes;

	/**
	 * Last inputs that determined the uploaded indices: the camera-relative geometry,
	 * viewport dimensions, and both matrices, compared exactly.
	 */
	private static final Matrix4f projection = new Matrix4f();
	private static final Matrix4f viewDepth = new Matrix4f();
	private static float[] geometry = new float[0];
	private static float[] previousGeometry = new float[0];
	private static int previousWidth = -1;
	private static int previousHeight = -1;
	private static int previousCount = -1;
	private static int[] rectangles = new int[0];
	private static int[] previousRectangles = new int[0];
	private static int rectangleCount = -1;
	private static int rectangleColumns;
	private static int rectangleRows;

	/** Mean lights per cluster from the most recent upload. */
	public static float averageLights;

	private TiledLighting() {
	}

	/**
	 * Builds one footprint per light, coarsens tiles as needed to stay within the memory
	 * bound, then distributes light indices into tile allocations.
	 */
	public static int pack(LightBuffer lightBuffer, List<Light> lights, Vec3 eye,
			FrustumIntersection frustum, List<Light> shadedOrder) {
		// Without a caller-provided order the retained scratch list is used.
		List<Light> destination = shadedOrder == null ? SELECTED : shadedOrder;
		int count = lightBuffer.pack(lights, eye, frustum, destination);
		CameraSnapshot camera = CameraSnapshot.current();
		// Four or fewer lights are shaded without tiles. Zero columns turns tiling off in bind,
		// and clearing previousCount forces a full rebuild once tiling resumes.
		if (camera == null || count <= MIN_TILED_LIGHTS) {
			columns = 0;
			previousCount = -1;
			return count;
		}

		RenderTarget output = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		int width = output.width;
		int height = output.height;
		fillGeometry(destination, count, eye);
		// Identical inputs would reproduce the indices already on the GPU, so projection,
		// clustering and upload are all skipped.
		if (sameView(count, width, height, camera)) {
			return count;
		}
		rememberView(count, width, height, camera);
		chooseTiles(width, height, count);
		fillRectangles(destination, count, eye, camera, width, height);
		// A changed view can still land every light in the same tiles and slices. In that case the
		// uploaded clusters remain valid.
		if (sameRectangles(count)) {
			return count;
		}
		rectangleCount = count;
		rectangleColumns = columns;
		rectangleRows = rows;
		System.arraycopy(rectangles, 0, previousRectangles, 0, count * RECTANGLE_STRIDE);
		// Each tile holds LightDepthSlices.COUNT depth slices, the count the everywhere-lights span
		// and TileDepthSlices in bind also use.
		CLUSTERS.build(columns, rows, LightDepthSlices.COUNT, rectangles, count);
		upload();
		return count;
	}

	/** Copies only cache-relevant light state after reusing retained scratch storage. */
	private static void fillGeometry(List<Light> selected, int count, Vec3 eye) {
		// Reallocation discards the previous contents, so the cached comparison no longer holds.
		if (geometry.length < count * GEOMETRY_STRIDE) {
			geometry = new float[count * GEOMETRY_STRIDE];
			previousGeometry = new float[count * GEOMETRY_STRIDE];
			previousCount = -1; // invalidate against scratch contents we did not write
		}
		for (int i = 0; i < count; i++) {
			Light light = selected.get(i);
			int at = i * GEOMETRY_STRIDE;
			geometry[at] = (float) (light.x() - eye.x);
			geometry[at + 1] = (float) (light.y() - eye.y);
			geometry[at + 2] = (float) (light.z() - eye.z);
			geometry[at + 3] = influenceRadius(light);
			geometry[at + 4] = light.type().id();
			geometry[at + 5] = light.style() == 0 ? 0f : 1f;
			// Direction and cone angle matter only for unstyled spots. Zeroing them elsewhere
			// keeps unused fields from forcing a rebuild.
			boolean spot = light.type() == LightType.SPOT && light.style() == 0;
			geometry[at + 6] = spot ? light.dirX() : 0f;
			geometry[at + 7] = spot ? light.dirY() : 0f;
			geometry[at + 8] = spot ? light.dirZ() : 0f;
			geometry[at + 9] = spot ? light.cosOuter() : 0f;
		}
	}

	/**
	 * True when this call would produce the same indices as the previous upload, so the
	 * projections and the clustering build can be skipped.
	 */
	private static boolean sameView(int count, int width, int height, CameraSnapshot camera) {
		return previousCount == count
				&& previousWidth == width && previousHeight == height
				&& projection.equals(camera.viewProj) && viewDepth.equals(camera.view)
				&& Arrays.equals(geometry, 0, count * GEOMETRY_STRIDE,
				previousGeometry, 0, count * GEOMETRY_STRIDE);
	}

	/** Records the full set of index-determining inputs after a real rebuild. */
	private static void rememberView(int count, int width, int height, CameraSnapshot camera) {
		previousCount = count;
		previousWidth = width;
		previousHeight = height;
		projection.set(camera.viewProj);
		viewDepth.set(camera.view);
		System.arraycopy(geometry, 0, previousGeometry, 0, count * GEOMETRY_STRIDE);
	}

	/** Doubles the tile size until the estimated total references fit the budget. */
	private static void chooseTiles(int width, int height, int count) {
		int pixels = FIRST_TILE_PIXELS;
		do {
			// Ceiling division. At 1920x1080 with 100 lights, 32 px tiles give 60x34x16x102 =
			// 3,329,280, which exceeds the limit. 64 px tiles give 30x17x16x102 = 832,320, which
			// fits.
			columns = (width + pixels - 1) / pixels;
			rows = (height + pixels - 1) / pixels;
			pixels *= 2;
		} while ((long) columns * rows * LightDepthSlices.COUNT * (count + 2) > limit);
	}

	/** Projects each light's volume to a tile rectangle and depth-slice range. */
	private static void fillRectangles(List<Light> selected, int count, Vec3 eye,
			CameraSnapshot camera, int width, int height) {
		if (rectangles.length < count * RECTANGLE_STRIDE) {
			rectangles = new int[count * RECTANGLE_STRIDE];
			previousRectangles = new int[count * RECTANGLE_STRIDE];
			rectangleCount = -1; // scratch now holds rectangles not yet compared
		}
		for (int index = 0; index < count; index++) {
			Light light = selected.get(index);
			// Directional and styled lights are assigned every tile and every depth slice.
			boolean everywhere = light.type() == LightType.DIRECTIONAL || light.style() != 0;
			if (everywhere) {
				LightTileBounds.full(columns, rows, BOUNDS);
			} else if (light.type() == LightType.SPOT) {
				spotTiles(light, eye, camera.viewProj, width, height);
			} else {
				float radius = influenceRadius(light);
				LightTileBounds.project(camera.viewProj, (float) (light.x() - eye.x),
						(float) (light.y() - eye.y), (float) (light.z() - eye.z), radius,
						columns, rows, BOUNDS);
			}
			int at = index * RECTANGLE_STRIDE;
			System.arraycopy(BOUNDS, 0, rectangles, at, 4);
			if (everywhere) {
				rectangles[at + 4] = 0;
				rectangles[at + 5] = LightDepthSlices.COUNT - 1;
			} else {
				depthSlices(light, eye, camera.view, index, at);
			}
		}
	}

	/** Converts the spotlight's screen bounds to tiles, padded by one tile on each side. */
	private static void spotTiles(Light light, Vec3 eye, Matrix4fc viewProj, int width,
			int height) {
		SpotlightBounds.project(viewProj, (float) (light.x() - eye.x),
				(float) (light.y() - eye.y), (float) (light.z() - eye.z), light.dirX(),
				light.dirY(), light.dirZ(), light.range(), light.cosOuter(), width, height,
				SPOT_BOUNDS);
		// Bounds are inclusive tile indices, widened by one tile and clamped into range. For
		// example, a maxU of 0.5 with 30 columns gives tile 15 + 1 = 16.
		BOUNDS[0] = Math.clamp((int) Math.floor(SPOT_BOUNDS[0] * columns) - 1, 0, columns - 1);
		BOUNDS[1] = Math.clamp((int) Math.floor(SPOT_BOUNDS[1] * rows) - 1, 0, rows - 1);
		BOUNDS[2] = Math.clamp((int) Math.floor(SPOT_BOUNDS[2] * columns) + 1, 0, columns - 1);
		BOUNDS[3] = Math.clamp((int) Math.floor(SPOT_BOUNDS[3] * rows) + 1, 0, rows - 1);
	}

	/** Projects the light's bounding sphere onto the eye-space view axis. */
	private static void depthSlices(Light light, Vec3 eye, Matrix4fc view, int index, int at) {
		double x = light.x() - eye.x;
		double y = light.y() - eye.y;
		double z = light.z() - eye.z;
		// The negated third view row gives the distance in front of the camera, since view space
		// looks down -z.
		double center = -(view.m02() * x + view.m12() * y + view.m22() * z + view.m32());
		// The length of that row carries any view scaling into the radius, so center and radius
		// share units.
		double scale = Math.sqrt((double) view.m02() * view.m02()
				+ (double) view.m12() * view.m12() + (double) view.m22() * view.m22());
		// Reuses the influence radius that fillGeometry wrote for this index during the same call.
		double radius = geometry[index * GEOMETRY_STRIDE + 3] * scale;
		rectangles[at + 4] = LightDepthSlices.first(center, radius);
		rectangles[at + 5] = LightDepthSlices.last(center, radius);
	}

	private static boolean sameRectangles(int count) {
		return rectangleCount == count && rectangleColumns == columns
				&& rectangleRows == rows
				&& Arrays.equals(rectangles, 0, count * RECTANGLE_STRIDE,
				previousRectangles, 0, count * RECTANGLE_STRIDE);
	}

	private static void upload() {
		int length = CLUSTERS.length();
		int clusters = columns * rows * LightDepthSlices.COUNT;
		// The mean number of references over all columns * rows * slices clusters.
		averageLights = (float) CLUSTERS.references() / clusters;
		// Growth example: a 4000-byte buffer that must hold 4400 bytes is replaced by a 6000-byte
		// one.
		if (uploadBytes == null || uploadBytes.capacity() < length * Integer.BYTES) {
			// Grow by half again to avoid a direct allocation on every small growth step.
			int grown = uploadBytes == null
					? 0
					: uploadBytes.capacity() + uploadBytes.capacity() / 2;
			uploadBytes = BufferUtils.createByteBuffer(Math.max(length * Integer.BYTES, grown));
		}
		ByteBuffer bytes = uploadBytes.clear().limit(length * Integer.BYTES);
		bytes.asIntBuffer().put(CLUSTERS.entries(), 0, length);
		// The GPU buffer only grows. A shorter upload writes just its leading slice.
		if (buffer == null || capacity < length) {
			if (buffer != null) {
				buffer.close();
			}
			// Capacity is counted in ints, not bytes.
			capacity = length;
			// 264: uniform texel buffer | copy destination usage flags
			buffer = RenderSystem.getDevice().createBuffer(() -> "Amnetic clustered light indices",
					264, capacity * (long) Integer.BYTES);
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		encoder.writeToBuffer(buffer.slice(0, length * (long) Integer.BYTES), bytes);
		encoder.submit();
	}

	private static float influenceRadius(Light light) {
		// Extent is the largest of the area width, the area height and half the tube length. A
		// rectangle instead uses its diagonal: 3 by 4 gives 5.
		float extent = Math.max(Math.max(Math.abs(light.areaW()), Math.abs(light.areaH())),
				Math.abs(light.tubeLen()) * 0.5f);
		if (light.type() == LightType.AREA_RECT) {
			extent = Math.max(extent, (float) Math.hypot(light.areaW(), light.areaH()));
		}
		return light.range() + extent;
	}

	public static void bind(NativeScreenProgram shader, boolean active) {
		active &= columns > 0 && buffer != null; // clustering may decline on tiny counts
		shader.setInt("TileLighting", active ? 1 : 0);
		if (!active) {
			return;
		}
		shader.setTexels("TileLights", buffer.slice());
		Matrix4f view = CameraSnapshot.current().view;
		shader.setInt("TileDepthSlices", LightDepthSlices.COUNT);
		// Passes the same negated third view row that depthSlices used, so the shader computes
		// matching depths.
		shader.setVector("TileViewDepth", -view.m02(), -view.m12(), -view.m22(), -view.m32());
		shader.setInt("TileColumns", columns);
		shader.setInt("TileRows", rows);
	}

	/**
	 * Clearing the counts forces the next pack to rebuild and reallocate everything from scratch.
	 */
	public static void close() {
		if (buffer != null) {
			buffer.close();
		}
		buffer = null;
		capacity = 0;
		columns = 0;
		previousCount = -1;
		rectangleCount = -1;
		CLUSTERS.clear();
		uploadBytes = null;
	}
}
