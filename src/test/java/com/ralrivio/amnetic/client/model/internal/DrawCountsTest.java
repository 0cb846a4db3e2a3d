/*
 * DrawCounts tallies draws made between begin and end and publishes them as a ModelStats record
 * read through last(), while shadow draws count from one publish to the next. NativeCommandBatch
 * keeps a nesting depth and tells callers whether to defer their work.
 */
package com.ralrivio.amnetic.client.model.internal;

import com.ralrivio.amnetic.client.model.ModelStats;
import com.ralrivio.amnetic.client.render.NativeCommandBatch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrawCountsTest {
    @Test
    void talliesOneFrameOfDraws() {
        // Made before begin, this draw is dropped, but the shadow call after it still counts
        // toward the next record.
        DrawCounts.draw(5, 300, 0);
        DrawCounts.shadow();
        DrawCounts.begin();
        DrawCounts.draw(2, 30, 0);
        DrawCounts.draw(1, 7, 9);
        DrawCounts.draw(4, 3, -2);
        DrawCounts.shadow();
        DrawCounts.end();
        ModelStats frame = DrawCounts.last();
        assertEquals(3, frame.draws(), "a draw outside a frame is not counted");
        assertEquals(2, frame.shadowDraws(), "shadows since the last read count, even before begin");
        assertEquals(7, frame.instances());
        // The expected triangles match instances times a third of the second argument: 2 * 30/3 =
        // 20, 1 * 7/3 = 2 with integer division, and 4 * 3/3 = 4.
        assertEquals(2 * 10 + 2 + 4, frame.triangles());
        // The level is clamped to 0..3: levels 0 and -2 put 2 + 4 = 6 instances in slot 0, and
        // level 9 puts 1 instance in slot 3.
        assertArrayEquals(new int[] {6, 0, 0, 1}, frame.levels());

        DrawCounts.end();
        assertSame(frame, DrawCounts.last(), "an end without a begin keeps the last record");
        DrawCounts.begin();
        DrawCounts.end();
        assertEquals(0, DrawCounts.last().shadowDraws());
        assertArrayEquals(new int[] {6, 0, 0, 1}, frame.levels(), "a published record never changes");
    }

    @Test
    void nestsCommandBatches() {
        assertFalse(NativeCommandBatch.defer(), "outside a batch the caller does the work");
        NativeCommandBatch.begin();
        NativeCommandBatch.begin();
        assertTrue(NativeCommandBatch.defer());
        assertFalse(NativeCommandBatch.end(), "an inner end keeps the work deferred");
        assertTrue(NativeCommandBatch.end(), "the outermost end hands the deferred work back");
        assertFalse(NativeCommandBatch.defer());
        NativeCommandBatch.begin();
        // With no defer call inside this batch, the outermost end returns false; one more end with
        // no open batch throws.
        assertFalse(NativeCommandBatch.end(), "the work is handed back once");
        assertThrows(IllegalStateException.class, NativeCommandBatch::end);
    }
}
