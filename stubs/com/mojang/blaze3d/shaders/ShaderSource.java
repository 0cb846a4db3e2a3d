// Stands in for the host: where Blaze3D asks for a pipeline's shader text.
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}
