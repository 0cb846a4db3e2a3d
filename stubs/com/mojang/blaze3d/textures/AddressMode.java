// Stands in for the host: Blaze3D's texture addressing modes.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    CLAMP_TO_EDGE
}
