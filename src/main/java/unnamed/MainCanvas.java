/*
 * Runs the application. A loop thread repaints the canvas, waiting so each frame takes at least
 * frameDelay milliseconds, and paint acts as a screen state machine keyed by integer ids. Each
 * paint first enters any requested screen, then draws the current one, whose handler returns the
 * next id or -1 to stay. It then clears the one-shot key action and draws the soft key bar. If a
 * change is pending, exitScreen releases the current screen and writes save data. Key events
 * become action numbers in keyAction and pendingAction, which screens poll. Save data is a
 * 300-byte array kept as record 1 of a record store and accessed as big-endian bit fields, and
 * background music plays a MIDI pack entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{

    // screen / loop
    public Thread loopThread;
    /**
     * The screen being drawn; it changes only when entering the requested screen succeeds.
     */
    private int screenId;
    /**
     * The requested screen, or -1 for none. It stays set while entering fails, so entering is
     * retried every frame.
     */
    private int nextScreen;

    public static MIDlet midlet;
    public static boolean musicOn;
    public static boolean restartFlag;
    /**
     * Minimum milliseconds per frame; init sets 100, which allows about 10 frames per second.
     */
    public static int frameDelay;
    private static int frameCount;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Both action fields hold a translated action, with -100 meaning none. keyAction is cleared on
     * key release, so it shows a held key. pendingAction is cleared after every paint, so a press
     * acts in one frame only. screenActive tells whether screenId has been entered and not yet
     * exited.
     */
    public static int keyAction;          public static int pendingAction; private boolean screenActive;

    // sub-screen objects
    private GameEngine   gameScreen;
    /**
     * Scrolling text for screens 3, 7, 22, 23 and 24, replaced each time one of them is entered.
     */
    private ScrollText subPanel;
    /**
     * Created once in init and reused by the in-game dialog.
     */
    private ScrollText dialogPanel;
    /**
     * While true, screen 9 draws and feeds the dialog instead of the game.
     */
    private static boolean dialogOpen;
    private ListScreen listScreen;

    // strings / save data
    public static byte[] saveData;
    /**
     * Both labels are redrawn in the bottom bar every frame.
     */
    public static String leftLabel;
    public static String rightLabel;

    // audio
    public static byte[] midiData;
    public static Player midiPlayer;

    /**
     * init finishes before the loop thread starts, so the first frame sees loaded packs, save data
     * and list assets.
     */
    public MainCanvas(MIDlet midlet)
    {
        super(false);
        this.midlet = midlet;
        init();

        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    // --- lifecycle ---

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void showNotify()
    {
    }

    public final void hideNotify()
    {
        // Of all screens, only the in-game screen 9 reacts to the canvas being hidden, by pausing
        // the game.
        if (screenActive)
        {
            switch (screenId)
            {
                case 9:
                {
                    GameEngine.startPause();
                    break;
                }
            }
        }
    }

    // --- main loop ---

    public final void run()
    {
        // The loop ends once loopThread refers to another thread or to null.
        Thread currentThread = Thread.currentThread();
        while (currentThread == loopThread) 
        {
            long time1 = System.currentTimeMillis();
            repaintFrame();
            long time2 = System.currentTimeMillis();
            // This is the time spent painting. With a delay of 100, a 30 ms frame sleeps 70 ms,
            // and frames slower than frameDelay run back to back.
            long l = time2 - time1;

            // frame limiter
            if (frameDelay > l)
            {
                try
                {
                    Thread.sleep(frameDelay - l);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void repaintFrame() 
    {
        frameCount++;
        repaint();
        // serviceRepaints blocks until paint has run, so the timing in run covers the whole frame.
        serviceRepaints();
    }

    // --- paint state machine ---
    public final void paint(Graphics g)
    {
        int next;
        setFullScreenMode(true);

        // Entering happens before drawing, so a screen requested in the previous frame is drawn in
        // this one.
        applyNextScreen();

        if (screenActive)
        {
            // -1 keeps the current screen unless the handler asks for another.
            next = -1;
            switch (screenId)
            {
                case 0:
                {
                    next = gameScreen.drawSplash(g);
                    break;
                }
                case 1:
                {
                    next = listScreen.drawList(g);
                    break;
                }
                case 3:
                case 7:
                case 24:
                {
                    // scrolling text screens

                    int key = getKeyAction();
                    subPanel.paint(g);
                    // When no key is held, the scroll resets each frame. When handleKey returns 1,
                    // the screen is covered and control returns to the list screen 1.
                    if (key != -100)
                    {
                        int type = subPanel.handleKey(key);
                        if (type == 1)
                        {
                            // cover the screen with white and center text 41 in black
                            g.setColor(-1);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(-16777216);
                            Font font = g.getFont();
                            int width = font.stringWidth(GameEngine.texts[41]);
                            int height = font.getHeight();
                            g.drawString(GameEngine.texts[41], screenWidth - width >> 1, screenHeight - height >> 1, 0);
                            next = 1;
                        }
                        break;
                    } else
                    {
                        subPanel.resetScroll();
                        break;
                    }
                }
                case 9:
                {
                    // in-game screen - either gameplay or a dialog

                    if (dialogOpen)
                    {
                        // The dialog only reacts to fire (8) and the two soft key actions (4 and
                        // 3); on frames without one of these, its scroll is reset.
                        int keyPressed = getPendingAction();
                        dialogPanel.paint(g);
                        if (keyPressed == 8 || keyPressed == 4 || keyPressed == 3)
                        {
                            // A result other than -100 means the dialog handled the key. If it has
                            // ended, music restarts and screen 17 follows; otherwise the dialog
                            // closes and the game continues.
                            if (dialogPanel.handleKey(keyPressed) != -100)
                            {
                                // ended (fire or the left soft key): restart the music and go to screen 17
                                if ((dialogPanel.flags & ScrollText.FLAG_ENDED) == ScrollText.FLAG_ENDED)
                                {
                                    startMusic();
                                    next = 17;
                                } else
                                {
                                    dialogOpen = false;
                                }
                                setLabels(GameEngine.texts[38], "");
                            }
                            break;
                        }
                        dialogPanel.resetScroll();
                        break;
                    }
                    // Action 3 opens the dialog only while health is above 0. It also zeroes
                    // GameEngine.paused and sets labels from texts 36 and 35.
                    next = gameScreen.renderScene(g);
                    if (pendingAction == 3 && GameEngine.health > 0)
                    {
                        GameEngine.paused = 0;
                        dialogOpen = true;
                        setLabels(GameEngine.texts[36], GameEngine.texts[35]);
                    }
                    break;
                }
                case 11:
                {
                    next = GameEngine.drawLevelComplete(g);
                    break;
                }
                case 12:
                {
                    next = GameEngine.drawGameOver(g);
                    break;
                }
                case 22:
                {
                    // when the text finishes, continue with screen 23
                    int key = getKeyAction();
                    subPanel.paint(g);

                    if (key != -100)
                    {
                        int result = subPanel.handleKey(key);
                        if (result == 1)
                        {
                            next = 23;
                        }
                        break;
                    } else
                    {
                        subPanel.resetScroll();
                        break;
                    }
                }
                case 23:
                {
                    // when the text finishes, return to the in-game screen
                    int key = getKeyAction();
                    subPanel.paint(g);

                    if (key != -100)
                    {
                        int result = subPanel.handleKey(key);
                        if (result == 1)
                        {
                            next = 9;
                        }
                        break;
                    } else
                    {
                        subPanel.resetScroll();
                        break;
                    }
                }
                case 25:
                {
                    // flag a restart and return to the list screen
                    restartFlag = true;
                    next = 1;
                    break;
                }
                default:
                {
                    // Every id without its own case is drawn by GameEngine.updateMenu, using the
                    // current id.
                    next = gameScreen.updateMenu(g, screenId);
                    break;
                }
            }
            // This is stored only while a screen is active; if entering failed, nextScreen keeps
            // the pending id.
            nextScreen = next;
        }

        // Clearing pendingAction here means each press is seen by one paint only. Fire and the
        // left soft key are also cleared from keyAction, so holding them does not repeat them.
        pendingAction = -100;

        if (keyAction == 8 || keyAction == 4)
            keyAction = -100;

        int color = g.getColor();
        g.setColor(0xb0ff);
        // The bar starts at y 195, the fixed screenHeight, below the area the screens draw on.
        g.fillRect(0, 195, screenWidth, 220);
        g.setColor(0);
        // Right-aligned at about 6 pixels per character: a 4-character label starts at x 146. The
        // left label starts at 2 plus its trimmed length, so 6 for 4 characters.
        g.drawString(rightLabel, 170 - (6 * rightLabel.trim().length()), 199, Graphics.TOP | Graphics.LEFT);

        g.drawString(leftLabel, leftLabel.trim().length() + 2, 199, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);

        // Exiting comes after drawing, so a screen's last frame is shown before its resources are
        // released.
        exitScreen();
    }

    // --- input ---

    public final void keyPressed(int keyCode)
    {
        // The '5' key (code 53) is ignored unless the GameCanvas key state is exactly FIRE_PRESSED
        // (256).
        if (keyCode == 53 && getKeyStates() != 256)
            return;

        keyAction = getGameAction(keyCode);
        pendingAction = keyAction;
    }

    public final void keyReleased(int i)
    {
        keyAction = -100;
    }

    public final int getGameAction(int keyCode) {
        // Negative device codes for the arrows, fire and soft keys become action numbers; -6
        // becomes 4 and -7 becomes 3, the soft key numbers the screens use.
        switch (keyCode) {
            case -7:
                keyCode = 3;
                break;
            case -6:
                keyCode = 4;
                break;
            case -5:
                keyCode = 8;
                break;
            case -4:
                keyCode = 5;
                break;
            case -3:
                keyCode = 2;
                break;
            case -2:
                keyCode = 6;
                break;
            case -1:
                keyCode = 1;
                break;
        }
        int action = keyCode;
        // The action numbers match the Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 and
        // GAME_A to GAME_D 9 to 12. Keypad 2, 4, 6 and 8 move, 5 and code 20 fire, and 7, 9, * and
        // # become game keys. Any other code is returned unchanged.
        switch (keyCode) {
            case 3:
                action = 3;
                break;
            case 20:
                action = 8;
                break;
            case 35:
                action = 12;
                break;
            case 42:
                action = 11;
                break;
            case 50:
                action = 1;
                break;
            case 52:
                action = 2;
                break;
            case 53:
                action = 8;
                break;
            case 54:
                action = 5;
                break;
            case 55:
                action = 9;
                break;
            case 56:
                action = 6;
                break;
            case 57:
                action = 10;
                break;
        }
        return action;
    }

    // --- labels / action polling ---

    public static void setLabels(String s, String s1)
    {
        // The first argument becomes the right label and the second the left label.
        leftLabel = s1;
        rightLabel = s;
    }

    private void init()
    {
        // The same packDir string also names the record store used for save data.
        PackReader.packDir = "BrateNo";
        PackReader.loadIndex();
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The real canvas size is replaced by a fixed 176x195; the strip below 195 holds the soft
        // key bar.
        screenWidth = 176;

        screenHeight = 195;
        keyAction = -100;
        pendingAction = -100;
        screenActive = false;
        gameScreen = new GameEngine(this);
        // This zero-filled array becomes record 1 if the store is empty.
        saveData = new byte[300];
        loadRecords();
        restartFlag = false;
        // A zero in byte 159 means music is on. Byte 158 is always written as its opposite, and
        // rewriting both turns any other stored value into a valid pair.
        musicOn = readSaved(159, 1) == 0;
        if (musicOn)
        {
            writeSaved(159, 1, 0);
            writeSaved(158, 1, 1);
        } else
        {
            writeSaved(159, 1, 1);
            writeSaved(158, 1, 0);
        }
        nextScreen = 0;
        frameCount = 0;
        frameDelay = 100;

        // The in-game dialog shows text 15 with the ended and centred flags.
        dialogPanel = new ScrollText(ScrollText.FLAG_ENDED | ScrollText.FLAG_CENTER_SCROLLTEXT, null, 15);
        ScrollText.bgImage = PackReader.loadImage(105);
        ListScreen.loadAssets();

        // background music comes from pack entry 0
        PackReader packReader = PackReader.open(0);
        // Entry 0 starts with its length, and the whole payload is MIDI data. If creating the
        // player fails, midiPlayer stays unset and startMusic swallows the resulting exception.
        int length = packReader.readInt();
        midiData = packReader.readBytes(length);
        try
        {
            MainCanvas.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
        } catch (Exception exception)
        {
        }
        startMusic();
    }

    private void applyNextScreen()
    {
        if (nextScreen == -1)
            return;
        // Entering is assumed to succeed; cases that call an enter method overwrite this with its
        // result.
        screenActive = true;
        switch (nextScreen)
        {
            default:
            {
                // Ids without their own case are entered through gameScreen.enterScene.
                screenActive = gameScreen.enterScene(nextScreen);
                break;
            }
            case 0:
            {
                screenActive = gameScreen.startSplash();
                setLabels("", "");
                break;
            }
            case 1:
            {
                // A new ListScreen on each visit rebuilds item visibility from save data.
                listScreen = new ListScreen();
                setLabels(GameEngine.texts[40], GameEngine.texts[39]);
                break;
            }
            case 3:
            {
                showTextPage();
                setLabels("", GameEngine.texts[37]);
                break;
            }
            case 7:
            {
                subPanel = new ScrollText(0, null, 18);
                setLabels("", GameEngine.texts[37]);
                break;
            }
            case 9:
            {
                // Loads the scene for the current level and starts with the dialog closed.
                screenActive = gameScreen.loadScene(GameEngine.level);
                dialogOpen = false;
                setLabels(GameEngine.texts[38], "");
                break;
            }
            case 11:
            {
                screenActive = GameEngine.startLevelComplete();
                setLabels("", "");
                break;
            }
            case 12:
            {
                screenActive = GameEngine.startGameOver();
                setLabels("", "");
                break;
            }
            case 16:
            {
                // Screen 16 ends the application; because screenActive is false, screenId is not
                // updated.
                screenActive = false;
                midlet.notifyDestroyed();
                break;
            }
            case 24:
            {
                subPanel = new ScrollText(0, null, 12);
                setLabels("", GameEngine.texts[37]);
                break;
            }
            case 22:
            {
                // text depends on the current level
                subPanel = new ScrollText(0, null, 120 + GameEngine.level);
                setLabels("", GameEngine.texts[37]);
                break;
            }
            case 23:
            {
                // Shows text 2 plus the level, with flag 1 where the other text screens use 0.
                subPanel = new ScrollText(1, null, 2 + GameEngine.level);
                setLabels("", GameEngine.texts[37]);
                break;
            }
            case 25:
            {
                // toggle background music and store the setting
                if (musicOn)
                {
                    // The toggle happens on entry and is saved at once; screen 25's paint then
                    // sets restartFlag and returns to the list.
                    musicOn = false;
                    stopMusic();
                    writeSaved(159, 1, 1);
                    writeSaved(158, 1, 0);
                } else
                {
                    musicOn = true;
                    startMusic();
                    writeSaved(159, 1, 0);
                    writeSaved(158, 1, 1);
                }
                break;
            }
        }
        if (screenActive)
        {
            // Updated only on success; otherwise nextScreen stays set and entering is retried
            // every frame.
            screenId = nextScreen;
            nextScreen = -1;
        }
    }

    private void exitScreen()
    {
        // Cleanup runs only for an entered screen that has requested a change.
        if (!screenActive)
            return;
        if (nextScreen == -1)
            return;
        switch (screenId)
        {
            default:
            {
                // Ids without their own cleanup, including text screen 3, go to
                // gameScreen.exitScene.
                gameScreen.exitScene(screenId);
                break;
            }
            case 7:
            case 22:
            case 23:
            case 24:
            {
                subPanel = null;
                break;
            }
            case 0:
            {
                GameEngine.unloadSplash();
                break;
            }
            case 1:
            {
                listScreen = null;
                break;
            }
            case 9:
            {
                gameScreen.unloadScene();
                break;
            }
            case 11:
            {
                GameEngine.unloadLevelComplete();
                break;
            }
            case 12:
            {
                GameEngine.unloadGameOver();
                break;
            }
            case 25:
            {
                // toggle-and-return screen needs no cleanup
                break;
            }


        }
        setLabels("", "");
        screenActive = false;
        // Save data is written on every screen change.
        saveRecords();
    }

    public static int getPendingAction()
    {
        return pendingAction;
    }

    public static int getKeyAction()
    {
        return keyAction;
    }

    public static int stringWidth(String s)
    {
        return Font.getDefaultFont().stringWidth(s);
    }

    public static short scale(short value)
    {
        // Rounds 1.5 times the value up for non-negative input: 5 gives 5+2+1 = 8, and 4 gives 6.
        return (short) ((value + (value >> 1)) + (value & 1));
    }

    private void showTextPage()
    {
        StringBuffer stringbuffer = new StringBuffer(128);
        // Three 4-byte saved values, at offsets 0, 4 and 8, become decimal lines ending in '\r'
        // and are shown with text 104.
        stringbuffer.append(readSaved(0, 4)).append('\r');
        stringbuffer.append(readSaved(4, 4)).append('\r');
        stringbuffer.append(readSaved(8, 4)).append('\r');
        subPanel = new ScrollText(0, stringbuffer.toString(), 104);
    }

    private static void loadRecords()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(PackReader.packDir, true);
            // An empty store gets the current array as its first record; otherwise the array is
            // replaced by stored record 1. On failure a close is attempted, and if opening itself
            // failed, the resulting exception is swallowed.
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                saveData = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception)
        {
            try
            {
                recordstore.closeRecordStore();
            } catch (Exception exception)
            {
            }
        }
    }

    private static void saveRecords()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(PackReader.packDir, true);
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                // Record 1 is rewritten with the whole array.
                recordstore.setRecord(1, saveData, 0, saveData.length);
            }
            recordstore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception)
        {
            try
            {
                recordstore.closeRecordStore();
            } catch (Exception exception)
            {
            }
        }
    }

    // the saved game: a value of size bytes at byte offset
    public static int readSaved(int offset, int size)
    {
        // Byte offset and size are converted to bits. readSaved(159, 1) reads bits 1272 to 1279,
        // which is byte 159 as a value from 0 to 255.
        return readBitsAt(offset << 3, size << 3);
    }

    public static void writeSaved(int offset, int size, int value)
    {
        writeBitsAt(offset << 3, size << 3, value);
    }

    private static int readBitsAt(int i, int j)
    {
        int k = 0;
        // Reads j bits starting at bit i, most significant first both within each byte and in the
        // result. Bytes 0, 0, 1, 2 at offset 0 with size 4 give 258.
        for (int l = i, i1 = 1; i1 <= j; i1++, l++)
        {
            int j1 = l >> 3;
            int k1 = l - (j1 << 3);
            k += ((saveData[j1] >> (7 - k1)) & 1) << (j - i1);
        }

        return k;
    }

    private static void writeBitsAt(int i, int j, int k)
    {
        int byteIndex = 0;
        int l = 0;
        for (int i1 = i, j1 = 1; j1 <= j; j1++, i1++)
        {
            // Uses the same bit order as readBitsAt; each bit of k, from the top down, is set or
            // cleared in place.
            byteIndex = (i1 >> 3);
            byte bitMask = (byte) (1 << (7 - (i1 - (byteIndex << 3))));
            l = k & (1 << (j - j1));
            if (l > 0)
            {
                saveData[byteIndex] |= bitMask;
            } else
            {
                // 255 ^ bitMask clears only this bit and keeps the other bits of the byte.
                saveData[byteIndex] = (byte) (saveData[byteIndex] & (255 ^ bitMask));
            }
        }

    }

    // copies field j of pack entry i into out and returns its length
    private static int readRecordInto(int i, int j, byte[] out)
    {
        PackReader packReader = PackReader.open(i);
        int length = packReader.readInt();
        byte record[] = packReader.readBytes(length);
        // record[0] is the field count n, the next n bytes are field sizes, and the data follows
        // them. With n = 3, sizes 4, 2 and 5, and j = 2, the offset is 1+3+4+2 = 10 and the size
        // is 5.
        int offset = 1 + record[0];
        for (int field = 0; field < j; field++)
        {
            offset += record[1 + field] & 0xff;
        }

        int size = record[1 + j] & 0xff;
        for (int n = 0; n < size; n++)
        {
            // out must hold at least size bytes; readString passes 256, which covers the largest
            // size, 255.
            out[n] = (byte) (record[offset + n] & 0xff);
        }

        return size;
    }

    public static String readString(int i, int j)
    {
        byte buffer[] = new byte[256];
        int k = readRecordInto(i, j, buffer);
        StringBuffer stringbuffer = new StringBuffer(k);
        for (int l = 0; l < k; l++)
        {
            // Each byte becomes the char with the same value, from 0 to 255.
            stringbuffer.append((char) (buffer[l] & 0xff));
        }

        return stringbuffer.toString();
    }

    public static void startMusic()
    {
        // Plays only while musicOn is set; any exception, including one from a missing player, is
        // ignored.
        if (musicOn)
        {
            try
            {
                MainCanvas.midiPlayer.start();
            } catch (Exception exception)
            {
            }
        }
    }

    public static void stopMusic()
    {
        try
        {
            // Stops the player whatever musicOn holds, ignoring any exception.
            MainCanvas.midiPlayer.stop();
        } catch (Exception exception)
        {
        }
    }
}
