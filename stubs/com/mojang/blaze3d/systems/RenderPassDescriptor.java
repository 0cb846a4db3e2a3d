// Stands in for the host: what a Blaze3D render pass draws into.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/**
 * Each with-call overwrites one field and returns this same instance; label() calls its supplier
 * again on every read.
 */
public class RenderPassDescriptor {
    private final Supplier<String> label;
    private GpuTextureView colorAttachment;
    private GpuTextureView depthAttachment;
    private RenderPass.RenderArea renderArea;

    private RenderPassDescriptor(Supplier<String> label) {
        this.label = label;
    }

    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor(label);
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view) {
        this.colorAttachment = view;
        return this;
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view) {
        this.depthAttachment = view;
        return this;
    }

    public RenderPassDescriptor withRenderArea(RenderPass.RenderArea area) {
        this.renderArea = area;
        return this;
    }

    public String label() {
        return label.get();
    }

    public GpuTextureView colorAttachment() {
        return colorAttachment;
    }

    public GpuTextureView depthAttachment() {
        return depthAttachment;
    }

    public RenderPass.RenderArea renderArea() {
        return renderArea;
    }
}
