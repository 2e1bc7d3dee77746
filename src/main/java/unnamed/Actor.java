/*
 * Actors are per-entity records driven by one shared table of 16-bit script data. loadScript fills
 * that table from the pack stream; init looks up a record through scriptId and reads its header
 * into fields according to the record's first entry, kind; update then runs one step of the state
 * machine for that kind and returns -1 when the actor should be dropped, and paint draws it in a
 * kind-specific way. Animation is common to most kinds: advance walks the record's frame list
 * after the header with a per-frame countdown, and jumpTo moves that cursor. Many branches read
 * and write GameEngine statics (score, camera, emitters, actors[0]) and other actors. loadScript
 * must run before init, because readScript yields -1 while scriptData is null and init then
 * changes nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields are reused with different meanings per kind: timer is a point value for kind 3, a sprite
 * slot for kind 15, a packed colour for kind 5 and a countdown for most others, and velocityX
 * holds a best step count for kinds 0 and 18.
 */
public final class Actor
{
    /**
     * Slot of this actor in GameEngine.actors; copyFrom leaves it alone, findNeighbor skips it,
     * and kind 15 publishes it as GameEngine.followActor, so it must be set before init runs.
     */
    public int index;
    /**
     * First entry of the script record; it selects the header layout in init, the branch in update
     * and the drawing branch in paint.
     */
    public int kind;
    /**
     * Per-kind state number; update switches on it, and requestAction and consumeCharge set it
     * from outside the kind's own branch.
     */
    public int state;
    /**
     * Bit 0 is tested by paint and toggled by the blink at the end of update; init resets the word
     * to 1, and kinds 1 and 6 OR a record entry into it, whose bit 1 enables their key-8 action.
     */
    public int flags = 0;
    /**
     * Index into the first scriptLength entries of scriptData, each of which holds the offset of a
     * record.
     */
    public int scriptId;
    /**
     * Index into GameEngine.images, also passed to frameOffsetX and frameOffsetY for per-frame
     * draw offsets.
     */
    public int frameIndex;
    /**
     * Source x of the first frame in the image strip; paint reads frame n at frameBase + n *
     * width.
     */
    public int frameBase;
    public int posX;
    public int posY;
    /**
     * Horizontal change per update; the kinds that move sideways add it to posX once per call.
     */
    public int velocityX;
    /**
     * Vertical change per call while kinds 1, 4, 6 and 10 move between rows.
     */
    public int speed;
    /**
     * Kind 6 counts the calls left in a one-tile move here; kinds 0 and 18 store the key class the
     * player pressed.
     */
    public int counter;
    /**
     * speedBase and speedStep usually come from one packed entry, low byte and high byte.
     */
    public int speedBase;
    public int speedStep;
    public int width;
    public int height;
    /**
     * Three quarters of the scaled width; overlapScore compares horizontal distance with the mean
     * of two actors' hitRange values.
     */
    public int hitRange;
    /**
     * Last non-negative value advance read from the frame list; kind 14 stores a header entry here
     * and never advances, so the value is kept.
     */
    public int frame;
    /**
     * Calls left before advance reads the next frame; it is reloaded from delay.
     */
    public int delayTimer;
    public int delay;
    /**
     * Cursor into the frame list, relative to the record offset; init sets it just past the
     * header.
     */
    public int scriptPos;
    /**
     * Passed as the transform to drawImageClipped; the code uses 0 and 8192, and any non-zero
     * value mirrors the x offset in paint.
     */
    public int facing;
    public int timer;
    public int step;
    public int target;
    public int depth;
    /**
     * While positive, update blinks the actor and several branches ignore hits or delay removal.
     */
    public int effectTimer;
    /**
     * Damage stored by requestAction and applied in kind 1's state 5.
     */
    public int pendingArg;
    public int health;
    /**
     * Vertical reach used by overlapScore; only kind 2 sets it above zero.
     */
    public int range;
    /**
     * Shared by every actor: index entries first, then the records they point to.
     */
    public static short[] scriptData;
    public static short scriptLength;
    /**
     * Image slots filled by kind 15, indexed by the value of rotor it took at init.
     */
    public static Image[] sprites;
    /**
     * Cycles 0 to 3, handing each new kind-15 actor the next sprites slot.
     */
    public static int rotor;
    /**
     * Tile value found by the latest kind-11 lane scan; negative values count as damage in state
     * 5.
     */
    public static int lastHit;
    /**
     * Pairs of x and y offsets indexed by twice the frame cell in kind 18's paint.
     */
    public static int[] frameOffsets = 
        {
            -1000, -1000, -1000, -1000, -1000, -1000, -18, -30, -6, -45,
            -4, -51, -1000, -1000, -1000, -1000, -18, -30, -30, -45, -33, -51
        };

    /**
     * Copies every instance field except index, so the copy keeps its own slot in
     * GameEngine.actors.
     */
    public final void copyFrom(final Actor source)
    {
        kind = source.kind;
        state = source.state;
        flags = source.flags;
        scriptId = source.scriptId;
        frameIndex = source.frameIndex;
        frameBase = source.frameBase;
        posX = source.posX;
        posY = source.posY;
        velocityX = source.velocityX;
        speed = source.speed;
        counter = source.counter;
        speedBase = source.speedBase;
        speedStep = source.speedStep;
        width = source.width;
        height = source.height;
        hitRange = source.hitRange;
        frame = source.frame;
        delayTimer = source.delayTimer;
        delay = source.delay;
        scriptPos = source.scriptPos;
        facing = source.facing;
        timer = source.timer;
        step = source.step;
        target = source.target;
        depth = source.depth;
        effectTimer = source.effectTimer;
        pendingArg = source.pendingArg;
        health = source.health;
        range = source.range;
    }

    /**
     * Returns the record offset for scriptId, or -1 while no table is loaded or the id is past the
     * index entries; init treats -1 as unknown and does nothing.
     */
    private static int readScript(final int scriptId)
    {
        if (scriptData != null && scriptId < scriptLength)
        {
            return scriptData[scriptId];
        }
        return -1;
    }

    private void advance()
    {
        // The check uses the value before the decrement, so a frame stays for delay + 1 calls:
        // with delay 2, calls see 2, 1, 0 and the third call reads a new frame.
        if (0 >= delayTimer--)
        {
            // Record offset; entries are read at this base plus scriptPos.
            int script = readScript(scriptId);
            // negative entries are relative jumps inside the animation script
            while (0 > (frame = scriptData[script + scriptPos++]))
            {
                // Example: entries at positions 7, 8, 9 holding 3, 4, -3; reading position 9
                // leaves scriptPos at 10 and adding -3 sends it to 7, so frames 3 and 4 repeat.
                scriptPos += frame;
            }
            // Reloading here, not before the loop, means a jump never costs an extra call.
            delayTimer = delay;
        }
    }

    /**
     * The argument becomes the new scriptPos; clearing delayTimer makes the next advance read that
     * entry at once.
     */
    private void jumpTo(final int delay)
    {
        delayTimer = 0;
        scriptPos = delay;
    }

    /**
     * Resets common fields, then parses the header that follows kind in the record. Each kind
     * reads a fixed sequence of entries, and scriptPos is set to the position right after the
     * header where the frame list begins: for kind 0 that is kind, frameIndex, frameBase, packed
     * size, timer, one skipped entry and delay, so frames start at 7. Entries skipped here are
     * read later by update or paint through fixed offsets from the record base.
     */
    public final void init(final int scriptId, final int posX, final int posY, final int direction, final int initialState)
    {
        int offset;
        // Nothing is changed when the id is unknown, so an actor reused from a pool keeps its old
        // fields.
        if (0 <= (offset = readScript(scriptId)))
        {
            kind = scriptData[offset++];
            this.scriptId = scriptId;
            this.posX = posX;
            this.posY = posY;
            facing = direction;
            state = initialState;
            delayTimer = 0;
            scriptPos = 0;
            speedBase = speedStep = 0;
            speed = velocityX = 0;
            frame = 0;
            // Sets only bit 0, making the actor visible and clearing any other flag bits.
            flags = 1;
            effectTimer = 0;
            health = 1;
            range = 0;
            switch (kind)
            {
                case 0:
                case 18:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    // The low byte is the width and the arithmetic shift of the signed short gives
                    // the high byte as the height.
                    width = temp & 0xff;
                    height = (temp >> 8);
                    width = MainCanvas.scale((short) width);
                    height = MainCanvas.scale((short) height);
                    frameBase = MainCanvas.scale((short) frameBase);
                    // Only on level 8 are the spawn coordinates scaled for kinds 0 and 18.
                    if (GameEngine.level == 8)
                    {
                        this.posX = MainCanvas.scale((short) this.posX);
                        this.posY = MainCanvas.scale((short) this.posY);
                    }
                    timer = scriptData[offset++];
                    offset++;
                    // delay sits at entry 6, and frames start at entry 7.
                    delay = scriptData[offset];
                    this.scriptPos = 7;
                    break;
                }
                case 1:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = temp & 0xff;
                    height = (temp >> 8);
                    // Adding half rounds down: a width of 21 becomes 31, and hitRange becomes 31 -
                    // 7 = 24.
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    speedBase = MainCanvas.scale((short) (temp & 0xff));
                    speedStep = MainCanvas.scale((short) (temp >> 8));
                    // Bit 1 of this entry enables the key-8 spawn in update.
                    flags |= scriptData[offset++];
                    target = scriptData[offset++];
                    offset++;
                    offset++;
                    delay = scriptData[offset];
                    // Header entries 1 to 9 are consumed, so frames start at 10.
                    this.scriptPos = 10;
                    velocityX = speedBase;
                    step = 4;
                    break;
                }

                case 2:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = temp & 0xff;
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    speedBase = MainCanvas.scale((short) (temp & 0xff));
                    speedStep = MainCanvas.scale((short) (temp >> 8));
                    // facing 0 moves right, anything else moves left.
                    velocityX = (facing == 0) ? (speedBase) : (-speedBase);
                    timer = scriptData[offset++];
                    health = scriptData[offset++];
                    offset++;
                    // The entry counts rows; multiplying by stepSize gives the vertical reach
                    // overlapScore uses.
                    range = scriptData[offset++] * GameEngine.stepSize;
                    offset++;
                    offset++;
                    delay = scriptData[offset];
                    scriptPos = 12;
                    // Spawns just past the right edge of the view, whatever posX was passed.
                    this.posX = GameEngine.cameraX + MainCanvas.screenWidth + width;
                    break;
                }

                case 3:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = (temp & 0xff);
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    timer = scriptData[offset++];
                    offset++;
                    delay = scriptData[offset];
                    scriptPos = 7;
                    hitRange = width - (width >> 2);
                    // Starts off screen to the right, like kind 2, but stays still until touched.
                    this.posX = GameEngine.cameraX + MainCanvas.screenWidth + width;
                    break;
                }

                case 4:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = (temp & 0xff);
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    speedBase = MainCanvas.scale((short) (temp & 0xff));
                    speedStep = MainCanvas.scale((short) (temp >> 8));
                    target = scriptData[offset++];
                    offset++;
                    delay = scriptData[offset];
                    velocityX = speedBase;
                    // With non-negative randomInt values this gives 6 to 20 calls before the first
                    // row change.
                    step = GameEngine.randomInt() % 15 + 6;
                    // Starting in state 5 with velocityX non-zero makes the first update pause for
                    // target calls before moving.
                    state = 5;
                    break;
                }

                case 10:
                {
                    // target is the layer index that paint draws.
                    target = scriptData[offset++];
                    this.posX = scriptData[offset++];
                    // timer keeps the scaled x; step keeps the anchor y that rise and return in
                    // update measure from.
                    timer = this.posX;
                    this.posY = scriptData[offset++];
                    this.posX += (this.posX >> 1);
                    timer += (timer >> 1);
                    this.step = this.posY;
                    speed = scriptData[offset];
                    break;
                }

                case 8:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = (temp & 0xff);
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    offset++;
                    health = scriptData[offset++];
                    // Writes a record value into layer 0 at the actor's cell, so posX and posY
                    // must already be final.
                    this.setTile(0, scriptData[offset++]);
                    offset++;
                    delay = scriptData[offset];
                    this.scriptPos = 9;
                    // Copied into effectTimer by consumeCharge, giving 8 blink calls per hit.
                    timer = 8;
                    break;
                }

                case 11:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = (temp & 0xff);
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    speedBase = (temp & 0xff);
                    speedStep = (temp >> 8);
                    offset++;
                    offset++;
                    offset++;
                    delay = scriptData[offset];
                    scriptPos = 8;
                    // Placed at the first lane's x from emitters; the y is derived from emitters 1
                    // and 2.
                    this.posX = GameEngine.emitters[0];
                    this.posY = GameEngine.emitters[1] + GameEngine.emitters[2] - 6 + 21;
                    break;
                }

                case 5:
                {
                    width = MainCanvas.scale(scriptData[offset++]);
                    height = MainCanvas.scale(scriptData[offset++]);
                    this.posX = MainCanvas.scale(scriptData[offset++]);
                    this.posY = MainCanvas.scale(scriptData[offset++]);
                    step = scriptData[offset++];
                    // Two stats are packed into one int, first in the low 16 bits and second in
                    // the high; paint uses the result as a colour.
                    timer = GameEngine.readStat(scriptData[offset++]);
                    timer |= (GameEngine.readStat(scriptData[offset++]) << 16);
                    target = 0;
                    // Entries 8 to 12 are skipped here; paint reads entries 11 and 12 as the image
                    // position.
                    offset += 5;
                    frameIndex = scriptData[offset++];
                    frameBase = 0;
                    short temp = scriptData[offset++];
                    // Replaces the width and height read from entries 1 and 2; paint still reads
                    // those raw entries for the bar.
                    width = MainCanvas.scale((short) (temp & 0xff));
                    height = MainCanvas.scale((short) (temp >> 8));
                    offset++;
                    // Frames start at 19; state 0 jumps back here after a run of calls without a
                    // processed press.
                    this.scriptPos = 19;
                    offset++;
                    delay = scriptData[offset];
                    break;
                }

                case 6:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = temp & 0xff;
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    // Both speeds become the entry times 1.5, rounded down.
                    speedStep = speedBase = (short)(temp + (temp >> 1));
                    flags |= scriptData[offset++];
                    offset += 4;
                    delay = scriptData[offset];
                    scriptPos = 11;
                    step = 0;
                    break;
                }

                case 7:
                {
                    // Matched by the decrement in update when this actor returns -1.
                    GameEngine.pauseCounter++;
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    short temp = scriptData[offset++];
                    width = (temp & 0xff);
                    height = (temp >> 8);
                    width += (width >> 1);
                    height += (height >> 1);
                    frameBase += (frameBase >> 1);
                    temp = scriptData[offset++];
                    speedBase = MainCanvas.scale((short) (temp & 0xff));
                    speedStep = MainCanvas.scale((short) (temp >> 8));
                    velocityX = ((facing == 0) ? (speedBase) : (-speedBase));
                    offset++;
                    timer = scriptData[offset++];
                    offset++;
                    offset++;
                    delay = scriptData[offset];
                    scriptPos = 10;
                    hitRange = width - (width >> 2);
                    // Starts just off the edge it moves away from: left of the view when facing 0,
                    // right of it otherwise.
                    this.posX = ((facing == 0) ? (GameEngine.cameraX - width) : (GameEngine.cameraX + MainCanvas.screenWidth + width));
                    break;
                }

                case 13:
                {
                    width = MainCanvas.scale(scriptData[offset++]);
                    height = MainCanvas.scale(scriptData[offset++]);
                    // Unlike most kinds, the speed is not scaled.
                    speedBase = scriptData[offset];
                    velocityX = ((facing == 0) ? (speedBase) : (-speedBase));
                    break;
                }

                case 14:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = MainCanvas.scale(scriptData[offset++]);
                    short temp = scriptData[offset++];
                    width = MainCanvas.scale((short) (temp & 0xff));
                    height = MainCanvas.scale((short) (temp >> 8));
                    hitRange = width - (width >> 2);
                    temp = scriptData[offset++];
                    speedBase = (temp & 0xff);
                    speedStep = (temp >> 8);
                    velocityX = -speedBase;
                    timer = scriptData[offset++];
                    offset++;
                    // Used as a flag: 0 places the actor off the right edge, spawns two more
                    // actors one row above and below, and makes paint draw an extra icon.
                    frame = scriptData[offset++];
                    if (frame == 0)
                    {
                        this.posX = GameEngine.cameraX + MainCanvas.screenWidth + width;
                        GameEngine.spawnActor(scriptData[offset++], this.posX, this.posY - GameEngine.stepSize, this.facing, 0);
                        GameEngine.spawnActor(scriptData[offset++], this.posX, this.posY + GameEngine.stepSize, this.facing, 0);
                    }
                    else
                    {
                        // Skips the two spawn ids so the health entry is read from the same place.
                        offset += 2;
                    }
                    health = scriptData[offset];
                    break;
                }

                case 15:
                {
                    // Takes the next of four sprite slots; the precedence gives (rotor + 1) & 3.
                    timer = Actor.rotor;
                    Actor.rotor = (Actor.rotor + 1 & 0x3);
                    step = state;
                    state = 0;
                    // The initial state becomes step, a slot number: with screenWidth 176 and step
                    // 2, posX = 209 * 2 + 88 = 506.
                    this.posX = (MainCanvas.screenWidth + 33) * step + (MainCanvas.screenWidth >> 1);
                    GameEngine.followActor = index;
                    break;
                }

                case 16:
                {
                    state = 0;
                    short height = MainCanvas.scale(scriptData[offset]);
                    width = (height & 0xFF);
                    this.height = height >> 8;
                    // + binds tighter than >>, so with height 40 posY moves down by 23.
                    this.posY += this.height + 6 >> 1;
                    depth = 0;
                    speedBase = 1;
                    // Actors on the left half take target 0, which picks pending action 2 and jump
                    // position 12 in update; the right half takes 5 and 9.
                    target = ((this.posX < MainCanvas.screenWidth >> 1) ? 0 : 1);
                    break;
                }

                case 17:
                {
                    frameIndex = scriptData[offset++];
                    frameBase = scriptData[offset++];
                    final short size = MainCanvas.scale(scriptData[offset++]);
                    this.width = (size & 0xFF);
                    this.height = size >> 8;
                    offset++;
                    this.delay = scriptData[offset];
                    this.scriptPos = 7;
                    break;
                }
            }
        }
    }

    public static void loadScript()
    {
        // Stream order is entry count, then index count, then the entries themselves.
        final short count = GameEngine.readShort();
        Actor.scriptLength = GameEngine.readShort();
        Actor.scriptData = PackReader.readShorts(count);
    }

    // Returns the signed horizontal distance to the given actor when they overlap, else 0.
    private int overlapScore(final int actorIndex)
    {
        // Both vertical spans [posY, posY + range] must intersect before horizontal distance is
        // tested.
        int result = 0;
        final Actor other = GameEngine.actors[actorIndex];
        if (posY <= other.posY + other.range && posY + range >= other.posY)
        {
            int distance;
            final int delta = distance = posX - other.posX;
            if (0 > distance)
            {
                distance = -distance;
            }
            // Precedence gives (hitRange + other.hitRange) >> 1; hitRanges 23 and 15 give 19, so a
            // delta of -10 returns -10.
            if (distance < hitRange + other.hitRange >> 1)
            {
                // A delta of 0 returns 1 so that 0 keeps meaning no overlap.
                result = ((delta != 0) ? (delta) : 1);
            }
        }
        return result;
    }

    /**
     * On overlap, moves the other actor to one pixel inside the contact distance on its side and
     * returns the signed overlap.
     */
    private int alignTo(final int actorIndex)
    {
        final Actor other = GameEngine.actors[actorIndex];
        final int overlap;
        if (0 != (overlap = overlapScore(actorIndex)))
        {
            // With posX 100 and a threshold of 19, an overlap from the right leaves the other
            // actor at 82, still in contact for the next test.
            other.posX = ((-1 < overlap) ? (posX - (hitRange + other.hitRange >> 1) + 1) : (posX + (hitRange + other.hitRange >> 1) - 1));
        }
        return overlap;
    }

    /**
     * Returns the first overlapping actor that is not this one, not the slot held in step, and not
     * of the ignored kind, or -1; kind 1 stores its own slot in the step of the actor it spawns,
     * so that actor skips its spawner.
     */
    private int findNeighbor(final int ignoredKind)
    {
        for (int i = 0; i < GameEngine.actorCount; ++i)
        {
            if (i != index && i != step && ignoredKind != GameEngine.actors[i].kind && 0 != overlapScore(i))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only a kind-4 actor has an effect: one damage point, then state 5 if applyDamage reports
     * true, or state 9 otherwise.
     */
    private void hitBy(final Actor other)
    {
        switch (other.kind)
        {
            case 4:
            {
                if (GameEngine.applyDamage(1))
                {
                    state = 5;
                    break;
                }
                state = 9;
                break;
            }
        }
    }

    /**
     * Runs one step for the actor's kind and returns -1 when the caller should remove it, 0
     * otherwise. Kinds 14, 15, 16 and 10 never call advance, so their frame stays fixed.
     */
    public final int update()
    {
        int result = 0;
        switch (kind)
        {
            case 3:
            {
                int again;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 0:
                        {
                            // On contact with actors[0] it adds its timer to the score, and again
                            // makes state 1 run in the same call.
                            if (overlapScore(0) != 0)
                            {
                                GameEngine.score += timer;
                                state = 1;
                                again = 1;
                            }
                            if (posX + (width >> 1) < GameEngine.cameraX)
                            {
                                result = -1;
                            }
                            break;
                        }
                        case 1:
                        {
                            // Moves 24 pixels a call until wholly past the right edge.
                            posX += 24;
                            if (posX - (width >> 1) > GameEngine.cameraX + MainCanvas.screenWidth)
                            {
                                result = -1;
                            }
                            break;
                        }
                    }
                }
                while (again != 0);
                advance();
                break;
            }

            case 17:
            {
                // 127 in the next frame entry marks the end of the animation; the check runs
                // before advance reads it.
                if (127 == Actor.scriptData[readScript(scriptId) + scriptPos])
                {
                    result = -1;
                }
                advance();
                break;
            }

            case 16:
            {
                final int offset = readScript(scriptId);
                switch (state)
                {
                    case 1:
                    {
                        depth = 0;
                        state = 2;
                    }
                    // fall through: start filling right away

                    case 2:
                    {
                        final short tolerance = Actor.scriptData[offset + 2];
                        // speedBase is 1 from init, so the level rises by 2 a call.
                        depth += speedBase << 1;
                        final int level = depth;
                        // Filling continues while the level stays within height + tolerance and
                        // the side's action is not pending; either condition ending leads to a
                        // verdict.
                        if (height >= level - tolerance && MainCanvas.getPendingAction() != ((target == 0) ? 2 : 5))
                        {
                            break;
                        }
                        int nextScript = (target == 0) ? 12 : 9;
                        // With height 80 and tolerance 4, acting at depth 50 scores entry 3, at 60
                        // entry 4 and at 78 entry 5; acting below 48 or overshooting past 84 costs
                        // one damage point.
                        if (level >= 48 && level <= height + tolerance)
                        {
                            if (level < 54)
                            {
                                GameEngine.score += Actor.scriptData[offset + 3];
                                GameEngine.setHintIndex(7);
                            }
                            else if (level < height - tolerance)
                            {
                                GameEngine.score += Actor.scriptData[offset + 4];
                                GameEngine.setHintIndex(9);
                            }
                            else
                            {
                                GameEngine.score += Actor.scriptData[offset + 5];
                                GameEngine.setHintIndex(11);
                            }
                        }
                        else
                        {
                            nextScript = 18;
                            GameEngine.applyDamage(1);
                            GameEngine.setHintIndex(0);
                        }
                        // The verdict plays on actors[0]'s animation: 12 or 9 per side on success,
                        // 18 on failure.
                        GameEngine.actors[0].jumpTo(nextScript);
                        state = 0;
                        break;
                    }
                }
                break;
            }

            case 15:
            {
                switch (state)
                {
                    case 0:
                    {
                        final int left;
                        // The image is loaded only once the 66-pixel span centred on posX enters
                        // the view.
                        if ((left = posX - 33) < GameEngine.cameraX + MainCanvas.screenWidth && left + 66 > GameEngine.cameraX)
                        {
                            Actor.sprites[timer] = PackReader.loadImage(110 + step);
                            state = 1;
                            break;
                        }
                        break;
                    }

                    case 1:
                    {
                        // The sprite is kept while a band a quarter of its width either side of
                        // posX overlaps the view; otherwise the slot is freed.
                        if (posX + (Actor.sprites[timer].getWidth() >> 2) >= GameEngine.cameraX && posX - (Actor.sprites[timer].getWidth() >> 2) <= GameEngine.cameraX + MainCanvas.screenWidth)
                        {
                            break;
                        }
                        Actor.sprites[timer] = null;
                        result = -1;
                        break;
                    }
                }
                break;
            }

            case 14:
            {
                final int offset = readScript(scriptId);
                switch (state)
                {
                    case 0:
                    {
                        // The player may refuse the contact, in which case this actor just keeps
                        // moving.
                        if (overlapScore(0) == 0 || !GameEngine.actors[0].requestAction(Actor.scriptData[offset + 11]))
                        {
                            posX += velocityX;
                            break;
                        }
                    }
                    // fall through: hit by the player
                    case 5:
                    {
                        // consumeCharge returns true while health stays positive or was already 0,
                        // so the actor goes back to moving.
                        if (consumeCharge(1))
                        {
                            state = 0;
                            break;
                        }
                    }
                    // fall through: no health left
                    case 4:
                    {
                        // consumeCharge has just copied timer into effectTimer, so removal waits
                        // until the blink ends.
                        if (effectTimer == 0)
                        {
                            // Spawns script 8 at this position before removal.
                            GameEngine.spawnActor(8, posX, posY, 0, 1);
                            GameEngine.score += Actor.scriptData[offset + 6];
                            result = -1;
                            break;
                        }
                        break;
                    }
                }
                if (posX + (width >> 1) < GameEngine.cameraX)
                {
                    result = -1;
                    break;
                }
                break;
            }

            case 13:
            {
                switch (state)
                {
                    // Only state 1 moves; removal is tested against the edge the actor is heading
                    // to.
                    case 1:
                    {
                        posX += velocityX;
                        if (velocityX >= 0)
                        {
                            if (posX - (width >> 1) > GameEngine.cameraX + MainCanvas.screenWidth)
                            {
                                result = -1;
                            }
                            break;
                        }
                        if (posX + (width >> 1) < GameEngine.cameraX)
                        {
                            result = -1;
                            break;
                        }
                        break;
                    }

                    // paint sets state 9 once a neighbour accepts its hit, so the next update
                    // removes it.
                    case 9:
                    {
                        result = -1;
                        break;
                    }
                }
                break;
            }

            case 11:
            {
                final int offset = readScript(scriptId);
                final int keyAction = GameEngine.readKey();
                int again = 0;
                do
                {
                    again = 0;
                stateSwitch:
                    switch (state)
                    {
                        case 0:
                        {
                            if (effectTimer == 0)
                            {
                                final int minY = posY - 50;
                                Actor.lastHit = 0;
                                // Lanes are 7 ints apart in emitters and evenly spaced in x: with
                                // x values 20 and 50 for the first two lanes and posX 80, the lane
                                // is 2.
                                int lane = (posX - GameEngine.emitters[0]) / (GameEngine.emitters[7] - GameEngine.emitters[0]);
                                while (true)
                                {
                                    final int laneBase = 7 * lane;
                                    // Entries 5 and 6 of a lane bound the ring of slots to scan;
                                    // emitterData keeps 2 values per slot, a tile id and a y
                                    // offset in eighths.
                                    final int lastSlot = GameEngine.emitters[laneBase + 6];
                                    int slot = GameEngine.emitters[laneBase + 5];
                                    int entry = lane * 2 * GameEngine.emitterSlots + slot * 2;
                                    final int rowStart = lane * 2 * GameEngine.emitterSlots;
                                    final int baseY = GameEngine.emitters[laneBase + 1];
                                    int switched = 0;
                                    while (slot != lastSlot)
                                    {
                                        int tile;
                                        // Bit 0x100 marks an entry as used, so each entry counts
                                        // once.
                                        if (((tile = GameEngine.emitterData[entry + 0]) & 0x100) == 0x0)
                                        {
                                            final int info = tile * GameEngine.tileStride;
                                            final int noteY;
                                            // The scan stops at the first unused entry more than
                                            // 50 pixels above the actor; unused entries at or
                                            // below posY are passed over.
                                            if ((noteY = baseY + (GameEngine.emitterData[entry + 1] >> 3)) < minY)
                                            {
                                                break;
                                            }
                                            if (noteY < posY)
                                            {
                                                GameEngine.emitterData[entry + 0] |= 0x100;
                                                // Every entry found between those bounds is marked
                                                // and its tile value replaces lastHit, so only the
                                                // last positive one is scored.
                                                Actor.lastHit = GameEngine.tileInfo[info + 6];
                                                if (Actor.lastHit < 0)
                                                {
                                                    if (effectTimer != 0)
                                                    {
                                                        Actor.lastHit = 0;
                                                    }
                                                    else
                                                    {
                                                        // lane-change tiles move the check to a neighbouring lane
                                                        if (1 == GameEngine.tileInfo[info + 0])
                                                        {
                                                            // Tile types 1 and 2 move the scan one lane right or
                                                            // left and restart the outer loop on it.
                                                            ++lane;
                                                            switched = 1;
                                                            break;
                                                        }
                                                        if (2 == GameEngine.tileInfo[info + 0])
                                                        {
                                                            --lane;
                                                            switched = 1;
                                                            break;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Wraps to slot 0 after emitterSlots - 1.
                                        slot = ((slot + 1 != GameEngine.emitterSlots) ? (slot + 1) : 0);
                                        entry = rowStart + slot * 2;
                                    }
                                    if (switched == 0)
                                    {
                                        if (Actor.lastHit > 0)
                                        {
                                            GameEngine.score += Actor.lastHit;
                                            break;
                                        }
                                        if (Actor.lastHit < 0)
                                        {
                                            target = 0;
                                            state = 5;
                                            again = 1;
                                            // A negative hit skips the key checks and enters state
                                            // 5 in this same call.
                                            break stateSwitch;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (2 == keyAction && posX > GameEngine.emitters[0])
                            {
                                // The target x is one lane spacing away; state 2 slides there and
                                // snaps.
                                timer = posX - (GameEngine.emitters[7] - GameEngine.emitters[0]);
                                velocityX = -speedBase;
                                state = 2;
                                jumpTo(9);
                                again = 1;
                                break;
                            }
                            // The last lane's x is at (emitterCount - 1) * 7 in emitters.
                            if (5 == keyAction && posX < GameEngine.emitters[(GameEngine.emitterCount - 1) * 7 + 0])
                            {
                                timer = posX + (GameEngine.emitters[7] - GameEngine.emitters[0]);
                                velocityX = speedBase;
                                state = 3;
                                jumpTo(9);
                                again = 1;
                                break;
                            }
                            // Repeated every idle call, so advance keeps showing the entry at
                            // position 14.
                            jumpTo(14);
                            break;
                        }

                        case 2:
                        {
                            posX += velocityX;
                            if (posX <= timer)
                            {
                                posX = timer;
                                state = 0;
                                break;
                            }
                            break;
                        }

                        case 3:
                        {
                            posX += velocityX;
                            if (posX >= timer)
                            {
                                posX = timer;
                                state = 0;
                                break;
                            }
                            break;
                        }

                        case 5:
                        {
                            // With entry 5 equal to 3, calls seeing target 0, 1 and 2 hold
                            // position 17 and the fourth applies damage.
                            if (target++ < Actor.scriptData[offset + 5])
                            {
                                jumpTo(17);
                                break;
                            }
                            // lastHit is negative here, so the negation passes a positive amount.
                            if (GameEngine.applyDamage(-Actor.lastHit))
                            {
                                target = 0;
                                // On survival the record's entry 6 gives the blink time, which
                                // also blocks the next scan.
                                effectTimer = Actor.scriptData[offset + 6];
                                state = 0;
                                again = 1;
                                break;
                            }
                            state = 9;
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
                while (again != 0);
                advance();
                break;
            }

            case 18:
            case 0:
            {
                switch (state)
                {
                    case 1:
                    {
                        // States 1 and 2 jump to positions held in GameEngine and then wait in
                        // state 3 for the end marker.
                        jumpTo(GameEngine.spawnDelay);
                        state = 3;
                        break;
                    }

                    case 2:
                    {
                        jumpTo(GameEngine.spawnLimit);
                        state = 3;
                        break;
                    }

                    case 3:
                    {
                        if (127 == Actor.scriptData[readScript(scriptId) + scriptPos])
                        {
                            result = -1;
                        }
                        break;
                    }

                    case 4:
                    {
                        // target is the number of bytes to play back in states 5 and 6; each
                        // completed round adds skyHigh more.
                        target = GameEngine.skyHigh;
                        state = 0;
                        jumpTo(13);
                        break;
                    }

                    case 14:
                    {
                        // Two calls per frame times speedBase.
                        delay = (speedBase << 1);
                        jumpTo(9);
                        ++state;
                    }

                    case 15:
                    {
                        // Reaching the end marker before action 8 arrives costs one damage point.
                        if (127 == Actor.scriptData[readScript(scriptId) + scriptPos])
                        {
                            GameEngine.applyDamage(1);
                            GameEngine.setHintIndex(0);
                            GameEngine.actors[0].jumpTo(18);
                            jumpTo(7);
                            state = 0;
                            break;
                        }
                        if (MainCanvas.getPendingAction() == 8)
                        {
                            GameEngine.actors[0].jumpTo(15);
                            jumpTo(7);
                            state = 0;
                        }
                        break;
                    }

                    case 5:
                    {
                        timer = 0;
                        step = 0;
                        ++state;
                    }
                    // fall through: play back the demonstrated sequence
                    case 6:
                    {
                        if (timer-- <= 0)
                        {
                            if (step < target)
                            {
                                // Each byte holds a duration in its low 5 bits and a key class
                                // above them: 69 gives duration 5, class 2, so timer 8 and
                                // position 11.
                                final byte note = GameEngine.scriptBytes[GameEngine.skyLow + step];
                                timer = (note & 0x1F) + 3;
                                // Classes 0, 1 and 2 map to positions 7, 9 and 11, the same
                                // positions the key handler uses for keys 9, 2 and 49.
                                jumpTo(7 + (note >> 5) * 2);
                                ++step;
                            }
                            else
                            {
                                target += GameEngine.skyHigh;
                                GameEngine.setScriptState(1);
                                jumpTo(13);
                                state = 0;
                            }
                        }
                        else if (3 >= timer)
                        {
                            jumpTo(13);
                        }
                        break;
                    }

                    case 8:
                    {
                        timer = 0;
                        step = 0;
                        ++state;
                    }
                    // fall through: wait for the player's key
                    case 9:
                    {
                        int pressed = 0;
                        // Any value other than -100 is a key; keys other than 2, 9 and 49 are
                        // ignored but stop the timeout for that call.
                        if (-100 != (pressed = MainCanvas.getKeyAction()))
                        {
                            switch (pressed)
                            {
                                case 2:
                                {
                                    GameEngine.lastKey = pressed;
                                    timer = 0;
                                    counter = 1;
                                    jumpTo(9);
                                    state = 10;
                                    break;
                                }
                                case 9:
                                {
                                    GameEngine.lastKey = pressed;
                                    timer = 0;
                                    counter = 0;
                                    jumpTo(7);
                                    state = 10;
                                    break;
                                }
                                case 49:
                                {
                                    GameEngine.lastKey = pressed;
                                    timer = 0;
                                    counter = 2;
                                    jumpTo(11);
                                    state = 10;
                                    break;
                                }
                            }
                            break;
                        }
                        // After 10 calls with no key the attempt fails.
                        if (10 <= ++timer)
                        {
                            state = 11;
                        }
                        break;
                    }

                    case 7:
                    {
                        target = GameEngine.skyHigh;
                        jumpTo(13);
                        state = 0;
                        break;
                    }

                    case 13:
                    {
                        if (--timer <= 0)
                        {
                            target += GameEngine.skyHigh;
                            GameEngine.setScriptState(1);
                            jumpTo(13);
                            state = 0;
                        }
                        break;
                    }

                    case 10:
                    {
                        final byte note = GameEngine.scriptBytes[GameEngine.skyLow + step];
                        // While the same key stays held, timer counts calls; a change in key
                        // action ends the press.
                        if (GameEngine.lastKey != MainCanvas.getKeyAction())
                        {
                            int error;
                            // Error is the distance between the byte's duration and the hold: a
                            // duration of 5 held for 7 calls gives 2, which passes.
                            if (0 > (error = (note & 0x1F) - timer))
                            {
                                error = -error;
                            }
                            if (note >> 5 == counter && error <= 3)
                            {
                                ++step;
                                // velocityX keeps the best step reached, so each step scores only
                                // the first time it is passed; an exact hold adds 7 more.
                                if (step > velocityX)
                                {
                                    GameEngine.score += Actor.scriptData[readScript(scriptId) + 4];
                                    if (error == 0)
                                    {
                                        GameEngine.score += 7;
                                    }
                                    velocityX = step;
                                }
                                if (step < target)
                                {
                                    timer = 0;
                                    state = 9;
                                    jumpTo(13);
                                    break;
                                }
                                jumpTo(13);
                                timer = 10;
                                state = 13;
                                velocityX = 0;
                                // Signals actors[1] with position 20 when the whole sequence is
                                // matched.
                                GameEngine.actors[1].jumpTo(20);
                                break;
                            }
                            state = 11;
                            break;
                        }
                        if (++timer > (note & 0x1F) + 3)
                        {
                            state = 11;
                        }
                        break;
                    }

                    case 11:
                    {
                        jumpTo(15);
                        // applyDamage false means no further tries: the script state is set to 0
                        // and the actor idles.
                        if (!GameEngine.applyDamage(1))
                        {
                            GameEngine.setScriptState(0);
                            state = 0;
                            break;
                        }
                        timer = 10;
                        ++state;
                    }
                    // fall through: wait before restarting
                    case 12:
                    {
                        if (--timer <= 0)
                        {
                            GameEngine.loopCount++;
                            // A retry lowers actors[1].target by skyHigh before restarting.
                            GameEngine.actors[1].target -= GameEngine.skyHigh;
                            GameEngine.setScriptState(1);
                            jumpTo(13);
                            state = 0;
                        }
                        break;
                    }
                }
                advance();
                break;
            }

            case 1:
            {
                final int offset = readScript(scriptId);
                final int keyAction = MainCanvas.getKeyAction();
                // step counts calls since the last shot and is reset when the key-8 spawn fires.
                ++step;
                int again = 0;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 2:
                        {
                            // Moves toward the row stored in timer, snaps there, and keeps the
                            // horizontal motion going.
                            posY += speed;
                            if (posY <= timer)
                            {
                                posY = timer;
                                state = 0;
                            }
                            posX += velocityX;
                            break;
                        }

                        case 3:
                        {
                            posY += speed;
                            if (posY >= timer)
                            {
                                posY = timer;
                                state = 0;
                            }
                            posX += velocityX;
                            break;
                        }

                        case 5:
                        {
                            // A non-zero velocityX marks the first call after requestAction: knock
                            // back once, stop, start the wait of target calls, and apply the
                            // stored damage.
                            if (velocityX != 0)
                            {
                                posX += velocityX;
                                velocityX = 0;
                                timer = target;
                                GameEngine.setScriptState(2);
                                jumpTo(15);
                                if (!GameEngine.applyDamage(pendingArg))
                                {
                                    state = 9;
                                }
                                pendingArg = 0;
                                break;
                            }
                            // After the wait, speed, animation and script state are restored and
                            // entry 7 gives the blink time.
                            if (timer-- <= 0)
                            {
                                velocityX = speedBase;
                                state = 0;
                                effectTimer = Actor.scriptData[offset + 7];
                                GameEngine.restoreScriptState();
                                jumpTo(10);
                            }
                            break;
                        }

                        case 0:
                        {
                            // Rows run from GameEngine.baseX down in stepSize steps, columns of
                            // them; moves are refused past either end.
                            if (1 == keyAction && posY > GameEngine.baseX)
                            {
                                timer = posY - GameEngine.stepSize;
                                speed = -speedStep;
                                state = 2;
                                again = 1;
                                break;
                            }
                            if (6 == keyAction && posY < GameEngine.baseX + GameEngine.stepSize * (GameEngine.columns - 1))
                            {
                                timer = posY + GameEngine.stepSize;
                                speed = speedStep;
                                state = 3;
                                again = 1;
                                break;
                            }
                            if (8 == keyAction && 2 == (flags & 0x2) && step > 0)
                            {
                                final int spawned;
                                // The spawned actor gets this slot in its step so findNeighbor
                                // skips its spawner.
                                if (-1 != (spawned = GameEngine.spawnActor(1, posX + 7, posY, 0, 1)))
                                {
                                    GameEngine.actors[spawned].step = index;
                                }
                                step = 0;
                                posX += velocityX;
                                break;
                            }
                            posX += velocityX;
                            break;
                        }
                    }
                }
                while (again != 0);
                advance();
                break;
            }

            case 2:
            {
                final int offset = readScript(scriptId);
                switch (state)
                {
                    case 0:
                    {
                        // Same flow as kind 14, but the damage passed to the player is entry 7 and
                        // the reward is entry 9.
                        if (overlapScore(0) == 0 || !GameEngine.actors[0].requestAction(Actor.scriptData[offset + 7]))
                        {
                            posX += velocityX;
                            break;
                        }
                    }
                    // fall through: hit by the player
                    case 5:
                    {
                        if (consumeCharge(1))
                        {
                            state = 0;
                            break;
                        }
                    }
                    // fall through: no health left
                    case 4:
                    {
                        if (effectTimer == 0)
                        {
                            GameEngine.score += Actor.scriptData[offset + 9];
                            if (9 == GameEngine.level)
                            {
                                // Only on level 9 does removal spawn script 8, placed 12 plus the
                                // frame's y offset below posY.
                                GameEngine.spawnActor(8, posX, posY + (12 + frameY()), 0, 1);
                            }
                            result = -1;
                        }
                        break;
                    }
                }
                if (posX + (width >> 1) < GameEngine.cameraX)
                {
                    result = -1;
                }
                advance();
                break;
            }

            case 4:
            {
                int again = 0;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 0:
                        {
                            if (overlapScore(0) != 0)
                            {
                                // Contact hurts the player through hitBy and stuns this actor in
                                // the same call.
                                GameEngine.actors[0].hitBy(this);
                                state = 5;
                                again = 1;
                                break;
                            }
                            if (--step <= 0)
                            {
                                // When the countdown ends it moves one row toward actors[0], or
                                // stays if on the same row, then draws a new countdown.
                                if (GameEngine.actors[0].posY < posY)
                                {
                                    timer = posY - GameEngine.stepSize;
                                    speed = -speedStep;
                                    state = 2;
                                    again = 1;
                                }
                                else if (GameEngine.actors[0].posY > posY)
                                {
                                    timer = posY + GameEngine.stepSize;
                                    speed = speedStep;
                                    state = 3;
                                    again = 1;
                                }
                                step = GameEngine.randomInt() % 15 + 6;
                                break;
                            }
                            break;
                        }

                        case 2:
                        {
                            posY += speed;
                            if (posY <= timer)
                            {
                                posY = timer;
                                state = 0;
                            }
                            break;
                        }

                        case 3:
                        {
                            posY += speed;
                            if (posY >= timer)
                            {
                                posY = timer;
                                state = 0;
                            }
                            break;
                        }

                        case 5:
                        {
                            // First call of the stun stops the actor and loads target as its
                            // length; later calls count down and resume.
                            if (velocityX != 0)
                            {
                                velocityX = 0;
                                timer = target;
                                jumpTo(13);
                                break;
                            }
                            if (timer-- <= 0)
                            {
                                velocityX = speedBase;
                                state = 0;
                                jumpTo(8);
                            }
                            break;
                        }
                    }
                }
                while (again != 0);
                // Applied after the state loop, so it also runs on calls that changed state.
                posX += velocityX;
                advance();
                break;
            }

            case 5:
            {
                switch (state)
                {
                    case 0:
                    {
                        final int pendingAction;
                        // -1 means no action this call; otherwise only the first lane whose entry
                        // 4 equals the action is judged.
                        if (-1 != (pendingAction = MainCanvas.getPendingAction()))
                        {
                            for (int i = 0; i < GameEngine.emitterCount; ++i)
                            {
                                final int laneBase = 7 * i;
                                if (pendingAction != GameEngine.emitters[laneBase + 4])
                                {
                                    continue;
                                }
                                final short tolerance = Actor.scriptData[readScript(scriptId) + 2];
                                final int lastSlot = GameEngine.emitters[laneBase + 6];
                                int slot = GameEngine.emitters[laneBase + 5];
                                int entry = i * 2 * GameEngine.emitterSlots + slot * 2;
                                final int rowStart = i * 2 * GameEngine.emitterSlots;
                                int hitEntry = 0;
                                final int baseY = GameEngine.emitters[laneBase + 1];
                                // The search window reaches tolerance + step above posY and step
                                // below it.
                                final int minY = posY - tolerance - step;
                                final int maxY = posY + step;
                                short noteLength = 0;
                                int distance = 0;
                                int hitScript = -1;
                                short points = -1;
                                target = 0;
                                while (slot != lastSlot)
                                {
                                    int tile;
                                    if (((tile = GameEngine.emitterData[entry + 0]) & 0x100) == 0x0)
                                    {
                                        final int info = tile * GameEngine.tileStride;
                                        final short length = GameEngine.tileInfo[info + 4];
                                        int noteY;
                                        if ((noteY = baseY + (GameEngine.emitterData[entry + 1] >> 3)) < minY)
                                        {
                                            break;
                                        }
                                        // The first unused entry whose lower end, noteY - length,
                                        // reaches maxY is the hit.
                                        if (noteY - length <= maxY)
                                        {
                                            noteLength = length;
                                            distance = posY - noteY;
                                            hitScript = readScript(scriptId);
                                            hitEntry = entry;
                                            break;
                                        }
                                    }
                                    slot = ((slot + 1 != GameEngine.emitterSlots) ? (slot + 1) : 0);
                                    entry = rowStart + slot * 2;
                                }
                                if (-1 != hitScript)
                                {
                                    GameEngine.emitterData[hitEntry + 0] |= 0x100;
                                    // With tolerance 6: distance 10 scores entry 8, 6 entry 10, 2
                                    // entry 9, -4 with length 8 entry 9, and -12 with length 8
                                    // entry 8.
                                    if (distance >= 0)
                                    {
                                        if (distance > tolerance)
                                        {
                                            points = Actor.scriptData[hitScript + 8];
                                            GameEngine.setHintIndex((4 == GameEngine.level) ? 13 : 7);
                                        }
                                        else if (distance == tolerance)
                                        {
                                            points = Actor.scriptData[hitScript + 10];
                                            GameEngine.setHintIndex((4 == GameEngine.level) ? 15 : 11);
                                        }
                                        else
                                        {
                                            points = Actor.scriptData[hitScript + 9];
                                            GameEngine.setHintIndex((4 == GameEngine.level) ? 14 : 8);
                                        }
                                    }
                                    else if (distance + noteLength >= 0)
                                    {
                                        points = Actor.scriptData[hitScript + 9];
                                        GameEngine.setHintIndex((4 == GameEngine.level) ? 14 : 8);
                                    }
                                    else
                                    {
                                        points = Actor.scriptData[hitScript + 8];
                                        GameEngine.setHintIndex((4 == GameEngine.level) ? 13 : 7);
                                    }
                                }
                                if (-1 < points)
                                {
                                    // Each hit advances the animation two entries; past 27 it
                                    // wraps to 21.
                                    final int nextPos = scriptPos + 2;
                                    GameEngine.score += points;
                                    if (nextPos > 27)
                                    {
                                        jumpTo(21);
                                    }
                                    else
                                    {
                                        jumpTo(nextPos);
                                    }
                                    break;
                                }
                                // No usable entry in the action's lane costs one damage point.
                                jumpTo(29);
                                GameEngine.applyDamage(1);
                                GameEngine.setHintIndex((4 == GameEngine.level) ? 12 : 6);
                                break;
                            }
                        }
                        // target was cleared when a press was judged, so after entry 16 calls
                        // without one the animation returns to position 19.
                        ++target;
                        if (target == Actor.scriptData[readScript(scriptId) + 16])
                        {
                            jumpTo(19);
                            break;
                        }
                        break;
                    }
                }
                advance();
                break;
            }

            case 6:
            {
                int key;
                // edgeCode forces a direction when the actor is outside the view; -1 falls back to
                // the remembered key so movement continues.
                if (-1 == (key = edgeCode()))
                {
                    key = GameEngine.lastKey;
                }
                else
                {
                    GameEngine.lastKey = key;
                }
                int again = 0;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 0:
                        {
                            if (1 == key)
                            {
                                // canMove returns true when blocked, so the move starts only when
                                // the next cell is free.
                                if (!canMove(0, -1, 0))
                                {
                                    // While step is at or past tick, the speed doubles; a
                                    // tileHeight of 16 with speedStep 4 takes 4 calls, or 2 when
                                    // doubled.
                                    final int move = (step < GameEngine.tick) ? speedStep : (speedStep << 1);
                                    speed = -move;
                                    state = 1;
                                    // Integer division; speeds that do not divide the tile size
                                    // leave the actor off the grid.
                                    counter = GameEngine.layers[0].tileHeight / move;
                                    jumpTo(11);
                                    again = 1;
                                }
                            }
                            else if (6 == key)
                            {
                                if (!canMove(0, 1, 0))
                                {
                                    final int move = (step < GameEngine.tick) ? speedStep : (speedStep << 1);
                                    speed = move;
                                    state = 1;
                                    counter = GameEngine.layers[0].tileHeight / move;
                                    jumpTo(11);
                                    again = 1;
                                }
                            }
                            else if (5 == key)
                            {
                                if (!canMove(1, 0, 0))
                                {
                                    final int move = (step < GameEngine.tick) ? speedBase : (speedBase << 1);
                                    velocityX = move;
                                    state = 1;
                                    counter = GameEngine.layers[0].tileWidth / move;
                                    jumpTo(14);
                                    facing = 0;
                                    again = 1;
                                }
                            }
                            else if (2 == key)
                            {
                                if (!canMove(-1, 0, 0))
                                {
                                    final int move = (step < GameEngine.tick) ? speedBase : (speedBase << 1);
                                    velocityX = -move;
                                    state = 1;
                                    counter = GameEngine.layers[0].tileWidth / move;
                                    jumpTo(14);
                                    facing = 8192;
                                    again = 1;
                                }
                            }
                            else if (8 == key && 2 == (flags & 0x2))
                            {
                                state = 8;
                                jumpTo(17);
                                timer = 2;
                                again = 1;
                                break;
                            }
                            break;
                        }

                        case 1:
                        {
                            posX += velocityX;
                            posY += speed;
                            if (--counter <= 0)
                            {
                                speed = 0;
                                velocityX = 0;
                                // When the move ends, the tile under the actor on layer 0 decides
                                // what follows; any value not listed leaves state 1 with zero
                                // speed, so later calls read the same tile again.
                                switch (tileAt(0))
                                {
                                    case 64:
                                    {
                                        setTile(0, 1);
                                        GameEngine.score += 50;
                                        // Clearing lastKey stops repeat moves, so the player must
                                        // press again; tile 4 keeps it and movement continues.
                                        GameEngine.lastKey = -1;
                                        jumpTo(19);
                                        state = 0;
                                        break;
                                    }

                                    case 32:
                                    {
                                        setTile(0, 1);
                                        GameEngine.score += 20;
                                        GameEngine.lastKey = -1;
                                        jumpTo(19);
                                        state = 0;
                                        break;
                                    }

                                    case 16:
                                    {
                                        // Sets the window in which moves are doubled and kind 8
                                        // takes 2 damage per hit.
                                        step = GameEngine.tick + Actor.scriptData[readScript(scriptId) + 7];
                                        setTile(0, 1);
                                        GameEngine.lastKey = -1;
                                        jumpTo(19);
                                        state = 0;
                                        break;
                                    }

                                    case 0:
                                    {
                                        GameEngine.lastKey = -1;
                                        jumpTo(19);
                                        state = 0;
                                        break;
                                    }

                                    case 8:
                                    {
                                        GameEngine.lastKey = -1;
                                        if (effectTimer == 0)
                                        {
                                            GameEngine.setCameraMode(0);
                                            if (GameEngine.applyDamage(1))
                                            {
                                                // The low byte of entry 6 is the stun length and the
                                                // high byte is the blink time after it: entry 6 = 30
                                                // * 256 + 10 gives 11 stun calls then 30 blink
                                                // calls.
                                                timer = (Actor.scriptData[readScript(scriptId) + 6] & 0xFF);
                                                state = 5;
                                                break;
                                            }
                                            state = 9;
                                        }
                                        else
                                        {
                                            state = 0;
                                        }
                                        break;
                                    }

                                    case 4:
                                    {
                                        state = 0;
                                        break;
                                    }

                                    case 2:
                                    {
                                        GameEngine.lastKey = -1;
                                        GameEngine.startDying();
                                        state = 7;
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        case 5:
                        {
                            jumpTo(17);
                            if (timer-- <= 0)
                            {
                                GameEngine.restoreCameraMode();
                                jumpTo(11);
                                effectTimer = (Actor.scriptData[readScript(scriptId) + 6] >> 8);
                                state = 0;
                                break;
                            }
                            break;
                        }
                        case 8:
                        {
                            GameEngine.lastKey = -1;
                            // With timer 2 the third call returns to position 19 and rechecks keys
                            // in the same call.
                            if (timer-- <= 0)
                            {
                                jumpTo(19);
                                state = 0;
                                again = 1;
                                break;
                            }
                            break;
                        }
                    }
                }
                while (again != 0);
                advance();
                break;
            }

            case 7:
            {
                final int offset = readScript(scriptId);
                int again = 0;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 4:
                        {
                            if (effectTimer == 0)
                            {
                                GameEngine.score += Actor.scriptData[offset + 5];
                                result = -1;
                                break;
                            }
                            break;
                        }

                        case 0:
                        {
                            // Pushes the player out of contact and keeps the side: positive means
                            // this actor is to the player's right.
                            final int side = alignTo(0);
                            if (timer-- <= 0)
                            {
                                timer = Actor.scriptData[offset + 6];
                                if (side != 0)
                                {
                                    // Turns to face the player before the attack at position 17.
                                    facing = ((side > 0) ? 8192 : 0);
                                    jumpTo(17);
                                    state = 8;
                                    again = 1;
                                    break;
                                }
                                facing = ((velocityX < 0) ? 8192 : 0);
                                jumpTo(10);
                                state = 1;
                                break;
                            }
                            // If actors[0] is in state 8 and faces this actor, this actor is
                            // beaten: it blinks and is removed when the blink ends.
                            if (side != 0 && 8 == GameEngine.actors[0].state && GameEngine.actors[0].facing == ((side < 0) ? 8192 : 0))
                            {
                                state = 4;
                                jumpTo(20);
                                effectTimer = Actor.scriptData[offset + 7];
                            }
                            break;
                        }

                        case 1:
                        {
                            // Walking stops as soon as it bumps into the player, which pushes this
                            // actor back.
                            if (GameEngine.actors[0].alignTo(index) != 0)
                            {
                                jumpTo(15);
                                state = 0;
                                break;
                            }
                            posX += velocityX;
                            break;
                        }

                        case 8:
                        {
                            final int side = alignTo(0);
                            // At the end marker of the attack, a player still in contact gets
                            // requestAction(0).
                            if (127 == Actor.scriptData[offset + scriptPos])
                            {
                                if (side != 0)
                                {
                                    GameEngine.actors[0].requestAction(0);
                                }
                                jumpTo(15);
                                state = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                while (again != 0);
                if (velocityX >= 0)
                {
                    if (posX - (width >> 1) > GameEngine.cameraX + MainCanvas.screenWidth)
                    {
                        result = -1;
                    }
                }
                else if (posX + (width >> 1) < GameEngine.cameraX)
                {
                    result = -1;
                }
                if (-1 == result)
                {
                    // Every removal, beaten or off screen, undoes the increment made in init.
                    GameEngine.pauseCounter--;
                }
                advance();
                break;
            }

            case 8:
            {
                switch (state)
                {
                    case 5:
                    {
                        // While step is still counting, control falls into case 4, which acts only
                        // once effectTimer is 0.
                        if (step-- <= 0)
                        {
                            jumpTo(9);
                            state = 0;
                            break;
                        }
                    }
                    case 4:
                    {
                        if (effectTimer == 0)
                        {
                            GameEngine.score += Actor.scriptData[readScript(scriptId) + 4];
                            // Clears the actor's cell on layer 0 back to 1 before removal.
                            setTile(0, 1);
                            result = -1;
                            break;
                        }
                        break;
                    }

                    case 0:
                    {
                        if (8 == GameEngine.actors[0].state)
                        {
                            int dx;
                            // Integer division by the actor's size: with width 24, a player 30
                            // pixels away gives dx 1, but 20 pixels gives 0.
                            if (0 > (dx = (posX - GameEngine.actors[0].posX) / width))
                            {
                                dx = -dx;
                            }
                            int dy;
                            if (0 > (dy = (posY - GameEngine.actors[0].posY) / height))
                            {
                                dy = -dy;
                            }
                            // Only a player one cell away in a straight line, while in state 8,
                            // can hit it.
                            if ((1 == dx && dy == 0) || (dx == 0 && 1 == dy))
                            {
                                // Damage doubles while the player's boost window, held in its
                                // step, is still open.
                                final int damage = (GameEngine.actors[0].step > GameEngine.tick) ? 2 : 1;
                                jumpTo(14);
                                if (consumeCharge(damage))
                                {
                                    state = 5;
                                    step = 4;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                advance();
                break;
            }

            case 10:
            {
                int again = 0;
                do
                {
                    again = 0;
                    switch (state)
                    {
                        case 0:
                        {
                            // Rising starts when GameEngine.delay reaches 0 in phase 0; returning
                            // starts at delay 3 or less in phase 1.
                            if (GameEngine.delay <= 0 && GameEngine.phase == 0)
                            {
                                state = 2;
                                again = 1;
                                break;
                            }
                            if (GameEngine.delay <= 3 && 1 == GameEngine.phase)
                            {
                                state = 3;
                                again = 1;
                                break;
                            }
                            break;
                        }

                        case 2:
                        {
                            posY -= speed;
                            // Rises at most 60 pixels above the anchor in step.
                            if (posY < step - 60)
                            {
                                posY = step - 60;
                                state = 0;
                            }
                            break;
                        }

                        case 3:
                        {
                            posY += speed;
                            if (posY >= step)
                            {
                                posY = step;
                                state = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                while (again != 0);
                break;
            }
        }
        // blink while the effect timer runs
        if (effectTimer > 0)
        {
            // Bit 0 follows the timer's parity, so the actor shows on odd counts; 3, 2, 1 gives
            // shown, hidden, shown, ending visible.
            flags &= 0xFFFFFFFE;
            flags |= (effectTimer & 0x1);
            --effectTimer;
        }
        return result;
    }

    /**
     * Outside the view a direction toward it overrides the key: right of view gives 2, left gives
     * 5, above 6, below 1; vertical wins when both apply.
     */
    private int edgeCode()
    {
        int key = MainCanvas.getKeyAction();
        if (posX < GameEngine.cameraX)
        {
            key = 5;
        }
        else if (posX >= GameEngine.cameraX + MainCanvas.screenWidth)
        {
            key = 2;
        }
        if (posY < GameEngine.cameraY)
        {
            key = 6;
        }
        else if (posY >= GameEngine.cameraY + MainCanvas.screenHeight)
        {
            key = 1;
        }
        return key;
    }

    private int tileAt(final int layer)
    {
        // Pixel position divided by the layer's tile size gives the cell.
        return GameEngine.tileAtLayer(posX / GameEngine.layers[layer].tileWidth, posY / GameEngine.layers[layer].tileHeight, layer);
    }

    private void setTile(final int layer, final int value)
    {
        GameEngine.setTileAtLayer(posX / GameEngine.layers[layer].tileWidth, posY / GameEngine.layers[layer].tileHeight, layer, value);
    }

    private boolean requestAction(final int arg)
    {
        // A hit is accepted only when no blink is running and the state is not 9, 5 or 4, so one
        // hit is not taken twice.
        if (effectTimer == 0 && state != 9 && state != 5 && state != 4)
        {
            state = 5;
            pendingArg = arg;
            return true;
        }
        return false;
    }

    // Returns true when the neighbouring tile is blocked or lies off screen.
    private boolean canMove(final int dx, final int dy, final int layer)
    {
        boolean b = true;
        // Any target point outside the view counts as blocked, so movement stays on screen.
        final int nextX = posX + dx * GameEngine.layers[layer].tileWidth;
        final int nextY = posY + dy * GameEngine.layers[layer].tileHeight;
        if (nextX >= GameEngine.cameraX && nextX < GameEngine.cameraX + MainCanvas.screenWidth && nextY >= GameEngine.cameraY && nextY < GameEngine.cameraY + MainCanvas.screenHeight)
        {
            b = GameEngine.isTileBlocked(posX / GameEngine.layers[layer].tileWidth + dx, posY / GameEngine.layers[layer].tileHeight + dy, layer);
        }
        return b;
    }

    private int frameX()
    {
        return GameEngine.frameOffsetX(frameIndex, frame);
    }

    private int frameY()
    {
        return GameEngine.frameOffsetY(frameIndex, frame);
    }

    private boolean consumeCharge(final int amount)
    {
        // Health 0 returns true without changes; otherwise the blink starts, and reaching 0 clamps
        // health and sets state 4, returning false.
        if (health > 0)
        {
            health -= amount;
            effectTimer = timer;
            if (health <= 0)
            {
                state = 4;
                health = 0;
                return false;
            }
        }
        return true;
    }

    public final void paint(final Graphics g, final int viewX, final int viewY)
    {
        // Bit 0 is the visibility flag, toggled by the blink.
        if ((flags & 0x1) == 0x1)
        {
            final int offset = readScript(scriptId);
            switch (kind)
            {
                default:
                {
                    // Mirrored drawing subtracts width plus the offset so the frame lands on the
                    // other side of posX.
                    GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], posX - viewX + ((facing == 0) ? frameX() : (-(width + frameX()))), posY - viewY + frameY(), frameBase + frame * width, 0, width, height, facing);
                    break;
                }
                case 10:
                {
                    // Draws the layer stored in target, offset by the actor's position.
                    GameEngine.layers[target].draw(g, viewX - posX, viewY - posY);
                    break;
                }

                case 15:
                {
                    if (1 == state)
                    {
                        // The image is centred on posX with its bottom at posY, framed by a
                        // one-pixel black rectangle, with a label and 5 digits of the stat in step
                        // above.
                        GameEngine.drawImageClipped(g, Actor.sprites[timer], posX - viewX - (Actor.sprites[timer].getWidth() >> 1), posY - viewY - Actor.sprites[timer].getHeight(), 0, 0, Actor.sprites[timer].getWidth(), Actor.sprites[timer].getHeight(), 0);
                        g.setColor(0);
                        g.drawRect(posX - viewX - (Actor.sprites[timer].getWidth() >> 1) - 1, posY - viewY - Actor.sprites[timer].getHeight() - 1, Actor.sprites[timer].getWidth() + 1, Actor.sprites[timer].getHeight() + 1);
                        GameEngine.drawImageClipped(g, GameEngine.digitsImage, posX - viewX - 36, posY - viewY - 11, 66, 0, 32, 11, 0);
                        GameEngine.drawNumber(g, GameEngine.readStat(step), 5, posX - viewX, posY - viewY - 11);
                        break;
                    }
                    break;
                }

                case 18:
                {
                    // With frameBase 48, width 24 and frame 1, the cell is 3 and the pair at
                    // entries 6 and 7 places the 36 by 36 back image.
                    final int cell = frameBase / width + frame;
                    final int pairIndex;
                    final int shiftY = frameOffsets[(pairIndex = cell << 1) + 1];
                    GameEngine.drawImageClipped(g, GameEngine.images[2], posX - viewX + frameOffsets[pairIndex], posY - viewY + shiftY, 0, 0, 36, 36, facing);
                    GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], posX - viewX + ((facing == 0) ? frameX() : (-(width + frameX()))), posY - viewY + frameY(), frameBase + frame * width, 0, width, height, facing);
                    break;
                }

                case 14:
                {
                    if (frame == 0)
                    {
                        // Alternates source x 0 and 9 with the tick's low bit, only when frame
                        // holds 0.
                        GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], posX - viewX + 30, posY - viewY - 10, (GameEngine.tick & 0x1) * 9, 0, 9, 9, facing);
                    }
                    // frame is not added to the source x for this kind.
                    GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], posX - viewX + ((facing == 0) ? frameX() : (-(width + frameX()))), posY - viewY + frameY(), frameBase, 0, width, height, facing);
                    break;
                }

                case 13:
                {
                    int length = width;
                    // The collision test runs here: when a neighbour accepts requestAction(1), the
                    // line is cut at it and state 9 makes the next update remove this actor.
                    final int neighbor = findNeighbor(13);
                    if (-1 < neighbor && GameEngine.actors[neighbor].requestAction(1))
                    {
                        state = 9;
                        length = GameEngine.actors[neighbor].posX - posX;
                        if (0 > length)
                        {
                            length = -length;
                        }
                    }
                    // height horizontal lines stacked upward from posY.
                    for (int line = 0; line < height; ++line)
                    {
                        g.setColor(-65536);
                        g.drawLine(posX - viewX, posY - viewY - line - 1, posX + length - viewX, posY - viewY - line - 1);
                    }
                    break;
                }

                case 11:
                {
                    final int drawY = posY - viewY + frameY();
                    final int sourceX = frameBase + frame * width;
                    GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], posX - viewX + ((facing == 0) ? frameX() : (-(width + frameX()))), drawY, sourceX, 0, width, height, facing);
                    break;
                }

                case 5:
                {
                    // Entry 2 sets the line count and entry 1 the length, both unscaled; entries
                    // 11 and 12 place the image.
                    for (int i = 0; i < Actor.scriptData[offset + 2]; ++i)
                    {
                        g.setColor(timer);
                        g.drawLine(posX - viewX, posY - viewY - i, posX + Actor.scriptData[offset + 1] - viewX + 11, posY - viewY - i);
                    }
                    final int sourceX = frameBase + frame * width;
                    GameEngine.drawImageClipped(g, GameEngine.images[frameIndex], Actor.scriptData[offset + 11] - viewX + 25, Actor.scriptData[offset + 12] - viewY + 25, sourceX, 0, width, height, facing);
                    break;
                }

                case 16:
                {
                    // The fill is clamped to height + 6 so it stays inside the frame.
                    final int min = (height + 6 >= depth) ? depth : (height + 6);
                    g.setColor(0);
                    // Drawn at posX and posY without subtracting the view, so this kind uses
                    // screen coordinates.
                    g.fillRect(posX - 1, posY - height - 1 - 6, width + 2, height + 2 + 6);
                    g.setColor(255, 255, 255);
                    g.drawRect(posX - 2, posY - height - 2 - 6, width + 3, height + 3 + 6);
                    g.fillRect(posX, posY - min, width, min);
                    g.setColor(255, 0, 0);
                    // The red line marks the top of height.
                    g.drawLine(posX - 2, posY - height - 1, posX + width + 1, posY - height - 1);
                    break;
                }
            }
        }
    }

    static 
    {
        // Both start at 0; rotor then hands out sprite slots starting from slot 0.
        Actor.rotor = 0;
        Actor.lastHit = 0;
    }
}
