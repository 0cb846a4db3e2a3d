/*
 * Manages one OpenGL array buffer whose size is counted in instances of a fixed byte stride,
 * allocated with stream-draw usage when constructed. ensureCapacity grows the storage to at least
 * double its size, while upload replaces the whole store with the given bytes. The constructor,
 * ensureCapacity and upload each bind the buffer, act on it, then rebind 0, so no binding is left
 * behind. close deletes the buffer and zeroes the id.
 */
package com.ralrivio.amnetic.client.instanced.internal;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;

/**
 * A growable GPU buffer holding per-instance attribute data.
 */
final class InstanceBuffer implements AutoCloseable {

    private final int stride;      // bytes per instance
    private int id;
    /**
     * Counted in instances, not bytes; the byte size is stride times this value.
     */
    private int capacityInstances;

    InstanceBuffer(int stride, int initialCapacity) {
        this.stride = stride;
        this.capacityInstances = initialCapacity;
        this.id = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, (long) stride * initialCapacity,
                GL15.GL_STREAM_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    int id() {
        return id;
    }

    /** Reallocate if {@code instances} exceeds current capacity. */
    void ensureCapacity(int instances) {
        if (instances <= capacityInstances) {
            return;
        }
        // Growth is at least doubling, so 100 grows to 200 for a request of 150 but to 500 for a
        // request of 500; reallocating with only a size leaves the old contents unpreserved.
        int newCap = Math.max(instances, capacityInstances * 2);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) stride * newCap, GL15.GL_STREAM_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        capacityInstances = newCap;
    }

    /** Upload {@code instanceCount} instances, replacing the buffer contents. */
    void upload(ByteBuffer data, int instanceCount) {
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        // The store is sized from the remaining bytes of data, not from instanceCount, and
        // capacity is only ever raised here, never lowered.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        if (instanceCount > capacityInstances) {
            capacityInstances = instanceCount;
        }
    }

    @Override
    public void close() {
        // Zeroing the id makes repeated close calls harmless.
        if (id != 0) {
            GlStateManager._glDeleteBuffers(id);
            id = 0;
        }
    }
}
