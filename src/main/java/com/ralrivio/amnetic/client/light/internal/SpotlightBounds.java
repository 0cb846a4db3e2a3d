/*
 * Finds a conservative normalized screen rectangle around a spotlight cone, which the scattering
 * clip and the tile bounds both use. It projects the apex and four corners of a square that
 * encloses the cone's far cap. It then takes their clip-space extremes, maps them to 0..1, pads
 * them by a few pixels and clamps them. Wide or degenerate cones, and any corner at or behind the
 * near plane, give the full screen.
 */
package com.ralrivio.amnetic.client.light.internal;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Screen-space extent of a spotlight's cone silhouette. */
public final class SpotlightBounds {
	/**
	 * Cosines at or below this make the cap radius, which grows as the tangent, unbounded, so such
	 * cones take the full screen.
	 */
	private static final float MIN_COSINE = 0.001f;
    private static final float MIN_AXIS_LENGTH_SQUARED = 1.0e-8f;
    /**
     * Near-vertical axes would be almost parallel to world up, making the cross product
     * degenerate, so the x axis is used instead.
     */
    private static final float VERTICAL_AXIS = 0.9f;
    private static final float MIN_W = 1.0e-4f;
    private static final int CORNERS = 5;
     /** Padding in pixels added on each side of the projected bounds. */
    private static final float EDGE_PIXELS = 2f;

     private static final class Scratch {
        final Vector3f axis = new Vector3f();
        final Vector3f u = new Vector3f();
        final Vector3f v = new Vector3f();
    }

     /**
      * Per-thread vectors let concurrent callers avoid sharing and avoid allocating on each call.
      */
     private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

     private SpotlightBounds() {
    }

     /**
     * Writes {@code [minU, minV, maxU, maxV]} into {@code out}. Returns the full screen when
     * any vertex lies on or behind the clip plane, where projection has no finite bound.
     */
    public static void project(Matrix4fc viewProj, float x, float y, float z, float dx,
            float dy, float dz, float range, float cosOuter, int width, int height,
            float[] out) {
        if (cosOuter <= MIN_COSINE || range <= 0f) {
            full(out);
            return;
        }
        Scratch scratch = SCRATCH.get();
        Vector3f axis = scratch.axis.set(dx, dy, dz);
        if (axis.lengthSquared() < MIN_AXIS_LENGTH_SQUARED) {
            full(out);
            return;
        }
        axis.normalize();
        boolean world = Math.abs(axis.y) < VERTICAL_AXIS;
        Vector3f u = scratch.u.set(world ? 0f : 1f, world ? 1f : 0f, 0f).cross(axis)
                .normalize();
        Vector3f v = scratch.v.set(axis).cross(u);
        // This is range times the tangent of the outer angle; for example, cosOuter 0.8 gives sine
        // 0.6, so range 10 yields radius 7.5.
        float radius = range * (float) Math.sqrt(Math.max(0f,
                1f - cosOuter * cosOuter)) / cosOuter;
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        // Corner 0 is the apex; corners 1-4 span the square around the cone's far cap.
        for (int corner = 0; corner < CORNERS; corner++) {
            float px = x;
            float py = y;
            float pz = z;
            if (corner > 0) {
                // Bit 0 of corner minus one picks the sign along u and bit 1 the sign along v, so
                // corners 1 to 4 give (-,-), (+,-), (-,+) and (+,+).
                float a = (((corner - 1) & 1) == 0 ? -1 : 1) * radius;
                float b = (((corner - 1) & 2) == 0 ? -1 : 1) * radius;
                px += axis.x * range + u.x * a + v.x * b;
                py += axis.y * range + u.y * a + v.y * b;
                pz += axis.z * range + u.z * a + v.z * b;
            }
            // The fourth clip coordinate, taken from the matrix's fourth row.
            float w = viewProj.m03() * px + viewProj.m13() * py + viewProj.m23() * pz
                    + viewProj.m33();
             if (w <= MIN_W || !Float.isFinite(w)) {
                full(out);
                return;
            }
            float screenU = (viewProj.m00() * px + viewProj.m10() * py
                    + viewProj.m20() * pz + viewProj.m30()) / w;
            float screenV = (viewProj.m01() * px + viewProj.m11() * py
                    + viewProj.m21() * pz + viewProj.m31()) / w;
            if (!Float.isFinite(screenU) || !Float.isFinite(screenV)) {
                full(out);
                return;
            }
            minU = Math.min(minU, screenU);
            minV = Math.min(minV, screenV);
            maxU = Math.max(maxU, screenU);
            maxV = Math.max(maxV, screenV);
        }
         // Maps NDC -1..1 to 0..1 and widens by two pixels, so width 1920 subtracts about 0.00104.
         out[0] = clamp(minU * 0.5f + 0.5f - EDGE_PIXELS / width, 0f, 1f);
        out[1] = clamp(minV * 0.5f + 0.5f - EDGE_PIXELS / height, 0f, 1f);
        out[2] = clamp(maxU * 0.5f + 0.5f + EDGE_PIXELS / width, 0f, 1f);
        out[3] = clamp(maxV * 0.5f + 0.5f + EDGE_PIXELS / height, 0f, 1f);
    }

     /**
      * Writes the whole-screen rectangle as [0, 0, 1, 1].
      */
     public static void full(float[] out) {
        out[0] = out[1] = 0f;
        out[2] = out[3] = 1f;
    }

     private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
