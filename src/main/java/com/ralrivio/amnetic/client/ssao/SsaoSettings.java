package com.ralrivio.amnetic.client.ssao;

/** Mutable screen-space ambient-occlusion parameters. */
public final class SsaoSettings {
    /**
     * Disabled by default. Each setter clamps its input and returns this for chaining, and the
     * setters are the only writers, so a stored value is always inside its clamp range.
     */
    private boolean enabled;
    private float radius = 0.50f;
    private float intensity = 1.20f;
    private float bias = 0.025f;
    private float power = 1.50f;
    private float scale = 0.50f;
    private boolean temporal = true;
    /**
     * The default 0.90 lies inside the 0–0.95 clamp that feedback() applies.
     */
    private float feedback = 0.90f;

    public boolean isEnabled() { return enabled; }
    public SsaoSettings enabled(boolean value) { enabled = value; return this; }
    /**
     * Floor of 0.05 so the sampling radius never reaches zero or goes negative.
     */
    public SsaoSettings radius(float value) { radius = Math.max(0.05f, value); return this; }
    /** Final multiplier for how strongly crevices darken the frame. */
    public SsaoSettings intensity(float value) { intensity = Math.max(0f, value); return this; }
    /** Offset that prevents nearly coplanar surfaces from shadowing themselves. */
    public SsaoSettings bias(float value) { bias = Math.max(0f, value); return this; }
    /** Exponent applied to the occlusion; at least 0.1. */
    public SsaoSettings power(float value) { power = Math.max(0.1f, value); return this; }
    /** Resolution of the occlusion buffers relative to the screen, clamped to 0.25–1. */
    public SsaoSettings scale(float value) { scale = Math.max(0.25f, Math.min(1f, value)); return this; }
    public SsaoSettings temporal(boolean value) { temporal = value; return this; }
    /** Weight of the previous frame in the temporal resolve, clamped to 0–0.95. */
    public SsaoSettings feedback(float value) { feedback = Math.max(0f, Math.min(0.95f, value)); return this; }
    public boolean temporal() { return temporal; }
    public float feedback() { return feedback; }
    public float radius() { return radius; }
    public float intensity() { return intensity; }
    public float bias() { return bias; }
    public float power() { return power; }
    public float scale() { return scale; }
}
