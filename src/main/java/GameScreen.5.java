/**
 * Holds static screen state and draws a screen from compact binary layout resources. A bit set of
 * up to ten active items is ranked by itemCosts, and shouldRefresh uses it to decide whether the
 * screen refreshes and what comboCount becomes. resetCaches allocates 28 empty table slots and
 * five sprite slots. loadTable then parses one resource into short-array records in two passes and
 * copies them into compiledTables. runTable walks those records in order to draw rectangles,
 * blended fills, patterns, text, entities, rows and slots, while text records with certain
 * negative ids store layout coordinates into static fields instead. resetCaches must run before
 * initSlots, loadTable or runTable.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Threshold compared with player.lap in shouldRefresh when item 7 is the cheapest active item.
     */
    static int animTiming;
    static int currentScreen;
    static int frameDelta;
    /**
     * The value at animIndex selects the row of levelTable and levelFlags used by text id -9.
     */
    private static int[] animFrames;
    private static int animIndex;
    static String currentName;
    static int frameIndex;
    static int cameraX;
    static boolean paused;
    static boolean soundOn;
    static int cursorX;
    static int cursorY;
    static SpriteSheet[] sprites;
    static int[][][] costTable;
    static SpriteSheet activeLayer;
    static int rowSpan;
    static int stageIndex;
    /**
     * Picks text 353 + currentRow for id -4, 363 + currentRow for id -12, and the bonusEntries row
     * for ids -7 and -8.
     */
    private static int currentRow;
    static int areaIndex;
    static int[][][] areaData;
    /**
     * Compared in shouldRefresh with the fifth value of areaData[stageIndex][areaIndex].
     */
    static long randomSeed;
    /**
     * Rewritten on every shouldRefresh call unless item 2 is active.
     */
    static int comboCount;
    /**
     * Formatted through formatMoney for text id -5.
     */
    private static long gold;
    private static int levelIndex;
    static Entity player;
    /**
     * Becomes the shouldRefresh result whenever item 4 is active.
     */
    private static boolean blinkState;
    /**
     * Per-row pairs of text ids: column 0 is shown for id -7, column 1 for id -8.
     */
    private static int[][] bonusEntries;
    /**
     * Cost per item index 0..9. A lower cost ranks an active item higher in findBestIndex and
     * isTopActive.
     */
    private static int[] itemCosts;
    /**
     * Column 0 of row lastInput is the text id shown for id -14.
     */
    private static int[][] effectRefs;
    /**
     * Bit i set means item i is active. The ranking code only examines bits 0..9.
     */
    private static int activeMask;
    /**
     * One array of draw records per resource index 0..27, null until loadTable fills it. Each
     * record holds the opcode at [0], x at [2], y at [3], then the opcode's own values from [5].
     */
    private static short[][][] compiledTables;
    /**
     * Parse-time records with the same shape as compiledTables; buildShortTable copies them
     * across.
     */
    private static short[][][] layoutsAlt;
    /**
     * Five sprite slots; initSlots fills 0, 2 and 3.
     */
    private static SpriteSheet[] bgSprites;
    private static short[][] auxTableA;
    private static short[][] auxTableB;
    private static SoundManager[] anims;
    private static boolean initialized;
    private static int[][] levelTable;
    private static byte[][] levelFlags;
    /**
     * Text ids for codes -1 and -2. A value of -1 in lastSelectE leaves code -1 without text.
     */
    private static int lastSelectE;
    private static int lastSelectF;
    /**
     * Strings shown for codes -10, -11, -3 and -13 respectively.
     */
    private static String hudTextA;
    private static String hudTextB;
    private static String hudTextC;
    private static String hudTextD;
    /**
     * Row of effectRefs used by code -14; -1 shows no text.
     */
    private static int lastInput;
    /**
     * This field and the ones below it are layout coordinates that runTable copies from text
     * records with ids -15 to -26, taken from a record's x, y and width.
     */
    private static int bottomY3;
    private static int infoY2;
    private static int infoY22;
    private static int rowYAlt;
    private static int heading;
    private static int labelY;
    private static int jumpX;
    private static int jumpY;
    private static int extentRight;
    private static int extentW;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int hudX;
    private static int hudY;
    private static int anchorX;
    private static int anchorY;
    private static int centerX2;
    private static int centerY2;

    /**
     * Stores the argument itself as the whole mask, not as a bit index. For example, setMask(5)
     * activates items 0 and 2, because 5 is binary 101.
     */
    private static void setMask(int bit) {
        setMaskOrBit(bit, true);
    }

    /**
     * With overwrite false the mask becomes exactly one bit, replacing earlier items rather than
     * adding to them; bit 3 gives a mask of 8.
     */
    private static void setMaskOrBit(int bit, boolean overwrite) {
        if (overwrite) {
            activeMask = bit;
        } else {
            activeMask = 1 << bit;
        }
    }

    /**
     * Returns the cheapest active item, or -1 when none of bits 0..9 is set.
     */
    private static int getPrimary() {
        return findBestIndex(activeMask);
    }

    /**
     * Scans bits 0..9 and keeps the index with the lowest itemCosts; because the test is a strict
     * >, ties go to the lower index. Example: mask 0b101000 (items 3 and 5) with costs 10 and 4
     * returns 5. An empty mask returns -1.
     */
    private static int findBestIndex(int mask) {
        int best = -1;
        for (int i = 0; i < 10; i++) {
            if ((mask & 1 << i) != 0
                    && (best == -1 || itemCosts[best] > itemCosts[i])) {
                best = i;
            }
        }
        return best;
    }

    public static boolean isActive(int item) {
        return isTopActive(item, false);
    }

    /**
     * In strict mode the result is true only when the item is active and no active item costs
     * strictly less, so items of equal cost all count as top. A strict call for an inactive item
     * falls through to the plain test and returns false. Example: items 3 and 5 active with costs
     * 10 and 4 gives false for (3, true) and true for (5, true).
     */
    public static boolean isTopActive(int item, boolean strict) {
        if (strict && (activeMask & 1 << item) != 0) {
            for (int i = 0; i < 10; i++) {
                if ((activeMask & 1 << i) != 0
                        && itemCosts[item] > itemCosts[i]) {
                    return false;
                }
            }
            return true;
        }
        if ((activeMask & 1 << item) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks cases in a fixed priority. Item 4 active returns blinkState. Otherwise item 7 being
     * cheapest compares lap with animTiming. Otherwise item 8 active gives true. Only when none of
     * these apply does the index threshold below decide.
     */
    private static boolean shouldRefresh() {
        boolean rv = false;
        if (isTopActive(4, false)) {
            rv = blinkState;
        } else if (isTopActive(7, true)) {
            rv = player.lap > animTiming;
        } else if (isTopActive(8, false)) {
            rv = true;
        } else {
            // The threshold is 1 when item 5 or 6 is active, else 3. So player.index 2 gives true
            // with neither item and false with either.
            if (player.index < (isTopActive(5, false) ? 1 : (isTopActive(6, false) ? 1 : 3))) {
                rv = true;
            }
            // When item 3 is active but outranked by a cheaper item, and randomSeed exceeds the
            // area's fifth value, the index-based true is overridden to false.
            if (isTopActive(3, false) && !isTopActive(3, true)
                    && randomSeed > areaData[stageIndex][areaIndex][4]) {
                rv = false;
            }
        }
        // Runs whichever branch chose the result: item 8 clears comboCount, item 2 leaves it
        // unchanged, and otherwise it takes player.index.
        if (isTopActive(8, false)) {
            comboCount = 0;
        } else if (!isTopActive(2, false)) {
            comboCount = player.index;
        }
        return rv;
    }

    /**
     * Discards every loaded table, sprite slot, aux table and anims, and clears initialized. Any
     * table index must be loaded again by loadTable before runTable can use it.
     */
    private static void resetCaches() {
        compiledTables = new short[28][][];
        layoutsAlt = new short[28][][];
        for (int i = 0; i < 28; i++) {
            compiledTables[i] = null;
            layoutsAlt[i] = null;
        }
        bgSprites = new SpriteSheet[5];
        for (int i = 0; i < 5; i++) {
            bgSprites[i] = null;
        }
        auxTableA = null;
        auxTableB = null;
        anims = null;
        initialized = false;
    }

    /**
     * Needs bgSprites allocated by resetCaches first; slots 1 and 4 stay null. Slot 2 also gets
     * repeat and hitbox settings after creation.
     */
    private static void initSlots() {
        bgSprites[0] = createSlot(0, 1, true, false);
        bgSprites[2] = createSlot(2, 1, true, false);
        bgSprites[2].setRepeat(1);
        bgSprites[2].setHitbox(1, 19, 20, -1);
        bgSprites[3] = createSlot(3, 1, true, false);
    }

    /**
     * Loads the resource at index as part 0 of a new SpriteSheet. With step 1 the loop body runs
     * only for i = 0 (1 >> 1 is 0), so setSpacing(1) is called at most once, and only when the
     * sheet has at least one part.
     */
    private static SpriteSheet createSlot(int index, int speed, boolean loaded, boolean repeat) {
        int offset = 0;
        boolean l = loaded;
        int step = 1;
        SpriteSheet entity;
        (entity = new SpriteSheet()).load(loadResource(index), 0);
        for (int i = 0; step >> i != 0; i++) {
            if (i >= entity.partCount) {
                break;
            }
            entity.setSpacing(1);
            l = false;
        }
        if (l && offset != 0) {
            entity.setLooped(true);
        }
        return entity;
    }

    /**
     * Needs resetCaches first, and index must be 0..27. The first pass only counts records so both
     * arrays can be sized exactly. The second pass then reads the same layout into them.
     */
    private static void loadTable(int index) {
        byte[] data = null;
        data = loadResource(index);
        int count = 0;
        int offset = 0;
        int start;
        int size;
        // first pass: count records (8-byte header plus an opcode-specific byte length)
        while (offset < data.length) {
            count++;
            // Masking with 255 reads the opcode as unsigned, 0..255.
            int opcode = readByteAt(data, offset) & 255;
            // The 8-byte header is always skipped, so an unrecognised opcode counts as a
            // header-only record.
            offset += 8;
            start = offset;
            // Payload byte sizes must agree with what the second pass consumes. For example, 201
            // is two shorts plus five bytes, which is 9.
            switch (opcode) {
                case 201:
                    size = 9;
                    break;
                case 202:
                    size = 10;
                    break;
                case 203:
                    size = 14;
                    break;
                case 204:
                    size = 17;
                    break;
                case 205:
                    size = 20;
                    break;
                case 206:
                    size = 14;
                    break;
                case 207:
                    size = 13;
                    break;
                case 208:
                    size = 1;
                    break;
                default:
                    size = 0;
                    break;
            }
            // Measured from start, the first byte after the header.
            offset = start + size;
        }
        offset = 0;
        layoutsAlt[index] = new short[count][];
        compiledTables[index] = new short[count][];
        // Re-reads from offset 0, once for each counted record.
        for (int i = 0; i < count; i++) {
            int opcode = readByteAt(data, offset) & 255;
            // The record length is five header values plus the opcode's value count; 201 gives 12
            // shorts, indices 0..11.
            int entrySize = 5 + sizeOfOpcode(opcode);
            layoutsAlt[index][i] = new short[entrySize];
            switch (opcode) {
                case 201: {
                    // Opcode 201 payload: two shorts, then five unsigned bytes. runTable reads [5]
                    // and [6] as size and [7..9] as red, green and blue.
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][6] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][7] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][8] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][9] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][10] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][11] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    break;
                }
                // Opcode 202 is like 201 with a sixth byte; runTable reads [7..10] as alpha, red,
                // green and blue.
                case 202: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][6] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][7] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][8] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][9] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][10] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][11] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][12] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    break;
                }
                // Opcode 203 is two shorts, then ten unsigned bytes. runTable reads [8] as a
                // cell-size code and [9..12] and [13..16] as two ARGB colours.
                case 203: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][6] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][7] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][8] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][9] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][10] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][11] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][12] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][13] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][14] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][15] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][16] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    break;
                }
                // Opcode 204 is two shorts, five unsigned bytes, then four shorts. runTable treats
                // [15] as a text id or a negative code.
                case 204: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][6] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][7] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][8] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][9] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][10] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][11] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][12] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][13] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][14] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][15] = readShortAt(data, offset);
                    offset += 2;
                    break;
                }
                // Opcode 205 bytes are read without & 255, so they are sign-extended to -128..127.
                // [17] is always -1 and its two bytes are skipped, keeping the payload at 20
                // bytes.
                case 205: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][6] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][7] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][8] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][9] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][10] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][11] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][12] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][13] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][14] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][15] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][16] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][17] = -1;
                    offset += 2;
                    layoutsAlt[index][i][18] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][19] = (short) readByteAt(data, offset);
                    offset++;
                    break;
                }
                // Opcode 206 is one unsigned byte, two shorts, then nine unsigned bytes: 14 bytes
                // in all.
                case 206: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][6] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][7] = readShortAt(data, offset);
                    offset += 2;
                    layoutsAlt[index][i][8] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][9] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][10] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][11] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][12] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][13] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][14] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][15] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    layoutsAlt[index][i][16] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    break;
                }
                // Opcode 207 is thirteen signed bytes, each sign-extended as in 205.
                case 207: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][6] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][7] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][8] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][9] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][10] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][11] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][12] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][13] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][14] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][15] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][16] = (short) readByteAt(data, offset);
                    offset++;
                    layoutsAlt[index][i][17] = (short) readByteAt(data, offset);
                    offset++;
                    break;
                }
                // Opcode 208 is a single unsigned byte.
                case 208: {
                    offset = readHeader(data, offset, layoutsAlt[index][i]);
                    layoutsAlt[index][i][5] = (short) (readByteAt(data, offset) & 255);
                    offset++;
                    break;
                }
                default:
                    break;
            }
        }
        buildShortTable(index);
    }

    /**
     * Recomputes each record's length from its opcode and copies it into a freshly allocated
     * array. compiledTables records are therefore separate arrays from layoutsAlt records, with
     * equal contents.
     */
    private static void buildShortTable(int index) {
        for (int i = layoutsAlt[index].length - 1; i >= 0; i--) {
            int size = 5 + sizeOfOpcode(layoutsAlt[index][i][0]);
            compiledTables[index][i] = new short[size];
            for (int j = size - 1; j >= 0; j--) {
                compiledTables[index][i][j] = layoutsAlt[index][i][j];
            }
        }
    }

    // reads the 8-byte record header into dest[0..4] and returns the offset after it
    private static int readHeader(byte[] data, int offset, short[] dest) {
        dest[0] = (short) (readByteAt(data, offset) & 255);
        offset++;
        dest[1] = readShortAt(data, offset);
        offset += 2;
        dest[2] = readShortAt(data, offset);
        offset += 2;
        dest[3] = readShortAt(data, offset);
        offset += 2;
        dest[4] = (short) (readByteAt(data, offset) & 255);
        offset++;
        return offset;
    }

    // number of values stored after the five header values for each opcode
    private static int sizeOfOpcode(int op) {
        switch (op) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 11;
            case 205:
                return 15;
            case 206:
                return 12;
            case 207:
                return 13;
            case 208:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * A negative index draws nothing. Otherwise compiledTables[index] must have been filled by
     * loadTable, or the length access throws. Records are drawn in table order, so later ones
     * paint over earlier ones; null records are skipped.
     */
    private static void runTable(int index) {
        if (index >= 0) {
            for (int i = 0; i < compiledTables[index].length; i++) {
                if (compiledTables[index][i] != null) {
                    short[] entry = compiledTables[index][i];
                    switch (entry[0]) {
                        case 201: {
                            short rx2 = entry[2];
                            short ry2 = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // Packs three bytes as RGB; for example 255, 128, 0 gives 0xFF8000.
                            int color = (entry[7] & 255) << 16 | (entry[8] & 255) << 8 | (entry[9] & 255);
                            GameCanvas.graphics.setColor(color);
                            GameCanvas.fillRect(GameCanvas.graphics, rx2, ry2, rw, rh);
                            break;
                        }
                        case 202: {
                            short rx2 = entry[2];
                            short ry2 = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // The alpha byte occupies the top eight bits.
                            int k2 = (entry[7] & 255) << 24;
                            int color = k2 | (entry[8] & 255) << 16 | (entry[9] & 255) << 8 | (entry[10] & 255);
                            // Alpha 0 makes k2 zero and draws nothing. Alpha 255 gives 0xFF000000,
                            // which is -16777216 as an int, and takes the opaque path. Any other
                            // alpha, such as 128 (0x80000000), blends.
                            if (k2 != 0) {
                                if (k2 == -16777216) {
                                    GameCanvas.graphics.setColor(color);
                                    GameCanvas.fillRectAlpha(GameCanvas.graphics, rx2, ry2, rw, rh);
                                } else {
                                    GameCanvas.setAlphaColor(color);
                                    GameCanvas.fillRectBlend(GameCanvas.graphics, rx2, ry2, rw, rh);
                                }
                            }
                            break;
                        }
                        case 203: {
                            short rx2 = entry[2];
                            short ry2 = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // Two ARGB colours taken from record values 9..12 and 13..16.
                            int colorA = (entry[9] & 255) << 24 | (entry[10] & 255) << 16 | (entry[11] & 255) << 8 | (entry[12] & 255);
                            int colorAlpha = entry[9] & 255;
                            int colorB = (entry[13] & 255) << 24 | (entry[14] & 255) << 16 | (entry[15] & 255) << 8 | (entry[16] & 255);
                            int slotSizeValue = 16;
                            // Cell-size code 0 gives 16, 1 gives 32, 2 gives 4 and 3 gives 8; any
                            // other code keeps 16.
                            switch (entry[8]) {
                                case 0: {
                                    slotSizeValue = 16;
                                    break;
                                }
                                case 1: {
                                    slotSizeValue = 32;
                                    break;
                                }
                                case 2: {
                                    slotSizeValue = 4;
                                    break;
                                }
                                case 3: {
                                    slotSizeValue = 8;
                                    break;
                                }
                            }
                            // The plain pattern is used only when both colours have alpha 255;
                            // otherwise the alternate routine draws it.
                            if ((colorAlpha & 255) == 255 && (entry[13] & 255) == 255) {
                                GameCanvas.drawPattern(rx2, ry2, rw, rh, colorA, colorB, slotSizeValue);
                            } else {
                                GameCanvas.drawPatternAlt(rx2, ry2, rw, rh, colorA, colorB, slotSizeValue);
                            }
                            break;
                        }
                        case 204: {
                            String s = "";
                            // A non-negative id is drawn with the record's size and alignment
                            // values, and the break skips the dynamic cases below.
                            if (entry[15] >= 0) {
                                String label = GameCanvas.getText(entry[15]);
                                drawTextAligned(label, entry[2], entry[3], entry[5], entry[6], entry[10], entry[9], entry[7], entry[8], 0);
                                break;
                            }
                            // negative text ids pick dynamic text or record a layout position
                            if (entry[15] == -1 && lastSelectE != -1) {
                                s = getString(lastSelectE);
                            } else if (entry[15] == -2) {
                                s = getString(lastSelectF);
                            } else if (entry[15] == -3) {
                                s = hudTextC;
                            } else if (entry[15] == -4) {
                                // Rows select consecutive ids: currentRow 2 gives text 355 here
                                // and 365 for -12.
                                s = getString(353 + currentRow);
                            } else if (entry[15] == -12) {
                                s = getString(363 + currentRow);
                            } else if (entry[15] == -5) {
                                s = formatMoney(gold, true);
                            } else if (entry[15] == -6) {
                                s = String.valueOf(levelIndex);
                            } else if (entry[15] == -7) {
                                s = getString(bonusEntries[currentRow][0]);
                            } else if (entry[15] == -8) {
                                s = getString(bonusEntries[currentRow][1]);
                            } else if (entry[15] == -10) {
                                s = hudTextA;
                            } else if (entry[15] == -11) {
                                s = hudTextB;
                            } else if (entry[15] == -13) {
                                s = hudTextD;
                            } else if (entry[15] == -14) {
                                if (lastInput != -1) {
                                    s = getString(effectRefs[lastInput][0]);
                                }
                            } else if (entry[15] == -15) {
                                // Codes -15 to -26 only store coordinates from the record and
                                // leave s empty.
                                bottomY3 = entry[3];
                            } else if (entry[15] == -20) {
                                labelY = entry[3];
                            } else if (entry[15] == -21) {
                                jumpY = entry[3];
                                jumpX = entry[2];
                            } else if (entry[15] == -25) {
                                anchorX = entry[2];
                                anchorY = entry[3];
                            } else if (entry[15] == -24) {
                                hudX = entry[2];
                                hudY = entry[3];
                            } else if (entry[15] == -23) {
                                // Stores the horizontal centre: x 10 with width 50 gives 35.
                                centerX2 = entry[2] + entry[5] / 2;
                                centerY2 = entry[3];
                            } else if (entry[15] == -22) {
                                extentW = entry[3];
                                // Stores the right edge, x plus width; this case puts the record's
                                // y into extentW.
                                extentRight = entry[2] + entry[5];
                            } else if (entry[15] == -26) {
                                clipX = entry[2];
                                clipY = entry[3];
                                clipW = entry[5];
                            } else if (entry[15] == -16) {
                                rowYAlt = entry[3];
                            } else if (entry[15] == -17) {
                                infoY2 = entry[3];
                            } else if (entry[15] == -18) {
                                infoY22 = entry[3];
                            } else if (entry[15] == -19) {
                                heading = entry[3];
                            } else if (entry[15] == -9 && levelFlags[animFrames[animIndex]][0] == 3) {
                                s = new StringBuffer().append(GameCanvas.getText(244)).append(resolveLevel(levelTable[animFrames[animIndex]][0])).toString();
                            }
                            // Every negative-id record reaches this call, including position
                            // codes, with s empty when no case supplied text.
                            drawText(s, entry, 0, 0, -1);
                            break;
                        }
                        case 205: {
                            drawEntity(entry, 0, 0);
                            break;
                        }
                        // Opcodes 206 and 208 both paint rows; no record values are passed on.
                        case 208:
                        case 206: {
                            paintRows();
                            break;
                        }
                        case 207: {
                            // The whole record is handed over, so drawSlots reads its own values
                            // from it.
                            drawSlots(entry);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative id yields an empty string instead of a lookup, so -1 markers such as lastSelectF
     * show no text.
     */
    private static String getString(int index) {
        if (index >= 0) {
            return GameCanvas.getText(index);
        }
        return "";
    }

    /**
     * Resolves the id through getString, then delegates to the string overload with -1 as the
     * final argument.
     */
    private static void drawText(int txtIdx, int x, short[] entry, int alignH, int alignV) {
        drawText(getString(txtIdx), entry, alignH, alignV, -1);
    }
}
