/*
 * Scans the bytes once, counting braces and brackets outside strings, and rejects as soon as open
 * nesting passes JSON_DEPTH; nothing else is parsed.
 */
package com.ralrivio.amnetic.client.content;

/**
 * Measures nesting before a json parser is ever handed the bytes.
 */
public final class JsonDepth {
	private JsonDepth() {
	}

	public static void check(byte[] utf8, int from, int length) {
		int depth = 0;
		boolean quoted = false;
		for (int i = from, end = from + length; i < end; i++) {
			byte c = utf8[i];
			if (quoted) {
				// A backslash skips the next byte, so an escaped quote does not end the string.
				if (c == '\\')
					i++;
				else if (c == '"')
					quoted = false;
			} else if (c == '"')
				quoted = true;
			else if (c == '{' || c == '[') {
				if (++depth > ContentLimits.JSON_DEPTH)
					throw new RejectedContentException(
							"json nested deeper than " + ContentLimits.JSON_DEPTH + " levels");
			} else if (c == '}' || c == ']')
				depth--;
		}
	}
}
