/*
 * Removes shader source lines according to which of three known switch names are enabled, and
 * passes every other preprocessor directive through untouched. apply walks the source line by
 * line, keeping a stack of Branch entries, one per open conditional. Directives on known switches
 * decide visibility and are removed from the output. Conditionals on other names are pushed as
 * unknown, so their #else and #endif are still matched but never hide lines.
 */
package com.ralrivio.amnetic.client.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

public final class ShaderSwitches {
    public static final String NATIVE = "AMNETIC_NATIVE";
    public static final String ZERO_TO_ONE = "AMNETIC_ZERO_TO_ONE";
    public static final String BLENDED = "AMNETIC_BLENDED";

    private static final Set<String> KNOWN = Set.of(NATIVE, ZERO_TO_ONE, BLENDED);

    /**
     * known marks a conditional on one of the switch names; taken says whether lines under it are
     * currently kept.
     */
    private record Branch(boolean known, boolean taken) {
        Branch flipped() {
            return new Branch(known, !taken);
        }
    }

    private ShaderSwitches() {}

    public static String apply(String source, Set<String> enabled) {
        List<String> kept = new ArrayList<>();
        Deque<Branch> branches = new ArrayDeque<>();
        // The -1 limit keeps trailing empty strings, so a trailing newline survives the join.
        for (String line : source.split("\n", -1)) {
            String[] words = directive(line);
            String keyword = words.length > 0 ? words[0] : "";
            String name = words.length > 1 ? words[1] : "";
            switch (keyword) {
                case "ifdef", "ifndef" -> {
                    if (KNOWN.contains(name)) {
                        boolean defined = enabled.contains(name);
                        // taken is true for #ifdef on an enabled name or #ifndef on a disabled
                        // one. For example, with enabled {AMNETIC_NATIVE}, "#ifdef AMNETIC_NATIVE"
                        // A "#else" B "#endif" keeps only A.
                        branches.push(new Branch(true, keyword.equals("ifdef") == defined));
                        continue;
                    } else {
                        branches.push(new Branch(false, true));
                    }
                }
                case "if" -> branches.push(new Branch(false, true));
                case "elif" -> {
                    // A known branch has only two arms, so #elif cannot be rewritten.
                    if (top(branches).known()) {
                        throw new IllegalArgumentException("#elif after a shader switch");
                    }
                }
                case "else" -> {
                    if (top(branches).known()) {
                        branches.push(branches.pop().flipped());
                        continue;
                    }
                }
                case "endif" -> {
                    // On an empty stack, ArrayDeque.pop throws NoSuchElementException for a stray
                    // #endif.
                    if (branches.pop().known()) {
                        continue;
                    }
                }
                default -> {}
            }
            // Reached for ordinary lines and for directives kept in the output, which are dropped
            // too when an enclosing known branch is not taken.
            if (visible(branches)) {
                kept.add(line);
            }
        }
        if (!branches.isEmpty()) {
            throw new IllegalArgumentException("unclosed #ifdef in shader");
        }
        return String.join("\n", kept);
    }

    private static String[] directive(String line) {
        String trimmed = line.strip();
        if (!trimmed.startsWith("#")) {
            return new String[0];
        }
        // A bare "#" yields [""], which matches no directive case.
        return trimmed.substring(1).strip().split("\\s+");
    }

    private static Branch top(Deque<Branch> branches) {
        if (branches.isEmpty()) {
            throw new IllegalArgumentException("#else or #elif without #if in shader");
        }
        return branches.peek();
    }

    /**
     * A line is hidden if any enclosing known branch, at any depth, is not taken.
     */
    private static boolean visible(Deque<Branch> branches) {
        for (Branch branch : branches) {
            if (branch.known() && !branch.taken()) {
                return false;
            }
        }
        return true;
    }
}
