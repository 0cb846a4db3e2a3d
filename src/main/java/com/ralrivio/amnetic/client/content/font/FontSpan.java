package com.ralrivio.amnetic.client.content.font;

import com.ralrivio.amnetic.client.content.RejectedContentException;

/**
 * A span of a font file's bytes, and the only way the checkers read them:
 * every access is checked against the span before a byte is taken.
 */
record FontSpan(byte[] data, int start, int length, String table) {
	/**
	 * Offsets are relative to start and bounded by length, never by the whole array.
	 */
	int u8(int at) {
		need(at, 1);
		return data[start + at] & 0xFF;
	}

	int u16(int at) {
		need(at, 2);
		return (data[start + at] & 0xFF) << 8 | data[start + at + 1] & 0xFF;
	}

	int s16(int at) {
		return (short) u16(at);
	}

	long u32(int at) {
		need(at, 4);
		// Built in a long so values of 2^31 and above stay positive.
		return (long) u16(at) << 16 | u16(at + 2);
	}

	/**
	 * Takes longs so offsets built from u32 fields, and counts multiplied out, cannot wrap before
	 * the comparison.
	 */
	void need(long at, long bytes) {
		if (at < 0 || bytes < 0 || at + bytes > length)
			throw new RejectedContentException("the font's " + table + " table points past its end");
	}

	FontSpan from(long at) {
		// at may equal length, giving an empty span.
		need(at, 0);
		return new FontSpan(data, start + (int) at, length - (int) at, table);
	}

	FontSpan slice(long at, long bytes) {
		need(at, bytes);
		return new FontSpan(data, start + (int) at, (int) bytes, table);
	}
}
