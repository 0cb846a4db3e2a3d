package com.ralrivio.amnetic.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * A shader change as anchored hunks instead of a whole body replacement.
 * A hunk starts with a #before, #after or #replace line whose rest is the
 * anchor, the lines below it up to the next hunk are its body. Every
 * occurrence of the anchor in the source is patched.
 *
 * The patch is read raw and its switches are resolved first.
 */
public final class ShaderPatch {
    private enum Mode {
        BEFORE, AFTER, REPLACE
    }

    private record Hunk(Mode mode, String anchor, List<String> lines) {
        String apply(String source) {
            String body = String.join("\n", lines);
            return switch (mode) {
                // String.replace matches the anchor literally, not as a regex. Every occurrence is
                // changed, and the body is joined with newlines.
                case BEFORE -> source.replace(anchor, body + "\n" + anchor);
                case AFTER -> source.replace(anchor, anchor + "\n" + body);
                case REPLACE -> source.replace(anchor, body);
            };
        }
    }

    private ShaderPatch() {
    }

    /**
     * Applies every hunk of the patch to the source in order. A hunk whose
     * anchor is missing changes nothing; text before the first hunk throws
     * unless it is blank.
     */
    public static String apply(String source, Identifier patch, Set<String> switches) {
        String text = ShaderSwitches.apply(ShaderProgram.readRaw(patch), switches);
        for (Hunk hunk : parse(text, patch)) {
            // Hunks run in file order, so a later anchor sees the text produced by earlier hunks.
            source = hunk.apply(source);
        }
        return source;
    }

    private static List<Hunk> parse(String text, Identifier patch) {
        List<Hunk> hunks = new ArrayList<>();
        Hunk current = null;
        // Blank lines inside a hunk stay in its body. Trailing empty lines of the patch are
        // dropped by split.
        for (String line : text.split("\n")) {
            Mode mode = mode(line);
            if (mode != null) {
                // The anchor is the rest after the first space. mode() only matches a directive
                // followed by a space, so one is always present.
                String anchor = line.substring(line.indexOf(' ') + 1);
                current = new Hunk(mode, anchor, new ArrayList<>());
                hunks.add(current);
            } else if (current != null) {
                current.lines().add(line);
            } else if (!line.isBlank()) {
                throw new IllegalArgumentException("shader patch " + patch + " starts outside a hunk");
            }
        }
        return hunks;
    }

    private static Mode mode(String line) {
        if (line.startsWith("#before ")) return Mode.BEFORE;
        if (line.startsWith("#after ")) return Mode.AFTER;
        if (line.startsWith("#replace ")) return Mode.REPLACE;
        return null;
    }
}
