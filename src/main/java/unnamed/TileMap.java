/*
 * Holds a grid of tile codes and draws the part inside the graphics clip at a scroll offset.
 * resize and setImages each set a bit in flags, and draw does nothing until both have run. A cell
 * of 0 is empty, a positive code n draws images[n - 1], and a negative code -k is first replaced
 * by tiles[k - 1], a table the caller sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public void resize(int columns, int rows) {
        this.cells = new short[columns][rows];
        this.columns = columns;
        this.rows = rows;
        flags |= 2;
    }

    public void setTile(int columnPos, int rowPos, int type) {
        this.cells[columnPos][rowPos] = (short) type;
    }

    public void setImages(Image[] tileImages, int tileW, int tileH) {
        this.images = tileImages;
        tileWidth = tileW;
        tileHeight = tileH;
        flags |= 4;
    }

    public void draw(Graphics g, int x, int y) {
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        // x and y are the map point at the screen origin; negated they give where the map starts.
        // x = 40 with 16-pixel tiles gives first column 2 drawn from -8; a negative x starts
        // column 0 that many pixels right.
        x = -x;
        y = -y;
        int xt = 0, xo = x, yt = 0, yo = y;
        if (x < 0) {
            xt = -x / tileWidth;
            xo = x % tileWidth;
        }
        if (y < 0) {
            yt = -y / tileHeight;
            yo = y % tileHeight;
        }
        // Returns when cells or images are unset or the start lies past the map end or the clip's
        // right or bottom edge.
        if ((flags & 0x6) != 0x6 || xt >= columns || yt >= rows || xo >= width ||
                yo >= height) return;
        for (int yC = yt, yPos = yo; ; yPos += tileHeight, yC++) {
            for (int xC = xt, xPos = xo; ; xPos += tileWidth, xC++) {
                int index = cells[xC][yC];
                // negative cells refer to the shared tile table
                if (index < 0) index = tiles[(-index) - 1];
                if (index > 0) {
                    index--;
                    if (index < images.length)
                        g.drawImage(images[index], xPos, yPos, 0);
                }
                // Stops after the tile reaching the clip's right edge or the last column.
                if (xPos + tileWidth >= width || xC + 1 >= columns)
                    break;
            }
            if (yPos + tileHeight >= height || yC + 1 >= rows)
                break;
        }
    }

    public short getTile(int columnPos, int rowPos) {
        // Positions outside the grid read as 0, an empty cell.
        if (columnPos < 0 || rowPos < 0 || columnPos >= columns || rowPos >=
                rows)
            return 0;
        return cells[columnPos][rowPos];
    }

    private short[][] cells;
    public short[] tiles;
    public int columns;
    public int rows;
    public Image[] images;
    public int tileWidth;
    public int tileHeight;
    private int flags;
}
