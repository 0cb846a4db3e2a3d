// Stands in for the host: a Blaze3D render pass that draws no pixels. It records each call by
// name, and each draw with its arguments and the state bound at that moment.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    public record RenderArea(int x, int y, int width, int height) {
    }

    public record TextureBinding(GpuTextureView texture, GpuSampler sampler) {
    }

    /** For a draw without indices the index buffer is null and first is the first vertex. */
    public record Draw(RenderPipeline pipeline, Map<String, GpuBufferSlice> uniforms,
            Map<String, TextureBinding> textures, Map<Integer, GpuBufferSlice> vertexBuffers, GpuBuffer indexBuffer,
            IndexType indexType, RenderArea scissor, int count, int instances, int first, int baseVertex,
            int firstInstance) {
    }

    private final RenderPassDescriptor descriptor;
    /** Each call by name, uniforms and textures with the name they were bound under. */
    public final List<String> calls = new ArrayList<>();
    public final List<Draw> draws = new ArrayList<>();
    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
    private final Map<String, TextureBinding> textures = new HashMap<>();
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private RenderArea scissor;
    private boolean closed;

    RenderPass(RenderPassDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public RenderPassDescriptor descriptor() {
        return descriptor;
    }

    public void setPipeline(RenderPipeline renderPipeline) {
        record("setPipeline");
        pipeline = renderPipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        record("setUniform " + name);
        uniforms.put(name, slice);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        record("bindTexture " + name);
        textures.put(name, new TextureBinding(texture, sampler));
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        record("setVertexBuffer " + slot);
        vertexBuffers.put(slot, slice);
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        record("setIndexBuffer");
        indexBuffer = buffer;
        indexType = type;
    }

    public void enableScissor(int x, int y, int width, int height) {
        record("enableScissor");
        scissor = new RenderArea(x, y, width, height);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        record("draw");
        // Where the game's pass hands the draw to the GPU, this one draws nothing and stores
        // copies of the bindings as they stand, so binds made after this call leave the recorded
        // draw unchanged.
        draws.add(new Draw(pipeline, Map.copyOf(uniforms), Map.copyOf(textures), Map.copyOf(vertexBuffers), null,
                null, scissor, vertexCount, instanceCount, firstVertex, 0, firstInstance));
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        record("drawIndexed");
        draws.add(new Draw(pipeline, Map.copyOf(uniforms), Map.copyOf(textures), Map.copyOf(vertexBuffers),
                indexBuffer, indexType, scissor, indexCount, instanceCount, firstIndex, baseVertex, firstInstance));
    }

    private void record(String call) {
        if (closed) {
            throw new IllegalStateException(call + " on a closed render pass");
        }
        calls.add(call);
    }

    @Override
    public void close() {
        closed = true;
    }
}
