// Stands in for the host: the named uniforms and samplers a Blaze3D pipeline binds, in order.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Uniform> uniforms, List<String> samplers) {
    /** The texel format is set for texel buffers only. */
    public record Uniform(String name, UniformType type, GpuFormat texelFormat) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Uniform> uniforms = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();

        private Builder() {
        }

        public Builder withUniform(String name, UniformType type) {
            return withUniform(name, type, null);
        }

        public Builder withUniform(String name, UniformType type, GpuFormat texelFormat) {
            uniforms.add(new Uniform(name, type, texelFormat));
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(uniforms), List.copyOf(samplers));
        }
    }
}
