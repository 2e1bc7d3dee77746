package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Levels 2 and 4: notes fall down lanes (stage 2). */
public class NoteLevelsTest {
    /**
     * The character codes of '4' and '6'.
     */
    static final int KEY4 = 52, KEY6 = 54;

    /** Height of the lowest note still shown in a lane, or -1. */
    private static int noteY(int lane) {
        // Each lane has 7 ints in emitters: [0] its x, [1] its top y, [5] and [6] the first and
        // end slots of a ring of emitterSlots notes. A note takes 2 ints in emitterData.
        int n = GameEngine.emitterSlots;
        for (int s = GameEngine.emitters[lane * 7 + 5]; s != GameEngine.emitters[lane * 7 + 6]; s = (s + 1) % n) {
            int at = (lane * n + s) * 2;
            // Notes with bit 256 set are skipped. The second int holds the drop in eighths of a
            // pixel: 160 >> 3 puts the note 20 px below the lane's top.
            if ((GameEngine.emitterData[at] & 256) == 0)
                return GameEngine.emitters[lane * 7 + 1] + (GameEngine.emitterData[at + 1] >> 3);
        }
        // Returns -1 when the first and end slots are equal, meaning no note is in the ring.
        return -1;
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Game.frame();
        assertTrue(done.getAsBoolean());
    }

    /** Presses a key as the lane's note comes d above the line (below if negative), notes 2 px a frame. */
    private static void strike(int key, int lane, int d, int points, int hint) {
        // The note drops 2 px a frame, so d must match the step that the notes land on, or the
        // equality below fails.
        waitFor(() -> GameEngine.actors[0].posY - noteY(lane) <= d + 2);
        assertEquals(d + 2, GameEngine.actors[0].posY - noteY(lane));
        int score = GameEngine.score, health = GameEngine.health;
        Game.press(key);
        // A negative points value means a miss: the score stays the same and one heart goes.
        assertEquals(Math.max(points, 0), GameEngine.score - score);
        assertEquals(points < 0 ? health - 1 : health, GameEngine.health);
        assertEquals(hint, GameEngine.hintIndex);
    }

    /** Plays on to the level-complete screen: every note falls, the score is saved. */
    private static void finish(int level) throws Exception {
        // Phase 2 begins once every frame of the level's note track has been played.
        waitFor(() -> GameEngine.phase == 2);
        assertEquals(GameEngine.frameTotal, GameEngine.frameIndex);
        // 110 frames let the last notes fall out of every lane.
        Game.frames(110);
        for (int lane = 0; lane < 3; lane++) assertEquals(-1, noteY(lane));
        Game.until(11, 20);
        int score = GameEngine.score;
        Game.press(Game.FIRE);
        Game.until(17, 10);
        assertEquals(score, GameEngine.readStat(level));
    }

    /** Moves the catcher one lane and waits until it stands there. */
    private static void walk(int key, int lane) {
        Game.press(key);
        Game.frames(5);
        // Standing in a lane means having that lane's x, emitters[lane * 7].
        assertEquals(GameEngine.emitters[lane * 7], GameEngine.actors[0].posX);
    }

    /**
     * Plays the level out: a test left in a level would get the next Game.start's hideNotify (screen 9
     * pauses), and the paused flag would then carry into the next test's game.
     */
    @Test
    public void bothLevelsPlayToTheirEnd() throws Exception {
        Game.newGame();
        Game.enterLevel(2);
        finish(2);                       // standing in lane 0 catches both apples
        assertEquals(20, GameEngine.readStat(2));
        Game.enterLevel(4);
        strike(KEY4, 0, 4, 5, 15);
        finish(4);
        assertEquals(5, GameEngine.readStat(4));
    }

    @Test
    public void drumKeysScoreByNearness() throws Exception {
        Game.newGame();
        Game.enterLevel(4);
        Game.press(KEY4);                // no note yet in lane 0: a heart, "Off beat!"
        assertEquals(14, GameEngine.health);
        assertEquals(12, GameEngine.hintIndex);
        strike(KEY4, 0, 4, 5, 15);       // exactly the line's thickness above it: "Spot on!"
        strike(Game.FIRE, 1, 2, 3, 14);  // nearer: "In time"
        strike(KEY6, 2, 10, 1, 13);      // farther: "Late"
        assertEquals(9, GameEngine.score);
    }

    @Test
    public void drumReachAboveAndBelowTheLine() throws Exception {
        Game.newGame();
        Game.enterLevel(4);
        strike(KEY4, 0, 18, -1, 12);     // just above the reach: a heart, the note stays
        strike(KEY4, 0, 16, 1, 13);      // the top of the reach
        strike(Game.FIRE, 1, -20, 1, 13); // a short note 20 below the line: late
        strike(KEY6, 2, -26, -1, 12);    // past the reach: a heart
        strike(Game.FIRE, 1, -20, 3, 14); // a long note still over the line: in time
    }

    @Test
    public void catcherMovesCatchesAndIsHurt() throws Exception {
        Game.newGame();
        Game.enterLevel(2);
        waitFor(() -> GameEngine.score == 10);   // the apple falls into lane 0
        walk(Game.RIGHT, 1);
        waitFor(() -> GameEngine.health < 15);   // rotten fruit in lane 1
        // A rotten fruit costs two hearts, 15 down to 13.
        assertEquals(13, GameEngine.health);
        boolean shown = (GameEngine.actors[0].flags & 1) != 0;
        Game.frame();
        // While blinking, bit 0 of the flags flips on every frame.
        assertNotEquals(shown, (GameEngine.actors[0].flags & 1) != 0);   // blinks
        waitFor(() -> GameEngine.score > 10);    // the gust in lane 1 carries the catch to the pear in lane 2
        assertEquals(30, GameEngine.score);
        // emitters[7] is lane 1's x, since lane 1's 7 ints start at index 7.
        assertEquals(GameEngine.emitters[7], GameEngine.actors[0].posX);
        walk(Game.LEFT, 0);
    }

    @Test
    public void catcherEdgesAndAnEmptyGust() throws Exception {
        Game.newGame();
        Game.enterLevel(2);
        walk(Game.LEFT, 0);              // no lane left of lane 0
        walk(Game.RIGHT, 1);
        walk(Game.RIGHT, 2);
        walk(Game.RIGHT, 2);             // none right of lane 2
        waitFor(() -> GameEngine.score == 20);   // the pear, caught in its own lane
        waitFor(() -> GameEngine.health < 15);   // a gust back to lane 1, where nothing falls
        assertEquals(14, GameEngine.health);
        assertEquals(20, GameEngine.score);
    }
}
