package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import BrateNo.MIDP_Main;

/** Starts the real MIDlet in MicroEmulator, headless, stops its loop and steps its frames. */
public class Game {
    /**
     * This is the canvas of the latest run; each restart replaces it.
     */
    public static MainCanvas canvas;
    private static Graphics graphics;

    /** Starts the MIDlet on a new phone: no record store yet. */
    public static void start() throws Exception {
        // Removing the emulator's folder in the user's home makes the next run start like a new
        // phone, with no saved records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty. listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) delete(f);
        file.delete();
    }

    /**
     * Starts the MIDlet again, keeping the record store, and takes its loop over. The game's statics
     * that a new process would start with are set as they were.
     */
    public static void restart() throws Exception {
        // Clearing loopThread ends a canvas's loop; the join further down relies on this. The old
        // canvas is stopped before a new one starts.
        if (MIDP_Main.canvas != null) MIDP_Main.canvas.loopThread = null;
        MIDP_Main.canvas = null;
        // Statics outlive a restart in the same JVM, so they are set back to a new process's
        // values here.
        GameEngine.loaded = false;
        GameEngine.paused = 0;
        GameEngine.ready = true;
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "BrateNo.MIDP_Main"});
        GameEngine.paused = 0; // the old canvas, hidden by the new one, paused its level
        canvas = MIDP_Main.canvas;
        // The emulator's loop thread is stopped, and from here on only frame() advances the game.
        // Each test steps exactly the frames it asks for.
        Thread loop = canvas.loopThread;
        canvas.loopThread = null;
        loop.join();
        Thread.sleep(100);
        canvas.serviceRepaints(); // the last frame the loop asked for
        graphics = Image.createImage(176, 220).getGraphics();
    }

    public static void frame() {
        canvas.paint(graphics);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Presses a key for one frame. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    /**
     * Digit keys are passed as their character codes, for example '1' is 49 and '4' is 52.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** From the program's start to the menu. */
    public static void menu() throws Exception {
        start();
        until(1, 200);
    }

    /** From the program's start: Play, New game, then the level select. */
    public static void newGame() throws Exception {
        menu();
        press(FIRE);
        press(FIRE);
        until(17, 50);
        frames(10);
    }

    /** Chooses a level in the level select and goes through its title, story and instructions into it. */
    public static void enterLevel(int level) throws Exception {
        // Moves one level at a time. The level must be one the select can reach, or this never
        // ends.
        while (GameEngine.level != level) {
            press(level < GameEngine.level ? LEFT : RIGHT);
            frames(10);
        }
        press(FIRE);
        // Screens 18, 22 and 23 are the title, the story and the instructions; 9 is the level
        // itself.
        until(18, 50);
        press(FIRE);
        until(22, 50);
        press(FIRE);
        until(23, 50);
        press(FIRE);
        until(9, 50);
    }

    /** Holds a key down for n frames. */
    public static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    public static int screen() throws Exception {
        // screenId is private, so it is read by reflection.
        Field f = MainCanvas.class.getDeclaredField("screenId");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /** Steps frames until the screen shows, at most limit frames. */
    public static void until(int screenId, int limit) throws Exception {
        // The screen is checked before each frame, so a screen already showing costs no frame.
        for (int i = 0; i < limit && screen() != screenId; i++) frame();
        if (screen() != screenId) throw new AssertionError("screen " + screen() + " instead of " + screenId);
    }
}
