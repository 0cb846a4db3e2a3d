// Stands in for the host: the frame render events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /** Posted after the game has rendered a frame, before it is shown. */
    public static class Post extends RenderFrameEvent {
    }
}
