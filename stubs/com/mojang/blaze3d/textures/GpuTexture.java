// Stands in for the host: a Blaze3D texture, backed by a byte array of its level 0 instead of GPU
// memory.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final byte[] data;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * format.bytes()];
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    /** Level 0 of layer 0, row by row, as the encoders wrote it. */
    public byte[] data() {
        return data;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
