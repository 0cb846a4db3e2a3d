/*
 * Finds block shapes near a point from positions tracked per level, using shape providers
 * registered per block. track records positions, and nearby scans a level's set. nearby also
 * prunes the set, permanently removing positions whose chunk is not loaded or whose block no
 * longer has a provider. Level keys are weak, so a level's set can be dropped once nothing else
 * references that level.
 */
package com.ralrivio.amnetic.client.shadow;

import com.ralrivio.amnetic.client.shadow.internal.OccluderEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShadowShapes {
    private ShadowShapes() {}

    @FunctionalInterface
    public interface Provider {
        VoxelShape shape(Level level, BlockPos pos, BlockState state);
    }

    /**
     * Keyed by block identity rather than equals.
     */
    private static final Map<Block, Provider> PROVIDERS = new IdentityHashMap<>();
    private static final Map<Level, Set<BlockPos>> TRACKED = new WeakHashMap<>();

    public static void track(Level level, BlockPos pos) {
        // Stores an immutable copy, so a mutable position changed later cannot alter the set.
        TRACKED.computeIfAbsent(level, k -> new HashSet<>()).add(pos.immutable());
    }

    public static boolean isTracked(Level level, BlockPos pos) {
        return TRACKED.getOrDefault(level, Set.of()).contains(pos);
    }

    public static List<OccluderEntry> nearby(Level level, float x, float y, float z, float radius) {
        Set<BlockPos> positions = TRACKED.get(level);
        if (positions == null || positions.isEmpty()) {
            return List.of();
        }
        ArrayList<OccluderEntry> out = new ArrayList<>();
        // A cube of half-width radius; for example, radius 8 at (0, 64, 0) spans -8..8, 56..72 and
        // -8..8.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        Iterator<BlockPos> iterator = positions.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            if (!level.hasChunkAt(pos)) {
                // Once removed, a position is not reconsidered until track is called for it again.
                iterator.remove();
                continue;
            }
            BlockState state = level.getBlockState(pos);
            Provider provider = provider(state);
            if (provider == null) {
                iterator.remove();
                continue;
            }
            VoxelShape shape = provider.shape(level, pos, state);
            // Null or empty shapes are skipped but stay tracked. The shape's bounds are moved to
            // world position before the intersection test.
            if (shape != null && !shape.isEmpty() && shape.bounds().move(pos).intersects(area)) {
                out.add(new OccluderEntry(pos, shape));
            }
        }
        return out;
    }

    public static void register(Block block, Provider provider) {
        PROVIDERS.put(block, provider);
    }

    public static void unregister(Block block) {
        PROVIDERS.remove(block);
    }

    public static Provider provider(BlockState state) {
        return PROVIDERS.get(state.getBlock());
    }
}
