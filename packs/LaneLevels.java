/**
 * Levels 1, 7 and 9 (scenes 68, 74, 76): stage-1 lane runs (GameEngine.initLaneStage, updateLaneStage).
 * The player (actor 0, kind 1) runs right along three lanes; up and down change lane, fire shoots
 * script 1 (a kind-13 shot). The scene's byte script sends the others in from the right and ends the
 * level with opcode 12; a timer runs meanwhile. Sizes and speeds in the actor scripts are raw: the code
 * scales most of them by 1.5 when it reads them (noted where it matters).
 */
class LaneLevels {
    /**
     * Bit 6 lies above the six bits at() fills, so or-ing it in keeps script and lane intact;
     * at(7, 7) | LEFT is 127, still a signed byte.
     */
    static final int LEFT = 64;   // spawn flag: facing left (8192); a kind-2 enemy then moves left

    static void write() {
        level1();
        level7();
        level9();
    }

    /** The lane byte of the spawn opcodes: script in bits 3-5, lane in bits 0-2. */
    static int at(int script, int lane) {
        // Script and lane must each be 0-7 or they spill into each other or into LEFT; at(2, 1) is
        // 17, and 81 with LEFT.
        return script << 3 | lane;
    }

    /** A size as the headers keep it: width in the low byte, height in the high byte. */
    static int size(int w, int h) {
        // Both must be under 256; size(16, 24) is 16 + 24 * 256 = 6160, which Scene.s writes as
        // one short.
        return w | h << 8;
    }

    /** n frames drawn at the same raw (dx, dy) from the actor's position. */
    static int[] pairs(int n, int dx, int dy) {
        // Frame i's pair sits at 2i and 2i + 1; an n of 0 gives an empty table.
        int[] p = new int[n * 2];
        for (int i = 0; i < n; i++) {
            p[2 * i] = dx;
            p[2 * i + 1] = dy;
        }
        return p;
    }

    /**
     * Concatenates in argument order; n first counts the total, then serves as the write offset.
     */
    static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /**
     * Script 0, the player (kind 1) on sheet 0: 16x24 (24x36 drawn); its speed (4: 6 px a frame), lane
     * change 6 (9 px a frame); flag 2: fire shoots script 1; stunned 12 frames by a hit, then 16
     * frames blinking (no hit counts); frames 0-3 running (from 10), 4 stunned (from 15).
     */
    static int[] player(int speed) {
        // Speed takes the low byte and lane change the high byte, so speed must stay under 256. A
        // negative value -k at offset j goes back to j - k + 1: -5 at 14 returns to 10, and -2 at
        // 16 holds frame 4 at 15.
        return new int[]{1, 0, 0, size(16, 24), speed | 6 << 8, 2, 12, 16, 0, 1,
                0, 1, 2, 3, -5,
                4, -2};
    }

    /**
     * Script 1, the shot (kind 13): 10x2 (15x3 drawn), 11 px a frame (5 more than a player at 6). Kind 13
     * keeps no hit range of its own, so a hit needs the distance under half the enemy's (9 px for 24
     * px wide): 11 plus the fastest enemy's 6 stays under the 17 px that window spans.
     */
    static final int[] SHOT = {13, 10, 2, 11};

    /**
     * A kind-2 enemy on sheet 1: 16x16 (24x24 drawn), frameBase 0, its speed, 4 frames blinking when
     * hit, health, damage (hearts a collision costs), lanes it covers below its own, points, two
     * frames from 12 (delay 2).
     */
    static int[] enemy(int speed, int health, int damage, int lanes, int points, int frame) {
        // The frames sit at 12 and 13, and the -3 at 14 loops back to 12. A lanes value of 0
        // covers only the enemy's own lane.
        return new int[]{2, 1, 0, size(16, 16), speed, 4, health, damage, lanes, points, 0, 2,
                frame, frame + 1, -3};
    }

    /** A kind-3 bonus on sheet 2: 12x12 (18x18 drawn), its points when touched, two frames from 7. */
    static int[] bonus(int frameBase, int points, int frame) {
        // The frames sit at 7 and 8, and the -3 at 9 loops back. frameBase moves the frames along
        // the sheet: 32 puts fuel past the truck.
        return new int[]{3, 2, frameBase, size(12, 12), points, 0, 2, frame, frame + 1, -3};
    }

    /** Script 8, a puff (kind 17) on sheet 1: 16x16 (24x24), frames f and f + 1, then 127 ends it. */
    static int[] puff(int frame) {
        // Unlike the -3 of the enemies, 127 does not loop, so each of the two frames plays once.
        return new int[]{17, 1, 0, size(16, 16), 0, 2, 0, frame, frame + 1, 127};
    }

    /**
     * A 16x9 tile map of 2-bit cells: rows 0-1 sky (tile 1), rows 2-8 ground (tile 2); the last
     * goal columns, rows 2-8, tile 3. The scene repeats columns 0-7 and ends on columns 8-15.
     */
    static byte[] road(int goal) {
        // Row-major: cell (row, col) is row * 16 + col, and road(3) puts tile 3 in columns 13-15.
        int[] cells = new int[16 * 9];
        for (int row = 0; row < 9; row++)
            for (int col = 0; col < 16; col++)
                cells[row * 16 + col] = row < 2 ? 1 : col >= 16 - goal ? 3 : 2;
        // Two bits a cell, so only tiles 0-3 fit.
        return PackWriter.map(16, 9, 2, cells);
    }

    /**
     * The fields after the header, frames and actor scripts: the panel (a row at the top, no icon),
     * the camera (mode 2: follows the player, offX% from the left, lanes from y 60), then
     * initLaneStage's: lanes from y 60 (raw 40), world width (raw: read 1.5 times, then a quarter more), margins of the repeating ground
     * (0 and raw 128: columns 0-7 repeat), layer 0, lanes 45 apart (raw 30), 3 lanes; the byte script.
     */
    static byte[] finish(Scene scene, int timer, int offX, int world, int[] script) {
        // The fields go out in the order loadScene and initLaneStage read them and cannot be
        // reordered. Timer, lane y, world and margins are shorts; the rest are bytes.
        return scene
                .b(0, 0, 0, 17, 1, 0, 0).s(0).b(0, 0).s(timer).b(1, 0, 50, 40)  // panel: row, timer
                .b(2, 0, offX, 31)                                            // camera 2 on actor 0
                .s(40, world, 0, 128)
                .b(0, 30, 3, 0)
                .s(script.length).b(script)
                .bytes();
    }

    /** Level 1, "Race to the river": dogs and coins; the river at the end. World 900 px (raw 480). */
    static void level1() {
        PackWriter.put(22, PackWriter.png(120, 36));  // t 3: the player, frames 0-4 of 24x36
        PackWriter.put(23, PackWriter.png(48, 24));   // t 4: a dog, frames 0-1 of 24x24
        PackWriter.put(24, PackWriter.png(36, 18));   // t 5: a coin, frames 0-1 of 18x18
        PackWriter.put(55, PackWriter.png(72, 24));   // t 2: tiles sky, ground, river
        PackWriter.put(89, road(3));                   // m 1
        // Actor 0 must be the player, so its spawn comes first. Waits after opcode 2 are scaled by
        // 1.5 (10 gives 15), but those of opcode 0 are not.
        int[] script = {
                13, 0, 40, 105, 0, 0,           // the player (script 0) at x 40 in lane 1 (y 105)
                0, 10,                          // wait 10 frames
                2, 10, at(2, 1) | LEFT,         // a dog in lane 1, then wait 15 frames
                2, 10, at(3, 0),                // a coin in lane 0, 15
                2, 10, at(2, 2) | LEFT,         // a dog in lane 2, 15
                2, 14, at(2, 1) | LEFT,         // a dog in lane 1, 21
                2, 10, at(3, 2),                // a coin in lane 2, 15
                2, 20, at(2, 0) | LEFT,         // a dog in lane 0, 30
                12, 1                           // the level is done; the script stops
        };
        // Sheets 3-5 are images 22-24 (19 + t), and the layer pair (1, 2) is map 89 on tiles 55.
        // The world is 480 x 1.5 = 720, plus a quarter: 900.
        PackWriter.put(68, finish(new Scene(1, 16, 0, new int[]{3, 4, 5}, 1, 2)
                .frames(pairs(5, -8, -24), pairs(2, -8, -16), pairs(2, -6, -16))
                .scripts(player(4), SHOT,
                        enemy(2, 1, 1, 0, 10, 0),      // 2: dog, 3 px a frame, 1 health, 1 heart, 10 points
                        bonus(0, 5, 0)),               // 3: coin, 5 points
                240, 20, 480, script));
    }

    /**
     * Level 7, "Long road": chasers from behind, cones, fuel, and a truck (kind 14) with two escorts.
     * World 1131 px (raw 475 gives 891; initLaneStage adds 240 for level 7).
     */
    static void level7() {
        // Per 19 + t, 88 + m and 53 + t: sheets 21-23 are images 40-42, and the layer (7, 8) is
        // map 95 on tiles 61.
        PackWriter.put(40, PackWriter.png(120, 36));  // t 21: the player
        PackWriter.put(41, PackWriter.png(240, 24));  // t 22: 24x24 frames: chaser 0-2, car 3-4, bike 5-6, cone 7, puff 8-9
        PackWriter.put(42, PackWriter.png(102, 30));  // t 23: truck lamp 9x9 at 0 and 9, truck 48x30 at 18, fuel 18x18 at 66, 84
        PackWriter.put(61, PackWriter.png(72, 24));   // t 8: tiles sky, road, finish line
        PackWriter.put(95, road(1));                   // m 7
        // A spawn with wait 0 lets the next opcode run at once, so both chasers are there from the
        // start.
        int[] script = {
                13, 0, 40, 105, 0, 0,           // the player at x 40 in lane 1
                2, 0, at(2, 0),                 // a chaser in lane 0 (from x 0, behind; sets off after 60 frames)
                0, 10,                          // wait 10 frames
                2, 10, at(6, 1),                // fuel in lane 1, then 15 frames
                2, 0, at(2, 2),                 // a chaser in lane 2
                2, 10, at(7, 0),                // a cone in lane 0, 15
                2, 30, at(3, 1) | LEFT,         // the truck in lane 1, escorts in lanes 0 and 2, 45
                2, 10, at(6, 2),                // fuel in lane 2, 15
                2, 10, at(7, 1),                // a cone in lane 1, 15
                2, 10, at(6, 0),                // fuel in lane 0, 15
                2, 20, at(7, 2),                // a cone in lane 2, 30
                2, 20, at(7, 1),                // a cone in lane 1, 30
                12, 1                           // the level is done; the script stops
        };
        // Sheet 2's frame 0 gets (-16, -20): half the truck's raw width and its full height, so
        // the truck stands centred on its position. The fuel frames after it keep the bonus
        // offsets.
        PackWriter.put(74, finish(new Scene(1, 16, 0, new int[]{21, 22, 23}, 7, 8)
                .frames(pairs(5, -8, -24), pairs(10, -8, -16), join(new int[]{-16, -20}, pairs(2, -6, -16)))
                .scripts(player(3), SHOT,               // the player runs 5 px a frame here
                        // 2: chaser (kind 4): speed 10 (15 px a frame), lane change 2 (3 px), stunned 60 frames
                        // (also before it sets off); frames 0-1 running from 8, 2 stunned from 13
                        new int[]{4, 1, 0, size(16, 16), 10 | 2 << 8, 60, 0, 2, 0, 1, -3, 0, 0, 2, -2},
                        // 3: truck (kind 14) on sheet 2: frameBase 12 (18), 32x20 (48x30), 1 px a frame left,
                        // 2 frames blinking, 50 points, frame 0 (lamp and escorts), escorts scripts 4 and 5,
                        // 3 health, 2 hearts
                        new int[]{14, 2, 12, size(32, 20), 1, 2, 50, 0, 4, 5, 3, 2},
                        enemy(1, 1, 1, 0, 15, 3),      // 4: car escort, 2 px a frame, pulls ahead of the truck
                        enemy(1, 1, 1, 0, 15, 5),      // 5: bike escort
                        bonus(32, 10, 1),              // 6: fuel, 10 points (frames 1-2 from 48)
                        new int[]{2, 1, 0, size(16, 16), 0, 4, 1, 1, 0, 5, 0, 4, 7, -2},  // 7: cone, still
                        puff(8)),                      // 8: left by the truck
                320, 20, 475, script));
    }

    /**
     * Level 9, "Night run": bats, boars, an owl, a log across two lanes, stars and the moon; each
     * kind-2 enemy of level 9 leaves script 8 (a puff) behind. The timer leaves 30 frames over the
     * script's 157 (a stun pauses the script 13 frames): two stuns are let off, three lose.
     * World 1100 px (raw 1073 gives 2012; initLaneStage takes 912 off for level 9).
     */
    static void level9() {
        // Sheets 27-29 are images 46-48, and the layer (9, 10) is map 97 on tiles 63.
        PackWriter.put(46, PackWriter.png(120, 36));  // t 27: the player
        PackWriter.put(47, PackWriter.png(216, 24));  // t 28: 24x24 frames: bat 0-1, boar 2-3, owl 4-5, log 6, puff 7-8
        PackWriter.put(48, PackWriter.png(72, 18));   // t 29: star 0-1, moon 2-3 of 18x18
        PackWriter.put(63, PackWriter.png(72, 24));   // t 10: tiles night sky, ground, home
        PackWriter.put(97, road(2));                   // m 9
        // The timer's 157 is the first wait of 10 plus the spawn waits, 98 scaled by 1.5 to 147.
        // The 30 frames over cover two 13-frame stuns (26) but not three (39).
        int[] script = {
                13, 0, 40, 105, 0, 0,           // the player at x 40 in lane 1
                0, 10,                          // wait 10 frames
                2, 8, at(2, 0) | LEFT,          // a bat in lane 0, then 12 frames
                2, 8, at(3, 2) | LEFT,          // a boar in lane 2, 12
                2, 10, at(2, 1) | LEFT,         // a bat in lane 1, 15
                2, 8, at(5, 2),                 // a star in lane 2, 12
                2, 8, at(2, 0) | LEFT,          // a bat in lane 0, 12
                2, 10, at(3, 2) | LEFT,         // a boar in lane 2, 15
                2, 8, at(4, 1) | LEFT,          // an owl in lane 1, 12
                2, 8, at(2, 0) | LEFT,          // a bat in lane 0, 12
                2, 10, at(6, 0),                // the moon in lane 0, 15
                2, 20, at(7, 1),                // a log in lanes 1 and 2, 30
                12, 1                           // the level is done; the script stops
        };
        // creatures drawn centred on their lane (dy -8, -12 drawn): what they leave lands in the lane
        PackWriter.put(76, finish(new Scene(1, 16, 0, new int[]{27, 28, 29}, 9, 10)
                .frames(pairs(5, -8, -24), pairs(9, -8, -8), pairs(4, -6, -16))
                .scripts(player(4), SHOT,
                        enemy(2, 1, 1, 0, 10, 0),      // 2: bat
                        enemy(1, 2, 8, 0, 30, 2),      // 3: boar, 2 px a frame, 2 health, 8 hearts, 30 points
                        enemy(4, 1, 1, 0, 20, 4),      // 4: owl, 6 px a frame, 20 points
                        bonus(0, 5, 0),                // 5: star
                        bonus(0, 20, 2),               // 6: moon
                        new int[]{2, 1, 0, size(16, 16), 0, 4, 2, 1, 1, 20, 0, 4, 6, -2},  // 7: log, still, 2 lanes
                        puff(7)),                      // 8: left by each enemy
                157 + 30, 20, 1073, script));
    }
}
