/*
 * Exercises code that talks to OpenGL directly on the window's context, reading the results back
 * with raw GL queries. One test checks how an instance buffer grows, is replaced by uploads and is
 * deleted. One checks that unbinding a texel buffer also returns the active texture unit to 0,
 * both in GL and in GlStateManager's cache. One checks the decal's screen rectangle, and that its
 * scissor calls restore whatever scissor state was on before.
 */
package com.ralrivio.amnetic.client.instanced.internal;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.ralrivio.amnetic.client.decal.internal.DecalBounds;
import com.ralrivio.amnetic.client.render.TexelBuffer;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;

import host.HostRun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** State the mod sets straight on the game window's GL context. */
class GlStateTest {
    /**
     * GL queries need a current context, so the window is opened once before any test runs.
     */
    @BeforeAll
    static void window() {
        HostRun.openWindow();
    }

    @Test
    void growsAndReplacesInstanceData() {
        // With 16 bytes per instance and room for 4, the store starts at 64 bytes, and a request
        // for 4 leaves it as it is.
        InstanceBuffer buffer = new InstanceBuffer(16, 4);
        int id = buffer.id();
        assertEquals(64, size(id));
        buffer.ensureCapacity(4);
        assertEquals(64, size(id));
        // A request for 5 doubles the store to 8 instances (128 bytes). A request for 20 is more
        // than double that (16), so the store grows to exactly 20 * 16 = 320.
        buffer.ensureCapacity(5);
        assertEquals(128, size(id), "at least twice the capacity");
        buffer.ensureCapacity(20);
        assertEquals(320, size(id));

        ByteBuffer data = BufferUtils.createByteBuffer(48);
        for (int i = 0; i < 48; i++) {
            data.put(i, (byte) i);
        }
        // Three 16-byte instances make 48 bytes, and the store shrinks from 320 to 48, so an
        // upload sizes the store to its data rather than keeping the reserved capacity.
        buffer.upload(data, 3);
        assertEquals(48, size(id), "an upload replaces the contents");
        ByteBuffer read = BufferUtils.createByteBuffer(48);
        // The buffer is bound through GlStateManager and unbound afterwards, so its cached binding
        // and the real GL binding agree for later code.
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, read);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        assertEquals(data, read);

        // Closing deletes the GL name and zeroes the id; the second close must then do nothing and
        // raise no GL error.
        buffer.close();
        assertFalse(GL15.glIsBuffer(id));
        assertEquals(0, buffer.id());
        buffer.close();
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    @Test
    void unbindsTexelBuffersAndLeavesUnitZeroActive() {
        int texture = GL11.glGenTextures();
        int storage = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL31.GL_TEXTURE_BUFFER, storage);
        GlStateManager._glBufferData(GL31.GL_TEXTURE_BUFFER, 64, GL15.GL_STATIC_DRAW);
        // The unit is switched through GlStateManager so its cached active unit is 3 as well,
        // which lets the later check see that unbind resets the cache and not only GL.
        GlStateManager._activeTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL31.GL_R32F, storage);
        assertEquals(GL13.GL_TEXTURE3, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
        assertEquals(texture, GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER));

        TexelBuffer.unbind(3);
        assertEquals(GL13.GL_TEXTURE0, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
        assertEquals(GL13.GL_TEXTURE0, GlStateManager._getActiveTexture());
        // Raw GL is used to look at unit 3 so GlStateManager's cache stays at 0, and the unit is
        // set back to 0 afterwards so GL matches that cache again.
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        assertEquals(0, GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager._glDeleteBuffers(storage);
        GL11.glDeleteTextures(texture);
    }

    @Test
    void scissorsToTheDecalAndRestoresTheEarlierState() {
        DecalBounds bounds = new DecalBounds();
        Matrix4f viewProj = new Matrix4f().ortho(-8f, 8f, -8f, 8f, -100f, 100f);
        // A 4-unit box at the centre spans NDC -0.25 to 0.25: pixels 96 to 160 of 256, padded by one.
        assertTrue(bounds.compute(viewProj, new Matrix4f().scaling(4f), true, 256, 128));
        // The rect is x, y, width, height: 96 - 1 = 95 and 160 + 1 = 161 give width 66; vertically
        // the same NDC range on 128 pixels is 48 to 80, padded to 47 with height 34.
        assertArrayEquals(new int[] {95, 47, 66, 34}, bounds.rect());
        assertFalse(bounds.compute(viewProj, new Matrix4f().translation(20f, 0f, 0f), true, 256, 128), "off screen");
        Matrix4f perspective = new Matrix4f().perspective((float) Math.toRadians(90), 1f, 0.1f, 100f);
        // The camera looks down -z, so a box at z = 5 lies behind the eye and compute reports
        // nothing to scissor.
        assertFalse(bounds.compute(perspective, new Matrix4f().translation(0f, 0f, 5f), true, 256, 256), "behind");
        // A box that contains the eye cannot be projected, so the rect falls back to the whole 256
        // by 256 viewport.
        assertTrue(bounds.compute(perspective, new Matrix4f().scaling(4f), true, 256, 256), "around the eye");
        assertArrayEquals(new int[] {0, 0, 256, 256}, bounds.rect());

        // The previous compute left the full-screen rect, so the ortho case is computed again
        // before the scissor box is checked.
        bounds.compute(viewProj, new Matrix4f().scaling(4f), true, 256, 128);
        // begin records whether scissoring was on, apply enables it with the rect, and end puts
        // back the recorded state: off here, and on in the second half even though apply is never
        // called there.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        bounds.begin();
        bounds.apply();
        assertTrue(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        assertArrayEquals(bounds.rect(), box);
        bounds.end();
        assertFalse(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        bounds.begin();
        bounds.end();
        assertTrue(GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
    }

    /**
     * Binding through GlStateManager and resetting to 0 keeps its cached array-buffer binding in
     * step with GL after each size query.
     */
    private static int size(int buffer) {
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        int size = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return size;
    }
}
