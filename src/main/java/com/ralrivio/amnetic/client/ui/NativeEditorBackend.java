/*
 * Draws a Dear ImGui editor on top of the game's main render target and feeds it input through a
 * dedicated game screen. init creates the ImGui context, and setOpen swaps EditorScreen in or out,
 * saving the screen it replaced. Each call to render builds one ImGui frame. On first use it also
 * builds the GPU pipeline and font texture. It then uploads the frame's vertex, index and
 * parameter data and replays every draw command in a single render pass. Texture ids in draw
 * commands resolve through a shared static map, and disposeGpu and dispose tear the GPU objects
 * and context down.
 */
package com.ralrivio.amnetic.client.ui;

import com.ralrivio.amnetic.client.render.AmneticResources;
import com.ralrivio.amnetic.client.render.NativeShaderSource262;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.TransientMemory;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import imgui.ImDrawData;
import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.ImVec4;
import imgui.callback.ImStrConsumer;
import imgui.callback.ImStrSupplier;
import imgui.flag.ImGuiBackendFlags;
import imgui.flag.ImGuiKey;
import imgui.type.ImInt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;

public final class NativeEditorBackend {
    private static final Identifier VERTEX = Identifier.fromNamespaceAndPath("amnetic", "shaders/ui/editor.vsh");
    private static final Identifier FRAGMENT = Identifier.fromNamespaceAndPath("amnetic", "shaders/ui/editor.fsh");
    /**
     * Reserved id for the font atlas; registerTexture hands out ids from 2 upward, so other
     * textures never overwrite this entry.
     */
    private static final long FONT_TEXTURE = 1L;
    private static final int FONT_SIZE = 16;
    /**
     * Four floats of four bytes each: display position x and y, then display size x and y, written
     * by render.
     */
    private static final int PARAMETER_BYTES = 16;
    private static final int BUFFER_ALIGNMENT = 4;
    /**
     * Alignment used for the EditorParams upload in render.
     */
    private static final int UNIFORM_ALIGNMENT = 256;
    /**
     * Maps the ImGui texture ids found in draw commands to GPU views; drawCommand skips any
     * command whose id is missing here.
     */
    private static final Map<Long, GpuTextureView> textures = new HashMap<>();
    /**
     * Reused for every frame's parameter upload and rewound with clear and flip each time.
     */
    private static final ByteBuffer editorParams = BufferUtils.createByteBuffer(PARAMETER_BYTES);

    private static Runnable drawEditor;
    private static RenderPipeline pipeline;
    private static GpuTexture fontTexture;
    private static GpuTextureView fontView;
    private static GpuSampler sampler;
    private static Screen previousScreen;
    private static long lastFrame;
    private static long nextTexture = 2L;

    private NativeEditorBackend() {
    }

    /**
     * Must run before render or EditorScreen's input methods, since those call ImGui.getIO on the
     * context created here.
     */
    public static void init(Runnable draw) {
        ImGui.createContext();
        drawEditor = draw;

        ImGuiIO io = ImGui.getIO();
        io.setBackendPlatformName("Amnetic SDL Screen");
        io.setBackendRendererName("Amnetic RenderPearl");
        io.addBackendFlags(ImGuiBackendFlags.RendererHasVtxOffset);
        io.setIniFilename("amnetic-editor.ini");
        // Clipboard reads and writes from ImGui go through the game's keyboard handler, so copy
        // and paste work across the editor and the game.
        io.setGetClipboardTextFn(new ImStrSupplier() {
            @Override
            public String get() {
                return Minecraft.getInstance().keyboardHandler.getClipboard();
            }
        });
        io.setSetClipboardTextFn(new ImStrConsumer() {
            @Override
            public void accept(String value) {
                Minecraft.getInstance().keyboardHandler.setClipboard(value);
            }
        });
        ImFontConfig config = new ImFontConfig();
        config.setSizePixels(FONT_SIZE);
        // The config is only needed while the font is added, so its native memory is released
        // right afterwards.
        io.setFontDefault(io.getFonts().addFontDefault(config));
        config.destroy();

        AmneticResources.register(NativeEditorBackend::dispose);
    }

    /**
     * Opening resets lastFrame so the first frame gets the fixed 1/60 s step rather than the gap
     * since the editor was last shown. The current screen is saved only when it is not already an
     * editor, so reopening never records the editor as its own predecessor.
     */
    public static void setOpen(boolean open) {
        Minecraft minecraft = Minecraft.getInstance();
        if (open) {
            lastFrame = 0L;
            if (!(minecraft.gui.screen() instanceof EditorScreen)) {
                previousScreen = minecraft.gui.screen();
                minecraft.gui.setScreen(new EditorScreen());
            }
            return;
        }

        if (minecraft.gui.screen() instanceof EditorScreen) {
            minecraft.gui.setScreen(previousScreen);
        }
    }

    /**
     * Ids increase for each call and are not reused after unregisterTexture; the returned id is
     * what ImGui draw calls must carry to be drawn with this view.
     */
    static long registerTexture(GpuTextureView texture) {
        long id = nextTexture++;
        textures.put(id, texture);
        return id;
    }

    static void unregisterTexture(long id) {
        textures.remove(id);
    }

    /**
     * Runs only while EditorScreen is the current screen and the editor is enabled. The order
     * newFrame, drawEditor, render, then the GPU upload is required, because the draw data read
     * below only exists after ImGui.render.
     */
    public static void render() {
        if (drawEditor == null
                || !AmneticEditor.isEnabled()
                || !(Minecraft.getInstance().gui.screen() instanceof EditorScreen)) {
            return;
        }

        ensureGpu();

        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        ImGuiIO io = ImGui.getIO();
        // The display is sized in framebuffer pixels with a scale of 1, matching the pixel
        // coordinates that mouseMoved sends.
        io.setDisplaySize(target.width, target.height);
        io.setDisplayFramebufferScale(1.0F, 1.0F);

        long now = System.nanoTime();
        // Delta time in seconds: a gap of 16,666,667 ns gives about 0.0167. The 0.0001 floor keeps
        // two frames with the same timestamp from giving ImGui a zero step.
        io.setDeltaTime(lastFrame == 0L ? 1.0F / 60.0F : Math.max(0.0001F, (now - lastFrame) / 1_000_000_000.0F));
        lastFrame = now;

        ImGui.newFrame();
        drawEditor.run();
        ImGui.render();

        ImDrawData drawData = ImGui.getDrawData();
        // A frame with no vertices returns before any command encoder is created, so nothing is
        // submitted.
        if (drawData.getTotalVtxCount() == 0) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        TransientMemory transientMemory = encoder.transientMemory();
        List<GpuBufferSlice> vertices = new ArrayList<>();
        List<GpuBufferSlice> indices = new ArrayList<>();
        // All lists are uploaded before the pass opens, so slot i of vertices and indices belongs
        // to command list i in the drawing loop.
        for (int list = 0; list < drawData.getCmdListsCount(); list++) {
            vertices.add(transientMemory.uploadGpu(drawData.getCmdListVtxBufferData(list), BUFFER_ALIGNMENT, 32));
            indices.add(transientMemory.uploadGpu(drawData.getCmdListIdxBufferData(list), BUFFER_ALIGNMENT, 64));
        }

        // clear rewinds the shared buffer, and flip sets its limit to the 16 bytes just written,
        // so the upload copies exactly the four floats.
        ByteBuffer params = editorParams.clear();
        params.putFloat(drawData.getDisplayPosX())
                .putFloat(drawData.getDisplayPosY())
                .putFloat(drawData.getDisplaySizeX())
                .putFloat(drawData.getDisplaySizeY())
                .flip();
        GpuBufferSlice parameters = transientMemory.uploadGpu(params, UNIFORM_ALIGNMENT, 128);
        int indexSize = ImDrawData.sizeOfImDrawIdx();

        try (RenderPass pass = encoder.createRenderPass(() -> "Amnetic editor", target.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("EditorParams", parameters);
            for (int list = 0; list < drawData.getCmdListsCount(); list++) {
                pass.setVertexBuffer(0, vertices.get(list));
                GpuBufferSlice index = indices.get(list);
                // The index type follows the index width ImGui was built with: 2 bytes selects
                // SHORT, and any other size selects INT.
                pass.setIndexBuffer(index.buffer(), indexSize == 2 ? IndexType.SHORT : IndexType.INT);

                for (int command = 0; command < drawData.getCmdListCmdBufferSize(list); command++) {
                    drawCommand(pass, drawData, target, list, command, index, indexSize);
                }
            }
        }

        encoder.submit();
    }

    /**
     * Converts one command's clip rectangle into a scissor box and issues its indexed draw.
     * Commands whose box is empty after clamping to the target, or whose texture id is unknown or
     * closed, are skipped without drawing.
     */
    private static void drawCommand(RenderPass pass, ImDrawData drawData, RenderTarget target, int list, int command,
            GpuBufferSlice index, int indexSize) {
        ImVec4 clip = drawData.getCmdListCmdBufferClipRect(list, command);
        // The clip rectangle is made relative to the display origin and grown outward to whole
        // pixels. With display origin 0 and clip (10.2, 20.7, 110.5, 60.0), this gives x 10, y 20,
        // right 111, bottom 60.
        int x = Math.max(0, (int) Math.floor(clip.x - drawData.getDisplayPosX()));
        int y = Math.max(0, (int) Math.floor(clip.y - drawData.getDisplayPosY()));
        int right = Math.min(target.width, (int) Math.ceil(clip.z - drawData.getDisplayPosX()));
        int bottom = Math.min(target.height, (int) Math.ceil(clip.w - drawData.getDisplayPosY()));
        if (right <= x || bottom <= y) {
            return;
        }

        GpuTextureView texture = textures.get(drawData.getCmdListCmdBufferTextureId(list, command));
        if (texture == null || texture.isClosed()) {
            return;
        }

        // The scissor's y is measured from the bottom edge of the target. For a target 1080 high,
        // the example box becomes y 1020, width 101 and height 40.
        pass.enableScissor(x, target.height - bottom, right - x, bottom - y);
        pass.bindTexture("EditorTexture", texture, sampler);
        // The index slice's offset is in bytes, so it is divided by the index size to count
        // indices. For example, offset 512 with 2-byte indices gives 256, and the command's own
        // offset of 30 makes the first index 286.
        int firstIndex = Math.toIntExact(index.offset() / indexSize) + drawData.getCmdListCmdBufferIdxOffset(list, command);
        // The command's vertex offset is passed as the base vertex, which lets 16-bit index lists
        // address beyond 65,535 vertices; this is what the RendererHasVtxOffset flag set in init
        // promises ImGui.
        pass.drawIndexed(drawData.getCmdListCmdBufferElemCount(list, command), 1, firstIndex,
                drawData.getCmdListCmdBufferVtxOffset(list, command), 0);
    }

    /**
     * Builds the pipeline and font texture once; a non-null pipeline marks the work as done. If
     * font creation fails, disposeGpu resets pipeline to null so the next render retries the whole
     * setup.
     */
    private static void ensureGpu() {
        if (pipeline != null) {
            return;
        }

        GpuDevice device = RenderSystem.getDevice();
        Identifier id = Identifier.fromNamespaceAndPath("amnetic", "native/editor");
        // The 20-byte layout of two float pairs plus four normalized bytes matches ImGui's vertex
        // struct of position, UV and packed color.
        VertexFormat format = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RG32_FLOAT)
                .addAttribute("UV", GpuFormat.RG32_FLOAT)
                .addAttribute("Color", GpuFormat.RGBA8_UNORM)
                .build();
        BindGroupLayout bindings = BindGroupLayout.builder()
                .withUniform("EditorParams", UniformType.UNIFORM_BUFFER)
                .withSampler("EditorTexture")
                .build();
        RenderPipeline definition = RenderPipeline.builder()
                .withLocation(id)
                .withVertexShader(id)
                .withFragmentShader(id)
                .withBindGroupLayout(bindings)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(Optional.empty())
                .build();

        String vertex = ShaderProgram.readSource(VERTEX);
        String fragment = ShaderProgram.readSource(FRAGMENT);
        // The source object returns the vertex text for the vertex stage and the fragment text for
        // any other stage. It offers no includes.
        try (NativeShaderSource262 sources = new NativeShaderSource262() {
            @Override
            public String getShader(Identifier ignored, ShaderType type) {
                return type == ShaderType.VERTEX ? vertex : fragment;
            }

            @Override
            public NativeShaderSource262.CachedIncludeSource getInclude(Identifier ignored) {
                return null;
            }

            @Override
            public void close() {
            }
        }) {
            // pipeline is assigned only after the device reports a valid compile, so a failed
            // compile leaves ensureGpu to retry on the next render.
            if (!device.precompilePipeline(definition, sources).isValid()) {
                throw new IllegalStateException("Native shader compilation failed");
            }
            pipeline = definition;
        }

        if (pipeline == null) {
            throw new IllegalStateException("Could not compile Amnetic editor pipeline");
        }

        try {
            createFontTexture();
        } catch (RuntimeException exception) {
            disposeGpu();
            throw exception;
        }
    }

    /**
     * Uploads ImGui's RGBA font atlas and binds it to id FONT_TEXTURE. Draw commands that use the
     * font then resolve to fontView in drawCommand.
     */
    private static void createFontTexture() {
        GpuDevice device = RenderSystem.getDevice();
        ImInt width = new ImInt();
        ImInt height = new ImInt();
        // Fills width and height with the atlas size in pixels; the texture below is created with
        // exactly those dimensions.
        ByteBuffer pixels = ImGui.getIO().getFonts().getTexDataAsRGBA32(width, height);
        fontTexture = device.createTexture(
                "Amnetic editor font",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                GpuFormat.RGBA8_UNORM,
                width.get(),
                height.get(),
                1,
                1);
        fontView = device.createTextureView(fontTexture);
        // Clamped, linearly filtered sampling; this one sampler is shared by every texture
        // drawCommand binds.
        sampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR,
                FilterMode.LINEAR, 1, OptionalDouble.empty());
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToTexture(fontTexture, pixels, 0, 0, 0, 0, width.get(), height.get());
        encoder.submit();
        textures.put(FONT_TEXTURE, fontView);
        // Tells ImGui to tag font draw commands with id 1 so the lookup in drawCommand finds
        // fontView.
        ImGui.getIO().getFonts().setTexID(FONT_TEXTURE);
    }

    /**
     * Also clears ids added through registerTexture, so they must be registered again after a
     * teardown. Each field is nulled after closing, so a second call closes nothing twice.
     */
    private static void disposeGpu() {
        textures.clear();
        if (fontView != null) {
            fontView.close();
        }
        fontView = null;
        if (fontTexture != null) {
            fontTexture.close();
        }
        fontTexture = null;
        if (sampler != null) {
            sampler.close();
        }
        sampler = null;
        if (pipeline != null) {
            pipeline = null;
        }
    }

    /**
     * drawEditor being non-null shows that init ran and the context still exists. Clearing it
     * afterwards makes render and the screen's focus handlers skip ImGui from then on.
     */
    private static void dispose() {
        disposeGpu();
        if (drawEditor != null) {
            ImGui.destroyContext();
            drawEditor = null;
        }
    }

    /**
     * A game screen that does not pause the game and draws nothing for its own background. It
     * turns each input callback into an ImGui IO event and returns true so the game does not
     * handle the input as well.
     */
    private static final class EditorScreen extends Screen {
        private EditorScreen() {
            super(Component.literal("Amnetic editor"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        /**
         * Focus loss is reported only while the ImGui context is alive, because dispose clears
         * drawEditor when the context is destroyed.
         */
        @Override
        public void removed() {
            AmneticEditor.closed();
            if (drawEditor != null) {
                ImGui.getIO().addFocusEvent(false);
            }
        }

        @Override
        public void added() {
            if (drawEditor != null) {
                ImGui.getIO().addFocusEvent(true);
            }
        }

        @Override
        public void onClose() {
            // Returns to the screen saved by setOpen, the same restore setOpen(false) performs.
            Minecraft.getInstance().gui.setScreen(previousScreen);
        }

        /**
         * Screen coordinates use the scaled GUI size, while ImGui works in framebuffer pixels. For
         * example, a GUI width of 960 on a 1920-pixel target maps x 100 to 200.
         */
        @Override
        public void mouseMoved(double x, double y) {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            ImGui.getIO().addMousePosEvent((float) (x * target.width / width), (float) (y * target.height / height));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean repeat) {
            // The position is sent before the button event so ImGui applies the click at the
            // cursor's current spot.
            mouseMoved(event.x(), event.y());
            ImGui.getIO().addMouseButtonEvent(mouseButton(event.button()), true);
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            mouseMoved(event.x(), event.y());
            ImGui.getIO().addMouseButtonEvent(mouseButton(event.button()), false);
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            mouseMoved(event.x(), event.y());
            return true;
        }

        @Override
        public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
            ImGui.getIO().addMouseWheelEvent((float) horizontal, (float) vertical);
            return true;
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            ImGui.getIO().addInputCharacter(event.codepoint());
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Escape closes the editor only when no ImGui text field is taking input; otherwise it
            // is passed on as a key event for the field.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE && !ImGui.getIO().getWantTextInput()) {
                onClose();
                return true;
            }
            return keyEvent(event, true);
        }

        @Override
        public boolean keyReleased(KeyEvent event) {
            return keyEvent(event, false);
        }

        /**
         * Keys with no mapping send no key event of their own, but the Ctrl and Shift state from
         * the event's modifier bits is reported on every press and release.
         */
        private boolean keyEvent(KeyEvent event, boolean pressed) {
            ImGuiIO io = ImGui.getIO();
            int translated = key(event.key());
            if (translated != ImGuiKey.None) {
                io.addKeyEvent(translated, pressed);
            }
            io.addKeyEvent(ImGuiKey.ModCtrl, (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0);
            io.addKeyEvent(ImGuiKey.ModShift, (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0);
            return true;
        }

        private static int mouseButton(int button) {
            return button;
        }
    }

    /**
     * Letters, digits and F1 to F12 are contiguous in both enumerations and map by offset:
     * GLFW_KEY_C is two past A, so it becomes ImGuiKey.A + 2. Other keys go through the table
     * below, and anything unlisted returns ImGuiKey.None.
     */
    private static int key(int key) {
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) {
            return ImGuiKey.A + key - GLFW.GLFW_KEY_A;
        }
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) {
            return ImGuiKey._0 + key - GLFW.GLFW_KEY_0;
        }
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12) {
            return ImGuiKey.F1 + key - GLFW.GLFW_KEY_F1;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_TAB -> ImGuiKey.Tab;
            case GLFW.GLFW_KEY_LEFT -> ImGuiKey.LeftArrow;
            case GLFW.GLFW_KEY_RIGHT -> ImGuiKey.RightArrow;
            case GLFW.GLFW_KEY_UP -> ImGuiKey.UpArrow;
            case GLFW.GLFW_KEY_DOWN -> ImGuiKey.DownArrow;
            case GLFW.GLFW_KEY_PAGE_UP -> ImGuiKey.PageUp;
            case GLFW.GLFW_KEY_PAGE_DOWN -> ImGuiKey.PageDown;
            case GLFW.GLFW_KEY_HOME -> ImGuiKey.Home;
            case GLFW.GLFW_KEY_END -> ImGuiKey.End;
            case GLFW.GLFW_KEY_INSERT -> ImGuiKey.Insert;
            case GLFW.GLFW_KEY_DELETE -> ImGuiKey.Delete;
            case GLFW.GLFW_KEY_BACKSPACE -> ImGuiKey.Backspace;
            case GLFW.GLFW_KEY_SPACE -> ImGuiKey.Space;
            case GLFW.GLFW_KEY_ENTER -> ImGuiKey.Enter;
            case GLFW.GLFW_KEY_ESCAPE -> ImGuiKey.Escape;
            case GLFW.GLFW_KEY_APOSTROPHE -> ImGuiKey.Apostrophe;
            case GLFW.GLFW_KEY_COMMA -> ImGuiKey.Comma;
            case GLFW.GLFW_KEY_MINUS -> ImGuiKey.Minus;
            case GLFW.GLFW_KEY_PERIOD -> ImGuiKey.Period;
            case GLFW.GLFW_KEY_SLASH -> ImGuiKey.Slash;
            case GLFW.GLFW_KEY_SEMICOLON -> ImGuiKey.Semicolon;
            case GLFW.GLFW_KEY_EQUAL -> ImGuiKey.Equal;
            case GLFW.GLFW_KEY_LEFT_BRACKET -> ImGuiKey.LeftBracket;
            case GLFW.GLFW_KEY_BACKSLASH -> ImGuiKey.Backslash;
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> ImGuiKey.RightBracket;
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> ImGuiKey.GraveAccent;
            case GLFW.GLFW_KEY_CAPS_LOCK -> ImGuiKey.CapsLock;
            case GLFW.GLFW_KEY_SCROLL_LOCK -> ImGuiKey.ScrollLock;
            case GLFW.GLFW_KEY_NUM_LOCK -> ImGuiKey.NumLock;
            case GLFW.GLFW_KEY_PRINT_SCREEN -> ImGuiKey.PrintScreen;
            case GLFW.GLFW_KEY_PAUSE -> ImGuiKey.Pause;
            case GLFW.GLFW_KEY_KP_0 -> ImGuiKey.Keypad0;
            case GLFW.GLFW_KEY_KP_1 -> ImGuiKey.Keypad1;
            case GLFW.GLFW_KEY_KP_2 -> ImGuiKey.Keypad2;
            case GLFW.GLFW_KEY_KP_3 -> ImGuiKey.Keypad3;
            case GLFW.GLFW_KEY_KP_4 -> ImGuiKey.Keypad4;
            case GLFW.GLFW_KEY_KP_5 -> ImGuiKey.Keypad5;
            case GLFW.GLFW_KEY_KP_6 -> ImGuiKey.Keypad6;
            case GLFW.GLFW_KEY_KP_7 -> ImGuiKey.Keypad7;
            case GLFW.GLFW_KEY_KP_8 -> ImGuiKey.Keypad8;
            case GLFW.GLFW_KEY_KP_9 -> ImGuiKey.Keypad9;
            case GLFW.GLFW_KEY_KP_DECIMAL -> ImGuiKey.KeypadDecimal;
            case GLFW.GLFW_KEY_KP_DIVIDE -> ImGuiKey.KeypadDivide;
            case GLFW.GLFW_KEY_KP_MULTIPLY -> ImGuiKey.KeypadMultiply;
            case GLFW.GLFW_KEY_KP_SUBTRACT -> ImGuiKey.KeypadSubtract;
            case GLFW.GLFW_KEY_KP_ADD -> ImGuiKey.KeypadAdd;
            case GLFW.GLFW_KEY_KP_ENTER -> ImGuiKey.KeypadEnter;
            case GLFW.GLFW_KEY_LEFT_CONTROL -> ImGuiKey.LeftCtrl;
            case GLFW.GLFW_KEY_LEFT_SHIFT -> ImGuiKey.LeftShift;
            case GLFW.GLFW_KEY_LEFT_ALT -> ImGuiKey.LeftAlt;
            case GLFW.GLFW_KEY_LEFT_SUPER -> ImGuiKey.LeftSuper;
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> ImGuiKey.RightCtrl;
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> ImGuiKey.RightShift;
            case GLFW.GLFW_KEY_RIGHT_ALT -> ImGuiKey.RightAlt;
            case GLFW.GLFW_KEY_RIGHT_SUPER -> ImGuiKey.RightSuper;
            default -> ImGuiKey.None;
        };
    }
}
