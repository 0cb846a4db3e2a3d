// Stands in for the host: a key press or release with its GLFW key and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) {
}
