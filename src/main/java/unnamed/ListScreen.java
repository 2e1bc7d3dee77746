package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen 
{
    public boolean listHidden;
    public static byte[] cellData;
    public static int[] listState;
    public static String[] itemNames;
    public int result;
    public static Image headerImage;
    public static Image footerImage;

    public static void loadAssets() 
    {
        PackReader packReader;
        int j = (packReader = PackReader.open(0x67)).readInt();
        byte count = packReader.readByte();
        cellData = packReader.readBytes(j - 1);
        listState = new int[count + 3];
        listState[0] = count;
        itemNames = new String[count];
        for (int k = 0; k < count; k++) 
        {
            itemNames[k] = MainCanvas.readString(14, getCell(k, 2));
        }
        headerImage = PackReader.loadImage(0x65);
        footerImage = PackReader.loadImage(0x66);
    }

    public ListScreen() 
    {
        PackReader packReader;
        int j = (packReader = PackReader.open(0x67)).readInt();
        byte count = packReader.readByte();
        cellData = packReader.readBytes(j - 1);
        listState = new int[count + 3];
        listState[0] = count;
        updateFlags();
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
        handleKey(MainCanvas.getPendingAction());
        GameEngine.fillRectColor(g, 0, 0, width, height, -1);
        if (!listHidden) 
        {
            int areaHeight = height - 66;
            g.drawImage(headerImage, (width - 198) >> 1, 0, 0);
            if (height > 128) 
            {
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
            int y = 66 + ((areaHeight - (rows * 17)) >> 1);
            int selected = listState[2];
            int first;
            if (selected >= rows - 1) 
            {
                first = selected - (rows - 1);
            } else 
            {
                first = 0;
            }
            int cursorY = y + ((selected - first) * 17);
            g.setColor(0, 0, 0);
            char arrow[] = {'>'};
            g.drawChars(arrow, 0, arrow.length, 0, cursorY, 20);
            arrow[0] = '<';
            g.drawChars(arrow, 0, arrow.length, width - 5 - 1, cursorY, 0);
            g.setColor(0x94, 0x6b, 0x52);
            for (int row = first; row < first + rows; row++) 
            {
                int item = listState[3 + row];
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
        int i = listState[1];
        int j = listState[2];
        // map raw soft key codes to actions
        if (key == -5) 
        {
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
                if (j > 0) 
                {
                    j--;
                }
                listState[2] = j;
                return;

            case 3:
                selectGroup(j);
                break;

            case 4:
            case 8:
                activateEntry(j);
                return;

            case 6:
                if (j < i - 1) 
                {
                    j++;
                }
                listState[2] = j;
                return;

        }
    }

    private static int getCell(int iRecordId, int iCellIndex) 
    {
        return cellData[iRecordId * 8 + iCellIndex];
    }

    private static void setCell(int iRecordId, int iCellIndex, int iValue) 
    {
        cellData[iRecordId * 8 + iCellIndex] = (byte) iValue;
    }

    private static void filterItems(int item, int i1) 
    {
        listState[2] = i1;
        int k = listState[0];
        int filteredItem = 0;
        for (int l = 0; l < k; l++) 
        {
            if (getCell(l, 0) == item && (getCell(l, 6) & 2) != 2) 
            {
                listState[3 + filteredItem] = l;
                filteredItem++;
            }
        }

        listState[1] = filteredItem;
    }

    private void selectGroup(int i) 
    {
        int j1 = listState[3 + i];
        int j = getCell(j1, 1);
        int k = getCell(j, 0);
        int l = 0;
        int i1 = listState[0];
        for (int j1_ = 0; j1_ < i1; j1_++) 
        {
            if (getCell(j1_, 0) != k || (getCell(j1_, 6) & 2) == 2) 
            {
                continue;
            }
            if (j1_ == j) 
            {
                break;
            }
            l++;
        }

        filterItems(k, l);
    }

    private void activateEntry(int i) 
    {
        int j1 = listState[3 + i];
        int j = getCell(j1, 4);
        int k = getCell(j1, 3);
        switch (k) 
        {
            case 0:
                result = j;
                break;

            case 1:
                filterItems(j, 0);
                break;

            case 2:
                selectGroup(i);
                break;

        }
    }

    private static void updateFlags() 
    {
        int i = listState[0];
        for (int j = 0; j < i; j++) 
        {
            int k = getCell(j, 5);
            if (k == -1) 
            {
                continue;
            }
            int i1 = MainCanvas.readSaved(k & 0xff, 1);
            int j1;
            if (i1 == 1) 
            {
                j1 = 0;
            } else 
            {
                j1 = 2;
            }
            setCell(j, 6, j1);
        }
    }
}
