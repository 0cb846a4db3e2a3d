/*
 * Checks the content validators on inputs built in memory: image headers and decoding, JSON
 * nesting depth, entry counts bounded by the bytes left, and inflation bounded by an output limit.
 * Every rejection must be a RejectedContentException whose message contains the expected phrase,
 * which the refused helper asserts.
 */
package com.ralrivio.amnetic.client.content;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentChecksTest {
    @Test
    void probesAndDecodesAnAllowedImage() throws IOException {
        // ImageIO encodes a real 7 by 3 PNG, so the probe sees a genuine header.
        byte[] png = image("png", 7, 3);
        assertEquals(new ImageProbe.Header(ImageProbe.Format.PNG, 7, 3), ImageProbe.header(png, ImageProbe.TEXTURES));
        BufferedImage decoded = ImageProbe.decode(png, ImageProbe.TEXTURES);
        assertEquals(7, decoded.getWidth());
        assertEquals(3, decoded.getHeight());
    }

    @Test
    void refusesImagesOutsideTheRules() throws IOException {
        // A well-formed GIF is still refused, because the format is not allowed for textures.
        refused("a gif image cannot be used here", () -> ImageProbe.header(image("gif", 2, 2), ImageProbe.TEXTURES));
        refused("not an image this game can use", () -> ImageProbe.decode(new byte[] {'P', 'N', 'G'}, ImageProbe.TEXTURES));
        // One pixel over the side limit; both header and decode must refuse it, so decoding cannot
        // skip the size check.
        byte[] wide = image("png", ContentLimits.IMAGE_SIDE + 1, 1);
        refused("is larger than", () -> ImageProbe.header(wide, ImageProbe.TEXTURES));
        refused("is larger than", () -> ImageProbe.decode(wide, ImageProbe.TEXTURES));
        refused("is larger than", () -> ImageProbe.checkSize(ContentLimits.IMAGE_SIDE, 2049));
        // A zero side is refused as empty even when the other side is positive.
        refused("is empty", () -> ImageProbe.checkSize(0, 5));
        // Just enough bytes to be recognised as WebP, which is refused as unreadable rather than
        // unknown.
        byte[] webp = "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.ISO_8859_1);
        refused("cannot read webp images", () -> ImageProbe.header(webp, ImageProbe.TEXTURES));
    }

    @Test
    void measuresJsonNestingOutsideStrings() {
        // Exactly JSON_DEPTH nested arrays must pass.
        byte[] deepest = ("[".repeat(ContentLimits.JSON_DEPTH) + "]".repeat(ContentLimits.JSON_DEPTH))
                .getBytes(StandardCharsets.UTF_8);
        assertDoesNotThrow(() -> JsonDepth.check(deepest, 0, deepest.length));
        // The wrapping object adds one level, one more than the deepest allowed.
        byte[] deeper = ("{\"a\":" + new String(deepest, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
        refused("json nested deeper than 128 levels", () -> JsonDepth.check(deeper, 0, deeper.length));
        // Brackets inside a string, past an escaped quote, do not nest.
        byte[] quoted = ("{\"\\\"" + "[".repeat(200) + "\"}").getBytes(StandardCharsets.UTF_8);
        // Had the escaped quote ended the string, the 200 brackets would count as nesting and the
        // check would fail.
        assertDoesNotThrow(() -> JsonDepth.check(quoted, 0, quoted.length));
        // Only the given range is measured.
        assertDoesNotThrow(() -> JsonDepth.check(deeper, 5, deepest.length));
    }

    @Test
    void boundsCountsByTheBytesLeft() {
        // The count 3 is read at position 0, leaving 12 bytes; 3 entries of 4 bytes need exactly
        // 12, so it fits.
        ByteBuffer three = ByteBuffer.allocate(16).putInt(3).flip().limit(16);
        assertEquals(3, Bounded.count(three, 4, "list"));
        refused("list claims 4 entries but only 12 bytes are left",
                () -> Bounded.count(ByteBuffer.allocate(16).putInt(0, 4), 4, "list"));
        // A negative count is refused before any size arithmetic.
        refused("claims -1 entries", () -> Bounded.count(ByteBuffer.allocate(4).putInt(0, -1), 1, "list"));
        // 2^30 entries of 8 bytes wrap to 0 in an int product.
        refused("claims 1073741824 entries", () -> Bounded.count(ByteBuffer.allocate(8).putInt(0, 1 << 30), 8, "list"));
    }

    @Test
    void inflatesOnlyWithinTheLimit() {
        // 800 bytes of repeated text, which compress well.
        byte[] text = "amnetic ".repeat(100).getBytes(StandardCharsets.UTF_8);
        byte[] packed = deflate(text);
        // Three leading bytes make inflate start at an offset, not at 0.
        byte[] framed = new byte[packed.length + 3];
        System.arraycopy(packed, 0, framed, 3, packed.length);
        // A limit equal to the exact output length still succeeds.
        assertArrayEquals(text, Bounded.inflate(framed, 3, text.length));

        // One MiB of zeros packs into under 2 KiB, so the limit, not the input size, must stop it.
        byte[] bomb = deflate(new byte[1 << 20]);
        assertTrue(bomb.length < 2048);
        refused("compressed data grows past 65536 bytes", () -> Bounded.inflate(bomb, 0, 65536));
        // Half the stream is cut off, so the inflater runs out of input before it finishes.
        refused("compressed data ends early", () -> Bounded.inflate(Arrays.copyOf(packed, packed.length / 2), 0, 1000));
        refused("compressed data is corrupt", () -> Bounded.inflate(new byte[] {0x78, (byte) 0x9C, (byte) 0xFF, 0}, 0, 1000));
    }

    /**
     * Asserts the refusal type and that its message contains the given phrase.
     */
    private static void refused(String problem, Executable check) {
        RejectedContentException refusal = assertThrows(RejectedContentException.class, check);
        assertTrue(refusal.getMessage().contains(problem), refusal.getMessage());
    }

    /**
     * Encodes a blank RGB image of the given size in the given ImageIO format.
     */
    private static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * One deflate call suffices because the output buffer is the input length plus 64, enough for
     * these inputs.
     */
    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        int length = deflater.deflate(out);
        deflater.end();
        return Arrays.copyOf(out, length);
    }
}
