package com.ralrivio.amnetic.client.light;

/**
 * Shape of a light source.
 */
public enum LightType {

    POINT,
    SPOT,
    DIRECTIONAL,
    AREA_RECT,
    AREA_DISC,
    TUBE;

    /** Integer id of the type (its ordinal). */
    public int id() {
        // Ids follow declaration order, so reordering constants changes every id.
        return ordinal();
    }
}
