/*
 * Builds and draws a nested menu from a packed table of 8-byte item records, each giving its
 * group, parent item, name string field, action, action argument, save-data offset and a hidden
 * flag. Shared static arrays hold both the table and the view. listState keeps the total item
 * count, the number of visible rows, the selected row, and then the item index of each visible
 * row. loadAssets must run before any instance is drawn, since it loads the item names and the
 * header and footer images. Each new instance reloads the table, hides items according to save
 * data and shows group 0. MainCanvas calls drawList every frame; it applies the pending key, draws
 * the visible window and returns a screen id, or -1 to stay.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen 
{
    /**
     * When true, drawList only clears the screen and skips the header, footer and rows.
     */
    public boolean listHidden;
    /**
     * Item records, eight bytes each, read back as signed bytes by getCell.
     */
    public static byte[] cellData;
    /**
     * Slot 0 is the total item count, slot 1 the visible row count, slot 2 the selected row, and
     * slots 3 onward hold item indices in display order.
     */
    public static int[] listState;
    public static String[] itemNames;
    /**
     * Screen id chosen by an entry with action 0. It stays -1 until then, and every drawList call
     * returns it.
     */
    public int result;
    public static Image headerImage;
    public static Image footerImage;

    public static void loadAssets() 
    {
        PackReader packReader;
        // The length at the start of pack entry 0x67 counts the item-count byte, so only length -
        // 1 bytes of records follow it.
        int length = (packReader = PackReader.open(0x67)).readInt();
        byte count = packReader.readByte();
        cellData = packReader.readBytes(length - 1);
        // Three header slots plus one slot per item leave room even when every item is in the same
        // group.
        listState = new int[count + 3];
        listState[0] = count;
        itemNames = new String[count];
        for (int k = 0; k < count; k++) 
        {
            // Cell 2 of each record picks the field of pack entry 14 that holds the item's name.
            itemNames[k] = MainCanvas.readString(14, getCell(k, 2));
        }
        headerImage = PackReader.loadImage(0x65);
        footerImage = PackReader.loadImage(0x66);
    }

    public ListScreen() 
    {
        PackReader packReader;
        // Reloading the table here discards hidden flags left by an earlier instance; updateFlags
        // then recomputes them from save data.
        int length = (packReader = PackReader.open(0x67)).readInt();
        byte count = packReader.readByte();
        cellData = packReader.readBytes(length - 1);
        listState = new int[count + 3];
        listState[0] = count;
        updateFlags();
        // restartFlag is set by screen 25, so the list reopens group 0 with row 4 selected.
        // Clearing the flag makes the next visit start at row 0.
        if (MainCanvas.restartFlag) 
        {
            filterItems(0, 4);
            MainCanvas.restartFlag = false;
        } else 
        {
            filterItems(0, 0);
        }
        result = -1;
    }

    public final int drawList(Graphics g) 
    {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        // Input is applied before drawing, so this frame already shows the new selection.
        handleKey(MainCanvas.getPendingAction());
        GameEngine.fillRectColor(g, 0, 0, width, height, -1);
        if (!listHidden) 
        {
            // The header takes the top 66 pixels. On the fixed 176x195 screen, areaHeight is 129,
            // then 76 after the footer is removed, which gives maxRows 4.
            int areaHeight = height - 66;
            g.drawImage(headerImage, (width - 198) >> 1, 0, 0);
            if (height > 128) 
            {
                // The footer is drawn only on screens taller than 128 pixels, in the bottom 53
                // pixels, and that space is taken from the row area.
                g.drawImage(footerImage, (width - 149) >> 1, height - 53, 0);
                areaHeight -= 53;
            }
            int maxRows = areaHeight / 17;
            int itemCount = listState[1];
            int rows;
            if (itemCount < maxRows) 
            {
                rows = itemCount;
            } else 
            {
                rows = maxRows;
            }
            // Rows are centred in the area. With 4 rows of 17 pixels in 76, the first row starts
            // at 66 + 4 = 70.
            int y = 66 + ((areaHeight - (rows * 17)) >> 1);
            int selected = listState[2];
            int first;
            // The window scrolls only enough to keep the selected row on the last visible line.
            // With 4 rows and row 5 selected, rows 2 to 5 are shown and the cursor is on the
            // fourth line.
            if (selected >= rows - 1) 
            {
                first = selected - (rows - 1);
            } else 
            {
                first = 0;
            }
            int cursorY = y + ((selected - first) * 17);
            g.setColor(0, 0, 0);
            // Markers are drawn at both edges of the selected line; the right one is 6 pixels in
            // from the right edge.
            char arrow[] = {'>'};
            g.drawChars(arrow, 0, arrow.length, 0, cursorY, Graphics.TOP | Graphics.LEFT);
            arrow[0] = '<';
            g.drawChars(arrow, 0, arrow.length, width - 5 - 1, cursorY, 0);
            g.setColor(0x94, 0x6b, 0x52);
            for (int row = first; row < first + rows; row++) 
            {
                int item = listState[3 + row];
                // Only the selected row is black; the colour goes back to brown after each row.
                if (row == selected) 
                {
                    g.setColor(0, 0, 0);
                }
                int x = (width - MainCanvas.stringWidth(itemNames[item])) >> 1;
                g.drawString(itemNames[item], x, y, 0);
                g.setColor(0x94, 0x6b, 0x52);
                y += 17;
            }

        }
        // While result is 19 or 20, the whole list is covered with white and text 41 is centred in
        // black, in the same frame that returns that result.
        if ((19 == result) || (20 == result)) 
        {
            g.setColor(-1);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(-16777216);
            Font font = g.getFont();
            int textWidth = font.stringWidth(GameEngine.texts[41]);
            int textHeight = font.getHeight();
            g.drawString(GameEngine.texts[41], MainCanvas.screenWidth - textWidth >> 1
                    , MainCanvas.screenHeight - textHeight >> 1, 0);
        }
        // setLabels takes the right label first, so selecting row 5 blanks the right soft key
        // label.
        if (listState[2] == 5) 
        {
            MainCanvas.setLabels("", GameEngine.texts[39]);
        } else 
        {
            MainCanvas.setLabels(GameEngine.texts[40], GameEngine.texts[39]);
        }
        return result;
    }

    private void handleKey(int key) 
    {
        // Up and down keep the selection between 0 and the visible count minus one; keys with no
        // case here are ignored.
        int shown = listState[1];
        int selected = listState[2];
        // map raw soft key codes to actions
        if (key == -5) 
        {
            // Raw negative codes are mapped to the same numbers getGameAction produces, so both
            // raw and translated codes work.
            key = 8;
        } else if (key == -1) 
        {
            key = 1;
        } else if (key == -2) 
        {
            key = 6;
        } else if (key == -3) 
        {
            key = 2;
        } else if (key == -4) 
        {
            key = 5;
        }
        switch (key) 
        {
            case 1:
                if (selected > 0) 
                {
                    selected--;
                }
                listState[2] = selected;
                return;

            // Action 3 moves up to the parent's group.
            case 3:
                selectGroup(selected);
                break;

            // Actions 4 and 8 activate the selected entry.
            case 4:
            case 8:
                activateEntry(selected);
                return;

            case 6:
                if (selected < shown - 1) 
                {
                    selected++;
                }
                listState[2] = selected;
                return;

        }
    }

    private static int getCell(int iRecordId, int iCellIndex) 
    {
        // Record r occupies bytes 8r to 8r+7, so item 2, cell 6 is byte 22. A stored 0xFF reads
        // back as -1.
        return cellData[iRecordId * 8 + iCellIndex];
    }

    private static void setCell(int iRecordId, int iCellIndex, int iValue) 
    {
        cellData[iRecordId * 8 + iCellIndex] = (byte) iValue;
    }

    private static void filterItems(int group, int selected) 
    {
        // The selection is stored without being checked against the new visible count.
        listState[2] = selected;
        int count = listState[0];
        int filteredItem = 0;
        for (int item = 0; item < count; item++) 
        {
            // An item is shown when its group cell matches and flag bit 2 is clear; rows keep
            // table order.
            if (getCell(item, 0) == group && (getCell(item, 6) & 2) != 2) 
            {
                listState[3 + filteredItem] = item;
                filteredItem++;
            }
        }

        listState[1] = filteredItem;
    }

    private void selectGroup(int row) 
    {
        // The parent item's own group is reopened with the parent selected. Counting visible items
        // of that group that come before it gives its row; a parent third in its group gives
        // position 2.
        int item = listState[3 + row];
        int parent = getCell(item, 1);
        int group = getCell(parent, 0);
        int position = 0;
        int count = listState[0];
        for (int other = 0; other < count; other++) 
        {
            if (getCell(other, 0) != group || (getCell(other, 6) & 2) == 2) 
            {
                continue;
            }
            if (other == parent) 
            {
                break;
            }
            position++;
        }

        filterItems(group, position);
    }

    private void activateEntry(int row) 
    {
        int item = listState[3 + row];
        // Action 0 returns the argument as the next screen, action 1 opens group argument at row
        // 0, and action 2 goes back to the parent.
        int argument = getCell(item, 4);
        int action = getCell(item, 3);
        switch (action) 
        {
            case 0:
                result = argument;
                break;

            case 1:
                filterItems(argument, 0);
                break;

            case 2:
                selectGroup(row);
                break;

        }
    }

    private static void updateFlags() 
    {
        int count = listState[0];
        for (int item = 0; item < count; item++) 
        {
            // A cell 5 of -1 (0xFF) leaves the item's flags untouched. Any other value is a save
            // byte offset, masked to the range 0 to 255.
            int offset = getCell(item, 5);
            if (offset == -1) 
            {
                continue;
            }
            int shown = MainCanvas.readSaved(offset & 0xff, 1);
            int flags;
            // A saved byte of exactly 1 shows the item; any other value sets the hidden bit. The
            // whole flags cell is overwritten either way.
            if (shown == 1) 
            {
                flags = 0;
            } else 
            {
                flags = 2;
            }
            setCell(item, 6, flags);
        }
    }
}
