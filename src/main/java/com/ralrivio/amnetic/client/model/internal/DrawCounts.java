/*
 * Counts one frame's model draws in static fields. begin() zeroes the counters and turns counting
 * on, draw() adds to them only while counting is on, and end() freezes them into a snapshot that
 * last() hands out. Shadow draws are tallied whether counting is on or not.
 */
package com.ralrivio.amnetic.client.model.internal;

import com.ralrivio.amnetic.client.model.ModelStats;

import java.util.Arrays;

/**
 * Tallies the draws one frame's model packets made, read after the frame.
 */
public final class DrawCounts {
    /** Levels kept; a level past this merges into the last. */
    public static final int LEVELS = 4;

    private static boolean counting;
    private static int draws;
    private static int shadowDraws;
    private static int instances;
    private static long triangles;
    private static final int[] levels = new int[LEVELS];
    /**
     * Volatile so a thread reading last() sees the newest snapshot.
     */
    private static volatile ModelStats last = new ModelStats(0, 0, 0, 0L, new int[LEVELS]);

    private DrawCounts() {
    }

    static void begin() {
        counting = true;
        draws = 0;
        instances = 0;
        triangles = 0;
        Arrays.fill(levels, 0);
    }

    static void end() {
        if (!counting) return;
        counting = false;
        // The levels array is cloned so the next frame's counting cannot alter this snapshot.
        last = new ModelStats(draws, shadowDraws, instances, triangles, levels.clone());
        // Shadow draws reset only here, not in begin(), so any counted between frames land in the
        // next snapshot.
        shadowDraws = 0;
    }

    static void draw(int batchInstances, int indexCount, int level) {
        if (!counting) return;
        draws++;
        instances += batchInstances;
        // Worked example: 10 instances of 36 indices add 10 × 12 = 120 triangles. The product is
        // taken in long.
        triangles += (long) batchInstances * (indexCount / 3);
        // The level is clamped into range: -1 counts as level 0, and 7 counts as level 3.
        levels[Math.min(Math.max(level, 0), LEVELS - 1)] += batchInstances;
    }

    static void shadow() {
        shadowDraws++;
    }

    public static ModelStats last() {
        return last;
    }
}
