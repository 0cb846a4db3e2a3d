package com.ralrivio.amnetic.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.ARBParallelShaderCompile;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRParallelShaderCompile;

import static org.lwjgl.opengl.GL11.glFinish;
import static org.lwjgl.opengl.GL11C.GL_FALSE;
import static org.lwjgl.opengl.GL20.glAttachShader;
import static org.lwjgl.opengl.GL20.glBindAttribLocation;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDeleteShader;
import static org.lwjgl.opengl.GL20.glDetachShader;
import static org.lwjgl.opengl.GL20.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glLinkProgram;
import static org.lwjgl.opengl.GL20.glShaderSource;
import static org.lwjgl.opengl.GL20C.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20C.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20C.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20C.GL_VERTEX_SHADER;

/**
 * One shader program. It is loaded from the program cache or compiled and
 * linked on a compile thread when one is available, otherwise on the
 * calling thread, where the driver's parallel compile may finish it in the
 * background.
 *
 * Lifecycle is single-owner. ready() polls, program() finishes and hands
 * over, after that the caller owns the program. Until then delete() cleans
 * up.
 */
public final class ProgramLink {
    /**
     * Queried only on the driver's parallel-compile path, where the link was started on this
     * thread.
     */
    private static final int COMPLETION_STATUS = KHRParallelShaderCompile.GL_COMPLETION_STATUS_KHR;
    /** Without parallel compile, the least gap between two blocking finishes in ready(). */
    private static final long BLOCKING_GAP = 16_000_000L;

    /** Build claim, exactly one of the worker and a waiting caller takes it. */
    private static final int QUEUED = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;
    /** A waiter took the build back, the worker must skip the entry it pulls later. */
    private static final int TAKEN_BACK = 3;

    /**
     * Computed once. The first call also starts the compile threads, so it must come from the
     * thread holding the main context.
     */
    private static Boolean parallel;
    /** When the last blocking finish ran, bounds the blocking fallback below. */
    private static long lastBlockingFinish;

    /** Diagnostics for stats(), races between threads lose a sample at most. */
    private static int started;
    private static final AtomicInteger CACHED = new AtomicInteger();
    private static final AtomicInteger FAILED = new AtomicInteger();
    private static long waitedNanos;
    private static long forcedNanos;
    private static long checkNanos;
    private static final AtomicLong WORKER_NANOS = new AtomicLong();

    private final String name;
    private final List<Stage> stages;
    private final List<Attribute> attributes;
    private final boolean soon;
    /** FIFO order, breaks ties inside the compile heap. */
    final long order;

    private int program;
    private int[] shaders;
    private String key;
    private boolean done;
    private boolean failed;
    private boolean fromCache;
    private boolean taken;
    private String problem;
    private int failedStage = -1;
    /**
     * -1 means not handed to a compile thread: built here or loaded from the cache. 0 and above
     * follow the claim constants.
     */
    private final AtomicInteger state = new AtomicInteger(-1);
    private final CountDownLatch built = new CountDownLatch(1);

    /**
     * Only incremented by the constructor on the submitting thread, so order is unique and
     * increasing there.
     */
    private static long submitted;

    public record Stage(int type, String source, String label) {
    }

    /** Also part of the cache key, through attributes.toString(). */
    private record Attribute(int index, String name) {
    }

    private ProgramLink(String name, List<Stage> stages, List<Attribute> attributes, boolean soon) {
        this.name = name;
        this.stages = stages;
        this.attributes = attributes;
        this.soon = soon;
        // Equal soon flags then build in this order.
        this.order = submitted++;
    }

    boolean soon() {
        return soon;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /** A vertex and fragment program through the same queue, both stages labelled with the name. */
    public static ProgramLink start(String name, String vertex, String fragment) {
        return builder(name).vertex(vertex, name).fragment(fragment, name).start();
    }

    /** Our compile threads or the driver's parallel compile. True means submitting first is the cheap path. */
    public static boolean parallel() {
        if (parallel == null) {
            boolean worker = ProgramWorker.available();
            GLCapabilities caps = GL.getCapabilities();
            boolean khr = caps.GL_KHR_parallel_shader_compile;
            boolean arb = caps.GL_ARB_parallel_shader_compile;
            boolean driver = (khr || arb) && !"false".equals(System.getProperty("amnetic.parallelCompile"));
            // Let the driver pick its compiler thread count.
            if (driver && khr) {
                // KHR is preferred when both extensions are present. amnetic.parallelCompile set
                // to false uses neither.
                KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(-1);
            } else if (driver) {
                ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(-1);
            }
            parallel = worker || driver;
        }
        return parallel;
    }

    public static String stats() {
        String how = ProgramWorker.available()
                ? ProgramWorker.threads() + " compile threads worked " + ms(WORKER_NANOS.get()) + " ms"
                : parallel() ? "the driver compiled in parallel" : "the driver compiled in place";
        return started + " programs, " + CACHED.get() + " from the program cache, "
                + FAILED.get() + " failed, "
                + how + ", the render thread spent " + ms(waitedNanos) + " ms, "
                + ms(forcedNanos) + " ms of it waiting on ones needed early, "
                + ms(checkNanos) + " ms checking shaders";
    }

    private static long ms(long nanos) {
        return nanos / 1_000_000;
    }

    private void begin() {
        long t0 = System.nanoTime();
        started++;
        parallel();
        // The key is computed before submit, so the compile thread reads it already set.
        key = ProgramCache.enabled() ? ProgramCache.key(stages, attributes.toString()) : null;
        if (ProgramWorker.available()) {
            // A compile thread loads or links it.
            state.set(QUEUED);
            ProgramWorker.submit(this);
        } else if (key == null || !fromCacheNow()) {
            compileAndLink();
        }
        waitedNanos += System.nanoTime() - t0;
    }

    /** Worker side claim, only the winner builds. */
    boolean claim() {
        return state.compareAndSet(QUEUED, RUNNING);
    }

    void buildOnWorker() {
        long t0 = System.nanoTime();
        try {
            build();
        } catch (RuntimeException e) {
            // Reported through failed() and problem() like a rejected link.
            failed = true;
            problem = String.valueOf(e);
            // No shader cleanup is attempted, and the program is reported as 0.
            program = 0;
            done = true;
        }
        // Make the results visible to the other contexts before signaling.
        glFinish();
        WORKER_NANOS.addAndGet(System.nanoTime() - t0);
        // DONE is set before the latch opens. ready() reads state and never waits on the latch.
        state.set(DONE);
        built.countDown();
    }

    private void build() {
        if (key != null && fromCacheNow()) {
            return;
        }
        compileAndLink();
        finish();
    }

    /** Loads the cached binary, false on a miss or a refused one. */
    private boolean fromCacheNow() {
        int loaded = ProgramCache.load(key);
        if (loaded == 0) {
            return false;
        }
        program = loaded;
        fromCache = true;
        done = true;
        CACHED.incrementAndGet();
        return true;
    }

    private void compileAndLink() {
        program = glCreateProgram();
        shaders = new int[stages.size()];
        for (int i = 0; i < shaders.length; i++) {
            Stage stage = stages.get(i);
            int shader = glCreateShader(stage.type());
            glShaderSource(shader, stage.source());
            glCompileShader(shader);
            glAttachShader(program, shader);
            shaders[i] = shader;
        }
        for (Attribute attribute : attributes) {
            glBindAttribLocation(program, attribute.index(), attribute.name());
        }
        // Without a key there is no place to save a binary, so the hint is left off.
        if (key != null) {
            ProgramCache.retrievable(program);
        }
        glLinkProgram(program);
    }

    /**
     * Never waits on a compile thread. Without parallel compile the
     * blocking finish runs at most once per BLOCKING_GAP, every other call
     * answers no.
     */
    public boolean ready() {
        int s = state.get();
        // The compile thread ran finish itself. TAKEN_BACK means the taker already built the link
        // or deleted it.
        if (s >= 0) {
            // Queued or building on our worker, the worker takes the finish.
            return s == DONE || s == TAKEN_BACK;
        }
        if (done) {
            return true;
        }
        // With compile threads present the state branch above already answered, so parallel() here
        // means the driver's own parallel compile.
        if (parallel()) {
            if (glGetProgrami(program, COMPLETION_STATUS) == GL_FALSE) {
                return false;
            }
        } else {
            long now = System.nanoTime();
            // The gap is shared by all links. With 50 links pending and no parallel compile, they
            // finish one per call at least 16 ms apart, over about 800 ms.
            if (now - lastBlockingFinish < BLOCKING_GAP) {
                return false;
            }
            lastBlockingFinish = now;
        }
        long t0 = System.nanoTime();
        finish();
        waitedNanos += System.nanoTime() - t0;
        return true;
    }

    /** Finishes and hands over ownership, throws if the object did not link. */
    public int program() {
        await();
        if (failed) {
            throw new RuntimeException(name + ": " + problem);
        }
        // From here on delete() does nothing and the caller must delete the program.
        taken = true;
        return program;
    }

    /** Waits for the build. A rejected link throws from program(). */
    public boolean failed() {
        await();
        return failed;
    }

    /** Did this object come from the program cache. */
    public boolean fromCache() {
        return fromCache;
    }

    public String problem() {
        return problem;
    }

    /** The index of the first stage that did not compile, -1 when none. */
    public int failedStage() {
        return failedStage;
    }

    public void delete() {
        if (taken) {
            return;
        }
        if (state.get() >= 0) {
            // Still queued, cancel it so the worker skips it.
            if (state.compareAndSet(QUEUED, TAKEN_BACK)) {
                done = true;
                return;
            }
            // Already building on a compile thread, wait for it. A taken-back link was built or
            // dropped on this thread, so there is nothing to wait for.
            if (state.get() != TAKEN_BACK) {
                awaitWorker();
            }
        }
        if (shaders != null) {
            for (int shader : shaders) {
                glDeleteShader(shader);
            }
            shaders = null;
        }
        if (program != 0) {
            glDeleteProgram(program);
        }
        program = 0;
        done = true;
    }

    private void await() {
        int s = state.get();
        // Any finish already ran in one of these states, so there is nothing to wait for.
        if (s == DONE || s == TAKEN_BACK || (s < 0 && done)) {
            return;
        }
        long t0 = System.nanoTime();
        if (s < 0) {
            // Built on this thread, finish it now.
            finish();
        } else if (state.compareAndSet(QUEUED, TAKEN_BACK)) {
            // Still queued, take the build back and run it here.
            build();
        } else {
            // Already building on a compile thread, wait for it.
            awaitWorker();
        }
        forcedNanos += System.nanoTime() - t0;
        waitedNanos += System.nanoTime() - t0;
    }

    private void awaitWorker() {
        try {
            built.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(name + ": interrupted while waiting for the compile thread", e);
        }
    }

    /** Fetches the verdict, stores a fresh binary, retires the sources. */
    private void finish() {
        boolean linked = glGetProgrami(program, GL_LINK_STATUS) != GL_FALSE;
        if (!linked) {
            StringBuilder log = new StringBuilder();
            // Every failing stage is logged, but only the first sets failedStage.
            for (int i = 0; i < shaders.length; i++) {
                if (glGetShaderi(shaders[i], GL_COMPILE_STATUS) == GL_FALSE) {
                    if (failedStage < 0) {
                        failedStage = i;
                    }
                    log.append(stages.get(i).label()).append(": ").append(glGetShaderInfoLog(shaders[i])).append('\n');
                }
            }
            // Nothing actionable in the shaders, the link itself rejected the object.
            if (failedStage < 0) {
                log.append(glGetProgramInfoLog(program));
            }
            problem = log.toString().strip();
            failed = true;
            FAILED.incrementAndGet();
        } else if (key != null) {
            ProgramCache.store(key, program);
        }
        // A linked program keeps working after its shaders are detached and deleted.
        for (int shader : shaders) {
            glDetachShader(program, shader);
            glDeleteShader(shader);
        }
        shaders = null;
        if (failed) {
            glDeleteProgram(program);
            program = 0;
        }
        done = true;
    }

    public static final class Builder {
        private final String name;
        private final List<Stage> stages = new ArrayList<>();
        private final List<Attribute> attributes = new ArrayList<>();
        private boolean soon;

        private Builder(String name) {
            this.name = name;
        }

        public Builder vertex(String source, Object label) {
            return stage(GL_VERTEX_SHADER, source, label);
        }

        public Builder fragment(String source, Object label) {
            return stage(GL_FRAGMENT_SHADER, source, label);
        }

        public Builder stage(int type, String source, Object label) {
            stages.add(new Stage(type, source, String.valueOf(label)));
            return this;
        }

        public Builder attribute(int index, String attribute) {
            attributes.add(new Attribute(index, attribute));
            return this;
        }

        public Builder soon() {
            this.soon = true;
            return this;
        }

        /**
         * Compiles the stages without linking and returns the first
         * compile log, or null when all compiled. Sources the program cache
         * marked as accepted earlier skip the compile outright.
         */
        public String check() {
            long t0 = System.nanoTime();
            parallel();
            // The "check" key and the stages alone make these marks distinct from program keys.
            // Attribute bindings are left out because nothing is linked.
            String key = ProgramCache.enabled() ? ProgramCache.key(stages, "check") : null;
            String problem = null;
            if (key == null || !ProgramCache.checked(key)) {
                int[] shaders = new int[stages.size()];
                // All stages are compiled before any status is read, so a driver compiling in
                // parallel can work on them together.
                for (int i = 0; i < shaders.length; i++) {
                    shaders[i] = glCreateShader(stages.get(i).type());
                    glShaderSource(shaders[i], stages.get(i).source());
                    glCompileShader(shaders[i]);
                }
                // First fail wins and the rest still get deleted.
                for (int shader : shaders) {
                    if (problem == null && glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
                        problem = glGetShaderInfoLog(shader);
                    }
                    glDeleteShader(shader);
                }
                // A mark is written only when every stage compiled, so a failure is checked again
                // next time.
                if (problem == null && key != null) {
                    ProgramCache.markChecked(key);
                }
            }
            waitedNanos += System.nanoTime() - t0;
            checkNanos += System.nanoTime() - t0;
            return problem;
        }

        public ProgramLink start() {
            // Copies taken here mean later builder calls change neither this link nor its cache
            // key.
            ProgramLink link = new ProgramLink(name, List.copyOf(stages), List.copyOf(attributes), soon);
            link.begin();
            return link;
        }
    }
}
