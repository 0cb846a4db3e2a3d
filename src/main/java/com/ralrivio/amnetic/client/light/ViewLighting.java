package com.ralrivio.amnetic.client.light;

import com.ralrivio.amnetic.client.light.internal.DeferredLightingPass;

import org.joml.Matrix4fc;

/**
 * Entry points for lighting a view with the deferred lighting pass.
 */
public final class ViewLighting {

    private ViewLighting() {
    }

    /**
     * @return whether this view should be lit by the deferred pass.
     */
    public static boolean needed() {
        // Both entry points delegate to the shared pass instance; this class keeps no state.
        return DeferredLightingPass.INSTANCE.viewNeeded();
    }

    /**
     * Shades the view with the deferred lighting pass.
     */
    public static void shade(Matrix4fc invViewProj, int blockLight, int skyLight) {
        DeferredLightingPass.INSTANCE.renderView(invViewProj, blockLight, skyLight);
    }
}
