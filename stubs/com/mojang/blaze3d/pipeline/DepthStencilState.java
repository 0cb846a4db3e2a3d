// Stands in for the host: how a Blaze3D pipeline tests and writes depth.
package com.mojang.blaze3d.pipeline;

public final class DepthStencilState {
}
