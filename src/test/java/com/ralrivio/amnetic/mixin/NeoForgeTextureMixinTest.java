/*
 * Calls the mixin's glId handler through reflection, with a fresh CallbackInfoReturnable, as the
 * injected code would. It checks that ValidationGpuTexture wrappers are peeled, nested ones
 * included, down to a GlTexture's GL name, and that a wrapped non-GL texture answers 0. A bare
 * texture is left to the unchanged glId, reached through VanillaCompat.
 */
package com.ralrivio.amnetic.mixin;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.ralrivio.amnetic.client.compat.VanillaCompat;

import java.lang.reflect.Method;

import net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NeoForgeTextureMixinTest {
    @Test
    void unwrapsValidatedTexturesBeforeGlId() throws Exception {
        // The GL name 42 is what every unwrapped answer must report.
        GlTexture gl = new GlTexture("gl", 0, GpuFormat.RGBA8_UNORM, 1, 1, 42);
        GpuTexture plain = new GpuTexture("plain", 0, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);

        // Two wrapper layers, so the handler must unwrap more than once.
        CallbackInfoReturnable<Integer> nested = handle(new ValidationGpuTexture(new ValidationGpuTexture(gl)));
        assertTrue(nested.isCancelled());
        assertEquals(42, nested.getReturnValue());
        assertEquals(0, handle(new ValidationGpuTexture(plain)).getReturnValue());

        CallbackInfoReturnable<Integer> unwrapped = handle(gl);
        // For a bare texture the handler neither cancels nor sets a value, leaving the answer to
        // the method body.
        assertFalse(unwrapped.isCancelled());
        assertNull(unwrapped.getReturnValue());
        assertEquals(42, VanillaCompat.glId(gl), "the original body answers for an unwrapped texture");
        assertEquals(0, VanillaCompat.glId(plain));
    }

    /** Calls the handler the way the injected glId head does. */
    private static CallbackInfoReturnable<Integer> handle(GpuTexture texture) throws Exception {
        Method handler = NeoForgeTextureMixin.class.getDeclaredMethod("amnetic$unwrapValidatedTexture",
                GpuTexture.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // Named "glId" and cancellable, so the handler can cancel it and set the return value.
        CallbackInfoReturnable<Integer> result = new CallbackInfoReturnable<>("glId", true);
        // The handler is static, so it is invoked with no receiver.
        handler.invoke(null, texture, result);
        return result;
    }
}
