/*
 * Holds the CPU-side state of one film patch over a resX by resZ grid anchored at originX, minY
 * and originZ. That state is two native RGBA8 buffers, a count of non-empty cells and a dirty row
 * range. The public editors write clamped bytes into the buffers, adjust the count and widen the
 * dirty range to the touched row; the constructor and clearAll mark every row. The editors return
 * early once remove has been called or freeCpu has released the buffers, so later edits are
 * dropped.
 */
package com.ralrivio.amnetic.client.decal;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/// Mutable handle for one interactive film patch.
///
/// CPU storage is two RGBA8 grids of `resX * resZ` cells. Edits mark a dirty row range.
public final class FilmDecal {
    final double originX;
    final double originZ;
    final double minY;
    final float sizeX;
    final float sizeY;
    final float sizeZ;
    final int resX;
    final int resZ;

    FilmLook look;
    float opacity = 1f;
    boolean removed;

    // A: thickness strength, wetness, stain, normalized flow metadata.
    // B: floor height (never 0), age, sky light, block light.
    ByteBuffer fieldA;
    ByteBuffer fieldB;
    /**
     * An empty range has dirtyMin above dirtyMax; mark only widens it, so rows lying between two
     * edited rows are covered too.
     */
    int dirtyMin = Integer.MAX_VALUE, dirtyMax = -1;
    int texA, texB;
    /**
     * Number of cells whose thickness or stain byte is non-zero; isEmpty treats zero or below as
     * empty.
     */
    int nonEmpty;

    FilmDecal(double ox, double oy, double oz, float sx, float sy, float sz,
              int resX, int resZ, FilmLook look) {
        this.originX = ox;
        this.originZ = oz;
        this.minY = oy;
        this.sizeX = sx;
        this.sizeY = sy;
        this.sizeZ = sz;
        // Resolutions below 1 are raised to 1, so the buffers are never zero-sized.
        this.resX = Math.max(1, resX);
        this.resZ = Math.max(1, resZ);
        this.look = look;
        fieldA = MemoryUtil.memCalloc(this.resX * this.resZ * 4);
        fieldB = MemoryUtil.memCalloc(this.resX * this.resZ * 4);
        // Every cell starts with full sky light (byte 2 of field B) and zero in every other byte.
        for (int i = 0; i < this.resX * this.resZ; i++) fieldB.put(i * 4 + 2, (byte) 255);
        markAll();
    }

    public FilmDecal texel(int x, int z, float localY, float thickness, float water, float stain,
                           float age, float flow) {
        if (removed || fieldA == null || x < 0 || z < 0 || x >= resX || z >= resZ) return this;
        int i = (z * resX + x) * 4;
        // A cell counts as empty only when both its thickness and stain bytes are zero; water and
        // flow alone leave it empty.
        boolean wasEmpty = (fieldA.get(i) | fieldA.get(i + 2)) == 0;
        // Thickness is stored as the square root of its fraction of the look's maximum.
        fieldA.put(i, unorm((float) Math.sqrt(Math.max(0f, thickness) / look.maxThickness)));
        // With maxThickness 0.05, a thickness of 0.0125 stores sqrt(0.25) = 0.5, i.e. byte 128;
        // water, stain and flow are stored as plain clamped fractions.
        fieldA.put(i + 1, unorm(water));
        fieldA.put(i + 2, unorm(stain));
        fieldA.put(i + 3, unorm(flow));
        // Floor height is the fraction of sizeY above minY; the & 0xFF turns a full-height byte
        // (-1 as signed) back into 255, so Math.max only lifts 0 to 1.
        fieldB.put(i, (byte) Math.max(1, unorm((float) ((localY - minY) / sizeY)) & 0xFF));
        fieldB.put(i + 1, unorm(age));
        boolean empty = (fieldA.get(i) | fieldA.get(i + 2)) == 0;
        // nonEmpty changes only on an empty/non-empty transition, so repeated writes to one cell
        // count it once.
        if (wasEmpty != empty) nonEmpty += empty ? -1 : 1;
        mark(z);
        return this;
    }

    public FilmDecal light(int x, int z, float sky, float block) {
        if (removed || fieldA == null || x < 0 || z < 0 || x >= resX || z >= resZ) return this;
        int i = (z * resX + x) * 4;
        fieldB.put(i + 2, unorm(sky));
        fieldB.put(i + 3, unorm(block));
        mark(z);
        return this;
    }

    public FilmDecal clearTexel(int x, int z) {
        if (removed || fieldA == null || x < 0 || z < 0 || x >= resX || z >= resZ) return this;
        int i = (z * resX + x) * 4;
        // Only field A is reset; floor, age and light in field B stay as they were.
        if ((fieldA.get(i) | fieldA.get(i + 2)) != 0) nonEmpty--;
        fieldA.putInt(i, 0);
        mark(z);
        return this;
    }

    public FilmDecal clearAll() {
        if (removed || fieldA == null) return this;
        for (int i = 0; i < resX * resZ; i++) fieldA.putInt(i * 4, 0);
        nonEmpty = 0;
        markAll();
        return this;
    }

    /**
     * The look is held by reference, so later changes to a shared FilmLook reach this decal;
     * FilmLook.copy gives an independent one.
     */
    public FilmDecal look(FilmLook look) { this.look = look; return this; }

    public FilmDecal opacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
        return this;
    }

    public boolean isEmpty() { return nonEmpty <= 0; }

    public boolean isRemoved() { return removed; }

    public FilmLook look() { return look; }

    public int resX() { return resX; }

    public int resZ() { return resZ; }

    public double originX() { return originX; }

    public double originZ() { return originZ; }

    public double minY() { return minY; }

    public float sizeX() { return sizeX; }

    public float sizeY() { return sizeY; }

    public float sizeZ() { return sizeZ; }

    public void remove() { removed = true; }

    private void mark(int z) {
        dirtyMin = Math.min(dirtyMin, z);
        dirtyMax = Math.max(dirtyMax, z);
    }

    private void markAll() {
        dirtyMin = 0;
        dirtyMax = resZ - 1;
    }

    void freeCpu() {
        // Fields are nulled after freeing, so repeated calls do nothing and the editors' fieldA
        // check keeps them from writing into released memory.
        if (fieldA != null) { MemoryUtil.memFree(fieldA); fieldA = null; }
        if (fieldB != null) { MemoryUtil.memFree(fieldB); fieldB = null; }
    }

    private static byte unorm(float f) {
        // Clamps to 0..1 and rounds onto 0..255; 0.5 gives 127.5, which rounds to 128.
        return (byte) Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
    }
}
