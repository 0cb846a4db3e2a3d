// Stands in for the host: a Blaze3D texture of the OpenGL backend, which carries its GL name.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(String label, int usage, GpuFormat format, int width, int height, int id) {
        super(label, usage, format, width, height, 1, 1);
        this.id = id;
    }

    public int glId() {
        return id;
    }
}
