// Stands in for the host: the game's resource manager, serving assets/<namespace>/<path> from the
// classpath as the game serves them from its resource packs.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    /** Throws FileNotFoundException naming the id when no pack holds it. */
    public InputStream open(Identifier id) throws IOException {
        InputStream in = loader.getResourceAsStream("assets/" + id.namespace() + "/" + id.path());
        if (in == null) {
            throw new FileNotFoundException(id.toString());
        }
        return in;
    }
}
