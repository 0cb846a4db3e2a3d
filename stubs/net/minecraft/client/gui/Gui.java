// Stands in for the host: the game's GUI, which holds the screen shown.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** The old screen is told it was removed, then the new one is sized (GUI scale 1) and added. */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            next.width = target.width;
            next.height = target.height;
            next.added();
        }
    }
}
