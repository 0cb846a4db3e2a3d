/*
 * Turns the program cache off through a system property, then links two sets of sources twice each
 * and expects no cache hit. It then checks that nothing was written under the game directory. The
 * two sets are a full program link and a check() of sources.
 */
package com.ralrivio.amnetic.client.render;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;

import static com.ralrivio.amnetic.client.render.ProgramLinkWorkerTest.FRAGMENT;
import static com.ralrivio.amnetic.client.render.ProgramLinkWorkerTest.vertex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.glGetProgrami;

class ProgramCacheOffTest {
    @TempDir
    static Path gameDirectory;

    @Test
    void keepsNothingOnDiskWhenTheCacheIsOff() throws Exception {
        // Set before the game starts and before any link, so the whole run sees the cache as off.
        System.setProperty("amnetic.programCache", "false");
        FMLPaths.loadAbsolutePaths(gameDirectory);
        HostRun.startGame(HostRun.openWindow());
        // A second pass would load from the cache if the first had stored anything, so fromCache()
        // staying false on both passes shows nothing was kept.
        for (int run = 0; run < 2; run++) {
            ProgramLink link = ProgramLink.start("uncached", vertex("uncached"), FRAGMENT);
            assertEquals(1, glGetProgrami(link.program(), GL_LINK_STATUS));
            assertFalse(link.fromCache());
            assertNull(ProgramLink.builder("checked").vertex(vertex("checked"), "v").fragment(FRAGMENT, "f").check());
        }
        // Gives any write made off this thread time to appear before its absence is asserted.
        Thread.sleep(200);
        assertFalse(Files.exists(gameDirectory.resolve("amnetic")));
    }
}
