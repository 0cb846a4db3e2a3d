package com.ralrivio.amnetic.client.light;

/**
 * Distance-falloff curve of a light.
 */
public enum FalloffCurve {

    SMOOTH,
    LINEAR,
    INVERSE_SQUARE,
    EXPONENT;

    /** Integer id of the curve (its ordinal). */
    public int id() {
        // Ids follow declaration order, so reordering constants changes every id.
        return ordinal();
    }
}
