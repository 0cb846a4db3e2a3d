/*
 * LightStyles gives each new style name the next id from 1. Registering a name again keeps its id
 * and swaps its snippet. The hook's generated source is rebuilt as an if/else-if chain on style,
 * and every register and clear call bumps ShaderProgram.revision by one.
 */
package com.ralrivio.amnetic.client.light;

import com.ralrivio.amnetic.client.render.ShaderProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LightStylesTest {
    @Test
    void registersStylesIntoTheGeneratedSource() {
        long revision = ShaderProgram.revision();
        assertEquals(1, LightStyles.register("flicker", "atten *= 0.5;"));
        assertEquals(2, LightStyles.register("tint", "color *= vec3(1.0, 0.5, 0.5);"));
        // Re-registering flicker still counts as a change, so three register calls raise the
        // revision by three.
        assertEquals(1, LightStyles.register("flicker", "atten *= 0.25;"));
        assertEquals(revision + 3, ShaderProgram.revision());
        assertEquals(2, LightStyles.id("tint"));
        assertNull(LightStyles.id("strobe"));

        String source = ShaderProgram.readSource(LightStyles.HOOK);
        assertTrue(source.contains("    if (style == 1) {\natten *= 0.25;\n    }\n"), source);
        assertTrue(source.contains("    else if (style == 2) {\ncolor *= vec3(1.0, 0.5, 0.5);\n    }\n"), source);
        // Only the replaced flicker snippet ends in "0.5;", because the tint line has "0.5)" at
        // that point.
        assertFalse(source.contains("0.5;"), source);

        LightStyles.clear();
        assertEquals(revision + 4, ShaderProgram.revision());
        assertNull(LightStyles.id("flicker"));
        assertFalse(ShaderProgram.readSource(LightStyles.HOOK).contains("style =="));
        // Clearing also restarts the numbering, so the next name gets id 1 again.
        assertEquals(1, LightStyles.register("strobe", "atten = 0.0;"));
    }
}
