/*
 * NativeScreenProgram turns a GLSL 330 screen shader into a pipeline for the game's GpuDevice.
 * Loose uniforms move into one std140 block named EffectParams, varyings and outputs get explicit
 * locations, the version becomes 450, and a built-in full-screen triangle serves when no vertex
 * stage is given. Setters write values into the block, and each draw binds the block, samplers and
 * texel buffers before drawing three vertices. The device keeps lists of compiled pipelines,
 * passes and buffer writes plus a submit count, which the tests read back. Sources are registered
 * as virtual sources, so a test can change their text and force a reload.
 */
package com.ralrivio.amnetic.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.HostRun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeScreenProgramTest {
    /**
     * Every program gets this translucent colour target, one per fragment output.
     */
    private static final ColorTargetState TARGET = new ColorTargetState(BlendFunction.TRANSLUCENT);
    private static final String MAIN = "in vec2 vUV;\nout vec4 FragColor;\nvoid main() { FragColor = vec4(0.0); }\n";
    /**
     * The registered suppliers read this map when they are called, so calling fragment() with a
     * known name changes the text seen on the next reload.
     */
    private static final Map<String, String> SOURCES = new HashMap<>();
    private static GpuDevice device;

    @BeforeAll
    static void game() {
        // The game is started once and its device kept, so tests that swap in another device can
        // put this one back.
        HostRun.startGame(0L);
        device = RenderSystem.getDevice();
    }

    @Test
    void packsPlainUniformsIntoOneStd140Block() {
        // std140 places a at 0, the vec3 b at 16 to 28, each element of c in its own 16-byte slot
        // at 32 and 48, and the mat4 m from 64 to 128, which is the block length checked below.
        NativeScreenProgram program = new NativeScreenProgram(fragment("std140", "#version 330\nuniform float a;\n"
                + "uniform vec3 b;\nuniform float c[2];\nuniform mat4 m;\nuniform sampler2D Main;\n" + MAIN), TARGET);
        program.setFloat("a", 1f);
        program.setVector("b", 2f, 3f, 4f);
        program.setFloat("c[0]", 5f);
        program.setFloat("c[1]", 6f);
        program.setMatrix("m", new Matrix4f().scaling(7f));
        // A name the shader does not declare is ignored, while a bad index or a wrong component
        // count throws.
        program.setFloat("unknown", 9f);
        assertThrows(IndexOutOfBoundsException.class, () -> program.setFloat("c[2]", 1f));
        assertThrows(IllegalArgumentException.class, () -> program.setVector("b", 1f, 2f, 3f, 4f));
        program.setTexture("Main", view(4, 4));

        GpuBufferSlice block = draw(program).uniforms().get("EffectParams");
        assertEquals(128, block.length());
        // Offset 84 is m's second column plus 4, the y scale, and 124 is the last column's w,
        // which scaling leaves at 1.
        assertArrayEquals(new float[] {1f, 2f, 3f, 4f, 5f, 6f, 7f, 7f, 1f},
                floats(block, 0, 16, 20, 24, 32, 48, 64, 84, 124));
        // The writer gets the block buffer and the offset of b, so offset + 4 is b.y at byte 20.
        program.setUniformValue("b", (buffer, offset) -> buffer.putFloat(offset + 4, 8f));
        assertEquals(8f, floats(draw(program).uniforms().get("EffectParams"), 20)[0]);

        // Compiled pipelines are appended in order, so the last one belongs to the program just
        // drawn.
        CompiledRenderPipeline compiled = device.compiled.get(device.compiled.size() - 1);
        // The rewritten fragment declares the block first, in declaration order, keeps the
        // samplers as they are and drops every loose uniform float.
        assertTrue(compiled.fragmentSource().startsWith("#version 450\nlayout(std140) uniform EffectParams {\n"
                + "float a;\nvec3 b;\nfloat c[2];\nmat4 m;\n};\n"), compiled.fragmentSource());
        assertTrue(compiled.fragmentSource().contains("uniform sampler2D Main;"));
        assertFalse(compiled.fragmentSource().contains("uniform float"));
        assertTrue(compiled.vertexSource().contains("gl_VertexID"), "the built-in full-screen triangle");

        // Building fails early: a name declared twice and a mat3 uniform are both rejected with
        // these messages.
        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class, () -> new NativeScreenProgram(
                fragment("twice", "#version 330\nuniform float a;\nuniform int a;\n" + MAIN), TARGET));
        assertEquals("Duplicate native uniform a", twice.getMessage());
        IllegalArgumentException unsupported = assertThrows(IllegalArgumentException.class, () -> new NativeScreenProgram(
                fragment("mat3", "#version 330\nuniform mat3 r;\n" + MAIN), TARGET));
        assertTrue(unsupported.getMessage().startsWith("Unsupported native uniform type mat3"));
    }

    @Test
    void sharesTheBlockAndVaryingLocationsWithACustomVertexStage() {
        // Uniforms of the vertex stage share the same block ahead of the fragment ones, so Scale
        // sits at 0 and Gain at 4, and the vertex stage's sampler Noise can be set like any other.
        String vertex = "#version 330\nuniform float Scale;\nuniform sampler2D Noise;\nout vec2 vUV;\nout mat4 Frame;\n"
                + "flat out int Id;\nvoid main() { Id = gl_VertexID; Frame = mat4(Scale); gl_Position = vec4(0.0); }\n";
        NativeScreenProgram program = new NativeScreenProgram(vertex, fragment("varyings",
                "#version 330\nuniform float Gain;\nflat in int Id;\nin mat4 Frame;\n" + MAIN),
                new VertexFormat[0], false, Optional.empty(), TARGET);
        program.setFloat("Scale", 2f);
        program.setFloat("Gain", 3f);
        program.setTexture("Noise", view(4, 4));
        assertArrayEquals(new float[] {2f, 3f}, floats(draw(program).uniforms().get("EffectParams"), 0, 4));

        CompiledRenderPipeline compiled = device.compiled.get(device.compiled.size() - 1);
        String stages = compiled.vertexSource() + compiled.fragmentSource();
        // Locations follow each varying's size: vUV takes 0 and the mat4 Frame takes 1 to 4, so Id
        // lands on 5, and both stages use the same numbers.
        for (String expected : List.of("layout(location=0) out vec2 vUV;", "layout(location=1) out mat4 Frame;",
                "layout(location=5) flat out int Id;", "layout(location=0) in vec2 vUV;",
                "layout(location=1) in mat4 Frame;", "layout(location=5) flat in int Id;",
                "uniform EffectParams {\nfloat Scale;\nfloat Gain;\n};", "uniform sampler2D Noise;")) {
            assertTrue(stages.contains(expected), expected + " in\n" + stages);
        }
        assertFalse(stages.contains("uniform float"));
    }

    @Test
    void givesEveryOutputAndVaryingOneLocationOfItsOwn() {
        // Two colour targets make two outputs, FragColor at 0 and Bloom at 1; prepare() compiles
        // without drawing.
        new NativeScreenProgram(fragment("outputs", "#version 330\nin vec2 vUV;\nout vec4 FragColor;\nout vec4 Bloom;\n"
                + "void main() { FragColor = vec4(0.0); Bloom = vec4(1.0); }\n"), TARGET, TARGET).prepare();
        String outputs = device.compiled.get(device.compiled.size() - 1).fragmentSource();
        assertTrue(outputs.contains("layout(location=0) out vec4 FragColor;"), outputs);
        assertTrue(outputs.contains("layout(location=1) out vec4 Bloom;"), outputs);

        // vUV is not the custom vertex stage's first output, yet keeps location 0 in both stages.
        String vertex = "#version 330\nout vec3 Normal;\nout vec2 vUV;\n"
                + "void main() { Normal = vec3(1.0); vUV = vec2(0.0); gl_Position = vec4(0.0); }\n";
        // Location 0 stays reserved for vUV, so Normal, declared first, gets 1 in both stages.
        new NativeScreenProgram(vertex, fragment("normal", "#version 330\nin vec3 Normal;\n" + MAIN),
                new VertexFormat[0], false, Optional.empty(), TARGET).prepare();
        CompiledRenderPipeline compiled = device.compiled.get(device.compiled.size() - 1);
        String stages = compiled.vertexSource() + compiled.fragmentSource();
        for (String expected : List.of("layout(location=1) out vec3 Normal;", "layout(location=0) out vec2 vUV;",
                "layout(location=1) in vec3 Normal;", "layout(location=0) in vec2 vUV;")) {
            assertTrue(stages.contains(expected), expected + " in\n" + stages);
        }
    }

    @Test
    void drawsOnePassWithEverySamplerBound() {
        // The samplerBuffer and usamplerBuffer declarations become texel buffers of RGBA32_FLOAT
        // and R32_UINT, listed after the block, while the sampler2D names stay samplers in
        // declaration order.
        Identifier id = fragment("samplers", "#version 330\nuniform sampler2D Main;\nuniform sampler2D DepthSampler;\n"
                + "uniform sampler2D ShadowMap;\nuniform sampler2D ShadowColor;\nuniform sampler2D Pixels;\n"
                + "uniform samplerBuffer Lights;\nuniform usamplerBuffer Indices;\n" + MAIN);
        NativeScreenProgram program = new NativeScreenProgram(id, TARGET);
        for (String name : List.of("Main", "DepthSampler", "ShadowMap", "ShadowColor")) {
            program.setTexture(name, view(4, 4));
        }
        // setTextureNearest forces nearest filtering; DepthSampler and ShadowMap get nearest even
        // without it, as the filter map below shows.
        program.setTextureNearest("Pixels", view(4, 4));
        GpuBufferSlice lights = device.createBuffer(() -> "lights", 264, 64).slice();
        GpuBufferSlice indices = device.createBuffer(() -> "indices", 264, 64).slice();
        program.setTexels("Lights", lights);
        program.setTexels("Indices", indices);

        // A draw submits exactly once and records three vertices of one instance with no index
        // buffer.
        int submits = device.submits;
        RenderPass.Draw drawn = draw(program);
        assertEquals(submits + 1, device.submits);
        assertEquals(List.of(3, 1, 0, 0), List.of(drawn.count(), drawn.instances(), drawn.first(), drawn.firstInstance()));
        assertNull(drawn.indexBuffer());
        assertEquals(id, drawn.pipeline().getFragmentShader());
        BindGroupLayout layout = drawn.pipeline().getBindGroupLayout();
        assertEquals(List.of(new BindGroupLayout.Uniform("EffectParams", UniformType.UNIFORM_BUFFER, null),
                new BindGroupLayout.Uniform("Lights", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT),
                new BindGroupLayout.Uniform("Indices", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)), layout.uniforms());
        assertEquals(List.of("Main", "DepthSampler", "ShadowMap", "ShadowColor", "Pixels"), layout.samplers());
        assertSame(lights, drawn.uniforms().get("Lights"));
        assertSame(indices, drawn.uniforms().get("Indices"));
        // Only the minification filter of each bound sampler is compared.
        Map<String, FilterMode> filters = new HashMap<>();
        drawn.textures().forEach((name, binding) -> filters.put(name, binding.sampler().getMinFilter()));
        assertEquals(Map.of("Main", FilterMode.LINEAR, "DepthSampler", FilterMode.NEAREST, "ShadowMap", FilterMode.NEAREST,
                "ShadowColor", FilterMode.LINEAR, "Pixels", FilterMode.NEAREST), filters);

        // A closed view counts as missing, and the error appears at draw time rather than in
        // setTexture.
        GpuTextureView closed = view(4, 4);
        closed.close();
        program.setTexture("Main", closed);
        assertEquals("Missing native texture Main",
                assertThrows(IllegalStateException.class, () -> draw(program)).getMessage());
        // Every sampler is set but no texel buffer is, so the first declared buffer, Lights, is
        // the one reported.
        NativeScreenProgram unbound = new NativeScreenProgram(id, TARGET);
        for (String name : List.of("Main", "DepthSampler", "ShadowMap", "ShadowColor", "Pixels")) {
            unbound.setTexture(name, view(4, 4));
        }
        assertEquals("Missing native buffer Lights",
                assertThrows(IllegalStateException.class, () -> draw(unbound)).getMessage());
    }

    @Test
    void batchesDrawsUnderOnePipeline() {
        // A batch sets the pipeline once. Each draw uploads and binds the block and textures
        // again, but a texel buffer is bound only on the first draw and when its slice changes, as
        // the call list shows.
        NativeScreenProgram program = new NativeScreenProgram(fragment("batch",
                "#version 330\nuniform float a;\nuniform sampler2D Main;\nuniform samplerBuffer Lights;\n" + MAIN), TARGET);
        program.setTexture("Main", view(4, 4));
        GpuBufferSlice lights = device.createBuffer(() -> "lights", 264, 64).slice();
        program.setTexels("Lights", lights);
        program.prepare();
        CommandEncoder encoder = device.createCommandEncoder();
        RenderPass pass = encoder.createRenderPass(target());
        NativeScreenProgram.Batch batch = program.batch(encoder, pass);
        batch.draw(drawing -> drawing.draw(3, 1, 0, 0));
        program.setFloat("a", 2f);
        batch.draw(drawing -> drawing.draw(3, 1, 0, 0));
        program.setTexels("Lights", lights.buffer().slice(16, 48));
        batch.draw(drawing -> drawing.draw(3, 1, 0, 0));
        pass.close();

        assertEquals(List.of("setPipeline", "setUniform EffectParams", "bindTexture Main", "setUniform Lights", "draw",
                "setUniform EffectParams", "bindTexture Main", "draw",
                "setUniform EffectParams", "bindTexture Main", "setUniform Lights", "draw"), pass.calls);
        // Each draw keeps its own copy of the block, so the first sees a at its default 0 and the
        // second sees 2.
        assertEquals(0f, floats(pass.draws.get(0).uniforms().get("EffectParams"), 0)[0]);
        assertEquals(2f, floats(pass.draws.get(1).uniforms().get("EffectParams"), 0)[0]);
    }

    @Test
    void rebuildsFromTheCurrentSourceAfterAReload() {
        Identifier id = fragment("reload", "#version 330\nuniform float a;\nuniform float kind;\nuniform vec2 v;\n" + MAIN);
        NativeScreenProgram program = new NativeScreenProgram(id, TARGET);
        program.setFloat("a", 7f);
        program.setFloat("kind", 5f);
        program.setVector("v", 1f, 2f);
        RenderPass.Draw first = draw(program);

        fragment("reload", "#version 330\nuniform float extra;\nuniform vec2 v;\nuniform vec2 kind;\nuniform float a;\n" + MAIN);
        // Editing the text alone changes nothing; only ShaderProgram.invalidateAll makes the next
        // draw read the source and rebuild.
        assertSame(first.pipeline(), draw(program).pipeline(), "the source is read again only after a reload");
        ShaderProgram.invalidateAll();
        // After the rebuild, values carry over by name when the type is unchanged: a keeps 7 at
        // its new offset 24 and v keeps 1, 2, while the new extra starts at 0.
        RenderPass.Draw reloaded = draw(program);
        assertNotSame(first.pipeline(), reloaded.pipeline());
        // extra at 0, v at 8, kind at 16 (a vec2 now, so not carried over), a at 24.
        assertArrayEquals(new float[] {0f, 1f, 2f, 0f, 0f, 7f}, floats(reloaded.uniforms().get("EffectParams"),
                0, 8, 12, 16, 20, 24));

        // The new text declares a twice, so the rebuild fails and the draw still uses the last
        // working pipeline and its values.
        fragment("reload", "#version 330\nuniform float a;\nuniform float a;\n" + MAIN);
        ShaderProgram.invalidateAll();
        RenderPass.Draw kept = draw(program);
        assertSame(reloaded.pipeline(), kept.pipeline(), "a source that no longer builds keeps the last pipeline");
        assertEquals(7f, floats(kept.uniforms().get("EffectParams"), 24)[0]);
    }

    @Test
    void compilesAgainAfterAFailedCompile() {
        NativeScreenProgram program = new NativeScreenProgram(fragment("retry",
                "#version 330\nuniform sampler2D Main;\n" + MAIN), TARGET);
        // The swapped-in device compiles with a source lookup that ignores the program's shaders,
        // so prepare() throws; the finally block puts the recording device back for the other
        // tests.
        RenderSystem.setDevice(new GpuDevice() {
            @Override
            public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
                return super.precompilePipeline(pipeline, (id, type) -> "");
            }
        });
        try {
            assertThrows(IllegalStateException.class, program::prepare);
        } finally {
            RenderSystem.setDevice(device);
        }
        // The failure is not kept: with the usual device back, the next draw compiles and creates
        // samplers.
        program.setTexture("Main", view(4, 4));
        assertNotNull(draw(program).textures().get("Main").sampler(), "the next prepare() compiles and makes samplers");
    }

    @Test
    void adaptsIndexNamesAndSizesPassesToTheirColourTarget() {
        String vulkan = "gl_VertexIndex + gl_InstanceIndex";
        // On the default device the Vulkan-style index names become gl_VertexID and gl_InstanceID;
        // on a device named Vulkan the text is left unchanged.
        assertEquals("gl_VertexID + gl_InstanceID", NativeShaderSource262.adapt(vulkan));
        RenderSystem.setDevice(new GpuDevice("Vulkan"));
        try {
            assertEquals(vulkan, NativeShaderSource262.adapt(vulkan));
        } finally {
            RenderSystem.setDevice(device);
        }

        // The render area follows the 64 by 32 colour attachment rather than the larger 128 by 128
        // depth view, which is still attached as given.
        GpuTextureView depth = view(128, 128);
        RenderPassDescriptor descriptor = NativePassDescriptors.builder(() -> "sized")
                .withColorAttachment(view(64, 32)).withDepthAttachment(depth).build();
        assertEquals(new RenderPass.RenderArea(0, 0, 64, 32), descriptor.renderArea());
        assertSame(depth, descriptor.depthAttachment());
    }

    @Test
    void uploadsTexelsOnlyWhenTheyChange() {
        // The slice is 32 bytes long, and uploading equal data again is skipped, so only changed
        // contents add a buffer write.
        TexelBuffer texels = new TexelBuffer(32);
        assertEquals(32, texels.nativeSlice().length());
        int writes = device.bufferWrites.size();
        texels.upload(FloatBuffer.wrap(new float[] {1f, 2f, 3f, 4f}));
        texels.upload(FloatBuffer.wrap(new float[] {1f, 2f, 3f, 4f}));
        assertEquals(writes + 1, device.bufferWrites.size());
        texels.upload(FloatBuffer.wrap(new float[] {1f, 2f, 3f, 5f}));
        assertEquals(writes + 2, device.bufferWrites.size());
        // Bytes past the four uploaded floats stay zero, as offset 16 shows.
        assertArrayEquals(new float[] {1f, 2f, 3f, 5f, 0f}, floats(texels.nativeSlice(), 0, 4, 8, 12, 16));
        assertThrows(IllegalStateException.class, () -> texels.bind(0));
        // Closing the texel buffer also closes the buffer behind its slice.
        texels.close();
        assertTrue(texels.nativeSlice().buffer().isClosed());
    }

    /** Registers a virtual fragment source under the name, or changes the text of one. */
    private static Identifier fragment(String name, String text) {
        // The source is named under the amnetic namespace at shaders/test/<name>.fsh, so the same
        // name always maps to the same id.
        Identifier id = Identifier.fromNamespaceAndPath("amnetic", "shaders/test/" + name + ".fsh");
        SOURCES.put(name, text);
        ShaderProgram.registerVirtualSource(id, () -> SOURCES.get(name));
        return id;
    }

    private static GpuTextureView view(int width, int height) {
        return device.createTextureView(device.createTexture("test", 4, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
    }

    private static RenderPassDescriptor target() {
        // Each target is a fresh 64 by 32 colour view with no depth attachment.
        return NativePassDescriptors.builder(() -> "test").withColorAttachment(view(64, 32)).build();
    }

    /** Draws the program into a new pass and gives the one draw that pass recorded. */
    private static RenderPass.Draw draw(NativeScreenProgram program) {
        program.draw(target());
        // The device appends each pass it opens, so the last entry is the one program.draw just
        // used, and exactly one draw is expected in it.
        RenderPass pass = device.passes.get(device.passes.size() - 1);
        assertEquals(1, pass.draws.size());
        return pass.draws.get(0);
    }

    private static float[] floats(GpuBufferSlice slice, int... offsets) {
        // Offsets are relative to the slice start, and floats are read in native byte order
        // straight from the buffer's backing data.
        ByteBuffer bytes = ByteBuffer.wrap(slice.buffer().data()).order(ByteOrder.nativeOrder());
        float[] values = new float[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            values[i] = bytes.getFloat((int) slice.offset() + offsets[i]);
        }
        return values;
    }
}
