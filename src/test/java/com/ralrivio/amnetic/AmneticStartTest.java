/*
 * Starts a hosted game window and then the mod as NeoForge would, and runs four ordered tests that
 * post game events on NeoForge's bus and inspect what the render device recorded: compiled
 * pipelines and render passes. The tests share static state (the game, the device, the
 * reload-listener event and the editor's enabled flag), so each depends on the order: test 3 finds
 * the editor closed by test 2, and shutdown releases the editor for good, so it runs last.
 * toggleEditor clicks F10 and posts a client tick. frame posts a render-frame event and returns
 * only the passes opened during it.
 */
package com.ralrivio.amnetic;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.ralrivio.amnetic.client.ui.AmneticEditor;

import imgui.ImDrawData;
import imgui.ImGui;
import imgui.flag.ImGuiKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.DisabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import host.HostRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod started as NeoForge starts it, driven by the events the game posts. */
@DisabledIfSystemProperty(named = "os.arch", matches = "aarch64", disabledReason = "ImGui has no Arm native")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AmneticStartTest {
    @TempDir
    static Path gameDirectory;
    private static Minecraft minecraft;
    private static GpuDevice device;
    private static AddClientReloadListenersEvent listeners;
    /**
     * Not final: test 1 rewrites it, and the virtual source's lambda reads the field again at each
     * call.
     */
    private static String shader = "#version 330\nin vec2 vUV;\nout vec4 FragColor;\nvoid main() { FragColor = vec4(1.0); }\n";

    @BeforeAll
    static void start() {
        // Points the loader's paths at the temporary directory before the game and the mod start,
        // so anything resolved through them lands there.
        FMLPaths.loadAbsolutePaths(gameDirectory);
        minecraft = HostRun.startGame(HostRun.openWindow());
        device = RenderSystem.getDevice();
        // Kept so test 1 can check the listeners the mod registered and then run them.
        listeners = HostRun.loadMod();
    }

    @Test
    @Order(1)
    void aReloadRebuildsProgramsAtTheirNextDraw() {
        Identifier id = Identifier.fromNamespaceAndPath("amnetic", "shaders/test/start.fsh");
        // With a virtual source registered under this id, readSource returns the supplier's text
        // and never opens a resource.
        ShaderProgram.registerVirtualSource(id, () -> shader);
        NativeScreenProgram program = new NativeScreenProgram(id, new ColorTargetState(BlendFunction.TRANSLUCENT));
        // The first draw builds the program from the initial text.
        program.draw(NativePassDescriptors.builder(() -> "before")
                .withColorAttachment(minecraft.gameRenderer.mainRenderTarget().getColorTextureView()).build());

        // Changing the text alone does not rebuild anything; the program only notices once the
        // revision moves.
        shader = shader.replace("vec4(1.0)", "vec4(0.5)");
        long revision = ShaderProgram.revision();
        // The mod registers exactly one reload listener, under this id.
        assertEquals(Set.of(Identifier.fromNamespaceAndPath("amnetic", "native_shaders")), listeners.listeners().keySet());
        HostRun.reload(listeners);
        // One reload moves the revision by exactly one.
        assertEquals(revision + 1, ShaderProgram.revision());
        program.draw(NativePassDescriptors.builder(() -> "after")
                .withColorAttachment(minecraft.gameRenderer.mainRenderTarget().getColorTextureView()).build());
        // The newest compiled pipeline must hold the new text, and the newest pass's first draw
        // must use that pipeline.
        CompiledRenderPipeline rebuilt = device.compiled.get(device.compiled.size() - 1);
        assertTrue(rebuilt.fragmentSource().contains("vec4(0.5)"), rebuilt.fragmentSource());
        assertSame(rebuilt.pipeline(), device.passes.get(device.passes.size() - 1).draws.get(0).pipeline());
    }

    @Test
    @Order(2)
    void theEditorKeyOpensAnEditorThatDrawsThroughTheRenderer() {
        // Finds the mapping among all registered ones by its translation key.
        KeyMapping key = KeyMapping.ALL.stream().filter(mapping -> mapping.getName().equals("key.amnetic.editor"))
                .findFirst().orElseThrow();
        assertEquals(GLFW.GLFW_KEY_F10, key.getKey());
        assertEquals(Identifier.fromNamespaceAndPath("amnetic", "amnetic"), key.getCategory().id());
        // Kept so the test can check that closing the editor brings this same screen back.
        Screen paused = new Screen(Component.literal("Paused")) {
        };
        minecraft.gui.setScreen(paused);
        // Toggling while a screen is open puts the editor screen in its place.
        Screen editor = toggleEditor();
        assertEquals("EditorScreen", editor.getClass().getSimpleName());
        assertTrue(AmneticEditor.isEnabled());

        assertEquals(List.of(), frame(), "a new ImGui window is hidden on its first frame");
        // The second frame has exactly one pass, holding all of the editor's draws.
        List<RenderPass> passes = frame();
        assertEquals(1, passes.size());
        RenderPass pass = passes.get(0);
        assertFalse(pass.draws.isEmpty());
        for (RenderPass.Draw draw : pass.draws) {
            assertEquals(IndexType.SHORT, draw.indexType());
            // Indices come in triangles, so each count is a positive multiple of three.
            assertTrue(draw.count() > 0 && draw.count() % 3 == 0);
            RenderPass.RenderArea scissor = draw.scissor();
            // Every scissor rectangle must be non-empty and lie inside the window.
            assertTrue(scissor.x() >= 0 && scissor.y() >= 0 && scissor.width() > 0 && scissor.height() > 0
                    && scissor.x() + scissor.width() <= HostRun.WIDTH && scissor.y() + scissor.height() <= HostRun.HEIGHT,
                    scissor.toString());
            assertFalse(draw.textures().get("EditorTexture").texture().isClosed());
            // Each index, from the base vertex, names a vertex of the uploaded list.
            GpuBufferSlice vertices = draw.vertexBuffers().get(0);
            // The index buffer holds 16-bit indices in native order; index i sits at byte i * 2
            // and is masked to be read unsigned.
            ByteBuffer indices = ByteBuffer.wrap(draw.indexBuffer().data()).order(ByteOrder.nativeOrder());
            for (int index = draw.first(); index < draw.first() + draw.count(); index++) {
                // Vertex count is the slice's byte length divided by the size of one ImDrawVert;
                // each index plus the base vertex must stay below it.
                assertTrue((indices.getShort(index * 2) & 0xFFFF) + draw.baseVertex()
                        < vertices.length() / ImDrawData.sizeOfImDrawVert());
            }
            GpuBufferSlice parameters = draw.uniforms().get("EditorParams");
            // The first 16 bytes of the parameter block are four floats: the display's position,
            // then its size.
            ByteBuffer display = ByteBuffer.wrap(parameters.buffer().data(), (int) parameters.offset(), 16)
                    .order(ByteOrder.nativeOrder());
            assertEquals(List.of(0f, 0f, (float) HostRun.WIDTH, (float) HostRun.HEIGHT),
                    List.of(display.getFloat(), display.getFloat(), display.getFloat(), display.getFloat()));
        }

        // A key press on the screen reaches ImGui only by the next frame.
        editor.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0));
        frame();
        assertTrue(ImGui.isKeyDown(ImGuiKey.A), "the key pressed on the screen reached ImGui");
        // Released so that A is not still held in later frames.
        editor.keyReleased(new KeyEvent(GLFW.GLFW_KEY_A, 0));

        // Escape restores the paused screen and clears the enabled flag through the screen-removal
        // path.
        editor.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0));
        assertSame(paused, minecraft.gui.screen());
        assertFalse(AmneticEditor.isEnabled());
        assertEquals(List.of(), frame(), "a closed editor draws nothing");
    }

    @Test
    @Order(3)
    void loggingOutClosesTheEditor() {
        // With no screen underneath, closing the editor must leave none.
        minecraft.gui.setScreen(null);
        toggleEditor();
        assertTrue(AmneticEditor.isEnabled());
        // Logging out must turn the editor off without reopening any screen.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(AmneticEditor.isEnabled());
        assertEquals(null, minecraft.gui.screen());
    }

    @Test
    @Order(4)
    void shutdownReleasesTheEditor() {
        // Reopens the editor; a frame is spent because a new window is hidden on its first frame.
        toggleEditor();
        frame();
        // Kept past shutdown so the texture and sampler can be checked for closure.
        RenderPass.TextureBinding font = frame().get(0).draws.get(0).textures().get("EditorTexture");
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        // A pointer of 0 means the ImGui context has been destroyed.
        assertEquals(0L, ImGui.getCurrentContext().ptr, "ImGui's context is gone");
        assertTrue(font.texture().isClosed());
        assertTrue(font.sampler().isClosed());
        assertEquals(List.of(), frame(), "a frame after shutdown draws nothing");
    }

    /** A click of the editor key, read at the end of the next client tick. */
    private static Screen toggleEditor() {
        // The click is only queued; the tick event that follows consumes it and toggles once.
        KeyMapping.click(GLFW.GLFW_KEY_F10);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        return minecraft.gui.screen();
    }

    /** The game renders a frame; these are the passes the mod opened in it. */
    private static List<RenderPass> frame() {
        // The device's pass list grows across the whole run, so only the entries added during this
        // frame are returned, copied because subList is a view.
        int before = device.passes.size();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        return List.copyOf(device.passes.subList(before, device.passes.size()));
    }
}
