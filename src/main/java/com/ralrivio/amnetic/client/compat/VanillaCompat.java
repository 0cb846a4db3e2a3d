package com.ralrivio.amnetic.client.compat;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.client.Minecraft;

/** The few game internals the mod reads directly. */
public final class VanillaCompat {
    private VanillaCompat() {
    }

    /**
     * The GL name of an OpenGL texture, 0 for any other. NeoForgeTextureMixin unwraps NeoForge's
     * validation wrappers before this body runs.
     */
    public static int glId(GpuTexture texture) {
        return texture instanceof GlTexture gl ? gl.glId() : 0;
    }

    /** The game window's GLFW handle, 0 while there is no game or no window. */
    public static long windowHandle() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        return window == null ? 0L : window.handle();
    }
}
