package com.ralrivio.amnetic.client.render;

/**
 * Tracks nesting of native command batches. Batches may nest.
 */
public final class NativeCommandBatch {
    private NativeCommandBatch() {}

    private static int depth;
    private static boolean pending;

    public static void begin() {
        depth++;
    }

    /** If a batch is active, marks work as pending and returns true; otherwise returns false. */
    public static boolean defer() {
        // Outside any batch the caller must do the work itself.
        if (depth == 0) return false;
        pending = true;
        return true;
    }

    /** Returns true when the outermost batch ends with deferred work, which the caller then does. */
    public static boolean end() {
        // Calling end() without a matching begin() throws, so depth never goes negative.
        if (depth == 0) throw new IllegalStateException("Unbalanced native command batch");
        if (--depth > 0 || !pending) return false;
        pending = false;
        return true;
    }
}
