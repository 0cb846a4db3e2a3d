package com.ralrivio.amnetic.platform;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** What the loader tells the mod about where it runs. */
public final class Platform {
    private Platform() {
    }

    public static Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }
}
