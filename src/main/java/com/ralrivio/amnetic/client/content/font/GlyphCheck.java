package com.ralrivio.amnetic.client.content.font;

import com.ralrivio.amnetic.client.content.Bounded;
import com.ralrivio.amnetic.client.content.ContentLimits;

import java.util.Arrays;

/**
 * Walks every glyph without rasterising anything: a simple outline is measured
 * by its flag and coordinate bytes, a composite by the components it names.
 * Counting is memoised per glyph, since composite glyphs reuse their parts.
 */
final class GlyphCheck {
	private static final int SHORT_LOCA = 0;
	private static final int LONG_LOCA = 1;
	private static final int HEADER = 10;
	private static final int VERTICES_PER_CONTOUR = 2;
	private static final int X_SHORT = 0x02;
	private static final int Y_SHORT = 0x04;
	private static final int REPEAT = 0x08;
	private static final int X_SAME = 0x10;
	private static final int Y_SAME = 0x20;
	private static final int ARGS_ARE_WORDS = 0x0001;
	private static final int HAS_SCALE = 0x0008;
	private static final int MORE_COMPONENTS = 0x0020;
	private static final int HAS_XY_SCALE = 0x0040;
	private static final int HAS_TWO_BY_TWO = 0x0080;
	private static final int COMPONENT_HEADER = 4;
	private static final int BYTE_ARGS = 2;
	private static final int WORD_ARGS = 4;
	/**
	 * UNCOUNTED marks a glyph not yet measured. COUNTING marks one on the current path, so meeting
	 * it again means a cycle.
	 */
	private static final int UNCOUNTED = -1;
	private static final int COUNTING = -2;

	private final FontSpan glyf;
	private final long[] starts;
	private final int[] points;
	private final int[] nesting;

	private GlyphCheck(FontSpan glyf, long[] starts) {
		this.glyf = glyf;
		this.starts = starts;
		this.points = new int[starts.length - 1];
		this.nesting = new int[starts.length - 1];
		Arrays.fill(points, UNCOUNTED);
	}

	/**
	 * loca has glyphs + 1 entries. The short format stores half offsets, hence the doubling.
	 * Offsets must not decrease and must stay within glyf, so no glyph length is negative.
	 */
	static void check(FontSpan loca, FontSpan glyf, int glyphs, int format) {
		Bounded.require(format == SHORT_LOCA || format == LONG_LOCA,
				"the font's head table names loca format " + format);
		long[] starts = new long[glyphs + 1];
		for (int i = 0; i <= glyphs; i++) {
			starts[i] = format == SHORT_LOCA ? loca.u16(i * 2) * 2L : loca.u32(i * 4);
			Bounded.require(starts[i] <= glyf.length() && (i == 0 || starts[i] >= starts[i - 1]),
					"the font's loca table points glyph " + i + " outside its glyf table");
		}
		GlyphCheck check = new GlyphCheck(glyf, starts);
		for (int glyph = 0; glyph < glyphs; glyph++)
			check.points(glyph, 0);
	}

	/** How many points a glyph draws, including every component it pulls in. */
	private int points(int glyph, int depth) {
		// A component naming a glyph past the count is counted as empty, not rejected.
		if (glyph >= points.length)
			return 0;
		Bounded.require(points[glyph] != COUNTING,
				"the font's glyph " + glyph + " is made of itself");
		if (points[glyph] == UNCOUNTED)
			count(glyph, depth);
		// A glyph met at this depth reaches down as far as its deepest component.
		requireShallow(depth + nesting[glyph]);
		return points[glyph];
	}

	private static void requireShallow(int depth) {
		Bounded.require(depth <= ContentLimits.FONT_COMPOSITE_DEPTH,
				"the font nests composite glyphs over " + ContentLimits.FONT_COMPOSITE_DEPTH + " deep");
	}

	private void count(int glyph, int depth) {
		long length = starts[glyph + 1] - starts[glyph];
		// An empty outline has no header and draws nothing.
		if (length == 0) {
			points[glyph] = 0;
			return;
		}
		FontSpan outline = glyf.slice(starts[glyph], length);
		outline.need(0, HEADER);
		int contours = outline.s16(0);
		// Set only after the header is read. Any rejection abandons the whole check, so a glyph
		// left COUNTING is never seen again.
		points[glyph] = COUNTING;
		int counted = contours > 0 ? simple(outline, contours)
				: contours < 0 ? composite(glyph, outline, depth) : 0;
		Bounded.require(counted <= ContentLimits.FONT_GLYPH_POINTS,
				"the font's glyph " + glyph + " has over " + ContentLimits.FONT_GLYPH_POINTS + " points");
		points[glyph] = counted;
	}

	private static int simple(FontSpan outline, int contours) {
		int last = -1;
		for (int c = 0; c < contours; c++) {
			int end = outline.u16(HEADER + c * 2);
			// End points must strictly rise. Ends 3 and 7 give 8 points.
			Bounded.require(end > last, "a glyph's contours end out of order");
			last = end;
		}
		int count = last + 1;
		int at = HEADER + contours * 2;
		// Skip the instruction length and the instructions after it.
		at += 2 + outline.u16(at);
		long coordinates = 0;
		for (int point = 0; point < count; ) {
			int flags = outline.u8(at++);
			int repeat = (flags & REPEAT) != 0 ? outline.u8(at++) : 0;
			// A repeat run is clamped to the points left, so one flag byte
			// cannot claim more than the glyph holds.
			int covered = Math.min(1 + repeat, count - point);
			// A short coordinate takes 1 byte, a repeated-same one 0 bytes, any other 2. A flag
			// with X_SHORT and Y_SAME repeated 4 times covers 5 points and 5 bytes.
			coordinates += (long) covered * (width(flags, X_SHORT, X_SAME) + width(flags, Y_SHORT, Y_SAME));
			point += covered;
		}
		// Every coordinate byte must fit after the flags.
		outline.need(at, coordinates);
		// Adds two per contour, so 8 points in 2 contours count as 12.
		return count + VERTICES_PER_CONTOUR * contours;
	}

	private static int width(int flags, int shortBit, int sameBit) {
		return (flags & shortBit) != 0 ? 1 : (flags & sameBit) != 0 ? 0 : 2;
	}

	private int composite(int glyph, FontSpan outline, int depth) {
		// Components sit one level below this glyph.
		requireShallow(depth + 1);
		int at = HEADER;
		long total = 0;
		int flags;
		do {
			flags = outline.u16(at);
			int part = outline.u16(at + 2);
			// Flags and glyph id take 4 bytes, then 2 or 4 bytes of arguments, then a transform of
			// 2, 4 or 8 bytes. Only the first scale flag found is honoured.
			at += COMPONENT_HEADER + ((flags & ARGS_ARE_WORDS) != 0 ? WORD_ARGS : BYTE_ARGS);
			if ((flags & HAS_SCALE) != 0)
				at += 2;
			else if ((flags & HAS_XY_SCALE) != 0)
				at += 4;
			else if ((flags & HAS_TWO_BY_TWO) != 0)
				at += 8;
			// Confirms this component's bytes lie inside the outline before recursing.
			outline.need(at, 0);
			total += points(part, depth + 1);
			// This glyph nests one level above its deepest part.
			if (part < nesting.length)
				nesting[glyph] = Math.max(nesting[glyph], 1 + nesting[part]);
			// Checked per component, so total stays within the cap and the int cast below is
			// exact.
			Bounded.require(total <= ContentLimits.FONT_GLYPH_POINTS,
					"a composite glyph has over " + ContentLimits.FONT_GLYPH_POINTS + " points");
		} while ((flags & MORE_COMPONENTS) != 0);
		return (int) total;
	}
}
