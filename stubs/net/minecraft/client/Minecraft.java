// Stands in for the host: the game client, made by whoever plays the game, with the window, the
// GUI, the main render target, the keyboard and the resources.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window;
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());

    /** The window may be null where the game runs without one. */
    public Minecraft(Window window, RenderTarget mainRenderTarget) {
        this.window = window;
        this.gameRenderer = new GameRenderer(mainRenderTarget);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
