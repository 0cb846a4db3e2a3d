/*
 * Collects the tunable parameters for one kind of film surface: colour vectors, thickness and edge
 * shaping, normals and flow, roughness and reflections, rain, pixel-art style, optional pattern
 * textures and an eight-colour palette. Each setter writes its package-private field directly,
 * clamping values that have a range, and the getters hand those fields back. A FilmDecal keeps its
 * look by reference, so one instance can style many decals at once, and edits to it show on all of
 * them. copy builds an independent instance with its own vectors and palette.
 */
package com.ralrivio.amnetic.client.decal;

import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/// Shared optical profile for one class of film surfaces.
///
/// Setters clamp their inputs and return `this` for chaining.
public final class FilmLook {
    private static final int PALETTE_COLORS = 8;

    /**
     * The four colour setters copy components into these same vector instances rather than
     * replacing them, so references taken through the getters stay current.
     */
    final Vector3f absorption = new Vector3f(30f, 170f, 210f);
    final Vector3f agedAbsorption = new Vector3f(80f, 190f, 220f);
    final Vector3f stainTint = new Vector3f(0.42f, 0.20f, 0.15f);
    final Vector3f scatter = new Vector3f(0.10f, 0.010f, 0.005f);

    /**
     * FilmDecal.texel divides thickness by this value, so a thickness equal to it is stored as a
     * full byte.
     */
    float maxThickness = 0.05f;
    float edgeThickness = 0.0015f;
    float edgeSoftness = 0.0006f;
    float edgeNoise = 0.35f;
    float edgeNoiseScale = 9f;
    float stainThreshold = 0.06f;
    float ring = 1.4f;

    float normalStrength = 18f;
    float rim = 2f;
    float flowSpeed = 1.2f;
    float rippleStrength = 0.25f;

    float parallax = 1f;
    float specular = 1f;

    float wetRoughness = 0.06f;
    float dryRoughness = 0.85f;
    float reflectance = 0.02f;
    float screenReflect = 1f;
    float screenReflectDistance = 24f;

    float rain;
    float rainScale = 2.4f;
    float rainStrength = 0.35f;

    boolean pixelArt;
    float texelsPerUnit = 16f;
    /**
     * Eight colours stored as consecutive r, g, b floats in 0..1; every entry starts at zero.
     */
    final float[] palette = new float[PALETTE_COLORS * 3];

    float jitter = 1f;
    // 0 = no contour, 1 = cell outline, 2 = echoed inset contour.
    int outline = 1;
    boolean core;
    float highlights;

    /// Optional; either may be `null`.
    Identifier patternWet;
    Identifier patternDry;

    public FilmLook absorption(float r, float g, float b) {
        absorption.set(r, g, b);
        return this;
    }

    public FilmLook agedAbsorption(float r, float g, float b) {
        agedAbsorption.set(r, g, b);
        return this;
    }

    public FilmLook stainTint(float r, float g, float b) {
        stainTint.set(r, g, b);
        return this;
    }

    public FilmLook scatter(float r, float g, float b) {
        scatter.set(r, g, b);
        return this;
    }

    public FilmLook maxThickness(float v) {
        // The 1e-4 floor keeps the division in FilmDecal.texel finite when 0 or a negative value
        // is passed.
        maxThickness = Math.max(1e-4f, v);
        return this;
    }

    public FilmLook edge(float thickness, float soften) {
        edgeThickness = Math.max(0f, thickness);
        // Softness stays strictly positive even for 0 or negative input, while thickness may be
        // exactly 0.
        edgeSoftness = Math.max(1e-6f, soften);
        return this;
    }

    public FilmLook edgeNoise(float amount, float scale) {
        edgeNoise = Math.max(0f, amount);
        // Scale keeps a 0.01 floor even when the noise amount is 0.
        edgeNoiseScale = Math.max(0.01f, scale);
        return this;
    }

    public FilmLook stainThreshold(float v) {
        stainThreshold = Math.max(0f, v);
        return this;
    }

    public FilmLook ring(float v) {
        ring = Math.max(0f, v);
        return this;
    }

    public FilmLook normals(float strength, float rim) {
        normalStrength = Math.max(0f, strength);
        this.rim = Math.max(0f, rim);
        return this;
    }

    public FilmLook flow(float speed, float ripples) {
        // Speed is not clamped, so negative values are kept as given; only ripple strength is
        // floored at 0.
        flowSpeed = speed;
        rippleStrength = Math.max(0f, ripples);
        return this;
    }

    /// 0 = flat, 1 = full steep parallax, >1 = exaggerated.
    public FilmLook parallax(float v) {
        parallax = Math.max(0f, v);
        return this;
    }

    public FilmLook specular(float v) {
        specular = Math.max(0f, v);
        return this;
    }

    /// Roughness at fully wet and fully dry cells. Set both close together for a uniform finish.
    public FilmLook roughness(float wet, float dry) {
        wetRoughness = clamp01(wet);
        dryRoughness = clamp01(dry);
        return this;
    }

    /// Base fresnel reflectance, clamped to 0..1.
    public FilmLook reflectance(float base) {
        reflectance = clamp01(base);
        return this;
    }

    /// `distance` is meters from camera at which screen reflections fade out.
    public FilmLook screenReflections(float strength, float distance) {
        screenReflect = clamp01(strength);
        // A distance below 1 is raised to 1, while strength is clamped to 0..1.
        screenReflectDistance = Math.max(1f, distance);
        return this;
    }

    /// 0..1 rain-soaked surface condition.
    public FilmLook rain(float amount) {
        rain = clamp01(amount);
        return this;
    }

    public FilmLook rainRipples(float scale, float strength) {
        // Scale has a 0.1 floor; strength only a floor of 0.
        rainScale = Math.max(0.1f, scale);
        rainStrength = Math.max(0f, strength);
        return this;
    }

    public FilmLook pixelArt(boolean pixelArt) {
        this.pixelArt = pixelArt;
        return this;
    }

    /// Logical pixels per block. The smallest fluid cell therefore measures `1 / v` units.
    public FilmLook texelsPerUnit(float v) {
        // Values below 1 are raised to 1, so the smallest cell never exceeds one unit.
        texelsPerUnit = Math.max(1f, v);
        return this;
    }

    /// Pixel-art stylization. `outline`: 0 none, 1 caustic cell contours, 2 contours plus an
    /// echo. `core` keeps the thick centre solid. `highlights` controls the sparse bright
    /// speckles in pools. `jitter` is the vertical-texel steps. Values are clamped to their ranges.
    public FilmLook pixelStyle(float jitter, int outline, boolean core, float highlights) {
        // Outline 5 becomes 2 and -1 becomes 0; jitter and highlights are clamped to 0..1, while
        // core is taken as given.
        this.jitter = Math.max(0f, Math.min(1f, jitter));
        this.outline = Math.max(0, Math.min(2, outline));
        this.core = core;
        this.highlights = Math.max(0f, Math.min(1f, highlights));
        return this;
    }

    /// Optional user textures for wet and dry areas. `null` clears the corresponding pattern.
    public FilmLook pattern(Identifier wet, Identifier dry) {
        this.patternWet = wet;
        this.patternDry = dry;
        return this;
    }

    /// Up to eight 24-bit RGB values. Extra entries are ignored; omitted ones keep their value.
    public FilmLook palette(int... rgb) {
        for (int i = 0; i < PALETTE_COLORS && i < rgb.length; i++) {
            // Each int is read as 0xRRGGBB with bits above 24 ignored; 0xFF8000 becomes 1.0, about
            // 0.502 and 0.0.
            palette[i * 3] = ((rgb[i] >> 16) & 255) / 255f;
            palette[i * 3 + 1] = ((rgb[i] >> 8) & 255) / 255f;
            palette[i * 3 + 2] = (rgb[i] & 255) / 255f;
        }
        return this;
    }

    /**
     * Vectors and palette are copied by value, so edits to the copy leave this look unchanged; the
     * pattern identifiers are assigned, so both looks refer to the same identifier objects.
     */
    public FilmLook copy() {
        FilmLook c = new FilmLook();
        c.absorption.set(absorption);
        c.agedAbsorption.set(agedAbsorption);
        c.stainTint.set(stainTint);
        c.scatter.set(scatter);
        c.maxThickness = maxThickness;
        c.edgeThickness = edgeThickness;
        c.edgeSoftness = edgeSoftness;
        c.edgeNoise = edgeNoise;
        c.edgeNoiseScale = edgeNoiseScale;
        c.stainThreshold = stainThreshold;
        c.ring = ring;
        c.normalStrength = normalStrength;
        c.rim = rim;
        c.flowSpeed = flowSpeed;
        c.rippleStrength = rippleStrength;
        c.parallax = parallax;
        c.specular = specular;
        c.wetRoughness = wetRoughness;
        c.dryRoughness = dryRoughness;
        c.reflectance = reflectance;
        c.screenReflect = screenReflect;
        c.screenReflectDistance = screenReflectDistance;
        c.rain = rain;
        c.rainScale = rainScale;
        c.rainStrength = rainStrength;
        c.pixelArt = pixelArt;
        c.texelsPerUnit = texelsPerUnit;
        c.jitter = jitter;
        c.outline = outline;
        c.core = core;
        c.highlights = highlights;
        c.patternWet = patternWet;
        c.patternDry = patternDry;
        System.arraycopy(palette, 0, c.palette, 0, palette.length);
        return c;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Returns the live vector, so mutating it changes this look and every decal that uses it.
     */
    public Vector3f absorption() { return absorption; }

    public Vector3f agedAbsorption() { return agedAbsorption; }

    public Vector3f stainTint() { return stainTint; }

    public Vector3f scatter() { return scatter; }

    public float maxThickness() { return maxThickness; }

    public float edgeThickness() { return edgeThickness; }

    public float edgeSoftness() { return edgeSoftness; }

    public float edgeNoise() { return edgeNoise; }

    public float edgeNoiseScale() { return edgeNoiseScale; }

    public float stainThreshold() { return stainThreshold; }

    public float ring() { return ring; }

    public float normalStrength() { return normalStrength; }

    public float rim() { return rim; }

    public float flowSpeed() { return flowSpeed; }

    public float rippleStrength() { return rippleStrength; }

    public float parallax() { return parallax; }

    public float specular() { return specular; }

    public float wetRoughness() { return wetRoughness; }

    public float dryRoughness() { return dryRoughness; }

    public float reflectance() { return reflectance; }

    public float screenReflect() { return screenReflect; }

    public float screenReflectDistance() { return screenReflectDistance; }

    public float rain() { return rain; }

    public float rainScale() { return rainScale; }

    public float rainStrength() { return rainStrength; }

    public boolean pixelArt() { return pixelArt; }

    public float texelsPerUnit() { return texelsPerUnit; }
}
