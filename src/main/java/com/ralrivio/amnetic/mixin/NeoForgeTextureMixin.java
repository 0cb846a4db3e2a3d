/*
 * Runs at the start of VanillaCompat.glId: when the texture is a NeoForge validation wrapper, it
 * unwraps to the underlying texture, returns that texture's OpenGL id and cancels the original
 * method. Other textures go through the original body unchanged.
 */
package com.ralrivio.amnetic.mixin;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;

import net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VanillaCompat.class, remap = false)
public abstract class NeoForgeTextureMixin {

  @Inject(method = "glId(Lcom/mojang/blaze3d/textures/GpuTexture;)I",
          at = @At("HEAD"),
          cancellable = true)
  private static void amnetic$unwrapValidatedTexture(GpuTexture texture,
                                                     CallbackInfoReturnable<Integer> result) {
    // Returning without setting a value lets the original glId handle unwrapped textures.
    if (!(texture instanceof ValidationGpuTexture)) {
      return;
    }

    // Validation wrappers may be nested; peel them off to reach the real texture.
    while (texture instanceof ValidationGpuTexture wrapper) {
      texture = wrapper.getRealTexture();
    }

    // Setting the value cancels the original method, so a non-GL innermost texture yields 0 rather
    // than reaching it.
    result.setReturnValue(texture instanceof GlTexture gl ? gl.glId() : 0);
  }
}
