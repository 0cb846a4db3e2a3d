// Stands in for the host: a NeoForge event bus.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener hears the events of the type its parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
