// Stands in for the host: a Blaze3D render pipeline description. It keeps what the stand-in device
// reads (the shaders and the bindings); the rest of the fixed-function state it draws nothing with.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final BindGroupLayout bindGroupLayout;

    private RenderPipeline(Builder builder) {
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.bindGroupLayout = builder.bindGroupLayout;
    }

    /** A snippet carries settings shared by several pipelines; the stand-in has none to share. */
    public static final class Snippet {
    }

    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public BindGroupLayout getBindGroupLayout() {
        return bindGroupLayout;
    }

    public static final class Builder {
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout bindGroupLayout = BindGroupLayout.builder().build();

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayout = layout;
            return this;
        }

        /** The stand-in reads no vertices, so the binding is accepted and not kept. */
        public Builder withVertexBinding(int binding, VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        /** The stand-in writes no pixels, so target states are accepted and not kept. */
        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withColorTargetState(int target, ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
