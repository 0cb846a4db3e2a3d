// Stands in for the host: a typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
