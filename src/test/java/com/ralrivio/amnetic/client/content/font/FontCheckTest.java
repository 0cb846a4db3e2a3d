/*
 * Builds small TrueType fonts in memory and checks that FontCheck accepts a minimal one and
 * refuses each broken variant with a RejectedContentException naming the problem. glyphs assembles
 * head, maxp, hhea, hmtx, loca, glyf and cmap tables around the given outlines; font lays out the
 * table directory and the tables with four-byte padding; bytes writes the big-endian 8- or 16-bit
 * values every fixture is made of. Each test takes tables(), replaces or removes one table, and
 * passes the result through refused.
 */
package com.ralrivio.amnetic.client.content.font;

import com.ralrivio.amnetic.client.content.RejectedContentException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FontCheckTest {
    /** Glyph 0 is a triangle, glyph 1 a composite of glyph 0. */
    private static final byte[] TRIANGLE = concat(bytes(16, 1, 0, 0, 0, 0, 2, 0), bytes(8, 7, 7, 7, 0, 0, 10, 0, 10, 0));
    /** The part's glyph id is the byte at 13. */
    private static final byte[] COMPOSITE = concat(bytes(16, -1, 0, 0, 0, 0, 0, 0), bytes(8, 0, 0));

    @Test
    void acceptsAMinimalFont() {
        assertDoesNotThrow(() -> FontCheck.check(font(tables())));
    }

    @Test
    void refusesABrokenDirectory() {
        // An all-zero file one byte over 32 MiB.
        refused("a font larger than", new byte[32 * 1024 * 1024 + 1]);
        byte[] collection = font(tables());
        // Overwrites the directory's version tag with a collection tag.
        System.arraycopy("ttcf".getBytes(StandardCharsets.ISO_8859_1), 0, collection, 0, 4);
        refused("not a single truetype", collection);
        refused("a font with 0 tables", font(new LinkedHashMap<>()));
        // The first record then claims the whole file's length from a non-zero offset, so offset
        // plus length passes the end.
        byte[] pastEnd = font(tables());
        // The first record's length, at 12 + 12.
        ByteBuffer.wrap(pastEnd).putInt(24, pastEnd.length);
        refused("table lies past the end of the file", pastEnd);
        Map<String, byte[]> noCmap = tables();
        noCmap.remove("cmap");
        refused("the font has no cmap table", font(noCmap));
    }

    @Test
    void refusesMetricsThatDoNotFit() {
        Map<String, byte[]> tables = tables();
        // Three long metrics, while maxp counts only two glyphs.
        tables.put("hhea", hhea(3));
        refused("counts 3 metrics for 2 glyphs", font(tables));
        tables = tables();
        // For two glyphs with one long metric hmtx needs 4 + 2 = 6 bytes; five is one short.
        tables.put("hmtx", new byte[5]);
        refused("the font's hmtx table points past its end", font(tables));
    }

    @Test
    void refusesGlyphsOutsideTheirBounds() {
        Map<String, byte[]> tables = tables();
        // Short loca entries are halved offsets, so these mark bytes 0, 24 and 16; the valid table
        // from glyphs has 0, 12, 20, and here the last glyph would end before it starts.
        tables.put("loca", bytes(16, 0, 12, 8));
        refused("points glyph 2 outside its glyf table", font(tables));

        // 65,536 points flagged as repeats of an unmoved point, plus two per contour.
        ByteArrayOutputStream many = new ByteArrayOutputStream();
        // The same header as TRIANGLE, except 0xFFFF where TRIANGLE has 2.
        many.writeBytes(bytes(16, 1, 0, 0, 0, 0, 0xFFFF, 0));
        for (int run = 0; run < 256; run++) {
            // A flag byte followed by a repeat count of 255 covers 256 points; 256 such runs give
            // 65,536.
            many.writeBytes(bytes(8, 0x38, 255));
        }
        refused("the font's glyph 0 has over 65536 points", font(glyphs(many.toByteArray(), COMPOSITE)));

        byte[] itself = COMPOSITE.clone();
        // Glyph 1's only part becomes glyph 1 itself.
        itself[13] = 1;
        refused("the font's glyph 1 is made of itself", font(glyphs(TRIANGLE, itself)));

        // Each of glyphs 1 to 17 names the next as its part, and glyph 18 is the triangle.
        byte[][] chain = new byte[19][];
        // 19 glyphs; glyphs 0 to 17 are composites, so starting at glyph 0 there are 18 composite
        // levels before the triangle.
        chain[18] = TRIANGLE;
        for (int glyph = 0; glyph < 18; glyph++) {
            chain[glyph] = COMPOSITE.clone();
            chain[glyph][13] = (byte) (glyph + 1);
        }
        refused("nests composite glyphs over 16 deep", font(glyphs(chain)));
    }

    @Test
    void refusesCharacterMapsItCannotRead() {
        Map<String, byte[]> tables = tables();
        // A format 2 subtable under a record that is otherwise valid.
        tables.put("cmap", cmap(3, 1, bytes(16, 2, 6, 0)));
        refused("format 2, which cannot be read", font(tables));
        // The same bytes as segments(), except 4 where segments() has 2.
        tables.put("cmap", cmap(3, 1, bytes(16, 4, 24, 0, 2, 4, 0, 0, 0xFFFF, 0, 0xFFFF, 1, 0)));
        refused("bad search header", font(tables));
        // Only the encoding record changes, to platform 1 encoding 0, which is not read as
        // Unicode.
        tables.put("cmap", cmap(1, 0, segments()));
        refused("has no unicode character map", font(tables));
        // A record on platform 0 this time, so the refusal comes from the subtable's contents
        // running past the table's end.
        tables.put("cmap", cmap(0, 3, bytes(16, 12, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0)));
        refused("the font's cmap table points past its end", font(tables));
    }

    @Test
    void refusesKerningPairsPastTheirTable() {
        Map<String, byte[]> tables = tables();
        // One subtable of horizontal pairs, claiming three and holding one.
        tables.put("kern", bytes(16, 0, 1, 0, 20, 1, 3, 0, 0, 0, 0, 1, 0));
        refused("the font's kern table points past its end", font(tables));
        // The lookup list at 10 holds one pair lookup; its pair set claims five pairs and holds none.
        tables.put("GPOS", bytes(16, 1, 0, 0, 0, 10, 1, 4, 2, 0, 1, 8, 1, 12, 4, 0, 1, 18, 1, 1, 0, 5));
        refused("the font's GPOS table points past its end", font(tables));
    }

    /**
     * Asserts that checking the font throws, and that the message contains the given phrase.
     */
    private static void refused(String problem, byte[] font) {
        RejectedContentException refusal = assertThrows(RejectedContentException.class, () -> FontCheck.check(font));
        assertTrue(refusal.getMessage().contains(problem), refusal.getMessage());
    }

    private static Map<String, byte[]> tables() {
        // Two glyphs: TRIANGLE, padded from 23 to 24 bytes, then COMPOSITE at 16 bytes, giving
        // loca entries 0, 12, 20.
        return glyphs(TRIANGLE, COMPOSITE);
    }

    /** The tables of a font with these outlines, short loca, one long metric and a format 4 cmap. */
    private static Map<String, byte[]> glyphs(byte[]... outlines) {
        // Insertion order is kept, so font() writes the directory records and the table data in
        // the same order.
        Map<String, byte[]> tables = new LinkedHashMap<>();
        // A zeroed head leaves the loca format at short, matching the halved offsets written
        // below.
        byte[] head = new byte[54];
        tables.put("head", head);
        // The two 16-bit values 0 and 0x5000 form a 32-bit version, followed by the glyph count.
        tables.put("maxp", bytes(16, 0, 0x5000, outlines.length));
        tables.put("hhea", hhea(1));
        // One 4-byte long metric, then a 2-byte side bearing for each remaining glyph: 6 bytes for
        // two glyphs.
        tables.put("hmtx", new byte[4 + (outlines.length - 1) * 2]);
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        ByteBuffer loca = ByteBuffer.allocate((outlines.length + 1) * 2);
        for (byte[] outline : outlines) {
            // Short loca stores half the byte offset, so every glyph must start on an even byte.
            loca.putShort((short) (glyf.size() / 2));
            glyf.writeBytes(outline);
            // Outlines of odd length get one zero byte, keeping the next start even.
            glyf.writeBytes(new byte[outline.length % 2]);
        }
        // The last entry marks where the final glyph ends.
        loca.putShort((short) (glyf.size() / 2));
        tables.put("loca", loca.array());
        tables.put("glyf", glyf.toByteArray());
        tables.put("cmap", cmap(3, 1, segments()));
        return tables;
    }

    private static byte[] hhea(int longMetrics) {
        byte[] hhea = new byte[36];
        // The long-metric count is hhea's last field, at byte 34.
        ByteBuffer.wrap(hhea).putShort(34, (short) longMetrics);
        return hhea;
    }

    /** One segment covering 0xFFFF alone, with a valid search header. */
    private static byte[] segments() {
        return bytes(16, 4, 24, 0, 2, 2, 0, 0, 0xFFFF, 0, 0xFFFF, 1, 0);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] cmap(int platform, int encoding, byte[] map) {
        // Version 0, one record with this platform and encoding, and a 32-bit offset of 12, so the
        // map starts right after the 12-byte header.
        return concat(bytes(16, 0, 1, platform, encoding, 0, 12), map);
    }

    /** Big-endian values of the given bit width. */
    private static byte[] bytes(int bits, int... values) {
        // Values are truncated to the width, so -1 at 16 bits becomes 0xFFFF.
        ByteBuffer out = ByteBuffer.allocate(values.length * bits / 8);
        for (int value : values) {
            if (bits == 8) {
                out.put((byte) value);
            } else {
                out.putShort((short) value);
            }
        }
        return out.array();
    }

    /** A directory of the given tables, each padded to four bytes, then the tables. */
    private static byte[] font(Map<String, byte[]> tables) {
        // A 12-byte header, a 16-byte record per table, and each table rounded up to a multiple of
        // four; (23 + 3) & ~3 gives 24.
        ByteBuffer font = ByteBuffer.allocate(12 + tables.size() * 16
                + tables.values().stream().mapToInt(table -> (table.length + 3) & ~3).sum());
        // Version 0x00010000, the table count, then three search fields left at zero.
        font.putInt(0x00010000).putShort((short) tables.size()).putShort((short) 0).putInt(0);
        int offset = 12 + tables.size() * 16;
        for (Map.Entry<String, byte[]> table : tables.entrySet()) {
            // Each record is a four-byte tag, a zero checksum, the offset and the unpadded length.
            font.put(table.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(offset)
                    .putInt(table.getValue().length);
            offset += (table.getValue().length + 3) & ~3;
        }
        for (byte[] table : tables.values()) {
            // After each table the position skips to the next multiple of four; the gap stays zero
            // from allocation.
            font.put(table).position((font.position() + 3) & ~3);
        }
        return font.array();
    }
}
