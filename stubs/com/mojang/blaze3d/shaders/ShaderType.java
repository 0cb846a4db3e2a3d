// Stands in for the host: Blaze3D's shader stages.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
