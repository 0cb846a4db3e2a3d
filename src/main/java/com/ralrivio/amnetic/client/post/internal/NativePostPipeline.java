/*
 * Runs an ordered list of post-processing passes as native screen programs, with one draw per
 * pass. For each pass, run resolves the output and input targets by name: the main target, an
 * intermediate owned here and sized from its spec, or one supplied by the caller. It then compiles
 * or reuses the program for that pass index and output format, binds samplers and size vectors,
 * and sets uniforms from the pass and then from the caller's slots. Programs, intermediate targets
 * and feedback copies persist across run calls and are rebuilt only when the format or size
 * changes; close releases all three.
 */
package com.ralrivio.amnetic.client.post.internal;

import com.ralrivio.amnetic.client.compat.VanillaCompat;
import com.ralrivio.amnetic.client.framebuffer.internal.NativeFramebuffer;
import com.ralrivio.amnetic.client.post.UniformValue;
import com.ralrivio.amnetic.client.render.NativePassDescriptors;
import com.ralrivio.amnetic.client.render.NativeScreenProgram;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class NativePostPipeline implements AutoCloseable {
    /**
     * Compiled shader for one pass, the member names flatten recorded for each uniform block, and
     * the output format it was compiled for, so a format change can be detected.
     */
    private record Program(NativeScreenProgram shader,
                           Map<String, List<String>> blocks,
                           GpuFormat format) {}

    private final Identifier id;
    private final Map<Identifier, PostPipeline.TargetSpec> specs;
    private final List<PostPipeline.Pass> passes;
    /**
     * Intermediate targets owned by this pipeline, keyed by spec name and created lazily by
     * resolve.
     */
    private final Map<Identifier, TextureTarget> targets = new HashMap<>();
    /**
     * Keyed by pass index rather than shader id, so two passes sharing a shader still get separate
     * programs.
     */
    private final Map<Integer, Program> programs = new HashMap<>();
    /**
     * One scratch copy per output format, used when a pass samples the color texture it also
     * writes to.
     */
    private final Map<GpuFormat, TextureTarget> feedback = new HashMap<>();

    /**
     * Matches an optional layout qualifier followed by `uniform Name { ... };`, where group 1 is
     * the block name and group 2 its body; the body may not contain '}'.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "(?:layout\\s*\\([^)]*\\)\\s*)?uniform\\s+(\\w+)\\s*\\{([^}]+)}\\s*;",
            Pattern.DOTALL);
    /**
     * Matches `type name;` or `type name[N];` inside a block body, with group 3 holding the array
     * length when present.
     */
    private static final Pattern MEMBER = Pattern.compile("(\\w+)\\s+(\\w+)(?:\\s*\\[\\s*(\\d+)\\s*])?\\s*;");

    NativePostPipeline(Identifier id, Map<Identifier, PostPipeline.TargetSpec> specs,
                       List<PostPipeline.Pass> passes) {
        this.id = id;
        this.specs = specs;
        this.passes = passes;
    }

    void run(Map<String, List<UniformValue>> slots, Function<Identifier, RenderTarget> external) {
        var mc = Minecraft.getInstance();
        var main = mc.gameRenderer.mainRenderTarget();
        for (int index = 0; index < passes.size(); index++) {
            var pass = passes.get(index);
            var output = resolve(pass.output(), external, main);
            if (output == null) {
                throw new IllegalStateException("Missing native post output " + pass.output());
            }

            var format = output.getColorTexture().getFormat();
            var program = programs.get(index);
            // Rebuild when no program exists yet or the output format differs from the one
            // compiled for, closing the old shader first.
            if (program == null || program.format() != format) {
                if (program != null) {
                    program.shader().close();
                }
                // Filled by flatten through the source callback, then kept in Program so setBlock
                // can map block values to member names.
                var blocks = new LinkedHashMap<String, List<String>>();
                // A fragment shader id with path `post/blur` loads `shaders/post/blur.fsh`.
                var shaderId = pass.fragmentShader().withPath(path -> "shaders/" + path + ".fsh");
                var shader = new NativeScreenProgram(
                        shaderId,
                        source -> flatten(source, blocks),
                        new ColorTargetState[] {new ColorTargetState(pass.blend()
                                ? Optional.of(BlendFunction.TRANSLUCENT)
                                : Optional.empty(), format, 0xF)});
                program = new Program(shader, blocks, format);
                programs.put(index, program);
            }

            var shader = program.shader();
            shader.setVector("OutSize", output.width, output.height);
            shader.setVector("ScreenSize", main.width, main.height);
            shader.setVector("ColorModulate", 1f, 1f, 1f, 1f);
            shader.setVector("ColorModulator", 1f, 1f, 1f, 1f);
            // Fraction of the 24000-tick day. Game time 36000 with partial tick 0.5 gives (12000 +
            // 0.5) / 24000 ≈ 0.50002, and the tick count is 0 when no level is loaded.
            shader.setFloat("GameTime", ((mc.level == null ? 0L : mc.level.getGameTime()) % 24000L
                    + VanillaCompat.partialTick(false)) / 24000f);

            for (var input : pass.inputs()) {
                GpuTextureView view;
                int width;
                int height;
                if (input.texture() != null) {
                    // A bare path such as `noise` becomes `textures/effect/noise.png`, while a
                    // path already ending in .png is used as is; the size is read from mip level
                    // 0.
                    var location = input.texture().withPath(path ->
                            path.endsWith(".png") ? path : "textures/effect/" + path + ".png");
                    view = mc.getTextureManager().getTexture(location).getTextureView();
                    width = view.texture().getWidth(0);
                    height = view.texture().getHeight(0);
                } else {
                    var source = resolve(input.target(), external, main);
                    if (source == null) {
                        throw new IllegalStateException("Missing native post input " + input.target());
                    }
                    view = input.depth() ? source.getDepthTextureView() : source.getColorTextureView();
                    width = source.width;
                    height = source.height;
                    // Sampling the output target itself: read from a copy instead
                    if (!input.depth() && view.texture() == output.getColorTexture()) {
                        // Copy the output's current color into a scratch target for this format,
                        // recreated when its size differs, and sample the copy instead. This way
                        // the input does not read the texture being written in the same draw;
                        // depth inputs are left as they are.
                        var copy = feedback.get(format);
                        if (copy == null || copy.width != width || copy.height != height) {
                            if (copy != null) copy.destroyBuffers();
                            copy = target("feedback", width, height, format);
                            feedback.put(format, copy);
                        }
                        NativeFramebuffer.blitColor(view, copy.getColorTextureView());
                        view = copy.getColorTextureView();
                    }
                }
                if (view == null) {
                    throw new IllegalStateException("Missing texture for native sampler " + input.sampler());
                }
                // A sampler named `Diffuse` binds `DiffuseSampler` and sets `DiffuseSize` to its
                // pixel size.
                shader.setTexture(input.sampler() + "Sampler", view);
                shader.setVector(input.sampler() + "Size", width, height);
            }

            // Order matters: the pass's block values, then its member uniforms, then the caller's
            // slots, so slot values are the ones set last for any shared name.
            for (var entry : pass.blockUniforms().entrySet()) {
                setBlock(program, entry.getKey(), entry.getValue());
            }
            for (var entry : pass.memberUniforms().entrySet()) {
                shader.setUniformValue(entry.getKey(), entry.getValue());
            }
            for (var entry : slots.entrySet()) {
                setBlock(program, entry.getKey(), entry.getValue());
            }
            // The builder sets the render area to the whole output view.
            shader.draw(NativePassDescriptors.builder(() -> "Amnetic post " + id)
                    .withColorAttachment(output.getColorTextureView())
                    .build());
        }
    }

    /**
     * MAIN maps to the game's main target, and names without a spec are delegated to external,
     * which may return null. Spec'd names get an RGBA16_FLOAT target owned here: explicit width or
     * height wins, otherwise the main size is multiplied by scale (default 1), clamped to at least
     * 1. For example, main 1920x1080 at scale 0.5 gives 960x540, and scale 0.0001 gives 1x1.
     */
    private RenderTarget resolve(Identifier name, Function<Identifier, RenderTarget> external,
                                 RenderTarget main) {
        if (PostPipeline.MAIN.equals(name)) return main;
        var spec = specs.get(name);
        if (spec == null) return external.apply(name);
        float scale = spec.scale() == null ? 1f : spec.scale().floatValue();
        int width = spec.width() == null ? Math.max(1, Math.round(main.width * scale)) : spec.width().intValue();
        int height = spec.height() == null ? Math.max(1, Math.round(main.height * scale)) : spec.height().intValue();
        var target = targets.get(name);
        if (target == null || target.width != width || target.height != height) {
            if (target != null) target.destroyBuffers();
            target = target(name.toString(), width, height, GpuFormat.RGBA16_FLOAT);
            targets.put(name, target);
        }
        return target;
    }

    private static TextureTarget target(String name, int width, int height, GpuFormat format) {
        return new TextureTarget("Amnetic post " + name, width, height, false, format);
    }

    /** Drops extra #version lines and turns uniform blocks into plain uniforms, recording their members. */
    private static String flatten(String source, Map<String, List<String>> blocks) {
        // Keeps the first line and strips later #version lines; with no newline, first is -1 and
        // the whole source, first line included, is scanned.
        int first = source.indexOf('\n');
        source = source.substring(0, first + 1)
                + source.substring(first + 1).replaceAll("(?m)^\\s*#version[^\\r\\n]*", "");
        var matcher = BLOCK.matcher(source);
        var result = new StringBuffer();
        while (matcher.find()) {
            var fields = new ArrayList<String>();
            var declarations = new StringBuilder();
            var members = MEMBER.matcher(matcher.group(2));
            while (members.find()) {
                // An array `vec4 Weights[3];` yields the declaration `uniform vec4 Weights[3];`
                // and the field names Weights[0], Weights[1] and Weights[2], so each element takes
                // its own value in order.
                int count = members.group(3) == null ? 1 : Integer.parseInt(members.group(3));
                declarations.append("\nuniform ").append(members.group(1)).append(' ').append(members.group(2));
                if (count > 1) declarations.append('[').append(count).append(']');
                declarations.append(";\n");
                for (int i = 0; i < count; i++) fields.add(members.group(2) + (count > 1 ? "[" + i + "]" : ""));
            }
            // Field names are stored in declaration order, which setBlock relies on when assigning
            // values by position.
            blocks.put(matcher.group(1), fields);
            // quoteReplacement keeps any `$` or `\` in the declarations from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(declarations.toString()));
        }
        matcher.appendTail(result);
        // Renames the whole word texCoord to vUV.
        return result.toString().replaceAll("\\btexCoord\\b", "vUV");
    }

    /**
     * Values fill the block's recorded fields in order: fewer values leave later fields untouched,
     * and more values throw. A name that is not a recorded block is set as a plain uniform only
     * when exactly one value is given, otherwise it is skipped; null values are ignored.
     */
    private static void setBlock(Program program, String block, List<UniformValue> values) {
        if (values == null) return;
        var names = program.blocks().get(block);
        if (names == null) {
            if (values.size() == 1) program.shader().setUniformValue(block, values.getFirst());
            return;
        }
        if (values.size() > names.size()) {
            throw new IllegalArgumentException("Too many values for native post block " + block);
        }
        for (int i = 0; i < values.size(); i++) {
            program.shader().setUniformValue(names.get(i), values.get(i));
        }
    }

    @Override
    public void close() {
        // Each map is cleared after release, so a second close does nothing and a later run
        // rebuilds everything.
        for (var program : programs.values()) program.shader().close();
        programs.clear();
        for (var target : targets.values()) target.destroyBuffers();
        targets.clear();
        for (var target : feedback.values()) target.destroyBuffers();
        feedback.clear();
    }
}
