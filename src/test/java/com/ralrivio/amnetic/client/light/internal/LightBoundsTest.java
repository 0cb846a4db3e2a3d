package com.ralrivio.amnetic.client.light.internal;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LightBoundsTest {
    /** A 90 degree square perspective from the origin looking down -z. */
    private static final Matrix4f VIEW_PROJ = new Matrix4f().perspective((float) Math.toRadians(90), 1f, 0.1f, 100f);
    private static final int[] OFF_SCREEN = {0, 0, -1, -1};

    @Test
    void projectsLightsToTileBounds() {
        int[] bounds = new int[4];
        // The near face at z = -9 spans +-1/9 in NDC: tiles 7 to 8 of 16, widened by one.
        LightTileBounds.project(VIEW_PROJ, 0f, 0f, -10f, 1f, 16, 16, bounds);
        assertArrayEquals(new int[] {6, 6, 9, 9}, bounds);
        LightTileBounds.project(VIEW_PROJ, 0f, 0f, 10f, 1f, 16, 16, bounds);
        assertArrayEquals(OFF_SCREEN, bounds, "behind the eye");
        LightTileBounds.project(VIEW_PROJ, 100f, 0f, -10f, 1f, 16, 16, bounds);
        assertArrayEquals(OFF_SCREEN, bounds, "off to the right");
        LightTileBounds.project(VIEW_PROJ, Float.NaN, 0f, -10f, 1f, 16, 9, bounds);
        assertArrayEquals(new int[] {0, 0, 15, 8}, bounds, "non-finite");
        // Around the eye, the edges through the eye plane reach past every side of the screen.
        LightTileBounds.project(VIEW_PROJ, 0f, 0f, 0f, 2f, 16, 9, bounds);
        assertArrayEquals(new int[] {0, 0, 15, 8}, bounds, "around the eye");
    }

    @Test
    void buildsSharedAscendingClusterLists() {
        LightClusterLists lists = new LightClusterLists();
        // Light 70 sits in the second word of a mask: it covers both rows of a 1x2x1 grid, light 3
        // the second row only, and every other light is off screen.
        int[] regions = new int[71 * 6];
        for (int light = 0; light < 71; light++) {
            regions[light * 6] = 0;
            regions[light * 6 + 2] = -1;
        }
        regions[70 * 6 + 2] = 0;
        regions[70 * 6 + 3] = 1;
        regions[3 * 6 + 2] = 0;
        regions[3 * 6 + 1] = 1;
        regions[3 * 6 + 3] = 1;
        lists.build(1, 2, 1, regions, 71);
        // Row 0 holds light 70 alone, row 1 lights 3 and 70 in ascending order.
        assertArrayEquals(new int[] {2, 4, 1, 70, 2, 3, 70}, Arrays.copyOf(lists.entries(), lists.length()));
        assertEquals(3, lists.references());

        // A second build on the same lists keeps nothing of the first. Light 0 covers columns 0-1
        // and light 1 columns 1-3 of a 4x1x1 grid, so columns 2 and 3 share one list.
        lists.build(4, 1, 1, new int[] {0, 0, 1, 0, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0, -1, -1, 0, 0}, 3);
        assertArrayEquals(new int[] {4, 6, 9, 9, 1, 0, 2, 0, 1, 1, 1}, Arrays.copyOf(lists.entries(), lists.length()));
        assertEquals(5, lists.references());
    }

    @Test
    void slicesDepthTwicePerDoubling() {
        assertEquals(0, LightDepthSlices.index(0.5));
        assertEquals(4, LightDepthSlices.index(4.0));
        assertEquals(15, LightDepthSlices.index(1.0e6));
        // A sphere touching the slice edge at 4 covers the slices on both sides of it.
        assertEquals(3, LightDepthSlices.first(4.0, 0.0));
        assertEquals(4, LightDepthSlices.last(4.0, 0.0));
    }

    @Test
    void boundsASpotlightCone() {
        float[] out = new float[4];
        // Apex at the centre, the far cap at z = -10 spans 10 * tan(60 degrees) = 8.66 each way.
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, -5f, 0f, 0f, -1f, 5f, 0.5f, 100, 200, out);
        float cap = 0.5f * 8.660254f / 10f;
        assertArrayEquals(new float[] {0.5f - cap - 0.02f, 0.5f - cap - 0.01f, 0.5f + cap + 0.02f, 0.5f + cap + 0.01f},
                out, 1.0e-4f);

        float[] full = {0f, 0f, 1f, 1f};
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, 5f, 0f, 0f, 1f, 5f, 0.5f, 100, 100, out);
        assertArrayEquals(full, out, "behind the eye");
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, -5f, 0f, 0f, -1f, 5f, 0f, 100, 100, out);
        assertArrayEquals(full, out, "a cone of 90 degrees or wider");
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, -5f, 0f, 0f, -1f, 0f, 0.5f, 100, 100, out);
        assertArrayEquals(full, out, "no range");
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, -5f, 0f, 0f, 0f, 5f, 0.5f, 100, 100, out);
        assertArrayEquals(full, out, "no direction");
        // Pointing straight down, the cap is built around the x axis instead of the y axis.
        SpotlightBounds.project(VIEW_PROJ, 0f, 0f, -20f, 0f, -1f, 0f, 5f, 0.9f, 100, 100, out);
        assertEquals(0.5f, (out[0] + out[2]) / 2f, 1.0e-4f);
        assertTrue(out[2] - out[0] > 0.04f && out[2] - out[0] < 0.5f && out[1] < 0.5f && out[3] > 0.5f,
                Arrays.toString(out));
    }
}
