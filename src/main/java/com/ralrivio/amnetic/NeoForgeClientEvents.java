/*
 * Connects the mod's client code to NeoForge events. install registers the key mapping and a
 * resource reload listener on the mod bus, then sends game events to AmneticClient and
 * NativeEditorBackend: end of each tick, end of each rendered frame, logging out and game
 * shutdown.
 */
package com.ralrivio.amnetic;

import com.ralrivio.amnetic.client.AmneticClient;
import com.ralrivio.amnetic.client.ui.AmneticEditorBridge;
import com.ralrivio.amnetic.client.ui.NativeEditorBackend;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

final class NeoForgeClientEvents {
    private NeoForgeClientEvents() {
    }

    static void install(IEventBus modBus) {
        modBus.addListener(AmneticEditorBridge::registerKeyMapping);
        // The event type for this method reference comes from reload's
        // AddClientReloadListenersEvent parameter.
        modBus.addListener(NeoForgeClientEvents::reload);
        // Tick, frame, logout and shutdown are game events, so they register on NeoForge.EVENT_BUS
        // rather than the mod bus. Post fires after each client tick and after each rendered frame.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> AmneticClient.endClientTick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post event) -> NativeEditorBackend.render());
        // Runs when the client player logs out of a world or server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> AmneticClient.disconnect());
        NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent event) -> AmneticClient.stopping());
    }

    private static void reload(AddClientReloadListenersEvent event) {
        // Registered under the id amnetic:native_shaders. The cast gives the lambda the
        // ResourceManagerReloadListener type, so reloadResources runs on each client resource
        // reload and the passed manager goes unused.
        event.addListener(
                Identifier.fromNamespaceAndPath("amnetic", "native_shaders"),
                (ResourceManagerReloadListener) (ResourceManager resourceManager) -> AmneticClient.reloadResources()
        );
    }
}
