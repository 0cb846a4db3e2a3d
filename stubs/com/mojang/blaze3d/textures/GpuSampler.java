// Stands in for the host: a Blaze3D sampler, which keeps the filtering it was made with.
package com.mojang.blaze3d.textures;

public class GpuSampler implements AutoCloseable {
    private final FilterMode minFilter;
    private boolean closed;

    public GpuSampler(FilterMode minFilter) {
        this.minFilter = minFilter;
    }

    public FilterMode getMinFilter() {
        return minFilter;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
