package com.ralrivio.amnetic.client.render;

import com.ralrivio.amnetic.client.compat.VanillaCompat;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.glfw.GLFW.GLFW_CLIENT_API;
import static org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MAJOR;
import static org.lwjgl.glfw.GLFW.GLFW_CONTEXT_VERSION_MINOR;
import static org.lwjgl.glfw.GLFW.GLFW_FALSE;
import static org.lwjgl.glfw.GLFW.GLFW_FOCUS_ON_SHOW;
import static org.lwjgl.glfw.GLFW.GLFW_OPENGL_API;
import static org.lwjgl.glfw.GLFW.GLFW_OPENGL_CORE_PROFILE;
import static org.lwjgl.glfw.GLFW.GLFW_OPENGL_FORWARD_COMPAT;
import static org.lwjgl.glfw.GLFW.GLFW_OPENGL_PROFILE;
import static org.lwjgl.glfw.GLFW.GLFW_TRUE;
import static org.lwjgl.glfw.GLFW.GLFW_VISIBLE;
import static org.lwjgl.glfw.GLFW.glfwCreateWindow;
import static org.lwjgl.glfw.GLFW.glfwDefaultWindowHints;
import static org.lwjgl.glfw.GLFW.glfwGetCurrentContext;
import static org.lwjgl.glfw.GLFW.glfwGetWindowAttrib;
import static org.lwjgl.glfw.GLFW.glfwMakeContextCurrent;
import static org.lwjgl.glfw.GLFW.glfwWindowHint;

/**
 * The shader compile threads. Each one holds its own hidden window whose
 * context shares objects with the main window's, and takes links from one
 * queue, soon ones first, then in submission order.
 */
final class ProgramWorker {
    /**
     * Only the case where no compile thread could be started is logged.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Amnetic/ProgramWorker");

    /** Soon links first, then submission order. */
    private static final PriorityBlockingQueue<ProgramLink> QUEUE = new PriorityBlockingQueue<>(64,
            Comparator.comparing((ProgramLink link) -> !link.soon()).thenComparingLong(link -> link.order));

    private static Boolean available;
    private static int threads;

    private ProgramWorker() {
    }

    static boolean available() {
        if (available == null) {
            available = false;
            // A quarter of the cores, between 1 and 2, unless amnetic.compileThreads says otherwise.
            int wanted = Integer.getInteger("amnetic.compileThreads",
                    Mth.clamp(Runtime.getRuntime().availableProcessors() / 4, 1, 2));
            for (int i = 0; i < wanted; i++) {
                long[] window = window();
                // Thread creation stops at the first window that fails, keeping those already
                // started.
                if (window == null) {
                    break;
                }
                // threads is read before the increment, so the names run 1, 2.
                Thread t = new Thread(() -> run(window), "Amnetic shader compile " + (threads + 1));
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                t.start();
                threads++;
            }
            available = threads > 0;
            if (!available) {
                LOG.info("no shared gl context, shaders link on the render thread");
            }
        }
        return available;
    }

    static int threads() {
        return threads;
    }

    static void submit(ProgramLink link) {
        QUEUE.add(link);
    }

    /**
     * An invisible 1x1 window with a core context of the main window's
     * version that shares objects with the main context, null when none
     * could be made.
     */
    private static long[] window() {
        long main = VanillaCompat.windowHandle();
        if (main == 0) {
            return null;
        }
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CLIENT_API, GLFW_OPENGL_API);
        // The major and minor version are copied from the main window so the new context can share
        // its objects.
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, glfwGetWindowAttrib(main, GLFW_CONTEXT_VERSION_MAJOR));
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, glfwGetWindowAttrib(main, GLFW_CONTEXT_VERSION_MINOR));
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_FOCUS_ON_SHOW, GLFW_FALSE);
        long window = glfwCreateWindow(1, 1, "amnetic shader compile", 0, main);
        // Hints are reset so this hidden-window setup does not leak into windows made later.
        glfwDefaultWindowHints();
        // Keep the main context current on the calling thread.
        if (glfwGetCurrentContext() != main) {
            glfwMakeContextCurrent(main);
        }
        return window == 0 ? null : new long[] { window };
    }

    private static void makeCurrent(long[] window) {
        glfwMakeContextCurrent(window[0]);
    }

    /** Builds queued links until interrupted, skipping ones a waiter took back. */
    private static void run(long[] window) {
        makeCurrent(window);
        // Each compile thread sets up its own LWJGL capabilities for its own context.
        GL.createCapabilities();
        while (true) {
            ProgramLink link;
            try {
                link = QUEUE.take();
            } catch (InterruptedException e) {
                return;
            }
            // A failed claim means a waiter took the link back, so it is dropped.
            if (link.claim()) {
                link.buildOnWorker();
            }
        }
    }
}
