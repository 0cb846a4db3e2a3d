/*
 * Rebuilds per-pixel normals from depth. Each render packs the camera's inverse view-projection
 * and depth-range flag into a small uniform block, uploads it, and draws a fullscreen triangle
 * that samples the main depth texture and outputs to three color targets. The pipeline and sampler
 * are built lazily on the first render. Calling close drops both, so the next render builds them
 * again. After the pass is submitted, the gbuffer is marked populated.
 */
package com.ralrivio.amnetic.client.gbuffer.internal;

import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeShaderSource262;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.BufferUtils;

/**
 * Rebuilds normals from the depth buffer with a fullscreen native pass, writing them into the
 * gbuffer's first native color target.
 */
final class NativeNormalFill implements AutoCloseable {
    private static final Identifier PIPELINE =
            Identifier.fromNamespaceAndPath("amnetic", "native/normal_fill");
    private static final Identifier FRAGMENT =
            Identifier.fromNamespaceAndPath("amnetic", "shaders/gbuffer/native/normal_fill.fsh");
    private static final Identifier VERTEX =
            Identifier.fromNamespaceAndPath("amnetic", "shaders/native/screen.vsh");
    /**
     * Block size: a 64-byte mat4, a 4-byte int flag, a 4-byte float and 8 bytes of padding, so 64
     * + 4 + 4 + 8 = 80.
     */
    private static final int PARAMETER_BYTES = 80;
    private static final int MATRIX_BYTES = 64;
    /**
     * Passed to uploadGpu as the alignment for the uploaded slice.
     */
    private static final int UNIFORM_ALIGNMENT = 256;

    private RenderPipeline pipeline;
    private GpuSampler sampler;
    /**
     * Reused on every call rather than reallocated. The clear below resets position and limit
     * before each refill.
     */
    private final ByteBuffer data = BufferUtils.createByteBuffer(PARAMETER_BYTES);

    void render(CameraSnapshot camera) {
        // Returning before ensure means a null camera compiles nothing and leaves the populated
        // flag unchanged.
        if (camera == null) return;
        ensure();
        GBufferTargets gbuffer = GBufferTargets.INSTANCE;
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        data.clear();
        // JOML's indexed get writes at absolute offset 0 and does not advance the position. The
        // explicit position(MATRIX_BYTES) that follows is what places the flag after the matrix.
        camera.invViewProj.get(0, data);
        // The mat4 occupies the first 64 bytes, then the depth-range flag at 64, a float at 68,
        // and 8 bytes of padding up to 80.
        data.position(MATRIX_BYTES)
                .putInt(camera.zeroToOne ? 1 : 0)
                .putFloat(1.0f)
                .putLong(0L)
                .flip();
        // The flip above leaves position 0 and limit 80, so exactly the 80 parameter bytes are
        // uploaded.
        GpuBufferSlice uniforms = encoder.transientMemory().uploadGpu(
                data, UNIFORM_ALIGNMENT, 128);
        // Attachment order must match the pipeline's color target slots: 0 is the main color, 1 is
        // gbuffer view 0 (RGBA16F), 2 is gbuffer view 1.
        RenderPassDescriptor descriptor =
                NativePassDescriptors.builder(() -> "Amnetic normal reconstruction")
                        .withColorAttachment(target.getColorTextureView())
                        .withColorAttachment(gbuffer.nativeColorView(0))
                        .withColorAttachment(gbuffer.nativeColorView(1))
                        .build();
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            pass.setUniform("ReconstructParams", uniforms);
            pass.bindTexture("DepthSampler", target.getDepthTextureView(), sampler);
            // Three vertices and one instance with no vertex buffer; the screen vertex shader
            // produces the covering triangle itself.
            pass.draw(3, 1, 0, 0);
        }
        // The pass is closed by the try block before submit, and the populated flag is set only
        // after submission.
        encoder.submit();
        gbuffer.setPopulated(true);
    }

    private void ensure() {
        if (pipeline != null) return;
        // Both shader stages name the same id here. The source provider below ignores the id and
        // chooses text by stage alone.
        RenderPipeline definition = RenderPipeline.builder()
                .withLocation(PIPELINE)
                .withVertexShader(PIPELINE)
                .withFragmentShader(PIPELINE)
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ReconstructParams", UniformType.UNIFORM_BUFFER)
                        .withSampler("DepthSampler")
                        .build())
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                .withColorTargetState(1, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
                .withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build();
        String fragment = ShaderProgram.readSource(FRAGMENT);
        String vertex = ShaderProgram.readSource(VERTEX);
        try (NativeShaderSource262 sources = new NativeShaderSource262() {
            @Override
            public String getShader(Identifier id, ShaderType type) {
                return type == ShaderType.FRAGMENT ? fragment : vertex;
            }

            @Override
            public CachedIncludeSource getInclude(Identifier id) {
                // Returning null resolves no includes, so neither shader may rely on one.
                return null;
            }

            @Override
            public void close() {}
        }) {
            // If precompilation fails it throws before pipeline is assigned, leaving it null so
            // the next render tries to compile again.
            if (!RenderSystem.getDevice().precompilePipeline(definition, sources).isValid()) {
                throw new IllegalStateException("Native shader compilation failed");
            }
            pipeline = definition;
        }
        if (pipeline == null) {
            throw new IllegalStateException("Could not compile native normal reconstruction");
        }
        try {
            // Nearest filtering with clamped edges makes each fetch return one stored depth value
            // instead of a blend of neighbours.
            sampler = RenderSystem.getDevice().createSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        } catch (RuntimeException failure) {
            // Closing here also clears the pipeline, so a failed sampler makes the next ensure
            // rebuild everything.
            close();
            throw failure;
        }
    }

    @Override
    public void close() {
        if (sampler != null) {
            sampler.close();
            sampler = null;
        }
        if (pipeline != null) {
            // The pipeline is only dereferenced, not closed; a later ensure sees null and compiles
            // it again.
            pipeline = null;
        }
    }

}
