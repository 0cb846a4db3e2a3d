// Stands in for the host: Blaze3D's index sizes.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT,
    INT
}
