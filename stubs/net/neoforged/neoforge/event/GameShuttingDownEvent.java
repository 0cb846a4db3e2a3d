// Stands in for the host: posted once as the game shuts down.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
