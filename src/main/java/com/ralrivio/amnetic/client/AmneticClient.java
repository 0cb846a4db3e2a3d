package com.ralrivio.amnetic.client;

import com.ralrivio.amnetic.client.render.AmneticResources;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.ralrivio.amnetic.client.ui.AmneticEditor;
import com.ralrivio.amnetic.client.ui.AmneticEditorBridge;

import net.minecraft.client.Minecraft;

/** What the client does on the game events NeoForgeClientEvents hears. */
public final class AmneticClient {
    private AmneticClient() {
    }

    /** Every program rebuilds from the reloaded files at its next prepare(). */
    public static void reloadResources() {
        ShaderProgram.invalidateAll();
    }

    public static void endClientTick(Minecraft minecraft) {
        AmneticEditorBridge.tick();
    }

    /** Leaving a world closes the editor. */
    public static void disconnect() {
        if (AmneticEditor.isEnabled()) {
            AmneticEditor.toggle();
        }
    }

    public static void stopping() {
        AmneticResources.releaseAll();
    }
}
