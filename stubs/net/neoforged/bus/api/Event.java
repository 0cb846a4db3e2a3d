// Stands in for the host: the base of every NeoForge event.
package net.neoforged.bus.api;

public abstract class Event {
}
