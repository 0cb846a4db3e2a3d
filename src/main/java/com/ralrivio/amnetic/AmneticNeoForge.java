package com.ralrivio.amnetic;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The mod's entry: NeoForge constructs it on the client with the mod bus. */
@Mod(value = "amnetic", dist = Dist.CLIENT)
public final class AmneticNeoForge {
    public AmneticNeoForge(IEventBus modBus) {
        NeoForgeClientEvents.install(modBus);
    }
}
