package com.ralrivio.amnetic.client.geometry.internal;

import com.ralrivio.amnetic.client.geometry.PosedMesh;

/** Holds the {@link PosedMesh} tapped from the implementing object (internal). */
public interface MeshTapTarget {
	/**
	 * Returns whatever mesh was last stored through the setter below.
	 */
	PosedMesh amnetic$getMeshTap();
	void amnetic$setMeshTap(PosedMesh mesh);
}
