/*
 * Turns a fragment shader, and optionally a custom vertex shader, into a render pipeline. Every
 * non-sampler uniform is stripped from the GLSL and repacked into one std140 block named
 * EffectParams, which both stages share. The constructor rewrites the sources, records each
 * field's offset, count and stride, and sizes a CPU byte buffer; the setters write into that
 * buffer by uniform name. prepare (or draw) reloads the sources when the global shader revision
 * has changed, keeping matching values, then builds the pipeline and samplers on first use. Each
 * draw uploads the buffer and binds every sampler and texel buffer before running the caller's
 * draw callback.
 */
package com.ralrivio.amnetic.client.render;

import com.ralrivio.amnetic.client.post.UniformValue;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A render pipeline whose GLSL source declares its own uniforms, packed into one std140 block. */
public final class NativeScreenProgram implements AutoCloseable {
    /**
     * Group 1 is the type, group 2 the name and group 3 the optional array length; "uniform vec3
     * Tint[4];" gives vec3, Tint and 4. Only declarations that begin a line and end in a semicolon
     * match, so a layout-qualified uniform is left alone.
     */
    private static final Pattern UNIFORM = Pattern.compile(
            "(?m)^\\s*uniform\\s+(\\w+)\\s+(\\w+)(?:\\s*\\[\\s*(\\d+)\\s*])?\\s*;");
    /**
     * Vertex stage used when no vertex source is given; it is read as is, with no switches and no
     * parameter block.
     */
    private static final Identifier SCREEN_VERTEX =
            Identifier.fromNamespaceAndPath("amnetic", "shaders/native/screen.vsh");

    private static final Logger LOG = LoggerFactory.getLogger("Amnetic/NativeShaders");
    /**
     * std140 rounds each array element and the whole block up to this many bytes.
     */
    private static final int BLOCK_ALIGNMENT = 16;
    /**
     * Alignment requested for each transient upload of the parameter block.
     */
    private static final int UNIFORM_UPLOAD_ALIGNMENT = 256;

    /**
     * Fragment source, also used as the pipeline location, as both shader ids and in error
     * messages.
     */
    private final Identifier sourceId;
    /**
     * Vertex text as passed in, or null for the screen vertex; reloads reuse it unless vertexId is
     * set.
     */
    private final String sourceVertex;
    /** Set when the vertex stage comes from a file, so a reload reads it again. */
    private Identifier vertexId;
    /**
     * Switches and transform are kept so refreshSource can rebuild with the same inputs.
     */
    private final Set<String> switches;
    private final UnaryOperator<String> sourceTransform;
    /**
     * offset is the byte position in parameters, count the element count (1 when not an array) and
     * stride the bytes between elements.
     */
    private record Field(String type, int offset, int count, int stride) {}

    /**
     * Revision this program was built against; refreshSource rebuilds when
     * ShaderProgram.revision() moves on.
     */
    private long revision = ShaderProgram.revision();
    /**
     * Insertion order matches the order of the block members in the generated declarations.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();
    /**
     * Iteration order sets the binding index used by drawBound and Batch, so it must stay the
     * source order.
     */
    private final Map<String, String> samplerTypes = new LinkedHashMap<>();
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private final Set<String> nearestTextures = new HashSet<>();
    private final Map<String, GpuBufferSlice> texels = new HashMap<>();
    /**
     * CPU copy of EffectParams; setters use absolute puts, so the buffer position is never relied
     * on.
     */
    private ByteBuffer parameters;
    private String fragment;
    private final ColorTargetState[] targets;
    /**
     * Final GLSL for each stage, handed to the device through the precompile callback in ensure.
     */
    private String vertex; private final VertexFormat[] vertexFormats;
    private final boolean cull; private final Optional<DepthStencilState> depth;
    private RenderPipeline pipeline;
    private GpuSampler sampler, nearestSampler;

    /**
     * With no vertex source the default screen vertex stage is used, with no vertex buffers, no
     * culling and no depth state.
     */
    public NativeScreenProgram(Identifier fragmentId, ColorTargetState... targets) {
        this(null, fragmentId, new VertexFormat[0], false, Optional.empty(), Set.of(),
                UnaryOperator.identity(), targets);
    }

    public NativeScreenProgram(Identifier fragmentId, Set<String> switches, ColorTargetState... targets) {
        this(null, fragmentId, new VertexFormat[0], false, Optional.empty(), switches,
                UnaryOperator.identity(), targets);
    }

    public NativeScreenProgram(Identifier fragmentId, UnaryOperator<String> transform,
                               ColorTargetState... targets) {
        this(null, fragmentId, new VertexFormat[0], false, Optional.empty(), Set.of(), transform, targets);
    }

    public NativeScreenProgram(Identifier vertexId, Identifier fragmentId, VertexFormat[] vertexFormats, boolean cull,
                               Optional<DepthStencilState> depth, ColorTargetState... targets) {
        this(vertexId, fragmentId, vertexFormats, cull, depth, Set.of(), targets);
    }

    /**
     * The vertex file gets the same switches as the fragment. vertexId is stored after delegating,
     * so a reload reads the file again.
     */
    public NativeScreenProgram(Identifier vertexId, Identifier fragmentId, VertexFormat[] vertexFormats, boolean cull,
                               Optional<DepthStencilState> depth, Set<String> switches,
                               ColorTargetState... targets) {
        this(ShaderSwitches.apply(ShaderProgram.readSource(vertexId), switches), fragmentId,
                vertexFormats, cull, depth, switches, UnaryOperator.identity(), targets);
        this.vertexId = vertexId;
    }

    public NativeScreenProgram(String vertexSource, Identifier fragmentId, VertexFormat[] vertexFormats, boolean cull,
                               Optional<DepthStencilState> depth, ColorTargetState... targets) {
        this(vertexSource, fragmentId, vertexFormats, cull, depth, Set.of(), UnaryOperator.identity(), targets);
    }

    public NativeScreenProgram(String vertexSource, Identifier fragmentId, VertexFormat[] vertexFormats, boolean cull,
                               Optional<DepthStencilState> depth, UnaryOperator<String> transform,
                               ColorTargetState... targets) {
        this(vertexSource, fragmentId, vertexFormats, cull, depth, Set.of(), transform, targets);
    }

    private NativeScreenProgram(String vertexSource, Identifier fragmentId, VertexFormat[] vertexFormats, boolean cull,
                                Optional<DepthStencilState> depth, Set<String> switches,
                                UnaryOperator<String> transform,
                                ColorTargetState... targets) {
        this.sourceId = fragmentId; this.sourceVertex = vertexSource; this.switches = switches;
        this.sourceTransform = transform;
        this.targets = targets.clone();
        this.vertexFormats = vertexFormats.clone(); this.cull = cull; this.depth = depth;
        // Switches are applied before the transform, so the transform sees the already switched
        // text.
        String raw = transform.apply(ShaderSwitches.apply(ShaderProgram.readSource(fragmentId), switches));
        // Vertex uniforms are merged in first, so collectUniforms lays out the fields of both
        // stages in a single block.
        if (vertexSource != null) raw = withVertexUniforms(raw, vertexSource);
        StringBuilder declarations = new StringBuilder();
        // The version is forced to 450, and vUV and FragColor are pinned to location 0. Only
        // declarations at the very start of a line are pinned, so indented ones are numbered like
        // other varyings.
        String body = collectUniforms(raw, declarations)
                .replaceFirst("#version[^\\r\\n]*", "#version 450")
                .replaceAll("(?m)^in vec2 vUV;", "layout(location=0) in vec2 vUV;")
                .replaceAll("(?m)^out vec4 FragColor;", "layout(location=0) out vec4 FragColor;");
        // The block goes after the first line, which keeps a leading #version directive first.
        String fragmentBody = withParameterBlock(body, declarations);
        LinkedHashMap<String, Integer> locations = new LinkedHashMap<>();
        locations.put("vUV", 0);
        // Seeding vUV at 0, where the fragment input is pinned, stops the other varyings of both
        // stages from reusing location 0.
        if (vertexSource == null) {
            vertex = ShaderProgram.readSource(SCREEN_VERTEX);
        } else {
            String rewrittenVertex = vertexSource
                    .replaceFirst("#version[^\\r\\n]*", "#version 450")
                    // Vulkan-style GLSL names for gl_VertexID/gl_InstanceID.
                    .replace("gl_VertexID", "gl_VertexIndex").replace("gl_InstanceID", "gl_InstanceIndex");
            // Non-sampler uniforms are declared in the shared EffectParams block instead.
            rewrittenVertex = UNIFORM.matcher(rewrittenVertex)
                    .replaceAll(result -> result.group(1).contains("sampler") ? result.group() : "");
            // With a custom vertex stage, its other outputs are numbered after vUV in declaration
            // order. The fragment inputs then look up the same names, so both stages agree.
            vertex = locateVaryings(withParameterBlock(rewrittenVertex, declarations), "out", locations);
        }
        // Fragment outputs are numbered in their own map, independently of the varyings, after
        // FragColor where it is pinned at 0.
        LinkedHashMap<String, Integer> outputs = new LinkedHashMap<>();
        // FragColor is seeded only when the pinning rewrite above matched; otherwise it is
        // numbered like any other output.
        if (body.contains("layout(location=0) out vec4 FragColor;")) outputs.put("FragColor", 0);
        // Declarations rewritten here now start with "layout(", so the input pass below cannot
        // match them again.
        String fragmentOutputs = locateVaryings(fragmentBody, "out", outputs);
        // Inputs reuse the locations the vertex outputs received under the same name; an input
        // with no matching output takes the next free location.
        fragment = locateVaryings(fragmentOutputs, "in", locations);
    }

    /** Copies vertex uniform declarations the fragment source lacks, so both stages share one parameter block. */
    private static String withVertexUniforms(String fragmentSource, String vertexSource) {
        Matcher vertexUniforms = UNIFORM.matcher(vertexSource);
        StringBuilder missing = new StringBuilder();
        while (vertexUniforms.find()) {
            // The match is by name only, so when the fragment already declares the name, its
            // declaration wins even if the type differs.
            Pattern declared = Pattern.compile("\\buniform\\s+\\w+\\s+"
                    + Pattern.quote(vertexUniforms.group(2)) + "\\b");
            if (!declared.matcher(fragmentSource).find()) missing.append(vertexUniforms.group()).append('\n');
        }
        // Without a newline, indexOf gives -1 and the uniforms are inserted at the very start.
        int insertion = fragmentSource.indexOf('\n') + 1;
        return fragmentSource.substring(0, insertion) + missing + fragmentSource.substring(insertion);
    }

    /**
     * Example: "float A; vec3 B; float C[2];" puts A at 0, B at 16 (aligned from 4), C at 32 with
     * stride 16; the size is 64, so parameters gets 64 bytes. Sampler declarations stay in the
     * source and are only recorded.
     */
    private String collectUniforms(String source, StringBuilder declarations) {
        Matcher matcher = UNIFORM.matcher(source);
        StringBuilder rewritten = new StringBuilder();
        int size = 0;
        while (matcher.find()) {
            String type = matcher.group(1);
            String name = matcher.group(2);
            boolean array = matcher.group(3) != null;
            int count = array ? Integer.parseInt(matcher.group(3)) : 1;
            if (type.contains("sampler")) {
                samplerTypes.put(name, type);
                // quoteReplacement copies the declaration literally, even if it holds '$' or '\'.
                matcher.appendReplacement(rewritten, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            // Array elements align to at least 16 bytes under std140. alignment() also rejects
            // unsupported types before byteSize can fall back to 16.
            int alignment = array ? Math.max(BLOCK_ALIGNMENT, alignment(type)) : alignment(type);
            int stride = array ? align(byteSize(type), BLOCK_ALIGNMENT) : byteSize(type);
            size = align(size, alignment);
            // The same name declared twice throws. Vertex copies never collide, because
            // withVertexUniforms skips names the fragment already declares.
            if (fields.putIfAbsent(name, new Field(type, size, count, stride)) != null)
                throw new IllegalArgumentException("Duplicate native uniform " + name);
            declarations.append(type).append(' ').append(name);
            if (array) declarations.append('[').append(count).append(']');
            declarations.append(";\n");
            size += stride * count;
            matcher.appendReplacement(rewritten, "");
        }
        matcher.appendTail(rewritten);
        // At least 16 bytes, matching the Padding vec4 used when there are no fields.
        parameters = BufferUtils.createByteBuffer(Math.max(BLOCK_ALIGNMENT,
                align(size, BLOCK_ALIGNMENT)));
        return rewritten.toString();
    }

    private int alignment(String type) {
        return switch (type) {
            case "float", "int", "uint", "bool" -> 4;
            case "vec2", "ivec2" -> 8;
            case "vec3", "vec4", "ivec3", "ivec4", "mat4" -> 16;
            // Any other type, such as mat3, is rejected here, at construction time.
            default -> throw new IllegalArgumentException("Unsupported native uniform type "
                    + type + " in " + sourceId);
        };
    }

    private static int byteSize(String type) {
        return switch (type) {
            case "float", "int", "uint", "bool" -> 4;
            case "vec2", "ivec2" -> 8;
            case "vec3", "ivec3" -> 12;
            case "mat4" -> 64;
            // Only vec4 and ivec4 reach this default, since other types were rejected by
            // alignment() first.
            default -> 16;
        };
    }

    private String withParameterBlock(String source, CharSequence declarations) {
        int insertion = source.indexOf('\n') + 1;
        // GLSL does not allow an empty block, so a dummy vec4 keeps the block valid.
        String members = fields.isEmpty() ? "vec4 Padding;\n" : declarations.toString();
        return source.substring(0, insertion)
                + "layout(std140) uniform EffectParams {\n" + members + "};\n"
                + source.substring(insertion);
    }

    /**
     * Adds layout(location=N) to each unqualified in or out declaration at the start of a line. A
     * known name reuses its location; a new one takes the highest used location plus one.
     */
    private static String locateVaryings(String source, String direction, Map<String, Integer> locations) {
        Pattern pattern = Pattern.compile("(?m)^(flat\\s+)?" + direction + "\\s+(\\w+)\\s+(\\w+)\\s*;");
        return pattern.matcher(source).replaceAll(result -> {
            String name = result.group(3);
            int location = locations.computeIfAbsent(name, ignored -> nextLocation(locations));
            // A mat4 takes four locations, so its columns are reserved too: M at 1 reserves 2, 3
            // and 4, and the next varying goes to 5.
            if (result.group(2).equals("mat4")) {
                for (int column = 1; column < 4; column++) {
                    locations.putIfAbsent(name + "#" + column, location + column);
                }
            }
            String flat = result.group(1) == null ? "" : result.group(1);
            return "layout(location=" + location + ") " + flat
                    + direction + " " + result.group(2) + " " + name + ";";
        });
    }
    private static int nextLocation(Map<String, Integer> locations) {
        // An empty map gives -1 + 1 = 0.
        return locations.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
    }
    /**
     * Rounds up to a multiple: align(20, 16) = 32, and align(32, 16) = 32.
     */
    private static int align(int size, int alignment) { return (size + alignment - 1) / alignment * alignment; }
    /**
     * "C[1]" parses index 1, giving 32 + 1 * 16 = 48 for the C of the example above. An unknown
     * base name gives -1, which every setter ignores; an index out of range throws.
     */
    private int offset(String name) {
        int bracket = name.indexOf('['); String base = bracket < 0 ? name : name.substring(0, bracket);
        Field field = fields.get(base); if (field == null) { return -1; }
        int index = bracket < 0 ? 0 : Integer.parseInt(name.substring(bracket + 1, name.indexOf(']', bracket)));
        if (index < 0 || index >= field.count) throw new IndexOutOfBoundsException(name);
        return field.offset + index * field.stride;
    }
    private int vectorOffset(String name, int count) {
        int bracket = name.indexOf('[');
        Field field = fields.get(bracket < 0 ? name : name.substring(0, bracket));
        if (field == null) { return -1; }
        // This rejects writing more floats than one element holds; a plain vec3 has stride 12, so
        // the four-float setter throws for it.
        if (count * 4 > field.stride) { throw new IllegalArgumentException("Uniform size mismatch: " + name); }
        return bracket < 0 ? field.offset : offset(name);
    }
    /**
     * Names not in the block, for example uniforms removed by switches, are silently ignored.
     */
    public void setInt(String name, int value) { int o = offset(name); if (o >= 0) { parameters.putInt(o, value); } }
    public void setFloat(String name, float value) { int o = offset(name); if (o >= 0) { parameters.putFloat(o, value); } }
    public void setVector(String name, float x, float y) { int o = vectorOffset(name,2); if (o < 0) { return; } parameters.putFloat(o,x); parameters.putFloat(o+4,y); }
    public void setVector(String name, float x, float y, float z) { int o = vectorOffset(name,3); if (o < 0) { return; } parameters.putFloat(o,x); parameters.putFloat(o+4,y); parameters.putFloat(o+8,z); }
    public void setVector(String name, float x, float y, float z, float w) { int o = vectorOffset(name,4); if (o < 0) { return; } parameters.putFloat(o,x); parameters.putFloat(o+4,y); parameters.putFloat(o+8,z); parameters.putFloat(o+12,w); }
    /**
     * An unknown name returns quietly, but too many values for the element stride throws.
     */
    public void setVector(String name, float... values) {
        int o = offset(name); if (o < 0) { return; }
        int bracket = name.indexOf('['); Field field = fields.get(bracket < 0 ? name : name.substring(0, bracket));
        if (field == null || values.length * 4 > field.stride) { throw new IllegalArgumentException("Uniform size mismatch: " + name); }
        for (int i = 0; i < values.length; i++) { parameters.putFloat(o + i * 4, values[i]); }
    }
    public void setMatrix(String name, Matrix4fc matrix) {
        // JOML writes all 16 floats of the matrix at the absolute offset, without moving the
        // buffer position.
        int o = offset(name); if (o >= 0) matrix.get(o, parameters);
    }
    public void setUniformValue(String name, UniformValue value) { int at = offset(name); if (at >= 0) value.write(parameters, at); }
    /**
     * The nearest flag is cleared on every call, so setTextureNearest sets the texture first and
     * adds the flag after.
     */
    public void setTexture(String name, GpuTextureView texture) { textures.put(name, Objects.requireNonNull(texture)); nearestTextures.remove(name); }
    public void setTextureNearest(String name, GpuTextureView texture) { setTexture(name, texture); nearestTextures.add(name); }
    public void setTexels(String name, GpuBufferSlice buffer) { texels.put(name, Objects.requireNonNull(buffer)); }

    /**
     * Draws a single three-vertex triangle, the screen case, on a fresh encoder that is submitted
     * right away.
     */
    public void draw(RenderPassDescriptor descriptor) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        draw(encoder, descriptor, pass -> pass.draw(3, 1, 0, 0));
        encoder.submit();
    }

    /** Opens a render pass from the descriptor, draws into it and closes it again. */
    public void draw(CommandEncoder encoder, RenderPassDescriptor descriptor, Consumer<RenderPass> draw) {
        prepare();
        // The pass is closed even if the draw callback throws.
        try (RenderPass pass = encoder.createRenderPass(descriptor)) { drawInPass(encoder, pass, draw); }
    }

    /**
     * drawInPass and batch use the pipeline without building it, so prepare must have run before
     * either of them.
     */
    public void prepare() { refreshSource(); ensure(); }

    /** Draws into an already open pass, setting this program's pipeline on it first. */
    public void drawInPass(CommandEncoder encoder, RenderPass pass, Consumer<RenderPass> draw) {
        drawBound(encoder, pass, draw, null);
    }

    /**
     * Sets the pipeline once, when created. Each draw still re-uploads the parameters and rebinds
     * the samplers, but skips setPipeline. A texel buffer equal to the last one bound at its index
     * is not set again.
     */
    public final class Batch {
        private final CommandEncoder encoder;
        private final RenderPass pass;
        /**
         * Arrays are indexed by binding order, as counted from samplerTypes when the batch is
         * made.
         */
        private final GpuTextureView[] views = new GpuTextureView[samplerTypes.size()];
        private final GpuSampler[] samplers = new GpuSampler[samplerTypes.size()];
        private final GpuBufferSlice[] buffers = new GpuBufferSlice[samplerTypes.size()];

        private Batch(CommandEncoder encoder, RenderPass pass) {
            this.encoder = encoder;
            this.pass = pass;
            pass.setPipeline(pipeline);
        }

        public void draw(Consumer<RenderPass> draw) {
            drawBound(encoder, pass, draw, this);
        }
    }

    public Batch batch(CommandEncoder encoder, RenderPass pass) {
        return new Batch(encoder, pass);
    }

    private void drawBound(CommandEncoder encoder, RenderPass pass, Consumer<RenderPass> draw, Batch batch) {
        // Resets position and limit so the upload always covers the whole block.
        parameters.position(0).limit(parameters.capacity());
        GpuBufferSlice uniform = encoder.transientMemory().uploadGpu(
                parameters, UNIFORM_UPLOAD_ALIGNMENT, 128);
        // Inside a batch, the pipeline was already set by the Batch constructor.
        if (batch == null) pass.setPipeline(pipeline);
        pass.setUniform("EffectParams", uniform);
        int bindingIndex = 0;
        for (Map.Entry<String, String> binding : samplerTypes.entrySet()) {
            // endsWith covers samplerBuffer, isamplerBuffer and usamplerBuffer.
            if (binding.getValue().endsWith("samplerBuffer")) bindTexels(pass, binding.getKey(), bindingIndex, batch);
            else bindTexture(pass, binding.getKey(), bindingIndex, batch);
            bindingIndex++;
        }
        draw.accept(pass);
    }
    private void bindTexels(RenderPass pass, String name, int bindingIndex, Batch batch) {
        GpuBufferSlice buffer = texels.get(name);
        // A declared binding with nothing set fails loudly instead of drawing with it unbound.
        if (buffer == null) throw new IllegalStateException("Missing native buffer " + name);
        // Outside a batch the buffer is always set; inside one, only when it differs from the
        // buffer last set at this index.
        if (batch == null || !buffer.equals(batch.buffers[bindingIndex])) {
            pass.setUniform(name, buffer);
            if (batch != null) batch.buffers[bindingIndex] = buffer;
        }
    }

    private void bindTexture(RenderPass pass, String name,
                             int bindingIndex, Batch batch) {
        GpuTextureView texture = textures.get(name);
        if (texture == null || texture.isClosed()) throw new IllegalStateException("Missing native texture " + name);
        // Depth and shadow textures, and those set with setTextureNearest, get the nearest-filtered
        // sampler; all others get the linear one.
        pass.bindTexture(name, texture, isDepthTexture(name) || nearestTextures.contains(name) ? nearestSampler : sampler);
    }

    /**
     * Builds and compiles a complete replacement, then takes its fields, buffer, sources, pipeline
     * and samplers. Textures and texels set earlier are kept. If any step throws, the current
     * program stays as it was.
     */
    private void refreshSource() {
        long current = ShaderProgram.revision();
        if (revision == current) return;
        // The revision is recorded before the attempt, so a broken source is not rebuilt again
        // until the revision changes.
        revision = current;
        NativeScreenProgram replacement = null;
        try {
            replacement = new NativeScreenProgram(vertexId == null ? sourceVertex
                    : ShaderSwitches.apply(ShaderProgram.readSource(vertexId), switches), sourceId,
                    vertexFormats, cull, depth, switches, sourceTransform, targets);
            // The replacement is compiled before any current state is touched.
            replacement.ensure();
            // Values are copied while the old buffer and field table still exist.
            copyParametersInto(replacement); closeGpuResources();
            fields.clear(); fields.putAll(replacement.fields);
            samplerTypes.clear(); samplerTypes.putAll(replacement.samplerTypes);
            parameters = replacement.parameters;
            fragment = replacement.fragment;
            vertex = replacement.vertex;
            pipeline = replacement.pipeline;
            sampler = replacement.sampler;
            nearestSampler = replacement.nearestSampler;
            // The replacement drops its references, so those resources now belong only to this
            // program.
            replacement.pipeline = null;
            replacement.sampler = null;
            replacement.nearestSampler = null;
            LOG.info("Reloaded native shader {}", sourceId);
        } catch (RuntimeException failure) {
            // Releases whatever the failed replacement had created.
            if (replacement != null) replacement.close();
            LOG.warn("Could not reload native shader {}; keeping previous pipeline",
                    sourceId, failure);
        }
    }
    /**
     * Copies only fields whose name and type match, element by element, over the smaller stride
     * and count. Example: an old float[4] at stride 16 becoming a plain float at stride 4 copies
     * element 0, 4 bytes.
     */
    private void copyParametersInto(NativeScreenProgram replacement) {
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            Field old = entry.getValue();
            Field next = replacement.fields.get(entry.getKey());
            if (next == null || !old.type.equals(next.type)) continue;
            int bytes = Math.min(old.stride, next.stride);
            for (int element = 0; element < Math.min(old.count, next.count); element++) {
                for (int b = 0; b < bytes; b++) {
                    byte value = parameters.get(old.offset + element * old.stride + b);
                    replacement.parameters.put(next.offset + element * next.stride + b, value);
                }
            }
        }
    }

    private static boolean isDepthTexture(String name) {
        // Chosen by name: "DepthSampler", or any name containing Shadow but not Color; "ShadowMap"
        // is nearest-filtered, "ShadowColor" is not.
        return name.equals("DepthSampler") || (name.contains("Shadow") && !name.contains("Color"));
    }
    /**
     * Buffer element format by sampler prefix: u is unsigned and i is signed 32-bit; plain
     * samplerBuffer is four 32-bit floats.
     */
    private static GpuFormat texelFormat(String samplerType) {
        return switch (samplerType) {
            case "usamplerBuffer" -> GpuFormat.R32_UINT;
            case "isamplerBuffer" -> GpuFormat.R32_SINT;
            default -> GpuFormat.RGBA32_FLOAT;
        };
    }

    /**
     * The bind group lists EffectParams first, then every sampler in source order. Both shader ids
     * are sourceId, but their text comes from the precompile callback, not from resources.
     */
    private void ensure() {
        if (pipeline != null) return;
        BindGroupLayout.Builder bindings = BindGroupLayout.builder()
                .withUniform("EffectParams", UniformType.UNIFORM_BUFFER);
        for (Map.Entry<String, String> binding : samplerTypes.entrySet()) {
            String name = binding.getKey(); String type = binding.getValue();
            if (type.endsWith("samplerBuffer")) {
                bindings.withUniform(name, UniformType.TEXEL_BUFFER, texelFormat(type));
            } else bindings.withSampler(name);
        }
        RenderPipeline.Builder builder = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(sourceId).withVertexShader(sourceId).withFragmentShader(sourceId)
                .withBindGroupLayout(bindings.build()).withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(cull).withDepthStencilState(depth);
        for (int i = 0; i < vertexFormats.length; i++) builder.withVertexBinding(i, vertexFormats[i]);
        // A null target leaves that index without a color target state.
        for (int i = 0; i < targets.length; i++) if (targets[i] != null) builder.withColorTargetState(i, targets[i]);
        pipeline = builder.build();
        CompiledRenderPipeline compiled = RenderSystem.getDevice()
                .precompilePipeline(pipeline, (id, shaderType) -> NativeShaderSource262.adapt(
                        shaderType == ShaderType.FRAGMENT ? fragment : vertex));
        // Clearing the pipeline lets the next ensure try to compile again.
        if (!compiled.isValid()) { pipeline = null; throw new IllegalStateException("Could not compile native shader " + sourceId); }
        if (pipeline == null) throw new IllegalStateException("Could not compile native shader " + sourceId);
        try {
            sampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
            nearestSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        } catch (RuntimeException failure) { close(); throw failure; }
    }

    @Override
    public void close() { textures.clear(); nearestTextures.clear(); texels.clear(); closeGpuResources(); }

    private void closeGpuResources() {
        if (sampler != null) { sampler.close(); sampler = null; }
        if (nearestSampler != null) { nearestSampler.close(); nearestSampler = null; }
        if (pipeline != null) pipeline = null;
    }
}
