import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class StageLogic
{
    private BunnyCanvas game;
    private byte tiles[][];
    private int stats[][], sprites[][];
    private int flags[];
    private byte rowCounts[];
    private int rowSprites[][][];
    private int tick;
    int elapsed;
    private int resultCountdown;
    private int input;
    private int track;
    private int stageTrack, danceTrack;
    private int spriteIndex;
    private int activeSprites[][];
    private int activeCount;
    private int radiusDir;
    private static final byte DIRECTIONS[][] = {
        { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }
    };
    private int bonusX, bonusY;
    private boolean hasCleared;
    private int lastY;
    private int lastX;
    private static final int SHOT_FRAMES[][] = {
        { 278, 280, 280, 280, 282 }, { 278, 280, 280, 280, 280, 282 }
    };
    private int nextId;
    private int danceScript[];
    private static int pace = 1;
    private static final int DELAYS[] = {
        170, 158, 250, 170, 156, 110, 158, 132
    };
    private int danceStep;
    private int actionCode;
    private int pendingMode;
    private static short SPRITE_FRAMES[] = {
        105, 105, 104, 295, 296, 99, 93, 86, 87, 88, 327, 304, 304, 305, 306, 307,
        308, 309, 310, 311, 312, 313, 312, 314, 315, 316, 317, 318, 319, 320, 321,
        322, 323, 324, 325, 326, 340, 340, 336, 332, 328, 127, 152, 171, 190, 209,
        228, 253, 290, 278, 90, 90, 90, 86, 304
    };
    private static short BUNNY_FRAMES[] = {
        13, 17, 0, 21
    };
    private static short ENEMY_FRAMES[] = {
        12, 14, 0, 17
    };
    private static short ENEMY_HIT_FRAMES[] = {
        2, 16, 2, 16
    };
    private static short SHOOTER_FRAMES[] = {
        10, 13, 0, 19
    };
    private static short SHOOTER_HIT_FRAMES[] = {
        3, 18, 3, 18
    };
    private static int SCORE_TABLE[] = {
        0, 100000, 90000, 80000, 70000, 60000, 50000, 45000, 40000, 35000, 30000,
        25000, 20000, 15000, 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000,
        2000, 1000, 500, 0, 6000, 5000, 1000, 500
    };
    private static int BONUS_TABLE[][] = {
        { 6000, 7000, 8000, 10000 }, { 5000, 6000, 7000, 8000 },
        { 1000, 2000, 3000, 4000 }, { 500, 1000, 2000, 3000 }
    };
    private static final short SINE_TABLE[] = {
        0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1284,
        1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358,
        2439, 2519, 2598, 2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229,
        3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821,
        3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084,
        4091, 4094, 4096
    };
    
    // Bitmap of cells that need redrawing: v < 0 reads the bit, 0 clears it, 1 sets it.
    private boolean setFlag(final int x, final int y, final int v) {
        final int idx = (x * 22 + y) / 32;
        final int flag = 1 << (x * 22 + y) % 32;
        if (v < 0) {
            return (flags[idx] & flag) != 0;
        }
        if (v == 0) {
            this.flags[idx] &= ~flag;
        }
        else if (v == 1) {
            this.flags[idx] |= flag;
        }
        return true;
    }
    
    StageLogic(final BunnyCanvas game, final int n2) {
        this.tiles = new byte[14][12];
        this.tick = -1;
        this.elapsed = -1;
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
    
    final void load() {
        this.stats = new int[3][];
        this.stats[0] = new int[45];
        this.stats[2] = new int[5];
        this.sprites = new int[50][];
        this.flags = new int[17];
        this.rowCounts = new byte[24];
        this.rowSprites = new int[this.rowCounts.length][50][];
        while (true) {
            byte[] array2;
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ST.dat"));
                dataInputStream.readShort();
                for (int n = 0; n < this.game.currentLevelIndex; ++n) {
                    dataInputStream.skip(dataInputStream.readShort());
                }
                final short length = dataInputStream.readShort();
                array2 = new byte[length];
                dataInputStream.read(array2, 0, length);
                dataInputStream.close();
            }
            catch (final Throwable t2) {
                // retry after freeing memory
                System.gc();
                continue;
            }
            this.stats[1] = null;
            this.stats[0][6] = 0;
            int n2 = 0;
            for (int i = 1; i < 13; ++i) {
                for (int n3 = 1; n3 < 11; n3 += 2) {
                    final byte packed = array2[n2++];
                    final int low = packed & 0xF;
                    this.tiles[i][n3] = (byte)low;
                    if (low == 5) {
                        ++this.stats[0][7];
                    }
                    final int high = packed >> 4 & 0xF;
                    this.tiles[i][n3 + 1] = (byte)high;
                    if (high == 5) {
                        ++this.stats[0][7];
                    }
                }
            }
            final short[][] array7 = { { 104, 105, 99 }, { 111, 112, 106 }, { 118, 119, 113 }, { 125, 126, 120 } };
            final byte b3 = array2[n2++];
            SPRITE_FRAMES[2] = array7[b3][0];
            SPRITE_FRAMES[1] = array7[b3][1];
            SPRITE_FRAMES[5] = array7[b3][2];
            int n = 0;
            int n8 = 1;
            for (; n2 < array2.length; n2 += 5) {
                final int n10;
                if ((this.game.currentLevelIndex >= 3 || (array2[n2] < 46 && array2[n2 + 1] < 46)) && (this.game.currentLevelIndex >= 5 || (array2[n2] < 48 && array2[n2 + 1] < 48))
                        && (n10 = this.spawn(array2[n2], array2[n2 + 1], 3, array2[n2 + 2] * 18 + 36, array2[n2 + 3] * 15 + 30, array2[n2 + 4])) >= 0) {
                    final int[] array10 = this.sprites[n10];
                    if (array10[0] == 41) {
                        array10[3] = 4;
                        this.stats[1] = array10;
                    }
                    else if (array10[0] == 48) {
                        array10[2] = SPRITE_FRAMES[array10[0]];
                    }
                    else if (array10[0] == 3) {
                        final int n9;
                        if ((n9 = this.tileAt(array10[5], array10[6], 0)) <= 2) {
                            this.tileAt(array10[5], array10[6], array10[0]);
                        }
                        array10[3] = 2;
                        array10[9] = 42;
                        final int n12 = array10[7];
                        array10[7] = 2;
                        array10[14] = n12;
                        array10[18] = n8++;
                        if ((this.game.removedEnemies & 1 << array10[18]) != 0) {
                            this.tileAt(array10[5], array10[6], n9);
                            array10[0] = 0;
                            continue;
                        }
                        ++this.stats[0][6];
                    }
                    else if (array10[0] == 7) {
                        if (this.game.specialBlockCells > 0) {
                            final int n14 = this.game.specialBlockCells >> (n << 3) & 0xF;
                            final int n15 = this.game.specialBlockCells >> (n << 3) + 4 & 0xF;
                            array10[5] = n14 * 18 + 36;
                            array10[6] = n15 * 15 + 30;
                            ++n;
                        }
                        this.tileAt(array10[5], array10[6], 7);
                        array10[0] = 0;
                    }
                    if (array10[0] > 41 && array10[0] < 48) {
                        array10[18] = n8++;
                        if ((this.game.removedEnemies & 1 << array10[18]) != 0) {
                            array10[0] = 0;
                        }
                        else {
                            ++this.stats[0][6];
                            ++this.stats[0][10];
                        }
                    }
                }
            }
            if ((this.game.specialBlockCells >> 24 & 1) != 0) {
                this.stats[0][24] = 1;
            }
            this.stats[0][13] = this.stats[0][6];
            this.game.enemiesLeft = this.stats[0][6];
            try {
                final DataInputStream dataInputStream3 = new DataInputStream(this.getClass().getResourceAsStream("/SD.dat"));
                final short count = dataInputStream3.readShort();
                final int n19 = this.game.currentLevelIndex % 8 % count;
                for (int n20 = 0; n20 < n19; ++n20) {
                    dataInputStream3.skip(dataInputStream3.readByte());
                }
                final int[] array18 = new int[dataInputStream3.readByte()];
                for (int n21 = 0; n21 < array18.length; ++n21) {
                    array18[n21] = dataInputStream3.readByte();
                }
                dataInputStream3.close();
                this.danceScript = array18;
                final int delay = DELAYS[n19 % DELAYS.length];
                pace = (720 + delay / 2) / delay;
            }
            catch (final Throwable t) {}
            this.stageTrack = 2 + this.game.currentLevelIndex % 4;
            this.danceTrack = 6 + this.game.currentLevelIndex % 8;
            this.markSpecialPairs();
            System.gc();
            this.track = 4096;
            return;
        }
    }
    
    final int update(final int input) {
        this.input = input;
        if (this.stats[0][41] == 0 && this.stats[0][43] > 0) {
            this.stats[0][42] = 24;
            this.game.requestFullRedraw();
            this.stats[0][43] = 0;
        }
        if (this.stats[0][42] == 0) {
            int track = this.stageTrack;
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
                if (this.stats[0][21] > 0) {
                    --this.stats[0][21];
                }
                if (this.stats[0][22] == 0 && this.stats[0][21] == 0) {
                    this.stats[0][20] = 0;
                }
            }
            if (this.track != track) {
                this.track = track;
                if (this.track <= 5 && this.track != 1) {
                    this.game.playSoundEffect(this.track, 2);
                }
                else {
                    this.game.playSoundEffect(this.track, 3);
                }
                System.gc();
            }
        }
        if (this.stats[0][26] == 0 && this.radiusDir == 0 && this.stats[0][42] > 0) {
            --this.stats[0][42];
            if (this.stats[0][42] == 0 && this.track != 18) {
                this.track = -1;
            }
            return 0;
        }
        if (this.stats[0][41] != 0) {
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] array4;
                if ((array4 = this.sprites[i]) == null) {
                    break;
                }
                switch (array4[0]) {
                    case 53: {
                        this.updateWhirl(array4);
                        break;
                    }
                }
            }
            return 0;
        }
        ++this.tick;
        if (this.stats[0][10] == 1) {
            if (this.stats[0][23] == 0 && ++this.stats[0][28] > 120) {
                this.stats[0][29] = 1;
            }
        }
        else {
            this.stats[0][28] = 0;
        }
        if (this.stats[0][36] > 0 && --this.stats[0][36] <= 0) {
            this.addScore(this.stats[0][35], this.stats[0][38], this.stats[0][39]);
            this.stats[0][35] = 0;
            this.stats[0][37] = 0;
        }
        Label_1003: {
            if (this.stats[0][23] == 0) {
                final int[] array5;
                if (++this.elapsed > 2520 && (array5 = this.stats[1])[13] < 65535) {
                    array5[13] = 65548;
                }
            }
            else {
                --this.stats[0][23];
                this.actionCode = 0;
                if (this.stats[0][41] == 0 && this.stats[0][26] == 0 && this.stats[0][23] % StageLogic.pace == 0) {
                    if (++this.danceStep < this.danceScript.length) {
                        final int n7;
                        if ((n7 = this.danceScript[this.danceStep]) == 16) {
                            this.stats[0][23] = 0;
                            this.endDance();
                            break Label_1003;
                        }
                        if (n7 == 17) {
                            this.danceStep = -1;
                            break Label_1003;
                        }
                        this.actionCode = n7;
                        break Label_1003;
                    }
                    else {
                        this.stats[0][23] = 0;
                        this.endDance();
                    }
                }
            }
        }
        if (this.stats[0][25] > 0) {
            --this.stats[0][25];
        }
        this.stats[0][31] = 0;
        this.stats[0][30] = 0;
        if (this.stats[0][25] == 0 && this.stats[0][29] == 0 && this.stats[0][23] == 0 && this.elapsed % 360 == 359) {
            this.stats[0][31] = 1;
        }
        if (this.stats[0][32] == 0 && this.stats[0][31] != 0) {
            this.stats[0][30] = 1;
        }
        this.stats[0][32] = this.stats[0][31];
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
        this.stats[0][16] = 0;
        this.stats[0][17] = 0;
        this.activeCount = 0;
        for (int n19 = 0; n19 < this.sprites.length; ++n19) {
            final int[] array12;
            if ((array12 = this.sprites[n19]) == null) {
                break;
            }
            if (array12[0] > 0) {
                this.spriteIndex = n19;
                switch (array12[0]) {
                    case 3: {
                        this.updateEgg(array12);
                        break;
                    }
                    case 5: {
                        this.updateIceBlock(array12);
                        break;
                    }
                    case 6: {
                        this.updateItemBlock(array12);
                        break;
                    }
                    case 7: {
                        this.updateSpecialBlock(array12);
                        break;
                    }
                    case 8: {
                        this.updateSpecialPair(array12);
                        break;
                    }
                    case 9: {
                        this.updateBombBlock(array12);
                        break;
                    }
                    case 42:
                    case 43:
                    case 44:
                    case 45: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateEnemy(array12);
                        break;
                    }
                    case 46:
                    case 47: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateShooter(array12);
                        break;
                    }
                    case 48: {
                        if (this.stats[0][3] != 0) {
                            break;
                        }
                        this.updateSlider(array12);
                        break;
                    }
                    case 49: {
                        this.updateShot(array12);
                        break;
                    }
                    case 50: {
                        decayTimer(array12);
                        break;
                    }
                    case 41: {
                        this.updateBunny(array12);
                        break;
                    }
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40: {
                        this.updateBonusItem(array12);
                        break;
                    }
                    case 51: {
                        this.updatePiece(array12);
                        break;
                    }
                    case 52: {
                        this.updateRisingItem(array12);
                        break;
                    }
                    case 53: {
                        this.updateWhirl(array12);
                        break;
                    }
                    case 54: {
                        this.updateItem(array12);
                        break;
                    }
                }
            }
        }
        this.spriteIndex = 0;
        for (int n20 = 0; n20 < this.activeCount; ++n20) {
            final int[] array13;
            if ((array13 = this.activeSprites[n20])[0] <= 0) {
                continue;
            }
            switch (array13[0]) {
                case 3: {
                    this.updateEgg(array13);
                    continue;
                }
                case 5: {
                    this.updateIceBlock(array13);
                    continue;
                }
                case 6: {
                    this.updateItemBlock(array13);
                    continue;
                }
                case 7: {
                    this.updateSpecialBlock(array13);
                    continue;
                }
                case 8: {
                    this.updateSpecialPair(array13);
                    continue;
                }
                case 9: {
                    this.updateBombBlock(array13);
                    continue;
                }
                case 42:
                case 43:
                case 44:
                case 45: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateEnemy(array13);
                    continue;
                }
                case 46:
                case 47: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateShooter(array13);
                    continue;
                }
                case 48: {
                    if (this.stats[0][3] != 0) {
                        continue;
                    }
                    this.updateSlider(array13);
                    continue;
                }
                case 49: {
                    this.updateShot(array13);
                    continue;
                }
                case 50: {
                    decayTimer(array13);
                    continue;
                }
                case 41: {
                    this.updateBunny(array13);
                    continue;
                }
                case 36:
                case 37:
                case 38:
                case 39:
                case 40: {
                    this.updateBonusItem(array13);
                    continue;
                }
                case 51: {
                    this.updatePiece(array13);
                    continue;
                }
                case 52: {
                    this.updateRisingItem(array13);
                    continue;
                }
                case 53: {
                    this.updateWhirl(array13);
                    continue;
                }
                case 54: {
                    this.updateItem(array13);
                    continue;
                }
            }
        }
        this.stats[0][14] = this.stats[0][16] + this.stats[0][17];
        this.stats[0][15] = this.stats[0][17];
        this.game.enemiesLeft = this.stats[0][6] - this.stats[0][14];
        if (this.game.enemiesLeft << 1 <= this.stats[0][13] && this.stats[0][33] == 0) {
            this.stats[0][30] = 1;
            this.stats[0][33] = 1;
        }
        if ((this.game.enemiesLeft <= 0 || this.stats[0][7] <= 0) && this.stats[0][3] == 0) {
            this.stats[0][3] = 2;
        }
        if (this.resultCountdown > 0) {
            return 0;
        }
        return this.stats[0][3];
    }
    
    private int spawn(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        for (int i = 0; i < this.sprites.length; ++i) {
            int[] array;
            if ((array = this.sprites[i]) == null) {
                array = (this.sprites[i] = new int[19]);
            }
            if (array[0] == 0) {
                // slots before the one being updated would otherwise miss this frame
                if (i <= this.spriteIndex) {
                    this.activeSprites[this.activeCount++] = array;
                }
                array[0] = n;
                array[1] = n2;
                array[2] = -1;
                array[3] = n3;
                array[5] = n4;
                array[6] = n5;
                array[7] = n6;
                array[8] = (array[9] = (array[10] = 0));
                array[11] = (array[12] = 0);
                array[13] = 0;
                array[14] = 0;
                array[15] = 0;
                array[16] = 0;
                array[17] = 0;
                return i;
            }
        }
        return -1;
    }
    
    private int spawnTimed(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int spawn = this.spawn(50, 0, n4, n, n2, 0);
        if (spawn >= 0) {
            final int[] array;
            (array = this.sprites[spawn])[2] = n3;
            array[9] = n5;
        }
        return spawn;
    }
    
    private void clipField(final int n, final int n2, final int n3, final int n4) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.setClip(0, 0, n3, n4);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    private void drawAt(final int n, final int n2, final int n3) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.drawImageBottom(n, n2, n3);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    private void drawIcon(final int n, final int n2, final int n3) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.drawImageCenter(344, 90, 75);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    private void drawBox(final int x, final int y, final int n, final int n2) {
        BunnyCanvas.screenGraphics.translate(70, 15);
        BunnyCanvas.fillRectColor(x, y, n, n2 + 9);
        BunnyCanvas.screenGraphics.translate(-70, -15);
    }
    
    final void render(final Graphics graphics, final int n) {
        this.clipField(0, 0, this.game.screenWidth + 20, this.game.screenHeight);
        if (n == 0) {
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
            final int[] array;
            if ((array = this.sprites[l]) == null) {
                break;
            }
            if (array[0] > 0 && array[2] >= 0 && array[3] < 6) {
                final int b = (array[6] + array[12] - 2) / 15;
                if (this.rowCounts[b + 5] < this.rowSprites[0].length) {
                    this.rowSprites[b + 5][this.rowCounts[b + 5]++] = array;
                }
                array[4] = array[6] + array[12] + array[3] * 15 / 2;
            }
        }
        // sort each row by depth
        for (int n3 = 0; n3 < this.rowCounts.length; ++n3) {
            for (int n4 = 0; n4 < this.rowCounts[n3]; ++n4) {
                final int[] key = this.rowSprites[n3][n4];
                for (int n5 = 0; n5 < n4; ++n5) {
                    if (this.rowSprites[n3][n5][4] >= key[4]) {
                        for (int n6 = n4; n6 > n5; --n6) {
                            this.rowSprites[n3][n6] = this.rowSprites[n3][n6 - 1];
                        }
                        this.rowSprites[n3][n5] = key;
                        break;
                    }
                }
            }
        }
        for (int n7 = 1; n7 < this.tiles.length - 1 + 2; ++n7) {
            final int n8 = 9 + (n7 - 1) * 15;
            this.clipField(0, 0, this.game.screenWidth + 20, this.game.screenHeight);
            if (n7 < this.tiles.length - 1) {
                for (int n10 = 1; n10 < this.tiles[n7].length - 1; ++n10) {
                    final byte b2;
                    short n11;
                    if ((b2 = this.tiles[n7][n10]) == 1) {
                        n11 = SPRITE_FRAMES[1];
                    }
                    else {
                        n11 = SPRITE_FRAMES[2];
                    }
                    final int n12 = (n10 - 1) * 18;
                    BunnyCanvas.screenGraphics.translate(70, 15);
                    BunnyCanvas.drawImageTop(n11, n12, n8);
                    BunnyCanvas.screenGraphics.translate(-70, -15);
                    if (b2 > 2) {
                        this.drawAt(SPRITE_FRAMES[b2], n12 + 9, n8 + 15 - 1);
                    }
                }
            }
            for (int n17 = 0; n17 < this.rowCounts[n7 + 5]; ++n17) {
                final int[] key2 = this.rowSprites[n7 + 5][n17];
                final int n18 = key2[5] + key2[11] - 9 - 18;
                final int n19 = 9 + key2[6] + key2[12] - 15 - 1;
                this.drawAt(key2[2], n18, n19);
                if (n7 < this.tiles.length - 1) {
                    final int n21 = key2[5] + key2[11] - 9;
                    final int n24 = BunnyCanvas.imageWidth(key2[2]) * 150 / 100;
                    for (int n25 = (n21 - n24 / 2) / 18; n25 < (n21 + 18 - 1 + n24 / 2) / 18; ++n25) {
                        this.setFlag(n7 + 5, n25 + 5, 0);
                    }
                }
            }
            if (n7 < this.tiles.length - 1) {
                for (int n26 = 1; n26 < this.tiles[n7].length - 1; ++n26) {
                    if (!this.setFlag(n7 + 5, n26 + 5, -1)) {
                        byte b3;
                        if (this.setFlag(n7 + 5 + 1, n26 + 5, -1) && (b3 = this.tiles[n7 + 1][n26]) > 2) {
                            this.drawAt(SPRITE_FRAMES[b3], (n26 - 1) * 18 + 9, n8 + 15 + 15 - 1);
                        }
                        this.setFlag(n7 + 5, n26 + 5, 1);
                    }
                }
            }
        }
        for (int n27 = 0; n27 < this.sprites.length; ++n27) {
            final int[] array4;
            if ((array4 = this.sprites[n27]) == null) {
                break;
            }
            if (array4[0] > 0 && array4[3] >= 6 && array4[2] >= 0) {
                final int n28 = array4[5] + array4[11] - 9 - 18;
                final int n29 = 9 + array4[6] + array4[12] - 15 - 1;
                if (array4[2] == 42) {
                    BunnyCanvas.setDrawColor(0xFFFFFF);
                    final int n31 = new StringBuffer().append("").append(array4[1]).toString().length() * 6 + 2;
                    BunnyCanvas.screenGraphics.translate(72, 0);
                    this.game.drawTextAt(new StringBuffer().append("").append(array4[1]).toString(), n28 - n31 / 2 - BitmapFont.lineHeight / 2, n29 - 8 + 1 + BitmapFont.lineHeight / 10);
                    BunnyCanvas.screenGraphics.translate(-72, 0);
                }
                else {
                    this.drawAt(array4[2], n28, n29);
                }
            }
        }
        Label_2872: {
            if (this.stats[0][26] != 0) {
                if (this.stats[0][26] < 0 || (this.stats[0][26] & 1) != 0) {
                    BunnyCanvas.setDrawColor(0xFFFFFF);
                    final int n34 = this.stats[0][27];
                    this.drawBox(90 - n34, 90 - n34, n34 << 1, n34 << 1);
                    if (this.stats[0][26] > 0) {
                        for (int n35 = 1; n35 < this.tiles.length - 1; ++n35) {
                            for (int n36 = 1; n36 < this.tiles[n35].length - 1; ++n36) {
                                this.setFlag(n35 + 5, n36 + 5, 0);
                            }
                        }
                    }
                }
                this.radiusDir = 1;
                if (this.stats[0][26] > 0) {
                    --this.stats[0][26];
                    break Label_2872;
                }
                ++this.stats[0][26];
                this.radiusDir = -1;
            }
            else if (this.radiusDir != 0) {
                BunnyCanvas.setDrawColor(0xFFFFFF);
                final int n40 = this.stats[0][27];
                this.drawBox(90 - n40, 90 - n40, n40 << 1, n40 << 1);
                for (int n41 = 1; n41 < this.tiles.length - 1; ++n41) {
                    for (int n42 = 1; n42 < this.tiles[n41].length - 1; ++n42) {
                        this.setFlag(n41 + 5, n42 + 5, 0);
                    }
                }
                this.radiusDir = 0;
            }
        }
        if (this.stats[0][23] > 0 && this.radiusDir < 0) {
            this.game.drawCenteredText(this.game.labels[73], 75 + BitmapFont.lineHeight + BitmapFont.lineHeight);
            if (this.stats[0][40] > 0) {
                this.game.drawCenteredText(new StringBuffer().append("").append(this.stats[0][40]).toString(), 75 + BitmapFont.lineHeight + 20 * 3 / 2);
            }
            this.stats[2][1] = 1;
        }
        else if (this.stats[2][1] != 0) {
            this.game.drawCenteredText(this.game.labels[73], 75 + BitmapFont.lineHeight + BitmapFont.lineHeight);
            if (this.stats[0][40] > 0) {
                this.game.drawCenteredText(new StringBuffer().append("").append(this.stats[0][40]).toString(), 75 + BitmapFont.lineHeight + 20 * 3 / 2);
            }
            for (int n44 = 0; n44 < 2; ++n44) {
                for (int n45 = 0; n45 < 9; ++n45) {
                    this.setFlag(n44 + 5 + 5, n45 + 5 + 1, 0);
                }
            }
            this.stats[0][40] = 0;
            this.stats[2][1] = 0;
        }
        if (this.stats[0][29] != 0 && this.stats[0][23] == 0 && this.elapsed % 12 > 4 && this.stats[0][3] == 0) {
            this.game.drawCenteredText(this.game.labels[68], 75 + BitmapFont.lineHeight);
            this.stats[2][2] = 1;
        }
        else if (this.stats[2][2] != 0) {
            this.game.drawCenteredText(this.game.labels[68], 75 + BitmapFont.lineHeight);
            for (int n46 = 0; n46 < 2; ++n46) {
                for (int n47 = 0; n47 < 9; ++n47) {
                    this.setFlag(n46 + 5 + 5, n47 + 5 + 1, 0);
                }
            }
            this.stats[2][2] = 0;
        }
        if (this.elapsed > 2160 && this.stats[2][2] == 0 && this.stats[0][23] == 0 && (this.elapsed < 2220 || this.elapsed > 2520 || this.elapsed % 12 >= 8) && this.elapsed != 2520 && this.resultCountdown > 0) {
            if (this.elapsed > 2520) {
                this.game.drawCenteredText(this.game.labels[71], 75 + BitmapFont.lineHeight);
            }
            else if (this.elapsed > 2400) {
                this.drawIcon(344, 90, 75);
            }
            else if (this.elapsed > 2220) {
                final int n48 = 210 - (this.elapsed + 12 - 1) / 12;
                this.game.drawCenteredText(new StringBuffer().append("").append(n48).append("SEC").toString(), 75 + BitmapFont.lineHeight);
            }
            else {
                this.game.drawCenteredText(this.game.labels[76], 75 + BitmapFont.lineHeight);
            }
            this.stats[2][3] = 1;
        }
        else if (this.stats[2][3] != 0) {
            if (this.elapsed > 2520) {
                this.game.drawCenteredText(this.game.labels[71], 75 + BitmapFont.lineHeight);
            }
            else if (this.elapsed > 2400) {
                this.drawIcon(344, 90, 75);
            }
            else if (this.elapsed > 2220) {
                final int n49 = 210 - (this.elapsed + 12 - 1) / 12;
                this.game.drawCenteredText(new StringBuffer().append("").append(n49).append("SEC").toString(), 75 + BitmapFont.lineHeight);
            }
            else {
                this.game.drawCenteredText(this.game.labels[76], 75 + BitmapFont.lineHeight);
            }
            for (int n50 = 0; n50 < 2; ++n50) {
                for (int n51 = 0; n51 <= 10; ++n51) {
                    this.setFlag(n50 + 5 + 5, n51 + 5, 0);
                }
            }
            this.stats[2][3] = 0;
        }
        if (this.stats[0][42] > 0) {
            this.game.drawCenteredText(this.game.labels[78], 75 + BitmapFont.lineHeight);
            this.game.playSoundEffect(18, 3);
            if (this.stats[0][42] == 1) {
                for (int n52 = 0; n52 < 2; ++n52) {
                    for (int n53 = 0; n53 <= 10; ++n53) {
                        this.setFlag(n52 + 5 + 5, n53 + 5, 0);
                    }
                }
            }
        }
        // mark the cells under every visible sprite for the next frame
        for (int n54 = 0; n54 < this.sprites.length; ++n54) {
            final int[] array7;
            if ((array7 = this.sprites[n54]) == null) {
                break;
            }
            if (array7[0] > 0 && array7[2] >= 0) {
                final int n55 = array7[5] + array7[11] - 9;
                final int n56 = array7[6] + array7[12] - 1;
                int width = BunnyCanvas.imageWidth(array7[2]);
                int height = BunnyCanvas.imageHeight(array7[2]);
                if (array7[2] == 42) {
                    width = width * new StringBuffer().append("").append(array7[1]).toString().length() + 2;
                    height += 2;
                }
                final int n60 = width * 150 / 100;
                final int n61 = height * 150 / 100;
                for (int n63 = (n56 - n61) / 15; n63 <= n56 / 15; ++n63) {
                    for (int n64 = (n55 - n60 / 2) / 18; n64 < (n55 + 18 - 1 + n60 / 2) / 18; ++n64) {
                        this.setFlag(n63 + 5, n64 + 5, 0);
                    }
                }
            }
        }
    }
    
    // Returns the tile under a pixel position; a positive n3 replaces tiles above 1.
    private int tileAt(final int n, final int n2, final int n3) {
        final int n4 = (n2 - 1) / 15;
        final int n5 = (n - 9) / 18;
        try {
            byte b = 0;
            if ((b = this.tiles[n4][n5]) > 1 && n3 > 0) {
                this.tiles[n4][n5] = (byte)n3;
                if (b >= 5 || n3 >= 5) {
                    this.setFlag(n4 + 5 - 1, n5 + 5, 0);
                }
                this.setFlag(n4 + 5, n5 + 5, 0);
            }
            return b;
        }
        catch (final ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }
    
    private void updateBunny(final int[] array) {
        array[2] = array[17];
        if (this.stats[0][3] != 0) {
            if (this.tileAt(array[5], array[6], 0) == 3) {
                this.tileAt(array[5], array[6], 2);
                ++this.stats[0][17];
            }
            if (this.stats[0][3] == 2) {
                ++array[16];
                if (array[16] <= 1) {
                    array[12] = -1 * 3 / 2;
                    array[2] = 10;
                }
                else if (array[16] == 3) {
                    this.spawnTimed(array[5], array[6] - 4 * 3 / 2, 139, 2, 4);
                    array[12] = -5 * 3 / 2;
                    array[2] = 11;
                }
                else if (array[16] == 6) {
                    array[16] = 0;
                }
            }
            array[17] = array[2];
            array[2] = array[17] + 127;
            if (this.resultCountdown == 6 && this.stats[0][3] == 2 && this.stats[0][15] > 0) {
                this.addScore(5000, array[5], array[6]);
            }
            if (--this.resultCountdown <= 0) {
                // remember where the special blocks were for the next attempt
                this.game.specialBlockCells = 0;
                for (int index = 0; index < this.tiles.length; ++index) {
                    for (int index2 = 0; index2 < this.tiles[index].length; ++index2) {
                        if (this.tiles[index][index2] == 7 || this.tiles[index][index2] == 8) {
                            this.game.specialBlockCells <<= 8;
                            this.game.specialBlockCells |= (index2 - 1 & 0xF) + ((index - 1 & 0xF) << 4);
                        }
                    }
                }
                if (this.stats[0][24] != 0) {
                    this.game.specialBlockCells |= 1 << 24;
                }
            }
            return;
        }
        if (array[13] >= 327680) {
            --array[13];
            if (array[13] < 327680) {
                array[13] = 0;
            }
        }
        else if (array[13] != 0) {
            if (array[13] == 65535) {
                --this.game.bunnyCount;
                this.stats[0][3] = 1;
            }
            else {
                if (array[13] > 65535) {
                    int frame;
                    if ((frame = (array[13] - 65535) / 3) > 2) {
                        frame = 2;
                    }
                    if (array[2] >= 7 && array[2] <= 9) {
                        array[2] = 9 - frame;
                    }
                    else {
                        array[2] = 6 - frame;
                    }
                    if (frame == 0) {
                        array[3] = 5;
                    }
                }
                --array[13];
            }
            array[17] = array[2];
            array[2] = array[17] + 127;
            return;
        }
        handleInput: {
            if (array[9] == 0) {
                this.stats[0][22] = 0;
                final int claimCell = this.tileAt(array[5], array[6], 0);
                if (this.applyPickup(claimCell, array)) {
                    this.tileAt(array[5], array[6], 2);
                }
                else if (claimCell == 1) {
                    this.stats[0][22] = 1;
                    if (this.stats[0][23] == 0 && this.stats[0][20] == 0) {
                        this.stats[0][20] = 1;
                        this.stats[0][21] = 48;
                    }
                }
                else if (claimCell == 3) {
                    this.tileAt(array[5], array[6], 2);
                    ++this.stats[0][17];
                }
                // inputs above 4 mean "face and push" in direction input - 5
                if (this.input > 4) {
                    final int n31 = this.input - 4 - 1;
                    final int claimCell2 = this.tileAt(array[5] + DIRECTIONS[array[7]][0] * 18, array[6] + DIRECTIONS[array[7]][1] * 15, 0);
                    if (array[7] == n31 && claimCell2 >= 5 && claimCell2 <= 9) {
                        this.input = 4;
                    }
                    else {
                        this.input = n31;
                    }
                }
                if (this.input >= 0 && this.input < 4 && array[10] != this.input) {
                    array[10] = this.input;
                    array[7] = array[10];
                }
                else {
                    if (this.input >= 0 && this.input < 4) {
                        final int claimCell3;
                        if ((claimCell3 = this.tileAt(array[5] + DIRECTIONS[this.input][0] * 18, array[6] + DIRECTIONS[this.input][1] * 15, 0)) >= 1 && claimCell3 <= 4
                                || claimCell3 == 10 || claimCell3 >= 11) {
                            array[10] = this.input;
                            array[9] = 3;
                            array[7] = array[10];
                            if (array[8] == 1) {
                                array[8] = 2;
                                break handleInput;
                            }
                            array[8] = 1;
                            break handleInput;
                        }
                        array[7] = this.input;
                        array[8] = 0;
                        break handleInput;
                    }
                    if (this.input == 4) {
                        final int n44 = array[5] + DIRECTIONS[array[7]][0] * 18;
                        final int n45 = array[6] + DIRECTIONS[array[7]][1] * 15;
                        int claimCell4;
                        if ((claimCell4 = this.tileAt(n44, n45, 0)) >= 5 && claimCell4 <= 9) {
                            if (claimCell4 == 8) {
                                claimCell4 = 7;
                            }
                            this.tileAt(n44, n45, 2);
                            this.spawn(claimCell4, 0, 3, n44, n45, array[7]);
                            array[10] = array[7];
                            array[9] = 3;
                        }
                        else {
                            array[2] = BUNNY_FRAMES[array[7]] + 3;
                        }
                        array[8] = 8;
                        break handleInput;
                    }
                }
                array[8] = 0;
                array[12] = -1 * 3 / 2;
                array[2] = BUNNY_FRAMES[array[7]];
            }
        }
        if (array[9] == 2 && array[8] == 8) {
            ++array[9];
            final int step = (array[9] - 1 + 15) / 3;
            array[5] -= DIRECTIONS[array[10]][0] * 6;
            array[6] -= DIRECTIONS[array[10]][1] * step;
            array[9] = 0;
        }
        if (array[9] != 0) {
            final int step = (array[9] - 1 + 15) / 3;
            array[5] += DIRECTIONS[array[10]][0] * 6;
            array[6] += DIRECTIONS[array[10]][1] * step;
            if (array[8] == 8) {
                array[2] = BUNNY_FRAMES[array[7]] + 3;
            }
            else {
                int n68 = BUNNY_FRAMES[array[7]] + 1;
                if (array[17] == n68) {
                    ++n68;
                }
                array[2] = n68;
            }
            --array[9];
        }
        array[17] = array[2];
        if (array[13] >= 327680 && (this.tick & 1) == 0) {
            array[2] = -1;
            return;
        }
        array[2] = array[17] + 127;
    }
    
    private void updateEnemy(final int[] array) {
        int animate = 1;
        int idle = 0;
        int hop = 0;
        if (array[14] == 0) {
            array[14] = 1 + this.spawnTimed(array[5], array[6], -1, 1, -1);
        }
        else {
            this.sprites[array[14] - 1][2] = -1;
        }
        array[2] = array[17];
        array[3] = 3;
        if (array[8] == 10) {
            array[2] = 0;
            array[12] -= 2;
            if (array[12] <= -5 * 3 / 2) {
                array[12] = -1 * 3 / 2;
                array[8] = 0;
            }
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            return;
        }
        if (array[13] != 0) {
            if (array[8] == 9) {
                array[8] = 0;
                array[9] = 0;
            }
            if (this.stats[0][3] != 1) {
                if (array[13] == 65535) {
                    this.game.removedEnemies |= 1 << array[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    this.stats[0][35] += (1 << this.stats[0][37]) * 1000;
                    ++this.stats[0][37];
                    this.stats[0][36] = 2;
                    this.stats[0][38] = array[5];
                    this.stats[0][39] = array[6];
                    if (array[14] > 0) {
                        this.sprites[array[14] - 1][0] = 0;
                    }
                    array[0] = 0;
                    return;
                }
                if (array[13] > 65535) {
                    if (array[13] == 65540) {
                        array[2] = 0;
                    }
                    else {
                        array[2] = ENEMY_HIT_FRAMES[array[7]];
                    }
                    if (array[12] < -3 * 3 / 2) {
                        array[12] = -3 * 3 / 2;
                    }
                }
                else {
                    final int cell;
                    if ((cell = this.tileAt(array[5], array[6], 0)) >= 5 && cell <= 9) {
                        array[12] = -5 * 3 / 2;
                        array[3] = 6;
                    }
                    else if (array[12] < -3 * 3 / 2) {
                        array[12] = -3 * 3 / 2;
                    }
                }
                --array[13];
            }
            array[17] = array[2];
            if (array[13] < 65535) {
                array[2] = 3;
                if (array[13] < 72) {
                    array[2] = 6;
                    if (array[13] > 24 && array[13] % 6 < 3) {
                        array[2] = 7;
                    }
                }
                array[17] = array[2];
                if (array[13] <= 24 && (this.tick & 2) == 0) {
                    array[2] = -1;
                    return;
                }
            }
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            return;
        }
        if (array[8] == 9) {
            if (++array[9] % 4 == 1) {
                this.spawnTimed(array[5], array[6] - 15, 293, 6, 4);
            }
            if (array[9] < 12) {
                array[2] = 4;
                if (array[9] > 6) {
                    array[2] = 5;
                }
            }
            else {
                if (array[9] == 12 && array[0] < 45) {
                    ++array[0];
                }
                array[2] = 4;
            }
            if (array[9] > 18) {
                array[9] = 0;
                array[8] = 0;
            }
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            final int[] player = this.stats[1];
            final int dX = player[5] - array[5];
            final int dY = player[6] - array[6];
            if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
                player[13] = 65548;
            }
            return;
        }
        if (this.stats[0][23] > 0) {
            int dir;
            if ((dir = this.scriptedDirection(array)) >= 0 && dir < 4 && array[9] == 0) {
                if (this.tileAt(array[5] + DIRECTIONS[dir][0] * 18, array[6] + DIRECTIONS[dir][1] * 15, 0) == 0) {
                    dir = (dir + 2) % 4;
                }
                array[9] = 3;
                array[10] = dir;
                array[7] = array[10];
            }
            if (dir == 4) {
                animate = 0;
                array[2] = 8;
            }
            if (dir == 1000) {
                idle = 1;
            }
        }
        else if (this.stats[0][25] > 0) {
            array[2] = 3;
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            if ((this.stats[0][25] & 1) == 0) {
                array[2] = -1;
            }
            return;
        }
        if (this.stats[0][30] != 0 && array[8] < 8) {
            array[8] = 8;
        }
        if (array[9] == 0 && array[8] == 8) {
            array[8] = 9;
        }
        if (this.stats[0][29] != 0) {
            if (array[9] == 0 && this.stats[0][23] == 0 && array[8] != 9) {
                final int dir = array[7] = array[5] < 90 ? 3 : 1;
                final int aheadX = array[5] + DIRECTIONS[dir][0] * 18;
                final int aheadY = array[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(array[5], array[6], 0) == 0) {
                    this.game.removedEnemies |= 1 << array[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    if (array[14] > 0) {
                        this.sprites[array[14] - 1][0] = 0;
                    }
                    array[0] = 0;
                    return;
                }
                if (this.tileAt(aheadX, aheadY, 0) == 0 && this.tick / 4 % 12 != 6) {
                    animate = 0;
                    array[2] = 8;
                }
                else if (this.tick % 4 == 1) {
                    array[9] = 3;
                }
            }
        }
        else if (array[9] == 0 && this.stats[0][23] == 0 && array[8] != 9) {
            if (this.tick % (14 - array[16]) == 1) {
                final int[] order = { 0, 1, 3, 2 };
                int best = -1;
                if (this.tick / (14 - array[16]) % 23 == 6) {
                    array[15] = 6;
                }
                for (int k = 0; k < 4; ++k) {
                    final int dir = (array[7] + order[k]) % 4;
                    final int cell;
                    if (((cell = this.tileAt(array[5] + DIRECTIONS[dir][0] * 18, array[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                            || cell == array[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                        array[9] = 3;
                        array[7] = dir;
                        array[15] = cell + 1;
                        if (cell != 1 || this.stats[0][22] != 0) {
                            break;
                        }
                        best = cell;
                    }
                }
                if (array[9] == 0) {
                    if (this.tick / (14 - array[16]) % 10 == 6) {
                        array[7] = (this.game.random.nextInt() & 0xFFFF) % 4;
                    }
                    final int[] idleFrames = { 0, 9, 9, 10, 11, 10, 11 };
                    if (this.tick / (14 - array[16]) % 23 < idleFrames.length) {
                        animate = 0;
                        array[2] = idleFrames[this.tick / (14 - array[16]) % idleFrames.length];
                    }
                    else {
                        if (array[2] == 9 || array[2] == 10 || array[2] == 11) {
                            array[2] = 0;
                        }
                        idle = 1;
                    }
                }
                else if (array[2] == 9 || array[2] == 10 || array[2] == 11) {
                    array[2] = 0;
                }
                array[16] = 3 + (array[0] - 42 << 1) + this.stats[0][20];
            }
            else if (this.tick % (14 - array[16]) == 5) {
                final int[][] orders = { { 0, 1, 3, 2 }, { 0, 3, 1, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
                int[] order = orders[(this.tick >> 5) + array[0] & 3];
                if (this.tick / 14 % 10 == 9) {
                    order = orders[this.game.random.nextInt() & 3];
                }
                int best = -1;
                for (int k = 0; k < 4; ++k) {
                    final int dir = (array[7] + order[k]) % 4;
                    final int cell;
                    if (((cell = this.tileAt(array[5] + DIRECTIONS[dir][0] * 18, array[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                            || cell == array[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                        array[7] = dir;
                        if (cell != 1 || this.stats[0][22] != 0) {
                            break;
                        }
                        best = cell;
                    }
                }
            }
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        final int dY = player[6] - array[6];
        if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
            player[13] = 65548;
        }
        if (array[2] != 9 && array[2] != 10 && array[2] != 11 && animate != 0) {
            array[2] = ENEMY_FRAMES[array[7]];
        }
        if (array[9] > 0) {
            final int step = (array[9] - 1 + 15) / 3;
            array[5] += DIRECTIONS[array[7]][0] * 6;
            array[6] += DIRECTIONS[array[7]][1] * step;
            if (array[9] > 1) {
                array[2] = ENEMY_FRAMES[array[7]] + 1;
                hop = 1;
            }
            --array[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - array[5];
            final int dY2 = player2[6] - array[6];
            if (dX2 <= 9 && dX2 >= -9 && dY2 <= 7 && dY2 >= -7 && this.stats[0][23] == 0 && player2[13] < 65535) {
                player2[13] = 65548;
            }
        }
        else if (idle > 0) {
            int frame = ENEMY_FRAMES[array[7]] + 1;
            hop = 1;
            if (array[17] == frame) {
                frame = ENEMY_FRAMES[array[7]];
                hop = 0;
            }
            array[2] = frame;
        }
        final int cell;
        if ((cell = this.tileAt(array[5], array[6], 0)) >= 5 && cell <= 9) {
            array[12] = -5 * 3 / 2;
            array[3] = 6;
        }
        else {
            array[12] = -1 * 3 / 2;
        }
        if (hop != 0) {
            if (array[14] > 0) {
                if (array[12] >= -1 * 3 / 2) {
                    this.sprites[array[14] - 1][2] = 292;
                    this.sprites[array[14] - 1][5] = array[5];
                    this.sprites[array[14] - 1][6] = array[6];
                }
            }
            if (array[9] == 0) {
                array[12] = array[12] - 2 * 3 / 2;
            }
            else if (array[9] > 0) {
                array[12] = array[12] - 6 * 3 / 2;
            }
        }
        array[17] = array[2];
        array[2] = array[17] + SPRITE_FRAMES[array[0]];
    }
    
    private void updateShooter(final int[] array) {
        int animate = 1;
        int idle = 0;
        array[2] = array[17];
        array[3] = 3;
        if (array[8] == 10) {
            array[2] = 24;
            array[12] -= 2;
            if (array[12] <= -5 * 3 / 2) {
                array[12] = -1 * 3 / 2;
                array[8] = 0;
            }
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            return;
        }
        if (array[13] != 0) {
            if (array[8] == 9) {
                array[8] = 0;
                array[9] = 0;
            }
            if (this.stats[0][3] != 1) {
                if (array[13] == 65535) {
                    this.game.removedEnemies |= 1 << array[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    this.stats[0][35] += (1 << this.stats[0][37]) * 1000;
                    ++this.stats[0][37];
                    this.stats[0][36] = 2;
                    this.stats[0][38] = array[5];
                    this.stats[0][39] = array[6];
                    array[0] = 0;
                    return;
                }
                if (array[13] > 65535) {
                    if (array[13] == 65540) {
                        array[2] = 0;
                    }
                    else {
                        array[2] = SHOOTER_HIT_FRAMES[array[7]];
                    }
                    if (array[12] < -3 * 3 / 2) {
                        array[12] = -3 * 3 / 2;
                    }
                }
                else {
                    final int cell;
                    if ((cell = this.tileAt(array[5], array[6], 0)) >= 5 && cell <= 9) {
                        array[12] = -5 * 3 / 2;
                        array[3] = 6;
                    }
                    else if (array[12] < -3 * 3 / 2) {
                        array[12] = -3 * 3 / 2;
                    }
                }
                --array[13];
            }
            array[17] = array[2];
            if (array[13] < 65535) {
                array[2] = 4;
                if (array[13] < 72) {
                    array[2] = 7;
                    if (array[13] > 24 && array[13] % 6 < 3) {
                        array[2] = 8;
                    }
                }
                array[17] = array[2];
                if (array[13] <= 24 && (this.tick & 2) == 0) {
                    array[2] = -1;
                    return;
                }
            }
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            return;
        }
        if (array[8] == 9) {
            if (++array[9] % 4 == 1) {
                this.spawnTimed(array[5], array[6] - 15 - 7, 293, 6, 4);
            }
            if (array[9] < 12) {
                array[2] = 5;
                if (array[9] > 6) {
                    array[2] = 6;
                }
            }
            else {
                if (array[9] == 12 && array[0] < 47) {
                    ++array[0];
                }
                array[2] = 5;
            }
            if (array[9] > 18) {
                array[9] = 0;
                array[8] = 0;
            }
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            final int[] player = this.stats[1];
            final int dX = player[5] - array[5];
            final int dY = player[6] - array[6];
            if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
                player[13] = 65548;
            }
            return;
        }
        if (this.stats[0][23] > 0) {
            int dir;
            if ((dir = this.scriptedDirection(array)) >= 0 && dir < 4 && array[9] == 0) {
                if (this.tileAt(array[5] + DIRECTIONS[dir][0] * 18, array[6] + DIRECTIONS[dir][1] * 15, 0) == 0) {
                    dir = (dir + 2) % 4;
                }
                array[9] = 4;
                array[10] = dir;
                array[7] = array[10];
            }
            if (dir == 4) {
                animate = 0;
                array[2] = 9;
            }
            if (dir == 1000) {
                idle = 1;
            }
            array[14] = 0;
        }
        else if (this.stats[0][25] > 0) {
            array[2] = 4;
            array[17] = array[2];
            array[2] = array[17] + SPRITE_FRAMES[array[0]];
            if ((this.stats[0][25] & 1) == 0) {
                array[2] = -1;
            }
            return;
        }
        if (this.stats[0][30] != 0 && array[8] < 8) {
            array[8] = 8;
        }
        if (array[9] == 0 && array[8] == 8) {
            array[8] = 9;
        }
        if (this.stats[0][29] != 0) {
            if (array[9] == 0 && this.stats[0][23] == 0 && array[8] != 9) {
                final int dir = array[5] < 90 ? 3 : 1;
                array[10] = dir;
                array[7] = dir;
                final int aheadX = array[5] + DIRECTIONS[dir][0] * 18;
                final int aheadY = array[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(array[5], array[6], 0) == 0) {
                    this.game.removedEnemies |= 1 << array[18];
                    --this.stats[0][6];
                    --this.stats[0][10];
                    array[0] = 0;
                    return;
                }
                if (this.tileAt(aheadX, aheadY, 0) == 0 && this.tick / 4 % 12 != 11) {
                    animate = 0;
                    array[2] = 9;
                }
                else if (this.tick % 4 == 2) {
                    array[9] = 4;
                }
            }
        }
        else if (array[9] == 0 && this.stats[0][23] == 0 && array[8] != 9 && (array[14] == 0 || array[15] > 3) && this.tick % (14 - array[16]) == 2) {
            // prefer the direction towards the player
            final int[] player = this.stats[1];
            int dX = player[5] - array[5];
            final int signedDx = dX;
            int dY = player[6] - array[6];
            final int signedDy = dY;
            if (dX < 0) {
                dX = -dX;
            }
            if (dY < 0) {
                dY = -dY;
            }
            final int toward;
            if (dX >= dY) {
                toward = signedDx >= 0 ? 1 : 3;
            }
            else {
                toward = signedDy >= 0 ? 2 : 0;
            }
            final int[][] orders = { { -1, 0, 1, 3, 2 }, { -1, 0, 3, 1, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
            orders[0][0] = toward - array[7];
            orders[1][0] = toward - array[7];
            int[] order = orders[(this.tick >> 4) + array[0] & 3];
            if (this.tick / 14 % 10 == 6) {
                order = orders[this.game.random.nextInt() & 3];
            }
            int best = -1;
            if (this.tick / (14 - array[16]) % 23 == 1) {
                array[15] = 6;
            }
            for (int k = 0; k < order.length; ++k) {
                final int dir = (array[7] + order[k]) % 4;
                final int cell;
                if (((cell = this.tileAt(array[5] + DIRECTIONS[dir][0] * 18, array[6] + DIRECTIONS[dir][1] * 15, 0)) == 2 || cell == 3
                        || cell == array[15] - 1 || this.stats[0][22] != 0 && cell == 1) && cell > best) {
                    array[9] = 4;
                    array[10] = dir;
                    array[7] = array[10];
                    array[15] = cell + 1;
                    if (cell != 1 || this.stats[0][22] != 0) {
                        break;
                    }
                    best = cell;
                }
            }
            if (array[9] == 0) {
                if (this.tick / (14 - array[16]) % 10 == 6) {
                    array[7] = (this.game.random.nextInt() & 0xFFFF) % 4;
                }
                idle = 1;
            }
            array[16] = 3 + (array[0] - 46 << 1) + this.stats[0][20];
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        final int dY = player[6] - array[6];
        if (dX <= 9 && dX >= -9 && dY <= 7 && dY >= -7 && this.stats[0][23] == 0 && player[13] < 65535) {
            player[13] = 65548;
        }
        int shot = -1;
        if (animate != 0) {
            array[2] = SHOOTER_FRAMES[array[7]];
        }
        if (array[14] > 0) {
            if (array[9] == 0 && array[15] <= 3) {
                --array[14];
                array[7] |= 1;
                if (array[14] <= 1) {
                    array[2] = array[7] == 1 ? 13 : 19;
                }
                else if (array[14] > 44) {
                    array[2] = array[7] == 1 ? 16 : 22;
                }
                else {
                    final int index;
                    if ((index = this.spawn(49, array[0] - 46, 4, array[5], array[6], array[7])) >= 0) {
                        this.sprites[index][9] = -1;
                        shot = index;
                    }
                    array[2] = array[7] == 1 ? 17 : 23;
                }
            }
        }
        else if (this.tick % 192 == 108 && this.stats[0][23] == 0 && this.stats[0][29] == 0) {
            array[14] = 48;
        }
        if (array[9] > 0) {
            final int stepX = ((array[9] - 1 & 1) + 9) / 2;
            final int stepY;
            if (array[6] % 15 == 0) {
                stepY = 3;
            }
            else {
                stepY = 4;
            }
            array[5] += DIRECTIONS[array[10]][0] * stepX;
            array[6] += DIRECTIONS[array[10]][1] * stepY;
            int frame = SHOOTER_FRAMES[array[7]] + 1;
            if (array[17] == frame) {
                ++frame;
            }
            array[2] = frame;
            --array[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - array[5];
            final int dY2 = player2[6] - array[6];
            if (dX2 <= 9 && dX2 >= -9 && dY2 <= 7 && dY2 >= -7 && this.stats[0][23] == 0 && player2[13] < 65535) {
                player2[13] = 65548;
            }
        }
        else if (idle > 0) {
            int frame = SHOOTER_FRAMES[array[7]] + 1;
            if (array[17] == frame) {
                ++frame;
            }
            array[2] = frame;
        }
        final int cell;
        if ((cell = this.tileAt(array[5], array[6], 0)) >= 5 && cell <= 9) {
            array[12] = -5 * 3 / 2;
            array[3] = 6;
        }
        else {
            array[12] = -1 * 3 / 2;
        }
        if (shot >= 0) {
            this.sprites[shot][12] = array[12];
            this.lastY = array[6];
        }
        array[17] = array[2];
        array[2] = array[17] + SPRITE_FRAMES[array[0]];
    }
    
    private void updateSlider(final int[] array) {
        if (array[9] == -1 && this.stats[1][13] == 0) {
            array[9] = 0;
        }
        if (this.stats[0][23] > 0) {
            final short frame = SPRITE_FRAMES[array[0]];
            if (array[2] == frame) {
                ++array[2];
                return;
            }
            array[2] = frame;
            return;
        }
        if (array[9] == 0 && array[16] > 0) {
            array[7] = array[16] - 1;
            array[16] = 0;
            if (array[1] != 0) {
                array[1] ^= 3;
            }
        }
        if (array[9] == 0 && this.stats[0][23] == 0) {
            final byte[][] orders = { { 0, 1, 3, 2 }, { 1, 0, 3, 2 }, { 3, 0, 1, 2 } };
            final byte[] order = orders[array[1]];
            final int back = (array[7] + 2) % 4;
            final int backX = DIRECTIONS[back][0] * 18;
            final int backY = DIRECTIONS[back][1] * 15;
            for (int k = 0; k < 4; ++k) {
                final int dir = (array[7] + order[k]) % 4;
                final int x = array[5] + DIRECTIONS[dir][0] * 18;
                final int y = array[6] + DIRECTIONS[dir][1] * 15;
                if (this.tileAt(x, y, 0) == 1 && (array[1] == 0 || k > 0 || this.tileAt(x + backX, y + backY, 0) != 1)) {
                    int speed = this.elapsed / 600;
                    if (++speed > 5) {
                        speed = 5;
                    }
                    array[9] = 6 - speed;
                    array[14] = speed;
                    array[15] = 0;
                    array[7] = dir;
                    break;
                }
            }
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        final int dY = player[6] - array[6];
        if (dX < 9 && dX >= -9 && dY < 7 && dY >= -7) {
            if (player[13] < 65535) {
                player[13] = 65548;
            }
            array[9] = -1;
        }
        if (array[9] > 0) {
            final byte[][] stepsWide = { { 4, 4, 4, 4, 4, 4 }, { 4, 3, 3, 4, 3, 3 }, { 5, 5, 5, 5, 4 }, { 4, 4, 4, 4, 4 }, { 6, 6, 6, 6 },
                    { 5, 5, 5, 5 }, { 8, 8, 8 }, { 7, 7, 6 }, { 12, 12 }, { 10, 10 }, { 24 }, { 20 } };
            final byte[][] stepsNarrow = { { 2, 2, 2, 2, 2, 2 }, { 2, 2, 1, 2, 2, 1 }, { 3, 2, 3, 2, 2 }, { 2, 2, 2, 2, 2 }, { 3, 3, 3, 3 },
                    { 3, 2, 3, 2 }, { 4, 4, 4 }, { 4, 3, 3 }, { 6, 6 }, { 5, 5 }, { 12 }, { 10 } };
            // even rows hold x steps, odd rows y steps, one pair per speed
            final byte[][] steps = { { 3, 3, 3, 3, 3, 3 }, { 2, 3, 2, 3, 3, 1 }, { 5, 3, 4, 3, 3 }, { 3, 3, 3, 3, 3 }, { 5, 4, 5, 4 },
                    { 5, 3, 4, 3 }, { 6, 6, 6 }, { 6, 5, 4 }, { 9, 9 }, { 8, 7 }, { 18 }, { 15 } };
            final byte stepX = steps[array[14] << 1][array[15]];
            final byte stepY = steps[(array[14] << 1) + 1][array[15]++];
            array[5] += DIRECTIONS[array[7]][0] * stepX;
            array[6] += DIRECTIONS[array[7]][1] * stepY;
            --array[9];
            final int[] player2 = this.stats[1];
            final int dX2 = player2[5] - array[5];
            final int dY2 = player2[6] - array[6];
            if (dX2 < 9 && dX2 >= -9 && dY2 < 7 && dY2 >= -7) {
                if (player2[13] < 65535) {
                    player2[13] = 65548;
                }
                array[9] = -1;
            }
            final short frame = SPRITE_FRAMES[array[0]];
            if (array[2] == frame) {
                ++array[2];
            }
            else {
                array[2] = frame;
            }
            for (int i = 0; i < this.sprites.length; ++i) {
                final int[] other;
                if ((other = this.sprites[i]) == null) {
                    break;
                }
                if (other[0] > 41 && other[0] < 48) {
                    final int oX = other[5] - array[5];
                    final int oY = other[6] - array[6];
                    if (oX < 9 && oX >= -9 && oY < 7 && oY >= -7 && oX * DIRECTIONS[array[7]][0] >= 0 && oY * DIRECTIONS[array[7]][1] >= 0) {
                        other[13] = 65540;
                        other[5] += DIRECTIONS[array[7]][0] * stepX;
                        other[6] += DIRECTIONS[array[7]][1] * stepY;
                        other[7] = array[7];
                        array[16] = (array[7] + 2) % 4 + 1;
                    }
                }
                else if (other[0] == 54) {
                    final int oX = other[5] - array[5];
                    final int oY = other[6] - array[6];
                    if (oX < 9 && oX >= -9 && oY < 7 && oY >= -7 && other[14] > 0) {
                        if (other[14] > 0) {
                            this.game.removedEnemies |= 1 << other[18];
                            --this.stats[0][6];
                            if (other[14] < 800) {
                                --this.stats[0][12];
                            }
                        }
                        other[0] = 0;
                        array[16] = (array[7] + 2) % 4 + 1;
                    }
                }
            }
        }
    }
    
    private void updateShot(final int[] array) {
        if (++array[9] >= 1 + SHOT_FRAMES[array[1]].length) {
            array[0] = 0;
            return;
        }
        if (array[9] <= 0) {
            return;
        }
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        if (player[6] == array[6] && dX <= 12 && dX >= -12 && player[13] < 65535) {
            player[13] = 65548;
            player[17] = 7;
        }
        final int frameIndex = array[9] - 1;
        array[5] += DIRECTIONS[array[7]][0] * 12;
        if (array[9] > 1) {
            array[12] = array[12] + 2 * 3 / 2;
            if (array[12] > -2 * 3 / 2) {
                array[12] = -2 * 3 / 2;
            }
        }
        array[2] = SHOT_FRAMES[array[1]][frameIndex];
        if (array[7] == 3) {
            array[2] += 6;
        }
        if ((this.tick & 2) != 0) {
            ++array[2];
        }
    }
    
    private void updateIceBlock(final int[] array) {
        int remove = 0;
        int fresh = 0;
        if (array[9] == 0) {
            if (this.stats[0][3] != 0) {
                array[14] = 1;
            }
            final int cell;
            if ((cell = this.tileAt(array[5] + DIRECTIONS[array[7]][0] * 18, array[6] + DIRECTIONS[array[7]][1] * 15, 0)) >= 2 && cell <= 4 && this.stats[0][3] == 0) {
                if (array[14] == 0) {
                    ++this.stats[0][9];
                    fresh = 1;
                }
                array[9] = 2;
                array[14] = 1;
                array[2] = SPRITE_FRAMES[array[0]];
                ++this.stats[0][8];
            }
            else if (array[14] != 0) {
                this.tileAt(array[5], array[6], array[0]);
                remove = 1;
            }
            else {
                ++this.stats[0][9];
                fresh = 1;
                --this.stats[0][7];
                this.game.score += 10;
                array[2] = SPRITE_FRAMES[array[0]];
                this.spawn(51, 5, 5, array[5], array[6], 0);
                this.spawn(51, 5, 5, array[5], array[6], 1);
                this.spawn(51, 5, 5, array[5], array[6], 2);
                this.spawn(51, 5, 5, array[5], array[6], 3);
                remove = 1;
            }
        }
        if (array[9] != 0) {
            final int stepY;
            if (array[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            this.pushEnemies(array, 0);
            array[5] += DIRECTIONS[array[7]][0] * 9;
            array[6] += DIRECTIONS[array[7]][1] * stepY;
            --array[9];
            if (this.tileAt(array[5], array[6], 0) == 3) {
                this.tileAt(array[5], array[6], 2);
            }
        }
        if (array[14] != 0) {
            this.pushEnemies(array, 1);
        }
        // after enough pushes, place a bonus item on a random free 2x2 area
        if (this.stats[0][34] == 0 && fresh != 0 && this.stats[0][9] >= 15) {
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
                    this.bonusX = col * 18 + 9;
                    this.bonusY = row * 15 + 1;
                    final int index;
                    if ((index = this.spawn(kind, 0, 2, this.bonusX + 18, this.bonusY + 15, 0)) >= 0) {
                        final int[] item = this.sprites[index];
                        item[2] = SPRITE_FRAMES[item[0]];
                    }
                    row = 1000;
                    break;
                }
            }
            this.stats[0][34] = 1;
        }
        if (remove != 0) {
            array[0] = 0;
        }
    }
    
    // Pushes enemies touched by a moving block; with n != 0 it also collects dropped items.
    private void pushEnemies(final int[] array, final int n) {
        for (int i = 0; i < this.sprites.length; ++i) {
            final int[] array2;
            if ((array2 = this.sprites[i]) == null) {
                break;
            }
            if (array2[0] > 41 && array2[0] < 48) {
                final int dX = array2[5] - array[5];
                final int dY = array2[6] - array[6];
                if (array2[13] != 65540 && array2[3] < 6 && dX < 9 && dX > -9 && dY < 7 && dY > -7) {
                    array2[13] = 65540;
                    array2[5] += DIRECTIONS[array[7]][0] * 9;
                    array2[6] += DIRECTIONS[array[7]][1] * 7;
                    array2[7] = array[7];
                }
                if (array2[13] != 65540 && array2[9] != 0) {
                    final int n25 = dX + DIRECTIONS[array2[7]][0] * 18 / 2;
                    final int n26 = dY + DIRECTIONS[array2[7]][1] * 15 / 2;
                    if (array2[3] < 6 && n25 < 9 && n25 > -9 && n26 < 7 && n26 > -7) {
                        array2[13] = 65540;
                        array2[5] += DIRECTIONS[array[7]][0] * 9;
                        array2[6] += DIRECTIONS[array[7]][1] * 7;
                        array2[7] = array[7];
                    }
                }
            }
            else if (array2[0] == 54 && n != 0) {
                final int dX2 = array2[5] - array[5];
                final int dY2 = array2[6] - array[6];
                if (dX2 < 9 && dX2 > -9 && dY2 < 7 && dY2 > -7) {
                    this.applyPickup(array2[1], array2);
                    if (array2[14] > 0) {
                        this.game.removedEnemies |= 1 << array2[18];
                        --this.stats[0][6];
                        if (array2[14] < 800) {
                            --this.stats[0][12];
                        }
                    }
                    array2[0] = 0;
                }
            }
        }
    }
    
    private void updateEgg(final int[] array) {
        if (array[8] != 0) {
            if (array[8] == 1) {
                final int index;
                if ((index = this.spawn(array[1], array[14], 3, array[5], array[6], array[7])) >= 0) {
                    final int[] enemy = this.sprites[index];
                    enemy[8] = 10;
                    enemy[18] = array[18];
                    ++this.stats[0][10];
                }
                array[8] = 2;
                array[2] = -1;
                this.tileAt(array[5], array[6], 4);
            }
            if (--array[9] <= 8) {
                if (this.tileAt(array[5], array[6], 0) == 4) {
                    this.tileAt(array[5], array[6], 2);
                }
                if (array[17] > 0) {
                    array[17] = 0;
                    --this.stats[0][11];
                }
                array[16] = 0;
                array[0] = 0;
            }
            return;
        }
        if (this.spriteIndex > 0) {
            this.activeSprites[this.activeCount++] = array;
            return;
        }
        final int n94;
        if ((n94 = this.tileAt(array[5], array[6], 0)) == 2) {
            this.tileAt(array[5], array[6], 3);
            if (array[9] < 120) {
                array[9] = 120;
            }
            if (array[17] > 0) {
                array[17] = 0;
                --this.stats[0][11];
            }
            array[16] = 0;
            array[2] = -1;
        }
        else if (n94 != 3) {
            if (array[9] < 60) {
                array[9] = 60;
            }
            if (array[17] > 0) {
                array[17] = 0;
                --this.stats[0][11];
            }
            ++this.stats[0][16];
            if (this.resultCountdown == 6 && this.stats[0][3] == 2) {
                this.addScore(1000, array[5], array[6]);
            }
            array[16] = 0;
            array[2] = -1;
        }
        if (array[16] <= 0) {
            if (--array[9] == 12) {
                if (this.stats[0][3] != 0) {
                    array[0] = 0;
                    return;
                }
                array[8] = 1;
                return;
            }
            if (array[9] == 36) {
                if (this.stats[0][3] != 0) {
                    return;
                }
                array[16] = ++this.nextId;
                array[2] = -1;
                return;
            }
            if (array[9] == 35) {
                if (this.stats[0][3] != 0) {
                    return;
                }
                if (array[17] == 0) {
                    array[17] = ++this.stats[0][11];
                }
                array[2] = array[1] - 42 + 298;
            }
        }
    }
    
    private void updateItemBlock(final int[] array) {
        if (array[9] == 0) {
            if (this.stats[0][3] != 0) {
                return;
            }
            final int n2;
            if ((n2 = this.tileAt(array[5] + DIRECTIONS[array[7]][0] * 18, array[6] + DIRECTIONS[array[7]][1] * 15, 0)) >= 2 && n2 <= 4) {
                array[9] = 2;
                array[14] = 1;
                array[2] = SPRITE_FRAMES[array[0]];
            }
            else {
                array[2] = SPRITE_FRAMES[array[0]];
                final int roll = (this.game.random.nextInt() & 0xFFFFFF) % 25;
                this.spawn(52, roll == 0 ? 10 : roll + 11, 2, array[5], array[6], 0);
                this.spawn(51, 6, 5, array[5], array[6], 0);
                this.spawn(51, 6, 5, array[5], array[6], 1);
                this.spawn(51, 6, 5, array[5], array[6], 2);
                this.spawn(51, 6, 5, array[5], array[6], 3);
                array[0] = 0;
            }
        }
        if (array[9] != 0) {
            final int n8;
            if (array[6] % 15 == 0) {
                n8 = 8;
            }
            else {
                n8 = 7;
            }
            this.pushEnemies(array, 0);
            array[5] += DIRECTIONS[array[7]][0] * 9;
            array[6] += DIRECTIONS[array[7]][1] * n8;
            --array[9];
            if (this.tileAt(array[5], array[6], 0) == 3) {
                this.tileAt(array[5], array[6], 2);
            }
        }
        if (array[14] != 0) {
            this.pushEnemies(array, 1);
        }
    }
    
    private void updateSpecialBlock(final int[] array) {
        if (this.stats[0][42] == 0 && this.stats[0][43] == 0 && array[9] == 0) {
            final int n2;
            if ((n2 = this.tileAt(array[5] + DIRECTIONS[array[7]][0] * 18, array[6] + DIRECTIONS[array[7]][1] * 15, 0)) >= 2 && n2 <= 4 && this.stats[0][3] == 0) {
                array[9] = 2;
                array[14] = 1;
                array[2] = SPRITE_FRAMES[array[0]];
            }
            else {
                this.tileAt(array[5], array[6], array[0]);
                if (this.stats[0][3] == 0 && this.stats[0][24] == 0) {
                    int n7 = 0;
                    // offsets of the two other cells that complete a line of three
                    final byte[][] array4 = { { 18, 0, -18, 0, -1, 0 }, { 0, 15, 0, -15, -1, 1 }, { 18, 0, 36, 0, 0, 0 }, { -18, 0, -36, 0, 0, 0 }, { 0, 15, 0, 30, 0, 1 }, { 0, -15, 0, -30, 0, 1 } };
                    for (int i = 0; i < array4.length; ++i) {
                        final int claimCell = this.tileAt(array[5] + array4[i][0], array[6] + array4[i][1], 0);
                        final int claimCell2 = this.tileAt(array[5] + array4[i][2], array[6] + array4[i][3], 0);
                        if ((claimCell == 7 || claimCell == 8) && (claimCell2 == 7 || claimCell2 == 8)) {
                            if (array4[i][4] < 0) {
                                this.spawn(53, 1, 7, array[5], array[6], 0);
                            }
                            else {
                                this.spawn(53, 1, 7, array[5] + array4[i][0], array[6] + array4[i][1], 0);
                            }
                            this.stats[0][24] = 1;
                            this.stats[0][23] = 360;
                            this.danceStep = 0;
                            this.actionCode = 0;
                            this.pendingMode = 2;
                            n7 = 1;
                            this.stats[0][20] = 0;
                            this.stats[0][21] = 0;
                            this.track = -1;
                            int bonus = 10000;
                            if (array4[i][5] == 0) {
                                bonus = 5000;
                                this.pendingMode = 1;
                            }
                            for (int j = 0; j < 4; ++j) {
                                final int offX = DIRECTIONS[j][0] * 18;
                                final int offY = DIRECTIONS[j][1] * 15;
                                if (this.tileAt(array[5] + offX, array[6] + offY, 0) <= 1
                                        || this.tileAt(array[5] + array4[i][0] + offX, array[6] + array4[i][1] + offY, 0) <= 1
                                        || this.tileAt(array[5] + array4[i][2] + offX, array[6] + array4[i][3] + offY, 0) <= 1) {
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
                    if (n7 == 0) {
                        this.markSpecialPairs();
                    }
                }
                array[0] = 0;
            }
        }
        if (array[9] != 0) {
            final int n62;
            if (array[6] % 15 == 0) {
                n62 = 8;
            }
            else {
                n62 = 7;
            }
            this.pushEnemies(array, 0);
            array[5] += DIRECTIONS[array[7]][0] * 9;
            array[6] += DIRECTIONS[array[7]][1] * n62;
            --array[9];
            if (this.tileAt(array[5], array[6], 0) == 3) {
                this.tileAt(array[5], array[6], 2);
            }
        }
        if (array[14] != 0) {
            this.pushEnemies(array, 1);
        }
    }
    
    // Marks special blocks that touch another special block.
    private void markSpecialPairs() {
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
    
    private void updateSpecialPair(final int[] array) {
        final int cell = this.tileAt(array[5], array[6], 0);
        if (this.stats[0][23] > 0) {
            if (cell == 8) {
                this.tileAt(array[5], array[6], 7);
            }
            array[0] = 0;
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
            array[0] = 0;
            return;
        }
        // blink between the two special block frames
        this.tileAt(array[5], array[6], 7 + (this.tick >> 1 & 1));
    }
    
    private void updateWhirl(final int[] array) {
        if (array[9] == 0) {
            array[14] = array[5];
            array[15] = array[6];
        }
        if (array[1] > 0) {
            this.stats[0][41] = 1;
            if (array[9] > 24) {
                this.stats[0][26] = -2;
                int radius;
                if ((radius = array[9] - 24 << 3) > 90) {
                    radius = 90;
                }
                this.stats[0][27] = radius;
            }
        }
        if (++array[9] >= 36 && this.stats[0][27] >= 90) {
            if (array[1] > -4) {
                --array[1];
                return;
            }
            this.stats[0][41] = 0;
            array[0] = 0;
        }
        else {
            // spiral around the start point using the quarter sine table
            final int radius = array[9] << 1;
            final int angle = array[9] * 12 & 0xFF;
            int sinIndex;
            if ((sinIndex = angle & 0xFF) >= 64) {
                if (sinIndex >= 192) {
                    sinIndex -= 256;
                }
                else {
                    sinIndex = 128 - sinIndex;
                }
            }
            final int x = array[5] = array[14] + ((sinIndex >= 0 ? SINE_TABLE[sinIndex] : -SINE_TABLE[-sinIndex]) * radius >> 12);
            int cosIndex;
            if ((cosIndex = angle & 0xFF) > 128) {
                cosIndex = 256 - cosIndex;
            }
            final int y = array[6] = array[15] + (-(cosIndex <= 64 ? SINE_TABLE[64 - cosIndex] : -SINE_TABLE[cosIndex - 64]) * radius >> 12);
            if (x <= 0 || x >= 198 || y <= 0 || y >= 180) {
                array[2] = -1;
                return;
            }
            array[2] = 294;
        }
    }
    
    private void updateBombBlock(final int[] array) {
        if (array[8] == 1) {
            if (++array[9] < 12) {
                int frame;
                if ((frame = array[9] / 3) > 0) {
                    array[12] = 15 * 3 / 2;
                }
                if (frame >= 3) {
                    frame = 1;
                }
                array[3] = 6;
                array[2] = frame + 90;
                for (int i = 0; i < this.sprites.length; ++i) {
                    final int[] other;
                    if ((other = this.sprites[i]) == null) {
                        break;
                    }
                    if (other[0] > 41 && other[0] < 48) {
                        final int dX = other[5] - array[5];
                        final int dY = other[6] - array[6];
                        if (dX * dX + dY * dY < 2916 && other[13] < 120) {
                            other[13] = 120;
                        }
                    }
                }
                return;
            }
            array[0] = 0;
            return;
        }
        if (array[9] == 0) {
            if (this.stats[0][3] != 0) {
                return;
            }
            final int cell;
            if ((cell = this.tileAt(array[5] + DIRECTIONS[array[7]][0] * 18, array[6] + DIRECTIONS[array[7]][1] * 15, 0)) >= 2 && cell <= 4) {
                array[9] = 2;
                array[14] = 1;
                array[2] = SPRITE_FRAMES[array[0]];
            }
            else {
                array[8] = 1;
            }
        }
        if (array[9] != 0) {
            final int stepY;
            if (array[6] % 15 == 0) {
                stepY = 8;
            }
            else {
                stepY = 7;
            }
            this.pushEnemies(array, 0);
            array[5] += DIRECTIONS[array[7]][0] * 9;
            array[6] += DIRECTIONS[array[7]][1] * stepY;
            --array[9];
            if (this.tileAt(array[5], array[6], 0) == 3) {
                this.tileAt(array[5], array[6], 2);
            }
        }
        if (array[14] != 0) {
            this.pushEnemies(array, 1);
        }
    }
    
    private void updateBonusItem(final int[] array) {
        int touch = 0;
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        final int dY = player[6] - array[6];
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
        if (touch != 0 && array[14] != touch && array[15] < 4) {
            this.addScore(BONUS_TABLE[array[0] - 36 - 1][array[15]], array[5], array[6]);
            this.applyPickup(array[0], array);
            if (++array[15] >= 4) {
                array[0] = 0;
                return;
            }
            array[2] = SPRITE_FRAMES[array[0]] + array[15];
        }
        array[14] = touch;
        if (++array[9] > 144) {
            array[0] = 0;
            return;
        }
        if (array[9] > 96) {
            if ((array[9] & 2) == 0) {
                array[2] = -1;
                return;
            }
            array[2] = SPRITE_FRAMES[array[0]] + array[15];
        }
    }
    
    private void updateItem(final int[] array) {
        array[3] = 2;
        final int[] player = this.stats[1];
        final int dX = player[5] - array[5];
        final int dY = player[6] - array[6];
        if (dX < 9 && dX > -9 && dY < 7 && dY > -7) {
            this.applyPickup(array[1], array);
            if (array[14] > 0) {
                this.game.removedEnemies |= 1 << array[18];
                --this.stats[0][6];
                if (array[14] < 800) {
                    --this.stats[0][12];
                }
            }
            array[0] = 0;
            return;
        }
        array[2] = SPRITE_FRAMES[array[1]];
        if (++array[9] > 144) {
            if (array[14] > 0) {
                // snap to the grid and turn back into what was dropped
                array[5] = ((array[5] + 180 + 9) / 18 - 10) * 18;
                array[6] = ((array[6] + 150 + 7) / 15 - 10) * 15;
                if (array[14] >= 800) {
                    final int index;
                    if ((index = this.spawn(3, array[14] - 800, 3, array[5], array[6], 2)) >= 0) {
                        ++this.stats[0][6];
                        final int[] block = this.sprites[index];
                        block[14] = array[1];
                        block[18] = array[18];
                        block[9] = 60;
                    }
                    --this.stats[0][6];
                }
                else {
                    final int index;
                    if ((index = this.spawn(array[14], array[1], 3, array[5], array[6], 2)) >= 0) {
                        ++this.stats[0][6];
                        ++this.stats[0][10];
                        --this.stats[0][12];
                        this.sprites[index][18] = array[18];
                    }
                    --this.stats[0][6];
                }
            }
            array[0] = 0;
            return;
        }
        if (array[9] > 96 && (array[9] & 2) == 0) {
            array[2] = -1;
        }
        final int cell;
        if ((cell = this.tileAt(array[5], array[6], 0)) >= 5 && cell <= 9 || array[15] > 0) {
            array[12] = -5 * 3 / 2;
            array[3] = 6;
        }
        else {
            array[12] = -1 * 3 / 2;
        }
        if (cell >= 5 && cell <= 9) {
            array[15] = 1;
            return;
        }
        array[15] = 0;
    }
    
    private boolean applyPickup(final int n, final int[] array) {
        if (n == 10) {
            this.stats[0][25] = 60;
            this.stats[0][26] = 3;
            this.stats[0][27] = 90;
            return true;
        }
        if (n >= 11 && n < 41) {
            ++this.game.itemsCollected;
            if (n < 36) {
                this.addScore(StageLogic.SCORE_TABLE[n - 11], array[5], array[6]);
            }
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
    
    private static void decayTimer(final int[] array) {
        if (array[9] > 0) {
            --array[9];
        }
        if (array[9] == 0) {
            array[0] = 0;
        }
    }
    
    private void updatePiece(final int[] array) {
        final int corner;
        if ((corner = array[7]) == 0 && array[9] == 2) {
            this.spawnTimed(array[5], array[6] - 2 * 3 / 2, 98, 3, 5);
        }
        final int[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        if (array[9] == 0) {
            array[11] = corners[corner][0] * 18 / 4;
            array[12] = corners[corner][1] * 18 / 4;
            array[12] = array[12] + -4 * 3 / 2;
        }
        else if (array[9] < 2) {
            array[11] += corners[corner][0] * 3 / 2;
            array[12] += corners[corner][1] * 3 / 2;
        }
        if (++array[9] > 6) {
            array[0] = 0;
        }
        array[2] = SPRITE_FRAMES[array[1]] + 1 + corner;
    }
    
    private void updateRisingItem(final int[] array) {
        if (array[9] == 0) {
            array[12] = array[12] + -1 * 3 / 2;
        }
        if (array[9] > 12) {
            this.spawn(54, array[1], 2, array[5], array[6], 0);
            array[0] = 0;
            return;
        }
        final int phase;
        if ((phase = ++array[9] - 4) >= 0) {
            final int delta = (phase - 4 < 0 ? -1 : 1) * 3 / 2;
            array[12] += delta;
            if (array[12] > 0) {
                array[12] = 0;
            }
            array[2] = SPRITE_FRAMES[array[1]];
        }
    }
    
    // Adds points and shows them as a floating label kept inside the play area.
    private void addScore(final int points, int x, int y) {
        this.game.score += points;
        final int width = (new StringBuffer().append("").append(points).toString().length() * 6 + 2) * 150 / 100;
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
        if ((index = this.spawnTimed(x, y, 42, 6, 12)) >= 0) {
            this.sprites[index][1] = points;
        }
    }
    
    // Direction for the current dance action; 4 means "stop", 1000 "idle in place".
    private int scriptedDirection(final int[] array) {
        this.game.autoPilot = 1;
        int dir = -1;
        switch (this.actionCode) {
            case 0: {
                dir = 1000;
                break;
            }
            case 2: {
                if (array[5] > 144) {
                    dir = 1;
                    break;
                }
                if (array[5] < 144) {
                    dir = 3;
                }
                break;
            }
            case 3: {
                if (array[5] > 144) {
                    dir = 3;
                    break;
                }
                if (array[5] < 144) {
                    dir = 1;
                }
                break;
            }
            case 4: {
                if (array[5] > 75) {
                    dir = 2;
                    break;
                }
                if (array[5] < 75) {
                    dir = 0;
                }
                break;
            }
            case 5: {
                if (array[5] > 75) {
                    dir = 0;
                    break;
                }
                if (array[5] < 75) {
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
                array[7] = -10 + this.actionCode;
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
                        ++this.stats[0][12];
                    }
                    else {
                        --this.stats[0][6];
                    }
                    --this.stats[0][10];
                    if (sprite[0] >= 42 && sprite[0] <= 45 && sprite[14] > 0) {
                        this.sprites[sprite[14] - 1][0] = 0;
                    }
                    sprite[0] = 0;
                }
                else if (sprite[0] == 3 && this.pendingMode >= 2) {
                    final int cleared;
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
    
    public static int scale(final int n) {
        return n * 3 / 2;
    }
}
