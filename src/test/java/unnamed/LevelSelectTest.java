/*
 * Drives the menu and level select through the Game helper: New game sets 15 hearts and zeroes
 * stats while moving a pending saved total into the high scores, Continue after a restart keeps a
 * lost heart, the select clamps its level to 0–9 with its picture actor and camera following, and
 * the right soft key returns to screen 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game, Continue, and the level select with its way into a level. */
public class LevelSelectTest {
    @Test
    public void newGameClearsTheScoresAndContinueKeepsTheHealth() throws Exception {
        Game.menu();
        MainCanvas.writeSaved(162 + 4 * 3, 4, 700);   // a best score left from an earlier game
        MainCanvas.writeSaved(12, 4, 700);             // and its total, pending
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                        // Play, New game
        Game.until(17, 50);
        assertEquals(15, GameEngine.health);
        assertEquals(0, GameEngine.readStat(3));
        assertEquals(700, MainCanvas.readSaved(0, 4)); // the pending total entered the high scores
        assertEquals(1, MainCanvas.readSaved(161, 1));
        Game.enterLevel(0);
        Game.press('1');                              // no target yet: a heart lost
        assertEquals(14, GameEngine.health);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);                        // quit the level
        Game.until(17, 50);
        Game.press(Game.SOFT_RIGHT);
        Game.until(1, 5);
        // The restart checks that the health lost in the level is saved, not just held in memory.
        Game.restart();
        Game.until(1, 200);
        Game.press(Game.FIRE);
        assertEquals("Continue", ListScreen.itemNames[ListScreen.listState[3 + 1]]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.until(17, 50);
        assertEquals(14, GameEngine.health);
    }

    @Test
    public void levelsChangeAndFireLeadsIntoTheLevel() throws Exception {
        Game.newGame();
        // Pressing left at level 0 shows the lower bound: the level stays 0.
        Game.press(Game.LEFT);
        assertEquals(0, GameEngine.level);
        // Ten right presses from 0 pass level 9, so the last press checks the upper clamp, as
        // Math.min(level, 9) expects.
        for (int level = 1; level <= 10; level++) {
            Game.press(Game.RIGHT);
            Game.frames(10);
            assertEquals(Math.min(level, 9), GameEngine.level);
            Actor shown = GameEngine.actors[GameEngine.followActor];
            assertEquals(15, shown.kind);
            assertEquals(GameEngine.level, shown.step);
            assertEquals(1, shown.state);                // its picture is loaded
            // The camera keeps the picture 88 px from the left edge, half of the 176 px screen
            // width used in the other tests.
            assertEquals(shown.posX - 88, GameEngine.cameraX);
        }
        Game.press(Game.LEFT);
        Game.frames(10);
        assertEquals(8, GameEngine.level);
        // Each fire press moves on one screen, 18, 22 and 23, before reaching screen 9, the level
        // itself.
        Game.press(Game.FIRE);
        Game.until(18, 5);
        Game.press(Game.FIRE);
        Game.until(22, 5);
        Game.press(Game.FIRE);
        Game.until(23, 5);
        Game.press(Game.FIRE);
        Game.until(9, 50);
    }

    @Test
    public void rightSoftKeyReturnsToTheMenu() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_RIGHT);
        Game.frame();
        assertEquals(1, Game.screen());
    }
}
