// Stands in for the host: the game's main render target, a colour texture of the window's size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTextureView colorView;

    public RenderTarget(GpuDevice device, int width, int height) {
        this.width = width;
        this.height = height;
        GpuTexture color = device.createTexture("Main / Color",
                GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING,
                GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        this.colorView = device.createTextureView(color);
    }

    public GpuTextureView getColorTextureView() {
        return colorView;
    }
}
