// Stands in for the host: a Blaze3D vertex layout, its named attributes in order.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes keep their insertion order, a repeated name replaces its format in place, and
 * stepRate is ignored.
 */
public record VertexFormat(Map<String, GpuFormat> attributes) {
    public static Builder builder(int stepRate) {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, GpuFormat> attributes = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.put(name, format);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(Collections.unmodifiableMap(new LinkedHashMap<>(attributes)));
        }
    }
}
