/*
 * Runs the game's screen switching and keeps the fixed tables that screens and menus draw from.
 * The static block fills every table once, and the constructor moves to screen 1 and sets the
 * bitmap-font slot offsets. changeScreen is the main way screens change: it picks the matching
 * menu entry, loads the list and level settings for a few screens, records the old and new screen,
 * and sets the flags that make the next frame run setup again and redraw. The text-curve pair
 * works in order: buildTextCurve fills labels with offsets, and each later isTextCurveSettled call
 * moves them toward zero until the whole line is in place.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas {
    /**
     * The screen now shown; changeScreen stores its old value in previousScreen before replacing
     * it.
     */
    static int currentScreen;
    /**
     * Set by changeScreen to the screen being left; the constructor sets it back to -1 after its
     * own changeScreen(1) call.
     */
    private static int previousScreen;
    /**
     * Screen that restoreScreen returns to; it stays -1 until enterScreen stores a value.
     */
    private static int lastMenu;
    private static int lastSelection;
    /**
     * Sub-step counter within the current screen, set back to 0 on every screen change.
     */
    private static byte screenStep;
    /**
     * Set together with needsRedraw on every screen change so the new screen runs its setup before
     * it draws.
     */
    private static boolean needsInit;
    private static boolean dirty;
    private static boolean needsRedraw;
    private static int[] animFrames;
    private static int[] choiceLimits;
    /**
     * Acts both as the loop bound and as the result in changeScreen's menu search, and indexes
     * animFrames.
     */
    private static int animIndex;
    private static int currentMenuId;
    private static BitmapFont[] panels;
    static int availableFlag;
    /**
     * One row per character of the curved text: the character code, its current offset, and its
     * horizontal position.
     */
    private static int[][] labels;
    private static int groundY;
    static int cameraLane;
    private static boolean isLandscape;
    private static int[] enemyTypes;
    private static int[] barHeights;
    private static int[] menuIndicesHelp;
    private static int[] menuIndicesGame;
    private static int[] menuIndicesExtra;
    private static int[] columnOffsets;
    private static int[] columnIndices;
    private static int[] columnOffsets2;
    private static int[] columnWidths;
    private static int[] tileMap;
    private static int[] colorsPrimary;
    private static int[] colorsSecondary;
    /**
     * spriteX through spriteFlags are parallel arrays of 250 entries, so one sprite index reads
     * the same slot in all five.
     */
    private static int[] spriteX;
    private static int[] spriteY;
    private static byte[] spriteFrame;
    private static byte[] spriteState;
    private static byte[] spriteFlags;
    private static int hitCounter;
    private static short[][] sparkles;
    private static int cameraPitch;
    private static int modeA;
    private static int modeB;
    private static int decimalMarkComma;
    private static int decimalMarkDot;
    private static int[] levelStarts;
    private static int[] colorRamp;
    private static int[][] bonusEntries;
    private static int[][] colorTables;
    private static int[] backgroundColors;
    private static int[] iconIds;
    private static int[][] frameColors;
    private static int[] itemStats;
    private static int[] itemCosts;
    private static int[][] effectRefs;
    /**
     * indexMap, cropTable and colorTables each have 15 rows, and the byte arrays built later are
     * sized from cropTable.length.
     */
    static final int[][] indexMap;
    static final int[][] cropTable;
    private static int leftX;
    private static int centerX;
    private static int rightX;
    private static int bottomY2;
    private static int[] listItems;
    private static short[][][] compiledTables;
    private static short[][][] layoutsAlt;
    private static BitmapFont[] bgSprites;
    private static BitmapFont extraFont;
    private static short[][] auxTableA;
    private static short[][] auxTableB;
    private static Animation[] animations;
    private static int drawStep;
    private static boolean bonusMode;
    private static int lastRow;
    private static int currentGroup;
    private static int currentIndex;
    private static int activeIndex3;
    private static int lastIndex;
    private static int lastHover;
    private static boolean initialized;
    private static int cursorBaseY;
    private static int cursorW;
    private static int backX;
    private static int backY;
    private static int charSpacing;
    private static int focusY;
    private static int cursorX3;
    private static int cursorY3;
    private static int cellSize;
    private static int cellGap;
    private static int iconX3;
    private static int iconY2;
    private static int columnOffset;
    private static int focusMargin;
    private static int[] colorsA;
    private static int[] colorsB;
    private static int[] colorsC;
    private static int[][] menuItems;
    private static int[] slotsA2;
    private static int[] altMenuItems;
    private static int[] iconsA;
    private static int[] iconsB;
    private static int[] iconsC;
    static final int[] scoreThresholds;
    private static int viewportScaled;
    private static int baseScale;
    private static int[] idsA;
    private static int[] idsB;
    private static int[] idsC;
    private static int[] idsD;
    private static int[] idsE;
    private static boolean flagY;
    private static int[] idsF;
    private static int[][] rankTable;
    private static int[] commandBuffer;
    private static int[] levelSizes;
    private static int[][] costTable2;
    private static int[][] ammoTable;
    private static int[][] armorTable;
    private static int[][] durationAlt;
    private static int[][] levelTable;
    private static int[] levelIds;
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static byte[] bonusFlags;
    private static byte[][][] byteCube;
    private static int rowCount;
    private static int scriptKind;
    private static int lastSelectA;
    private static int lastSelectB;
    private static int currentOpcode;
    private static int lastSelectD;
    private static int lastSelectE;
    private static int originY2;
    private static int lastSelectF;
    private static String hudTextA;
    private static String hudTextB;
    private static String hudTextC;
    private static String hudTextD;
    private static int lastInput;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int[] missionIds;
    private static int[] stageOrder;

    static {
        int[][] textEntries = {{348, 1, 6}, {349, 1, 14}, {350, 1, 20}};
        groundY = 204;
        cameraLane = 450;
        int[] hudOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] neighbourSets = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        isLandscape = false;
        enemyTypes = new int[]{4, 8, 6, 5, 9, 10};
        barHeights = new int[]{14, 15};
        menuIndicesHelp = new int[]{18, 19};
        menuIndicesGame = new int[]{11, 14};
        menuIndicesExtra = new int[]{10, 15, 20};
        columnOffsets = new int[]{0, 11};
        columnIndices = new int[]{3, 4, 5};
        // Worked from columnIndices, this gives {42, 56, 70}; columnIndices must be assigned first
        // or this line throws on a null array.
        columnOffsets2 = new int[]{columnIndices[0] * 14, columnIndices[1] * 14, columnIndices[2] * 14};
        columnWidths = new int[]{5, 4, 3};
        tileMap = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 3, 3, 3, 2, 2, 0, 1, 0, 1, 2, 2, 3, 3, 3, 5, 5, 5, 4,
                3, 2, 1, 0, 2, 3, 4, 5, 5, 5, 7, 6, 6, 5, 4, 3, 1, 3, 4, 5, 6, 6, 7, 7, 8, 8, 7, 6, 5, 4, 2, 2, 4, 5, 6,
                7, 8, 8, 9, 8, 7, 6, 5, 3, 2, 2, 3, 5, 6, 7, 8, 9, 9, 9, 8, 7, 6, 4, 1, 4, 6, 7, 8, 9, 9, 9};
        int[][] stageLayouts = {{0, 21, 0, 20}, {0, 21, 0, 32}, {1, 21, 0, 32}, {1, 21, 0, 32}, {2, 21, 0, 32}, {4, 21, 3, 20},
                {5, 21, 3, 20}, {5, 14, 3, 12}, {6, 14, 4, 16}, {9, 14, 5, 10}};
        colorsPrimary = new int[] { 16777215, 13434879, 10092543 };
        colorsSecondary = new int[] { 13619151, 9408399, 12566463 };
        spriteX = new int[250];
        spriteY = new int[250];
        spriteFrame = new byte[250];
        spriteState = new byte[250];
        spriteFlags = new byte[250];
        hitCounter = 1;
        sparkles = new short[4][4];
        cameraPitch = 0;
        modeA = 0;
        modeB = 0;
        decimalMarkComma = 1;
        decimalMarkDot = 2;
        levelStarts = new int[] { 0, 0, 1, 1, 2, 2, 2 };
        colorRamp = new int[] { 170, 221, 170, 0, 34, 68, 102, 136 };
        bonusEntries = new int[][] { { 193, 189, 373 }, { 194, 189, 373 }, { 195, 189, 374 }, { 196, 190, 375 }, { 197, 191, 376 }, { 198, 192, 377 }, { 199, 189, 378 }, { 200, 189, 379 }, { 201, 189, 380 }, { 202, 189, 381 } };
        colorTables = new int[][] { { 3690118, 4496992, 12394327 }, { 16443455, 9803157, 13174016, 2245375 }, { 12524577, 2171169, 2236834, 16711422 }, { 14631765, 135994139, 3163634 }, { 2580966, 2742271, 15175424, 16776494 }, { 14984796, 6542847, 15545919, 16774948 }, { 11347742, 4512202, 6805017 }, { 5924200, 14737632, 14734115 }, { 2172585, 14803432, 16769064, 10555432 }, { 11657806, 1437946, 16746512, 15793945 }, { 9282735, 3883500, 5099007, 16752461 }, { 16159803, 4474361, 9321462 }, { 5264996, 11753520, 11875770 }, { 3167560, 5451803, 7830649, 592139 }, { 9280941 } };
        backgroundColors = new int[] { 15989499, 987668, 14032671, 16048897 };
        iconIds = new int[] { 203, 204, 205, 207 };
        int[] prices = { 500, 1200, 5000, 250 };
        frameColors = new int[][] { { 4770008, 15790320, 15790320, 13164776, 13164776, 10531000, 4770008 }, { 4770008, 16711680, 16711680, 16711680, 16711680, 16711680, 4770008 }, { 4770008, 51200, 51200, 51200, 51200, 57360, 4770008 } };
        itemStats = new int[] { 2, 4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 7, 2, 0, 7, 0, 0, 0, 59, 0, 0, 0, 0, 0, 0, 0, 2, 5,
                0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 0, 6, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 0, 4, 0, 0, 0, 71, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 3, 0, 0, 0, 0, 1, 0, 0,
                0, 0, 0, 0, 8, 2, 0, 8, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9, 2, 0, 9, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
        itemCosts = new int[] { 0, 0, 0, 5, 0, 0, 0, 10, 0, 0 };
        int[] weights = { 8, 2, 1, 1, 8, 2, 4, 1, 2, 1 };
        effectRefs = new int[][] { { 208, 13, 13, 261 }, { 209, 11, 11, 263 }, { 212, 8, 8, 265 }, { 210, 10, 10, 267 }, { 211, 12, 12, 269 }, { 213, 14, 14, 271 }, { 214, 78, 78, 273 }, { 215, 80, 80, 275 }, { 216, 79, 79, 277 }, { 216, 79, 79, 277 } };
        indexMap = new int[][] { { 3, 1, 2 }, { 2, 4, 4 }, { 0, 4, 2 }, { 4, 0, 4 }, { 0, 1, 1 }, { 0, 2, 4, 1 }, { 0, 4, 1 }, { 1, 0, 2, 4 }, { 4, 2, 3, 5 }, { 0, 3, 0, 5 }, { 4, 4, 1, 5 }, { 4, 0, 2, 2 }, { 5, 1, 5, 3 }, { 4, 5, 1, 0 }, { 0 } };
        cropTable = new int[][] { { 174, 4, 40, 2, 9, 24, 55, 1, 2, 0, 1 }, { 182, 4, 47, 9, 16, 31, 55, 7, 9, 0, 3 }, { 188, 4, 52, 14, 21, 36, 55, 5, 14, 0, 3 }, { 179, 4, 45, 7, 14, 29, 55, 3, 7, 0, 3 }, { 173, 4, 38, 0, 7, 22, 55, 8, 0, 0, 3 }, { 172, 4, 39, 1, 8, 23, 55, 9, 1, 0, 3 }, { 186, 4, 50, 12, 19, 34, 55, 6, 12, 0, 3 }, { 183, 4, 48, 10, 17, 32, 55, 4, 10, 0, 3 }, { 185, 4, 43, 5, 12, 27, 55, 13, 5, 0, 3 }, { 175, 4, 41, 3, 10, 25, 55, 12, 3, 0, 3 }, { 184, 4, 49, 11, 18, 33, 55, 10, 11, 0, 3 }, { 178, 4, 44, 6, 13, 28, 55, 2, 6, 22000, 0 }, { 180, 4, 46, 8, 15, 30, 55, 0, 8, 28000, 0 }, { 176, 4, 42, 4, 11, 26, 55, 11, 4, 40000, 0 }, { 187, 4, 51, 13, 20, 35, 55, 14, 13, 50000, 0 } };
        // leftX, centerX, rightX and bottomY2 are computed once at class load from the GameCanvas
        // width and height at that moment, so later changes to those sizes do not move them.
        leftX = GameCanvas.width - 20;
        centerX = GameCanvas.height - 60;
        rightX = GameCanvas.height - 20;
        bottomY2 = GameCanvas.width - 30;
        listItems = new int[10];
        compiledTables = null;
        layoutsAlt = null;
        bgSprites = null;
        extraFont = null;
        auxTableA = null;
        auxTableB = null;
        animations = null;
        bonusMode = false;
        lastRow = -1;
        currentGroup = -1;
        currentIndex = -1;
        activeIndex3 = -1;
        lastIndex = -1;
        lastHover = -1;
        initialized = false;
        cursorBaseY = 170;
        cursorW = 51;
        backX = 8;
        backY = 76;
        charSpacing = 26;
        focusY = 44;
        cursorX3 = 102;
        cursorY3 = 61;
        cellSize = 225;
        cellGap = 76;
        iconX3 = 0;
        iconY2 = 176;
        columnOffset = 49;
        focusMargin = 18;
        colorsA = new int[]{128, 127, 145, 126, 129, 130, 132};
        colorsB = new int[]{128, 127, 145, 126, 129, 1073741958, 1073742171, 130, 132};
        colorsC = new int[]{128, 127, 145, 126, 129, 1073741958, 130, 132};
        // The first column of menuItems holds the same ids as slotsA2, and altMenuItems is the
        // first two of them; changeScreen uses these for screen 36.
        menuItems = new int[][]{{150, 6}, {148, 18}, {147, 43}, {161, 4}};
        slotsA2 = new int[]{150, 148, 147, 161};
        altMenuItems = new int[]{150, 148};
        iconsA = new int[]{141, 142, 154, 138};
        iconsB = new int[]{10, 40, 15, 3};
        iconsC = new int[]{12, 13, 20, 15, 16, 19, 12, 17, 18, 19};
        scoreThresholds = new int[]{0, 2000, 5000, 10000};
        // 232 shifted left by 12 bits is 950272; baseScale is half of that, 475136.
        viewportScaled = 232 << 12;
        baseScale = viewportScaled / 2;
        idsA = new int[] { 294, 295, 296, 297, 298, 299, 300, 301, 302, 303 };
        idsB = new int[] { 16, 24, 152, 131, 25 };
        idsC = new int[] { 16, 24, 152, 131 };
        // idsD and idsE both have 16 entries and are set up side by side, so an index into one
        // lines up with the other.
        idsD = new int[] { 253, 254, 255, 256, 257, 258, 259, 261, 263, 269, 271, 267, 265, 273, 275, 277 };
        idsE = new int[] { 79, 80, 81, 82, 83, 84, 85, 86, 88, 94, 96, 92, 90, 98, 100, 102 };
        flagY = false;
        int[] rewardSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        idsF = new int[] { 138, 139 };
        rankTable = new int[][] { { 223, 27, 28 }, { 224, 29, 30 }, { 225, 33, 34 }, { 226, 35, 36 }, { 227, 41, 42 }, { 228, 25, 26 }, { 229, 39, 40 }, { 230, 23, 24 }, { 221, 31, 32 }, { 222, 37, 38 } };
        commandBuffer = new int[54];
        // An ascending list of 30 values; every value in levelTable also appears here.
        levelSizes = new int[] { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
        int[] tierLevels = {5, 10, 16, 22, 30};
        // costTable2, ammoTable, armorTable, durationAlt, levelTable and levelIds all have ten
        // rows, so one row index selects the matching entry in each.
        costTable2 = new int[][] { { 30, 20, 10 }, { 80, 60, 40 }, { 40, 30, 20 }, { 60, 40, 20 }, { 50, 30, 20 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 } };
        ammoTable = new int[][] { { 45000, 30000, 15000 }, { 120000, 90000, 60000 }, { 60000, 45000, 30000 }, { 90000, 60000, 30000 }, { 50000, 30000, 20000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 } };
        armorTable = new int[][] { { 60, 90000 }, { 60, 90000 }, { 80, 150000 }, { 80, 150000 }, { 80, 150000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 } };
        // In every row of durationAlt the second value is 1500 times the first, for example 20 and
        // 30000, and 0 and 0.
        durationAlt = new int[][] { { 20, 30000 }, { 20, 30000 }, { 30, 45000 }, { 0, 0 }, { 30, 45000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 } };
        levelTable = new int[][] { { 0, 10, 30, 100, 240 }, { 220, 360, 530, 800, 1000 }, { 50, 60, 190, 330, 440 }, { 420, 560, 730, 1200, 1600 }, { 125, 140, 300, 500, 620 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 } };
        levelIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        levelFlags = new byte[10][5];
        // byteRow and byteCube depend on cropTable already being built, since their sizes come
        // from cropTable.length (15).
        byteRow = new byte[cropTable.length];
        bonusFlags = new byte[3];
        byteCube = new byte[8][3][cropTable.length];
        rowCount = 0;
        scriptKind = 0;
        lastSelectA = -1;
        lastSelectB = -1;
        currentOpcode = -1;
        lastSelectD = 0;
        lastSelectE = -1;
        originY2 = 0;
        lastSelectF = -1;
        hudTextA = "";
        hudTextB = "";
        hudTextC = "";
        hudTextD = "";
        lastInput = -1;
        clipX = 16;
        clipY = 159;
        clipW = 210;
        missionIds = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        stageOrder = new int[]{3, 4, 5, 6, 7, 8, 4, 9, 6, 3};
    }

    /**
     * Order matters here: changeScreen(1) writes previousScreen from the still-zero currentScreen,
     * so the lines after it set previousScreen, lastMenu and lastSelection back to -1 and
     * screenStep to 0. When this runs, animIndex is still 0, so the menu search in changeScreen
     * does not run and choiceLimits is never read. Screen 1 then falls to the default case. The
     * font slot offsets set at the end are the same ones resetLayout sets again later.
     */
    GameScreen(Object menuCanvas, Object activityRef) {
        super(menuCanvas, activityRef);
        int[] palA = {-16711690, -16777216, -1, -16777216, -16756993, -16777216, -3106719, -16777216, -16777216,
                -16777216};
        int[] palB = {-16711690, -16777216, -1, -16777216, -16756993, -16777216, -3106719, -16777216};
        changeScreen(1);
        previousScreen = -1;
        lastMenu = -1;
        lastSelection = -1;
        screenStep = 0;
        BitmapFont.setMode(3);
        BitmapFont.setSlotOffset(0, 30);
        BitmapFont.setSlotOffset(2, 50);
        BitmapFont.setSlotOffset(1, 50);
    }

    /**
     * Resets fonts 0, 2 and 1 first and then sets their offsets again, so the values match the
     * ones the constructor set.
     */
    private static void resetLayout() {
        BitmapFont.resetSlot(0);
        BitmapFont.resetSlot(2);
        BitmapFont.resetSlot(1);
        BitmapFont.setSlotOffset(0, 30);
        BitmapFont.setSlotOffset(2, 50);
        BitmapFont.setSlotOffset(1, 50);
    }

    /**
     * Applies a full screen change. The menu search reads animIndex as its bound on each pass.
     * Once a match at index j sets animIndex to j, the next pass fails, so only the first match is
     * kept. For example, if the bound is 5 and choiceLimits[2] matches, animIndex becomes 2 and
     * the loop stops. Only screens 14, 16, 18, 36, 46, 55, 56, 57 and 59 load a list and level
     * here. All other screens change only the state at the end.
     */
    private static void changeScreen(int screen) {
        dirty = true;
        // Select the menu entry that belongs to the new screen
        for (int j = 0; j < animIndex; j++) {
            if (menuDefs[choiceLimits[j]][0] == screen) {
                animIndex = j;
                currentMenuId = choiceLimits[animIndex];
            }
        }
        switch (screen) {
            case 14: {
                setListItems(-1, barHeights, 10);
                loadLevel(0, 7, 0, 3, 0, 4);
                break;
            }
            case 16: {
                // Chooses the list from the keys held during the switch: left and fire together
                // give colorsB, left alone gives colorsC, and anything else gives colorsA.
                int[] iJ1 = Input.isLeftPressed() && Input.isFirePressed() ? colorsB : (Input.isLeftPressed() ? colorsC : colorsA);
                setListItems(-1, iJ1, 10);
                loadLevel(0, 2, 0, 3, 0, 4);
                break;
            }
            case 18: {
                // With pending states the list is idsB, which is idsC plus one more entry;
                // otherwise it is the four entries of idsC.
                if (hasPendingStates()) {
                    setListItems(-1, idsB, 10);
                } else {
                    setListItems(-1, idsC, 10);
                }
                loadLevel(0, 24, 0, 3, 0, 4);
                break;
            }
            case 36: {
                if (!bonusMode) {
                    setListItems(-1, slotsA2, 10);
                    loadLevel(3, 13, 1, 3, 0, 4);
                    // These writes touch animFrames at animIndex and at animIndex + 1, so
                    // animFrames must have an entry after the one the menu search chose.
                    animFrames[animIndex] = 3;
                    animFrames[animIndex + 1] = 3;
                } else {
                    setListItems(-1, altMenuItems, 10);
                    loadLevel(0, 21, 0, 3, 0, 4);
                    animFrames[animIndex] = 0;
                    animFrames[animIndex + 1] = 0;
                }
                break;
            }
            case 46: {
                setListItems(-1, idsF, 10);
                loadLevel(0, 12, 0, 3, 0, 4);
                break;
            }
            case 55: {
                setListItems(-1, enemyTypes, 10);
                loadLevel(0, 25, 0, 3, 0, 4);
                animFrames[animIndex] = 0;
                break;
            }
            case 56: {
                setListItems(-1, menuIndicesGame, 10);
                loadLevel(0, 26, 0, 3, 0, 4);
                break;
            }
            case 57: {
                setListItems(-1, menuIndicesHelp, 10);
                loadLevel(0, 4, 0, 3, 0, 4);
                break;
            }
            case 59: {
                setListItems(-1, menuIndicesHelp, 10);
                loadLevel(1, 4, 0, 3, 0, 4);
                break;
            }
            default:
                break;
        }

        // previousScreen has to be saved before currentScreen is overwritten, or both would end up
        // holding the new screen.
        previousScreen = currentScreen;
        currentScreen = screen;
        screenStep = 0;
        needsInit = true;
        needsRedraw = true;
        // Drawing starts again at step 0, and the frame is flushed so the old screen's frame is
        // not shown once the state has changed.
        drawStep = 0;
        GameCanvas.flushFrame();
    }

    /**
     * Changes the screen without the menu search, the list and level loading, the previousScreen
     * update, the dirty flag, the drawStep reset or the frame flush; only the screen id, the step
     * and the two redraw flags are set.
     */
    private static void setScreenDirect(int screen) {
        currentScreen = screen;
        screenStep = 0;
        needsInit = true;
        needsRedraw = true;
    }

    /**
     * The menu is stored only after changeScreen returns, so a later restoreScreen goes back to
     * this value.
     */
    static void enterScreen(int screen, int menu) {
        changeScreen(screen);
        lastMenu = menu;
    }

    /**
     * Goes through the full changeScreen path, so previousScreen becomes the screen being left and
     * not the one in lastMenu.
     */
    private static void restoreScreen() {
        changeScreen(lastMenu);
    }

    private static void drawText(String text, int slot, int x, int y, int color) {
        // Draws one pixel below the y that was passed in, using the font in the given slot on the
        // shared canvas graphics.
        panels[slot].draw(GameCanvas.graphics, text, x, y + 1, color);
    }

    /**
     * Breaks the text into lines that fit the given width using the slot's font, then draws those
     * lines at x, y with the two colors.
     */
    private static void drawTextStyled(String text, int slot, int x, int y, int width, int colorA, int colorB, boolean wrap) {
        BitmapFont panel = panels[slot];
        String str = text;
        BitmapFont panel1 = panel;
        short[] layout = panel.layout(str, width, false);
        BitmapFont panel2 = panels[slot];
        Graphics canvasGraphics = GameCanvas.graphics;
        short[] layout1 = layout;
        String str1 = text;
        Graphics gfx = canvasGraphics;
        BitmapFont panel3 = panel2;
        panel2.drawLayout(gfx, str1, layout1, x, y, 0, colorA, colorB, -1);
    }

    /**
     * Gets the width by setting the text on the font and then reading the static
     * BitmapFont.lastWidth, which setText fills in.
     */
    private static int measureText(String text, int slot) {
        BitmapFont panel = panels[0];
        String str = text;
        BitmapFont panel1 = panel;
        panel.setText(str, null);
        return BitmapFont.lastWidth;
    }

    /**
     * Fills labels from string 283, starting at the middle and working outward in mirrored pairs.
     * Each right-half character gets a positive offset and the running rightPos. Its mirror gets
     * the negative offset and the running leftPos. The offset step grows by 40 for each pair. For
     * a length of 4, indexes 2 and 1 get 40 and -40, and indexes 3 and 0 get 80 and -80. For a
     * length of 5, the middle character takes a pass of its own, so the pairs get 80 and 120.
     */
    private static void buildTextCurve(int unusedFirst, int unusedSecond) {
        String text;
        int length;
        labels = new int[length = (text = GameCanvas.readString(283)).length()][3];
        int step = 40;
        // leftPos and rightPos begin one pixel either side of the center; a middle character moves
        // each of them out by half its width.
        int leftPos = -1;
        int rightPos = 1;

        for (int i = length >> 1; i < length; i++) {
            char ch = text.charAt(i);
            BitmapFont font = panels[1];
            String str = String.valueOf(ch);
            BitmapFont font1 = font;
            font.setText(str, null);
            int w1 = BitmapFont.lastWidth;

            if (length % 2 == 1 && i == length >> 1) {
                // Middle character: center in place
                labels[i][0] = ch;
                labels[i][1] = 0;
                labels[i][2] = 0;
                leftPos -= w1 >> 1;
                rightPos += w1 >> 1;

            } else {
                // Left character
                labels[i][0] = ch;
                labels[i][1] = step;
                // The x is the running edge before this character's width is added, so each
                // character sits just past the ones stored before it.
                labels[i][2] = rightPos;
                rightPos += w1;

                // Mirror: right character
                char ch2 = text.charAt(length - 1 - i);
                BitmapFont font2 = panels[1];
                String str1 = String.valueOf(ch2);
                BitmapFont font3 = font2;
                font2.setText(str1, null);
                int w2 = BitmapFont.lastWidth;
                labels[length - 1 - i][0] = ch2;
                labels[length - 1 - i][1] = -step;
                // The mirror's x is taken before its own width is subtracted, so the left side
                // grows outward from the center the same way the right side does.
                labels[length - 1 - i][2] = leftPos;
                leftPos -= w2;
            }
            // The step also goes up after the odd middle character, which is why the first pair of
            // an odd-length string starts at 80.
            step += 40;
        }
    }

    /**
     * Moves every offset 10 closer to zero, clamping at zero, and then reports whether the line
     * has come to rest. It returns true at once when labels has never been built.
     */
    private static boolean isTextCurveSettled() {
        if (labels == null) {
            return true;
        }

        int length;
        for (int i = (length = labels.length) >> 1; i < length; i++) {
            // Skips the odd middle character, whose offset is already 0; for even lengths every
            // pair is moved.
            if (i > length >> 1 || length % 2 == 0) {
                labels[i][1] -= 10;
                if (labels[i][1] < 0) {
                    labels[i][1] = 0;
                }

                labels[length - 1 - i][1] += 10;
                if (labels[length - 1 - i][1] > 0) {
                    labels[length - 1 - i][1] = 0;
                }
            }
        }

        // Only the last entry is checked because it holds the largest offset, and its mirror at
        // index 0 holds the same amount negated, so these two settle last and together. For a
        // length of 5 the last offset starts at 120, so it reaches 0 on the 12th call.
        if (labels[length - 1][1] == 0) {
            return true;
        }
        return false;
    }

}
