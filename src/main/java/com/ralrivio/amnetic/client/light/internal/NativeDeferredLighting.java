/*
 * Draws one full-screen shading pass over the packed lights, either onto the main color target or
 * into a volumetric target. render needs a camera snapshot and at least one registered light,
 * packs the visible lights into a LightBuffer (the scattering packer for volumetric, otherwise the
 * tiled packer), and returns false when none survive. Otherwise it lazily builds the program and
 * the 1x1 white fallback, snapshots main color when lighting the main target, binds scene, shadow,
 * light, cookie and setting inputs, then submits a three-vertex draw. The shader program is
 * rebuilt when the shading-model registry reports a change; close frees every GPU resource.
 */
package com.ralrivio.amnetic.client.light.internal;

import com.ralrivio.amnetic.client.compat.IrisCompat;
import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.framebuffer.ColorFormat;
import com.ralrivio.amnetic.client.framebuffer.Framebuffer;
import com.ralrivio.amnetic.client.framebuffer.FramebufferSpec;
import com.ralrivio.amnetic.client.framebuffer.internal.NativeFramebuffer;
import com.ralrivio.amnetic.client.gbuffer.internal.GBufferTargets;
import com.ralrivio.amnetic.client.light.LightSettings;
import com.ralrivio.amnetic.client.material.internal.MaterialParams;
import com.ralrivio.amnetic.client.material.internal.ShadingModelRegistry;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.ImportedTextures;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.ralrivio.amnetic.client.render.ShaderSwitches;
import com.ralrivio.amnetic.client.shadow.ShadowSettings;
import com.ralrivio.amnetic.client.shadow.internal.NativeLocalShadows;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Full-screen deferred lighting into the main render target or a volumetric target. */
final class NativeDeferredLighting implements AutoCloseable {
	private static final Identifier SHADER = Identifier.fromNamespaceAndPath(
			"amnetic", "shaders/light/deferred.fsh");
	/**
	 * The elapsed-seconds uniform wraps every hour so the float sent to the shader stays below
	 * 3600 and keeps its fractional precision.
	 */
	private static final double LIGHT_TIME_WRAP_SECONDS = 3600.0;

	private final GpuFormat outputFormat;
	/**
	 * Copy of the main color texture; the non-volumetric pass writes into main color while
	 * sampling albedo from this copy.
	 */
	private final NativeFramebuffer capture = new NativeFramebuffer(FramebufferSpec.builder()
			.color(ColorFormat.RGBA8).build(), "Amnetic lighting snapshot");
	private final FrustumIntersection frustum = new FrustumIntersection();
	/**
	 * Cookie ids already passed to loadTexture, so each one is loaded at most once per instance.
	 */
	private final Set<Identifier> loadedCookies = new HashSet<>();
	private LightBuffer lights;
	/**
	 * Light count the current buffer was built for; a different maxLights forces a new buffer.
	 */
	private int capacity;
	private NativeScreenProgram program;
	/**
	 * One opaque white texel bound to any sampler that has no real source this frame.
	 */
	private GpuTexture white;
	private GpuTextureView whiteView;

	NativeDeferredLighting() {
		this(GpuFormat.RGBA8_UNORM);
	}

	NativeDeferredLighting(GpuFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Returns true only when a draw was submitted; frame drives the volumetric temporal offset.
	 */
	boolean render(Framebuffer volumetricTarget, int frame) {
		CameraSnapshot cam = CameraSnapshot.current();
		if (cam == null || LightRegistry.INSTANCE.isEmpty()) {
			return false;
		}
		LightSettings settings = LightSettings.defaults();
		ensureLightBuffer(settings.maxLights());
		// The frustum is built from the camera's view-projection so both packers can cull lights
		// outside the view.
		frustum.set(cam.viewProj);
		boolean volumetric = volumetricTarget != null;
		int count = volumetric
				? ScatteringLights.pack(lights, LightRegistry.INSTANCE.all(), cam.eye, frustum)
				: TiledLighting.pack(lights, LightRegistry.INSTANCE.all(), cam.eye, frustum, null);
		if (count == 0) {
			return false;
		}
		// Closing the program here makes ensure below build a new one, so this must run before
		// ensure.
		if (ShadingModelRegistry.INSTANCE.consumeDirty()) {
			closeProgram();
		}
		ensure();
		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Only the main-target path needs the snapshot; the volumetric path samples white as
		// albedo.
		if (!volumetric) {
			capture.allocate(main.width, main.height);
			encoder.copyTextureToTexture(main.getColorTexture(), capture.color(0), 0, 0, 0, 0, 0,
					main.width, main.height);
		}
		// Every bind step sets inputs on program, so they must follow ensure.
		bindScene(main.getDepthTextureView(), volumetric);
		bindShadows();
		bindLights(volumetric);
		bindCookie(settings);
		bindSettings(cam, settings, count, volumetric, frame);
		RenderPassDescriptor descriptor = volumetric
				? volumetricTarget.renderPassDescriptor()
				: NativePassDescriptors.builder(() -> "Amnetic deferred lights")
						.withColorAttachment(main.getColorTextureView())
						.build();
		// Three vertices and one instance: the single triangle of the full-screen pass.
		program.draw(encoder, descriptor, pass -> pass.draw(3, 1, 0, 0));
		encoder.submit();
		return true;
	}

	/**
	 * Reallocates only when maxLights changes, closing the old buffer first.
	 */
	private void ensureLightBuffer(int maxLights) {
		if (lights != null && capacity == maxLights) {
			return;
		}
		if (lights != null) {
			lights.close();
		}
		capacity = maxLights;
		lights = new LightBuffer(capacity);
	}

	private void bindScene(GpuTextureView depth, boolean volumetric) {
		GBufferTargets g = GBufferTargets.INSTANCE;
		// G-buffer inputs are used only when populated and Iris shaders are off; otherwise normal,
		// material and albedo read white and HasGBuffer is 0. GShadeSampler is always white.
		boolean gbuffer = g.isPopulated() && !IrisCompat.shadersActive();
		program.setTexture("AlbedoSampler", volumetric ? whiteView : capture.colorView(0));
		program.setTexture("DepthSampler", depth);
		program.setTexture("GNormalSampler", gbuffer ? g.nativeColorView(0) : whiteView);
		program.setTexture("GMaterialSampler", gbuffer ? g.nativeColorView(1) : whiteView);
		program.setTexture("GShadeSampler", whiteView);
		program.setTexture("GAlbedoSampler", gbuffer ? g.nativeColorView(3) : whiteView);
		var lightmap = Minecraft.getInstance().gameRenderer.levelLightmap();
		program.setTexture("LightmapSampler", lightmap != null ? lightmap : whiteView);
		program.setInt("HasGBuffer", gbuffer ? 1 : 0);
	}

	private void bindShadows() {
		NativeLocalShadows shadows = NativeLocalShadows.INSTANCE;
		// All four shadow samplers default to white before the real maps are swapped in, so each
		// is bound even when a shadow kind is absent.
		program.setTexture("SpotShadowAtlas", whiteView);
		program.setTexture("SpotShadowColor", whiteView);
		program.setTexture("PointShadowArray", whiteView);
		program.setTexture("SunShadowMap", whiteView);
		if (shadows.sunDepth() != null) {
			program.setTexture("SunShadowMap", shadows.sunDepth());
		}
		if (shadows.pointDepth() != null) {
			program.setTexture("PointShadowArray", shadows.pointDepth());
		}
		if (shadows.spotDepth() != null) {
			program.setTexture("SpotShadowAtlas", shadows.spotDepth());
			program.setTexture("SpotShadowColor", shadows.spotColor());
		}
		// Rows and columns are kept at least 1 even with no point shadows.
		program.setInt("PointShadowRows", Math.max(1, shadows.rows));
		program.setInt("PointShadowColumns", Math.max(1, shadows.columns));
		program.setInt("ShadowActive", shadows.points > 0 || shadows.spots > 0
				|| shadows.sunCascades > 0 ? 1 : 0);
		ShadowSettings ss = ShadowSettings.defaults();
		// Spot matrices are stored flat, 16 floats each, so spot i starts at i * 16 and fills
		// uniform array slot i.
		for (int i = 0; i < shadows.spots; i++) {
			program.setMatrix("SpotViewProj[" + i + "]",
					new Matrix4f().set(shadows.spotMatrices, i * 16));
		}
		// The atlas is spotGrid tiles wide; a 1024 resolution with a grid of 4 gives 4096.
		program.setFloat("ShadowAtlasSize", ss.resolution() * shadows.spotGrid);
		program.setFloat("ShadowTileSize", ss.resolution());
		program.setInt("ShadowGridX", shadows.spotGrid);
		program.setFloat("ShadowBias", ss.bias());
		program.setFloat("ShadowNormalBias", ss.normalBias());
		program.setFloat("ShadowSoftnessTexels", ss.softness());
		program.setFloat("ShadowFadeStart", ss.fadeStartDistance());
		program.setFloat("ShadowFadeEnd", ss.maxDistance());
		program.setInt("ShadowPcss", ss.pcss() ? 1 : 0);
		program.setFloat("ShadowLightSize", ss.lightSize());
		program.setInt("SunShadowActive", shadows.sunCascades > 0 ? 1 : 0);
		program.setInt("SunCascadeCount", shadows.sunCascades);
		program.setFloat("SunShadowRes", ss.sunResolution());
		program.setFloat("SunShadowDistance", ss.sunDistance());
		for (int i = 0; i < shadows.sunCascades; i++) {
			program.setMatrix("SunViewProj[" + i + "]",
					new Matrix4f().set(shadows.sunMatrices, i * 16));
			program.setFloat("SunCascadeRadius[" + i + "]", shadows.sunRadii[i]);
		}
	}

	private void bindLights(boolean volumetric) {
		// The same light buffer slice feeds both LightTexels and TileLights.
		program.setTexels("LightTexels", lights.nativeSlice());
		program.setTexture("LocalLightSampler", whiteView);
		program.setTexels("TileLights", lights.nativeSlice());
		// The two flags are complementary, so exactly one of the tiled and scattering bindings is
		// active.
		TiledLighting.bind(program, !volumetric);
		ScatteringLights.bind(program, volumetric);
		program.setTexels("MaterialTexels", MaterialParams.INSTANCE.nativeSlice());
	}

	private void bindCookie(LightSettings settings) {
		var textures = Minecraft.getInstance().getTextureManager();
		// HasCookie is 1 only when a named texture with a view replaced the white fallback, tested
		// by identity.
		var cookie = whiteView;
		var id = settings.cookieTexture();
		if (id != null) {
			// add returns false for a repeated id, and imported ids are never loaded here.
			if (!ImportedTextures.isImported(id) && loadedCookies.add(id)) {
				VanillaCompat.loadTexture(textures, id);
			}
			var texture = textures.getTexture(id);
			if (texture != null && texture.getTextureView() != null) {
				cookie = texture.getTextureView();
			}
		}
		program.setTexture("CookieSampler", cookie);
		program.setInt("HasCookie", cookie == whiteView ? 0 : 1);
	}

	private void bindSettings(CameraSnapshot cam, LightSettings settings, int count,
			boolean volumetric, int frame) {
		program.setMatrix("InvViewProj", cam.invViewProj);
		program.setMatrix("ViewProj", cam.viewProj);
		program.setInt("ZeroToOne", cam.zeroToOne ? 1 : 0);
		program.setInt("LightCount", count);
		program.setFloat("LightTime", (float) ((System.nanoTime() / 1.0e9) % LIGHT_TIME_WRAP_SECONDS));
		// These two switches are fixed for this pass.
		program.setInt("SkipLocalLights", 0);
		program.setInt("DirectionalAdditive", 1);
		program.setInt("VolumetricSteps", settings.volumetricSteps());
		program.setFloat("VolumetricStrength", settings.volumetricStrength());
		program.setFloat("VolumetricDensity", settings.volumetricDensity());
		program.setFloat("VolumetricAniso", settings.volumetricAniso());
		program.setInt("VolumetricShadows", settings.volumetricShadows() ? 1 : 0);
		program.setInt("ContactSteps", settings.contactSteps());
		program.setFloat("ContactDistance", settings.contactDistance());
		program.setFloat("ContactThickness", settings.contactThickness());
		program.setInt("DebugMode", DeferredLightingPass.debugMode);
		program.setInt("VolumetricOnly", volumetric ? 1 : 0);
		// frame & 7 cycles through eight offsets in steps of 1/8; frame 13 gives 5 / 8 = 0.625.
		// Non-volumetric passes use 0.
		program.setFloat("TemporalOffset", volumetric ? (frame & 7) / 8.0f : 0.0f);
	}

	/**
	 * Creates the program whenever it is null, and the white texture only once.
	 */
	private void ensure() {
		if (program == null) {
			ColorTargetState target = new ColorTargetState(Optional.empty(), outputFormat, 15);
			program = new NativeScreenProgram(SHADER, Set.of(ShaderSwitches.NATIVE), target);
		}
		if (white != null) {
			return;
		}
		GpuDevice device = RenderSystem.getDevice();
		// On any failure every resource is closed and the exception rethrown; fields are nulled,
		// so a later render rebuilds from scratch.
		try {
			white = device.createTexture("Amnetic white fallback",
					GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
					GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
			whiteView = device.createTextureView(white);
			CommandEncoder encoder = device.createCommandEncoder();
			// Cleared to 1.0 in every channel so fallback samples read opaque white.
			encoder.clearColorTexture(white, new Vector4f(1.0f));
			encoder.submit();
		} catch (RuntimeException failure) {
			close();
			throw failure;
		}
	}

	private void closeProgram() {
		if (program == null) {
			return;
		}
		program.close();
		program = null;
	}

	@Override
	public void close() {
		closeProgram();
		if (lights != null) {
			lights.close();
			lights = null;
		}
		capture.close();
		if (whiteView != null) {
			whiteView.close();
			whiteView = null;
		}
		if (white != null) {
			white.close();
			white = null;
		}
	}
}
