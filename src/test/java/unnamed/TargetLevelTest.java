package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level 0 (scene 67, stage 0): targets, lids, hit/miss effect, panel icon; pause and quit in a level. */
public class TargetLevelTest {
    /** Steps until target script 0 or 1 shows at position pos. */
    private static Actor target(int pos) {
        // The frame steps only after a full scan, so a target already showing is found without a
        // frame; 60 frames at most.
        for (int f = 0; f < 60; f++, Game.frame())
            for (int i = 0; i < GameEngine.actorCount; i++) {
                Actor a = GameEngine.actors[i];
                // Kind 0 with script 0 or 1 is a target, and its step is its position.
                if (a.kind == 0 && a.scriptId < 2 && a.step == pos) return a;
            }
        throw new AssertionError("no target at " + pos);
    }

    /** The hit/miss effect (script 2), or null. */
    private static Actor effect() {
        for (int i = 0; i < GameEngine.actorCount; i++)
            if (GameEngine.actors[i].scriptId == 2) return GameEngine.actors[i];
        return null;
    }

    @Test
    public void levelZeroScoresThenSavesAndShowsTheBest() throws Exception {
        Game.newGame();
        Game.enterLevel(0);
        assertEquals(15, GameEngine.health);
        target(1);
        Game.press('2');                       // at once: 10 points and the quick bonus 5, hint "Excellent"
        assertEquals(15, GameEngine.score);
        assertEquals(9, GameEngine.hintIndex);
        target(3);
        Game.press('4');                       // the bad target: a heart, no points
        assertEquals(14, GameEngine.health);
        assertEquals(15, GameEngine.score);
        target(2);
        // Five frames make the hit late: 15 plus 10, without the quick bonus.
        Game.frames(5);
        Game.press('3');                       // late: its 10 points only
        assertEquals(25, GameEngine.score);
        target(4);
        Game.press('1');                       // no target at '1': a heart
        assertEquals(13, GameEngine.health);
        assertEquals(25, GameEngine.score);
        Game.until(11, 100);
        Game.press(Game.FIRE);
        Game.until(17, 20);
        assertEquals(25, GameEngine.readStat(0));
        Game.frames(10);
        boolean shown = false;                 // the level select's picture of level 0 draws readStat(0)
        for (int i = 0; i < GameEngine.actorCount; i++) {
            Actor a = GameEngine.actors[i];
            // Kind 15 with step 0 is the picture of level 0, and state 1 shows its best score.
            shown |= a.kind == 15 && a.step == 0 && a.state == 1;
        }
        assertTrue(shown);
    }

    @Test
    public void pauseResumeHideAndQuit() throws Exception {
        Game.newGame();
        Game.enterLevel(0);
        target(1);
        Game.press('2');
        Game.press('*');
        assertEquals(1, GameEngine.paused);
        int delay = GameEngine.delay;
        Game.frames(10);
        assertEquals(delay, GameEngine.delay);  // the level stands still
        Game.press('#');
        assertEquals(0, GameEngine.paused);
        // The press that resumes also runs a frame, which counts the delay down once.
        assertEquals(delay - 1, GameEngine.delay);

        Game.canvas.hideNotify();              // the canvas hidden: paused
        Game.frames(3);
        assertEquals(1, GameEngine.paused);
        // Still paused, so the delay has not moved since the last resume.
        assertEquals(delay - 1, GameEngine.delay);
        Game.press('*');
        assertEquals(0, GameEngine.paused);

        Game.press(Game.SOFT_RIGHT);           // the quit question: the level stands still under it
        delay = GameEngine.delay;
        Game.frames(5);
        assertEquals(delay, GameEngine.delay);
        Game.press(Game.SOFT_RIGHT);           // "No": back to the level
        Game.frame();
        assertEquals(9, Game.screen());
        assertEquals(delay - 1, GameEngine.delay);

        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_LEFT);            // "Yes": the level select, the score not saved
        Game.until(17, 20);
        // Quitting saves nothing, so level 0's stat is still 0.
        assertEquals(0, GameEngine.readStat(0));
        assertEquals(15, GameEngine.health);
    }

    @Test
    public void lidsEffectsAndPanelIconFollowTheKeys() throws Exception {
        Game.newGame();
        Game.enterLevel(0);
        Actor top = GameEngine.actors[0], bottom = GameEngine.actors[1];
        assertEquals(10, top.kind);
        assertEquals(24, top.posY);            // closed
        assertEquals(120, bottom.posY);
        target(1);
        Game.frames(3);
        // Three frames open each lid by 60 px: the top from 24 to -36, the bottom from 120 to 60.
        assertEquals(24 - 60, top.posY);       // open while a target shows
        assertEquals(120 - 60, bottom.posY);

        Game.press('9');                       // no position's key: nothing
        assertEquals(0, GameEngine.score);
        assertEquals(15, GameEngine.health);
        assertNull(effect());
        assertEquals(0, GameEngine.actionIndex);

        Game.press('2');                       // a hit: the hit effect above the target, the icon's hit frames
        Actor hit = effect();
        assertEquals(3, hit.state);
        assertEquals(0, hit.frame);
        assertEquals(84, hit.posX);
        // The effect shows 24 px above the target, which stands at y 48.
        assertEquals(48 - 24, hit.posY);
        assertEquals(3, GameEngine.actionIndex);
        Game.press('2');                       // one key a frame: the second does nothing
        assertEquals(10, GameEngine.score);
        assertEquals(15, GameEngine.health);
        Game.frames(2);
        assertNull(effect());                  // its animation ended
        // Both the effect and the icon's hit frames are over after two frames.
        assertEquals(0, GameEngine.actionIndex);

        while (GameEngine.phase != 0) Game.frame();
        assertEquals(24, top.posY);            // closed between frames
        target(3);
        Game.press(Game.LEFT);                 // the bad target (left is '4' too): the miss effect and frames
        assertEquals(2, effect().frame);
        assertEquals(7, GameEngine.actionIndex);
        assertEquals(14, GameEngine.health);
        Game.until(11, 100);                   // leave the level: a restart hides this canvas (hideNotify)
    }

    @Test
    public void aRepaintOfPartOfTheScreenDrawsTheTilesInIt() throws Exception {
        Game.newGame();
        Game.enterLevel(0);
        // Both images are the full 176 by 220 screen, so one pixel can be compared between them.
        Image full = Image.createImage(176, 220), part = Image.createImage(176, 220);
        Game.canvas.paint(full.getGraphics());
        Graphics g = part.getGraphics();
        g.setClip(100, 100, 76, 95);           // the platform repaints the lower right only
        Game.canvas.paint(g);
        int[] tile = new int[1], drawn = new int[1];
        // (150, 150) lies inside the clip, which runs 100-175 across and 100-194 down.
        full.getRGB(tile, 0, 1, 150, 150, 1, 1);
        part.getRGB(drawn, 0, 1, 150, 150, 1, 1);
        assertEquals(tile[0], drawn[0]);
    }
}
