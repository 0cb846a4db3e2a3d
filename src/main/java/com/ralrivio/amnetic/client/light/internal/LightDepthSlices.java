/*
 * Maps a view depth to one of 16 slices, two per doubling of depth, and gives the slice range a
 * sphere spans along depth, padded by a small margin.
 */
package com.ralrivio.amnetic.client.light.internal;

/** Logarithmic depth partition into {@link #COUNT} slices. */
public final class LightDepthSlices {
	public static final int COUNT = 16;
	private static final double LOG_2 = Math.log(2.0);

	private LightDepthSlices() {
	}

	/**
	 * Depth 10 gives floor(log2(10) * 2) = 6; depths up to 1 give slice 0 and depths from 256 on
	 * give slice 15.
	 */
	public static int index(double depth) {
		return Math.max(0, Math.min(COUNT - 1, (int) Math.floor(
				Math.log(Math.max(1.0, depth)) / LOG_2 * (COUNT / 8.0))));
	}

	public static int first(double center, double radius) {
		return index(center - radius - margin(center, radius));
	}

	public static int last(double center, double radius) {
		return index(center + radius + margin(center, radius));
	}

	private static double margin(double center, double radius) {
		return Math.max(0.001, Math.max(Math.abs(center), radius) * 0.0001);
	}
}
