/*
 * Links on the calling thread, with no compile threads, and runs its tests in a fixed order
 * against one temporary game directory. Each test depends on what the one before left on disk. The
 * first fills the cache with stale files so that its link's first write prunes them, and it stores
 * the binary for the "cached" sources. The second loads that binary back. The third corrupts it
 * and expects a fresh compile that replaces it, after which it loads again.
 */
package com.ralrivio.amnetic.client.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;

import static com.ralrivio.amnetic.client.render.ProgramLinkWorkerTest.FRAGMENT;
import static com.ralrivio.amnetic.client.render.ProgramLinkWorkerTest.vertex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glGetProgrami;

/** Links on the calling thread, with the program cache in a fresh game directory. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramCacheTest {
    @TempDir
    static Path gameDirectory;
    private static Path cache;

    @BeforeAll
    static void game() {
        // With "0", test 1 expects ProgramWorker.threads() to be 0 and no thread named like a
        // compile thread.
        System.setProperty("amnetic.compileThreads", "0");
        FMLPaths.loadAbsolutePaths(gameDirectory);
        HostRun.startGame(HostRun.openWindow());
        // The directory where the binaries are expected, under the game directory's "amnetic"
        // folder.
        cache = gameDirectory.resolve("amnetic").resolve("program_cache");
    }

    /** Where the binary of the "cached" sources is kept; the key names the driver of the first link. */
    private static Path stored() {
        // The key is built from the same two stages that start("cached", ...) passes, so only the
        // sources decide it and not the link's name.
        return cache.resolve(ProgramCache.key(List.of(new ProgramLink.Stage(GL_VERTEX_SHADER, vertex("cached"), "v"),
                new ProgramLink.Stage(GL_FRAGMENT_SHADER, FRAGMENT, "f")), "[]") + ".bin");
    }

    @Test
    @Order(1)
    void linksOnTheCallingThreadAndPrunesTheCacheToItsBound() throws Exception {
        // 1,030 files from an older run and a half-written one, the oldest of all.
        Files.createDirectories(cache);
        // Modified times rise by one second per file: old0 is at 1,000 ms and old1029 at 1,030,000
        // ms, so the lower the number, the older the file.
        for (int file = 0; file < 1030; file++) {
            Files.setLastModifiedTime(Files.write(cache.resolve("old" + file + ".bin"), new byte[1]),
                    FileTime.fromMillis(1000L * (file + 1)));
        }
        // Given time 0, it is older than every .bin file, yet test 1 expects it to survive the
        // prune.
        Files.setLastModifiedTime(Files.write(cache.resolve("half.bin.part"), new byte[1]), FileTime.fromMillis(0));

        ProgramLink link = ProgramLink.start("cached", vertex("cached"), FRAGMENT);
        assertEquals(1, glGetProgrami(link.program(), GL_LINK_STATUS));
        assertFalse(link.fromCache());
        assertEquals(0, ProgramWorker.threads());
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("Amnetic shader compile")));
        assertTrue(ProgramLink.stats().contains("the driver compiled"), ProgramLink.stats());

        // The first write of the process prunes: the new binary makes 1,031, so the 7 oldest go.
        while (Files.exists(cache.resolve("old6.bin"))) {
            // Pruning can finish after start() returns, so this polls until old6, the seventh
            // oldest, is gone. Removing old0 to old6 leaves 1,024 of the 1,031 files.
            Thread.sleep(10);
        }
        assertTrue(Files.exists(stored()));
        assertFalse(Files.exists(cache.resolve("old0.bin")));
        assertTrue(Files.exists(cache.resolve("old7.bin")));
        assertTrue(Files.exists(cache.resolve("half.bin.part")));
    }

    @Test
    @Order(2)
    void loadsTheSameSourcesFromTheCache() {
        // stats() counts over the whole process, so the load count is taken before the link and
        // compared as a difference.
        int cached = cacheLoads();
        // A different name with the same sources gives the same key, so this link finds the binary
        // test 1 stored.
        ProgramLink again = ProgramLink.start("again", vertex("cached"), FRAGMENT);
        assertEquals(1, glGetProgrami(again.program(), GL_LINK_STATUS));
        assertTrue(again.fromCache());
        assertEquals(cached + 1, cacheLoads());
    }

    @Test
    @Order(3)
    void compilesAgainWhenTheDriverRefusesABinary() throws Exception {
        Path stored = stored();
        byte[] refused = Files.readAllBytes(stored);
        // Keeps the first four bytes and overwrites the rest. The file still starts with the same
        // int, but its body is no binary the driver accepts.
        Arrays.fill(refused, 4, refused.length, (byte) 0x5A);
        Files.write(stored, refused);

        ProgramLink link = ProgramLink.start("refused", vertex("cached"), FRAGMENT);
        assertEquals(1, glGetProgrami(link.program(), GL_LINK_STATUS));
        assertFalse(link.fromCache());
        // The refused file is deleted, and the fresh link stores its own binary in its place.
        while (!Files.exists(stored) || Arrays.equals(refused, Files.readAllBytes(stored))) {
            // Waits through both the deletion and the rewrite: the loop ends only once the file
            // exists and its bytes differ from the refused ones.
            Thread.sleep(10);
        }
        // The fresh binary begins with the same little-endian int as the refused one.
        assertEquals(ByteBuffer.wrap(refused, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(),
                ByteBuffer.wrap(Files.readAllBytes(stored), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertTrue(ProgramLink.start("reloaded", vertex("cached"), FRAGMENT).fromCache());
    }

    private static int cacheLoads() {
        String stats = ProgramLink.stats();
        // Takes the text between the first ", " and " from the program cache". For "5 programs, 2
        // from the program cache, ..." that gives 2.
        return Integer.parseInt(stats.substring(stats.indexOf(", ") + 2, stats.indexOf(" from the program cache")));
    }
}
