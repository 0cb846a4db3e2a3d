// Stands in for the host: Blaze3D's primitive topologies.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES
}
