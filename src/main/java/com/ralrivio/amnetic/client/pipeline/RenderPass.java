package com.ralrivio.amnetic.client.pipeline;

/** The smallest renderable unit. */
@FunctionalInterface
public interface RenderPass {
    /**
     * Draws this pass for one frame with the given context.
     */
    void render(FrameContext ctx);
    /** Whether this pass runs. */
    default boolean enabled() { return true; }
}
