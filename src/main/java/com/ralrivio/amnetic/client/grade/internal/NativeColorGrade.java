/*
 * Grades the colors of the main render target in one pass. render calls ensure to lazily build the
 * pipeline, the uniform buffer and the sampler. It then copies the target's current color into an
 * offscreen capture and packs the settings into a 48-byte uniform block. Finally it draws back
 * onto the target, sampling the capture and an optional LUT texture. The pipeline, buffer, sampler
 * and the set of requested LUTs persist across frames until close releases or clears them, and the
 * next render calls ensure again.
 */
package com.ralrivio.amnetic.client.grade.internal;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.framebuffer.ColorFormat;
import com.ralrivio.amnetic.client.framebuffer.FramebufferSpec;
import com.ralrivio.amnetic.client.framebuffer.internal.NativeFramebuffer;
import com.ralrivio.amnetic.client.grade.ColorGradeSettings;
import com.ralrivio.amnetic.client.render.ImportedTextures;
import com.ralrivio.amnetic.client.render.NativeShaderSource262;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.lwjgl.BufferUtils;

/** Applies a color grade, with an optional LUT, to the main render target. */
final class NativeColorGrade implements AutoCloseable {
	private static final Identifier VERTEX = Identifier.fromNamespaceAndPath("amnetic", "native/colorgrade_vertex");
	private static final Identifier FRAGMENT = Identifier.fromNamespaceAndPath("amnetic", "native/colorgrade_fragment");
	private static final Identifier FRAGMENT_SOURCE = Identifier.fromNamespaceAndPath(
		"amnetic",
		"shaders/grade/native/colorgrade.fsh"
	);
	/**
	 * Holds one int flag and nine floats (40 bytes), plus an 8-byte zero long that pads the block
	 * to 48.
	 */
	private static final int PARAMETER_BYTES = 48;
	private static final Identifier VERTEX_SOURCE = Identifier.fromNamespaceAndPath(
		"amnetic",
		"shaders/native/screen.vsh"
	);
	private final NativeFramebuffer capture = new NativeFramebuffer(
		FramebufferSpec.builder().color(ColorFormat.RGBA8).build(),
		"Amnetic grade snapshot"
	);
	/**
	 * Records the LUT ids already passed to loadTexture, so each non-imported LUT is loaded at
	 * most once until close clears the set.
	 */
	private final Set<Identifier> loadedLuts = new HashSet<>();
	private final ByteBuffer parameters = BufferUtils.createByteBuffer(PARAMETER_BYTES);
	private RenderPipeline pipeline;
	private GpuBuffer uniforms;
	private GpuSampler sampler;

	void render(ColorGradeSettings settings) {
		Minecraft mc = Minecraft.getInstance();
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		GpuDevice device = RenderSystem.getDevice();
		ensure();
		// The capture is sized to the target on every call, so the copy below always fits.
		capture.allocate(target.width, target.height);
		// Defaults the LUT binding to the capture view so that LutSampler always has a texture
		// bound; the flag written as 0 marks that no real LUT is present.
		GpuTextureView lut = capture.colorView(0);
		boolean hasLut = false;
		if (settings.lut() != null) {
			TextureManager textures = mc.getTextureManager();
			// HashSet.add returns false for an id already seen, so the load runs only on the first
			// request for each LUT.
			if (!ImportedTextures.isImported(settings.lut()) && loadedLuts.add(settings.lut())) {
				VanillaCompat.loadTexture(textures, settings.lut());
			}
			AbstractTexture texture = textures.getTexture(settings.lut());
			// If the texture or its view is missing, the LUT binding stays on the capture and
			// hasLut stays false.
			if (texture != null && texture.getTextureView() != null) {
				lut = texture.getTextureView();
				hasLut = true;
			}
		}
		// clear resets the position before refilling, and the trailing flip exposes exactly the 48
		// bytes written to writeToBuffer.
		parameters.clear();
		parameters.putInt(hasLut ? 1 : 0).putFloat(settings.lutSize()).putFloat(settings.lutIntensity())
			.putFloat(settings.exposure()).putFloat(settings.contrast()).putFloat(settings.saturation())
			.putFloat(settings.brightness()).putFloat(settings.temperature()).putFloat(settings.tint())
			.putFloat(settings.gamma()).putLong(0L).flip();
		CommandEncoder encoder = device.createCommandEncoder();
		// The copy happens before the pass, so the shader reads the ungraded image from the
		// capture while it writes into the target's own view.
		encoder.copyTextureToTexture(target.getColorTexture(), capture.color(0), 0, 0, 0, 0, 0, target.width, target.height);
		encoder.writeToBuffer(uniforms.slice(), parameters);
		try (RenderPass pass = encoder.createRenderPass(
			() -> "Amnetic color grade",
			target.getColorTextureView(),
			Optional.empty()
		)) {
			pass.setPipeline(pipeline);
			pass.setUniform("GradeParams", uniforms);
			pass.bindTexture("ColorSampler", capture.colorView(0), sampler);
			pass.bindTexture("LutSampler", lut, sampler);
			pass.draw(3, 1, 0, 0);
		}
		// Submission comes after the try block has closed the pass, so the recorded copy, buffer
		// write and draw are all sent together.
		encoder.submit();
	}

	private void ensure() {
		// Once a pipeline exists, later calls do nothing, which makes the setup run only once per
		// open lifetime.
		if (pipeline != null) {
			return;
		}
		GpuDevice device = RenderSystem.getDevice();
		RenderPipeline definition = RenderPipeline.builder()
			.withLocation(FRAGMENT)
			.withVertexShader(VERTEX)
			.withFragmentShader(FRAGMENT)
			.withBindGroupLayout(BindGroupLayout.builder()
				.withUniform("GradeParams", UniformType.UNIFORM_BUFFER)
				.withSampler("ColorSampler")
				.withSampler("LutSampler")
				.build())
			.withColorTargetState(ColorTargetState.DEFAULT)
			.withDepthStencilState(Optional.empty())
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();
		String fragmentSource = ShaderProgram.readSource(FRAGMENT_SOURCE);
		String vertexSource = ShaderProgram.readSource(VERTEX_SOURCE);
		try (NativeShaderSource262 sources = new NativeShaderSource262() {
            @Override
			public String getShader(Identifier id, ShaderType type) {
				// Hands back the preloaded source for each stage and ignores the id; getInclude
				// returns null for every include.
				return type == ShaderType.FRAGMENT ? fragmentSource : vertexSource;
			}

			@Override
			public CachedIncludeSource getInclude(Identifier id) {
				return null;
			}

			@Override
			public void close() {}
        }) {
			// A failed precompile throws before pipeline is assigned, so the next render tries the
			// whole setup again.
			if (!device.precompilePipeline(definition, sources).isValid()) {
				throw new IllegalStateException("Native shader compilation failed");
			}
			pipeline = definition;
		}
		if (pipeline == null) {
			throw new IllegalStateException("Could not compile native color grade pipeline");
		}
		// If the buffer or sampler cannot be created, close releases whatever was made and nulls
		// the pipeline, so the next call rebuilds it from scratch.
		try {
			uniforms = device.createBuffer(
				() -> "Amnetic grade uniforms",
				136,
				PARAMETER_BYTES
			);
			sampler = device.createSampler(
				AddressMode.CLAMP_TO_EDGE,
				AddressMode.CLAMP_TO_EDGE,
				FilterMode.LINEAR,
				FilterMode.LINEAR,
				1,
				OptionalDouble.empty()
			);
		} catch (RuntimeException failure) {
			close();
			throw failure;
		}
	}

	@Override
	public void close() {
		capture.close();
		if (uniforms != null) {
			uniforms.close();
			uniforms = null;
		}
		if (sampler != null) {
			sampler.close();
			sampler = null;
		}
		if (pipeline != null) {
			pipeline = null;
		}
		// Clearing the set means each LUT is requested from the texture manager again after a
		// close.
		loadedLuts.clear();
	}
}
