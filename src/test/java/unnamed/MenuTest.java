package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import BrateNo.MIDP_Main;

/** The screens outside the levels: splash, menu, high scores, help, about, music and exit. */
public class MenuTest {
    @Test
    public void splashKeysSkipEachPartToTheMenu() throws Exception {
        Game.start();
        assertEquals(0, Game.screen());
        Game.press(Game.FIRE);
        // Each key jumps to the start of the next part: frame 30, then 90, then the menu.
        assertEquals(30, GameEngine.splashFrame);
        Game.press(Game.SOFT_LEFT);
        assertEquals(90, GameEngine.splashFrame);
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals(1, Game.screen());
    }

    @Test
    public void splashRunsOutByItself() throws Exception {
        Game.start();
        // After 115 frames the splash still shows; the menu must follow within 10 more.
        Game.frames(115);
        assertEquals(0, Game.screen());
        Game.until(1, 10);
    }

    @Test
    public void cursorMovesAndGroupsOpenAndClose() throws Exception {
        Game.menu();
        Game.press(Game.UP);
        // listState[2] is the cursor row; UP on row 0 leaves it at 0.
        assertEquals(0, ListScreen.listState[2]);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, ListScreen.listState[2]);
        // Six more DOWN presses from row 2 stop at row 5, the last one.
        for (int i = 0; i < 6; i++) Game.press(Game.DOWN);
        assertEquals("Exit", shown(5));
        assertEquals(5, ListScreen.listState[2]);
        Game.press(Game.UP);
        Game.press(Game.SOFT_RIGHT);     // back to the parent group: the top group, on Play
        assertEquals(0, ListScreen.listState[2]);
        Game.press(Game.FIRE);           // Play opens its group: New game and Back (no game under way)
        // listState[1] is the number of rows shown: 2 here and 6 in the top group.
        assertEquals(2, ListScreen.listState[1]);
        assertEquals("New game", shown(0));
        assertEquals("Back", shown(1));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);           // Back
        assertEquals("Play", shown(0));
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(6, ListScreen.listState[1]);
        assertEquals(0, ListScreen.listState[2]);
    }

    @Test
    public void highScoresShowTheSavedBestAndAKeyCloses() throws Exception {
        Game.menu();
        // The three best scores are kept at offsets 0, 4 and 8, 4 bytes each.
        MainCanvas.writeSaved(0, 4, 1234);   // the record as a phone keeps it after three games
        MainCanvas.writeSaved(4, 4, 567);
        MainCanvas.writeSaved(8, 4, 89);
        open(1, 3);
        String page = String.join("|", (String[]) field(ScrollText.class, "displines", page()));
        // Every line is 10 characters long, with the score right-aligned: "1st" + 3 spaces +
        // "1234", "2nd" + 4 spaces + "567".
        assertTrue(page, page.contains("1st   1234|2nd    567|3rd     89"));
        Game.press(Game.SOFT_LEFT);
        Game.frame();
        assertEquals(1, Game.screen());
    }

    @Test
    public void helpScrollsAndAboutDoesNot() throws Exception {
        Game.menu();
        open(2, 7);
        Game.hold(Game.DOWN, 30);
        int bottom = (Integer) field(ScrollText.class, "scroll", page());
        // scroll goes negative as the page moves down, 17 px a line; the help text must pass more
        // than 5 lines.
        assertTrue(bottom < -17 * 5);
        Game.hold(Game.UP, 3);
        // Three frames held move the page two lines, because scrolling starts on the frame after
        // the press.
        assertEquals(bottom + 2 * 17, field(ScrollText.class, "scroll", page()));   // from the frame after the press
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals(1, Game.screen());
        open(3, 24);
        Game.hold(Game.DOWN, 5);
        // About fits on one page, so scroll stays at 0.
        assertEquals(0, field(ScrollText.class, "scroll", page()));
        Game.press(Game.SOFT_LEFT);
        Game.frame();
        assertEquals(1, Game.screen());
    }

    @Test
    public void musicTogglesAndSurvivesARestart() throws Exception {
        Game.menu();
        assertTrue(MainCanvas.musicOn);
        assertEquals("Music on", shown(4));
        choose(4);
        Game.frames(2);
        assertFalse(MainCanvas.musicOn);
        assertEquals(4, ListScreen.listState[2]);
        assertEquals("Music off", shown(4));
        Game.restart();
        // The setting lives in the record store, which restart() keeps.
        assertFalse(MainCanvas.musicOn);
        Game.until(1, 200);
        assertEquals("Music off", shown(4));
        choose(4);
        Game.frames(2);
        assertTrue(MainCanvas.musicOn);
        assertEquals("Music on", shown(4));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.menu();
        choose(5);
        Game.frame();
        // Screen 16 ends the MIDlet, so MIDP_Main is no longer the current MIDlet.
        assertEquals(16, field(MainCanvas.class, "nextScreen", Game.canvas));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDP_Main);
    }

    private static String shown(int row) {
        return ListScreen.itemNames[ListScreen.listState[3 + row]];
    }

    /**
     * Only moves down. The cursor must be at or above the row, or nothing moves.
     */
    private static void choose(int row) {
        while (ListScreen.listState[2] < row) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    private static void open(int row, int screen) throws Exception {
        choose(row);
        Game.until(screen, 5);
        Game.frame();
    }

    private static Object page() throws Exception {
        return field(MainCanvas.class, "subPanel", Game.canvas);
    }

    /**
     * Reads private fields by reflection.
     */
    private static Object field(Class<?> type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }
}
