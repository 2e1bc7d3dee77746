/*
 * Runs a small phone game built on static state. It shows the splash, menu, level-intro,
 * level-complete and game-over screens, loads a scene from the resource pack a little per frame,
 * then updates and draws it every frame, including a score/health/timer panel, a camera and a
 * byte-code script interpreter. loadScene must be called each frame until it returns true, then
 * renderScene runs the stage picked by the stage field, and unloadScene drops the per-scene data.
 * Each stage's phase ends in result 11 (phase 2) or 12 (phase 3) after delay frames. Scores,
 * per-level stats and health persist through MainCanvas byte offsets.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    /* fields */
    public static int score = 0;
    /**
     * Selected level; updateMenu keeps it in 0..9. It picks the level-name text 18+level, the
     * intro image 78+level and the stat slot written by raiseStat.
     */
    public static int level;

    /**
     * Bit cursor into bitData for readBits; setBitData resets it to 0.
     */
    public static int bitPos;

    /**
     * Packed tile indexes of the layer being built by loadLayer.
     */
    public static byte[] bitData;

    /**
     * The 42 strings read by the constructor: 0-1 menu lines, 2-17 become labels, 18+level the
     * level names, 31 the pause text, 39 and 40 the menu soft-key labels.
     */
    public static String[] texts;

    /**
     * Frame counter shared by the splash, level-intro, level-complete and game-over screens; each
     * start method resets it.
     */
    public static int splashFrame;
    /**
     * Y of subImage as it slides down in the splash's second part; it starts four screen heights
     * above the top.
     */
    public static int scrollY;

    /**
     * Full-screen picture of whichever screen is active; also the tiled background of the note
     * stage on level 4.
     */
    public static Image mainImage;
    public static Image subImage;

    /**
     * Player health; applyDamage lowers it and saves it at saved byte 160. A new game sets it to
     * 15.
     */
    public static int health;
    /**
     * Stage countdown in frames; the panel shows timer >> 3 as seconds, so 8 frames make one
     * second. -1 (set at scene start) hides the clock and disables the countdown.
     */
    public static int timer;
    /**
     * True once loadScene has read the scene header; unloadScene clears it so the next scene reads
     * its own header.
     */
    public static boolean loaded = false;
    /**
     * 0 or 1, toggled by drawPause; while it is 1 renderScene draws a frozen frame and advances
     * nothing.
     */
    public static int paused = 0;
    /**
     * False while the menu screen is active, which stops drawPause from reading pause keys.
     */
    public static boolean ready = true;
    /**
     * Menu lines while the menu is up, or the single pause text while paused.
     */
    public static String[] menuItems;

    /**
     * Values 0-4 and 6 have their own init, update and unload methods; any other value finishes
     * loading at once and draws only the overlay.
     */
    public static int stage;   // scene type
    /**
     * Stage state: 0 playing, 1 target-stage hit window, 2 countdown to result 11, 3 countdown to
     * result 12.
     */
    public static int phase;
    /**
     * Open stream over the scene entry; every byte read from it must follow the entry's order, and
     * each stage init sets it to null after its last field.
     */
    public static PackReader reader;
    /**
     * Load step of loadScene: 0-5 are shared, 6 is the stage's own data.
     */
    public static int step;
    /**
     * Top-left of the view in world pixels, subtracted by every draw call.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * One tile-set image per layerCount, read in load step 0.
     */
    public static Image[] images;
    public static int layerCount;
    /**
     * Tile map layers; layer 0 is the one drawn and used for camera bounds.
     */
    public static TileMap[] layers;
    /**
     * Read from the header as the number of tile map layers, so it sizes layers; the target stage
     * also compares it with 1 to choose forward or reverse actor drawing.
     */
    public static int renderMode;
    /**
     * Position within images (step 0) or layers (step 1) during loading.
     */
    public static int loadIndex;

    /**
     * Active actors sit packed in slots 0..actorCount-1; removeActor moves the last active one
     * into a freed slot, so the order is not kept.
     */
    public static Actor[] actors;  // actor pool
    public static int actorCount;  // number of active actors
    /**
     * Pool size read from the scene header; allocActor returns -1 once all slots are in use.
     */
    public static int actorCapacity;

    /**
     * Number of timeline entries of the target or note stage; frameIndex is the next entry and
     * frameData holds them.
     */
    public static int frameTotal;
    public static int frameIndex;
    public static byte[] frameData;

    /**
     * Per-scene table read in load step 2. Its byte at a sheet index gives the start of that
     * sheet's (x, y) frame offset pairs.
     */
    public static byte[] tileData;
    /**
     * Frame countdown used by the phases of every stage.
     */
    public static int delay;
    /**
     * Sky stage ground and sky colours. The target stage reuses skyLow as a frame count since the
     * last spawn, and script ops 15 and 16 overwrite them.
     */
    public static int skyLow;
    public static int skyHigh;
    /**
     * True while the target stage accepts one key press; cleared on the first press that matches a
     * hole.
     */
    public static boolean awaitingHit;

    /* scripted input */
    public static int forcedKey = 0;
    /**
     * Key that readKey returns while forcedKey is nonzero; script ops 6 and 7 set and clear it,
     * and -1 means no key.
     */
    public static int pendingKey = -1;
    public static int lastKey = -1;

    /**
     * Counts frames that were updated; drives the background scroll and the blink of flipped
     * notes.
     */
    public static int tick = 0;

    /**
     * Strip drawn at the screen bottom each frame when overlayY is above 0.
     */
    public static Image overlayImage;
    public static int overlayY;

    /**
     * The target stage's hint tile shows while hintVisible; hintOffset is how far it has slid up,
     * at 4 pixels a frame up to 24.
     */
    public static boolean hintVisible = true;
    public static int hintOffset;
    /**
     * Panel anchor from load step 4; mode 0 slides the panel left towards it.
     */
    public static int levelOriginX;
    public static int levelOriginY;
    /**
     * Panel anchor for mode 1; the panel slides down until panelY reaches endY.
     */
    public static int endX;
    public static int endY;
    /**
     * Current panel position; setPanelMode places it and drawPanel slides it a few pixels per
     * frame.
     */
    public static int panelX;
    public static int panelY;
    /**
     * Image index and pixel offset of the first frame of the panel's animated sprite.
     */
    public static int panelImageIndex;
    public static int panelBaseFrame;
    public static int panelMode;
    public static int panelOffX;
    public static int panelOffY;
    public static int labelOffX;
    public static int labelOffY;
    /**
     * Vertical jolt of the heart and health number: set to 4 on damage, then halved and negated on
     * each panel draw, giving 4, -2, 1, 0.
     */
    public static int bounce;
    public static int iconX;
    public static int iconY;
    public static int healthX;
    public static int healthY;
    public static int actionX;
    public static int actionY;
    public static int clockX;
    public static int clockY;
    public static int timerDigitX;
    public static int timerDigitY;
    /**
     * Frame list of the panel sprite; a negative entry jumps back by its value. actionIndex is the
     * current entry, -1 when there is none.
     */
    public static byte[] actionBytes;
    public static int actionIndex;
    public static int spriteW;
    public static int spriteH;
    /**
     * Entry at which the panel animation restarts after a hit (actionLoop) or a miss (actionStop).
     */
    public static int actionLoop;
    public static int actionStop;
    public static Image heartImage;
    public static Image digitsImage;
    public static String[] labels;
    public static int hintX;
    public static int hintY;
    /**
     * Index into labels of the message shown under the panel, -1 for none; hintTimer counts the
     * panel draws left before it hides.
     */
    public static int hintIndex;
    public static int hintTimer;
    /**
     * Camera rule used by updateCamera: 0 stays put, 1 fixed position, 2 eased follow, 3 centred
     * follow, 4 scripted path. Script op 9 and setCameraMode change it.
     */
    public static int cameraMode;
    public static int prevCameraMode;
    /**
     * Actor slot followed by camera modes 2 and 3, with the screen offset used by mode 2.
     */
    public static int followActor;
    public static int followOffX;
    public static int followOffY;
    /**
     * Camera position for mode 1 in pixels; in mode 4 in quarter pixels (shifted left by 2).
     */
    public static int scrollX;
    public static int scrollYPos;
    /**
     * Per-frame movement of the mode 4 path in quarter pixels.
     */
    public static int scrollDx;
    public static int scrollDy;
    /**
     * Speed of the current path step; accum adds it each frame to measure the distance covered.
     */
    public static int speedX;
    public static int accum;
    /**
     * Tiles to cover before the next path step; stepIndex is the next entry of pathSteps.
     */
    public static int stepLimit;
    public static int stepIndex;
    /**
     * Last easing step of camera mode 2; the menu ignores keys while its size is 32 or more.
     */
    public static int lastCamDelta;
    /**
     * Path of camera mode 4, one short per step.
     */
    public static short[] pathSteps;
    /**
     * Vertical origin of the lanes: lane n sits at y = baseX + stepSize * n, and camera mode 2
     * also derives its y from it.
     */
    public static int baseX;
    /**
     * World width used by the lane stage for background wrapping and for clamping camera mode 2.
     */
    public static int worldWidth;
    /**
     * Lane background wrap: up to marginLeft the layer scrolls normally, then a marginLen-wide
     * section repeats.
     */
    public static int marginLeft;
    public static int marginLen;
    public static int stepSize;
    /**
     * Number of lanes drawn by drawActorsOverlay.
     */
    public static int columns;
    /**
     * Width of the lane layer minus both margins; drawLayer starts showing the final part of the
     * layer once the distance left to worldWidth is at most this.
     */
    public static int scrollRange;
    /**
     * Target count of the target stage; positions holds three ints per target: x, y and the key
     * action that hits it.
     */
    public static int holeCount;
    public static int widthHint;
    public static int heightHint;
    public static int[] positions;
    /**
     * A hit within pathLength frames of a spawn earns pathBonus extra points.
     */
    public static int pathLength;
    public static int pathBonus;
    /**
     * Kind of the effect actor spawned after each hit or miss, with the spawn-delay fields and its
     * vertical offset from the target.
     */
    public static int spawnType;
    public static int spawnDelay;
    public static int spawnLimit;
    public static int spawnOffset;
    /**
     * Seven ints per note emitter: 0 x, 1 y, 2 end depth, 3 speed, 5 tail slot, 6 head slot.
     */
    public static int[] emitters;
    /**
     * Ring buffer of emitterSlots pairs per emitter: the note's frame id and the distance it has
     * travelled.
     */
    public static int[] emitterData;
    /**
     * tileRows rows of tileStride shorts describing note images: 1 image index, 2 source x, 3
     * width, 4 height, 5 offset frame.
     */
    public static short[] tileInfo;
    public static int tileRows;
    public static int tileStride;
    public static int emitterCount;
    /**
     * 0 draws notes relative to their emitter and the camera; any other value maps the distance
     * onto screen height.
     */
    public static int emitterMode;
    /**
     * Ring slots per emitter; emitterFrame writes at the head and updateEmitters releases from the
     * tail.
     */
    public static int emitterSlots;
    /**
     * Origin added to every emitter position; on level 10 a frame is drawn around it.
     */
    public static int emitterX;
    public static int emitterY;
    /**
     * One property byte per tile value; bit 0 set means blocked. Tile values at or above
     * tilePropertyCount have no properties.
     */
    public static byte[] tileProperties;
    public static int tilePropertyCount;
    /**
     * Points added per 8 timer units left when the maze stage is cleared.
     */
    public static int timeBonus;
    /*  script vm  */
    public static int stateFlag;
    /**
     * State saved by setScriptState for restoreScriptState; stateFlag itself is 0 waiting, 1
     * running, 2 halted, 3 waiting for pauseCounter, 4 showing the level marker.
     */
    public static int prevStateFlag;
    /**
     * Frames left in script state 0.
     */
    public static int waitTicks;
    /**
     * Read position of the script in scriptBytes.
     */
    public static int bytePos;
    /**
     * Script state 3 resumes once this is 0.
     */
    public static int pauseCounter;
    /**
     * Script loop: loopCount passes left, loopStart the byte just after op 17's count.
     */
    public static int loopCount;
    public static int loopStart;
    /**
     * Level for which script state 4 last spawned its marker; -1 after entering the menu so the
     * camera is placed once.
     */
    public static int shownLevel;
    /**
     * Script of the lane, sky or plain stage, read in load step 6.
     */
    public static byte[] scriptBytes;

    public GameEngine(MainCanvas mainCanvas) {

        // load the text table
        texts = new String[42];
        // Fills the static text table and loads the heart and digit strips used by drawPanel and
        // drawNumber, so one instance must exist before any panel is drawn.
        for (int i = 0; i < texts.length; i++) {
            texts[i] = MainCanvas.readString(16, i);
        }

        heartImage = PackReader.loadImage(13);

        digitsImage = PackReader.loadImage(106);

    }

    private static void saveHealth(int newHealth) {
        // One byte at saved offset 160; enterScene(20) reads it back when continuing.
        MainCanvas.writeSaved(160, 1, newHealth);
    }

    private static void writeStat(int levelID, int statValue) {

        // Four bytes per level from offset 162, so level 9 uses 198-201.
        MainCanvas.writeSaved(162 + levelID * 4, 4, statValue);

    }

    public static int readStat(int levelID) {
        return MainCanvas.readSaved(162 + (levelID << 2), 4);
    }

    private static void raiseStat(int levelID, int score) {

        // Keeps only the best score of each level.
        if (readStat(levelID) < score) {
            writeStat(levelID, score);
        }

    }

    /**
     * Merges the pending score at saved byte 12 into the three best scores at bytes 0, 4 and 8,
     * then zeroes the pending slot.
     */
    private static void saveBestScore() {

        int i;
        int temp;

        /* the pending score: 4 bytes at byte 12 */
        int newScore = MainCanvas.readSaved(12, 4);

        // Read 3 top scores
        int[] topScores = new int[3];
        for (i = 0; i < 3; i++) {
            topScores[i] = MainCanvas.readSaved(i << 2, 4);
        }

        // Insert newScore into top 3 list
        for (i = 0; i < 3; i++) {
            // The pending value ripples down the list. With tops 500, 300, 100 and a new 400: slot
            // 1 becomes 400 carrying 300, slot 2 becomes 300 carrying 100, which drops out. An
            // equal value never swaps, so a tie lands below the existing entry.
            if (newScore >= topScores[i] && newScore != topScores[i]) {
                temp = newScore;
                newScore = topScores[i];
                topScores[i] = temp;
            }
        }

        // Write the updated top scores
        for (i = 0; i < 3; i++) {
            MainCanvas.writeSaved(i << 2, 4, topScores[i]);
        }

        // Reset the pending score slot
        MainCanvas.writeSaved(12, 4, 0);

    }

    /**
     * Sum of the ten per-level best scores; drawLevelComplete stores it as the pending score that
     * saveBestScore later merges.
     */
    private static int totalStats() {

        int sum = 0;

        for (int levelID = 0; levelID < 10; levelID++) {
            sum += readStat(levelID);
        }

        return sum;
    }

    public final boolean startSplash() {

        // Always returns true; a load failure only shows an alert for two seconds.
        splashFrame = 0;
        try {
            mainImage = PackReader.loadImage(65);
        }
        catch (Exception e) {
            e.printStackTrace();
            showError("init");
        }

        return true;

    }

    public static void unloadSplash() {
        mainImage = null;
        subImage = null;
    }

    public final int drawSplash(Graphics graphics) {

        int imageX;
        int imageY;
        int imageY2 = 0;
        int skipRequested = 0;

        // Subtraction binds tighter than the shift, so this is (screen - image) / 2, which centres
        // the image: 176 - 100 >> 1 = 38.
        imageX = MainCanvas.screenWidth - mainImage.getWidth() >> 1;
        imageY = MainCanvas.screenHeight - mainImage.getHeight() >> 1;
        // Action 8 or 4 skips to the next part of the splash.
        int pendingAction = MainCanvas.getPendingAction();

        /* frames 0-29: white, 30-89: blue above and white below, 90-119: black */
        switch (splashFrame / 30) {

            // splashFrame is divided before it is incremented, so each background covers 30
            // frames.
            case 0:
                fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, -1);
                break;
            case 1:
            case 2:
                fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, imageY, -14557441);
                fillRectColor(graphics, 0, imageY + mainImage.getHeight(), MainCanvas.screenWidth, imageY, -1);
                break;
            case 3:
                fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, -16777216);
                break;
            default:
                break;
        }

        try {
            graphics.drawImage(mainImage, imageX, imageY, 0);   // draw splash mainImage
        }
        catch (Exception e) {
            e.printStackTrace();
            showError(e.toString());
        }

        splashFrame++;

        if (pendingAction == 8 || pendingAction == 4) {
            skipRequested = 1;
        }

        if (splashFrame < 31) {

            // Text is centred assuming it is 66 pixels wide.
            graphics.drawString("Presents...", imageX + (mainImage.getWidth() - 66) / 2, imageY + mainImage.getHeight() + 1, 0);

            // Entering the second part loads its two pictures and starts subImage four screen
            // heights above the top.
            if (skipRequested != 0 || splashFrame == 30) {
                mainImage = PackReader.loadImage(66);
                subImage = PackReader.loadImage(109);
                splashFrame = 30;
                scrollY = -(MainCanvas.screenHeight << 2);
            }

        } else if (splashFrame < 91) {

            // Each frame moves by one twentieth of the distance to the resting place. With a 208
            // screen and resting place 100, the step is (100 + 832) / 20 = 46, so after 20 frames
            // y is 88 and the next frame clamps it to 101.
            imageY2 = (imageY + mainImage.getHeight() - subImage.getHeight() + (MainCanvas.screenHeight << 2)) / 20;

            scrollY += imageY2;

            if (scrollY > imageY + mainImage.getHeight() - subImage.getHeight() + 1) {
                scrollY = imageY + mainImage.getHeight() - subImage.getHeight() + 1;
            }

            graphics.drawImage(subImage, MainCanvas.screenWidth - subImage.getWidth() >> 1, scrollY, 0);
            // Text is centred assuming it is 90 pixels wide, 32 pixels above the bottom.
            graphics.drawString("\u00a9ACME GAMES 2003", (MainCanvas.screenWidth - 90) / 2, MainCanvas.screenHeight - 32, 0);

            if (skipRequested != 0 || splashFrame == 90) {
                mainImage = PackReader.loadImage(1);
                splashFrame = 90;
            }

        } else {

            // Returns 1 after frame 120 or on skip; -1 means keep calling.
            if (skipRequested != 0 || splashFrame == 120) {
                return 1;
            }

        }

        return -1;
    }

    private static void showError(String message) {
        // Shows the message, then blocks the calling thread for two seconds.
        Alert alert = new Alert(message);
        Display.getDisplay(MainCanvas.midlet).setCurrent(alert);

        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    public final boolean loadScene(final int sceneIndex) {

        boolean done = false;

        // The header is read once per scene; its fields must be read in this order: a skipped int,
        // stage, a skipped byte, actor capacity, overlay flag, image count, layer count.
        if (!loaded) {

            renderMode = 0;
            layerCount = 0;
            loadIndex = 0;
            step = 0;

            cameraY = 0;
            cameraX = 0;
            score = 0;
            timer = -1;
            forcedKey = 0;

            // Scene n lives at pack entry 67 + n; the menu background is scene 10.
            reader = PackReader.open(sceneIndex + 67);
            reader.readInt();
            stage = reader.readByte();
            reader.readByte();
            actorCount = 0;
            actorCapacity = reader.readByte();
            actors = new Actor[actorCapacity];

            for (int i = 0; i < actorCapacity; i++) {
                actors[i] = new Actor();
                actors[i].index = i;
            }

            // The overlay is used only when the flag byte is set and the screen is at least 210
            // tall; otherwise overlayY 0 keeps renderScene from drawing it.
            if (unsignedByte(reader.readByte()) != 0 && MainCanvas.screenHeight >= 210) {

                overlayImage = PackReader.loadImage(107);
                overlayY = MainCanvas.screenHeight - overlayImage.getHeight();
            } else {
                overlayY = 0;
            }

            layerCount = reader.readByte();

            images = new Image[layerCount];
            renderMode = reader.readByte();
            layers = new TileMap[renderMode];
            loaded = true;
        }

        // Loads one step per call; cases 0 and 1 fall through once their
        // loop is finished. After step 5 the scene type's own loader runs.
        switch (step) {

            case 0:
                if (loadIndex < layerCount) {

                    byte tileSetID = reader.readByte();
                    images[loadIndex++] = loadTileImage(tileSetID);

                    break;
                }

                loadIndex = 0;
                step++;

            case 1:
                if (loadIndex < renderMode) {

                    byte tileIndexMapID = reader.readByte();
                    byte tileSetID = reader.readByte();
                    layers[loadIndex++] = loadLayer(tileIndexMapID, tileSetID);
                    break;
                }

                loadIndex = 0;
                step++;

            case 2:
                // One unsigned length byte, so the table holds at most 255 bytes.
                int bytesAhead = unsignedByte(reader.readByte());
                tileData = reader.readBytes(bytesAhead);
                step++;
                break;
            case 3:
                Actor.loadScript();
                step++;
                break;

            case 4:
                // Positions are percentages of the screen: a byte of 50 on a 176-wide screen gives
                // 88.
                levelOriginX = reader.readByte() * MainCanvas.screenWidth / 100;
                levelOriginY = reader.readByte() * MainCanvas.screenHeight / 100;
                levelOriginY += reader.readByte();
                // Leaves the larger half: 75 becomes 75 - 37 = 38.
                levelOriginY -= levelOriginY >> 1;
                endX = reader.readByte() * MainCanvas.screenWidth / 100;
                endY = reader.readByte() * MainCanvas.screenHeight / 100;
                endX += reader.readByte();
                panelImageIndex = reader.readByte();
                panelBaseFrame = readShort();
                spriteW = reader.readByte();
                spriteH = reader.readByte();
                spriteW = MainCanvas.scale((short) spriteW);
                spriteH = MainCanvas.scale((short) spriteH);
                timer = readShort();

                byte mode = reader.readByte();
                byte actionCount;
                // A count of 0 sets every action index to -1, which hides the panel sprite.
                if ((actionCount = reader.readByte()) > 0) {
                    actionLoop = reader.readByte();
                    actionStop = reader.readByte();
                    actionBytes = reader.readBytes(actionCount);
                    actionIndex = 0;
                } else {
                    actionIndex = -1;
                    actionStop = -1;
                    actionLoop = -1;
                }

                setPanelMode(mode);
                bounce = 0;
                labels = new String[16];

                // Labels are texts 2-17, indexed by setHintIndex.
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = texts[i + 2];
                }

                hintIndex = -1;
                hintX = reader.readByte() * MainCanvas.screenWidth / 100;
                hintY = reader.readByte() * MainCanvas.screenHeight / 100;
                step++;
                break;

            case 5:
                cameraMode = reader.readByte();

                switch (cameraMode) {

                    case 1:
                        scrollX = unsignedByte(reader.readByte());
                        scrollYPos = unsignedByte(reader.readByte());
                        byte viewWidth = reader.readByte();
                        byte viewHeight = reader.readByte();
                        // Half the view size in percent, rounded up, is subtracted so the stored
                        // point becomes the top-left corner: a width of 50 on a 176 screen moves
                        // scrollX left by 25 * 176 / 100 = 44.
                        int subValueRight = viewWidth - (viewWidth >> 1);
                        int subValueLeft = viewHeight - (viewHeight >> 1);

                        scrollX -= subValueRight * MainCanvas.screenWidth / 100;
                        scrollYPos -= subValueLeft * MainCanvas.screenHeight / 100;
                        break;

                    case 2:
                        lastCamDelta = 0;
                        followActor = reader.readByte();
                        followOffX = reader.readByte() * MainCanvas.screenWidth / 100;
                        followOffY = reader.readByte() * MainCanvas.screenHeight / 100;
                        break;

                    case 3:
                        followActor = reader.readByte();
                        break;

                    case 4:
                        int tileWidth = layers[0].tileWidth;
                        int tileHeight = layers[0].tileHeight;
                        // Tile centre in quarter pixels; the shift applies to the whole sum, so
                        // column 3 of 24-pixel tiles gives (72 + 12) << 2 = 336.
                        scrollX = reader.readByte() * tileWidth + (tileWidth >> 1) << 2;
                        scrollYPos = reader.readByte() * tileHeight + (tileHeight >> 1) << 2;
                        pathSteps = PackReader.readShorts(reader.readByte());
                        stepIndex = 0;
                        stepLimit = 0;
                        accum = 0;
                        speedX = 0;
                        scrollDy = 0;
                        scrollDx = 0;
                        // With stepLimit and accum at 0 the test in updateCamera passes at once,
                        // so this call takes the first path step and places the camera before the
                        // first frame.
                        updateCamera();
                        break;

                    default:
                        break;
                }

                step++;
                break;

            default:
                // From step 6 on, the stage init runs each call until it returns true; all of them
                // do their work in one call.
                switch (stage) {

                    case 0:
                        done = initTargetStage();
                        break;

                    case 1:
                        done = initLaneStage();
                        break;

                    case 2:
                        done = initNoteStage();
                        break;

                    case 3:
                        done = initMazeStage();
                        break;

                    case 4:
                        done = initSkyStage();
                        break;

                    case 6:
                        done = initPlainStage();
                        break;

                    default:
                        done = true;
                }
        }

        // not for the menu background scene (10)
        if (sceneIndex != 10 && done) {
            // Stops the music once any scene other than the menu background has finished loading.
            MainCanvas.stopMusic();
        }

        return done;
    }

    public final void unloadScene() {

        // Stage data is dropped first, then the shared arrays; clearArray nulls the elements but
        // keeps the arrays.
        switch (stage) {

            case 0:
                unloadTargetStage();
                break;

            case 1:
                unloadLaneStage();
                break;

            case 2:
                unloadNoteStage();
                break;

            case 3:
                unloadMazeStage();
                break;

            case 4:
                unloadSkyStage();
                break;

            case 6:
                unloadPlainStage();
            default:
        }

        clearArray(labels);
        clearArray(layers);
        clearArray(images);
        clearArray(actors);

        Actor.scriptData = null;
        actionBytes = null;
        pathSteps = null;
        tileData = null;
        overlayImage = null;
        // Lets the next loadScene read a fresh header.
        loaded = false;

    }

    // updates and draws the current scene unless paused
    public final int renderScene(Graphics graphics) {

        // -1 means keep running; stage updates return 11 or 12 when their countdown ends.
        int exitFlag = -1;
        if (drawPause(graphics) == 0) {
            ++tick;
            switch (stage) {
                case 0:
                    exitFlag = updateTargetStage(graphics);
                    break;
                case 1:
                    exitFlag = updateLaneStage(graphics);
                    break;
                case 2:
                    exitFlag = updateNoteStage(graphics);
                    break;
                case 3:
                    exitFlag = updateMazeStage(graphics);
                    break;
                case 4:
                    exitFlag = updateSkyStage(graphics);
                    break;
                case 6:
                    exitFlag = updatePlainStage(graphics);
            }

            if (overlayY > 0) {
                drawImageClipped(graphics, overlayImage, 0, overlayY, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(), 0);
            }
        }

        return exitFlag;
    }

    private static int allocActor() {
        // Slots are handed out in order because the active ones are kept packed.
        if (actorCount < actorCapacity) {
            return actorCount++;
        } else {
            return -1;
        }
    }

    private static void removeActor(int index) {
        // Copies the last active actor over the removed one; an index at or past actorCount is
        // ignored.
        if (index < actorCount) {
            actors[index].copyFrom(actors[--actorCount]);
        }
    }

    private static void removeActorsOfType(int kind) {
        for (int i = 0; i < actorCount; i++) {
            if (kind == actors[i].kind) {
                // The decrement makes the loop check the actor just moved into slot i.
                removeActor(i--);
            }
        }
    }

    private static void removeDeadActors() {
        for (int i = 0; i < actorCount; i++) {
            // Runs each actor's update and drops those returning a negative value; because of the
            // i-- an actor moved into a freed slot is still updated in this pass.
            if (actors[i].update() < 0) {
                removeActor(i--);
            }
        }
    }

    private static void drawActorsForward(Graphics graphics) {
        // Later slots are painted over earlier ones.
        for (int i = 0; i < actorCount; i++) {
            actors[i].paint(graphics, cameraX, cameraY);
        }
    }

    private static void drawActorsReverse(Graphics graphics) {
        // Slot 0 is painted last, on top.
        int i = actorCount;
        while (i-- != 0) {
            actors[i].paint(graphics, cameraX, cameraY);
        }
    }

    public static int frameOffsetX(int sheet, int frame) {
        // tileData[sheet] is where the sheet's pairs start; the signed byte is scaled by 1.5, so
        // 10 gives 15 and -3 gives -3 + (-2) = -5.
        byte result = tileData[tileData[sheet] + (frame << 1)];
        return result + (result >> 1);
    }

    public static int frameOffsetY(int sheet, int frame) {
        byte result = tileData[tileData[sheet] + (frame << 1) + 1];
        return result + (result >> 1);
    }

    private static Image loadTileImage(int tileSetID) {
        // Tile set images sit at pack entries 19 + id.
        return PackReader.loadImage(19 + tileSetID);
    }

    private static TileMap loadLayer(int tileIndexMapID, int tileSetID) {

        PackReader readerLocal;
        // The length includes the three header bytes that follow it, hence the - 3 below.
        int lengthOfTileIndexMap = (readerLocal = PackReader.open(88 + tileIndexMapID)).readInt();
        byte widthOfTilemap = readerLocal.readByte();
        byte heightOfTilemap = readerLocal.readByte();
        byte bitLength = readerLocal.readByte();   // length of each tile in bits
        byte[] tileIndexData = readerLocal.readBytes(lengthOfTileIndexMap - 3);
        // The tile images used for drawing come from entry 53 + id, cut into 24 by 24 pieces.
        Image[] tileImages = PackReader.splitImage(53 + tileSetID, 24, 24);
        TileMap tmap;
        (tmap = new TileMap()).setImages(tileImages, 24, 24);
        tmap.resize(widthOfTilemap, heightOfTilemap);
        setBitData(tileIndexData);

        // Tiles are packed row by row, bitLength bits each, with no padding between rows.
        for (int y = 0; y < heightOfTilemap; y++) {
            for (int x = 0; x < widthOfTilemap; x++) {
                tmap.setTile(x, y, readBits(bitLength));
            }
        }

        return tmap;
    }

    public static boolean applyDamage(int amount) {

        // Damage is ignored once phase 3 has begun or when amount is not positive.
        if (3 != phase && amount > 0) {

            bounce = 4;
            health -= amount;

            saveHealth(health);

            // Returns false only on the call that drops health to 0, which clamps health and
            // starts the 20-frame countdown to result 12.
            if (health <= 0) {
                delay = 20;
                health = 0;
                phase = 3;
                return false;
            }
        }

        return true;
    }

    public static void startDying() {
        // Phase 2 with a 20-frame delay; the stage update turns that into result 11.
        delay = 20;
        phase = 2;
    }

    private static boolean initLaneStage() {

        boolean done = false;

        switch (step) {
            case 6:

                baseX = MainCanvas.scale(readShort());
                worldWidth = MainCanvas.scale(readShort());

                // Adds a quarter: 800 becomes 1000, before the per-level adjustment below.
                worldWidth += worldWidth >> 2;
                switch (level) {
                    case 7:
                        worldWidth += 240;
                        break;
                    case 9:
                        worldWidth -= 912;
                        break;
                }

                marginLeft = MainCanvas.scale(readShort());
                marginLen = MainCanvas.scale(readShort());
                byte tilemapID = reader.readByte();
                stepSize = MainCanvas.scale(reader.readByte());
                columns = reader.readByte();
                reader.readByte();
                // Pixel width of the chosen layer minus both margins: 40 columns of 24 pixels with
                // margins 48 and 192 gives 720.
                scrollRange = layers[tilemapID].columns * layers[tilemapID].tileWidth - marginLeft - marginLen;
                short scriptSize = readShort();
                scriptBytes = reader.readBytes(scriptSize);
                stateFlag = 1;
                waitTicks = 0;
                bytePos = 0;
                pauseCounter = 0;
                phase = 0;
                reader = null;
                done = true;
            default:
        }
        return done;
    }

    private static void unloadLaneStage() {
        scriptBytes = null;
    }

    private int updateLaneStage(Graphics graphics) {

        int gameState = -1;
        // The script runs before the phase check so that ops setting phase take effect in the same
        // frame.
        runScript();

        switch (phase) {

            case 0:
                // Counts down only while positive; reaching 0 starts the countdown to result 12.
                if (timer > 0 && --timer == 0) {
                    delay = 20;
                    phase = 3;
                }
                break;
            case 1:
            default:
                break;
            case 2:
                // The time left turns into points, 4 points per 8 frames; a skip key pays it all
                // at once, so timer 100 gives (100 >> 3) << 2 = 48.
                if (timer > 0) {
                    int pendingAction;
                    if ((pendingAction = MainCanvas.getPendingAction()) != 8 && pendingAction != 4) {
                        score += 4;
                        timer -= 8;
                        if (timer < 0) {
                            timer = 0;
                        }
                    } else {
                        score += (timer >> 3) << 2;
                        timer = 0;
                    }
                    break;
                }

                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;
            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }
        }

        removeDeadActors();
        updateCamera();

        drawLayer(graphics, 0);
        drawActorsOverlay(graphics);
        drawPanel(graphics);

        return gameState;
    }

    private static void drawLayer(Graphics graphics, int layerIndex) {

        int offset;
        int drawX;
        // Before marginLeft the layer moves with the camera; in the middle the marginLen section
        // repeats; near worldWidth the final part scrolls in. With marginLeft 48, marginLen 192
        // and cameraX 300 in the middle, drawX is 48 + 252 % 192 = 108.
        if ((offset = cameraX - marginLeft) < 0) {
            drawX = cameraX;
        } else if (worldWidth - cameraX > scrollRange) {
            drawX = marginLeft + offset % marginLen;
        } else {
            drawX = marginLeft + marginLen + (scrollRange - (worldWidth - cameraX));
        }

        layers[layerIndex].draw(graphics, drawX, cameraY);
    }

    private static void drawActorsOverlay(Graphics graphics) {
        // Lane 0 is drawn first, so lower lanes cover upper ones; actors whose lane falls outside
        // 0..columns-1 are not drawn.
        for (int i = 0; i < columns; i++) {
            int j = actorCount;
            while (j-- != 0) {
                if ((actors[j].posY - baseX) / stepSize == i) {
                    actors[j].paint(graphics, cameraX, cameraY);
                }
            }
        }
    }

    private static boolean initTargetStage() {

        boolean e = false;

        switch (step) {
            case 6:
                holeCount = reader.readByte();
                byte offX = reader.readByte();
                byte offY = reader.readByte();
                widthHint = reader.readByte();
                heightHint = reader.readByte();
                positions = new int[holeCount * 3];
                int i = 0;

                // Each position is offset and then scaled by 1.5: a byte of 20 with offX 10 and
                // widthHint 24 gives 42, then 63.
                for (int j = 0; i < holeCount; i++) {
                    positions[j] = reader.readByte() + offX + (widthHint >> 1);
                    positions[j + 1] = reader.readByte() + offY + heightHint;
                    positions[j + 2] = reader.readByte();
                    positions[j] += positions[j] >> 1;
                    positions[j + 1] += positions[j + 1] >> 1;
                    j += 3;
                }

                pathLength = reader.readByte();
                pathBonus = reader.readByte();
                spawnType = reader.readByte();
                spawnDelay = reader.readByte();
                spawnLimit = reader.readByte();
                spawnOffset = reader.readByte();
                // Scaled by 1.5 like the positions.
                spawnOffset += spawnOffset >> 1;
                frameTotal = reader.readByte();
                // Each timeline entry has a wait byte, a duration byte (scaled plus 2) and one
                // tile byte per hole, where a negative tile means no target.
                frameData = new byte[frameTotal * (2 + holeCount)];
                int k = 0;

                for (int l = 0; l < frameTotal; l++) {
                    frameData[k++] = reader.readByte();
                    frameData[k++] = (byte) (MainCanvas.scale(reader.readByte()) + 2);

                    int i1 = 0;
                    while (i1 < holeCount) {
                        frameData[k] = reader.readByte();
                        i1++;
                        ++k;
                    }
                }

                phase = 0;
                awaitingHit = true;
                frameIndex = 0;
                hintVisible = true;
                hintOffset = 0;
                // The first wait comes from entry 0.
                delay = frameData[0];
                reader = null;
                e = true;
            default:
                return e;
        }
    }

    private static void unloadTargetStage() {
        positions = null;
        frameData = null;
    }

    private int updateTargetStage(Graphics graphics) {

        int gameState = -1;

        switch (phase) {
            case 0:
                if (delay-- <= 0) {
                    // Points at the duration byte of the current entry: with 3 holes the stride is
                    // 5, so entry 2 starts at 10 and offT is 11.
                    int offT = (2 + holeCount) * frameIndex + 1;
                    delay = frameData[offT];
                    int ko = 0;
                    ++offT;

                    while (ko < holeCount) {
                        byte tileIndex;
                        if ((tileIndex = frameData[offT]) >= 0) {
                            int actorSlot = allocActor();
                            if (-1 < actorSlot) {
                                int entIdx = ko * 3;
                                actors[actorSlot].init(tileIndex, positions[entIdx], positions[entIdx + 1], 0, 0);

                                // Only kind 0 actors remember their hole, so checkHit can match a
                                // key to them.
                                if (actors[actorSlot].kind == 0) {
                                    actors[actorSlot].step = ko;
                                }
                            }
                        }

                        ko++;
                        ++offT;
                    }

                    frameIndex++;
                    phase = 1;
                    awaitingHit = true;
                    // Restarts the frame count that checkHit compares with pathLength.
                    skyLow = 0;

                }
                break;
            case 1:
                // When the window ends, the targets are removed and either the next entry's wait
                // starts or phase 2 begins.
                if (delay-- <= 0) {
                    awaitingHit = false;
                    removeActorsOfType(0);
                    hintVisible = true;

                    if (frameIndex < frameTotal) {
                        int offZ = (2 + holeCount) * frameIndex;
                        delay = frameData[offZ];
                        phase = 0;
                    } else {
                        phase = 2;
                        delay = 20;
                    }
                }
                break;

            case 2:
                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;

            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }

            default:
        }

        checkHit();
        removeDeadActors();
        updateCamera();

        layers[0].draw(graphics, cameraX, cameraY);

        // The hint tile slides up 4 pixels per frame until 24 pixels show.
        if (1 == renderMode) {
            drawActorsForward(graphics);
            if (hintVisible) {
                drawImageClipped(graphics, images[0], positions[1] - cameraX, MainCanvas.screenHeight - hintOffset, 144, 0, 24, 24, 0);
                if (24 > hintOffset) {
                    hintOffset += 4;
                }
            }
        } else {
            drawActorsReverse(graphics);
        }

        drawPanel(graphics);

        return gameState;
    }

    private static void checkHit() {
        if (awaitingHit) {

            int points = -1;
            int pendingAction;

            // The first key action equal to a hole's stored key closes the window, hit or miss.
            if (-1 != (pendingAction = MainCanvas.getPendingAction())) {

                int ko = -1;
                for (int i = 0; i < holeCount; i++) {

                    int offT = i * 3;
                    if (pendingAction == positions[offT + 2]) {
                        ko = i;
                        break;
                    }
                }

                if (-1 < ko) {

                    awaitingHit = false;

                    for (int i = 0; i < actorCount; i++) {
                        if (actors[i].kind == 0) {

                            hintOffset = 0;

                            // A hit scores the target's timer if that is not negative; a hit
                            // within pathLength frames of the spawn adds pathBonus and shows label
                            // 9.
                            if (ko == actors[i].step) {
                                if (actors[i].timer >= 0) {

                                    if (11 == level) {
                                        actors[i].delayTimer = 127;
                                        actors[i].frame = 1;
                                    }

                                    points = actors[i].timer;
                                    if (skyLow < pathLength) {
                                        points += pathBonus;
                                        setHintIndex(9);
                                    }
                                }

                                break;
                            }

                        }
                    }

                    // points stays -1 when no target at that hole has a non-negative timer, which
                    // costs 1 health and plays the miss animation.
                    if (-1 < points) {
                        actionIndex = actionLoop;
                        score += points;
                    } else {
                        actionIndex = actionStop;
                        applyDamage(1);
                    }

                    int actorSlot = allocActor();
                    if (-1 < actorSlot) {

                        int entIdx = ko * 3;
                        // The effect actor gets 1 for a hit and 2 for a miss.
                        actors[actorSlot].init(spawnType, positions[entIdx], positions[entIdx + 1] + spawnOffset, 0, -1 < points ? 1 : 2);

                        hintVisible = false;

                    }

                }

            }

            // Counts frames while the window is open, whether or not a key came.
            skyLow++;

        }
    }

    private static boolean initNoteStage() {

        boolean e = false;

        switch (step) {

            case 6:

                tileRows = reader.readByte();
                tileStride = reader.readByte();
                // The table is read from the pack, then fields 2-4 of each row are scaled.
                tileInfo = PackReader.readShorts(tileRows * tileStride);

                for (int i = 0; i < tileRows; i++) {

                    int offT = i * tileStride;

                    tileInfo[offT + 2] = MainCanvas.scale(tileInfo[offT + 2]);
                    tileInfo[offT + 3] = MainCanvas.scale(tileInfo[offT + 3]);
                    tileInfo[offT + 4] = MainCanvas.scale(tileInfo[offT + 4]);
                }

                emitterCount = reader.readByte();
                emitterMode = reader.readByte();
                emitterSlots = MainCanvas.scale(reader.readByte());
                emitterX = reader.readByte();
                emitterY = reader.readByte();
                // emitters[offT + 4] is stored but not used by the code in this class.
                emitters = new int[7 * emitterCount];

                for (int i = 0; i < emitterCount; i++) {
                    int offT = i * 7;
                    emitters[offT + 0] = MainCanvas.scale((short) (readShort() + emitterX));
                    emitters[offT + 1] = MainCanvas.scale((short) (readShort() + emitterY));
                    emitters[offT + 2] = MainCanvas.scale(readShort());
                    emitters[offT + 3] = MainCanvas.scale(readShort());
                    emitters[offT + 4] = readShort();
                    emitters[offT + 6] = 0;
                    emitters[offT + 5] = 0;
                }

                // One pair per ring slot per emitter: 3 emitters with 8 slots give 48 ints.
                emitterData = new int[2 * emitterSlots * emitterCount];
                frameTotal = readShort();
                frameIndex = 0;
                // Two bytes per entry: a signed wait, then the emitter and note type.
                frameData = reader.readBytes(frameTotal * 2);
                delay = frameData[0];
                phase = 0;
                int slot;
                if (-1 < (slot = allocActor())) {
                    // Places one kind 0 actor at the origin.
                    actors[slot].init(0, 0, 0, 0, 0);
                }

                if (4 == level) {
                    mainImage = PackReader.loadImage(105);
                }

                reader = null;
                e = true;

            default:
                return e;
        }
    }

    private static void unloadNoteStage() {
        tileInfo = null;
        emitters = null;
        emitterData = null;
        frameData = null;
        mainImage = null;
    }

    private int updateNoteStage(Graphics graphics) {

        int gameState = -1;

        switch (phase) {

            case 0:
                // Handles every entry due this frame. The low 3 bits choose the emitter and bits
                // 3-6 the type: 26 is emitter 2, type 3. A negative wait sets that emitter's speed
                // to its size instead of emitting.
                while (delay <= 0) {
                    int offT = frameIndex * 2 + 1;

                    int emitterFrame = frameData[offT] & 7;
                    int emitterType = frameData[offT] >> 3 & 15;

                    if (delay < 0) {
                        emitters[7 * emitterFrame + 3] = -delay;
                    } else {
                        emitFrame(emitterFrame, emitterType);
                    }

                    if (++frameIndex < frameTotal) {
                        delay = frameData[frameIndex * 2];
                    } else {
                        // After the last entry, 120 frames pass before result 11.
                        delay = 120;
                        phase = 2;
                        break;
                    }
                }

                delay--;
                break;
            case 2:
                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;
            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }
                break;
            default:
        }

        updateEmitters();
        removeDeadActors();
        updateCamera();

        if (4 == level) {

            int tilesW = MainCanvas.screenWidth + mainImage.getWidth() * 2;
            int tilesH = MainCanvas.screenHeight + (mainImage.getHeight() << 1);
            // Shifts the background left 4 pixels per tick over 32 ticks, then repeats; the extra
            // image width covers the shift.
            int shift = (tick & 31) << 2;
            int tileY = -mainImage.getHeight();

            for (; tileY < tilesH; tileY += mainImage.getHeight()) {
                for (int tileX = 0; tileX < tilesW; tileX += mainImage.getWidth()) {
                    graphics.drawImage(mainImage, tileX - shift, tileY, 0);
                }
            }
        }

        layers[0].draw(graphics, cameraX, cameraY);

        if (10 == level) {

            graphics.setColor(-1);
            graphics.drawRect(emitterX - cameraX - 3, emitterY - cameraY - 4, 27, 82);
            graphics.setColor(107, 107, 82);
            graphics.fillRect(emitterX - cameraX - 2, emitterY - cameraY - 3, 26, 81);

        }

        drawActorsForward(graphics);
        drawEmitters(graphics);
        drawPanel(graphics);

        return gameState;
    }

    private static void updateEmitters() {
        int offG = 0;
        int offO = 0;

        for (int i = 0; i < emitterCount; i++) {

            // Walks from tail to head, adding the emitter's speed to each entry's distance.
            int head = emitters[offG + 6];
            int slot = emitters[offG + 5];

            while (slot != head) {

                int offP = slot * 2;

                int posY = emitterData[offO + offP + 1] + emitters[offG + 3];
                slot++;

                if (slot == emitterSlots) {
                    slot = 0;
                }

                // Depth is distance / 8 on level 4, otherwise distance / 4 - 20. With speed 16 and
                // an end depth of 10 on level 4, an entry is released after 5 frames.
                int depth = level == 4 ? posY >> 3 : (posY >> 2) - 20;
                if (depth >= emitters[offG + 2]) {
                    // past the end: release the oldest slot
                    emitters[offG + 5] = slot;
                } else {
                    emitterData[offO + offP + 1] = posY;

                }
            }

            offG += 7;
            offO += 2 * emitterSlots;
        }

    }

    private static void emitFrame(int emitterIndex, int frameIndex) {

        int e = emitterIndex * 7;
        // Writes at the head and moves it on, wrapping at emitterSlots.
        int p = emitters[e + 6];
        int o = emitterIndex * 2 * emitterSlots + p * 2;

        emitterData[o + 0] = frameIndex;
        emitterData[o + 1] = 0;

        p++;
        if (p == emitterSlots) {
            p = 0;
        }

        emitters[e + 6] = p;

    }

    private static void drawEmitters(Graphics graphics) {

        int offG = 0;
        int offO = 0;

        for (int i = 0; i < emitterCount; i++) {

            // Draws the same tail-to-head range that updateEmitters advances.
            int head = emitters[offG + 6];
            int slot = emitters[offG + 5];

            while (slot != head) {

                int offP = slot * 2;
                int frameID = emitterData[offO + offP + 0];

                // bit 0x100 marks a hidden entry
                if (256 != (frameID & 256)) {

                    // Clears bit 0x100 and uses the rest as the tileInfo row: 0x103 becomes row 3.
                    int info = (frameID & 256 ^ frameID) * tileStride;
                    int flip = 0;

                    int drawX = emitters[offG + 0];
                    int drawY;
                    if (emitterMode == 0) {
                        drawY = emitters[offG + 1] + (emitterData[offO + offP + 1] >> 3) - cameraY - tileInfo[info + 4] + 1;
                    } else {
                        drawY = (emitterData[offO + offP + 1] >> 3) * MainCanvas.screenHeight / 80;
                        if (2 == (frameID & 256 ^ frameID)) {
                            // Type 2 in screen mode switches between plain and mirrored on
                            // alternate ticks.
                            flip = 1 == (tick & 1) ? 0 : 8192;
                        }
                    }

                    // Any nonzero flip value makes drawImageClipped mirror the image.
                    drawImageClipped(graphics, images[tileInfo[info + 1]], drawX - cameraX + frameOffsetX(tileInfo[info + 1], tileInfo[info + 5]), drawY, tileInfo[info + 2], 0, tileInfo[info + 3], tileInfo[info + 4], flip);

                }

                slot++;

                if (slot == emitterSlots) {
                    slot = 0;
                }

            }

            offG += 7;
            offO += 2 * emitterSlots;
        }

    }

    private static boolean initMazeStage() {

        boolean done = false;

        switch (step) {

            case 6:
                tilePropertyCount = reader.readByte();
                tileProperties = reader.readBytes(tilePropertyCount);
                timeBonus = reader.readByte();

                byte count = reader.readByte();

                int tileW = layers[0].tileWidth;
                int tileH = layers[0].tileHeight;

                int i = 0;
                // Each actor is placed at the centre of its tile: column 2 with 24-pixel tiles
                // gives x 60.
                while (i < count) {

                    byte actionKind = reader.readByte();
                    int px = reader.readByte() * tileW + (tileW >> 1);
                    int py = reader.readByte() * tileH + (tileH >> 1);
                    byte flags = reader.readByte();

                    int slot;
                    if (-1 < (slot = allocActor())) {
                        actors[slot].init(actionKind, px, py, 0, flags);
                    }

                    i++;
                }

                phase = 0;
                lastKey = -1;
                reader = null;
                done = true;

            default:
        }

        return done;
    }

    private static void unloadMazeStage() {
        tileProperties = null;
    }

    private static int updateMazeStage(Graphics graphics) {

        int gameState = -1;

        switch (phase) {

            case 0:
                // Actors move only in phase 0; in other phases they are frozen but still drawn.
                removeDeadActors();
                if (timer > 0) {
                    if (--timer == 0) {
                        delay = 20;
                        phase = 3;
                    }
                }
            case 1:
            default:
                break;

            case 2:
                // Same time bonus as the lane stage, but timeBonus points per 8 frames: timer 100
                // with a bonus of 5 pays 12 * 5 = 60.
                if (timer > 0) {

                    int pendingAction;
                    if ((pendingAction = MainCanvas.getPendingAction()) != 8 && pendingAction != 4) {

                        score += timeBonus;
                        timer -= 8;

                        if (timer < 0) {
                            timer = 0;
                        }

                        break;
                    }

                    score += (timer >> 3) * timeBonus;
                    timer = 0;

                    break;
                }

                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;

            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }

        }

        updateCamera();
        layers[0].draw(graphics, cameraX, cameraY);
        drawActorsReverse(graphics);
        drawPanel(graphics);

        return gameState;
    }

    public static int tileAtLayer(int col, int row, int layerID) {
        short val;
        // Returns the tile's property byte, or -1 outside the layer or for a tile value with no
        // property.
        if (col >= 0 && col < layers[layerID].columns && row >= 0 && row < layers[layerID].rows && tilePropertyCount > (val = layers[layerID].getTile(col, row))) {
            return tileProperties[val];
        } else {
            return -1;
        }
    }

    public static void setTileAtLayer(int col, int row, int layerID, int newValue) {
        if (col >= 0 && col < layers[layerID].columns && row >= 0 && row < layers[layerID].rows) {
            layers[layerID].setTile(col, row, newValue);
        }
    }

    public static boolean isTileBlocked(int x, int y, int layer) {
        int tile;
        // Cells outside the map or without properties count as blocked.
        if ((tile = tileAtLayer(x, y, layer)) >= 0) {
            return 1 == (tile & 1);
        } else {
            return true;
        }
    }

    private static boolean initSkyStage() {

        boolean done = false;
        switch (step) {
            case 6:

                // Two 24-bit colours, each read high byte first: 0x10, 0x20, 0x30 gives 0x102030.
                skyHigh = unsignedByte(reader.readByte()) << 16 | unsignedByte(reader.readByte()) << 8 | unsignedByte(reader.readByte());
                skyLow = unsignedByte(reader.readByte()) << 16 | unsignedByte(reader.readByte()) << 8 | unsignedByte(reader.readByte());

                short scriptSize = readShort();
                scriptBytes = reader.readBytes(scriptSize);
                stateFlag = 1;
                waitTicks = 0;
                bytePos = 0;
                pauseCounter = 0;
                phase = 0;
                reader = null;
                done = true;
            default:
                return done;
        }
    }

    private static void unloadSkyStage() {
        scriptBytes = null;
    }

    private int updateSkyStage(Graphics graphics) {

        int gameState = -1;
        // Only phases 2 and 3 end this stage.
        runScript();

        switch (phase) {

            case 2:
                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;

            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }

            default:
        }

        removeDeadActors();
        updateCamera();

        graphics.setColor(skyHigh);
        // The top 60% is filled with skyHigh and the bottom 40% with skyLow, before the actors.
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight * 60 / 100);
        graphics.setColor(skyLow);
        graphics.fillRect(0, MainCanvas.screenHeight * 60 / 100, MainCanvas.screenWidth, MainCanvas.screenHeight * 40 / 100);

        drawActorsReverse(graphics);
        drawPanel(graphics);

        return gameState;
    }

    private static boolean initPlainStage() {

        boolean done = false;

        switch (step) {

            case 6:
                // Besides the shared steps, this stage loads only its script.
                short scriptSize = readShort();
                scriptBytes = reader.readBytes(scriptSize);
                stateFlag = 1;
                waitTicks = 0;
                bytePos = 0;
                pauseCounter = 0;
                phase = 0;
                reader = null;
                done = true;

            default:
                return done;
        }
    }

    private static void unloadPlainStage() {
        scriptBytes = null;
    }

    private int updatePlainStage(Graphics graphics) {

        int gameState = -1;
        runScript();

        switch (phase) {

            case 2:
                if (delay-- <= 0) {
                    gameState = 11;
                }
                break;

            case 3:
                if (delay-- <= 0) {
                    gameState = 12;
                }
                break;

            default:
        }

        removeDeadActors();
        updateCamera();

        layers[0].draw(graphics, cameraX, cameraY);
        drawActorsForward(graphics);
        drawPanel(graphics);

        return gameState;
    }

    public static boolean startLevelComplete() {
        splashFrame = 0;
        // Always returns true.
        mainImage = PackReader.loadImage(130);
        MainCanvas.startMusic();
        return true;
    }

    public static void unloadLevelComplete() {
        mainImage = null;
    }

    public static int drawLevelComplete(Graphics graphics) {
        int xPos = MainCanvas.screenWidth - mainImage.getWidth() >> 1;
        int yPos = MainCanvas.screenHeight - mainImage.getHeight() >> 1;
        int action = MainCanvas.getPendingAction();

        graphics.drawImage(mainImage, xPos, yPos, 0);
        fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, yPos, -14557441);
        fillRectColor(graphics, 0, yPos + mainImage.getHeight(), MainCanvas.screenWidth, yPos + 1, -8704);

        MainCanvas.setLabels("", "OK");

        // splashFrame is not advanced here, so the screen stays until action 8 or 4 arrives.
        if (action == 8 || action == 4) {
            splashFrame = 30;
        }

        if (splashFrame >= 30) {
            // Keeps the level's best score, writes the total of all levels as pending and returns
            // 17 for the menu.
            raiseStat(level, score);
            MainCanvas.writeSaved(12, 4, totalStats());
            return 17;
        }

        return -1;

    }

    public static boolean startGameOver() {

        splashFrame = 0;
        mainImage = PackReader.loadImage(17);
        subImage = PackReader.loadImage(53);

        // Saved byte 161 becomes 0 here; enterScene(19) sets it to 1.
        MainCanvas.writeSaved(161, 1, 0);
        MainCanvas.startMusic();
        return true;
    }

    public static void unloadGameOver() {
        mainImage = null;
        subImage = null;
    }

    public static int drawGameOver(Graphics graphics) {

        int xPos = MainCanvas.screenWidth - mainImage.getWidth() >> 1;
        int yPos = MainCanvas.screenHeight - mainImage.getHeight() >> 1;
        int pendingAction = MainCanvas.getPendingAction();

        fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, -1);
        graphics.drawImage(subImage, 0, MainCanvas.screenHeight - subImage.getHeight() >> 1, 0);
        graphics.setColor(181, 222, 255);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - subImage.getHeight() >> 1);
        graphics.drawImage(mainImage, xPos, yPos, 0);

        // Ends after 40 frames or on a skip key, merging the pending score into the best list and
        // returning 1.
        splashFrame++;

        if (pendingAction == 8 || pendingAction == 4) {
            splashFrame = 40;
        }

        if (splashFrame >= 40) {
            saveBestScore();
            return 1;
        }

        return -1;
    }

    /*  screen management  */

    public final boolean enterScene(int screenId) {
        // Screen 17 is the menu, 18 the level intro, 19 a new game, 20 a continued game; other ids
        // do nothing and return true.
        boolean result = true;

        switch (screenId) {
            case 17:
                // Menu setup runs only before its background scene has loaded, since this is
                // called every frame until loadScene(10) returns true.
                if (!loaded) {

                    Actor.sprites = new Image[4];
                    shownLevel = -1;
                    Actor.rotor = 0;
                    ready = false;

                    menuItems = new String[2];
                    menuItems[0] = texts[0];
                    menuItems[1] = texts[1];
                }

                result = loadScene(10); // menu background scene
                MainCanvas.setLabels(texts[40], texts[39]);
                break;

            case 18:
                splashFrame = 0;
                mainImage = PackReader.loadImage(78 + level);
                MainCanvas.setLabels("", "");
            
            default:
                break;

            case 19:
                level = 0;
                // A new game merges any pending score, clears all ten level stats and sets saved
                // byte 161 to 1.
                health = 15;

                saveHealth(health);
                saveBestScore();

                for (int i = 0; i < 10; i++) {
                    writeStat(i, 0);
                }

                MainCanvas.writeSaved(161, 1, 1);
                break;
            
            case 20:
                // Continues with the health saved by saveHealth.
                health = MainCanvas.readSaved(160, 1);
        }

        return result;
    }

    public final void exitScene(int screenId) {

        switch (screenId) {

            case 17:
                // Leaving the menu frees its sprites and scene and turns pause handling back on.
                clearArray(Actor.sprites);
                unloadScene();
                ready = true;
                clearArray(menuItems);
                menuItems = null;
                return;

            case 18:
                mainImage = null;
            default:
        }
    }

    public final int updateMenu(Graphics graphics, int screenId) {

        int sceneID = -1;

        switch (screenId) {

            case 17:

                // input is ignored while the camera is still moving fast
                if (32 > (lastCamDelta < 0 ? -lastCamDelta : lastCamDelta)) {

                    switch (MainCanvas.getKeyAction()) {
                        case 2:
                            if (--level < 0) {
                                level = 0;
                            }
                            break;
                        case 3:
                            health = 0;
                            sceneID = 1;
                            break;
                        case 4:
                        case 8:
                            sceneID = 18;
                            break;
                        case 5:
                            if (++level >= 10) {
                                level = 9;
                            }
                        case 6:
                        case 7:
                        default:
                    }
                }

                // Draws the menu background scene, which keeps its script and camera running.
                renderScene(graphics);

                // Starts at 128 and takes the smallest x of the two menu lines, so the arrows sit
                // just outside the wider one.
                int labelLeftEdge = 128;
                int i;
                for (i = 0; i < 2; i++) {
                    int xPos = MainCanvas.screenWidth - MainCanvas.stringWidth(menuItems[i]) >> 1;
                    drawOutlinedText(graphics, xPos, 5 * MainCanvas.screenHeight / 100 + 17 * i, menuItems[i]);
                    if (xPos < labelLeftEdge) {
                        labelLeftEdge = xPos;
                    }
                }

                String levelName = texts[18 + level];    // level names
                int levelNameX = MainCanvas.screenWidth - MainCanvas.stringWidth(levelName) >> 1;
                drawOutlinedText(graphics, levelNameX, 5 * MainCanvas.screenHeight / 100 + 17 * i + 8, levelName);

                if (level > 0) {
                    drawOutlinedText(graphics, labelLeftEdge - 6 - 4, 5 * MainCanvas.screenHeight / 100, "<");
                }

                if (9 > level) {
                    drawOutlinedText(graphics, labelLeftEdge + MainCanvas.stringWidth(menuItems[0]) + 6, 5 * MainCanvas.screenHeight / 100, ">");
                }
                
                break;
                
            case 18:

                int xPos = MainCanvas.screenWidth - mainImage.getWidth() >> 1;
                int yPos = MainCanvas.screenHeight - mainImage.getHeight() >> 1;
                // Ends on action 8, 3 or 4, or after 30 frames, returning 22.
                int pendingAction = MainCanvas.getPendingAction();

                graphics.drawImage(mainImage, xPos, yPos, 0);
                fillRectColor(graphics, 0, 0, MainCanvas.screenWidth, yPos, -16777216);
                fillRectColor(graphics, 0, yPos + mainImage.getHeight(), MainCanvas.screenWidth, yPos + 1, -16777216);

                if (pendingAction == 8 || pendingAction == 3 || pendingAction == 4) {
                    sceneID = 22;
                }

                splashFrame++;
                if (splashFrame == 30) {
                    sceneID = 22;
                }
            default:
                break;

            // New and continued games go straight back to the menu.
            case 19:
            case 20:
                sceneID = 17;
        }

        return sceneID;
    }

    /*  utility fns  */

    private static int unsignedByte(byte operand) {
        // Reads the byte as 0..255: -1 gives 255.
        if (operand < 0) {
            return 256 + operand;
        } else {
            return operand;
        }
    }

    /**
     * Reads the short as 0..65535: -1 gives 65535.
     */
    public static int unsignedShort(short number) {
        if (number < 0) {
            return 65536 + number;
        } else {
            return number;
        }
    }
    
    public static short readShort() {
        // Low byte first: 0x34 then 0x12 gives 0x1234.
        return (short) (reader.readByte() & 255 | reader.readByte() << 8);
    }
    
    private static void clearArray(Object[] objArray) {
        // Nulls the elements but keeps the array and its length; a null array is ignored.
        if (objArray != null) {
            for (int i = 0; i < objArray.length; i++) {
                objArray[i] = null;
            }
        }
    }

    private static void drawOutlinedText(Graphics graphics, int x, int y, String string) {
        // Black copies at the eight one-pixel offsets, then white on top, give a one-pixel
        // outline.
        graphics.setColor(-16777216);
        graphics.drawString(string, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(-1);
        graphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(Graphics graphics, int value, int digits, int x, int y) {
        // Prints exactly digits digits with leading zeros: 42 with 5 digits draws 00042. Each
        // glyph is 7 pixels of the strip, taken at 6-pixel steps.
        int digitVal = 1;

        for (int i = 0; i < digits - 1; i++) {
            digitVal *= 10;
        }

        while (digitVal > 0) {
            int singleDigit = value / digitVal;
            value %= digitVal;
            digitVal /= 10;

            drawImageClipped(graphics, digitsImage, x, y, singleDigit * 6, 0, 7, 11, 0);
            x += 7;
        }
    }

    public static void setHintIndex(int index) {
        // The label stays for 5 panel draws.
        hintIndex = index;
        hintTimer = 5;
    }

    private static void drawPanel(Graphics graphics) {

        // Panel modes 2 and above draw nothing.
        if (2 > panelMode) {

            byte[] timerDigits = new byte[4];
            int digitIdx;

            // Mode 0 slides left 3 pixels a frame from 21 pixels right of levelOriginX; mode 1
            // slides down from 18 pixels above endY.
            if (panelMode == 0) {
                if (panelX > levelOriginX) {
                    panelX -= 3;
                }
            } else if (panelY < endY) {
                panelY += 3;
            }

            drawImageClipped(graphics, digitsImage, panelX + panelOffX, panelY + panelOffY, 66, 0, 43, 11, 0);
            drawNumber(graphics, score, 5, panelX + labelOffX, panelY + labelOffY);
            drawImageClipped(graphics, heartImage, panelX + iconX, panelY + iconY + bounce, 0, 0, 24, 24, 0);
            drawNumber(graphics, health, 2, panelX + healthX, panelY + healthY + bounce);
            if (bounce != 0) {
                bounce = -(bounce >> 1);
            }

            // Draws the current frame, then moves on; a negative next entry jumps back from there.
            // With entries 0, 1, 2, -3, after frame 2 the index 3 plus -3 returns to 0.
            if (-1 < actionIndex) {
                drawImageClipped(graphics, images[panelImageIndex], panelX + actionX, panelY + actionY, panelBaseFrame + spriteW * actionBytes[actionIndex], 0, spriteW, spriteH, 0);
                byte frameSkip;
                if ((frameSkip = actionBytes[++actionIndex]) < 0) {
                    actionIndex += frameSkip;
                }
            }

            if (timer >= 0) {

                drawImageClipped(graphics, heartImage, panelX + clockX, panelY + clockY, 24, 0, 18, 18, 0);

                // m:ss, digit 10 is the colon
                timerDigits[0] = (byte) ((timer >> 3) / 60);
                timerDigits[1] = 10;
                int seconds = (timer >> 3) % 60;
                timerDigits[2] = (byte) (seconds < 10 ? 0 : seconds / 10);
                timerDigits[3] = (byte) (seconds % 10);
                digitIdx = 0;

                for (int i = panelX + timerDigitX; digitIdx < 4; i += 6) {
                    drawImageClipped(graphics, digitsImage, i, panelY + timerDigitY, timerDigits[digitIdx] * 6, 0, 7, 11, 0);
                    ++digitIdx;
                }
            }

            if (-1 < hintIndex) {

                graphics.setColor(-16777216);
                graphics.drawString(labels[hintIndex], hintX - (MainCanvas.stringWidth(labels[hintIndex]) >> 1) + 1, hintY + 1, 0);
                graphics.setColor(-1);
                graphics.drawString(labels[hintIndex], hintX - (MainCanvas.stringWidth(labels[hintIndex]) >> 1), hintY, 0);

                if (--hintTimer <= 0) {
                    hintIndex = -1;
                }

            }

            // Leaves the colour set to red for whatever is drawn next.
            graphics.setColor(255, 0, 0);
        }
    }

    private static void setPanelMode(int mode) {

        // Mode 0 lays the panel out as a column, mode 1 as a strip; camera mode 4 picks one from
        // each path direction.
        panelMode = mode;

        if (mode == 0) {
            panelX = levelOriginX + 21;
            panelY = levelOriginY;
            panelOffX = 1;
            panelOffY = 1;
            labelOffX = 1;
            labelOffY = 14;
            iconX = 7;
            iconY = 25;
            healthX = 12;
            healthY = 49;
            actionX = 6;
            actionY = 72;
            clockX = 5;
            clockY = 40;
            timerDigitX = 3;
            timerDigitY = 53;
        } else {
            panelX = endX - 26;
            panelY = endY - 18;
            panelOffX = 1;
            panelOffY = 1;
            labelOffX = 1;
            labelOffY = 13;
            iconX = 45;
            iconY = 1;
            healthX = 74;
            healthY = 5;
            actionX = 99;
            actionY = 1;
            clockX = 102;
            clockY = 1;
            timerDigitX = 123;
            timerDigitY = 13;
        }
    }

    public static int readKey() {
        // While forcedKey is set, the script's pendingKey stands in for the real key.
        return forcedKey == 0 ? MainCanvas.getKeyAction() : pendingKey;
    }

    private static void clampCamera(int targetX, int targetY) {

        int worldW = layers[0].columns * layers[0].tileWidth;
        int worldH = layers[0].rows * layers[0].tileHeight;
        // Centres the target, then keeps the view inside layer 0: with a 960-wide world and a 176
        // screen, target 900 gives 812, pulled back to 784.
        int camX = targetX - (MainCanvas.screenWidth >> 1);
        int camY = targetY - (MainCanvas.screenHeight >> 1);

        if (camX < 0) {
            camX = 0;
        } else if (camX + MainCanvas.screenWidth > worldW) {
            camX = worldW - MainCanvas.screenWidth;
        }

        if (camY < 0) {
            camY = 0;
        } else if (camY + MainCanvas.screenHeight > worldH) {
            camY = worldH - MainCanvas.screenHeight;
        }

        cameraX = camX;
        cameraY = camY;
    }

    public static void setCameraMode(int mode) {
        // Saves only one earlier mode, so a second call overwrites it.
        prevCameraMode = cameraMode;
        cameraMode = mode;
    }

    public static void restoreCameraMode() {
        cameraMode = prevCameraMode;
    }

    private static void updateCamera() {

        switch (cameraMode) {

            case 0:
                break;

            case 1:
                // Fixed view; only a negative y is clamped.
                cameraX = scrollX;
                cameraY = scrollYPos;
                if (cameraY < 0) {
                    cameraY = 0;
                }
                break;

            case 2:
                int worldH = layers[0].rows * layers[0].tileHeight;
                // Follows the actor's x minus the offset, while y comes from baseX and is not
                // eased.
                int targetX = actors[followActor].posX - followOffX;
                int targetY = baseX - followOffY;
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX + MainCanvas.screenWidth > worldWidth) {
                    targetX = worldWidth - MainCanvas.screenWidth;
                }

                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY + MainCanvas.screenHeight > worldH) {
                    targetY = worldH - MainCanvas.screenHeight;
                }

                // ease halfway towards the target each frame
                if (targetX != cameraX) {
                    // Moves half the gap each frame and snaps once the half is 0: from 0 towards
                    // 100 the camera goes 50, 75, 87, 93, 96, 98, 99, 100.
                    lastCamDelta = targetX - cameraX >> 1;
                    cameraX = lastCamDelta == 0 ? targetX : cameraX + lastCamDelta;
                }

                cameraY = targetY;
                break;

            case 3:
                clampCamera(actors[followActor].posX, actors[followActor].posY);
                break;

            case 4:

                scrollX += scrollDx;
                scrollYPos += scrollDy;
                accum += speedX;

                // Takes the next step once the distance covered, in whole tiles, reaches
                // stepLimit.
                if ((accum >> 2) / layers[0].tileWidth >= stepLimit) {

                    // next path step: bits 0-4 speed, 5-6 direction, 8+ tile count
                    int tileW = layers[0].tileWidth;
                    // 0x325 is speed 5, direction 1 (right) and 3 tiles; at speed 5 it lasts until
                    // accum reaches 288, about 58 frames with 24-pixel tiles.
                    short pathStep = pathSteps[stepIndex++];
                    scrollDy = 0;
                    scrollDx = 0;
                    speedX = pathStep & 31;
                    accum = 0;
                    stepLimit = pathStep >> 8;
                    // Snaps the position to the centre of its current tile before the new
                    // direction starts.
                    scrollX = (scrollX >> 2) / tileW * tileW + (tileW >> 1) << 2;
                    scrollYPos = (scrollYPos >> 2) / tileW * tileW + (tileW >> 1) << 2;

                    switch (pathStep >> 5 & 3) {

                        case 0:
                            scrollDy = -speedX;
                            break;

                        case 1:
                            scrollDx = speedX;
                            break;

                        case 2:
                            scrollDy = speedX;
                            break;

                        case 3:
                            scrollDx = -speedX;
                    }

                    // Directions 0 and 2 give panel mode 0, directions 1 and 3 panel mode 1.
                    setPanelMode(pathStep >> 5 & 1);
                }

                // Positions are in quarter pixels, so they are shifted down before clamping.
                clampCamera(scrollX >> 2, scrollYPos >> 2);
        }
    }

    public static int spawnActor(int kind, int px, int py, int arg1, int arg2) {
        // Returns the new slot, or -1 with nothing spawned when the pool is full.
        int actorSlot = allocActor();

        if (-1 < actorSlot) {
            actors[actorSlot].init(kind, px, py, arg1, arg2);
        }

        return actorSlot;
    }

    public static void setScriptState(int state) {
        // Saves one earlier state for restoreScriptState.
        prevStateFlag = stateFlag;
        stateFlag = state;
    }

    public static void restoreScriptState() {
        stateFlag = prevStateFlag;
    }

    private static byte readByte() {
        // No bounds check: the script must end in an op that stops reading, such as 1 or 11.
        return scriptBytes[bytePos++];
    }

    private static short readShortScript() {
        // Low byte first, like readShort.
        return (short) (scriptBytes[bytePos++] & 255 | scriptBytes[bytePos++] << 8);
    }

    private static void runScript() {

        boolean reRun;

        do {

            // Ops that set reRun go on to the next op in the same frame; the others end the
            // frame's script work.
            reRun = false;

            switch (stateFlag) {

                case 0:
                    // Waits while waitTicks is positive, then falls into state 1 and reads the
                    // next op at once.
                    if (waitTicks-- > 0) {
                        break;
                    }

                    stateFlag = 1;

                case 1:

                    // Ops 14 and unknown codes end the frame without changing state, so the next
                    // frame reads the following op.
                    switch (readByte()) {

                        case 0:
                            waitTicks = unsignedByte(readByte());
                            stateFlag = 0;
                            break;

                        case 1:
                            stateFlag = 2;
                            break;

                        case 2:
                            // Wait and spawn; because reRun is set, state 0 is entered in the same
                            // frame and the first wait frame is counted at once.
                            waitTicks = MainCanvas.scale((short) unsignedByte(readByte()));
                            byte spawnFlags;

                            // Bits 3-5 give the kind, bits 0-2 the lane, bit 6 mirroring: 0x4B is
                            // kind 1 in lane 3, mirrored.
                            spawnActor((spawnFlags = readByte()) >> 3 & 7, 0, baseX + stepSize * (spawnFlags & 7), (spawnFlags & 64) == 0 ? 0 : 8192, 0);

                            stateFlag = 0;
                            reRun = true;
                            break;

                        case 3:
                            byte speedArg;
                            // Low nibble is the actor slot, high nibble the speed: 0x32 gives
                            // actor 2 speed 3. A moving actor takes the new speed at once.
                            Actor target = actors[(speedArg = readByte()) & 15];
                            target.speedBase = speedArg >> 4;
                            if (target.velocityX > 0) {
                                target.velocityX = target.speedBase;
                            }

                            reRun = true;
                            break;

                        case 4:
                            // Java evaluates the array index first, so the slot byte comes before
                            // the state byte.
                            actors[readByte()].state = readByte();
                            reRun = true;
                            break;

                        case 5:
                            // Nonzero makes readKey return pendingKey instead of real input.
                            forcedKey = readByte();
                            reRun = true;
                            break;

                        case 6:
                            pendingKey = readByte();
                            reRun = true;
                            break;

                        case 7:
                            pendingKey = -1;
                            reRun = true;
                            break;

                        case 8:
                            phase = readByte();
                            reRun = true;
                            break;

                        case 9:
                            cameraMode = readByte();
                            reRun = true;
                            break;

                        case 10:
                            waitTicks = unsignedByte(readByte());

                            byte laneFlags = readByte();

                            byte spawnArg = readByte();
                            spawnActor(laneFlags >> 3 & 7, 0, baseX + stepSize * (laneFlags & 7), (laneFlags & 64) == 0 ? 0 : 8192, spawnArg);
                            stateFlag = 0;
                            reRun = true;
                            break;

                        case 11:
                            stateFlag = 3;
                            break;

                        case 12:
                            if (3 != phase) {
                                // Ending the level is ignored once the losing countdown has begun.
                                phase = 2;
                                delay = 0;
                            }
                            reRun = true;
                            break;

                        case 13:
                            // Arguments are read left to right: kind, unsigned x, unsigned y,
                            // mirror flag, extra argument.
                            spawnActor(readByte(), unsignedByte(readByte()), unsignedByte(readByte()), readByte() == 0 ? 0 : 8192, readByte());
                            reRun = true;
                            break;

                        case 14:
                        default:
                            break;

                        case 15:
                            skyLow = readShortScript();
                            reRun = true;
                            break;

                        case 16:
                            skyHigh = readByte();
                            reRun = true;
                            break;

                        case 17:
                            // The body between ops 17 and 18 runs count times: a count of 3 jumps
                            // back twice.
                            loopCount = readByte();
                            loopStart = bytePos;
                            reRun = true;
                            break;

                        case 18:
                            --loopCount;
                            if (loopCount > 0) {
                                bytePos = loopStart;
                            }

                            reRun = true;
                            break;

                        case 19:
                            actors[readByte()].scriptPos = readByte();
                            reRun = true;
                            break;

                        case 20:
                            setScriptState(readByte());
                            reRun = true;
                            break;

                        case 21:
                            spawnActor(readByte(), readByte() * MainCanvas.screenWidth / 100, readByte() * MainCanvas.screenHeight / 100, readByte() == 0 ? 0 : 8192, readByte());
                            reRun = true;
                    }

                    break;

                case 2:
                    break;

                case 3:
                    // Resumes only when pauseCounter is 0; until then nothing in the script
                    // advances.
                    if (pauseCounter == 0) {
                        stateFlag = 1;
                        reRun = true;
                    }
                    break;

                case 4:
                    // Spawns the level marker once per level change; on the first one the camera
                    // jumps to the followed actor.
                    if (shownLevel != level) {

                        spawnActor(0, 0, baseX + stepSize * 2, 8192, level);

                        if (-1 == shownLevel) {

                            cameraX = actors[followActor].posX - followOffX;
                            if (cameraX < 0) {
                                cameraX = 0;
                            }

                        }

                        shownLevel = level;
                    }
            }
        } while (reRun);

    }

    public static void startPause() {
        // Pauses the game and prepares the pause text for drawPause.
        paused = 1;
        menuItems = new String[1];
        menuItems[0] = texts[31];
    }

    private int drawPause(final Graphics graphics) {

        int pendingAction;

        // Pause keys are read only while not in the menu; action 11 or 12 toggles paused and
        // builds or clears the box text.
        if (ready) {

            if ((pendingAction = MainCanvas.getPendingAction()) == 11
                    || pendingAction == 12) {

                if ((paused ^= 1) != 0) {
                    menuItems = new String[1];
                    menuItems[0] = texts[31];
                } else {
                    clearArray(menuItems);
                    menuItems = null;
                }
            }

            // Redraws the stage the way its update does, without moving anything, then the panel
            // and a centred box with the pause text.
            if (paused != 0) {

                // redraw the frozen scene below the pause box
                switch (stage) {

                    case 0:
                        layers[0].draw(graphics, cameraX, cameraY);
                        if (1 == renderMode) {
                            System.out.println("d1");
                            drawActorsForward(graphics);
                            if (hintVisible) {
                                drawImageClipped(graphics, images[0], positions[1] - cameraX, MainCanvas.screenHeight - hintOffset, 144, 0, 24, 24, 0);
                                if (24 > hintOffset) {
                                    hintOffset += 4;
                                }
                            }
                            break;
                        }
                        drawActorsReverse(graphics);
                        break;
                    
                    case 1:
                        drawLayer(graphics, 0);
                        drawActorsOverlay(graphics);
                        break;
                    
                    default:
                        break;

                    case 2:
                        if (4 == level) {
                            int tilesW = MainCanvas.screenWidth + mainImage.getWidth() * 2;
                            int tilesH = MainCanvas.screenHeight + (mainImage.getHeight() << 1);
                            int shift = (tick & 31) << 2;

                            for (int tileY = -mainImage.getHeight(); tileY < tilesH; tileY += mainImage.getHeight()) {
                                for (int tileX = 0; tileX < tilesW; tileX += mainImage.getWidth()) {
                                    graphics.drawImage(mainImage, tileX - shift, tileY, 0);
                                }
                            }
                        }

                        layers[0].draw(graphics, cameraX, cameraY);
                        if (10 == level) {
                            graphics.setColor(-1);
                            graphics.drawRect(emitterX - cameraX - 3, emitterY - cameraY - 4, 27, 82);
                            graphics.setColor(107, 107, 82);
                            graphics.fillRect(emitterX - cameraX - 2, emitterY - cameraY - 3, 26, 81);
                        }

                        drawActorsForward(graphics);
                        drawEmitters(graphics);
                        break;

                    case 3:
                        layers[0].draw(graphics, cameraX, cameraY);
                        drawActorsReverse(graphics);
                        break;

                    case 4:
                        graphics.setColor(skyHigh);
                        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight * 60 / 100);
                        graphics.setColor(skyLow);
                        graphics.fillRect(0, MainCanvas.screenHeight * 60 / 100, MainCanvas.screenWidth, MainCanvas.screenHeight * 40 / 100);
                        drawActorsReverse(graphics);
                        break;

                    case 6:
                        layers[0].draw(graphics, cameraX, cameraY);
                        drawActorsForward(graphics);
                }

                drawPanel(graphics);

                int textWidth = MainCanvas.stringWidth(menuItems[0]);

                int boxX = (MainCanvas.screenWidth - textWidth >> 1) - 4;
                int boxY = (MainCanvas.screenHeight - 16 >> 1) - 4;
                int boxW = textWidth + 8;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(boxX, boxY, boxW, 24);
                graphics.setColor(-1);
                graphics.drawRect(boxX, boxY, boxW, 24);
                graphics.drawString(menuItems[0], boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        return paused;
    }

    public static void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color32) {
        // Leaves the colour black afterwards.
        graphics.setColor(color32);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(-16777216);
    }

    public static void drawImageClipped(Graphics graphics, Image image, int destX, int destY, int srcX, int srcY, int w, int h, int flips) {

        // Draws the w by h area at srcX, srcY of image at destX, destY by clipping the whole
        // image, then restores the caller's clip.
        int prevClipX = graphics.getClipX();
        int prevClipY = graphics.getClipY();
        int prevClipW = graphics.getClipWidth();
        int prevClipH = graphics.getClipHeight();

        // Only the bottom edge is trimmed to the current clip.
        if (destY + h > prevClipY + prevClipH) {
            h = prevClipY + prevClipH - destY;
        }

        int lastSrcX;
        if (flips != 0) {
            // mirrored: draw one column at a time from right to left
            lastSrcX = destX + (w - 1);

            // Mirrors horizontally by drawing one-pixel columns from right to left, so a 24-wide
            // image costs 24 draws.
            for (int i = 0; i < w; i++) {
                graphics.setClip(lastSrcX, destY, 1, h);
                graphics.drawImage(image, lastSrcX - srcX, destY - srcY, 0);
                lastSrcX--;
                ++srcX;
            }
        } else {
            graphics.setClip(destX, destY, w, h);
            graphics.drawImage(image, destX - srcX, destY - srcY, 0);
        }

        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Seeded from the clock, so sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static int randomInt() {
        return random.nextInt();
    }

    public static int absInt(int i) {
        return Math.abs(i);
    }

    private static void setBitData(byte[] newBitData) {
        // Restarts reading at the first bit of the new data.
        bitPos = 0;
        bitData = newBitData;
    }

    private static int readBits(int count) {

        int value = 0;

        // most significant bit first
        for (int i = 1; i <= count; i++) {

            // Reads count bits starting with the most significant bit: from 0xB4 (10110100) three
            // bits give 101 = 5, and the next three also give 5.
            int byteIndex = bitPos >> 3;
            value += (bitData[byteIndex] >> 7 - (bitPos - (byteIndex << 3)) & 1) << count - i;
            bitPos++;

        }

        return value;
    }

}
