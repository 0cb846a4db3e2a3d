/*
 * Renders screen-space ambient occlusion and multiplies it into the main color target. Each render
 * call draws raw occlusion plus a distance value into a scaled buffer, blurs it, can blend the
 * blurred result with reprojected history held in a ping-pong pair of buffers, and then composites
 * it over the scene. Buffers are reallocated whenever the scale setting changes, and programs are
 * created lazily on first use and kept until close. Between frames the pass carries the previous
 * view-projection matrix, the eye position, a frame counter and a flag saying whether history can
 * be trusted.
 */
package com.ralrivio.amnetic.client.ssao.internal;

import com.ralrivio.amnetic.client.framebuffer.ColorFormat;
import com.ralrivio.amnetic.client.framebuffer.Framebuffer;
import com.ralrivio.amnetic.client.framebuffer.FramebufferSpec;
import com.ralrivio.amnetic.client.framebuffer.Framebuffers;
import com.ralrivio.amnetic.client.gbuffer.internal.GBufferTargets;
import com.ralrivio.amnetic.client.render.CameraSnapshot;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.ralrivio.amnetic.client.ssao.SsaoSettings;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

final class NativeSsaoPass implements AutoCloseable {
    private static final Identifier VSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/ssao/native/ssao.vsh");
    private static final Identifier FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/ssao/native/ssao.fsh");
    private static final Identifier COMPOSITE_FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/ssao/native/composite.fsh");
    private static final Identifier TEMPORAL_FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/ssao/native/temporal.fsh");
    private static final Identifier BLUR_FSH = Identifier.fromNamespaceAndPath("amnetic", "shaders/ssao/native/blur.fsh");
    private static final int WRITE_ALL = 0xf;
    // The frame counter fed to the occlusion shader wraps at 1024.
    private static final int FRAME_MASK = 1023;

    private Framebuffer ao;
    private Framebuffer blurred;
    private Framebuffer historyA;
    private Framebuffer historyB;
    /**
     * Chooses which history buffer holds the previous frame's result; resolveTemporal flips it
     * after each draw.
     */
    private boolean usingA;
    /**
     * The -1 sentinel never equals a clamped scale, so after close the next ensureBuffers
     * reallocates.
     */
    private float aoScale = -1f;
    private final Matrix4f prevViewProj = new Matrix4f();
    private double prevEyeX;
    private double prevEyeY;
    private double prevEyeZ;
    /**
     * Cleared on resize, scale change, close, or any frame with temporal filtering off.
     */
    private boolean historyValid;
    private int frame;
    private NativeScreenProgram nativeAo;
    private NativeScreenProgram nativeBlur;
    private NativeScreenProgram nativeTemporal;
    private NativeScreenProgram nativeComposite;
    private int nativeWidth;
    private int nativeHeight;

    private NativeScreenProgram nativeProgram(Identifier id) {
        // Only the occlusion shader writes two targets, matching the RGBA8 plus R32F attachments
        // of the ao buffer; every other program here writes one.
        return new NativeScreenProgram(id, id.equals(FSH) ? occlusionTargets() : new ColorTargetState[] {ColorTargetState.DEFAULT});
    }

    private static ColorTargetState[] occlusionTargets() {
        return new ColorTargetState[] {
                ColorTargetState.DEFAULT,
                new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, WRITE_ALL)
        };
    }

    void render(CameraSnapshot cam, SsaoSettings s) {
        ensureBuffers(s.scale());
        var depth = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView();
        // History from a buffer of a different size can't be reprojected.
        if (nativeWidth != ao.width() || nativeHeight != ao.height()) historyValid = false;
        nativeWidth = ao.width();
        nativeHeight = ao.height();
        // Without a populated G-buffer, the depth view fills the normal slot and HasGBuffer 0
        // tells the shaders to ignore it.
        boolean hasNormals = GBufferTargets.INSTANCE.isPopulated();
        var normals = hasNormals ? GBufferTargets.INSTANCE.nativeColorView(0) : depth;
        ensurePrograms();
        // Uniforms shared by the occlusion and blur passes, which both rebuild positions from
        // depth.
        for (NativeScreenProgram p : new NativeScreenProgram[] {nativeAo, nativeBlur}) {
            p.setTexture("DepthSampler", depth);
            p.setTexture("GNormalSampler", normals);
            p.setInt("HasGBuffer", hasNormals ? 1 : 0);
            p.setMatrix("InvViewProj", cam.invViewProj);
            p.setInt("ZeroToOne", cam.zeroToOne ? 1 : 0);
        }
        nativeAo.setMatrix("ViewProj", cam.viewProj);
        nativeAo.setMatrix("View", cam.view);
        nativeAo.setFloat("Radius", s.radius());
        nativeAo.setFloat("Intensity", s.intensity());
        nativeAo.setFloat("Bias", s.bias());
        nativeAo.setFloat("Power", s.power());
        // With temporal filtering off, the shader always receives 0 instead of the advancing
        // counter.
        nativeAo.setInt("Frame", s.temporal() ? frame : 0);
        nativeAo.draw(ao.renderPassDescriptor());

        // The blur reads both ao attachments: occlusion from the first, distance from the second.
        nativeBlur.setTexture("AoSampler", ao.colorTextureView(0));
        nativeBlur.setTexture("DistanceSampler", ao.colorTextureView(1));
        nativeBlur.setInt("PreparedDistance", 1);
        nativeBlur.draw(blurred.renderPassDescriptor());

        // With temporal off, the blurred buffer goes straight to the composite.
        Framebuffer resolved = blurred;
        if (s.temporal()) resolved = resolveTemporal(cam, s, depth); else historyValid = false;
        // Previous matrix and eye are recorded only after resolveTemporal has read the old values;
        // updating them earlier would make the reprojection see zero motion.
        prevViewProj.set(cam.viewProj);
        prevEyeX = cam.eye.x;
        prevEyeY = cam.eye.y;
        prevEyeZ = cam.eye.z;
        // Wraps through the mask, e.g. 1023 becomes 1024 & 1023 = 0.
        frame = ++frame & FRAME_MASK;
        composite(cam, resolved, depth);
    }

    private void ensurePrograms() {
        if (nativeAo == null) nativeAo = nativeProgram(FSH);
        if (nativeBlur == null) nativeBlur = nativeProgram(BLUR_FSH);
        if (nativeTemporal == null) nativeTemporal = nativeProgram(TEMPORAL_FSH);
        // Blend gives dst.rgb = dst.rgb * src.rgb and keeps dst alpha, so the composite darkens
        // the scene by the occlusion value without replacing it.
        if (nativeComposite == null) nativeComposite = new NativeScreenProgram(COMPOSITE_FSH,
                new ColorTargetState(new BlendFunction(BlendFactor.ZERO, BlendFactor.SRC_COLOR, BlendFactor.ZERO, BlendFactor.ONE)));
    }

    private Framebuffer resolveTemporal(CameraSnapshot cam, SsaoSettings s, GpuTextureView depth) {
        // Ping-pong: the buffer written last frame is read as history while the other is written.
        Framebuffer previous = usingA ? historyA : historyB;
        Framebuffer current = usingA ? historyB : historyA;
        // Without valid history the current blurred result stands in for it.
        boolean usePrevious = historyValid && previous.isAllocated();
        nativeTemporal.setTexture("AoRaw", blurred.colorTextureView(0));
        nativeTemporal.setTexture("DepthSampler", depth);
        nativeTemporal.setTexture("History", usePrevious ? previous.colorTextureView(0) : blurred.colorTextureView(0));
        nativeTemporal.setMatrix("PrevViewProj", prevViewProj);
        nativeTemporal.setMatrix("InvViewProj", cam.invViewProj);
        nativeTemporal.setInt("ZeroToOne", cam.zeroToOne ? 1 : 0);
        // Camera movement since the previous frame, for reprojecting the history.
        float x = (float) (cam.eye.x - prevEyeX);
        float y = (float) (cam.eye.y - prevEyeY);
        float z = (float) (cam.eye.z - prevEyeZ);
        nativeTemporal.setVector("EyeDelta", x, y, z);
        // Feedback 0 on the first frame of fresh history, so the output is the current blurred
        // frame alone.
        nativeTemporal.setFloat("Feedback", historyValid ? s.feedback() : 0f);
        nativeTemporal.draw(current.renderPassDescriptor());
        // Flipped after the draw so next frame reads what was just written as its history.
        usingA = !usingA;
        // Any completed temporal draw makes the history usable for the next frame.
        historyValid = true;
        return current;
    }

    private void composite(CameraSnapshot cam, Framebuffer resolved, GpuTextureView depth) {
        var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        nativeComposite.setTexture("AoSampler", resolved.colorTextureView(0));
        nativeComposite.setTexture("DepthSampler", depth);
        nativeComposite.setTexture("DistanceSampler", ao.colorTextureView(1));
        nativeComposite.setMatrix("InvViewProj", cam.invViewProj);
        nativeComposite.setInt("ZeroToOne", cam.zeroToOne ? 1 : 0);
        // When the ao buffer is narrower than the main target, the composite is told to use its
        // edge-aware path, with the distance buffer bound alongside.
        nativeComposite.setInt("EdgeAware", ao.width() != main.width ? 1 : 0);
        nativeComposite.draw(NativePassDescriptors.builder(() -> "Amnetic SSAO composite").withColorAttachment(main.getColorTextureView()).build());
    }

    private void ensureBuffers(float scale) {
        // Scale is compared exactly, so any change, however small, frees and reallocates all four
        // buffers.
        if (ao != null && aoScale == scale) return;
        freeBuffers();
        ao = Framebuffers.screen("SSAO Occlusion", scale, FramebufferSpec.builder().color(ColorFormat.RGBA8).color(ColorFormat.R32F).build());
        blurred = Framebuffers.screen("SSAO Blur", scale, FramebufferSpec.builder().color(ColorFormat.RGBA8).build());
        historyA = Framebuffers.screen("SSAO History A", scale, FramebufferSpec.builder().color(ColorFormat.RGBA8).build());
        historyB = Framebuffers.screen("SSAO History B", scale, FramebufferSpec.builder().color(ColorFormat.RGBA8).build());
        aoScale = scale;
        // Fresh buffers hold no history worth reprojecting.
        historyValid = false;
    }

    private void freeBuffers() {
        if (ao != null) ao.dispose();
        ao = null;
        if (blurred != null) blurred.dispose();
        blurred = null;
        if (historyA != null) historyA.dispose();
        historyA = null;
        if (historyB != null) historyB.dispose();
        historyB = null;
    }

    /**
     * Leaves the pass reusable: a later render recreates the programs lazily and reallocates
     * buffers because ao is null and aoScale is the sentinel.
     */
    @Override public void close() {
        for (NativeScreenProgram program : new NativeScreenProgram[] {nativeAo, nativeBlur, nativeTemporal, nativeComposite}) {
            if (program != null) program.close();
        }
        nativeAo = null;
        nativeBlur = null;
        nativeTemporal = null;
        nativeComposite = null;
        nativeWidth = 0;
        nativeHeight = 0;
        freeBuffers();
        aoScale = -1f;
        historyValid = false;
    }
}
