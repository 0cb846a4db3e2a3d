/*
 * Tells a caller whether a capture should be rendered or skipped.
 */
package com.ralrivio.amnetic.client.scene;

public enum CaptureResult {
    RENDER,
    SKIP
}
