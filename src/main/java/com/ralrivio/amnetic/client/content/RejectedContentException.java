package com.ralrivio.amnetic.client.content;

/**
 * Thrown when a file is larger than it may be, or claims work it could not do.
 */
public final class RejectedContentException extends IllegalArgumentException {
	/**
	 * Unchecked, so decoders throw it without declaring it.
	 */
	public RejectedContentException(String message) {
		super(message);
	}
}
