/*
 * Draws an InstancedMesh as a batch of instances through the blaze3d device API. render lazily
 * builds two programs, a normal one and an additive emissive one, then re-uploads mesh geometry
 * when its version changes, sets uniforms and textures, copies the instance bytes into transient
 * memory and records one instanced draw. The static emissiveTarget is shared by every renderer and
 * picks both the program and the render pass. invalidateShader drops both programs so the next
 * render rebuilds them, and close also frees the geometry buffers.
 */
package com.ralrivio.amnetic.client.instanced.internal;

import com.ralrivio.amnetic.client.framebuffer.Framebuffer;
import com.ralrivio.amnetic.client.instanced.ExtraSampler;
import com.ralrivio.amnetic.client.instanced.InstanceLayout;
import com.ralrivio.amnetic.client.instanced.InstanceRenderContext;
import com.ralrivio.amnetic.client.instanced.InstancedMesh;
import com.ralrivio.amnetic.client.instanced.RenderState;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.ralrivio.amnetic.client.render.ShaderProgram;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

final class NativeInstanceRenderer implements AutoCloseable {
    private final InstancedMesh<?> mesh;
    private NativeScreenProgram program;
    private NativeScreenProgram emissiveProgram;
    /**
     * Shared by all renderers; while non-null, render uses emissiveProgram and this target's pass
     * descriptor instead of the main render target.
     */
    static Framebuffer emissiveTarget;
    private GpuBuffer geometryBuffer;
    private GpuBuffer indexBuffer;
    /**
     * Sentinel meaning no geometry has been uploaded yet.
     */
    private int geometryVersion = -1;

    NativeInstanceRenderer(InstancedMesh<?> mesh) {
        this.mesh = mesh;
    }

    void render(InstanceRenderContext context, ByteBuffer instances, int count) {
        // Empty batches return before any shader is compiled or GPU work is recorded.
        if (count == 0 || mesh.geometry().vertexCount() == 0) return;
        // Programs must exist before any uniform can be set on them.
        ensure();
        NativeScreenProgram shaderProgram = emissiveTarget == null ? program : emissiveProgram;
        if (emissiveTarget != null) shaderProgram.setFloat("AmneticEmissionStrength", mesh.emissiveStrength());
        // Combined as projection times view, so a point is transformed by the view matrix first.
        shaderProgram.setMatrix("ProjViewMatrix", new Matrix4f(context.projectionMatrix()).mul(context.viewMatrix()));
        shaderProgram.setMatrix("ProjectionMatrix", context.projectionMatrix());
        shaderProgram.setMatrix("ViewMatrix", context.viewMatrix());
        shaderProgram.setFloat("Time", context.gameTime());
        Vec3 camera = context.cameraPos();
        shaderProgram.setVector("CameraPos", (float) camera.x, (float) camera.y, (float) camera.z);
        shaderProgram.setInt("WorldSpace", mesh.worldSpace() ? 1 : 0);
        Vector3f sun = InstanceMeshEntry.sunDirection();
        shaderProgram.setVector("SunDir", sun.x, sun.y, sun.z);
        // The array length picks the setter: 1 sets a float, 16 sets a 4x4 matrix, any other
        // length sets a vector; a null array skips that uniform for this frame.
        for (InstancedMesh.CustomUniform uniform : mesh.customUniforms()) {
            float[] values = uniform.value().get();
            if (values == null) continue;
            if (values.length == 1) shaderProgram.setFloat(uniform.name(), values[0]);
            else if (values.length == 16) shaderProgram.setMatrix(uniform.name(), new Matrix4f().set(values));
            else shaderProgram.setVector(uniform.name(), values);
        }
        if (mesh.textureId() != null) shaderProgram.setTexture("TextureSampler", texture(mesh.textureId(), false));
        // A native texture takes priority over a texture id, and a sampler with neither throws.
        for (ExtraSampler sampler : mesh.extraSamplers()) {
            if (sampler.nativeTexture() != null) {
                shaderProgram.setTexture(sampler.uniformName(), sampler.nativeTexture().get());
            } else if (sampler.textureId() != null) {
                shaderProgram.setTexture(sampler.uniformName(), texture(sampler.textureId(), sampler.fileBacked()));
            } else {
                throw new IllegalArgumentException("Raw GL sampler " + sampler.uniformName() + " requires a native texture binding on 26.3");
            }
        }
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        NativePassDescriptors.Builder builder = NativePassDescriptors.builder(() -> "Amnetic instanced mesh").withColorAttachment(target.getColorTextureView());
        // A depth attachment is added only when the mesh tests or writes depth.
        if (mesh.renderState().depthTest() || mesh.renderState().depthWrite()) builder.withDepthAttachment(target.getDepthTextureView());
        // On the emissive path the built descriptor is discarded in favour of the emissive
        // target's own pass.
        RenderPassDescriptor renderPass = emissiveTarget == null ? builder.build() : emissiveTarget.renderPassDescriptor();
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
        ensureGeometry();
        // The instance bytes are copied into the encoder's transient memory; the returned slice
        // feeds vertex buffer slot 1.
        GpuBufferSlice uploaded = commandEncoder.transientMemory().uploadGpu(instances, 4L, 32);
        shaderProgram.draw(commandEncoder, renderPass, renderPassEncoder -> {
            // Slot 0 holds geometry and slot 1 instance data, matching the order of the formats
            // array built in ensure.
            renderPassEncoder.setVertexBuffer(0, geometryBuffer.slice());
            renderPassEncoder.setVertexBuffer(1, uploaded);
            if (indexBuffer != null) {
                renderPassEncoder.setIndexBuffer(indexBuffer, IndexType.INT);
                renderPassEncoder.drawIndexed(mesh.geometry().indexCount(), count, 0, 0, 0);
            } else renderPassEncoder.draw(mesh.geometry().vertexCount(), count, 0, 0);
        });
        // Recorded work reaches the GPU only once the encoder is submitted.
        commandEncoder.submit();
    }

    private void ensureGeometry() {
        // Geometry is re-uploaded only when the mesh reports a different version.
        if (geometryBuffer != null && geometryVersion == mesh.geometry().version()) return;
        // Old buffers are closed before new ones are created, so a failed upload leaves no stale
        // buffer in place.
        if (geometryBuffer != null) { geometryBuffer.close(); geometryBuffer = null; }
        if (indexBuffer != null) { indexBuffer.close(); indexBuffer = null; }
        GpuDevice device = RenderSystem.getDevice();
        // Any runtime failure calls close, which also drops both programs, and then rethrows.
        try {
            FloatBuffer vertices = mesh.geometry().verticesAsBuffer();
            // Four bytes per float, e.g. 36 floats give 144 bytes; the write goes through a view,
            // so bytes keeps position 0 and its full contents are uploaded.
            ByteBuffer bytes = BufferUtils.createByteBuffer(vertices.remaining() * 4);
            bytes.asFloatBuffer().put(vertices);
            geometryBuffer = device.createBuffer(() -> "Amnetic mesh geometry", 32, bytes);
            if (mesh.geometry().hasIndices()) {
                IntBuffer indices = mesh.geometry().indicesAsBuffer();
                ByteBuffer indexBytes = BufferUtils.createByteBuffer(indices.remaining() * 4);
                indexBytes.asIntBuffer().put(indices);
                indexBuffer = device.createBuffer(() -> "Amnetic mesh indices", 64, indexBytes);
            }
            // The version is recorded only after every buffer was created successfully.
            geometryVersion = mesh.geometry().version();
        } catch (RuntimeException exception) { close(); throw exception; }
    }

    private GpuTextureView texture(Identifier id, boolean imported) {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        AbstractTexture texture = manager.getTexture(id);
        // A missing texture or one without a view throws instead of returning null.
        if (texture != null && texture.getTextureView() != null) return texture.getTextureView();
        throw new IllegalStateException("Native texture not available: " + id);
    }

    private void ensure() {
        // Both programs are built together, so a non-null program means emissiveProgram exists
        // too.
        if (program != null) return;
        Identifier vertexLocation; Identifier fragmentLocation;
        // Three sources: an explicit vertex and fragment pair, a builtin under the amnetic
        // namespace with a _flat suffix when flat shaded (shaderId lit gives
        // amnetic:shaders/instance/lit_flat.vsh), or one custom id shared by both stages.
        if (mesh.vertexShaderId() != null) {
            vertexLocation = path(mesh.vertexShaderId(), ".vsh"); fragmentLocation = path(mesh.fragmentShaderId(), ".fsh");
        } else if (mesh.isBuiltin()) {
            String base = "instance/" + mesh.builtinShader().shaderId() + (mesh.flatShaded() ? "_flat" : "");
            vertexLocation = path(Identifier.fromNamespaceAndPath("amnetic", base), ".vsh");
            fragmentLocation = path(Identifier.fromNamespaceAndPath("amnetic", base), ".fsh");
        } else { vertexLocation = path(mesh.customShaderId(), ".vsh"); fragmentLocation = path(mesh.customShaderId(), ".fsh"); }
        String vertexSource = ShaderProgram.readSource(vertexLocation);
        InstanceLayout vertexLayout = mesh.vertexLayout();
        // Without a vertex layout, a vec3 at location 0 is assumed, plus a vec2 at location 1 when
        // the geometry has texture coordinates.
        if (vertexLayout == null) {
            InstanceLayout.Builder builder = InstanceLayout.perVertex().vec3(0);
            if (mesh.geometry().hasTextureCoordinates()) builder.vec2(1);
            vertexLayout = builder.build();
        }
        RenderState state = mesh.renderState();
        // MULTIPLY scales the destination by the source color: source times destination color,
        // plus zero times destination.
        var blend = switch (state.blendMode()) {
            case NONE -> Optional.<BlendFunction>empty();
            case ALPHA -> Optional.<BlendFunction>of(BlendFunction.TRANSLUCENT);
            case ADDITIVE -> Optional.<BlendFunction>of(BlendFunction.LIGHTNING);
            case MULTIPLY -> Optional.<BlendFunction>of(new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO));
        };
        // Depth state is omitted only when both testing and writing are off; writing without
        // testing uses ALWAYS_PASS.
        Optional<DepthStencilState> depth = !state.depthTest() && !state.depthWrite()
                ? Optional.empty() : Optional.of(new DepthStencilState(state.depthTest() ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, state.depthWrite()));
        // Index 0 describes per-vertex geometry at the geometry stride and index 1 the instance
        // layout at its own stride.
        VertexFormat[] formats = {format(vertexSource, vertexLayout, mesh.geometry().vertexStrideBytes()), format(vertexSource, mesh.layout(), mesh.layout().stride())};
        program = new NativeScreenProgram(vertexSource, fragmentLocation, formats, state.backfaceCulling(), depth, new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 15));
        // The emissive program tests depth without writing it and adds its output with ONE/ONE
        // blending into an RG11B10_FLOAT target, using the fragment source rewritten by
        // emissiveFragment.
        emissiveProgram = new NativeScreenProgram(vertexSource, fragmentLocation, formats, state.backfaceCulling(), Optional.of(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)), NativeInstanceRenderer::emissiveFragment, new ColorTargetState[]{new ColorTargetState(Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE)), GpuFormat.RG11B10_FLOAT, 15)});
    }

    /** Wraps the fragment shader's main so its color output is scaled by alpha and the emission strength. */
    private static String emissiveFragment(String source) {
        // Matches the first vec4 out declaration, with or without a layout qualifier.
        Matcher output = Pattern.compile("(?:layout\\s*\\([^)]*\\)\\s*)?out\\s+vec4\\s+(\\w+)\\s*;").matcher(source);
        if (!output.find()) throw new IllegalArgumentException("Emissive mesh shader requires a vec4 color output");
        String outputName = output.group(1);
        // Inserting after the first line keeps a leading #version directive first; with no
        // newline, indexOf gives -1 and the uniform is prepended.
        int insert = source.indexOf('\n') + 1;
        source = source.substring(0, insert) + "uniform float AmneticEmissionStrength;\n" + source.substring(insert);
        // The original main is renamed so the appended main can call it and then scale the output;
        // color (1, 0.5, 0, 0.5) with strength 2 gives rgb times 0.5 times 2, i.e. unchanged (1,
        // 0.5, 0).
        source = source.replaceFirst("\\bvoid\\s+main\\s*\\(", "void amneticOriginalMain(");
        return source + "\nvoid main() { amneticOriginalMain(); " + outputName + ".rgb *= clamp(" + outputName + ".a, 0.0, 1.0) * AmneticEmissionStrength; }\n";
    }

    /**
     * amnetic:foo with .vsh becomes amnetic:shaders/foo.vsh.
     */
    private static Identifier path(Identifier id, String extension) { return Identifier.fromNamespaceAndPath(id.getNamespace(), "shaders/" + id.getPath() + extension); }
    /**
     * Scans the shader for layout(location = N) in declarations, pairs each with the layout
     * attribute of the same location and skips inputs with no match; components 1 to 4 pick a
     * float format of components times 4 bytes, but the non-mat4 attribute at the highest offset
     * spans to the stride end, so a vec3 at offset 24 with stride 40 gets 16 bytes; mat4 inputs
     * pass 4.
     */
    private static VertexFormat format(String source, InstanceLayout layout, int stride) { var builder = VertexFormat.builder(layout.divisor()); int lastOffset = layout.attributes().stream().mapToInt(InstanceLayout.AttributeSpec::byteOffset).max().orElse(0); Matcher matcher = Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*in\\s+(\\w+)\\s+(\\w+)").matcher(source); while (matcher.find()) { int location = Integer.parseInt(matcher.group(1)); var spec = layout.attributes().stream().filter(value -> value.location() == location).findFirst(); if (spec.isEmpty()) continue; GpuFormat format = switch (spec.get().components()) { case 1 -> GpuFormat.R32_FLOAT; case 2 -> GpuFormat.RG32_FLOAT; case 3 -> GpuFormat.RGB32_FLOAT; case 4 -> GpuFormat.RGBA32_FLOAT; default -> throw new IllegalArgumentException("Invalid attribute width"); }; int width = spec.get().components() * 4; if (spec.get().byteOffset() == lastOffset && !matcher.group(2).equals("mat4")) width = stride - spec.get().byteOffset(); builder.addAttribute(matcher.group(3), spec.get().byteOffset(), width, format, matcher.group(2).equals("mat4") ? 4 : 1); } return builder.build(); }
    /**
     * Closing both programs lets the next render rebuild them through ensure.
     */
    void invalidateShader() { if (program != null) { program.close(); program = null; } if (emissiveProgram != null) { emissiveProgram.close(); emissiveProgram = null; } }
    /**
     * geometryVersion is left unchanged, but the null geometryBuffer still forces a re-upload on
     * the next render.
     */
    @Override public void close() { invalidateShader(); if (geometryBuffer != null) { geometryBuffer.close(); geometryBuffer = null; } if (indexBuffer != null) { indexBuffer.close(); indexBuffer = null; } }
}
