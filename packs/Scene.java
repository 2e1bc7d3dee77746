import java.io.ByteArrayOutputStream;

/**
 * Builds a scene (ids 67-77) in the order GameEngine.loadScene reads it. Bytes are signed; the
 * scene's shorts are little-endian (GameEngine.readShort). The scene's first int is not read.
 */
class Scene {
    /**
     * Holds the scene in write order; bytes() returns what has been written so far.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The header: stage, actor slots, the overlay flag, the sprite sheets (image 19 + t each) and the
     * tile layers (pairs of map m, read from 88 + m, and tile sheet t, read from 53 + t).
     */
    Scene(int stage, int slots, int overlay, int[] sheets, int... layers) {
        // The four zero bytes fill the unread first int. layers holds (map, tiles) pairs, so its
        // length must be even, and the count is of pairs.
        b(0, 0, 0, 0, stage, 0, slots, overlay, sheets.length, layers.length / 2);
        b(sheets);
        b(layers);
    }

    /** Raw bytes. */
    Scene b(int... values) {
        for (int v : values) {
            // Accepts -128 to 255 so both signed and unsigned values fit; write keeps the low 8
            // bits, so -1 goes out as 0xFF.
            if (v < -128 || v > 255) throw new IllegalStateException("not a byte: " + v);
            out.write(v);
        }
        return this;
    }

    /** Little-endian shorts. */
    Scene s(int... values) {
        for (int v : values) {
            // Low byte first, then high: -1 becomes FF FF, and bits above 16 are dropped.
            out.write(v);
            out.write(v >> 8);
        }
        return this;
    }

    /**
     * The frame offsets: for each sprite sheet, its frames' (dx, dy) pairs. The table starts with the
     * index where each sheet's pairs begin.
     */
    Scene frames(int[]... sheets) {
        // One start index per sheet comes first, then all pairs; the size and every start must fit
        // a byte or b throws. For example, 4, 8 and 0 values give starts 3, 7, 15 and size 15.
        int size = sheets.length;
        for (int[] pairs : sheets) size += pairs.length;
        b(size);
        int start = sheets.length;
        for (int[] pairs : sheets) {
            b(start);
            start += pairs.length;
        }
        for (int[] pairs : sheets) b(pairs);
        return this;
    }

    /** The actor scripts: each its kind, header and animation frames; the start of each is written first. */
    Scene scripts(int[]... scripts) {
        // The count covers the start shorts plus all script values, and each start is an offset
        // into that whole table: two scripts of 10 and 5 give starts 2 and 12.
        int count = scripts.length;
        for (int[] script : scripts) count += script.length;
        s(count, scripts.length);
        int start = scripts.length;
        for (int[] script : scripts) {
            s(start);
            start += script.length;
        }
        for (int[] script : scripts) s(script);
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}
