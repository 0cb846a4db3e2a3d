// Stands in for the host: Blaze3D's entry to the device, which whoever plays the host sets.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static GpuDevice device;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        if (device == null) {
            throw new IllegalStateException("no GPU device: the host has not set one");
        }
        return device;
    }

    public static void setDevice(GpuDevice gpuDevice) {
        device = gpuDevice;
    }
}
