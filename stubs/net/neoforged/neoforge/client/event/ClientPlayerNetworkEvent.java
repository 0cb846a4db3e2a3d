// Stands in for the host: the client player's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the player leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
