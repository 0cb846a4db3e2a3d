// Stands in for the host: Blaze3D's blend functions.
package com.mojang.blaze3d.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
