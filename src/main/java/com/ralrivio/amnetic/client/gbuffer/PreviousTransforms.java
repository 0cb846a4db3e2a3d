package com.ralrivio.amnetic.client.gbuffer;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Each object's transform from the frame before, which a vertex shader needs next to this frame's
 * model-view-projection to get each pixel's velocity.
 *
 * That past transform is the one thing a pass cannot rebuild on its own: the object has no history
 * the shader can read. It has to be remembered here.
 *
 * Keys are held weakly; use whatever identifies the object.
 */
public final class PreviousTransforms<K> {
    private static final class Seen {
        final Matrix4f last = new Matrix4f(); // matrix that drew it last frame
        final Matrix4f now = new Matrix4f();  // matrix just used; next frame's "last"
        long frame;
    }

    private final Map<K, Seen> seen = new WeakHashMap<>();

    /** {@code current} is this frame's model-view-projection; returns the previous frame's. */
    public Matrix4fc of(K key, Matrix4fc current) {
        long frame = GBuffer.frame();
        Seen s = seen.get(key);
        // On first sight the previous transform equals the current one, so the object reports zero
        // velocity instead of a jump from the identity matrix.
        if (s == null) {
            s = new Seen();
            s.last.set(current);
            s.now.set(current);
            s.frame = frame;
            seen.put(key, s);
            return s.last;
        }
        // Only the first call in a frame moves the history. Later calls in the same frame just
        // overwrite "now", so the last call of a frame wins.
        if (s.frame != frame) {
            // Last frame was drawn — promote its matrix. If not, frames were skipped and the stale
            // matrix would make the object smear across the screen. Hold still instead.
            s.last.set(s.frame == frame - 1 ? s.now : current);
            s.frame = frame;
        }
        s.now.set(current);
        return s.last;
    }

    public void clear() {
        seen.clear();
    }
}
