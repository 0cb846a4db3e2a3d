// Stands in for the host: the loader's paths. The game directory is the working directory unless
// the host points it elsewhere.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        GAMEDIR.path = gameDirectory.toAbsolutePath();
    }
}
