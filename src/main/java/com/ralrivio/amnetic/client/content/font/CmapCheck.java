/*
 * Reads the cmap record list, takes the offset of a record whose platform and encoding name a
 * unicode map, and checks that subtable's declared size for the formats it knows. Every read goes
 * through FontSpan, so an offset past the table raises RejectedContentException; format 2 is
 * refused outright, and other formats pass once their format field is read.
 */
package com.ralrivio.amnetic.client.content.font;

import com.ralrivio.amnetic.client.content.Bounded;
import com.ralrivio.amnetic.client.content.RejectedContentException;

/** Picks the font's unicode character map and refuses it if it points past its table. */
final class CmapCheck {
	private static final int PLATFORM_UNICODE = 0;
	private static final int PLATFORM_MICROSOFT = 3;
	private static final int MICROSOFT_BMP = 1;
	private static final int MICROSOFT_FULL = 10;
	private static final int TABLE_COUNT_AT = 2;
	private static final int RECORDS_AT = 4;
	private static final int ENCODING_AT = 2;
	private static final int OFFSET_AT = 4;
	private static final int BYTE_FORMAT = 0;
	private static final int HIGH_BYTE_FORMAT = 2;
	private static final int SEGMENT_FORMAT = 4;
	private static final int TRIMMED_FORMAT = 6;
	private static final int GROUP_FORMAT = 12;
	private static final int MANY_TO_ONE_FORMAT = 13;
	private static final int RECORD = 8;
	private static final int BYTE_MAP = 256 + 6;
	private static final int SEGMENTS_AT = 6;
	private static final int SEARCH_RANGE_AT = 8;
	private static final int ENTRY_SELECTOR_AT = 10;
	private static final int RANGE_SHIFT_AT = 12;
	private static final int SEGMENT_ARRAYS_AT = 14;
	private static final int TRIMMED_COUNT_AT = 8;
	private static final int TRIMMED_ENTRIES_AT = 10;
	private static final int GROUPS_COUNT_AT = 12;
	private static final int GROUPS_AT = 16;
	private static final int GROUP = 12;

	private CmapCheck() {
	}

	static void check(FontSpan cmap) {
		int count = cmap.u16(TABLE_COUNT_AT);
		// All encoding records must fit before any is read; the long product keeps a large count
		// from overflowing.
		cmap.need(RECORDS_AT, (long) count * RECORD);
		long chosen = -1;
		for (int i = 0; i < count; i++) {
			int record = RECORDS_AT + i * RECORD;
			int platform = cmap.u16(record);
			int encoding = cmap.u16(record + ENCODING_AT);
			boolean unicode = platform == PLATFORM_UNICODE
					|| platform == PLATFORM_MICROSOFT && (encoding == MICROSOFT_BMP || encoding == MICROSOFT_FULL);
			// Later matches overwrite earlier ones, so the last unicode record wins; chosen stays
			// -1 when none matches.
			if (unicode)
				chosen = cmap.u32(record + OFFSET_AT);
		}
		Bounded.require(chosen >= 0, "the font has no unicode character map");
		FontSpan map = cmap.from(chosen);
		switch (map.u16(0)) {
			case BYTE_FORMAT -> map.need(0, BYTE_MAP);
			case HIGH_BYTE_FORMAT -> throw new RejectedContentException(
					"the font's character map is format 2, which cannot be read");
			case SEGMENT_FORMAT -> segments(map);
			case TRIMMED_FORMAT -> map.need(TRIMMED_ENTRIES_AT, map.u16(TRIMMED_COUNT_AT) * 2L);
			case GROUP_FORMAT, MANY_TO_ONE_FORMAT -> map.need(GROUPS_AT, map.u32(GROUPS_COUNT_AT) * GROUP);
			default -> {
			}
		}
	}

	private static void segments(FontSpan map) {
		// The header stores twice the segment count, so the shift halves it.
		int segments = map.u16(SEGMENTS_AT) >> 1;
		Bounded.require(segments > 0, "the font's character map has no segments");
		int range = Integer.highestOneBit(segments);
		// With 3 segments, range is 2, so the search range must be 4, the entry selector 1 and the
		// range shift 6 - 4 = 2.
		Bounded.require(map.u16(SEARCH_RANGE_AT) == range * 2
				&& map.u16(ENTRY_SELECTOR_AT) == Integer.numberOfTrailingZeros(range)
				&& map.u16(RANGE_SHIFT_AT) == segments * 2 - range * 2,
				"the font's character map has a bad search header");
		int ends = SEGMENT_ARRAYS_AT;
		int starts = ends + segments * 2 + 2;
		int offsets = starts + segments * 4;
		// Four arrays of 2 bytes per segment plus a 2-byte pad after the end array give 8 bytes
		// per segment plus 2.
		map.need(ends, segments * 8L + 2);
		for (int s = 0; s < segments; s++) {
			int start = map.u16(starts + s * 2);
			int end = map.u16(ends + s * 2);
			int offset = map.u16(offsets + s * 2);
			// A nonzero range offset counts from its own slot, and the entry for the segment's
			// last code must still lie inside the map.
			if (offset != 0 && start <= end)
				map.need(offsets + s * 2L + offset + (end - start) * 2L, 2);
		}
	}
}
