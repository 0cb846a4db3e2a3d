package com.ralrivio.amnetic.client.model;

/** Texture sampling; NEAREST keeps pixels crisp, LINEAR keeps them smooth. */
public enum TextureFilter {
    NEAREST,
    LINEAR
}
