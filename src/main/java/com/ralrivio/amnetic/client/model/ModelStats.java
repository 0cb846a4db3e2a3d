package com.ralrivio.amnetic.client.model;

/**
 * What one frame drew.
 *
 * @param draws        draw calls this frame
 * @param shadowDraws  shadow draws counted since the last read
 * @param instances    instances drawn
 * @param triangles    triangles after LOD
 * @param levels       instances per LOD level
 */
public record ModelStats(int draws, int shadowDraws, int instances, long triangles, int[] levels) {
}
