// Stands in for the host: NeoForge's event bus. A listener is a lambda or method reference whose
// parameter names its event type; the bus hands each posted event to the listeners of its type.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private final List<Consumer<? extends Event>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Consumer<? extends Event> listener : listeners) {
            deliver(listener, event);
        }
        return event;
    }

    /**
     * A lambda casts its argument to its parameter type on entry. That cast failing in this frame,
     * before any of the listener's own code ran, means the listener is for another event type.
     */
    @SuppressWarnings("unchecked")
    private static void deliver(Consumer<? extends Event> listener, Event event) {
        try {
            ((Consumer<Event>) listener).accept(event);
        } catch (ClassCastException mismatch) {
            StackTraceElement[] trace = mismatch.getStackTrace();
            if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) {
                throw mismatch;
            }
        }
    }
}
