/*
 * Starts the game without a window and tests two text passes applied to shader sources.
 * ShaderSwitches.apply resolves only the AMNETIC_ conditionals against the given set, keeps every
 * other directive as it is, and throws IllegalArgumentException on malformed blocks.
 * ShaderPatch.apply loads a patch resource by identifier, resolves its switches first, then
 * applies its hunks in file order.
 */
package com.ralrivio.amnetic.client.render;

import java.util.Set;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.HostRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShaderTextTest {
    @BeforeAll
    static void game() {
        HostRun.startGame(0L);
    }

    @Test
    void resolvesOnlyTheAmneticSwitches() {
        // With NATIVE, "native" is kept and the #ifndef AMNETIC_BLENDED block stays, including its
        // untouched OTHER block. With BLENDED, "plain" is kept and that whole block, OTHER lines
        // included, is dropped.
        String source = "#version 450\n#ifdef AMNETIC_NATIVE\nnative\n#else\nplain\n#endif\n"
                + "#ifndef AMNETIC_BLENDED\n#ifdef OTHER\nother\n#endif\nopaque\n#endif\n";
        assertEquals("#version 450\nnative\n#ifdef OTHER\nother\n#endif\nopaque\n",
                ShaderSwitches.apply(source, Set.of(ShaderSwitches.NATIVE)));
        assertEquals("#version 450\nplain\n",
                ShaderSwitches.apply(source, Set.of(ShaderSwitches.BLENDED)));
        // Switches nested inside an untaken one stay hidden.
        assertEquals("", ShaderSwitches.apply("#ifdef AMNETIC_NATIVE\n#ifndef AMNETIC_ZERO_TO_ONE\nx\n#endif\n#endif",
                Set.of()));
        // An #elif inside an AMNETIC block is rejected, as are a block never closed and an #else
        // with no opening.
        assertThrows(IllegalArgumentException.class,
                () -> ShaderSwitches.apply("#ifdef AMNETIC_NATIVE\n#elif X\n#endif", Set.of()));
        assertThrows(IllegalArgumentException.class, () -> ShaderSwitches.apply("#ifdef AMNETIC_NATIVE\nx", Set.of()));
        assertThrows(IllegalArgumentException.class, () -> ShaderSwitches.apply("#else\n", Set.of()));
    }

    @Test
    void patchesInHunkOrderAfterResolvingSwitches() {
        Identifier patch = Identifier.fromNamespaceAndPath("amnetic", "shaders/test/tint.patch");
        String source = "void main() {\n    vec4 base = color;\n}\n";
        // Hunks run in file order, so the replace hunk also renames what the after hunk left.
        assertEquals("float tint() { return 2.0; }\n\nvoid main() {\n    vec4 base = shade;\nbase *= tint();\n}\n",
                ShaderPatch.apply(source, patch, Set.of(ShaderSwitches.NATIVE)));
        assertEquals("void main() {\n    vec4 base = shade;\nbase *= tint();\n}\n",
                ShaderPatch.apply(source, patch, Set.of()));

        IllegalArgumentException stray = assertThrows(IllegalArgumentException.class, () -> ShaderPatch.apply(source,
                Identifier.fromNamespaceAndPath("amnetic", "shaders/test/stray.patch"), Set.of()));
        // The error names the patch by its full identifier.
        assertTrue(stray.getMessage().contains("amnetic:shaders/test/stray.patch starts outside a hunk"));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> ShaderPatch.apply(source,
                Identifier.fromNamespaceAndPath("amnetic", "shaders/test/none.patch"), Set.of()));
        assertTrue(missing.getMessage().contains("amnetic:shaders/test/none.patch"));
    }
}
