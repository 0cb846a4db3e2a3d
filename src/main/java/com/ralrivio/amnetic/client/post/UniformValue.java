package com.ralrivio.amnetic.client.post;

import java.nio.ByteBuffer;

/** A uniform value that writes its own std140 bytes into a parameter block. */
@FunctionalInterface
public interface UniformValue {
    /** Writes at the absolute offset, leaving the buffer's position alone. */
    void write(ByteBuffer buffer, int offset);
}
