// Stands in for the host: NeoForge's validation layer wraps each Blaze3D texture in one of these.
package net.neoforged.neoforge.client.blaze3d.validation;

import com.mojang.blaze3d.textures.GpuTexture;

public class ValidationGpuTexture extends GpuTexture {
    private final GpuTexture realTexture;

    public ValidationGpuTexture(GpuTexture realTexture) {
        super(realTexture.getLabel(), 0, realTexture.getFormat(), realTexture.getWidth(0), realTexture.getHeight(0),
                1, 1);
        this.realTexture = realTexture;
    }

    public GpuTexture getRealTexture() {
        return realTexture;
    }
}
