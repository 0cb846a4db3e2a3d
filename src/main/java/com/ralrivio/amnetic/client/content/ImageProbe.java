/*
 * Identifies an image from its leading magic bytes, refuses formats outside the caller's allowed
 * set, then asks an ImageIO reader for the dimensions so checkSize can refuse oversized images.
 * header stops at the dimensions, while decode reads pixels only after checkSize passes; both go
 * through format and read, and read disposes the reader on every path.
 */
package com.ralrivio.amnetic.client.content;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Sniffs an image's format from its bytes and checks its dimensions before any
 * pixels are decoded.
 */
public final class ImageProbe {
	/**
	 * Each format carries the ImageIO format name, used both to find a reader and in rejection
	 * messages.
	 */
	public enum Format {
		PNG("png"), JPEG("jpeg"), WEBP("webp"), GIF("gif"), BMP("bmp");

		private final String reader;

		Format(String reader) {
			this.reader = reader;
		}
	}

	/** The image types a texture may be. */
	public static final Set<Format> TEXTURES = Set.of(Format.PNG, Format.JPEG, Format.WEBP);

	public record Header(Format format, int width, int height) {
	}

	public static Header header(byte[] bytes, Set<Format> allowed) throws IOException {
		Format format = format(bytes, allowed);
		return read(bytes, format, reader -> {
			Header header = new Header(format, reader.getWidth(0), reader.getHeight(0));
			checkSize(header.width, header.height);
			return header;
		});
	}

	public static BufferedImage decode(byte[] bytes, Set<Format> allowed) throws IOException {
		Format format = format(bytes, allowed);
		return read(bytes, format, reader -> {
			// The size check runs before read(0), so no pixel buffer is allocated for an image
			// that is too large.
			checkSize(reader.getWidth(0), reader.getHeight(0));
			return reader.read(0);
		});
	}

	public static void checkSize(int width, int height) {
		Bounded.require(width > 0 && height > 0, "an image of " + width + " by " + height + " pixels is empty");
		// Both sides can be within IMAGE_SIDE while the product is too large: 16384 by 16384 is
		// 268,435,456 pixels, far past IMAGE_PIXELS, and the long product keeps that
		// multiplication from overflowing.
		Bounded.require(width <= ContentLimits.IMAGE_SIDE && height <= ContentLimits.IMAGE_SIDE
				&& (long) width * height <= ContentLimits.IMAGE_PIXELS,
				"an image of " + width + " by " + height + " pixels is larger than "
						+ ContentLimits.IMAGE_SIDE + " a side or " + ContentLimits.IMAGE_PIXELS + " pixels");
	}

	private static Format format(byte[] bytes, Set<Format> allowed) {
		Format format = sniff(bytes);
		if (format == null)
			throw new RejectedContentException("not an image this game can use");
		// A recognised format can still be refused here, such as a GIF checked against TEXTURES.
		if (!allowed.contains(format))
			throw new RejectedContentException("a " + format.reader + " image cannot be used here");
		return format;
	}

	private static Format sniff(byte[] bytes) {
		if (starts(bytes, 0, PNG))
			return Format.PNG;
		if (starts(bytes, 0, JPEG))
			return Format.JPEG;
		// A WEBP needs both the RIFF tag at the start and the WEBP tag at WEBP_TAG_AT.
		if (starts(bytes, 0, RIFF) && starts(bytes, WEBP_TAG_AT, WEBP))
			return Format.WEBP;
		if (starts(bytes, 0, GIF87) || starts(bytes, 0, GIF89))
			return Format.GIF;
		if (starts(bytes, 0, BMP))
			return Format.BMP;
		// Empty or short input matches no magic and yields null, which format turns into a
		// rejection.
		return null;
	}

	private static boolean starts(byte[] bytes, int at, byte[] magic) {
		// The length test comes first, so a short array returns false instead of throwing.
		return bytes.length >= at + magic.length
				&& Arrays.equals(bytes, at, at + magic.length, magic, 0, magic.length);
	}

	/** Opens one reader, hands it over, and disposes it whatever the handler does. */
	private static <T> T read(byte[] bytes, Format format, ReaderUse<T> use) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format.reader);
		if (!readers.hasNext())
			throw new RejectedContentException("this game cannot read " + format.reader + " images");
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			// Only the first reader ImageIO offers is used, set to seek forward only and to ignore
			// metadata.
			reader.setInput(in, true, true);
			return use.apply(reader);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Used instead of java.util.function.Function because the handler must be allowed to throw
	 * IOException.
	 */
	private interface ReaderUse<T> {
		T apply(ImageReader reader) throws IOException;
	}

	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
	private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
	private static final byte[] RIFF = {'R', 'I', 'F', 'F'};
	private static final byte[] WEBP = {'W', 'E', 'B', 'P'};
	private static final int WEBP_TAG_AT = 8;
	private static final byte[] GIF87 = {'G', 'I', 'F', '8', '7', 'a'};
	private static final byte[] GIF89 = {'G', 'I', 'F', '8', '9', 'a'};
	private static final byte[] BMP = {'B', 'M'};

	private ImageProbe() {
	}
}
