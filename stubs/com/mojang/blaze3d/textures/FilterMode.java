// Stands in for the host: Blaze3D's texture filters.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
