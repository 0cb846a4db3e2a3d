package com.ralrivio.amnetic.client.instanced;

/** Source of a packed instance buffer. */
public interface InstanceSource {
	/**
	 * Identifies the packed instance buffer by an int value.
	 */
	int buffer();

	int prepare(InstanceRenderContext context);
}
