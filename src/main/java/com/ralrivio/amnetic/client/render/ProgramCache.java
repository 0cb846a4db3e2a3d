package com.ralrivio.amnetic.client.render;

import com.ralrivio.amnetic.platform.Platform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetString;
import static org.lwjgl.opengl.GL11C.GL_FALSE;
import static org.lwjgl.opengl.GL11C.GL_RENDERER;
import static org.lwjgl.opengl.GL11C.GL_TRUE;
import static org.lwjgl.opengl.GL11C.GL_VENDOR;
import static org.lwjgl.opengl.GL11C.GL_VERSION;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20C.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20C.GL_SHADING_LANGUAGE_VERSION;
import static org.lwjgl.opengl.GL41C.GL_NUM_PROGRAM_BINARY_FORMATS;
import static org.lwjgl.opengl.GL41C.GL_PROGRAM_BINARY_LENGTH;
import static org.lwjgl.opengl.GL41C.GL_PROGRAM_BINARY_RETRIEVABLE_HINT;
import static org.lwjgl.opengl.GL41C.glGetProgramBinary;
import static org.lwjgl.opengl.GL41C.glProgramBinary;
import static org.lwjgl.opengl.GL41C.glProgramParameteri;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memFree;

/**
 * On-disk cache of linked shader programs, one file per program, kept
 * under the game directory's amnetic/program_cache. A link that found its
 * binary here never compiled. The name is the sha256 of the stage sources,
 * the attribute bindings and the driver identity, so a shader edit or a
 * driver update names a fresh file and the stale one ages out. Every binary
 * load is verified and a driver that refuses one is evicted. Best effort
 * throughout, a cache fault never touches rendering.
 */
final class ProgramCache {
    /**
     * Messages go through the "Amnetic/ProgramCache" logger; only write failures are logged, at
     * debug level.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Amnetic/ProgramCache");

    /** Bump to orphan every file after a change to the key or the cached program state. */
    private static final int VERSION = 1;
    /** LRU bound, deleted eldest first. */
    private static final int MAX_FILES = 1024;

    /**
     * One thread runs every write, touch and delete in the order they were queued. It is a daemon,
     * so queued work can be lost at exit.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Amnetic program cache");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static Boolean enabled;
    private static String driver;
    private static Path dir;
    private static boolean pruned;

    private ProgramCache() {
    }

    static boolean enabled() {
        if (enabled == null) {
            GLCapabilities caps = GL.getCapabilities();
            // GL 4.1 or the extension provides program binaries. With no binary format reported
            // there is nothing to save, so the cache stays off. This needs a current GL context,
            // and the answer is kept for the process.
            boolean supported = (caps.OpenGL41 || caps.GL_ARB_get_program_binary)
                    && glGetInteger(GL_NUM_PROGRAM_BINARY_FORMATS) > 0;
            // Setting amnetic.programCache to false turns the cache off. Then driver and dir stay
            // null, and the other methods rely on callers checking enabled() first.
            enabled = supported && !"false".equals(System.getProperty("amnetic.programCache"));
            if (enabled) {
                driver = glGetString(GL_VENDOR) + "|" + glGetString(GL_RENDERER) + "|" + glGetString(GL_VERSION) + "|"
                        + glGetString(GL_SHADING_LANGUAGE_VERSION);
                dir = Platform.gameDirectory().resolve("amnetic").resolve("program_cache");
            }
        }
        return enabled;
    }

    /** The cache key, or null when SHA-256 is unavailable. */
    static String key(List<ProgramLink.Stage> stages, String extra) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The NUL separators fix field boundaries, so moving text from one stage into the next
            // changes the hash. VERSION and driver come first, so a change to either renames every
            // file.
            sha.update((VERSION + "\0" + driver + "\0" + extra + "\0").getBytes(StandardCharsets.UTF_8));
            for (ProgramLink.Stage stage : stages) {
                sha.update((stage.type() + "\0").getBytes(StandardCharsets.UTF_8));
                sha.update(stage.source().getBytes(StandardCharsets.UTF_8));
                sha.update((byte) 0);
            }
            // Only the first 20 of the 32 digest bytes are used, giving 40 hex characters.
            return HexFormat.of().formatHex(sha.digest(), 0, 20);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Flip the retrievable hint before linking, only then will glGetProgramBinary answer. */
    static void retrievable(int program) {
        // This must run before glLinkProgram. compileAndLink sets it only when a cache key exists.
        glProgramParameteri(program, GL_PROGRAM_BINARY_RETRIEVABLE_HINT, GL_TRUE);
    }

    /** 0 is a miss, anything the driver was asked to load and accepted otherwise. */
    static int load(String key) {
        Path file = dir.resolve(key + ".bin");
        byte[] bytes;
        try {
            if (!Files.isRegularFile(file)) {
                return 0;
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            return 0;
        }
        // A file of four bytes or fewer has no binary after the format header, so it counts as a
        // miss.
        if (bytes.length <= 4) {
            return 0;
        }
        // The program is created in whichever context is current, on a compile thread or the
        // calling thread.
        ByteBuffer data = memAlloc(bytes.length - 4);
        int program = glCreateProgram();
        try {
            // File layout is a 4-byte little-endian binary format, then the driver's bytes. A
            // 1000-byte binary makes a 1004-byte file, the same layout store writes.
            int format = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            data.put(bytes, 4, bytes.length - 4).flip();
            glProgramBinary(program, format, data);
        } finally {
            memFree(data);
        }
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            // The driver refused the binary, drop the file so a fresh link replaces it.
            glDeleteProgram(program);
            // This runs on WRITER after any write already queued for this file.
            WRITER.execute(() -> delete(file));
            return 0;
        }
        // Touch it for LRU.
        WRITER.execute(() -> touch(file));
        return program;
    }

    /** Serialize a linked program out of the critical path. */
    static void store(String key, int program) {
        int length = glGetProgrami(program, GL_PROGRAM_BINARY_LENGTH);
        if (length <= 0) {
            return;
        }
        ByteBuffer data = memAlloc(length);
        byte[] bytes;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer written = stack.mallocInt(1);
            IntBuffer format = stack.mallocInt(1);
            glGetProgramBinary(program, written, format, data);
            int n = written.get(0);
            if (n <= 0) {
                return;
            }
            // Four header bytes for the format, then the n bytes the driver actually wrote, which
            // may be fewer than length.
            bytes = new byte[n + 4];
            ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(format.get(0));
            data.get(0, bytes, 4, n);
        } finally {
            memFree(data);
        }
        Path file = dir.resolve(key + ".bin");
        WRITER.execute(() -> write(file, bytes));
    }

    /** Did the driver already accept these sources, last time around. */
    static boolean checked(String key) {
        Path file = dir.resolve(key + ".ok");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        WRITER.execute(() -> touch(file));
        return true;
    }

    static void markChecked(String key) {
        Path file = dir.resolve(key + ".ok");
        // An empty file, whose presence alone is the mark.
        WRITER.execute(() -> write(file, new byte[0]));
    }

    private static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            // The file is written beside its target and moved over it in one step, so load never
            // reads a half-written file. prune skips .part files.
            Path part = file.resolveSibling(file.getFileName() + ".part");
            Files.write(part, bytes);
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOG.debug("could not save a program binary: {}", e.toString());
        }
        // Pruning happens once per process, after the first write, so the new file counts toward
        // MAX_FILES. Only the WRITER thread reads or sets pruned.
        if (!pruned) {
            pruned = true;
            prune(file.getParent());
        }
    }

    private static void prune(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            // Files are sorted newest first, with .bin and .ok sharing the bound. A file whose
            // time cannot be read sorts as oldest and is deleted first.
            List<Path> all = files.filter(p -> !p.toString().endsWith(".part"))
                    .sorted(Comparator.comparing(ProgramCache::modified).reversed()).toList();
            for (int i = MAX_FILES; i < all.size(); i++) {
                delete(all.get(i));
            }
        } catch (IOException ignored) {
        }
    }

    private static FileTime modified(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }

    private static void touch(Path file) {
        try {
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException ignored) {
        }
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }
}
