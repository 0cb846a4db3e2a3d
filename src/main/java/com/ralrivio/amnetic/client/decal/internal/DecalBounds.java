/*
 * Projects a unit box, placed by a box-to-world matrix, through a view-projection matrix and finds
 * the pixel rectangle it covers, then drives the OpenGL scissor test with that rectangle. compute
 * must return true before rect, pixels or apply read the result. begin saves the scissor-enable
 * state that end restores, so the two bracket any apply calls. The corner vectors and the
 * rectangle are reused on every call.
 */
package com.ralrivio.amnetic.client.decal.internal;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

public final class DecalBounds {
    private static final int CORNERS = 8;
    /**
     * Threshold on clip w: corners with w at or below it count as behind the camera, and edges
     * that cross it are cut where w equals it.
     */
    private static final float EPS = 0.001F;
    /**
     * Last result as {x, y, width, height} in pixels from the bottom-left, the order glScissor
     * takes; rect() returns this same array, so the next compute overwrites it.
     */
    private final int[] rect = new int[4];
    private boolean savedScissor;
    private float bx0;
    private float by0;
    private float bx1;
    private float by1;
    private final Vector4f[] clip = new Vector4f[CORNERS];

    public DecalBounds() {
        for (int i = 0; i < CORNERS; i++) {
            this.clip[i] = new Vector4f();
        }

    }

    public boolean compute(Matrix4f viewProj, Matrix4f boxToWorld, boolean centered, int width, int height) {
        int outLeft = 0;
        int outRight = 0;
        int outBottom = 0;
        int outTop = 0;
        float lo = centered ? -0.5F : 0.0F;
        float hi = centered ? 0.5F : 1.0F;

        int i;
        for(i = 0; i < CORNERS; ++i) {
            // Bits 0, 1 and 2 of i pick the low or high end on x, y and z, so the eight values of
            // i give each corner once; with centered true, i = 5 is (0.5, -0.5, 0.5).
            Vector4f c = this.clip[i].set((i & 1) == 0 ? lo : hi, (i & 2) == 0 ? lo : hi, (i & 4) == 0 ? lo : hi, 1.0F);
            boxToWorld.transform(c);
            viewProj.transform(c);
            if (c.x < -c.w) {
                ++outLeft;
            }

            if (c.x > c.w) {
                ++outRight;
            }

            if (c.y < -c.w) {
                ++outBottom;
            }

            if (c.y > c.w) {
                ++outTop;
            }
        }

        // All eight corners beyond one clip plane means the box cannot reach the screen.
        if (outLeft != CORNERS && outRight != CORNERS && outBottom != CORNERS && outTop != CORNERS) {
            this.bx0 = Float.MAX_VALUE;
            this.by0 = Float.MAX_VALUE;
            this.bx1 = -Float.MAX_VALUE;
            this.by1 = -Float.MAX_VALUE;

            for(i = 0; i < CORNERS; ++i) {
                Vector4f a = this.clip[i];
                if (a.w > EPS) {
                    this.add(a.x / a.w, a.y / a.w);
                }

                // Edges crossing the near plane contribute their intersection point
                for(int bit = 1; bit < CORNERS; bit <<= 1) {
                    if ((i & bit) == 0) {
                        Vector4f b = this.clip[i | bit];
                        if ((a.w > EPS) != (b.w > EPS)) {
                            // t puts the point at w = EPS, so dividing by EPS below is its
                            // perspective divide; a.w = -1 and b.w = 1 give t = 1.001 / 2 =
                            // 0.5005.
                            float t = (EPS - a.w) / (b.w - a.w);
                            float x = a.x + (b.x - a.x) * t;
                            float y = a.y + (b.y - a.y) * t;
                            this.add(x / EPS, y / EPS);
                        }
                    }
                }
            }

            // A still-inverted range means no corner and no crossing edge lay in front of the
            // camera.
            if (this.bx0 > this.bx1) {
                return false;
            } else {
                // NDC -1..1 maps to 0..width, rounded outward and padded one pixel: with width
                // 1920, bx0 = -0.5 gives 480 - 1 = 479 and bx1 = 0.5 gives 1440 + 1 = 1441.
                int x0 = (int)Math.floor((clampNdc(this.bx0) * 0.5F + 0.5F) * width) - 1;
                int y0 = (int)Math.floor((clampNdc(this.by0) * 0.5F + 0.5F) * height) - 1;
                int x1 = (int)Math.ceil((clampNdc(this.bx1) * 0.5F + 0.5F) * width) + 1;
                int y1 = (int)Math.ceil((clampNdc(this.by1) * 0.5F + 0.5F) * height) + 1;
                x0 = Math.max(0, x0);
                y0 = Math.max(0, y0);
                x1 = Math.min(width, x1);
                y1 = Math.min(height, y1);
                if (x1 > x0 && y1 > y0) {
                    this.rect[0] = x0;
                    this.rect[1] = y0;
                    this.rect[2] = x1 - x0;
                    this.rect[3] = y1 - y0;
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private void add(float x, float y) {
        this.bx0 = Math.min(this.bx0, x);
        this.bx1 = Math.max(this.bx1, x);
        this.by0 = Math.min(this.by0, y);
        this.by1 = Math.max(this.by1, y);
    }

    private static float clampNdc(float v) {
        return Math.max(-1.0F, Math.min(1.0F, v));
    }

    public int[] rect() {
        return this.rect;
    }

    public int pixels() {
        return this.rect[2] * this.rect[3];
    }

    public void begin() {
        // Remembered so end restores the caller's scissor state instead of always disabling it.
        this.savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    public void apply() {
        GL11.glScissor(this.rect[0], this.rect[1], this.rect[2], this.rect[3]);
    }

    public void end() {
        if (this.savedScissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
        } else {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

    }
}
