package com.ralrivio.amnetic.client.model.internal;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds a part's joint palette and skins its vertices on the CPU.
 */
public final class Skinning {
    private Skinning() {
    }

    /** Parents before children, so a single pass can build every world transform. */
    public static int[] order(ModelIR ir) {
        int count = ir.nodes().size();
        int[] out = new int[count];
        boolean[] placed = new boolean[count];
        int at = 0;
        for (int i = 0; i < count; i++) at = place(ir, i, placed, out, at, 0);
        return out;
    }

    private static int place(ModelIR ir, int node, boolean[] placed, int[] out, int at, int depth) {
        if (placed[node]) return at;
        int parent = ir.nodes().get(node).parent;
        // An out-of-range or self parent is treated as a root. The depth cap ends recursion around
        // a parent cycle after count steps.
        if (parent >= 0 && parent < placed.length && parent != node
            && depth < placed.length) at = place(ir, parent, placed, out, at, depth + 1);
        // Around a cycle, the recursion can come back to and place this node itself. The check
        // stops it landing twice in the output.
        if (placed[node]) return at; // the walk above reached it
        placed[node] = true;
        out[at] = node;
        return at + 1;
    }

    /**
     * Each node's rest-pose world transform — the pose the model ships in, before any clip moves it.
     */
    public static Matrix4f[] restPose(ModelIR ir) {
        int count = ir.nodes().size();
        Matrix4f[] world = new Matrix4f[count];
        for (int node : order(ir)) {
            ModelIR.Node n = ir.nodes().get(node);
            Matrix4f local = new Matrix4f().translationRotateScale(n.t, n.r, n.s);
            int parent = n.parent;
            // A parent with no transform yet, which only happens with bad or cyclic parents,
            // leaves the node at its local transform.
            world[node] = (parent >= 0 && parent < count && world[parent] != null)
                ? new Matrix4f(world[parent]).mul(local) : local;
        }
        return world;
    }

    /** One palette row: {@code pose(node) * inverseBind}, or identity for an inert joint. */
    public static Matrix4f joint(ModelIR.Part part, Matrix4f[] pose, int j, Matrix4f out) {
        int node = part.jointNodes[j];
        // The multiply writes into out and leaves pose unchanged. An inert joint gives identity,
        // so its vertices keep their stored position.
        return (pose == null || node < 0 || node >= pose.length || pose[node] == null)
            ? out.identity() : pose[node].mul(part.inverseBind[j], out);
    }

    /** The part's palette; a joint whose node is inert falls back to identity. */
    public static Matrix4f[] palette(ModelIR.Part part, Matrix4f[] pose) {
        Matrix4f[] out = new Matrix4f[part.jointCount()];
        for (int j = 0; j < out.length; j++) out[j] = joint(part, pose, j, new Matrix4f());
        return out;
    }

    /** One vertex at the current pose, in the model's own space. */
    public static Vector3f position(ModelIR.Part part, Matrix4f[] palette, int v, Vector3f out) {
        // Vertices are eight floats each, with the position in the first three.
        int o = v * 8;
        float x = part.vertices[o], y = part.vertices[o + 1], z = part.vertices[o + 2];
        float sx = 0, sy = 0, sz = 0;
        // Weights are used as given, not normalised. If all four are zero or skipped, the vertex
        // lands at the origin.
        for (int k = 0; k < 4; k++) {
            float w = part.jointWeights[v * 4 + k];
            int j = (int) part.jointIndices[v * 4 + k];
            if (w == 0f || j < 0 || j >= palette.length) continue;
            Matrix4f m = palette[j];
            // JOML is column-major, so m30, m31 and m32 hold the translation. This computes m
            // times (x, y, z, 1).
            sx += w * (m.m00() * x + m.m10() * y + m.m20() * z + m.m30());
            sy += w * (m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
            sz += w * (m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
        }
        return out.set(sx, sy, sz);
    }

    /** Grows {@code min}/{@code max} over the part's posed vertices. */
    public static void bounds(ModelIR.Part part, Matrix4f[] pose, Vector3f min, Vector3f max) {
        Matrix4f[] palette = palette(part, pose);
        Vector3f v = new Vector3f();
        int count = part.vertexCount();
        for (int i = 0; i < count; i++) {
            position(part, palette, i, v);
            min.min(v);
            max.max(v);
        }
    }
}
