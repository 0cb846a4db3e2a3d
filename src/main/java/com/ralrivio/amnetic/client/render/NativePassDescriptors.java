/*
 * Wraps RenderPassDescriptor creation in a fluent builder whose calls mutate and return one
 * descriptor, which build hands out as is. Setting the color attachment also sets the render area
 * to that view's full mip-0 size, so a 1920x1080 view gets the area (0, 0, 1920, 1080).
 */
package com.ralrivio.amnetic.client.render;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/** Builds render-pass descriptors with explicit attachment bindings and areas. */
public final class NativePassDescriptors {
    public static Builder builder(Supplier<String> label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final RenderPassDescriptor descriptor;

        private Builder(Supplier<String> label) {
            this.descriptor = RenderPassDescriptor.create(label);
        }

        public Builder withColorAttachment(GpuTextureView view) {
            descriptor.withColorAttachment(view);
            descriptor.withRenderArea(new RenderPass.RenderArea(0, 0, view.getWidth(0), view.getHeight(0)));
            return this;
        }

        /**
         * The render area comes only from the color view; adding depth leaves it unchanged.
         */
        public Builder withDepthAttachment(GpuTextureView view) {
            descriptor.withDepthAttachment(view);
            return this;
        }

        public RenderPassDescriptor build() {
            return descriptor;
        }
    }
}
