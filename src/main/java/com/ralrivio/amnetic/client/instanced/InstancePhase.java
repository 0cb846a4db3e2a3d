/*
 * Five named render phases, ordered from before entities to overlay.
 */
package com.ralrivio.amnetic.client.instanced;

public enum InstancePhase {
	BEFORE_ENTITIES,
	AFTER_ENTITIES,
	WORLD_LAST,
	WORLD_TRANSLUCENT,
	OVERLAY
}
