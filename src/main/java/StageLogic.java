/*
 * Runs one stage of a tile-based game on a MIDP canvas. load reads the stage layout and sprite
 * list from resource data, update advances every sprite once per call, and render draws the field.
 * Every sprite is an int[19] record in the shared sprites pool, typed by the kind in slot 0.
 * update passes each live record to a per-kind method, and those methods work through the tiles
 * grid, the shared stats[0] counters and the bunny record in stats[1]. load must run before update
 * or render, because it creates those arrays. Tile changes made through tileAt mark cells dirty in
 * the setFlag bitmap, which render uses when it redraws.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class StageLogic
{
    /**
     * Owner canvas. It supplies the level index, score, bunny count, random source, text drawing
     * and sound, and it receives enemiesLeft, specialBlockCells and removedEnemies back from this
     * class.
     */
    private BunnyCanvas game;
    /**
     * Grid of 14 rows by 12 columns. load fills only rows 1-12 and columns 1-10, so the outer ring
     * stays 0. That is the same value tileAt returns off the grid, and most movement code refuses
     * to enter a cell of 0.
     */
    private byte tiles[][];
    /**
     * stats[0] holds 45 shared counters and flags read by index. stats[1] is the bunny's record.
     * stats[2] records which overlay texts were drawn on the last frame. sprites holds at most 50
     * records, and spawn fills it from the front, so the first null entry ends every scan.
     */
    private int stats[][], sprites[][];
    /**
     * Dirty-cell bitmap for setFlag, 22 bits per row; 17 ints give 544 bits for the offset rows
     * used by render.
     */
    private int flags[];
    /**
     * Number of sprites bucketed into each row this frame. The index is the tile row plus 5, so
     * rows a little above the grid still map to a bucket.
     */
    private byte rowCounts[];
    /**
     * Per-row sprite lists filled by render, at most 50 per row; entries past rowCounts[row] are
     * left over from earlier frames.
     */
    private int rowSprites[][][];
    /**
     * Frame counter, advanced only by updates that get past the overlay and whirl early returns.
     * It drives AI periods, blinking and the egg release.
     */
    private int tick;
    /**
     * Stage clock in frames, which stops during the dance. Past 2520 frames (210 units of 12) the
     * bunny is hit, and render shows timer texts from 2160 on.
     */
    int elapsed;
    /**
     * Frames of ending that remain once stats[0][3] holds a result. updateBunny decrements it, and
     * update reports the result only after it reaches 0.
     */
    private int resultCountdown;
    /**
     * Input code for the current frame. updateBunny rewrites codes above 4 into a move or a push.
     */
    private int input;
    /**
     * Track now playing. The values -1 and 4096 never match a chosen track, so either one makes
     * update start the chosen track again.
     */
    private int track;
    /**
     * Tracks picked by load from the level index: stageTrack is 2-5 and danceTrack is 6-13.
     */
    private int stageTrack, danceTrack;
    /**
     * Pool index of the record that update is running now, and 0 outside the main pass. spawn and
     * updateEgg read it to decide what goes onto activeSprites.
     */
    private int spriteIndex;
    /**
     * Records still to be run in the second pass of this frame; update rebuilds it every frame,
     * with room for 50 entries.
     */
    private int activeSprites[][];
    private int activeCount;
    /**
     * Flash state seen by render: 1 after a counted flash frame, -1 after a whirl-driven flash
     * frame, 0 when there is no flash. While it is non-zero, update holds off the overlay
     * countdown.
     */
    private int radiusDir;
    /**
     * Unit steps for direction 0 up, 1 right, 2 down and 3 left. Callers multiply them by 18
     * across and 15 down to reach the neighbouring cell.
     */
    private static final byte DIRECTIONS[][] = {
        { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }
    };
    /**
     * Pixel corner of the 2x2 floor area picked for the bonus item.
     */
    private int bonusX, bonusY;
    private boolean hasCleared;
    private int lastY;
    private int lastX;
    /**
     * Frames for each shot value (kind 46 fires value 0, kind 47 value 1). The row length is the
     * number of 12-pixel steps the shot lives, so 60 or 72 pixels.
     */
    private static final int SHOT_FRAMES[][] = {
        { 278, 280, 280, 280, 282 }, { 278, 280, 280, 280, 280, 282 }
    };
    /**
     * Last queue number handed to an egg. It only grows during a stage, so the lowest number
     * belongs to the egg that has waited longest.
     */
    private int nextId;
    /**
     * Dance actions read from SD.dat; it stays {0} when no script loads.
     */
    private int danceScript[];
    /**
     * Frames between dance steps. The field is static, so a failed SD.dat read keeps the value
     * from the previous stage.
     */
    private static int pace = 1;
    /**
     * Frame delays per script. load rounds 720 divided by one of them, e.g. 170 gives (720 + 85) /
     * 170 = 4.
     */
    private static final int DELAYS[] = {
        170, 158, 250, 170, 156, 110, 158, 132
    };
    /**
     * Script index of the last action taken. Action 17 sets it to -1, so the next step starts
     * again at 0.
     */
    private int danceStep;
    /**
     * Dance action for this frame only. update clears it on every dance frame and sets it only on
     * step frames.
     */
    private int actionCode;
    /**
     * Reward level of the current dance, set by updateSpecialBlock. When the dance ends, 2 turns
     * enemies and resting eggs into drops, 1 turns only enemies into drops, and 0 does neither.
     */
    private int pendingMode;
    /**
     * Image index for each sprite kind or tile value. load overwrites entries 1, 2 and 5 with the
     * theme frames, and those writes stay in effect because the array is static.
     */
    private static short SPRITE_FRAMES[] = {
        105, 105, 104, 295, 296, 99, 93, 86, 87, 88, 327, 304, 304, 305, 306, 307,
        308, 309, 310, 311, 312, 313, 312, 314, 315, 316, 317, 318, 319, 320, 321,
        322, 323, 324, 325, 326, 340, 340, 336, 332, 328, 127, 152, 171, 190, 209,
        228, 253, 290, 278, 90, 90, 90, 86, 304
    };
    /**
     * Base bunny frame for each direction. Walking uses base+1 and base+2, the push pose is
     * base+3, and every frame drawn adds 127.
     */
    private static short BUNNY_FRAMES[] = {
        13, 17, 0, 21
    };
    /**
     * Base enemy frame offset for each direction, added to SPRITE_FRAMES[kind]; base+1 is the hop
     * frame.
     */
    private static short ENEMY_FRAMES[] = {
        12, 14, 0, 17
    };
    /**
     * Enemy frame offsets for each direction, used while the push timer counts down.
     */
    private static short ENEMY_HIT_FRAMES[] = {
        2, 16, 2, 16
    };
    /**
     * Base shooter frame offsets for each direction; walking alternates base+1 and base+2.
     */
    private static short SHOOTER_FRAMES[] = {
        10, 13, 0, 19
    };
    private static short SHOOTER_HIT_FRAMES[] = {
        3, 18, 3, 18
    };
    /**
     * Points for an item, looked up by item kind minus 11. applyPickup uses this table only for
     * kinds 11-35.
     */
    private static int SCORE_TABLE[] = {
        0, 100000, 90000, 80000, 70000, 60000, 50000, 45000, 40000, 35000, 30000,
        25000, 20000, 15000, 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000,
        2000, 1000, 500, 0, 6000, 5000, 1000, 500
    };
    /**
     * Bonus-item points: the row is the kind minus 37 and the column is the number of touches
     * already scored. So kind 37 pays 6000, 7000, 8000 and then 10000.
     */
    private static int BONUS_TABLE[][] = {
        { 6000, 7000, 8000, 10000 }, { 5000, 6000, 7000, 8000 },
        { 1000, 2000, 3000, 4000 }, { 500, 1000, 2000, 3000 }
    };
    /**
     * Quarter wave of 65 entries. updateWhirl folds angles of 0-255 into it and shifts the
     * products right by 12.
     */
    private static final short SINE_TABLE[] = {
        0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1284,
        1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358,
        2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229,
        3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821,
        3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084,
        4091, 4094, 4096
    };
    
    // Bitmap of cells drawn and unchanged since: v < 0 reads the bit, 0 clears it (draw the cell again), 1 sets it.
    private boolean setFlag(final int row, final int col, final int v) {
        // Row and column share one bit number, row * 22 + col. For example row 6, column 7 is bit
        // 139, which is word 4, bit 11.
        final int idx = (row * 22 + col) / 32;
        final int flag = 1 << (row * 22 + col) % 32;
        if (v < 0) {
            return (flags[idx] & flag) != 0;
        }
        if (v == 0) {
            this.flags[idx] &= ~flag;
        }
        else if (v == 1) {
            this.flags[idx] |= flag;
        }
        // The write modes always return true, so callers look at the result only when reading.
        return true;
    }
    
    /**
     * Sets the fields that do not depend on the stage. load must follow before update or render,
     * since stats and sprites are still null here.
     */
    StageLogic(final BunnyCanvas game, final int stage) {
        this.tiles = new byte[14][12];
        // Starts at -1 so that the first counted frame is 0; elapsed starts the same way.
        this.tick = -1;
        this.elapsed = -1;
        // Twelve ending frames pass before update reports a result.
        this.resultCountdown = 12;
        this.track = -1;
        this.stageTrack = 2;
        this.danceTrack = 6;
        this.activeSprites = new int[50][];
        this.activeCount = 0;
        this.hasCleared = false;
        this.lastY = 0;
        this.lastX = 0;
        this.danceScript = new int[] { 0 };
        this.game = game;
    }
    
    /**
     * Reads the layout for game.currentLevelIndex from ST.dat and spawns that stage's sprites. It
     * then sets the enemy counts, loads a dance script from SD.dat and picks the two tracks.
     */
    final void load() {
        // New arrays on every load, so counters such as stats[0][7] start at 0 without an explicit
        // reset.
        this.stats = new int[3][];
        this.stats[0] = new int[45];
        this.stats[2] = new int[5];
        this.sprites = new int[50][];
        this.flags = new int[17];
        this.rowCounts = new byte[24];
        this.rowSprites = new int[this.rowCounts.length][50][];
        // The body ends in a return, so the loop repeats only through the catch, until ST.dat is
        // read.
        while (true) {
            byte[] data;
            try {
                final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/ST.dat"));
                // The first short is skipped. Each stage block is a short length followed by that
                // many bytes, so the blocks before the current level are skipped by their lengths.
                dis.readShort();
                for (int i = 0; i < this.game.currentLevelIndex; ++i) {
                    dis.skip(dis.readShort());
                }
                final short length = dis.readShort();
                data = new byte[length];
                dis.read(data, 0, length);
                dis.close();
            }
            catch (final Throwable t) {
                // retry after freeing memory
                System.gc();
                continue;
            }
            this.stats[1] = null;
            this.stats[0][6] = 0;
            int pos = 0;
            // Rows 1-12 take five bytes each. The low nibble fills the odd column and the high
            // nibble the next one, covering columns 1-10; e.g. byte 0x52 gives tile 2 and then
            // tile 5.
            for (int i = 1; i < 13; ++i) {
                for (int col = 1; col < 11; col += 2) {
                    final byte packed = data[pos++];
                    final int low = packed & 0xF;
                    this.tiles[i][col] = (byte)low;
                    // stats[0][7] counts the tile-5 cells. updateIceBlock lowers it, and update
                    // ends the stage as cleared when it reaches 0.
                    if (low == 5) {
                        ++this.stats[0][7];
                    }
                    final int high = packed >> 4 & 0xF;
                    this.tiles[i][col + 1] = (byte)high;
                    if (high == 5) {
                        ++this.stats[0][7];
                    }
                }
            }
            // The theme byte picks the two floor images (for tile 1 and for other cells) and the
            // image used for tile 5 and its debris.
            final short[][] themeFrames = { { 104, 105, 99 }, { 111, 112, 106 }, { 118, 119, 113 }, { 125, 126, 120 } };
            final byte theme = data[pos++];
            SPRITE_FRAMES[2] = themeFrames[theme][0];
            SPRITE_FRAMES[1] = themeFrames[theme][1];
            SPRITE_FRAMES[5] = themeFrames[theme][2];
            // special indexes the saved cells in game.specialBlockCells. enemyBit numbers eggs and
            // enemies from 1 for the removedEnemies mask.
            int special = 0;
            int enemyBit = 1;
            // Records are 5 bytes: kind, value, column, row, direction. Column c and row r become
            // x = c*18+36 and y = r*15+30, which tileAt maps to cell (r+1, c+1) inside the border;
            // e.g. column 0, row 0 gives (36, 30), which is cell (1, 1).
            for (; pos < data.length; pos += 5) {
                final int index;
                // Before level index 3, records whose kind or value is 46 or more are skipped;
                // before index 5 the limit is 48. A full pool also drops the record.
                if ((this.game.currentLevelIndex >= 3 || (data[pos] < 46 && data[pos + 1] < 46)) && (this.game.currentLevelIndex >= 5 || (data[pos] < 48 && data[pos + 1] < 48))
                        && (index = this.spawn(data[pos], data[pos + 1], 3, data[pos + 2] * 18 + 36, data[pos + 3] * 15 + 30, data[pos + 4])) >= 0) {
                    final int[] sprite = this.sprites[index];
                    // Kind 41 is the bunny. Its record becomes stats[1], which enemy, shot and
                    // slider code read for collisions.
                    if (sprite[0] == 41) {
                        sprite[3] = 4;
                        this.stats[1] = sprite;
                    }
                    else if (sprite[0] == 48) {
                        sprite[2] = SPRITE_FRAMES[sprite[0]];
                    }
                    else if (sprite[0] == 3) {
                        final int under;
                        if ((under = this.tileAt(sprite[5], sprite[6], 0)) <= 2) {
                            this.tileAt(sprite[5], sprite[6], sprite[0]);
                        }
                        sprite[3] = 2;
                        sprite[9] = 42;
                        final int item = sprite[7];
                        sprite[7] = 2;
                        sprite[14] = item;
                        sprite[18] = enemyBit++;
                        // A bit already set in game.removedEnemies, which outlives this object,
                        // means the egg is not recreated, and its cell gets back the tile that was
                        // under it.
                        if ((this.game.removedEnemies & 1 << sprite[18]) != 0) {
                            this.tileAt(sprite[5], sprite[6], under);
                            sprite[0] = 0;
                            // continue still runs pos += 5, so the next record is read normally.
                            continue;
                        }
                        ++this.stats[0][6];
                    }
                    else if (sprite[0] == 7) {
                        if (this.game.specialBlockCells > 0) {
                            final int col = this.game.specialBlockCells >> (special << 3) & 0xF;
                            final int row = this.game.specialBlockCells >> (special << 3) + 4 & 0xF;
                            sprite[5] = col * 18 + 36;
                            sprite[6] = row * 15 + 30;
                            ++special;
                        }
                        this.tileAt(sprite[5], sprite[6], 7);
                        sprite[0] = 0;
                    }
                    // Kinds 42-47 count both as remaining (stats[0][6]) and as on the field
                    // (stats[0][10]); eggs count only as remaining.
                    if (sprite[0] > 41 && sprite[0] < 48) {
                        sprite[18] = enemyBit++;
                        if ((this.game.removedEnemies & 1 << sprite[18]) != 0) {
                            sprite[0] = 0;
                        }
                        else {
                            ++this.stats[0][6];
                            ++this.stats[0][10];
                        }
                    }
                }
            }
            // Bit 24 of the saved cells means a line was already made. It blocks further line
            // checks in updateSpecialBlock and in markSpecialPairs.
            if ((this.game.specialBlockCells >> 24 & 1) != 0) {
                this.stats[0][24] = 1;
            }
            // stats[0][13] keeps the starting count for the halfway pulse in update.
            this.stats[0][13] = this.stats[0][6];
            this.game.enemiesLeft = this.stats[0][6];
            // A missing or unreadable SD.dat is ignored, and danceScript and pace keep their
            // values.
            try {
                final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/SD.dat"));
                final short count = dis.readShort();
                // The script index wraps to 8 levels and then to the number of scripts. Each
                // script is a byte length followed by that many action bytes.
                final int script = this.game.currentLevelIndex % 8 % count;
                for (int i = 0; i < script; ++i) {
                    dis.skip(dis.readByte());
                }
                final int[] actions = new int[dis.readByte()];
                for (int i = 0; i < actions.length; ++i) {
                    actions[i] = dis.readByte();
                }
                dis.close();
                this.danceScript = actions;
                final int delay = DELAYS[script % DELAYS.length];
                // Rounded division of 720 by the delay; e.g. a delay of 110 gives 775 / 110 = 7
                // frames per step.
                pace = (720 + delay / 2) / delay;
            }
            catch (final Throwable t) {}
            this.stageTrack = 2 + this.game.currentLevelIndex % 4;
            this.danceTrack = 6 + this.game.currentLevelIndex % 8;
            // Special blocks that already touch are marked before the first frame.
            this.markSpecialPairs();
            System.gc();
            // 4096 never equals a chosen track, so the first update always starts music.
            this.track = 4096;
            return;
        }
    }
    
    /**
     * Advances the stage one frame for the given input code. It returns 0 until the ending
     * countdown has run out, then stats[0][3]: 1 after the bunny was lost, 2 after a clear.
     */
    final int update(final int input) {
        this.input = input;
        // An extra bunny earned during a whirl waits until the whirl ends. It then shows the
        // 24-frame overlay and asks the canvas for a full redraw.
        if (this.stats[0][41] == 0 && this.stats[0][43] > 0) {
            this.stats[0][42] = 24;
            this.game.requestFullRedraw();
            this.stats[0][43] = 0;
        }
        // Music is chosen outside the overlay, in this order: bunny hit (16), dance (its own
        // track, or 18 before the first step and during a whirl), run mode (0), then track 1.
        if (this.stats[0][42] == 0) {
            int track = this.stageTrack;
            // Any bunny timer of 65535 or more selects track 16, which includes the blink range
            // from 327680 up.
            if (this.stats[1][13] >= 65535) {
                track = 16;
            }
            else if (this.stats[0][23] != 0) {
                track = this.danceTrack;
                if (this.danceStep <= 0 || this.stats[0][41] != 0) {
                    track = 18;
                }
            }
            else if (this.stats[0][29] != 0) {
                track = 0;
            }
            else if (this.stats[0][20] != 0) {
                track = 1;
                // Track 1 runs for at least 48 frames and ends only when the bunny is also off
                // tile 1 (stats[0][22] is 0).
                if (this.stats[0][21] > 0) {
                    --this.stats[0][21];
                }
                if (this.stats[0][22] == 0 && this.stats[0][21] == 0) {
                    this.stats[0][20] = 0;
                }
            }
            if (this.track != track) {
                this.track = track;
                // Tracks 0 and 2-5 start with mode 2; track 1 and every track above 5 start with
                // mode 3.
                if (this.track <= 5 && this.track != 1) {
                    this.game.playSoundEffect(this.track, 2);
                }
                else {
                    this.game.playSoundEffect(this.track, 3);
                }
                System.gc();
            }
        }
        // While the overlay counts down and no flash runs, the whole stage is frozen. When the
        // count ends, track is reset to -1 so the music chosen next frame starts again, unless
        // track 18 is playing.
        if (this.stats[0][26] == 0 && this.radiusDir == 0 && this.stats[0][42] > 0) {
            --this.stats[0][42];
            if (this.stats[0][42] == 0 && this.track != 18) {
                this.track = -1;
            }
            return 0;
        }
        // During a whirl only whirl records run; tick, the clock and every other sprite wait.
        if (this.stats[0][41] != 0) {
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] sprite;
                if ((sprite = this.sprites[i]) == null) {
                    break;
                }
                switch (sprite[0]) {
                    case 53: {
                        this.updateWhirl(sprite);
                        break;
                    }
                }
            }
            return 0;
        }
        ++this.tick;
        // With exactly one enemy on the field and no dance, the 121st frame starts run mode
        // (stats[0][29]). Any other enemy count resets the wait.
        if (this.stats[0][10] == 1) {
            if (this.stats[0][23] == 0 && ++this.stats[0][28] > 120) {
                this.stats[0][29] = 1;
            }
        }
        else {
            this.stats[0][28] = 0;
        }
        // Kill points pile up in stats[0][35] and are paid as one label at the last kill's
        // position once 2 frames pass without a new kill.
        if (this.stats[0][36] > 0 && --this.stats[0][36] <= 0) {
            this.addScore(this.stats[0][35], this.stats[0][38], this.stats[0][39]);
            this.stats[0][35] = 0;
            this.stats[0][37] = 0;
        }
        advance: {
            if (this.stats[0][23] == 0) {
                final int[] bunny;
                // The clock runs only outside the dance. Past 2520 frames the bunny gets the hit
                // timer unless it already has one.
                if (++this.elapsed > 2520 && (bunny = this.stats[1])[13] < 65535) {
                    bunny[13] = 65548;
                }
            }
            else {
                // During the dance the timer counts down and the next action is read every pace
                // frames, but not while a whirl or flash runs.
                --this.stats[0][23];
                this.actionCode = 0;
                if (this.stats[0][41] == 0 && this.stats[0][26] == 0 && this.stats[0][23] % StageLogic.pace == 0) {
                    if (++this.danceStep < this.danceScript.length) {
                        final int action;
                        // Action 16 ends the dance at once; action 17 loops the script back to its
                        // start.
                        if ((action = this.danceScript[this.danceStep]) == 16) {
                            this.stats[0][23] = 0;
                            this.endDance();
                            break advance;
                        }
                        if (action == 17) {
                            this.danceStep = -1;
                            break advance;
                        }
                        this.actionCode = action;
                        break advance;
                    }
                    else {
                        // Running off the end of the script also ends the dance.
                        this.stats[0][23] = 0;
                        this.endDance();
                    }
                }
            }
        }
        // stats[0][25] is the freeze timer set by the kind-10 pickup.
        if (this.stats[0][25] > 0) {
            --this.stats[0][25];
        }
        this.stats[0][31] = 0;
        this.stats[0][30] = 0;
        // stats[0][31] is 1 on frames where elapsed % 360 is 359 and freeze, run mode and dance
        // are all off, e.g. frames 359 and 719. stats[0][30] is its rising edge, a one-frame pulse
        // that sends enemies into state 8.
        if (this.stats[0][25] == 0 && this.stats[0][29] == 0 && this.stats[0][23] == 0 && this.elapsed % 360 == 359) {
            this.stats[0][31] = 1;
        }
        if (this.stats[0][32] == 0 && this.stats[0][31] != 0) {
            this.stats[0][30] = 1;
        }
        this.stats[0][32] = this.stats[0][31];
        // Every 7th frame, if the eggs counted in stats[0][11], the enemies on the field and the
        // waiting drops number fewer than 4 in all, eggs are released. Those queued as 1-3 and the
        // lowest other queued egg get slot 16 set to -1, and updateEgg then resumes their
        // countdown.
        if (this.tick % 7 == 4 && this.stats[0][11] + this.stats[0][10] + this.stats[0][12] < 4) {
            int lowest = 100000;
            int lowestIndex = -1;
            for (int l = 0; l < this.sprites.length; ++l) {
                final int[] block;
                if ((block = this.sprites[l]) == null) {
                    break;
                }
                if (block[0] == 3) {
                    if (block[16] > 0 && block[16] < 4) {
                        block[16] = -1;
                    }
                    else if (block[16] > 0 && block[16] < lowest) {
                        lowest = block[16];
                        lowestIndex = l;
                    }
                }
            }
            if (lowestIndex >= 0) {
                this.sprites[lowestIndex][16] = -1;
            }
        }
        // stats[0][16] and [17] are recounted from zero during the passes below, so the totals
        // built from them describe this frame only.
        this.stats[0][16] = 0;
        this.stats[0][17] = 0;
        this.activeCount = 0;
        // Main pass in pool order. The enemy kinds stand still once the stage has a result.
        for (int i = 0; i < this.sprites.length; ++i) {
            final int[] sprite;
            if ((sprite = this.sprites[i]) == null) {
                break;
            }
            if (sprite[0] > 0) {
                this.spriteIndex = i;
                switch (sprite[0]) {
                    case 3: {
                        this.updateEgg(sprite);
                        break;
                    }
                    case 5: {
                        this.updateIceBlock(sprite);
                        break;
                    }
                    case 6: {
                        this.updateItemBlock(sprite);
                        break;
                    }
                    case 7: {
                        this.updateSpecialBlock(sprite);
                        break;
                    }
                    case 8: {
                        this.updateSpecialPair(sprite);
                        break;
                    }
                    case 9: {
                        this.updateBombBlock(sprite);
                        break;
                    }
                    case 42:
                    case 43:
                    case 44:
                    case 45: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateEnemy(sprite);
                        break;
                    }
                    case 46:
                    case 47: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateShooter(sprite);
                        break;
                    }
                    case 48: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateSlider(sprite);
                        break;
                    }
                    case 49: {
                        this.updateShot(sprite);
                        break;
                    }
                    case 50: {
                        decayTimer(sprite);
                        break;
                    }
                    case 41: {
                        this.updateBunny(sprite);
                        break;
                    }
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40: {
                        this.updateBonusItem(sprite);
                        break;
                    }
                    case 51: {
                        this.updatePiece(sprite);
                        break;
                    }
                    case 52: {
                        this.updateRisingItem(sprite);
                        break;
                    }
                    case 53: {
                        this.updateWhirl(sprite);
                        break;
                    }
                    case 54: {
                        this.updateItem(sprite);
                        break;
                    }
                }
            }
        }
        // Second pass with spriteIndex 0. It runs records spawned behind the main pass and eggs
        // that updateEgg deferred. activeCount is read on each iteration, so anything added during
        // this pass also runs this frame.
        this.spriteIndex = 0;
        for (int i = 0; i < this.activeCount; ++i) {
            final int[] sprite;
            // Records freed earlier this frame are skipped.
            if ((sprite = this.activeSprites[i])[0] <= 0) {
                continue;
            }
            switch (sprite[0]) {
                case 3: {
                    this.updateEgg(sprite);
                    continue;
                }
                case 5: {
                    this.updateIceBlock(sprite);
                    continue;
                }
                case 6: {
                    this.updateItemBlock(sprite);
                    continue;
                }
                case 7: {
                    this.updateSpecialBlock(sprite);
                    continue;
                }
                case 8: {
                    this.updateSpecialPair(sprite);
                    continue;
                }
                case 9: {
                    this.updateBombBlock(sprite);
                    continue;
                }
                case 42:
                case 43:
                case 44:
                case 45: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateEnemy(sprite);
                    continue;
                }
                case 46:
                case 47: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateShooter(sprite);
                    continue;
                }
                case 48: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateSlider(sprite);
                    continue;
                }
                case 49: {
                    this.updateShot(sprite);
                    continue;
                }
                case 50: {
                    decayTimer(sprite);
                    continue;
                }
                case 41: {
                    this.updateBunny(sprite);
                    continue;
                }
                case 36:
                case 37:
                case 38:
                case 39:
                case 40: {
                    this.updateBonusItem(sprite);
                    continue;
                }
                case 51: {
                    this.updatePiece(sprite);
                    continue;
                }
                case 52: {
                    this.updateRisingItem(sprite);
                    continue;
                }
                case 53: {
                    this.updateWhirl(sprite);
                    continue;
                }
                case 54: {
                    this.updateItem(sprite);
                    continue;
                }
            }
        }
        // Enemies left is the stage count minus the eggs counted this frame; e.g. 8 in stats[0][6]
        // and one counted egg gives 7.
        this.stats[0][14] = this.stats[0][16] + this.stats[0][17];
        this.stats[0][15] = this.stats[0][17];
        this.game.enemiesLeft = this.stats[0][6] - this.stats[0][14];
        // When half the starting count is gone (left * 2 <= start), the pulse fires one extra time
        // for the stage; e.g. a start of 8 fires at 4 left.
        if (this.game.enemiesLeft << 1 <= this.stats[0][13] && this.stats[0][33] == 0) {
            this.stats[0][30] = 1;
            this.stats[0][33] = 1;
        }
        // The stage is cleared when nothing remains to defeat or every tile-5 block is broken; the
        // result is set only once.
        if ((this.game.enemiesLeft <= 0 || this.stats[0][7] <= 0) && this.stats[0][3] == 0) {
            this.stats[0][3] = 2;
        }
        if (this.resultCountdown > 0) {
            return 0;
        }
        return this.stats[0][3];
    }
    
    /**
     * Claims the first free slot, allocating int[19] where the entry is null, and resets it for
     * the given kind. It returns the index, or -1 when all 50 slots are live. Slots 4 and 18 are
     * not reset; render recomputes slot 4, and callers that need slot 18 set it.
     */
    private int spawn(final int kind, final int value, final int layer, final int x, final int y, final int dir) {
        for (int i = 0; i < this.sprites.length; ++i) {
            int[] sprite;
            if ((sprite = this.sprites[i]) == null) {
                sprite = (this.sprites[i] = new int[19]);
            }
            if (sprite[0] == 0) {
                // slots before the one being updated would otherwise miss this frame
                if (i <= this.spriteIndex) {
                    this.activeSprites[this.activeCount++] = sprite;
                }
                sprite[0] = kind;
                sprite[1] = value;
                // New records start hidden (frame -1) until their update method picks a frame.
                sprite[2] = -1;
                sprite[3] = layer;
                sprite[5] = x;
                sprite[6] = y;
                sprite[7] = dir;
                sprite[8] = (sprite[9] = (sprite[10] = 0));
                sprite[11] = (sprite[12] = 0);
                sprite[13] = 0;
                sprite[14] = 0;
                sprite[15] = 0;
                sprite[16] = 0;
                sprite[17] = 0;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Spawns a kind-50 record that shows a fixed frame and is freed by decayTimer after duration
     * frames. A duration of -1 never reaches 0, so that record stays until its owner frees it, as
     * updateEnemy does.
     */
    private int spawnTimed(final int x, final int y, final int frame, final int layer, final int duration) {
        final int index = this.spawn(50, 0, layer, x, y, 0);
        if (index >= 0) {
            final int[] sprite = this.sprites[index];
            sprite[2] = frame;
            sprite[9] = duration;
        }
        return index;
    }
    
    /**
     * Sets a width by height clip while the field translation (70, 15) is applied; the x and y
     * arguments are ignored.
     */
    private void clipField(final int x, final int y, final int width, final int height) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.setClip(0, 0, width, height);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    /**
     * Draws through BunnyCanvas.drawImageBottom at field coordinates, that is, screen coordinates
     * shifted by (70, 15).
     */
    private void drawAt(final int frame, final int x, final int y) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.drawImageBottom(frame, x, y);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    private void drawIcon(final int frame, final int x, final int y) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.drawImageCenter(frame, x, y);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    /**
     * Fills a rectangle in the current draw color at field coordinates, 9 pixels taller than
     * requested.
     */
    private void drawBox(final int x, final int y, final int width, final int height) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.fillRectColor(x, y, width, height + 9);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    /**
     * Draws one frame. First come the floor and tile objects row by row, each row followed by its
     * sprites in depth order. Then come the top-layer sprites, the flash box and the overlay
     * texts. The graphics argument is not used; drawing goes through BunnyCanvas.screenGraphics.
     * Mode 0 first marks every inner cell dirty.
     */
    final void render(final Graphics graphics, final int mode) {
        this.clipField(0, 0, this.game.screenWidth + 20, this.game.screenHeight);
        if (mode == 0) {
            for (int i = 1; i < this.tiles.length - 1; ++i) {
                for (int j = 1; j < this.tiles[i].length - 1; ++j) {
                    this.setFlag(i + 5, j + 5, 0);
                }
            }
        }
        for (int k = 0; k < this.rowCounts.length; ++k) {
            this.rowCounts[k] = 0;
        }
        // bucket the ground sprites by row
        for (int l = 0; l < this.sprites.length; ++l) {
            final int[] sprite;
            if ((sprite = this.sprites[l]) == null) {
                break;
            }
            // Only live, visible records below layer 6 are bucketed. The bucket row is (y + offset
            // - 2) / 15, so y 75 gives row 4, which is bucket 9.
            if (sprite[0] > 0 && sprite[2] >= 0 && sprite[3] < 6) {
                final int row = (sprite[6] + sprite[12] - 2) / 15;
                // A bucket holds at most 50 records; any further ones are not drawn in this pass.
                if (this.rowCounts[row + 5] < this.rowSprites[0].length) {
                    this.rowSprites[row + 5][this.rowCounts[row + 5]++] = sprite;
                }
                // Depth key: the base y plus half a row per layer, so at equal y the higher layer
                // sorts later and is drawn on top.
                sprite[4] = sprite[6] + sprite[12] + sprite[3] * 15 / 2;
            }
        }
        // sort each row by depth
        for (int row = 0; row < this.rowCounts.length; ++row) {
            // Insertion sort on slot 4. Each record moves in front of the first earlier entry
            // whose key is not smaller, which leaves the keys ascending.
            for (int i = 0; i < this.rowCounts[row]; ++i) {
                final int[] sprite = this.rowSprites[row][i];
                for (int j = 0; j < i; ++j) {
                    if (this.rowSprites[row][j][4] >= sprite[4]) {
                        for (int k = i; k > j; --k) {
                            this.rowSprites[row][k] = this.rowSprites[row][k - 1];
                        }
                        this.rowSprites[row][j] = sprite;
                        break;
                    }
                }
            }
        }
        // Rows 1-12 draw tiles and their sprites. Rows 13 and 14 only draw sprites that hang below
        // the last tile row.
        for (int row = 1; row < this.tiles.length - 1 + 2; ++row) {
            final int top = 9 + (row - 1) * 15;
            this.clipField(0, 0, this.game.screenWidth + 20, this.game.screenHeight);
            if (row < this.tiles.length - 1) {
                for (int col = 1; col < this.tiles[row].length - 1; ++col) {
                    final byte tile;
                    short floor;
                    // Tile 1 uses the floor image SPRITE_FRAMES[1]; every other value uses
                    // SPRITE_FRAMES[2].
                    if ((tile = this.tiles[row][col]) == 1) {
                        floor = SPRITE_FRAMES[1];
                    }
                    else {
                        floor = SPRITE_FRAMES[2];
                    }
                    // Cell (row, col) has its top-left at ((col-1)*18, 9+(row-1)*15). Objects for
                    // tiles above 2 are anchored at the cell's bottom centre.
                    final int x = (col - 1) * 18;
                    BunnyCanvas.screenGraphics.translate(70, 15);
                    BunnyCanvas.drawImageTop(floor, x, top);
                    BunnyCanvas.screenGraphics.translate(-70, -15);
                    if (tile > 2) {
                        this.drawAt(SPRITE_FRAMES[tile], x + 9, top + 15 - 1);
                    }
                }
            }
            for (int i = 0; i < this.rowCounts[row + 5]; ++i) {
                final int[] sprite = this.rowSprites[row + 5][i];
                // Records store cell (r, c) at x = c*18+18 and y = r*15+15. Subtracting 27 across
                // and adding 9-16 down lands them on the same bottom centre as tile objects: cell
                // (4, 5) at (108, 75) draws at (81, 68).
                final int x = sprite[5] + sprite[11] - 9 - 18;
                final int y = 9 + sprite[6] + sprite[12] - 15 - 1;
                this.drawAt(sprite[2], x, y);
                if (row < this.tiles.length - 1) {
                    final int centerX = sprite[5] + sprite[11] - 9;
                    // The cells under the sprite, over 1.5 times its image width, are marked dirty
                    // in this row.
                    final int width = BunnyCanvas.imageWidth(sprite[2]) * 150 / 100;
                    for (int col = (centerX - width / 2) / 18; col < (centerX + 18 - 1 + width / 2) / 18; ++col) {
                        this.setFlag(row + 5, col + 5, 0);
                    }
                }
            }
            if (row < this.tiles.length - 1) {
                for (int col = 1; col < this.tiles[row].length - 1; ++col) {
                    // For each cell that is not clean, a tile object on the clean cell below is
                    // drawn again over it, and then the cell is marked clean.
                    if (!this.setFlag(row + 5, col + 5, -1)) {
                        byte below;
                        if (this.setFlag(row + 5 + 1, col + 5, -1) && (below = this.tiles[row + 1][col]) > 2) {
                            this.drawAt(SPRITE_FRAMES[below], (col - 1) * 18 + 9, top + 15 + 15 - 1);
                        }
                        this.setFlag(row + 5, col + 5, 1);
                    }
                }
            }
        }
        for (int i = 0; i < this.sprites.length; ++i) {
            final int[] sprite;
            if ((sprite = this.sprites[i]) == null) {
                break;
            }
            // Layers 6 and up are drawn after every row, so they appear over all tiles.
            if (sprite[0] > 0 && sprite[3] >= 6 && sprite[2] >= 0) {
                final int x = sprite[5] + sprite[11] - 9 - 18;
                final int y = 9 + sprite[6] + sprite[12] - 15 - 1;
                // Frame 42 marks a score label, so the number in slot 1 is drawn as text instead
                // of an image.
                if (sprite[2] == 42) {
                    BunnyCanvas.setDrawColor(0xFFFFFF);
                    final int width = String.valueOf(sprite[1]).length() * 6 + 2;
                    BunnyCanvas.screenGraphics.translate(72, 0);
                    this.game.drawTextAt(String.valueOf(sprite[1]), x - width / 2 - BitmapFont.lineHeight / 2, y - 8 + 1 + BitmapFont.lineHeight / 10);
                    BunnyCanvas.screenGraphics.translate(-72, 0);
                }
                else {
                    this.drawAt(sprite[2], x, y);
                }
            }
        }
        flash: {
            // A positive stats[0][26] counts a flash down and draws the white box only on odd
            // values, so 3 draws on two frames. A negative value, set every frame by updateWhirl,
            // draws each frame with radius stats[0][27] and steps back toward 0.
            if (this.stats[0][26] != 0) {
                if (this.stats[0][26] < 0 || (this.stats[0][26] & 1) != 0) {
                    BunnyCanvas.setDrawColor(0xFFFFFF);
                    final int radius = this.stats[0][27];
                    // Square with side 2 * radius centred on (90, 90); radius 90 spans (0, 0) to
                    // (180, 189) once drawBox adds its 9.
                    this.drawBox(90 - radius, 90 - radius, radius << 1, radius << 1);
                    if (this.stats[0][26] > 0) {
                        for (int row = 1; row < this.tiles.length - 1; ++row) {
                            for (int col = 1; col < this.tiles[row].length - 1; ++col) {
                                this.setFlag(row + 5, col + 5, 0);
                            }
                        }
                    }
                }
                this.radiusDir = 1;
                if (this.stats[0][26] > 0) {
                    --this.stats[0][26];
                    break flash;
                }
                ++this.stats[0][26];
                this.radiusDir = -1;
            }
            else if (this.radiusDir != 0) {
                // On the frame after a flash ends, the box is drawn once more and every cell is
                // marked dirty so the field is fully redrawn.
                BunnyCanvas.setDrawColor(0xFFFFFF);
                final int radius = this.stats[0][27];
                this.drawBox(90 - radius, 90 - radius, radius << 1, radius << 1);
                for (int row = 1; row < this.tiles.length - 1; ++row) {
                    for (int col = 1; col < this.tiles[row].length - 1; ++col) {
                        this.setFlag(row + 5, col + 5, 0);
                    }
                }
                this.radiusDir = 0;
            }
        }
        // The dance bonus text shows while the dance runs and the flash is in its negative phase.
        // stats[2][1] records that it was shown.
        if (this.stats[0][23] > 0 && this.radiusDir < 0) {
            this.game.drawCenteredText(this.game.labels[73], 75 + BitmapFont.lineHeight + BitmapFont.lineHeight);
            if (this.stats[0][40] > 0) {
                this.game.drawCenteredText(String.valueOf(this.stats[0][40]), 75 + BitmapFont.lineHeight + scale(20));
            }
            this.stats[2][1] = 1;
        }
        else if (this.stats[2][1] != 0) {
            // On the first frame without it, the text is drawn once more, the two text rows of
            // cells are marked dirty and the stored bonus is cleared.
            this.game.drawCenteredText(this.game.labels[73], 75 + BitmapFont.lineHeight + BitmapFont.lineHeight);
            if (this.stats[0][40] > 0) {
                this.game.drawCenteredText(String.valueOf(this.stats[0][40]), 75 + BitmapFont.lineHeight + scale(20));
            }
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 9; ++col) {
                    this.setFlag(row + 5 + 5, col + 5 + 1, 0);
                }
            }
            this.stats[0][40] = 0;
            this.stats[2][1] = 0;
        }
        // The run-mode text blinks: it shows when elapsed % 12 is 5-11, which is 7 of every 12
        // frames.
        if (this.stats[0][29] != 0 && this.stats[0][23] == 0 && this.elapsed % 12 > 4 && this.stats[0][3] == 0) {
            this.game.drawCenteredText(this.game.labels[68], 75 + BitmapFont.lineHeight);
            this.stats[2][2] = 1;
        }
        else if (this.stats[2][2] != 0) {
            // Same clean-up as the dance text when the run-mode text goes away.
            this.game.drawCenteredText(this.game.labels[68], 75 + BitmapFont.lineHeight);
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 9; ++col) {
                    this.setFlag(row + 5 + 5, col + 5 + 1, 0);
                }
            }
            this.stats[2][2] = 0;
        }
        // Timer texts start after 2160 frames when no run-mode text or dance is up. Between 2220
        // and 2520 they blink, showing when elapsed % 12 >= 8. They never show on frame 2520, and
        // they stop once the ending countdown has expired.
        if (this.elapsed > 2160 && this.stats[2][2] == 0 && this.stats[0][23] == 0 && (this.elapsed < 2220 || this.elapsed > 2520 || this.elapsed % 12 >= 8) && this.elapsed != 2520 && this.resultCountdown > 0) {
            if (this.elapsed > 2520) {
                this.game.drawCenteredText(this.game.labels[71], 75 + BitmapFont.lineHeight);
            }
            else if (this.elapsed > 2400) {
                this.drawIcon(344, 90, 75);
            }
            else if (this.elapsed > 2220) {
                // Units of 12 frames left, rounded up before being taken from 210: elapsed 2300
                // gives (2300 + 11) / 12 = 192, which shows 18SEC.
                final int seconds = 210 - (this.elapsed + 12 - 1) / 12;
                this.game.drawCenteredText(new StringBuffer().append(seconds).append("SEC").toString(), 75 + BitmapFont.lineHeight);
            }
            else {
                this.game.drawCenteredText(this.game.labels[76], 75 + BitmapFont.lineHeight);
            }
            this.stats[2][3] = 1;
        }
        else if (this.stats[2][3] != 0) {
            // The last frame of a timer text redraws it and marks 11 cells in each of two rows
            // dirty.
            if (this.elapsed > 2520) {
                this.game.drawCenteredText(this.game.labels[71], 75 + BitmapFont.lineHeight);
            }
            else if (this.elapsed > 2400) {
                this.drawIcon(344, 90, 75);
            }
            else if (this.elapsed > 2220) {
                final int seconds = 210 - (this.elapsed + 12 - 1) / 12;
                this.game.drawCenteredText(new StringBuffer().append(seconds).append("SEC").toString(), 75 + BitmapFont.lineHeight);
            }
            else {
                this.game.drawCenteredText(this.game.labels[76], 75 + BitmapFont.lineHeight);
            }
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col <= 10; ++col) {
                    this.setFlag(row + 5 + 5, col + 5, 0);
                }
            }
            this.stats[2][3] = 0;
        }
        // The extra-bunny text and track 18 are requested on every frame of the overlay, and its
        // last frame marks the text rows dirty.
        if (this.stats[0][42] > 0) {
            this.game.drawCenteredText(this.game.labels[78], 75 + BitmapFont.lineHeight);
            this.game.playSoundEffect(18, 3);
            if (this.stats[0][42] == 1) {
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col <= 10; ++col) {
                        this.setFlag(row + 5 + 5, col + 5, 0);
                    }
                }
            }
        }
        // mark the cells under every visible sprite for the next frame
        for (int i = 0; i < this.sprites.length; ++i) {
            final int[] sprite;
            if ((sprite = this.sprites[i]) == null) {
                break;
            }
            if (sprite[0] > 0 && sprite[2] >= 0) {
                final int x = sprite[5] + sprite[11] - 9;
                final int y = sprite[6] + sprite[12] - 1;
                int width = BunnyCanvas.imageWidth(sprite[2]);
                int height = BunnyCanvas.imageHeight(sprite[2]);
                if (sprite[2] == 42) {
                    width = width * String.valueOf(sprite[1]).length() + 2;
                    height += 2;
                }
                // Every visible record marks cells dirty for the next frame over 1.5 times its
                // image size, from its top row to its base row. Score labels are sized by their
                // digit count.
                final int spanX = width * 150 / 100;
                final int spanY = height * 150 / 100;
                for (int row = (y - spanY) / 15; row <= y / 15; ++row) {
                    for (int col = (x - spanX / 2) / 18; col < (x + 18 - 1 + spanX / 2) / 18; ++col) {
                        this.setFlag(row + 5, col + 5, 0);
                    }
                }
            }
        }
    }
    
    // Returns the tile under a pixel position; a positive tile replaces tiles above 1.
    private int tileAt(final int x, final int y, final int tile) {
        // Row and column come from the pixel position. Java division truncates toward 0, so
        // offsets just below 0 still land in row or column 0.
        final int row = (y - 1) / 15;
        final int col = (x - 9) / 18;
        // Positions outside the grid read as 0 through the caught exception.
        try {
            final byte old = this.tiles[row][col];
            // Cells holding 0 or 1 never change, and a tile argument of 0 only reads. For example
            // tileAt(x, y, 2) on an egg cell leaves 2 there and returns 3.
            if (old > 1 && tile > 0) {
                this.tiles[row][col] = (byte)tile;
                // Changes to or from a block tile (5 and up) also mark the cell above dirty.
                if (old >= 5 || tile >= 5) {
                    this.setFlag(row + 5 - 1, col + 5, 0);
                }
                this.setFlag(row + 5, col + 5, 0);
            }
            return old;
        }
        catch (final ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }
    
    /**
     * Moves the bunny one frame: the ending animation, the hit and blink timers, tile pickups, and
     * the 3-frame steps and pushes driven by input. Slot 17 keeps the frame without the 127 image
     * offset, and each exit adds that offset back unless the bunny is hidden.
     */
    private void updateBunny(final int[] sprite) {
        // Start from the stored base frame, so states that pick no new frame keep the last one.
        sprite[2] = sprite[17];
        if (this.stats[0][3] != 0) {
            // After the result, standing on an egg cell still clears it and counts it in
            // stats[0][17].
            if (this.tileAt(sprite[5], sprite[6], 0) == 3) {
                this.tileAt(sprite[5], sprite[6], 2);
                ++this.stats[0][17];
            }
            // On a clear, slot 16 runs a 6-frame jump loop: a small lift at 1, a jump with an
            // effect record at 3, and a restart at 6.
            if (this.stats[0][3] == 2) {
                ++sprite[16];
                if (sprite[16] <= 1) {
                    sprite[12] = scale(-1);
                    sprite[2] = 10;
                }
                else if (sprite[16] == 3) {
                    this.spawnTimed(sprite[5], sprite[6] - scale(4), 139, 2, 4);
                    sprite[12] = scale(-5);
                    sprite[2] = 11;
                }
                else if (sprite[16] == 6) {
                    sprite[16] = 0;
                }
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + 127;
            // With six ending frames left on a clear, 5000 points are added if the previous frame
            // counted eggs under the bunny.
            if (this.resultCountdown == 6 && this.stats[0][3] == 2 && this.stats[0][15] > 0) {
                this.addScore(5000, sprite[5], sprite[6]);
            }
            // When the countdown runs out, the cells holding tile 7 or 8 are saved for load. Each
            // new cell shifts the older ones up 8 bits, so the last cell scanned ends up in the
            // lowest byte, which load reads first.
            if (--this.resultCountdown <= 0) {
                // remember where the special blocks were for the next attempt
                this.game.specialBlockCells = 0;
                for (int row = 0; row < this.tiles.length; ++row) {
                    for (int col = 0; col < this.tiles[row].length; ++col) {
                        if (this.tiles[row][col] == 7 || this.tiles[row][col] == 8) {
                            this.game.specialBlockCells <<= 8;
                            this.game.specialBlockCells |= (col - 1 & 0xF) + ((row - 1 & 0xF) << 4);
                        }
                    }
                }
                if (this.stats[0][24] != 0) {
                    this.game.specialBlockCells |= 1 << 24;
                }
            }
            return;
        }
        // Timer values of 327680 and up count down to 327680 and then jump to 0; meanwhile the
        // bunny blinks (see the end of the method).
        if (sprite[13] >= 327680) {
            --sprite[13];
            if (sprite[13] < 327680) {
                sprite[13] = 0;
            }
        }
        else if (sprite[13] != 0) {
            // Exactly 65535 ends the hit animation: one bunny is lost and the stage result becomes
            // 1.
            if (sprite[13] == 65535) {
                --this.game.bunnyCount;
                this.stats[0][3] = 1;
            }
            else {
                // The hit animation runs down from 65548. The step is (t - 65535) / 3, capped at
                // 2, so 65548 shows step 2 and reaches 65535 after 13 frames. Frames 7-9 (set by a
                // shot) show 9 - step; other frames show 6 - step.
                if (sprite[13] > 65535) {
                    int frame;
                    if ((frame = (sprite[13] - 65535) / 3) > 2) {
                        frame = 2;
                    }
                    if (sprite[2] >= 7 && sprite[2] <= 9) {
                        sprite[2] = 9 - frame;
                    }
                    else {
                        sprite[2] = 6 - frame;
                    }
                    // At step 0 the bunny drops to layer 5.
                    if (frame == 0) {
                        sprite[3] = 5;
                    }
                }
                // Every timer value here counts down and the method returns, so input is ignored
                // until the timer is done.
                --sprite[13];
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + 127;
            return;
        }
        handleInput: {
            // Input is read only between steps (slot 9 is 0), after the tile under the bunny has
            // been handled.
            if (sprite[9] == 0) {
                this.stats[0][22] = 0;
                final int under = this.tileAt(sprite[5], sprite[6], 0);
                // Pickup tiles (10-40) are used up and replaced by floor.
                if (this.applyPickup(under, sprite)) {
                    this.tileAt(sprite[5], sprite[6], 2);
                }
                else if (under == 1) {
                    // Tile 1 sets stats[0][22] and starts track 1 for at least 48 frames, unless
                    // the dance or track 1 is already running.
                    this.stats[0][22] = 1;
                    if (this.stats[0][23] == 0 && this.stats[0][20] == 0) {
                        this.stats[0][20] = 1;
                        this.stats[0][21] = 48;
                    }
                }
                else if (under == 3) {
                    this.tileAt(sprite[5], sprite[6], 2);
                    ++this.stats[0][17];
                }
                // inputs above 4 mean "face and push" in direction input - 5
                if (this.input > 4) {
                    // Input 6 means direction 1, for example. It becomes a push (4) only when the
                    // bunny already faces that way and a block of 5-9 is ahead; otherwise it is a
                    // plain move or turn.
                    final int dir = this.input - 4 - 1;
                    final int ahead = this.tileAt(sprite[5] + DIRECTIONS[sprite[7]][0] * 18, sprite[6] + DIRECTIONS[sprite[7]][1] * 15, 0);
                    if (sprite[7] == dir && ahead >= 5 && ahead <= 9) {
                        this.input = 4;
                    }
                    else {
                        this.input = dir;
                    }
                }
                // A direction different from the last move only turns the bunny; the step happens
                // on a later frame with the same input.
                if (this.input >= 0 && this.input < 4 && sprite[10] != this.input) {
                    sprite[10] = this.input;
                    sprite[7] = sprite[10];
                }
                else {
                    if (this.input >= 0 && this.input < 4) {
                        final int next;
                        // Enterable cells are 1-4, 10, and 11 and up. A step sets slot 9 to 3, and
                        // slot 8 alternates between 1 and 2 on successive steps.
                        if ((next = this.tileAt(sprite[5] + DIRECTIONS[this.input][0] * 18, sprite[6] + DIRECTIONS[this.input][1] * 15, 0)) >= 1 && next <= 4
                                || next == 10 || next >= 11) {
                            sprite[10] = this.input;
                            sprite[9] = 3;
                            sprite[7] = sprite[10];
                            if (sprite[8] == 1) {
                                sprite[8] = 2;
                                break handleInput;
                            }
                            sprite[8] = 1;
                            break handleInput;
                        }
                        // Blocked: the bunny faces that way and stands.
                        sprite[7] = this.input;
                        sprite[8] = 0;
                        break handleInput;
                    }
                    if (this.input == 4) {
                        // Push: a block of 5-9 ahead becomes a moving record of the same kind (8
                        // is pushed as 7), its cell becomes floor and the bunny lunges. Slot 8 = 8
                        // marks the push pose whether or not a block moved.
                        final int x = sprite[5] + DIRECTIONS[sprite[7]][0] * 18;
                        final int y = sprite[6] + DIRECTIONS[sprite[7]][1] * 15;
                        int ahead;
                        if ((ahead = this.tileAt(x, y, 0)) >= 5 && ahead <= 9) {
                            if (ahead == 8) {
                                ahead = 7;
                            }
                            this.tileAt(x, y, 2);
                            this.spawn(ahead, 0, 3, x, y, sprite[7]);
                            sprite[10] = sprite[7];
                            sprite[9] = 3;
                        }
                        else {
                            sprite[2] = BUNNY_FRAMES[sprite[7]] + 3;
                        }
                        sprite[8] = 8;
                        break handleInput;
                    }
                }
                // No usable input: the bunny stands with the small lift scale(-1) = -1.
                sprite[8] = 0;
                sprite[12] = scale(-1);
                sprite[2] = BUNNY_FRAMES[sprite[7]];
            }
        }
        // Second frame of a push lunge: the bunny steps back by the 6 or 5 pixels it moved and
        // stops, so it ends where it started.
        if (sprite[9] == 2 && sprite[8] == 8) {
            ++sprite[9];
            final int step = (sprite[9] - 1 + 15) / 3;
            sprite[5] -= DIRECTIONS[sprite[10]][0] * 6;
            sprite[6] -= DIRECTIONS[sprite[10]][1] * step;
            sprite[9] = 0;
        }
        if (sprite[9] != 0) {
            // Each frame moves 6 pixels across or (t + 14) / 3 = 5 down for t = 3, 2, 1, so 3
            // frames cross exactly one 18 by 15 cell.
            final int step = (sprite[9] - 1 + 15) / 3;
            sprite[5] += DIRECTIONS[sprite[10]][0] * 6;
            sprite[6] += DIRECTIONS[sprite[10]][1] * step;
            if (sprite[8] == 8) {
                sprite[2] = BUNNY_FRAMES[sprite[7]] + 3;
            }
            else {
                // Walk frames alternate between base+1 and base+2 by comparing with the last
                // frame.
                int frame = BUNNY_FRAMES[sprite[7]] + 1;
                if (sprite[17] == frame) {
                    ++frame;
                }
                sprite[2] = frame;
            }
            --sprite[9];
        }
        sprite[17] = sprite[2];
        // While the blink timer runs, the bunny is hidden on even ticks. Slot 17 keeps its frame
        // so it returns on the next tick.
        if (sprite[13] >= 327680 && (this.tick & 1) == 0) {
            sprite[2] = -1;
            return;
        }
        sprite[2] = sprite[17] + 127;
    }
    
    /**
     * Moves an enemy of kinds 42-45 one frame. Depending on its state it runs the hatch rise, the
     * hit or stun timers, state 9, scripted dance moves, freeze, run mode or the periodic AI.
     * Every path then ends in the bunny collision, the step movement and the hop companion. Frames
     * are chosen as offsets, and SPRITE_FRAMES[kind] is added at the end.
     */
    private void updateEnemy(final int[] sprite) {
        int animate = 1;
        int idle = 0;
        int hop = 0;
        // Slot 14 holds 1 + the pool index of a kind-50 companion that never expires. It is hidden
        // every frame and shown only while hopping. If the pool is full, spawnTimed returns -1,
        // slot 14 stays 0 and the next frame tries again.
        if (sprite[14] == 0) {
            sprite[14] = 1 + this.spawnTimed(sprite[5], sprite[6], -1, 1, -1);
        }
        else {
            this.sprites[sprite[14] - 1][2] = -1;
        }
        sprite[2] = sprite[17];
        sprite[3] = 3;
        // State 10 is the rise just after hatching. The offset drops 2 a frame until it reaches
        // scale(-5) = -7, which takes 4 frames from 0, and then normal play starts.
        if (sprite[8] == 10) {
            sprite[2] = 0;
            sprite[12] -= 2;
            if (sprite[12] <= scale(-5)) {
                sprite[12] = scale(-1);
                sprite[8] = 0;
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            return;
        }
        // A non-zero slot 13 means a hit (65540 from a push, counting down to 65535) or a stun
        // (below 65535), and the enemy takes no other action meanwhile. The timer stops once the
        // bunny is lost.
        if (sprite[13] != 0) {
            if (sprite[8] == 9) {
                sprite[8] = 0;
                sprite[9] = 0;
            }
            if (this.stats[0][3] != 1) {
                // At 65535 the enemy is defeated. Its bit joins game.removedEnemies, the counts
                // drop and its companion is freed. Each kill in a chain is worth double the
                // previous one; e.g. three kills pay 1000 + 2000 + 4000 as one 7000 label.
                if (sprite[13] == 65535) {
                    this.game.removedEnemies |= 1 << sprite[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    this.stats[0][35] += (1 << this.stats[0][37]) * 1000;
                    ++this.stats[0][37];
                    this.stats[0][36] = 2;
                    this.stats[0][38] = sprite[5];
                    this.stats[0][39] = sprite[6];
                    if (sprite[14] > 0) {
                        this.sprites[sprite[14] - 1][0] = 0;
                    }
                    sprite[0] = 0;
                    return;
                }
                if (sprite[13] > 65535) {
                    // 65540 is the first hit frame and shows offset 0; later frames show the hit
                    // pose.
                    if (sprite[13] == 65540) {
                        sprite[2] = 0;
                    }
                    else {
                        sprite[2] = ENEMY_HIT_FRAMES[sprite[7]];
                    }
                    if (sprite[12] < scale(-3)) {
                        sprite[12] = scale(-3);
                    }
                }
                else {
                    // When stunned on a block tile, the enemy is lifted to -7 and drawn in layer
                    // 6. Elsewhere the lift is capped at scale(-3) = -4.
                    final int cell;
                    if ((cell = this.tileAt(sprite[5], sprite[6], 0)) >= 5 && cell <= 9) {
                        sprite[12] = scale(-5);
                        sprite[3] = 6;
                    }
                    else if (sprite[12] < scale(-3)) {
                        sprite[12] = scale(-3);
                    }
                }
                --sprite[13];
            }
            sprite[17] = sprite[2];
            // Stun display: offset 3 at first, then 6 in the last 72 frames, with 7 on alternate
            // 3-frame spans until 24 frames are left. After that it is hidden whenever bit 1 of
            // tick is clear.
            if (sprite[13] < 65535) {
                sprite[2] = 3;
                if (sprite[13] < 72) {
                    sprite[2] = 6;
                    if (sprite[13] > 24 && sprite[13] % 6 < 3) {
                        sprite[2] = 7;
                    }
                }
                sprite[17] = sprite[2];
                if (sprite[13] <= 24 && (this.tick & 2) == 0) {
                    sprite[2] = -1;
                    return;
                }
            }
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            return;
        }
        // State 9 lasts 18 frames. It places an effect every 4th frame, shows offsets 4 and 5, and
        // at frame 12 raises the kind by one, up to 45. The bunny can still be hit during it.
        if (sprite[8] == 9) {
            if (++sprite[9] % 4 == 1) {
                this.spawnTimed(sprite[5], sprite[6] - 15, 293, 6, 4);
            }
            if (sprite[9] < 12) {
                sprite[2] = 4;
                if (sprite[9] > 6) {
                    sprite[2] = 5;
                }
            }
            else {
                if (sprite[9] == 12 && sprite[0] < 45) {
                    ++sprite[0];
                }
                sprite[2] = 4;
            }
            if (sprite[9] > 18) {
                sprite[9] = 0;
                sprite[8] = 0;
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            final int[] player = this.stats[1];
            final int dX = player[5] - sprite[5];
            final int dY = player[6] - sprite[6];
            if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
                player[13] = 65548;
            }
            return;
        }
        // During the dance the script picks the move. A cell of 0 ahead reverses it, 4 holds pose
        // 8 and 1000 idles in place.
        if (this.stats[0][23] > 0) {
            int dir;
            if ((dir = this.scriptedDirection(sprite)) >= 0 && dir < 4 && sprite[9] == 0) {
                if (this.tileAt(sprite[5] + DIRECTIONS[dir][0] * 18, sprite[6] + DIRECTIONS[dir][1] * 15, 0) == 0) {
                    dir = (dir + 2) % 4;
                }
                sprite[9] = 3;
                sprite[10] = dir;
                sprite[7] = sprite[10];
            }
            if (dir == 4) {
                animate = 0;
                sprite[2] = 8;
            }
            if (dir == 1000) {
                idle = 1;
            }
        }
        else if (this.stats[0][25] > 0) {
            // While frozen, the enemy shows offset 3 and is hidden on even freeze counts.
            sprite[2] = 3;
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            if ((this.stats[0][25] & 1) == 0) {
                sprite[2] = -1;
            }
            return;
        }
        // The pulse in stats[0][30] puts the enemy into state 8, which becomes state 9 once it
        // stands between steps.
        if (this.stats[0][30] != 0 && sprite[8] < 8) {
            sprite[8] = 8;
        }
        if (sprite[9] == 0 && sprite[8] == 8) {
            sprite[8] = 9;
        }
        // Run mode: the enemy faces the nearer side (left when x is below 90) and steps whenever
        // tick % 4 is 1. With tile 0 ahead it holds pose 8 instead, unless tick / 4 % 12 is 6.
        // Once its own cell reads 0 it is removed without points.
        if (this.stats[0][29] != 0) {
            if (sprite[9] == 0 && this.stats[0][23] == 0 && sprite[8] != 9) {
                final int dir = sprite[7] = sprite[5] < 90 ? 3 : 1;
                final int aheadX = sprite[5] + DIRECTIONS[dir][0] * 18;
                final int aheadY = sprite[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(sprite[5], sprite[6], 0) == 0) {
                    this.game.removedEnemies |= 1 << sprite[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    if (sprite[14] > 0) {
                        this.sprites[sprite[14] - 1][0] = 0;
                    }
                    sprite[0] = 0;
                    return;
                }
                if (this.tileAt(aheadX, aheadY, 0) == 0 && this.tick / 4 % 12 != 6) {
                    animate = 0;
                    sprite[2] = 8;
                }
                else if (this.tick % 4 == 1) {
                    sprite[9] = 3;
                }
            }
        }
        else if (sprite[9] == 0 && this.stats[0][23] == 0 && sprite[8] != 9) {
            // The AI acts on phase 1 of a period of 14 - slot 16 frames. Slot 16 is 3 + 2 * (kind
            // - 42) + stats[0][20], so kind 42 acts every 11 frames and kind 45 every 5, one frame
            // sooner while track 1 runs. Slot 16 starts at 0, which makes the first period 14.
            if (this.tick % (14 - sprite[16]) == 1) {
                // Directions are tried straight, right, left, then back, relative to the facing.
                final int[] order = { 0, 1, 3, 2 };
                int best = -1;
                // Once every 23 periods slot 15 becomes 6, which lets cell value 5 pass the test
                // below for this choice.
                if (this.tick / (14 - sprite[16]) % 23 == 6) {
                    sprite[15] = 6;
                }
                for (int k = 0; k < 4; ++k) {
                    final int dir = (sprite[7] + order[k]) % 4;
                    final int cell;
                    // Accepted cells are floor 2, egg 3, the value of the cell last entered (slot
                    // 15 - 1), and 1 while the bunny is on tile 1. An accepted cell other than 1
                    // ends the search at once. A 1 is kept only until a higher value turns up.
                    if (((cell = this.tileAt(sprite[5] + DIRECTIONS[dir][0] * 18, sprite[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                            || cell == sprite[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                        sprite[9] = 3;
                        sprite[7] = dir;
                        sprite[15] = cell + 1;
                        if (cell != 1 || this.stats[0][22] != 0) {
                            break;
                        }
                        best = cell;
                    }
                }
                // Without a move the enemy sometimes turns at random. It plays the idle sequence
                // in the first 7 of every 23 periods and bobs in place otherwise.
                if (sprite[9] == 0) {
                    if (this.tick / (14 - sprite[16]) % 10 == 6) {
                        sprite[7] = (this.game.random.nextInt() & 0xFFFF) % 4;
                    }
                    final int[] idleFrames = { 0, 9, 9, 10, 11, 10, 11 };
                    if (this.tick / (14 - sprite[16]) % 23 < idleFrames.length) {
                        animate = 0;
                        sprite[2] = idleFrames[this.tick / (14 - sprite[16]) % idleFrames.length];
                    }
                    else {
                        if (sprite[2] == 9 || sprite[2] == 10 || sprite[2] == 11) {
                            sprite[2] = 0;
                        }
                        idle = 1;
                    }
                }
                else if (sprite[2] == 9 || sprite[2] == 10 || sprite[2] == 11) {
                    sprite[2] = 0;
                }
                // Recomputed after each choice, so a change of kind or of track 1 affects the next
                // period.
                sprite[16] = 3 + (sprite[0] - 42 << 1) + this.stats[0][20];
            }
            else if (this.tick % (14 - sprite[16]) == 5) {
                final int[][] orders = { { 0, 1, 3, 2 }, { 0, 3, 1, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
                int[] order = orders[(this.tick >> 5) + sprite[0] & 3];
                if (this.tick / 14 % 10 == 9) {
                    order = orders[this.game.random.nextInt() & 3];
                }
                int best = -1;
                for (int k = 0; k < 4; ++k) {
                    final int dir = (sprite[7] + order[k]) % 4;
                    final int cell;
                    if (((cell = this.tileAt(sprite[5] + DIRECTIONS[dir][0] * 18, sprite[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                            || cell == sprite[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                        sprite[7] = dir;
                        if (cell != 1 || this.stats[0][22] != 0) {
                            break;
                        }
                        best = cell;
                    }
                }
            }
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        final int dY = player[6] - sprite[6];
        // The bunny is hit within 9 pixels across and 7 down, outside the dance, and only if it is
        // not already hit.
        if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
            player[13] = 65548;
        }
        if (sprite[2] != 9 && sprite[2] != 10 && sprite[2] != 11 && animate != 0) {
            sprite[2] = ENEMY_FRAMES[sprite[7]];
        }
        // Same 3-frame step as the bunny, 6 across or 5 down per frame, with the hop frame on the
        // first two.
        if (sprite[9] > 0) {
            final int step = (sprite[9] - 1 + 15) / 3;
            sprite[5] += DIRECTIONS[sprite[7]][0] * 6;
            sprite[6] += DIRECTIONS[sprite[7]][1] * step;
            if (sprite[9] > 1) {
                sprite[2] = ENEMY_FRAMES[sprite[7]] + 1;
                hop = 1;
            }
            --sprite[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - sprite[5];
            final int dY2 = player2[6] - sprite[6];
            if (dX2 <= 9 && dX2 >= -9 && dY2 <= 7 && dY2 >= -7 && this.stats[0][23] == 0 && player2[13] < 65535) {
                player2[13] = 65548;
            }
        }
        else if (idle > 0) {
            int frame = ENEMY_FRAMES[sprite[7]] + 1;
            hop = 1;
            if (sprite[17] == frame) {
                frame = ENEMY_FRAMES[sprite[7]];
                hop = 0;
            }
            sprite[2] = frame;
        }
        final int cell;
        if ((cell = this.tileAt(sprite[5], sprite[6], 0)) >= 5 && cell <= 9) {
            sprite[12] = scale(-5);
            sprite[3] = 6;
        }
        else {
            sprite[12] = scale(-1);
        }
        // While hopping on the ground, the companion takes frame 292 at the enemy's position. The
        // enemy is lifted a further 3 pixels once slot 9 is 0, or 9 while steps remain.
        if (hop != 0) {
            if (sprite[14] > 0) {
                if (sprite[12] >= scale(-1)) {
                    this.sprites[sprite[14] - 1][2] = 292;
                    this.sprites[sprite[14] - 1][5] = sprite[5];
                    this.sprites[sprite[14] - 1][6] = sprite[6];
                }
            }
            if (sprite[9] == 0) {
                sprite[12] = sprite[12] - scale(2);
            }
            else if (sprite[9] > 0) {
                sprite[12] = sprite[12] - scale(6);
            }
        }
        sprite[17] = sprite[2];
        sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
    }
    
    /**
     * Moves a kind 46-47 enemy. It follows the same hit, stun, state-9, dance, freeze and run-mode
     * rules as updateEnemy, but steps take 4 frames, its AI prefers the direction of the bunny,
     * and slot 14 holds a shooting cycle instead of a companion.
     */
    private void updateShooter(final int[] sprite) {
        int animate = 1;
        int idle = 0;
        sprite[2] = sprite[17];
        sprite[3] = 3;
        if (sprite[8] == 10) {
            sprite[2] = 24;
            sprite[12] -= 2;
            if (sprite[12] <= scale(-5)) {
                sprite[12] = scale(-1);
                sprite[8] = 0;
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            return;
        }
        if (sprite[13] != 0) {
            if (sprite[8] == 9) {
                sprite[8] = 0;
                sprite[9] = 0;
            }
            if (this.stats[0][3] != 1) {
                if (sprite[13] == 65535) {
                    this.game.removedEnemies |= 1 << sprite[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    this.stats[0][35] += (1 << this.stats[0][37]) * 1000;
                    ++this.stats[0][37];
                    this.stats[0][36] = 2;
                    this.stats[0][38] = sprite[5];
                    this.stats[0][39] = sprite[6];
                    sprite[0] = 0;
                    return;
                }
                if (sprite[13] > 65535) {
                    if (sprite[13] == 65540) {
                        sprite[2] = 0;
                    }
                    else {
                        sprite[2] = SHOOTER_HIT_FRAMES[sprite[7]];
                    }
                    if (sprite[12] < scale(-3)) {
                        sprite[12] = scale(-3);
                    }
                }
                else {
                    final int cell;
                    if ((cell = this.tileAt(sprite[5], sprite[6], 0)) >= 5 && cell <= 9) {
                        sprite[12] = scale(-5);
                        sprite[3] = 6;
                    }
                    else if (sprite[12] < scale(-3)) {
                        sprite[12] = scale(-3);
                    }
                }
                --sprite[13];
            }
            sprite[17] = sprite[2];
            if (sprite[13] < 65535) {
                sprite[2] = 4;
                if (sprite[13] < 72) {
                    sprite[2] = 7;
                    if (sprite[13] > 24 && sprite[13] % 6 < 3) {
                        sprite[2] = 8;
                    }
                }
                sprite[17] = sprite[2];
                if (sprite[13] <= 24 && (this.tick & 2) == 0) {
                    sprite[2] = -1;
                    return;
                }
            }
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            return;
        }
        if (sprite[8] == 9) {
            if (++sprite[9] % 4 == 1) {
                // The effect is placed 7 pixels higher than for kinds 42-45.
                this.spawnTimed(sprite[5], sprite[6] - 15 - 7, 293, 6, 4);
            }
            if (sprite[9] < 12) {
                sprite[2] = 5;
                if (sprite[9] > 6) {
                    sprite[2] = 6;
                }
            }
            else {
                // Grows from kind 46 to 47 at frame 12 of state 9.
                if (sprite[9] == 12 && sprite[0] < 47) {
                    ++sprite[0];
                }
                sprite[2] = 5;
            }
            if (sprite[9] > 18) {
                sprite[9] = 0;
                sprite[8] = 0;
            }
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            final int[] player = this.stats[1];
            final int dX = player[5] - sprite[5];
            final int dY = player[6] - sprite[6];
            if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
                player[13] = 65548;
            }
            return;
        }
        if (this.stats[0][23] > 0) {
            int dir;
            if ((dir = this.scriptedDirection(sprite)) >= 0 && dir < 4 && sprite[9] == 0) {
                if (this.tileAt(sprite[5] + DIRECTIONS[dir][0] * 18, sprite[6] + DIRECTIONS[dir][1] * 15, 0) == 0) {
                    dir = (dir + 2) % 4;
                }
                sprite[9] = 4;
                sprite[10] = dir;
                sprite[7] = sprite[10];
            }
            if (dir == 4) {
                animate = 0;
                sprite[2] = 9;
            }
            if (dir == 1000) {
                idle = 1;
            }
            // The dance cancels any shooting cycle.
            sprite[14] = 0;
        }
        else if (this.stats[0][25] > 0) {
            sprite[2] = 4;
            sprite[17] = sprite[2];
            sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
            if ((this.stats[0][25] & 1) == 0) {
                sprite[2] = -1;
            }
            return;
        }
        if (this.stats[0][30] != 0 && sprite[8] < 8) {
            sprite[8] = 8;
        }
        if (sprite[9] == 0 && sprite[8] == 8) {
            sprite[8] = 9;
        }
        if (this.stats[0][29] != 0) {
            if (sprite[9] == 0 && this.stats[0][23] == 0 && sprite[8] != 9) {
                final int dir = sprite[5] < 90 ? 3 : 1;
                sprite[10] = dir;
                sprite[7] = dir;
                final int aheadX = sprite[5] + DIRECTIONS[dir][0] * 18;
                final int aheadY = sprite[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(sprite[5], sprite[6], 0) == 0) {
                    this.game.removedEnemies |= 1 << sprite[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    sprite[0] = 0;
                    return;
                }
                if (this.tileAt(aheadX, aheadY, 0) == 0 && this.tick / 4 % 12 != 11) {
                    animate = 0;
                    sprite[2] = 9;
                }
                else if (this.tick % 4 == 2) {
                    sprite[9] = 4;
                }
            }
        }
        else if (sprite[9] == 0 && this.stats[0][23] == 0 && sprite[8] != 9 && (sprite[14] == 0 || sprite[15] > 3) && this.tick % (14 - sprite[16]) == 2) {
            // prefer the direction towards the player
            final int[] player = this.stats[1];
            // This choice runs on phase 2 of its period, only between steps and outside run mode
            // and state 9. During a shooting cycle it also needs the last cell entered to be above
            // 2 (slot 15 > 3).
            int dX = player[5] - sprite[5];
            final int signedDx = dX;
            int dY = player[6] - sprite[6];
            final int signedDy = dY;
            if (dX < 0) {
                dX = -dX;
            }
            if (dY < 0) {
                dY = -dY;
            }
            final int toward;
            // The axis with the larger distance wins, and ties go to horizontal; e.g. dX -30 and
            // dY 10 give left (3).
            if (dX >= dY) {
                toward = signedDx >= 0 ? 1 : 3;
            }
            else {
                toward = signedDy >= 0 ? 2 : 0;
            }
            // The first two orders begin with toward - facing, so that entry resolves to (facing +
            // toward - facing) % 4 = toward. The order changes every 16 ticks per kind, with a
            // random one once in 10 periods of 14 ticks.
            final int[][] orders = { { -1, 0, 1, 3, 2 }, { -1, 0, 3, 1, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
            orders[0][0] = toward - sprite[7];
            orders[1][0] = toward - sprite[7];
            int[] order = orders[(this.tick >> 4) + sprite[0] & 3];
            if (this.tick / 14 % 10 == 6) {
                order = orders[this.game.random.nextInt() & 3];
            }
            int best = -1;
            // Here too, once per 23 periods slot 15 becomes 6 for this choice.
            if (this.tick / (14 - sprite[16]) % 23 == 1) {
                sprite[15] = 6;
            }
            for (int k = 0; k < order.length; ++k) {
                final int dir = (sprite[7] + order[k]) % 4;
                final int cell;
                if (((cell = this.tileAt(sprite[5] + DIRECTIONS[dir][0] * 18, sprite[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                        || cell == sprite[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                    sprite[9] = 4;
                    sprite[10] = dir;
                    sprite[7] = sprite[10];
                    sprite[15] = cell + 1;
                    if (cell != 1 || this.stats[0][22] != 0) {
                        break;
                    }
                    best = cell;
                }
            }
            if (sprite[9] == 0) {
                if (this.tick / (14 - sprite[16]) % 10 == 6) {
                    sprite[7] = (this.game.random.nextInt() & 0xFFFF) % 4;
                }
                idle = 1;
            }
            // Kind 46 acts every 11 frames and kind 47 every 9, one frame sooner while track 1
            // runs.
            sprite[16] = 3 + (sprite[0] - 46 << 1) + this.stats[0][20];
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        final int dY = player[6] - sprite[6];
        if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
            player[13] = 65548;
        }
        int shot = -1;
        if (animate != 0) {
            sprite[2] = SHOOTER_FRAMES[sprite[7]];
        }
        // Slot 14 counts down from 48 while the shooter stands on a cell of 2 or less. It turns
        // horizontal (up becomes right, down becomes left), holds the wind-up pose above 44,
        // spawns a new shot each frame from 44 down to 2, and shows the end pose at 1.
        if (sprite[14] > 0) {
            if (sprite[9] == 0 && sprite[15] <= 3) {
                --sprite[14];
                sprite[7] |= 1;
                if (sprite[14] <= 1) {
                    sprite[2] = sprite[7] == 1 ? 13 : 19;
                }
                else if (sprite[14] > 44) {
                    sprite[2] = sprite[7] == 1 ? 16 : 22;
                }
                else {
                    final int index;
                    // Shots start with slot 9 at -1, so updateShot waits one frame before moving
                    // them.
                    if ((index = this.spawn(49, sprite[0] - 46, 4, sprite[5], sprite[6], sprite[7])) >= 0) {
                        this.sprites[index][9] = -1;
                        shot = index;
                    }
                    sprite[2] = sprite[7] == 1 ? 17 : 23;
                }
            }
        }
        else if (this.tick % 192 == 108 && this.stats[0][23] == 0 && this.stats[0][29] == 0) {
            // A new cycle of 48 starts when tick % 192 is 108, outside the dance and run mode.
            sprite[14] = 48;
        }
        if (sprite[9] > 0) {
            // 4-frame step: x moves 5, 4, 5, 4 as slot 9 goes from 4 to 1, 18 in all. y moves 3
            // from a row-aligned y and then 4, 4, 4, 15 in all.
            final int stepX = ((sprite[9] - 1 & 1) + 9) / 2;
            final int stepY;
            if (sprite[6] % 15 == 0) {
                stepY = 3;
            }
            else {
                stepY = 4;
            }
            sprite[5] += DIRECTIONS[sprite[10]][0] * stepX;
            sprite[6] += DIRECTIONS[sprite[10]][1] * stepY;
            int frame = SHOOTER_FRAMES[sprite[7]] + 1;
            if (sprite[17] == frame) {
                ++frame;
            }
            sprite[2] = frame;
            --sprite[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - sprite[5];
            final int dY2 = player2[6] - sprite[6];
            if (dX2 <= 9 && dX2 >= -9 && dY2 <= 7 && dY2 >= -7 && this.stats[0][23] == 0 && player2[13] < 65535) {
                player2[13] = 65548;
            }
        }
        else if (idle > 0) {
            int frame = SHOOTER_FRAMES[sprite[7]] + 1;
            if (sprite[17] == frame) {
                ++frame;
            }
            sprite[2] = frame;
        }
        final int cell;
        if ((cell = this.tileAt(sprite[5], sprite[6], 0)) >= 5 && cell <= 9) {
            sprite[12] = scale(-5);
            sprite[3] = 6;
        }
        else {
            sprite[12] = scale(-1);
        }
        // A shot spawned this frame takes the shooter's final lift, so it starts at the same
        // height.
        if (shot >= 0) {
            this.sprites[shot][12] = sprite[12];
            this.lastY = sprite[6];
        }
        sprite[17] = sprite[2];
        sprite[2] = sprite[17] + SPRITE_FRAMES[sprite[0]];
    }
    
    /**
     * Moves a kind-48 slider along tile-1 cells one whole cell at a time. It hits the bunny,
     * pushes enemies and removes drops in its path. Slot 1 picks the turn preference, and slot 16
     * stores a reversal requested by a push.
     */
    private void updateSlider(final int[] sprite) {
        // Slot 9 = -1 means the slider stopped after touching the bunny; it starts again once the
        // bunny's timer is back at 0.
        if (sprite[9] == -1 && this.stats[1][13] == 0) {
            sprite[9] = 0;
        }
        // During the dance it only flickers between its two frames.
        if (this.stats[0][23] > 0) {
            final short frame = SPRITE_FRAMES[sprite[0]];
            if (sprite[2] == frame) {
                ++sprite[2];
                return;
            }
            sprite[2] = frame;
            return;
        }
        // After a push it reverses. Preferences 1 and 2 also swap, since 1 ^ 3 = 2.
        if (sprite[9] == 0 && sprite[16] > 0) {
            sprite[7] = sprite[16] - 1;
            sprite[16] = 0;
            if (sprite[1] != 0) {
                sprite[1] ^= 3;
            }
        }
        if (sprite[9] == 0 && this.stats[0][23] == 0) {
            // Preference 0 tries straight first, 1 tries right first and 2 tries left first, and
            // the slider moves only onto tile 1. For 1 and 2, going straight also needs the cell
            // one step back from the target, which is the slider's own cell, to differ from 1.
            final byte[][] orders = { { 0, 1, 3, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
            final byte[] order = orders[sprite[1]];
            final int back = (sprite[7] + 2) % 4;
            final int backX = DIRECTIONS[back][0] * 18;
            final int backY = DIRECTIONS[back][1] * 15;
            for (int k = 0; k < 4; ++k) {
                final int dir = (sprite[7] + order[k]) % 4;
                final int x = sprite[5] + DIRECTIONS[dir][0] * 18;
                final int y = sprite[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(x, y, 0) == 1 && (sprite[1] == 0 || k > 0 || this.tileAt(x + backX, y + backY, 0) != 1)) {
                    // Speed rises by one every 600 clock frames, from 1 up to 5, and a cell takes
                    // 6 - speed frames; e.g. 1500 frames gives speed 3 and 3 frames per cell.
                    int speed = this.elapsed / 600;
                    if (++speed > 5) {
                        speed = 5;
                    }
                    sprite[9] = 6 - speed;
                    sprite[14] = speed;
                    sprite[15] = 0;
                    sprite[7] = dir;
                    break;
                }
            }
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        final int dY = player[6] - sprite[6];
        // This touch box is open on its upper side (< 9, < 7), and any touch also stops the
        // slider.
        if (dX < 9 && dX >= -9 && dY < 7 && dY >= -7) {
            if (player[13] < 65535) {
                player[13] = 65548;
            }
            sprite[9] = -1;
        }
        if (sprite[9] > 0) {
            final byte[][] stepsWide = { { 4, 4, 4, 4, 4, 4 }, { 4, 3, 3, 4, 3, 3 }, { 5, 5, 5, 5, 4 }, { 4, 4, 4, 4, 4 }, { 6, 6, 6, 6 },
                    { 5, 5, 5, 5 }, { 8, 8, 8 }, { 7, 7, 6 }, { 12, 12 }, { 10, 10 }, { 24 }, { 20 } };
            final byte[][] stepsNarrow = { { 2, 2, 2, 2, 2, 2 }, { 2, 2, 1, 2, 2, 1 }, { 3, 2, 3, 2, 2 }, { 2, 2, 2, 2, 2 }, { 3, 3, 3, 3 },
                    { 3, 2, 3, 2 }, { 4, 4, 4 }, { 4, 3, 3 }, { 6, 6 }, { 5, 5 }, { 12 }, { 10 } };
            // even rows hold x steps, odd rows y steps, one pair per speed
            final byte[][] steps = { { 3, 3, 3, 3, 3, 3 }, { 2, 3, 2, 3, 3, 1 }, { 5, 3, 4, 3, 3 }, { 3, 3, 3, 3, 3 }, { 5, 4, 5, 4 },
                    { 5, 3, 4, 3 }, { 6, 6, 6 }, { 6, 5, 4 }, { 9, 9 }, { 8, 7 }, { 18 }, { 15 } };
            // Per-frame steps come from the row pair for the speed, indexed by slot 15. For
            // example speed 1 moves 5, 3, 4, 3, 3 across or 3 five times down, over its 5 frames.
            final byte stepX = steps[sprite[14] << 1][sprite[15]];
            final byte stepY = steps[(sprite[14] << 1) + 1][sprite[15]++];
            sprite[5] += DIRECTIONS[sprite[7]][0] * stepX;
            sprite[6] += DIRECTIONS[sprite[7]][1] * stepY;
            --sprite[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - sprite[5];
            final int dY2 = player2[6] - sprite[6];
            if (dX2 < 9 && dX2 >= -9 && dY2 < 7 && dY2 >= -7) {
                if (player2[13] < 65535) {
                    player2[13] = 65548;
                }
                sprite[9] = -1;
            }
            final short frame = SPRITE_FRAMES[sprite[0]];
            if (sprite[2] == frame) {
                ++sprite[2];
            }
            else {
                sprite[2] = frame;
            }
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] other;
                if ((other = this.sprites[i]) == null) {
                    break;
                }
                // An enemy touching it on or ahead of its path gets the push timer 65540, moves
                // with it this frame and faces its way; the slider then reverses.
                if (other[0] > 41 && other[0] < 48) {
                    final int oX = other[5] - sprite[5];
                    final int oY = other[6] - sprite[6];
                    if (oX < 9 && oX >= -9 && oY < 7 && oY >= -7 && oX * DIRECTIONS[sprite[7]][0] >= 0 && oY * DIRECTIONS[sprite[7]][1] >= 0) {
                        other[13] = 65540;
                        other[5] += DIRECTIONS[sprite[7]][0] * stepX;
                        other[6] += DIRECTIONS[sprite[7]][1] * stepY;
                        other[7] = sprite[7];
                        sprite[16] = (sprite[7] + 2) % 4 + 1;
                    }
                }
                else if (other[0] == 54) {
                    // A drop in its path is removed. If it carried an enemy or egg, that also
                    // counts as gone from the stage.
                    final int oX = other[5] - sprite[5];
                    final int oY = other[6] - sprite[6];
                    if (oX < 9 && oX >= -9 && oY < 7 && oY >= -7 && other[14] > 0) {
                        if (other[14] > 0) {
                            this.game.removedEnemies |= 1 << other[18];
                            --this.stats[0][6];
                            if (other[14] < 800) {
                                --this.stats[0][12];
                            }
                        }
                        other[0] = 0;
                        sprite[16] = (sprite[7] + 2) % 4 + 1;
                    }
                }
            }
        }
    }
    
    /**
     * Moves a kind-49 shot 12 pixels a frame for as many frames as its SHOT_FRAMES row has, then
     * frees it. A bunny on the same y within 12 pixels across is hit, and slot 17 = 7 picks its
     * hit frames.
     */
    private void updateShot(final int[] sprite) {
        if (++sprite[9] >= 1 + SHOT_FRAMES[sprite[1]].length) {
            sprite[0] = 0;
            return;
        }
        // Slot 9 starts at -1, so the first update after spawning only reaches 0 and returns.
        if (sprite[9] <= 0) {
            return;
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        if (player[6] == sprite[6] && dX <= 12 && dX >= -12 && player[13] < 65535) {
            player[13] = 65548;
            player[17] = 7;
        }
        final int frameIndex = sprite[9] - 1;
        sprite[5] += DIRECTIONS[sprite[7]][0] * 12;
        // From its second moving frame the lift grows by scale(2) = 3 per frame but never above
        // scale(-2) = -3.
        if (sprite[9] > 1) {
            sprite[12] = sprite[12] + scale(2);
            if (sprite[12] > scale(-2)) {
                sprite[12] = scale(-2);
            }
        }
        sprite[2] = SHOT_FRAMES[sprite[1]][frameIndex];
        // Left-facing shots use frames 6 further on, and bit 1 of tick switches to the next frame
        // on alternate pairs of ticks.
        if (sprite[7] == 3) {
            sprite[2] += 6;
        }
        if ((this.tick & 2) != 0) {
            ++sprite[2];
        }
    }
    
    /**
     * Moves a pushed kind-5 block one cell every 2 frames while the cell ahead is floor, egg or
     * hatching tile (2-4), then puts it back as tile 5. A block that cannot move on its first
     * check breaks into four pieces instead.
     */
    private void updateIceBlock(final int[] sprite) {
        int remove = 0;
        int fresh = 0;
        // Checked only at a cell boundary. Once the stage has a result, slot 14 is set so the
        // block settles as a tile instead of breaking.
        if (sprite[9] == 0) {
            if (this.stats[0][3] != 0) {
                sprite[14] = 1;
            }
            final int cell;
            if ((cell = this.tileAt(sprite[5] + DIRECTIONS[sprite[7]][0] * 18, sprite[6] + DIRECTIONS[sprite[7]][1] * 15, 0)) >= 2 && cell <= 4 && this.stats[0][3] == 0) {
                // The first move counts toward the bonus item in stats[0][9]; every move counts in
                // stats[0][8].
                if (sprite[14] == 0) {
                    ++this.stats[0][9];
                    fresh = 1;
                }
                sprite[9] = 2;
                sprite[14] = 1;
                sprite[2] = SPRITE_FRAMES[sprite[0]];
                ++this.stats[0][8];
            }
            else if (sprite[14] != 0) {
                // Came to rest after moving, so the block goes back to a tile and the record is
                // freed.
                this.tileAt(sprite[5], sprite[6], sprite[0]);
                remove = 1;
            }
            else {
                // Blocked at once: the block breaks, lowering the tile-5 count that can clear the
                // stage. It also adds 10 points and counts toward the bonus item.
                ++this.stats[0][9];
                fresh = 1;
                --this.stats[0][7];
                this.game.score += 10;
                sprite[2] = SPRITE_FRAMES[sprite[0]];
                this.spawn(51, 5, 5, sprite[5], sprite[6], 0);
                this.spawn(51, 5, 5, sprite[5], sprite[6], 1);
                this.spawn(51, 5, 5, sprite[5], sprite[6], 2);
                this.spawn(51, 5, 5, sprite[5], sprite[6], 3);
                remove = 1;
            }
        }
        if (sprite[9] != 0) {
            final int stepY;
            // Two frames of 9 across, or 8 then 7 down from a row-aligned y, cross one 18 by 15
            // cell.
            if (sprite[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            // Enemies touching the block are pushed before it moves, and an egg cell it passes
            // over becomes floor.
            this.pushEnemies(sprite, 0);
            sprite[5] += DIRECTIONS[sprite[7]][0] * 9;
            sprite[6] += DIRECTIONS[sprite[7]][1] * stepY;
            --sprite[9];
            if (this.tileAt(sprite[5], sprite[6], 0) == 3) {
                this.tileAt(sprite[5], sprite[6], 2);
            }
        }
        // Once slot 14 is set, drops the block touches are collected as if picked up.
        if (sprite[14] != 0) {
            this.pushEnemies(sprite, 1);
        }
        // after enough pushes, place a bonus item on a random free 2x2 area
        if (this.stats[0][34] == 0 && fresh != 0 && this.stats[0][9] >= 15) {
            // Bonus kind 37-40. The free 2x2 floor areas are counted, one is picked at random, and
            // the second scan stops at that one.
            final int kind = 37 + (this.game.random.nextInt() & 0xFFFFF) % 4;
            int spots = 0;
            for (int row = 1; row < this.tiles.length - 2; ++row) {
                for (int col = 1; col < this.tiles[row].length - 2; ++col) {
                    if (this.tiles[row][col] == 2 && this.tiles[row][col + 1] == 2 && this.tiles[row + 1][col] == 2 && this.tiles[row + 1][col + 1] == 2) {
                        ++spots;
                    }
                }
            }
            if (spots > 0) {
                spots = (this.game.random.nextInt() & 0xFFFFF) % spots;
            }
            for (int row = 1; row < this.tiles.length - 2; ++row) {
                for (int col = 1; col < this.tiles[row].length - 2; ++col) {
                    if (this.tiles[row][col] != 2 || this.tiles[row][col + 1] != 2 || this.tiles[row + 1][col] != 2 || this.tiles[row + 1][col + 1] != 2
                            || --spots >= 0) {
                        continue;
                    }
                    // The spawn point x = col*18+27, y = row*15+16 puts the item's drawn bottom
                    // centre on the corner the four cells share; e.g. col 3, row 4 gives (81, 76).
                    this.bonusX = col * 18 + 9;
                    this.bonusY = row * 15 + 1;
                    final int index;
                    if ((index = this.spawn(kind, 0, 2, this.bonusX + 18, this.bonusY + 15, 0)) >= 0) {
                        final int[] item = this.sprites[index];
                        item[2] = SPRITE_FRAMES[item[0]];
                    }
                    // row = 1000 also ends the outer loop.
                    row = 1000;
                    break;
                }
            }
            // Only one try per stage, whether or not a free area was found.
            this.stats[0][34] = 1;
        }
        if (remove != 0) {
            sprite[0] = 0;
        }
    }
    
    // Pushes enemies touched by a moving block; with collect != 0 it also collects dropped items.
    private void pushEnemies(final int[] block, final int collect) {
        for (int i = 0; i < this.sprites.length; ++i) {
            final int[] other;
            if ((other = this.sprites[i]) == null) {
                break;
            }
            if (other[0] > 41 && other[0] < 48) {
                final int dX = other[5] - block[5];
                final int dY = other[6] - block[6];
                // An enemy on the ground (layer below 6) within 9 by 7 pixels that has no push
                // timer yet gets 65540. It moves one step with the block and faces its way, and
                // updateEnemy counts that timer down to defeat.
                if (other[13] != 65540 && other[3] < 6 && dX < 9 && dX > -9 && dY < 7 && dY > -7) {
                    other[13] = 65540;
                    other[5] += DIRECTIONS[block[7]][0] * 9;
                    other[6] += DIRECTIONS[block[7]][1] * 7;
                    other[7] = block[7];
                }
                // A walking enemy is also caught when the point half a cell ahead of it falls
                // inside the box.
                if (other[13] != 65540 && other[9] != 0) {
                    final int aheadX = dX + DIRECTIONS[other[7]][0] * 18 / 2;
                    final int aheadY = dY + DIRECTIONS[other[7]][1] * 15 / 2;
                    if (other[3] < 6 && aheadX < 9 && aheadX > -9 && aheadY < 7 && aheadY > -7) {
                        other[13] = 65540;
                        other[5] += DIRECTIONS[block[7]][0] * 9;
                        other[6] += DIRECTIONS[block[7]][1] * 7;
                        other[7] = block[7];
                    }
                }
            }
            else if (other[0] == 54 && collect != 0) {
                final int dX2 = other[5] - block[5];
                final int dY2 = other[6] - block[6];
                if (dX2 < 9 && dX2 > -9 && dY2 < 7 && dY2 > -7) {
                    // Collected drops pay out like a pickup. Drops that carried an enemy or egg
                    // (slot 14 > 0) mark it removed and lower the counts.
                    this.applyPickup(other[1], other);
                    if (other[14] > 0) {
                        this.game.removedEnemies |= 1 << other[18];
                        --this.stats[0][6];
                        if (other[14] < 800) {
                            --this.stats[0][12];
                        }
                    }
                    other[0] = 0;
                }
            }
        }
    }
    
    /**
     * Runs an egg. While its cell holds tile 3 the countdown runs; at 36 the egg queues, and once
     * released it shows at 35 and hatches at 12 an enemy of the kind in slot 1. A cell reset to
     * floor puts the egg back to waiting, and any other tile counts it as gone in stats[0][16].
     */
    private void updateEgg(final int[] sprite) {
        if (sprite[8] != 0) {
            if (sprite[8] == 1) {
                final int index;
                // Hatching: the enemy takes kind slot 1 and value slot 14, starts in rise state 10
                // and keeps the egg's bit. The cell shows tile 4 until the egg record is freed
                // when its timer reaches 8, four frames later.
                if ((index = this.spawn(sprite[1], sprite[14], 3, sprite[5], sprite[6], sprite[7])) >= 0) {
                    final int[] enemy = this.sprites[index];
                    enemy[8] = 10;
                    enemy[18] = sprite[18];
                    ++this.stats[0][10];
                }
                sprite[8] = 2;
                sprite[2] = -1;
                this.tileAt(sprite[5], sprite[6], 4);
            }
            if (--sprite[9] <= 8) {
                if (this.tileAt(sprite[5], sprite[6], 0) == 4) {
                    this.tileAt(sprite[5], sprite[6], 2);
                }
                if (sprite[17] > 0) {
                    sprite[17] = 0;
                    --this.stats[0][11];
                }
                sprite[16] = 0;
                sprite[0] = 0;
            }
            return;
        }
        // Eggs run in the second pass (spriteIndex 0), after the main pass has moved every other
        // record this frame, unless the egg sits in slot 0.
        if (this.spriteIndex > 0) {
            this.activeSprites[this.activeCount++] = sprite;
            return;
        }
        final int under;
        // Cell back to floor: the egg tile is restored, and the egg waits again with at least 120
        // frames and no queue number.
        if ((under = this.tileAt(sprite[5], sprite[6], 0)) == 2) {
            this.tileAt(sprite[5], sprite[6], 3);
            if (sprite[9] < 120) {
                sprite[9] = 120;
            }
            if (sprite[17] > 0) {
                sprite[17] = 0;
                --this.stats[0][11];
            }
            sprite[16] = 0;
            sprite[2] = -1;
        }
        else if (under != 3) {
            // Any other tile: the egg counts as gone this frame and waits at least 60 frames. With
            // six ending frames left on a clear it pays 1000 points.
            if (sprite[9] < 60) {
                sprite[9] = 60;
            }
            if (sprite[17] > 0) {
                sprite[17] = 0;
                --this.stats[0][11];
            }
            ++this.stats[0][16];
            if (this.resultCountdown == 6 && this.stats[0][3] == 2) {
                this.addScore(1000, sprite[5], sprite[6]);
            }
            sprite[16] = 0;
            sprite[2] = -1;
        }
        // The timer runs only while the egg is not queued (slot 16 <= 0).
        if (sprite[16] <= 0) {
            if (--sprite[9] == 12) {
                if (this.stats[0][3] != 0) {
                    sprite[0] = 0;
                    return;
                }
                sprite[8] = 1;
                return;
            }
            // At 36 the egg takes the next queue number and stops until update releases it with
            // -1.
            if (sprite[9] == 36) {
                if (this.stats[0][3] != 0) {
                    return;
                }
                sprite[16] = ++this.nextId;
                sprite[2] = -1;
                return;
            }
            // At 35 it becomes visible with frame 298 + (kind - 42) and is counted in
            // stats[0][11], keeping its number in slot 17.
            if (sprite[9] == 35) {
                if (this.stats[0][3] != 0) {
                    return;
                }
                if (sprite[17] == 0) {
                    sprite[17] = ++this.stats[0][11];
                }
                sprite[2] = sprite[1] - 42 + 298;
            }
        }
    }
    
    /**
     * Moves a kind-6 block like updateIceBlock. Once the cell ahead is not 2-4, the block frees
     * itself and leaves four pieces and a rising item.
     */
    private void updateItemBlock(final int[] sprite) {
        if (sprite[9] == 0) {
            if (this.stats[0][3] != 0) {
                return;
            }
            final int ahead;
            if ((ahead = this.tileAt(sprite[5] + DIRECTIONS[sprite[7]][0] * 18, sprite[6] + DIRECTIONS[sprite[7]][1] * 15, 0)) >= 2 && ahead <= 4) {
                sprite[9] = 2;
                sprite[14] = 1;
                sprite[2] = SPRITE_FRAMES[sprite[0]];
            }
            else {
                sprite[2] = SPRITE_FRAMES[sprite[0]];
                // Roll 0 gives kind 10 (1 chance in 25), and rolls 1-24 give kinds 12-35.
                final int roll = (this.game.random.nextInt() & 0xFFFFFF) % 25;
                this.spawn(52, roll == 0 ? 10 : roll + 11, 2, sprite[5], sprite[6], 0);
                this.spawn(51, 6, 5, sprite[5], sprite[6], 0);
                this.spawn(51, 6, 5, sprite[5], sprite[6], 1);
                this.spawn(51, 6, 5, sprite[5], sprite[6], 2);
                this.spawn(51, 6, 5, sprite[5], sprite[6], 3);
                sprite[0] = 0;
            }
        }
        if (sprite[9] != 0) {
            final int stepY;
            if (sprite[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            this.pushEnemies(sprite, 0);
            sprite[5] += DIRECTIONS[sprite[7]][0] * 9;
            sprite[6] += DIRECTIONS[sprite[7]][1] * stepY;
            --sprite[9];
            if (this.tileAt(sprite[5], sprite[6], 0) == 3) {
                this.tileAt(sprite[5], sprite[6], 2);
            }
        }
        if (sprite[14] != 0) {
            this.pushEnemies(sprite, 1);
        }
    }
    
    /**
     * Moves a kind-7 block like the other blocks. On landing it turns back into tile 7 and checks
     * whether it completes a line of three special tiles, which pays a bonus and starts the whirl
     * and the 360-frame dance.
     */
    private void updateSpecialBlock(final int[] sprite) {
        // Held still while the extra-bunny overlay is pending or showing.
        if (this.stats[0][42] == 0 && this.stats[0][43] == 0 && sprite[9] == 0) {
            final int ahead;
            if ((ahead = this.tileAt(sprite[5] + DIRECTIONS[sprite[7]][0] * 18, sprite[6] + DIRECTIONS[sprite[7]][1] * 15, 0)) >= 2 && ahead <= 4 && this.stats[0][3] == 0) {
                sprite[9] = 2;
                sprite[14] = 1;
                sprite[2] = SPRITE_FRAMES[sprite[0]];
            }
            else {
                this.tileAt(sprite[5], sprite[6], sprite[0]);
                if (this.stats[0][3] == 0 && this.stats[0][24] == 0) {
                    int matched = 0;
                    // offsets of the two other cells that complete a line of three
                    final byte[][] lines = { { 18, 0, -18, 0, -1, 0 }, { 0, 15, 0, -15, -1, 1 }, { 18, 0, 36, 0, 0, 0 }, { -18, 0, -36, 0, 0, 0 }, { 0, 15, 0, 30, 0, 1 }, { 0, -15, 0, -30, 0, 1 } };
                    // Each entry gives two offsets and marks with -1 when the block is the middle
                    // cell. The whirl starts on the middle cell: the block itself, or else the
                    // first offset.
                    for (int i = 0; i < lines.length; ++i) {
                        final int first = this.tileAt(sprite[5] + lines[i][0], sprite[6] + lines[i][1], 0);
                        final int second = this.tileAt(sprite[5] + lines[i][2], sprite[6] + lines[i][3], 0);
                        if ((first == 7 || first == 8) && (second == 7 || second == 8)) {
                            if (lines[i][4] < 0) {
                                this.spawn(53, 1, 7, sprite[5], sprite[6], 0);
                            }
                            else {
                                this.spawn(53, 1, 7, sprite[5] + lines[i][0], sprite[6] + lines[i][1], 0);
                            }
                            // A line counts only once per stage (stats[0][24]), and the track is
                            // reset so the dance music starts.
                            this.stats[0][24] = 1;
                            this.stats[0][23] = 360;
                            this.danceStep = 0;
                            this.actionCode = 0;
                            this.pendingMode = 2;
                            matched = 1;
                            this.stats[0][20] = 0;
                            this.stats[0][21] = 0;
                            this.track = -1;
                            // The bonus is 10000 for a vertical line (mode 2) and 5000 for a
                            // horizontal one (mode 1). It drops to 2000 with mode 0 if any of the
                            // three cells touches a cell holding 0 or 1.
                            int bonus = 10000;
                            if (lines[i][5] == 0) {
                                bonus = 5000;
                                this.pendingMode = 1;
                            }
                            for (int j = 0; j < 4; ++j) {
                                final int offX = DIRECTIONS[j][0] * 18;
                                final int offY = DIRECTIONS[j][1] * 15;
                                if (this.tileAt(sprite[5] + offX, sprite[6] + offY, 0) <= 1
                                        || this.tileAt(sprite[5] + lines[i][0] + offX, sprite[6] + lines[i][1] + offY, 0) <= 1
                                        || this.tileAt(sprite[5] + lines[i][2] + offX, sprite[6] + lines[i][3] + offY, 0) <= 1) {
                                    bonus = 2000;
                                    this.pendingMode = 0;
                                    break;
                                }
                            }
                            this.stats[0][40] = bonus;
                            this.game.score += bonus;
                            break;
                        }
                    }
                    // No line: the markers for touching special blocks are rebuilt.
                    if (matched == 0) {
                        this.markSpecialPairs();
                    }
                }
                sprite[0] = 0;
            }
        }
        if (sprite[9] != 0) {
            final int stepY;
            if (sprite[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            this.pushEnemies(sprite, 0);
            sprite[5] += DIRECTIONS[sprite[7]][0] * 9;
            sprite[6] += DIRECTIONS[sprite[7]][1] * stepY;
            --sprite[9];
            if (this.tileAt(sprite[5], sprite[6], 0) == 3) {
                this.tileAt(sprite[5], sprite[6], 2);
            }
        }
        if (sprite[14] != 0) {
            this.pushEnemies(sprite, 1);
        }
    }
    
    // Marks special blocks that touch another special block.
    private void markSpecialPairs() {
        // Skipped once a line exists. Otherwise every marker is removed (tile 8 back to 7) and the
        // grid is walked in steps of one cell. x 0-198 and y 0-195 map through tileAt to columns
        // 0-10 and rows 0-12, and a marker is spawned for each special neighbour a special cell
        // has.
        if (this.stats[0][24] == 0) {
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] tile;
                if ((tile = this.sprites[i]) == null) {
                    break;
                }
                if (tile[0] == 8) {
                    if (this.tileAt(tile[5], tile[6], 0) == 8) {
                        this.tileAt(tile[5], tile[6], 7);
                    }
                    tile[0] = 0;
                }
            }
            for (int y = 0; y < 210; y += 15) {
                for (int x = 0; x < 216; x += 18) {
                    final int cell;
                    if ((cell = this.tileAt(x, y, 0)) == 7 || cell == 8) {
                        for (int dir = 0; dir < 4; ++dir) {
                            final int next;
                            if ((next = this.tileAt(x + DIRECTIONS[dir][0] * 18, y + DIRECTIONS[dir][1] * 15, 0)) == 7 || next == 8) {
                                this.spawn(8, 0, 1, x, y, 0);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs a kind-8 marker on a special tile, making the tile blink between 7 and 8. It removes
     * every marker once its own cell stops holding a special tile.
     */
    private void updateSpecialPair(final int[] sprite) {
        final int cell = this.tileAt(sprite[5], sprite[6], 0);
        // The dance removes each marker and leaves its cell on tile 7.
        if (this.stats[0][23] > 0) {
            if (cell == 8) {
                this.tileAt(sprite[5], sprite[6], 7);
            }
            sprite[0] = 0;
            return;
        }
        if (cell != 7 && cell != 8) {
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] tile;
                if ((tile = this.sprites[i]) == null) {
                    break;
                }
                if (tile[0] == 8) {
                    if (this.tileAt(tile[5], tile[6], 0) == 8) {
                        this.tileAt(tile[5], tile[6], 7);
                    }
                    tile[0] = 0;
                }
            }
            sprite[0] = 0;
            return;
        }
        // blink between the two special block frames
        this.tileAt(sprite[5], sprite[6], 7 + (this.tick >> 1 & 1));
    }
    
    /**
     * Runs the kind-53 whirl started by a line. It spirals out from its start for 36 frames and
     * drives the white flash from frame 25, then lingers 5 frames before clearing stats[0][41] and
     * freeing itself.
     */
    private void updateWhirl(final int[] sprite) {
        if (sprite[9] == 0) {
            sprite[14] = sprite[5];
            sprite[15] = sprite[6];
        }
        if (sprite[1] > 0) {
            // While slot 1 is positive, only whirls run. After frame 24 the flash radius grows by
            // 8 per frame up to 90; e.g. frame 30 gives 48.
            this.stats[0][41] = 1;
            if (sprite[9] > 24) {
                this.stats[0][26] = -2;
                int radius;
                if ((radius = sprite[9] - 24 << 3) > 90) {
                    radius = 90;
                }
                this.stats[0][27] = radius;
            }
        }
        // Once slot 9 passes 36 with a full radius, slot 1 counts from 1 down to -4 over 5 frames,
        // and then the pause ends.
        if (++sprite[9] >= 36 && this.stats[0][27] >= 90) {
            if (sprite[1] > -4) {
                --sprite[1];
                return;
            }
            this.stats[0][41] = 0;
            sprite[0] = 0;
        }
        else {
            // spiral around the start point using the quarter sine table
            final int radius = sprite[9] << 1;
            // The radius grows 2 per frame and the angle 12 of 256 steps per frame. At frame 8:
            // radius 16, angle 96, sine index 128 - 96 = 32, so x moves by 2896 * 16 >> 12 = 11.
            // The cosine there is -2896, which moves y by +11.
            final int angle = sprite[9] * 12 & 0xFF;
            int sinIndex;
            if ((sinIndex = angle & 0xFF) >= 64) {
                if (sinIndex >= 192) {
                    sinIndex -= 256;
                }
                else {
                    sinIndex = 128 - sinIndex;
                }
            }
            final int x = sprite[5] = sprite[14] + ((sinIndex >= 0 ? SINE_TABLE[sinIndex] : -SINE_TABLE[-sinIndex]) * radius >> 12);
            int cosIndex;
            if ((cosIndex = angle & 0xFF) > 128) {
                cosIndex = 256 - cosIndex;
            }
            final int y = sprite[6] = sprite[15] + (-(cosIndex <= 64 ? SINE_TABLE[64 - cosIndex] : -SINE_TABLE[cosIndex - 64]) * radius >> 12);
            // Hidden outside the field bounds, 0-198 across and 0-180 down.
            if (x <= 0 || x >= 198 || y <= 0 || y >= 180) {
                sprite[2] = -1;
                return;
            }
            sprite[2] = 294;
        }
    }
    
    /**
     * Moves a kind-9 block like the other blocks; when it is blocked it explodes for 11 frames and
     * stuns every enemy within 54 pixels.
     */
    private void updateBombBlock(final int[] sprite) {
        if (sprite[8] == 1) {
            // Explosion frame is 90 + t/3 for t 1-11, with a result of 3 shown as 1. The lift
            // scale(15) = 22 applies from t = 3.
            if (++sprite[9] < 12) {
                int frame;
                if ((frame = sprite[9] / 3) > 0) {
                    sprite[12] = scale(15);
                }
                if (frame >= 3) {
                    frame = 1;
                }
                sprite[3] = 6;
                sprite[2] = frame + 90;
                for (int i = 0; i < this.sprites.length; ++i) {
                    final int[] other;
                    if ((other = this.sprites[i]) == null) {
                        break;
                    }
                    if (other[0] > 41 && other[0] < 48) {
                        final int dX = other[5] - sprite[5];
                        final int dY = other[6] - sprite[6];
                        // 2916 is 54 squared. The stun timer is raised to 120 but never lowered.
                        if (dX * dX + dY * dY < 2916 && other[13] < 120) {
                            other[13] = 120;
                        }
                    }
                }
                return;
            }
            sprite[0] = 0;
            return;
        }
        if (sprite[9] == 0) {
            if (this.stats[0][3] != 0) {
                return;
            }
            final int cell;
            if ((cell = this.tileAt(sprite[5] + DIRECTIONS[sprite[7]][0] * 18, sprite[6] + DIRECTIONS[sprite[7]][1] * 15, 0)) >= 2 && cell <= 4) {
                sprite[9] = 2;
                sprite[14] = 1;
                sprite[2] = SPRITE_FRAMES[sprite[0]];
            }
            else {
                // Blocked: the explosion starts on the next frame.
                sprite[8] = 1;
            }
        }
        if (sprite[9] != 0) {
            final int stepY;
            if (sprite[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            this.pushEnemies(sprite, 0);
            sprite[5] += DIRECTIONS[sprite[7]][0] * 9;
            sprite[6] += DIRECTIONS[sprite[7]][1] * stepY;
            --sprite[9];
            if (this.tileAt(sprite[5], sprite[6], 0) == 3) {
                this.tileAt(sprite[5], sprite[6], 2);
            }
        }
        if (sprite[14] != 0) {
            this.pushEnemies(sprite, 1);
        }
    }
    
    /**
     * Runs a bonus item (kinds 36-40). It scores each time the bunny touches it from a new side,
     * up to 4 times, and vanishes after 144 frames.
     */
    private void updateBonusItem(final int[] sprite) {
        int touch = 0;
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        final int dY = player[6] - sprite[6];
        // Touch side: above the item (dY from -30 to -8) it is 1 on the left and 2 on the right;
        // level with it, 4 on the left and 8 on the right. The box is 18 across.
        if (dX < 18 && dX > -18 && dY < 7 && dY >= -30) {
            if (dY < -7) {
                if (dX < 0) {
                    touch = 1;
                }
                else {
                    touch = 2;
                }
            }
            else if (dX < 0) {
                touch = 4;
            }
            else {
                touch = 8;
            }
        }
        // A touch scores only when its side differs from the previous frame's, so staying in place
        // scores once; e.g. kind 38 pays 5000, 6000, 7000 and then 8000.
        if (touch != 0 && sprite[14] != touch && sprite[15] < 4) {
            this.addScore(BONUS_TABLE[sprite[0] - 36 - 1][sprite[15]], sprite[5], sprite[6]);
            this.applyPickup(sprite[0], sprite);
            if (++sprite[15] >= 4) {
                sprite[0] = 0;
                return;
            }
            sprite[2] = SPRITE_FRAMES[sprite[0]] + sprite[15];
        }
        sprite[14] = touch;
        if (++sprite[9] > 144) {
            sprite[0] = 0;
            return;
        }
        // Blinks during its last 48 frames.
        if (sprite[9] > 96) {
            if ((sprite[9] & 2) == 0) {
                sprite[2] = -1;
                return;
            }
            sprite[2] = SPRITE_FRAMES[sprite[0]] + sprite[15];
        }
    }
    
    /**
     * Runs a drop (kind 54) showing the item in slot 1, which the bunny picks up on touch. After
     * 144 frames, a drop that holds an enemy kind in slot 14, or an egg as 800 + kind, turns back
     * into that enemy or egg on the nearest cell.
     */
    private void updateItem(final int[] sprite) {
        sprite[3] = 2;
        final int[] player = this.stats[1];
        final int dX = player[5] - sprite[5];
        final int dY = player[6] - sprite[6];
        if (dX < 9 && dX > -9 && dY < 7 && dY > -7) {
            this.applyPickup(sprite[1], sprite);
            if (sprite[14] > 0) {
                this.game.removedEnemies |= 1 << sprite[18];
                --this.stats[0][6];
                if (sprite[14] < 800) {
                    --this.stats[0][12];
                }
            }
            sprite[0] = 0;
            return;
        }
        sprite[2] = SPRITE_FRAMES[sprite[1]];
        if (++sprite[9] > 144) {
            if (sprite[14] > 0) {
                // snap to the grid and turn back into what was dropped
                sprite[5] = ((sprite[5] + 180 + 9) / 18 - 10) * 18;
                sprite[6] = ((sprite[6] + 150 + 7) / 15 - 10) * 15;
                if (sprite[14] >= 800) {
                    final int index;
                    // The restored egg gets its item back in slot 14, its bit and a timer of 60.
                    // The ++ and -- on stats[0][6] cancel out when the spawn works and lower it by
                    // one when the pool is full.
                    if ((index = this.spawn(3, sprite[14] - 800, 3, sprite[5], sprite[6], 2)) >= 0) {
                        ++this.stats[0][6];
                        final int[] block = this.sprites[index];
                        block[14] = sprite[1];
                        block[18] = sprite[18];
                        block[9] = 60;
                    }
                    --this.stats[0][6];
                }
                else {
                    final int index;
                    // A restored enemy counts again as on the field, and the drop count falls; the
                    // same ++ and -- pair applies to stats[0][6].
                    if ((index = this.spawn(sprite[14], sprite[1], 3, sprite[5], sprite[6], 2)) >= 0) {
                        ++this.stats[0][6];
                        ++this.stats[0][10];
                        --this.stats[0][12];
                        this.sprites[index][18] = sprite[18];
                    }
                    --this.stats[0][6];
                }
            }
            sprite[0] = 0;
            return;
        }
        if (sprite[9] > 96 && (sprite[9] & 2) == 0) {
            sprite[2] = -1;
        }
        final int cell;
        // Drawn raised in layer 6 while on a block tile and for one frame after, which slot 15
        // remembers.
        if ((cell = this.tileAt(sprite[5], sprite[6], 0)) >= 5 && cell <= 9 || sprite[15] > 0) {
            sprite[12] = scale(-5);
            sprite[3] = 6;
        }
        else {
            sprite[12] = scale(-1);
        }
        if (cell >= 5 && cell <= 9) {
            sprite[15] = 1;
            return;
        }
        sprite[15] = 0;
    }
    
    /**
     * Applies an item of the given kind and returns true for kinds 10-40, false otherwise; the
     * record only gives the label position.
     */
    private boolean applyPickup(final int kind, final int[] sprite) {
        // Kind 10 starts 60 frames of freeze and a counted flash of radius 90.
        if (kind == 10) {
            this.stats[0][25] = 60;
            this.stats[0][26] = 3;
            this.stats[0][27] = 90;
            return true;
        }
        if (kind >= 11 && kind < 41) {
            ++this.game.itemsCollected;
            if (kind < 36) {
                this.addScore(StageLogic.SCORE_TABLE[kind - 11], sprite[5], sprite[6]);
            }
            // Enough items give an extra bunny. The next goal is 10 more per extra already given,
            // capped at 99; e.g. after the second extra the goal is 30.
            if (this.game.itemsCollected >= this.game.itemsForExtraBunny) {
                ++this.game.bunnyCount;
                this.game.itemsCollected = 0;
                ++this.game.extraBunnies;
                this.stats[0][43] = 1;
                this.game.itemsForExtraBunny = this.game.extraBunnies * 10 + 10;
                if (this.game.itemsForExtraBunny > 99) {
                    this.game.itemsForExtraBunny = 99;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Counts slot 9 down and frees the record at 0, so a duration of 4 lasts 4 updates. A negative
     * value never reaches 0.
     */
    private static void decayTimer(final int[] sprite) {
        if (sprite[9] > 0) {
            --sprite[9];
        }
        if (sprite[9] == 0) {
            sprite[0] = 0;
        }
    }
    
    /**
     * Runs one of four debris pieces (kind 51), with slot 7 choosing the corner. It starts 4
     * pixels toward that corner and 6 up, drifts one more pixel on the next frame and is freed
     * after 7 frames. The piece for corner 0 also spawns effect frame 98 at frame 2.
     */
    private void updatePiece(final int[] sprite) {
        final int corner;
        if ((corner = sprite[7]) == 0 && sprite[9] == 2) {
            this.spawnTimed(sprite[5], sprite[6] - scale(2), 98, 3, 5);
        }
        final int[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        if (sprite[9] == 0) {
            sprite[11] = corners[corner][0] * 18 / 4;
            sprite[12] = corners[corner][1] * 18 / 4;
            sprite[12] = sprite[12] + scale(-4);
        }
        else if (sprite[9] < 2) {
            sprite[11] += scale(corners[corner][0]);
            sprite[12] += scale(corners[corner][1]);
        }
        if (++sprite[9] > 6) {
            sprite[0] = 0;
        }
        // The image is SPRITE_FRAMES[value] + 1 + corner, with value 5 for tile-5 blocks and 6 for
        // item blocks.
        sprite[2] = SPRITE_FRAMES[sprite[1]] + 1 + corner;
    }
    
    /**
     * Shows an item (kind 52) popping out of an item block. It lifts 1 pixel, stays hidden for
     * three frames, rises to -5 over four frames and falls back to 0. On its 14th update it is
     * replaced by a drop of the same item.
     */
    private void updateRisingItem(final int[] sprite) {
        if (sprite[9] == 0) {
            sprite[12] = sprite[12] + scale(-1);
        }
        if (sprite[9] > 12) {
            this.spawn(54, sprite[1], 2, sprite[5], sprite[6], 0);
            sprite[0] = 0;
            return;
        }
        final int phase;
        // phase counts from -3; frames with phase 0-3 rise by 1, later ones fall by 1 until the
        // offset is 0.
        if ((phase = ++sprite[9] - 4) >= 0) {
            final int delta = scale(phase - 4 < 0 ? -1 : 1);
            sprite[12] += delta;
            if (sprite[12] > 0) {
                sprite[12] = 0;
            }
            sprite[2] = SPRITE_FRAMES[sprite[1]];
        }
    }
    
    // Adds points and shows them as a floating label kept inside the play area.
    private void addScore(final int points, int x, int y) {
        this.game.score += points;
        // Label width is 1.5 times the text width; e.g. 1000 gives (4*6+2)*150/100 = 39, which
        // keeps x between 46 and 188.
        final int width = (String.valueOf(points).length() * 6 + 2) * 150 / 100;
        if (x - width / 2 < 27) {
            x = 27 + width / 2;
        }
        if (x + width / 2 > 207) {
            x = 207 - width / 2;
        }
        if (y < 30) {
            y = 30;
        }
        else if (y > 187) {
            y = 187;
        }
        final int index;
        // Frame 42 tells render to draw slot 1 as text; the label lasts 12 frames in layer 6.
        if ((index = this.spawnTimed(x, y, 42, 6, 12)) >= 0) {
            this.sprites[index][1] = points;
        }
    }
    
    // Direction for the current dance action; 4 means "stop", 1000 "idle in place".
    private int scriptedDirection(final int[] sprite) {
        // Sets game.autoPilot on each call; endDance clears it.
        this.game.autoPilot = 1;
        int dir = -1;
        // Action 0 idles. Actions 2-5 steer by which side of a fixed coordinate the sprite's x
        // lies, returning -1 when exactly on it. Actions 6-9 move in directions 0-3, 10-13 only
        // turn the sprite and return -1, 14 picks at random, 15 returns 4 for a pose, and any
        // other code returns -1.
        switch (this.actionCode) {
            case 0: {
                dir = 1000;
                break;
            }
            case 2: {
                if (sprite[5] > 144) {
                    dir = 1;
                    break;
                }
                if (sprite[5] < 144) {
                    dir = 3;
                }
                break;
            }
            case 3: {
                if (sprite[5] > 144) {
                    dir = 3;
                    break;
                }
                if (sprite[5] < 144) {
                    dir = 1;
                }
                break;
            }
            case 4: {
                if (sprite[5] > 75) {
                    dir = 2;
                    break;
                }
                if (sprite[5] < 75) {
                    dir = 0;
                }
                break;
            }
            case 5: {
                if (sprite[5] > 75) {
                    dir = 0;
                    break;
                }
                if (sprite[5] < 75) {
                    dir = 2;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                dir = -6 + this.actionCode;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13: {
                sprite[7] = -10 + this.actionCode;
                break;
            }
            case 14: {
                dir = (this.game.random.nextInt() & 0xFFFFFF) % 4;
                break;
            }
            case 15: {
                dir = 4;
                break;
            }
        }
        return dir;
    }
    
    /**
     * Ends the dance and clears the canvas autopilot. Depending on pendingMode it turns enemies
     * (mode 1 or 2) and resting eggs (mode 2) into drops; after 144 frames updateItem gives back
     * any that were not collected.
     */
    private void endDance() {
        this.game.autoPilot = 0;
        this.game.autoPilotStep = 0;
        if (this.pendingMode != 0) {
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] sprite;
                if ((sprite = this.sprites[i]) == null) {
                    break;
                }
                if (sprite[0] > 41 && sprite[0] < 48) {
                    final int index;
                    if ((index = this.spawn(54, sprite[1], 2, sprite[5], sprite[6], 0)) >= 0) {
                        final int[] drop = this.sprites[index];
                        drop[14] = sprite[0];
                        drop[18] = sprite[18];
                        drop[12] = sprite[12];
                        // Each drop counts in stats[0][12]. With a full pool the enemy is simply
                        // taken off stats[0][6].
                        ++this.stats[0][12];
                    }
                    else {
                        --this.stats[0][6];
                    }
                    --this.stats[0][10];
                    // Only kinds 42-45 use slot 14 for a companion record; shooters use it as
                    // their shot counter.
                    if (sprite[0] >= 42 && sprite[0] <= 45 && sprite[14] > 0) {
                        this.sprites[sprite[14] - 1][0] = 0;
                    }
                    sprite[0] = 0;
                }
                else if (sprite[0] == 3 && this.pendingMode >= 2) {
                    final int cleared;
                    // Only an egg that is not hatching and still on its tile becomes a drop. The
                    // drop stores 800 + the enemy kind so updateItem can restore an egg.
                    if (sprite[8] == 0 && this.tileAt(sprite[5], sprite[6], 0) == 3) {
                        if (sprite[17] > 0) {
                            sprite[17] = 0;
                            --this.stats[0][11];
                        }
                        this.tileAt(sprite[5], sprite[6], 2);
                        cleared = 1;
                    }
                    else {
                        cleared = 0;
                    }
                    if (cleared != 0) {
                        final int index;
                        if ((index = this.spawn(54, sprite[14], 2, sprite[5], sprite[6], 0)) >= 0) {
                            final int[] drop = this.sprites[index];
                            drop[14] = 800 + sprite[1];
                            drop[18] = sprite[18];
                        }
                        sprite[0] = 0;
                    }
                }
            }
        }
        this.pendingMode = 0;
    }
    
    /**
     * Multiplies by 1.5, truncating toward 0: scale(-1) = -1, scale(-5) = -7, scale(2) = 3.
     */
    public static int scale(final int n) {
        return n * 3 / 2;
    }
}
