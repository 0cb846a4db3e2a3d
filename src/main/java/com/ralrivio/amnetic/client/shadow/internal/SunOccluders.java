package com.ralrivio.amnetic.client.shadow.internal;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Sun-pass occluder meshes cached per chunk section. A section's mesh is built once and
 * kept until a block change flags it dirty, it leaves the wanted range, or the wanted set
 * changes after the range's edge cut through it at its build.
 */
final class SunOccluders {
    // Per-frame time budget for (re)building sections; anything not built yet is simply
    // absent from `drawn` this frame and gets picked up by a later update.
    //
    // The larger cold budget applies when `built` is empty, i.e. the first build for a
    // level or after clear(), so a fresh level does not stay shadowless for long.
    private static final long BUDGET_NANOS = 1_000_000;
    private static final long COLD_BUDGET_NANOS = 6_000_000;

    // Section keys flagged dirty by block edits that have not been rebuilt yet. Static so
    // blockChanged can be called without an instance.
    private static final LongOpenHashSet DIRTY = new LongOpenHashSet();

    /**
     * Values may be null: a section that was built but has no occluder geometry is stored as null.
     * Use containsKey, not get, to tell "built, empty" from "not built yet".
     */
    private final Long2ObjectOpenHashMap<OccluderMesh> built = new Long2ObjectOpenHashMap<>();
    // Built sections the range sphere cut through, whose blocks were pruned for that build's
    // origin and range.
    private final LongOpenHashSet partial = new LongOpenHashSet();

    // The wanted set (every section overlapping the shadow range, sorted nearest first)
    // only needs recomputing when the camera's section, the shadow range, or the world
    // changes, so it's cached between frames.
    private final LongArrayList wanted = new LongArrayList();
    private final LongOpenHashSet wantedSet = new LongOpenHashSet();
    // Reused every frame as the list update() hands back to the caller.
    private final List<OccluderMesh> drawn = new ArrayList<>();
    private final List<OccluderEntry> scratch = new ArrayList<>();
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
    // A second mutable pos for neighbour probes, kept apart from `at`.
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    // Flags the edited block's section dirty, plus the neighbouring section across any
    // section face the block touches.
    static void blockChanged(BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // The arithmetic shift floors negative coordinates too. For example, x = -1 gives sx = -1
        // and local x & 15 = 15, so the section-face checks below hold for negative coordinates as
        // well.
        int sx = x >> 4, sy = y >> 4, sz = z >> 4;
        DIRTY.add(key(sx,sy,sz));
        // A block on a section face matters to the neighbouring section's mesh, whose neighbour
        // predicate in build probes cells across that face.
        if ((x & 15) == 0) DIRTY.add(key(sx - 1, sy, sz));
        if ((x & 15) == 15) DIRTY.add(key(sx + 1, sy, sz));
        if ((y & 15) == 0) DIRTY.add(key(sx, sy - 1, sz));
        if ((y & 15) == 15) DIRTY.add(key(sx, sy + 1, sz));
        if ((z & 15) == 0) DIRTY.add(key(sx, sy, sz - 1));
        if ((z & 15) == 15) DIRTY.add(key(sx, sy, sz + 1));
    }

    private Level level;

    /**
     * Rebuild any missing or dirty occluders near the camera, then return the built ones
     * in the wanted set's nearest-first order, for the caller to draw.
     *
     * <p>Returns the same underlying list every call; the caller must not mutate it and
     * must only read it within the same frame (anything it needs to keep, it copies).
     */
    List<OccluderMesh> update(Level level, float ox, float oy, float oz, float maxReach) {
        if (level != this.level) {
            clear();
            this.level = level;
        }
        // Floor before the cast so negative positions round down. For example, -0.5 gives section
        // -1, where a plain cast would give 0.
        int csx = (int) Math.floor(ox) >> 4;
        int csy = (int) Math.floor(oy) >> 4;
        int csz = (int) Math.floor(oz) >> 4;

        // wanted.isEmpty() also forces a recompute after clear(), and on every frame where the
        // range covers no section at all.
        boolean wantedChanged = csx != lastSx || csy != lastSy || csz != lastSz
                || maxReach != lastReach || wanted.isEmpty();
        if (wantedChanged) collectWanted(ox, oy, oz, maxReach);
        lastSx = csx; lastSy = csy; lastSz = csz; lastReach = maxReach;

        // Only worth walking `built` when the wanted set actually changed — otherwise
        // every entry's key is still known-wanted and nothing can have gone stale. A kept
        // section that was pruned at the old sphere's edge is rebuilt for the new origin and range.
        if (wantedChanged) {
            ObjectIterator<Long2ObjectMap.Entry<OccluderMesh>> it = built.long2ObjectEntrySet().fastIterator();
            while (it.hasNext()) {
                Long2ObjectMap.Entry<OccluderMesh> e = it.next();
                if (wantedSet.contains(e.getLongKey())) {
                    if (partial.contains(e.getLongKey())) DIRTY.add(e.getLongKey());
                    continue;
                }
                if (e.getValue() != null) e.getValue().close();
                partial.remove(e.getLongKey());
                it.remove();
            }
        }

        // Build sections that are missing or dirty, nearest first, until the frame's
        // budget runs out; the rest wait for a later update.
        boolean cold = built.isEmpty();
        long start = System.nanoTime();
        long budget = cold ? COLD_BUDGET_NANOS : BUDGET_NANOS;
        for (int i = 0; i < wanted.size(); i++) {
            long k = wanted.getLong(i);
            if (built.containsKey(k) && !DIRTY.contains(k)) continue;
            // The time check comes after the cached-section skip, so cached sections cost no
            // budget. A build that has already started always finishes, so one build can overshoot
            // the budget.
            if (System.nanoTime() - start > budget) break;
            int sx = sectionX(k), sy = sectionY(k), sz = sectionZ(k);
            // With load=false nothing is loaded or generated here; the call gives null unless the
            // chunk is present at FULL status.
            ChunkAccess chunk = level.getChunk(sx, sz, ChunkStatus.FULL, false);
            if (chunk == null) continue; // nothing loaded here yet; a later update tries again
            OccluderMesh mesh = build(chunk, sx, sy, sz, ox, oy, oz, maxReach);
            // A null mesh is stored too, which marks an empty section as built so it isn't rebuilt
            // every frame.
            OccluderMesh old = built.put(k, mesh);
            if (old != null) old.close();
            if (farthest(k, ox, oy, oz) > maxReach * maxReach) partial.add(k); else partial.remove(k);
            DIRTY.remove(k);
        }

        // Dirty keys with no built entry are dropped; such a section is built fresh
        // once it is wanted anyway.
        if (!DIRTY.isEmpty()) DIRTY.removeIf(k -> !built.containsKey(k));

        // Collect whatever made it into `built`, in the wanted set's nearest-first
        // order — a key without a mesh is a section with no occluder geometry or one
        // still waiting its turn in a later budget slot.
        drawn.clear();
        for (int i = 0; i < wanted.size(); i++) {
            OccluderMesh m = built.get(wanted.getLong(i));
            if (m != null) drawn.add(m);
        }
        return drawn;
    }

    // Camera section and range of the last update() — a change in any of these means
    // the wanted set needs recomputing.
    private int lastSx = Integer.MIN_VALUE, lastSy, lastSz;
    private float lastReach = -1;

    private void collectWanted(float ox, float oy, float oz, float maxReach) {
        wanted.clear();
        wantedSet.clear();
        // Nothing lies below the world floor, so the vertical range starts no lower than
        // the bottom section.
        int minSy = minSection();
        int x0 = (int) Math.floor(ox - maxReach) >> 4, x1 = (int) Math.floor(ox + maxReach) >> 4;
        // The lower bound is clamped to the world floor. Sections above the top yield no mesh,
        // because build rejects an index past the section array.
        int y0 = Math.max((int) Math.floor(oy - maxReach) >> 4, minSy);
        int y1 = (int) Math.floor(oy + maxReach) >> 4;
        int z0 = (int) Math.floor(oz - maxReach) >> 4, z1 = (int) Math.floor(oz + maxReach) >> 4;
        float maxReachSq = maxReach * maxReach;
        for (int sx = x0; sx <= x1; sx++)
            for (int sz = z0; sz <= z1; sz++)
                for (int sy = y0; sy <= y1; sy++) {
                    // Skip sections whose box lies entirely outside the range sphere.
                    if (gap(ox, sx) + gap(oy, sy) + gap(oz, sz) > maxReachSq) continue;
                    long k = key(sx, sy, sz);
                    wanted.add(k);
                    wantedSet.add(k);
                }

        // Sort wanted nearest-first by section distance, so the rebuild loop above (which
        // stops early at its time budget) works the nearest sections first.
        long[] keys = wanted.toLongArray();
        float[] dist = new float[keys.length];
        for (int i = 0; i < keys.length; i++) dist[i] = distance(keys[i], ox, oy, oz);
        // This sorts an index array by dist. order() fills and returns sortedOrder itself, which
        // is why the next line iterates sortedOrder.
        IntArrays.quickSort(order(keys.length), (a, b) -> Float.compare(dist[a], dist[b]));
        wanted.clear();
        for (int i : sortedOrder) wanted.add(keys[i]);
    }

    // Reused between collectWanted calls purely as the index-sort scratch above —
    // never read outside that sort.
    private int[] sortedOrder = new int[0];

    private int[] order(int n) {
        // Reallocate only when the count changes; otherwise the array is refilled with 0..n-1 in
        // place.
        if (sortedOrder.length != n) sortedOrder = new int[n];
        for (int i = 0; i < n; i++) sortedOrder[i] = i;
        return sortedOrder;
    }

    void clear() {
        for (OccluderMesh m : built.values()) if (m != null) m.close();
        built.clear();
        partial.clear();
        drawn.clear();
        wanted.clear();
        wantedSet.clear();
        lastSx = Integer.MIN_VALUE;
        // DIRTY is shared and left as it is.
        level = null;
    }

    private OccluderMesh build(ChunkAccess chunk, int sx, int sy, int sz, float ox, float oy, float oz, float maxReach) {
        LevelChunkSection[] sections = chunk.getSections();
        // Section array index counted from the world's bottom section. For example, if minSection
        // is -4, sy = 0 gives index 4.
        int si = sy - minSection();
        if (si < 0 || si >= sections.length) return null;
        LevelChunkSection section = sections[si];
        // No section or only air yields a null mesh, which update stores as built-but-empty.
        if (section == null || section.hasOnlyAir()) return null;

        int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
        float maxReachSq = maxReach * maxReach;
        scratch.clear();
        // Per-block distance pruning, not just per section: a 16^3 section can reach past
        // the range sphere with only part of it inside.
        for (int lx = 0; lx < 16; lx++) {
            // Distances run to block centres, hence the +0.5.
            float dx = baseX + lx + 0.5f - ox;
            for (int lz = 0; lz < 16; lz++) {
                float dz = baseZ + lz + 0.5f - oz;
                float dxz = dx * dx + dz * dz;
                // If the horizontal distance alone is over range, the whole 16-block column is
                // skipped.
                if (dxz > maxReachSq) continue;
                for (int ly = 0; ly < 16; ly++) {
                    float dy = baseY + ly + 0.5f - oy;
                    if (dxz + dy * dy > maxReachSq) continue;
                    BlockState state = section.getBlockState(lx, ly, lz);
                    if (state.isAir()) continue;
                    // `at` is reused for every block in the loop.
                    at.set(baseX + lx, baseY + ly, baseZ + lz);
                    OccluderCollector.collect(level, state, at, scratch);
                }
            }
        }
        if (scratch.isEmpty()) return null;
        return OccluderMesh.build(scratch, baseX, baseY, baseZ, (x, y, z) -> {
            // Cells inside this section answer false; only neighbours in other sections
            // are probed.
            if ((x >> 4) == sx && (y >> 4) == sy && (z >> 4) == sz) return false;
            // Cells outside the range sphere answer false as well.
            float hx = x + 0.5f - ox, hy = y + 0.5f - oy, hz = z + 0.5f - oz;
            if (hx * hx + hy * hy + hz * hz > maxReachSq) return false;
            probe.set(x, y, z);
            // `probe` is used here so this lambda never overwrites `at`.
            return OccluderCollector.solid(level, level.getBlockState(probe), probe);
        });
    }

    // Squared distance from a point to the nearest end of a section's 16-block interval
    // on one axis: 0 if the point is already inside it.
    private static float gap(float c, int s) {
        // For example, s = -1 gives lo = -16 and hi = 0. A point at c = 5 then gives d = 5 and a
        // result of 25.
        float lo = s << 4, hi = lo + 16;
        float d = c < lo ? lo - c : c > hi ? c - hi : 0;
        return d * d;
    }

    // Distance from the point to the nearest point of the section's bounding box, squared.
    private static float distance(long key, float ox, float oy, float oz) {
        return gap(ox, sectionX(key)) + gap(oy, sectionY(key)) + gap(oz, sectionZ(key));
    }

    // Distance from the point to the farthest corner of the section's bounding box, squared.
    private static float farthest(long key, float ox, float oy, float oz) {
        return span(ox, sectionX(key)) + span(oy, sectionY(key)) + span(oz, sectionZ(key));
    }

    // Squared distance from a point to the farther end of a section's 16-block interval on one axis.
    private static float span(float c, int s) {
        float lo = s << 4;
        float d = Math.max(Math.abs(c - lo), Math.abs(c - lo - 16));
        return d * d;
    }

    // 22 bits for x/z, 20 for y (section units).
    private static long key(int sx, int sy, int sz) {
        // Each field is masked to its width, so negatives wrap into two's complement. key(-1, 0,
        // 0) sets only the low 22 bits. Coordinates outside the signed 22-bit (x/z) or 20-bit (y)
        // range alias other keys.
        return ((long) sx & 0x3FFFFFL) | (((long) sz & 0x3FFFFFL) << 22) | (((long) sy & 0xFFFFFL) << 44);
    }

    /**
     * Shift the field to the top of the long, then shift right arithmetically so the sign extends
     * back. sectionZ moves bits 22–43 up; sectionY needs only the right shift.
     */
    private static int sectionX(long k) { return (int) ((k << 42) >> 42); }
    private static int sectionZ(long k) { return (int) ((k << 20) >> 42); }
    private static int sectionY(long k) { return (int) (k >> 44); }

    /**
     * Reads this.level, so it is only valid once update has set a level.
     */
    private int minSection() {
        return level.getMinSectionY();
    }
}
