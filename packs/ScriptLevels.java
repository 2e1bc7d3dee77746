/**
 * The byte-script levels without lanes: level 5 (scene 72, stage 6: two bars to stop) and levels 6
 * and 8 (scenes 73 and 75, stage 4: watch a tune, then play it back with the keys 4, 7 and 1).
 */
class ScriptLevels {
    static void write() {
        writeBars();
        // the notes, four for two rounds: key << 5 | length, all 2 frames long (0x02 key 7, 0x22 key 4, 0x42 key 1)
        writeEcho(6, 73, new int[]{18, 19}, new int[]{60, 120, 114, 120}, 0x22, 0x42, 0x02, 0x22);
        // level 8: the code scales the spawn position by 1.5 here, so (40, 80) lands at (60, 120)
        writeEcho(8, 75, new int[]{24, 25, 26}, new int[]{40, 80, 76, 80}, 0x42, 0x02, 0x22, 0x42);
    }

    /** The panel: a row at the top (slides in from y -18), no timer, no icon; hint words at 50%, 40%. */
    private static Scene panel(Scene scene) {
        // Shared by levels 5, 6 and 8, written after the scripts and before the camera byte.
        return scene.b(0, 0, 0, 0, 0, 26, 0).s(0).b(0, 0).s(-1).b(1, 0, 50, 40);
    }

    /** Level 5 (scene 72, stage 6): a figure (actor 0, kind 17) between two bars (actors 1 and 2, kind 16). */
    private static void writeBars() {
        // Seven 24-pixel frames make 168 across; image 34 is sheet 15 (19 + 15).
        PackWriter.put(34, PackWriter.png(7 * 24, 48));   // the figure: frames 0-6, 24x48 each (sheet t 15)
        PackWriter.put(59, PackWriter.png(48, 24));       // two floor tiles (tile sheet t 6)
        int[] floor = new int[8 * 9];
        // (i + i / 8) % 2 alternates along a row and flips on each new row: row 0 starts with tile
        // 1, row 1 with tile 2.
        for (int i = 0; i < floor.length; i++) floor[i] = 1 + (i + i / 8) % 2;
        // Map 93 is 88 + 5, drawn with tiles 59 (53 + 6): the layer pair (5, 6).
        PackWriter.put(93, PackWriter.map(8, 9, 2, floor)); // a checked floor filling the screen (map m 5)

        // A negative value -k at offset j goes back to j - k + 1: -5 at 11, -11 at 17 and -15 at
        // 21 all land on idle at 7.
        int[] figure = {
                17,                   // kind 17: the figure, actor 0 (it is dropped if it ever reaches 127)
                0, 0, 16 | 32 << 8,   // sheet 0, frame base 0, 16x32 (read as 24x48)
                0, 2, 0,              // (unused), 2 frames a step, (unused)
                0, -2,                // 7: idle
                1, 2, -5,             // 9: the right bar stopped in its band: a cheer, then idle
                3, 4, 3, 4, 3, -11,   // 12: the left bar stopped in its band: a cheer, then idle
                5, 6, 5, -15,         // 18: a miss, then idle
        };
        // The top of the band is raw 48 x 1.5 = 72, and the tolerance of 6 stretches what counts
        // to 78.
        int[] bar = {
                16,                   // kind 16: a bar, left or right of the screen's middle by its x
                8 | 48 << 8,          // 8x48 (read as 12x72: the top of its band)
                6,                    // tolerance: up to 78 still counts, a bar at 80 is over the top
                10, 20, 30,           // points when stopped at 48-53, 54-65, 66-78 (hints Good, Excellent, Perfect)
        };
        // The 50-frame wait outlasts the 40 frames a bar needs to pass 80 at 2 a frame, so no
        // round ends with a bar still filling.
        int[] script = {
                21, 0, 50, 55, 0, 0,     // actor 0: the figure (script 0) at 50%, 55%
                13, 1, 30, 150, 0, 0,    // actor 1: the left bar (script 1) at x 30, its foot at 150 + 39
                13, 1, 134, 150, 0, 0,   // actor 2: the right bar at x 134
                0, 10,                   // wait 10 frames
                17, 3,                   // three rounds:
                4, 1, 1,                 //   the left bar starts filling (2 a frame), stopped by left
                4, 2, 1,                 //   the right bar too, stopped by right
                0, 50,                   //   50 frames: a bar left alone goes over its top at frame 40
                18,                      // next round
                0, 25,                   // wait 25 frames: a player who lost the last heart gets game over
                12,                      // the level is complete
                1,                       // and the script stops
        };
        // Stage 6 with 3 actor slots, one for each spawn. The 14 offsets are 7 pairs, one per
        // figure frame.
        PackWriter.put(72, panel(new Scene(6, 3, 0, new int[]{15}, 5, 6)
                .frames(new int[]{-8, -32, -8, -32, -8, -32, -8, -32, -8, -32, -8, -32, -8, -32}) // frames 0-6: centred, feet on y
                .scripts(figure, bar))
                .b(0)                           // camera 0: still (the bars draw in screen coordinates)
                .s(script.length).b(script)     // initPlainStage: the script
                .bytes());
    }

    /**
     * Levels 6 and 8 (stage 4): actor 0 is the player, actor 1 shows the tune. A note is one script
     * byte, its key in bits 5-6 (0: key 7, 1: key 4, 2: key 1) and its length in frames below; a
     * round adds two notes. Level 8 uses kind 18 (drawn over the third sheet) instead of kind 0.
     */
    private static void writeEcho(int level, int sceneId, int[] sheets, int[] at, int... notes) {
        // Only level 8 uses kind 18, and only it passes a third sheet.
        int kind = level == 8 ? 18 : 0;
        int t = sheets[0];
        // Sheet t is image 19 + t: level 6 writes 37 and 38, level 8 writes 43-45.
        PackWriter.put(19 + t, PackWriter.png(10 * 24, 24));      // the player: frames 0-9, 24x24 each
        PackWriter.put(19 + t + 1, PackWriter.png(10 * 24, 24));  // the one who shows
        if (sheets.length > 2) PackWriter.put(19 + t + 2, PackWriter.png(36, 36)); // kind 18's backdrop (images[2])

        // kind 18 draws the backdrop by frame (Actor.frameOffsets): frames 3-5 and 8-9 have one, 0-2 none
        int[] pairs = new int[2 * 10];
        // The same ten pairs serve both sheets.
        for (int f = 0; f < 10; f++) {
            pairs[2 * f] = -8;        // read as -12: centred
            pairs[2 * f + 1] = -16;   // read as -24: feet on y
        }
        int[] script = {
                16, 2,                   // skyHigh: a round adds 2 notes
                15, 34, 0,               // skyLow: the notes start at byte 34 of this script
                13, 0, at[0], at[1], 0, 4, // actor 0: the player (script 0), state 4 (ready)
                13, 1, at[2], at[3], 0, 4, // actor 1: the one who shows (script 1), state 4
                0, 5,                    // wait 5 frames
                17, 2,                   // two rounds (a failed round adds one):
                4, 1, 5,                 //   actor 1 shows the round's notes
                1,                       //   wait till it is done
                4, 0, 8,                 //   the player's turn
                1,                       //   wait till the player is done (or has missed: the round again)
                18,                      // next round
                0, 25,                   // wait 25 frames: a player who lost the last heart gets game over
                12,                      // the level is complete
                1,                       // and the script stops
        };
        // skyLow's 34 points at the notes, so the script above must stay 34 bytes: 2 + 3 + 6 + 6 +
        // 2 + 2 + 3 + 1 + 3 + 1 + 1 + 2 + 1 + 1.
        if (script.length != 34) throw new IllegalStateException("the notes are not at byte 34");
        byte[] bytes = new byte[script.length + notes.length];
        // Bytes 0-33 come from the script and the rest from notes, each narrowed to a signed byte;
        // 0x42 is 66.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i < 34 ? script[i] : notes[i - 34]);

        // No tile layers; 2 slots, for the player and the one who shows.
        Scene scene = new Scene(4, 2, 0, sheets)
                .frames(pairs, pairs)
                .scripts(echoActor(kind, 0), echoActor(kind, 1));
        panel(scene)
                .b(0)                                  // camera 0: still
                .b(0x60, 0xA0, 0xE0, 0x40, 0x80, 0x40) // the sky's two colours (the script reuses both fields)
                .s(bytes.length);
        // Each byte goes through b, whose range already covers every signed byte.
        for (byte b : bytes) scene.b(b);
        PackWriter.put(sceneId, scene.bytes());
    }

    /** The player or the one who shows: the offsets the repeat game jumps to are the same for both. */
    private static int[] echoActor(int kind, int sheet) {
        // Kind 18 moves the notes to frames 3-5, the misses to 1-2 and the cheer to 8-9, leaving 0
        // idle; the other kinds use 1-7.
        boolean backdrop = kind == 18;  // frames with a backdrop for the notes and the cheer
        int note7 = backdrop ? 3 : 1, note4 = backdrop ? 4 : 2, note1 = backdrop ? 5 : 3;
        int miss = backdrop ? 1 : 4, miss2 = backdrop ? 2 : 5, cheer = backdrop ? 8 : 6, cheer2 = backdrop ? 9 : 7;
        // Offsets 7, 9 and 11 follow the key bits 0, 1 and 2, so the frames must stay in key order
        // 7, 4, 1.
        return new int[]{
                kind,
                sheet, 0, 16 | 16 << 8,   // its sheet, frame base 0, 16x16 (read as 24x24)
                10, 0, 2,                 // 10 points a note (the player's), (unused), 2 frames a step
                note7, -2,                // 7: a key-7 note
                note4, -2,                // 9: a key-4 note
                note1, -2,                // 11: a key-1 note
                0, -2,                    // 13: idle
                miss, miss2, -5,          // 15: a wrong or late key, then idle
                miss, -7,                 // 18: (a late fire, not used here) then idle
                cheer, cheer2, -10,       // 20: the player got the round right (the one who shows), then idle
        };
    }
}
