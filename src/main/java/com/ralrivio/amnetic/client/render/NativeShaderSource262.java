/*
 * Serves shader text to the device, turning the Vulkan-style vertex and instance index names back
 * into the GLSL built-ins when the backend is OpenGL.
 */
package com.ralrivio.amnetic.client.render;

import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.Identifier;

public interface NativeShaderSource262 extends ShaderSource, AutoCloseable {
    final class CachedIncludeSource {}
    String getShader(Identifier id, ShaderType type);
    /**
     * Undoes the gl_VertexID rewrite of NativeScreenProgram; on any other backend the text passes
     * through unchanged.
     */
    static String adapt(String source) {
        if (RenderSystem.getDevice().getDeviceInfo().backendName().equalsIgnoreCase("OpenGL"))
            return source.replace("gl_VertexIndex", "gl_VertexID")
                    .replace("gl_InstanceIndex", "gl_InstanceID");
        return source;
    }
    @Override
    default String get(Identifier id, ShaderType type) {
        return adapt(getShader(id, type));
    }
    CachedIncludeSource getInclude(Identifier id);
    @Override
    void close();
}
