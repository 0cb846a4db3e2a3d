// Stands in for the host: a precompiled Blaze3D pipeline with the shader text it was given. No
// shader is compiled; a pipeline is valid when both stages have text.
package com.mojang.blaze3d.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline, String vertexSource, String fragmentSource) {
    public boolean isValid() {
        return vertexSource != null && !vertexSource.isBlank()
                && fragmentSource != null && !fragmentSource.isBlank();
    }
}
