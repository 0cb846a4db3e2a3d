/*
 * Exercises FilmDecal's per-cell edits on a 4 by 4 grid, reading the bytes written to its two
 * fields, its count of non-empty cells and its dirty row range. Also checks that FilmLook clamps
 * its settings, parses palette colours and copies deeply. clean resets the dirty range to empty
 * (min above max), so each step checks only the rows it touched.
 */
package com.ralrivio.amnetic.client.decal;

import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilmDecalTest {
    @Test
    void editsCellsAndTracksDirtyRows() {
        // A new decal marks every row, 0 to 3, as dirty.
        FilmDecal decal = new FilmDecal(0.0, 10.0, 0.0, 1f, 2f, 1f, 4, 4, new FilmLook().maxThickness(1f));
        assertEquals(0, decal.dirtyMin);
        assertEquals(3, decal.dirtyMax);
        // -1 as a signed byte is 255, the full value.
        assertEquals(-1, decal.fieldB.get(2), "sky light starts full");
        clean(decal);

        // Cell (1, 2) is at byte 36. A quarter of the maximum thickness stores its square root, 0.5.
        decal.texel(1, 2, 11.5f, 0.25f, 0.5f, 0f, 0.25f, 0f);
        // Each cell takes four bytes, row by row: (2 * 4 + 1) * 4 = 36; 0.5 of 255 is 127.5,
        // stored as 128.
        assertEquals(128, decal.fieldA.get(36) & 0xFF);
        assertEquals(128, decal.fieldA.get(37) & 0xFF);
        assertEquals(191, decal.fieldB.get(36) & 0xFF, "a height above 127 keeps its value");
        assertEquals(64, decal.fieldB.get(37) & 0xFF);
        assertEquals(1, decal.nonEmpty);
        // Only row 2 was touched, so the dirty range is that single row.
        assertEquals(2, decal.dirtyMin);
        assertEquals(2, decal.dirtyMax);

        decal.texel(1, 2, 10f, 0.05f, 0f, 0f, 0f, 0f);
        decal.texel(3, 0, 10f, 0f, 1f, 0f, 0f, 1f);
        assertEquals(1, decal.nonEmpty, "an edited cell counts once; water and flow alone are empty");
        assertEquals(1, decal.fieldB.get(36), "the floor height is never 0");
        // Cell (3, 0) lies in row 0, widening the dirty minimum from 2 to 0.
        assertEquals(0, decal.dirtyMin);

        decal.light(0, 3, 0.5f, 1f);
        // Cell (0, 3) starts at byte 48, and light writes its bytes 2 and 3: 0.5 gives 128, 1
        // gives 255.
        assertEquals(128, decal.fieldB.get(50) & 0xFF);
        assertEquals(255, decal.fieldB.get(51) & 0xFF);
        assertEquals(3, decal.dirtyMax);

        clean(decal);
        // Only field A's four bytes of the cell are zeroed.
        decal.clearTexel(1, 2);
        assertEquals(0, decal.nonEmpty);
        assertEquals(0, decal.fieldA.getInt(36));
        assertEquals(1, decal.fieldB.get(36), "clearing keeps field B");
        assertEquals(2, decal.dirtyMin);

        // texel returns the decal, so edits chain; columns -1 and 4 fall outside 0 to 3.
        decal.texel(0, 0, 10f, 0f, 0f, 1f, 0f, 0f).texel(-1, 0, 10f, 1f, 0f, 0f, 0f, 0f).texel(4, 0, 10f, 1f, 0f, 0f, 0f, 0f);
        assertEquals(1, decal.nonEmpty, "stain counts, and cells outside the grid are dropped");
        clean(decal);
        // clearAll marks every row dirty again.
        decal.clearAll();
        assertTrue(decal.isEmpty());
        assertEquals(0, decal.dirtyMin);
        assertEquals(3, decal.dirtyMax);

        // After remove, edits are ignored, and freeing the CPU data twice must not throw.
        decal.remove();
        decal.texel(0, 0, 10f, 1f, 0f, 0f, 0f, 0f);
        assertTrue(decal.isRemoved());
        assertTrue(decal.isEmpty(), "a removed decal takes no edits");
        decal.freeCpu();
        decal.freeCpu();
    }

    @Test
    void clampsCopiesAndPalettes() {
        // Each setter clamps its input instead of rejecting it.
        FilmLook look = new FilmLook().maxThickness(0f).edge(-1f, 0f).roughness(2f, -1f).flow(-3f, -1f)
                .texelsPerUnit(0f).pixelStyle(2f, 5, true, -1f)
                // A ninth colour is ignored.
                .palette(0xFF8000, 0, 0, 0, 0, 0, 0, 0, 0xFFFFFF);
        assertEquals(1e-4f, look.maxThickness());
        assertEquals(0f, look.edgeThickness());
        assertEquals(1e-6f, look.edgeSoftness());
        assertEquals(1f, look.wetRoughness());
        assertEquals(0f, look.dryRoughness());
        assertEquals(-3f, look.flowSpeed());
        assertEquals(0f, look.rippleStrength());
        assertEquals(1f, look.texelsPerUnit());
        assertEquals(2, look.outline);
        assertEquals(1f, look.jitter);
        // 0xFF8000 splits into red 1, green 128 / 255 and blue 0.
        assertArrayEquals(new float[] {1f, 128 / 255f, 0f}, new float[] {look.palette[0], look.palette[1], look.palette[2]});

        Identifier wet = Identifier.fromNamespaceAndPath("amnetic", "textures/wet.png");
        look.pattern(wet, null).absorption(1f, 2f, 3f);
        // The copy is deep: changing its absorption and palette leaves the original untouched.
        FilmLook copy = look.copy();
        copy.absorption().set(9f);
        copy.palette(0x0000FF);
        assertEquals(new Vector3f(1f, 2f, 3f), look.absorption());
        assertEquals(1f, look.palette[0]);
        assertNotSame(look.stainTint(), copy.stainTint());
        assertEquals(look.stainTint(), copy.stainTint());
        assertSame(wet, copy.patternWet);
        assertEquals(look.outline, copy.outline);
        assertEquals(look.maxThickness(), copy.maxThickness());
        // core is true on this copy but false on a copy of a default look, so it follows the
        // settings made above.
        assertTrue(copy.core);
        assertFalse(new FilmLook().copy().core);
    }

    /**
     * Puts the dirty range back into its empty form.
     */
    private static void clean(FilmDecal decal) {
        decal.dirtyMin = Integer.MAX_VALUE;
        decal.dirtyMax = -1;
    }
}
