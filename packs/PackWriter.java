import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs, BrateNo/Pack.ifo and BrateNo/rNNN.pak, into the folder named by
 * its argument. The build compiles and runs it before packaging; it is not part of the MIDlet.
 * Every entry is made here or in the level files beside it (Scene builds the scenes). No art exists:
 * each picture is a blank placeholder of the size its reader needs.
 */
public class PackWriter {
    static final byte[][] entries = new byte[140][];

    public static void main(String[] args) throws IOException {
        Screens.write();
        TargetLevel.write();
        LaneLevels.write();
        NoteLevels.write();
        TileLevel.write();
        ScriptLevels.write();
        int count = entries.length;
        while (entries[count - 1] == null) count--;
        for (int id = 0; id < count; id++)
            if (entries[id] == null) entries[id] = png(1, 1); // an id nothing reads: keeps the ids after it in place
        writePacks(new File(args[0]), count);
    }

    static void put(int id, byte[] payload) {
        if (entries[id] != null) throw new IllegalStateException("resource " + id + " written twice");
        entries[id] = payload;
    }

    private static final int[] FILLS = {0xC8C8C8, 0xE0B070, 0x90C0E0, 0xA0D090, 0xD0A0C0, 0xE0E090};
    private static int pictures;

    /** A blank placeholder picture: a plain fill, its colour taken in turn so that neighbours differ. */
    static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(FILLS[pictures++ % FILLS.length]));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An int length, then the bytes: how the code reads music, records, menus and maps. */
    static byte[] sized(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeInt(data.length);
            d.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        return b;
    }

    /** A record (MainCanvas.readString): count, each field's length, the fields. */
    static byte[] record(String... fields) {
        StringBuilder s = new StringBuilder();
        s.append((char) fields.length);
        for (String f : fields) {
            if (f.length() > 127) throw new IllegalStateException("field too long: " + f);
            s.append((char) f.length());
        }
        for (String f : fields) s.append(f);
        return sized(latin1(s.toString()));
    }

    /** In a text page: picture 131 + k at x, y. */
    static String picture(int k, int x, int y) {
        int v = k << 24 | x << 14 | y << 4;
        return "\u00ffI" + (char) (v >>> 24) + (char) (v >> 16 & 255) + (char) (v >> 8 & 255) + (char) (v & 255);
    }

    /** In a text page: the next field of the string handed to ScrollText, padded to width. */
    static String field(char filler, int width, char mode) {
        return "\u00ff" + filler + (char) width + mode;
    }

    /** A text page (ScrollText): each line of text ends with '\n', written as '\r'. */
    static byte[] page(String text) {
        int lines = 0, room = 0, pictures = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00ff') {
                if (text.charAt(i + 1) == 'I') {
                    pictures++;
                    i += 5;
                } else {
                    room += text.charAt(i + 2);
                    i += 3;
                }
            } else if (c == '\n') {
                lines++;
            } else {
                room++;
            }
        }
        byte[] body = latin1(text.replace('\n', '\r'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeInt(body.length + 4);
            d.writeByte(lines);
            d.writeShort(room);
            d.writeByte(pictures);
            d.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A tile map (GameEngine.loadLayer): cells row by row, 1-based tiles, 0 empty. */
    static byte[] map(int columns, int rows, int bits, int... cells) {
        byte[] packed = new byte[3 + (columns * rows * bits + 7) / 8];
        packed[0] = (byte) columns;
        packed[1] = (byte) rows;
        packed[2] = (byte) bits;
        int bit = 24;
        for (int cell : cells) {
            for (int i = bits - 1; i >= 0; i--, bit++)
                if ((cell >> i & 1) != 0) packed[bit >> 3] |= (byte) (0x80 >> (bit & 7));
        }
        return sized(packed);
    }

    /** A few plain notes: a one-track MIDI file. */
    static byte[] music() {
        int[] notes = {60, 64, 67, 72, 67, 64};
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(0);
        track.write(0xC0);
        track.write(0);
        for (int note : notes) {
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            d.writeInt(track.size());
            track.writeTo(d);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sized(out.toByteArray());
    }

    /**
     * Packs of at most 127 entries and under 32 KiB of data each (PackReader reads signed counts and
     * short offsets), named by their first id; Pack.ifo lists how many entries each holds.
     */
    private static void writePacks(File dir, int count) throws IOException {
        dir.mkdirs();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ifo = new DataOutputStream(index);
        int packs = 0;
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (int first = 0; first < count; ) {
            int end = first, size = 0;
            while (end < count && end - first < 127 && size + entries[end].length + 5 < 30000) {
                size += entries[end].length + 5;
                end++;
            }
            if (end == first) throw new IllegalStateException("resource " + first + " is too large for a pack");
            DataOutputStream pak = new DataOutputStream(new FileOutputStream(new File(dir, String.format("r%03d.pak", first))));
            pak.writeByte(end - first);
            int offset = 0;
            for (int id = first; id < end; id++) {
                pak.writeShort(offset);
                offset += entries[id].length + 5;
            }
            for (int id = first; id < end; id++) {
                pak.writeInt(entries[id].length + 1);
                pak.writeByte(0);
                pak.write(entries[id]);
            }
            pak.close();
            sizes.write(end - first);
            packs++;
            first = end;
        }
        ifo.writeShort(packs);
        ifo.writeShort(0);
        sizes.writeTo(ifo);
        FileOutputStream f = new FileOutputStream(new File(dir, "Pack.ifo"));
        index.writeTo(f);
        f.close();
    }
}
