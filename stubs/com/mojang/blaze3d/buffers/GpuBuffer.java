// Stands in for the host: a Blaze3D buffer, backed by a byte array instead of GPU memory.
package com.mojang.blaze3d.buffers;

import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label.get();
        this.data = new byte[Math.toIntExact(size)];
    }

    public long size() {
        return data.length;
    }

    /** The buffer's contents, as the encoders wrote them. */
    public byte[] data() {
        return data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size()) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside " + label);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
