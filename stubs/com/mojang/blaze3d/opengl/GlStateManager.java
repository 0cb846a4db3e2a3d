// Stands in for the host: Blaze3D's OpenGL state manager, handing each call to the matching GL call
// and keeping the active texture unit as the game does.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

public final class GlStateManager {
    private static int activeTexture = GL13.GL_TEXTURE0;

    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
        GL13.glActiveTexture(texture);
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static int _glGenBuffers() {
        return GL15.glGenBuffers();
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glBufferData(int target, long size, int usage) {
        GL15.glBufferData(target, size, usage);
    }

    public static void _glDeleteBuffers(int buffer) {
        GL15.glDeleteBuffers(buffer);
    }
}
