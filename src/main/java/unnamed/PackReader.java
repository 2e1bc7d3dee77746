/*
 * Serves resources stored in numbered pack files under packDir. loadIndex must run first, because
 * getPackName walks the per-pack entry counts it reads to turn a global resource id into a pack
 * file name and an index inside that pack. The last loaded pack lives in static state (packData,
 * offsets, packPos, loadedPackName) shared by every reader, so a pack is only re-read when a
 * request falls in a different pack. open copies one entry into an instance buffer read through
 * readInt, readByte and readBytes, while loadImage decodes an entry straight from packData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PackReader {
    private PackReader() {
    }

    /**
     * When the id maps to the cached pack, the stored offset table is reused; otherwise the pack
     * is loaded and its offset table is read from the start of packData, where loadPack left
     * packPos at 0. readResData then points packPos at the entry, so this must run before any
     * packData read.
     */
    private PackReader(int resourceId) {
        String resFileName;
        if (!(resFileName = getPackName
                (resourceId)).equals(loadedPackName)) {
            loadedPackName = resFileName;
            loadPack(loadedPackName, this);
            offsets = new short[packIndexCount];
            for (int c = 0; c < packIndexCount; c++) offsets[c] =
                    readPackShort();
        }
        readResData(packDataLocation);
    }

    private void advance(int bytes) {
        pos += bytes;
    }

    private static void advancePackPos(int bytes) {
        packPos += bytes;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public final int readInt() {
        byte[] dataStream;
        return ((dataStream = readBytes(4))[0] & 255) << 24 |
                (dataStream[1] & 255) << 16 | (dataStream[2] &
                255) << 8 | dataStream[3] & 255;
    }

    private int readPackInt() {
        byte[] dataStream;
        return ((dataStream = readPackBytes(4))[0] & 255) << 24 |
                (dataStream[1] & 255) << 16 | (dataStream[2] &
                255) << 8 | dataStream[3] & 255;
    }

    public final byte readByte() {
        return bytes[pos++];
    }

    public final byte[] readBytes(int len) {
        byte[] ret = new byte[len];
        System.arraycopy(bytes, pos, ret, 0, len);
        advance(len);
        return ret;
    }

    /**
     * Reads from the shared packData at packPos and moves it, so it serves whichever entry the
     * last constructor selected.
     */
    private byte[] readPackBytes(int len) {
        byte[] ret = new byte[len];
        System.arraycopy(packData, packPos, ret, 0, len);
        advancePackPos(len);
        return ret;
    }

    private short readPackShort() {
        byte[] buf;
        return (short) (((buf = readPackBytes(2))[0] & 255) << 8 |
                buf[1] & 255);
    }

    /**
     * Fills the array from GameEngine.readShort, not from any reader's buffer.
     */
    public static short[] readShorts(int counts) {
        short[] ret = new short[counts];
        for (int c = 0; c < counts; c++) ret[c] = GameEngine.readShort();
        return ret;
    }

    /**
     * After a table of packIndexCount two-byte offsets, each entry holds a four-byte size, one
     * skipped byte, then size minus one data bytes; this leaves packPos at the data and length set
     * to the data size.
     */
    private void readResData(int res) {
        packPos = packIndexCount << 1;
        advancePackPos(offsets[res]);
        length = readPackInt() - 1;
        advancePackPos(1);
    }

    /**
     * The entry is copied into a fresh buffer with pos 0; the shared packPos is left where
     * readResData put it.
     */
    public static PackReader open(int resourceId) {
        PackReader reader;
        (reader = new PackReader(resourceId)).pos = 0;
        reader.bytes = new byte[reader.length];
        System.arraycopy(packData, packPos, reader.bytes, 0, reader.length);
        return reader;
    }

    public static Image loadImage(int resourceId) {
        PackReader pak = new PackReader(resourceId);
        return Image.createImage(pak.readPackBytes(pak.length), 0, pak.length);
    }

    /**
     * With packSize {10, 5} and id 12, the first pack is skipped, giving offset 10, location 2 and
     * name r010.pak; names use the zero-padded count of entries in earlier packs.
     */
    private static String getPackName(int resourceId) {
        int offset = 0, i = 0;
        for (; i < packCount && resourceId >= packSize[i]; i++) {
            resourceId -= packSize[i];
            offset += packSize[i];
        }
        packDataLocation = resourceId;
        String name = null;
        if (offset < 10) name = "r00" + offset + ".pak";
        else if (offset < 100) name = "r0" + offset + ".pak";
        else name = "r" + offset + ".pak";
        return name;
    }

    /**
     * Pack.ifo holds a short pack count, an ignored short, then one unsigned byte per pack giving
     * its entry count.
     */
    public static void loadIndex() {
        try {
            DataInputStream fstream = new DataInputStream((new PackReader()).getClass().getResourceAsStream("/" +
                    packDir + "/Pack.ifo"));
            packCount = fstream.readShort();
            fstream.readShort();
            packSize = new int[packCount];
            for (int c = 0; c < packCount; c++) {
                packSize[c] = fstream.readUnsignedByte();
            }
            fstream.close();
        } catch (IOException ioex) {
        }
    }

    /**
     * A first pass reads only the offset table, skips to the last entry and reads its size, which
     * gives the bytes needed: last offset plus its size plus the table plus the four-byte size
     * field. A second pass reopens the file, skips the count byte and reads table and entries into
     * packData.
     */
    private static void loadPack(String pak, PackReader owner) {
        try {
            DataInputStream fstream = new DataInputStream
                    (owner.getClass().getResourceAsStream("/" + packDir + "/" + pak));
            packIndexCount = fstream.readByte();
            short indexOffset = 0;
            for (int i = 0; i < packIndexCount; i++) indexOffset =
                    fstream.readShort();
            fstream.skipBytes(indexOffset);
            packData = new byte[(indexOffset = (short) (indexOffset +
                    fstream.readInt())) + (packIndexCount << 1) + 4];
            fstream.close();
            fstream = new DataInputStream(owner.getClass().getResourceAsStream("/" + packDir + "/" + pak));
            fstream.skipBytes(1);
            fstream.readFully(packData);
            fstream.close();
            packPos = 0;
        } catch (IOException ioe) {
        }
    }

    /**
     * Frames are cut row by row and partial frames at the edges are dropped: a 64x32 sheet with
     * 16x16 frames yields 4 * 2 = 8.
     */
    public static Image[] splitImage(int resID, int imageWidth, int imageHeight) {
        Image sheet = loadImage(resID);
        int length = (sheet.getWidth() / imageWidth) * (sheet.getHeight() /
                imageHeight);
        Image[] ret = new Image[length];
        int curX = 0, curY = 0;
        for (int c = 0; c < length; c++) {
            ret[c] = Image.createImage(imageWidth, imageHeight);
            GameEngine.drawImageClipped
                    (ret[c].getGraphics(), sheet, 0, 0, curX, curY, imageWidth, imageHeight, 0);
            // Moves one frame right, wrapping to the start of the next row at the sheet's right
            // edge.
            if (curX + imageWidth < sheet.getWidth()) {
                curX += imageWidth;
            } else {
                curX = 0;
                if (curY + imageHeight < sheet.getHeight())
                    curY += imageHeight;
                else curY = 0;
            }
        }
        return ret;
    }

    /**
     * Null until the first load, so the first request always loads a pack.
     */
    private static String loadedPackName;
    private static short packCount;
    private static int packIndexCount;
    private static byte[] packData;
    private static short[] offsets;
    private static int[] packSize;
    private static int packPos;
    /**
     * Index within the pack set by getPackName and consumed by the constructor.
     */
    private static int packDataLocation;
    public byte[] bytes;
    public int length;
    public int pos;
    public static String packDir;
}
