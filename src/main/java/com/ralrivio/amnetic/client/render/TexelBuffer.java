/*
 * Holds float data in a GPU buffer created through the render device, and skips uploads whose
 * contents equal the previous upload. upload copies the floats into a reusable direct byte buffer,
 * writes them through a command encoder, then keeps a host-side copy for the next comparison.
 * Shaders reach the data through nativeSlice on a render pass, because bind always throws. close
 * releases the GPU buffer.
 */
package com.ralrivio.amnetic.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL31;

public final class TexelBuffer implements AutoCloseable {
    private static final int TEXTURE_BUFFER = GL31.GL_TEXTURE_BUFFER;

    private final int buffer;
    private final int texture;
    /**
     * Sized to sizeBytes / 4 floats; for example, 4096 bytes gives room for 1024 floats.
     */
    private final FloatBuffer lastUpload;
    private boolean uploaded;
    private final GpuBuffer nativeBuffer;
    private ByteBuffer uploadBytes;

    public GpuBufferSlice nativeSlice() {
        return nativeBuffer.slice();
    }

    public TexelBuffer(long sizeBytes) {
        this.lastUpload = BufferUtils.createFloatBuffer(Math.toIntExact(sizeBytes / Float.BYTES));
        this.texture = 0;
        this.buffer = 0;
        this.nativeBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Amnetic texel buffer",
                264,
                sizeBytes);
    }

    public void upload(FloatBuffer data) {
        // FloatBuffer.equals compares only the remaining elements, so the position and limit of
        // data matter.
        if (uploaded && lastUpload.equals(data)) {
            return;
        }
        // For example, 256 remaining floats give 1024 bytes.
        int length = data.remaining() * Float.BYTES;
        // The staging buffer only grows and is reused by later, smaller uploads.
        if (uploadBytes == null || uploadBytes.capacity() < length) {
            uploadBytes = BufferUtils.createByteBuffer(length);
        }
        ByteBuffer bytes = uploadBytes.clear().limit(length);
        // duplicate leaves the caller's buffer position unchanged.
        bytes.asFloatBuffer().put(data.duplicate());
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToBuffer(nativeBuffer.slice(0L, bytes.remaining()), bytes);
        encoder.submit();
        lastUpload.clear();
        // flip limits lastUpload to exactly the uploaded floats, so the equals check compares the
        // same range.
        lastUpload.put(data.duplicate()).flip();
        uploaded = true;
    }

    public void bind(int unit) {
        throw new IllegalStateException("texel buffers bind by name on a render pass");
    }

    /**
     * Clears the texture-buffer binding on a unit, then restores unit 0 as the active unit.
     */
    public static void unbind(int unit) {
        select(unit);
        GL11.glBindTexture(TEXTURE_BUFFER, 0);
        select(0);
    }

    private static void select(int unit) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        // The raw GL call and the GlStateManager call are both made, so the tracked active unit
        // matches the real GL state.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
    }

    @Override
    public void close() {
        nativeBuffer.close();
    }
}
