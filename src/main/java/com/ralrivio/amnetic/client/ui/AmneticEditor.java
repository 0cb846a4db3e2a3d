package com.ralrivio.amnetic.client.ui;

import com.ralrivio.amnetic.client.model.ModelStats;
import com.ralrivio.amnetic.client.model.internal.DrawCounts;
import com.ralrivio.amnetic.client.render.ProgramLink;

import imgui.ImGui;

import java.util.Arrays;

/** The in-game editor: whether it is on, and what it shows. */
public final class AmneticEditor {
    private static boolean enabled;
    private static boolean initialised;

    private AmneticEditor() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** The first toggle on sets the editor backend up; later ones only open and close it. */
    public static void toggle() {
        enabled = !enabled;
        if (enabled && !initialised) {
            NativeEditorBackend.init(AmneticEditor::draw);
            initialised = true;
        }
        NativeEditorBackend.setOpen(enabled);
    }

    /** Called when the editor screen is removed, however it was closed. */
    static void closed() {
        enabled = false;
    }

    /** The diagnostics the code keeps: the shader programs, and the last frame's model draws. */
    private static void draw() {
        ModelStats stats = DrawCounts.last();
        ImGui.begin("Amnetic");
        ImGui.textWrapped("Shader programs: " + ProgramLink.stats());
        ImGui.text("Model draws: " + stats.draws() + ", shadow draws: " + stats.shadowDraws()
                + ", instances: " + stats.instances() + ", triangles: " + stats.triangles()
                + ", per level: " + Arrays.toString(stats.levels()));
        ImGui.end();
    }
}
