/*
 * Projects the axis-aligned cube around a sphere (half-size radius) through a matrix and writes
 * the inclusive tile range {minColumn, minRow, maxColumn, maxRow} into bounds. Corners in front of
 * the w = MIN_W plane are divided directly, and cube edges crossing that plane add their crossing
 * points, so a cube reaching behind the camera still gets bounds. Non-finite input falls back to
 * the whole grid; a cube entirely off screen gets an empty range, max below min.
 */
package com.ralrivio.amnetic.client.light.internal;

import org.joml.Matrix4fc;

public final class LightTileBounds {
    private static final double MIN_W = 1.0E-6;
    private static final int CORNERS = 8;
    /**
     * Each thread gets its own corner and extent scratch, reused across calls instead of allocated
     * per light.
     */
    private static final ThreadLocal<Projection> PROJECTION = ThreadLocal.withInitial(Projection::new);

    private LightTileBounds() {
    }

    public static void project(Matrix4fc matrix, float x, float y, float z, float radius, int columns, int rows,
            int[] bounds) {
        Projection projected = PROJECTION.get();
        projected.reset();

        for (int corner = 0; corner < CORNERS; corner++) {
            // Bits 0, 1 and 2 of the corner pick the +radius side for x, y and z; corner 5 is (+x,
            // -y, +z).
            double a = x + ((corner & 1) == 0 ? -radius : radius);
            double b = y + ((corner & 2) == 0 ? -radius : radius);
            double c = z + ((corner & 4) == 0 ? -radius : radius);
            // JOML matrices are column-major, so mCR is column C, row R and this is row 0 of M
            // times (a, b, c, 1).
            double clipX = matrix.m00() * a + matrix.m10() * b + matrix.m20() * c + matrix.m30();
            double clipY = matrix.m01() * a + matrix.m11() * b + matrix.m21() * c + matrix.m31();
            double w = matrix.m03() * a + matrix.m13() * b + matrix.m23() * c + matrix.m33();
            // Stored before the finite check and the w test, because the edge pass below reads all
            // eight corners, including those behind the plane.
            projected.set(corner, clipX, clipY, w);
            if (!Double.isFinite(w) || !Double.isFinite(clipX) || !Double.isFinite(clipY)) {
                full(columns, rows, bounds);
                return;
            }
            if (w >= MIN_W) {
                projected.add(clipX, clipY, w);
            }
        }

        for (int corner = 0; corner < CORNERS; corner++) {
            // Axis takes 1, 2 and 4; pairing each corner that has the bit clear with the corner
            // that has it set visits each of the 12 cube edges once.
            for (int axis = 1; axis <= 4; axis <<= 1) {
                if ((corner & axis) == 0) {
                    projected.clipEdge(corner, corner | axis);
                }
            }
        }
        // If no point was added, min stays +infinity and max -infinity, so this test also yields
        // the empty range.
        if (projected.minX > 1.0 || projected.maxX < -1.0 || projected.minY > 1.0 || projected.maxY < -1.0) {
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = -1;
            bounds[3] = -1;
            return;
        }
        // NDC maps to tiles via (ndc * 0.5 + 0.5) * count, padded by one tile each side; with 16
        // columns, minX -0.5 gives 4 - 1 = 3 and maxX 0.5 gives 12 + 1 = 13.
        bounds[0] = Math.max(0, (int) Math.floor((Math.max(-1.0, projected.minX) * 0.5 + 0.5) * columns) - 1);
        bounds[1] = Math.max(0, (int) Math.floor((Math.max(-1.0, projected.minY) * 0.5 + 0.5) * rows) - 1);
        bounds[2] = Math.min(columns - 1, (int) Math.floor((Math.min(1.0, projected.maxX) * 0.5 + 0.5) * columns) + 1);
        bounds[3] = Math.min(rows - 1, (int) Math.floor((Math.min(1.0, projected.maxY) * 0.5 + 0.5) * rows) + 1);
    }

    public static void full(int columns, int rows, int[] bounds) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = columns - 1;
        bounds[3] = rows - 1;
    }

    private static final class Projection {
        final double[] x = new double[CORNERS];
        final double[] y = new double[CORNERS];
        final double[] w = new double[CORNERS];
        double minX;
        double minY;
        double maxX;
        double maxY;

        void reset() {
            minX = minY = Double.POSITIVE_INFINITY;
            maxX = maxY = Double.NEGATIVE_INFINITY;
        }

        void set(int corner, double clipX, double clipY, double clipW) {
            x[corner] = clipX;
            y[corner] = clipY;
            w[corner] = clipW;
        }

        void clipEdge(int from, int to) {
            double wFrom = w[from];
            double wTo = w[to];
            boolean visibleFrom = wFrom >= MIN_W;
            boolean visibleTo = wTo >= MIN_W;
            if (visibleFrom == visibleTo) {
                return;
            }
            // t is where the linearly interpolated w reaches MIN_W; the point is added with w =
            // MIN_W, so its divided coordinates can be very large and are clamped to [-1, 1]
            // later.
            double t = (MIN_W - wFrom) / (wTo - wFrom);
            add(x[from] + t * (x[to] - x[from]), y[from] + t * (y[to] - y[from]), MIN_W);
        }

        void add(double px, double py, double pw) {
            px /= pw;
            py /= pw;
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }
    }
}
