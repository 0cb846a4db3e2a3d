package com.ralrivio.amnetic.client.post;

/** Render hooks used for post-processing. */
public enum RenderPhase {
    /** After world rendering and before GUI rendering. */
    POST_WORLD,
    /** Before regular GUI rendering. */
    PRE_GUI,
    /** After GUI rendering. */
    POST_RENDER
}
