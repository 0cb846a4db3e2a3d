package com.ralrivio.amnetic.client.content;

/**
 * The resource caps a hostile file is judged by.
 */
public final class ContentLimits {
	/** The longest a decoded image edge may be. */
	public static final int IMAGE_SIDE = 16_384;
	/** The most pixels a decoded image may hold. */
	public static final int IMAGE_PIXELS = 32 * 1024 * 1024;

	/** The most a model's geometry and textures may occupy once decoded. */
	public static final long MODEL_DATA_BYTES = 256L * 1024 * 1024;
	/** The most nodes one model tree may hold. */
	public static final int MODEL_NODES = 64 * 1024;

	/** The deepest a nested block-graph tree may run. */
	public static final int NODE_DEPTH = 512;
	/** The deepest a json document may nest. */
	public static final int JSON_DEPTH = 128;

	/** The most any one compressed block may inflate to. */
	public static final int INFLATED_BYTES = 64 * 1024 * 1024;

	/** The biggest font file taken at all. */
	public static final int FONT_BYTES = 32 * 1024 * 1024;
	/** The most tables one font directory may declare. */
	public static final int FONT_TABLES = 256;
	/** The most points one glyph outline may hold. */
	public static final int FONT_GLYPH_POINTS = 65_536;
	/** The deepest a composite glyph may nest its components. */
	public static final int FONT_COMPOSITE_DEPTH = 16;

	/**
	 * Only constants. The edge and pixel caps bind together: 32 Mi is 33,554,432 pixels, so an
	 * image 16,384 wide may be at most 2,048 tall.
	 */
	private ContentLimits() {
	}
}
