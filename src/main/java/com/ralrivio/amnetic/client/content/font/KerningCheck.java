/*
 * Bounds-checks only the parts of a font's kerning data that horizontal pair adjustments read.
 * check prefers GPOS and falls back to the legacy kern table only when GPOS is absent. For GPOS,
 * gpos walks the lookup list and hands each pair-adjustment subtable to pairs. pairs sizes its
 * coverage through coverage, then checks either the per-glyph pair sets or the two class-def
 * tables (via classes) plus the class matrix. Length checks go through FontSpan.need, and nested
 * tables are reached with FontSpan.from on an offset read from their parent.
 */
package com.ralrivio.amnetic.client.content.font;

/// Validates just enough of legacy `kern` and OpenType `GPOS` data to support
/// horizontal pair adjustments.
final class KerningCheck {
    private static final int KERN_PAIRS_AT = 10, KERN_FIRST_PAIR_AT = 18, KERN_PAIR = 6;
    private static final int KERN_HORIZONTAL_AT = 8;
    private static final int KERN_TABLES_AT = 2, GPOS_HEADER = 10, GPOS_MINOR_AT = 2, GPOS_LOOKUPS_AT = 8;
    private static final int OFFSETS_AT = 2, COVERAGE_AT = 2, FIRST_VALUE_FORMAT_AT = 4, SECOND_VALUE_FORMAT_AT = 6;
    private static final int COUNT_AT = 2, LIST_AT = 4, CLASS_COUNT_AT = 4, CLASSES_AT = 6;
    private static final int RANGE_END_AT = 2, RANGE_INDEX_AT = 4, PAIR_ADJUSTMENT = 2;
    private static final int LOOKUP_HEADER = 6, SUBTABLES_AT = 4, PAIR_HEADER = 10, ADVANCE_ONLY = 4;
    private static final int PAIR_SETS_AT = 8, PAIR_SET_OFFSETS_AT = 10, PAIR_VALUE = 4;
    private static final int CLASS_PAIR_HEADER = 16, CLASS_DEFS_AT = 8, CLASS_COUNTS_AT = 12, RANGE = 6;
    private static final int PAIR_SETS = 1, CLASS_PAIRS = 2;
    private static final int GLYPH_LIST = 1, GLYPH_RANGES = 2;

    private KerningCheck() {}

    static void check(FontSpan kern, FontSpan gpos) {
        if (gpos != null) gpos(gpos);
        else if (kern != null) kern(kern);
    }

    private static void kern(FontSpan table) {
        // Only the first subtable is checked, and only when its coverage word is exactly 1
        // (horizontal, format 0); any other kern table returns without checks.
        if (table.u16(KERN_TABLES_AT) < 1 || table.u16(KERN_HORIZONTAL_AT) != 1) return;
        // Each pair is 6 bytes (left, right, value), so 100 pairs need 600 bytes from offset 18;
        // the long cast keeps large counts from overflowing.
        table.need(KERN_FIRST_PAIR_AT, (long) table.u16(KERN_PAIRS_AT) * KERN_PAIR);
    }

    private static void gpos(FontSpan table) {
        table.need(0, GPOS_HEADER);
        int major = table.u16(0), minor = table.u16(GPOS_MINOR_AT);
        // Only version 1.0 is walked; other versions return with just the 10-byte header checked.
        if (major != 1 || minor != 0) return;
        FontSpan lookups = table.from(table.u16(GPOS_LOOKUPS_AT));
        int count = lookups.u16(0);
        for (int i = 0; i < count; i++) {
            FontSpan lookup = lookups.from(lookups.u16(OFFSETS_AT + i * 2));
            lookup.need(0, LOOKUP_HEADER);
            int type = lookup.u16(0), subtables = lookup.u16(SUBTABLES_AT);
            // Every lookup's 6-byte header is checked, but only type 2 has its subtables followed;
            // subtable offsets follow that header and are relative to the lookup.
            if (type != PAIR_ADJUSTMENT) continue;
            for (int j = 0; j < subtables; j++) pairs(lookup.from(lookup.u16(LOOKUP_HEADER + j * 2)));
        }
    }

    private static void pairs(FontSpan table) {
        table.need(0, PAIR_HEADER);
        int glyphs = coverage(table.from(table.u16(COVERAGE_AT)));
        // An empty or unknown coverage table, or value records other than an advance-only first
        // value with no second value, end the check before the pair data is validated.
        if (glyphs == 0
                || table.u16(FIRST_VALUE_FORMAT_AT) != ADVANCE_ONLY
                || table.u16(SECOND_VALUE_FORMAT_AT) != 0) return;
        switch (table.u16(0)) {
            case PAIR_SETS -> {
                table.need(PAIR_SET_OFFSETS_AT, (long) glyphs * 2);
                // Only offsets backed by both the coverage size and the stored pair-set count are
                // followed; 5 covered glyphs with a count of 3 check 3 sets.
                int sets = Math.min(glyphs, table.u16(PAIR_SETS_AT));
                for (int i = 0; i < sets; i++) {
                    FontSpan set = table.from(table.u16(PAIR_SET_OFFSETS_AT + i * 2));
                    // Each record is a 2-byte second glyph plus the 2-byte advance, so 4 bytes per
                    // entry after the count.
                    set.need(COUNT_AT, (long) set.u16(0) * PAIR_VALUE);
                }
            }
            case CLASS_PAIRS -> {
                classes(table.from(table.u16(CLASS_DEFS_AT)));
                classes(table.from(table.u16(CLASS_DEFS_AT + 2)));
                // One 2-byte value per class1/class2 pair starting at offset 16; 3 by 4 classes
                // need 24 bytes.
                table.need(CLASS_PAIR_HEADER, (long) table.u16(CLASS_COUNTS_AT) * table.u16(CLASS_COUNTS_AT + 2) * 2);
            }
            default -> {}
        }
    }

    private static int coverage(FontSpan table) {
        int count = table.u16(COUNT_AT);
        return switch (table.u16(0)) {
            case GLYPH_LIST -> { table.need(LIST_AT, (long) count * 2); yield count; }
            case GLYPH_RANGES -> {
                table.need(LIST_AT, (long) count * RANGE);
                int max = 0;
                for (int i = 0; i < count; i++) {
                    int at = LIST_AT + i * RANGE, first = table.u16(at), last = table.u16(at + RANGE_END_AT);
                    // The covered count is the highest start index plus range length; a range
                    // 10..14 starting at index 3 gives 3 + 5 = 8. Inverted ranges are ignored, and
                    // unknown formats yield 0 so pairs skips the subtable.
                    if (last >= first) max = Math.max(max, table.u16(at + RANGE_INDEX_AT) + last - first + 1);
                }
                yield max;
            }
            default -> 0;
        };
    }

    private static void classes(FontSpan table) {
        switch (table.u16(0)) {
            // Format 1 holds one 2-byte class per glyph after a 6-byte header; format 2 holds
            // 6-byte ranges after a 4-byte header. Other formats are left unchecked.
            case 1 -> table.need(CLASSES_AT, (long) table.u16(CLASS_COUNT_AT) * 2);
            case 2 -> table.need(LIST_AT, (long) table.u16(COUNT_AT) * RANGE);
            default -> {}
        }
    }

}
