package com.ralrivio.amnetic.client.content;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The small checks shared by every content decoder. They reject a file before
 * trusting any count or length it claims.
 */
public final class Bounded {
	private static final int INFLATE_CHUNK = 8 * 1024;

	private Bounded() {
	}

	/**
	 * Reads a four-byte count and rejects it before anything is allocated. The product is taken as
	 * a long so a huge count cannot wrap to a small one and pass.
	 */
	public static int count(ByteBuffer in, int entryBytes, String what) {
		int count = in.getInt();
		if (count < 0 || (long) count * entryBytes > in.remaining())
			throw new RejectedContentException(
					what + " claims " + count + " entries but only " + in.remaining() + " bytes are left");
		return count;
	}

	public static void require(boolean holds, String problem) {
		if (!holds)
			throw new RejectedContentException(problem);
	}

	/** Inflates {@code limit} bytes or fewer and rejects anything longer, growing only as it decodes. */
	public static byte[] inflate(byte[] compressed, int offset, int limit) {
		var inflater = new Inflater();
		try {
			inflater.setInput(compressed, offset, compressed.length - offset);
			var out = new ByteArrayOutputStream();
			byte[] chunk = new byte[INFLATE_CHUNK];
			while (!inflater.finished()) {
				int got = inflater.inflate(chunk);
				// No output while the inflater wants more input or a preset dictionary means the
				// stream stops before its end marker, and the loop would otherwise spin forever.
				if (got == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new RejectedContentException("compressed data ends early");
				// Checked before the write, so the buffer never holds more than limit bytes.
				if (out.size() + got > limit)
					throw new RejectedContentException("compressed data grows past " + limit + " bytes");
				out.write(chunk, 0, got);
			}
			return out.toByteArray();
		} catch (DataFormatException corrupt) {
			throw new RejectedContentException("compressed data is corrupt: " + corrupt.getMessage());
		} finally {
			// Frees the inflater's native memory on every exit, including the rejections above.
			inflater.end();
		}
	}
}
