/**
 * Levels 2 and 4 (scenes 69 and 71): stage-2 scenes (GameEngine.initNoteStage, updateNoteStage) where notes
 * fall down lanes. Level 2's player (kind 11) walks between three lanes and catches what falls in its
 * lane; level 4's player (kind 5) presses the key of a lane as its note crosses the line.
 * Most scene values are scaled by 1.5 when read (MainCanvas.scale or x + (x >> 1)); the comments
 * give the screen values they become.
 */
class NoteLevels {
    static void write() {
        fruitRain();
        drumBeat();
    }

    /** Level 2: three lanes of fruit under a tree; a kind-11 catcher walks between them. */
    static void fruitRain() {
        PackWriter.put(25, PackWriter.png(144, 48));  // the catcher: frames 0 standing, 1-2 walking, 3 hurt, 36x48 each
        PackWriter.put(26, PackWriter.png(48, 24));   // the fruit: apple at 0, pear at 24
        PackWriter.put(27, PackWriter.png(72, 24));   // rotten fruit at 0, gusts to the right at 24 and to the left at 48
        PackWriter.put(56, PackWriter.png(72, 24));   // tiles: 1 leaves, 2 sky, 3 grass
        int[] cells = new int[8 * 9];
        // Index i lies in row i / 8: 0-15 are rows 0-1, 16-63 rows 2-7, and 64-71 row 8.
        for (int i = 0; i < cells.length; i++) cells[i] = i < 16 ? 1 : i < 64 ? 2 : 3;
        // Map 90 is 88 + 2 and the tiles are 53 + 3, matching the layer pair (2, 3) below.
        PackWriter.put(90, PackWriter.map(8, 9, 2, cells));   // 8x9 tiles: two rows of leaves, sky, a row of grass

        // Stage 2 with one actor slot; sheets 6-8 are images 25-27 (19 + t). The counts .b(5, 7)
        // (5 notes of 7 shorts) and .s(6) (six wait and lane pairs) must match the rows after
        // them. lane | note << 3 needs a lane of 0-7: 1 | 3 << 3 is 25.
        PackWriter.put(69, new Scene(2, 1, 0, new int[]{6, 7, 8}, 2, 3)   // sheets 25-27; map 90 on tiles 56
                .frames(
                        new int[]{-12, -32, -12, -32, -12, -32, -12, -32},  // catcher frames 0-3: drawn 18 left of and 48 above its feet
                        new int[]{-8, 0, -8, 0},                            // fruit frames 0-1: centred on the lane (12 left)
                        new int[]{-8, 0, -8, 0, -8, 0})                     // rotten and gust frames 0-2: the same
                .scripts(new int[]{
                        11,          // script 0, the player: kind 11
                        0, 0,        // sheet 0, frame base 0
                        24 | 32 << 8, // frame size 36x48
                        9,           // 9 pixels a frame between lanes (not scaled)
                        4, 20,       // hurt: 4 frames of the hurt frame, then blinks for 20 frames
                        0, 0,        // (unused), delay 0
                        1, 2, -3,    // 9: walking, frames 1 and 2
                        0, 0,        // (unused)
                        0, -2,       // 14: standing
                        0,           // (unused)
                        3, -2})      // 17: hurt
                .b(0, 0, 0, 0, 0, 30, 0).s(0).b(0, 0).s(-1).b(1, 0)   // panel: a row sliding down to (4, 0), no icon, no timer
                .b(50, 30)        // hint words at (88, 58) (kind 11 shows none)
                .b(0)             // camera 0: still
                // the notes: lane change (1 next lane, 2 previous), sheet, x in the sheet, width, height, frame, points
                .b(5, 7).s(
                        0, 1, 0, 16, 16, 0, 10,    // 0 apple: 10 points
                        0, 1, 16, 16, 16, 1, 20,   // 1 pear: 20 points
                        0, 2, 0, 16, 16, 0, -2,    // 2 rotten: two hearts
                        1, 2, 16, 16, 16, 1, -1,   // 3 gust: the catch moves to the next lane; a heart if nothing is there
                        2, 2, 32, 16, 16, 2, -1)   // 4 gust: the catch moves to the previous lane
                // the lanes: 3 of them, drawn from the top (mode 0), 6 notes each at most, all from (+30, +60)
                .b(3, 0, 4, 20, 40)
                .s(0, 0, 40, 8, 0,                // lane 0 at x 30; ends 60 (notes go at 40 px, the catcher stands at 135); 1.5 px a frame
                        30, 0, 40, 8, 0,          // lane 1 at x 75
                        60, 0, 40, 8, 0)          // lane 2 at x 120
                // the sequence: frames to wait, then lane | note << 3
                .s(6).b(5, 0,                     // apple in lane 0
                        30, 1 | 2 << 3,           // rotten in lane 1
                        30, 1 | 3 << 3,           // a gust in lane 1 ...
                        0, 2 | 1 << 3,            // ... with a pear beside it in lane 2
                        30, 2 | 4 << 3,           // a gust in lane 2 back to lane 1, where nothing falls
                        30, 0)                    // apple in lane 0
                .bytes());
    }

    /** Level 4: three drum lanes over the moving background 105; a kind-5 player presses 4, 5 or 6. */
    static void drumBeat() {
        PackWriter.put(31, PackWriter.png(288, 48));  // the drummer: 0 waiting, 1-4 hits, 5 a miss, 48x48 each
        PackWriter.put(32, PackWriter.png(24, 12));   // a short note
        PackWriter.put(33, PackWriter.png(24, 24));   // a long note
        PackWriter.put(58, PackWriter.png(24, 24));   // tile 1: the stage floor
        int[] cells = new int[8 * 9];
        // Only row 8 (indices 64-71) gets tile 1; the other cells stay 0, empty.
        for (int i = 64; i < cells.length; i++) cells[i] = 1;
        // One bit a cell here, so only tiles 0 and 1 fit.
        PackWriter.put(92, PackWriter.map(8, 9, 1, cells));   // 8x9 tiles: empty (the background shows) but the bottom row

        // Sheets 12-14 are images 31-33, and the layer (4, 5) is map 92 on tiles 58. Speeds are in
        // eighths: a lane's 8 is 1 raw pixel, shown as 1.5; the -16 waits set 16 eighths, 2 px,
        // unscaled. The sequence count 8 includes those three speed pairs, and .b(2, 6) declares
        // two notes of six shorts.
        PackWriter.put(71, new Scene(2, 1, 0, new int[]{12, 13, 14}, 4, 5)   // sheets 31-33; map 92 on tiles 58
                .frames(
                        new int[0],           // the drummer is drawn without offsets
                        new int[]{-8, 0},     // short note frame 0: centred on the lane (12 left)
                        new int[]{-8, 0})     // long note frame 0: the same
                .scripts(new int[]{
                        5,           // script 0, the player: kind 5
                        85, 4,       // the line: 85 + 11 long, 4 thick; a note exactly 4 above it is spot on
                        32, 100,     // the line's left end and height: (48, 150)
                        12,          // a note counts from 12 above the line's top to 12 below the line
                        4, 4,        // the line's colour: the best scores of levels 4 and 4
                        1, 3, 5,     // points: late (label 13), in time (14), spot on (15)
                        -21, 75,     // the drummer at (4, 100) (not scaled; drawn 25 further)
                        0,           // sheet 0
                        32 | 32 << 8, // frame size 48x48
                        0,           // (unused)
                        8,           // back to waiting 8 frames after a key
                        0, 0,        // delay 0, (unused)
                        0, -2,       // 19: waiting
                        1, -2,       // 21-27: each hit shows the next of frames 1-4
                        2, -2,
                        3, -2,
                        4, -2,
                        5, -2})      // 29: a miss
                .b(0, 0, 0, 0, 0, 30, 0).s(0).b(0, 0).s(-1).b(1, 0)   // panel: a row sliding down to (4, 0), no icon, no timer
                .b(50, 40)        // hint words at (88, 78)
                .b(0)             // camera 0: still
                // the notes: (unused), sheet, x in the sheet, width, height (the note's length), frame
                .b(2, 6).s(
                        0, 1, 0, 16, 8, 0,     // 0 short note, 24x12
                        0, 2, 0, 16, 16, 0)    // 1 long note, 24x24
                // the lanes: 3 of them, drawn from the top (mode 0), 6 notes each at most, all from (+60, +24)
                .b(3, 0, 4, 40, 16)
                .s(0, 0, 110, 8, 2,               // lane 0 at x 60, key 4 (action 2); notes go 165 px down; 1.5 px a frame
                        24, 0, 110, 8, 8,         // lane 1 at x 96, key 5 or fire (action 8)
                        48, 0, 110, 8, 5)         // lane 2 at x 132, key 6 (action 5)
                // the sequence: frames to wait, then lane | note << 3; a negative wait sets the lane's speed
                .s(8).b(-16, 0, -16, 1, -16, 2,  // every lane: 2 px a frame (16 eighths, which the scene's x1.5 cannot give)
                        5, 0,                     // short notes in lanes 0, 1, 2
                        20, 1,
                        20, 2,
                        20, 1 | 1 << 3,           // a long note in lane 1
                        20, 0)                    // a short note in lane 0
                .bytes());
    }
}
