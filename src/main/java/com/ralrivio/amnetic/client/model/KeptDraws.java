package com.ralrivio.amnetic.client.model;

import com.ralrivio.amnetic.client.material.SurfaceInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Draws a model keeps from one call to the next, with their world bounds, light and LOD level held beside them.
 */
public final class KeptDraws {
    /**
     * Each instance is relit once every 64 frames. Indices are spread so that about one in 64
     * comes up each frame.
     */
    private static final int RELIGHT_FRAMES = 64;

    private final Model model;
    private final List<Model.Draw> draws = new ArrayList<>();
    /** World bounds per draw, six floats each: min x, y, z then max x, y, z. */
    private float[] boxes = new float[0];
    /** Light per draw, two floats each; NaN until it is first lit. */
    private float[] light = new float[0];
    /** LOD level per draw, or -1 until one is chosen. */
    private int[] levels = new int[0];
    private int relight;
    private int version;

    KeptDraws(Model model) {
        this.model = model;
    }

    public void add(Matrix4fc world, SurfaceInputs inputs, ModelLook look, Object key, float lodPixels) {
        int index = draws.size();
        // This is a copy, so the caller may reuse its matrix after the call.
        Matrix4f owned = new Matrix4f(world);
        draws.add(new Model.Draw(owned, null, Float.NaN, Float.NaN, Float.NaN,
            inputs, look, key, lodPixels));
        // The three arrays always grow together. Capacity is at least 16, otherwise twice the
        // needed count: adding index 16 at capacity 16 grows it to 34.
        if (boxes.length < (index + 1) * 6) {
            int capacity = Math.max(16, (index + 1) * 2);
            boxes = Arrays.copyOf(boxes, capacity * 6);
            light = Arrays.copyOf(light, capacity * 2);
            levels = Arrays.copyOf(levels, capacity);
        }
        // A look with a piece is bounded by that piece under its frame. Anything else uses the
        // whole model's local bounds.
        Model.Piece piece = look == null ? null : look.piece();
        Vector3f lo = new Vector3f();
        Vector3f hi = new Vector3f();
        if (piece != null) {
            lo.set(piece.min());
            hi.set(piece.max());
            // Multiplying a copy leaves the draw's own matrix unchanged.
            new Matrix4f(owned).mul(piece.frame()).transformAab(lo, hi, lo, hi);
        } else {
            model.localBounds(lo, hi);
            owned.transformAab(lo, hi, lo, hi);
        }
        boxes[index * 6] = lo.x;
        boxes[index * 6 + 1] = lo.y;
        boxes[index * 6 + 2] = lo.z;
        boxes[index * 6 + 3] = hi.x;
        boxes[index * 6 + 4] = hi.y;
        boxes[index * 6 + 5] = hi.z;
        // NaN marks the draw as unlit, so internalRelight picks it up on the next check.
        light[index * 2] = Float.NaN;
        light[index * 2 + 1] = Float.NaN;
        levels[index] = -1;
        // The version changes on every add and clear, which tells holders of the arrays their
        // contents moved.
        version++;
    }

    /**
     * The arrays keep their old contents. Add rewrites every slot of an index before it is used
     * again.
     */
    public void clear() {
        draws.clear();
        version++;
    }

    public int size() {
        return draws.size();
    }

    public int version() {
        return version;
    }

    /** @internal */
    public Model.Draw internalDraw(int index) {
        return draws.get(index);
    }

    /** @internal */
    public List<Model.Draw> internalDraws() {
        return draws;
    }

    /** @internal */
    public float[] internalBoxes() {
        return boxes;
    }

    /** @internal */
    public float[] internalLight() {
        return light;
    }

    /** @internal */
    public int[] internalLevels() {
        return levels;
    }

    /** @internal True when this instance's light comes up for a fresh look this frame. */
    public boolean internalRelight(int index) {
        // With relight at 5, the periodic picks are indices 5, 69, 133 and so on.
        return Float.isNaN(light[index * 2]) || index % RELIGHT_FRAMES == relight;
    }

    /** @internal */
    public void internalNextFrame() {
        relight = (relight + 1) % RELIGHT_FRAMES;
    }
}
