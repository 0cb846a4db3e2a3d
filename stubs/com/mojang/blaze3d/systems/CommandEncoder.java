// Stands in for the host: a Blaze3D command encoder. Writes copy their bytes when called; render
// passes record what was drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

public class CommandEncoder {
    private final GpuDevice device;
    private final TransientMemory transientMemory = new TransientMemory();

    CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public TransientMemory transientMemory() {
        return transientMemory;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<GpuTextureView> depth) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(label).withColorAttachment(color)
                .withRenderArea(new RenderPass.RenderArea(0, 0, color.getWidth(0), color.getHeight(0)));
        depth.ifPresent(descriptor::withDepthAttachment);
        return createRenderPass(descriptor);
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        RenderPass pass = new RenderPass(descriptor);
        device.passes.add(pass);
        return pass;
    }

    /** Copies the source's remaining bytes to the start of the slice; the source is not moved. */
    public void writeToBuffer(GpuBufferSlice target, ByteBuffer source) {
        if (source.remaining() > target.length()) {
            throw new IllegalArgumentException(source.remaining() + " bytes do not fit a slice of " + target.length());
        }
        source.duplicate().get(target.buffer().data(), Math.toIntExact(target.offset()), source.remaining());
        device.bufferWrites.add(target);
    }

    /** Copies rows of level 0, layer 0: the stand-in keeps no other level. */
    public void writeToTexture(GpuTexture texture, ByteBuffer source, int mipLevel, int depthOrLayer, int x, int y,
            int width, int height) {
        if (mipLevel != 0 || depthOrLayer != 0) {
            throw new IllegalArgumentException("the stand-in keeps level 0 of layer 0 only");
        }
        int pixel = texture.getFormat().bytes();
        ByteBuffer rows = source.duplicate();
        for (int row = 0; row < height; row++) {
            rows.get(texture.data(), ((y + row) * texture.getWidth(0) + x) * pixel, width * pixel);
        }
    }

    public void submit() {
        device.submits++;
    }
}
