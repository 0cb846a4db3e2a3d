// Stands in for the host: a Blaze3D device that draws no pixels. It makes buffers and textures
// backed by byte arrays, and records what it was asked for (pipelines, render passes, buffer
// writes, submits) so that a run or a test can read what the mod did.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info;
    /** Every pipeline precompiled, with the text its shader source gave. */
    public final List<CompiledRenderPipeline> compiled = new ArrayList<>();
    /** Every render pass opened, in order. */
    public final List<RenderPass> passes = new ArrayList<>();
    /** The target slice of every writeToBuffer, in order. */
    public final List<GpuBufferSlice> bufferWrites = new ArrayList<>();
    public final List<GpuTexture> textures = new ArrayList<>();
    public final List<GpuSampler> samplers = new ArrayList<>();
    public int submits;

    public record DeviceInfo(String backendName) {
    }

    public GpuDevice() {
        this("OpenGL");
    }

    public GpuDevice(String backendName) {
        this.info = new DeviceInfo(backendName);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        GpuTexture texture = new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
        textures.add(texture);
        return texture;
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuSampler createSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter,
            FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        GpuSampler sampler = new GpuSampler(minFilter);
        samplers.add(sampler);
        return sampler;
    }

    /** Asks the source for both stages' text; no shader is compiled. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
        CompiledRenderPipeline result = new CompiledRenderPipeline(pipeline,
                source.get(pipeline.getVertexShader(), ShaderType.VERTEX),
                source.get(pipeline.getFragmentShader(), ShaderType.FRAGMENT));
        compiled.add(result);
        return result;
    }
}
