package com.ralrivio.amnetic.client.model.internal;

import com.ralrivio.amnetic.client.content.Bounded;
import com.ralrivio.amnetic.client.content.ContentLimits;

import java.util.Arrays;
import java.util.List;

/**
 * The checks every loaded model runs before it may render: no node, part or animation may point off the node table,
 * and no index may point past its part's vertices.
 */
public final class ModelCheck {
    /**
     * UNKNOWN, at -2, cannot clash with ROOT or with any real depth, which is 0 or more.
     */
    private static final int ROOT = -1;
    private static final int UNKNOWN = -2;

    private ModelCheck() {
    }

    /** Fails on the first broken reference in the model. */
    public static void check(ModelIR ir) {
        List<ModelIR.Node> nodes = ir.nodes();
        Bounded.require(nodes.size() <= ContentLimits.MODEL_NODES,
            "a model with " + nodes.size() + " nodes, over " + ContentLimits.MODEL_NODES);

        int[] parents = new int[nodes.size()];
        for (int i = 0; i < parents.length; i++) parents[i] = nodes.get(i).parent;
        // This runs first, so every parent is known to be in range and acyclic before the child
        // lists are compared with it.
        trees(parents);

        for (int i = 0; i < nodes.size(); i++) {
            // A listed child must name this node as its parent. A node claiming another node's
            // child fails.
            for (int child : nodes.get(i).children) {
                Bounded.require(child >= 0 && child < nodes.size() && nodes.get(child).parent == i,
                    "node " + i + " lists child " + child + " that is not its child");
            }
        }

        for (ModelIR.Part part : ir.parts()) part(part, nodes.size());

        for (ModelIR.Animation animation : ir.animations()) {
            for (ModelIR.Channel channel : animation.channels) {
                Bounded.require(channel.node >= 0 && channel.node < nodes.size(),
                    "animation " + animation.name + " moves missing node " + channel.node);
            }
        }
    }

    private static void part(ModelIR.Part part, int nodes) {
        // A nodeIndex of ROOT (-1) is allowed and means the part hangs from no node.
        Bounded.require(part.nodeIndex >= ROOT && part.nodeIndex < nodes,
            "part " + part.name + " hangs from missing node " + part.nodeIndex);
        // Eight floats per vertex: 24 floats pass as three vertices, while 20 fail.
        Bounded.require(part.vertices.length % 8 == 0,
            "part " + part.name + " has a partial vertex");
        int vertices = part.vertexCount();
        indices(part, part.indices, vertices);
        // Every LOD index list is held to the same vertex count. Null lists are skipped.
        if (part.lods != null) for (int[] level : part.lods) indices(part, level, vertices);
    }

    private static void indices(ModelIR.Part part, int[] indices, int vertices) {
        if (indices == null) return;
        for (int index : indices) {
            Bounded.require(index >= 0 && index < vertices,
                "part " + part.name + " points at vertex " + index + " of " + vertices);
        }
    }

    /**
     * Every node reaches a root in no more than 512 hops. Answers from the ancestors already walked, so a
     * deep chain costs its length once in total rather than once per node; a cycle stops the walk the moment it runs past the cap,
     * rather than by revisiting its own nodes.
     */
    public static void trees(int[] parents) {
        int[] depth = new int[parents.length]; // distance to a root, once known
        Arrays.fill(depth, UNKNOWN);

        for (int start = 0; start < parents.length; start++) {
            int hops = 0;
            int at = start;
            // The walk stops at a root or at the first node whose depth is already known, so each
            // node is walked past only once.
            while (at != ROOT && depth[at] == UNKNOWN) {
                int parent = parents[at];
                Bounded.require(parent >= ROOT && parent < parents.length,
                    "node " + at + " hangs from missing node " + parent);
                // A parent cycle never reaches a root, so it fails here after 512 hops.
                Bounded.require(++hops <= ContentLimits.NODE_DEPTH, "the parents of node " + start
                    + " loop or nest over " + ContentLimits.NODE_DEPTH + " deep");
                at = parent;
            }

            // This gives the start's depth. A root gives -1 + 1 = 0. Two hops reaching a node of
            // depth 3 give 5.
            int reached = (at == ROOT ? ROOT : depth[at]) + hops;
            Bounded.require(reached <= ContentLimits.NODE_DEPTH,
                "node " + start + " nests over " + ContentLimits.NODE_DEPTH + " deep");
            // Writes depths back along the walked path, one less per step toward the root.
            for (at = start; at != ROOT && depth[at] == UNKNOWN; at = parents[at]) {
                depth[at] = reached--;
            }
        }
    }
}
