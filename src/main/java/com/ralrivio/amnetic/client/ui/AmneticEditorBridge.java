package com.ralrivio.amnetic.client.ui;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** The editor key: F10 toggles the editor, once per click. */
public final class AmneticEditorBridge {
    private static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("amnetic", "amnetic"));
    private static final KeyMapping EDITOR_KEY = new KeyMapping("key.amnetic.editor", GLFW.GLFW_KEY_F10, CATEGORY);

    private AmneticEditorBridge() {
    }

    public static void registerKeyMapping(RegisterKeyMappingsEvent event) {
        event.register(EDITOR_KEY);
    }

    /** Called after each client tick; every click since the last tick toggles once. */
    public static void tick() {
        while (EDITOR_KEY.consumeClick()) {
            AmneticEditor.toggle();
        }
    }
}
