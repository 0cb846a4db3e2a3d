/*
 * Links on one compile thread and holds the shader texts and helpers that the cache tests import.
 * Each test reads the counters in stats() before and after its links, and asserts on the
 * differences, since other tests in the process also add to them. The tests cover taking queued
 * links back from the compile thread, reporting which stage failed, and check(), which leaves an
 * ".ok" mark in the cache for sources that compile.
 */
package com.ralrivio.amnetic.client.render;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glGetProgrami;

/** Links on one compile thread, with a context shared with the game window's. */
class ProgramLinkWorkerTest {
    /**
     * A fragment stage that compiles, shared by all three test classes.
     */
    static final String FRAGMENT = "#version 450 core\nout vec4 color;\nvoid main() { color = vec4(1.0); }\n";
    /**
     * Uses the undeclared name "nothing", so the compile fails and the tests find that word in the
     * problem text.
     */
    static final String BROKEN = "#version 450 core\nout vec4 color;\nvoid main() { color = nothing; }\n";
    /**
     * Matches only the text for exactly one compile thread, as game() sets. The groups are
     * programs, cache loads, failures and milliseconds.
     */
    private static final Pattern COUNTS = Pattern.compile("(\\d+) programs, (\\d+) from the program cache, (\\d+) failed, "
            + "1 compile threads worked (\\d+) ms");

    @TempDir
    static Path gameDirectory;

    @BeforeAll
    static void game() {
        System.setProperty("amnetic.compileThreads", "1");
        FMLPaths.loadAbsolutePaths(gameDirectory);
        HostRun.startGame(HostRun.openWindow());
    }

    /** A vertex stage whose tag makes its sources, and so its cache key, its own. */
    static String vertex(String tag) {
        // The tag sits in a GLSL comment, so the shader does the same for every tag.
        return "#version 450 core\n// " + tag + "\nvoid main() { gl_Position = vec4(float(gl_VertexID), 0.0, 0.0, 1.0); }\n";
    }

    /** A fragment stage that takes the compiler a while. */
    static String slow(String tag) {
        return "#version 450 core\n// " + tag + "\nout vec4 color;\nvoid main() {\nfloat x = gl_FragCoord.x;\n"
                + "x = sin(x + 1.0) * cos(x * 0.5) + sqrt(abs(x));\n".repeat(10000) + "color = vec4(x);\n}\n";
    }

    @Test
    void linksOnACompileThreadAndTakesBackQueuedLinks() {
        int[] before = counts();
        // Started first, this takes the only compile thread, so the three links after it wait in
        // the queue.
        ProgramLink slow = ProgramLink.start("slow", vertex("slow"), slow("slow"));
        ProgramLink queued = ProgramLink.start("queued", vertex("queued"), FRAGMENT);
        ProgramLink good = ProgramLink.start("taken", vertex("taken"), FRAGMENT);
        ProgramLink broken = ProgramLink.start("taken broken", vertex("taken broken"), BROKEN);
        // Taking back the queued links waits for nothing: the compile thread is still on the slow one.
        Thread watchdog = watchdog();
        queued.delete();
        // A second delete() of the same link is called as well and must not throw.
        queued.delete();
        // Still not ready, so the compile thread was busy the whole time the three queued links
        // were handled.
        assertFalse(slow.ready());
        // failed() builds a taken-back link here, and delete() then cleans it up without waiting.
        assertFalse(good.failed());
        good.delete();
        assertTrue(broken.failed());
        broken.delete();
        // Stopped before waiting for the slow link, whose compile may outlast the five seconds.
        watchdog.interrupt();
        while (!slow.ready()) {
            Thread.onSpinWait();
        }
        int program = slow.program();
        assertEquals(1, glGetProgrami(program, GL_LINK_STATUS));
        assertFalse(slow.fromCache());
        // The test owns the program it took from program() and deletes it itself.
        glDeleteProgram(program);

        assertEquals(1, ProgramWorker.threads());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Amnetic shader compile 1")));
        int[] after = counts();
        // Four links were started, and only the broken one counts as a failure.
        assertEquals(before[0] + 4, after[0]);
        assertEquals(before[2] + 1, after[2]);
        // The milliseconds grow only if the compile thread spent time on the slow link.
        assertTrue(after[3] > before[3], "the compile thread did the work: " + ProgramLink.stats());
    }

    @Test
    void reportsTheFirstStageThatDidNotCompile() {
        int[] before = counts();
        ProgramLink broken = ProgramLink.start("broken", vertex("broken"), BROKEN);
        assertTrue(broken.failed());
        // Stages count from 0 in the order given, so 1 is the fragment stage.
        assertEquals(1, broken.failedStage());
        assertTrue(broken.problem().startsWith("broken: ") && broken.problem().contains("nothing"), broken.problem());
        RuntimeException thrown = assertThrows(RuntimeException.class, broken::program);
        // program() on a failed link throws with the link's name, ": " and the problem text.
        assertEquals("broken: " + broken.problem(), thrown.getMessage());

        // Both stages are broken: failedStage() names the first, while the problem text carries
        // both stage labels.
        ProgramLink both = ProgramLink.builder("both").vertex("#version 450 core\nvoid main() { nothing; }\n", "vertex")
                .fragment(BROKEN, "fragment").start();
        assertTrue(both.failed());
        assertEquals(0, both.failedStage());
        assertTrue(both.problem().startsWith("vertex: ") && both.problem().contains("fragment: "), both.problem());
        int[] after = counts();
        assertEquals(before[0] + 2, after[0]);
        // Two links, both failed: the programs count and the failures count each rise by two.
        assertEquals(before[2] + 2, after[2]);
    }

    @Test
    void checksSourcesAndMarksOnlyGoodOnes() throws Exception {
        Path cache = gameDirectory.resolve("amnetic").resolve("program_cache");
        // check() returns null for sources that compile and the problem text for sources that do
        // not.
        assertNull(ProgramLink.builder("good").vertex(vertex("good"), "v").fragment(FRAGMENT, "f").check());
        String problem = ProgramLink.builder("bad").vertex(vertex("bad"), "v").fragment(BROKEN, "f").check();
        assertNotNull(problem);
        assertTrue(problem.contains("nothing"), problem);
        // The cache writes in order, so once a later mark is there, the bad one would be too.
        assertNull(ProgramLink.builder("later").vertex(vertex("later"), "v").fragment(FRAGMENT, "f").check());
        Path good = cache.resolve(checkKey(vertex("good"), FRAGMENT) + ".ok");
        Path later = cache.resolve(checkKey(vertex("later"), FRAGMENT) + ".ok");
        // Polls because marks are written after check() returns.
        while (!Files.exists(later)) {
            Thread.sleep(10);
        }
        assertTrue(Files.exists(good));
        Path bad = cache.resolve(checkKey(vertex("bad"), BROKEN) + ".ok");
        // Sources that failed get no mark.
        assertFalse(Files.exists(bad));

        // Marked sources are taken as good without a compile.
        Files.write(bad, new byte[0]);
        assertNull(ProgramLink.builder("bad").vertex(vertex("bad"), "v").fragment(BROKEN, "f").check());
    }

    /**
     * The same stages as a link, with "check" in place of the "[]" used for stored binaries. The
     * mark file is this key plus ".ok".
     */
    static String checkKey(String vertex, String fragment) {
        return ProgramCache.key(List.of(new ProgramLink.Stage(GL_VERTEX_SHADER, vertex, "v"),
                new ProgramLink.Stage(GL_FRAGMENT_SHADER, fragment, "f")), "check");
    }

    /** Interrupts this thread after five seconds, so that a wait that never ends throws instead. */
    private static Thread watchdog() {
        // Captured here because, inside the lambda, currentThread() would be the watchdog itself.
        Thread test = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                test.interrupt();
            } catch (InterruptedException stopped) {
                // The test went on in time.
            }
        });
        watchdog.start();
        return watchdog;
    }

    /** Programs, cache loads, failures and the compile threads' milliseconds, from stats(). */
    private static int[] counts() {
        Matcher matcher = COUNTS.matcher(ProgramLink.stats());
        // If stats() changes its wording, this fails and shows the text.
        assertTrue(matcher.find(), ProgramLink.stats());
        return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))};
    }
}
