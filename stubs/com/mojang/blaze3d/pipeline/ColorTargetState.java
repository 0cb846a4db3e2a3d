// Stands in for the host: how a Blaze3D pipeline writes one colour target.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
