/*
 * Immutable record grouping four int values: bounds, payloadIn, payloadOut and command.
 */
package com.ralrivio.amnetic.client.instanced.internal;

public record CullTargets(int bounds, int payloadIn, int payloadOut, int command) {
}
