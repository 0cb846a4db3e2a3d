package com.ralrivio.amnetic.client.render;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Shader text by id: a registered virtual source, or the resource of that id. The revision moves
 * whenever the text may have changed, and programs compare it to rebuild.
 */
public final class ShaderProgram {
    private static final Map<Identifier, Supplier<String>> VIRTUAL = new ConcurrentHashMap<>();
    private static final AtomicLong REVISION = new AtomicLong();

    private ShaderProgram() {
    }

    /** The resource's UTF-8 text, as the resource packs hold it. */
    public static String readRaw(Identifier id) {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException missing) {
            throw new IllegalArgumentException("Missing shader source " + id, missing);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not read shader source " + id, failure);
        }
    }

    /** The supplier is asked again at every read, so it always gives the current text. */
    public static void registerVirtualSource(Identifier id, Supplier<String> source) {
        VIRTUAL.put(id, source);
    }

    public static String readSource(Identifier id) {
        Supplier<String> source = VIRTUAL.get(id);
        return source != null ? source.get() : readRaw(id);
    }

    public static void invalidateAll() {
        REVISION.incrementAndGet();
    }

    public static long revision() {
        return REVISION.get();
    }
}
