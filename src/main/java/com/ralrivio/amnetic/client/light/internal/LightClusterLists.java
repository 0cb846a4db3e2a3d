package com.ralrivio.amnetic.client.light.internal;

import java.util.Arrays;

/**
 * Builds compact per-cluster light lists.
 *
 * <p>Each light toggles a bit at the start and one past the end of its X range in every row it covers;
 * sweeping a row and XOR-ing these events yields the light mask of each cluster. Adjacent clusters with
 * the same mask share one list. The first {@code clusters} entries hold each cluster's list offset; a list
 * is a count followed by the light indices.
 */
public final class LightClusterLists {

    /**
     * Each light owns six ints in regions: minX, minY, maxX, maxY, minZ, maxZ, all inclusive.
     */
    private static final int REGION_STRIDE = 6;
    private static final int BITS_PER_WORD = Long.SIZE;

    private long[] events = new long[0];
    private long[] mask = new long[0];
    private long[] previous = new long[0];
    private int[] entries = new int[0];
    private int length;
    private int references;

    public void build(int columns, int rows, int slices, int[] regions, int lights) {
        int clusters = columns * rows * slices;
        // Rounds up to whole 64-bit words, so 65 lights need 2 words.
        int words = (lights + BITS_PER_WORD - 1) / BITS_PER_WORD;
        // Each row has columns + 1 event slots, because a light ending in the last column toggles
        // one slot past it.
        int eventLength = (columns + 1) * rows * slices * words;
        if (events.length < eventLength) {
            events = new long[eventLength];
        } else {
            // Arrays are reused across builds, and only the prefix this build reads is cleared.
            Arrays.fill(events, 0, eventLength, 0L);
        }
        if (mask.length != words) {
            mask = new long[words];
            previous = new long[words];
        }

        for (int light = 0; light < lights; light++) {
            markLight(regions, light, columns, rows, words);
        }

        ensure(clusters + 1);
        int next = clusters;
        int last = -1;
        int count = 0;
        references = 0;

        for (int row = 0; row < rows * slices; row++) {
            // Cleared per row, since toggles in the extra slot past the last column are never
            // swept and would otherwise leak into the next row.
            Arrays.fill(mask, 0L);
            for (int x = 0; x < columns; x++) {
                int at = (row * (columns + 1) + x) * words;
                // Nothing can match before the first list exists; after that, sharing can continue
                // across row boundaries.
                boolean same = last >= 0;
                for (int w = 0; w < words; w++) {
                    mask[w] ^= events[at + w];
                    same &= mask[w] == previous[w];
                }
                if (!same) {
                    // Recounted only for a new list; a shared cluster keeps the count of the list
                    // it reuses.
                    count = 0;
                    for (long bits : mask) {
                        count += Long.bitCount(bits);
                    }
                    ensure(next + count + 1);
                    last = next;
                    entries[next++] = count;
                    next = writeMask(next, words);
                }
                // Slot for this cluster holds the offset of its list's count entry.
                entries[row * columns + x] = last;
                // Counts every cluster's lights, whether its list is shared or not.
                references += count;
            }
        }
        length = next;
    }

    private void markLight(int[] regions, int light, int columns, int rows, int words) {
        int at = light * REGION_STRIDE;
        int min = regions[at];
        int max = regions[at + 2];
        // An empty X range, such as the off-screen bounds from LightTileBounds, puts the light in
        // no cluster.
        if (min > max) {
            return;
        }
        long bit = 1L << (light & (BITS_PER_WORD - 1));
        // Equal to light / 64, matching BITS_PER_WORD.
        int word = light >>> 6;
        for (int z = regions[at + 4]; z <= regions[at + 5]; z++) {
            for (int y = regions[at + 1]; y <= regions[at + 3]; y++) {
                // Row index y + z * rows matches the order build sweeps rows and slices.
                int row = (y + z * rows) * (columns + 1) * words;
                events[row + min * words + word] ^= bit;
                events[row + (max + 1) * words + word] ^= bit;
            }
        }
    }

    private int writeMask(int next, int words) {
        for (int w = 0; w < words; w++) {
            // Clears the lowest set bit each step, so indices come out in ascending order.
            for (long bits = mask[w]; bits != 0; bits &= bits - 1) {
                entries[next++] = w * BITS_PER_WORD + Long.numberOfTrailingZeros(bits);
            }
            // previous is only written here, so it always holds the mask of the most recently
            // written list.
            previous[w] = mask[w];
        }
        return next;
    }

    private void ensure(int capacity) {
        if (entries.length < capacity) {
            // Grows by at least half the current size so repeated growth stays amortized.
            entries = Arrays.copyOf(entries, Math.max(capacity, entries.length + entries.length / 2));
        }
    }

    public int[] entries() {
        return entries;
    }

    public int length() {
        return length;
    }

    /** Total light references over all clusters, not compacted entries. */
    public int references() {
        return references;
    }

    public void clear() {
        events = new long[0];
        mask = events;
        previous = events;
        entries = new int[0];
        length = 0;
        references = 0;
    }
}
