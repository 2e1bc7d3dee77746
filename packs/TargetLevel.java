/**
 * Level 0 (scene 67), "Whack the moles": a stage-0 scene (GameEngine.initTargetStage, updateTargetStage). Six
 * holes in two rows of three, keyed 1 2 3 and 4 5 6; two kind-10 lids (one per row, drawn from the
 * second tile layer) close the holes between targets. Five frames: the lids, then four frames of
 * kind-0 targets, one of them a bad one (negative points).
 */
class TargetLevel {
    static void write() {
        PackWriter.put(19, PackWriter.png(96, 24));   // targets: good one at x 0-47, bad one at 48-95 (24x24 frames 0, 1)
        PackWriter.put(20, PackWriter.png(96, 24));   // hit/miss effect: frames 0, 1 (hit) and 2, 3 (miss), 24x24
        PackWriter.put(21, PackWriter.png(72, 24));   // panel icon: frames 0 (idle), 1 (hit), 2 (miss), 24x24
        PackWriter.put(54, PackWriter.png(72, 24));   // tiles: 1 ground, 2 hole, 3 lid

        // layer 0 (map 88): 8 x 9 tiles of ground, holes at columns 1, 3, 5 of rows 1 and 5
        int[] ground = new int[8 * 9];
        // All cells get ground first, then the holes overwrite six of them at row * 8 + col: 9,
        // 11, 13 and 41, 43, 45.
        for (int i = 0; i < ground.length; i++) ground[i] = 1;
        for (int row : new int[]{1, 5})
            for (int col : new int[]{1, 3, 5}) ground[row * 8 + col] = 2;
        PackWriter.put(88, PackWriter.map(8, 9, 2, ground));
        // layer 1 (map 99): one row of lids over columns 1, 3, 5; each lid actor draws it at its position
        PackWriter.put(99, PackWriter.map(8, 1, 2, 0, 3, 0, 3, 0, 3, 0, 0));

        // Sheets 0-2 are images 19-21; the layers (0, 1) and (11, 1) are maps 88 and 99, both on
        // tiles 54. Raw positions scale by 1.5 onto the holes: 16, 48 and 80 become 24, 72 and
        // 120, which are columns 1, 3 and 5 and rows 1 and 5. Script 2's offsets 7 and 10 are its
        // frame pairs, each ended by a 127.
        PackWriter.put(67, new Scene(0, 8, 0, new int[]{0, 1, 2}, 0, 1, 11, 1)
                // frame offsets (dx, dy): sheet 0 frames 0-1, sheet 1 frames 0-3, all centred on the position, standing on it
                .frames(new int[]{-8, -16, -8, -16}, new int[]{-8, -16, -8, -16, -8, -16, -8, -16}, new int[0])
                .scripts(
                        // 0: good target: kind 0, sheet 0, frame base 0, 16x16, 10 points, (unused), delay 1; pops up and stays
                        new int[]{0, 0, 0, 16 | 16 << 8, 10, 0, 1, 0, 1, -2},
                        // 1: bad target: frame base 32 (48 on screen), -5 points: pressing it costs a heart
                        new int[]{0, 0, 32, 16 | 16 << 8, -5, 0, 1, 0, 1, -2},
                        // 2: the hit/miss effect (spawnType): sheet 1; hit frames at 7 (spawnDelay), miss frames at 10 (spawnLimit)
                        new int[]{0, 1, 0, 16 | 16 << 8, 0, 0, 1, 0, 1, 127, 2, 3, 127},
                        // 3, 4: lids: kind 10, layer 1, x 0, y 24 (top row) or 120 (bottom row), 20 px a frame
                        new int[]{10, 1, 0, 24, 20},
                        new int[]{10, 1, 0, 120, 20})
                // panel: origin (unused by a row), end x 0% + 30, end y 88%, sheet 2, frame base 0, icon 16x16,
                // no timer, a row (mode 1); icon frames: idle 0 at 0, hit 1 1 1 at 2, miss 2 2 2 at 6
                .b(0, 0, 0, 0, 88, 30, 2).s(0).b(16, 16).s(-1).b(1)
                .b(10, 2, 6, 0, -1, 1, 1, 1, -5, 2, 2, 2, -9)
                .b(50, 45)                     // hint word at 50%, 45%
                .b(0)                          // camera: still
                // stage 0: 6 positions, offset 0, 0, target size 16x16 (a position is its hole's top-left
                // corner: initTargetStage adds half the width and the height, and a target's frames stand on that)
                .b(6, 0, 0, 16, 16)
                .b(16, 16, 49, 48, 16, 1, 80, 16, 51)   // top row: keys '1', '2' (and up), '3'
                .b(16, 80, 2, 48, 80, 8, 80, 80, 5)     // bottom row: '4' (and left), '5' (fire), '6' (and right)
                // quick within 4 frames: +5 and the hint; effect script 2, hit at 7, miss at 10, 16 above the position
                .b(4, 5, 2, 7, 10, -16)
                .b(5)                                   // 5 frames: wait, time shown (x1.5 + 2), script per position
                .b(0, 0, 3, -1, -1, 4, -1, -1)          // the lids, spawned at once
                .b(2, 8, -1, 0, -1, -1, -1, -1)         // a good target at '2'
                .b(2, 8, -1, -1, -1, 1, -1, 0)          // a bad one at '4', a good one at '6'
                .b(2, 8, -1, -1, 0, -1, -1, -1)         // a good target at '3'
                .b(2, 8, -1, -1, -1, -1, 0, -1)         // a good target at '5'
                .bytes());
    }
}
