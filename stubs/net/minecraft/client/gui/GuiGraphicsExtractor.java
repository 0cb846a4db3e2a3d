// Stands in for the host: what a screen draws its GUI into. The stand-in game draws no GUI.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
