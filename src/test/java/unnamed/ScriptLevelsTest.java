package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Levels 5 (bars, stage 6), 6 and 8 (the repeat game, stage 4), played from the program's start. */
public class ScriptLevelsTest {
    private static final int[] KEYS = {'7', '4', '1'}; // a note's key by bits 5-6

    private static Actor actor(int i) {
        return GameEngine.actors[i];
    }

    private static void waitFor(int i, int state) {
        // Fails after 300 frames, so a state that is never reached cannot hang the run.
        for (int n = 0; actor(i).state != state; n++) {
            assertTrue("actor " + i + " never reached state " + state, n < 300);
            Game.frame();
        }
    }

    private static int key(int note, boolean wrong) {
        // The note's type sits above bit 5 of its script byte and picks the right key from KEYS.
        int type = GameEngine.scriptBytes[GameEngine.skyLow + note] >> 5;
        // A wrong key is the next key round the three, e.g. type 2 gives (2 + 1) % 3 = 0, the key
        // '7'.
        return KEYS[wrong ? (type + 1) % 3 : type];
    }

    /** Holds a key for n frames (the frame it goes down included). */
    private static void hold(int code, int n) {
        Game.hold(code, n);
        Game.frame();
    }

    /** Waits for the player's turn, then plays the round's notes, a wrong key at note wrongAt (-1: none). */
    private static void play(int wrongAt) {
        waitFor(0, 9);
        // The round's length is read from the actor on each pass, so a round shown longer is
        // played to its new length.
        for (int i = 0; i < actor(0).target; i++) {
            hold(key(i, i == wrongAt), 1);
            if (i == wrongAt) {
                Game.frame(); // the miss is taken a frame later
                return;
            }
        }
    }

    /** Stops bar i (1 left, 2 right) when it has filled to depth: the key goes down as it reaches it. */
    private static void stop(int i, int depth) {
        // The press lands one fill step later, so the wait stops 2 short, e.g. at 68 for a stop at
        // 70.
        for (int n = 0; actor(i).state != 2 || actor(i).depth < depth - 2; n++) {
            assertTrue("bar " + i + " never reached " + depth, n < 100);
            Game.frame();
        }
        Game.press(i == 1 ? Game.LEFT : Game.RIGHT);
        assertEquals(depth, actor(i).depth);
    }

    private static void finish(int level, int score) throws Exception {
        // Screen 11 ends the level; fire moves on to the level select (17), whose stats are read
        // after 10 more frames.
        Game.until(11, 300);
        Game.press(Game.FIRE);
        Game.until(17, 20);
        Game.frames(10);
        assertEquals(score, GameEngine.readStat(level));
    }

    @Test
    public void eachLevelPlaysToItsEnd() throws Exception {
        Game.newGame();
        Game.enterLevel(5);
        // 70 and 72 both fall in the third grade, worth 30 each, so six stops give the 180
        // asserted below.
        for (int round = 0; round < 3; round++) {
            stop(1, 70);
            stop(2, 72);
        }
        finish(5, 180);
        Game.enterLevel(6);
        play(-1);
        play(-1);
        // Two rounds of 2 and 4 notes at 10 points a note make 60.
        finish(6, 60);
        Game.enterLevel(8);
        play(-1);
        play(-1);
        finish(8, 60);
        // No key was missed in any of the three levels, so no heart was lost.
        assertEquals(15, GameEngine.health);
    }

    @Test
    public void repeatGameScoresLengthensAndShowsAgain() throws Exception {
        Game.newGame();
        Game.enterLevel(6);
        play(-1);
        assertEquals(20, GameEngine.score);
        waitFor(1, 6);
        waitFor(0, 9);
        assertEquals(4, actor(0).target);       // the next round is two notes longer
        assertEquals(4, actor(1).step);         // and shown so
        play(1);                                // note 1 right, note 2 wrong
        // 20 plus note 1's 10; the wrong key costs a heart, 15 to 14.
        assertEquals(30, GameEngine.score);
        assertEquals(14, GameEngine.health);
        waitFor(1, 6);                          // the round is shown again, as long
        waitFor(0, 9);
        assertEquals(4, actor(1).step);
        play(-1);                               // note 1 scored already: notes 2-4 score
        // 30 plus 10 for each of notes 2, 3 and 4.
        assertEquals(60, GameEngine.score);
        Game.until(11, 60);
    }

    @Test
    public void repeatGameTimingOnLevel8() throws Exception {
        Game.newGame();
        Game.enterLevel(8);
        waitFor(0, 9);
        assertEquals(60, actor(0).posX);        // spawned at (40, 80), scaled on this level
        assertEquals(120, actor(0).posY);
        Game.frames(10);                        // no key in time
        // The note times out within 10 frames and costs one heart.
        assertEquals(14, GameEngine.health);
        waitFor(1, 6);
        waitFor(0, 9);
        hold(key(0, false), 3);                 // held exactly the note's length: a bonus
        assertEquals(17, GameEngine.score);
        hold(key(1, false), 7);                 // held too long
        // A hold past the note's length costs a heart and scores nothing.
        assertEquals(13, GameEngine.health);
        assertEquals(17, GameEngine.score);
        play(-1);                               // shown again, then right: the level goes on
        play(-1);
        Game.until(11, 60);
    }

    @Test
    public void barsScoreByGradeOrCostAHeart() throws Exception {
        Game.newGame();
        Game.enterLevel(5);
        stop(1, 48);                            // the lowest that counts: first grade
        assertEquals(10, GameEngine.score);
        assertEquals(7, GameEngine.hintIndex);
        Game.frame();
        assertEquals(3, actor(0).frame);        // the figure cheers the left bar
        stop(2, 54);                            // second grade
        assertEquals(30, GameEngine.score);
        assertEquals(9, GameEngine.hintIndex);
        stop(2, 46);                            // too low
        assertEquals(14, GameEngine.health);
        assertEquals(0, GameEngine.hintIndex);
        Game.frame();
        assertEquals(5, actor(0).frame);        // the figure's miss
        stop(1, 66);                            // third grade
        assertEquals(60, GameEngine.score);
        assertEquals(11, GameEngine.hintIndex);
        stop(2, 78);                            // the top of the band: still third grade
        assertEquals(90, GameEngine.score);
        Game.frame();                           // the left bar, left alone, goes over the top
        assertEquals(80, actor(1).depth);
        assertEquals(0, actor(1).state);
        assertEquals(13, GameEngine.health);
        assertEquals(90, GameEngine.score);
        Game.until(11, 80);                     // misses do not stop the level
    }
}
