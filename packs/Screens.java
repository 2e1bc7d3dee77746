/** The entries outside the levels: music, splash, texts, menu, pages and the pictures around them. */
class Screens {
    static final String[] LEVEL_NAMES = {
            "Whack the moles", "Race to the river", "Fruit rain", "The maze", "Drum beat",
            "Strong arms", "Echo", "Long road", "Mirror, mirror", "Night run"
    };

    static void write() {
        PackWriter.put(0, PackWriter.music());
        PackWriter.put(65, PackWriter.png(120, 60));   // splash, first part
        PackWriter.put(66, PackWriter.png(176, 120));  // splash, second part
        PackWriter.put(109, PackWriter.png(100, 40));  // splash, the picture that slides into the second part
        PackWriter.put(1, PackWriter.png(176, 150));   // splash, third part
        PackWriter.put(13, PackWriter.png(42, 24));    // heart (0,0,24,24) and clock (24,0,18,18)
        PackWriter.put(17, PackWriter.png(150, 80));   // game over
        PackWriter.put(53, PackWriter.png(192, 96));   // behind the game-over picture
        PackWriter.put(101, PackWriter.png(198, 66));  // menu header
        PackWriter.put(102, PackWriter.png(149, 53));  // menu footer
        PackWriter.put(105, PackWriter.png(32, 32));   // text-page background tile
        PackWriter.put(106, PackWriter.png(109, 11));  // digits 0-9 and ':' 6 px apart, the score label at 66
        PackWriter.put(107, PackWriter.png(176, 10));  // bottom overlay of a tall screen
        PackWriter.put(130, PackWriter.png(150, 80));  // level complete
        PackWriter.put(131, PackWriter.png(87, 40));   // the picture in the help page

        PackWriter.put(16, PackWriter.record(
                "Choose a level", "Fire to start",
                // hint words 2-17 (labels 0-15)
                "Missed!", "Ready", "Go!", "Hit!", "Ouch!", "Bonus!", "Miss!", "Good", "Great", "Excellent",
                "Super", "Perfect", "Off beat!", "Late", "In time", "Spot on!",
                LEVEL_NAMES[0], LEVEL_NAMES[1], LEVEL_NAMES[2], LEVEL_NAMES[3], LEVEL_NAMES[4],
                LEVEL_NAMES[5], LEVEL_NAMES[6], LEVEL_NAMES[7], LEVEL_NAMES[8], LEVEL_NAMES[9],
                "", "", "", "Paused", "", "", "",
                "Yes", "No", "Back", "Quit", "Select", "Back", "Please wait..."));

        // menu: the names (record 14) and the items (103): group, parent, name, action, value, save byte, hidden, unused
        PackWriter.put(14, PackWriter.record(
                "Play", "High scores", "Help", "About", "Music on", "Music off", "Exit",
                "New game", "Continue", "Back"));
        int[][] items = {
                {0, 0, 0, 1, 1, -1},     // Play: opens group 1
                {0, 0, 1, 0, 3, -1},     // High scores
                {0, 0, 2, 0, 7, -1},     // Help
                {0, 0, 3, 0, 24, -1},    // About
                {0, 0, 4, 0, 25, 158},   // Music on: shown while byte 158 is 1
                {0, 0, 5, 0, 25, 159},   // Music off: shown while byte 159 is 1
                {0, 0, 6, 0, 16, -1},    // Exit
                {1, 0, 7, 0, 19, -1},    // New game
                {1, 0, 8, 0, 20, 161},   // Continue: shown while a game is under way
                {1, 0, 9, 2, 0, -1},     // Back to the top group
        };
        byte[] menu = new byte[1 + items.length * 8];
        menu[0] = (byte) items.length;
        for (int i = 0; i < items.length; i++)
            for (int c = 0; c < 6; c++) menu[1 + i * 8 + c] = (byte) items[i][c];
        PackWriter.put(103, PackWriter.sized(menu));

        PackWriter.put(12, PackWriter.page("About\n\nBrateNo\nTen little games\nin one.\n\nMade by the\nBrateNo team.\n"));
        PackWriter.put(18, PackWriter.page("Help\n\n" + PackWriter.picture(0, 0, 0) + "\n\n\n"
                + "Pick a level with\nleft and right,\nthen press fire.\n\nEach level tells\nits own keys\nbefore it starts.\n\n"
                + "A heart goes\nwith each mistake.\nWhen the hearts\nare gone, the\ngame is over.\n\n"
                + "* or # pauses.\nThe right soft key\nasks to quit.\n"));
        PackWriter.put(15, PackWriter.page("Quit this level?\n"));
        PackWriter.put(104, PackWriter.page("High scores\n\n"
                + "1st " + PackWriter.field(' ', 6, 'R') + "\n"
                + "2nd " + PackWriter.field(' ', 6, 'R') + "\n"
                + "3rd " + PackWriter.field(' ', 6, 'R') + "\n"));

        for (int level = 0; level < 10; level++) {
            PackWriter.put(78 + level, PackWriter.png(150, 80));  // title picture
            PackWriter.put(110 + level, PackWriter.png(80, 60));  // its picture in the level select
            PackWriter.put(120 + level, PackWriter.page("Level " + (level + 1) + "\n\n" + LEVEL_NAMES[level] + "\n"));
        }
        String[] howTo = {
                "Press the key of\neach target that\nshows: 1 2 3, 4 5 6.\nQuick is worth more.\nMind the bad ones.\n",
                "Up and down change\nlane, fire shoots.\nCatch the bonuses,\ndodge the rest.\n",
                "Left and right move.\nCatch the fruit,\nleave the rotten.\n",
                "Walk to the exit\nwith the arrows.\nFire breaks blocks.\n",
                "Press 4, 5 or 6 as\neach drum note\nreaches the line.\n",
                "Left and right stop\nthe bars. Stop them\nhigh, not over.\n",
                "Watch, then play the\nsame tune with the\nkeys 4, 7 and 1.\n",
                "Up and down change\nlane, fire shoots.\nThe road is long.\n",
                "Watch, then play the\nsame tune with the\nkeys 4, 7 and 1.\n",
                "Up and down change\nlane, fire shoots.\nMind the night.\n",
        };
        for (int level = 0; level < 10; level++) PackWriter.put(2 + level, PackWriter.page(howTo[level]));

        // the level select (scene 77): a stage-1 scene whose script hands over to state 4, where a kind-15
        // actor (script 0) shows the chosen level's picture and best score, and the camera follows it
        PackWriter.put(64, PackWriter.png(96, 24));    // its tile sheet (t 11)
        int[] ground = new int[16 * 9];
        for (int i = 0; i < ground.length; i++) ground[i] = 1 + i % 4;
        PackWriter.put(98, PackWriter.map(16, 9, 3, ground));    // its tile map (m 10)
        PackWriter.put(77, new Scene(1, 6, 0, new int[0], 10, 11)
                .frames()
                .scripts(new int[]{15})
                .b(0, 0, 0, 0, 0, 0, 0).s(0).b(0, 0).s(-1).b(2, 0, 0, 0)   // panel: hidden, no timer
                .b(2, 0, 50, 31)                  // camera 2: follows the picture, centred
                .s(40, 1600, 0, 128)              // lanes from y 60; world width; margins of the repeating ground
                .b(0, 30, 3, 0)                   // layer 0; lanes 45 apart; 3 lanes
                .s(2).b(20, 4)                    // script: state 4
                .bytes());
    }
}
