/*
 * Holds the game's shared static state and the routines that load it, save it, format it and draw
 * it. Car stats and price tables come from sections of resource "/2", and track shapes, tiles and
 * curves come from "/3". Each loader runs openResource, then selectSection per section, then
 * closeSection, so it reads a stream left open by BaseCanvas. resetState clears the progress
 * fields and saveGame packs them into the "F5" record at fixed offsets. Per-frame code fills and
 * draws the segment queues, the HUD message and the screen-shake scroll. All fields are static, so
 * every method shares one copy of each.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    static int animTiming;
    private static int menuIndex;

    /**
     * Three durations run through toFixedScale from the raw values 400, 300 and 200, so later
     * entries are shorter.
     */
    public static final int[] difficultyTimes = {toFixedScale(400), toFixedScale(300),
            toFixedScale(200)};

    /**
     * Set after the landscape warning is painted.
     */
    private static boolean dirty;
    static int frameDelta;
    /**
     * Scratch array that measure fills and measureSpriteWidth reads; it needs at least three
     * entries, since indexes 0 and 2 are used.
     */
    private static int[] bounds;

    /**
     * Text id of the HUD message; -1 means no message, and drawHud returns at once.
     */
    private static int nameIndex;

    /**
     * Time left on the HUD message, lowered by frameDelta as drawHud runs.
     */
    private static int countdown2;
    static boolean paused;

    private static boolean altSelect;
    /**
     * Ten slots of three 30-entry arrays: a raw short, then two fixed-point values scaled in
     * loadTrackData.
     */
    private static int[][][] curveData;

    private static boolean extraLatin;
    /**
     * Fifteen rows of four values read by loadTrackTable into indexes 1, 3 and 0; index 2 is never
     * written there.
     */
    private static int[][] basePrices;

    /**
     * Per-level tables whose first entry is always 0, followed by the values read from the
     * resource.
     */
    private static int[][] priceTableA;
    private static int[][] priceTableB;

    /**
     * Eight rows of seven-short records; field 1 of each record is multiplied by 1000 at load.
     */
    private static int[][][] modifierTable;
    static byte[][] levelData;
    static SpriteSheet[] sprites;

    private static SpriteSheet[] panels;
    private static short[] hudOffsets;

    private static int angleDelta;
    static int stageIndex;
    private static int currentRow;
    private static int currentCol;
    static int trackLength;
    static int[][][] areaData;
    /**
     * Flattened line records, three ints per line; blockCounts holds the line count for each
     * shape.
     */
    private static int[][][] blockShapes;
    private static int[][] blockCounts;
    /**
     * Flattened tile records, nine ints per tile; blockTileCounts holds the tile count for each
     * shape.
     */
    static int[][][] blockTiles;
    private static int[][] blockTileCounts;
    private static long gold;
    private static long distanceBase;
    private static int levelIndex;
    private static int bonus2;
    private static int energy;
    private static byte[][] cellGrid;
    /**
     * Laid out like cellGrid, since resetState walks both with cellGrid's bounds; -1 marks an
     * empty slot.
     */
    private static long[][] slotScores;
    static int[] levelStats;
    /**
     * Entry count of each queue in carQueues, one per relative segment; insertSorted only adds to
     * it.
     */
    private static short[] queueCounts;
    private static Entity[][] carQueues;
    private static String playerName;
    static int currentLevel;

    private static int currentLevel2;
    private static byte[] levelCodes;
    private static byte[] levelFlagsB;
    static int activeIndex2;
    /**
     * Each row holds a character code, a base x offset and an adjustment used by drawLabels.
     */
    private static int[][] labels;
    private static int fixedOne = 127 << 12;
    /**
     * Selects the branch in createSprite: 0 for panels, 1 for sprite slots, and -1 before any
     * load.
     */
    private static int loadMode = -1;

    private static int scrollFromX;
    private static int scrollTimer;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollActive;
    /**
     * A new scroll replaces a running one only when its priority is at least this value.
     */
    private static int scrollPriority;
    static final int[][] cropTable;
    private static int baseScale;
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static byte[] bonusFlags;
    private static byte[][][] byteCube;
    private static int baseScore;
    private static int levelStep2;
    private static boolean closing;

    /**
     * Draws one character per labels row on the fixed line y = 122. startX carries over between
     * rows, so an adjustment of 1 shifts this label and every later one left by 2, and an
     * adjustment of -1 shifts them right by 1. For example, a row {65, 10, 1} lowers startX by 2
     * and draws at startX + 11 with size 20.
     */
    private static void drawLabels(int x, int y, int startX, int startY) {
        if (labels == null) {
            return;
        }
        for (int index = 0; index < labels.length; index++) {
            // Column 0 holds a character code, so each label is a single character.
            String label = String.valueOf((char) labels[index][0]);
            int offset = labels[index][1] + labels[index][2];
            // The size is 17 when there is no adjustment, 20 for a positive one and 24 for a
            // negative one.
            int size = 17;
            if (labels[index][2] > 0) {
                if (labels[index][2] == 1) {
                    startX -= 2;
                }
                size = 20;
            } else if (labels[index][2] < 0) {
                if (labels[index][2] == -1) {
                    startX++;
                }
                size = 24;
            }
            panels[1].setIndex(0);
            drawText(label, 1, startX + offset, 122, size);
        }
    }

    // Serialises the game state into the "F5" record.
    private static void saveGame() {
        byte[] data;
        (data = new byte[SaveLayout.recordSize])[0] = 0;
        data[1] = (byte) (extraLatin ? 1 : 0);
        writeInt(data, SaveLayout.offsetActiveIndex, activeIndex2);
        writeInt(data, SaveLayout.offsetCurrentLevel, currentLevel2);
        writeInt(data, SaveLayout.offsetBaseScore, baseScore);
        writeInt(data, SaveLayout.offsetEnergy, energy);
        writeLong(data, SaveLayout.offsetGold, gold);
        writeLong(data, SaveLayout.offsetDistance, distanceBase);
        for (int i = 0; i < cellGrid.length; i++) {
            // Each cellGrid row takes five bytes from offset 3, so row i starts at 3 + 5i.
            BaseCanvas.copyBytes(cellGrid[i], 0, data, 3 + i * 5, 5);
        }
        for (int i = 0; i < slotScores.length; i++) {
            for (int j = 0; j < slotScores[i].length; j++) {
                // The shift binds after the addition, so the offset is 53 + (flat index * 8). With
                // rows of 5, entry [1][2] is flat index 7 and lands at 53 + 56 = 109.
                writeLong(data, 53 + (i * slotScores[i].length + j << 3), slotScores[i][j]);
            }
        }
        for (int i = 0; i < levelData.length; i++) {
            // Each levelData row takes 8 bytes from offset 453.
            BaseCanvas.copyBytes(levelData[i], 0, data, 453 + (i << 3), 8);
        }
        BaseCanvas.copyBytes(byteRow, 0, data, SaveLayout.offsetByteRow, SaveLayout.byteRowLength);
        BaseCanvas.copyBytes(levelCodes, 0, data, SaveLayout.offsetLevelCodes, SaveLayout.levelCodesLength);
        BaseCanvas.copyBytes(levelFlagsB, 0, data, SaveLayout.offsetFlagsB, SaveLayout.flagsBLength);
        BaseCanvas.copyBytes(bonusFlags, 0, data, SaveLayout.offsetBonusFlags, 3);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                // The stride for each i is 3 * cropTable.length, which assumes every
                // byteCube[i][j] row is cropTable.length bytes long.
                BaseCanvas.copyBytes(byteCube[i][j], 0, data, SaveLayout.offsetByteCube + i * 3 * cropTable.length + j * byteCube[i][j].length, byteCube[i][j].length);
            }
        }
        for (int i = 0; i < levelFlags.length; i++) {
            BaseCanvas.copyBytes(levelFlags[i], 0, data, SaveLayout.offsetLevelFlags + i * levelFlags[i].length, levelFlags[i].length);
        }
        // A menuIndex of 0 is stored as -1 (0xFF); every other value is stored as its low byte.
        data[SaveLayout.offsetMenuIndex] = menuIndex == 0 ? (byte) -1 : (byte) menuIndex;
        if (playerName != null && playerName.length() > 0) {
            // The name is written as a length byte followed by playerName.length() bytes from
            // getBytes(). A null or empty name leaves that area at zero.
            data[SaveLayout.offsetPlayerName] = (byte) playerName.length();
            BaseCanvas.copyBytes(playerName.getBytes(), 0, data, SaveLayout.offsetPlayerName + 1, playerName.length());
        }
        BaseCanvas.saveRecord("F5", data);
    }

    private static int readInt(byte[] data, int offset) {
        return BaseCanvas.getInt(data, offset);
    }

    /**
     * Skips the write when data is null; readInt has no such check.
     */
    private static void writeInt(byte[] data, int offset, int value) {
        if (data == null) {
            return;
        }
        BaseCanvas.putInt(data, offset, value);
    }

    private static long readLong(byte[] data, int offset) {
        return BaseCanvas.getLong(data, offset);
    }

    private static void writeLong(byte[] data, int offset, long value) {
        if (data == null) {
            return;
        }
        BaseCanvas.writeLongTo(data, offset, value);
    }

    /**
     * Puts progress back to a new game. The arrays must already be allocated, and slotScores must
     * have the same shape as cellGrid.
     */
    private static void resetState() {
        menuIndex = -1;
        currentLevel2 = 0;
        activeIndex2 = -1;
        baseScore = 0;
        energy = 0;
        levelStep2 = 0;
        levelIndex = 1;
        bonus2 = 0;
        gold = 0L;
        distanceBase = 0L;
        playerName = null;
        currentCol = 0;
        currentRow = 0;
        stageIndex = 0;
        closing = false;
        for (int i = 0; i < levelCodes.length; i++) {
            levelCodes[i] = 0;
            // Both arrays are cleared with levelCodes' length, so levelFlagsB must be at least
            // that long.
            levelFlagsB[i] = 0;
        }
        for (int i = 0; i < levelData.length; i++) {
            for (int j = 0; j < levelData[i].length; j++) {
                levelData[i][j] = 0;
            }
        }
        for (int i = 0; i < cellGrid.length; i++) {
            for (int j = 0; j < cellGrid[i].length; j++) {
                cellGrid[i][j] = 3;
                slotScores[i][j] = -1L;
            }
        }
        for (int i = 0; i < byteRow.length; i++) {
            // Each byteRow entry takes column 10 of the matching cropTable row, truncated to a
            // byte.
            byteRow[i] = (byte) cropTable[i][10];
        }
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = 3;
        }
        for (int i = 0; i < levelFlags.length; i++) {
            for (int j = 0; j < levelFlags[i].length; j++) {
                levelFlags[i][j] = 3;
            }
        }
        for (int i = 0; i < byteCube.length; i++) {
            for (int j = 0; j < byteCube[i].length; j++) {
                for (int k = 0; k < byteCube[i][j].length; k++) {
                    byteCube[i][j][k] = 3;
                }
            }
        }
        // After everything is filled with 3, this is the only entry set to 1.
        levelFlags[0][0] = 1;
    }

    /**
     * Fills a car's stats from section `section` of "/2". A kind-3 car reads its own energy and
     * threshold tables. Any other kind skips the same bytes (a short and two counted short lists)
     * and builds them from the current level's price functions instead, so the stream position
     * matches in both branches. Any exception ends loading early, leaving the car with only the
     * fields set before it.
     */
    final static void loadCarData(int section, Entity car) {
        try {
            BaseCanvas.openResource("/2");
            BaseCanvas.selectSection(section);
            // Skips the first four bytes of the section.
            BaseCanvas.skip(4);
            if (car.kind == 3) {
                car.maxEnergy = toAngleFixed(BaseCanvas.readShort());
                int count = BaseCanvas.readByte() & 0xFF;
                // Both threshold tables get a leading 0 entry, so their length is count + 1.
                car.thresholds = new int[count + 1];
                car.thresholds[0] = 0;
                for (int j = 0; j < count; j++) {
                    int raw = BaseCanvas.readShort();
                    car.thresholds[j + 1] = toAngleFixed(raw);
                }
                int count2 = BaseCanvas.readByte() & 0xFF;
                car.thresholdScale = new int[count2 + 1];
                car.thresholdScale[0] = 0;
                for (int k = 0; k < count2; k++) {
                    int raw2 = BaseCanvas.readShort();
                    car.thresholdScale[k + 1] = toFixedScale(raw2);
                }
            } else {
                BaseCanvas.skip(2);
                BaseCanvas.skip((BaseCanvas.readByte() & 0xFF) * 2);
                BaseCanvas.skip((BaseCanvas.readByte() & 0xFF) * 2);
                car.maxEnergy = toAngleFixed(calcPrice(currentLevel, 0, levelData[currentLevel]));
                car.thresholds = priceList(currentLevel, levelData[currentLevel], true);
                car.thresholdScale = priceListDiscounted(currentLevel, levelData[currentLevel], true);
            }
            // The two caps are offsets added to maxEnergy.
            car.energyCap = car.maxEnergy + toAngleFixed(BaseCanvas.readShort());
            car.energyCapB = car.maxEnergy + toAngleFixed(BaseCanvas.readShort());
            // Extends the step from the first cap to the second by the same amount again. For
            // example, caps of 100 and 150 give 200.
            car.energyCapC = car.energyCapB + (car.energyCapB - car.energyCap);
            int scaleFixed;
            // Shifted left 12 into the same 12-bit fixed point the other loaders use.
            car.baseSpeed = (scaleFixed = BaseCanvas.readShort()) << 12;
            // This short is read only to move past it.
            BaseCanvas.readShort();
            int turnRaw = BaseCanvas.readByte() & 0xFF;
            int turnRawCopy = turnRaw;
            // Converts a 0..255 degree value into BaseCanvas.turnUnits; 90 gives a quarter of
            // turnUnits.
            car.turnRate = (turnRaw * BaseCanvas.turnUnits) / 360;
            car.hitOffsets = new int[12];
            car.hitOffsets[0] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[1] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[2] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[3] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[4] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[5] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[6] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[7] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[8] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[9] = BaseCanvas.readByte() & 0xFF;
            car.hitOffsets[10] = BaseCanvas.readByte() & 0xFF;
            // The twelfth byte is stored times 10; the other eleven are stored as read.
            car.hitOffsets[11] = (BaseCanvas.readByte() & 0xFF) * 10;
            // reset runs only after all fields are loaded.
            car.reset(0, 0, 0, 0, 0);
            BaseCanvas.closeSection();
            return;
        } catch (Exception ex) {
            new StringBuffer().append(ex).append(": Load_carData(").append(section).append(")").toString();
            return;
        }
    }

    /**
     * loadMode 0 sends createSprite down its setMode branch. The HUD offsets are attached, so
     * hudOffsets must be loaded first.
     */
    private static void loadSprite(int spriteId, int slot) {
        loadMode = 0;
        panels[slot] = createSprite(spriteId, 0, -1);
        panels[slot].setOffsets(hudOffsets);
    }

    private static void loadSpeedTable() {
        BaseCanvas.openResource("/2");
        BaseCanvas.selectSection(16);
        modifierTable = new int[8][][];
        for (int row = 0; row < 8; row++) {
            int count = BaseCanvas.readByte() & 0xFF;
            modifierTable[row] = new int[count][7];
            for (int j = 0; j < count; j++) {
                for (int k = 0; k < 7; k++) {
                    // The cast keeps each value as a signed 16-bit number.
                    modifierTable[row][j][k] = (short) BaseCanvas.readShort();
                }
                modifierTable[row][j][1] *= 1000;
            }
        }
        BaseCanvas.closeSection();
    }

    /**
     * Reads sections 0..14 of "/2" in turn. Each starts with three shorts, then two counted short
     * lists. Those are the same bytes loadCarData skips for cars that are not kind 3.
     */
    private static void loadTrackTable() {
        BaseCanvas.openResource("/2");
        basePrices = new int[15][4];
        priceTableA = new int[15][];
        priceTableB = new int[15][];
        for (int level = 0; level < 15; level++) {
            BaseCanvas.selectSection(level);
            basePrices[level][1] = BaseCanvas.readShort();
            basePrices[level][3] = BaseCanvas.readShort();
            basePrices[level][0] = BaseCanvas.readShort();
            int count = BaseCanvas.readByte() & 0xFF;
            priceTableA[level] = new int[count + 1];
            priceTableA[level][0] = 0;
            for (int j = 0; j < count; j++) {
                priceTableA[level][j + 1] = BaseCanvas.readShort();
            }
            int count2 = BaseCanvas.readByte() & 0xFF;
            priceTableB[level] = new int[count2 + 1];
            priceTableB[level][0] = 0;
            for (int k = 0; k < count2; k++) {
                priceTableB[level][k + 1] = BaseCanvas.readShort();
            }
        }
        BaseCanvas.closeSection();
    }

    /**
     * Builds the track tables for nine areas from "/3". Each area holds a count of shapes. Each
     * shape has counted line records, counted tile records and counted 7-byte records that are
     * skipped, then 30 curve points. The curve values are divided by a scale from baseScale and
     * fixedOne, so both must be set before this runs.
     */
    private static void loadTrackData() {
        areaData = new int[9][][];
        blockShapes = new int[9][][];
        blockCounts = new int[9][];
        blockTiles = new int[9][][];
        blockTileCounts = new int[9][];
        curveData = new int[10][3][];
        int scale = BaseCanvas.computeScale(baseScale, fixedOne);
        BaseCanvas.openResource("/3");
        for (int area = 0; area < 9; area++) {
            BaseCanvas.selectSection(area);
            int shapeCount = BaseCanvas.readByte() & 0xFF;
            areaData[area] = new int[shapeCount][10];
            blockShapes[area] = new int[shapeCount][];
            blockCounts[area] = new int[shapeCount];
            blockTiles[area] = new int[shapeCount][];
            blockTileCounts[area] = new int[shapeCount];
            for (int shape = 0; shape < shapeCount; shape++) {
                int lineCount = BaseCanvas.readByte() & 0xFF;
                blockCounts[area][shape] = lineCount;
                blockShapes[area][shape] = new int[lineCount * 3];
                for (int line = 0; line < lineCount; line++) {
                    blockShapes[area][shape][line * 3] = BaseCanvas.readShort();
                    // The middle field of each line is an unsigned byte; the other two are shorts.
                    blockShapes[area][shape][line * 3 + 1] = BaseCanvas.readByte() & 0xFF;
                    blockShapes[area][shape][line * 3 + 2] = BaseCanvas.readShort();
                }
                // A shape with no lines gets one line {0, 1, 0}, so code that reads the first
                // record still finds data.
                if (blockShapes[area][shape] == null || blockShapes[area][shape].length == 0) {
                    blockShapes[area][shape] = new int[3];
                    blockShapes[area][shape][0] = 0;
                    blockShapes[area][shape][1] = 1;
                    blockShapes[area][shape][2] = 0;
                }
                int tileCount = BaseCanvas.readByte() & 0xFF;
                blockTileCounts[area][shape] = tileCount;
                blockTiles[area][shape] = new int[tileCount * 9];
                for (int tile = 0; tile < tileCount; tile++) {
                    blockTiles[area][shape][tile * 9] = BaseCanvas.readByte() & 0xFF;
                    blockTiles[area][shape][tile * 9 + 1] = (short) BaseCanvas.readShort();
                    blockTiles[area][shape][tile * 9 + 2] = (short) BaseCanvas.readShort();
                    blockTiles[area][shape][tile * 9 + 3] = (short) BaseCanvas.readShort();
                    blockTiles[area][shape][tile * 9 + 4] = (short) BaseCanvas.readShort();
                    blockTiles[area][shape][tile * 9 + 5] = (short) BaseCanvas.readShort();
                    blockTiles[area][shape][tile * 9 + 6] = (short) BaseCanvas.readShort();
                    // Slots 0..6 come from the file and slot 8 is zeroed; slot 7 keeps the array
                    // default of 0.
                    blockTiles[area][shape][tile * 9 + 8] = 0;
                }
                int extra;
                if ((extra = BaseCanvas.readByte() & 0xFF) > 0) {
                    BaseCanvas.skip(extra * 7);
                }
            }
            // This loop runs once, so area n fills only curveData[n].
            for (int slot = 0; slot < 1; slot++) {
                curveData[area + slot][0] = new int[30];
                curveData[area + slot][1] = new int[30];
                curveData[area + slot][2] = new int[30];
                for (int k = 0; k < 30; k++) {
                    curveData[area + slot][0][k] = BaseCanvas.readShort();
                    int rawA = readSignedByte();
                    int rawACopy1 = rawA;
                    int rawACopy2 = rawA;
                    // The signed byte is moved into 12-bit fixed point and divided by the scale.
                    int valueA = BaseCanvas.fixedDivide(rawA << 12, scale);
                    curveData[area + slot][1][k] = valueA;
                    int rawB = readSignedByte();
                    int rawBCopy1 = rawB;
                    int rawBCopy2 = rawB;
                    int valueB = BaseCanvas.fixedDivide(rawB << 12, scale);
                    curveData[area + slot][2][k] = valueB;
                }
            }
        }
        BaseCanvas.closeSection();
    }

    // Blends each RGB channel of from and to by alpha (0..256); the result is opaque.
    private static int blendColor(int from, int to, int alpha) {
        // The mask steps through red, green and blue by shifting right 8 bits after each pass.
        int redMask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            // At the ends, one input is returned unchanged, alpha byte included. Only a blended
            // result is forced to opaque.
            return to;
        }
        if (alpha >= 256) {
            return from;
        }
        while (redMask > 0) {
            // For red, the sum can pass the int range. The masked bits after the shift still come
            // out right, because the arithmetic wraps mod 2^32. With from red 255, to red 0 and
            // alpha 128, the result is 255*128 >> 8 = 127.
            result |= ((from & redMask) * alpha + (to & redMask) * (256 - alpha) >> 8) & redMask;
            redMask >>= 8;
        }
        return result;
    }

    /**
     * Adds delta to each channel and clamps it to 0..255. For example, 0x00F080 with delta 32
     * gives red 32, green 255 (clamped) and blue 160; the result is opaque.
     */
    private static int brighten(int color, int delta) {
        int red = (color >> 16 & 255) + delta;
        int green = (color >> 8 & 255) + delta;
        int blue = (color & 255) + delta;
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        int packed;
        return packed = -16777216 + (red << 16) + (green << 8) + blue;
    }

    /**
     * Loads a sprite slot from "/10" only the first time it is needed; later calls reuse the
     * cached sheet.
     */
    private static void ensureSpriteLoaded(int spriteId) {
        if (sprites[spriteId] == null) {
            BaseCanvas.openResource("/10");
            loadSpriteSlot(spriteId, false);
            BaseCanvas.closeSection();
        }
    }

    /**
     * Builds a sheet from the bytes for spriteId. When loadMode is 1 and the id is the one paired
     * with the current stageIndex (for example 59 with stage 3), every frame's cell is set to (0,
     * -1, -1) and the sheet is marked ready. Every other sheet gets setMode(loadMode).
     */
    private static SpriteSheet createSprite(int spriteId, int variant, int extra) {
        SpriteSheet sprite;
        (sprite = new SpriteSheet()).load(BaseCanvas.loadBytes(spriteId), 0);
        if ((spriteId == 62 && stageIndex == 0 || spriteId == 61 && stageIndex == 1 || spriteId == 63 && stageIndex == 2 || spriteId == 59 && stageIndex == 3 || spriteId == 60 && stageIndex == 4 || spriteId == 58 && stageIndex == 5 || spriteId == 64 && stageIndex == 6 || spriteId == 66 && stageIndex == 7 || spriteId == 65 && stageIndex == 8) && loadMode == 1) {
            for (int frame = 0; frame < sprite.count; frame++) {
                sprite.setCell(frame, 0, -1, -1);
            }
            SpriteSheet spriteAlias = sprite;
            sprite.setReady(true);
        } else {
            sprite.setMode(loadMode);
        }
        return sprite;
    }

    private static void loadSpriteSlot(int spriteId, boolean forceReload) {
        // Mode 1 makes createSprite check the stage-specific ids.
        loadMode = 1;
        sprites[spriteId] = createSprite(spriteId, 0, -1);
    }

    private static void reloadSprites() {
        // Dropping the old sheet before System.gc() lets it be collected before the new one is
        // loaded.
        panels[0] = null;
        System.gc();
        loadSprite(1, 0);
    }

    /**
     * Starts a scroll when none is running or when priority is at least the running one's. For
     * example, with a priority-2 scroll running, a priority-1 request is ignored. The timer starts
     * at fromX.
     */
    static void queueScroll(int fromX, int targetX, int targetY, int priority) {
        if (scrollTimer <= 0 || scrollPriority <= priority) {
            scrollFromX = fromX;
            scrollTargetX = targetX;
            scrollTargetY = targetY;
            scrollPriority = priority;
            scrollActive = 1;
            scrollTimer = fromX;
        }
    }

    private static void stopScroll() {
        scrollTimer = 0;
        // Moves the view back to the origin so no offset is left behind.
        translateView(0, 0);
    }

    /**
     * Formats a time by bit flags. Mode 0 gives raw milliseconds. Bit 1 adds two-digit minutes and
     * bit 2 adds seconds (":ss" after minutes, otherwise total seconds). Then one fraction
     * applies, checked in this order: bit 4 for three-digit ms, bit 8 for centiseconds, bit 16 for
     * tenths. Without bit 2, a fraction bit replaces the text with a total count. For example,
     * 83456 ms in mode 11 gives "01:23.45".
     */
    private static String formatTime(long millis, int mode) {
        int minutes = (int) (millis / 60000L);
        int seconds = (int) ((millis % 60000L) / 1000L);
        int totalSeconds = (int) (millis / 1000L);
        int centisTotal = (int) millis / 10;
        int decisTotal = (int) millis / 100;
        int ms;
        int centi = (ms = (int) (millis % 1000L)) / 10;
        int deci = ms / 100;
        String text = "";
        if (mode == 0) {
            text = new StringBuffer().append(text).append(millis).toString();
        } else {
            if ((mode & 1) != 0) {
                text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((mode & 2) != 0) {
                if ((mode & 1) != 0) {
                    text = new StringBuffer().append(text).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                } else {
                    // Without bit 1 this replaces the text, giving whole seconds since zero, such
                    // as "83".
                    text = new StringBuffer().append("").append(totalSeconds).toString();
                }
            }
            if ((mode & 4) != 0) {
                if ((mode & 2) != 0) {
                    text = new StringBuffer().append(text).append(".").append(ms < 10 ? "00" : ms < 100 ? "0" : "").append(ms).toString();
                } else {
                    text = new StringBuffer().append("").append(millis).toString();
                }
            } else if ((mode & 8) != 0) {
                if ((mode & 2) != 0) {
                    text = new StringBuffer().append(text).append(".").append(centi < 10 ? "0" : "").append(centi).toString();
                } else {
                    text = new StringBuffer().append("").append(centisTotal).toString();
                }
            } else if ((mode & 16) != 0) {
                if ((mode & 2) != 0) {
                    text = new StringBuffer().append(text).append(".").append(deci).toString();
                } else {
                    text = new StringBuffer().append("").append(decisTotal).toString();
                }
            }
        }
        return text;
    }

    /**
     * Truncates to whole thousands and appends text 16; for example, 12999 gives "12 " followed by
     * that text.
     */
    public static String formatScore(long score, int mode) {
        int thousands = (int) (score / 1000L);
        String text;
        return text = new StringBuffer().append("").append(thousands).append(" ").append(BaseCanvas.getText(16)).toString();
    }

    /**
     * Draws the HUD message nameIndex in one of two styles and counts countdown2 down by
     * frameDelta. Phase 0 draws plain text with panel 2, then lowers the timer and hides the
     * message once it is negative, unless altSelect is set. Phase 1 draws a boxed message with an
     * icon and checks the timer before lowering it.
     */
    private static void drawHud(int baseY, int phase) {
        if (nameIndex == -1) {
            return;
        }
        if (phase == 0) {
            panels[2].setIndex(1);
            int name = nameIndex;
            int textY = baseY + 4;
            int nameCopy = name;
            drawText(BaseCanvas.getText(name), 2, 120, textY, 3);
            // altSelect keeps the message on screen after the timer runs out.
            if ((countdown2 -= frameDelta) < 0 && !altSelect) {
                nameIndex = -1;
                return;
            }
        } else if (phase == 1) {
            BaseCanvas.screenGraphics.setColor(16777215);
            // The white rectangle, then a fill inset by one pixel, leave a one-pixel border around
            // a 198 x 28 box.
            BaseCanvas.screenGraphics.fillRect(20, baseY - 4, 200, 30);
            BaseCanvas.screenGraphics.setColor(2650256);
            BaseCanvas.screenGraphics.fillRect(21, baseY - 4 + 1, 198, 28);
            SpriteSheet panel = sprites[76];
            Graphics gfx = BaseCanvas.screenGraphics;
            int iconY = baseY + 5;
            Graphics graphics = gfx;
            SpriteSheet panelAlias = panel;
            // Frame 8 of sprites[76] is drawn at x 205, so that slot must already be loaded.
            panel.draw(graphics, 8, 205, iconY, 0, 0, 0);
            panels[1].setIndex(0);
            // In this phase the message is cleared before any text is drawn, once the timer is
            // negative.
            if (countdown2 < 0) {
                nameIndex = -1;
                return;
            }
            int name = nameIndex;
            int textY = baseY + 4;
            int nameCopy = name;
            drawText(BaseCanvas.getText(name), 1, 120, textY, 17);
            countdown2 -= frameDelta;
        }
    }

    /**
     * Draws the frame at (x, y), then measures the sheet into bounds and returns |left| + |right|.
     * For example, bounds of -12 and 20 give a width of 32. Drawing is a side effect of every
     * call.
     */
    static int measureSpriteWidth(SpriteSheet sprite, int flags, int x, int y, int frame) {
        int drawX = x + 0;
        Graphics gfx = BaseCanvas.screenGraphics;
        SpriteSheet spriteRef = sprite;
        sprite.draw(gfx, drawX, y, frame, 0, 0, 0);
        int[] boundsCopy = bounds;
        SpriteSheet spriteRef2 = sprite;
        sprite.measure(boundsCopy, drawX, 0, 0, 0, false);
        int left;
        int right;
        return Math.abs(left = bounds[0]) + Math.abs(right = bounds[2]);
    }

    /**
     * Fills strips on the left and right of the area between top and bottom. The left strip runs
     * from left to 32 past the larger of leftA and leftB, capped at right. The right strip starts
     * 32 before the smaller right end of the two spans, floored at left. For example, leftA 10,
     * leftB 40 and left 0 give a left strip 72 wide. Each strip is handed to clipToVisible only
     * when its width is positive.
     */
    private static void fillEdges(boolean skipLeft, boolean skipRight, int leftA, int leftB, int widthA, int widthB, int bottom, int top, int left, int right, int color) {
        if (!skipLeft) {
            int edgeL;
            int min = Math.min(edgeL = Math.max(leftA, leftB) + 32, right);
            if (left < min) {
                BaseCanvas.screenGraphics.setColor(color);
                clipToVisible(left, top, min - left, bottom - top);
            }
        }
        if (!skipRight) {
            int edgeR;
            int max = Math.max(edgeR = Math.min(leftA + widthA, leftB + widthB) - 32, left);
            if (right > max) {
                BaseCanvas.screenGraphics.setColor(color);
                clipToVisible(max, top, right - max, bottom - top);
            }
        }
    }

    // Inserts the car into its segment's draw queue, kept ordered by descending offset.
    private static void insertSorted(Entity car) {
        if (!car.active) {
            return;
        }
        int relSeg;
        // Counts segments ahead of levelStats[0], wrapping around the track. For example, with
        // trackLength 100, segment 2 seen from segment 98 is 4 ahead.
        if ((relSeg = car.segment - levelStats[0]) < 0) {
            relSeg += trackLength;
        }
        // Cars up to 7 segments ahead are kept, and those in segment 7 only when their offset is
        // below angleDelta. projectSegment must also succeed.
        if ((relSeg < 7 || (relSeg == 7 && car.offset < angleDelta)) && car.projectSegment(relSeg)) {
            short count = queueCounts[relSeg];
            Entity[] queue = carQueues[relSeg];
            int pos = 0;
            if (count < queue.length) {
                // Moves past every entry whose offset is at least the car's, so equal offsets keep
                // the order they arrived in.
                while (pos < count && queue[pos].offset >= car.offset) {
                    pos++;
                }
                for (int k = count; k > pos; k--) {
                    queue[k] = queue[k - 1];
                }
                // When the queue is full the car is dropped and the count is unchanged.
                queue[pos] = car;
                queueCounts[relSeg]++;
            }
        }
    }

    /**
     * Paints a black screen with a two-line message at its centre. The panels come from "/5",
     * loaded the first time, with the offsets table loaded before reloadSprites uses it. If
     * anything throws, only the black fill and outline are drawn, and dirty stays as it was.
     */
    private void paintLandscapeWarning() {
        try {
            if (panels == null || panels[0] == null) {
                panels = new SpriteSheet[3];
                BaseCanvas.openResource("/5");
                hudOffsets = (short[]) BaseCanvas.loadObject(0);
                reloadSprites();
                BaseCanvas.closeSection();
            }
            BaseCanvas.screenGraphics.setColor(0);
            int screenWidth = ((Displayable) this).getWidth();
            int screenHeight = ((Displayable) this).getHeight();
            int heightCopy = screenHeight;
            int widthCopy = screenWidth;
            BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 0, screenWidth, screenHeight);
            BaseCanvas.drawRect(BaseCanvas.screenGraphics, 0, 0, widthCopy, heightCopy);
            int zeroX = 0;
            int zeroY = 0;
            panels[0].setIndex(0);
            panels[0].setMode(0);
            // The message is anchored at half the screen width and height.
            panels[0].drawString(BaseCanvas.screenGraphics, "THIS GAME CAN NOT\n RUN IN LANDSCAPE MODE.", screenWidth >> 1, screenHeight >> 1, 3);
            dirty = true;
            return;
        } catch (Exception ex) {
            BaseCanvas.screenGraphics.setColor(0);
            int screenWidth = ((Displayable) this).getWidth();
            int screenHeight = ((Displayable) this).getHeight();
            int heightCopy = screenHeight;
            int widthCopy = screenWidth;
            BaseCanvas.fillRect(BaseCanvas.screenGraphics, 0, 0, screenWidth, screenHeight);
            BaseCanvas.drawRect(BaseCanvas.screenGraphics, 0, 0, widthCopy, heightCopy);
            return;
        }
    }
}
