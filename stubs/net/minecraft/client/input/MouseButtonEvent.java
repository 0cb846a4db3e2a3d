// Stands in for the host: a mouse button event at a position in GUI units.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
