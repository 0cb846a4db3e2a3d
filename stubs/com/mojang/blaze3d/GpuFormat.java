// Stands in for the host: Blaze3D's texel and vertex attribute formats, with their sizes in bytes.
package com.mojang.blaze3d;

public enum GpuFormat {
    RG32_FLOAT(8),
    RGBA8_UNORM(4),
    R32_UINT(4),
    R32_SINT(4),
    RGBA32_FLOAT(16);

    private final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }

    public int bytes() {
        return bytes;
    }
}
