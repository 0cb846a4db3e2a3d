// Stands in for the host: Blaze3D's kinds of buffer binding.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
