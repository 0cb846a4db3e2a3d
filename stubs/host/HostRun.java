// Stands in for the host: a short run that does NeoForge's and the game's part and no more. It
// makes the game window, the renderer stand-in and the two buses, constructs the mod as the loader
// does, then plays a short session and prints what the mod did as the stand-ins saw it.
package host;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralrivio.amnetic.AmneticNeoForge;
import com.ralrivio.amnetic.client.render.ShaderProgram;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class HostRun {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private HostRun() {
    }

    /** A hidden window with a 4.5 core context, current on the calling thread, as the game's. */
    public static long openWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is there a display?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW made no 4.5 core window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return window;
    }

    /** The renderer stand-in and the game client, with the window when there is one (else 0). */
    public static Minecraft startGame(long window) {
        GpuDevice device = new GpuDevice();
        RenderSystem.setDevice(device);
        return new Minecraft(window == 0L ? null : new Window(window), new RenderTarget(device, WIDTH, HEIGHT));
    }

    /**
     * Constructs the mod with its bus, then posts the registration events NeoForge posts while the
     * game loads. The returned event holds the reload listeners the mod added.
     */
    public static AddClientReloadListenersEvent loadMod() {
        IEventBus modBus = BusBuilder.builder().build();
        new AmneticNeoForge(modBus);
        modBus.post(new RegisterKeyMappingsEvent());
        return modBus.post(new AddClientReloadListenersEvent());
    }

    /** The game reloads its resources: every listener runs on the resource manager. */
    public static void reload(AddClientReloadListenersEvent listeners) {
        listeners.listeners().values().forEach(listener ->
                listener.onResourceManagerReload(Minecraft.getInstance().getResourceManager()));
    }

    public static void main(String[] args) {
        FMLPaths.loadAbsolutePaths(Path.of("target", "run"));
        long window = openWindow();
        Minecraft minecraft = startGame(window);
        GpuDevice device = RenderSystem.getDevice();
        AddClientReloadListenersEvent listeners = loadMod();
        System.out.println("reload listeners: " + listeners.listeners().keySet());
        long revision = ShaderProgram.revision();
        reload(listeners);
        System.out.println("shader revision: " + revision + " -> " + ShaderProgram.revision());

        KeyMapping.click(GLFW.GLFW_KEY_F10);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        System.out.println("F10 and a tick: screen shown is " + name(minecraft.gui.screen()));

        for (int frame = 1; frame <= 3; frame++) {
            int before = device.passes.size();
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
            System.out.println("frame " + frame + ": " + (device.passes.size() - before) + " render passes");
            for (RenderPass pass : device.passes.subList(before, device.passes.size())) {
                for (RenderPass.Draw draw : pass.draws) {
                    System.out.println("  " + pass.descriptor().label() + ": " + draw.count() + " indices from "
                            + draw.first() + ", base vertex " + draw.baseVertex() + ", scissor " + draw.scissor());
                }
            }
        }

        Screen editor = minecraft.gui.screen();
        System.out.println("typing 'a' on " + name(editor) + ": handled " + editor.charTyped(new CharacterEvent('a')));
        editor.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0));
        System.out.println("Escape: screen shown is " + name(minecraft.gui.screen()));

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        System.out.println("logged out: screen shown is " + name(minecraft.gui.screen()));

        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        device.textures.stream().filter(texture -> texture.isClosed())
                .forEach(texture -> System.out.println("released texture " + texture.getLabel()));
        System.out.println("released samplers: " + device.samplers.stream().filter(sampler -> sampler.isClosed()).count()
                + " of " + device.samplers.size());
        int before = device.passes.size();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        System.out.println("a frame after shutdown: " + (device.passes.size() - before) + " render passes");

        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    private static String name(Screen screen) {
        return screen == null ? "none (gameplay)" : screen.getClass().getSimpleName();
    }
}
