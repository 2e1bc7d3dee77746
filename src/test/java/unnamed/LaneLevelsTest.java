package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Levels 1, 7 and 9, the stage-1 lane runs, played from the program's start. Lanes: y 60, 105, 150. */
public class LaneLevelsTest {
    /**
     * Slot 0 always holds the player.
     */
    private static Actor me() {
        return GameEngine.actors[0];
    }

    /** An actor of that kind (in lane y, or any lane for -1), or null. Actors move between slots: find anew. */
    private static Actor find(int kind, int y) {
        // The search starts at 1 to skip the player and returns the lowest slot that matches.
        for (int i = 1; i < GameEngine.actorCount; i++) {
            Actor a = GameEngine.actors[i];
            if (a.kind == kind && (y < 0 || a.posY == y)) return a;
        }
        return null;
    }

    private static Actor await(int kind, int y) {
        for (int i = 0; i < 200 && find(kind, y) == null; i++) Game.frame();
        assertNotNull(find(kind, y));
        return find(kind, y);
    }

    /**
     * The lane of the first puff (kind 17) seen during a play(), or -1 until one appears.
     */
    private static int puffY;

    /** Plays on until the level ends: fires every fifth frame, steps out of the lane of a chaser close behind. */
    private static void play() throws Exception {
        puffY = -1;
        // Stops after 400 frames, or as soon as the level is unloaded.
        for (int f = 0; f < 400 && GameEngine.loaded; f++) {
            Actor c = find(4, me().posY), puff = find(17, -1);
            if (puff != null && puffY < 0) puffY = puff.posY;
            // A chaser (kind 4) in the player's lane, behind within 70 px, while the player is not
            // stunned (state 0). The player steps up from lanes 105 and 150, and down from 60.
            if (c != null && me().posX - c.posX > 0 && me().posX - c.posX < 70 && me().state == 0)
                Game.press(me().posY > 60 ? Game.UP : Game.DOWN);
            else if (f % 5 == 0) Game.press(Game.FIRE);
            else Game.frame();
        }
        // The level-complete screen, 11, must show within 2 frames of the end.
        Game.until(11, 2);
    }

    /** Leaves a level still under way, as a player would (right soft key, yes). */
    @Test
    public void eachLevelPlaysToItsEnd() throws Exception {
        // Offset 12 (4 bytes) keeps the running total of the levels' scores; it must grow by each
        // level's score.
        Game.newGame();
        int total = 0;
        for (int level : new int[]{1, 7, 9}) {
            Game.enterLevel(level);
            play();
            int score = GameEngine.score;
            assertTrue(score > 0);
            if (level == 9) assertEquals(105, puffY);   // a bat shot in lane 1 leaves script 8 there
            Game.press(Game.FIRE);
            Game.until(17, 20);
            Game.frame();                              // the level select shows this level and its best score
            // In the level select, actor 0 is the picture of a level (kind 15), with its level in
            // step.
            assertEquals(15, GameEngine.actors[0].kind);
            assertEquals(level, GameEngine.actors[0].step);
            assertEquals(score, GameEngine.readStat(level));
            total += score;
            assertEquals(total, MainCanvas.readSaved(12, 4));
        }
    }

    @Test
    public void aShotEndsAnEnemyAndACollisionStuns() throws Exception {
        Game.newGame();
        Game.enterLevel(1);
        while (await(2, 105).posX - me().posX > 100) Game.frame();   // the first dog, in the player's lane
        Game.press(Game.FIRE);
        for (int i = 0; i < 20 && find(2, 105) != null; i++) Game.frame();
        assertNull(find(2, 105));
        assertEquals(10, GameEngine.score);
        assertEquals(15, GameEngine.health);
        await(2, 105);                                 // the next one runs into the player
        for (int i = 0; i < 100 && GameEngine.health == 15; i++) Game.frame();
        assertEquals(14, GameEngine.health);
        int x = me().posX;
        Game.frames(10);
        assertEquals(20, GameEngine.score);            // the dog is ended too, and its points count
        // The stun holds position for at least 10 frames after the heart is lost and ends within 5
        // more.
        assertEquals(5, me().state);                   // stunned: stands still, the script waits
        assertEquals(x, me().posX);
        assertEquals(2, GameEngine.stateFlag);
        Game.frames(5);
        assertEquals(0, me().state);
        assertTrue(me().posX > x);
        assertTrue(GameEngine.stateFlag != 2);
    }

    @Test
    public void losingAllHeartsEndsTheGameAndTheTotalEntersTheHighScores() throws Exception {
        Game.newGame();
        Game.enterLevel(1);
        play();
        Game.press(Game.FIRE);
        Game.until(17, 20);
        int total = GameEngine.readStat(1);
        Game.enterLevel(9);
        // Byte 161 is 1 while a game is under way.
        assertEquals(1, MainCanvas.readSaved(161, 1));  // a game under way: Continue shows
        Game.press(Game.DOWN);                         // lane 2: two boars, 8 hearts each
        Game.until(12, 300);
        assertEquals(0, GameEngine.health);
        Game.press(Game.FIRE);
        Game.until(1, 20);
        // The total becomes the first high score. The second (offset 4) stays 0 because start()
        // began with no records.
        assertEquals(total, MainCanvas.readSaved(0, 4));
        assertEquals(0, MainCanvas.readSaved(4, 4));
        assertEquals(0, MainCanvas.readSaved(161, 1));  // Continue leaves the menu
    }

    @Test
    public void runningOutOfTimeEndsTheGame() throws Exception {
        Game.newGame();
        Game.enterLevel(9);
        Game.press(Game.UP);                           // lane 0: three bats, three stuns
        Game.until(12, 300);                           // the script's end, 9 frames after the time-out, does not win
        assertEquals(0, GameEngine.timer);
        // Health falls from 15 to 12: a heart for each bat that stunned the player.
        assertEquals(12, GameEngine.health);
        Game.frames(40);                               // the game-over screen passes by itself
        Game.until(1, 5);
    }

    @Test
    public void bonusTruckAndChaser() throws Exception {
        Game.newGame();
        Game.enterLevel(7);
        await(3, 105);                                 // fuel ahead: touched, it scores
        for (int i = 0; i < 60 && GameEngine.score == 0; i++) Game.frame();
        assertEquals(10, GameEngine.score);
        int truckX = await(14, 105).posX, escorts = 0;
        for (int i = 1; i < GameEngine.actorCount; i++) {
            Actor a = GameEngine.actors[i];
            // An escort is a dog within 30 px of the truck in lane 60 or 150, exactly 45 px from
            // 105.
            if (a.kind == 2 && Math.abs(a.posX - truckX) < 30 && Math.abs(a.posY - 105) == 45) escorts++;
        }
        assertEquals(2, escorts);                      // its escorts, in the lanes either side
        // Fires every third frame so that the three hits land within 60 frames.
        for (int i = 0; i < 60 && find(14, 105) != null; i++)
            if (i % 3 == 0) Game.press(Game.FIRE);
            else Game.frame();
        assertNull(find(14, 105));                     // three hits end it: its points, a puff (script 8)
        // 10 for the fuel and 50 for the truck.
        assertEquals(60, GameEngine.score);
        assertNotNull(find(17, 105));
        assertEquals(15, GameEngine.health);
        for (int i = 0; i < 200 && GameEngine.health == 15; i++) Game.frame();
        assertEquals(14, GameEngine.health);           // a chaser came into the player's lane from behind
        assertNotNull(find(4, 105));
        assertEquals(5, me().state);
    }
}
