package com.ralrivio.amnetic.client.pipeline;

/** Layers that passes can render into. */
public enum RenderLayer {
    /** The hand layer. */
    HAND,
    /** The GUI layer. */
    GUI
}
