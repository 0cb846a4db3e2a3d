// Stands in for the host: the game window, known by its GLFW handle.
package com.mojang.blaze3d.platform;

public record Window(long handle) {
}
