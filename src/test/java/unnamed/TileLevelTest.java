package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 3, the tile maze (scene 70): the player starts on (3, 7), tiles are 24 px, a step takes 4 frames. */
public class TileLevelTest {
    private static Actor player() {
        return GameEngine.actors[0];
    }

    private static Actor find(int kind) {
        for (int i = 0; i < GameEngine.actorCount; i++) if (GameEngine.actors[i].kind == kind) return GameEngine.actors[i];
        return null;
    }

    private static int tile(int col, int row) {
        return GameEngine.layers[0].getTile(col, row);
    }

    /** Presses a direction once per tile and waits until each step is over. */
    private static void walk(int key, int tiles) {
        for (int i = 0; i < tiles; i++) {
            Game.press(key);
            // Four frames finish one step, so each press starts from a tile's centre.
            Game.frames(4);
        }
    }

    private static void start() throws Exception {
        Game.newGame();
        Game.enterLevel(3);
    }

    /** Waits until the enemy has walked in and stands next to the player. */
    private static Actor enemyArrives() {
        // Up to 120 frames; a positive x with state 0 means the enemy has arrived and stands
        // still.
        for (int i = 0; i < 120 && !(find(7).state == 0 && find(7).posX > 0); i++) Game.frame();
        assertEquals(0, find(7).state);
        return find(7);
    }

    /**
     * Quits a level still running (right soft key, then yes): a MIDlet started again by the next test
     * would otherwise hide this one's canvas in the level, which pauses the next game (hideNotify).
     */
    @Test
    public void exitEndsLevelWithTimeBonus() throws Exception {
        start();
        walk(Game.RIGHT, 1);
        walk(Game.UP, 6);               // up the middle column, over the rug, onto the exit
        assertEquals(2, GameEngine.phase);
        int score = GameEngine.score, left = GameEngine.timer;
        Game.until(11, 200);
        // The time bonus is 2 for each eighth of the timer left, rounded up, e.g. 100 left gives
        // 13 * 2 = 26.
        assertEquals(score + (left + 7) / 8 * 2, GameEngine.score);
        Game.press(Game.FIRE);
        Game.until(17, 10);
        // The score saved for level 3 is the score including the bonus.
        assertEquals(score + (left + 7) / 8 * 2, GameEngine.readStat(3));
    }

    @Test
    public void wallsPickUpsAndSpikes() throws Exception {
        start();
        int x = player().posX, y = player().posY;
        walk(Game.DOWN, 1);             // the outer wall
        walk(Game.UP, 1);               // the block is a wall too
        assertEquals(x, player().posX);
        assertEquals(y, player().posY);
        walk(Game.RIGHT, 3);
        walk(Game.UP, 1);               // the coin
        assertEquals(50, GameEngine.score);
        // The coin's tile becomes floor, tile 1, once it is taken.
        assertEquals(1, tile(6, 6));
        walk(Game.UP, 1);               // the gem
        // The gem adds 20 to the coin's 50.
        assertEquals(70, GameEngine.score);
        walk(Game.DOWN, 1);             // back over the coin's place: nothing left to score
        walk(Game.UP, 2);
        assertEquals(70, GameEngine.score);
        int health = GameEngine.health;
        walk(Game.UP, 1);               // the spikes
        assertEquals(health - 1, GameEngine.health);
        Game.frames(5);
        walk(Game.DOWN, 1);             // off and on again while blinking: no second heart
        walk(Game.UP, 1);
        assertEquals(health - 1, GameEngine.health);
        // A tile's centre is 24 * index + 12, so column 6 is x 156 and row 3 is y 84.
        assertEquals(24 * 6 + 12, player().posX);
        assertEquals(24 * 3 + 12, player().posY);
    }

    @Test
    public void fireBreaksBlockAndBeatsFacedEnemy() throws Exception {
        start();
        Game.press(Game.FIRE);          // the block above: first hit
        Game.frames(6);
        assertEquals(0, GameEngine.score);
        // After one hit the block turns into tile 8 and scores nothing yet.
        assertEquals(8, tile(3, 6));
        Game.press(Game.FIRE);          // second hit breaks it
        Game.frames(9);
        assertEquals(30, GameEngine.score);
        assertNull(find(8));
        assertEquals(1, tile(3, 6));
        walk(Game.LEFT, 1);             // face the left, where the enemy comes from
        enemyArrives();
        Game.press(Game.FIRE);
        Game.frames(8);
        assertNull(find(7));
        // The block's 30 plus 40 for the enemy.
        assertEquals(70, GameEngine.score);
        walk(Game.RIGHT, 1);
        walk(Game.UP, 1);               // where the block stood is floor now
        assertEquals(24 * 6 + 12, player().posY);
    }

    @Test
    public void enemyPushesAndAttacksWhenNotFaced() throws Exception {
        start();
        walk(Game.RIGHT, 1);            // faces right, away from the enemy
        Actor enemy = enemyArrives();
        int x = player().posX;
        assertTrue(enemy.posX < x);
        Game.press(Game.FIRE);          // fire facing away does not beat it
        Game.frames(3);
        assertSame(enemy, find(7));
        assertEquals(0, enemy.state);
        walk(Game.LEFT, 1);             // cannot walk into it: pushed back
        assertEquals(x, player().posX);
        boolean hit = false;
        for (int i = 0; i < 40 && !hit; i++) {
            Game.frame();
            // State 5 is the player stunned by the attack; it must come within 40 frames.
            hit = player().state == 5;
        }
        assertTrue(hit);                // its attack stuns the player
        Game.frame();
        assertTrue(player().effectTimer > 0);
        assertEquals(0, GameEngine.score);
    }

    @Test
    public void speedBootsDoubleStepAndFirePower() throws Exception {
        start();
        walk(Game.RIGHT, 1);
        walk(Game.UP, 2);
        walk(Game.LEFT, 1);             // the boots on (3, 5)
        assertEquals(1, tile(3, 5));
        Game.press(Game.FIRE);          // the block below breaks with one hit
        Game.frames(9);
        assertEquals(30, GameEngine.score);
        assertEquals(1, tile(3, 6));
        Game.press(Game.RIGHT);
        // With the boots, one frame after the press takes the player from column 3 to 4 (x 108).
        Game.frame();                   // a whole tile in two frames
        assertEquals(24 * 4 + 12, player().posX);
    }

    @Test
    public void timeOutIsGameOver() throws Exception {
        start();
        walk(Game.RIGHT, 3);
        walk(Game.UP, 1);               // the coin, then wait for the clock
        // Screen 12 is the game over once the timer runs out, within 400 frames.
        Game.until(12, 400);
        assertEquals(0, GameEngine.timer);
        assertEquals(50, GameEngine.score);
        // A game lost on time saves no score, even with 50 points taken.
        assertEquals(0, GameEngine.readStat(3));   // nothing saved
    }
}
