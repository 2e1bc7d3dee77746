/**
 * Level 3, "The maze": a stage-3 scene (70, initMazeStage / updateMazeStage). The player walks a small tile
 * map up to the exit; a block stands in the way of a shortcut and an enemy walks in from the left
 * along the bottom row.
 */
class TileLevel {
    // tile values of the map (a cell's value indexes the tile-attribute table; 1-based in the tile sheet)
    static final int FLOOR = 1, WALL = 2, EXIT = 3, COIN = 4, GEM = 5, BOOTS = 6, SPIKES = 7, BLOCK = 8, RUG = 9;

    /**
     * Sheet ids 28, 29, 30 and 57 are the pictures the scene calls t 9, 10, 11 and 4; the map goes
     * in as 91 (m 3) and the scene as 70.
     */
    static void write() {
        // Frame counts follow from the widths: 144 / 24 = 6 frames, 48 / 24 = 2. The frames(...)
        // counts in the scene must match these.
        PackWriter.put(28, PackWriter.png(144, 24));   // player sheet (t 9): 6 frames of 24x24
        PackWriter.put(29, PackWriter.png(48, 24));    // block sheet (t 10): 2 frames
        PackWriter.put(30, PackWriter.png(144, 24));   // enemy sheet (t 11): 6 frames
        PackWriter.put(57, PackWriter.png(216, 24));   // tile sheet (t 4): tiles 1-9, 24x24 each

        // These short aliases keep each map row readable as 8 cells. BLOCK has no alias because no
        // map cell uses it; the block actor puts that tile under itself.
        final int F = FLOOR, W = WALL, X = EXIT, C = COIN, G = GEM, S = BOOTS, H = SPIKES, R = RUG;
        // The map has 8 columns and 9 rows, so 72 values. At 4 bits a cell every tile value must
        // stay within 0-15, and RUG at 9 fits.
        PackWriter.put(91, PackWriter.map(8, 9, 4,     // map (m 3): 8 x 9 tiles, 4 bits a cell
                W, W, W, W, W, W, W, W,
                W, F, F, F, X, F, F, W,    // the exit at the top of the middle column
                W, F, W, W, F, W, W, W,
                W, F, W, F, F, F, H, W,    // spikes on the way back from the pick-ups
                W, F, W, W, R, W, F, W,
                W, F, F, S, F, W, G, W,    // speed boots, a gem
                W, F, W, F, F, W, C, W,    // the block stands on (3, 6); a coin
                W, F, F, F, F, F, F, W,    // the player starts on (3, 7); the enemy walks this row
                W, W, W, W, W, W, W, W));

        // The same offset pair goes on every frame: repeat(centred, 6) gives 12 ints, one pair for
        // each of the 6 frames.
        int[] centred = {-8, -8};                       // each frame drawn centred on the actor (24x24)
        // The sheets {9, 10, 11} become sheets 0, 1, 2 in the scripts. The tile-attribute row
        // begins with a count of 10, for tile values 0 to 9; a new tile value needs one more entry
        // and a larger count. The timer of 320 ticks is 40 s, so 8 ticks make a second. With the
        // time bonus, 80 ticks left are worth 20 points.
        PackWriter.put(70, new Scene(3, 3, 0, new int[]{9, 10, 11}, 3, 4)
                .frames(repeat(centred, 6), repeat(centred, 2), repeat(centred, 6))
                .scripts(
                        new int[]{6,                     // script 0, the player (kind 6)
                                0, 0, 16 | 16 << 8,      // sheet 0, frame base 0, 16x16 (24x24 on screen)
                                4,                       // speed 4: 6 px a frame, a tile in 4 frames
                                2,                       // flag 2: may fire
                                40 << 8 | 4,             // after a hurt: 4 frames stunned, then 40 blinking
                                100,                     // speed boots last 100 ticks
                                0, 0,                    // (unused)
                                2,                       // animation delay
                                1, 2, -3,                // 11: walking up or down
                                3, 4, -3,                // 14: walking sideways
                                5, -2,                   // 17: firing, hurt
                                0, -2},                  // 19: standing
                        new int[]{8,                     // script 1, the block (kind 8)
                                1, 0, 16 | 16 << 8,      // sheet 1, frame base 0, 24x24
                                30,                      // score when broken
                                2,                       // hits it takes
                                BLOCK,                   // the tile it puts under itself (a wall)
                                0,                       // (unused)
                                3,                       // animation delay
                                0, -2, 0, 0, 0,          // 9: standing (11-13 unused)
                                1, -2},                  // 14: hit
                        new int[]{7,                     // script 2, the enemy (kind 7)
                                2, 0, 16 | 16 << 8,      // sheet 2, frame base 0, 24x24
                                2,                       // speed 2: 3 px a frame
                                40,                      // score when beaten
                                30,                      // frames it waits: before walking in, before each attack
                                6,                       // frames it blinks when beaten
                                0,                       // (unused)
                                2,                       // animation delay
                                0, 1, 0, 1, -5,          // 10: walking
                                2, -2,                   // 15: standing
                                3, 4, 127,               // 17: attacking, once
                                5, -2})                  // 20: beaten
                .b(0, 0, 0, 0, 2, 26, 0).s(0).b(0, 0)    // panel: a row at the top left (panel sheet unused)
                .s(320)                                  // timer: 320 ticks (0:40)
                .b(1, 0, 50, 40)                         // panel mode 1 (row), no icon; hint at 50%, 40%
                .b(3, 0)                                 // camera 3: follows actor 0
                // tile attributes by tile value: odd wall, 64 32 16 pick-ups, 8 hurts, 2 exit, 0 and 4 floor
                .b(10, 0, 0, 1, 2, 64, 32, 16, 8, 1, 4)  // values 0 (empty) to 9 (rug)
                .b(2)                                    // time bonus: 2 points for each 8 ticks left
                .b(3,                                    // the actors: script, column, row, first state
                        0, 3, 7, 0,                      // the player
                        1, 3, 6, 0,                      // the block
                        2, 0, 7, 0)                      // the enemy (starts just left of the view)
                .bytes());
    }

    /**
     * Returns pair laid end to end times times. With times 0, or an empty pair, the result is an
     * empty array.
     */
    private static int[] repeat(int[] pair, int times) {
        int[] out = new int[pair.length * times];
        // i % pair.length cycles through the pair. An empty pair makes out empty, so the loop
        // never runs and no division by zero happens.
        for (int i = 0; i < out.length; i++) out[i] = pair[i % pair.length];
        return out;
    }
}
