// Stands in for the host: Blaze3D's per-frame upload memory. Uploads are copied into a shared
// buffer per usage at the asked alignment, and a new buffer starts when one is full.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class TransientMemory {
    private static final int CHUNK = 1 << 20;

    private final Map<Integer, GpuBuffer> buffers = new HashMap<>();
    private final Map<Integer, Long> used = new HashMap<>();

    TransientMemory() {
    }

    /** Copies the data's remaining bytes; the data's position is not moved. */
    public GpuBufferSlice uploadGpu(ByteBuffer data, int alignment, int usage) {
        int length = data.remaining();
        GpuBuffer buffer = buffers.get(usage);
        long offset = buffer == null ? 0L : (used.get(usage) + alignment - 1) / alignment * alignment;
        if (buffer == null || offset + length > buffer.size()) {
            buffer = new GpuBuffer(() -> "Transient memory", usage, Math.max(CHUNK, length));
            buffers.put(usage, buffer);
            offset = 0L;
        }
        data.duplicate().get(buffer.data(), (int) offset, length);
        used.put(usage, offset + length);
        return buffer.slice(offset, length);
    }
}
