package com.ralrivio.amnetic.client.pipeline;

/** A pass rendered into a layer. */
@FunctionalInterface
public interface LayerPass {
    void render(FrameContext ctx, Layer layer);
    /** Whether native rendering has an implementation equivalent to render(). */
    default boolean supportsNative() { return false; }
    /** Native rendering; default fails fast instead of falling back to Blaze3D. */
    default void renderNative(FrameContext ctx, Layer layer) {
        // A pass that returns true from supportsNative() must override this, because the default
        // throws instead of using render().
        throw new UnsupportedOperationException("This layer pass requires a native renderer");
    }
    /** Whether this pass runs. */
    default boolean enabled() { return true; }
}
