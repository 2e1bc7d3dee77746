/*
 * Builds and draws a scrolling, centred text box from a packed resource. The constructor decodes
 * the resource into a flat byte buffer txt, a table of line start offsets and packed image
 * placements, filling template slots with successive '\r'-separated fields of the given string
 * through writeText. paint, called each frame, applies the scroll direction that handleKey sets,
 * keeps a small window of decoded lines in step with the scroll position, and draws background,
 * frame, scrollbar, images and shadowed text inside a clip it restores afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
    public ScrollText(int flag, String str, int strDataID) {
        int textPos = 0, imagePos = 0;
        x = y = 0;
        width = MainCanvas.screenWidth;
        height = MainCanvas.screenHeight;
        readPos = 0;
        flags = flag;
        flags |= FLAG_SUPPORTS_SCROLLING;
        file = str;
        xScroll = 0;
        PackReader chunk = PackReader.open(strDataID);
        // After the four-byte size come a line count byte, a two-byte text size and an image count
        // byte; the loop below then consumes size minus 4 bytes, with c counting bytes read.
        int length = chunk.readInt() - 4;
        lineCount = chunk.readByte() & 255;
        int numTxtBytes = (chunk.readByte() & 255) << 8 |
                chunk.readByte() & 255;
        int numImages = chunk.readByte() & 255;
        txt = new byte[numTxtBytes + 1];
        images = new int[numImages];
        // Two extra slots hold the leading 0 and the end sentinel written at the close of the
        // constructor, beside one entry per '\r'.
        lines = new int[lineCount + 2];
        int linePos = 0;
        lines[linePos++] = 0;
        // 0xff starts an escape: 'I' embeds an image, anything else inserts the next field of the string
        for (int c = 0; c < length; c++) {
            byte ch = chunk.readByte();
            switch (ch) {
                case -1:
                    byte funcID = chunk.readByte();
                    switch (funcID) {
                        case 'I':
                            images[imagePos] = (chunk.readByte() & 255) << 24 |
                                    (chunk.readByte() & 255) << 16 |
                                    (chunk.readByte() & 255) << 8 |
                                    chunk.readByte() & 255;
                            imagePos++;
                            // The loop's own increment covers the 0xff byte; 5 more cover the
                            // function byte and the four data bytes.
                            c += 5;
                            break;
                        default:
                            // The function byte acts as fill character; writeText returns how many
                            // bytes it wrote, which moves textPos.
                            textPos += writeText(funcID,
                                    chunk.readByte() & 255,
                                    chunk.readByte() & 255, textPos);
                            // Covers the function, width and mode bytes.
                            c += 3;
                    }
                    break;
                case '\r':
                    lines[linePos++] = textPos;
                    break;
                default:
                    txt[textPos++] = ch;
            }
        }
        scroll = cScrollMoved = cScroll = cY = cMaxScroll = 0;
        // text lines are 17 pixels apart
        dispRows = height / 17;
        if ((flags & FLAG_CENTER_SCROLLTEXT) == FLAG_CENTER_SCROLLTEXT) {
            dispRows--;
        }
        int heightScroll = lineCount - dispRows;
        // With fewer lines than visible rows the box cannot scroll, so handleKey then ignores the
        // direction events.
        if (heightScroll < 0) {
            flags &= ~FLAG_SUPPORTS_SCROLLING;
        }
        // rows is the scrollbar thumb step per line and cHeight the thumb length, with the
        // division remainder added: height 200 and 20 lines give rows 9, dispRows 11 and cHeight
        // 99 + 18 = 117. With more lines than pixels rows would be 0, so both become 1.
        rows = (height - 2) / lineCount;
        cHeight = rows * dispRows;
        cHeight += (height - 2) % lineCount;
        if (rows <= 0) {
            rows = cHeight = 1;
        }
        // Only a window of at most one screen of rows plus two is kept as Strings; paint shifts it
        // while scrolling.
        int linesDisp = lineCount;
        int maxDispLines = MainCanvas.screenHeight / 17 + 2;
        if (linesDisp > maxDispLines) linesDisp = maxDispLines;
        displines = new String[linesDisp];
        posScroll = 0;
        for (int c = 0; c < linesDisp; c++) {
            displines[c] = new String(subString(txt, lines[c], lines[c + 1] -
                    lines[c]));
        }
        // Adds the end sentinel entry and a '\n' terminator in the spare byte allocated for txt.
        lineCount++;
        lines[linePos] = textPos;
        txt[textPos] = '\n';
    }

    /**
     * Events 1 and 6 set direction +1 and -1 only when scrolling is supported; 4 and 8 set
     * FLAG_ENDED and return 1, 3 clears it and returns 0, others return -1. The direction holds
     * until resetScroll or until paint reaches an end.
     */
    public int handleKey(int event) {
        int ret = -1;
        switch (event) {
            default:
                break;
            case 1: // '\001'
            case 6: // '\006'
                if ((flags & FLAG_SUPPORTS_SCROLLING) == FLAG_SUPPORTS_SCROLLING) {
                    xScroll = 1;
                    if (event == 6) xScroll = -1;
                }
                break;
            case 4: // '\004'
            case 8: // '\b'
                flags |= FLAG_ENDED;
                ret = 1;
                break;
            case 3: // '\003'
                flags &= ~FLAG_ENDED;
                ret = 0;
                break;
        }
        return ret;
    }

    public void resetScroll() {
        xScroll = 0;
    }

    public void paint(Graphics g) {
        // cMaxScroll counts lines scrolled past the top, so -1 stops once the last line is shown
        // and +1 stops at the top.
        if (xScroll == -1 && cMaxScroll + dispRows >= lineCount)
            xScroll = 0;
        if (xScroll == 1 && cMaxScroll <= 0) xScroll = 0;
        incLine(xScroll);
        scroll += cScroll;
        cScrollMoved += GameEngine.absInt(cScroll);
        // A step adds 17 pixels, more than FLAG_UPDATEFRAME, so cScroll clears after a single
        // frame and a held direction moves one line per paint.
        if (cScrollMoved >= FLAG_UPDATEFRAME) {
            cScroll = 0;
            cScrollMoved = 0;
        }
        int boxHeight = height;
        int xTo = x + width;
        int yTo = height - 1;
        int xWTo = width - 1;
        int clX = g.getClipX();
        int clY = g.getClipY();
        int clW = g.getClipWidth();
        int clH = g.getClipHeight();
        g.setClip(x, y, xTo, height);
        // bgImage must be set before painting; it is tiled over the whole screen, not only the
        // box.
        for (int yi = 0; yi < MainCanvas.screenHeight; yi +=
                bgImage.getHeight()) {
            for (int xi = 0; xi < MainCanvas.screenWidth; xi +=
                    bgImage.getWidth()) {
                g.drawImage(bgImage, xi, yi, Graphics.TOP |
                        Graphics.LEFT);
            }
        }
        g.setColor(0xffffff);
        g.setColor(0);
        g.drawRect(x, y, xWTo, yTo);
        g.setColor(0xffffff);
        g.drawRect(x, y + 1, xWTo, yTo - 2);
        if ((flags & FLAG_SUPPORTS_SCROLLING) == FLAG_SUPPORTS_SCROLLING) {
            g.drawRect(xTo - 3, y + 1, 2, yTo - 2);
            g.drawLine(xTo - 2, y + cY + 1, xTo - 2, y + cY + cHeight);
        }
        g.setClip(x + 1, y + 2, xTo - 3, boxHeight - 4);
        int imagesLen = images.length;
        for (int i = 0; i < imagesLen; i++) {
            // Images sit in an 87-pixel-wide area centred on the screen, and their y includes
            // scroll so they move with the text; each is loaded from the pack on every paint.
            int imageX = (MainCanvas.screenWidth - 87) >> 1;
            // packed entry: image offset in the top byte, x in bits 14-23, y in bits 4-13
            int data = images[i];
            g.drawImage(PackReader.loadImage(131 + ((data & ~0xffffff) >> 24)),
                    imageX + x + ((data >> 14) & 1023),
                    y + ((data >> 4) & 1023) + scroll + (i + 1) * 16 + i * 12, 0);
        }
        int textY = y + 2;
        // First visible line: scroll -34 gives yLine 2.
        int yLine = -(scroll / 17);
        int fixedY = textY + yLine * 17;
        // The window moves exactly one line per paint, matching the one-line scroll steps; the new
        // bottom line is decoded from lines, or left blank past the end.
        if (yLine > posScroll) {
            int yLineTo = yLine + displines.length - 1;
            posScroll = yLine;
            int scrollLen = displines.length - 1;
            int i;
            for (i = 0; i < scrollLen; i++) displines[i] = displines[i + 1];
            if (yLineTo >= lineCount) displines[i] = "";
            else displines[i] = new String(subString(txt, lines[yLineTo], lines[yLineTo + 1] - lines[yLineTo]));
        }
        // On scrolling back up the window shifts down and the line above is decoded into the top
        // slot.
        if (yLine < posScroll) {
            int yLineTo = posScroll - 1;
            posScroll = yLine;
            if (yLineTo < 0) yLineTo = 0;
            for (int i = displines.length - 1; i > 0; i--)
                displines[i] = displines[i - 1];
            displines[0] = new String(subString(txt, lines[yLineTo], lines[yLineTo + 1] - lines[yLineTo]));
        }
        int i = 0;
        // For the first window line fixedY + scroll equals textY; lines above the box are skipped
        // and drawing stops at its bottom, each centred with a black shadow one pixel down-right
        // under white text.
        for (; fixedY + scroll < height && i < displines.length; fixedY +=
                17, i++) {
            if (fixedY + scroll < 0) continue;
            int wDiff = x + ((width - MainCanvas.stringWidth(displines[i])) >> 1) + 1;
            g.setColor(0);
            g.drawString(displines[i], wDiff + 1, fixedY + scroll + 1, 0);
            g.setColor(0xffffff);
            g.drawString(displines[i], wDiff, fixedY + scroll, 0);
        }
        g.setClip(clX, clY, clW, clH);
    }

    /**
     * Counts bytes up to the next '\r' or the end of the array.
     */
    private static int countUntilReturn(byte[] txt, int pos) {
        int strLen = txt.length;
        int chars = 0;
        for (int c = pos; c < strLen; c++) {
            if (txt[c] == '\r') break;
            chars++;
        }
        return chars;
    }

    private static byte[] subString(byte[] txt, int start, int len) {
        byte[] ret = new byte[len];
        for (int c = 0; c < len; c++) {
            ret[c] = txt[start + c];
        }
        return ret;
    }

    private byte[] subStringField(byte[] txt, int start) {
        byte[] ret = new byte[countUntilReturn(txt, start)];
        for (int c = 0; c < ret.length; c++) {
            ret[c] = txt[start + c];
        }
        return ret;
    }

    /**
     * Lays the next field of file into txt at pos within a width-byte slot. Mode 'l' or an exact
     * fit left-aligns and returns the field length capped at width, so later text overwrites any
     * padding; otherwise width is returned. Filler '0' forces 'R', which keeps all padding on the
     * left; 'C' halves it. "42" with width 5 and filler '0' gives "00042" and returns 5; longer
     * fields are cut to width.
     */
    private int writeText(byte filler, int width, int mode, int pos) {
        String str = new String(subStringField(file.getBytes(), readPos));
        int strLen = str.length();
        // The extra 1 skips the '\r' separating fields.
        readPos += str.length() + 1;
        byte[] data = str.getBytes();
        int returnValue;
        if (width == strLen || mode == 108) {
            mode = 76;
            returnValue = strLen <= width ? strLen : width;
        } else returnValue = width;
        int diff = width - strLen;
        if (diff < 0) {
            diff = 0;
            strLen = width;
        }
        if (filler == '0') mode = 82;
        switch (mode) {
            case 67: // 'C'
                diff /= 2;
                break;
            case 76: // 'L'
                diff = 0;
                break;
            default:
                break;
        }
        for (int c = 0; c < diff; c++) txt[c + pos] = filler;
        int c;
        for (c = 0; c < strLen; c++) txt[c + pos + diff] = data[c];
        for (c += diff; c < width; c++) txt[c + pos] = filler;
        return returnValue;
    }

    /**
     * Requests are ignored while a step is in progress; cY moves the thumb rows pixels per line.
     */
    private void incLine(int line) {
        if (cScroll == 0) {
            cScroll = 17 * line;
            cY -= rows * line;
            cMaxScroll -= line;
        }
    }

    public static final int FLAG_CENTER_SCROLLTEXT = 0x10;
    public static final int FLAG_SUPPORTS_SCROLLING = 4;
    public static final int FLAG_ENDED = 512;
    /**
     * Pixel distance after which a scroll step counts as finished, not a flag bit.
     */
    private static final int FLAG_UPDATEFRAME = 9;
    public int flags;
    private int x;
    private int y;
    private int width;
    private int height;
    private int dispRows;
    private int rows;
    private int lineCount;
    private int scroll;
    private int posScroll;
    private int xScroll;
    private int cScroll;
    private int cScrollMoved;
    private int cMaxScroll;
    private int cY;
    private int cHeight;
    /**
     * Offset in file of the next unread field.
     */
    private int readPos;
    private String file;
    public static Image bgImage;
    private String[] displines;
    private byte[] txt;
    private int[] images;
    private int[] lines;
}
