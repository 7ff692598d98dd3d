/*
 * The game: every screen, the race and the menus, in one class. All state is static.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameScreen extends BaseCanvas {

    /*
     * Runs the game's screen switching and keeps the fixed tables that screens and menus draw from.
     * The static block fills every table once, and the constructor moves to screen 1 and sets the
     * bitmap-font slot offsets. changeScreen is the main way screens change: it picks the matching
     * menu entry, loads the list and level settings for a few screens, records the old and new screen,
     * and sets the flags that make the next frame run setup again and redraw. The text-curve pair
     * works in order: buildTextCurve fills labels with offsets, and each later isTextCurveSettled call
     * moves them toward zero until the whole line is in place.
     */

    /**
     * The screen now shown; changeScreen stores its old value in previousScreen before replacing
     * it.
     * Selects the branch of the big switch in updateFrame. The value -1 ends the loop by setting
     * BaseCanvas.gameState to -1.
     * drawEntity compares this with 15 to pick which marker frame it overlays on sheet 0, frame 0.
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
     * Per-screen sub-step counter. Screens 0, 1, 13 and 27 use it to spread work over consecutive
     * frames, and screen 26 clears it when fastForward is set.
     * Counts up from 1 and stops at 11; the value 10 is reached on exactly one call, which sends
     * the opening command once.
     */
    private static byte screenStep;
    /**
     * Set together with needsRedraw on every screen change so the new screen runs its setup before
     * it draws.
     */
    private static boolean needsInit;
    /**
     * Set after the landscape warning is painted.
     * Set by handleShow. The next menu frame then calls renderFrame and runTable(27) once before
     * clearing it.
     * Set to true whenever menu state changes: going back, confirming, or changing a choice.
     */
    private static boolean dirty;
    private static boolean needsRedraw;
    /**
     * The value at menuDepth selects the row of levelTable and levelFlags used by text id -9.
     * drawEntity reads levelFlags[menuChoices[menuDepth]][0] for entries with script id -3.
     * Selected entry per menu, indexed by menu id: handleSelection presets it and the selection
     * screens use menuChoices[menuDepth] as a row index into menuData, bonusFlags or characterTable.
     * Selected ring position for each menu level; -1 is checked for as a separate case.
     * Current choice index of each menu item, for up to 10 items; openMenu zeroes it and
     * handleMenuInput keeps each entry within 0..count-1.
     */
    private static int[] menuChoices;
    /**
     * Stack of parent menu ids used by the menu code; entries 0..menuDepth-1 are live, and
     * menuBack pops from it.
     */
    private static int[] menuStack;
    /**
     * Acts both as the loop bound and as the result in changeScreen's menu search, and indexes
     * menuChoices.
     * Depth of the menu stack in menuStack; zero means menuBack has nowhere to return to.
     */
    private static int menuDepth;
    private static int currentMenuId;
    private static SpriteSheet[] panels;
    static int bounceChain;
    /**
     * One row per character of the curved text: the character code, its current offset, and its
     * horizontal position.
     * Each row holds a character code, a base x offset and an adjustment used by drawLabels.
     */
    private static int[][] labels;
    private static int groundY;
    static int cameraLane;
    /**
     * updateFrame sets this whenever the canvas is wider than it is tall and never clears it, so
     * once landscape is detected every later frame goes through paintLandscapeWarning.
     */
    private static boolean isLandscape;
    private static int[] enemyTypes;
    private static int[] barHeights;
    private static int[] menuIndicesHelp;
    private static int[] menuIndicesGame;
    private static int[] menuIndicesExtra;
    private static int[] columnOffsets;
    private static int[] columnIndices;
    private static int[] enemyLimits;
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
    /**
     * Each row holds [life, x, y, frame]. A life of 0 marks a free slot, and drawSparkles counts
     * life down by one per call.
     */
    private static short[][] sparkles;
    private static int cameraPitch;
    private static int modeA;
    private static int modeB;
    /**
     * Matched against the separator chosen in formatMoney to pick the group separator: this one
     * gives a comma, decimalMarkDot gives a dot, and any other value gives a space.
     */
    private static int decimalMarkComma;
    private static int decimalMarkDot;
    private static int[] levelStarts;
    /**
     * Only its length is used, for the height of the swatch highlight.
     */
    private static int[] colorRamp;
    /**
     * Per-row pairs of text ids: column 0 is shown for id -7, column 1 for id -8.
     */
    private static int[][] bonusEntries;
    private static int[][] colorTables;
    private static int[] backgroundColors;
    /**
     * Text ids of the four stat rows.
     */
    private static int[] iconIds;
    private static int[][] frameColors;
    /**
     * Fifteen ints per stage: 7 is the sky fill height, and 9, 10 and 11 are the normal, storm and
     * levelCount 1 sky palettes.
     */
    private static int[] itemStats;
    /**
     * Cost per item index 0..9. A lower cost ranks an active item higher in findBestIndex and
     * isTopActive.
     */
    private static int[] itemCosts;
    /**
     * Column 0 of row primaryEffect is the text id shown for id -14.
     */
    private static int[][] effectRefs;
    /**
     * indexMap, cropTable and colorTables each have 15 rows, and the byte arrays built later are
     * sized from cropTable.length.
     * Indexed by cropTable column 7, then by the car's colour.
     */
    static final int[][] indexMap;
    /**
     * Its length sizes levelCodes, carPatterns and levelData, and sets the row stride of the
     * upgradeStates block in the save record.
     */
    static final int[][] cropTable;
    private static int leftX;
    private static int centerX;
    private static int rightX;
    private static int bottomY2;
    /**
     * Row values. Bit 31 marks a flagged row, bit 30 selects the alternate text block, and the low
     * 28 bits are the id passed to drawText. Its length also sizes the arrays in allocateRows.
     */
    private static int[] listItems;
    /**
     * One array of draw records per resource index 0..27, null until loadTable fills it. Each
     * record holds the opcode at [0], x at [2], y at [3], then the opcode's own values from [5].
     * Entry tables indexed as [group][index][field]. Fields 2 and 3 are positions, and the later
     * fields hold sizes, alignments and colours, as the readers below show.
     */
    private static short[][][] compiledTables;
    /**
     * Parse-time records with the same shape as compiledTables; buildShortTable copies them
     * across.
     * Only field 0 is read. A value of 206 selects list mode in loadLevel.
     */
    private static short[][][] layoutsAlt;
    /**
     * Five sprite slots; initSlots fills 0, 2 and 3.
     * SpriteSheet sheets chosen by an entry's field 5. Sheet 0, frame 0 also gets markerSprite drawn
     * over it.
     */
    private static SpriteSheet[] bgSprites;
    static SpriteSheet markerSprite;
    /**
     * Records built by loadLevel. In list mode they form blocks of itemCount: four blocks of
     * sprite records (normal, selected, flagged, extra), then four blocks of matching text
     * entries. In fixed mode the sprite record and the text entry alternate.
     */
    private static short[][] layoutRecords;
    /**
     * The four style source rows used by list mode, copied by reference from
     * compiledTables[3][0..3].
     */
    private static short[][] listStyleRows;
    /**
     * SoundManager players indexed by a record's field 17. A slot stays null unless initAnim created
     * it.
     */
    private static SoundManager[] anims;
    /**
     * loadLevel resets drawStep and rowCursor to 0.
     */
    private static int drawStep;
    private static boolean bonusMode;
    /**
     * Row whose text paintRows skips. loadLevel sets it to -1, so every row's text draws.
     */
    private static int lastRow;
    private static int currentGroup;
    private static int currentIndex;
    private static int styleGroup;
    private static int lastIndex;
    private static int lastHover;
    /**
     * True for the fixed layout built from consecutive compiledTables rows. False for the
     * scrolling list built when layoutsAlt reports 206.
     */
    private static boolean initialized;
    /**
     * Drawing does not set the coordinates from here to hintY. drawEntity stores them when it
     * meets an entry whose field 18 is one of the negative marker ids, so each one keeps the value
     * from the last such entry painted.
     */
    private static int cursorBaseY;
    private static int cursorW;
    private static int backX;
    private static int backY;
    private static int charSpacing;
    private static int focusY;
    private static int slotRowX;
    private static int slotRowY;
    private static int cellSize;
    private static int cellGap;
    private static int menuIconX;
    private static int menuIconY;
    private static int columnOffset;
    private static int focusMargin;
    private static int[] mainMenuKeypadItems;
    private static int[] mainMenuFullTouchItems;
    private static int[] mainMenuTouchItems;
    private static int[][] menuItems;
    private static int[] characterMenuTexts;
    private static int[] altMenuItems;
    private static int[] statLabels;
    private static int[] statTotals;
    private static int[] stageFrames;
    static final int[] scoreThresholds;
    private static int viewportScaled;
    private static int baseScale;
    private static int[] scoreRowLabels;
    private static int[] optionsItemsWithReset;
    private static int[] optionsItems;
    private static int[] helpPageTexts;
    private static int[] pauseHelpTexts;
    private static boolean flagY;
    private static int[] extrasMenuItems;
    /**
     * Per slot: column 0 is a text id, 1 the normal icon frame, 2 the highlighted frame.
     */
    private static int[][] rankTable;
    /**
     * Holds clipped triangles as six ints each, three x,y pairs; commandCount counts the entries.
     * Six ints per queued triangle (x1,y1,x2,y2,x3,y3), and commandCount of them are filled.
     * Nothing checks capacity, and one clipTriangle call can add up to three triangles.
     */
    private static int[] commandBuffer;
    /**
     * Ascending score thresholds, where level k covers scores from levelSizes[k-1] up to
     * levelSizes[k]; the methods read indices 0 to 29.
     */
    private static int[] levelSizes;
    private static int[][] placeScores;
    private static int[][] ammoTable;
    private static int[][] armorTable;
    private static int[][] durationAlt;
    private static int[][] levelTable;
    private static int[] levelIds;
    /**
     * Entries equal to 3 are reset to 0 and queued as events when a stage is first cleared; the
     * current cell is set to 1 once the race ends.
     * State bytes in which the value 3 gets special handling: resetStates turns 3 into 1, and
     * hasPendingStates and countActiveStates count entries that are not 3.
     */
    private static byte[][] levelFlags;
    /**
     * The values 1 and 2 both count as available in the statistics; 2 also triggers the new marker
     * on the character menu.
     */
    private static byte[] carStates;
    private static byte[] bonusFlags;
    /**
     * Per slot, item and car: 0 shows a price and a blinking marker and opens a purchase, 1 can be
     * levelData, 3 is drawn with frame 21 and cannot be confirmed.
     * Indexed as [upgrade][level][character]; a 0 entry shows the new marker.
     */
    private static byte[][][] upgradeStates;
    private static int rowCount;
    private static int scriptKind;
    private static int secondPendingUnlock;
    private static int firstPendingUnlock;
    private static int currentOpcode;
    private static int scriptOffset;
    /**
     * Text ids for codes -1 and -2. A value of -1 in scriptMessageTextId leaves code -1 without text.
     */
    private static int scriptMessageTextId;
    /**
     * Frame used by entries with script id -2.
     */
    private static int scriptFrame;
    private static int scriptMessageTitleId;
    /**
     * Strings shown for codes -10, -11, -3 and -13 respectively.
     */
    private static String screenTitle;
    private static String hudTextB;
    private static String hudTextC;
    private static String selectedItemName;
    /**
     * Row of effectRefs used by code -14; -1 shows no text.
     */
    private static int primaryEffect;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int[] missionIds;
    private static int[] stageOrder;

    static {
        groundY = 204;
        cameraLane = 450;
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
        enemyLimits = new int[]{columnIndices[0] * 14, columnIndices[1] * 14, columnIndices[2] * 14};
        columnWidths = new int[]{5, 4, 3};
        tileMap = new int[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 3, 3, 3, 2, 2, 0, 1, 0, 1, 2, 2, 3, 3, 3, 5, 5, 5, 4,
                3, 2, 1, 0, 2, 3, 4, 5, 5, 5, 7, 6, 6, 5, 4, 3, 1, 3, 4, 5, 6, 6, 7, 7, 8, 8, 7, 6, 5, 4, 2, 2, 4, 5, 6,
                7, 8, 8, 9, 8, 7, 6, 5, 3, 2, 2, 3, 5, 6, 7, 8, 9, 9, 9, 8, 7, 6, 4, 1, 4, 6, 7, 8, 9, 9, 9};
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
        frameColors = new int[][] { { 4770008, 15790320, 15790320, 13164776, 13164776, 10531000, 4770008 }, { 4770008, 16711680, 16711680, 16711680, 16711680, 16711680, 4770008 }, { 4770008, 51200, 51200, 51200, 51200, 57360, 4770008 } };
        itemStats = new int[] { 2, 4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 7, 2, 0, 7, 0, 0, 0, 59, 0, 0, 0, 0, 0, 0, 0, 2, 5,
                0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 0, 6, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 0, 4, 0, 0, 0, 71, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 3, 0, 0, 0, 0, 1, 0, 0,
                0, 0, 0, 0, 8, 2, 0, 8, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9, 2, 0, 9, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
        itemCosts = new int[] { 0, 0, 0, 5, 0, 0, 0, 10, 0, 0 };
        effectRefs = new int[][] { { 208, 13, 13, 261 }, { 209, 11, 11, 263 }, { 212, 8, 8, 265 }, { 210, 10, 10, 267 }, { 211, 12, 12, 269 }, { 213, 14, 14, 271 }, { 214, 78, 78, 273 }, { 215, 80, 80, 275 }, { 216, 79, 79, 277 }, { 216, 79, 79, 277 } };
        indexMap = new int[][] { { 3, 1, 2 }, { 2, 4, 4 }, { 0, 4, 2 }, { 4, 0, 4 }, { 0, 1, 1 }, { 0, 2, 4, 1 }, { 0, 4, 1 }, { 1, 0, 2, 4 }, { 4, 2, 3, 5 }, { 0, 3, 0, 5 }, { 4, 4, 1, 5 }, { 4, 0, 2, 2 }, { 5, 1, 5, 3 }, { 4, 5, 1, 0 }, { 0 } };
        cropTable = new int[][] { { 174, 4, 40, 2, 9, 24, 55, 1, 2, 0, 1 }, { 182, 4, 47, 9, 16, 31, 55, 7, 9, 0, 3 }, { 188, 4, 52, 14, 21, 36, 55, 5, 14, 0, 3 }, { 179, 4, 45, 7, 14, 29, 55, 3, 7, 0, 3 }, { 173, 4, 38, 0, 7, 22, 55, 8, 0, 0, 3 }, { 172, 4, 39, 1, 8, 23, 55, 9, 1, 0, 3 }, { 186, 4, 50, 12, 19, 34, 55, 6, 12, 0, 3 }, { 183, 4, 48, 10, 17, 32, 55, 4, 10, 0, 3 }, { 185, 4, 43, 5, 12, 27, 55, 13, 5, 0, 3 }, { 175, 4, 41, 3, 10, 25, 55, 12, 3, 0, 3 }, { 184, 4, 49, 11, 18, 33, 55, 10, 11, 0, 3 }, { 178, 4, 44, 6, 13, 28, 55, 2, 6, 22000, 0 }, { 180, 4, 46, 8, 15, 30, 55, 0, 8, 28000, 0 }, { 176, 4, 42, 4, 11, 26, 55, 11, 4, 40000, 0 }, { 187, 4, 51, 13, 20, 35, 55, 14, 13, 50000, 0 } };
        // leftX, centerX, rightX and bottomY2 are computed once at class load from the BaseCanvas
        // width and height at that moment, so later changes to those sizes do not move them.
        leftX = BaseCanvas.viewWidth - 20;
        centerX = BaseCanvas.viewHeight - 60;
        rightX = BaseCanvas.viewHeight - 20;
        bottomY2 = BaseCanvas.viewWidth - 30;
        listItems = new int[10];
        compiledTables = null;
        layoutsAlt = null;
        bgSprites = null;
        markerSprite = null;
        layoutRecords = null;
        listStyleRows = null;
        anims = null;
        bonusMode = false;
        lastRow = -1;
        currentGroup = -1;
        currentIndex = -1;
        styleGroup = -1;
        lastIndex = -1;
        lastHover = -1;
        initialized = false;
        cursorBaseY = 170;
        cursorW = 51;
        backX = 8;
        backY = 76;
        charSpacing = 26;
        focusY = 44;
        slotRowX = 102;
        slotRowY = 61;
        cellSize = 225;
        cellGap = 76;
        menuIconX = 0;
        menuIconY = 176;
        columnOffset = 49;
        focusMargin = 18;
        mainMenuKeypadItems = new int[]{128, 127, 145, 126, 129, 130, 132};
        mainMenuFullTouchItems = new int[]{128, 127, 145, 126, 129, 1073741958, 1073742171, 130, 132};
        mainMenuTouchItems = new int[]{128, 127, 145, 126, 129, 1073741958, 130, 132};
        // The first column of menuItems holds the same ids as characterMenuTexts, and altMenuItems is the
        // first two of them; changeScreen uses these for screen 36.
        menuItems = new int[][]{{150, 6}, {148, 18}, {147, 43}, {161, 4}};
        characterMenuTexts = new int[]{150, 148, 147, 161};
        altMenuItems = new int[]{150, 148};
        statLabels = new int[]{141, 142, 154, 138};
        statTotals = new int[]{10, 40, 15, 3};
        stageFrames = new int[]{12, 13, 20, 15, 16, 19, 12, 17, 18, 19};
        scoreThresholds = new int[]{0, 2000, 5000, 10000};
        // 232 shifted left by 12 bits is 950272; baseScale is half of that, 475136.
        viewportScaled = 232 << 12;
        baseScale = viewportScaled / 2;
        scoreRowLabels = new int[] { 294, 295, 296, 297, 298, 299, 300, 301, 302, 303 };
        optionsItemsWithReset = new int[] { 16, 24, 152, 131, 25 };
        optionsItems = new int[] { 16, 24, 152, 131 };
        // helpPageTexts and pauseHelpTexts both have 16 entries and are set up side by side, so an index into one
        // lines up with the other.
        helpPageTexts = new int[] { 253, 254, 255, 256, 257, 258, 259, 261, 263, 269, 271, 267, 265, 273, 275, 277 };
        pauseHelpTexts = new int[] { 79, 80, 81, 82, 83, 84, 85, 86, 88, 94, 96, 92, 90, 98, 100, 102 };
        flagY = false;
        extrasMenuItems = new int[] { 138, 139 };
        rankTable = new int[][] { { 223, 27, 28 }, { 224, 29, 30 }, { 225, 33, 34 }, { 226, 35, 36 }, { 227, 41, 42 }, { 228, 25, 26 }, { 229, 39, 40 }, { 230, 23, 24 }, { 221, 31, 32 }, { 222, 37, 38 } };
        commandBuffer = new int[54];
        // An ascending list of 30 values; every value in levelTable also appears here.
        levelSizes = new int[] { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
        // placeScores, ammoTable, armorTable, durationAlt, levelTable and levelIds all have ten
        // rows, so one row index selects the matching entry in each.
        placeScores = new int[][] { { 30, 20, 10 }, { 80, 60, 40 }, { 40, 30, 20 }, { 60, 40, 20 }, { 50, 30, 20 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 }, { 100, 80, 60 } };
        ammoTable = new int[][] { { 45000, 30000, 15000 }, { 120000, 90000, 60000 }, { 60000, 45000, 30000 }, { 90000, 60000, 30000 }, { 50000, 30000, 20000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 }, { 200000, 150000, 90000 } };
        armorTable = new int[][] { { 60, 90000 }, { 60, 90000 }, { 80, 150000 }, { 80, 150000 }, { 80, 150000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 }, { 100, 200000 } };
        // In every row of durationAlt the second value is 1500 times the first, for example 20 and
        // 30000, and 0 and 0.
        durationAlt = new int[][] { { 20, 30000 }, { 20, 30000 }, { 30, 45000 }, { 0, 0 }, { 30, 45000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 }, { 40, 60000 } };
        levelTable = new int[][] { { 0, 10, 30, 100, 240 }, { 220, 360, 530, 800, 1000 }, { 50, 60, 190, 330, 440 }, { 420, 560, 730, 1200, 1600 }, { 125, 140, 300, 500, 620 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 }, { 700, 900, 1400, 1800, 2000 } };
        levelIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        levelFlags = new byte[10][5];
        // carStates and upgradeStates depend on cropTable already being built, since their sizes come
        // from cropTable.length (15).
        carStates = new byte[cropTable.length];
        bonusFlags = new byte[3];
        upgradeStates = new byte[8][3][cropTable.length];
        rowCount = 0;
        scriptKind = 0;
        secondPendingUnlock = -1;
        firstPendingUnlock = -1;
        currentOpcode = -1;
        scriptOffset = 0;
        scriptMessageTextId = -1;
        scriptFrame = 0;
        scriptMessageTitleId = -1;
        screenTitle = "";
        hudTextB = "";
        hudTextC = "";
        selectedItemName = "";
        primaryEffect = -1;
        clipX = 16;
        clipY = 159;
        clipW = 210;
        missionIds = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        stageOrder = new int[]{3, 4, 5, 6, 7, 8, 4, 9, 6, 3};
    }

    /**
     * Order matters here: changeScreen(1) writes previousScreen from the still-zero currentScreen,
     * so the lines after it set previousScreen, lastMenu and lastSelection back to -1 and
     * screenStep to 0. When this runs, menuDepth is still 0, so the menu search in changeScreen
     * does not run and menuStack is never read. Screen 1 then falls to the default case. The
     * font slot offsets set at the end are the same ones resetLayout sets again later.
     */
    GameScreen(Object menuCanvas, Object activityRef) {
        super(menuCanvas, activityRef);
        changeScreen(1);
        previousScreen = -1;
        lastMenu = -1;
        lastSelection = -1;
        screenStep = 0;
        SpriteSheet.setMode(3);
        SpriteSheet.setSlotOffset(0, 30);
        SpriteSheet.setSlotOffset(2, 50);
        SpriteSheet.setSlotOffset(1, 50);
    }

    /**
     * Resets fonts 0, 2 and 1 first and then sets their offsets again, so the values match the
     * ones the constructor set.
     */
    private static void resetLayout() {
        SpriteSheet.resetSlot(0);
        SpriteSheet.resetSlot(2);
        SpriteSheet.resetSlot(1);
        SpriteSheet.setSlotOffset(0, 30);
        SpriteSheet.setSlotOffset(2, 50);
        SpriteSheet.setSlotOffset(1, 50);
    }

    /**
     * Applies a full screen change. The menu search reads menuDepth as its bound on each pass.
     * Once a match at index j sets menuDepth to j, the next pass fails, so only the first match is
     * kept. For example, if the bound is 5 and menuStack[2] matches, menuDepth becomes 2 and
     * the loop stops. Only screens 14, 16, 18, 36, 46, 55, 56, 57 and 59 load a list and level
     * here. All other screens change only the state at the end.
     */
    private static void changeScreen(int screen) {
        dirty = true;
        // Select the menu entry that belongs to the new screen
        for (int j = 0; j < menuDepth; j++) {
            if (menuTree[menuStack[j]][0] == screen) {
                menuDepth = j;
                currentMenuId = menuStack[menuDepth];
            }
        }
        switch (screen) {
            case 14: {
                setListItems(-1, barHeights, 10);
                loadLevel(0, 7, 0, 3, 0, 4);
                break;
            }
            case 16: {
                // Chooses the list by the device: full touch gives mainMenuFullTouchItems, touch gives mainMenuTouchItems, and a
                // keypad gives mainMenuKeypadItems.
                int[] touchItems = Device.isTouch() && Device.isFullTouch() ? mainMenuFullTouchItems : (Device.isTouch() ? mainMenuTouchItems : mainMenuKeypadItems);
                setListItems(-1, touchItems, 10);
                loadLevel(0, 2, 0, 3, 0, 4);
                break;
            }
            case 18: {
                // With pending states the list is optionsItemsWithReset, which is optionsItems plus one more entry;
                // otherwise it is the four entries of optionsItems.
                if (hasPendingStates()) {
                    setListItems(-1, optionsItemsWithReset, 10);
                } else {
                    setListItems(-1, optionsItems, 10);
                }
                loadLevel(0, 24, 0, 3, 0, 4);
                break;
            }
            case 36: {
                if (!bonusMode) {
                    setListItems(-1, characterMenuTexts, 10);
                    loadLevel(3, 13, 1, 3, 0, 4);
                    // These writes touch menuChoices at menuDepth and at menuDepth + 1, so
                    // menuChoices must have an entry after the one the menu search chose.
                    menuChoices[menuDepth] = 3;
                    menuChoices[menuDepth + 1] = 3;
                } else {
                    setListItems(-1, altMenuItems, 10);
                    loadLevel(0, 21, 0, 3, 0, 4);
                    menuChoices[menuDepth] = 0;
                    menuChoices[menuDepth + 1] = 0;
                }
                break;
            }
            case 46: {
                setListItems(-1, extrasMenuItems, 10);
                loadLevel(0, 12, 0, 3, 0, 4);
                break;
            }
            case 55: {
                setListItems(-1, enemyTypes, 10);
                loadLevel(0, 25, 0, 3, 0, 4);
                menuChoices[menuDepth] = 0;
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
        // Drawing starts again at step 0, and the frame clock is restarted so the old screen's work is
        // not counted as frame time.
        drawStep = 0;
        BaseCanvas.restartFrameClock();
    }

    /**
     * Changes the screen without the menu search, the list and level loading, the previousScreen
     * update, the dirty flag, the drawStep reset or the frame clock restart; only the screen id, the step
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

    private static void drawText(String text, int slot, int x, int y, int anchor) {
        // Draws one pixel below the y that was passed in, using the font in the given slot on the
        // shared canvas graphics.
        panels[slot].drawString(BaseCanvas.graphics, text, x, y + 1, anchor);
    }

    /**
     * Breaks the text into lines that fit the given width using the slot's font, then draws those
     * lines at x, y with the given line limit and anchor.
     */
    private static void drawTextStyled(String text, int slot, int x, int y, int width, int maxLines, int anchor, boolean wrap) {
        SpriteSheet panel = panels[slot];
        short[] layout = panel.layout(text, width, false);
        panel.drawLayout(BaseCanvas.graphics, text, layout, x, y, 0, maxLines, anchor, -1);
    }

    /**
     * Gets the width by setting the text on the font and then reading the static
     * SpriteSheet.textWidth, which measure fills in.
     */
    private static int measureText(String text, int slot) {
        SpriteSheet panel = panels[slot];
        panel.measure(text, null);
        return SpriteSheet.textWidth;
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
        labels = new int[length = (text = BaseCanvas.getText(283)).length()][3];
        int step = 40;
        // leftPos and rightPos begin one pixel either side of the center; a middle character moves
        // each of them out by half its width.
        int leftPos = -1;
        int rightPos = 1;

        for (int i = length >> 1; i < length; i++) {
            char ch = text.charAt(i);
            SpriteSheet font = panels[1];
            font.measure(String.valueOf(ch), null);
            int w1 = SpriteSheet.textWidth;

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
                SpriteSheet font2 = panels[1];
                font2.measure(String.valueOf(ch2), null);
                int w2 = SpriteSheet.textWidth;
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

    /*
     * Holds the game's shared static state and the routines that load it, save it, format it and draw
     * it. Car stats and price tables come from sections of resource "/2", and track shapes, tiles and
     * curves come from "/3". Each loader runs openPack, then selectSection per section, then
     * closePack, so it reads a stream left open by BaseCanvas. setMasterVolume clears the progress
     * fields and saveGame packs them into the "F5" record at fixed offsets. Per-frame code fills and
     * draws the segment queues, the HUD message and the screen-shake scroll. All fields are static, so
     * every method shares one copy of each.
     */

    /**
     * Threshold compared with player.lap in shouldRefresh when item 7 is the cheapest active item.
     * Upper lap bound for weather interpolation and for type-10 triggers; a player lap above it
     * stops both.
     * Multiplied by segmentCount in loadStageTrack to give marginY.
     * Caps the lap number shown and selects the total-laps frame, 35 + animTiming.
     */
    static int animTiming;
    static int menuIndex;
    /**
     * Three durations run through toFixedScale from the raw values 400, 300 and 200, so later
     * entries are shorter.
     * Three values, each run through toFixedScale, falling from 400 to 300 to 200.
     * Values are in the 4096-per-unit scale of toFixedScale: 400, 300 and 200 become 1638, 1228
     * and 819.
     * Computed once at class initialisation by passing 400, 300 and 200 through toFixedScale, giving
     * three entries.
     */
    public static final int[] difficultyTimes = {toFixedScale(400), toFixedScale(300),
            toFixedScale(200)};
    /**
     * Fixed-point time step for this frame. The screens add it to animTimer and subtract it from
     * timeoutTimer and timeRemaining.
     */
    static int frameDelta;
    /**
     * Scratch array that measure fills and measureSpriteWidth reads; it needs at least three
     * entries, since indexes 0 and 2 are used.
     */
    private static int[] bounds;
    /**
     * Text id of the HUD message; -1 means no message, and drawHud returns at once.
     */
    private static int hudMessageId;
    /**
     * Time left on the HUD message, lowered by frameDelta as drawHud runs.
     */
    private static int hudMessageTimer;
    static boolean paused;
    private static boolean raceWon;
    /**
     * Ten slots of three 30-entry arrays: a raw short, then two fixed-point values scaled in
     * loadTrackData.
     */
    private static int[][][] curveData;
    static boolean extraLatin;
    /**
     * Fifteen rows of four values read by loadTrackTable into indexes 1, 3 and 0; index 2 is never
     * written there.
     * Indexed as [tier][kind], where the tier comes from column 8 of cropTable.
     */
    private static int[][] basePrices;
    /**
     * Per-level tables whose first entry is always 0, followed by the values read from the
     * resource.
     */
    private static int[][] tierThresholds;
    private static int[][] tierThresholdScales;
    /**
     * Eight rows of seven-short records; field 1 of each record is multiplied by 1000 at load.
     * Indexed as [slot 0..7][option][column]; drawPriceBar reads column 3 + kind of each option
     * as a percentage bonus.
     * Per slot and item: column 0 is a text id and column 2 the price.
     * Indexed as [slot][level - 1][column]: column 5 is a discount percentage, and column kind + 3
     * is a surcharge percentage.
     */
    private static int[][][] modifierTable;
    /**
     * One row of 8 bytes per cropTable entry. Screen 1 allocates it and screen 2 restores it from
     * the save record, starting at byte 453.
     * Per car and slot: 0 means nothing fitted, n means item n - 1 of modifierTable for that slot.
     */
    static byte[][] levelData;
    /**
     * Indexed by currentSprite and by fixed slots in this method: 3 for rain drops, 67 for the sky
     * anchor overlay and 77 for tile animations.
     */
    static SpriteSheet[] sprites;
    private static short[] hudOffsets;
    private static int cameraDepth;
    static int stageIndex;
    /**
     * Picks text 353 + currentRow for id -4, 363 + currentRow for id -12, and the bonusEntries row
     * for ids -7 and -8.
     * Selects the bonusEntries row whose first value picks the tint used by buildFrames.
     */
    private static int currentRow;
    private static int currentCol;
    static int segmentCount;
    /**
     * Indexed [stageIndex][areaIndex][k]; paint reads only k = 1 to 3 as the three target
     * thresholds.
     */
    static int[][][] areaData;
    /**
     * Flattened line records, three ints per line; blockCounts holds the line count for each
     * shape.
     * Per stage and area, a flat list of triples (level, lap, segment); blockCounts gives how
     * many triples each list holds.
     */
    private static int[][][] weatherKeys;
    private static int[][] blockCounts;
    /**
     * Flattened tile records, nine ints per tile; blockTileCounts holds the tile count for each
     * shape.
     * Holds records of 9 ints per tile, indexed [stage][area]. Element 0 of a record is the tile
     * type, and loadLevel rewrites element 7 of every record.
     * Per stage and area, 9 ints per tile: 0 type, 1 model, 3 lap reference, 5 and 6 draw
     * parameters, 7 state, 8 animation frame counter.
     * Nine ints per tile; blockTileCounts gives how many records each stage and area holds.
     */
    static int[][][] trackTiles;
    // [stage][area][ element ]
    private static int[][] blockTileCounts;
    /**
     * Formatted through formatMoney for text id -5.
     */
    static long gold;
    private static long distanceBase;
    static int levelIndex;
    private static int rankIndex;
    private static int energy;
    /**
     * Best place per row and column, where 0 is first; it is only ever lowered, and each lowering
     * is saved.
     * In the statistics, column 0 of each row and columns 1 onward are counted separately; entries
     * equal to 3 are not counted.
     */
    private static byte[][] cellGrid;
    /**
     * Laid out like cellGrid, since resetState walks both with cellGrid's bounds; -1 marks an
     * empty slot.
     * -1 marks a slot with no recorded result yet.
     */
    private static long[][] slotScores;
    /**
     * The entry at index 7, taken modulo 8, selects which of the eight player pools an animated
     * entry uses.
     */
    static int[] rowSegment;
    /**
     * Entry count of each queue in rowEntities, one per relative segment; insertSorted only adds to
     * it.
     * Entity counts per row, cleared at the start of each frame before the entities are queued.
     */
    private static short[] rowEntityCount;
    private static Entity[][] rowEntities;
    private static String playerName;
    static int currentLevel;
    private static int selectedCar;
    /**
     * Per-car indexes into colorTables for that car and into backgroundColors.
     */
    private static byte[] levelCodes;
    private static byte[] carPatterns;
    static int chosenCarouselEntry;
    private static int maxBaseScale = 127 << 12;
    /**
     * Selects the branch in createSprite: 0 for panels, 1 for sprite slots, and -1 before any
     * load.
     * Set to 2 right before each createSprite call in load steps 59–63.
     */
    private static int loadMode = -1;
    private static int scrollDuration;
    private static int scrollTimer;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollActive;
    /**
     * A new scroll replaces a running one only when its priority is at least this value.
     */
    private static int scrollPriority;
    private static int baseScore;
    // score units into the current level
    private static int levelBarFill;
    private static boolean closing;

    /**
     * Draws one character per labels row on the fixed line y = 122. startX carries over between
     * rows, so an adjustment of 1 shifts this label and every later one left by 2, and an
     * adjustment of -1 shifts them right by 1. For example, a row {65, 10, 1} lowers startX by 2
     * and draws at startX + 11 with anchor 20.
     */
    private static void drawLabels(int x, int y, int startX, int startY) {
        if (labels == null) {
            return;
        }
        for (int index = 0; index < labels.length; index++) {
            // Column 0 holds a character code, so each label is a single character.
            String label = String.valueOf((char) labels[index][0]);
            int offset = labels[index][1] + labels[index][2];
            // The anchor is 17 when there is no adjustment, 20 for a positive one and 24 for a
            // negative one.
            int anchor = 17;
            if (labels[index][2] > 0) {
                if (labels[index][2] == 1) {
                    startX -= 2;
                }
                anchor = 20;
            } else if (labels[index][2] < 0) {
                if (labels[index][2] == -1) {
                    startX++;
                }
                anchor = 24;
            }
            panels[1].setPalette(0);
            drawText(label, 1, startX + offset, 122, anchor);
        }
    }

    // Serialises the game state into the "F5" record.
    private static void saveGame() {
        byte[] data;
        (data = new byte[SaveLayout.recordSize])[0] = 0;
        data[1] = (byte) (extraLatin ? 1 : 0);
        writeInt(data, SaveLayout.offsetChosenCarouselEntry, chosenCarouselEntry);
        writeInt(data, SaveLayout.offsetCurrentLevel, selectedCar);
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
        BaseCanvas.copyBytes(carStates, 0, data, SaveLayout.offsetCarStates, SaveLayout.carStatesLength);
        BaseCanvas.copyBytes(levelCodes, 0, data, SaveLayout.offsetLevelCodes, SaveLayout.levelCodesLength);
        BaseCanvas.copyBytes(carPatterns, 0, data, SaveLayout.offsetFlagsB, SaveLayout.flagsBLength);
        BaseCanvas.copyBytes(bonusFlags, 0, data, SaveLayout.offsetBonusFlags, 3);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                // The stride for each i is 3 * cropTable.length, which assumes every
                // upgradeStates[i][j] row is cropTable.length bytes long.
                BaseCanvas.copyBytes(upgradeStates[i][j], 0, data, SaveLayout.offsetUpgradeStates + i * 3 * cropTable.length + j * upgradeStates[i][j].length, upgradeStates[i][j].length);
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
        selectedCar = 0;
        chosenCarouselEntry = -1;
        baseScore = 0;
        energy = 0;
        levelBarFill = 0;
        levelIndex = 1;
        rankIndex = 0;
        gold = 0L;
        distanceBase = 0L;
        playerName = null;
        currentCol = 0;
        currentRow = 0;
        stageIndex = 0;
        closing = false;
        for (int i = 0; i < levelCodes.length; i++) {
            levelCodes[i] = 0;
            // Both arrays are cleared with levelCodes' length, so carPatterns must be at least
            // that long.
            carPatterns[i] = 0;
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
        for (int i = 0; i < carStates.length; i++) {
            // Each carStates entry takes column 10 of the matching cropTable row, truncated to a
            // byte.
            carStates[i] = (byte) cropTable[i][10];
        }
        for (int i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = 3;
        }
        for (int i = 0; i < levelFlags.length; i++) {
            for (int j = 0; j < levelFlags[i].length; j++) {
                levelFlags[i][j] = 3;
            }
        }
        for (int i = 0; i < upgradeStates.length; i++) {
            for (int j = 0; j < upgradeStates[i].length; j++) {
                for (int k = 0; k < upgradeStates[i][j].length; k++) {
                    upgradeStates[i][j][k] = 3;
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
            BaseCanvas.openPack("/2");
            BaseCanvas.selectSection(section);
            // Skips the first four bytes of the section.
            BaseCanvas.skip(4);
            if (car.kind == 3) {
                car.maxVelocity = toAngleFixed(BaseCanvas.readShort());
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
                car.maxVelocity = toAngleFixed(calcCarStat(currentLevel, 0, levelData[currentLevel]));
                car.thresholds = buildThresholds(currentLevel, levelData[currentLevel], true);
                car.thresholdScale = buildThresholdScales(currentLevel, levelData[currentLevel], true);
            }
            // The two caps are offsets added to maxVelocity.
            car.boostCapLow = car.maxVelocity + toAngleFixed(BaseCanvas.readShort());
            car.boostCapMid = car.maxVelocity + toAngleFixed(BaseCanvas.readShort());
            // Extends the step from the first cap to the second by the same amount again. For
            // example, caps of 100 and 150 give 200.
            car.boostCapHigh = car.boostCapMid + (car.boostCapMid - car.boostCapLow);
            // Shifted left 12 into the same 12-bit fixed point the other loaders use.
            car.decelRate = BaseCanvas.readShort() << 12;
            // This short is read only to move past it.
            BaseCanvas.readShort();
            int turnRaw = BaseCanvas.readByte() & 0xFF;
            // Converts a 0..255 degree value into BaseCanvas.fullCircle; 90 gives a quarter of
            // fullCircle.
            car.turnRate = (turnRaw * BaseCanvas.fullCircle) / 360;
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
            BaseCanvas.closePack();
            return;
        } catch (Exception ex) {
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
        panels[slot].setCharMap(hudOffsets);
    }

    private static void loadSpeedTable() {
        BaseCanvas.openPack("/2");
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
        BaseCanvas.closePack();
    }

    /**
     * Reads sections 0..14 of "/2" in turn. Each starts with three shorts, then two counted short
     * lists. Those are the same bytes loadCarData skips for cars that are not kind 3.
     */
    private static void loadTrackTable() {
        BaseCanvas.openPack("/2");
        basePrices = new int[15][4];
        tierThresholds = new int[15][];
        tierThresholdScales = new int[15][];
        for (int level = 0; level < 15; level++) {
            BaseCanvas.selectSection(level);
            basePrices[level][1] = BaseCanvas.readShort();
            basePrices[level][3] = BaseCanvas.readShort();
            basePrices[level][0] = BaseCanvas.readShort();
            int count = BaseCanvas.readByte() & 0xFF;
            tierThresholds[level] = new int[count + 1];
            tierThresholds[level][0] = 0;
            for (int j = 0; j < count; j++) {
                tierThresholds[level][j + 1] = BaseCanvas.readShort();
            }
            int count2 = BaseCanvas.readByte() & 0xFF;
            tierThresholdScales[level] = new int[count2 + 1];
            tierThresholdScales[level][0] = 0;
            for (int k = 0; k < count2; k++) {
                tierThresholdScales[level][k + 1] = BaseCanvas.readShort();
            }
        }
        BaseCanvas.closePack();
    }

    /**
     * Builds the track tables for nine areas from "/3". Each area holds a count of shapes. Each
     * shape has counted line records, counted tile records and counted 7-byte records that are
     * skipped, then 30 curve points. The curve values are divided by a scale from baseScale and
     * maxBaseScale, so both must be set before this runs.
     */
    private static void loadTrackData() {
        areaData = new int[9][][];
        weatherKeys = new int[9][][];
        blockCounts = new int[9][];
        trackTiles = new int[9][][];
        blockTileCounts = new int[9][];
        curveData = new int[10][3][];
        int scale = BaseCanvas.computeScale(baseScale, maxBaseScale);
        BaseCanvas.openPack("/3");
        for (int area = 0; area < 9; area++) {
            BaseCanvas.selectSection(area);
            int shapeCount = BaseCanvas.readByte() & 0xFF;
            areaData[area] = new int[shapeCount][10];
            weatherKeys[area] = new int[shapeCount][];
            blockCounts[area] = new int[shapeCount];
            trackTiles[area] = new int[shapeCount][];
            blockTileCounts[area] = new int[shapeCount];
            for (int shape = 0; shape < shapeCount; shape++) {
                int lineCount = BaseCanvas.readByte() & 0xFF;
                blockCounts[area][shape] = lineCount;
                weatherKeys[area][shape] = new int[lineCount * 3];
                for (int line = 0; line < lineCount; line++) {
                    weatherKeys[area][shape][line * 3] = BaseCanvas.readShort();
                    // The middle field of each line is an unsigned byte; the other two are shorts.
                    weatherKeys[area][shape][line * 3 + 1] = BaseCanvas.readByte() & 0xFF;
                    weatherKeys[area][shape][line * 3 + 2] = BaseCanvas.readShort();
                }
                // A shape with no lines gets one line {0, 1, 0}, so code that reads the first
                // record still finds data.
                if (weatherKeys[area][shape] == null || weatherKeys[area][shape].length == 0) {
                    weatherKeys[area][shape] = new int[3];
                    weatherKeys[area][shape][0] = 0;
                    weatherKeys[area][shape][1] = 1;
                    weatherKeys[area][shape][2] = 0;
                }
                int tileCount = BaseCanvas.readByte() & 0xFF;
                blockTileCounts[area][shape] = tileCount;
                trackTiles[area][shape] = new int[tileCount * 9];
                for (int tile = 0; tile < tileCount; tile++) {
                    trackTiles[area][shape][tile * 9] = BaseCanvas.readByte() & 0xFF;
                    trackTiles[area][shape][tile * 9 + 1] = (short) BaseCanvas.readShort();
                    trackTiles[area][shape][tile * 9 + 2] = (short) BaseCanvas.readShort();
                    trackTiles[area][shape][tile * 9 + 3] = (short) BaseCanvas.readShort();
                    trackTiles[area][shape][tile * 9 + 4] = (short) BaseCanvas.readShort();
                    trackTiles[area][shape][tile * 9 + 5] = (short) BaseCanvas.readShort();
                    trackTiles[area][shape][tile * 9 + 6] = (short) BaseCanvas.readShort();
                    // Slots 0..6 come from the file and slot 8 is zeroed; slot 7 keeps the array
                    // default of 0.
                    trackTiles[area][shape][tile * 9 + 8] = 0;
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
                    // The signed byte is moved into 12-bit fixed point and divided by the scale.
                    curveData[area + slot][1][k] = BaseCanvas.fixedDivide(rawA << 12, scale);
                    int rawB = readSignedByte();
                    curveData[area + slot][2][k] = BaseCanvas.fixedDivide(rawB << 12, scale);
                }
            }
        }
        BaseCanvas.closePack();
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
        return -16777216 + (red << 16) + (green << 8) + blue;
    }

    /**
     * Loads a sprite slot from "/10" only the first time it is needed; later calls reuse the
     * cached sheet.
     */
    private static void ensureSpriteLoaded(int spriteId) {
        if (sprites[spriteId] == null) {
            BaseCanvas.openPack("/10");
            loadSpriteSlot(spriteId, false);
            BaseCanvas.closePack();
        }
    }

    /**
     * Builds a sheet from the bytes for spriteId. When loadMode is 1 and the id is the one paired
     * with the current stageIndex (for example 59 with stage 3), every frame's cell is set to (0,
     * -1, -1) and the sheet is marked ready. Every other sheet gets setMode(loadMode).
     */
    private static SpriteSheet createSprite(int spriteId, int variant, int extra) {
        SpriteSheet sprite;
        (sprite = new SpriteSheet()).load(BaseCanvas.loadResource(spriteId), 0);
        if ((spriteId == 62 && stageIndex == 0 || spriteId == 61 && stageIndex == 1 || spriteId == 63 && stageIndex == 2 || spriteId == 59 && stageIndex == 3 || spriteId == 60 && stageIndex == 4 || spriteId == 58 && stageIndex == 5 || spriteId == 64 && stageIndex == 6 || spriteId == 66 && stageIndex == 7 || spriteId == 65 && stageIndex == 8) && loadMode == 1) {
            for (int frame = 0; frame < sprite.paletteCount; frame++) {
                sprite.invalidateImages(frame, 0, -1, -1);
            }
            sprite.setCached(true);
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
     * at duration.
     */
    static void queueScroll(int duration, int targetX, int targetY, int priority) {
        if (scrollTimer <= 0 || scrollPriority <= priority) {
            scrollDuration = duration;
            scrollTargetX = targetX;
            scrollTargetY = targetY;
            scrollPriority = priority;
            scrollActive = 1;
            scrollTimer = duration;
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
    static String formatTime(long millis, int mode) {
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
        return new StringBuffer().append("").append(thousands).append(" ").append(BaseCanvas.getText(16)).toString();
    }

    /**
     * Draws the HUD message hudMessageId in one of two styles and counts hudMessageTimer down by
     * frameDelta. Phase 0 draws plain text with panel 2, then lowers the timer and hides the
     * message once it is negative, unless raceWon is set. Phase 1 draws a boxed message with an
     * icon and checks the timer before lowering it.
     */
    private static void drawHud(int baseY, int phase) {
        if (hudMessageId == -1) {
            return;
        }
        if (phase == 0) {
            panels[2].setPalette(1);
            drawText(BaseCanvas.getText(hudMessageId), 2, 120, baseY + 4, 3);
            // raceWon keeps the message on screen after the timer runs out.
            if ((hudMessageTimer -= frameDelta) < 0 && !raceWon) {
                hudMessageId = -1;
                return;
            }
        } else if (phase == 1) {
            BaseCanvas.graphics.setColor(16777215);
            // The white rectangle, then a fill inset by one pixel, leave a one-pixel border around
            // a 198 x 28 box.
            BaseCanvas.graphics.fillRect(20, baseY - 4, 200, 30);
            BaseCanvas.graphics.setColor(2650256);
            BaseCanvas.graphics.fillRect(21, baseY - 4 + 1, 198, 28);
            SpriteSheet iconSheet = sprites[76];
            // Frame 8 of sprites[76] is drawn at x 205, so that slot must already be loaded.
            iconSheet.paintFrame(BaseCanvas.graphics, 8, 205, baseY + 5, 0, 0, 0);
            panels[1].setPalette(0);
            // In this phase the message is cleared before any text is drawn, once the timer is
            // negative.
            if (hudMessageTimer < 0) {
                hudMessageId = -1;
                return;
            }
            drawText(BaseCanvas.getText(hudMessageId), 1, 120, baseY + 4, 17);
            hudMessageTimer -= frameDelta;
        }
    }

    /**
     * Draws frame frameId at (drawAtX, drawAtY), then measures the sheet into bounds and returns |left| + |right|.
     * For example, bounds of -12 and 20 give a width of 32. Drawing is a side effect of every
     * call.
     */
    static int measureSpriteWidth(SpriteSheet sprite, int flags, int frameId, int drawAtX, int drawAtY) {
        sprite.paintFrame(BaseCanvas.graphics, frameId, drawAtX, drawAtY, 0, 0, 0);
        sprite.getFrameRect(bounds, frameId, 0, 0, 0, false);
        return Math.abs(bounds[0]) + Math.abs(bounds[2]);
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
            int min = Math.min(Math.max(leftA, leftB) + 32, right);
            if (left < min) {
                BaseCanvas.graphics.setColor(color);
                clipToVisible(left, top, min - left, bottom - top);
            }
        }
        if (!skipRight) {
            int max = Math.max(Math.min(leftA + widthA, leftB + widthB) - 32, left);
            if (right > max) {
                BaseCanvas.graphics.setColor(color);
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
        // Counts segments ahead of rowSegment[0], wrapping around the track. For example, with
        // segmentCount 100, segment 2 seen from segment 98 is 4 ahead.
        if ((relSeg = car.segment - rowSegment[0]) < 0) {
            relSeg += segmentCount;
        }
        // Cars up to 7 segments ahead are kept, and those in segment 7 only when their offset is
        // below cameraDepth. car.project must also succeed.
        if ((relSeg < 7 || (relSeg == 7 && car.offset < cameraDepth)) && car.project(relSeg)) {
            short count = rowEntityCount[relSeg];
            Entity[] queue = rowEntities[relSeg];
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
                rowEntityCount[relSeg]++;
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
                BaseCanvas.openPack("/5");
                hudOffsets = (short[]) BaseCanvas.getResource(0);
                reloadSprites();
                BaseCanvas.closePack();
            }
            BaseCanvas.graphics.setColor(0);
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
            BaseCanvas.drawRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
            panels[0].setPalette(0);
            panels[0].setMode(0);
            // The message is anchored at half the screen width and height.
            panels[0].drawString(BaseCanvas.graphics, "THIS GAME CAN NOT\n RUN IN LANDSCAPE MODE.", screenWidth >> 1, screenHeight >> 1, 3);
            dirty = true;
            return;
        } catch (Exception ex) {
            BaseCanvas.graphics.setColor(0);
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
            BaseCanvas.drawRect(BaseCanvas.graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
    }

    /*
     * Holds almost all menu and race state for the game canvas in static fields, and drives screens
     * through them. sizeChanged picks landscape or portrait handling and calls handleHide or handleShow. Each
     * frame the menu routines read and write the shared selection in menuChoices[0]. loadLevel resets
     * every per-race field and then switches to screen 50. The drawing helpers below need their arrays
     * set up first (initEnemies before drawEnemies, loadLevel or spawnSparkle before drawSparkles),
     * and they keep translateX/translateY equal to the back buffer's total translation so that clip
     * coordinates can be given in screen space.
     */

    private static int blinkTimer;
    /**
     * Set when the main menu opens screen 56; runOptionsMenu then moves its selection back to the
     * first entry once and clears the flag.
     * Starts true. Most menu screens reset their cursor or page when they see it set and clear it.
     * Code that leaves a menu sets it again so the next menu starts fresh.
     * True until a screen's first frame runs its setup; the field screen, the map screen and
     * runMenuChoice all clear it, and leaving a screen sets it again.
     * Starts true so the first frame of drawScoreList or drawFinalScore runs its setup. Both clear
     * it and set it back to true when the screen is confirmed, so the next visit sets up again.
     * Set to true whenever a menu is left, so the next update call reloads its selection and
     * preview copies.
     * Starts true so that the first screen shown runs its initialisation.
     */
    private static boolean initPending = true;
    /**
     * Setting element 0 makes the main-menu transition finish on the next frame.
     */
    private static boolean[] choiceFlags;
    private static int levelStep;
    static String currentName;
    static int frameIndex;
    static int cameraX;
    private static int finishSlideX;
    private static int placeZoomStep;
    static boolean soundOn;
    /**
     * Must be nonzero while hudFlags bit 0x40 is set, because it divides both bar positions; below
     * 50 the easing step is 0.
     */
    private static int maxProgress;
    /**
     * Clamped to 0..maxProgress on every paint before barDisplay eases toward it.
     */
    static int bonus;
    private static int cameraTargetX;
    /**
     * Countdown in frameDelta units that runs only while no dialog is active; when it reaches
     * zero, rewardTextId goes back to -1.
     */
    private static int rewardTextTimer;
    /**
     * Set back to -1 by loadLevel at the start of every race.
     * Holds 48 + the type of the last reward that claimed rewardTextTimer; starting at -1 means the
     * first reward of any non-negative type always claims it.
     * -1 means nothing is selected; any other value is the text id of the race banner.
     */
    private static int rewardTextId = -1;
    static int cursorX;
    static int cursorY;
    /**
     * Remaining dialog time; while it is positive and the race is running, frameDelta is cut to a
     * third for the rest of the frame.
     */
    private static int dialogState;
    private static boolean dialogActive;
    /**
     * Grows by 8 per paint up to 40 while fadeIn is set, and shrinks by 8 down to 0 otherwise;
     * the bottom bar does the same in steps of 7 up to 35.
     */
    private static int nextTarget;
    private static int bonusTimer;
    static boolean fadeIn;
    /**
     * 3D projection distance
     * Projection constant: scale = (focalLength << 12) / depth, then fixedToInt(coordinate *
     * scale) gives the screen offset from centre.
     */
    static int focalLength;
    private static int cameraHeight;
    static int flashTimer;
    static int gridHeight;
    static int ammoCount;
    static int yawOffset;
    static int cameraYaw;
    private static int basePitch;
    /**
     * drawEffects allocates new players only while previousSegment differs from currentSegment.
     * Segment the row walk starts from; the road pass restarts from it too.
     */
    private static int currentSegment;
    private static int camSideX;
    private static int cameraHeightOffset;
    private static int lastSegment;
    static int baseSpeed;
    static int hudTimer;
    /**
     * Vertical screen position of the projection centre
     * Screen y of zero height; projected heights are subtracted from it.
     */
    static int horizonY;
    static int roadHalfWidth;
    static int[] segmentCurve;
    static int scrollDirection;
    static int areaIndex;
    /**
     * Read from weatherKeys in loadLevel. A value of 140 or more allows the lightning roll, 155 or
     * more sets raining, and drawEnemies handles weatherLevel - 155 columns.
     */
    private static int weatherLevel;
    static boolean raining;
    static boolean lightning;
    /**
     * Rewritten on every shouldRefresh call unless item 2 is active.
     */
    static int comboCount;
    private static int currentCount;
    static int auxCount;
    static int bounceChainTimer;
    static String flashText;
    static int enemyCount;
    static int bonusStage;
    static int extraCount;
    static int bonusPoints;
    static int missionCount;
    static int prevAmmo;
    /**
     * Running total that addScore raises or lowers and updateRaceEnd cuts by a quarter or a half;
     * hit deductions in addScore are capped at its current value.
     */
    static long distanceBias;
    private static int cameraPos;
    private static int cursorStep;
    private static int spriteCounter;
    static Entity[] actors;
    static Entity player;
    static Entity trafficCar;
    static Entity rivalCar;
    static Entity harrowObstacle;
    /**
     * Becomes the shouldRefresh result whenever item 4 is active.
     */
    private static boolean blinkState;
    static boolean coinFound;
    static boolean tutorialShown;
    static int fadeLevel;
    /**
     * Popup amount, remaining timer and " x 2" flag per slot; pushEvent wraps slotIndex at 1, so
     * only slot 0 is ever used.
     */
    static int[] popupAmounts;
    private static int[] popupTimers;
    private static boolean[] slotUsed;
    private static int slotCount;
    private static int elapsed;
    static int flashCount;
    private static int animFrame;
    private static boolean introShown;
    /**
     * Track position with 1024 units per segment. loadLevel splits it into currentSegment and
     * cameraDepth.
     */
    private static int cursorAnim;
    /**
     * Ten [x, y] pairs filled by initParticles.
     * Ten speed lines, each holding an angle in [0] and a length offset in [1].
     */
    private static int[][] speedLines = new int[10][2];
    /**
     * Frame counter that drawEntity reduces modulo an animation's frame count.
     */
    static int animTick;
    /**
     * Screen width and height used to place sparkles. drawEnemies uses the same 240 by 300 area
     * through literal values.
     * The logical drawing area is 240 by 300. Clears and clips use these sizes no matter what the
     * real canvas reports.
     * Right clipping edge in pixels; drawSpriteCore clips only left and right, never top or
     * bottom.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 300;
    private static int barTop;
    /**
     * Copied into horizonY on every frame.
     */
    private static int horizon = 180;
    static int healthPercent;
    /**
     * Per-actor snapshot: column 0 velocity, 1 segment, 2 racePosition, 3 targetVelocity.
     */
    private static int[][] rowTimers;
    private static int enemyKind;
    private static int enemyBonus;
    private static byte livingEnemies;
    private static int maxEnemies;
    /**
     * Parallel arrays of 100 entries allocated by initEnemies. A negative enemyLife marks a free
     * slot, and livingEnemies counts the slots in use.
     */
    private static short[] enemyX;
    private static short[] enemyY;
    private static byte[] enemyLife;
    private static byte[] enemyType;
    private static byte[] enemyFrame;
    private static int[] enemySpeed;
    private static int[] enemyPhase;
    private static short[] enemyDrop;
    private static short[] enemyTint;
    private static int[] itemX;
    private static int[] itemSprite;
    private static int[] itemFrame;
    private static int[] frameCounts;
    private static int slotWidth;
    private static int starMode;
    private static int starCount;
    /**
     * Total translation currently applied to the back buffer. Only translateView changes it.
     */
    private static int translateX;
    private static int translateY;
    private static int previousHealth;
    private static int rivalRespawnTimer;
    /**
     * Five lazily created lists of ten ints each, indexed by category; -1 marks a free slot.
     */
    private static int[][] pageItems;
    private static int eventTimer;
    private static int eventCounter;
    // progress bar value (0..240, steps of 4)
    static int[][] scoreRows;
    private static int hudX;
    private static int hudY;
    private static int anchorX;
    private static int anchorY;
    private static int titleAnchorX;
    private static int titleAnchorY;
    /**
     * Number of opponents. loadLevel creates one more actor than this.
     */
    private static int opponentCount;
    /**
     * Car code of each opponent, opponentCount entries; findCarByCode(code, 8) gives its cropTable row.
     */
    private static byte[] opponentCars;

    /**
     * Clears the whole new area to black, with the clip widened to the new size first so the fill
     * is not cut off. Landscape shows the warning and calls handleHide; portrait calls handleShow.
     */
    public final void sizeChanged(final int nW, final int nH) {
        BaseCanvas.graphics.setColor(0);
        BaseCanvas.graphics.setClip(0, 0, nW, nH);
        BaseCanvas.graphics.fillRect(0, 0, nW, nH);
        if (nW > nH) {
            isLandscape = (true);
            paintLandscapeWarning();
            handleHide();
        } else {
            isLandscape = (false);
            handleShow();
        }
    }

    /**
     * When channel 0 has a sound, screen 51 stops it, and any other screen pauses the channel and
     * makes sure the sound thread runs. Exceptions are printed and not rethrown.
     */
    public final void handleHide() {
        try {
            if (SoundManager.getCurrentSound(0) != -1) {
                if (currentScreen == 51) {
                    stopAudio(0);
                } else {
                    SoundManager.pauseChannel(0);
                    SoundManager.ensureThreadRunning();
                }
            }

            super.handleHide();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes channel 0 unless the screen is 51. It then sets BaseCanvas.shownFlag and dirty so the next
     * frame redraws its background. Exceptions are swallowed.
     */
    public final void handleShow() {
        try {
            if (SoundManager.getCurrentSound(0) != -1 && currentScreen != 51) {
                SoundManager.resumeChannel(0);
            }
            BaseCanvas.shownFlag = (true);
            dirty = true;
            super.handleShow();
        } catch (final Exception e) {
        }
    }

    // Resets all per-race state before a race starts.
    private static void loadLevel() {
        // actorCount counts the opponents plus one more slot. Every car gets a fresh Entity and a row of 4
        // timers.
        final int actorCount = 1 + opponentCount;
        rowTimers = new int[actorCount][4];
        actors = new Entity[actorCount];
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = new Entity();
        }
        sprites[78] = (null);
        // Only the first opponentCount actors are spawned with an opponentCars code. sheetIndex comes
        // from column 4 of the cropTable row that findCarByCode(code, 8) returns.
        for (int i = 0, opponents = opponentCount; i < opponents; ++i) {
            if (actors[i] == null) {
                actors[i] = new Entity();
            }
            actors[i].spawn(i, opponentCars[i]);
            actors[i].sheetIndex = cropTable[findCarByCode(opponentCars[i], 8)][4];
            int carPalette;
            // paletteIndex cycles 0 to 3 by car index but skips the level's code. With a code of 2,
            // car 2 and car 6 get 3 instead of 2.
            if ((carPalette = i % 4) == levelCodes[currentLevel]) {
                carPalette = (carPalette + 1) % 4;
            }
            actors[i].paletteIndex = (carPalette);
        }
        if (rivalCar != null) {
            rivalCar.active = (false);
        }
        rivalRespawnTimer = 0;
        popupAmounts = new int[1];
        popupTimers = new int[1];
        slotUsed = new boolean[1];
        barTop = screenHeight;
        levelStep = 0;
        focalLength = (200);
        paused = (false);
        raceWon = (false);
        eventTimer = 0;
        eventCounter = 0;
        finishSlideX = (placeZoomStep = 0);
        Entity.spawnRow();
        Entity.bounceAbort = (false);
        player.momentum = 0;
        player.active = (true);
        player.speedBand = (1);
        cameraPos = (PaletteConstants.halfCircle);
        Entity.brakeTimer = 0;
        player.boostTimer = 0;
        player.bonus = 0;
        Entity.finishSteerTimer = 0;
        // calcCarStat is shifted left by 12 bits, so each unit becomes 4096.
        maxProgress = calcCarStat(currentLevel, 3, levelData[currentLevel]) << 12;
        bonus = LayoutConstants.initialBonus;
        cameraTargetX = bonus;
        // cameraTargetX already holds initialBonus at this point. Mode 0 starts with elapsed at 0
        // and bonus equal to maxProgress; any other mode keeps initialBonus and starts elapsed at
        // initialElapsed.
        if (chosenCarouselEntry == 0) {
            elapsed = 0;
            bonus = maxProgress;
        } else {
            elapsed = LayoutConstants.initialElapsed;
        }
        healthPercent = 0;
        Entity.oncomingLaneTimer = LayoutConstants.twoK;
        Entity.speedBonusTimer = LayoutConstants.sixK;
        Entity.scoreTimer = LayoutConstants.bounceScoreInterval;
        previousHealth = (0);
        trafficCar.active = (false);
        rivalCar.active = (false);
        harrowObstacle.active = (false);
        basePitch = 0;
        lastSegment = currentSegment;
        baseSpeed = 0;
        hudTimer = 0;
        ammoCount = 0;
        flashCount = 0;
        slotCount = 0;
        animFrame = 0;
        introShown = (true);
        cameraHeight = groundY;
        cameraHeightOffset = 0;
        cameraYaw = 0;
        camSideX = player.posX;
        horizonY = horizon;
        yawOffset = 0;
        // Java division and remainder round toward zero. Negative results are therefore moved back
        // into range: the angle by adding 1024, the segment by adding segmentCount.
        cameraDepth = cursorAnim % 1024;
        currentSegment = cursorAnim / 1024;
        if (cameraDepth < 0) {
            cameraDepth += 1024;
        }
        if (currentSegment < 0) {
            currentSegment += segmentCount;
        }
        flashTimer = 0;
        // Start position depends on whether the field has an even or odd number of cars.
        final int startOffset = (actors.length & 0x1) == 0 ? BaseCanvas.fixedMul((actors.length >> 1) << 12, 1024) : BaseCanvas.fixedMul(((actors.length >> 1) << 12) + BaseCanvas.halfUnit, 1024);
        // For 4 cars the value before fixedMul is (4 >> 1) << 12 = 8192. For 5 cars it is 8192
        // plus halfUnit. The result is added to -1024 to give the starting position.
        cursorAnim = -1024 + startOffset;
        cameraDepth = cursorAnim % 1024;
        currentSegment = cursorAnim / 1024;
        rewardTextId = (-1);
        currentName = null;
        frameIndex = (-1);
        cameraX = (0);
        spriteCounter = (0);
        cursorStep = (0);
        initParticles();
        Entity.clearTrail();
        nextTarget = 0;
        bonusTimer = 0;
        fadeIn = (false);
        dialogState = 0;
        dialogActive = (false);
        cursorX = 0;
        rewardTextTimer = 0;
        Entity.clearEffect();
        stopScroll();
        animTick = 0;
        Entity.boostFlash = 0;
        measureText(BaseCanvas.getText(21), 0);
        measureText(BaseCanvas.getText(22), 0);
        // Frees every sparkle slot by setting its life to 0.
        for (int i = 0; i < sparkles.length; ++i) {
            sparkles[i][0] = (0);
        }
        fadeLevel = (0);
        // lightning gets a small random chance (BaseCanvas.random(0, 100) < 2) only when the value is 140 or
        // more. Below that it keeps its earlier value.
        if ((weatherLevel = weatherKeys[stageIndex][areaIndex][0]) >= 140) {
            lightning = (BaseCanvas.random(0, 100) < 2);
        }
        if (weatherLevel >= 155) {
            raining = (true);
        } else {
            raining = (false);
        }
        hudMessageId = (-1);
        hudMessageTimer = (0);
        // Element 7 becomes 3 for type-3 tiles when isTopActive(3, true) is false, and for type-4
        // tiles when isTopActive(9, false) is false. It becomes 0 for every other tile.
        for (int i = 0; i < blockTileCounts[stageIndex][areaIndex]; ++i) {
            if (!isTopActive(3, true) && trackTiles[stageIndex][areaIndex][i * 9] == 3) {
                trackTiles[stageIndex][areaIndex][i * 9 + 7] = 3;
            } else {
                if (!isTopActive(9, false) && trackTiles[stageIndex][areaIndex][i * 9] == 4) {
                    trackTiles[stageIndex][areaIndex][i * 9 + 7] = 3;
                } else {
                    trackTiles[stageIndex][areaIndex][i * 9 + 7] = 0;
                }
            }
        }
        // tutorialShown is true only when none of those three checks is active and player.phase is
        // not 1.
        if (!isTopActive(3, true) && !isTopActive(2, false) && !isTopActive(9, false) && player.phase != 1) {
            tutorialShown = (true);
        } else {
            tutorialShown = (false);
        }
        for (int i = 0; i < actors.length; ++i) {
            actors[i].active = (true);
            actors[i].modeTimer = (0);
        }
        // Modes 1 and 5 reset currentCount and broadcast event 2. Modes 0, 4 and 6 broadcast event
        // 1. Any other mode broadcasts nothing.
        if (isTopActive(1, false) || isTopActive(5, false)) {
            currentCount = (0);
            broadcastEvent(2);
        } else if (isTopActive(0, false) || isTopActive(4, false) || isTopActive(6, false)) {
            broadcastEvent(1);
        }
        auxCount = 0;
        bounceChain = 0;
        bounceChainTimer = 0;
        comboCount = 0;
        flashText = "";
        enemyCount = 0;
        bonusPoints = 0;
        bonusStage = 0;
        extraCount = 0;
        prevAmmo = 0;
        missionCount = 0;
        coinFound = (false);
        // Drops every page row and then the table itself.
        if (pageItems != null) {
            for (int i = 0; i < pageItems.length; ++i) {
                pageItems[i] = null;
            }
            pageItems = null;
        }
        distanceBias = (0);
        blinkTimer = (0);
        // Star field setup. starCount ends at 4, so the test k < 4 * 25 / 4 = 25 passes for all 25
        // entries. Row i starts at index 10i, so rows overlap, and the highest index written is 90
        // + 24 = 114.
        if (hitCounter != 0) {
            starMode = (0);
            starCount = 3;
            if (3 != 0) {
                starCount++;
            }
            BaseCanvas.random(10, 20);
            for (int i = 0; i < 10; ++i) {
                final int rowStart = i * 10 % 225;
                for (int k = 0; k < 25; ++k) {
                    if (k < starCount * 25 / 4) {
                        final int starIndex = rowStart + k;
                        // Mode 1 spreads stars widely and gives each a nonzero state from -2 to 2.
                        // Mode 2 puts them in a band from 700 to 1400 with a state from -3 to -1.
                        if (hitCounter == 1) {
                            spriteX[starIndex] = (BaseCanvas.random(-1000, 1000));
                            spriteY[starIndex] = (BaseCanvas.random(-300, 4000));
                            spriteState[starIndex] = (0);
                            while (spriteState[starIndex] == 0) {
                                spriteState[starIndex] = ((byte) BaseCanvas.random(-2, 2));
                            }
                            spriteFlags[starIndex] = ((byte) BaseCanvas.random(1, 4));
                            spriteFrame[starIndex] = ((byte) BaseCanvas.random(0, colorsPrimary.length - 1));
                        } else if (hitCounter == 2) {
                            spriteX[starIndex] = (BaseCanvas.random(-800, 800));
                            spriteY[starIndex] = (BaseCanvas.random(700, 1400));
                            spriteState[starIndex] = (0);
                            while (spriteState[starIndex] == 0) {
                                spriteState[starIndex] = ((byte) BaseCanvas.random(-3, -1));
                            }
                            spriteFlags[starIndex] = ((byte) BaseCanvas.random(20, 25));
                            spriteFrame[starIndex] = ((byte) BaseCanvas.random(0, colorsSecondary.length - 1));
                        }
                    }
                }
            }
        }
        blinkState = (false);
        // A fresh 10 by 3 attribute table is made, then the screen switches to 50 and all sounds
        // stop.
        scoreRows = new int[10][3];
        changeScreen(50);
        SoundManager.stopAll();
    }

    /**
     * menuChoices[0] holds the highlighted entry. needsInit moves it back to the top when the
     * screen opens.
     */
    private static void runMainMenu() {
        if (needsInit) {
            menuChoices[0] = 0;
            choiceFlags[0] = (false);
            needsInit = (false);
        }
        if (dirty) {
            renderFrame();
            runTable(27);
            dirty = false;
        }
        runTable(25);
        panels[1].setPalette(0);
        drawText(BaseCanvas.getText(3), 2, titleAnchorX, titleAnchorY, 0x11);
        // Key 19 sends command 12 and leaves for screen 28 right away, skipping the list.
        if (BaseCanvas.isKeyPressed(19)) {
            sendCommand(1, 12, true);
            changeScreen(28);
            return;
        }
        // The switch runs only when handleMenuInput reports a confirmed choice. Entries 1, 4 and 5
        // share screen 57, entry 2 arms initPending for the options screen, and entry 3 resets
        // menuChoices[menuDepth] before opening screen 60.
        if (handleMenuInput(0, enemyTypes.length, true, true, true)) {
            switch (menuChoices[0]) {
                case 0 -> changeScreen(28);
                case 1, 4, 5 -> changeScreen(57);
                case 2 -> {
                    changeScreen(56);
                    initPending = (true);
                }
                case 3 -> {
                    menuChoices[menuDepth] = (0);
                    changeScreen(60);
                }
                default -> {
                }
            }
        }
        // Drawn last so the soft-key labels sit on top of the menu.
        drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
    }

    private static void runOptionsMenu() {
        if (needsInit) {
            // The selection is reset only when initPending was set, that is, when the screen was
            // opened from the main menu.
            if (initPending) {
                menuChoices[0] = 0;
                initPending = false;
            }
            drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
            needsInit = false;
        }
        if (dirty) {
            renderFrame();
            runTable(27);
            dirty = false;
        }
        runTable(26);
        panels[2].setPalette(1);
        drawText(BaseCanvas.getText(6), 2, titleAnchorX, titleAnchorY, 0x11);
        // Each label shows the current setting. soundOn picks text 13 or 12, and extraLatin picks
        // 24 or 25; extraLatin also chooses the unit in toDisplaySpeed.
        int labelIndex = soundOn ? 13 : 12;
        drawText(BaseCanvas.getText(labelIndex), 2, hudX, hudY, 0x14);
        int labelIndex2 = extraLatin ? 24 : 25;
        drawText(BaseCanvas.getText(labelIndex2), 2, anchorX, anchorY, 0x14);
        // Key 19 saves, goes to screen 55 and sends command 12. A failed save still leaves the
        // screen.
        if (BaseCanvas.isKeyPressed(19)) {
            try {
                saveGame();
            } catch (final Exception ex) {
            }
            changeScreen(55);
            sendCommand(1, 12, true);
        } else {
            // Keys 5 and 18 apply the highlighted entry through onMenuAction. Any other input only
            // moves the highlight.
            if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18)) {
                onMenuAction(menuChoices[0]);
            } else {
                handleMenuInput(0, menuIndicesGame.length, true, true, true);
            }
        }
        drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
    }

    /**
     * Moves a fixed-point value from 'from' fraction bits to 'to' fraction bits. For example, 3
     * going from 8 to 12 bits becomes 48, and 48 going from 12 to 8 bits becomes 3. The right
     * shift keeps the sign, so negative values round down.
     */
    private static int shiftBits(int value, int from, int to) {
        if (to > from) {
            return value << (to - from);
        }
        if (to < from) {
            return value >> (from - to);
        }
        return value;
    }

    static void applySound() {
        // Sound on sets volume 100; sound off sets 0.
        SoundManager.setMasterVolume(soundOn ? 100 : 0);
    }

    // Reads the image rows and spreads them out to a wider row stride, bottom row first.
    private static void copyImageRows(
            Image img, int[] rgb, int x, int y, int width, int height, int imgWidth, int imgHeight
    ) {
        img.getRGB(rgb, 0, imgWidth, 0, height, imgWidth, imgHeight);
        // offset is the extra stride per row, y - imgWidth. If it or imgHeight is zero, the pixels
        // stay where getRGB put them.
        int offset = y - imgWidth;
        if (offset * imgHeight == 0) return;

        offset *= imgHeight;
        // Rows are moved starting from the last one, and each row from its last pixel, so that no
        // source pixel is overwritten before it is read. Each vacated source pixel is set to 0;
        // row 0 stays in place.
        for (int i = imgHeight - 1; i > 0; i--) {
            offset -= (y - imgWidth);
            int dstRow = i * imgWidth;
            for (int j = imgWidth - 1; j >= 0; j--) {
                rgb[dstRow + offset + j] = rgb[dstRow + j];
                rgb[dstRow + j] = 0;
            }
        }
    }

    private static void drawEnemies(final Graphics g) {
        // speedPercent goes from 0 to 100, and speedBand is its band from 0 to 5. speedSlots counts
        // slotWidth-sized slots and is capped at 6 to choose a tileMap row of 14 entries.
        final int speedPercent = player.velocity * 100 / player.maxVelocity;
        final int speedBand = speedPercent / 20;
        final int speedSlots = player.velocity / slotWidth;
        final int tileRow = Math.min(speedSlots, 6);
        // No columns are drawn unless weatherLevel is above 155.
        for (int i = 0; i < weatherLevel - 155; ++i) {
            final int tileColumn = i % 14;
            if (i < maxEnemies && enemyLife[i] >= 0) {
                final int enemyAnimFrame = (enemyType[i] == 1) ? 0 : (17 - enemyLife[i]);
                sprites[3].paintAnimFrame(g, enemyType[i], enemyAnimFrame, enemyX[i], enemyY[i], enemyFrame[i], 0, 0);
                // Life drops by speedBand + 1 each frame. At 50% speed that is 3, so a new enemy with
                // life 17 lasts 6 frames. The frame, 17 - life, moves forward as life drains,
                // except for type 1, which stays on frame 0.
                enemyLife[i] -= speedBand + 1;
                if (enemyLife[i] < 0) {
                    --livingEnemies;
                }
            }
            // A negative itemFrame keeps an item hidden until it counts up to 0. When it reaches
            // the sprite's frame count, the item restarts with a new sprite taken from row tileRow,
            // column tileColumn, of tileMap.
            if (itemFrame[i] >= 0 && itemFrame[i] < frameCounts[itemSprite[i]]) {
                int itemFlags = 0;
                // Columns 0 to 6 of each group of 14 are drawn with variant 1.
                if (tileColumn < 7) {
                    itemFlags = 1;
                }
                sprites[4].paintAnimFrame(g, itemSprite[i], itemFrame[i], itemX[i], 0, itemFlags, 0, 0);
            } else if (itemFrame[i] == frameCounts[itemSprite[i]]) {
                itemFrame[i] = 0;
                itemSprite[i] = tileMap[tileRow * 14 + tileColumn];
            }
            ++itemFrame[i];
        }
        // Tries at least one random slot per frame, and 5 per speed band. A slot is reused only
        // if it is free and the living count is under maxEnemies.
        for (int spawnTries = Math.max(speedBand * 5, 1); spawnTries > 0; --spawnTries) {
            final int spawnSlot = BaseCanvas.random(0, maxEnemies);
            if (enemyLife[spawnSlot] < 0 && livingEnemies < maxEnemies) {
                enemyLife[spawnSlot] = 17;
                enemyX[spawnSlot] = (short) BaseCanvas.random(0, BaseCanvas.viewWidth);
                enemyY[spawnSlot] = (short) BaseCanvas.random(0, BaseCanvas.viewHeight);
                // Below 15% speed the type is random. Otherwise a central box (x 80 to 160, y 75
                // to 225) gives type 1, the rest of the y band gives type 3, and outside the band
                // gives type 2.
                if (speedPercent < 15) {
                    enemyType[spawnSlot] = (byte) BaseCanvas.random(0, 2);
                    enemyFrame[spawnSlot] = 0;
                } else {
                    if (enemyY[spawnSlot] >= 75 && enemyY[spawnSlot] <= 225) {
                        if (enemyX[spawnSlot] >= 80 && enemyX[spawnSlot] <= 160) {
                            enemyType[spawnSlot] = 1;
                        } else {
                            enemyType[spawnSlot] = 3;
                        }
                    } else {
                        enemyType[spawnSlot] = 2;
                    }
                    enemyFrame[spawnSlot] = 0;
                    // The frame follows the quadrant around (120, 133): top-left 3, top-right 2,
                    // bottom-left 1. Bottom-right and points exactly on x 120 or y 133 keep frame
                    // 0.
                    if (enemyX[spawnSlot] < 120 && enemyY[spawnSlot] < 133) {
                        enemyFrame[spawnSlot] = 3;
                    } else if (enemyX[spawnSlot] > 120 && enemyY[spawnSlot] < 133) {
                        enemyFrame[spawnSlot] = 2;
                    } else if (enemyX[spawnSlot] < 120 && enemyY[spawnSlot] > 133) {
                        enemyFrame[spawnSlot] = 1;
                    }
                }
                ++livingEnemies;
            }
        }
    }

    /**
     * Needs player and sprites[4] to exist already. It must run before drawEnemies, which indexes
     * these arrays.
     */
    private static void initEnemies() {
        enemyX = (new short[100]);
        enemyY = (new short[100]);
        enemyLife = (new byte[100]);
        enemyType = (new byte[100]);
        enemyFrame = (new byte[100]);
        enemySpeed = (new int[100]);
        enemyPhase = (new int[100]);
        enemyDrop = (new short[100]);
        enemyTint = (new short[100]);
        itemX = (new int[100]);
        itemSprite = (new int[100]);
        itemFrame = (new int[100]);
        frameCounts = (new int[10]);
        // Velocity divided by slotWidth runs from 0 to 7, and drawEnemies caps it at 6.
        slotWidth = player.maxVelocity / 7;
        for (int i = 0; i < 10; ++i) {
            frameCounts[i] = sprites[4].getAnimFrameCount(i);
        }
        enemyKind = (2);
        maxEnemies = enemyLimits[enemyKind];
        enemyBonus = menuIndicesExtra[enemyKind];
        livingEnemies = 0;
        for (int i = 0; i < 100; ++i) {
            enemyLife[i] = -1;
            // Items form rows of 14 columns, 17 pixels apart. Row itemRow starts at frame -itemRow *
            // columnWidths[enemyKind], so lower rows appear later, and odd indices wait up to 3
            // more frames.
            final int itemRow = i / 14;
            final int rowStartFrame = 0 - itemRow * columnWidths[enemyKind];
            final int itemColumn = i % 14;
            final int columnOffsetIndex = itemRow % columnOffsets.length;
            int initialFrame = rowStartFrame;
            if (i % 2 != 0) {
                initialFrame -= BaseCanvas.random(0, 3);
            }
            itemFrame[i] = (initialFrame);
            itemX[i] = (itemColumn * 17 + columnOffsets[columnOffsetIndex]);
            enemyDrop[i] = 0;
            final int dropRoll;
            // The drop kind comes from bands of dropRoll: below 2 gives 5, below 4 gives 4, below 8 gives
            // 3, below 12 gives 2, below 30 gives 1, and anything else gives none.
            if ((dropRoll = BaseCanvas.random(0, 100)) < 2) {
                enemyDrop[i] = 5;
            } else if (dropRoll < 4) {
                enemyDrop[i] = 4;
            } else if (dropRoll < 8) {
                enemyDrop[i] = 3;
            } else if (dropRoll < 12) {
                enemyDrop[i] = 2;
            } else if (dropRoll < 30) {
                enemyDrop[i] = 1;
            }
            // The speed range widens by one in each direction per roadHalfWidth.
            enemySpeed[i] = (BaseCanvas.random(-(roadHalfWidth + 300), roadHalfWidth + 300));
            enemyPhase[i] = (BaseCanvas.random(0, 1024));
            enemyTint[i] = ((short) BaseCanvas.random(0, 3));
        }
    }

    /**
     * A negative baseFrame is ignored. The first free slot is used; if none is free, nothing spawns.
     */
    static void spawnSparkle(final int baseFrame) {
        if (baseFrame < 0) {
            return;
        }
        for (int i = 0; i < sparkles.length; ++i) {
            if (sparkles[i][0] == 0) {
                sparkles[i][0] = (short) BaseCanvas.random(8, 17);
                // nextInt() % k can be negative, so positions fall on both sides of the centre. At
                // 240 by 300, x runs from 1 to 239 and y from 151 to 299. The frame is baseFrame, baseFrame+1 or
                // baseFrame+2, and life is 8 to 17 calls.
                sparkles[i][1] = (short) ((screenWidth >> 1) + BaseCanvas.rng.nextInt() % (screenWidth >> 1));
                sparkles[i][2] = (short) ((screenHeight >> 1) + (screenHeight >> 2) + BaseCanvas.rng.nextInt() % (screenHeight >> 2));
                sparkles[i][3] = (short) (baseFrame + Math.abs(BaseCanvas.rng.nextInt()) % 3);
                break;
            }
        }
    }

    /**
     * Each call draws the live sparkles and takes one from their life. A slot whose life reaches 0
     * can be reused by spawnSparkle.
     */
    static void drawSparkles() {
        for (int i = 0; i < sparkles.length; ++i) {
            if (sparkles[i][0] > 0) {
                sprites[5].paintFrame(BaseCanvas.graphics, sparkles[i][3], sparkles[i][1], sparkles[i][2], 0, 0, 0);
                --sparkles[i][0];
            }
        }
    }

    /**
     * dx and dy are absolute target offsets. Only the difference from the current offset is
     * applied: with translateX at 10 and a target of 30, the buffer moves by 20 and translateX
     * becomes 30.
     */
    private static void translateView(int dx, int dy) {
        dx -= translateX;
        dy -= translateY;
        BaseCanvas.graphics.translate(dx, dy);
        translateX += dx;
        translateY += dy;
    }

    /**
     * Takes screen coordinates and subtracts the current translation to reach the buffer's
     * translated space. intersectClip below works the same way.
     */
    private static void setViewClip(final int viewClipX, final int viewClipY, final int viewClipW, final int viewClipH) {
        BaseCanvas.graphics.setClip(viewClipX - translateX, viewClipY - translateY, viewClipW, viewClipH);
    }

    private static void intersectClip(final int rectX, final int rectY, final int rectW, final int rectH) {
        BaseCanvas.graphics.clipRect(rectX - translateX, rectY - translateY, rectW, rectH);
    }

    /**
     * The clip is read in translated coordinates. A rectangle that lies fully outside it leaves
     * the clip unchanged; otherwise each edge is trimmed. With a clip from 0 to 240, x = -10 and w
     * = 50 become x = 0 and w = 40.
     */
    private static void clipToVisible(int x, int y, int w, int h) {
        final int left = BaseCanvas.graphics.getClipX();
        final int right = left + BaseCanvas.graphics.getClipWidth();
        final int top = BaseCanvas.graphics.getClipY();
        final int bottom = top + BaseCanvas.graphics.getClipHeight();

        if (x >= right || x + w < left || y >= bottom || y + h < top) {
            return;
        } else {
            if (x < left) {
                final int trimLeft = left - x;
                x += trimLeft;
                w -= trimLeft;
            }
            if (x + w >= right) {
                w -= x + w - right;
            }
            if (y < top) {
                final int trimTop = top - y;
                y += trimTop;
                h -= trimTop;
            }
            if (y + h >= bottom) {
                h -= y + h - bottom;
            }
        }
        BaseCanvas.fillRect(BaseCanvas.graphics, x, y, w, h);
    }

    private static void initParticles() {
        // Fills ten samples with x anywhere across the canvas width and y from 0 to 50.
        for (int i = 0; i < 10; ++i) {
            speedLines[i][0] = BaseCanvas.random(0, BaseCanvas.viewWidth);
            speedLines[i][1] = BaseCanvas.random(0, 50);
        }
    }

    // Converts a speed value to km/h or mph depending on the unit setting.
    private static int toDisplaySpeed(int speedValue) {
        // The factors 3.6 and 2.237 are the metres-per-second to km/h and mph ratios. They are
        // applied before fixedToInt so the fraction survives the integer division.
        if (speedValue == 0) {
            return 0;
        }
        if (extraLatin) {
            speedValue = BaseCanvas.fixedToInt(speedValue * 36 / 10);
        } else {
            speedValue = BaseCanvas.fixedToInt(speedValue * 2237 / 1000);
        }
        return speedValue;
    }

    /**
     * Compares the values for segment segmentIndex and the next segment, wrapping to segment 0 after the last
     * one.
     */
    public static void computeScrollDir(final int segmentIndex) {
        final int current = segmentCurve[segmentIndex];
        final int next = segmentCurve[(segmentIndex + 1) % segmentCount];
        // Leaving zero, or a change of sign, gives 3 when next is negative and 1 otherwise. For
        // example, 3 followed by -2 gives a product of -6, so the result is 3.
        if (current == 0 && next != 0 || current * next < 0) {
            scrollDirection = ((next < 0) ? 3 : 1);
        } else if (current > 0 && next > 0) {
            if (current > next) {
                scrollDirection = 2;
            }
        } else if (current < 0 && next < 0) {
            if (current < next) {
                scrollDirection = 4;
            }
        } else {
            scrollDirection = 0;
        }
    }

    /*
     * Runs one frame of a screen state machine. updateFrame chooses portrait or rotated painting,
     * advances the frame clock and turns the measured time into a fixed-point frameDelta. It then
     * dispatches on currentScreen to load resources, read menu input, play scripts or respawn the
     * player. Loading screens split heavy work across many frames, doing one step per call and
     * advancing stepIndex or screenStep, so the order of their cases matters. Nearly all state is
     * static and shared with BaseCanvas, SoundManager, TextInput and Entity. Screens pass control to
     * each other through changeScreen, enterScreen, selectMenuItem and restoreScreen.
     */

    /**
     * Maps a key index to a TextInput action code. Screens 4 and 8 allocate and fill it, and
     * screens 6 and 9 read its length, so one of those two screens has to run before text entry is
     * painted.
     * Released by unloadMenu.
     */
    private static int[] keyActions = null;
    private static boolean inGame;
    private static int stateTimer;
    static int selectedItem;
    private static boolean returnToMenu = false;
    private static int choiceIndex;
    /**
     * Upper bound on BaseCanvas.frameTime, applied every unsuspended frame. A value of zero or
     * below turns the cap off, because the check needs it to be positive.
     */
    private static int maxFrameStep = toFixedScale(100);
    /**
     * Copied from BaseCanvas.shownFlag at the start of each unsuspended frame. When true, many
     * screens force a full redraw and frameDelta uses a fixed step instead of the measured time.
     */
    private static boolean fastForward;
    private static boolean restartPending;
    /**
     * Latched into restartPending at the end of each unsuspended frame and then cleared. A request
     * raised during one frame is therefore seen by screen 12 on the following frame.
     */
    private static boolean restartFlag;
    private static int animTimer;
    private static SpriteSheet backdrop;
    private static Image columnImage;
    private static int timeoutTimer;
    private static Image backgroundImage;
    private static Image[] menuIcons;
    private static String dialogTitle;
    private static String languageCode;
    /**
     * frame of the blinking marker shown next to items that are not bought yet
     * Frame of sprites[74] drawn as the blinking marker beside character-menu entries that have
     * something new.
     */
    private static int newMarkerFrame = 44;
    private static String currencySymbol;
    /**
     * Stays -1 until cheats move it. With cheats on, screen 26 cycles it through the six values
     * 238 to 243 and passes it to drawRankPanel.
     * -1 means no row is highlighted. rollSlot always replaces it with a real value.
     */
    private static int highlightIndex = -1;
    private static boolean detailDirty;
    private static boolean hasChoices;
    /**
     * Shared scratch buffer, emptied with delete before each string is built in it.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    static int cameraY;
    private static boolean endRequested;
    private static boolean endConfirmed;
    /**
     * Set to 1 when menuBack returns to a parent menu.
     */
    private static int exitTimer;
    /**
     * Per-slot choice being browsed, copied from levelData on init and committed only on confirm or
     * purchase.
     */
    private static byte[] codeBytes;
    /**
     * Sources for newly allocated SoundManager players, indexed by the second short of an animated
     * entry command.
     * Alternative sprite sheets chosen by drawFrame when its alt argument is true, indexed like
     * sprites.
     */
    private static SpriteSheet[] cachedLayers;
    /**
     * Scratch ARGB pixels for drawBufferedRegion, which fills and draws its first w * h entries.
     * Row scratch buffer for buildFrames; it must hold at least 1241 ints, since the largest cell
     * (x = 2482) writes 2482 >> 1 entries.
     * Scratch ARGB buffer that drawSpriteCore fills row by row and hands to drawRgb whole;
     * drawSpriteCore refuses sprites of 48000 or more clipped pixels, so the buffer only needs to
     * hold fewer than that.
     * Scratch buffer that drawFrame reads module pixels from, row by row and pw entries per row,
     * starting at index 0.
     * Scratch buffer for the greyscale icon pass; its length sets how many rows are processed at
     * once, so it must hold at least one full icon row.
     */
    private static int[] pixelBuffer;
    /**
     * SpriteSheet frame dimensions: [sprite][frame][0] is the width, [1] the height
     * per sprite and frame: width, height, x offset, y offset
     * Per frame bank, one {width, height, minX, minY} entry per stored sub-frame, written by
     * drawFrame.
     */
    static int[][][] costTable;
    /**
     * Direct colour values per sprite, laid out row-major with the frame-0 width from costTable;
     * drawSpriteCore uses them only when bankPixels has no data for the sprite and frame.
     * Full colour frames for banks whose sheet has no indexed pixels.
     */
    private static int[][] fallbackPixels;
    /**
     * One palette index byte per pixel, per sprite and frame, row-major with width taken from
     * costTable.
     * Palette-index frames per bank and sub-frame, stored as bytes.
     */
    private static byte[][][] bankPixels;
    /**
     * Per sprite, one copied palette per palette slot of its normal sheet; altPalettes does the
     * same for alternative sheets.
     */
    private static int[][][] animationFrames;
    /**
     * Selects the palette bank for each sprite, in altPalettes when frameIsAlt is set and in
     * animationFrames otherwise.
     * frameBankIndex maps a frame bank to its sprite and frameIsAlt records which sheet family it
     * came from.
     */
    private static int[] frameBankIndex;
    /**
     * When false, drawSpriteCore always draws frame 0 and uses the costTable y offset; when true,
     * it honours the requested frame and forces the y offset to minus the height, so the sprite's
     * bottom edge sits on y.
     */
    private static boolean[] frameIsAlt;
    /**
     * Index of the next load step that advanceStep will run; each call that does not finish
     * increments it once.
     */
    private static int stepIndex;
    /**
     * Sub-position shared by several load steps: an offset into headerValues in steps 21–22, and
     * the slot scan position in steps 59–63.
     */
    private static int subCounter;
    static int roundCount;
    static int spawnCount;
    static int waveCount;
    /**
     * Number of track records that loadStageTrack skips before reading the wanted one.
     */
    private static int channelCount;
    /**
     * Zero makes entry commands (opcode 5) build their packed value from shorts 1 and 2; any other
     * value uses shorts 3 and 4.
     * Equal to 1 selects the alternative field layouts in loadStageTrack.
     */
    static int levelCount;
    static int shoulderWidth;
    /**
     * Divides the road width into lanes; segmentLanes packs lanes closed on the left in bits 0-1
     * and on the right in bits 2-3.
     */
    static byte laneCount;
    static int laneWidth;
    static int cellOffset;
    static int marginY;
    static int objectsPerSegment;
    static int[] segmentPitch;
    static byte[] segmentLanes;
    static int[][][] tileLayers;
    /**
     * Counted in whole seconds and multiplied by 1000 before being added to randomSeed; shown as
     * "+N.0 S".
     */
    static long penaltySeconds;
    static int lastAction;
    private static int[] completedCounts;
    private static byte previewColor;
    private static byte previewPattern;
    static int stageTimer;
    /**
     * Countdown for screen 54. When it drops below zero, the player and actors are respawned and
     * the previous screen is restored.
     */
    static int timeRemaining;
    private static int cheatState;
    private static boolean cheatEnabled;
    private static int itemCount;
    private static boolean previewShown;
    static int panelX;
    static int panelY;
    private static int okX;
    private static int okY;
    private static int selectedStage;
    private static int scriptPos;
    /**
     * Instructions are laid out as a length L, then the opcode, then L - 1 arguments, so the next
     * one starts L + 1 entries later.
     */
    private static short[] activeScript;
    private static int gameMode;
    private static int cursorRow;

    /**
     * Called once per frame. If the canvas is in landscape it hands off to paintLandscapeWarning and
     * returns. Otherwise it updates timing, handles the cross-screen pause, timeout and music
     * checks, runs the current screen's case, and ends with animation and sound bookkeeping.
     */
    final void updateFrame() {
        if (getWidth() > getHeight()) {
            isLandscape = true;
        }
        if (isLandscape) {
            paintLandscapeWarning();
            return;
        }
        // The viewport covers the whole real canvas, while the clip is limited to the logical 240
        // by 300 area that every screen draws into.
        BaseCanvas.setViewport(BaseCanvas.graphics, 0, 0, getWidth(), getHeight());
        setViewClip(0, 0, screenWidth, screenHeight);

        // Timing only advances while the canvas is not suspended. The shownFlag handoff is
        // consumed here so it affects exactly one frame, and lastTick is restamped before the cap
        // so the next frameTime is measured from now.
        if (!BaseCanvas.suspended) {
            fastForward = BaseCanvas.shownFlag;
            BaseCanvas.shownFlag = false;
            BaseCanvas.lastTick = System.currentTimeMillis();
            // The cap stops one long stall from feeding a huge step into elapsed and frameDelta.
            // For example, with a cap of 100 and a frameTime of 700, only 100 is added.
            if (maxFrameStep > 0 && BaseCanvas.frameTime > maxFrameStep) {
                BaseCanvas.frameTime = maxFrameStep;
            }

            elapsed += BaseCanvas.frameTime;
        }

        // On a fast-forward frame the measured time is ignored and a fixed twelfth of tickScale is
        // used, so animations do not jump by the length of whatever interruption set the flag.
        if (fastForward) {
            frameDelta = BaseCanvas.tickScale / 12;
        } else {
            frameDelta = toFixedScale(BaseCanvas.frameTime);
        }

        // On screens 50 and 51, while not paused, key 18 or a fast-forward frame opens the pause
        // menu (screen 55). The current screen is saved in lastSelection so screen 28 can return
        // to it, channel 0 is stopped, and the keys are cleared so the same press does not act in
        // the menu.
        if (currentScreen >= 50 && currentScreen <= 51) {
            if (!paused && (fastForward || BaseCanvas.isKeyPressed(18))) {
                stopAudio(0);
                lastSelection = currentScreen;
                changeScreen(55);
                detailDirty = true;
                BaseCanvas.clearKeys();
            }
        }

        // On screens 15 and 16, timeoutTimer counts down by frameDelta. When it goes negative it
        // is reloaded with LayoutConstants.timeoutPeriod, so it repeats. A timer that is already negative when
        // it arrives is left alone.
        if (currentScreen == 15 || currentScreen == 16) {
            if (timeoutTimer >= 0 && (timeoutTimer -= frameDelta) < 0) {
                timeoutTimer = LayoutConstants.timeoutPeriod;
            }
        }

        // A two-stage music handshake used on screens 15, 16 and 38, and on 51 while paused. First
        // exitTimer runs out in raw frameTime and the track is started, setting endRequested.
        // Later, once channel 0 has stopped playing, endConfirmed is set.
        if (currentScreen == 15 || currentScreen == 16 || currentScreen == 51 && paused || currentScreen == 38) {
            if (endRequested && !endConfirmed && !SoundManager.isPlaying(0)) {
                endConfirmed = true;
            } else if (!endRequested && !endConfirmed && exitTimer > 0 && (exitTimer -= BaseCanvas.frameTime) < 0) {
                stopAudio(0);
                // Track 0 is the default. Only the paused screen 51 picks track 2 or 1, depending
                // on raceWon. If sound is off, the track is not sent, but endRequested is still
                // raised.
                int soundTrack = 0;
                if (currentScreen == 51 && paused) {
                    soundTrack = raceWon ? 2 : 1;
                }

                if (soundOn) {
                    sendCommand(0, soundTrack, true);
                }

                endRequested = true;
                exitTimer = 0;
            }
        }

        switch (currentScreen) {
            case -1:
                BaseCanvas.gameState = -1;
                break;
            case 0:
                // Shutdown sequence over three frames: clear to black, then saveGame, then move to
                // screen -1, which stops the loop.
                if (screenStep == 0) {
                    BaseCanvas.graphics.setColor(0);
                    BaseCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    ++screenStep;
                } else if (screenStep == 1) {
                    saveGame();
                    ++screenStep;
                } else {
                    changeScreen(-1);
                }
                break;
            // First-run initialization. The black fill runs every frame, but allocation and
            // subsystem setup happen only on the frame where screenStep is 1. That frame then
            // switches to the splash loader, screen 2.
            case 1:
                BaseCanvas.graphics.setColor(0);
                clipToVisible(0, 0, screenWidth, screenHeight);
                if (screenStep == 1) {
                    TextInput.init(BaseCanvas.midlet, this, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
                    BaseCanvas.openPack("/10");
                    backdrop = createSprite(80, 0, -1);
                    BaseCanvas.closePack();
                    selectedItem = -1;
                    menuIndex = -1;
                    nextTarget = 0;
                    bonusTimer = 0;
                    dialogState = 0;
                    dialogActive = false;
                    paused = true;
                    stateTimer = 0;
                    // The array sizes fix how many sprite, layer and panel slots later loaders may
                    // fill. Slot numbers such as 82 in screen 12 and 74 and 76 in screen 63 must
                    // stay below these lengths.
                    sprites = new SpriteSheet[83];
                    cachedLayers = new SpriteSheet[93];
                    panels = new SpriteSheet[3];
                    // One pixel buffer is shared with SpriteSheet as scratch space. The column
                    // image below is built from its first 7 rows, so those entries are overwritten
                    // here.
                    SpriteSheet.pixelBuffer = pixelBuffer = new int[48000];
                    chosenCarouselEntry = -1;
                    menuChoices = new int[10];
                    choiceFlags = new boolean[10];
                    menuStack = new int[10];
                    hasChoices = true;
                    BaseCanvas.openSoundPack("/0");
                    SoundManager.initialize(27);
                    gameMode = 1;
                    soundOn = false;
                    extraLatin = false;
                    cheatState = 0;
                    cheatEnabled = false;
                    BaseCanvas.loadTextPack("/EN", 1);

                    // Fills 7 rows of screenWidth pixels, 1680 entries at a width of 240, with a
                    // single ARGB value. createImage then builds a screenWidth by 7 image from
                    // them, with its last argument set to true.
                    for (int pixel = 0; pixel < 7 * screenWidth; ++pixel) {
                        pixelBuffer[pixel] = -1728053248;
                    }

                    columnImage = BaseCanvas.createImage(pixelBuffer, screenWidth, 7, true);
                    completedCounts = new int[4];
                    cellGrid = new byte[10][5];
                    slotScores = new long[10][5];
                    // These arrays are sized by cropTable.length before any save data is read, so
                    // the record copies in screen 2 have destination arrays of the right length.
                    levelCodes = new byte[cropTable.length];
                    carPatterns = new byte[cropTable.length];
                    levelData = new byte[cropTable.length][8];
                    codeBytes = new byte[8];
                    previewColor = 0;
                    previewPattern = 0;
                    // Progress is reset to defaults first. A valid save record read later in
                    // screen 2 overwrites these values.
                    resetSaves();
                    System.gc();
                    changeScreen(2);
                    screenStep = 3;
                }

                ++screenStep;
                break;
            // Splash loader. Every frame it redraws the backdrop and runs at most one step chosen
            // by stepIndex. After step 8 it waits until animTimer passes FixedPointConstants.splashMinTime, then
            // loads backdrop 81 and moves to screen 63.
            case 2: {
                if (fastForward) {
                    BaseCanvas.graphics.setColor(16777215);
                    clipToVisible(0, 0, screenWidth, screenHeight);
                }

                // On the first frame, animTimer is zeroed so the splash wait counts from when this
                // screen first drew.
                if (screenStep == 0) {
                    BaseCanvas.graphics.setColor(16777215);
                    clipToVisible(0, 0, screenWidth, screenHeight);
                    animTimer = 0;
                    ++screenStep;
                }

                animTimer += frameDelta;
                BaseCanvas.graphics.setColor(0);
                clipToVisible(0, 0, screenWidth, screenHeight);
                backdrop.paintFrame(BaseCanvas.graphics, 0, 0, 0, 0, 0, 0);
                switch (stepIndex) {
                    case 1:
                        // Loads text pack 2 for the language code and currency symbol. The code
                        // sets extraLatin for four languages and picks the horizontal position
                        // newMarkerFrame. For example, "PT" and "BR" give 90, "SP" or "ES" give 84, "DE"
                        // or "GE" give 83, and an unlisted code keeps the earlier value, which
                        // starts at 44.
                        BaseCanvas.loadTextPack("/EN", 2);
                        dialogTitle = BaseCanvas.getText(0);
                        languageCode = BaseCanvas.getText(1);
                        currencySymbol = BaseCanvas.getText(2);
                        if (languageCode.equals("IT") || languageCode.equals("FR") || languageCode.equals("BR") || languageCode.equals("TR")) {
                            extraLatin = true;
                        }

                        if (!languageCode.equals("DE") && !languageCode.equals("GE")) {
                            if (languageCode.equals("IT")) {
                                newMarkerFrame = 85;
                            } else if (!languageCode.equals("SP") && !languageCode.equals("ES")) {
                                if (languageCode.equals("PT")) {
                                    newMarkerFrame = 90;
                                } else if (languageCode.equals("PL")) {
                                    newMarkerFrame = 89;
                                } else if (languageCode.equals("BR")) {
                                    newMarkerFrame = 90;
                                } else if (languageCode.equals("RU")) {
                                    newMarkerFrame = 44;
                                } else if (languageCode.equals("FR")) {
                                    newMarkerFrame = 82;
                                } else if (languageCode.equals("TR")) {
                                    newMarkerFrame = 86;
                                }
                            } else {
                                newMarkerFrame = 84;
                            }
                        } else {
                            newMarkerFrame = 83;
                        }
                        break;
                    case 2:
                        // Restore saved progress; a missing or malformed record resets it
                        try {
                            byte[] data;
                            // The record is accepted only if its length matches SaveLayout.recordSize
                            // exactly. Any other length, an absent record, or an exception while
                            // reading resets state and writes a fresh save, so the offsets below
                            // never read past the end.
                            if ((data = BaseCanvas.readRecord("F5")) != null && data.length == SaveLayout.recordSize) {
                                extraLatin = data[1] != 0;
                                selectedCar = readInt(data, SaveLayout.offsetCurrentLevel);
                                chosenCarouselEntry = readInt(data, SaveLayout.offsetChosenCarouselEntry);
                                baseScore = readInt(data, SaveLayout.offsetBaseScore);
                                energy = readInt(data, SaveLayout.offsetEnergy);
                                gold = readLong(data, SaveLayout.offsetGold);
                                distanceBase = readLong(data, SaveLayout.offsetDistance);

                                for (int row = 0; row < cellGrid.length; ++row) {
                                    // cellGrid has 10 rows of 5 bytes each, with row r starting at
                                    // byte 3 + 5r. The ten rows fill bytes 3 to 52, and slotScores
                                    // begin right after at byte 53.
                                    BaseCanvas.copyBytes(data, 3 + row * 5, cellGrid[row], 0, 5);
                                }

                                for (int row = 0; row < slotScores.length; ++row) {
                                    for (int col = 0; col < slotScores[row].length; ++col) {
                                        // The shift binds more loosely than the addition, so the
                                        // offset is 53 + ((row * 5 + col) << 3), one 8-byte long
                                        // per slot. For example, row 2 column 1 gives (10 + 1) × 8
                                        // = 88, so the value is read at byte 141. The 50 slots end
                                        // at byte 452.
                                        slotScores[row][col] = readLong(data, 53 + (row * slotScores[row].length + col << 3));
                                    }
                                }

                                for (int row = 0; row < levelData.length; ++row) {
                                    // levelData row r is read from byte 453 + 8r, continuing
                                    // straight after the 50 slot scores.
                                    BaseCanvas.copyBytes(data, 453 + (row << 3), levelData[row], 0, 8);
                                }

                                BaseCanvas.copyBytes(data, SaveLayout.offsetCarStates, carStates, 0, SaveLayout.carStatesLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetLevelCodes, levelCodes, 0, SaveLayout.levelCodesLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetFlagsB, carPatterns, 0, SaveLayout.flagsBLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetBonusFlags, bonusFlags, 0, 3);

                                for (int row = 0; row < 8; ++row) {
                                    for (int col = 0; col < 3; ++col) {
                                        // In the upgradeStates block, each of the 8 rows advances by 3
                                        // × cropTable.length bytes, while each of the 3 columns
                                        // advances by its own array's length. The two strides
                                        // agree only when every inner array is cropTable.length
                                        // bytes long.
                                        BaseCanvas.copyBytes(data, SaveLayout.offsetUpgradeStates + row * 3 * cropTable.length + col * upgradeStates[row][col].length, upgradeStates[row][col],
                                                0, upgradeStates[row][col].length);
                                    }
                                }

                                for (int row = 0; row < levelFlags.length; ++row) {
                                    BaseCanvas.copyBytes(data, SaveLayout.offsetLevelFlags + row * levelFlags[row].length, levelFlags[row], 0, levelFlags[row].length);
                                }

                                // menuIndex is stored as one signed byte, so negative values such
                                // as -1 and -3 round-trip through the record.
                                menuIndex = data[SaveLayout.offsetMenuIndex];
                                byte nameLength;
                                // The byte at SaveLayout.offsetPlayerName holds the name length, and the characters
                                // follow, one byte each. A length of zero or less leaves
                                // playerName as it was.
                                if ((nameLength = data[SaveLayout.offsetPlayerName]) > 0) {
                                    char[] nameChars = new char[nameLength];

                                    for (int charIndex = 0; charIndex < nameLength; ++charIndex) {
                                        nameChars[charIndex] = (char) data[SaveLayout.offsetPlayerName + charIndex + 1];
                                    }

                                    playerName = String.valueOf(nameChars);
                                }
                            } else {
                                resetState();
                                saveGame();
                            }
                        } catch (Exception ex) {
                            resetState();
                            saveGame();
                        }

                        // advanceLevel runs on both paths, after loaded progress or after a reset,
                        // so it always sees the final progress values.
                        advanceLevel();
                        break;
                    case 3:
                        BaseCanvas.loadFonts("/1", 0, 1);
                        break;
                    case 4:
                        BaseCanvas.openPack("/5");
                        hudOffsets = (short[]) BaseCanvas.getResource(0);
                        break;
                    case 5:
                        reloadSprites();
                        break;
                    case 6:
                        panels[2] = null;
                        System.gc();
                        loadSprite(3, 2);
                        break;
                    default:
                        break;
                }

                // stepIndex goes up by one each frame until it reaches 8. From then on only the
                // splash timer decides when to leave. stepIndex is reset to 0 here so screen 63
                // starts its own steps from the beginning.
                if (stepIndex >= 8) {
                    if (animTimer > FixedPointConstants.splashMinTime) {
                        stepIndex = 0;
                        BaseCanvas.openPack("/10");
                        backdrop = createSprite(81, 0, -1);
                        BaseCanvas.closePack();
                        animTimer = 0;
                        changeScreen(63);
                    }
                } else {
                    ++stepIndex;
                }
                break;
            }
            // Sets up text entry. This allocates a fresh 24-entry key-to-action map, opens
            // TextInput with text 137 as its prompt, routes onward with selectMenuItem(0, false), and
            // stops channel 0. Key indices that are not listed keep action 0.
            case 4:
                (keyActions = new int[24])[0] = 0;
                keyActions[1] = 21;
                keyActions[2] = 32;
                keyActions[3] = 23;
                keyActions[4] = 24;
                keyActions[5] = 25;
                keyActions[8] = 21;
                keyActions[10] = 23;
                keyActions[11] = 25;
                keyActions[12] = 24;
                keyActions[14] = 32;
                keyActions[16] = 0;
                keyActions[18] = 25;
                keyActions[19] = 26;
                TextInput.open(BaseCanvas.getText(137), 0);
                selectMenuItem(0, false);
                stopAudio(0);
                break;
            case 6:
            case 9: {
                int action = 0;

                // Every key that is down is released, so each press fires once. If several keys
                // are down in the same frame, the highest index with a mapping wins, because later
                // entries overwrite action.
                for (int idx = 0; idx != keyActions.length; ++idx) {
                    if (BaseCanvas.isKeyDown(idx)) {
                        action = keyActions[idx];
                        BaseCanvas.releaseKey(idx);
                    }
                }

                // Key 18 always maps to action 25 and also releases key 5, so one physical press
                // cannot produce a second action from key 5. Key 19 maps to action 26.
                if (BaseCanvas.isKeyDown(18)) {
                    action = 25;
                    BaseCanvas.releaseKey(5);
                    BaseCanvas.releaseKey(18);
                } else if (BaseCanvas.isKeyDown(19)) {
                    action = 26;
                    BaseCanvas.releaseKey(19);
                }

                TextInput.paint(BaseCanvas.graphics);
                // When TextInput reports that the action finished entry, the screen returns to the
                // previous menu, sends command 0 on channel 0 and marks endRequested so the music
                // handshake does not start the track again.
                if (TextInput.handleAction(action)) {
                    menuBack();
                    sendCommand(0, 0, false);
                    endRequested = true;
                }
                break;
            }
            // Same key map as screen 4, but TextInput.reset is used instead of opening a new
            // prompt, so an existing input session is reused.
            case 8:
                (keyActions = new int[24])[0] = 0;
                keyActions[1] = 21;
                keyActions[2] = 32;
                keyActions[3] = 23;
                keyActions[4] = 24;
                keyActions[5] = 25;
                keyActions[8] = 21;
                keyActions[10] = 23;
                keyActions[11] = 25;
                keyActions[12] = 24;
                keyActions[14] = 32;
                keyActions[16] = 0;
                keyActions[18] = 25;
                keyActions[19] = 26;
                TextInput.reset();
                selectMenuItem(0, false);
                stopAudio(0);
                break;
            // Main level loader, running steps 0 to 45. When a restart is latched, the sequence
            // starts over from step 0. Only step 45 sets loadFinished, which stops the counter and
            // returns to the saved screen. Steps 12, 15 to 18 and 39 do nothing, but each still
            // takes a frame.
            case 12: {
                boolean loadFinished = false;
                if (restartPending) {
                    stepIndex = 0;
                    subCounter = 0;
                    needsInit = false;
                }

                System.gc();
                // One loading step per frame
                switch (stepIndex) {
                    case 0:
                        stopAudio(0);
                        resetLayout();
                        subCounter = 0;
                        BaseCanvas.loadTextPack("/EN", 0);
                        break;
                    case 1:
                        if (gameMode == 1) {
                            resetSaves();
                        }
                        break;
                    case 2:
                        BaseCanvas.openPack("/5");
                        break;
                    case 3:
                        // Panel 1 and sprite 82 are loaded only if absent, so a restarted load
                        // keeps the copies from the earlier pass instead of decoding them again.
                        if (panels[1] == null) {
                            System.gc();
                            loadSprite(2, 1);
                        }
                        break;
                    case 4:
                        BaseCanvas.openPack("/10");
                        if (sprites[82] == null) {
                            loadSpriteSlot(82, false);
                        }

                        loadSpriteSlot(71, true);
                        break;
                    case 5:
                        loadSpriteSlot(72, true);
                        break;
                    case 6:
                        loadSpriteSlot(73, true);
                        break;
                    case 7:
                        BaseCanvas.openPack("/6");
                        // Each background slot and the marker sprite are created only when null,
                        // so screens that clear bgSprites[0] or markerSprite cause just that one
                        // to reload.
                        if (bgSprites[4] == null) {
                            bgSprites[4] = createSlot(4, 1, true, false);
                        }

                        if (bgSprites[1] == null) {
                            bgSprites[1] = createSlot(1, 1, false, false);
                        }

                        if (bgSprites[0] == null) {
                            bgSprites[0] = createSlot(0, 1, true, false);
                        }

                        if (markerSprite == null) {
                            BaseCanvas.openPack("/S_EN");
                            markerSprite = createSlot(0, 1, true, false);
                            BaseCanvas.closePack();
                        }
                        break;
                    case 8:
                        BaseCanvas.openPack("/6");
                        initSlots();
                        sprites[76] = bgSprites[3];
                        break;
                    case 9:
                        BaseCanvas.openPack("/11");
                        backgroundImage = loadImage(26);
                        break;
                    case 10:
                        loadMenuIcons();
                        BaseCanvas.closePack();
                        break;
                    case 11:
                        BaseCanvas.openPack("/10");
                        sprites[74] = bgSprites[2];
                        break;
                    case 12:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    default:
                        break;
                    case 13:
                        sprites[76] = bgSprites[3];
                        break;
                    case 14:
                        loadSpriteSlot(75, true);
                        break;
                    // Step 19 allocates the frame tables and then deliberately falls through into
                    // the shared slot case, so it also loads the first slot. Steps 19 to 33 map to
                    // idx 0 to 14 and load sprite slots 38 to 52. For example, step 25 gives idx
                    // 6, which loads slot 44 and draws it into 6. Step 34 gives idx 15 and is
                    // skipped by the guard.
                    case 19:
                        fallbackPixels = new int[32][];
                        costTable = new int[32][][];
                        bankPixels = new byte[32][][];
                        animationFrames = new int[83][][];
                        frameBankIndex = new int[32];
                        frameIsAlt = new boolean[32];
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34: {
                        int idx = stepIndex - 19;
                        if (idx < 15) {
                            loadSpriteSlot(idx + 38, false);
                            drawSpriteAt(idx, idx + 38, 0);
                        }
                        break;
                    }
                    // Slots 53 and 54 go into positions 15 and 16. Slot 37 is only loaded here,
                    // and the next step draws its 15 frames into positions 17 to 31.
                    case 35:
                        loadSpriteSlot(53, false);
                        drawSpriteAt(15, 53, 0);
                        loadSpriteSlot(54, false);
                        drawSpriteAt(16, 54, 0);
                        loadSpriteSlot(37, false);
                        break;
                    case 36:
                        for (int slot = 0; slot < 15; ++slot) {
                            drawSpriteAt(slot + 17, 37, slot);
                        }
                        break;
                    case 37:
                        loadSpriteSlot(55, false);
                        break;
                    case 38:
                        BaseCanvas.closePack();
                        break;
                    case 39:
                        break;
                    case 40:
                        textBuffer = new StringBuffer();
                        bounds = new int[4];
                        break;
                    case 41:
                        loadTrackTable();
                        break;
                    case 42:
                        loadSpeedTable();
                        break;
                    case 43:
                        loadTrackData();
                        break;
                    case 44:
                        loadSpecTables();
                        break;
                    case 45:
                        endRequested = false;
                        endConfirmed = false;
                        timeoutTimer = LayoutConstants.timeoutPeriod;
                        loadFinished = true;
                }

                // Only the final step leaves stepIndex unchanged. Because step 45 returns to an
                // earlier screen, stepIndex stays at 45 until the next restart or a screen that
                // resets it.
                if (!loadFinished) {
                    ++stepIndex;
                }

                if (loadFinished) {
                    // When the loader was entered from the title or main screen (15 or 16), the
                    // music command goes out only if sound is on. endRequested is still set so the
                    // exit-timer handshake does not start a track afterwards.
                    if (lastMenu == 15 || lastMenu == 16) {
                        if (soundOn) {
                            sendCommand(0, 0, false);
                        }

                        endRequested = true;
                    }

                    restoreScreen();
                }

                // The highlight is shown only after step 0. stepIndex is passed to drawProgressBar together
                // with 45, the step that completes the load.
                drawRankPanel(stepIndex > 0 ? highlightIndex : -1);
                drawProgressBar(stepIndex, 45);
                break;
            }
            // Waits one frame before calling unloadMenu and restoreScreen, so the rank panel is
            // drawn once before the menu is built.
            case 13:
                if (screenStep == 1) {
                    unloadMenu();
                    restoreScreen();
                } else {
                    ++screenStep;
                }

                drawRankPanel(-1);
                break;
            // Sound prompt. The default choice is 1, and confirming turns sound on exactly when
            // the chosen entry is 1. The backdrop is released here because later screens do not
            // draw it.
            case 14:
                if (needsInit) {
                    if (backdrop != null) {
                        backdrop = null;
                    }

                    needsInit = false;
                    menuChoices[0] = 1;
                    needsRedraw = true;
                    panels[0].setPalette(0);
                }

                choiceFlags[0] = false;
                if (handleMenuInput(0, 2, true, true, true)) {
                    soundOn = menuChoices[0] == 1;
                    sendCommand(1, 13, true);
                    restartFlag = true;
                    enterScreen(12, 15);
                }

                BaseCanvas.graphics.setColor(16777215);
                clipToVisible(0, 0, screenWidth, screenHeight);
                runTable(6);
                drawHeader(82, 235);
                runTable(7);
                needsRedraw = false;
                showMessage(null, BaseCanvas.getText(0));
                break;
            // Title screen. Key 11 or 5 moves to the main screen 16. The second line of text is
            // drawn only during the second half of every 2000-unit window of elapsed time, which
            // makes it blink.
            case 15: {
                if (needsInit) {
                    needsInit = false;
                }

                if (BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) {
                    dialogTitle = BaseCanvas.getText(137);
                    changeScreen(16);
                }

                BaseCanvas.graphics.setColor(15463157);
                clipToVisible(0, 0, screenWidth, screenHeight);
                runTable(0);
                panels[0].setPalette(0);
                drawText(BaseCanvas.getText(531), 0, 120, 274, 17);
                if (elapsed % 2000 > 1000) {
                    panels[0].setPalette(0);
                    drawText(BaseCanvas.getText(532), 0, screenWidth >> 1, 250, 33);
                }
                break;
            }
            case 16:
                updateMainMenu();
                break;
            // The confirm choice is handed to selectMenuItem. initPending is read here but not
            // cleared, so choiceIndex is reset every frame while it stays true.
            case 17: {
                if (initPending) {
                    detailDirty = true;
                    choiceIndex = 0;
                }

                runTable(1);
                int choice;
                if ((choice = runMenuChoice(132, 0)) != -1) {
                    selectMenuItem(choice, true);
                }

                panels[2].setPalette(0);
                drawTextStyled(BaseCanvas.getText(5), 2, titleAnchorX, titleAnchorY + panels[2].getLineHeight(), BaseCanvas.textWidth, -1, 17, true);
                break;
            }
            case 18: {
                runTable(1);
                runTable(27);
                runTable(24);
                if (initPending) {
                    detailDirty = true;
                    initPending = false;
                    menuChoices[0] = 0;
                }

                drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
                panels[2].setPalette(0);
                drawText(BaseCanvas.getText(129), 2, titleAnchorX, titleAnchorY, 17);
                int settingLabel = soundOn ? 17 : 18;
                drawText(BaseCanvas.getText(settingLabel), 2, hudX, hudY, 20);
                settingLabel = extraLatin ? 19 : 20;
                drawText(BaseCanvas.getText(settingLabel), 2, anchorX, anchorY, 20);
                // The order of the checks decides the outcome. Key 19 goes back first. Without a
                // confirm key, input only moves the cursor. On confirm, entry 4 opens the reset
                // confirmation (screen 29), entries 2, 3 and 5 onward route to selectMenuItem(entry -
                // 2), for example 3 routes to 1, and entries 0 and 1 toggle a setting that is then
                // saved.
                if (BaseCanvas.isKeyPressed(19)) {
                    menuBack();
                } else if (!BaseCanvas.isKeyPressed(5) && !BaseCanvas.isKeyPressed(18)) {
                    handleMenuInput(0, itemCount, true, true, true);
                } else if (menuChoices[0] == 4) {
                    if (soundOn) {
                        sendCommand(1, 13, true);
                    }

                    enterScreen(29, 18);
                    initPending = true;
                } else if (menuChoices[0] != 0 && menuChoices[0] != 1) {
                    selectMenuItem(menuChoices[0] - 2, true);
                    initPending = true;
                    if (soundOn) {
                        sendCommand(1, 13, true);
                    }
                } else {
                    onMenuAction(menuChoices[0]);

                    try {
                        saveGame();
                    } catch (Exception ex) {
                    }
                }
                break;
            }
            // Help pager. The page index comes from menuChoices[menuDepth] and is shown as
            // "n/total", so page 0 reads "1/" followed by helpPageTexts.length. Pages from index 7 on draw
            // one extra line, whose text id is one past the page's own id.
            case 19: {
                runTable(1);
                if (initPending) {
                    initPending = false;
                    menuChoices[menuDepth] = 0;
                }

                BaseCanvas.setAlphaColor(-1442840576);
                BaseCanvas.fillRectBlend(BaseCanvas.graphics, 0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
                showOptions(BaseCanvas.getText(130), BaseCanvas.getText(2), null);
                panels[2].setPalette(0);
                drawText(BaseCanvas.getText(130), 2, screenWidth >> 1, screenHeight >> 4, 17);
                panels[0].setPalette(0);
                drawTextStyled(BaseCanvas.getText(helpPageTexts[menuChoices[menuDepth]]), 0, 120, 90, 165, -1, 17, true);
                panels[0].setPalette(1);
                if (menuChoices[menuDepth] >= 7) {
                    drawTextStyled(BaseCanvas.getText(helpPageTexts[menuChoices[menuDepth]] + 1), 0, 120, 70, 165, -1, 17, true);
                }

                drawArrowIcon(false, 10, 150, true);
                drawArrowIcon(true, 219, 150, true);
                String pageText = (new StringBuffer()).append("").append(menuChoices[menuDepth] + 1).append("/").append(helpPageTexts.length).toString();
                panels[0].setPalette(0);
                drawText(pageText, 0, 120, 270, 17);
                handleMenuInput(menuDepth, helpPageTexts.length, false, true, true);
                if (BaseCanvas.isKeyPressed(19)) {
                    menuBack();
                    initPending = true;
                }
                break;
            }
            case 20:
                runTable(1);
                updateIntroScreen();
                break;
            case 22:
                runTable(10);
                drawScoreList();
                break;
            case 25:
                drawRankPanel(-1);
                subCounter = 0;
                rollSlot();
                changeScreen(26);
                break;
            // Level intro. A fast-forward frame forces reinitialization and, unless loading had
            // reached step 73, closes the pack and unloads the level so it can be rebuilt from
            // step 0.
            case 26:
                if (fastForward) {
                    needsInit = true;
                    screenStep = 0;
                    if (stepIndex != 73) {
                        BaseCanvas.closePack();
                        unloadLevel();
                        System.gc();
                    }
                }

                if (needsInit) {
                    if (stepIndex != 73) {
                        stepIndex = 0;
                    }

                    subCounter = 0;
                    needsInit = false;
                }

                if (cheatEnabled) {
                    if (!BaseCanvas.isKeyPressed(10) && !BaseCanvas.isKeyPressed(3)) {
                        if (BaseCanvas.isKeyPressed(12) || BaseCanvas.isKeyPressed(4)) {
                            // Both directions stay inside 238 to 243. Going right from 243 gives
                            // 238 + (6 % 6) = 238. Going left from 238 gives 238 + (5 % 6) = 243,
                            // and adding 6 before subtracting keeps the modulo operand
                            // non-negative.
                            highlightIndex = 238 + (highlightIndex - 238 + 1) % 6;
                        }
                    } else {
                        highlightIndex = 238 + (highlightIndex - 238 + 6 - 1) % 6;
                    }
                }

                drawRankPanel(highlightIndex);
                drawProgressBar(stepIndex, 73);
                // The confirm key is accepted only while the cursor is on screen. Background slot
                // 0 and the marker sprite are dropped, and the text pack is switched to set 1
                // before loadLevel runs.
                if (advanceStep() && (BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5))) {
                    bgSprites[0] = null;
                    markerSprite = null;
                    BaseCanvas.unloadTextPack();
                    BaseCanvas.loadTextPack("/EN", 1);
                    loadLevel();
                }
                break;
            // Both screenStep checks pass in the same frame, so rollSlot, unloadLevel and the
            // return to loader 12 all happen on the first visit. bgSprites[0] is reloaded first
            // because the loader skips it only when it is present.
            case 27:
                if (screenStep == 0) {
                    rollSlot();
                }

                if (screenStep == 0) {
                    unloadLevel();
                    if (bgSprites[0] == null) {
                        BaseCanvas.openPack("/6");
                        bgSprites[0] = createSlot(0, 1, true, false);
                        BaseCanvas.closePack();
                    }

                    restartFlag = true;
                    changeScreen(12);
                } else {
                    ++screenStep;
                }

                drawRankPanel(-1);
                drawProgressBar(0, 45);
                break;
            // Leaves the pause flow. A fast-forward frame reopens the pause menu, and otherwise
            // control returns to the screen saved in lastSelection.
            case 28:
                if (fastForward) {
                    changeScreen(55);
                } else {
                    changeScreen(lastSelection);
                }
                break;
            case 29: {
                if (initPending) {
                    choiceIndex = 0;
                    menuChoices[0] = 0;
                }

                runTable(1);
                int choice;
                // Reset confirmation. Choice 1 wipes progress, writes the cleared save and unloads
                // the menu before returning. Any other choice only returns.
                if ((choice = runMenuChoice(-1, 0)) != -1) {
                    if (choice == 1) {
                        resetState();
                        saveGame();
                        loadMenuIcons();
                    }

                    restoreScreen();
                }

                panels[2].setPalette(0);
                drawTextStyled(BaseCanvas.getText(218), 2, titleAnchorX, titleAnchorY, 220, -1, 17, true);
                break;
            }
            case 30:
                runTable(10);
                runTable(20);
                runTable(22);
                updateEquipMenu();
                break;
            case 31:
                runTable(10);
                runTable(20);
                runTable(22);
                updateItemMenu();
                break;
            case 32: {
                bonusMode = false;
                inGame = false;
                int unlockedCount;
                int stageRank;
                int stageEnd;
                unlockedCount = 0;

                // Counts the rows whose first flag is not 3, meaning not locked, so the random
                // draw below chooses among them only.
                for (int level = 0; level < levelFlags.length; ++level) {
                    if (levelFlags[level][0] != 3) {
                        ++unlockedCount;
                    }
                }

                // Pick a random stage that is not locked
                stageRank = BaseCanvas.random(0, unlockedCount) + 1;

                // stageEnd stops one past the row where the stageRank-th unlocked row was found, so
                // the stage is stageEnd - 1. For example, with flags 3, 0, 3, 0 and a draw of 2,
                // the loop ends at 4 and stage 3 is chosen.
                for (stageEnd = 0; stageRank > 0; ++stageEnd) {
                    if (levelFlags[stageEnd][0] != 3) {
                        --stageRank;
                    }
                }

                // With cheats on, the random pick is discarded and stageIndex keeps whatever value
                // it had.
                if (!cheatEnabled) {
                    stageIndex = stageEnd - 1;
                }

                // Stage 9 is played as stage 0 with levelCount set to 1. Every other stage uses
                // levelCount 0.
                if (stageIndex == 9) {
                    stageIndex = 0;
                    levelCount = 1;
                } else {
                    levelCount = 0;
                }

                int carCount = 0;

                int carRank;
                for (carRank = 0; carRank < carStates.length; ++carRank) {
                    if (carStates[carRank] == 1) {
                        ++carCount;
                    }
                }

                // The same walk-and-count pick is made over carStates entries equal to 1. This loop
                // is also bounded by the array length, and currentLevel becomes the index of the
                // chosen entry.
                carRank = BaseCanvas.random(0, carCount) + 1;

                int carEnd;
                for (carEnd = 0; carRank > 0 && carEnd < carStates.length; ++carEnd) {
                    if (carStates[carEnd] == 1) {
                        --carRank;
                    }
                }

                currentLevel = carEnd - 1;
                areaIndex = 0;
                channelCount = 0;
                setMaskOrBit(0, false);
                animTiming = 3;
                initPending = true;
                opponentCount = 7;
                cursorRow = -1;
                enterScreen(13, 25);
                break;
            }
            // Script playback. The script is loaded once per entry. Each entry begins with a count
            // of the shorts that follow it, so a skip moves scriptPos forward by that count plus
            // one. For example, at position 10 with a value of 4, the skip lands on 15.
            case 33:
                if (needsInit) {
                    loadScript(currentRow, 0, closing);
                    needsInit = false;
                }

                runScript();
                if (checkSkipInput()) {
                    scriptPos += activeScript[scriptPos] + 1;
                }

                // Cancel restores the level saved in selectedCar, goes back through screen 13 to
                // 25, and loads script variant 2 for the same row.
                if (isCancelPressed()) {
                    currentLevel = selectedCar;
                    enterScreen(13, 25);
                    loadScript(currentRow, 2, closing);
                }
                break;
            // Once no states are pending, the game sets up the area from row 0 and jumps straight
            // into script screen 33. It returns early, so this frame skips the animTick and sound
            // updates at the end of updateFrame.
            case 34:
                if (!hasPendingStates()) {
                    setMask(readStat(0, 0, 7, false));
                    areaIndex = readStat(0, 0, 3, false);
                    setScriptIndex(0, 0, false);
                    int carCode;
                    // A sprite index is looked up from slot stat 9. currentLevel changes only when
                    // the lookup succeeds, and otherwise keeps its earlier value.
                    if (findCarByCode(carCode = readStat(0, currentCol, 9, closing), 8) != -1) {
                        currentLevel = findCarByCode(carCode, 8);
                    }

                    inGame = true;
                    currentRow = 0;
                    selectMenuItem(0, false);
                    selectMenuItem(0, true);
                    setScreenDirect(33);
                    return;
                }

                bonusMode = true;
                // A continued career pays and records its races like a new one.
                inGame = true;
                selectMenuItem(0, false);
                initPending = true;
                break;
            case 35:
                updateNameEntry();
                break;
            case 36:
                runTable(10);
                runTable(21);
                if (!previewShown) {
                    runTable(22);
                }

                updateCharacterMenu();
                break;
            case 37:
                runTable(1);
                drawHeader(60, 269);
                updateStatistics();
                break;
            // Stage picker. A row whose first flag is 3 counts as locked: it hides the confirm
            // label, draws a darker fill and overlays a lock sprite. currentRow and selectedStage
            // follow the cursor every frame.
            case 38: {
                runTable(10);
                if (initPending) {
                    initPending = false;
                    blinkTimer = 0;
                    previewShown = false;
                }

                showOptions(BaseCanvas.getText(144), BaseCanvas.getText(2), levelFlags[menuChoices[menuDepth]][0] == 3 ? null : BaseCanvas.getText(0));
                bgSprites[1].paintFrame(BaseCanvas.graphics, stageFrames[menuChoices[menuDepth]], cursorBaseY, cursorW, 0, 0, 0);
                int locked = levelFlags[menuChoices[menuDepth]][0] == 3 ? 1 : 0;

                BaseCanvas.graphics.drawImage(menuIcons[menuChoices[menuDepth]], menuIconX, menuIconY, 0);
                if (locked == 0) {
                    BaseCanvas.graphics.setColor(923452);
                    BaseCanvas.graphics.fillRect(120, menuIconY, 120, 70);
                } else {
                    BaseCanvas.graphics.setColor(2105376);
                    BaseCanvas.graphics.fillRect(120, menuIconY, 120, 70);
                }

                if (levelFlags[menuChoices[menuDepth]][0] == 3) {
                    sprites[74].paintFrame(BaseCanvas.graphics, 81, 6, 182, 0, 0, 0);
                    // blinkTimer only counts down while a locked stage is shown, and only on the
                    // first 5 of every 10 frames.
                    if (blinkTimer > 0 && BaseCanvas.frameCounter % 10 < 5) {
                        --blinkTimer;
                    }
                }

                selectedStage = currentRow = menuChoices[menuDepth];
                if (handleMenuInput(menuDepth, bonusEntries.length, false, true, true)) {
                    selectMenuItem(0, true);
                    initPending = true;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    menuBack();
                }

                runTable(19);
                runTable(22);
                drawCursorIcon(false, panelX, panelY, true);
                drawCursorIcon(true, okX, okY, true);
                break;
            }
            case 39:
                enterScreen(13, 25);
                break;
            case 40:
                runTable(10);
                runTable(15);
                drawFieldScreen();
                runTable(22);
                break;
            // Area picker for currentRow. Any selection past the first sets closing, which changes
            // which stats readStat returns. Confirm is ignored on a column whose flag is 3.
            case 41: {
                runTable(10);
                if (initPending) {
                    initPending = false;
                    menuChoices[menuDepth] = 0;
                }

                drawShopItem(menuChoices[menuDepth]);
                drawArrowIcon(false, backX, backY, true);
                drawArrowIcon(true, cellSize, cellGap, true);
                if (menuChoices[menuDepth] > 0) {
                    closing = true;
                } else {
                    closing = false;
                }

                setMask(readStat(currentRow, menuChoices[menuDepth], 7, closing));
                primaryEffect = getPrimary();
                int optionCount = countActiveStates(currentRow);
                if (handleMenuInput(menuDepth, optionCount, false, true, true)) {
                    if (levelFlags[currentRow][menuChoices[menuDepth]] != 3) {
                        currentCol = menuChoices[menuDepth];
                        areaIndex = readStat(currentRow, currentCol, 3, closing);
                        selectMenuItem(0, true);
                        initPending = true;
                        setScriptIndex(currentRow, currentCol, closing);
                    }
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    menuBack();
                    initPending = true;
                }

                runTable(11);
                runTable(22);
                break;
            }
            case 42:
                runTable(10);
                drawMapScreen();
                runTable(16);
                runTable(22);
                break;
            case 43:
                runTable(10);
                drawSelectionPage();
                break;
            case 44:
                runTable(10);
                drawFinalScore();
                break;
            // Hint page. Texts are chosen by menuIndex, so index 1 shows texts 333 and 336. Index
            // 2 shows only the title.
            case 45: {
                runTable(10);
                int titleId = 332 + menuIndex;
                int hintId = 335 + menuIndex;
                showOptions(BaseCanvas.getText(236), null, BaseCanvas.getText(0));
                panels[0].setPalette(0);
                drawTextStyled(BaseCanvas.getText(titleId), 0, 120, 65, 220, -1, 3, true);
                if (menuIndex != 2) {
                    panels[0].setPalette(0);
                    drawTextStyled(BaseCanvas.getText(hintId), 0, 130, 170, 115, -1, 10, true);
                }

                sprites[71].setPalette(0);
                sprites[71].paintFrame(BaseCanvas.graphics, 0, 190, 192, 0, 0, 0);
                BaseCanvas.graphics.setClip(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
                // On confirm, index 2 asks pickNextHint for a next hint: a new index of 0 or
                // more shows another page, and otherwise the menu state is entered. A pending
                // returnToMenu with a valid index goes to screen 20. Otherwise index 1 is changed
                // to -3 before the menu state is entered.
                if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18)) {
                    if (menuIndex == 2) {
                        menuIndex = -1;
                        pickNextHint();
                        if (menuIndex >= 0) {
                            changeScreen(45);
                        } else {
                            enterMenuState();
                        }
                    } else if (menuIndex >= 0 && returnToMenu) {
                        changeScreen(20);
                        initPending = true;
                        returnToMenu = false;
                    } else {
                        if (menuIndex == 1) {
                            menuIndex = -3;
                        }

                        enterMenuState();
                    }

                    sendCommand(1, 13, true);
                }
                break;
            }
            // Screens 46 to 49 set screenTitle before running their tables, so the tables draw this
            // screen's heading in the same frame.
            case 46:
                screenTitle = BaseCanvas.getText(126);
                runTable(10);
                runTable(12);
                showMessage(BaseCanvas.getText(2), BaseCanvas.getText(0));
                if (initPending) {
                    initPending = false;
                    menuChoices[menuDepth] = 0;
                }

                if (handleMenuInput(menuDepth, extrasMenuItems.length, true, true, true)) {
                    selectMenuItem(menuChoices[menuDepth], true);
                    initPending = true;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    menuBack();
                    initPending = true;
                }
                break;
            case 47:
                screenTitle = BaseCanvas.getText(138);
                runTable(10);
                updateCarSelect();
                runTable(16);
                showMessage(BaseCanvas.getText(2), "");
                break;
            case 48:
                screenTitle = BaseCanvas.getText(139);
                runTable(10);
                updateAltSelect();
                runTable(17);
                showMessage(BaseCanvas.getText(2), "");
                break;
            case 49:
                screenTitle = BaseCanvas.getText(140);
                runTable(10);
                runTable(18);
                showMessage(BaseCanvas.getText(2), "");
                break;
            case 50:
                updateState();
                break;
            case 51:
                updateGameplay();
                break;
            case 53:
                updateRaceEnd();
                break;
            // Respawn pause. The screen stays black while timeRemaining runs down by frameDelta.
            // When it goes below zero, the area's blocks are reset and the player and actors are
            // restored.
            case 54:
                BaseCanvas.graphics.setColor(0);
                setViewClip(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
                BaseCanvas.graphics.fillRect(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
                if ((timeRemaining -= frameDelta) < 0) {
                    // Each block takes 9 ints, with its type at offset 0 and a state at offset 7.
                    // For example, block 2 uses entries 18 to 26, with its type at 18 and state at
                    // 25. Type 3 blocks without item 3, and type 4 blocks without unlock 9, get
                    // state 3 again.
                    for (int block = 0; block < blockTileCounts[stageIndex][areaIndex]; ++block) {
                        if (!isTopActive(3, true) && trackTiles[stageIndex][areaIndex][block * 9] == 3) {
                            trackTiles[stageIndex][areaIndex][block * 9 + 7] = 3;
                        }

                        if (!isActive(9) && trackTiles[stageIndex][areaIndex][block * 9] == 4) {
                            trackTiles[stageIndex][areaIndex][block * 9 + 7] = 3;
                        }
                    }

                    // The player is rebuilt in place from its own facing, column and y, then put
                    // in state 256 with its flags and timer cleared. camSideX is taken from the
                    // new x before Entity.clearTrail runs.
                    player.reset(player.lap, player.segment, player.offset, 0, 0);
                    player.setAiMode(256);
                    camSideX = player.posX;
                    player.stunned = false;
                    player.crashed = false;
                    player.stunTimer = 0;
                    Entity.clearTrail();

                    // After the global reset, every live, present actor of kind 1 is put in state
                    // 1024. Actors that are dead or removed are left as they are.
                    for (int actor = 0; actor < actors.length; ++actor) {
                        if (actors[actor].kind == 1 && actors[actor].active && !actors[actor].crashed) {
                            actors[actor].setAiMode(1024);
                        }
                    }

                    trafficCar.active = false;
                    stageTimer = LayoutConstants.fourteenK;
                    BaseCanvas.clearKeys();
                    restoreScreen();
                }
                break;
            case 55:
                runMainMenu();
                break;
            case 56:
                runOptionsMenu();
                break;
            // Quit confirmation, redrawn only when needsRedraw or fastForward is set. A yes answer
            // acts on the pause menu's choice in menuChoices[0]: 4 goes to screen 27, 5 goes to
            // screen 0, which saves and exits, and 1 reloads the level. A no answer returns to the
            // pause menu 55.
            case 57: {
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                    needsRedraw = false;
                    drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
                    drawHeader(82, 235);
                    runTable(4);
                    panels[2].setPalette(0);
                    drawTextStyled(BaseCanvas.getText(17), 2, titleAnchorX, titleAnchorY + panels[2].getLineHeight(), BaseCanvas.textWidth, -1, 17, true);
                }

                if (handleSelection(menuDepth, 0)) {
                    if (menuChoices[menuDepth] == 1) {
                        paused = false;
                        if (menuChoices[0] == 4) {
                            enterScreen(27, 16);
                        } else if (menuChoices[0] == 5) {
                            changeScreen(0);
                        } else if (menuChoices[0] == 1) {
                            loadLevel();
                        }
                    } else {
                        changeScreen(55);
                    }
                }

                panels[2].setPalette(1);
                drawText(BaseCanvas.getText(enemyTypes[menuChoices[0]]), 2, titleAnchorX, titleAnchorY, 17);
                break;
            }
            // Confirmation after a level. 1 replays it. 0 leaves through screen 27, and outside
            // script play it first runs updateAttributes and saves.
            case 59:
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                    drawTextPanel(BaseCanvas.getText(2), BaseCanvas.getText(0), false);
                    drawHeader(82, 235);
                    runTable(4);
                    panels[2].setPalette(0);
                    drawTextStyled(BaseCanvas.getText(23), 2, titleAnchorX, titleAnchorY + panels[2].getLineHeight(), BaseCanvas.textWidth, -1, 17, true);
                    needsRedraw = false;
                }

                if (handleSelection(menuDepth, 1)) {
                    if (menuChoices[menuDepth] == 1) {
                        loadLevel();
                    } else if (menuChoices[menuDepth] == 0) {
                        if (inGame) {
                            enterScreen(27, 22);
                        } else {
                            updateAttributes();
                            saveGame();
                            enterScreen(27, 22);
                        }
                    }
                }
                break;
            // Paused help pager. It redraws the background only when needsRedraw is set, and key
            // 19 returns to whichever screen is stored in previousScreen.
            case 60: {
                if (needsRedraw) {
                    renderFrame();
                    runTable(27);
                    menuChoices[0] = 0;
                    needsRedraw = false;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    sendCommand(1, 12, true);
                    changeScreen(previousScreen);
                    initPending = true;
                }

                panels[2].setPalette(1);
                drawText(BaseCanvas.getText(5), 2, 120, titleAnchorY - 50, 17);
                panels[0].setPalette(0);
                drawTextStyled(BaseCanvas.getText(pauseHelpTexts[menuChoices[menuDepth]]), 0, 120, 90, 165, -1, 17, true);
                panels[0].setPalette(1);
                if (menuChoices[menuDepth] >= 7) {
                    drawTextStyled(BaseCanvas.getText(pauseHelpTexts[menuChoices[menuDepth]] + 1), 0, 120, 70, 165, -1, 17, true);
                }

                sprites[74].paintFrame(BaseCanvas.graphics, 72, 10, 150, 0, 0, 0);
                sprites[74].paintFrame(BaseCanvas.graphics, 74, 219, 150, 0, 0, 0);
                String pageText = (new StringBuffer()).append("").append(menuChoices[menuDepth] + 1).append("/").append(pauseHelpTexts.length).toString();
                panels[0].setPalette(0);
                drawText(pageText, 0, 120, 270, 17);
                handleMenuInput(menuDepth, pauseHelpTexts.length, false, true, true);
                drawTextPanel(BaseCanvas.getText(2), null, false);
                break;
            }
            // A yes answer loads script variant 1 for the current row. Both answers then continue
            // to screen 51.
            case 61:
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                }

                if (handleSelection(menuDepth, 1)) {
                    if (menuChoices[menuDepth] == 1) {
                        loadScript(currentRow, 1, closing);
                    }

                    changeScreen(51);
                }
                break;
            // Uses the same skip rule as screen 33. Cancel stops channel 0 and returns to the hint
            // page if menuIndex is 0 or above, and otherwise to the stage picker 38.
            case 62:
                runScript();
                if (checkSkipInput()) {
                    scriptPos += activeScript[scriptPos] + 1;
                }

                if (isCancelPressed()) {
                    stopAudio(0);
                    if (menuIndex >= 0) {
                        changeScreen(45);
                    } else {
                        changeScreen(38);
                    }
                }
                break;
            // Second loader, reached from screen 2 with stepIndex at 0. Step 5 prepares all 28
            // tables: a table already in compiledTables is converted with buildShortTable, and any
            // other table is read from pack "/7".
            case 63: {
                BaseCanvas.graphics.setColor(0);
                clipToVisible(0, 0, screenWidth, screenHeight);
                backdrop.paintFrame(BaseCanvas.graphics, 0, 0, 0, 0, 0, 0);
                animTimer += frameDelta;
                switch (stepIndex) {
                    case 2:
                        BaseCanvas.loadTextPack("/EN", 0);
                        break;
                    case 3:
                        BaseCanvas.openPack("/6");
                        resetCaches();
                        initSlots();
                        break;
                    case 4:
                        BaseCanvas.openPack("/S_EN");
                        markerSprite = createSlot(0, 1, true, false);
                        BaseCanvas.closePack();
                        sprites[74] = bgSprites[2];
                        sprites[76] = bgSprites[3];
                        break;
                    case 5:
                        for (int table = 0; table < 28; ++table) {
                            if (compiledTables[table] != null) {
                                buildShortTable(table);
                            } else {
                                BaseCanvas.openPack("/7");
                                loadTable(table);
                                BaseCanvas.closePack();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // stepIndex goes up to 8 and then stops. Only after that does the splash timer
                // move on to the sound prompt, screen 14.
                if (stepIndex <= 7) {
                    ++stepIndex;
                } else if (animTimer > FixedPointConstants.splashMinTime) {
                    changeScreen(14);
                }
                break;
            }
            default:
                break;
        }

        // animTick does not advance on screens 55 to 60, so anything timed by it stays frozen
        // while those pause and confirm screens are up.
        if (currentScreen < 55 || currentScreen > 60) {
            ++animTick;
        }

        // Restart requests are latched only while the canvas runs. SoundManager is updated only
        // when sound is on, so while it is off, anything that depends on that update does not
        // advance.
        if (!BaseCanvas.suspended) {
            restartPending = restartFlag;
            restartFlag = false;
            if (soundOn) {
                SoundManager.flush();
            }
        }

    }

    /*
     * Holds static screen state and draws a screen from compact binary layout resources. A bit set of
     * up to ten active items is ranked by itemCosts, and shouldRefresh uses it to decide whether the
     * screen refreshes and what comboCount becomes. resetCaches allocates 28 empty table slots and
     * five sprite slots. loadTable then parses one resource into short-array records in two passes and
     * copies them into compiledTables. runTable walks those records in order to draw rectangles,
     * blended fills, patterns, text, entities, rows and slots, while text records with certain
     * negative ids store layout coordinates into static fields instead. resetCaches must run before
     * initSlots, loadTable or runTable.
     */

    static SpriteSheet activeLayer;
    static int rowSpan;
    /**
     * Compared in shouldRefresh with the fifth value of areaData[stageIndex][areaIndex].
     * Acts as the race clock and result value. Most rule sets count it up by frameTime, the
     * isTopActive(9) and isTopActive(1) cases count it down, and it is compared with areaData
     * thresholds and stored in slotScores.
     */
    static long randomSeed;
    /**
     * Bit i set means item i is active. The ranking code only examines bits 0..9.
     */
    private static int activeMask;
    /**
     * This field and the ones below it are layout coordinates that runTable copies from text
     * records with ids -15 to -26, taken from a record's x, y and width.
     */
    private static int carouselPriceY;
    private static int carouselInfoY;
    private static int carouselInfoSecondY;
    private static int rowYAlt;
    private static int heading;
    private static int labelY;
    private static int jumpX;
    private static int jumpY;
    private static int extentRight;
    private static int extentW;

    /**
     * Stores the argument itself as the whole mask, not as a bit index. For example, setMask(5)
     * activates items 0 and 2, because 5 is binary 101.
     */
    private static void setMask(int mask) {
        setMaskOrBit(mask, true);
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
        boolean refresh = false;
        if (isTopActive(4, false)) {
            refresh = blinkState;
        } else if (isTopActive(7, true)) {
            refresh = player.lap > animTiming;
        } else if (isTopActive(8, false)) {
            refresh = true;
        } else {
            // The threshold is 1 when item 5 or 6 is active, else 3. So player.racePosition 2 gives true
            // with neither item and false with either.
            if (player.racePosition < (isTopActive(5, false) ? 1 : (isTopActive(6, false) ? 1 : 3))) {
                refresh = true;
            }
            // When item 3 is active but outranked by a cheaper item, and randomSeed exceeds the
            // area's fifth value, the index-based true is overridden to false.
            if (isTopActive(3, false) && !isTopActive(3, true)
                    && randomSeed > areaData[stageIndex][areaIndex][4]) {
                refresh = false;
            }
        }
        // Runs whichever branch chose the result: item 8 clears comboCount, item 2 leaves it
        // unchanged, and otherwise it takes player.racePosition.
        if (isTopActive(8, false)) {
            comboCount = 0;
        } else if (!isTopActive(2, false)) {
            comboCount = player.racePosition;
        }
        return refresh;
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
        layoutRecords = null;
        listStyleRows = null;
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
        bgSprites[2].invalidateImages(1, 19, 20, -1);
        bgSprites[3] = createSlot(3, 1, true, false);
    }

    /**
     * Loads the resource at index as part 0 of a new SpriteSheet. With step 1 the loop body runs
     * only for i = 0 (1 >> 1 is 0), so setSpacing(1) is called at most once, and only when the
     * sheet has at least one part.
     */
    private static SpriteSheet createSlot(int index, int speed, boolean loaded, boolean repeat) {
        int offset = 0;
        boolean looped = loaded;
        int step = 1;
        SpriteSheet slotSheet;
        (slotSheet = new SpriteSheet()).load(loadResource(index), 0);
        for (int i = 0; step >> i != 0; i++) {
            if (i >= slotSheet.paletteCount) {
                break;
            }
            slotSheet.setSpacing(1);
            looped = false;
        }
        if (looped && offset != 0) {
            slotSheet.setLooped(true);
        }
        return slotSheet;
    }

    /**
     * Needs resetCaches first, and index must be 0..27. The first pass only counts records so both
     * arrays can be sized exactly. The second pass then reads the same layout into them.
     */
    private static void loadTable(int index) {
        byte[] data = loadResource(index);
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
                            short boxX = entry[2];
                            short boxY = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // Packs three bytes as RGB; for example 255, 128, 0 gives 0xFF8000.
                            int color = (entry[7] & 255) << 16 | (entry[8] & 255) << 8 | (entry[9] & 255);
                            BaseCanvas.graphics.setColor(color);
                            BaseCanvas.fillRect(BaseCanvas.graphics, boxX, boxY, rw, rh);
                            break;
                        }
                        case 202: {
                            short boxX = entry[2];
                            short boxY = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // The alpha byte occupies the top eight bits.
                            int alphaBits = (entry[7] & 255) << 24;
                            int color = alphaBits | (entry[8] & 255) << 16 | (entry[9] & 255) << 8 | (entry[10] & 255);
                            // Alpha 0 makes alphaBits zero and draws nothing. Alpha 255 gives 0xFF000000,
                            // which is -16777216 as an int, and takes the opaque path. Any other
                            // alpha, such as 128 (0x80000000), blends.
                            if (alphaBits != 0) {
                                if (alphaBits == -16777216) {
                                    BaseCanvas.graphics.setColor(color);
                                    BaseCanvas.fillRect(BaseCanvas.graphics, boxX, boxY, rw, rh);
                                } else {
                                    BaseCanvas.setAlphaColor(color);
                                    BaseCanvas.fillRectBlend(BaseCanvas.graphics, boxX, boxY, rw, rh);
                                }
                            }
                            break;
                        }
                        case 203: {
                            short boxX = entry[2];
                            short boxY = entry[3];
                            short rw = entry[5];
                            short rh = entry[6];
                            // Two ARGB colours taken from record values 9..12 and 13..16.
                            int colorA = (entry[9] & 255) << 24 | (entry[10] & 255) << 16 | (entry[11] & 255) << 8 | (entry[12] & 255);
                            int colorAlpha = entry[9] & 255;
                            int colorB = (entry[13] & 255) << 24 | (entry[14] & 255) << 16 | (entry[15] & 255) << 8 | (entry[16] & 255);
                            int patternCell = 16;
                            // Cell-size code 0 gives 16, 1 gives 32, 2 gives 4 and 3 gives 8; any
                            // other code keeps 16.
                            switch (entry[8]) {
                                case 0: {
                                    patternCell = 16;
                                    break;
                                }
                                case 1: {
                                    patternCell = 32;
                                    break;
                                }
                                case 2: {
                                    patternCell = 4;
                                    break;
                                }
                                case 3: {
                                    patternCell = 8;
                                    break;
                                }
                            }
                            // The plain pattern is used only when both colours have alpha 255;
                            // otherwise the alternate routine draws it.
                            if ((colorAlpha & 255) == 255 && (entry[13] & 255) == 255) {
                                BaseCanvas.drawPattern(boxX, boxY, rw, rh, colorA, colorB, patternCell);
                            } else {
                                BaseCanvas.drawPatternBlend(boxX, boxY, rw, rh, colorA, colorB, patternCell);
                            }
                            break;
                        }
                        case 204: {
                            String text = "";
                            // A non-negative id is drawn with the record's size and alignment
                            // values, and the break skips the dynamic cases below.
                            if (entry[15] >= 0) {
                                String label = BaseCanvas.getText(entry[15]);
                                drawTextAligned(label, entry[2], entry[3], entry[5], entry[6], entry[10], entry[9], entry[7], entry[8], 0);
                                break;
                            }
                            // negative text ids pick dynamic text or record a layout position
                            if (entry[15] == -1 && scriptMessageTextId != -1) {
                                text = getString(scriptMessageTextId);
                            } else if (entry[15] == -2) {
                                text = getString(scriptMessageTitleId);
                            } else if (entry[15] == -3) {
                                text = hudTextC;
                            } else if (entry[15] == -4) {
                                // Rows select consecutive ids: currentRow 2 gives text 355 here
                                // and 365 for -12.
                                text = getString(353 + currentRow);
                            } else if (entry[15] == -12) {
                                text = getString(363 + currentRow);
                            } else if (entry[15] == -5) {
                                text = formatMoney(gold, true);
                            } else if (entry[15] == -6) {
                                text = String.valueOf(levelIndex);
                            } else if (entry[15] == -7) {
                                text = getString(bonusEntries[currentRow][0]);
                            } else if (entry[15] == -8) {
                                text = getString(bonusEntries[currentRow][1]);
                            } else if (entry[15] == -10) {
                                text = screenTitle;
                            } else if (entry[15] == -11) {
                                text = hudTextB;
                            } else if (entry[15] == -13) {
                                text = selectedItemName;
                            } else if (entry[15] == -14) {
                                if (primaryEffect != -1) {
                                    text = getString(effectRefs[primaryEffect][0]);
                                }
                            } else if (entry[15] == -15) {
                                // Codes -15 to -26 only store coordinates from the record and
                                // leave text empty.
                                carouselPriceY = entry[3];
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
                                titleAnchorX = entry[2] + entry[5] / 2;
                                titleAnchorY = entry[3];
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
                                carouselInfoY = entry[3];
                            } else if (entry[15] == -18) {
                                carouselInfoSecondY = entry[3];
                            } else if (entry[15] == -19) {
                                heading = entry[3];
                            } else if (entry[15] == -9 && levelFlags[menuChoices[menuDepth]][0] == 3) {
                                text = new StringBuffer().append(BaseCanvas.getText(244)).append(findLevelIndex(levelTable[menuChoices[menuDepth]][0])).toString();
                            }
                            // Every negative-id record reaches this call, including position
                            // codes, with text empty when no case supplied any.
                            drawText(text, entry, 0, 0, -1);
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
     * A negative id yields an empty string instead of a lookup, so -1 markers such as scriptMessageTitleId
     * show no text.
     */
    private static String getString(int index) {
        if (index >= 0) {
            return BaseCanvas.getText(index);
        }
        return "";
    }

    /**
     * Resolves the id through getString, then delegates to the string overload with -1 as the
     * final argument.
     */
    private static void drawText(int textId, int group, short[] entry, int shiftX, int shiftY) {
        drawText(getString(textId), entry, shiftX, shiftY, -1);
    }

    /*
     * Builds and paints a scrolling list or a fixed grid of rows on the shared screen graphics, using
     * tables of short-array entries. Before loadLevel runs in list mode, setListItems must fill the
     * row values, because loadLevel reads itemCount. loadLevel turns compiledTables entries into
     * sprite records and text entries in layoutRecords, and paintRows then draws them on each frame
     * through drawEntity and drawText. drawEntity also reads layout entries whose script id is
     * negative and copies their coordinates into static fields instead of drawing. All state is held
     * in static fields shared by these methods.
     */

    /**
     * Index of the highlighted row. It is reset to 0 only when it is greater than itemCount, so a
     * value equal to itemCount survives.
     */
    private static int  pendingChoice;
    /**
     * First row shown in list mode. paintRows wraps from here modulo itemCount.
     */
    private static int              ringStart;
    /**
     * Number of visible rows in list mode. It is set to 10 wherever it is assigned.
     */
    private static int                ringCapacity;
    static int                  rowCursor;

    static int bannerY, infoX, infoY, iconX, iconY;
    static int countdown, barX, barY, goalX, goalY;
    static int centerY, bottomY;
    private static int                       characterY;
    private static int                      carouselMarksY;
    private static int                       colorBarsY;
    private static int                      footX;
    private static int                      footY;
    private static int                       hintX;
    private static int                       hintY;
    /**
     * Indexed by a non-negative field 18. A negative value here makes drawEntity draw nothing for
     * that entry.
     * Argument table copied by opcode 2 and indexed by opcode 3.
     */
    private static short[]                scriptCode;

    /**
     * Reads a text entry's box from fields 2, 3, 5 and 6, the font from 7, the colour from 8, the
     * alignments from 9 and 10, and the easing inputs from 12 and 13. The eased value arrives in
     * drawTextAligned as shiftX, so it only moves text that is left-aligned.
     */
    private static void drawText(String text, short[] textEntry,
                   int shiftX, int shiftY,
                   int baseYOffset) {
        short easeScale = textEntry[12];
        short easeDistance = textEntry[13];

        int easeX = 0;

        // Worked example: easeScale = 200 gives easeLeft 200 and stepsLeft 10. With easeDistance = 100, overshoot is
        // -5, positive is 10+...+20 = 165, and easeX = -5 + 100*45/210 = 16.
        int easeLeft = 400 - easeScale;

        int overshoot = -(easeDistance * 5) / 100;

        // offset eased by the entry's scale value
        int stepsLeft = easeLeft * 50 / 1000;
        // At easeScale = 400 every i counts, so positive equals total and easeX is just overshoot. Above 20
        // nothing counts, so easeX is overshoot + easeDistance.
        if (stepsLeft >= 0) {
            int total = 0;
            int positive = 0;

            for (int i = 1; i <= 20; i++) {
                total += i;
                if (i >= stepsLeft) {
                    positive += i;
                }
            }

            easeX = overshoot + (easeDistance * (total - positive) / total);
        } else {
            int total = 0;
            int negative = 0;

            // Negative branch example: easeScale = 460 gives stepsLeft -3, so negative = 3+4+5 = 12 of
            // 15 and easeX = overshoot*12/15. With easeDistance = 100 that is -4. Below -5 nothing counts and
            // easeX is 0.
            for (int i = 1; i <= 5; i++) {
                total += i;
                if (i >= -stepsLeft) {
                    negative += i;
                }
            }
            easeX = overshoot * negative / total;
        }
        drawTextAligned(text, textEntry[2], textEntry[3], (int) textEntry[5], (int) textEntry[6], textEntry[10], textEntry[9], textEntry[7], textEntry[8], easeX + shiftX);
    }

    private static void drawTextAligned(String text, int x, int y, int width, int height, int vAlign, int hAlign, int fontIndex, int palette, int shiftX) {
        int drawY = 0;
        int drawX = 0;
        int textAnchor = 0;

        // These anchor bits are the MIDP Graphics values TOP (0x10), VCENTER (0x02) and BOTTOM
        // (0x20). drawY moves to the matching edge or centre of the box. An unknown alignment
        // leaves the anchor at 0 and the point at (0, 0).
        switch (vAlign) {
            case 0:
                textAnchor = 0x0010;
                drawY = y;
                break;
            case 1:
                textAnchor = 0x0002;
                drawY = y + (height >> 1);
                break;
            case 2:
                textAnchor = 0x0020;
                drawY = y + height;
                break;
            default:
                break;
        }

        // LEFT (0x04), HCENTER (0x01) and RIGHT (0x08). Only the left case adds shiftX to x.
        switch (hAlign) {
            case 0:
                textAnchor |= 0x0004;
                drawX = x + shiftX;
                break;
            case 1:
                textAnchor |= 0x0001;
                drawX = x + (width >> 1);
                break;
            case 2:
                textAnchor |= 0x0008;
                drawX = x + width;
                break;
            default:
                break;
        }

        // The font sheet's palette is saved before a colour of 0 or above replaces it, and
        // restored after drawing, so the next text drawn with this font starts from its own
        // colour.
        int savedPalette = panels[fontIndex].getPalette();

        if (palette >= 0) {
            panels[fontIndex].setPalette(palette);
        }

        // A null string paints the whole box in solid red instead of text.
        if (text == null) {
            graphics.setColor(0xff0000);
            BaseCanvas.fillRect(graphics, drawX, drawY, width, height);
        } else {
            drawTextStyled(text, fontIndex, drawX, drawY, width, -1, textAnchor, true);
        }

        panels[fontIndex].setPalette(savedPalette);
    }

    /**
     * Entry layout: 2 and 3 are x and y, 5 the sheet, 6 the frame, 7 the animation, 8 the palette,
     * 9 whether to apply that palette (when 1), 14 to 16 the easing inputs, 17 the animation slot,
     * 18 the script id, and 19 the flip.
     */
    private static void drawEntity(short[] data, int offsetX, int offsetY) {
        // With no script and no sheet there is nothing to draw or record.
        if (data[18] < 0 && data[5] < 0) {
            return;
        }

        int entityFrame = -1;
        int sheetIndex = -1;
        int entityAnim = -1;
        int entitySlot = -1;

        // negative script ids record layout positions instead of drawing
        if (data[18] > -1) {
            // A negative script value leaves the sheet at -1, so the null-sheet check further down
            // returns without drawing.
            if (scriptCode[data[18]] < 0) {
                sheetIndex = -1;
                entityFrame = -1;
                entityAnim = -1;
                entitySlot = -1;
            } else {
                // The sheet, frame and animation come from fields 2, 3 and 5 of the script value
                // through getHeaderA.
                sheetIndex = getHeaderA(scriptCode[data[18]], 2);

                entityFrame = getHeaderA(scriptCode[data[18]], 3);
                entityAnim = getHeaderA(scriptCode[data[18]], 5);
                entitySlot = -1;
            }
        } else if (data[18] == -2) {
            // Script id -2: the entry's own sheet, animation and slot, with the frame taken from
            // scriptFrame.
            sheetIndex = data[5];
            entityFrame = scriptFrame;
            entityAnim = data[7];
            entitySlot = data[17];
        } else if (data[18] == -3) {
            // Script id -3 plays animation 0 and writes palette 1 or 0 into data[8]. That value
            // takes effect only when data[9] is 1, and in list mode it writes into the stored
            // record itself, not into a copy.
            entityAnim = 0;
            entityFrame = 0;
            sheetIndex = data[5];
            entitySlot = data[17];
            data[8] = (short) ((levelFlags[menuChoices[menuDepth]][0] == 3)
                    ? 1 : 0);
        } else if (data[18] == -8) {
            // This and the other marker ids below set the sheet to -1, so after storing their
            // coordinates the method returns at the null-sheet check without drawing.
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            charSpacing = data[2];
            focusY = data[3];
        } else if (data[18] == -9) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            slotRowX = data[2];
            slotRowY = data[3];
        } else if (data[18] == -10) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            cursorBaseY = data[2];
            cursorW = data[3];
        } else if (data[18] == -11) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            panelX = data[2];
            panelY = data[3];
        } else if (data[18] == -12) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            okX = data[2];
            okY = data[3];
        } else if (data[18] == -13) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            menuIconX = data[2];
            menuIconY = data[3];
        } else if (data[18] == -14) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            backX = data[2];
            backY = data[3];
        } else if (data[18] == -15) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            cellSize = data[2];
            cellGap = data[3];
        } else if (data[18] == -16) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            bannerY = data[3];
        } else if (data[18] == -18) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            iconX = data[2];
            iconY = data[3];
        } else if (data[18] == -17) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            infoX = data[2];
            infoY = data[3];
        } else if (data[18] == -19) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            countdown = data[2];
        } else if (data[18] == -20) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            barX = data[2];
            barY = data[3];
        } else if (data[18] == -21) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            goalX = data[2];
            goalY = data[3];
        } else if (data[18] == -22) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            centerY = data[2];
            bottomY = data[3];
        } else if (data[18] == -24) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            characterY = data[3];
        } else if (data[18] == -25) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            carouselMarksY = data[3];
        } else if (data[18] == -26) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            colorBarsY = data[3];
        } else if (data[18] == -27) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            footX = data[2];
            footY = data[3];
        } else if (data[18] == -28) {
            entityAnim = -1;
            entityFrame = -1;
            sheetIndex = -1;
            entitySlot = -1;
            hintX = data[2];
            hintY = data[3];
        } else {
            // Every other script id, including the -1 that makeRecord writes, takes all of its
            // drawing fields from the entry itself.
            sheetIndex = data[5];
            entityFrame = data[6];
            entityAnim = data[7];
            entitySlot = data[17];
        }

        short easeScale = data[14];
        short xFlip = data[19];

        int easeX=0;
        int easeY=0;
        int easeDistanceX = data[15];
        int easeDistanceY = data[16];

        // A null sheet at a valid index also ends the call here.
        SpriteSheet entitySheet = (sheetIndex < 0 ? null : bgSprites[sheetIndex]);

        if (entitySheet == null) {
            return;
        }

        // Same easing as drawText, applied to both axes. Records from makeRecord have fields 14 to
        // 16 at 0, which gives stepsLeft 20 and easeDistanceX and easeDistanceY 0, so both offsets are 0.
        int easeLeft = 400 - easeScale;

        int overshootX = -(easeDistanceX * 5) / 100;
        int overshootY = -(easeDistanceY * 5) / 100;

        // offset eased by the entry's scale value
        int stepsLeft = easeLeft * 50 / 1000;

        if (stepsLeft >= 0) {
            int total = 0;
            int positive = 0;

            for (int i = 1; i <= 20; i++) {
                total += i;
                if (i >= stepsLeft) {
                    positive += i;
                }
            }
            easeX = (overshootX + (easeDistanceX * (total - positive) / total));
            easeY = (overshootY + (easeDistanceY * (total - positive) / total));
        } else {
            int total = 0;
            int negative = 0;

            for (int i = 1; i <= 5; i++) {
                total += i;
                if (i >= -stepsLeft) {
                    negative += i;
                }
            }
            easeX = (overshootX * negative / total);
            easeY = (overshootY * negative / total);
        }

        offsetX += easeX;
        offsetY += easeY;

        // The sheet's palette is restored at the end, because sheets are shared between entries.
        int savedPalette = entitySheet.getPalette();

        if (data[9] == 1) {
            entitySheet.setPalette(data[8]);
        }

        // There are three ways to paint. An animation plays when there is no slot and the
        // animation is 0 or above. A slot player renders when it exists and its index is 0 or
        // above. Otherwise a single frame is drawn.
        if (entitySlot < 0 && entityAnim >= 0) {
            try {
                int entityFrameCount = entitySheet.getAnimFrameCount(entityAnim);

                // Example: animTick 17 on a 6-frame animation shows frame 5. A frame count of 0
                // throws an ArithmeticException, which the catch prints, and the entry is skipped.
                entitySheet.paintAnimFrame(graphics, entityAnim, animTick % entityFrameCount, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (entitySlot >= 0 && anims[entitySlot] != null && anims[entitySlot].index >= 0) {
            // The slot player is moved to the entry's eased position before each render, because
            // one player serves one record.
            anims[entitySlot].offsetX = data[2] + offsetX;
            anims[entitySlot].offsetY = data[3] + offsetY;

            anims[entitySlot].render();
        } else {
            // Also reached with a slot whose index is negative, or with no player at all. In
            // those cases the frame from field 6 is drawn.
            entitySheet.paintFrame(graphics, entityFrame, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);

            // Only sheet 0, frame 0 gets the marker overlay, which is frame 1 on screen 15 and
            // frame 0 on any other screen.
            if (entitySheet == bgSprites[0] && entityFrame == 0) {
                if (currentScreen == 15) {
                    markerSprite.paintFrame(graphics, 1, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
                } else {
                    markerSprite.paintFrame(graphics, 0, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
                }
            }
        }

        entitySheet.setPalette(savedPalette);
    }

    /**
     * Fills the box at fields 2, 3, 6 and 7, then draws stripes inset by 2 pixels. Each stripe is
     * field 9 tall and repeats every field 9 plus field 10. For example, y 0, height 60, stripe 20
     * and gap 4 put stripes at 0, 24 and 48.
     */
    private static void drawSlots(short[] data) {
        short boxLeft = data[2];
        short boxTop = data[3];
        short stripeHeight = data[9];
        short stripeGap = data[10];

        graphics.setColor(0xff00ff);
        BaseCanvas.fillRect(graphics, data[2], data[3], data[6], data[7]);

        graphics.setColor(0xff0066);
        for (int y = boxTop; y < boxTop + data[7]; y += (stripeHeight + stripeGap)) {
            BaseCanvas.fillRect(graphics, boxLeft + 2, y, data[6] - 4, stripeHeight);
        }
    }

    /**
     * Copies the row values into listItems, which must already be at least rowValues.length long, and
     * resets scrolling so that the selection is visible.
     */
    private static void setListItems(int unusedFirst, int[] rowValues, int unusedSecond) {
        itemCount = rowValues.length;
        for (int j = 0; j < itemCount; j++) {
            listItems[j] = rowValues[j];
        }
        ringCapacity = (byte) 10;
        ringStart = 0;
        if (pendingChoice > itemCount) {
            pendingChoice = 0;
        }
        // Keeps the selection on the last of the visible rows. A selection of 14 with capacity 10
        // gives ringStart 5, so rows 5 to 14 show.
        if (pendingChoice > (ringCapacity - 1)) {
            ringStart = pendingChoice - (ringCapacity - 1);
        }
    }

    /**
     * Builds layoutRecords for the table at [group][index]. The list branch depends on itemCount from
     * an earlier setListItems call, and both branches reset drawStep and rowCursor.
     */
    private static void loadLevel(int choice, int group, int index, int optionsCount, int slotW, int slotH) {
        // List mode: four style variants per row, taken from fixed source rows, with vertical
        // placement worked out from the slot entry.
        if (layoutsAlt[group][index][0] == 206) {
            initialized = false;

            currentGroup   = group;
            currentIndex = index;
            styleGroup = 3;
            lastIndex = 0;
            lastHover = 4;

            short[] slot =  compiledTables[group][index];

            // The style sources are compiledTables[3][0] to [3][3], because styleGroup is 3,
            // lastIndex is 0 and lastHover is 4.
            listStyleRows = new short[lastHover][];

            for (int i = 0; i < lastHover; i++) {
                listStyleRows[i] = compiledTables[styleGroup][lastIndex + i];
            }

            // layoutRecords must be reallocated before the loop below, which fills 8 * itemCount of
            // its slots.
            allocateRows(true);

            ringCapacity = (byte) 10;
            ringStart = 0;
            pendingChoice = choice;

            if (pendingChoice > itemCount) {
                pendingChoice = 0;
            }

            if (pendingChoice > (ringCapacity - 1)) {
                ringStart = pendingChoice - (ringCapacity - 1);
            }

            lastRow = -1;

            int listX = 0;
            int baseY = 0;
            int startX = slot[2];
            int startY = slot[3];
            int baseW = slot[6];
            int baseH = slot[7];
            int slotRowHeight = slot[9];
            int slotRowGap = slot[10];

            // The stack height counts the gap only between rows. For 3 rows of height 20 with gap
            // 4, that is 3*24 - 4 = 68.
            int totalH = 0;
            for (int i = 0; i < itemCount; i++) {
                totalH += slotRowHeight + slotRowGap;
            }
            totalH -= slotRowGap;

            // Field 11 sets x to the left edge, centre or right edge of the slot. Any other value
            // leaves x at 0.
            switch (slot[11]) {
                case 0:
                    listX = startX;
                    break;
                case 1:
                    listX = startX + (baseW / 2);
                    break;
                case 2:
                    listX = startX + baseW;
                    break;
                default:
                    break;
            }

            // Field 12 sets the top of the stack: the slot's top, the slot centred around the
            // stack, or the stack's bottom on the slot's bottom.
            switch (slot[12]) {
                case 0:
                    baseY = startY;
                    break;
                case 1:
                    baseY = startY + (baseH / 2) - (totalH / 2);
                    break;
                case 2:
                    baseY = startY + baseH - totalH;
                    break;
                default:
                    break;
            }

            for (int j = 0; j < itemCount; j++) {
                int styleCount = listStyleRows.length;

                for (int k = 0; k < styleCount; k++) {

                    // Sprite record k of row j goes in block k at the vertical centre of the row,
                    // for example baseY + 24*j + 10 for rows 20 high with gap 4. Its animation
                    // slot number equals its index in layoutRecords.
                    layoutRecords[(itemCount * k) + j] = makeRecord(currentGroup, itemCount * k + j, listX, baseY + ((slotRowHeight + slotRowGap) * j) + (slotRowHeight / 2), listStyleRows[k]);
                    initAnim(itemCount * k + j, layoutRecords[itemCount * k + j]);

                    // text entry for the row
                    short[] table = compiledTables[currentGroup][currentIndex];
                    short[] source = listStyleRows[k];
                    int size = sizeOfOpcode(204);
                    // The entry uses the same five-field header as makeRecord, and its payload
                    // size comes from sizeOfOpcode(204).
                    short[] entry = new short[size + 5];
                    entry[0] = 204;
                    entry[1] = (short) currentGroup;
                    entry[2] = (short) startX;
                    entry[3] = (short) (baseY + ((slotRowHeight + slotRowGap) * j));
                    entry[4] = (short) size;
                    entry[5] = table[6];
                    entry[6] = table[9];
                    entry[7] = source[13];
                    entry[8] = source[14];
                    // In drawText, fields 9 and 10 become the horizontal and vertical alignment.
                    // Fields 12 and 13 set to 0 make the eased offset 0.
                    entry[9] = table[13];
                    entry[10] = table[14];
                    entry[11] = 0;
                    entry[12] = 0;
                    entry[13] = 0;
                    entry[14] = 0;

                    // The text for style k lands in block k + 4, which is where paintRows looks
                    // for it.
                    layoutRecords[(itemCount * (k + styleCount)) + j] = entry;
                }
            }
        } else {
            // Fixed mode: each item sits where its own table row places it.
            lastRow = -1;
            initialized = true;
            currentGroup = group;
            currentIndex = index;

            styleGroup = -1;
            lastIndex = -1;
            lastHover = -1;

            int pairLimit = compiledTables[group].length - 1;

            allocateRows(false);

            for (int k = 0; k < pairLimit; k++) {

                // Odd table rows are the sprite sources and the next even row is their text, so
                // row k uses rows 2k+1 and 2k+2.
                int spriteRow = (k << 1) + 1;

                // The first missing or null source row ends the layout, so any rows after it are
                // ignored.
                if (spriteRow >= compiledTables[group].length || compiledTables[group][spriteRow] == null) {
                    break;
                }

                layoutRecords[k << 1] = makeRecord(group, k << 1, compiledTables[group][spriteRow][2], compiledTables[group][spriteRow][3], compiledTables[group][spriteRow]);
                initAnim(2 * k, layoutRecords[k << 1]);

                // The text entry is stored by reference, so paintRows must copy it before changing
                // its colour.
                layoutRecords[(k << 1) + 1] = compiledTables[group][spriteRow + 1];
            }
        }

        drawStep = 0;
        rowCursor = 0;
    }

    /**
     * Sizes follow listItems.length, not itemCount. For a length of 10, list mode gets 40 players
     * and 120 entries, and fixed mode gets 20 players and 20 entries.
     */
    private static void allocateRows(boolean listMode) {
        if (listMode) {
            int sumRecords = listItems.length;
            int len = (sumRecords << 2) + (sumRecords << 3);

            anims = new SoundManager[(sumRecords << 2)];
            layoutRecords = new short[len][];
        } else {
            int sumRecords = listItems.length;
            int len = (sumRecords << 1);

            anims = new SoundManager[len];
            layoutRecords = new short[len][];
        }
    }

    /**
     * Copies the source's sheet (field 5), animation (field 6) and palette (field 9) into fields
     * 5, 7 and 8. The frame is set to -1, field 9 is set to 1 so the palette applies, field 17 to
     * the slot number, and field 18 to -1 so drawEntity uses the record's own fields.
     */
    private static short[] makeRecord(int section, int animSlot, int x,
                                      int y, short[] style) {
        int payloadSize = sizeOfOpcode(205);

        short[] data = new short[payloadSize + 5];
        data[0] = 205;
        data[1] = (short) section;
        data[2] = (short) x;
        data[3] = (short) y;

        data[4] = (short) payloadSize;

        data[5]  = style[5];
        data[6]  = (short) -1;
        data[7]  = style[6];
        data[8]  = style[9];

        data[9]  = (short) 1;
        data[10]  = (short) 1;
        data[11]  = (short) 0;
        data[12]  = (short) 0;
        data[13]  = (short) 0;
        data[14]  = (short) 0;
        data[15]  = (short) 0;
        data[16]  = (short) 0;

        data[17]  = (short) animSlot;
        data[18]  = -1;

        return data;
    }

    private static void initAnim(int slot, short[] record) {
        // A player is created only when both the sheet and the animation are 0 or above. Otherwise
        // the slot stays null.
        if (record[5] > -1 && record[7] > -1) {
            anims[slot] = new SoundManager(bgSprites[record[5]], 0, 0);
            anims[slot].selectAnim(record[7], -1);
        }
    }

    /**
     * Paints every visible row: its sprite record through drawEntity and its text through
     * drawText, with colours that depend on whether the row is selected or flagged.
     */
    private static void paintRows() {
        // bits 31 and 30 of a row value are flags; the low 28 bits are its id
        if (initialized)            {
            int[]                       rows = listItems;
            int fixedGroup = currentGroup;
            int selectedRow = pendingChoice;
            int rowTotal = itemCount;

            for (int i = 0; i < rowTotal; i++) {
                int                      spriteSlot = i << 1;
                int                      textSlot = (i << 1) + 1;

                if (layoutRecords[spriteSlot] != null) {
                    int                      spritePalette = -1;
                    int                      textColor = -1;

                    // The selected row takes its sprite palette from field 10 and text colour from
                    // field 15. A flagged row uses fields 11 and 16. Other rows keep the sprite
                    // palette and use field 14 for text.
                    if (selectedRow == i) {
                        spritePalette = compiledTables[fixedGroup][textSlot][10];
                        textColor = compiledTables[fixedGroup][textSlot][15];
                    } else if ((rows[i] & 0x80000000) == Integer.MIN_VALUE) {
                        spritePalette = compiledTables[fixedGroup][textSlot][11];
                        textColor = compiledTables[fixedGroup][textSlot][16];
                    } else {
                        textColor = compiledTables[fixedGroup][textSlot][14];
                    }

                    // The record is copied so that the highlight palette never stays in the stored
                    // record after the selection moves.
                    short[] spriteCopy = new short[layoutRecords[spriteSlot].length];

                    for (int k = 0; k < layoutRecords[spriteSlot].length; k++) {
                        spriteCopy[k] = layoutRecords[spriteSlot][k];
                    }

                    if (spritePalette > -1) {
                        spriteCopy[8] = (short) spritePalette;
                    }

                    drawEntity(spriteCopy, 0, 0);

                    // The row equal to lastRow gets its sprite but no text.
                    if (lastRow != i) {
                        short[] textCopy = new short[layoutRecords[textSlot].length];

                        for (int copyField = 0; copyField < layoutRecords[textSlot].length; copyField++) {
                            textCopy[copyField] = layoutRecords[textSlot][copyField];
                        }

                        if (textColor > -1) {
                            textCopy[8] = (short) textColor;
                        }

                        drawText((rows[i] & 0x0fffffff), fixedGroup, textCopy, 0, 0);
                    }
                }
            }
        } else        {
            int[]                          rows = listItems;
            int tableGroup = currentGroup;
            int slotEntry = currentIndex;
            int listSelected = pendingChoice;
            int listCount = itemCount;
            int firstRow = ringStart;
            int                    capacity = ringCapacity;

            // The row height (field 9) and the gap (field 10) of the slot entry set the scroll
            // step. Field 15 is a horizontal step per drawn row.
            int                           ringRowHeight         = compiledTables[tableGroup][slotEntry][9];
            int                           ringRowGap         = compiledTables[tableGroup][slotEntry][10];

            int xInc = (compiledTables[tableGroup][slotEntry][15]);

            // When itemCount is 0, the loop never runs, so the modulo below never divides by zero.
            int                   max         = (listCount < capacity ? listCount : capacity);
            int                         ringRow;

            for (int k = 0; k < max; k++) {
                // Example: with ringStart 5 and 8 items, ringRow runs 5, 6, 7, 0, 1, 2, 3, 4.
                ringRow = (firstRow + k) % listCount;
                // The records already hold each row's own y, so shifting everything up by
                // ringStart row steps scrolls the list. With ringStart 5 and a step of 24, y is
                // -120.
                int                       y = -(firstRow * (ringRowHeight + ringRowGap));
                int x = (xInc) * k;
                int                             spriteRecord;
                int                             textRecord;

                // The blocks match loadLevel: selected rows use sprite block 1 and text block 5,
                // flagged rows blocks 2 and 6, and other rows blocks 0 and 4.
                if (listSelected == ringRow) {
                    spriteRecord = ringRow + listCount;
                    textRecord = ringRow + (listCount * 5);
                } else if ((rows[ringRow] & 0x80000000) == Integer.MIN_VALUE) {
                    spriteRecord = ringRow + (listCount << 1);
                    textRecord = ringRow + (listCount * 6);
                } else {
                    spriteRecord = ringRow;
                    textRecord = ringRow + (listCount << 2);
                }

                // Bit 30 swaps in text block 7. For id 134 it also draws backgroundImage at x 10,
                // 5 pixels below that text's scrolled y.
                if ((byte) ((rows[ringRow] & 0x40000000) >> 30) == 1) {
                    textRecord = ringRow + (listCount * 7);

                    if (((rows[ringRow] & 0x0fffffff)) == 134) {
                        graphics.drawImage(backgroundImage, 10, y + layoutRecords[textRecord][3] + 5, 0);
                    }
                }

                // The stored record is passed directly, so any change drawEntity makes to it
                // stays.
                drawEntity(layoutRecords[spriteRecord], x, y);

                if (lastRow != ringRow) {
                    // Only the low 28 bits are passed as the id, so the flag bits never reach
                    // drawText.
                    drawText((rows[ringRow] & 0x0fffffff), tableGroup, layoutRecords[textRecord], x, y);
                }
            }
        }
    }

    /*
     * Draws and drives several menu screens on a 240-pixel-wide canvas, one frame per call. The
     * screens are a sliding carousel of purchasable entries with prices, stats and colour choices, a
     * shop slot grid, and a map of menuData entries. All state lives in static fields shared across
     * these screens. initPending works as a one-shot reset: the first frame of a screen clears it, and
     * every screen exit sets it again so the next screen re-initialises. Each screen reads keys
     * through isKeyPressed and handleMenuInput, updates carStates, bonusFlags, levelCodes or the money
     * fields, and persists with saveGame. Confirmation dialogs go through runMenuChoice, which returns
     * -1 until a key settles them.
     */

    /**
     * While true, the field screen shows the purchase dialog instead of reading list input, and
     * its option bar drops the second and third labels.
     */
    private static boolean confirmMode;
    /**
     * Horizontal slide offset of the field carousel in pixels; the arrow keys set it to minus or
     * plus one frame width, and each frame moves it 15 pixels back toward zero.
     */
    private static int carouselSlide;
    /**
     * Each row is read as a text id, a sprite index, a description text id, and a number appended
     * to text 244 on the map screen.
     * One row per carousel entry in updateCarSelect: column 0 is a string id for selectedItemName, 1 a
     * sprite index, 2 a text id, and 3 a number shown after text 244 when the entry's bonusFlags
     * value is 3.
     * [3] = minimum level
     * Three rows chosen by chosenCarouselEntry, with row 1 used when chosenCarouselEntry is negative; column 1
     * names the sprite that survives unloadLevel and unloadMenu.
     * Only column 1 of the row picked by chosenCarouselEntry is read here, as an index into sprites.
     */
    private static int[][] menuData = {{233, 71, 279, 6}, {234, 73, 280, 14}, {235, 72, 281, 20}};

    /**
     * Draws one frame of the carousel for the entry at menuChoices[menuDepth], then handles its
     * input and, in confirm mode, the purchase dialog. carStates per entry decides what is shown: 4
     * draws no icon, 3 shows fixed texts, 0 shows a price and opens the dialog on selection, and 1
     * or 2 show selectable colour bars.
     */
    private static void drawFieldScreen()
    {
        // On entry the carousel starts on selectedCar with no slide in progress.
        if(initPending)
        {
            initPending = false;
            menuChoices[menuDepth] = selectedCar;
            carouselSlide = 0;
        }
        int count = cropTable.length;
        int selected = menuChoices[menuDepth];
        int width = bgSprites[4].getFrameWidth(0);
        int center;
        int first;
        int last;
        // Near the screen edges the visible range shifts to one side of the selection
        if((center = 120 + carouselSlide) <= width >> 1){
            first = selected;
            last = selected + 2;
        } 
        else if(center >= BaseCanvas.viewWidth - (width >> 1)){
            first = selected - 2;
            last = selected;
        } 
        else{
            first = selected - 1;
            last = selected + 1;
        }
        bgSprites[4].paintFrame(graphics, 1, 0, bannerY, 0, 0, 0);
        for(int i = first; i <= last; i++)
        {
            // Entries sit one frame width apart around the screen centre, shifted by the slide.
            // The modulo wraps indices past either end: with 5 entries, i = -1 maps to 4 and i = 6
            // maps to 1.
            int x = 120 + (i - selected) * width + carouselSlide;
            int index = (i + count) % count;
            // Cost rows are numbered from 38 in cropTable column 2. The row's first entry gives an
            // x offset in slot 2 and a width in slot 0, and entries lying wholly outside 0 to 240
            // are not drawn.
            int costRow = cropTable[index][2] - 38;
            int left;
            int right = (left = x + costTable[costRow][0][2]) + costTable[costRow][0][0];
            if(left <= BaseCanvas.viewWidth && right >= 0)
            {
                int bodySprite = cropTable[index][2];
                byte colorIndex = 4;
                int variant = cropTable[index][3];
                byte pattern = 1;
                // Entries with carStates 3 keep the fixed colorIndex 4 and pattern 1 instead of their saved
                // choices.
                if(carStates[index] != 3)
                {
                    colorIndex = levelCodes[index];
                    pattern = carPatterns[index];
                }
                if(carStates[index] != 4)
                {
                    int partSprite = -1;
                    int partFrame = -1;
                    int partPalette = -1;
                    byte fittedPart;
                    // A positive first byte of levelData adds an overlay with frame fittedPart - 1 and
                    // a palette looked up in indexMap by cropTable column 7 and the entry's colorIndex.
                    if((fittedPart = levelData[index][0]) > 0)
                    {
                        partSprite = cropTable[index][6];
                        partFrame = fittedPart - 1;
                        partPalette = indexMap[cropTable[index][7]][colorIndex];
                    }
                    drawCharacter(bodySprite, colorIndex, variant, pattern, partSprite, partFrame, partPalette, x, characterY);
                }
            }
        }

        // The slide eases back by 15 pixels per frame and is clamped so it lands exactly on zero;
        // the bars, price and hints further down appear only once it does.
        if(carouselSlide < 0){
            if((carouselSlide += 15) > 0){
                carouselSlide = 0;
            }
        }
        else if(carouselSlide > 0)
        {
            if((carouselSlide -= 15) < 0){
                carouselSlide = 0;
            }
        }
        String titleText = getText(145);
        String leftText = !confirmMode ? getText(2) : null;
        // The third option label appears only outside the dialog, and only for entries whose
        // carStates is below 3.
        String rightText = !confirmMode && carStates[selected] < 3 ? getText(0) : null;
        showOptions(titleText, leftText, rightText);
        panels[0].setPalette(0);
        int titleId = cropTable[selected][0];
        drawText(getText(titleId), 0, 120, heading, 17);
        panels[0].setPalette(0);
        // For carStates 3 the info area shows texts 8 and 9. When the entry also appears in
        // levelIds, it adds text 521 plus the entry's position in that array.
        if(carStates[selected] == 3)
        {
            drawTextStyled(getText(8), 0, FixedPointConstants.halfViewWidth, carouselInfoY, BaseCanvas.textWidth, -1, 17, true);
            drawTextStyled(getText(9), 0, FixedPointConstants.halfViewWidth, carouselInfoSecondY, BaseCanvas.textWidth, -1, 17, true);
            for(int i = 0; i < levelIds.length; i++)
            {
                if(levelIds[i] != selected){
                    continue;
                }
                int textId = 521 + i;
                int y = rowYAlt;
                panels[0].setPalette(0);
                drawText(getText(textId), 1, FixedPointConstants.halfViewWidth, y, 17);
                break;
            }

        } 
        else
        {
            int y = carouselInfoY;
            // Otherwise four label-and-value rows, 15 pixels apart, list the formatCarStat results
            // for the entry. Row 2 uses text 206 when extraLatin is false, and French labels get a
            // space before the colon.
            for(int i = 0; i < 4; i++)
            {
                int textId = iconIds[i];
                if(i == 2 && !extraLatin){
                    textId = 206;
                }
                if(languageCode.equals("FR"))
                {
                    drawText((new StringBuffer()).append(getText(textId)).append(" :").toString(), 0, 120, y, 24);
                } 
                else
                {
                    drawText((new StringBuffer()).append(getText(textId)).append(":").toString(), 0, 120, y, 24);
                }
                drawText(formatCarStat(menuChoices[menuDepth], i, levelData[menuChoices[menuDepth]]), 0, 130, y, 20);
                y += 15;
            }

        }
        // Subtraction binds before the shift, so the row of 8-pixel markers 13 apart is centred.
        // With 3 entries the row is 34 wide and starts at (240 - 34) >> 1 = 103.
        int markX = BaseCanvas.viewWidth - (count * 13 - 5) >> 1;
        for(int i = 0; i < count; i++)
        {
            int color = 5211028;
            int x = markX;
            int y = carouselMarksY;
            int size = 8;
            // The selected marker grows by 2 and moves up and left by 1 so it stays centred.
            // Entries with carStates 3 get another colour, and selectedCar's colour overrides
            // both.
            if(i == selected)
            {
                color = 5560319;
                x--;
                y--;
                size += 2;
            } 
            else
            if(carStates[i] == 3)
                color = 6448486;
            if(i == selectedCar)
                color = 16776960;
            graphics.setColor(color);
            graphics.fillRect(x, y, size, size);
            markX += 13;
        }

        if(carouselSlide == 0)
        {
            // For carStates 1 or 2, one bar per colorTables entry is drawn 16 pixels apart. A
            // highlight 2 pixels larger on each side sits behind the bar matching levelCodes.
            if(carStates[menuChoices[menuDepth]] == 1 || carStates[menuChoices[menuDepth]] == 2)
            {
                int y = colorBarsY;
                int barHeight = colorRamp.length + 2;
                for(int i = 0; i < colorTables[selected].length; i++)
                {
                    if(levelCodes[selected] == i)
                    {
                        graphics.setColor(5560319);
                        graphics.fillRect(208, y - 2, 14, barHeight + 4);
                    }
                    drawBar(colorTables[selected][i], 210, y, 10);
                    y += 16;
                }
                // carStates 2 adds an icon that blinks, visible for 8 of every 16 animTick values.
                if(carStates[menuChoices[menuDepth]] == 2 && animTick % 16 < 8)
                {
                    sprites[74].paintFrame(graphics, newMarkerFrame, 20, carouselPriceY, 0, 0, 0);
                }
            }
            if(carStates[menuChoices[menuDepth]] == 3)
            {
                panels[1].setPalette(0);
                drawText(getText(217), 1, 120, carouselPriceY, 17);
            } 
            else
            if(carStates[menuChoices[menuDepth]] == 0)
            {
                panels[0].measure(getText(291), null);
                // For carStates 0 the label blinks on for 10 of every 15 ticks and is hidden during
                // the dialog, while the price from cropTable column 9 is always shown.
                if(frameCounter % 15 < 10)
                {
                    panels[0].setPalette(0);
                    if(!confirmMode)
                    {
                        drawText(getText(291), 0, BaseCanvas.viewWidth >> 1, labelY, 17);
                    }
                }
                drawText(formatMoney((long)cropTable[menuChoices[menuDepth]][9], true), 1, BaseCanvas.viewWidth >> 1, carouselPriceY, 17);
            }
        }
        drawArrowIcon(false, backX, backY, true);
        drawArrowIcon(true, cellSize, cellGap, true);
        if(confirmMode)
        {
            // The dialog becomes a one-button message (mode 1) when the entry is already owned
            // (carStates 1) or gold is below the price; otherwise it is a two-choice prompt.
            int row = menuChoices[menuDepth];
            int price = cropTable[row][9];
            int headId = cropTable[row][0];
            int messageId = 7;
            int mode = 0;
            if(carStates[row] == 1)
            {
                headId = 236;
                messageId = 307;
                mode = 1;
            } 
            else
            if(gold < price)
            {
                headId = 3;
                messageId = 12;
                mode = 1;
            }
            int choice = runMenuChoice(-1, mode);
            panels[0].setPalette(0);
            drawText(getText(headId), 0, titleAnchorX, titleAnchorY, 17);
            // Choice 1 buys the entry: it becomes carStates 1, the price moves from gold to
            // distanceBase, energy grows by one, and the game is saved. An exception is dropped
            // silently, so any steps already done stay applied.
            if(choice == 1)
            {
                try
                {
                    carStates[row] = 1;
                    gold -= price;
                    distanceBase += price;
                    confirmMode = true;
                    energy++;
                    saveGame();
                }
                catch(Exception e) { }
            } 
            else
            if(choice == 0 && carStates[row] == 1)
                selectedCar = menuChoices[menuDepth];
            panels[0].setPalette(0);
            panels[0].lineHeight = panels[0].getLineHeight() + 2;
            int messageY = titleAnchorY + panels[0].getLineHeight();
            drawTextStyled(getText(messageId), 0, 120, messageY, 220, -1, 17, true);
            panels[0].resetLineHeight();
            // The third dialog line shows the entry's name when it is owned, or the price when it
            // is affordable; nothing is drawn when gold is short.
            if(carStates[row] == 1)
            {
                panels[0].setPalette(0);
                int nameY = titleAnchorY + (panels[0].getLineHeight() + panels[0].getLineHeight());
                drawTextStyled(getText(cropTable[row][0]), 0, 120, nameY + 2, 220, -1, 17, true);
            } 
            else
            if(gold >= price)
            {
                panels[0].setPalette(0);
                drawText(formatMoney((long)price, true), 0, 120, titleAnchorY + panels[0].getLineHeight() + panels[0].getLineHeight() - 2, 17);
            }
        } 
        else
        {
            // Selecting a carStates 0 entry opens the dialog with the cursor on choice 0. Selecting
            // carStates 1 or 2 marks it 1, makes it current, calls selectMenuItem, saves, and resets
            // the screen. carStates 3 and 4 ignore selection.
            if(handleMenuInput(menuDepth, cropTable.length, false, true, true))
                if(carStates[menuChoices[menuDepth]] != 3 && carStates[menuChoices[menuDepth]] != 4)
                {
                    if(carStates[menuChoices[menuDepth]] == 0)
                    {
                        confirmMode = true;
                        detailDirty = true;
                        choiceIndex = 0;
                    } else
                    {
                        if(carStates[menuChoices[menuDepth]] == 2)
                            carStates[menuChoices[menuDepth]] = 1;
                        selectedCar = menuChoices[menuDepth];
                        selectMenuItem(0, true);
                        saveGame();
                        initPending = true;
                    }
                }
            // Keys 3 and 4 start a slide that begins one full frame to the left or right.
            if(isKeyPressed(3))
                carouselSlide = -width;
            else
            if(isKeyPressed(4))
                carouselSlide = width;
            if(carStates[menuChoices[menuDepth]] == 1 || carStates[menuChoices[menuDepth]] == 2)
            {
                int row = menuChoices[menuDepth];
                int tableLength = colorTables[row].length;
                // Keys 1 and 2 cycle the saved colour choice backward and forward with
                // wrap-around. Adding tableLength - 1 keeps the value non-negative: 0 in a table
                // of 4 steps back to 3.
                if(isKeyPressed(1) && tableLength > 0)
                    levelCodes[row] = (byte)((levelCodes[row] + tableLength - 1) % tableLength);
                else
                if(isKeyPressed(2) && tableLength > 0)
                    levelCodes[row] = (byte)((levelCodes[row] + 1) % tableLength);
            }
            // Key 19 leaves the screen, saving first and arming a reset for the next screen.
            if(isKeyPressed(19))
            {
                menuBack();
                saveGame();
                initPending = true;
            }
        }
    }

    private static void drawBar(int color, int x, int y, int width)
    {
        int barHeight = colorRamp.length + 2;
        graphics.setColor(color);
        graphics.fillRect(x, y, width, barHeight);
        for(int line = 1; line < barHeight - 1; line++)
        {
            graphics.setColor(brighten(color, colorRamp[line - 1]));
            graphics.drawLine(x + 1, y + line, (x + width) - 2, y + line);
        }

    }

    /**
     * Draws the shop for currentRow with the slot index selected. Slots 1 to 4 run in a row from
     * slotRowX, 34 pixels apart, and slot 0 stands alone at charSpacing and focusY. Each slot
     * shows the effectRefs icon chosen by findBestIndex over its readStat values. Slots with
     * levelFlags 3 show icon 15 and hide the third option label. Slots with flag 0 get a marker
     * that blinks on for 5 of every 10 ticks.
     */
    private static void drawShopItem(int selected)
    {
        showOptions(getText(146), !confirmMode ? getText(2) : null, !confirmMode && levelFlags[currentRow][selected] != 3 ? getText(0) : null);
        graphics.drawImage(menuIcons[currentRow], menuIconX, menuIconY, 0);
        graphics.setColor(0xe173c);
        graphics.fillRect(120, menuIconY, 120, 70);
        int x = slotRowX;
        int y = slotRowY;
        for(int slot = 1; slot < 5; slot++)
        {
            int best = findBestIndex(readStat(currentRow, slot, 7, slot != 0));
            // The selected slot gets an animated frame drawn behind its icon.
            if(selected == slot)
            {
                int frames = sprites[74].getAnimFrameCount(6);
                int frame;
                if((frame = animTick % frames) >= frames){
                    frame = 0;
                }
                sprites[74].setPalette(0);
                sprites[74].paintAnimFrame(graphics, 6, frame, x, y, 0, 0, 0);
            }
            int icon = effectRefs[best][1];
            if(levelFlags[currentRow][slot] == 3){
                icon = 15;
            }
            sprites[74].paintFrame(graphics, icon, x, y, 0, 0, 0);
            x += 34;
        }

        int markX = slotRowX;
        for(int slot = 1; slot < 5; slot++)
        {
            if(levelFlags[currentRow][slot] == 0 && frameCounter % 10 < 5){
                sprites[74].paintFrame(graphics, newMarkerFrame, markX + 10, y, 0, 0, 0);
            }
            markX += 34;
        }

        int baseX = charSpacing;
        int baseY = focusY;
        readStat(currentRow, selected, 7, selected != 0);
        if(selected == 0){
            if(levelFlags[currentRow][0] != 3)
            {
                int frames = sprites[74].getAnimFrameCount(7);
                int frame;
                if((frame = animTick % frames) >= frames){
                    frame = 0;
                }
                sprites[74].setPalette(0);
                sprites[74].paintAnimFrame(graphics, 7, frame, baseX, baseY, 0, 0, 0);
            } else{
                sprites[74].paintFrame(graphics, 71, baseX, baseY, 0, 0, 0);
            }
        } else{
            sprites[74].paintFrame(graphics, 71, baseX, baseY, 0, 0, 0);
        }
        if(levelFlags[currentRow][0] == 0 && frameCounter % 10 < 5){
            sprites[74].paintFrame(graphics, newMarkerFrame, baseX + 10, baseY, 0, 0, 0);
        }
        panels[0].setPalette(1);
        drawText(getText(536), 0, 55, 80, 3);
        // Unless cellGrid is 3 for the slot, a bottom-left animation plays whose first frame holds
        // longer. With 4 frames the cycle is 24 ticks: frames 0 to 3, then 20 ticks on frame 0.
        if(cellGrid[currentRow][selected] != 3)
        {
            int frames = sprites[75].getAnimFrameCount(0);
            int frame;
            if((frame = animTick % (frames + 20)) >= frames){
                frame = 0;
            }
            sprites[75].setPalette(cellGrid[currentRow][selected]);
            sprites[75].paintAnimFrame(graphics, 0, frame, 15, 215, 0, 0, 0);
        }
    }

    /**
     * Draws the map screen: the current entry's neighbours on a three-frame strip and the menuData
     * entry at menuChoices[menuDepth] with its description. It then handles selection and exit.
     */
    private static void drawMapScreen()
    {
        // On entry the list starts on the last chosen chosenCarouselEntry, or on 0 while none is chosen
        // (negative).
        if(initPending)
        {
            initPending = false;
            if(chosenCarouselEntry >= 0)
                menuChoices[menuDepth] = chosenCarouselEntry;
            else
                menuChoices[menuDepth] = 0;
        }
        int count = cropTable.length;
        int width = bgSprites[4].getFrameWidth(1);
        // The left and right neighbours of selectedCar, wrapped at both ends, are drawn over the
        // backgrounds. The centre slot gets only its background, and the menuData sprite is drawn
        // there.
        for(int offset = -1; offset <= 1; offset++)
        {
            int x = 120 + offset * width;
            bgSprites[4].paintFrame(graphics, 1, x, 132, 0, 0, 0);
            if(offset == 0)
                continue;
            int index = (selectedCar + offset + count) % count;
            int bodySprite = cropTable[index][2];
            byte colorIndex = levelCodes[index];
            int variant = cropTable[index][3];
            byte pattern = carPatterns[index];
            int partSprite = -1;
            int partFrame = -1;
            int partPalette = -1;
            byte fittedPart;
            if((fittedPart = levelData[index][0]) > 0)
            {
                partSprite = cropTable[index][6];
                partFrame = fittedPart - 1;
                partPalette = indexMap[cropTable[index][7]][colorIndex];
            }
            drawCharacter(bodySprite, colorIndex, variant, pattern, partSprite, partFrame, partPalette, x, 245);
            // Neighbouring entries are shaded
            drawBufferedRegion(x - (width >> 1), 132, width, bgSprites[4].getFrameHeight(0), 0xcc000000);
        }

        int spriteIndex = menuData[menuChoices[menuDepth]][1];
        sprites[spriteIndex].setPalette(0);
        if(bonusFlags[menuChoices[menuDepth]] == 3){
            sprites[spriteIndex].setPalette(1);
        }
        // The clip is cut to 280 pixels high for the sprite only, then widened back to 300.
        graphics.setClip(0, 0, BaseCanvas.viewWidth, 280);
        sprites[spriteIndex].paintFrame(graphics, 0, 120, 147, 0, 0, 0);
        sprites[spriteIndex].setPalette(0);
        graphics.setClip(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
        showOptions(getText(147), getText(2), bonusFlags[menuChoices[menuDepth]] != 3 ? getText(0) : null);
        panels[1].setPalette(0);
        selectedItemName = getText(menuData[menuChoices[menuDepth]][0]);
        panels[0].setPalette(0);
        // Entries with bonusFlags 3 show text 244 followed by the row's number; other entries show
        // their wrapped description.
        if(bonusFlags[menuChoices[menuDepth]] == 3)
        {
            drawText((new StringBuffer()).append(getText(244)).append(menuData[menuChoices[menuDepth]][3]).toString(), 0, 120, 70, 3);
        }
        else
        {
            drawTextStyled(getText(menuData[menuChoices[menuDepth]][2]), 0, 120, 70, 220, -1, 3, true);
        }
        // Selecting an entry whose flag is not 3 marks a flag-0 entry as 1, records it in
        // chosenCarouselEntry, saves and leaves. Key 19 leaves without saving.
        if(handleMenuInput(menuDepth, menuData.length, false, true, true))
        {
            int entry = menuChoices[menuDepth];
            if(bonusFlags[entry] != 3){
                if(bonusFlags[entry] == 0){
                    bonusFlags[entry] = 1;
                }
                chosenCarouselEntry = entry;
                saveGame();
                menuBack();
                initPending = true;
            }
        }
        if(isKeyPressed(19))
        {
            menuBack();
            initPending = true;
        }
    }

    /**
     * Stores the title for the HUD and draws the two option labels.
     */
    private static void showOptions(String title, String left, String right)
    {
        screenTitle = title;
        drawTextPanel(left, right, true);
    }

    /**
     * Runs one frame of a dialog and returns -1 while it stays open. Mode 0 is a two-choice
     * prompt: it returns choiceIndex on keys 5 or 18, and 0 on key 19. Mode 1 is a message that
     * returns 0 on keys 5 or 18. Closing clears confirmMode.
     */
    private static int runMenuChoice(int textId, int mode)
    {
        // With fastForward set, a two-choice prompt is forced back to choice 0 on every frame.
        if(fastForward && mode == 0)
        {
            choiceIndex = 0;
            pendingChoice = 0;
        }
        // The first frame after initPending or detailDirty sets up list items and level data, but
        // only in mode 0. Both flags are cleared in any mode.
        if(initPending || detailDirty)
        {
            if(mode == 0)
            {
                setListItems(-1, barHeights, 10);
                loadLevel(0, 4, 0, 3, 0, 4);
            }
            initPending = false;
            detailDirty = false;
        }
        runTable(27);
        if(mode == 0)
        {
            drawHeader(82, 235);
            runTable(4);
            drawTextPanel(getText(2), getText(0), false);
        } else
        if(mode == 1)
        {
            drawHeader(82, 235);
            drawTextPanel("", getText(0), false);
        }
        if(textId > 0)
        {
            panels[2].setPalette(1);
            drawText(getText(textId), 2, titleAnchorX, titleAnchorY, 17);
        }
        if(mode == 0 && isKeyPressed(19))
        {
            confirmMode = false;
            sendCommand(1, 12, true);
            return 0;
        }
        if(isKeyPressed(5) || isKeyPressed(18))
        {
            confirmMode = false;
            // applySound runs only when soundOn is set and the dialog is a message or the second
            // choice is confirmed. Its exceptions are dropped, so the dialog still closes.
            if((mode == 1 || mode == 0 && choiceIndex == 1) && soundOn)
            {
                try
                {
                    applySound();
                }
                catch(Exception e) { }
            }
            sendCommand(1, 13, true);
            if(mode == 1)
                return 0;
            else
                return choiceIndex;
        }
        // Keys 1 and 2 toggle only in mode 0. The toggle flips choiceIndex between 0 and 1 and
        // mirrors it into pendingChoice.
        if(mode == 0 && (isKeyPressed(1) || isKeyPressed(2)))
        {
            choiceIndex = 1 - choiceIndex;
            pendingChoice = choiceIndex;
            sendCommand(1, 24, true);
        }
        return -1;
    }

    /**
     * Alternates between two sprites[76] frames every 4 ticks; alternate selects the other pair of
     * frames.
     */
    private static void drawCursorIcon(boolean alternate, int x, int y, boolean flag)
    {
        int frame = frameCounter % 8 < 4 ? 15 : 16;
        if(alternate){
            frame = frameCounter % 8 < 4 ? 13 : 14;
        }
        sprites[76].paintFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Alternates between two sprites[74] frames every 4 ticks; alternate selects the other pair of
     * frames.
     */
    private static void drawArrowIcon(boolean alternate, int x, int y, boolean flag)
    {
        int frame = frameCounter % 8 < 4 ? 72 : 73;
        if(alternate){
            frame = frameCounter % 8 < 4 ? 74 : 75;
        }
        sprites[74].paintFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws the two option labels without changing the HUD title.
     */
    private static void showMessage(String left, String right)
    {
        drawTextPanel(left, right, true);
    }

    /**
     * Draws caps at top and bottom from bgSprites[2] frame 1, with a column of 7-pixel steps
     * between them. For 82 and 235 the column has 2 + 146 / 7 = 22 pieces. Frame 0 is restored
     * afterwards.
     */
    private static void drawHeader(int top, int bottom)
    {
        bgSprites[2].setPalette(1);
        bgSprites[2].paintFrame(graphics, 77, 0, top, 0, 0, 0);
        bgSprites[2].paintFrame(graphics, 76, 0, bottom + 2, 0, 0, 0);
        drawImageColumn(top + 1, 2 + (((bottom - 7) - top) / 7));
        bgSprites[2].setPalette(0);
    }

    /**
     * Runs table 23, then draws the left label with icon 4 and the right label with icon 5, each
     * only when given. hasChoices records whether the right label was drawn.
     */
    private static void drawTextPanel(String left, String right, boolean flag)
    {
        runTable(23);
        panels[0].setPalette(0);
        if(left != null && left != "")
        {
            sprites[76].paintFrame(graphics, 4, hintX, hintY, 0, 0, 0);
            drawText(left, 0, extentRight, extentW, 24);
        }
        if(right != null && right != "")
        {
            sprites[76].paintFrame(graphics, 5, footX, footY, 0, 0, 0);
            drawText(right, 0, jumpX, jumpY, 20);
            hasChoices = true;
        } 
        else
        {
            hasChoices = false;
        }
    }

    /*
     * Drives a set of full-screen result and menu screens, each drawn once per frame from static state
     * shared across the whole class. The score list animates per-row totals. The final-score screen
     * slides in a bonus banner, counts up experience and luck, and may show a level-up. The selection
     * page scrolls through packed entries on five pages. finishRound picks the next screen from
     * level-completion flags. A screen's one-time setup runs while initPending is true, and a confirm
     * press (key 5 or 18) moves to the next step or screen through changeScreen.
     */

    private static int rollCount;
    private static boolean optionsChanged;
    static int screenParam;
    private static boolean privilegedLogin;
    private static int endTime;
    static int baseValue;
    static int maxValue;
    static byte modeByte;
    static int startValue;
    static int endValue;
    static int stepValue;
    static int limitValue;
    static int offsetValue;
    static int extraValue;
    static String pendingText;
    private static boolean levelUpPending;
    private static boolean messageFinished;
    private static int selectionPage;
    /**
     * Scroll offset of the first of the three visible entries in drawSelectionPage. It is reset to
     * 0 on every page change and before screen 43 is entered.
     */
    private static int selectionScroll;
    private static int minScore;
    /**
     * Experience already earned above the threshold of the current level, set up from minScore
     * - levelSizes[levelIndex - 1]. drawFinalScore adds it back to the capped level's threshold
     * to get the displayed value.
     */
    private static int progressInLevel;
    private static boolean messageOn;
    /**
     * X position of the sprite 0x48 banner. drawScoreList places it off the right edge
     * (viewWidth plus the frame width), and drawFinalScore slides it left until it reaches 162 -
     * boundsX.
     */
    private static int scoreBannerX;
    private static boolean allRowsShown;

	/**
	 * Draws the border strips and areas selected by the bits of the mask.
	 */
	private static void drawFrameBorders(int mask) {
		// Each bit is tested on its own, so any mix can be drawn in one call. For example, mask 2
		// stacks 26 copies from y 65 down to y 240. Mask 0x200 covers the full height with 300 / 7
		// + 1 = 43 copies.
		if ((mask & 4) != 0) {
			drawImageColumn(65, 8);
		}
		if ((mask & 1) != 0) {
			drawImageColumn(65, 18);
		}
		if ((mask & 0x400) != 0) {
			drawImageColumn(81, 12);
		}
		if ((mask & 2) != 0) {
			drawImageColumn(65, 26);
		}
		if ((mask & 0x100) != 0) {
			drawImageColumn(85, 14);
		}
		if ((mask & 8) != 0) {
			drawImageColumn(217, 10);
		}
		if ((mask & 0x10) != 0) {
			drawImageColumn(234, 6);
		}
		if ((mask & 0x20) != 0) {
			drawImageColumn(255, 4);
		}
		if ((mask & 0x40) != 0) {
			drawImageColumn(screenHeight - 7, 1);
		}
		if ((mask & 0x200) != 0) {
			drawImageColumn(0, screenHeight / 7 + 1);
		}
		if ((mask & 0x80) != 0) {
			// Bit 0x80 sets the colour to white and fills a band 70 pixels high, starting at y
			// 121, across the view width.
			graphics.setColor(16777215);
			clipToVisible(0, 121, screenWidth, 70);
		}
	}

	private static void drawImageColumn(int y, int count) {
		// Stacks columnImage count times at x 0 with a 7-pixel pitch. Anchor 20 is TOP|LEFT, and a
		// count of 0 draws nothing.
		for (int i = 0; i < count; i++) {
			graphics.drawImage(columnImage, 0, y + i * 7, 20);
		}
	}

	/**
	 * Toggles the option at the given index.
	 * @param option index of the option to toggle
	 * @return always true
	 */
	private static boolean onMenuAction(int option) {
			// Index 0 toggles sound and index 1 toggles extraLatin. Any other index changes
			// nothing, yet still requests a redraw and returns true.
			switch(option) {
				case 0:
					if (soundOn) {
						// Exceptions from applySound are caught here, so the toggle below still
						// happens.
						try {
							applySound();
						} catch (Exception e) {
						}
					}
					soundOn = !soundOn;
					if (soundOn) {
						// On screen 18 turning sound on sends command 0,0, and on other screens it
						// sends command 1,13. Turning sound off stops every sound through
						// SoundManager.
						if (18 ==  currentScreen) {
							sendCommand(0, 0, true);
						} else {
							sendCommand(1, 13, true);
						}
					} else {
						SoundManager.stopAll();
					}
					break;
				case 1:
					extraLatin = !extraLatin;
					if (soundOn) {
						sendCommand(1, 13, true);
					}
					break;
			}
			optionsChanged = true;
		return true;
	}
	
	private static void rollSlot() {
		highlightIndex = -1;
		// rollCount counts the calls. The call made when it is 1 always picks 0xfd, and every
		// other call picks 0xee offset by random(0, 6).
		if (rollCount == 1) {
			highlightIndex = 0xfd;
		} else {
		highlightIndex = 0xee + random(0, 6);
		}
		rollCount++; 
	}

	private static void drawRankPanel(int textId) {
		// runTable(1) always runs. The panel itself is drawn only once panels is loaded.
		runTable(1);
		
		if (panels != null && panels[0] != null) {
			if (26 == currentScreen || (12 == currentScreen && previousScreen == 27)) {
				panels[0].setPalette(0);
				panels[2].setPalette(1);
				if (26 == currentScreen) {
					bgSprites[2].setPalette(1);
					bgSprites[2].paintFrame(graphics, 0x4d, 0x00, 0x38, 0x00, 0x00, 0x00);
					bgSprites[2].paintFrame(graphics, 0x4c, 0x00, 0xda, 0x00, 0x00, 0x00);
					bgSprites[2].setPalette(0);
					drawImageColumn(0x39, 0x17);
					// Column 3 of the effectRefs row selected by findBestIndex is the body string
					// id, and the id just after it is drawn as the title.
					drawTextStyled(getText(effectRefs[findBestIndex(activeMask)][3] + 1), 0x02, 0x0d, 0x3c, 220, -1, 20, true);
					drawTextStyled(getText(effectRefs[findBestIndex(activeMask)][3]), 0x00, 0x78, 0x78, 220, -1, 3, true);
					if (textId >= 238) {
						drawTextStyled(getText(textId), 0x00, 0xe6, 0xa0, 225, -1, 24, true);
					}
				} else if (12 == currentScreen && previousScreen == 27) {
					// Reached from screen 27, the panel appears only when textId is at least 238.
					if (textId >= 238) {
						bgSprites[2].setPalette(1);
						bgSprites[2].paintFrame(graphics, 0x4d, 0x00, 0x38, 0x00, 0x00, 0x00);
						bgSprites[2].paintFrame(graphics, 0x4c, 0x00, 0xda, 0x00, 0x00, 0x00);
						bgSprites[2].setPalette(0);
						drawImageColumn(0x39, 0x17);
						drawTextStyled(getText(textId), 0x00, 0x78, 0x91, 220, -1, 3, true);
					}
				}
			}
		}
	}
	
	private static void drawProgressBar(int doneSteps, int totalSteps) {
		panels[0].setPalette(0);
		// No text is drawn when the previous screen was 2.
		if (previousScreen != 2 && panels != null && panels[0] != null) {
			if ((26 == currentScreen) && (doneSteps == totalSteps)) {
				// On screen 26 with the bar full, the prompt blinks: it is visible for 8 of every
				// 16 ticks of animTick.
				if ((animTick % 16) < 8) {
					drawText(getText(0x214), 0x0, 0xeb, 0xe6, 0x18);
				}
			} else {
				drawText(dialogTitle, 0x0, 0xeb, 0xe6, 0x18);
			}
		}
		
		// A negative doneSteps hides the bar. totalSteps must be non-zero because it divides the
		// fill width.
		if (doneSteps >= 0) {
			// Sprite 78 is loaded from resource "/10" on first use only. A load failure is printed
			// and drawing continues.
			if (sprites[78] == null) {
				try {
					openPack("/10");
					loadSpriteSlot(78, true);
					closePack();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			int progressFullWidth = sprites[78].getFrameWidth(0);
			if (progressFullWidth > viewWidth) {
				progressFullWidth = viewWidth;
			}
			int barLeft = (viewWidth - progressFullWidth) >> 1;

			sprites[78].paintFrame(graphics, 0x0, barLeft, 0xf5, 0x0, 0, 0);

			// Frame 1 is clipped to the filled fraction. For example, a 200-pixel frame on a
			// 240-pixel canvas starts at x 20, and 3 of 4 steps gives a clip width of 150. The clip
			// is then restored to the full canvas.
			int filledWidth = progressFullWidth * doneSteps / totalSteps;

			graphics.setClip(barLeft, 0x0, filledWidth, viewHeight);
			sprites[78].paintFrame(graphics, 0x1, barLeft, 0xf5, 0x0, 0, 0);
			graphics.setClip(0x0, 0x0, viewWidth, viewHeight);
		}
	}

	private static void drawScoreList() {
		int totalScore = 0;
		if (initPending) {
			initPending = false;
			allRowsShown = false;

			// Column 0 of each scoreRows row is the animated display value and column 1 is its
			// target, so the setup starts every display value at 0.
			for (int i = 0; i < 10; i++) {
				scoreRows[i][0] = 0;
			}
		}
		if (soundOn) {
			sendCommand(0, 10, true);
		}

		showOptions(getText(0x97), (String) null, getText(0x0));

		int titleTextId = 0xfc;
		int titleY = 0x3c;
		if (raceWon) {
			titleTextId = 0xfb;
			if (!isTopActive(4, false) && !isTopActive(5, false)) {
				// With options 4 and 5 both inactive, a line based on comboCount is drawn,
				// mirrored to 3 - comboCount when option 2 is active. For example, comboCount 1
				// becomes 2. Counts 1 and 2 use frame 0 and any other count uses frame 1, and the
				// title moves up to y 40.
				int matchCount = comboCount;
				if (isTopActive(2, false)) {
					matchCount = 3 - comboCount;
				}
				int countPalette = (matchCount == 1 || matchCount == 2) ? 0 : 1;
				panels[1].setPalette(countPalette);
				drawText(getText(matchCount + 0x130), 1, 0x78, 68, 17);
				titleY = 40;
			}
		}
		panels[1].setPalette(0);
		drawText(getText(titleTextId), 0x1, 0x78, titleY, 0x11);
		panels[1].setPalette(0);
		for (int i = 0; i < 10; i++) {
			// the last row is only shown in the alternative mode when option 5 is active
			if (i != 9 || (isTopActive(5, false) && raceWon)) {
				// totalScore sums only the rows reached on this frame, using their targets.
				totalScore += scoreRows[i][1];
				int posId = scoreRowLabels[i];
				
				panels[1].setPalette(0);
				drawText(getText(posId), 0x1, 0x14, 0x64 + i * 0xf, 0x14);
				panels[1].setPalette(1);
				drawText(formatMoney((long) scoreRows[i][0], true), 0x1, 220, 0x64 + i * 0xf, 0x18);

				// The step is a twentieth of the target, so a target of 400 grows by 20 per call.
				// The loop stops at the first row whose advanceClamped returns false, so later
				// rows wait for later frames.
				if (!advanceClamped(scoreRows[i], scoreRows[i][1] / 20)) {
					break;
				}
			}
			// Reaching index 9 without a break means every row was processed on this frame.
			if (i == 9) {
				allRowsShown = true;
			}
		}
		panels[1].setPalette(0);
		if (allRowsShown) {
			drawText(getText(220), 0x1, 0x14, 0xff,0x14);
			panels[1].setPalette(1);
			drawText(formatMoney((long) totalScore, true), 0x1, 220, 0xff, 0x18);
		}
		// A first press while rows are still animating calls advanceClamped with step 0 on all
		// rows and marks them shown. A second press records the level as done and chooses the next
		// screen.
		if (isKeyPressed(5) || isKeyPressed(18)) {
			if (allRowsShown) {
				if (raceWon) {
					selectionScroll = 0;
				} else {
					changeScreen(38);
				}
				levelFlags[currentRow][currentCol] = 1;
				// Positive luck sends the game to screen 44 with the banner just off the right
				// edge. Otherwise, a privileged login goes to screen 43 in the alternative mode
				// while rowCount is below 9, or calls finishRound once rowCount reaches 9.
				if (eventTimer > 0) {
					scoreBannerX = viewWidth + sprites[0x48].getFrameWidth(0);
					changeScreen(44);
				} else if (inGame) {
					if (rowCount < 9) {
						if (raceWon) {
							changeScreen(43);
							selectionScroll = 0;
						}
					} else {
						finishRound();
					}
				}
				initPending = true;
			} else {
				for (int i = 0; i < 10; ++i) {
					advanceClamped(scoreRows[i], 0);
				}
				allRowsShown = true;
			}
			sendCommand(1, 13, true);
		}
	}

	private static void drawFinalScore() {
		boolean levelUpDone = false;
		if (initPending) {
			progressInLevel = minScore - levelSizes[levelIndex - 1];
			levelUpPending = false;
			initPending = false;
			messageFinished = false;
			// In mode 2 the count-up waits until the banner has finished sliding in. In every
			// other mode it starts at once.
			messageOn = chosenCarouselEntry != 2;
		}

		if (soundOn) {
			sendCommand(0, 10, true);
		}

		showOptions(getText(0x97), (String) null, getText(0x0));

		int[] bannerRect = new int[4];
		sprites[0x48].getFrameRect(bannerRect, 0, 0, 0, 0, false);
		// The left bound of banner frame 0 fixes the rest position 162 - boundsX, which all the
		// checks below compare against.
		int boundsX = bannerRect[0];
		if (chosenCarouselEntry != 2 || scoreBannerX > 162 - boundsX) {
			int titleTextId = 0xfc;
			int titleY = 0x3c;

			if (raceWon) {
				titleTextId = 0xfb;

				if (!isTopActive(4, false) && !isTopActive(5, false)) {
					int matchCount = comboCount;
					if (isTopActive(2, false)) {
						matchCount = 3 - matchCount;
					}
					int matchPalette = matchCount != 1 && matchCount != 2 ? 1 : 0;

					panels[1].setPalette(matchPalette);
					drawText(getText(matchCount + 0x130), 1, 0x78, 0x44, 0x11);
					titleY = 40;
				}
			}

			panels[1].setPalette(0);
			drawText(getText(titleTextId), 1, 0x78, titleY, 0x11);
		}

		if (chosenCarouselEntry == 2) {
			// Once the banner rests in mode 2, the title is replaced by a filled disc 47 pixels
			// wide at (96, 195) and a localised "+20%" label.
			if (scoreBannerX <= 162 - boundsX) {
				panels[0].setPalette(0);
				drawTextStyled(getText(0x11c), 0, 0x78, 0x3c, 220, -1, 0x11, true);
				graphics.setColor(0xff7200);
				graphics.fillArc(96, 195, 47, 47, 0, 360);
				panels[0].setPalette(0);
				if (languageCode.equals("TR")) {
					drawText("+%20", 0, 120, 217, 3);
				} else if (languageCode.equals("FR")) {
					drawText("+ 20 %", 0, 120, 217, 3);
				} else {
					drawText("+20%", 0, 120, 217, 3);
				}
			}

			sprites[0x48].setPalette(0);
			sprites[0x48].paintFrame(graphics, 0, scoreBannerX, 0xc0, 0, 0, 0);
			graphics.setClip(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
		}

		panels[0].setPalette(0);
		drawText(getText(0x11a), 0, 0x78, 0x7d, 0x11);
		// eventTimer is split into digits drawn from sprite 0x52 frames and centred with 6-pixel
		// gaps. For example, 125 uses the widths of frames 1, 2 and 5 plus 12, and halves what
		// remains of 240.
		int hundreds = eventTimer / 100;
		int tens = eventTimer % 100 / 10;
		int ones = eventTimer % 10;
		int hundredsWidth = sprites[0x52].getFrameWidth(hundreds);
		int tensWidth = sprites[0x52].getFrameWidth(tens);
		int onesWidth = sprites[0x52].getFrameWidth(ones);
		int startX;
		int tensX;
		if (hundreds > 0) {
			startX = BaseCanvas.viewWidth - (hundredsWidth + tensWidth + onesWidth + 12);
			startX >>= 1;
			sprites[0x52].paintFrame(graphics, hundreds, startX, 0x9b, 0, 0, 0);
		} else {
			startX = BaseCanvas.viewWidth - (tensWidth + onesWidth + 6);
			startX >>= 1;
			// With no hundreds digit, a width of -6 cancels the following gap, so the tens digit
			// starts at startX.
			hundredsWidth = -6;
		}

		tensX = startX + hundredsWidth + 6;
		int onesX = tensX + tensWidth + 6;
		sprites[0x52].paintFrame(graphics, tens, tensX, 0x9b, 0, 0, 0);
		sprites[0x52].paintFrame(graphics, ones, onesX, 0x9b, 0, 0, 0);
		drawText("+", 1, startX - 6, 0xa5, 0x18);
		panels[0].setPalette(0);

		// The level is capped at 29 so levelSizes[cappedLevel] can be read as the next
		// threshold. For example, at level 5 the display shows list[4] + progressInLevel out of
		// list[5], and never less than minScore.
		int cappedLevel = levelIndex < 30 ? levelIndex : 29;
		int current = levelSizes[cappedLevel - 1] + progressInLevel;
		int next = levelSizes[cappedLevel];
		if (current < minScore) {
			current = minScore;
		}

		// The French format puts a space before the colon.
		if (languageCode.equals("FR")) {
			drawText((new StringBuffer()).append(getText(0x11a)).append(" : ").append(formatMoney((long) current, false)).append("/").append(formatMoney((long) next, false)).toString(), 0, 0x78, 0x104, 0x11);
		} else {
			drawText((new StringBuffer()).append(getText(0x11a)).append(": ").append(formatMoney((long) current, false)).append("/").append(formatMoney((long) next, false)).toString(), 0, 0x78, 0x104, 0x11);
		}

		if (messageFinished) {
			drawFrameBorders(2);
			drawFrameBorders(2);
			drawLabels(1, 0, 0x78, 0x7a);
			int levelX;
			// After the level-up, the new level is centred. Two digits get a 2-pixel gap, so level
			// 12 uses frames 1 and 2, and stepProgress decides whether a confirm press may leave.
			if (levelIndex >= 10) {
				int tensFrame = levelIndex / 10;
				int tensFrameWidth = sprites[0x52].getFrameWidth(tensFrame);
				int onesFrame = levelIndex % 10;
				levelX = BaseCanvas.viewWidth - sprites[0x52].getFrameWidth(onesFrame) - tensFrameWidth - 2;
				levelX >>= 1;
				sprites[0x52].paintFrame(graphics, tensFrame, levelX, 0x93, 0, 0, 0);
				levelX += tensFrameWidth + 2;
				sprites[0x52].paintFrame(graphics, onesFrame, levelX, 0x93, 0, 0, 0);
			} else {
				int onesFrame = levelIndex;
				levelX = BaseCanvas.viewWidth - sprites[0x52].getFrameWidth(onesFrame);
				levelX >>= 1;
				sprites[0x52].paintFrame(graphics, onesFrame, levelX, 0x93, 0, 0, 0);
			}

			levelUpDone = stepProgress();
		}

		// slide the bonus banner in until it reaches its resting position
		if (chosenCarouselEntry == 2 && scoreBannerX > 162 - boundsX) {
			scoreBannerX -= 3;
			// The position is clamped to the exact rest spot before the experience count-up
			// begins.
			if (scoreBannerX <= 162 - boundsX) {
				scoreBannerX = 162 - boundsX;
				messageOn = true;
			}
		}

		if (messageOn) {
			// updateExperience runs every frame while counting. When it returns true with a
			// level-up pending, text curve 283 is built and the screen switches to the level-up
			// phase.
			if (updateExperience() && levelUpPending) {
				buildTextCurve(283, 1);
				detailDirty = true;
				messageFinished = true;
				messageOn = false;
			}

			// Banked luck moves into eventTimer one point every third frame.
			if (eventCounter > 0 && frameCounter % 3 == 0) {
				eventTimer += 1;
				eventCounter -= 1;
			}
		}

		if (isKeyPressed(5) || isKeyPressed(18)) {
			// A press applies the level and experience changes at once and recomputes the offset
			// from baseScore.
			advanceLevel();
			updateExperience();
			sendCommand(1, 13, true);
			progressInLevel = baseScore - levelSizes[levelIndex - 1];
			// When counting has stopped and the banner has settled, a finished level-up saves and
			// goes to screen 43. Otherwise, in mode 2, moving the banner one pixel past its rest
			// spot restarts the counting.
			if (!messageOn && (chosenCarouselEntry != 2 || scoreBannerX >= 162 - boundsX)) {
				if (levelUpDone) {
					saveGame();
					changeScreen(43);
					selectionPage = 0;
					selectionScroll = 0;
				} else if (chosenCarouselEntry == 2 && scoreBannerX >= 162 - boundsX) {
					scoreBannerX = 162 - boundsX - 1;
					messageOn = true;
				}
			} else {
				// If counting or the slide was still running, the press skips to the end: it shows
				// the level-up if one is pending, and otherwise saves and leaves.
				scoreBannerX = 162 - boundsX;
				messageOn = false;
				if (levelUpPending) {
					buildTextCurve(283, 1);
					detailDirty = true;
					messageFinished = true;
				} else {
					saveGame();
					changeScreen(43);
					selectionPage = 0;
					selectionScroll = 0;
				}
			}

			initPending = true;
		}
	}

	private static void enterMenuState() {
		changeScreen(16);
		// In a career the main menu is opened for the device: full touch gives 0, touch gives 24,
		// and a keypad gives 1.
		if (inGame) {
			if (Device.isTouch() && Device.isFullTouch()) {
				openMenu(0);
			} else if (Device.isTouch()) {
				openMenu(24);
			} else {
				openMenu(1);
			}
			selectMenuItem(1, true);
			initPending = true;
			endTime = 1;
		} else {
			if (soundOn) {
				sendCommand(0, 0, true);
			}
			privilegedLogin = true;
		}

	}

	private static void drawSelectionPage() {
		// A missing table ends the round. An empty page is skipped, unless it is page 4, which
		// ends the round.
		if (pageItems == null) {
			finishRound();
		} else if (pageItems[selectionPage] == null) {
			if (selectionPage == 4) {
				finishRound();
			} else {
				++selectionPage;
				selectionScroll = 0;
			}
		} else {
			showOptions(getText(0xec), (String) null, getText(0x0));
			panels[1].setPalette(0);
			drawText(getText(0xf5), 0x1, 0x78, 0x32, 0x11);
			panels[1].setPalette(1);
			drawTextStyled(getText(246 + selectionPage), 0x1, 0x78, 0x46, 0x78, -1, 17, true);
			String text = null;
			int textX = 0;
			int posY = 0;
			int spriteIndex = 0;
			int spriteFrame = 0;
			int imageX = 0;
			int imageY = 0;
			int anchor = 6;
			int drawnRows = 0;
			int pageEntryCount = 0;

			// Entries end at -1 or at the end of the array.
			for (int index = 0; index < pageItems[selectionPage].length && pageItems[selectionPage][index] != -1; ++index) {
				// only three entries are visible at a time, starting at the scroll offset
				if (index >= selectionScroll && index < selectionScroll + 3) {
					Image image = null;
					// Each entry packs the group into the high 16 bits and the item into the low
					// 16. For example, 0x00020005 is group 2, item 5.
					int group = pageItems[selectionPage][index] >> 16;
					int item = pageItems[selectionPage][index] & 0xffff;
					int clipHeight = 252;
					if (selectionPage == 0) {
						text = getText(bonusEntries[item][2]);
						image = menuIcons[item];
						textX = viewWidth >> 1;
						posY = 125;
						// Subtraction binds tighter than the shift, so this is (240 - width) / 2,
						// which centres the image.
						imageX = BaseCanvas.viewWidth - image.getWidth() >> 1;
						imageY = 150;
						anchor = 3;
					} else if (selectionPage == 1) {
						String title = getText(bonusEntries[group][0]);
						text = (new StringBuffer()).append(title).append("\n").append(getText(effectRefs[item][0])).toString();
						textX = 80;
						// Pages 1 and 3 stack their visible rows 55 pixels apart. The other pages
						// use fixed positions.
						posY = 125 + drawnRows * 55;
						spriteIndex = 74;
						spriteFrame = effectRefs[item][2];
						imageX = 50;
						imageY = posY - 15;
					} else if (selectionPage == 2) {
						text = getText(cropTable[item][0]);
						textX = viewWidth >> 1;
						posY = 125;
						spriteIndex = cropTable[item][2];
						spriteFrame = 0;
						imageX = 120;
						imageY = 210;
						anchor = 3;
					} else if (selectionPage == 3) {
						String title = getText(rankTable[group][0]);
						text = (new StringBuffer()).append(title).append("\n").append(getText(modifierTable[group][item][0])).toString();
						textX = 80;
						posY = 125 + drawnRows * 55;
						spriteIndex = 74;
						spriteFrame = rankTable[group][2];
						imageX = 50;
						imageY = posY - 15;
					} else if (selectionPage == 4) {
						text = getText(menuData[item][0]);
						textX = viewWidth >> 1;
						posY = 125;
						spriteIndex = menuData[item][1];
						spriteFrame = 0;
						imageX = 120;
						imageY = 150;
						clipHeight = 280;
						anchor = 3;
					}

					panels[1].setPalette(0);
					drawTextStyled(text, 1, textX, posY, 160, -1, anchor, true);
					graphics.setClip(0, 0, BaseCanvas.viewWidth, clipHeight);
					if (image != null) {
						graphics.drawImage(image, imageX, imageY, 0);
					} else if (selectionPage == 2) {
						// Crop sprites are drawn mirrored and animated, with their index offset by
						// 38.
						drawSpriteMirrored(spriteIndex - 38, animFrame, imageX, imageY, 0, 0);
					} else if (spriteIndex >= 0 && spriteFrame >= 0) {
						sprites[spriteIndex].paintFrame(graphics, spriteFrame, imageX, imageY, 0, 0, 0);
					}

					graphics.setClip(0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
					++drawnRows;
				}

				++pageEntryCount;
			}

			if (isKeyPressed(5) || isKeyPressed(18)) {
				if (selectionPage == 4) {
					finishRound();
				} else {
					++selectionPage;
					selectionScroll = 0;
				}

				sendCommand(1, 13, true);
			}

			// pageEntryCount counts every entry, so the offset stays between 0 and pageEntryCount - 3. For
			// example, 5 entries allow offsets 0 to 2.
			if (isKeyPressed(1)) {
				if (selectionScroll > 0) {
					--selectionScroll;
				}
			} else if (isKeyPressed(2) && selectionScroll + 3 < pageEntryCount) {
				++selectionScroll;
			}

		}
	}

	private static void finishRound() {
		if (energy >= 100) {
			energy = 100;
		}

		// The level table is counted only while menuIndex is -1 or -2.
		if (menuIndex == -2 || menuIndex == -1) {
			int completedCount = 0;
			int emptyCount = 0;
			int totalCount = 0;

			for (int i = 0; i < levelFlags.length; ++i) {
				int j = 0;
				// Entries that are neither 0 nor 3 count as completed, and a row stops at its
				// first gap. For example, [1, 2, 3, 1] counts 2.
				while (j < levelFlags[i].length && levelFlags[i][j] != 3 && levelFlags[i][j] != 0) {
					++completedCount;
					++j;
				}

				// The outer loop stops after the first row that is not full, so the count only
				// covers a fully completed run of rows.
				if (completedCount != (i + 1) * levelFlags[i].length) {
					break;
				}
			}

			for (int i = 0; i < cellGrid.length; ++i) {
				for (int j = 0; j < cellGrid[i].length; ++j) {
					++totalCount;
					if (cellGrid[i][j] == 0) {
						++emptyCount;
					}
				}
			}

			// If every cellGrid entry is 0, menuIndex becomes 1. That value then blocks
			// the completion check below, which requires -1.
			if (emptyCount == totalCount) {
				menuIndex = 1;
			}

			if (completedCount == levelFlags.length * levelFlags[0].length && menuIndex == -1) {
				menuIndex = 0;
			}
		}

		// With closing set, a non-negative menuIndex leads to screen 45 and a negative one to
		// screen 38. Without it, loadScript runs for currentRow before screen 62.
		if (closing) {
			if (menuIndex >= 0) {
				changeScreen(45);
			} else {
				changeScreen(38);
			}
		} else {
			loadScript(currentRow, 4, closing);
			changeScreen(62);
		}

	}

    /*
     * Holds the game-side screen logic on top of BaseCanvas, all of it in static fields. Per-frame
     * update methods draw to graphics and read keys for a scrolling text screen, two carousel
     * selection screens and the race-end overlay. For scoring, onCollision picks a reward type,
     * awardBonus turns that type into amounts, and addScore applies them to healthPercent, bonus,
     * distanceBias and scoreRows. addScore then queues a popup through pushEvent, which drawScorePopup
     * animates on later frames. loadSpecTables must run before getHeaderA, getHeaderB or
     * getScriptValue, because those index the flat arrays it fills.
     */

    private static int textRow;
    private static int textY;
    private static String statusText;
    private static boolean warningShown = false;
    static int viewState;
    private static int savedPlayerX;
    static boolean raceStarted;
    private static int startTick;
    private static int slotIndex;
    /**
     * Flat tables filled by loadSpecTables: characterTable and headerB use rows of 6 values and headerC
     * rows of 3.
     */
    private static short[] characterTable;
    private static short[] headerB;
    private static short[] headerC;
    /**
     * Script tables use rows of 23 fixed values, plus per-row variable lists in the A, B and
     * five-slice arrays.
     */
    private static short[] scriptsNormalData;
    private static short[][] scriptsNormalUnlocks;
    private static short[][] scriptsNormalB;
    private static short[][][] scriptsNormal;
    private static short[] scriptsAltData;
    private static short[][] scriptsAltUnlocks;
    private static short[][] scriptsAltB;
    private static short[][][] scriptsAlt;

    /**
     * Draws a slanted 63-pixel bar comparing currentPrice with basePrice against a reference
     * value. The reference starts as the basePrices entry for the current level's item type and is
     * then raised by the best modifier of each of 8 slots.
     */
    private static void drawPriceBar(int x, int y, int kind, int currentPrice, int basePrice) {
        byte[] bestModifiers = new byte[8];
        int barWidth = 63;
        // Column 8 of the current level's cropTable row selects the basePrices row.
        int itemType = cropTable[currentLevel][8];

        int referencePrice = basePrices[itemType][kind];

        // each of the 8 slots adds its strongest modifier as a percentage
        for (int slot = 0; slot < 8; slot++) {
            int maxBonus = 0;
            bestModifiers[slot] = 0;
            for (int i = 0; i < modifierTable[slot].length; i++) {
                int currentBonus;
                if ((currentBonus = modifierTable[slot][i][3 + kind]) > maxBonus) {
                    maxBonus = currentBonus;
                    bestModifiers[slot] = (byte) (i + 1);
                }
            }
            // The bonuses compound with integer truncation: a base of 1000 with best bonuses 10
            // then 5 becomes 1000 + 100 = 1100, then 1100 + 55 = 1155.
            referencePrice += referencePrice * maxBonus / 100;
        }
        // For kind 2 the compounded value is replaced by calcCarStat, fed with the 1-based index of
        // each slot's best option (0 where no option beat zero).
        if (kind == 2) {
            referencePrice = calcCarStat(currentLevel, kind, bestModifiers);
        }
        int barReference = referencePrice;
        // Kind 2 measures every value as its distance below 10000, so a lower price gives a
        // longer bar: a price of 9000 becomes 1000.
        if (kind == 2) {
            barReference = 10000 - barReference;
            currentPrice = 10000 - currentPrice;
            basePrice = 10000 - basePrice;
        }
        int colorRow;
        int startWidth;
        int endWidth;
        // The coloured span always runs from the smaller to the larger price, scaled to barWidth;
        // for example, with reference 1000, current 500 and base 800 it spans 31 to 50 px in
        // colour row 2, and row 1 is used when current is not below base.
        if (currentPrice < basePrice) {
            startWidth = currentPrice * barWidth / barReference;
            endWidth = basePrice * barWidth / barReference;
            colorRow = 2;
        } else {
            startWidth = basePrice * barWidth / barReference;
            endWidth = currentPrice * barWidth / barReference;
            colorRow = 1;
        }
        int startX = x + startWidth;
        int endX = x + endWidth;
        int barEnd = x + barWidth;

        sprites[74].paintFrame(graphics, 22, x, y - 1, 0, 0, 0);
        // Each of the 7 rows is shifted right by 7 - line pixels to make the slant; the area past
        // endX gets row 0 colours, and the span is drawn only when it has width.
        for (int line = 0; line < 7; line++) {
            int slant = 7 - line;
            if (endX < barEnd) {
                graphics.setColor(frameColors[0][line]);
                graphics.drawLine(endX + slant, y + line, barEnd + slant, y + line);
            }
            if (startWidth < endWidth) {
                graphics.setColor(frameColors[colorRow][line]);
                graphics.drawLine(startX + slant, y + line, endX + slant, y + line);
            }
        }
    }

    /**
     * Shows a scrolling list of text rows 27 to 125 between y 50 and 288. When the list finishes
     * or is skipped, it either moves to screen 16 or first shows a prompt, depending on
     * Device.isTouch.
     */
    private static void updateIntroScreen() {
        boolean endIntro = false;

        // Runs once per entry: the scroll restarts at row 27, y 288, and the MIDlet-Version
        // property is read a single time, falling back to "0.0.0" when it is missing or empty.
        if (needsInit) {
            textY = 288;
            textRow = 27;
            statusText = GloftFAF5.instance.getAppProperty("MIDlet-Version");
            if (statusText == null || statusText.length() == 0) {
                statusText = "0.0.0";
            }
            needsInit = false;
        }

        setAlphaColor(0xaa000000);
        fillRectBlend(graphics, 0, 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
        // While the prompt is up, scrolling is skipped. Choosing option 0 switches screen, enters
        // menu 0 on touch devices or 24 otherwise, follows route 5 and tries saveGame. Any save
        // exception is swallowed, so the screen change still happens.
        if (warningShown) {
            if (runMenuChoice(-1, 1) == 0) {
                warningShown = false;

                changeScreen(16);
                if (Device.isFullTouch()) {
                    openMenu(0);
                } else {
                    openMenu(24);
                }
                selectMenuItem(5, true);

                try {
                    saveGame();
                } catch (Exception e) {
                }
            }
            panels[0].setPalette(0);
            drawTextStyled(getText(533), 0, 120, 110, 220, -1, 17, true);
            drawTextPanel(null, getText(0), false);
            return;
        }
        showOptions(getText(131), menuIndex >= 0 ? getText(159) : getText(2), null);

        panels[2].setPalette(0);
        drawText(getText(131), 2, screenWidth >> 1, screenHeight >> 5, 17);
        int y = textY;
        int row = textRow;
        int firstRowHeight = 0;
        setViewClip(0, 50, screenWidth, 238);
        // scrolling text lines 27..125
        while (y <= 288 && row <= 125) {
            String text;
            if (row == 27) {
                text = getText(row);
            } else if (row == 28) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(getText(row));
                textBuffer.append(' ');
                textBuffer.append(statusText);
                text = textBuffer.toString();
            } else {
                text = getText(row);
                if (text == null) {
                    ++row;
                    continue;
                }
                if (text.length() > 1) {
                    char firstChar = text.charAt(0);
                    // A leading character 165 is stripped before the row is drawn.
                    if (firstChar == 165) {
                        text = text.substring(1);
                    }
                }
                panels[0].measure(text, null);
            }
            panels[0].setPalette(0);
            drawTextStyled(text, 0, screenWidth >> 1, y, 218, -1, 17, true);
            panels[0].measure(text, null);
            // A row's height is lastLayout[0] times the panel's line spacing plus line height; firstRowHeight
            // keeps the height of the topmost visible row for the scroll step below.
            int textHeight = SpriteSheet.lastLayout[0] * (panels[0].getLineSpacing() + panels[0].getLineHeight());
            y += textHeight;
            if (row == textRow) {
                firstRowHeight = textHeight;
            }
            ++row;
        }
        setViewClip(0, 0, screenWidth, screenHeight);
        // Key 2 scrolls 3 px per frame, holding key 5 freezes the text, otherwise it moves 1 px.
        if (isKeyDown(2)) {
            textY -= 3;
        } else if (!isKeyDown(5)) {
            --textY;
        }
        // Once the top row has fully passed y 50, it is dropped and textY moves down by its
        // height, so the rows below stay in place. For example, textY 40 with height 12 becomes 52
        // with the next row on top. Passing row 125 restarts at row 27 and ends the screen.
        if (textY + firstRowHeight < 50) {
            textY += firstRowHeight;
            ++textRow;
            if (textRow > 125) {
                endIntro = true;
                textY = 288;
                textRow = 27;
            }
        }
        // Key 19 goes back when menuIndex is negative; otherwise it ends the screen.
        if (isKeyPressed(19)) {
            if (menuIndex < 0) {
                menuBack();
            } else {
                endIntro = true;
            }
            initPending = true;
        }
        if (endIntro) {
            if (menuIndex >= 0) {
                // Maps any index of 0 or more to -2 or less (0 to -2, 3 to -5). Later visits
                // therefore take the menuBack branch on key 19 and show text 2 instead of 159.
                menuIndex = -menuIndex - 2;
                if (Device.isTouch()) {
                    warningShown = true;
                } else {
                    changeScreen(16);
                }
            }
        }
    }

    /**
     * Returns true when key 19 cancels, which also resets the menu's selection to 0; otherwise it
     * returns handleMenuInput's result. On the first frame, or when fastForward is set, the
     * selection is preset to count and dirty is raised.
     */
    private static boolean handleSelection(int menuId, int count) {
        if (needsInit || fastForward) {
            menuChoices[menuId] = count;
            needsInit = false;
            dirty = true;
        }
        if (isKeyPressed(5) || isKeyPressed(18)) {
            if (soundOn) {
                sendCommand(1, 13, true);
            }
        }
        if (isKeyPressed(19)) {
            sendCommand(1, 12, true);
            menuChoices[menuId] = 0;
            return true;
        }
        return handleMenuInput(menuId, 2, true, true, false);
    }

    /**
     * Fills the buffer with one ARGB colour (updateCarSelect passes translucent black 0xcc000000)
     * and draws it as a w by h block. Exceptions are swallowed, so a failed draw is simply
     * skipped.
     */
    private static void drawBufferedRegion(int x, int y, int w, int h, int rgb) {
        try {
            for (int i = w * h - 1; i >= 0; i--) {
                pixelBuffer[i] = rgb;
            }
            // the region is always drawn at y = 132, whatever y is passed
            drawRgb(graphics, pixelBuffer, 0, w, x, 132, w, h, true, true, 0, -1, true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads resource "/8" strictly in sequence, so the read order here must match the data layout.
     * Each table starts with an unsigned byte row count. A characterTable row has column 0 from
     * readShort, column 1 from readSignedShort and columns 2 to 5 as signed bytes; a count of 4
     * gives 24 entries.
     */
    private static void loadSpecTables() {
        openPack("/8");
        selectSection(0);
        characterTable = new short[6 * (BaseCanvas.readByte() & 0xff)];
        for (int i = 0; i < characterTable.length; i++) {
            if (i % 6 == 0) {
                characterTable[i] = (short) readShort();
            } else if (i % 6 == 1) {
                characterTable[i] = (short) readSignedShort();
            } else {
                characterTable[i] = (short) readSignedByte();
            }
        }
        headerB = new short[6 * (BaseCanvas.readByte() & 0xff)];
        for (int i = 0; i < headerB.length; i++) {
            if (i % 6 == 0) {
                headerB[i] = (short) readSignedShort();
            } else {
                headerB[i] = (short) readSignedByte();
            }
        }
        headerC = new short[3 * (BaseCanvas.readByte() & 0xff)];
        for (int i = 0; i < headerC.length; i++) {
            if (i % 3 == 0) {
                headerC[i] = (short) readShort();
            } else {
                headerC[i] = (short) readSignedByte();
            }
        }
        // Both script tables share one format: the row count sizes the 23-column data and the
        // per-row list arrays, and readSegments fills them in.
        scriptsNormalData = new short[23 * (BaseCanvas.readByte() & 0xff)];
        scriptsNormalUnlocks = new short[(scriptsNormalData.length / 23)][];
        scriptsNormalB = new short[(scriptsNormalData.length / 23)][];
        scriptsNormal = new short[(scriptsNormalData.length / 23)][5][];
        readSegments(scriptsNormalUnlocks.length, scriptsNormalData, scriptsNormalUnlocks, scriptsNormalB, scriptsNormal);
        scriptsAltData = new short[23 * (BaseCanvas.readByte() & 0xff)];
        scriptsAltUnlocks = new short[(scriptsAltData.length / 23)][];
        scriptsAltB = new short[(scriptsAltData.length / 23)][];
        scriptsAlt = new short[(scriptsAltData.length / 23)][5][];
        readSegments(scriptsAltUnlocks.length, scriptsAltData, scriptsAltUnlocks, scriptsAltB, scriptsAlt);
        closePack();
    }

    /**
     * For each row it reads 23 fixed columns, then two count-prefixed byte lists, then five
     * count-prefixed short lists. A count of 0 leaves that list null.
     */
    private static void readSegments(int rowTotal, short[] shorts, short[][] firstLists, short[][] secondLists, short[][][] slices) {
        for (int row = 0; row < rowTotal; row++) {
            for (int i = 0; i < 23; i++) {
                // Column widths: 7 and 13 to 22 use readShort; 0, 9, 11 and 12 use
                // readSignedShort; 1 to 6, 8 and 10 are signed bytes.
                if (i % 23 == 7 || i % 23 >= 13) {
                    shorts[i + 23 * row] = (short) readShort();
                } else if (i % 23 == 0 || i % 23 >= 12 || i % 23 == 9 || i % 23 == 11) {
                    shorts[i + 23 * row] = (short) readSignedShort();
                } else {
                    shorts[i + 23 * row] = (short) readSignedByte();
                }
            }
            int count;
            if ((count = BaseCanvas.readByte() & 0xff) > 0) {
                firstLists[row] = new short[count];
                for (int i = 0; i < firstLists[row].length; i++) {
                    firstLists[row][i] = (short) readSignedByte();
                }
            }
            if ((count = BaseCanvas.readByte() & 0xff) > 0) {
                secondLists[row] = new short[count];
                for (int i = 0; i < secondLists[row].length; i++) {
                    secondLists[row][i] = (short) readSignedByte();
                }
            }
            for (int i = 0; i < 5; i++) {
                if ((count = BaseCanvas.readByte() & 0xff) > 0) {
                    slices[row][i] = new short[count];
                }
                // With a count of 0 this loop does not run, so the null slice is never indexed.
                for (int j = 0; j < count; j++) {
                    slices[row][i][j] = (short) readSignedShort();
                }
            }
        }
    }

    /**
     * Row-major lookup: getHeaderA(2, 4) reads characterTable[16].
     */
    private static int getHeaderA(int index, int col) {
        return characterTable[6 * index + col];
    }

    private static int getHeaderB(int index, int col) {
        return headerB[6 * index + col];
    }

    /**
     * Reads only the alternate script table; scriptsNormalData has no lookup here.
     */
    private static int getScriptValue(int index, int col) {
        return scriptsAltData[23 * index + col];
    }

    /**
     * Acts once until updateRaceEnd clears raceStarted. It records the player's x and the start
     * tick that drives the end overlay's timing.
     */
    static void startRace() {
        if (!raceStarted) {
            savedPlayerX = player.posX;
            raceStarted = true;
            startTick = LayoutConstants.twelveK;
            Entity.clearEffect();
            player.phase = 2;
            changeScreen(53);
        }
    }

    /**
     * Applies one reward. On a hit the amount is capped at distanceBias and negated, so with
     * distanceBias 120 a hit of 250 takes away only 120. healthDelta is doubled when isTopActive(5,
     * false) holds and scoreThresholds[2] is at most 0. scoreRows[scoreRow][1] sums the change and
     * scoreRows[countRow][2] counts events, with countRow -1 skipping the count.
     */
    private static void addScore(boolean hit, int amount, int healthDelta, int bonusDelta, int scoreRow, int countRow, boolean popup) {
        int scoreDelta = amount;
        if (hit) {
            if (amount > distanceBias) {
                scoreDelta = (int) distanceBias;
            }
            scoreDelta = -scoreDelta;
        }
        if (isTopActive(5, false) && 0 >= scoreThresholds[2]) {
            healthDelta <<= 1;
        }
        healthPercent += healthDelta;
        bonus += bonusDelta;
        // Both branches change distanceBias and scoreRows the same way; a popup is pushed only
        // when popup is true and the change is non-zero.
        if (isTopActive(4, false) && hit) {
            distanceBias += scoreDelta;
            scoreRows[scoreRow][1] += scoreDelta;
            if (countRow >= 0) {
                scoreRows[countRow][2] += 1;
            }
            if (scoreDelta == 0 || !popup) {
                return;
            }
        } else {
            distanceBias += scoreDelta;
            if (scoreDelta == 0 && popup) {
                popup = false;
            }
            if (popup) {
                pushEvent(scoreDelta, false);
            }
            scoreRows[scoreRow][1] += scoreDelta;
            if (countRow >= 0) {
                scoreRows[countRow][2] += 1;
            }
            return;
        }
        pushEvent(scoreDelta, false);
    }

    /**
     * Starts a popup with the full scorePopupTime timer and no " x 2" suffix, replacing whatever
     * popup was showing.
     */
    static void pushEvent(int amount, boolean doubled) {
        popupAmounts[slotIndex] = amount;
        popupTimers[slotIndex] = LayoutConstants.scorePopupTime;
        slotUsed[slotIndex] = false;
        slotIndex++;
        if (slotIndex == 1) {
            slotIndex = 0;
        }
    }

    static void drawScorePopup(int x, int y) {
        int i = 0;
        while (i < 1) {
            if (popupTimers[i] > 0) {
                // the popup rises as its timer runs down
                int yOff = ((LayoutConstants.scorePopupTime - popupTimers[i]) * 30) / LayoutConstants.scorePopupTime;
                panels[1].setPalette(0);
                String text = (popupAmounts[i] > 0 ? "+ " : "") + formatMoney((long) popupAmounts[i], true);
                drawText(text, 1, x, y - yOff, 17);
                if (slotUsed[i]) {
                    int xOff = SpriteSheet.textWidth >> 1;
                    panels[1].setPalette(1);
                    drawText(" x 2", 1, x + xOff, y - yOff, 20);
                }
                // The timer only counts down on screen 51, so elsewhere the popup stays frozen in
                // place.
                if (currentScreen == 51) {
                    popupTimers[i] = popupTimers[i] - frameDelta;
                }
            }
            i++;
        }
    }

    /**
     * Maps a reward type to fixed addScore arguments; types 5, 15 and 18 award nothing but still
     * go through the clamping below.
     */
    static void awardBonus(int type) {
        switch (type) {
            case 0:
                addScore(false, 25, 2, LayoutConstants.h1, 3, 3, false);
                break;
            case 1:
                addScore(false, 50, 3, LayoutConstants.hDouble, 4, 4, false);
                break;
            case 2:
                addScore(true, 10, 2, LayoutConstants.hAlt, 8, -1, false);
                break;
            case 3:
                int distancePaid = 0;
                if (player.takeoffSegment != 0 && player.takeoffOffset != 0) {
                    // Distance is 100 per segment plus the offset change scaled by 100 / 1024. For
                    // example, segment 5 to 7 with offset 256 to 768 gives 200 + 50 = 250. Nothing
                    // is paid while either last value is 0.
                    distancePaid = (player.segment - player.takeoffSegment) * 100 + (((player.offset - player.takeoffOffset) * 100) / 1024);
                }
                if (!paused && distancePaid > 0) {
                    addScore(false, distancePaid, 3, LayoutConstants.landingBonusGain, 6, 6, true);
                    // Clearing both last values means a repeated call pays nothing until they are
                    // set again.
                    player.takeoffOffset = 0;
                    player.takeoffSegment = 0;
                }
                break;
            case 4:
                addScore(false, 200 * bounceChain + auxCount, 2, 0, 5, 5, true);
                break;
            case 6:
                addScore(false, 100, 0, LayoutConstants.hDoubleB, 2, 2, false);
                break;
            case 7:
            case 12:
                addScore(false, 50, 5, LayoutConstants.h4, 2, 2, false);
                break;
            case 8:
            case 9:
            case 10:
            case 14:
                // Counts as a hit only under isTopActive(4, false) and only for types other than
                // 14.
                addScore(isTopActive(4, false) && type != 14, 250, 5, LayoutConstants.h6, 2, 2, true);
                break;
            case 11:
                addScore(false, 250, 5, LayoutConstants.h6B, 2, 2, true);
                break;
            case 13:
                addScore(true, 250, 5, LayoutConstants.h6, 2, 2, true);
                break;
            case 16:
                addScore(false, 2000, 15, LayoutConstants.h37, 1, 1, true);
                break;
            case 17:
                addScore(false, 3000, 20, LayoutConstants.h50, 1, 1, true);
                break;
            case 19:
                addScore(true, 2000, 15, LayoutConstants.h18, 1, 1, true);
                break;
            case 20:
                blinkState = true;
                addScore(false, 2000, 15, LayoutConstants.h37, 1, 1, true);
                break;
        }
        // healthPercent is forced to 100 under isTopActive(7, true) and never ends above 100;
        // bonus is capped at maxProgress.
        if (isTopActive(7, true)) {
            healthPercent = 100;
        }
        if (healthPercent > 100) {
            healthPercent = 100;
        }
        if (bonus > maxProgress) {
            bonus = maxProgress;
        }
        // A reward claims rewardTextTimer when none is pending or its 48 + type is at least the last
        // claimant's, and then restarts the countdown at rewardBannerTime.
        if (rewardTextTimer <= 0 || 48 + type >= rewardTextId) {
            rewardTextId = 48 + type;
            rewardTextTimer = PaletteConstants.rewardBannerTime;
        }
    }

    static void resetDialog() {
        dialogState = LayoutConstants.eightK;
        dialogActive = true;
    }

    /**
     * Chooses the reward type. For dir 16, kind 3 gives 17; otherwise, under mode 4, the result
     * depends on countAhead, and outside mode 4 kind 1 gives 16 (mode 1 also counts kinds 1 and
     * 3). Other directions pick by kind, lane, dir 8 and player phase.
     */
    static void onCollision(Entity entity, int dir) {
        if (dir == 16) {
            if (isTopActive(4, false)) {
                if (entity.kind == 3) {
                    awardBonus(17);
                } else if (entity.countAhead() == 0) {
                    awardBonus(20);
                } else {
                    awardBonus(19);
                }
            } else {
                if (isTopActive(1, false)) {
                    if (entity.kind == 3) {
                        currentCount++;
                    } else if (entity.kind == 1) {
                        currentCount++;
                    }
                }

                if (entity.kind == 3) {
                    awardBonus(17);
                } else if (entity.kind == 1) {
                    awardBonus(16);
                }
            }

        } else {
            if (entity.kind == 2) {
                if (isTopActive(4, false)) {
                    awardBonus(12);
                } else {
                    awardBonus(7);
                }
            } else if (entity.kind == 1) {
                if (isTopActive(4, false)) {
                    if (entity.lane == 0) {
                        awardBonus(14);
                    } else {
                        awardBonus(13);
                    }
                } else if (dir == 8) {
                    if (player.phase > 2) {
                        awardBonus(9);
                    } else {
                        awardBonus(8);
                    }
                } else {
                    awardBonus(10);
                }

            } else if (entity.kind == 3) {
                awardBonus(11);
            }
        }
    }

    /**
     * Draws the letterbox overlay after a race. Over fadeTime the top bar grows to 40 px and the
     * bottom to 35 px, so with fadeTime 500 and delta 250 they are 20 and 17. A sprite is then
     * revealed until duration and after that loops on animTick.
     */
    private static void updateRaceEnd() {
        int topBarHeight;
        int bottomBarHeight;
        int delta;
        stopScroll();
        renderFrame();
        int fadeTime = PaletteConstants.raceEndFadeTime;
        int duration = PaletteConstants.raceEndRevealTime;
        if ((delta = LayoutConstants.twelveK - startTick) < fadeTime) {
            topBarHeight = delta * 40 / fadeTime;
            bottomBarHeight = delta * 35 / fadeTime;
        } else {
            topBarHeight = 40;
            bottomBarHeight = 35;
        }
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, BaseCanvas.viewWidth, topBarHeight);
        sprites[74].paintFrame(graphics, 76, 0, topBarHeight, 0, 0, 0);
        sprites[74].paintFrame(graphics, 77, 0, screenHeight - bottomBarHeight, 0, 0, 0);
        sprites[68].paintFrame(graphics, 1, 0, screenHeight + 35 - bottomBarHeight, 0, 0, 0);
        panels[0].setPalette(0);
        // Both labels move with their bars: the title stays 8 px inside the top bar's bottom edge.
        drawText(getText(47), 0, 120, 8 + (topBarHeight - 40), 17);
        panels[0].setPalette(0);
        drawText(getText(46), 0, 120, 283 + (35 - bottomBarHeight), 3);
        if (delta > fadeTime) {
            if (delta < duration) {
                Entity.drawTimedFrame(sprites[68], 0, 0, 265, 0, delta - fadeTime, duration);
            } else {
                int frameCount = sprites[68].getAnimFrameCount(1);
                sprites[68].paintAnimFrame(graphics, 1, animTick % frameCount, 0, 265, 0, 0, 0);
            }
        }
        // Lowering startTick each frame both raises delta and counts down to the end of the
        // overlay.
        startTick -= frameDelta;
        if (startTick <= 0) {
            BaseCanvas.keys[5] = 0;
            healthPercent = 0;
            rivalCar.active = false;
            harrowObstacle.active = false;
            raceStarted = false;
            timeRemaining = LayoutConstants.respawnPauseTime;
            // At the end, the race state is reset and distanceBias loses a quarter when
            // chosenCarouselEntry is 1, or a half otherwise: 1000 becomes 750 or 500. The loss is recorded
            // in scoreRows row 7 and shown as a negative popup.
            enterScreen(54, 51);
            int loss;
            if (chosenCarouselEntry == 1) {
                loss = (int) (distanceBias / 4L);
            } else {
                loss = (int) (distanceBias / 2L);
            }
            if (loss > distanceBias) {
                loss = (int) distanceBias;
            }
            distanceBias -= loss;
            scoreRows[7][1] -= loss;
            scoreRows[7][2] += 1;
            pushEvent(-loss, false);
            if (isTopActive(7, false)) {
                paused = true;
            }
        }
    }

    /**
     * Shows three carousel slots centred at x 120 with the two neighbours shaded. The selected
     * menuData row supplies the sprite and texts. A bonusFlags value of 3 switches to sprite frame
     * 1 and shows text 244 followed by column 3's number instead of the styled description.
     */
    private static void updateCarSelect() {
        int middle = 120;
        int y = 147;
        if (initPending) {
            menuChoices[menuDepth] = 0;
        }
        if (initPending) {
            initPending = false;
            if (chosenCarouselEntry >= 0) {
                menuChoices[menuDepth] = chosenCarouselEntry;
            } else {
                menuChoices[menuDepth] = 0;
            }
        }
        int width = bgSprites[4].getFrameWidth(1);
        for (int i = -1; i <= 1; i++) {
            int slotX = middle + i * width;
            bgSprites[4].paintFrame(graphics, 1, slotX, 132, 0, 0, 0);
            if (i != 0) {
                // shade the neighbouring slots
                drawBufferedRegion(slotX - (width >> 1), 132, width, bgSprites[4].getFrameHeight(1), 0xcc000000);
            }
        }
        int spriteIndex = menuData[menuChoices[menuDepth]][1];
        sprites[spriteIndex].setPalette(0);
        if (bonusFlags[menuChoices[menuDepth]] == 3) {
            sprites[spriteIndex].setPalette(1);
        }

        // The clip is limited to y 280 while the sprite is painted, then restored to the full 300.
        graphics.setClip(0, 0, 240, 280);
        sprites[spriteIndex].paintFrame(graphics, 0, middle, y, 0, 0, 0);
        sprites[spriteIndex].setPalette(0);

        graphics.setClip(0, 0, 240, 300);
        selectedItemName = getString(menuData[menuChoices[menuDepth]][0]);
        panels[0].setPalette(0);
        if (bonusFlags[menuChoices[menuDepth]] == 3) {
            drawText(getText(244) + menuData[menuChoices[menuDepth]][3], 0, middle, 70, 3);
        } else {
            drawTextStyled(getText(menuData[menuChoices[menuDepth]][2]), 0, middle, 70, 220, -1, 3, true);
        }

        handleMenuInput(menuDepth, menuData.length, false, true, true);
        if (isKeyPressed(19)) {
            menuBack();
            initPending = true;
        }
    }

    /**
     * Works like updateCarSelect but is driven by characterTable rows: column 2 picks the bgSprites
     * entry, column 4 and cursorBaseY, cursorW are passed to paint, and columns 0 and 1 give the
     * string and text ids. With 9 entries, characterTable needs at least 9 rows.
     */
    private static void updateAltSelect() {
        int bgIndex;
        if (initPending) {
            initPending = false;
            menuChoices[menuDepth] = 0;
        }
        bgIndex = getHeaderA(menuChoices[menuDepth], 2);
        bgSprites[bgIndex].setPalette(0);
        bgSprites[bgIndex].paintFrame(graphics, getHeaderA(menuChoices[menuDepth], 4), cursorBaseY, cursorW, 0, 0, 0);
        bgSprites[bgIndex].setPalette(0);

        graphics.setClip(0, 0, 240, 300);
        selectedItemName = getString(getHeaderA(menuChoices[menuDepth], 0));
        panels[0].setPalette(0);
        drawTextStyled(getText(getHeaderA(menuChoices[menuDepth], 1)), 0, clipX, clipY, clipW, 10, 20, true);

        handleMenuInput(menuDepth, 9, false, true, true);
        if (isKeyPressed(19)) {
            menuBack();
            initPending = true;
        }
    }

    /*
     * Runs one frame of a race screen: it advances the opening step counter, applies cheat keys, and
     * decides when the race ends and what place the player gets under each rule set that isTopActive
     * reports. It then updates every actor, reorders the actors array by track position, and derives
     * camera, background and shake values. It spawns or removes the backdrop entities, ticks the
     * per-segment effects and draws the frame. Once paused is set, each later call draws the result
     * screen, records progress in cellGrid, levelFlags and slotScores, and on release of key 5 moves
     * to another screen. Nearly all state is static and shared with BaseCanvas and Entity, so the
     * order of steps inside the frame matters.
     */
    /**
     * A BaseCanvas subclass that keeps its state only in static fields, so every instance reads and
     * writes the same race state.
     */

    /**
     * Set by load step 4 from stageOrder, indexed by stageIndex.
     */
    private static int stageMusic;
    private static boolean retryRequested;
    private static int previousSegment;
    /**
     * A ring of eight slots indexed by segment % 8; a slot is emptied when the camera enters the
     * segment that maps to it.
     * Up to eight pools of ten players, each pool allocated on first use.
     */
    private static SoundManager[][] effectObjects;
    /**
     * For each player, the frame index and the animated-entry count within that frame that created
     * it, used to find it again.
     */
    private static int[][][] effectFrames;
    private static int skyBaseY;
    private static int skyY;
    private static int skyHeight;
    private static int spanWidth;
    private static int scaleFactor;
    private static int screenY;
    private static int offsetY;
    private static int baseY;
    private static int hudCount;
    private static int hudOffset;
    private static int harrowTimer;
    private static int pageNo;
    private static short[] rowItems;
    private static boolean scriptDone;

    /**
     * Uses frameDelta and BaseCanvas.frameTime as the time that has passed. It changes frameDelta
     * itself while a dialog runs, so the value seen by later steps can be smaller than the value
     * on entry.
     */
    private void updateGameplay() {
        // On the first call the step goes 0 to 1 and then to 2, so call n leaves it at n + 1; 10
        // is hit on call 9 and never again after the cap of 11.
        if (screenStep == 0) {
            screenStep = 1;
        }
        if (screenStep < 11) {
            screenStep++;
        }
        if (screenStep == 10) {
            if (previousScreen == 50 || previousScreen == 28) {
                sendCommand(0, stageMusic, true);
            }
        }

        // cheat keys: jump to the first or the last place, or change the lap
        if (cheatEnabled) {
            // Key 5 forces first place: player.racePosition becomes 0, and each rule set's own result
            // value is set to its winning value, e.g. currentCount to the top target
            // areaData[..][3].
            if (BaseCanvas.isKeyPressed(5) && player.phase != 1) {
                player.racePosition = 0;
                if (isTopActive(2, false)) {
                    comboCount = 3;
                } else if (isTopActive(1, false)) {
                    currentCount = areaData[stageIndex][areaIndex][3];
                } else {
                    if (isTopActive(3, false)) {
                        randomSeed = areaData[stageIndex][areaIndex][1];
                    } else if (isTopActive(9, false)) {
                        extraCount = areaData[stageIndex][areaIndex][1];
                    }
                    comboCount = 0;
                }

                // A lap past animTiming makes the end-of-race check below fire in this same frame,
                // except in the isTopActive(1) case, which ends on its count instead.
                player.lap = animTiming + 1;
                // The isTopActive(4) case only ends in a win while blinkState is true, so the
                // first-place cheat sets it and the last-place cheat clears it.
                blinkState = true;
                raceWon = true;
            }

            if (BaseCanvas.isKeyPressed(19) && player.phase != 1) {
                player.racePosition = actors.length - 1;

                if (isTopActive(2, false)) {
                    comboCount = 0;
                } else if (isTopActive(1, false)) {
                    currentCount = 0;
                } else {
                    if (isTopActive(3, false)) {
                        // Four times the last threshold lies above every threshold in
                        // areaData[..][1..3], so the place lookup falls through to last place.
                        randomSeed = areaData[stageIndex][areaIndex][3] << 2;
                    } else if (isTopActive(9, false)) {
                        extraCount = 0;
                    }
                    comboCount = 0;
                }

                player.lap = animTiming + 1;
                blinkState = false;
            }

            if (BaseCanvas.isKeyPressed(15)) {
                player.lap++;
            }

            // The lap is only lowered while positive, so it never goes below zero.
            if (BaseCanvas.isKeyPressed(13) && player.lap > 0) {
                player.lap--;
            }
        }

        if (!paused) {

            // all laps driven: the race is over, work out the final place
            if (!isTopActive(1, false) && player.lap > animTiming) {
                paused = true;
                exitTimer = 1;

                int idx;
                int threshold;
                // Each bonus point is worth 1000 clock units before the compare; the first
                // threshold the clock does not exceed gives the place. Example: thresholds 30000,
                // 40000 and 50000, clock 35000 and 2 points give 37000, which is index 1.
                if (isTopActive(3, true)) {
                    player.racePosition = 3;

                    randomSeed = randomSeed + 1000 * penaltySeconds;
                    for (idx = 0; idx < 3; idx++) {
                        threshold = areaData[stageIndex][areaIndex][idx + 1];
                        if (randomSeed <= threshold) {
                            player.racePosition = idx;
                            break;
                        }
                    }

                    // Extra 10000 in scoreRows[8][1] for a top-three finish that used no bonus
                    // points.
                    if (player.racePosition < 3 && penaltySeconds == 0L) {
                        scoreRows[8][1] += 10000;
                    }

                    // Cleared so the points are not added again on a later race.
                    penaltySeconds = 0L;
                } else if (isTopActive(9, false)) {
                    // Here a larger extraCount is better: the first threshold that extraCount
                    // reaches or passes gives the place, otherwise the player stays at index 3.
                    player.racePosition = 3;

                    for (idx = 0; idx < 3; idx++) {
                        threshold = areaData[stageIndex][areaIndex][idx + 1];
                        if (extraCount >= threshold) {
                            player.racePosition = idx;
                            break;
                        }
                    }
                }
            }

            // Ends the race in first place once the dialog time has run out and blinkState is set.
            if (isTopActive(4, false)) {
                if (dialogState <= 0 &&
                        blinkState) {
                    paused = true;
                    player.racePosition = 0;
                }
            }

            if (!paused) {
                levelStep += frameDelta;

                // None of the clocks move while the player's phase is 1.
                if (player.phase != 1) {

                    // The isTopActive(0, 3 with true, 4, 5, 7 with true, 8) cases only count the
                    // clock up; only the 9, 1 and 6 cases have their own end rules.
                    if (!isTopActive(0, false) && !isTopActive(3, true)) {
                        if (!isTopActive(4, false)) {
                            if (!isTopActive(5, false) && !isTopActive(7, true)) {
                                if (!isTopActive(8, false)) {
                                    if (isTopActive(9, false)) {
                                        // count down; running out of time ends in last place
                                        randomSeed = randomSeed - (long) BaseCanvas.frameTime;
                                        if (randomSeed <= 0L) {
                                            randomSeed = 0L;
                                            paused = true;
                                            player.racePosition = 3;
                                        }
                                    } else if (isTopActive(1, false)) {
                                        randomSeed = randomSeed - (long) BaseCanvas.frameTime;
                                        // Ends when the time runs out or the top target is
                                        // reached, whichever comes first.
                                        if (randomSeed <= 0L || currentCount >= areaData[stageIndex][areaIndex][3]) {
                                            if (randomSeed < 0L) {
                                                randomSeed = 0L;
                                            }
                                            // place follows how many of the targets were reached
                                            player.racePosition = 3;
                                            // Example: targets 5, 10 and 15 in areaData[..][1..3]
                                            // and currentCount 12 give index 1; below 5 the player
                                            // stays last.
                                            if (currentCount >= areaData[stageIndex][areaIndex][3]) {
                                                player.racePosition = 0;
                                            } else if (currentCount >= areaData[stageIndex][areaIndex][2]) {
                                                player.racePosition = 1;
                                            } else if (currentCount >= areaData[stageIndex][areaIndex][1]) {
                                                player.racePosition = 2;
                                            }

                                            paused = true;
                                        }
                                    } else if (isTopActive(6, false)) {
                                        randomSeed += (long) BaseCanvas.frameTime;
                                        // The player is out once index plus lap exceeds the actor
                                        // count, e.g. 4 actors, index 3 and lap 2 give 5 > 4; the
                                        // same rule deactivates other actors below.
                                        if (player.racePosition + player.lap > actors.length) {
                                            paused = true;
                                        }
                                    }
                                } else {
                                    randomSeed += (long) BaseCanvas.frameTime;
                                }
                            } else {
                                randomSeed += (long) BaseCanvas.frameTime;
                            }
                        } else {
                            randomSeed += (long) BaseCanvas.frameTime;
                        }
                    } else {
                        randomSeed += (long) BaseCanvas.frameTime;
                    }

                    // A time limit in areaData[..][4]; going over ends the race without changing
                    // the place.
                    if (isTopActive(3, false) && !isTopActive(3, true)
                            && randomSeed > areaData[stageIndex][areaIndex][4]) {
                        paused = true;
                    }
                }
            }

            // This block runs only on the frame the race ends, because the enclosing check needs
            // paused to be false when the frame starts. raceWon, once true, stays true and picks
            // command 2 instead of 1.
            if (paused) {
                raceWon = raceWon || shouldRefresh();
                int resultSound = raceWon ? 2 : 1;
                if (soundOn) {
                    sendCommand(0, resultSound, true);
                }
                endRequested = true;

                hudMessageId = 40;
                hudMessageTimer = 5000;
            }
        }

        // Dialog countdown. While it lasts, everything after this point gets a third of the time,
        // e.g. frameDelta 30 becomes 10; on expiry needsInit is raised.
        if (dialogState > 0) {
            dialogState -= frameDelta;
            if (dialogState > 0 && !paused) {
                frameDelta /= 3;
                dialogActive = true;
            } else {
                dialogState = 0;
                needsInit = true;
                dialogActive = false;
            }
        }

        // fadeIn stays on while a dialog runs or the player has crashed.
        if (!dialogActive && !player.crashed) {
            fadeIn = false;
        } else {
            fadeIn = true;
        }

        if (flashTimer > 0) {

            // flashTimer falls by fromFixed(50 * frameDelta) per frame and stops at zero; while
            // positive it shifts the camera back in the cameraDepth step below.
            flashTimer -= BaseCanvas.fixedToInt(50 * frameDelta);
            if (flashTimer < 0) {
                flashTimer = 0;
            }
        }

        if (!dialogActive && rewardTextTimer > 0) {
            rewardTextTimer -= frameDelta;
            if (rewardTextTimer <= 0) {
                rewardTextId = -1;
            }
        }

        // Taken after any dialog slowdown, so every update below uses the reduced step.
        int step = frameDelta;
        coinFound = false;
        // Worked out again every frame: true only on a segment with a nonzero segmentCurve entry
        // whose absolute curveRunSum is above LayoutConstants.angle5.
        if (segmentCurve[player.segment] != 0) {
            int absCurve = curveRunSum(player.segment);
            if (absCurve < 0) {
                absCurve = -absCurve;
            }
            if (absCurve > LayoutConstants.angle5) {
                coinFound = true;
            }
        }

        player.update(step);
        trafficCar.update(step);
        rivalCar.update(step);
        // harrowObstacle moves with updateChase rather than update.
        harrowObstacle.updateHarrow(step);

        for (int idx = 0; idx < actors.length; idx++) {
            // The player was already updated above, so it is skipped to avoid a second update.
            if (actors[idx] != player) {
                if (isTopActive(6, false) && actors[idx].racePosition + actors[idx].lap > actors.length) {
                    actors[idx].active = false;
                }

                actors[idx].update(step);
            }

            // The snapshot is taken for every actor, the player included, before the reordering
            // below, so row idx follows the array order from before this frame's swaps.
            rowTimers[idx][0] = actors[idx].velocity;
            rowTimers[idx][3] = actors[idx].targetVelocity;
            rowTimers[idx][1] = actors[idx].segment;
            rowTimers[idx][2] = actors[idx].racePosition;
        }

        if (!paused) {
            // swap neighbours whose order on the track changed
            for (int idx = actors.length - 1; idx > 0; idx--) {
                Entity prev = actors[idx - 1];

                player.segmentDistance(actors[idx]);
                if (actors[idx].active && prev.active) {
                    if (actors[idx].racePosition > prev.racePosition && actors[idx].distanceTo(prev) > 0) {
                        actors[idx].racePosition = idx - 1;
                        actors[idx - 1].racePosition = idx;

                        Entity tmp = actors[idx];
                        actors[idx] = actors[idx - 1];
                        actors[idx - 1] = tmp;
                    }
                }
            }
        }

        horizonY = horizon;
        // previousSegment keeps the camera segment from the previous frame, so a segment change can be
        // detected further down.
        previousSegment = currentSegment;
        // cameraHeightOffset eases toward player.airHeight. The weight step * 5 is clamped to 0..fixedOne and
        // shifted right by 12 bits, so a weight of 1024 closes a quarter of the gap.
        cameraHeightOffset += Math.min(Math.max(step * 5, 0), BaseCanvas.fixedOne) * (player.airHeight - cameraHeightOffset) >> 12;
        currentSegment = player.segment;
        // The camera sits cameraLane + flashTimer units behind the player in a 1024-unit segment.
        // If that lands before the segment start, it moves into the previous segment, wrapping
        // from 0 to segmentCount - 1. Example: offset 100 and lag 300 give -200, then 824 in the
        // segment before.
        cameraDepth = player.offset - (cameraLane + flashTimer);
        if (cameraDepth < 0) {
            cameraDepth += 1024;
            if (--currentSegment < 0) {
                currentSegment += segmentCount;
            }
            // The heading is gridHeight plus the share of this segment's curve segmentCurve that
            // applies at the camera position; each branch measures that share from a different end
            // of the segment.
            cameraYaw = (-(segmentCurve[player.segment] * player.offset) >> 10) + gridHeight;
            camSideX = player.posX - BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - cameraYaw) << 10);
            camSideX -= BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - (cameraYaw + segmentCurve[player.segment])) * player.offset);
        } else {
            cameraYaw = (segmentCurve[player.segment] * (1024 - player.offset) >> 10) + gridHeight;
            camSideX = player.posX - BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - cameraYaw) * player.offset);
        }

        // basePitch follows segmentPitch for the current segment only while the player is on the
        // ground, with step * 3 passed to clampInt as its rate.
        if (player.airHeight == 0) {
            basePitch = clampInt(basePitch, segmentPitch[player.segment], step * 3);
        }

        int spanBase = baseSpeed + (segmentCurve[player.segment] * player.offset >> 10) - (gridHeight << 1);
        // Java's % keeps the sign, so cursorStep lies strictly between -spanWidth and spanWidth;
        // spanWidth must not be zero.
        cursorStep = ((spanBase * 360 >> 11) * scaleFactor >> 12) % spanWidth;
        int hudHalf = (hudTimer * 360 >> 11) >> 1;
        // Stage 2 moves the base X by only half as much.
        skyY = skyBaseY - skyHeight + (stageIndex != 2 ? hudHalf : hudHalf / 2);

        screenY = baseY - offsetY;
        // Only a non-negative hudHalf lowers the vertical base.
        screenY += (hudHalf < 0 ? 0 : hudHalf) / 2;
        spriteCounter = BaseCanvas.fixedToInt(BaseCanvas.fixedMul(spanBase << 1, hudOffset));
        // Wraps spriteCounter into the range -hudCount..0. hudCount must be positive, or these
        // loops never end.
        if (spriteCounter > 0) {
            while (spriteCounter > 0) {
                spriteCounter -= hudCount;
            }
        } else if (spriteCounter < -hudCount) {
            while (spriteCounter < -hudCount) {
                spriteCounter += hudCount;
            }
        }

        // Screen shake. progress is the part of the shake still left, with 12 fractional bits;
        // e.g. scrollTimer 250 out of scrollDuration 500 with priority 1 gives 2048, which is half.
        // scrollActive changes sign every frame so the view jumps from side to side, and the view
        // is reset to 0,0 when the timer runs out.
        if (!dialogActive && scrollTimer > 0) {
            int progress = (scrollTimer * scrollPriority) << 12;
            progress /= scrollDuration;

            int shakeX = BaseCanvas.fixedToInt(scrollTargetX * progress) * scrollActive;
            int shakeY = BaseCanvas.fixedToInt(scrollTargetY * progress) * scrollActive;
            translateView(shakeX, shakeY);
            scrollActive = -scrollActive;
            scrollTimer -= step;
            if (scrollTimer <= 0) {
                translateView(0, 0);
            }
        }

        int tickStep = step;

        // Backdrop spawning only runs in the isTopActive(0, 5, 1, 6, 7 with true) cases.
        if (isTopActive(0, false) || isTopActive(5, false) || isTopActive(1, false) || isTopActive(6, false) || isTopActive(7, true)) {
            // previousHealth holds last frame's health, lowered to this frame's value, so the 70
            // and 100 tests below react to health rising past a line and not to it staying above
            // it.
            if (previousHealth > healthPercent) {
                previousHealth = healthPercent;
            }

            // Health rising to 70 calls Entity.spawnRival when rivalCar is inactive; health
            // under 70 puts rivalCar into state 3 with waitTimer SpeedConstants.speedK.
            if (healthPercent >= 70 && previousHealth < 70) {
                if (!rivalCar.active) {
                    Entity.spawnRival();
                }
            } else if (healthPercent < 70 && previousHealth < 70) {
                rivalCar.waitTimer = SpeedConstants.speedK;
                rivalCar.state = 3;
            }

            if (healthPercent >= 100 && !isTopActive(1, false)) {
                // At full health a harrow is placed after every LayoutConstants.sixteenK of time,
                // except within the last 70 segments of the final lap; harrowTimer then stays at its
                // limit and the place is tried again next frame.
                if (harrowTimer >= LayoutConstants.sixteenK) {
                    if (player.lap < animTiming || player.segment <= segmentCount - 70) {
                        Entity.spawnHarrow();
                        harrowTimer = 0;
                    }
                } else {
                    harrowTimer += tickStep;
                }
            } else if (healthPercent < 100 && previousHealth < 100 && harrowObstacle.active && harrowObstacle.distanceTo(player) > 10240) {
                harrowObstacle.active = false;
            }

            // At full health the rival comes back after LayoutConstants.twentyK without rivalCar
            // being active; its timer is held at 0 while rivalCar is still active.
            if (healthPercent >= 100) {
                if (rivalCar.active) {
                    rivalRespawnTimer = 0;
                } else if (rivalRespawnTimer >= LayoutConstants.twentyK) {
                    Entity.spawnRival();
                    rivalRespawnTimer = 0;
                } else {
                    rivalRespawnTimer += tickStep;
                }
            }

            previousHealth = healthPercent;
        }

        // Entering a new segment empties its ring slot, so the eight slots always stand for the
        // eight most recent segment numbers modulo 8.
        if (currentSegment != previousSegment) {
            effectObjects[currentSegment % 8] = null;
            effectFrames[currentSegment % 8] = null;
        }

        for (int slot = 0; slot < 8; slot++) {
            if (effectObjects[slot] != null) {
                for (int item = 0; item < effectObjects[slot].length; item++) {
                    if (effectObjects[slot][item] != null) {
                        // Effects advance by an eighth of frameTime.
                        effectObjects[slot][item].advance(BaseCanvas.frameTime >> 3);
                    }
                }
            }
        }

        initParticles();


        // Drawing comes after every state update, so the frame shows positions after this frame's
        // reordering.
        renderFrame();

        if (raining) {
            drawEnemies(BaseCanvas.graphics);
        }

        paint();

        if (inGame) {
            if (!scriptDone) {
                runScript();
            }

            // Skipping jumps over the current script entry: the value at scriptOffset is the count
            // of entries that follow it, so position 4 holding 3 moves to 8.
            if (checkSkipInput()) {
                scriptOffset += activeScript[scriptOffset] + 1;
            }

            isCancelPressed();
        }

        // From here on the code runs on every call while paused, drawing the result screen.
        if (paused) {
            raceWon = raceWon || shouldRefresh();
            player.tilt = 0;
            if (inGame) {
                // The current cell is marked 1 in levelFlags.
                levelFlags[currentRow][currentCol] = 1;
            }

            Graphics gfx = BaseCanvas.graphics;
            boolean showDone = false;
            // raceWon picks the success layout; otherwise two frames of bgSprites[2] and the
            // text of string 39 are drawn.
            if (raceWon) {
                drawFrameBorders(512);
            } else {
                bgSprites[2].setPalette(1);
                bgSprites[2].paintFrame(gfx, 77, 0, 57, 0, 0, 0);
                bgSprites[2].paintFrame(gfx, 76, 0, 156, 0, 0, 0);
                bgSprites[2].setPalette(0);
                drawImageColumn(58, 14);
            }

            String resultText = null;
            drawHud(80, 0);
            if (raceWon) {
                // the place sprite zooms in from a larger scale
                int placeScale = BaseCanvas.fixedOne;
                if (!isTopActive(5, false) && !isTopActive(4, false)) {
                    if (placeZoomStep >= 10) {
                        if (!languageCode.equals("IT") && !languageCode.equals("BR")) {
                            drawSprite(85 - player.racePosition, placeScale, 120, 150, 0);
                        } else {
                            drawSprite(82 - player.racePosition, placeScale, 120, 150, 0);
                        }
                    } else {
                        placeScale += (BaseCanvas.fixedOne >> 3) * (10 - placeZoomStep);
                        ++placeZoomStep;
                    }
                } else {
                    resultText = BaseCanvas.getText(38);
                }

                // After the zoom, two frames of sprite 76 slide toward each other 10 pixels a
                // frame from opposite ends until finishSlideX reaches 240, which allows the continue
                // step.
                if (placeScale == BaseCanvas.fixedOne && finishSlideX < 240) {
                    sprites[76].paintFrame(gfx, 13, finishSlideX, 150, 0, 0, 0);
                    sprites[76].paintFrame(gfx, 15, 240 - finishSlideX, 150, 0, 0, 0);
                    finishSlideX += 10;
                } else if (finishSlideX >= 240) {
                    showDone = true;
                }

                if (isTopActive(5, false) || isTopActive(4, false)) {
                    // The text only appears after the slide passes 130.
                    if (finishSlideX >= 130) {
                        panels[2].setPalette(0);
                        if (resultText != null) {
                            drawText(resultText, 2, 120, 150, 17);
                        }
                    }
                }

                if (placeScale > BaseCanvas.fixedOne) {
                    if (!isTopActive(5, false) && !isTopActive(4, false)) {
                        if (!languageCode.equals("IT") && !languageCode.equals("BR")) {
                            drawSprite(85 - player.racePosition, placeScale, 120, 150, 0);
                        } else {
                            drawSprite(82 - player.racePosition, placeScale, 120, 150, 0);
                        }
                    }
                }
            } else {
                String failText = BaseCanvas.getText(39);
                panels[2].setPalette(1);
                drawText(failText, 2, 120, 93, 17);
                // The failed layout waits until hudMessageId has become -1.
                if (hudMessageId == -1) {
                    showDone = true;
                }
            }

            if (showDone) {
                panels[0].setPalette(0);
                // A failed race in challenge mode or in game goes to screen 59 with retryRequested
                // set.
                if (!raceWon && (bonusMode || inGame)) {
                    retryRequested = true;
                    changeScreen(59);
                } else {
                    int rewardCarCode;
                    // The slot found for stat 12 moves from state 3 to 2, queues event 2 and adds
                    // one energy.
                    if (inGame && !closing) {
                        rewardCarCode = readStat(currentRow, currentCol, 12, closing);
                        int rewardCar = -1;
                        if (findCarByCode(rewardCarCode, 8) != -1) {
                            rewardCar = findCarByCode(rewardCarCode, 8);
                        }

                        if (rewardCar >= 0 && carStates[rewardCar] == 3) {
                            carStates[rewardCar] = 2;
                            queueEvent(2, rewardCar);
                            ++energy;
                        }
                    }

                    if (inGame) {
                        // A stored 3 here means no better place has been recorded before, so this
                        // counts as a first clear; clearing the bottom-left cell also sets
                        // menuIndex to 2.
                        if (cellGrid[currentRow][currentCol] == 3) {
                            returnToMenu = true;
                            ++energy;
                            if (currentCol == 0 && currentRow == cellGrid.length - 1) {
                                menuIndex = 2;
                            }

                            // Each item packs a row and a column: row = value / 4 and col = value
                            // % 4 + 1, so 9 gives row 2 and column 2. The event payload puts the
                            // row in the upper 16 bits.
                            if (closing) {
                                pageNo = 1;
                                rowItems = scriptsAltUnlocks[rowCount];
                                if (rowItems != null) {
                                    for (int item = 0; item < rowItems.length; item++) {
                                        int row = rowItems[item] / 4;
                                        int col = rowItems[item] % 4 + 1;
                                        if (levelFlags[row][col] == 3) {
                                            levelFlags[row][col] = 0;
                                            queueEvent(1,
                                                    (row << 16) + findBestIndex(getScriptValue(rowItems[item], 7)));
                                        }
                                    }
                                }
                            } else {
                                // Here the items are row numbers, and only the column 0 flags at 3
                                // are released.
                                short lastUnlockedRow = -1;

                                pageNo = 0;
                                short[] items = scriptsNormalUnlocks[rowCount];
                                if (items != null) {
                                    for (int item = 0; item < items.length; item++) {
                                        short row = items[item];
                                        if (levelFlags[row][0] == 3) {
                                            levelFlags[row][0] = 0;
                                            queueEvent(0, row);
                                            lastUnlockedRow = row;
                                        }
                                    }
                                }

                                // If levelFlags[0][1] is 3, column 1 is cleared in every row.
                                if (levelFlags[0][1] == 3) {
                                    for (int item = 0; item < levelFlags.length; item++) {
                                        levelFlags[item][1] = 0;
                                    }
                                }
                            }
                        }

                        // Only a better place is stored; once it is written the test fails, so the
                        // save happens once even though this block runs every frame.
                        if (cellGrid[currentRow][currentCol] > player.racePosition) {
                            cellGrid[currentRow][currentCol] = (byte) player.racePosition;
                            saveGame();
                        }
                    }

                    // The prompt blinks: it shows for 15 frames out of every 30.
                    if (BaseCanvas.frameCounter % 30 < 15) {
                        drawText(BaseCanvas.getText(41), 0, 120, 250, 17);
                    }

                    if (BaseCanvas.isKeyReleased(5)) {
                        if (inGame) {
                            // record this stage's best result
                            if (!isTopActive(0, false) && !isTopActive(4, false) && !isTopActive(3, true) && !isTopActive(5, false)) {
                                if (isTopActive(2, false)) {
                                    if (slotScores[currentRow][currentCol] == -1L || randomSeed > slotScores[currentRow][currentCol]) {
                                        slotScores[currentRow][currentCol] = randomSeed;
                                    }
                                } else if (isTopActive(1, false)
                                        && (slotScores[currentRow][currentCol] == -1L || areaData[stageIndex][areaIndex][4] * 1000 - randomSeed < slotScores[currentRow][currentCol])) {
                                    slotScores[currentRow][currentCol] = areaData[stageIndex][areaIndex][4] * 1000 - randomSeed;
                                }
                            } else if (slotScores[currentRow][currentCol] == -1L || randomSeed < slotScores[currentRow][currentCol]) {
                                slotScores[currentRow][currentCol] = randomSeed;
                            }

                            updateAttributes();

                            eventTimer = 0;
                            eventCounter = 0;

                            // minScore keeps the score from before the reward. A reward is only
                            // given on the success layout while baseScore is below the cap
                            // levelSizes[29].
                            minScore = baseScore;
                            if (raceWon && inGame && minScore < levelSizes[29]) {
                                if (isTopActive(5, false)) {
                                    if (player.racePosition == 0) {
                                        eventTimer = armorTable[stageIndex][0];
                                    }
                                } else if (isTopActive(4, false)) {
                                    if (blinkState) {
                                        eventTimer = durationAlt[stageIndex][0];
                                    }
                                } else if (isTopActive(2, false)) {
                                    // With combos, the column is 3 - comboCount, so 3 combos use
                                    // column 0; otherwise the column is the place, and only places
                                    // 0 to 2 pay.
                                    eventTimer = placeScores[findBestIndex(activeMask)][3 - comboCount];
                                } else if (player.racePosition < 3) {
                                    eventTimer = placeScores[findBestIndex(activeMask)][player.racePosition];
                                }

                                // chosenCarouselEntry of 2 adds a fifth more, e.g. 500 becomes 600 in
                                // total.
                                if (chosenCarouselEntry == 2) {
                                    eventCounter = eventTimer / 5;
                                }

                                baseScore += (eventTimer + eventCounter);
                                // The score is held at the cap levelSizes[29].
                                if (baseScore >= levelSizes[29]) {
                                    baseScore = levelSizes[29];
                                }
                            }
                            // In game this goes to screen 27 with 22; outside it, to screen 27
                            // with 16.
                            enterScreen(27, 22);
                        } else {
                            enterScreen(27, 16);
                        }
                    }
                }
            }
        }
    }

    /*
     * Runs two per-frame garage menus and a triangle-fill helper that clips to a 240x300 viewport.
     * updateEquipMenu draws the car, four stats and a sliding ring of slot icons. updateItemMenu works
     * one menu level deeper: it edits codeBytes, previewColor and previewPattern for the chosen
     * slot, compares them with levelData, and then commits, buys or cancels. The two menus share static
     * state. Each one reloads its preview copies on its first frame after initPending is set back to
     * true.
     */

    /**
     * While true, updateItemMenu runs the purchase dialog instead of navigation and hides the
     * soft-key labels.
     */
    private static boolean confirmingPurchase;
    private static int dialogStep;
    private static boolean purchaseDialog;
    /**
     * Pixel offset of the slot strip while it slides; set to plus or minus 40 and eased back to 0.
     */
    private static int menuScroll;
    static int dataTables[][][];
    /**
     * Depth at which fog begins. Fog rises linearly to 256 at depth 8192, e.g. dimThreshold 4096 and
     * depth 6144 give (2048 << 8) / 4096 = 128.
     */
    private static int dimThreshold;
    static int gridData[][][];
    static boolean enabledFlag;
    private static int commandCount;

	private static void updateEquipMenu()
	{
		if (initPending)
		{
			initPending = false;
			// The car matched by findCarByCode(13, 8) has no slot 0 in its ring, so it starts on
			// ring position 0 (slot 1), while other cars start on slot 8.
			if (selectedCar == findCarByCode(13 , 8))
				menuChoices[menuDepth] = 0;
			else
				menuChoices[menuDepth] = 8;
			menuScroll = 0;
			for (int i = 0; i < 8; i++)
				codeBytes[i] = levelData[selectedCar][i];
		}

		// selectedSlot is the slot number and menuChoices the ring position; for that car they differ by
		// one, so position 2 is slot 3.
		int selectedSlot = menuChoices[menuDepth];
		if (selectedCar == findCarByCode(13 , 8))
			selectedSlot = menuChoices[menuDepth] + 1;

		String confirmLabel = getText(0);
		showOptions(getText(148), ((confirmingPurchase) ? (null) : (getText(2))), confirmLabel);

		// draw the current car and the previous one
		for (int i = -1; i <= 0; i++)
		{
			int x = goalX + i * bgSprites[4].getFrameWidth(0);
			bgSprites[4].paintFrame(graphics, 0, 0, bannerY, 0, 0, 0);

			// Adding cropTable.length keeps the index non-negative: with 5 cars and selectedCar 0, i
			// = -1 gives (5 + 0 - 1) % 5 = 4, the last car.
			int carIndex = (cropTable.length + selectedCar + i) % cropTable.length;

			int overlaySprite = -1;
			int overlayFrame = -1;
			int overlayPalette = -1;

			// A positive slot 0 value turns on the overlay, with frame prc - 1 and a palette
			// offset chosen by the car's palette column and colour.
			int overlayLevel = levelData[carIndex][0];
			if (overlayLevel > 0)
			{
				overlaySprite = cropTable[carIndex][6];
				overlayFrame = overlayLevel - 1;
				overlayPalette = indexMap[cropTable[carIndex][7]][levelCodes[carIndex]];
			}

			drawCharacter(cropTable[carIndex][2], levelCodes[carIndex], cropTable[carIndex][3], carPatterns[carIndex], overlaySprite, overlayFrame, overlayPalette, x, goalY);
		}

		// print options
		int statY = iconY;
		for (int i = 0; i < 4; i++)
		{
			int id = iconIds[i];
			// Row 2 shows text 206 instead of its label until extraLatin is set.
			if ((i == 2) && (!extraLatin))
				id = 206;

			panels[0].setPalette(0);
			// French gets a space before the colon.
			if (languageCode.equals("FR"))
				drawText(getText(id) + " :", 0, countdown, statY, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(getText(id) + ":", 0, countdown, statY, Graphics.TOP | Graphics.RIGHT);

			// Both values come from levelData, so this menu always shows the levelData stats and
			// drawPriceBar gets no difference to draw.
			int savedStat = calcCarStat(selectedCar, i, levelData[selectedCar]);
			int previewStat = savedStat;

			panels[0].setPalette(0);
			drawText(formatCarStat(selectedCar, i, (previewStat == savedStat) ? levelData[selectedCar] : codeBytes), 0, iconX, statY, Graphics.TOP | Graphics.LEFT);
			drawPriceBar(countdown + 1, statY + 5, i, savedStat, previewStat);
			statY += 15;
		}

		int ringSize = rankTable.length;
		if (selectedCar == findCarByCode(13 , 8))
			ringSize = 7;

		// Drawing starts one icon left of the selection, 40 pixels per icon, and menuScroll shifts
		// the whole strip during a slide.
		int stripX = barX + menuScroll - 40;
		for (int i = menuChoices[menuDepth] - 1; i < menuChoices[menuDepth] - 1 + ringSize; i++)
		{
			// Adding inc before the modulo wraps the start position -1 round to the last slot.
			int ringSlot = (i + ringSize) % ringSize;
			if (selectedCar == findCarByCode(13 , 8))
				ringSlot = 1 + ((i + ringSize) % ringSize);
			// The highlighted frame appears only after the slide has finished.
			int frame = ((selectedSlot == ringSlot) && (menuScroll == 0)) ? (rankTable[ringSlot][2]) : (rankTable[ringSlot][1]);
			sprites[74].paintFrame(graphics, frame, stripX, barY, 0, 0, 0);

			// blink a marker while the slot still has items that are not bought
			if (ringSlot < 8)
			{
				for (int j = 0; j < modifierTable[ringSlot].length; j++)
				{
					// frameCounter % 10 < 5 shows the marker for five frames out of every ten; one
					// unbought item is enough.
					if ((upgradeStates[ringSlot][j][selectedCar] == 0) && (frameCounter % 10 < 5))
					{
						sprites[74].paintFrame(graphics, newMarkerFrame, stripX - 2, barY, 0, 0, 0);
						break;
					}
				}
			}
			stripX += 40;
		}

		panels[1].setPalette(0);
		drawText(getText(rankTable[selectedSlot][0]), 1, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int len = rankTable.length;
		if (selectedCar == findCarByCode(13 , 8))
			len = 7;
		// The ring size handed over is 7 for the special car; only a selection of -1 also saves
		// the game.
		if (handleMenuInput(menuDepth, len, false, true, true))
		{
			try
			{
				if (menuChoices[menuDepth] == -1)
				{
					selectMenuItem(0, true);
					initPending = true;
					saveGame();
				}
				else
				{
					selectMenuItem(0, true);
					initPending = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Keys 3 and 4 start a 40-pixel slide from the opposite side and reset the previews of the
		// current slot and its neighbour to levelData; neighbours wrap within slots 0 to 7, so slot
		// 7 is followed by slot 0.
		if (isKeyPressed(3))
		{
			selectedSlot = menuChoices[menuDepth];
			menuScroll = -40;

			if (selectedSlot != -1 && selectedSlot != 8 && selectedSlot != 9)
			{
				int next = (selectedSlot + 1) % 8;
				codeBytes[selectedSlot] = levelData[selectedCar][selectedSlot];
				codeBytes[next] = levelData[selectedCar][next];
			}
			else
			{
				codeBytes[0] = levelData[selectedCar][0];
			}
		}
		else if (isKeyPressed(4))
		{
			selectedSlot = menuChoices[menuDepth];
			menuScroll = 40;

			if (selectedSlot != -1 && selectedSlot != 8 && selectedSlot != 9)
			{
				int prev = (selectedSlot + 8 - 1) % 8;
				codeBytes[selectedSlot] = levelData[selectedCar][selectedSlot];
				codeBytes[prev] = levelData[selectedCar][prev];
			}
			else
			{
				codeBytes[7] = levelData[selectedCar][7];
			}
		}

		// The offset moves 6 pixels per frame toward zero and is clamped there, so 40 takes seven
		// frames: 34, 28, ..., 4, then 0.
		if (menuScroll > 0)
		{
			menuScroll -= 6;
			if (menuScroll < 0)
				menuScroll = 0;
		}
		else if (menuScroll < 0)
		{
			menuScroll += 6;
			if (menuScroll > 0)
				menuScroll = 0;
		}

		// Key 19 closes the menu and forces a fresh init next time.
		if (isKeyPressed(19))
		{
			menuBack();
			initPending = true;
		}
	}

	private static void updateItemMenu()
	{
		if (initPending)
		{
			initPending = false;
			// Starts on the slot selected one level down and copies the current car's colour,
			// pattern and equipment into the preview fields that this menu edits.
			menuChoices[menuDepth] = menuChoices[menuDepth - 1];
			previewColor = levelCodes[selectedCar];
			previewPattern = carPatterns[selectedCar];
			for (int i = 0; i < 8; i++)
				codeBytes[i] = levelData[selectedCar][i];
		}

		int selectedSlot = menuChoices[menuDepth];
		if (selectedCar == findCarByCode(13 , 8))
			selectedSlot = menuChoices[menuDepth] + 1;

		String confirmLabel = getText(0);
		// A previewed item in state 3 cannot be confirmed, so the confirm label is hidden for it.
		if( (selectedSlot < 8 && codeBytes[selectedSlot] > 0) && (upgradeStates[selectedSlot][codeBytes[selectedSlot] - 1][selectedCar] == 3) )
			confirmLabel = null;
		showOptions(getText(148), confirmingPurchase ? (null) : (getText(2)), confirmingPurchase ? (null) : (confirmLabel));

		// draw the current car and the previous one
		for (int i = -1; i <= 0; i++)
		{
			int x = goalX + i * bgSprites[4].getFrameWidth(0);
			bgSprites[4].paintFrame(graphics, 0, 0, bannerY, 0, 0, 0);

			int carIndex = (cropTable.length + selectedCar + i) % cropTable.length;

			int overlaySprite = -1;
			int overlayFrame = -1;
			int overlayPalette = -1;

			// Only the current car shows the previewed colour and pattern.
			byte shownColor = ( carIndex == selectedCar ? previewColor : levelCodes[carIndex]);
			byte shownPattern = ( carIndex == selectedCar ? previewPattern : carPatterns[carIndex]);

			int overlayLevel = codeBytes[0];
			if (overlayLevel > 0)
			{
				overlaySprite = cropTable[carIndex][6];
				overlayFrame = overlayLevel - 1;
				overlayPalette = indexMap[cropTable[carIndex][7]][shownColor];
			}

			drawCharacter(cropTable[carIndex][2], shownColor, cropTable[carIndex][3], shownPattern, overlaySprite, overlayFrame, overlayPalette, x, goalY);
		}

		// print options
		int statY = iconY;
		for (int i = 0; i < 4; i++)
		{
			int id = iconIds[i];
			if ((i == 2) && (!extraLatin))
				id = 206;

			panels[0].setPalette(0);
			if (languageCode.equals("FR"))
				drawText(getText(id) + " :", 0, countdown, statY, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(getText(id) + ":", 0, countdown, statY, Graphics.TOP | Graphics.RIGHT);

			int savedStat = calcCarStat(selectedCar, i, levelData[selectedCar]);
			int previewStat;
			// A state 3 preview counts as no change, so drawPriceBar gets two equal values and the
			// levelData stats are shown.
			if( (selectedSlot < 8 && codeBytes[selectedSlot] > 0) && (upgradeStates[selectedSlot][codeBytes[selectedSlot] - 1][selectedCar] == 3) )
				previewStat = savedStat;
			else
				previewStat = calcCarStat(selectedCar, i, codeBytes);

			panels[0].setPalette(0);
			drawText(formatCarStat(selectedCar, i, (previewStat == savedStat) ? levelData[selectedCar] : codeBytes), 0, iconX, statY, Graphics.TOP | Graphics.LEFT);
			drawPriceBar(countdown + 1, statY + 5, i, savedStat, previewStat);
			statY += 15;
		}

		int ringSize = rankTable.length;
		if (selectedCar == findCarByCode(13 , 8))
			ringSize = 7;

		int stripX = barX + menuScroll - 40;
		for (int i = menuChoices[menuDepth] - 1; i < menuChoices[menuDepth] - 1 + ringSize; i++)
		{
			int ringSlot = (i + ringSize) % ringSize;
			if (selectedCar == findCarByCode(13 , 8))
			  	ringSlot = 1 + ((i + ringSize) % ringSize);
			int frame = ((selectedSlot == ringSlot) && (menuScroll == 0)) ? (rankTable[ringSlot][2]) : (rankTable[ringSlot][1]);
			sprites[74].paintFrame(graphics, frame, stripX, barY, 0, 0, 0);

			// blink a marker while the slot still has items that are not bought
			if (ringSlot < 8)
			{
				for (int j = 0; j < modifierTable[ringSlot].length; j++)
				{
					if ((upgradeStates[ringSlot][j][selectedCar] == 0) && (frameCounter % 10 < 5))
					{
						sprites[74].paintFrame(graphics, newMarkerFrame, stripX - 2, barY, 0, 0, 0);
						break;
					}
				}
			}
			stripX += 40;
		}

		// The clip is reset to the whole 240x300 screen before the panel is drawn.
		graphics.setClip(0, 0, 240, 300);
		panels[1].setPalette(0);
		drawText(getText(rankTable[selectedSlot][0]), 1, panelX, panelY, Graphics.TOP | Graphics.LEFT);
		int listRows = 0;

		// Slots 9 and 8 list patterns and colours, one 12-pixel row each; the previewed row sits
		// on a 64-pixel highlight that is colorRamp.length + 6 pixels high.
		if (selectedSlot == 9)
		{
			int y = panelY + infoY;
			listRows = backgroundColors.length;
			int hgt = colorRamp.length + 2;

			for (int i = 0; i < listRows; i++)
			{
				if (previewPattern == i)
				{
					graphics.setColor(0x54D7FF);
					graphics.fillRect(panelX + infoX, y - 2, 64, hgt + 4);
				}
				drawBar(backgroundColors[i], panelX + infoX + 2, y, 60);
				y += 12;
			}
		}
		else if (selectedSlot == 8)
		{
			int y = panelY + infoY;
			listRows = colorTables[selectedCar].length;
			int hgt = colorRamp.length + 2;

			for (int i = 0; i < listRows; i++)
			{
				if (previewColor == i)
				{
					graphics.setColor(0x54D7FF);
					graphics.fillRect(panelX + infoX, y - 2, 64, hgt + 4);
				}
				drawBar(colorTables[selectedCar][i], panelX + infoX + 2, y, 60);
				y += 12;
			}
		}
		else if (selectedSlot < 8)
		{
			// The black box inside the white one leaves a 1-pixel border.
			graphics.setColor(0xffffff);
			graphics.fillRect(panelX, panelY + 15, 222, 50 + 7);

			graphics.setColor(0x000000);
			graphics.fillRect(panelX + 1, panelY + 15 + 1, 220, 50 + 5);

			int y = panelY + 15 + 7;
			// Row 0 is text 231 with no item and row i is item i - 1, so listRows is one more than the
			// item count and codeBytes values match row numbers.
			listRows = modifierTable[selectedSlot].length + 1;
			for (int i = 0; i < listRows; i++)
			{
				if( i > 0 )
				{
					// State 3 rows get frame 21, state 0 rows get the blinking marker and their
					// right-aligned price, and other states get nothing extra.
					if( upgradeStates[selectedSlot][i -1][selectedCar] == 3 )
					{
						sprites[74].paintFrame(graphics, 21, panelX + 21 , y - 2, 0, 0, 0);
					}
					else if( upgradeStates[selectedSlot][i -1][selectedCar] == 0 )
					{
						if (frameCounter % 10 < 5)
							sprites[74].paintFrame(graphics, newMarkerFrame, panelX + 21, y, 0, 0, 0);
                        panels[0].setPalette(0);
                        drawText(formatMoney(modifierTable[selectedSlot][i - 1][2], true), 0, panelX + 220 - 1, y - 5, Graphics.TOP | Graphics.RIGHT);
                    }
				}

				if (codeBytes[selectedSlot] == i)
				{
					sprites[76].paintFrame(graphics, 7, panelX + 3 + 3, y, 0, 0, 0);
				}

				int labelTextId = (i == 0) ? (231) : (modifierTable[selectedSlot][i - 1][0]);
				panels[0].setPalette(0);
				drawText(getText(labelTextId), 0, panelX + 3 + 58, y - 5, Graphics.TOP | Graphics.LEFT);
				y += 12;
			}
		}

		// Navigation, confirm and cancel run only while no purchase dialog is open.
		if (!confirmingPurchase)
		{
			int len = rankTable.length;
			if (selectedCar == findCarByCode(13 , 8))
				len = 7;
			if (handleMenuInput(menuDepth, len, false, true, true))
			{
				try
				{
					if (selectedSlot == -1)
					{
						selectMenuItem(0, true);
						initPending = true;
						saveGame();
					}
					else if( (selectedSlot != 8) && (selectedSlot != 9) )
					{
						int chosenItem;
						// An unbought item opens the purchase dialog at step 0. Nothing (0) or an
						// owned item (state 1) is levelData and saved, and the selection is copied
						// back so the level below stays on this slot. A state 3 item does nothing.
						if (((chosenItem = codeBytes[selectedSlot]) > 0) && (upgradeStates[selectedSlot][chosenItem - 1][selectedCar] == 0))
						{
							confirmingPurchase = true;
							purchaseDialog = true;
							dialogStep = 0;
						}
						else if ((chosenItem == 0) || ((chosenItem > 0) && (upgradeStates[selectedSlot][chosenItem - 1][selectedCar] == 1)))
						{
							levelData[selectedCar][selectedSlot] = (byte) chosenItem;
							saveGame();
							menuChoices[menuDepth - 1] = menuChoices[menuDepth];
							menuBack();
						}
					}
					else
					{
						// Colour and pattern cost nothing and are committed straight away.
						if( selectedSlot == 8 )
							levelCodes[selectedCar] = previewColor;
						else if( selectedSlot == 9 )
							carPatterns[selectedCar] = previewPattern;
						saveGame();
						menuChoices[menuDepth - 1] = menuChoices[menuDepth];	// memorize on which item player stopped
						menuBack();
					}
				}
				catch (Exception e) {}
			}

			// Sliding to another slot throws away all unsaved previews, including colour and
			// pattern.
			if (isKeyPressed(3))
			{
				menuScroll = -40;

				previewColor = levelCodes[selectedCar];
				previewPattern = carPatterns[selectedCar];

				if (selectedSlot != -1 && selectedSlot != 8 && selectedSlot != 9)
				{
					int next = (selectedSlot + 1) % 8;
					codeBytes[selectedSlot] = levelData[selectedCar][selectedSlot];
					codeBytes[next] = levelData[selectedCar][next];
				}
				else
				{
					codeBytes[0] = levelData[selectedCar][0];
				}
			}
			else if (isKeyPressed(4))
			{
				menuScroll = 40;

				previewColor = levelCodes[selectedCar];
				previewPattern = carPatterns[selectedCar];

				if (selectedSlot != -1 && selectedSlot != 8 && selectedSlot != 9)
				{
					int prev = (selectedSlot + 8 - 1) % 8;
					codeBytes[selectedSlot] = levelData[selectedCar][selectedSlot];
					codeBytes[prev] = levelData[selectedCar][prev];
				}
				else
				{
					codeBytes[7] = levelData[selectedCar][7];
				}
			}

			// The same easing runs again after the up and down keys, so in this menu the offset
			// moves up to 12 pixels per frame.
			if (menuScroll > 0)
			{
				menuScroll -= 6;
				if (menuScroll < 0)
					menuScroll = 0;
			}
			else if (menuScroll < 0)
			{
				menuScroll += 6;
				if (menuScroll > 0)
					menuScroll = 0;
			}

			if( listRows > 0 )
			{
				if (isKeyPressed(1))
				{
					if( selectedSlot == 8 )
					{
						int choiceCount = colorTables[selectedCar].length;
						if( choiceCount > 0 )
							previewColor = (byte)( (previewColor + choiceCount - 1) % choiceCount);
					}
					else if( selectedSlot == 9 )
					{
						int patternCount = backgroundColors.length;
						if( patternCount > 0 )
							previewPattern = (byte)( (previewPattern + patternCount - 1) % patternCount);
					}
					else if (selectedSlot < 8)
						codeBytes[selectedSlot] = (byte) ((codeBytes[selectedSlot] + listRows -1) % listRows);

					sendCommand(1, 24, true);
				}
				else if (isKeyPressed(2))
				{
					if( selectedSlot == 8 )
					{
						int colorCount = colorTables[selectedCar].length;
						if( colorCount > 0 )
							previewColor = (byte)( (previewColor + colorCount + 1) % colorCount);
					}
					else if( selectedSlot == 9 )
					{
						int patternChoices = backgroundColors.length;
						if( patternChoices > 0 )
							previewPattern = (byte)( (previewPattern + patternChoices + 1) % patternChoices);
					}
					else if (selectedSlot < 8)
						codeBytes[selectedSlot] = (byte) ((codeBytes[selectedSlot] + 1) % listRows);

					sendCommand(1, 24, true);
				}
			}

			if (menuScroll > 0)
			{
				menuScroll -= 6;
				if (menuScroll < 0)
					menuScroll = 0;
			}
			else if (menuScroll < 0)
			{
				menuScroll += 6;
				if (menuScroll > 0)
					menuScroll = 0;
			}

			if ( isKeyPressed(19) )
			{
				// Key 19 cancels, dropping the previews and handing the selection back to the
				// level below.
				menuChoices[menuDepth - 1] = menuChoices[menuDepth];
				menuBack();
			}
		}
		else
		{
			int purchaseSlot = selectedSlot;
			// codeBytes holds item number plus one, so itemChoice is the modifierTable index and column 2
			// of that entry is the price.
			int itemChoice = codeBytes[purchaseSlot] - 1;
			int itemPrice = modifierTable[purchaseSlot][itemChoice][2];
			int messageTextId = 7;

			// custom dialog drawer
			int titleTextId = rankTable[purchaseSlot][0];
			boolean cannotAfford = false;
			// Without enough gold the dialog uses text 3 and message 12, and runMenuChoice gets 1
			// instead of 0.
			if (gold < itemPrice)
			{
				titleTextId = 3;
				messageTextId = 12;
				cannotAfford = true;
			}

			// A result of 1 marks the item bought (state 1), moves its price from gold to
			// distanceBase, equips it and saves.
			if (runMenuChoice(titleTextId , cannotAfford ? 1 : 0) == 1)
			{
				try
				{
					upgradeStates[purchaseSlot][itemChoice][selectedCar] = 1;
					gold -= itemPrice;
					distanceBase += itemPrice;
					levelData[selectedCar][purchaseSlot] = codeBytes[purchaseSlot];
					saveGame();
				}
				catch (Exception e) {}
			}

			panels[0].setPalette(0);
			panels[0].lineHeight = panels[0].getLineHeight() + 2;
			// The message is drawn below the dialog title with the line height raised by two
			// pixels.
			drawTextStyled(getText(messageTextId), 0, titleAnchorX, titleAnchorY + panels[2].getLineHeight(), 240, -1, Graphics.TOP | Graphics.HCENTER, true);
			panels[0].resetLineHeight();

            // The price line sits under the message and is drawn only when the player can afford
            // it.
            if( gold >= itemPrice )
            {
                panels[0].setPalette(0);
                drawText(formatMoney(itemPrice, true), 0, titleAnchorX, titleAnchorY + panels[2].getLineHeight() + panels[0].getLineHeight() + panels[0].getLineSpacing() + 2, Graphics.TOP | Graphics.HCENTER);
            }
		}
	}

	private static int dimRatio(int depth)
	{
		// Maps a depth above dimThreshold linearly onto 0..256, reaching 256 at 8192, and returns 0
		// at or below the threshold; threshold 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
		// dimThreshold must stay below 8192 so the divisor stays positive.
		return (depth > dimThreshold) ? (((depth - dimThreshold) << 8) / (8192 - dimThreshold)) : (0);
	}

	static void fillClippedTriangles(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Quick reject: drawing goes on if any single coordinate lies in the screen range, so only
		// triangles entirely outside are dropped here.
		if( (y1 > 0 && y1 < viewHeight) || (y2 > 0 && y2 < viewHeight) || (y3 > 0 && y3 < viewHeight) || (x1 > 0 && x1 < viewWidth) || (x2 > 0 && x2 < viewWidth) || (x3 > 0 && x3 < viewWidth))
		{
			/* when all points are on the same horizontal/vertical line, there is nothing to fill */
			if( ((x1 == x2) && (x2 == x3)) || ((y1 == y2) && (y2 == y3)) )
				return;

			/* when two corners nearly coincide, the triangle is drawn as lines */
			if ((x1 - x2 <= 2) && (x2 - x1 <= 2) && (y1 - y2 <= 2) && (y2 - y1 <= 2) )
			{
				// The three lines are the two long edges and the line from the midpoint of the
				// close corners, which covers a sliver that fillTriangle might leave empty.
				drawLine(graphics, x1, y1, x3, y3);
				drawLine(graphics, x2, y2, x3, y3);
				drawLine(graphics, (x1 + x2) >> 1, (y1 + y2) >> 1, x3, y3);
				return;
			}
			if ((x3 - x2 <= 2) && (x2 - x3 <= 2) && (y3 - y2 <= 2) && (y2 - y3 <= 2) )
			{
				drawLine(graphics, x3, y3, x1, y1);
				drawLine(graphics, x2, y2, x1, y1);
				drawLine(graphics, x2 + x3 >> 1, y2 + y3 >> 1, x1, y1);
				return;
			}
			if ((x3 - x1 <= 2) && (x1 - x3 <= 2) && (y3 - y1 <= 2) && (y1 - y3 <= 2) )
			{
				drawLine(graphics, x3, y3, x2, y2);
				drawLine(graphics, x1, y1, x2, y2);
				drawLine(graphics, x1 + x3 >> 1, y1 + y3 >> 1, x2, y2);
				return;
			}

			/* number of triangles in the clip buffer already handled, and read position in it */
			int max = 0;
			int index = 0;

			/* clip against the horizontal bounds of the viewport */
			commandCount = 0;
			// commandCount is reset so the shared buffer starts empty; the horizontal pass gets x
			// before y, and the vertical pass gets y before x with true.
			boolean visible = clipTriangle(x1, y1, x2, y2, x3, y3, 0 - graphics.getTranslateX(), viewWidth + graphics.getTranslateX(), false);

			// true lets the whole triangle through to the vertical check; false means only the
			// pieces clipTriangle left in commandBuffer are drawn.
			if (visible)
			{
				/* clip against the vertical bounds of the viewport */
				visible = clipTriangle(y1, x1, y2, x2, y3, x3, 0, viewHeight, true);

				if (visible)
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
			}
			else
			{
				// max marks where the horizontal pieces end, because the vertical pass appends its
				// own pieces after them.
				max = commandCount;
				for (int j = 0; j < max; j++)
				{
					int hx1 = commandBuffer[index];
					int hy1 = commandBuffer[index + 1];
					int hx2 = commandBuffer[index + 2];
					int hy2 = commandBuffer[index + 3];
					int hx3 = commandBuffer[index + 4];
					int hy3 = commandBuffer[index + 5];
					index += 6;

					/* clip against the vertical bounds of the viewport */
					visible = clipTriangle(hy1, hx1, hy2, hx2, hy3, hx3, 0, viewHeight, true);

					if (visible)
						graphics.fillTriangle(hx1, hy1, hx2, hy2, hx3, hy3);
				}
			}

			/* fill the triangles added by the vertical clipping */
			index = max * 6;
			// Vertical pieces start at max * 6 because each entry takes six ints; they are filled
			// as x,y pairs without further checks.
			for (int j = max; j < commandCount; j++)
			{
				int vx1 = commandBuffer[index];
				int vy1 = commandBuffer[index + 1];
				int vx2 = commandBuffer[index + 2];
				int vy2 = commandBuffer[index + 3];
				int vx3 = commandBuffer[index + 4];
				int vy3 = commandBuffer[index + 5];
				index += 6;

				graphics.fillTriangle(vx1, vy1, vx2, vy2, vx3, vy3);
			}
		}
	}

    /**
     * Renders frames of 3D drawing commands onto BaseCanvas.graphics using fixed-point perspective
     * centred on screen column 120 and row horizonY. drawEffects walks one frame's command list,
     * carrying a running colour and a packed sprite/animation word from command to command. It
     * interpolates each point between two adjacent entries of the position tables, then either
     * projects and draws rectangles, lines and sprites itself or hands triangles to drawTriangle through
     * triangleVerts and the colour and flag slots of polygonState. drawTriangle culls and clips a triangle at
     * depth 10, splitting it with a recursive call when one vertex is behind, then fades it by
     * distance and draws it. Projected coordinates, last vertices and last colour persist in static
     * fields between calls, so each call depends on the one before it.
     */

    /**
     * Colour that distant triangles flagged 0x200 or 0x80 fade toward.
     */
    private static int roadsideFogColor;
    /**
     * Colour that all other distant triangles, and all distant rectangles and lines, fade toward.
     */
    private static int fogColor;
    /**
     * Number of commands drawEffects runs for each frame index.
     * Command count per frame as read from the script; frameCommands rows have this length, but
     * some slots can stay null.
     */
    private static short[] frameCmdCounts;
    /**
     * frameCommands[frame][command] is a short array whose element 0 is the opcode; null commands
     * are skipped.
     */
    private static short[][][] frameCommands;
    /**
     * Vertex buffer that drawEffects fills for each triangle: x, depth, height per vertex in slots
     * 0..8.
     */
    private static int[] triangleVerts = new int[14];
    /**
     * Holds the extra triangle made when one vertex is clipped. It is kept apart from triangleVerts
     * because the outer call still copies its own vertexData into lastState after the recursive call
     * returns.
     */
    private static int[] splitTriangle = new int[14];
    /**
     * Shared input to drawTriangle: slot 12 is the base colour and slot 13 the flag bits. It must be set
     * before each call, and the recursive clip call reuses it unchanged.
     */
    private static int[] polygonState = new int[14];
    /**
     * Slots 0..9 hold the previous call's vertices and slot 12 its base colour, so unchanged
     * vertices and colours can skip reprojection and setColor.
     */
    private static int[] lastState = new int[14];
    /**
     * Scratch edge deltas used by drawTriangle's clipping: vertex minus the anchor vertex on each of two
     * edges.
     */
    private static int dx1;
    private static int dx2;
    private static int dy1;
    private static int dy2;
    private static int dz1;
    private static int dz2;
    /**
     * Signed distances from an anchor vertex's depth to the near plane at 10. These are the
     * multipliers along each edge.
     */
    private static int clipT;
    private static int t1;
    private static int t2;
    /**
     * Last colour computed by drawTriangle, reused when the flag-0x8 branch sets nothing.
     */
    private static int colorValue;
    private static int shadeLevel;
    /**
     * Screen coordinates of the three projected vertices, kept between calls so unchanged vertices
     * are not reprojected.
     */
    private static int sx1;
    private static int sx2;
    private static int sx3;
    private static int sy1;
    private static int sy2;
    private static int sy3;
    /**
     * Per-index x positions; drawEffects interpolates between entries i and i+1.
     */
    static int[] rowX;
    /**
     * Per-index depths, interpolated the same way as rowX.
     */
    static int[] rowDepth;
    /**
     * Per-index heights, interpolated the same way and added to each command's own height offset.
     */
    static int[] rowHeight;
    /**
     * Base x used when the frame is drawn mirrored.
     * Open road bounds in world units for each row. They are left unchanged when every lane is
     * closed.
     */
    private static int[] rowLeftEdge;
    /**
     * Base x used when the frame is drawn unmirrored.
     */
    private static int[] rowRightEdge;
    /**
     * Blend ratios for flag 0x8: darkenRatioHigh and darkenRatioLow darken with flags 0x40 and 0x10, lightenRatio lightens
     * with flag 0x20.
     */
    private static int darkenRatioHigh;
    private static int darkenRatioLow;
    private static int lightenRatio;

  /**
   * Clips the triangle against the near plane (depth 10), projects it and
   * draws it filled, or as a line when flag 0x4 is set.
   *
   * @param vertexData x, depth and height of the three vertices at 0..8
   */
  private static void drawTriangle(int[] vertexData, boolean cullAndClip, boolean noShadow) {
    // Vertex i sits at vertexData[3i..3i+2] as x, depth, height. Locals y0..y2 are depths and z0..z2
    // are heights, which is the reverse of drawEffects' naming.
    int    x0 = vertexData[0];
    int    x1 = vertexData[3];
    int    x2 = vertexData[6];
    int    y0 = vertexData[1];
    int    y1 = vertexData[4];
    int    y2 = vertexData[7];
    int    z0 = vertexData[2];
    int    z1 = vertexData[5];
    int    z2 = vertexData[8];

    // Cull triangles that are too far away or wholly behind the near plane,
    // then clip the rest against it
    if ( cullAndClip )
    {
        // A triangle is dropped when every vertex is deeper than 8192 or at depth 10 or less, and
        // flags 0x80 and 0x100 lower the far limit to 4096 and 6144.
        if ( (y0 > 8192 && y1 > 8192 && y2 > 8192) ||

             (y0 <= 10 && y1 <= 10 && y2 <= 10) ||

             ( ( (polygonState[13] & 0x80) != 0) && (y0 > 4096 && y1 > 4096 && y2 > 4096) ) ||

             ( ( (polygonState[13] & 0x100) != 0) && (y0 > 6144 && y1 > 6144 && y2 > 6144) ) )
        {
            return;
        }

        // The pair cases are tested first. When two vertices are in front of depth 10, both move
        // onto the plane along their edges to the third vertex, and the shape stays a triangle.
        if ( (polygonState[13] & 0x1000) == 0 && (polygonState[13] & 0x400) == 0 )
        {
        // Example: v0 at x 0, depth 0 and v2 at x 100, depth 100 give a slope of 4096 (1.0 in
        // 12-bit fixed point). clipT is -90, so x0 becomes 100 - 90 = 10, the edge point at depth
        // 10.
        if ( y0 < 10 && y1 < 10 )
        {
            dx1 = x0 - x2;
            dx2 = x1 - x2;

            dy1 = y0 - y2;
            dy2 = y1 - y2;

            dz1 = z0 - z2;
            dz2 = z1 - z2;
            clipT = 10 - y2;

            // The slope is taken in 12-bit fixed point before multiplying and shifting back. dy1
            // cannot be zero here because fully near triangles were culled, so the anchor lies
            // deeper than 10.
            x0 = x2 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x1 = x2 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z0 = z2 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z1 = z2 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y0 = y1 = 10;
        }
        else
        if ( y1 < 10 && y2 < 10 )
        {
            dx1 = x1 - x0;
            dx2 = x2 - x0;
            dy1 = y1 - y0;
            dy2 = y2 - y0;

            dz1 = z1 - z0;
            dz2 = z2 - z0;
            clipT = 10 - y0;
            x1 = x0 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x2 = x0 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z1 = z0 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z2 = z0 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y1 = y2 = 10;
        }
        else
        if ( y0 < 10 && y2 < 10 )
        {
            dx1 = x0 - x1;
            dx2 = x2 - x1;

            dy1 = y0 - y1;
            dy2 = y2 - y1;

            dz1 = z0 - z1;
            dz2 = z2 - z1;
            clipT = 10 - y1;

            x0 = x1 + (((dx1 << 12) / dy1 * clipT) >> 12);
            x2 = x1 + (((dx2 << 12) / dy2 * clipT) >> 12);

            z0 = z1 + (((dz1 << 12) / dy1 * clipT) >> 12);
            z2 = z1 + (((dz2 << 12) / dy2 * clipT) >> 12);
            y0 = y2 = 10;
        }
        else
        if ( y0 < 10 )
        {
            // With a single near vertex the visible part is a quad, so it is split into two
            // triangles. One goes through splitTriangle and a recursive call, the other continues in
            // this call.
            dx1 = x1 - x0;
            dx2 = x2 - x0;

            dy1 = y1 - y0;
            dy2 = y2 - y0;

            dz1 = z1 - z0;
            dz2 = z2 - z0;
            t1 = 10 - y1;
            t2 = 10 - y2;
            // splitTriangle[0..2] is the depth-10 point on edge v0–v1 and splitTriangle[3..5] the depth-10
            // point on edge v0–v2; the far vertex v2 completes that triangle.
            splitTriangle[0] = x1 + (((dx1 << 12) / dy1 * t1) >> 12);
            splitTriangle[3] = x2 + (((dx2 << 12) / dy2 * t2) >> 12);
            splitTriangle[6] = x2;

            splitTriangle[2] = z1 + (((dz1 << 12) / dy1 * t1) >> 12);
            splitTriangle[5] = z2 + (((dz2 << 12) / dy2 * t2) >> 12);
            splitTriangle[8] = z2;

            splitTriangle[1] = splitTriangle[4] = 10;
            splitTriangle[7] = y2;
            splitTriangle[12] = vertexData[12];

            // The near vertex is replaced by the first clipped point. This call then draws (P01,
            // v1, v2), which together with the recursive (P01, P02, v2) covers the clipped quad.
            x0 = splitTriangle[0];
            y0 = splitTriangle[1];
            z0 = splitTriangle[2];

            // cullAndClip false keeps the recursion from culling or clipping again. It
            // overwrites lastState and the cached screen coordinates, which this call then
            // compares against.
            drawTriangle(splitTriangle, false, noShadow);
        }
        else
        if ( y1 < 10 )
        {
            dx1 = x0 - x1;
            dx2 = x2 - x1;

            dy1 = y0 - y1;
            dy2 = y2 - y1;

            dz1 = z0 - z1;
            dz2 = z2 - z1;
            t1 = 10 - y0;
            t2 = 10 - y2;

            splitTriangle[0] = x0 + (((dx1 << 12) / dy1 * t1) >> 12);
            splitTriangle[3] = x2 + (((dx2 << 12) / dy2 * t2) >> 12);
            splitTriangle[6] = x2;

            splitTriangle[2] = z0 + (((dz1 << 12) / dy1 * t1) >> 12);
            splitTriangle[5] = z2 + (((dz2 << 12) / dy2 * t2) >> 12);
            splitTriangle[8] = z2;

            splitTriangle[1] = splitTriangle[4] = 10;
            splitTriangle[7] = y2;
            splitTriangle[12] = vertexData[12];
            x1  = splitTriangle[0];
            y1  = splitTriangle[1];
            z1  = splitTriangle[2];

            drawTriangle(splitTriangle, false, noShadow);
        }
        else
        if ( y2 < 10 )
        {
            dx1 = x0 - x2;
            dx2 = x1 - x2;

            dy1 = y0 - y2;
            dy2 = y1 - y2;

            dz1 = z0 - z2;
            dz2 = z1 - z2;
            t1 = 10 - y0;
            t2 = 10 - y1;

            splitTriangle[0] = x0 + (((dx1 << 12) / dy1 * t1) >> 12);
            splitTriangle[3] = x1 + (((dx2 << 12) / dy2 * t2) >> 12);
            splitTriangle[6] = x1;

            splitTriangle[2] = z0 + (((dz1 << 12) / dy1 * t1) >> 12);
            splitTriangle[5] = z1 + (((dz2 << 12) / dy2 * t2) >> 12);
            splitTriangle[8] = z1;

            splitTriangle[1] = splitTriangle[4] = 10;
            splitTriangle[7] = y1;
            splitTriangle[12] = vertexData[12];
            x2  = splitTriangle[0];
            y2  = splitTriangle[1];
            z2  = splitTriangle[2];

            drawTriangle(splitTriangle, false, noShadow);
        }
        }
        else
        {
            // For flags 0x1000 and 0x400 no interpolation is done: depths below 10 are only raised
            // to 10.
            if ( y0 < 10 )
                y0 = 10;

            if ( y2 < 10 )
                y1 = y2 = 10;
        }
    }

    // Triangles flagged 0x1000 or 0x400 leave here, after culling, without being coloured or
    // drawn.
    if ( (polygonState[13] & 0x1000) != 0 )
    {
        return;
    }
    else
    if ( (polygonState[13] & 0x400) != 0 )
    {
        return;
    }

    // Shade by the farthest vertex
    int      farthestDepth    = Math.max(Math.max(y0, y1), y2);

    // A result of 0 means no fading is applied.
    shadeLevel = dimRatio(farthestDepth);

    //
    // Set color and optimize
    //
    if (polygonState[12] != lastState[12] || BaseCanvas.graphics.getColor() != polygonState[12] || shadeLevel != 0 ||  (polygonState[13] & 0x8) != 0)
    {
      // Flag 0x8 blends the base colour toward black (0x40), white (0x20) or black (0x10), checked
      // in that order. With 0x8 but none of those bits, colorValue keeps its previous value.
      if ( (polygonState[13] & 0x8) != 0 )
      {
        if ( (polygonState[13] & 0x40) != 0 )
            colorValue = blendColor(polygonState[12], 0x000000, darkenRatioHigh);
        else
        if ( (polygonState[13] & 0x20) != 0 )
            colorValue = blendColor(polygonState[12], 0x00FFFFFF, lightenRatio);
        else
        if ( (polygonState[13] & 0x10) != 0 )
            colorValue = blendColor(polygonState[12], 0x000000, darkenRatioLow);
      }
      else
          colorValue = polygonState[12];
      if (shadeLevel != 0)
      {
        // Flags 0x200 or 0x80 fade toward roadsideFogColor; all others fade toward fogColor.
        if ((polygonState[13] & 0x200) != 0 || (polygonState[13] & 0x80) != 0)
            colorValue  = blendColor(roadsideFogColor, colorValue, shadeLevel);
        else
            colorValue  = blendColor(fogColor, colorValue, shadeLevel);
      }

      // Recording the base colour lets the next triangle with the same colour, no fade and no flag
      // 0x8 skip setColor while the graphics colour is still that base colour.
      lastState[12] = polygonState[12];
      BaseCanvas.graphics.setColor(colorValue);
    }
    
    //
    // Project only the vertices that changed since the last call
    //
    if (x0 != lastState[0] || y0 != lastState[1])
        sx1 = FixedPointConstants.halfViewWidth + ((x0 * focalLength) / y0);

    // Heights grow up the screen, hence the subtraction. For example, with focalLength 200 a
    // vertex at height 50 and depth 100 lands 100 rows above horizonY, and one at x 50 lands
    // in column 220.
    if (z0 != lastState[2] || y0 != lastState[1])
        sy1 = horizonY - ((z0 * focalLength) / y0);

    if (x1 != lastState[3] || y1 != lastState[4])
        sx2 = FixedPointConstants.halfViewWidth + ((x1 * focalLength) / y1);

    if (z1 != lastState[5] || y1 != lastState[4])
        sy2 = horizonY - ((z1 * focalLength) / y1);

    // The third vertex is only needed for filled triangles
    if ( (polygonState[13] & 0x4) == 0 )
    {
        if (x2 != lastState[6] || y2 != lastState[7])
            sx3 = FixedPointConstants.halfViewWidth + ((x2 * focalLength) / y2);

        if (z2 != lastState[8] || y2 != lastState[7])
            sy3 = horizonY - ((z2 * focalLength) / y2);
    }
  
    // In line mode only the first two vertices are projected and joined.
    if ( (polygonState[13] & 0x04) != 0 )
      BaseCanvas.graphics.drawLine(sx1, sy1, sx2, sy2);
    else
      fillClippedTriangles(sx1, sy1, sx2, sy2, sx3, sy3);

    // Remember the vertices just drawn
    for (int i = 0; i < ((polygonState[13] & 0x4) == 0 ? 10 : 6); i++)
    {
      // Slots 0..9 are copied from the raw vertexData, so the next call's comparisons are made
      // against this call's input values. A line projects no third vertex, so it keeps 6..9.
      lastState[i] = vertexData[i];
    }
  }    
  
  /**
   * Runs the drawing commands of one frame: colours, rectangles, triangles,
   * sprites, lines and animation entries.
   *
   * @param  effectSlot         index of the frame whose commands are drawn
   * @param  rowIndex       index into the position tables
   * @param  lateralOffset  horizontal offset
   * @param  heightOffset   vertical offset
   * @param  mirrorFrame    mirror the frame horizontally
   */
  private static void drawEffects(int effectSlot, int rowIndex, int lateralOffset,
      int heightOffset, boolean mirrorFrame, boolean noSpriteMirror,
      boolean noShadow) {
    // color and packed start at zero and carry over from one command to the next within the frame.
    // sndCount numbers the animated entries met so far, so (frame, count) names one entry.
    int color = 0;
    int packed = 0;
    int sndCount = 0;
    
    for (int j = 0; j < frameCmdCounts[effectSlot]; j++) {// For each command
      short effectCmd[];
          
      if ((effectCmd = frameCommands[effectSlot][j]) != null) {
        // Elements 1..3 are red, green and blue; for example 255, 128, 0 gives 0xFF8000.
        if (effectCmd[0] == 0 || effectCmd[0] == 7) {
          // ..get the color constant
          color = effectCmd[3] + (effectCmd[2] << 8) + (effectCmd[1] << 16);
        } else if (effectCmd[0] == 1) {
          // rectangle spanned by two points
          int x0;
          int x1;
          
          // Each point's table values are interpolated by its fraction out of 1024. For example,
          // entries 100 and 300 with fraction 512 give 100 - (-200 × 512)/1024 = 200. Mirroring
          // flips the signs of lateralOffset and the command offset and uses rowLeftEdge in place of
          // rowRightEdge.
          if (mirrorFrame) {
            x0 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[2]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
            x1 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[5]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
          } else {
            x0 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[2]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
            x1 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[5]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
          }
          
          
          try {
            // Both corners take their depth from the first point's fraction, so the rectangle
            // faces the viewer squarely.
            int z = rowDepth[rowIndex] - (rowDepth[rowIndex]
                - rowDepth[rowIndex + 1]) * effectCmd[3] / 1024;
            // A depth of zero or below is skipped, which also keeps the division below from
            // dividing by zero.
            if (z << 12 < 1) {
              continue;
            }
            
            int y0 = effectCmd[4]
                + rowHeight[rowIndex]
                + heightOffset - ((rowHeight[rowIndex]
                - rowHeight[rowIndex + 1]) * effectCmd[3]) / 1024;
            int y1 = effectCmd[7]
                + rowHeight[rowIndex]
                + heightOffset - ((rowHeight[rowIndex]
                - rowHeight[rowIndex + 1]) * effectCmd[6]) / 1024;
            
            // rectScale is focalLength/z in 12-bit fixed point. For example, focalLength 200 and z 400
            // give 2048 (0.5), so x 100 maps to column 170.
            int rectScale = (focalLength << 12) / z;
            int sx0 = FixedPointConstants.halfViewWidth + ((x0 * rectScale >> 12));
            int sx1 = FixedPointConstants.halfViewWidth + ((x1 * rectScale >> 12));
            int sy0 = horizonY - (BaseCanvas.fixedToInt(y0 * rectScale));
            int sy1 = horizonY - (BaseCanvas.fixedToInt(y1 * rectScale));

            int w;
            
            // The corners are sorted into a top-left point and an inclusive size; sx0 130 and sx1
            // 110 give width 21 starting at 110.
            if (sx0 < sx1) {
              w = sx1 - sx0 + 1;
            } else {
              w = sx0 - sx1 + 1;
              sx0 = sx1;
            }
            
            int h;            

            if (sy0 < sy1) {
              h = sy1 - sy0 + 1;
            } else {
              h = sy0 - sy1 + 1;
              sy0 = sy1;
            }
            
            // Fade the color with distance; color itself stays unfaded for later commands.
            int rectFade = dimRatio(z);
            BaseCanvas.graphics.setColor(rectFade != 0 ? blendColor(fogColor, color, rectFade) : color);
            
            // Receives the sorted top-left corner and inclusive width and height.
            clipToVisible(sx0, sy0, w, h);            
          } catch (Exception e) {
            // Any exception abandons only this rectangle.
          }
        } else if (effectCmd[0] == 2) { //triangle
          
          // Get starting coordinates
          int x0;
          int x1;
          int x2;
          
          // Flag 0x2000 anchors the triangle to the camera offset alone, leaving out the per-index
          // base x.
          if ((effectCmd[1] & 0x2000) == 0) {
            x0 = x1 = x2 = mirrorFrame ? (rowLeftEdge[rowIndex])
                - lateralOffset : rowRightEdge[rowIndex] + lateralOffset;
          } else {
            x0 = x1 = x2 = mirrorFrame ? -lateralOffset : lateralOffset;
          }

          // Get x, depth and height of each vertex
          Integer yy0;
          Integer zz0;
          Integer yy1;
          Integer zz1;
          Integer yy2;
          Integer zz2;

          if (mirrorFrame) {
            x0 += (-effectCmd[2] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024);
            x1 += (-effectCmd[5] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024);
            x2 += (-effectCmd[8] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[9]) / 1024);

            // yy values are depths taken from rowDepth and zz values are heights taken from
            // rowHeight, each interpolated with its own vertex's fraction.
            yy0 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[3] / 1024);
            yy1 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[6] / 1024);
            yy2 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[9] / 1024);

            zz0 = new Integer(effectCmd[4]
                                     + rowHeight[rowIndex]
                                     + heightOffset - (((rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[3])) / 1024);
            zz1 = new Integer(effectCmd[7]
                                     + rowHeight[rowIndex]
                                     + heightOffset - (((rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[6])) / 1024);
            zz2 = new Integer(effectCmd[10]
                                     + rowHeight[rowIndex]
                                     + heightOffset - (((rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[9])) / 1024);
          } else {
            x0 += (effectCmd[2] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024);
            x1 += (effectCmd[5] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024);
            x2 += (effectCmd[8] + rowX[rowIndex]
                - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[9]) / 1024);

            yy0 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[3] / 1024);
            yy1 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[6] / 1024);
            yy2 = new Integer(rowDepth[rowIndex]
                - (rowDepth[rowIndex] - rowDepth[rowIndex + 1]) * effectCmd[9] / 1024);

            zz0 = new Integer( effectCmd[4]
                                     + rowHeight[rowIndex]
                                     + heightOffset - ( ( (rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[3])) / 1024);
            zz1 = new Integer( effectCmd[7]
                                     + rowHeight[rowIndex]
                                     + heightOffset - ( ( (rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[6])) / 1024);
            zz2 = new Integer( effectCmd[10]
                                     + rowHeight[rowIndex]
                                     + heightOffset - ( ( (rowHeight[rowIndex]
                                     - rowHeight[rowIndex + 1]) * effectCmd[9])) / 1024);
          }

          int depth0 = yy0.intValue();

          int y0 = zz0.intValue();
          int y1 = zz1.intValue();
          int y2 = zz2.intValue();
              
          // Initialize polygon list
          int baseColor = ((effectCmd[1] & 0x1000) == 0 && (effectCmd[1] & 0x400) == 0)
                  ? color : (packed & ~(0x800000));

          // The layout matches drawTriangle: x, depth, height for each vertex. Slots 9..11 are filled
          // too, but drawTriangle reads only 0..8.
          triangleVerts[0] = x0;
          triangleVerts[1] = depth0;
          triangleVerts[2] = y0;
          triangleVerts[3] = x1;
          triangleVerts[4] = yy1.intValue();
          triangleVerts[5] = y1;
          triangleVerts[6] = x2;
          triangleVerts[7] = yy2.intValue();
          triangleVerts[8] = y2;
          triangleVerts[9] = x0;
          triangleVerts[10] = depth0;
          triangleVerts[11] = effectCmd[10]
                  + rowHeight[rowIndex]
                  + heightOffset - ((rowHeight[rowIndex]
                  - rowHeight[rowIndex + 1]) * effectCmd[3]) / 1024;
          
          // drawTriangle reads the colour and flags from polygonState rather than from the buffer, so
          // they must be stored before the call.
          polygonState[12] = baseColor;
          polygonState[13] = effectCmd[1];
          
          // cullAndClip true makes drawTriangle cull by depth and clip at depth 10, so no depth
          // check is needed here.
          drawTriangle(triangleVerts, true, noShadow);
          
        } else if (effectCmd[0] == 8) { // sprite
          // SpriteSheet index, frame and flag come from the last packed entry
          int layerSlot = packed & 0xFFFF;
          // Masking bit 0x80 out of the upper half moves it into blendSprite. spriteInfo >> 8 is the top byte of
          // packed, which an animated entry replaces with its player's playback position, so that
          // byte selects the frame.
          int spriteInfo = (packed >> 16) & 0xFF7F;
          boolean blendSprite = ((packed >> 16) & 0x80) != 0;
          // An animated entry that found no player still has its top bit set: it shows frame 0.
          if (packed < 0) {
            spriteInfo &= 0x7F;
          }

          int x0;
          int x1;
          
          int z;
          
          if (mirrorFrame) {
            x0 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[2]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
            x1 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[5]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
          } else {
            x0 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[2]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
            x1 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[5]
                + rowX[rowIndex] - ((rowX[rowIndex]
                - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
          }

          z = rowDepth[rowIndex] - (rowDepth[rowIndex]
                    - rowDepth[rowIndex + 1]) * effectCmd[3] / 1024;
            // A depth of zero or below skips the sprite and avoids dividing by zero.
            if (z << 12 < 1) {
              continue;
            }
          
          {
            int y0s = effectCmd[4]
                + rowHeight[rowIndex]
                + heightOffset - ((rowHeight[rowIndex]
                - rowHeight[rowIndex + 1]) * effectCmd[3]) / 1024;
            int y1s = effectCmd[7]
                + rowHeight[rowIndex]
                + heightOffset - ((rowHeight[rowIndex]
                - rowHeight[rowIndex + 1]) * effectCmd[6]) / 1024;
            
            int spriteScale = (focalLength << 12) / z;
            int sx0 = FixedPointConstants.halfViewWidth + ((x0 * spriteScale) >> 12);
            int sx1 = FixedPointConstants.halfViewWidth + ((x1 * spriteScale) >> 12);
            int sy0 = horizonY - (BaseCanvas.fixedToInt(y0s * spriteScale));
            int sy1 = horizonY - (BaseCanvas.fixedToInt(y1s * spriteScale));

            // The scale is projected width over frame width in 12-bit fixed point; 64 pixels over
            // a 32-pixel frame gives 8192 (2.0).
            int spriteScaleX = (Math.abs(sx1 - sx0) << 12)
                / costTable[layerSlot + 87][spriteInfo >> 8][0];
            int spriteScaleY;
            
            // Same height at both ends: keep the aspect ratio
            if (effectCmd[4] == effectCmd[7]) {
              // Equal heights at both ends give no usable vertical span, so the horizontal scale
              // is reused.
              spriteScaleY = spriteScaleX;
            } else {
            spriteScaleY = (Math.abs(sy1 - sy0) << 12)
                / costTable[layerSlot + 87][spriteInfo >> 8][1];
            }
            // Mirrored drawing, unless noSpriteMirror is set, anchors at the right edge and passes 1 as the
            // mirror argument.
            int sx = (((!noSpriteMirror) && (mirrorFrame)) ? Math.max(sx0, sx1) : Math
                .min(sx0, sx1));
            
            try {
              // The same layerSlot + 87 index that selects the costTable sizes identifies the sprite.
              drawSpriteCore(
                          (layerSlot + 87),
                          spriteScaleX,
                          spriteScaleY,
                          sx,
                          sy0,
                          ((!noSpriteMirror) && mirrorFrame) ? 1 : 0,
                          spriteInfo,
                          blendSprite);

            } catch (Exception e) {
              // A failure skips only this sprite.
            }
          }
        } else if (effectCmd[0] == 3) { // line
          // Each end gets its own depth, so the line can recede into the distance.
          int z0 = rowDepth[rowIndex] - (rowDepth[rowIndex]
              - rowDepth[rowIndex + 1]) * effectCmd[3] / 1024;
          int z1 = rowDepth[rowIndex] - (rowDepth[rowIndex]
              - rowDepth[rowIndex + 1]) * effectCmd[6] / 1024;

          // Both ends must lie in front of the viewer; otherwise the line is skipped.
          if (z0 << 12 >= 1 && z1 << 12 >= 1) {
            int x0;
            int x1;

            if (mirrorFrame) {
              x0 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[2]
                  + rowX[rowIndex] - ((rowX[rowIndex]
                  - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
              x1 = (rowLeftEdge[rowIndex]) - lateralOffset - effectCmd[5]
                  + rowX[rowIndex] - ((rowX[rowIndex]
                  - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
            } else {
              x0 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[2]
                  + rowX[rowIndex] - ((rowX[rowIndex]
                  - rowX[rowIndex + 1]) * effectCmd[3]) / 1024;
              x1 = rowRightEdge[rowIndex] + lateralOffset + effectCmd[5]
                  + rowX[rowIndex] - ((rowX[rowIndex]
                  - rowX[rowIndex + 1]) * effectCmd[6]) / 1024;
            }

            try {
              int y0 = effectCmd[4]
                  + rowHeight[rowIndex]
                  + heightOffset - ((rowHeight[rowIndex]
                  - rowHeight[rowIndex + 1]) * effectCmd[3]) / 1024;
              int y1 = effectCmd[7]
                  + rowHeight[rowIndex]
                  + heightOffset - ((rowHeight[rowIndex]
                  - rowHeight[rowIndex + 1]) * effectCmd[6]) / 1024;

              // Each end is projected with its own depth
              int startScale = (focalLength << 12) / z0;
              int sx0 = FixedPointConstants.halfViewWidth + (x0 * startScale >> 12);
              int sy0 = horizonY - (BaseCanvas.fixedToInt(y0 * startScale));
              int endScale = (focalLength << 12) / z1;
              int sx1 = FixedPointConstants.halfViewWidth + (x1 * endScale >> 12);
              int sy1 = horizonY - (BaseCanvas.fixedToInt(y1 * endScale));

              // The fade uses the first end's depth only and leaves color unfaded, like the
              // rectangle case.
              int lineFade = dimRatio(z0);
              BaseCanvas.graphics.setColor(lineFade != 0 ? blendColor(fogColor, color, lineFade) : color);
              BaseCanvas.graphics.drawLine(sx0, sy0, sx1, sy1);
            } catch (Exception e) {
            }
          }
        } else if (effectCmd[0] == 5) {
          if (levelCount == 0) {            
            // packed holds the sprite index in the low 16 bits and frame and flag bits in the
            // upper half, where the top bit marks an animated entry.
            packed = effectCmd[1] | (effectCmd[2] << 16);
          } else {
            packed = effectCmd[3] | (effectCmd[4] << 16);
          }
          // The top bit marks an animated entry; bits 24..30 select the animation
          if ((packed & 0x80000000) != 0) {
            sndCount++;
            int animId = (packed >> 24 & 0x7f);

            // New players are created only for index 7 and only while previousSegment differs from
            // currentSegment.
            if (rowIndex == 7 && previousSegment != currentSegment) {
              // Lazily allocate a pool of 10 players
              if (effectObjects[rowSegment[rowIndex]%8] == null) {
                // Each pool is allocated together with its frame table the first time it is
                // chosen.
                effectObjects[rowSegment[rowIndex]%8] = new SoundManager[10];
                effectFrames[rowSegment[rowIndex]%8] = new int[10][2];
              }

              // Find a free player
              int freeIndex;
              for (freeIndex = 0; freeIndex < 10; freeIndex++) {
                if (effectObjects[rowSegment[rowIndex]%8][freeIndex] == null) {
                  break;
                }
              }

              // With all ten slots taken, continue moves on to the next command, so this entry's
              // top byte is not replaced either.
              if (freeIndex == 10) {
                // None left -- ignore
                continue;
              }
  
              // The frame index and entry count record which entry this player belongs to, so the
              // lookup loop below can match it on later calls.
              effectFrames[rowSegment[rowIndex]%8][freeIndex][0] = effectSlot;
              effectFrames[rowSegment[rowIndex]%8][freeIndex][1] = sndCount;
              effectObjects[rowSegment[rowIndex]%8][freeIndex] = new SoundManager();
              // The command's second short picks the player's source layer; selectAnim gets the
              // animation id from bits 24..30.
              effectObjects[rowSegment[rowIndex]%8][freeIndex].setSource(cachedLayers[effectCmd[1]]);
              effectObjects[rowSegment[rowIndex]%8][freeIndex].selectAnim(animId, -1);
            }
            
            // Replace the top byte with the player's current position
            for (int freeIndex = 0; freeIndex < 10; freeIndex++) {
              if ((effectObjects[rowSegment[rowIndex]%8]) == null) {
                continue;
              }
              if ((effectObjects[rowSegment[rowIndex]%8][freeIndex]) == null) {
                continue;
              }
              // The matching player's position replaces the top byte, which also clears the
              // animated bit. For example, position 3 makes the top byte 0x03, and a later sprite
              // command reads it as frame 3.
              if (effectFrames[rowSegment[rowIndex]%8][freeIndex][0] == effectSlot
                    && effectFrames[rowSegment[rowIndex]%8][freeIndex][1] == sndCount) {
                  packed = ((packed & 0x00FFFFFF) | ((effectObjects[rowSegment[rowIndex]%8][freeIndex].
                      getCurrentFrame()) << 24));
                  break;
              }
            }
          }
        }
      }
    }    
  }

    /*
     * Draws one frame of the road view into the shared back buffer, using static track, camera and
     * weather state. renderFrame first walks eight segments forward from the camera, storing each
     * row's world origin, direction and projected screen rectangle, plus a ninth far edge at index 8.
     * It then paints the sky fill and a tiled animated sky sprite, and updates the weather level, rain
     * and lightning from per-track key points. Next it draws the road bottom-up as textured one-pixel
     * scanlines with fog-blended side fill and borders, recording a clip bottom for each row. Last
     * come rain drops, a far-to-near pass over start line, track objects, tiles and queued entities,
     * and a speed-line overlay.
     */

    /**
     * Set to the low 16 bits of a type-10 segment object when the player stands on that segment;
     * triggerTimer is set to 10000 at the same moment.
     */
    private static int triggerId;
    private static int triggerTimer;
    /**
     * First index comes from channelMap per segment, second is a strip chosen by scanline
     * width; each image is one line holding half the road, mirrored for the other half.
     * Indexed [layer][cell]; buildFrames fills one layer's 39 cells.
     */
    private static Image[][] roadStrips;
    private static int speedLineColorA;
    private static int speedLineColorB;
    /**
     * Parallel to segmentObjects, one entry per object slot, passed to drawEffects with
     * objectHeights.
     */
    static short[] objectParams;
    private static short[] objectHeights;
    /**
     * borderWidths, borderSides and borderColors are parallel arrays indexed by border type; they are
     * allocated only when borderTypeCount > 0, otherwise the previous arrays stay.
     */
    private static int[] borderWidths;
    private static int[][] borderColors;
    /**
     * Per border type: bit 0 draws a left border, bit 1 a right border.
     */
    private static byte[] borderSides;
    /**
     * Eight ints per region; entries 0 and 1 are the side colours used on even and odd segments.
     * Eight ints per region: two coordinates, then six unsigned bytes.
     */
    static int[] regionData;
    static int[] edgeLeftIndex;
    static int[] edgeRightIndex;
    /**
     * objectsPerSegment packed ints per segment: bits 28-31 kind (1 tile, 3 track object, 10
     * trigger), bits 16-23 flags, low 16 bits id. Zero means an empty slot.
     * segmentCount × objectsPerSegment slots. The top nibble is the type; for type 1, bits 24..27
     * hold the area. Zero marks an empty slot.
     */
    static int[] segmentObjects;
    /**
     * Per segment: bits 6-7 equal to 01 enable a border, the low 4 bits select the border type,
     * and bit 5 restarts the border outline on that segment.
     */
    private static byte[] segmentBorders;
    /**
     * Row arrays from here on are indexed 0 to 8, where 8 is the far edge of the last row.
     */
    static int[] rowYaw;
    /**
     * rowDirX, rowDirY and rowDirZ hold the lateral, depth and up components of a row's step
     * direction, used to place rain and the start line along the row.
     */
    static int[] rowDirX;
    static int[] rowDirY;
    static int[] rowDirZ;
    private static int[] rowScale;
    /**
     * Clip height for drawing a row's objects. It is lowered when a crest hides the road beyond,
     * so later rows clip against it.
     */
    private static int[] rowClipBottom;
    private static int[] rowClipX;
    private static int[] rowClipWidth;
    /**
     * Lowest screen line not yet covered by road scanlines; each row starts its scanlines above it
     * so nearer road is not overdrawn.
     */
    private static int fillBottom;
    /**
     * Unclamped absolute scale at a row's start, kept alongside rowScale, which clamps depth to
     * 200.
     */
    private static int[] rowObjectScale;
    /**
     * projX, projY, projW and projH hold each row boundary's screen left, top, width and lane
     * size. A width of 0 marks a boundary not projected this frame.
     */
    private static int[] projX;
    private static int[] projY;
    private static int[] projW;
    private static int[] projH;
    private static int currentSprite;
    private static int skyAnim;
    private static int skyColor;
    private static int stormSkyColor;
    private static int speedLineShift = 0;
    private static int viewX = 0;
    private static int dropCount;
    private static int[] dropX;
    private static int[] dropDepth;
    private static short[] dropRow;
    private static short[] dropFrame;
    private static int rainCounter;
    /**
     * One value per track segment; segments outside every range read from the file stay 0.
     */
    private static byte[] channelMap;

    /**
     * Needs currentSegment, the camera fields, player and graphics set beforehand. Besides
     * drawing, it updates weatherLevel, raining, lightning, skyY, screenY, tile states in
     * trackTiles, and triggerId and triggerTimer.
     */
    private static void renderFrame() {
        int laneSize = 0;
        int nextX = 0;
        int nextDepth = 0;
        int nextHeight = 0;
        int segment = currentSegment;
        int yaw = cameraYaw;
        // Pitch is taken relative to basePitch, so a segment at basePitch projects level.
        int pitch = segmentPitch[segment] - basePitch;
        // Camera coordinates are negated so every row is expressed relative to the camera.
        int camX = -camSideX;
        int camDepth = -cameraDepth;
        int camHeight = -cameraHeight;
        // Player height projected onto the segment's up axis; sin(quarterTurn - a) serves as the
        // cosine of a throughout.
        int lift = BaseCanvas.fixedToInt(player.offset * BaseCanvas.sin(BaseCanvas.quarterTurn - pitch));
        // While the player is on a different segment than the camera, a further 1 << 10 height is
        // scaled by that segment's cosine and added.
        if (player.segment != currentSegment) {
            int currentPitch = segmentPitch[currentSegment] - basePitch;
            lift += BaseCanvas.fixedToInt(BaseCanvas.sin(BaseCanvas.quarterTurn - currentPitch) << 10);
        }
        int height = camHeight - (lift + cameraHeightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int row;
        // Project the next eight road rows into screen space.
        for (row = 0; row < 8; row++) {
            // Cleared so insertSorted fills each row's entity list from empty this frame.
            rowEntityCount[row] = 0;
            rowYaw[row] = yaw;
            // The lateral step follows yaw, while the depth and up steps follow pitch; the depth
            // component is kept in dirDepth and later stored as rowDirY.
            int dirX = -BaseCanvas.sin(BaseCanvas.quarterTurn - yaw);
            dirDepth = BaseCanvas.sin(pitch);
            int dirUp = BaseCanvas.sin(BaseCanvas.quarterTurn - pitch);
            rowSegment[row] = segment;
            rowX[row] = camX;
            rowDepth[row] = camDepth;
            rowHeight[row] = height;
            rowDirX[row] = dirX;
            rowDirY[row] = dirDepth;
            rowDirZ[row] = dirUp;
            int startX = camX - roadHalfWidth;
            int startDepth = camDepth;
            int startHeight = height;
            laneSize = roadWidth / laneCount;
            // Advance the walk point one segment along the direction; the result is both this
            // row's far end and the next row's start.
            camX += shiftBits(dirX, 12, 10);
            camDepth += shiftBits(dirDepth, 12, 10);
            height += shiftBits(dirUp, 12, 10);
            nextX = camX - roadHalfWidth;
            nextDepth = camDepth;
            nextHeight = height;
            projW[row] = 0;
            projH[row] = 0;
            rowScale[row] = 0;
            // Rows whose far end is nearer than depth 200 keep width 0, which the road pass treats
            // as not visible.
            if (nextDepth >= 200) {
                if (startDepth < 200) {
                    // Clip the row against the near plane.
                    startX = (nextX - startX) * (200 - startDepth) / (nextDepth - startDepth) + startX;
                    startHeight = (nextHeight - startHeight) * (200 - startDepth) / (nextDepth - startDepth) + startHeight;
                    laneSize = roadWidth * (nextDepth - 200) / (laneCount * (nextDepth - startDepth));
                    startDepth = 200;
                }
                int scale = (focalLength << 12) / startDepth;
                int sy = horizonY - BaseCanvas.fixedToInt(startHeight * scale);
                // 120 is the horizontal screen centre, half of the 240-pixel width.
                int sx = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt(startX * scale);
                int rw = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt((startX + roadWidth) * scale) - sx;
                int rh = BaseCanvas.fixedToInt(laneSize * scale);
                // Rows narrower than 50 pixels are widened and recentred: rw 30 moves sx left by
                // 10. Rows wider than 2500 are capped and moved by half the excess plus a share
                // set by camSideX's offset across the road.
                if (rw < 50) {
                    sx += rw - 50 >> 1;
                    rw = 50;
                } else if (rw > 2500) {
                    int excess = rw - 2500;
                    sx += (excess >> 1) + excess * camSideX / (roadHalfWidth << 1);
                    rw = 2500;
                }
                projX[row] = sx;
                projY[row] = sy;
                projW[row] = rw;
                projH[row] = rh;
            }
            if (nextDepth >= 10) {
                int depth;
                // Depth at the row's start. Zero is replaced with 1 so the division below cannot
                // fail.
                if ((depth = camDepth - shiftBits(dirDepth, 12, 10)) == 0) {
                    depth = 1;
                }
                rowObjectScale[row] = Math.abs((focalLength << 12) / depth);
                // rowScale clamps depth at 200 so very near objects don't blow up, while
                // rowObjectScale keeps the raw value.
                if (depth < 200) {
                    depth = 200;
                }
                rowScale[row] = (focalLength << 12) / depth;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            // Yaw accumulates each segment's curve, which bends the road; pitch is taken fresh
            // from the next segment.
            yaw += segmentCurve[segment];
            pitch = segmentPitch[segment] - basePitch;
        }
        // row equals 8 here: this projects the far edge of the last row, using the point after the
        // final step.
        projW[row] = 0;
        projH[row] = 0;
        rowScale[row] = 0;
        // The far edge is projected only when it lies ahead and the last row's depth direction
        // points forward.
        if (nextDepth >= 10 && dirDepth > 0) {
            int scale = (focalLength << 12) / nextDepth;
            int sy = horizonY - BaseCanvas.fixedToInt(nextHeight * scale);
            int sx = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt(nextX * scale);
            int rw = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt((nextX + roadWidth) * scale) - sx;
            int rh = BaseCanvas.fixedToInt(laneSize * scale);
            rowX[row] = camX;
            rowDepth[row] = camDepth;
            rowHeight[row] = height;
            if (rw < 50) {
                sx += rw - 50 >> 1;
                rw = 50;
            }
            projX[row] = sx;
            projY[row] = sy;
            projW[row] = rw;
            projH[row] = rh;
            rowScale[row] = scale;
        }
        int skyFill;
        // A positive itemStats entry 7 gives the height of a solid sky band. It uses the storm
        // colour when weatherLevel is 200 or more and no lightning flash is active.
        if ((skyFill = itemStats[stageIndex * 15 + 7]) > 0) {
            intersectClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(!lightning && weatherLevel >= 200 ? stormSkyColor : skyColor);
            clipToVisible(viewX - translateX, 0, viewWidth, skyFill);
        }
        // rowClipX[8] still holds the value stored at the end of the previous frame's road pass.
        intersectClip(rowClipX[8], viewTop, viewWidth, viewHeight);
        // Interpolate the weather level between the track's key points.
        if (player.lap > 0 && player.lap <= animTiming) {
            // Position counts segments across laps. With 100 segments and keys (100, lap 1, seg 0)
            // and (200, lap 1, seg 50), lap 1 seg 25 gives position 125 and level 25 * 100 / 50 +
            // 100 = 150.
            int position = player.lap * segmentCount + player.segment;
            for (int key = 0; key < blockCounts[stageIndex][areaIndex] - 1; key++) {
                int level = weatherKeys[stageIndex][areaIndex][key * 3];
                int lap = weatherKeys[stageIndex][areaIndex][key * 3 + 1];
                int keySegment = weatherKeys[stageIndex][areaIndex][key * 3 + 2];
                int from = lap * segmentCount + keySegment;
                int nextLevel = weatherKeys[stageIndex][areaIndex][(key + 1) * 3];
                int nextLap = weatherKeys[stageIndex][areaIndex][(key + 1) * 3 + 1];
                int nextSegment = weatherKeys[stageIndex][areaIndex][(key + 1) * 3 + 2];
                int to = nextLap * segmentCount + nextSegment;
                if (position >= from && position <= to) {
                    // From level 140, lightning is re-rolled each frame and flashes on a roll
                    // below 2. Below 140 it keeps its previous value. Rain starts at 155.
                    if ((weatherLevel = (position - from) * (nextLevel - level) / (to - from) + level) >= 140) {
                        lightning = BaseCanvas.random(0, 100) < 2;
                    }
                    if (weatherLevel >= 155) {
                        raining = true;
                        break;
                    }
                    raining = false;
                    break;
                }
            }
        }
        int palette;
        // A lightning flash forces the normal palette. Otherwise levelCount 1 takes its own palette
        // before the storm check.
        if (!lightning) {
            if (levelCount == 1) {
                palette = itemStats[stageIndex * 15 + 11];
            } else if (weatherLevel >= 200) {
                palette = itemStats[stageIndex * 15 + 10];
            } else {
                palette = itemStats[stageIndex * 15 + 9];
            }
        } else {
            palette = itemStats[stageIndex * 15 + 9];
        }
        // Scrolling sky backdrop, tiled horizontally.
        sprites[currentSprite].setPalette(palette);
        int frameCount = sprites[currentSprite].getAnimFrameCount(skyAnim);
        // animTick drives the sky animation, wrapping at the frame count.
        int frame = animTick % frameCount;
        int frameOffsetY = sprites[currentSprite].getAnimFrameOffsetY(skyAnim, frame);
        int module = sprites[currentSprite].getAnimFrame(skyAnim, frame);
        int moduleHeight = sprites[currentSprite].getFrameHeight(module);
        int skyBottom = skyY + skyHeight + frameOffsetY + moduleHeight;
        // Any gap above the sky sprite is filled with a flat colour.
        if (skyY > 0) {
            graphics.setColor(levelCount == 1 ? -12707484 : skyColor);
            clipToVisible(0 - translateX, 0, viewWidth, skyY);
        }
        // If the sky sprite ends above the far road edge, skyY is pushed down so the sky meets the
        // horizon row. The shift persists in skyY for later frames.
        if (skyBottom < projY[8]) {
            skyY = skyY - skyBottom + projY[8];
            graphics.setColor(levelCount == 1 ? -12707484 : skyColor);
            clipToVisible(0 - translateX, 0, viewWidth, skyY);
        }
        sprites[currentSprite].paintAnimFrame(graphics, skyAnim, animTick % frameCount, cursorStep, skyY, 0, 0, 0);
        // A tile starting right of 0 leaves a gap, so one copy is drawn to its left. A tile ending
        // short of the right edge is repeated rightward, first skipping positions that lie wholly
        // left of -spanWidth.
        if (cursorStep > 0) {
            sprites[currentSprite].paintAnimFrame(graphics, skyAnim, animTick % frameCount, cursorStep - spanWidth, skyY, 0, 0, 0);
        } else if (cursorStep < 0 && cursorStep + spanWidth < screenWidth) {
            int tileX;
            for (tileX = cursorStep + spanWidth; tileX < -spanWidth; tileX += spanWidth) {}
            for (; tileX < screenWidth; tileX += spanWidth) {
                sprites[currentSprite].paintAnimFrame(graphics, skyAnim, animTick % frameCount, tileX, skyY, 0, 0, 0);
            }
        }
        int[] anchor;
        // Only in levelCount 0, and only when the current module has an anchor, sprite 67 is drawn at
        // the anchor of each visible tile. The walk goes left if a tile starts at or right of 0,
        // otherwise right. It stops once a tile covers the whole screen or the next position
        // passes one tile width beyond the edge.
        if (levelCount == 0 && (anchor = sprites[currentSprite].getFramePoints(sprites[currentSprite].getAnimFrame(skyAnim, animTick % frameCount))) != null) {
            int tileX = cursorStep;
            boolean leftward = false;
            do {
                if (tileX >= 0) {
                    leftward = true;
                }
                if (tileX < screenWidth && tileX + spanWidth > 0) {
                    sprites[67].paintFrame(graphics, 0,
                            tileX + anchor[0] + sprites[currentSprite].getAnimFrameOffsetX(skyAnim, animTick % frameCount),
                            skyY + anchor[1] + sprites[currentSprite].getAnimFrameOffsetY(skyAnim, animTick % frameCount), 0, 0, 0);
                }
            } while ((tileX > 0 || tileX + spanWidth <= screenWidth)
                    && (leftward ? (tileX -= spanWidth) >= -spanWidth : (tileX += spanWidth) <= screenWidth));
        }
        int backdropBottom;
        // The backdrop gets the same treatment as the sky: its bottom is held at or below the far
        // road edge.
        if ((backdropBottom = screenY + offsetY) < projY[8]) {
            screenY = screenY - backdropBottom + projY[8];
        }
        // Border state carries across rows: each row's far border x becomes the next row's near x,
        // and the prev lane counts detect lane changes.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftBorderX = 0;
        int rightBorderX = 0;
        int borderStarted = 0;
        int drawLeftBorder = 0;
        int drawRightBorder = 0;
        int roadSegment = currentSegment;
        fillBottom = barTop;
        int clipBottom = barTop;
        int clipLeft = viewX - translateX;
        int clipWidth = viewWidth;
        int clipRight = clipLeft + clipWidth;
        // Road surface, textured scanline by scanline from the bottom up.
        for (int r = 0; r < 8; r++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // Rows need both their near and far boundary projected.
            if (projW[r] != 0 && projW[r + 1] != 0) {
                rowClipBottom[r] = clipBottom;
                rowClipX[r] = clipLeft;
                rowClipWidth[r] = clipWidth;
                int nearX = projX[r];
                int nearY = projY[r];
                int nearW = projW[r];
                int nearLane = projH[r];
                int farX = projX[r + 1];
                int farY = projY[r + 1];
                int farW = projW[r + 1];
                int leftLanes = segmentLanes[roadSegment] & 3;
                int rightLanes = segmentLanes[roadSegment] >> 2 & 3;
                int prevSegment;
                if ((prevSegment = roadSegment - 1) < 0) {
                    prevSegment = segmentCount - 1;
                }
                // Lane-count differences from the previous segment. They later shift the near road
                // edge by whole lanes so the road edge follows the change.
                int leftLaneChange = (segmentLanes[prevSegment] & 3) - leftLanes;
                int rightLaneChange = (segmentLanes[prevSegment] >> 2 & 3) - rightLanes;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                // No closed lanes uses the full road, all lanes closed collapses it to zero width
                // at the centre, and otherwise one lane width is trimmed per closed lane. For
                // example nearW 120, 3 lanes and 1 left lane closed give roadNearX = nearX + 40
                // and roadNearW = 80.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                    rowLeftEdge[r] = -roadHalfWidth;
                    rowRightEdge[r] = roadHalfWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    int nearLaneW = nearW / laneCount;
                    int farLaneW = farW / laneCount;
                    int nearCut = nearLaneW * leftLanes;
                    int farCut = farLaneW * leftLanes;
                    roadNearX = nearX + nearCut;
                    roadNearW = nearW - (nearCut + nearLaneW * rightLanes);
                    roadFarX = farX + farCut;
                    roadFarW = farW - (farCut + farLaneW * rightLanes);
                    rowLeftEdge[r] = -roadHalfWidth + laneWidth * leftLanes;
                    rowRightEdge[r] = roadHalfWidth - laneWidth * rightLanes;
                }
                // A change in lane layout restarts the border outline from the new road edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    borderStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                if (nearY >= viewTop && farY <= barTop) {
                    int depth;
                    int fog;
                    if ((depth = rowDepth[r]) > dimThreshold) {
                        fog = (depth - dimThreshold << 8) / (8192 - dimThreshold);
                    } else {
                        fog = 0;
                    }
                    // A far end lower on screen than the near end means the road drops behind a
                    // crest. No scanlines are drawn, and the clip bottom is lowered to just below
                    // nearY for this and later rows.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        rowClipBottom[r] = clipBottom;
                    } else if (nearY >= farY) {
                        // Scanlines start at nearY but no lower than just above fillBottom and the
                        // view bottom, so nearer road is not overdrawn.
                        int y = nearY;
                        if (nearY >= fillBottom) {
                            y = fillBottom - 1;
                        } else if (y >= barTop) {
                            y = barTop - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && rowClipWidth[r] > 0) {
                            // Side colours alternate by segment parity between regionData entries
                            // 0 and 1 of each side's region, then blend toward roadsideFogColor by
                            // the fog amount.
                            int leftColor = (roadSegment & 1) == 0 ? regionData[edgeLeftIndex[roadSegment] << 3]
                                    : regionData[(edgeLeftIndex[roadSegment] << 3) + 1];
                            int rightColor = (roadSegment & 1) == 0 ? regionData[edgeRightIndex[roadSegment] << 3]
                                    : regionData[(edgeRightIndex[roadSegment] << 3) + 1];
                            int leftShade = blendColor(roadsideFogColor, leftColor, fog);
                            int rightShade = blendColor(roadsideFogColor, rightColor, fog);
                            // Borders are drawn only when bits 6-7 of the segment's border byte
                            // are 01.
                            if ((segmentBorders[roadSegment] & 0xc0) == 64) {
                                int border = segmentBorders[roadSegment] & 0xf;
                                int borderColor;
                                // 0xFF00FF marks a transparent border colour.
                                if (((borderColor = borderColors[border][roadSegment & 1]) & 0xffffff) != 16711935) {
                                    borderColor = blendColor(fogColor, borderColor, fog);
                                }
                                int borderWidth = borderWidths[border];
                                int farScale = rowScale[r + 1];
                                // On the first bordered row the near border x starts from the road
                                // edge plus the border width at this row's scale. Later rows reuse
                                // the previous far x so the outline stays continuous.
                                if (borderStarted == 0) {
                                    drawLeftBorder = 0;
                                    drawRightBorder = 0;
                                    byte sides = borderSides[border];
                                    int nearBorderW = BaseCanvas.fixedToInt(borderWidth * rowScale[r]);
                                    if ((sides & 1) != 0) {
                                        leftBorderX = roadNearX - nearBorderW;
                                        drawLeftBorder = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightBorderX = roadNearX + roadNearW + nearBorderW;
                                        drawRightBorder = 1;
                                    }
                                    borderStarted = 1;
                                }
                                int farBorderW = BaseCanvas.fixedToInt(borderWidth * farScale);
                                int leftLimit = 0;
                                if (drawLeftBorder != 0) {
                                    int oldX = leftBorderX;
                                    int newX;
                                    leftBorderX = newX = roadFarX - farBorderW - 1;
                                    int cornerY = nearY;
                                    int fillX;
                                    int triY;
                                    int innerX;
                                    // The border moves right going up the screen. If its near end
                                    // lies left of the clip, the y where the edge crosses clipLeft
                                    // is interpolated and the start is clamped there, leaving a
                                    // rectangle below the triangle.
                                    if (newX > oldX) {
                                        if (oldX < clipLeft) {
                                            cornerY = farY + (nearY - farY) * (clipLeft - newX) / (oldX - newX) + 1;
                                            oldX = clipLeft;
                                        }
                                        cornerY--;
                                        fillX = oldX;
                                        triY = cornerY;
                                        innerX = newX;
                                    } else {
                                        if (newX < clipLeft) {
                                            newX = clipLeft;
                                        }
                                        fillX = newX;
                                        triY = farY;
                                        innerX = oldX;
                                    }
                                    int max;
                                    // Side fill extends 32 pixels past the road edge so it tucks
                                    // under the road scanlines; nothing is drawn if that reaches
                                    // no further than the clip's left edge.
                                    if ((max = Math.max(roadNearX + 32, roadFarX + 32)) > clipLeft) {
                                        if ((borderColor & 0xffffff) != 16711935) {
                                            graphics.setColor(borderColor);
                                            if (innerX > clipLeft) {
                                                clipToVisible(clipLeft, farY, innerX - clipLeft, nearY - farY);
                                            }
                                        }
                                        graphics.setColor(rightShade);
                                        if (innerX > clipLeft) {
                                            fillClippedTriangles(innerX, cornerY, newX, farY, oldX, triY);
                                            if (cornerY != nearY) {
                                                clipToVisible(fillX, cornerY, innerX - fillX, nearY - cornerY);
                                            }
                                        }
                                        if (max > innerX) {
                                            clipToVisible(innerX, farY, max - innerX, nearY - farY);
                                        }
                                    }
                                    leftDrawn = true;
                                    // Remembered so the right side's fill does not reach left of
                                    // the road's left edge.
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (drawRightBorder != 0) {
                                    int oldX = rightBorderX;
                                    int newX;
                                    rightBorderX = newX = roadFarX + roadFarW + farBorderW;
                                    int cornerY = nearY;
                                    int outerX;
                                    int innerX;
                                    int triY;
                                    // Mirror of the left case: the border moves left going up,
                                    // with the crossing y interpolated against clipRight.
                                    if (newX < oldX) {
                                        if (oldX > clipRight) {
                                            cornerY = farY + (nearY - farY) * (clipRight - newX) / (oldX - newX) + 1;
                                            oldX = clipRight;
                                        }
                                        cornerY--;
                                        outerX = oldX;
                                        innerX = newX;
                                        triY = cornerY;
                                    } else {
                                        if (newX > clipRight) {
                                            newX = clipRight;
                                        }
                                        outerX = newX;
                                        innerX = oldX;
                                        triY = farY;
                                    }
                                    int min;
                                    if ((min = Math.min(roadNearX + roadNearW - 32, roadFarX + roadFarW - 32)) < clipRight) {
                                        if ((borderColor & 0xffffff) != 16711935) {
                                            graphics.setColor(borderColor);
                                            if (innerX < clipRight) {
                                                clipToVisible(innerX, farY, clipRight - innerX, nearY - farY);
                                            }
                                        }
                                        graphics.setColor(leftShade);
                                        if (innerX < clipRight) {
                                            fillClippedTriangles(innerX, cornerY, newX, farY, oldX, triY);
                                            if (cornerY != nearY) {
                                                clipToVisible(newX, cornerY, outerX - innerX, nearY - cornerY);
                                            }
                                        }
                                        if (min < innerX) {
                                            // Side fill for the right border is kept from reaching
                                            // left of the road's left edge.
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            clipToVisible(min, farY, innerX - min, nearY - farY);
                                        }
                                    }
                                    rightDrawn = true;
                                }
                            }
                            int nearLeft = roadNearX;
                            int farLeft = roadFarX;
                            int edgeX = roadNearX;
                            int edgeW = roadNearW;
                            // Lanes reopened since the previous segment move the near left edge
                            // inward by whole projected lanes; the right change only narrows the
                            // edge width.
                            if (leftLaneChange != 0) {
                                int shift = leftLaneChange * nearLane;
                                nearLeft += shift;
                                edgeX += shift;
                                edgeW -= shift;
                            }
                            if (rightLaneChange != 0) {
                                edgeW -= rightLaneChange * nearLane;
                            }
                            fillEdges(true, rightDrawn, edgeX, roadFarX, edgeW, roadFarW, nearY, farY, clipLeft, clipRight, leftShade);
                            fillEdges(leftDrawn, true, edgeX, roadFarX, edgeW, roadFarW, nearY, farY, clipLeft, clipRight, rightShade);
                            // Per-scanline steps in 16.16 fixed point from near to far. The
                            // denominator is negative because farY lies above nearY, so
                            // subtracting each step while y decreases moves toward the far end.
                            int stepX = (farLeft - nearLeft << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            // Starting values are advanced to the actual first scanline, since y
                            // may have been clamped above nearY.
                            int lineX = (nearLeft << 16) + (y - nearY) * stepX;
                            int lineW = (nearW << 16) + (y - nearY) * stepW;
                            int stepEdgeW = (roadFarW - edgeW << 16) / (farY - nearY - 1);
                            int lineEdgeW = (edgeW << 16) + (y - nearY) * stepEdgeW;
                            int stepRoadX = (roadFarX - roadNearX << 16) / (farY - nearY - 1);
                            int lineRoadX = (roadNearX << 16) + (y - nearY) * stepRoadX;
                            int stepRoadW = (roadFarW - roadNearW << 16) / (farY - nearY - 1);
                            int lineRoadW = (roadNearW << 16) + (y - nearY) * stepRoadW;
                            if (leftLanes + rightLanes < laneCount) {
                                // Strip index is (width - 50) >> 6 plus one, capped at the last
                                // image. Width 200 gives 150 >> 6 = 2, then 3 if more than three
                                // images exist, while width 40 gives -1 + 1 = 0.
                                Image[] images = roadStrips[channelMap[rowSegment[r]]];
                                while (y >= farY) {
                                    int level = lineW >> 16;
                                    level -= 50;
                                    int strip;
                                    if ((strip = level >> 6) < images.length - 1) {
                                        strip++;
                                    } else if (strip >= images.length) {
                                        strip = images.length - 1;
                                    }
                                    // The texture is twice the image width. When the scanline is
                                    // narrower, the source window is centred by half the margin,
                                    // then offset past closed left lanes and any lane-change
                                    // shift.
                                    int halfWidth = images[strip].getWidth() << 16;
                                    int textureWidth = halfWidth << 1;
                                    int rowWidth = lineW;
                                    int margin = textureWidth - rowWidth;
                                    int laneW = rowWidth / laneCount;
                                    if (margin < 0) {
                                        margin = 0;
                                    }
                                    int drawX = lineX >> 16;
                                    int srcX = (margin >> 1) + laneW * leftLanes + (lineX - lineRoadX);
                                    int srcW = textureWidth - (margin + laneW * (leftLanes + rightLanes) + (lineRoadW - lineEdgeW));
                                    int srcLeft = srcX >> 16;
                                    int width = srcW >> 16;
                                    int fullW = textureWidth >> 16;
                                    int halfW = halfWidth >> 16;
                                    int overflowLeft;
                                    // Part of the scanline left of the row's clip is cut by
                                    // advancing the source start and shortening the width; the
                                    // right overflow only shortens.
                                    if ((overflowLeft = drawX - rowClipX[r]) < 0) {
                                        width += overflowLeft;
                                        srcLeft -= overflowLeft;
                                        drawX = rowClipX[r];
                                    }
                                    int overflowRight;
                                    if ((overflowRight = rowClipX[r] + rowClipWidth[r] - (drawX + width)) < 0) {
                                        width += overflowRight;
                                    }
                                    if (width > 0) {
                                        // The strip image holds one half; the other half is drawn mirrored.
                                        if (srcLeft < halfW) {
                                            // In drawRegion, transform 0 draws unmirrored,
                                            // transform 2 is SpriteSheet.TRANS_MIRROR, and anchor 20 is
                                            // Graphics.TOP | Graphics.LEFT.
                                            graphics.drawRegion(images[strip], srcLeft, 0, halfW - srcLeft, 1, 0, drawX, y, 20);
                                        }
                                        if (srcLeft + width > halfW) {
                                            graphics.drawRegion(images[strip], fullW - srcLeft - width, 0, srcLeft + width - halfW, 1, 2,
                                                    drawX - srcLeft + halfW, y, 20);
                                        }
                                    }
                                    y--;
                                    lineX -= stepX;
                                    lineW -= stepW;
                                    lineRoadX -= stepRoadX;
                                    lineRoadW -= stepRoadW;
                                    lineEdgeW -= stepEdgeW;
                                }
                                // The next row's scanlines begin just above the last line drawn
                                // here.
                                fillBottom = y + 1;
                            } else {
                                // With every lane closed no texture is drawn; the row still claims
                                // the space down to its far edge.
                                fillBottom = farY;
                            }
                        }
                    }
                }
                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
                // Bit 5 on the next segment restarts the border outline there.
                if ((segmentBorders[roadSegment] & 0x20) != 0) {
                    borderStarted = 0;
                }
            } else {
                roadSegment++;
                if (roadSegment >= segmentCount) {
                    roadSegment = 0;
                }
            }
        }
        // Stored for the next frame's initial clip.
        rowClipX[8] = clipLeft;
        rowClipWidth[8] = clipWidth;
        // Rain drops, skipped once a covered segment is reached.
        if (raining) {
            drops: for (int drop = 0; drop < dropCount; drop++) {
                // Frames cycle 0, 1, 2 each frame and only 0 and 1 are drawn, so each drop is
                // hidden one frame in three. Reaching a covered segment ends the whole loop, so
                // later drops do not advance their frames either.
                if (dropFrame[drop] < 2) {
                    short dropRowIndex = dropRow[drop];
                    int dropSegment = rowSegment[dropRowIndex];
                    for (int slot = 0; slot < objectsPerSegment; slot++) {
                        int object = segmentObjects[dropSegment * objectsPerSegment + slot];
                        if ((object >> 28 & 0xf) == 3) {
                            if ((object >> 16 & 0xff & 1) != 0) {
                                break drops;
                            }
                        }
                    }
                    int depth;
                    // Drop position is the row origin plus its direction times dropDepth. Drops at
                    // or behind the camera are skipped.
                    if ((depth = BaseCanvas.fixedToInt(rowDirY[dropRowIndex] * dropDepth[drop]) + rowDepth[dropRowIndex]) <= 0) {
                        continue;
                    }
                    int x = FixedPointConstants.halfViewWidth + (BaseCanvas.fixedToInt(rowDirX[dropRowIndex] * dropDepth[drop]) + dropX[drop] + rowX[dropRowIndex])
                            * focalLength / depth;
                    int dropHeight = BaseCanvas.fixedToInt(rowDirZ[dropRowIndex] * dropDepth[drop]) + rowHeight[dropRowIndex];
                    int y = horizonY - dropHeight * focalLength / depth;
                    sprites[3].paintAnimFrame(graphics, 4, dropFrame[drop], x, y, 0, 0, 0);
                }
                dropFrame[drop] = (short) ((dropFrame[drop] + 1) % 3);
            }
        }
        // Backdrops and actors are queued into the per-row entity lists before the far-to-near
        // pass draws them.
        insertSorted(trafficCar);
        for (int actorIdx = 0; actorIdx < actors.length; actorIdx++) {
            insertSorted(actors[actorIdx]);
        }
        insertSorted(rivalCar);
        insertSorted(harrowObstacle);
        // Lateral drift between rows 0 and 3, scaled down by 10, bends the outer end of each speed
        // line.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        // Rows back to front: start line, track objects and entities.
        for (int r = 7; r >= 0; r--) {
            // Each row's objects are clipped to the height recorded by the road pass, so anything
            // behind a crest is cut off.
            setViewClip(0, 0, viewWidth, rowClipBottom[r]);
            int rowSeg = rowSegment[r];
            int depth;
            int fog;
            if ((depth = rowDepth[r]) > dimThreshold) {
                fog = (depth - dimThreshold << 8) / (8192 - dimThreshold);
            } else {
                fog = 0;
            }
            int lineColor = 12303813;
            if (fog > 0) {
                lineColor = blendColor(fogColor, lineColor, fog);
            }
            // Segment 0 is the start line: two triangles span the row's near edge and a point 30
            // units further along the row.
            if (rowSeg == 0 && depth > 10) {
                int leftX;
                int rightX = (leftX = projX[r]) + projW[r];
                int baseY = projY[r];
                int left = rowX[r] - roadHalfWidth;
                int right = rowX[r] + roadHalfWidth;
                int lineDepth;
                if ((lineDepth = BaseCanvas.fixedToInt(rowDirY[r] * 30) + rowDepth[r]) == 0) {
                    lineDepth = 1;
                }
                int scale = (focalLength << 12) / lineDepth;
                int x1 = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt(left * scale);
                int x2 = FixedPointConstants.halfViewWidth + BaseCanvas.fixedToInt(right * scale);
                int lineY = horizonY - BaseCanvas.fixedToInt(rowHeight[r] * scale);
                graphics.setColor(lineColor);
                fillClippedTriangles(leftX, baseY, x1, lineY, x2, lineY);
                fillClippedTriangles(leftX, baseY, x2, lineY, rightX, baseY);
            }
            for (int slot = 0; slot < objectsPerSegment; slot++) {
                int object;
                if ((object = segmentObjects[rowSeg * objectsPerSegment + slot]) != 0) {
                    if ((object >> 28 & 0xf) == 3 && r <= 8) {
                        boolean mirrorFlag = (object >> 16 & 0xff & 2) != 0;
                        boolean covered = (object >> 16 & 0xff & 1) != 0;
                        boolean spriteMirrorOff = (object >> 16 & 0xff & 8) != 0;
                        boolean noShadow = (object >> 16 & 0xff & 0x10) != 0;
                        // A covered object on the player's segment stops rain immediately and
                        // resets rainCounter.
                        if (covered && player.segment == rowSeg) {
                            raining = false;
                            rainCounter = 0;
                        }
                        drawEffects(object & 0xffff, r, objectParams[rowSeg * objectsPerSegment + slot],
                                objectHeights[rowSeg * objectsPerSegment + slot], mirrorFlag, spriteMirrorOff, noShadow);
                    }
                    if ((object >> 28 & 0xf) == 1) {
                        int tile = object & 0xffff;
                        int type = trackTiles[stageIndex][areaIndex][tile * 9];
                        int lapRef = trackTiles[stageIndex][areaIndex][tile * 9 + 3];
                        int paramA = trackTiles[stageIndex][areaIndex][tile * 9 + 5];
                        int paramB = trackTiles[stageIndex][areaIndex][tile * 9 + 6];
                        int state = trackTiles[stageIndex][areaIndex][tile * 9 + 7];
                        // In the farthest row, a tile with lap reference -2 in state 1 or 2 is
                        // reset to 0 so it shows again.
                        if (r == 7 && lapRef == -2 && (state == 1 || state == 2)) {
                            trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 0;
                            state = 0;
                        }
                        // In the farthest row, while state 3 is inactive, health from 30 up to but
                        // not including 100 restores a hidden type-3 tile to state 0. Any other
                        // health hides it with state 3.
                        if (type == 3 && !isTopActive(3, true) && r == 7) {
                            if (healthPercent >= 30 && healthPercent < 100 || type != 3) {
                                if (state == 3) {
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 0;
                                    state = 0;
                                }
                            } else {
                                trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 3;
                                state = 3;
                            }
                        }
                        // A negative lap reference shows the tile on every lap. Otherwise the tile
                        // shows only on the player's lap, or on the next lap when rowSeg is at
                        // most r and rowSegment[1] is not below rowSegment[7].
                        if (lapRef < 0 || (rowSeg <= r && rowSegment[1] >= rowSegment[7] ? lapRef == player.lap + 1 : lapRef == player.lap)) {
                            int modelId = trackTiles[stageIndex][areaIndex][tile * 9 + 1] & 0xffff;
                            if (state == 0) {
                                // Exceptions from drawing the model are caught, so one tile cannot
                                // end the frame.
                                try {
                                    drawEffects(modelId, r, paramA, paramB, false, false, false);
                                } catch (Exception e) {
                                }
                            } else if (state == 2) {
                                int anim = 0;
                                if (type == 3) {
                                    anim = 1;
                                }
                                int animLength = sprites[77].getAnimFrameCount(anim);
                                if (trackTiles[stageIndex][areaIndex][tile * 9 + 8] >= animLength) {
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 7] = 1;
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 8] = 0;
                                } else {
                                    sprites[77].paintAnimFrame(graphics, anim, trackTiles[stageIndex][areaIndex][tile * 9 + 8],
                                            player.screenX, player.screenY - 20, 0, 0, 0);
                                    trackTiles[stageIndex][areaIndex][tile * 9 + 8]++;
                                }
                            }
                        }
                    }
                    // Type-10 objects arm a trigger while the player is on that segment and within
                    // the race laps.
                    if ((object >> 28 & 0xf) == 10 && player.segment == rowSeg && player.lap <= animTiming) {
                        triggerId = object & 0xffff;
                        triggerTimer = 10000;
                    }
                }
            }
            // Entities queued for this row are drawn after its objects, in the order insertSorted
            // left them.
            if (r <= 8) {
                Entity[] entities = rowEntities[r];
                short count = rowEntityCount[r];
                for (int entityIdx = 0; entityIdx < count; entityIdx++) {
                    entities[entityIdx].draw();
                }
            }
        }
        setViewClip(0, 0, viewWidth, viewHeight);
        // Speed lines.
        if ((player.velocity >= toAngleFixed(210) || player.phase > 3) && !paused) {
            intersectClip(1, 1, viewWidth - 2, viewHeight - 2);
            for (int lineIdx = 0; lineIdx < 10; lineIdx++) {
                int odd;
                if ((odd = lineIdx % 2 == 1 ? 1 : 0) == 0 || player.boostTimer != 0) {
                    int angle = speedLines[lineIdx][0];
                    int dirX = BaseCanvas.sin(BaseCanvas.quarterTurn - angle) << 4;
                    int dirY = BaseCanvas.sin(speedLines[lineIdx][0]) << 4;
                    int length = (60 + speedLines[lineIdx][1]) / 10;
                    int color;
                    if (speedLines[lineIdx][0] >= 624 && speedLines[lineIdx][0] <= 1416) {
                        color = player.boostTimer != 0 && odd != 0 ? 16740864 : speedLineColorA;
                    } else {
                        color = player.boostTimer != 0 && odd != 0 ? 16733184 : speedLineColorB;
                    }
                    graphics.setColor(color);
                    // Each line runs from radius 20 around (120, 160) out to a length of (60 +
                    // offset) / 10, with its outer end shifted by speedLineShift.
                    graphics.drawLine(120 + BaseCanvas.fixedToInt(dirX * 20), 160 + BaseCanvas.fixedToInt(dirY * 20),
                            120 + speedLineShift + BaseCanvas.fixedToInt(dirX * length),
                            160 + BaseCanvas.fixedToInt(dirY * length));
                }
            }
            // Restores the full-screen clip after the inset used for the lines.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /*
     * This part keeps the state for a single stage in static fields and offers three routines. loadStageTrack
     * reads one stage record from resource "/4" in a fixed byte order, skipping the records of
     * preceding tracks, to fill the per-segment arrays. It then loads sprite slots from "/10" and
     * derives widths and scale factors from one sprite's bounds. buildFrames turns palette rows copied
     * from loadedImage into one-pixel-tall shaded images, one per distance step. clipTriangle cuts a
     * triangle against an x range and queues the pieces through appendCommand into commandBuffer.
     * loadStageTrack must run first, because buildFrames divides by headerValues[5].
     */

    /**
     * Count of 4-byte header records that loadStageTrack skips.
     */
    private static int effectCount;
    static SpriteSheet activeSheet;
    private static int borderTypeCount;
    private static int regionCount;
    private static int sampleCount;
    private static int scrollOffset;

		
	/**
	 * Writes at slot commandCount*6, so callers must reset commandCount themselves. With swapped
	 * set, each pair is stored as (y, x): point (1,2) becomes 2,1. This lets a caller clip along y
	 * by passing transposed coordinates and still get normal output.
	 */
	private static void appendCommand( int x1, int y1, int x2, int y2, int x3, int y3, boolean swapped ) {
		int index = commandCount * 6;


		if ( swapped ) {
			commandBuffer[ index ] = y1;
			commandBuffer[ index + 1 ] = x1;

			commandBuffer[ index + 2 ] = y2;
			commandBuffer[ index + 3 ] = x2;

			commandBuffer[ index + 4 ] = y3;
			commandBuffer[ index + 5 ] = x3;
		} else {
			commandBuffer[ index ] = x1;
			commandBuffer[ index + 1 ] = y1;

			commandBuffer[ index + 2 ] = x2;
			commandBuffer[ index + 3 ] = y2;

			commandBuffer[ index + 4 ] = x3;
			commandBuffer[ index + 5 ] = y3;
		}
		
		// advance to next command
		++commandCount;
	}


	/**
	 * Returns true only when all three x values lie in [minX, maxX), meaning the caller keeps the
	 * triangle as is. Otherwise it returns false, after appending clipped pieces when the triangle
	 * crosses the range and appending nothing when it lies wholly outside.
	 */
	private static boolean clipTriangle( int x1, int y1, int x2, int y2, int x3, int y3, int minX, int maxX, boolean swapped ) {
		// check horizontal bounds
		boolean partlyOutside = ( x1 >= minX && x2 >= minX && x3 >= minX && x1 < maxX && x2 < maxX && x3 < maxX )
				? false : true;

		// entirely inside the range: nothing to clip
		if ( !partlyOutside )
			return true;

		// sort points by descending x
		int swapX, swapY;
		
		// Three compare-swaps sort the vertices so that x1 >= x2 >= x3, keeping each y with its x.
		// Example: x = (1,5,3) becomes (5,1,3) at the second swap and (5,3,1) at the third.
		if ( x3 > x2 ) {
			swapX = x3;
			x3 = x2;
			x2 = swapX;

			swapY = y3;
			y3 = y2;
			y2 = swapY;
		}

		if ( x2 > x1 ) {
			swapX = x2;
			x2 = x1;
			x1 = swapX;

			swapY = y2;
			y2 = y1;
			y1 = swapY;
		}

		if ( x3 > x2 ) {
			swapX = x3;
			x3 = x2;
			x2 = swapX;

			swapY = y3;
			y3 = y2;
			y2 = swapY;
		}

		// compute new geometry.
		if ( x1 != x3 && x1 >= minX && x3 < maxX ) {

			// compute intersection points with the left edge.
			int ly1 = -1;
			int ly2 = -1;
			int ly3 = -1;
			// Edge 1-3 always crosses the left edge here; the second crossing lies on edge 1-2 if
			// x2 is also left of minX, otherwise on edge 2-3.
			if ( x3 < minX ) {
				// Linear interpolation of y at x = minX. Example: (10,0) to (-10,20) with minX 0
				// gives 0 + (20*-10)/-20 = 10.
				ly2 = y1 + ( ( y3 - y1 ) * ( minX - x1 ) ) / ( x3 - x1 );

				if ( x2 < minX )
					ly1 = y1 + ( ( y2 - y1 ) * ( minX - x1 ) ) / ( x2 - x1 );
				else
					ly3 = y2 + ( ( y3 - y2 ) * ( minX - x2 ) ) / ( x3 - x2 );
			}

			// same as above, but for the right edge.
			int ry1 = -1;
			int ry2 = -1;
			int ry3 = -1;
			// The right-edge crossings evaluate y at maxX - 1, the last column inside the range.
			if ( x1 >= maxX ) {
				ry2 = y1 + ( ( y3 - y1 ) * ( maxX - x1 - 1 ) ) / ( x3 - x1 );

				if ( x2 >= maxX )
					ry3 = y2 + ( ( y3 - y2 ) * ( maxX - 1 - x2 ) ) / ( x3 - x2 );
				else
					ry1 = y1 + ( ( y2 - y1 ) * ( maxX - 1 - x1 ) ) / ( x2 - x1 );
			}


			// now assemble the polys (into sets of triangles)
			if ( x3 < minX ) {

				// left-most tri
				if ( x1 >= maxX ) {

					// Both ends stick out, with x2 left: the part inside is a quad, split into two
					// triangles.
					if ( x2 < minX ) {
                                                appendCommand( minX,   ly1,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                                appendCommand( maxX,   ry2,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                        } else if ( x2 >= maxX ) {
                                                // Both ends stick out, with x2 right: again a quad
                                                // made of two triangles.
                                                appendCommand( minX,   ly3,
							     minX,   ly2,
							     maxX, ry3, 
							     swapped );

                                                appendCommand( minX,   ly2,
							     maxX, ry2,
							     maxX, ry3, 
							     swapped );

                                        } else {
                                                // Both ends stick out and x2 is inside: the clipped
                                                // shape is a pentagon, emitted as three triangles.
                                                appendCommand( x2, y2,
							     minX, ly3,
							     maxX,  ry1, 
							     swapped );

                                                appendCommand( minX,   ly3,
							     minX,   ly2,
							     maxX, ry1, 
							     swapped );

                                                appendCommand( minX,   ly2,
							     maxX, ry2,
							     maxX, ry1, 
							     swapped );
                                        }
                                } else if ( x2 < minX ) {
                                        // Only the left side is cut and x2 is outside: one
                                        // triangle remains, with its apex at (x1, y1).
                                        appendCommand( minX,   ly1,
							     minX,   ly2,
							     x1, y1,
							     swapped );

                                } else {
                                        // Only the left side is cut and x2 is inside: the
                                        // remaining quad becomes two triangles sharing the edge
                                        // from (minX, ly3) to (x1, y1).
                                        appendCommand( minX,   ly3,
							     minX,   ly2,
							     x1, y1, 
							     swapped );

                                        appendCommand( minX,   ly3,
							     x2, y2,
							     x1, y1, 
							     swapped );
                                }
                } else {

			// right-most tri
			if ( x1 >= maxX ) {
				// Only the right side is cut: one triangle if x2 is also past maxX, otherwise a
				// quad split in two.
				if ( x2 >= maxX ) {
					appendCommand( maxX, ry3,
								 maxX,   ry2,
								 x3, y3, 
								 swapped );
				} else {
					appendCommand( maxX, ry2,
								 maxX, ry1,
								 x3, y3, 
								 swapped );

					appendCommand( maxX, ry1,
								 x2, y2,
								 x3, y3, 
								 swapped );
				}
			} else {
			System.out.println( "x3 >= min && x1 < max" );
			}
		}

		// this segment has been clipped and the resultant polygons added.
		return false;
		}

		// Reached when every vertex has the same x, or when the triangle lies fully left of minX
		// or fully at or right of maxX; nothing is appended.
		return false;
	}
	
	private static void buildFrames(int layerIndex)
	{
		int xStart, xStep, xEnd ;
		int shadeOffset;
		// Palette rows must be copied out before the image is released; the reference is then
		// cleared and a collection requested.
		copyImageRows( loadedImage, paletteData, 0, 64 , 0, 0, 64, 16);
		loadedImage = null;
		System.gc();
	
		int paletteColors[] = paletteData;
		int pixels[] = pixelBuffer;
		Image strips[] = roadStrips[layerIndex];
		// Divisor for flipDepth, so a zero in headerValues[5] throws ArithmeticException.
		int step = headerValues[5];

		xStart = 50;

		// for each cell
		int cellIndex = 0;
		int flipDepth = 0;
		
		// Cells sit at x = 50, 114, … 2482, giving 39 images, so strips must have at least 39
		// entries.
		for(int x = xStart; x <= 2500; x += 64) {
			
		int tintColor = 0;
		int tintWeight = 0;
		// Tint colour and weight depend on bonusEntries[currentRow][0]. For 0xc2 the weight falls
		// from 32 at x = 50 to 0 at x = 400. For 0xc6 it rises from 0 at x = 450 to (2032<<8)/2050
		// = 253 at x = 2482. Any other value gives weight 0.
		if(bonusEntries[currentRow][0] == 0xc2)
		{
			tintColor = 0xffff00;
			if(x <= 400)
				tintWeight = ((x - 400) << 5) / (400 - 750);
		}
		else if(bonusEntries[currentRow][0] == 0xc6)
		{
			tintColor = 0x02322c;
			if(x >= 450)
				tintWeight = ((x - 450) << 8) / (2500 - 450);
		}
		// Brightness offset: +64 at x = 50 falling to 0 at 400, 0 between 400 and 450, then down
		// to -126 at x = 2482.
		if(x >= 450)
			shadeOffset = -(((x - 450) << 7) / (2500 - 450));
		else
		if(x <= 400)
			shadeOffset = ((x - 400) << 6) / (400 - 750);
		else
			shadeOffset = 0;
		xEnd = x;
		// Nearer cells (small x) get a larger xStep; for x = 50, xStep is 5120 and flipDepth is
		// 76800/step. Its remainder mod 16 picks the palette row.
		xStep = 256000 / xEnd;
		flipDepth = xStep * 15;
		flipDepth /= step;
		int rowPixels[] = pixels;
		int startRow = flipDepth % 16;
		int imageWidth = xEnd >> 1;
		// The 8.8 fixed-point palette step. Over xEnd/2 pixels it covers about 0x4000 >> 8 = 64
		// entries, so every image spans one full 64-entry row. Example: x = 50 gives 25 pixels ×
		// 655 = 16375, ending at entry 63.
		int paletteStep = 0x8000 / xEnd;
                // xEnd runs from 50 on the first cell to 2482 on the last.
              
                    for(int v = 0; v < 1; v += 1)
                    {
                    int paletteRow;
                    // Wraps the row index into 0..15 by repeated subtraction.
                    for(paletteRow = startRow + v; paletteRow >= 16; paletteRow -= 16);
                    // Start of the chosen 64-entry row, shifted left 8 for the fixed-point
                    // fraction.
                    int palettePos = paletteRow * 64 << 8;
                    int vPos = v * xEnd >> 1;
                    
                    for(int pixelDistance = 0; pixelDistance < imageWidth; pixelDistance++)
                    {
                    int pixelColor = paletteColors[palettePos >> 8];
                    // blend with the next palette entry unless at the end of a 64-entry row
                    if(((palettePos >> 8) + 1) % 64 != 0)
                    {
                        int nextEntryColor = paletteColors[(palettePos >> 8) + 1];
                        // The low 8 bits of palettePos, the fraction between two entries, serve as the
                        // blend weight.
                        pixelColor = blendColor(nextEntryColor, pixelColor, palettePos & 255);
                    }
                    pixelColor = blendColor(tintColor, pixelColor, tintWeight);
                    pixelColor = brighten(pixelColor, shadeOffset);
                    rowPixels[vPos + pixelDistance] = pixelColor;
                    
                    palettePos += paletteStep;
                }

		}
		// Each image is xEnd/2 pixels wide and one pixel tall, taken from the start of
		// pixelBuffer, which is reused for the next cell.
		strips[cellIndex++] = BaseCanvas.createImage(pixelBuffer, xEnd >> 1, 1, false);
		}

	}
	
	private static void loadStageTrack() {
		try {
			// Every read below advances one sequential stream, so each discarded read or skip is
			// needed to stay aligned with the file layout.
			BaseCanvas.openPack("/4");

			BaseCanvas.selectSection(stageIndex);
			headerValues = new int[17];
			headerValues[8] = BaseCanvas.readByte() & 255;
			headerValues[9] = readColor();
			headerValues[10] = readColor();
			readColor();
			headerValues[11] = readColor();
			headerValues[12] = readColor();
			headerValues[13] = readColor();
			headerValues[14] = readColor();
			
			dimThreshold = BaseCanvas.readShort();
			// levelCount == 1 takes headerValues[2..3] from the second byte pair instead of the
			// first.
			if (levelCount == 1) {
				BaseCanvas.skip(2);
				headerValues[2] = readSignedByte();
				headerValues[3] = readSignedByte();
			} else {
				headerValues[2] = readSignedByte();
				headerValues[3] = readSignedByte();
				BaseCanvas.skip(2);
			}
			headerValues[4] = BaseCanvas.readShort();
			headerValues[5] = BaseCanvas.readShort();
			headerValues[6] = BaseCanvas.readShort();
			headerValues[7] = BaseCanvas.readShort();
			roadHalfWidth = BaseCanvas.readShort();
			shoulderWidth = BaseCanvas.readShort();
			speedLineColorA = readColor();
			speedLineColorB = readColor();
			// laneCount is the high nibble (0..15) of a byte. A value of 0 makes the next division
			// throw, which the catch below swallows. Example: roadHalfWidth 100 and laneCount 4 give
			// laneWidth 50 and cellOffset -75, the centre of the first cell in -100..100.
			laneCount = (byte) (((byte) BaseCanvas.readByte() & 240) >> 4);
			laneWidth = (roadHalfWidth << 1) / laneCount;
			cellOffset = -roadHalfWidth + laneWidth / 2;
			bottomFillColor = readColor();
			effectTintColor = readColor();
			readColor();
			readColor();
			readColor();
			readColor();
			readColor();

			BaseCanvas.readShort();
			BaseCanvas.readShort();
			BaseCanvas.readShort();
			BaseCanvas.readShort();

			BaseCanvas.skip(6);
			headerValues[15] = readColor();
			headerValues[16] = readColor();

			effectCount = BaseCanvas.readByte() & 0xff;
			if ( effectCount != 0 ) {
				for ( int h = 0; h < effectCount; ++h )
					BaseCanvas.skip( 4 );
			}
			BaseCanvas.readShort();
			darkenRatioHigh = BaseCanvas.readByte() & 255;
			darkenRatioLow = BaseCanvas.readByte() & 255;
			lightenRatio = BaseCanvas.readByte() & 255;
			borderTypeCount = BaseCanvas.readShort();

			if (borderTypeCount > 0) {
				borderWidths = new int[borderTypeCount];
				borderSides = new byte[borderTypeCount];
				borderColors = new int[borderTypeCount][2];
				for (int borderType = 0; borderType < borderTypeCount; borderType++) {
					borderWidths[borderType] = BaseCanvas.readShort();
					borderSides[borderType] = (byte) BaseCanvas.readByte();
					for (int parity = 0; parity < 2; parity++) {
						borderColors[borderType][parity] = readColor();
					}
				}
			}

			regionCount = BaseCanvas.readByte() & 255;
			if (regionCount > 0) {
				// With levelCount == 1 the second coordinate pair replaces the first; otherwise
				// the second pair is read and dropped.
				regionData = new int[regionCount << 3];
				for (int j2 = 0; j2 < regionCount; j2++) {
					regionData[j2 << 3] = readColor();
					regionData[(j2 << 3) + 1] = readColor();
					if (levelCount == 1) {
						regionData[j2 << 3] = readColor();
						regionData[(j2 << 3) + 1] = readColor();
					} else {
						readColor();
						readColor();
					}
					regionData[(j2 << 3) + 2] = BaseCanvas.readByte() & 255;
					regionData[(j2 << 3) + 3] = BaseCanvas.readByte() & 255;
					regionData[(j2 << 3) + 4] = BaseCanvas.readByte() & 255;
					regionData[(j2 << 3) + 5] = BaseCanvas.readByte() & 255;
					regionData[(j2 << 3) + 6] = BaseCanvas.readByte() & 255;
					regionData[(j2 << 3) + 7] = BaseCanvas.readByte() & 255;
				}

			}

			sampleCount = BaseCanvas.readShort();
			if (sampleCount > 0) {
				flagBytes = new byte[sampleCount];
				attrShorts = new short[sampleCount];
				for (int k2 = 0; k2 < sampleCount; k2++) {
					flagBytes[k2] = (byte) BaseCanvas.readByte();
					attrShorts[k2] = (short) BaseCanvas.readShort();
				}
			}

			// skip the data of the preceding tracks
			for ( int track = 0; track < channelCount; ++track ) {
				// A skipped track takes 4 header bytes plus 8 + segmentCount × (6 + 2 ×
				// objectsPerSegment) bytes. Example: 100 segments with 4 objects each gives 8 +
				// 1400 = 1408 bytes.
				segmentCount = BaseCanvas.readShort();
				objectsPerSegment = BaseCanvas.readByte() & 0xff;
				BaseCanvas.readByte();

				BaseCanvas.skip( 8 + segmentCount * ( 3 + ( objectsPerSegment << 1 ) + 1 + 1 + 1 ) );
			}

			segmentCount = BaseCanvas.readShort();
			marginY = animTiming * segmentCount;

			objectsPerSegment = BaseCanvas.readByte() & 255;
			// Two bytes are read; only the second is kept.
			objectsPerSegment = BaseCanvas.readByte() & 255;
			firstTrack = headerValues[0] = BaseCanvas.readByte() & 255;
			hudLayerIndex = headerValues[1] = BaseCanvas.readByte() & 255;
			carX = carOffset = readSignedShort();

			int rangeCount = BaseCanvas.readByte() & 255;

			channelMap = new byte[ segmentCount  ];
			// Read channelMap from the file.
			

			// Each range fills begin..end inclusive; later ranges overwrite earlier ones. An end
			// of segmentCount or more throws and ends loading through the catch.
			for ( int rangeIndex = 0; rangeIndex < rangeCount; ++rangeIndex ) {
				byte channel = (byte)BaseCanvas.readByte();
                                int begin = BaseCanvas.readShort();
				int end = BaseCanvas.readShort();
				BaseCanvas.readByte();

				for ( int arrayFill = begin; arrayFill <= end; ++arrayFill )
					channelMap[ arrayFill ] = channel;
			}

			segmentCurve = new int[segmentCount];
			segmentPitch = new int[segmentCount];
			segmentLanes = new byte[segmentCount];
			for (int i3 = 0; i3 < segmentCount; i3++) {
				int curveDegrees = BaseCanvas.readByte();
				// Converts the unsigned byte to signed, so 200 becomes -56.
				if (curveDegrees > 127) {
					curveDegrees -= 256;
				}
				// degrees to angle units
				segmentCurve[i3] = (curveDegrees * BaseCanvas.fullCircle) / 360;

				int pitchLanes = BaseCanvas.readShort();
				// Bits 7..11 form a signed 5-bit value (-16..15) and bits 0..6 go to segmentLanes.
				// Example: 0x0F85 yields 31, hence -1, and flags 5.
				int pitchDegrees = pitchLanes >> 7 & 0x1f;
				if (pitchDegrees > 15) {
					pitchDegrees -= 32;
				}
				segmentPitch[i3] = (pitchDegrees * BaseCanvas.fullCircle) / 360;
				segmentLanes[i3] = (byte) (pitchLanes & 0x7f);
			}

			for (int i3 = 0; i3 < segmentCount; i3++) {
				readSignedByte();
			}

			BaseCanvas.skip(1);
			// Count of shorts to skip.
			int skippedShorts = readSignedShort();
			if (skippedShorts > 0) {
				BaseCanvas.skip(skippedShorts << 1);
			}

			edgeLeftIndex = new int[segmentCount];
			edgeRightIndex = new int[segmentCount];

			for ( int edgeSegment = 0;edgeSegment < segmentCount; ++edgeSegment) {
				edgeLeftIndex[ edgeSegment ] = BaseCanvas.readByte() & 0xff;
				edgeRightIndex[ edgeSegment ] = BaseCanvas.readByte() & 0xff;

			}
			segmentSurfaces = new byte[ segmentCount << 1 ];
			for ( int pairSegment = 0; pairSegment < segmentCount; ++pairSegment) {
				segmentSurfaces[ pairSegment << 1 ] = (byte) BaseCanvas.readByte();
				segmentSurfaces[ ( pairSegment << 1 ) + 1 ] = (byte) BaseCanvas.readByte();
			}

			segmentObjects = new int[ segmentCount * objectsPerSegment ];
			objectParams = new short[ segmentCount * objectsPerSegment ];
			objectHeights = new short[ segmentCount * objectsPerSegment ];
			frameLoaded = new boolean[373];

			// Object records fill the free slots of segment passes / objectsPerSegment; with 4
			// slots, record 9 belongs to segment 2. A zero id takes only 4 bytes, while other
			// records carry 5 more bytes. frameLoaded is indexed by the low 16 bits, so ids of 373
			// or more throw.
			for (int objectRecord = 0; objectRecord < segmentObjects.length; objectRecord++) {
				int objectWord = BaseCanvas.readInt();
				int recordSegment = objectRecord / objectsPerSegment;

				if ( objectWord != 0 ) {
					// objects of another area are skipped
					if ( ( ( objectWord >> 28 ) & 0xf ) == 1 && areaIndex != ( ( objectWord >> 24 ) & 0xf ) ) {
						BaseCanvas.skip( 5 );
						continue;
					}

					// find next empty slot
					for ( int item = 0; item < objectsPerSegment; ++item ) {
						if ( segmentObjects[ ( recordSegment * objectsPerSegment ) + item ] == 0 ) {
							segmentObjects[ ( recordSegment * objectsPerSegment ) + item ] = objectWord;

							// only load one of the following if this isnt a tile object
							if ( ( ( objectWord >> 28 ) & 0xf ) != 10 ) {
								frameLoaded[ objectWord & 0xffff ] = true;

								objectParams[ ( recordSegment * objectsPerSegment ) + item ] = (short) BaseCanvas.readShort();
								objectHeights[ ( recordSegment * objectsPerSegment ) + item] = (short) BaseCanvas.readShort();

								BaseCanvas.skip( 1 );
							} else {
								BaseCanvas.skip( 5 );
							}
							break;
						}
						else if ( item == ( objectsPerSegment - 1 ) ) {
							BaseCanvas.skip( 5 );
						}
					}
				}
			}
			
			segmentBorders = new byte[segmentCount];
			for (int k = 0; k < segmentCount; k++) {
				segmentBorders[k] = (byte) BaseCanvas.readByte();
			}
			colorBytes = new byte[segmentCount];
			for (int l = 0; l < segmentCount; l++) {
				colorBytes[l] = (byte) BaseCanvas.readByte();
			}
			
			// Shape lists of count × 4 signed shorts are read only to advance the stream.
			int listCount = BaseCanvas.readByte() & 255;

			if ( listCount > 0 ) {
				short shapeLists[][] = new short[listCount][];
				for (int i6 = 0; i6 < listCount; i6++) {
					shapeLists[i6] = new short[(BaseCanvas.readByte() & 255) << 2];
					for (int j6 = 0; j6 < shapeLists[i6].length; j6++) {
						shapeLists[i6][j6] = (short) readSignedShort();
					}

				}
			}

			listCount = BaseCanvas.readShort();
			if (listCount > 0) {
				BaseCanvas.skip(listCount << 2);
			}

			currentSprite = BaseCanvas.readByte() & 255;
			
			skyAnim = BaseCanvas.readByte() & 255;

			skyBaseY = readSignedShort();

			endFrame = (currentSprite + 1);
			baseY = readSignedShort();
			int firstShortCount = readSignedShort();
			if (firstShortCount > 0) {
				// Reads four shorts per step, so firstShortCount counts shorts rounded up to a multiple of 4:
				// 6 reads 8.
				for (int firstShort = 0; firstShort < firstShortCount; firstShort += 4) {
					readSignedShort();
					readSignedShort();
					readSignedShort();
					readSignedShort();
				}
			}

			int secondShortCount = readSignedShort();
			if (secondShortCount > 0) {
				for (int secondShort = 0; secondShort < secondShortCount; secondShort += 4) {
					readSignedShort();
					readSignedShort();
					readSignedShort();
					readSignedShort();
				}
			}
			BaseCanvas.closePack();

			// load the sprites in
			BaseCanvas.openPack( "/10" );

			// These four slots must be loaded before sprites[currentSprite] is read below.
			loadSpriteSlot( currentSprite, false );
			loadSpriteSlot( endFrame, false );

			loadSpriteSlot( firstTrack, false );
			loadSpriteSlot( hudLayerIndex, false );

			BaseCanvas.closePack();

			// xMin, yMin, xMax, yMax
			int[] aabb = new int[ 4 ];
			SpriteSheet layer = sprites[ currentSprite ];
			layer.getFrameRect( aabb, skyAnim, 0, 0, 0, false );

			// spanWidth and trackWidth both hold the bounds width; skyHeight holds the height.
			spanWidth = aabb[ 2 ] - aabb[ 0 ];
			skyHeight = aabb[ 3 ] - aabb[ 1 ];

			trackWidth = aabb[ 2 ] - aabb[ 0 ];
			offsetY = aabb[ 3 ];

			scrollOffset = 0;
			// Width per degree in 12-bit fixed point: a width of 720 gives (720<<12)/360 = 8192,
			// that is 2.0.
			scaleFactor = ( spanWidth << 12 ) / 360;
			stepY = ( trackWidth << 12 ) / 360;

			// place the stage's tiles into the last free slot of their track
			for (int i3 = 0; i3 < blockTileCounts[stageIndex][areaIndex]; i3++) {
				// Each block tile record is nine ints; entry 4 is the segment and entry 1 the
				// frame id.
				int tileSegment = trackTiles[stageIndex][areaIndex][i3 * 9 + 4];
				int tileId = trackTiles[stageIndex][areaIndex][i3 * 9 + 1];
				frameLoaded[tileId & 0xffff] = true;
				// The type nibble is 1 and the low bits hold the tile index, so tile 2 gets
				// 0x10000002.
				int marker = 0x10000000 + i3;
				// Takes the last slot whose type is not 1, overwriting any object there. If every
				// slot holds type 1, the tile is not placed.
				for (int i6 = objectsPerSegment - 1; i6 >= 0; i6--) {
					int slotObject = segmentObjects[tileSegment * objectsPerSegment + i6];
					if ((slotObject >> 28 & 0xf) != 1) {
						segmentObjects[tileSegment * objectsPerSegment + i6] = marker;
						break;
					}
				}
			}
		} catch (Exception exception) {
			// On failure, fields read before the error keep their new values and the rest keep
			// whatever they held before.
			exception.printStackTrace();
		}
	}
    /**
     * Seventeen values; [0] and [1] mirror firstTrack and hudLayerIndex, and [5] is buildFrames'
     * divisor.
     * Read at indices 2, 3, 9, 10, 11 and 13 by the load steps, and released first by unloadLevel.
     */
    private static int[] headerValues;
    private static int[] paletteData;
    private static Image loadedImage;
    private static int bottomFillColor;
    private static int effectTintColor;
    /**
     * extra per-frame entries (5 shorts/entry)
     * Frames marked false are not read at all, so their frameCommands and frameExtra entries stay
     * null.
     */
    private static boolean[] frameLoaded;
    private static byte[] flagBytes;
    private static short[] attrShorts;
    private static byte[] colorBytes;
    /**
     * Two bytes per segment, at index 2 × segment and 2 × segment + 1.
     */
    static byte segmentSurfaces[];
    private static int stepY;
    private static int endFrame;
    private static int trackWidth;
    private static int firstTrack;
    private static int hudLayerIndex;
    private static int carX;
    private static int carOffset;

    /**
     * This part does three jobs: it parses the per-frame command script
     * resource into frameCommands and frameExtra, tracks score progress through 30 level thresholds
     * with bonus and item unlocks, and draws palette-indexed sprites, scaled and mirrored, into
     * pixelBuffer before passing them to drawRgb. The progress methods share baseScore, levelIndex,
     * levelBarFill, energy and the state-byte arrays. advanceLevel sets the bar target, and stepProgress
     * then moves the bar toward it. Unlocks append codes per category through queueEvent into
     * pageItems. All sprite entry points go through drawSpriteCore, which reads geometry from
     * costTable and pixels from either bankPixels with a palette or fallbackPixels.
     */

    static int spareCount;
    private static int[][][] altPalettes;
    private static boolean levelChanged;
    private static int objectFrameCount;
    static short[][] frameExtra;
    private static boolean[] specialFrames = null;

    /**
     * Each flagged frame's record is read in a fixed field order, so every skipped field must
     * consume exactly its byte count or all later fields fall out of step. An exception is printed
     * and the loop moves on to the next frame, keeping whatever was already stored.
     */
    private static void loadFrames() {
        BaseCanvas.openPack("/36");
        // The count is fixed, so the following guard always passes and all three arrays get 373
        // slots.
        objectFrameCount = 373;
        if (objectFrameCount > 0) {
            frameCmdCounts = new short[objectFrameCount];
            frameCommands = new short[objectFrameCount][][];
            frameExtra = new short[objectFrameCount][];
            for (int i = 0; i < objectFrameCount; i++) {
                if (frameLoaded[i]) {
                    int frame = i;
                    try {
                        BaseCanvas.selectSection(frame);
                        // Position values are read only into this local array, so for the loaded
                        // state they just advance the stream past the block.
                        short[][] positions = new short[frame + 1][];
                        BaseCanvas.readShort();
                        // read positions
                        positions[frame] = new short[(short) (BaseCanvas.readByte() & 0xff)];
                        for (int k = 0; k < positions[frame].length; k++)
                            positions[frame][k] = (short) BaseCanvas.readShort();
                        // read extra entries
                        int extraCount;
                        if ((extraCount = BaseCanvas.readByte() & 0xff) > 0) {
                            // Each extra entry is five shorts, so an extraCount of 3 reads 15
                            // shorts.
                            frameExtra[frame] = new short[extraCount * 5];
                            for (int k = 0; k < frameExtra[frame].length; k++)
                                frameExtra[frame][k] = (short) BaseCanvas.readShort();
                        }
                        int shakeCount;
                        // Shake values are read past and never stored.
                        if ((shakeCount = BaseCanvas.readByte() & 0xff) > 0) {
                            for (int k = 0; k < shakeCount; k++)
                                BaseCanvas.readShort();
                        }
                        // skipped groups of 2-byte entries
                        byte groupCount;
                        // Group and entry counts are signed bytes; each group carries its own
                        // count of 2-byte entries that are skipped.
                        if ((groupCount = (byte) BaseCanvas.readByte()) > 0) {
                            for (int g = 0; g < groupCount; g++) {
                                byte entryCount = (byte) BaseCanvas.readByte();
                                for (int e = 0; e < entryCount; e++)
                                    BaseCanvas.skip(2);
                            }
                        }
                        byte groupCount2 = (byte) BaseCanvas.readByte();
                        for (int g = 0; g < groupCount2; g++) {
                            byte entryCount = (byte) BaseCanvas.readByte();
                            for (int e = 0; e < entryCount; e++)
                                BaseCanvas.skip(2);
                        }
                        BaseCanvas.skip(1);
                        BaseCanvas.skip(1);
                        BaseCanvas.skip(1);
                        // script length
                        frameCmdCounts[frame] = (short) BaseCanvas.readShort();
                        frameCommands[frame] = new short[frameCmdCounts[frame]][];
                        int flagIndex = 0;
                        for (int cmdIndex = 0; cmdIndex < frameCmdCounts[frame]; cmdIndex++) {
                            short[] cmd;
                            byte type;
                            // Type 0 keeps three unsigned bytes in slots 1 to 3.
                            if ((type = (byte) BaseCanvas.readByte()) == 0) {
                                cmd = frameCommands[frame][cmdIndex] = new short[4];
                                cmd[0] = (short) type;
                                cmd[1] = (short) (BaseCanvas.readByte() & 0xff);
                                cmd[2] = (short) (BaseCanvas.readByte() & 0xff);
                                cmd[3] = (short) (BaseCanvas.readByte() & 0xff);
                            } else if (type == 7) {
                                cmd = frameCommands[frame][cmdIndex] = new short[4];
                                cmd[0] = (short) type;
                                // Type 7 carries two byte triples: the second is kept when
                                // levelCount is 1, otherwise the first, and the other triple is
                                // skipped.
                                if (levelCount == 1) {
                                    BaseCanvas.skip(3);
                                    cmd[1] = (short) (BaseCanvas.readByte() & 0xff);
                                    cmd[2] = (short) (BaseCanvas.readByte() & 0xff);
                                    cmd[3] = (short) (BaseCanvas.readByte() & 0xff);
                                } else {
                                    cmd[1] = (short) (BaseCanvas.readByte() & 0xff);
                                    cmd[2] = (short) (BaseCanvas.readByte() & 0xff);
                                    cmd[3] = (short) (BaseCanvas.readByte() & 0xff);
                                    BaseCanvas.skip(3);
                                }
                            } else if ((type == 10) || (type == 11)) {
                                // Types 10, 11, 13 and 12 are consumed (6, 14 and 12 bytes)
                                // without storing a command, so their slots in
                                // frameCommands[frame] stay null and readers must tolerate null
                                // rows.
                                BaseCanvas.skip(6);
                            } else if (type == 1) {
                                // Types 1, 3 and 8 store seven shorts in slots 2 to 8 and leave
                                // slot 1 at 0.
                                cmd = frameCommands[frame][cmdIndex] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) BaseCanvas.readShort();
                            } else if (type == 13) {
                                BaseCanvas.skip(14);
                            } else if (type == 2) {
                                // Type 2 reads ten shorts into slots 2 to 11, then a flag word
                                // into slot 1; flag bit 0x1000 or 0x400 marks specialFrames at the
                                // current flagIndex.
                                cmd = frameCommands[frame][cmdIndex] = new short[12];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 11; k++)
                                    cmd[k] = (short) BaseCanvas.readShort();
                                cmd[1] = (short) BaseCanvas.readShort();
                                if ((cmd[1] & 0x1000) != 0 || (cmd[1] & 0x400) != 0) {
                                    // flagIndex comes from the most recent type-5 command in this
                                    // frame and is 0 before the first one.
                                    specialFrames[flagIndex & 0xffff] = true;
                                }
                            } else if (type == 3) {
                                cmd = frameCommands[frame][cmdIndex] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) BaseCanvas.readShort();
                            } else if (type == 8) {
                                cmd = frameCommands[frame][cmdIndex] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) BaseCanvas.readShort();
                                specialFrames[flagIndex & 0xffff] = true;
                            } else if (type == 12) {
                                BaseCanvas.skip(12);
                            } else if (type == 5) {
                                cmd = frameCommands[frame][cmdIndex] = new short[5];
                                cmd[0] = (short) type;
                                // Each int is split into low and high shorts; first = 0x00020003
                                // gives cmd[1] = 3 and cmd[2] = 2, and flagIndex takes the second
                                // int when levelCount is 1.
                                int first = BaseCanvas.readInt();
                                int second = BaseCanvas.readInt();
                                flagIndex = levelCount == 1 ? second : first;
                                cmd[1] = (short) (first);
                                cmd[2] = (short) (first >> 16);
                                cmd[3] = (short) (second);
                                cmd[4] = (short) (second >> 16);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        // Reached after every frame, including failed ones, because exceptions are caught inside
        // the loop.
        BaseCanvas.closePack();
    }

    /**
     * Turns every state value of 3 back into 1 across bonusFlags, levelFlags and upgradeStates, sets
     * carStates from index 1 onward to 1, then reloads the menu icons.
     */
    private static void resetStates() {
        // Index 0 of carStates is left untouched, and the other entries become 1 whatever their old
        // value.
        for (int i = 1; i < carStates.length; i++)
            carStates[i] = 1;
        for (int i = 0; i < bonusFlags.length; i++) {
            if (bonusFlags[i] == 3)
                bonusFlags[i] = 1;
        }
        for (int i = 0; i < levelFlags.length; i++) {
            for (int j = 0; j < levelFlags[i].length; j++) {
                if (levelFlags[i][j] == 3)
                    levelFlags[i][j] = 1;
            }
        }
        for (int i = 0; i < upgradeStates.length; i++) {
            for (int j = 0; j < upgradeStates[i].length; j++) {
                for (int k = 0; k < upgradeStates[i][j].length; k++) {
                    if (upgradeStates[i][j][k] == 3)
                        upgradeStates[i][j][k] = 1;
                }
            }
        }
        loadMenuIcons();
    }

    /**
     * Looks only at column 1 of each row and returns true at the first row where that value is not
     * 3; an empty levelFlags gives false.
     */
    private static boolean hasPendingStates() {
        for (int i = 0; i < levelFlags.length; i++) {
            if (levelFlags[i][1] != 3) return true;
        }
        return false;
    }

    /**
     * Counts the entries of the given row that are not 3; the row must exist.
     */
    private static int countActiveStates(int row) {
        int count = 0;
        for (int j = 0; j < levelFlags[row].length; j++) {
            if (levelFlags[row][j] != 3) count++;
        }
        return count;
    }

    private static void advanceLevel() {
        int previous = levelIndex;
        // levelChanged is only ever set here, never cleared, so callers must reset it after
        // handling the change.
        if ((levelIndex = findLevelIndex(baseScore)) > previous)
            levelChanged = true;
        // Clamping to 29 keeps idx and idx-1 inside levelSizes once the score passes the last
        // threshold (levelIndex 30); findLevelIndex never returns below 1, so idx-1 is at least 0.
        int idx = levelIndex < 30 ? levelIndex : 29;
        // Multiplying before dividing keeps integer precision: with levelSizes[4] = 100,
        // levelSizes[5] = 200 and baseScore 150, the bar value is 240*50/100 = 120. A band wider
        // than about 8.9 million overflows the int product.
        levelBarFill = 240 *
                (baseScore - levelSizes[idx - 1]) / (levelSizes[idx] - levelSizes[idx - 1]);
        // Bonus k unlocks when its state is 3 and the level reaches menuData[k][3]: the state
        // becomes 0, event category 4 gets k, and energy rises by 4.
        for (int k = 0; k < bonusFlags.length; k++) {
            if (bonusFlags[k] == 3
                    && levelIndex >= menuData[k][3]) {
                bonusFlags[k] = 0;
                queueEvent(4, k);
                energy += 4;
            }
        }
        // Integer division, so energy 53 gives rankIndex = 2.
        rankIndex = energy / 25;
    }

    /**
     * Linear search for the first threshold above the score, starting at index 1; with thresholds
     * 0, 100, 250 a score of 120 gives 2, and a score at or above levelSizes[29] gives 30.
     */
    private static int findLevelIndex(int scoreValue) {
        int result = 30;
        for (int k = 1; k < 30; k++) {
            if (scoreValue < levelSizes[k]) {
                result = k;
                break;
            }
        }
        return result;
    }

    /**
     * Moves the bar 4 units per call toward the target computed as in advanceLevel, returning
     * false while still moving and true once it reaches the target, so callers repeat it until
     * true.
     */
    private static boolean stepProgress() {
        int levelIndexSafe = (levelIndex < 30) ? levelIndex : 29;
        int targetProgress = 240
                * (baseScore - levelSizes[levelIndexSafe - 1])
                / (levelSizes[levelIndexSafe] - levelSizes[levelIndexSafe - 1]);
        // Converts the bar back to score units in the band: levelBarFill = 60 in a band of 200 gives
        // 60*200/240 = 50.
        progressInLevel = (levelBarFill += 4)
                * (levelSizes[levelIndexSafe] - levelSizes[levelIndexSafe - 1]) / 240;
        // A full bar moves to the next level and restarts at 0 unless that is level 30; the target
        // for this call still uses the old band.
        if ((levelBarFill >= 240) && (levelIndex < 30)) {
            if (++levelIndex < 30) levelBarFill = 0;
            levelChanged = true;
        }
        // Clamps to the target, so a target of 120 is reached on the 30th call from 0, and
        // progressInLevel is then set exactly from baseScore.
        if (levelBarFill >= targetProgress) {
            levelBarFill = targetProgress;
            progressInLevel = baseScore - levelSizes[levelIndexSafe - 1];
            return true;
        }
        return false;
    }

    /**
     * Picks this tick's income into scoreRows[0][1] from the first active effect in the order 5,
     * 4, 2, otherwise by player.racePosition, adds it and distanceBias to gold, then unlocks every
     * upgradeStates item whose threshold is met.
     */
    private static void updateAttributes() {
        int ammoColumn;
        if (isTopActive(5, false) && player.racePosition == 0) {
            scoreRows[0][1] = armorTable[stageIndex][1];
        } else if (isTopActive(4, false)) {
            // Under effect 4 the value changes only while blinkState is true; otherwise the
            // previous value stays and is added to gold again.
            if (blinkState)
                scoreRows[0][1] = durationAlt[stageIndex][1];
        } else if (isTopActive(2, false) && player.racePosition < 3) {
            // comboCount 0 to 3 selects column 3 down to 0; a comboCount above 3 keeps the
            // previous value.
            if ((ammoColumn = 3 - comboCount) >= 0)
                scoreRows[0][1] = ammoTable
                        [findBestIndex(activeMask)][ammoColumn];
        } else if (player.racePosition < 3) {
            scoreRows[0][1] = ammoTable[findBestIndex(activeMask)][player.racePosition];
        }
        gold += scoreRows[0][1];
        gold += distanceBias;
        // Thresholds are compared against gold plus distanceBase, not gold alone.
        long goldTotal = gold + distanceBase;
        for (int group = 0; group < upgradeStates.length; group++) {
            for (int item = 0; item < upgradeStates[group].length; item++) {
                // An item fires when the sum reaches modifierTable[group][item][1] and its first
                // state byte is 3; clearing all its bytes to 0 makes it fire only once. The event
                // code puts group in the high 16 bits, so group 2, item 5 gives 131077.
                if ((goldTotal >= (modifierTable[group][item][1]))
                        && (upgradeStates[group][item][0] == 3)) {
                    queueEvent(3, (group << 16) + item);
                    energy++;
                    for (int k = 0; k < upgradeStates[group][item].length;
                         k++)
                        upgradeStates[group][item][k] = (byte) 0;
                }
            }
        }
    }

    /**
     * Adds stepAmount to cappedPair[0], capped at cappedPair[1], and returns true once the cap is reached; zero or negative
     * stepAmount jumps straight to the cap. With {7, 10}, stepAmount = 2 gives 9 and false, and stepAmount = 5 gives 10 and
     * true.
     */
    private static boolean advanceClamped(int[] cappedPair, int stepAmount) {
        if (stepAmount <= 0) {
            cappedPair[0] = cappedPair[1];
            return true;
        }
        cappedPair[0] += stepAmount;
        if (cappedPair[0] >= cappedPair[1]) {
            cappedPair[0] = cappedPair[1];
            return true;
        }
        return false;
    }

    /**
     * Category eventCategory must be 0 to 4; value goes into the first -1 slot, and when all ten slots are
     * taken it is dropped without notice.
     */
    private static void queueEvent(int eventCategory,
                                   int value) {
        if (pageItems == null) pageItems = new int[5][];
        if (pageItems[eventCategory] == null) {
            pageItems[eventCategory] = new int[10];
            for (int k = 0; k < pageItems[eventCategory].length; k++)
                pageItems[eventCategory][k] = -1;
        }
        for (int k = 0; k < pageItems[eventCategory].length; k++) {
            if (pageItems[eventCategory][k] == -1) {
                pageItems[eventCategory][k] = value;
                break;
            }
        }
    }

    /**
     * frameInfo 0 means frame 0 with palette 0.
     */
    static void drawSprite(int spriteId, int scale, int x, int y,
                           int flags) {
        drawSpriteCore(spriteId, scale, scale, x, y, flags, 0, false);
    }

    /**
     * frameInfo packs the frame in bits 8 to 15 and the palette in bits 0 to 3; mirroring comes
     * from flags bits 0 and 1.
     */
    static void drawSpriteMirrored(int spriteId, int scale, int x,
                                   int y, int flags, int frameInfo) {
        drawSpriteCore(spriteId, scale, scale, x, y, flags,
                frameInfo, false);
    }

    /**
     * Draws with blend on, so alpha comes from a second palette.
     */
    static void drawSpriteScaled(int spriteId, int scale, int x, int y,
                                 int flags, int unused, boolean unusedFlag) {
        drawSpriteCore(spriteId, scale, scale, x, y, flags, 0, true);
    }

    /**
     * Scales the sprite box corners to screen size, clips horizontally, resamples source rows and
     * columns in 20.12 fixed point into pixelBuffer packed at the clipped width, then draws that
     * block once.
     */
    private static void drawSpriteCore(int spriteId, int scaleX, int scaleY, int x,
                                int y, int flags, int frameInfo, boolean blend) {
        // frameInfo 0x0302 gives frame 3 and palette 2.
        int frame = frameInfo >> 8 & 0xff;
        if (!frameIsAlt[spriteId]) frame = 0;
        int palIndex = frameInfo & 0xf;
        int[]  palMain = null;
        byte[] sprPixels = null;
        int[]  palSub = null;
        int[]  flatLine = null;
        if ((bankPixels[spriteId] != null) && (bankPixels[spriteId][frame] != null)) {
            if (frameIsAlt[spriteId]) {
                // An out-of-range palette index falls back to palette 0 of the bank.
                if (palIndex > altPalettes[frameBankIndex[spriteId]].length - 1)
                    palIndex = 0;
                palMain = altPalettes[frameBankIndex[spriteId]][palIndex];
                // The blend alpha source is palette 0 of the bank for alt sprites and palette 1
                // otherwise.
                if (blend) palSub = altPalettes[frameBankIndex[spriteId]][0];
            } else {
                if (palIndex > animationFrames[frameBankIndex[spriteId]].length - 1)
                    palIndex = 0;
                palMain = animationFrames[frameBankIndex[spriteId]][palIndex];
                if (blend) palSub = animationFrames[frameBankIndex[spriteId]][1];
            }
            sprPixels = bankPixels[spriteId][frame];
        } else
            flatLine = fallbackPixels[spriteId];
        int sprW = costTable[spriteId][frame][0] & 0xff;
        int sprH = costTable[spriteId][frame][1] & 0xff;
        int hotX = costTable[spriteId][frame][2];
        int hotY = costTable[spriteId][frame][3];
        if (frameIsAlt[spriteId]) hotY = -sprH;
        int  drawLeft;
        int  colStep;
        int  startCol;
        int  drawTop;
        int  startRow;
        int  yInc;
        int  drawW;
        int  drawH;
        int  rightOff = 0;
        int  leftOff = 0;
        // Each corner is scaled on its own and the size is taken from the difference, so edges of
        // adjacent sprites round the same way.
        int vX1 = BaseCanvas.fixedToInt(hotX * scaleX);
        int vY1 = BaseCanvas.fixedToInt(hotY * scaleY);
        int vX2 = BaseCanvas.fixedToInt((hotX + sprW) * scaleX);
        int vY2 = BaseCanvas.fixedToInt((hotY + sprH) * scaleY);
        drawW = vX2 - vX1;
        drawH = vY2 - vY1;
        // A sprite that scales to zero width or height draws nothing, which also keeps the later
        // divisions by drawW and drawH safe.
        if (drawW == 0) return;
        if (drawH == 0) return;
        // leftOff and rightOff count screen pixels cut at each side: x = 230, vX1 = 0 and drawW =
        // 20 give rightOff 10.
        if ((flags & 0x1) == 0) {
            if (x + drawW + vX1 > screenWidth)
                rightOff = x + drawW + vX1 - screenWidth;
            if (x + vX1 < 0) {
                leftOff = -(x + vX1);
                x = -vX1;
            }
            startCol = 0;
            colStep = 1;
            drawLeft = x + vX1;

        } else {
            // horizontally mirrored
            if (x - vX1 > screenWidth)
                leftOff = x - vX1 - screenWidth;
            // When mirrored, the box extends left of x, so a cut at the left edge becomes rightOff
            // and shifts x right by that amount.
            if (x - drawW - vX1 < 0) {
                rightOff = -(x - drawW - vX1);
                x += rightOff;
            }

            // Mirrored rows are written from their right end leftward in the packed buffer.
            startCol = (drawW - 1) - leftOff - rightOff;
            colStep = -1;
            drawLeft = x - (vX1 + drawW);
        }
        // Flags bit 1 flips vertically by filling buffer rows from the bottom up.
        if ((flags & 0x2) == 0) {
            startRow = 0;
            yInc = 1;
            drawTop = y + vY1;
        } else {
            // vertically mirrored
            startRow = (drawH - 1);
            yInc = -1;
            drawTop = y - (vY1 + drawH);
        }
        // Blocks of 48000 or more clipped pixels are not drawn at all.
        if ((drawW - leftOff - rightOff) * drawH >= 48000) return;
        if ((drawW - leftOff - rightOff) > 0 && drawH > 0) {
            // source steps in 20.12 fixed point
            int stepX = ((sprW << 12)) / drawW;
            int srcStartX = leftOff * stepX;
            int stepY = ((sprH << 12)) / drawH;
            int srcY = 0;
            // The buffer is packed at the clipped width, so dst starts at the first column to
            // write in the first row to fill.
            int dst = startCol + startRow * (drawW - leftOff - rightOff);
            int rowStride = yInc * (drawW - leftOff - rightOff);
            int srcEndX = (drawW - rightOff) * stepX;
            int skipLine = 0;
            for (int row = 0; row < drawH; row++) {
                int srcRow = srcY >> 12;
                int rowBase = srcRow * sprW;
                int from = srcStartX + (rowBase << 12);
                int to = srcEndX + (rowBase << 12);
                int rowStart = dst;
                // Source rows beyond the sprite are not written and reduce the drawn height
                // through skipLine.
                if ((srcRow < 0) || (srcRow >= sprH)) {
                    if (srcRow >= 0)
                        skipLine++;
                } else if (sprPixels != null) {
                    if (blend) {
                        for (int pos = from; pos < to;
                             pos += stepX) {
                            int index = pos >> 12;
                            // Alpha is the low byte of the palSub entry moved into the top byte,
                            // and RGB comes from the palMain entry.
                            pixelBuffer[dst] =
                                    ((((palSub[sprPixels[index] & 0xff]
                                            & 0xff) << 24)
                                            & (~0xffffff))
                                            + (palMain[sprPixels[index] & 0xff]
                                            & 0xffffff));
                            dst += colStep;
                        }
                    } else {
                        for (int pos = from; pos < to;
                             pos += stepX) {
                            pixelBuffer[dst] =
                                    palMain[sprPixels[pos >> 12] & 0xff];
                            dst += colStep;
                        }
                    }
                } else {
                    for (int pos = from; pos < to;
                         pos += stepX) {
                        pixelBuffer[dst] = flatLine[pos >> 12];
                        dst += colStep;
                    }
                }
                // Restarting from rowStart undoes the in-row steps, so each row begins one packed
                // row below or above the last one.
                dst = rowStart + rowStride;
                srcY += stepY;
            }
            // The packed width serves as both scanline length and draw width, placed at drawLeft
            // and drawTop.
            BaseCanvas.drawRgb(BaseCanvas.graphics, pixelBuffer, 0,
                        drawW - leftOff - rightOff, drawLeft, drawTop,
                        drawW - leftOff - rightOff, drawH - skipLine, true,
                        true, 0, -1, true);
        }
    }

    private static void drawSpriteAt(int bankIndex, int sheetIndex, int sheetFrame) {
        drawFrame(bankIndex, sheetIndex, sheetFrame, null, false);
    }

    /*
     * Builds cached pixel frames from sprite sheets, runs a mission script interpreter with timed
     * waits and skip input, loads per-stage stats into shared tables, plays sounds through
     * SoundManager and generates random key sequences. Everything is static, so all methods share one
     * set of fields: loadScript resets the interpreter and must run before runScript, while
     * checkSkipInput and isCancelPressed are polled to resume or end it. drawFrame reads module pixels
     * from the shared pixelBuffer and files the result under a frame bank in bankPixels or
     * fallbackPixels, with bounds in costTable and palette copies per sprite. buildKeyTable must run
     * before getKeyMask.
     */
    /**
     * Holds only static state, so each field is one global shared by every caller.
     */

    private static boolean isLocked;
    private static boolean isLevelSelect;
    static int missionIndex;
    private static boolean scriptRunning;
    /**
     * -1 means no wait is pending; a value of 0 or more lets runScript apply the pending
     * selections.
     */
    private static long waitTimer;
    private static long waitTimerBase;
    private static boolean timedPause;

    // Renders one sprite frame into a flat pixel buffer and caches it with its bounds.
    private static void drawFrame(int bankIndex, int spriteIndex, int subIndex, int[] unused, boolean alt) {
        // The alt flag switches between the two sheet families; the same choice is made again for
        // each palette below.
        SpriteSheet sheet;
        if (alt) {
            sheet = cachedLayers[spriteIndex];
        } else {
            sheet = sprites[spriteIndex];
        }
        boolean hasKey = false;
        int[] frameBounds = new int[4];
        // Bounds come back as left, top, right, bottom, so {-8, -16, 8, 0} gives a 16 by 16 frame
        // whose top-left sits at (-8, -16).
        sheet.getFrameRect(frameBounds, subIndex, 0, 0, 0, false);
        int minX = frameBounds[0];
        int minY = frameBounds[1];
        int width = frameBounds[2] - frameBounds[0];
        int height = frameBounds[3] - frameBounds[1];
        // Requests a collection before allocating the width * height buffer.
        System.gc();
        int[] framePixels = new int[width * height];
        int pieceCount = sheet.getFrameModuleCount(subIndex);
        // part indexes the per-module arrays for this frame and advances once per module at the
        // end of the loop, drawn or not.
        int part = sheet.frameModuleStart[subIndex];
        if (alt && spriteIndex == 37 || spriteIndex == 41) {
            sheet.setPalette(1);
        }
        // Indexed frames store palette indices, so the background becomes the index of the
        // transparent value; if no palette entry matches, framePixels[0] stays 0 and the background is
        // index 0.
        if (sheet.indexedPixels != null) {
            // fill the frame with the palette index of the transparent colour
            for (int i = 0; i < sheet.palettes[sheet.getPalette()].length; i++) {
                if (16711935 == sheet.palettes[sheet.getPalette()][i]) {
                    framePixels[0] = i;
                    break;
                }
            }
            // Copies framePixels[0] into every slot, walking down from the end so framePixels[0] is read
            // before anything overwrites it.
            for (int i = framePixels.length; i > 0; i--) {
                framePixels[i - 1] = framePixels[0];
            }
        }
        for (int p = 0; p < pieceCount; p++) {
            int piece = sheet.frameModules[part] & 0xFF;
            // Only modules of type 0 are drawn; others are skipped while part still advances.
            if (sheet.getModuleType(piece) == 0) {
                // Offsets are relative to the frame's top-left, so a module at x = -4 with minX =
                // -8 lands in column 4.
                int dx = sheet.frameModuleX[part] - minX;
                int dy = sheet.frameModuleY[part] - minY;
                int flags = sheet.frameModuleFlags[part];
                int pw = sheet.moduleWidth[piece];
                int ph = sheet.moduleHeight[piece];
                boolean flipX = (flags & 1) != 0;
                boolean flipY = (flags & 2) != 0;
                // Three pixel sources are tried in order: decoded indexed data, a prepared module
                // image, or a region cut from the palette image. Only the first keeps hasKey true,
                // which picks the transparency test used by the copy below.
                if (sheet.indexedPixels != null) {
                    sheet.decodeModule(piece);
                    hasKey = true;
                    int total = sheet.getModuleWidth(piece) * sheet.getModuleHeight(piece);
                    // convert colours to palette indices
                    for (int q = 0; q < total; q++) {
                        // Key pixels are left untouched so the copy below still skips them; a
                        // colour with no palette match keeps its raw colour value.
                        if (16711935 != pixelBuffer[q]) {
                            for (int t = 0; t < sheet.palettes[sheet.getPalette()].length; t++) {
                                if (pixelBuffer[q] == sheet.palettes[sheet.getPalette()][t]) {
                                    pixelBuffer[q] = t;
                                    break;
                                }
                            }
                        }
                    }
                } else if (sheet.moduleImages != null && sheet.moduleImages[sheet.getPalette()] != null && sheet.moduleImages[sheet.getPalette()][piece] != null) {
                    copyImageRows(sheet.moduleImages[sheet.getPalette()][piece], pixelBuffer, 0, pw, 0, 0, pw, ph);
                    hasKey = false;
                } else if (sheet.paletteImages != null && sheet.paletteImages[sheet.getPalette()] != null) {
                    int srcX = sheet.moduleX[piece];
                    int srcY = sheet.moduleY[piece];
                    // Cuts the module's rectangle at (moduleX, moduleY) out of the sheet image
                    // before copying its pixels.
                    Image img = Image.createImage(sheet.paletteImages[sheet.getPalette()], srcX, srcY, pw, ph, 0);
                    copyImageRows(img, pixelBuffer, 0, pw, 0, 0, pw, ph);
                    hasKey = false;
                }
                // srcBase always walks pixelBuffer top-down, one pw-wide row at a time; flipY only
                // reverses the destination rows, so with ph = 3 source row 0 lands on row dy + 2.
                int srcBase = 0;
                int stopY = ph;
                int rowStep = 1;
                int y;
                int dstBase;
                if (flipY) {
                    y = ph - 1;
                    stopY = -1;
                    rowStep = -1;
                } else {
                    y = 0;
                }
                while (y != stopY) {
                    dstBase = (dy + y) * width + dx;
                    if (!flipX) {
                        int px = pw;
                        while (px-- > 0) {
                            if (hasKey) {
                                if ((pixelBuffer[srcBase] & 16711935) != 16711935) {
                                    framePixels[dstBase] = pixelBuffer[srcBase];
                                }
                            } else if ((pixelBuffer[srcBase] & 0xFF000000) != 0) {
                                framePixels[dstBase] = pixelBuffer[srcBase];
                            }
                            srcBase++;
                            dstBase++;
                        }
                    } else {
                        // For a mirrored row, srcBase jumps to the row's last pixel and reads
                        // backwards; with pw = 4 it reads 3, 2, 1, 0, then the increment below
                        // moves it to 4, the next row's start.
                        srcBase += pw - 1;
                        for (int px = 0; px < pw; px++) {
                            if (hasKey) {
                                if ((pixelBuffer[srcBase - px] & 16711935) != 16711935) {
                                    framePixels[dstBase] = pixelBuffer[srcBase - px];
                                }
                            } else if ((pixelBuffer[srcBase - px] & 0xFF000000) != 0) {
                                framePixels[dstBase] = pixelBuffer[srcBase - px];
                            }
                            dstBase++;
                        }
                        srcBase++;
                    }
                    y += rowStep;
                }
            }
            part++;
        }
        // Normal banks keep a single sub-frame in slot 0; alternative banks keep one slot per
        // frame of the sheet.
        if (!alt) {
            subIndex = 0;
        }
        if (hasKey) {
            // Normal banks get one slot and alternative banks one per sheet frame, matching the
            // slot chosen above.
            if (bankPixels[bankIndex] == null && !alt) {
                bankPixels[bankIndex] = new byte[1][];
            } else if (bankPixels[bankIndex] == null) {
                bankPixels[bankIndex] = new byte[sheet.getFrameCount()][];
            }
            // Indices are narrowed to byte, so an index of 200 is stored as -56.
            bankPixels[bankIndex][subIndex] = new byte[framePixels.length];
            for (int p = 0; p < framePixels.length; p++) {
                bankPixels[bankIndex][subIndex][p] = (byte) framePixels[p];
            }
            // Records the bank's sprite and family, then copies each palette of the sheet once per
            // sprite; later frames of the same sprite find the copies present and skip them.
            for (int i = 0; i < sheet.paletteCount; i++) {
                boolean isAlt = alt;
                int paletteSlot = i;
                int sprite = spriteIndex;
                int bank = bankIndex;
                SpriteSheet layerSheet;
                if (isAlt) {
                    layerSheet = cachedLayers[sprite];
                } else {
                    layerSheet = sprites[sprite];
                }
                frameBankIndex[bank] = sprite;
                frameIsAlt[bank] = isAlt;
                if ((!isAlt && animationFrames[sprite] == null) || (isAlt && altPalettes[sprite] == null)) {
                    if (isAlt) {
                        altPalettes[sprite] = new int[layerSheet.paletteCount][];
                    } else {
                        animationFrames[sprite] = new int[layerSheet.paletteCount][];
                    }
                }
                if ((!isAlt && animationFrames[sprite][paletteSlot] == null) || (isAlt && altPalettes[sprite][paletteSlot] == null)) {
                    if (isAlt) {
                        altPalettes[sprite][paletteSlot] = new int[layerSheet.palettes[paletteSlot].length];
                        System.arraycopy(layerSheet.palettes[paletteSlot], 0, altPalettes[sprite][paletteSlot], 0, layerSheet.palettes[paletteSlot].length);
                    } else {
                        animationFrames[sprite][paletteSlot] = new int[layerSheet.palettes[paletteSlot].length];
                        System.arraycopy(layerSheet.palettes[paletteSlot], 0, animationFrames[sprite][paletteSlot], 0, layerSheet.palettes[paletteSlot].length);
                    }
                }
            }
        } else {
            fallbackPixels[bankIndex] = framePixels;
        }
        if (!frameIsAlt[bankIndex]) {
            subIndex = 0;
        }
        // Sized like bankPixels: one entry for normal banks, one per sheet frame for alternative
        // ones.
        if (costTable[bankIndex] == null) {
            if (!frameIsAlt[bankIndex]) {
                costTable[bankIndex] = new int[1][4];
            } else {
                costTable[bankIndex] = new int[sheet.getFrameCount()][4];
            }
        }
        costTable[bankIndex][subIndex][0] = width;
        costTable[bankIndex][subIndex][1] = height;
        costTable[bankIndex][subIndex][2] = minX;
        costTable[bankIndex][subIndex][3] = minY;
    }

    // Steps through the active script until it has to wait or reaches opcode 9.
    private static void runScript() {
        // A missing script counts as finished at once, yet the pending selections below are still
        // applied when a wait is set.
        if (activeScript == null) {
            scriptDone = true;
        } else {
            int scan = scriptOffset;
            int found = -1;
            // Issued on every call; sendCommand returns without restarting when that sound is
            // already current and playing.
            sendCommand(0, 11, false);
            // For kind 2, scanning looks for opcode 9 markers and resumes just past the first one
            // whose position test matches the player's grid cell; scriptOffset only ever moves
            // forward.
            if (scriptKind == 2) {
                while (scan < activeScript.length) {
                    currentOpcode = activeScript[scan + 1];
                    int marker = scan;
                    // Stepping by length + 1 leaves found pointing at the instruction after the
                    // marker.
                    scan += activeScript[scan] + 1;
                    if (currentOpcode != 9) {
                        continue;
                    }
                    short markerLane = activeScript[marker + 2];
                    short markerSegment = activeScript[marker + 3];
                    if (player.lane == markerLane && player.segment == markerSegment) {
                        found = scan;
                        break;
                    }
                }
                if (found > scriptOffset) {
                    scriptOffset = found;
                }
            }
            // Runs until the end, an opcode 9, or an instruction that clears scriptRunning; the
            // assignment leaves currentOpcode holding the stopping opcode, which checkSkipInput
            // later tests.
            while (scriptOffset < activeScript.length && scriptRunning && (currentOpcode = activeScript[scriptOffset + 1]) != 9) {
                switch (currentOpcode) {
                    case 0:
                        // One argument yields two selections, resolved with modes 1 and 2; -1 in
                        // either means nothing to apply at the end.
                        firstPendingUnlock = getHeaderB(activeScript[scriptOffset + 2], 1);
                        secondPendingUnlock = getHeaderB(activeScript[scriptOffset + 2], 2);
                        break;
                    case 2:
                        // L counts the opcode as well, so L - 1 arguments are copied; opcode 3
                        // needs this table loaded first.
                        scriptCode = new short[activeScript[scriptOffset] - 1];
                        System.arraycopy(activeScript, scriptOffset + 2, scriptCode, 0, activeScript[scriptOffset] - 1);
                        break;
                    case 3:
                        // Restores the timer from the duration set by opcode 8 and stops the loop;
                        // since the offset is not advanced, this instruction stays current until
                        // skip input resumes it.
                        waitTimer = waitTimerBase;
                        scriptMessageTextId = activeScript[scriptOffset + 4];
                        scriptFrame = activeScript[scriptOffset + 3];
                        scriptMessageTitleId = getHeaderA(scriptCode[activeScript[scriptOffset + 2]], 0);
                        scriptRunning = false;
                        break;
                    case 4:
                        System.out.println(" MISSION_SCRIPT_MAIN_SCRIPT_SET_INGAME_DIALOG");
                        break;
                    case 5:
                        System.out.println(" MISSION_SCRIPT_MAIN_SCRIPT_SET_INGAME_PAUSE");
                        break;
                    case 6:
                        if (soundOn) {
                            short track;
                            // Tracks below 12 play once; higher ones play looped.
                            if ((track = activeScript[scriptOffset + 2]) < 12) {
                                sendCommand(0, track, false);
                                break;
                            }
                            sendCommand(1, track, true);
                        }
                        break;
                    case 7:
                        SoundManager.stopAll();
                        break;
                    case 8:
                        // A duration of 0 turns off timed pausing, so later waits rely on skip
                        // input alone.
                        waitTimer = activeScript[scriptOffset + 2];
                        waitTimerBase = activeScript[scriptOffset + 2];
                        if (waitTimer == 0L) {
                            timedPause = false;
                            break;
                        }
                        timedPause = true;
                        break;
                    default:
                        break;
                }
                // A stopping instruction is not stepped over, so resuming re-reads the offset at
                // the same place.
                if (scriptRunning) {
                    scriptOffset += activeScript[scriptOffset] + 1;
                }
            }
        }
        // Selections are applied only once a wait has been set, because loadScript leaves the
        // timer at -1.
        if (waitTimer >= 0L) {
            int first = firstPendingUnlock;
            int second = secondPendingUnlock;
            if (first != -1) {
                applyEntry(first);
            }
            if (second != -1) {
                applyEntry(second);
                // The dialog built from strings 159 and 160 is shown only outside a timed pause.
                if (!timedPause) {
                    String title = BaseCanvas.getText(159);
                    String body = BaseCanvas.getText(160);
                    showDialog(title, body, true);
                }
            }
        }
    }

    private static int findCarByCode(int carCode, int unusedColumn) {
        // Linear search on column 8, returning the first matching row or -1.
        for (int p = 0; p < cropTable.length; p++) {
            if (cropTable[p][8] == carCode) {
                return p;
            }
        }
        return -1;
    }

    private static void loadScript(int stage, int kind, boolean alt) {
        boolean isAlt = alt;
        int kindIdx = kind;
        int stg = stage;
        short[] script;
        // Normal scripts are indexed by stage; alternative ones by stage * 4 + currentCol - 1, so
        // stage 2 column 3 gives 10.
        if (!isAlt) {
            script = scriptsNormal[stg][kindIdx];
        } else {
            script = scriptsAlt[(stg << 2) + currentCol - 1][kindIdx];
        }
        // Resets the interpreter to the first instruction with no wait pending.
        activeScript = script;
        scriptKind = kind;
        scriptOffset = 0;
        currentOpcode = 0;
        scriptDone = false;
        scriptRunning = true;
        waitTimer = -1;
        waitTimerBase = 0;
        timedPause = false;
        isLocked = false;
        isLevelSelect = true;
        // Stats are read in this order because readStat's normal path also overwrites rowCount.
        stageIndex = readStat(stage, currentCol, 1, alt);
        channelCount = readStat(stage, currentCol, 2, alt);
        levelCount = readStat(stage, currentCol, 5, alt);
        boolean altFlag = alt;
        int colIdx = currentCol;
        opponentCount = readStat(stage, colIdx, 10, altFlag);
        cursorRow = readStat(stage, colIdx, 11, altFlag);
        areaData[stageIndex][areaIndex][1] = readStat(stage, currentCol, 13, alt);
        areaData[stageIndex][areaIndex][2] = readStat(stage, currentCol, 14, alt);
        areaData[stageIndex][areaIndex][3] = readStat(stage, currentCol, 15, alt);
        areaData[stageIndex][areaIndex][4] = readStat(stage, currentCol, 16, alt);
        // When either check holds, the first three area limits are scaled by 1000, so 45 becomes
        // 45000; the fourth is scaled only by the second check.
        if (isTopActive(2, false) || isTopActive(3, true)) {
            areaData[stageIndex][areaIndex][1] = areaData[stageIndex][areaIndex][1] * 1000;
            areaData[stageIndex][areaIndex][2] = areaData[stageIndex][areaIndex][2] * 1000;
            areaData[stageIndex][areaIndex][3] = areaData[stageIndex][areaIndex][3] * 1000;
        }
        if (isTopActive(3, false)) {
            areaData[stageIndex][areaIndex][4] = areaData[stageIndex][areaIndex][4] * 1000;
        }
        animTiming = readStat(stage, currentCol, 4, alt);
        // Signals that stage setup still has to run.
        initPending = true;
    }

    private static void setScriptIndex(int index, int column, boolean alt) {
        if (!alt) {
            rowCount = index;
            return;
        }
        // Same index layout as loadScript: four columns per row, column numbers starting at 1.
        rowCount = (index << 2) + (column - 1);
    }

    private static int readStat(int row, int column, int field, boolean alt) {
        if (!alt) {
            rowCount = row;
            // The normal table is flat with 23 fields per row, so row 2 field 5 reads entry 51.
            return scriptsNormalData[row * 23 + field];
        }
        return getScriptValue((row << 2) + (column - 1), field);
    }

    private static boolean isCancelPressed() {
        // Returns true when no script is loaded, when key 19 ends the script, or once the script
        // has finished.
        if (activeScript == null) {
            return true;
        }
        if (BaseCanvas.isKeyPressed(19)) {
            waitTimer = -1;
            scriptDone = true;
            sendCommand(1, 24, true);
            return true;
        }
        return scriptDone;
    }

    private static boolean checkSkipInput() {
        if (activeScript == null) {
            return false;
        }
        // Skip keys act only outside a timed pause; at or past the last instruction they finish the
        // script, while during an opcode 3 wait they resume it and return true.
        if ((BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18)) && !timedPause) {
            sendCommand(1, 24, true);
            if (scriptOffset >= activeScript.length || scriptOffset + activeScript[scriptOffset] + 1 > activeScript.length - 1) {
                scriptDone = true;
                scriptRunning = true;
                waitTimer = -1;
            } else if (currentOpcode == 3) {
                waitTimer = -1;
                scriptRunning = true;
                return true;
            }
        }
        // During a timed pause the timer counts down by frameDelta each call and resumes once
        // negative: 500 with a delta of 50 reaches 0 after ten calls, goes to -50 on the eleventh,
        // and the twelfth returns true.
        if (timedPause && waitTimer < 0) {
            scriptRunning = true;
            waitTimer = -1;
            return true;
        } else if (timedPause && currentOpcode == 3) {
            waitTimer -= (long) frameDelta;
        }
        return false;
    }

    private static void resetSaves() {
        try {
            SoundManager.stopAll();
            // Loads sound indices 0 to 26 from one resource; any exception leaves gameMode
            // unchanged.
            BaseCanvas.openPack("/9");
            for (int slot = 0; slot < 27; slot++) {
                SoundManager.loadSound("/9", slot, false);
            }
            BaseCanvas.closePack();
            gameMode = 0;
        } catch (Exception exn) {
            return;
        }
    }

    public static void sendCommand(int channel, int cmd, boolean loop) {
        // Commands 12 and 24 are ignored.
        if (cmd == 12 || cmd == 24) {
            return;
        }
        if (soundOn) {
            try {
                int mission = missionIds[cmd];
                int current = SoundManager.getCurrentSound(0);
                // Channel 0 is not restarted in state 400 when the sound's mission value is 2 or
                // the same sound is already current.
                if (SoundManager.getPlayerState(0) == Player.STARTED && (mission == 2 || cmd == current)) {
                    return;
                }
                // Command 0 always loops whatever the caller asked.
                if (cmd == 0) {
                    loop = true;
                }
                stopAudio(0);
                // Both sleeps block the calling thread: 100 ms before commands below 12 and 400 ms
                // after 13, 22 and 23.
                if (cmd < 12) {
                    Thread.sleep(100);
                }
                SoundManager.getRelativeVolume(0);
                SoundManager.playSound(0, cmd, loop ? 1 : 0, SoundManager.masterVolume, mission);
                if (cmd == 22 || cmd == 23 || cmd == 13) {
                    Thread.sleep(400);
                }
            } catch (Exception exu) {
            }
        }
    }

    private static void stopAudio(int channel) {
        try {
            // Channel 0 is stopped only when SoundManager reports it finished.
            if (SoundManager.isPlaying(0)) {
                SoundManager.stopChannel(0);
                SoundManager.ensureThreadRunning();
            }
        } catch (Exception exr) {
            System.out.println("6");
            exr.printStackTrace();
        }
    }

    // Fills the key sequence with keys chosen from the allowed key mask.
    private static void buildKeyTable() {
        opponentCars = new byte[opponentCount];
        int[] allowedKeys = new int[15];
        int allowedCount = 0;
        // Collects allowed key bits 0 to 14 except 13; a mask of -1 allows all of them, and a mask
        // of 5 allows keys 0 and 2.
        for (int bit = 0; bit < 15; bit++) {
            if (bit != 13 && (cursorRow == -1 || (cursorRow & (1 << bit)) != 0)) {
                allowedKeys[allowedCount++] = bit;
            }
        }
        int count = allowedCount;
        // Three picks are drawn, possibly repeating, and every entry of the sequence is taken from
        // them, so a sequence never holds more than three distinct keys.
        byte[] picks = new byte[3];
        if (count == -1) {
            for (int p = 0; p < 3; p++) {
                picks[p] = (byte) BaseCanvas.random(0, 15);
            }
        } else {
            for (int p = 0; p < 3; p++) {
                picks[p] = (byte) allowedKeys[BaseCanvas.random(0, count)];
            }
        }
        for (int p = 0; p < opponentCount; p++) {
            opponentCars[p] = picks[BaseCanvas.random(0, 3)];
        }
    }

    private static int getKeyMask() {
        // ORs one bit per entry, so a sequence of 0, 2, 2 gives 5; buildKeyTable must have run
        // first.
        int mask = 0;
        for (int p = 0; p < opponentCars.length; p++) {
            mask |= (1 << opponentCars[p]);
        }
        return mask;
    }

    /*
     * This part formats money and prices by language code,
     * computes prices from per-tier tables and eight modifier slots, reads signed values and colours
     * from a resource stream, and converts numbers to fixed point. formatCarStat calls calcCarStat, which
     * for kind 2 interpolates between the lists built by buildThresholds and buildThresholdScales.
     * updateState is meant to run once per frame: it advances a state machine held in animFrame,
     * updates camera and player fields, and then calls renderFrame and paint.
     */


    /**
     * languageCode must be set before this is called, or the first equals call throws. Zero is
     * treated as non-negative.
     */
    private static String formatMoney(long value, boolean withSymbol) {
        int sign = value >= 0 ? 1 : 0;
        String digits = String.valueOf(Math.abs(value));
        int symbolFirst = 0;
        int spaced = 0;
        int shortFormat = 0;
        int separator = 0;
        // Unlisted codes, and PL, keep the defaults: symbol after the number, no space, full
        // grouping, space separator.
        if (!languageCode.equals("EN") && !languageCode.equals("SC")) {
            if (!languageCode.equals("DE") && !languageCode.equals("GE") && !languageCode.equals("IT")) {
                if (languageCode.equals("SP")) {
                    symbolFirst = 1;
                    shortFormat = 1;
                } else if (languageCode.equals("FR")) {
                    spaced = 1;
                    shortFormat = 1;
                } else if (languageCode.equals("PT")) {
                    shortFormat = 1;
                } else if (!languageCode.equals("PL")) {
                    if (languageCode.equals("BR")) {
                        symbolFirst = 1;
                        separator = decimalMarkDot;
                    } else if (languageCode.equals("RU")) {
                        spaced = 1;
                        shortFormat = 1;
                    } else if (languageCode.equals("TR")) {
                        separator = decimalMarkDot;
                    }
                }
            } else {
                spaced = 1;
                separator = decimalMarkDot;
            }
        } else {
            symbolFirst = 1;
            separator = decimalMarkComma;
        }

        String result;
        // Short-format languages leave numbers of up to four digits ungrouped, so 1234 stays
        // "1234" in FR while 12345 becomes "12 345".
        if (shortFormat != 0 && digits.length() < 5) {
            result = digits;
        } else {
            result = "";
            // group digits in threes from the right
            for (int end = digits.length(); end > 0; end -= 3) {
                String sep = " ";
                if (separator == decimalMarkDot) {
                    sep = ".";
                } else if (separator == decimalMarkComma) {
                    sep = ",";
                }
                if (shortFormat == 0 || shortFormat != 0 && digits.length() >= 5) {
                    if (end != digits.length()) {
                        result = sep + result;
                    }
                    result = digits.substring(end - 3 < 0 ? 0 : end - 3, end) + result;
                }
            }
        }

        if (withSymbol) {
            if (symbolFirst != 0) {
                if (spaced != 0) {
                    result = currencySymbol + " " + result;
                } else {
                    result = currencySymbol + result;
                }
            } else if (spaced != 0) {
                result = result + " " + currencySymbol;
            } else {
                result = result + currencySymbol;
            }
        }
        if (sign == 0) {
            // The minus sign goes in front of everything, including a leading currency symbol.
            result = "- " + result;
        }
        return result;
    }

    /**
     * Adds up the run of entries that starts at index and share its sign, wrapping past the end of
     * the track. For segmentCurve {0, 3, 2, -1} and index 1 it returns 3 + 2 = 5, stopping at -1
     * because the product turns negative. A zero entry at index returns 0 at once.
     */
    public static int curveRunSum(int index) {
        int sum = 0;
        int k = index;
        if (segmentCurve[index] != 0) {
            for (; segmentCurve[index] * segmentCurve[k] > 0; k = (k + 1) % segmentCount) {
                sum += segmentCurve[k];
            }
            return sum;
        }
        return 0;
    }

    /**
     * Every entry but the last is copied from the tier's row. The last entry is replaced by the
     * item's kind 0 price. With angleFixed set, each entry is passed through toAngleFixed.
     */
    private static int[] buildThresholds(int item, byte[] modifiers, boolean angleFixed) {
        int tier = cropTable[item][8];
        int n;
        int[] prices = new int[n = tierThresholds[tier].length];
        for (int k = 0; k < n - 1; k++) {
            prices[k] = tierThresholds[tier][k];
            if (angleFixed) {
                prices[k] = toAngleFixed(prices[k]);
            }
        }
        prices[n - 1] = calcCarStat(item, 0, modifiers);
        if (angleFixed) {
            prices[n - 1] = toAngleFixed(prices[n - 1]);
        }
        return prices;
    }

    /**
     * Each active slot takes its percentage off in turn, so the discounts compound: 200 with rates
     * of 10 and 50 becomes 180 and then 90. modifiers needs at least eight entries. A value of 0
     * marks an empty slot, and a value v picks row v - 1.
     */
    private static int[] buildThresholdScales(int item, byte[] modifiers, boolean scaled) {
        int tier = cropTable[item][8];
        int n;
        int[] prices = new int[n = tierThresholdScales[tier].length];
        for (int i = 0; i < n; i++) {
            prices[i] = tierThresholdScales[tier][i];
            for (int m = 0; m < 8; m++) {
                int idx;
                if ((idx = modifiers[m] - 1) >= 0) {
                    int rate = modifierTable[m][idx][5];
                    prices[i] -= prices[i] * rate / 100;
                }
            }
            if (scaled) {
                prices[i] = toFixedScale(prices[i]);
            }
        }
        return prices;
    }

    /**
     * Kinds other than 2 start from the tier's base price and add each active slot's surcharge in
     * turn. For example, 100 with +20% and then +10% gives 120 and then 132.
     */
    private static int calcCarStat(int item, int kind, byte[] modifiers) {
        int total;
        if (kind == 2) {
            int[] prices = buildThresholds(item, modifiers, false);
            int[] steps = buildThresholdScales(item, modifiers, false);
            total = 0;
            // Walks the breakpoints in prices and adds the step values until a breakpoint passes
            // 100, then adds a linear share of that step. For prices {0, 50, 150} and steps {_,
            // 10, 20} the result is 10 + (100 - 50) * 20 / 100 = 20. Entry 0 of steps is never
            // read.
            for (int j = 1; j < prices.length; j++) {
                if (prices[j] > 100) {
                    return total + (100 - prices[j - 1]) * steps[j] / (prices[j] - prices[j - 1]);
                }
                total += steps[j];
            }
            return total;
        } else {
            int tier = cropTable[item][8];
            total = basePrices[tier][kind];
            for (int m = 0; m < 8; m++) {
                int idx;
                if ((idx = modifiers[m] - 1) >= 0) {
                    total += total * modifierTable[m][idx][kind + 3] / 100;
                }
            }
            return total;
        }
    }

    private static String formatCarStat(int item, int kind, byte[] modifiers) {
        int price = calcCarStat(item, kind, modifiers);
        String text;
        // Kind 2 is shown with one decimal place out of a thousandths value: 12345 becomes "12.3"
        // in EN, or "12,3" in the other listed languages.
        if (kind == 2) {
            int digits = 3;
            long value = (long) price;
            int divisor = 1;
            for (int p = 0; p < digits; p++) {
                divisor *= 10;
            }
            // Values whose whole part is above 1000 print "error " in place of the number.
            if (value / 1000 > 1000) {
                text = "error ";
            } else {
                String whole = value / 1000 + "";
                String decimalMark = ".";
                if (!languageCode.equals("EN") && !languageCode.equals("SC")) {
                    if (languageCode.equals("DE") || languageCode.equals("GE") || languageCode.equals("IT")
                            || languageCode.equals("SP") || languageCode.equals("PT")
                            || languageCode.equals("PL") || languageCode.equals("BR") || languageCode.equals("RU")
                            || languageCode.equals("FR") || languageCode.equals("TR")) {
                        decimalMark = ",";
                    }
                }
                String acc = whole + decimalMark;
                for (int p = 0; p < 1; p++) {
                    // divisor starts at 1000, so value % 1000 / 100 gives the first fractional
                    // digit.
                    acc = acc + value % divisor / (divisor / 10);
                    divisor /= 10;
                }
                text = acc;
            }
        } else {
            text = String.valueOf(price);
        }

        String result;
        if (kind == 0) {
            // Kind 0 is shown in a different unit: the value goes through toAngleFixed and
            // toDisplaySpeed, and its label text depends on extraLatin.
            String scaled = String.valueOf(toDisplaySpeed(toAngleFixed(price)));
            result = scaled + " " + BaseCanvas.getText(extraLatin ? 19 : 20);
        } else {
            // The other kinds take their label from text index kind + 20.
            result = text + " " + BaseCanvas.getText(kind + 21 - 1);
        }
        return result;
    }

    /**
     * Sign-extends one byte read from the stream. For 0x80, (~0x80 & 0x7f) + 1 = 128, so the
     * result is -128. For 0x7f the result is 127.
     */
    private static int readSignedByte() {
        int raw;
        int result;
        if (((raw = BaseCanvas.readByte()) & 0x80) >> 7 == 1) {
            result = -((~raw & 0x7f) + 1);
        } else {
            result = raw & 0x7f;
        }
        return result;
    }

    /**
     * Same as readSignedByte, for 16 bits: 0xFFFE gives -((0x0001) + 1) = -2.
     */
    private static int readSignedShort() {
        int raw;
        int result;
        if (((raw = BaseCanvas.readShort()) & 0x8000) >> 15 == 1) {
            result = -((~raw & 0x7fff) + 1);
        } else {
            result = raw & 0x7fff;
        }
        return result;
    }

    private static Image loadImage(int index) {
        byte[] data;
        Image image = BaseCanvas.createImage(data = BaseCanvas.loadResource(index), 0, data.length);
        // Requests a collection right after decoding, once the raw bytes are no longer needed.
        System.gc();
        return image;
    }

    /**
     * Maps thousandths to 4096-per-unit fixed point, rounding down: 1000 becomes 4096 and 250
     * becomes 1024.
     */
    static int toFixedScale(int value) {
        return (value << 12) / 1000;
    }

    static int toAngleFixed(int value) {
        // Scales by 4096 * 10 / 36, so 36 becomes 40960.
        return (value << 12) * 10 / 36;
    }

    /**
     * Moves base toward limit by the fraction value / BaseCanvas.fixedOne. The fraction is first
     * clamped to the range 0 to fixedOne, so the result stays between base and limit. updateState
     * uses it to ease cameraPos toward PaletteConstants.halfCircle or PaletteConstants.circleLimit by frameDelta * 3 each frame.
     */
    static int clampInt(int base, int limit, int value) {
        return base + BaseCanvas.fixedMul(Math.min(Math.max(value, 0), BaseCanvas.fixedOne), limit - base);
    }

    private static int readColor() {
        // Packs the next three bytes, as red, green and blue, into an opaque ARGB int with alpha
        // 0xFF.
        return -16777216 | (BaseCanvas.readByte() & 255) << 16 | (BaseCanvas.readByte() & 255) << 8
                | BaseCanvas.readByte() & 255;
    }

    static void broadcastEvent(int event) {
        // Every slot of actors must hold an entity, or the call throws.
        for (int i = 0; i < actors.length; i++) {
            actors[i].setAiMode(event);
        }
    }

    private static void updateState() {
        int spriteIndex = -1;
        int flashScale = BaseCanvas.fixedOne;
        // The slot timer counts during the intro (animFrame 0) and from animFrame 4.
        if (animFrame == 0 || animFrame >= 4) {
            slotCount += frameDelta;
        }
        boolean active = true;
        // The effect stays active while its timer is above zero. Once the timer runs out it is
        // clamped to 0, so it never goes negative.
        if (Entity.brakeTimer > 0) {
            Entity.brakeTimer -= frameDelta;
        } else {
            active = false;
            Entity.brakeTimer = 0;
        }
        player.updateTrail(frameDelta, FixedPointConstants.unitF * 5, 6, active);
        switch (animFrame) {
            case 0:
                stopAudio(1);
                cameraPos = PaletteConstants.halfCircle;
                int baseX = baseSpeed + (segmentCurve[player.segment] * player.offset >> 10) - (gridHeight << 1);
                cursorStep = ((baseX * 360 >> 11) * scaleFactor >> 12) % spanWidth;
                int half = hudTimer * 360 >> 11 >> 1;
                skyY = skyBaseY - skyHeight + half;
                screenY = baseY - offsetY + (half < 0 ? 0 : half) / 2;
                if ((spriteCounter = BaseCanvas.fixedToInt(BaseCanvas.fixedMul(baseX << 1, hudOffset))) > 0) {
                    while (spriteCounter > 0) {
                        spriteCounter -= hudCount;
                    }
                } else if (spriteCounter < -hudCount) {
                    while (spriteCounter < -hudCount) {
                        spriteCounter += hudCount;
                    }
                }
                carX = skyY + carOffset;
                // Wraps a negative angle into the 0 to 1023 range and a negative segment index
                // into the track.
                if (cameraDepth < 0) {
                    cameraDepth += 1024;
                }
                if (currentSegment < 0) {
                    currentSegment += segmentCount;
                }
                if (cameraHeight < groundY) {
                    cameraHeight = groundY;
                }
                // stay in the intro until its delay has run out or it was already shown
                if (slotCount <= FixedPointConstants.introDelay && !introShown) {
                    break;
                }
                // Once the intro has finished, the camera fields are reset to their start values.
                // Case 0 then falls through into default, so animFrame moves on to 1 within the
                // same call.
                currentSegment = player.segment;
                if ((cameraDepth = player.offset - cameraLane) < 0) {
                    cameraDepth += 1024;
                    if (--currentSegment < 0) {
                        currentSegment += segmentCount;
                    }
                }
                cameraYaw = 0;
                camSideX = player.posX;
                Entity.steerDir = 0;
                horizon = 180;
                focalLength = 200;
                cameraHeight = 204;
                cameraLane = 450;
                barTop = viewHeight;
                slotCount = 0;
            default:
                animFrame++;
                break;
            case 2:
            case 3:
            case 4:
                // A player in state 1 skips the remaining flashes and goes straight to the finish
                // in case 5.
                if (player.state == 1) {
                    animFrame = 5;
                    break;
                }
                if (elapsed >= FixedPointConstants.flashDelay) {
                    // Cases 2 to 4 each show one sprite, 83, 84 or 85. Each one grows over five
                    // ticks, holds at 1.25 for one tick, rests at 1.0 until tick 13, and moves to
                    // the next case on tick 14.
                    spriteIndex = 83 + (animFrame - 2);
                    if (flashCount == 0) {
                        sendCommand(2, 22, true);
                    }
                    if (++flashCount <= 5) {
                        flashScale = (BaseCanvas.fixedOne >> 2) + BaseCanvas.fixedOne * flashCount / 5;
                    } else if (flashCount <= 6) {
                        flashScale = BaseCanvas.fixedOne + (BaseCanvas.fixedOne >> 2);
                    } else if (flashCount <= 13) {
                        flashScale = BaseCanvas.fixedOne;
                    } else {
                        flashCount = 0;
                        spriteIndex = -1;
                        slotCount = 0;
                        animFrame++;
                    }
                    // Scales the size by 4/5, so the peak of 1.25 is drawn at full size and tick 1
                    // (0.45) is drawn at 0.36.
                    flashScale = (flashScale << 2) / 5;
                    break;
                }
                break;
            case 5:
                spriteIndex = -1;
                changeScreen(51);
                // A bonus is awarded when -PaletteConstants.halfCircle falls between 55% and 90% of the meter range.
                // For example, a minimum of -60 and a maximum of 40 give 60 out of 100, which
                // earns the bonus.
                int lowFixed = (0 - PaletteConstants.halfCircle) << 12;
                int lowLimit = ((PaletteConstants.circleLimit - PaletteConstants.halfCircle) << 12) * 55 / 100;
                int highLimit = ((PaletteConstants.circleLimit - PaletteConstants.halfCircle) << 12) * 90 / 100;
                if (lowFixed >= lowLimit && lowFixed <= highLimit) {
                    bonus += FixedPointConstants.startMeterBonus;
                }
                BaseCanvas.clearKeys();
                // Sets bit 7 of cursorX and leaves the lower bits as they are.
                cursorX |= 128;
                sendCommand(2, 23, true);
                break;
        }
        renderFrame();
        if (raining) {
            drawEnemies(BaseCanvas.graphics);
        }
        if (spriteIndex != -1) {
            drawSprite(spriteIndex, flashScale, 120, 140, 0);
        }
        paint();
        // While neither key 5 nor key 1 is held, cameraPos eases back toward PaletteConstants.halfCircle. A press
        // marks the intro as shown, runs a second player update this frame, and eases cameraPos
        // toward PaletteConstants.circleLimit.
        if (BaseCanvas.keys[5] <= 0 && BaseCanvas.keys[1] <= 0) {
            cameraPos = clampInt(cameraPos, PaletteConstants.halfCircle, frameDelta * 3);
        } else {
            if (!introShown) {
                introShown = true;
            }
            player.advance(frameDelta);
            player.updateTrail(frameDelta, FixedPointConstants.unitF * 5, 6, true);
            cameraPos = clampInt(cameraPos, PaletteConstants.circleLimit, frameDelta * 3);
        }
    }

    /*
     * This part holds the game's level and menu state in static fields and moves it between loaded and released.
     * advanceStep is a staged loader: each call runs one numbered step and returns false, and it
     * returns true once the final step is reached, so a level loads over many calls. unloadLevel and
     * unloadMenu drop the references those steps created, keeping one menu sprite alive. The menu
     * methods keep a stack of menu ids in menuStack, with menuDepth as its depth. handleMenuInput
     * cycles the current item's choice and advances the animations of the visible list entries.
     */
    /**
     * Every member is static, so all methods share one copy of this state; BaseCanvas supplies the pack,
     * image, input and drawing helpers used here.
     */

    private static Image titleImage;
    private static Image subtitleImage;
    private static int hudValue;
    private static int bikeLayerIndex;
    private static int startY;
    static int startX;
    static boolean levelLoaded;
    /**
     * One flag per cached layer slot, 93 in all; allocated in load step 1 and dropped in step 69.
     */
    private static boolean[] flaggedFrames = null;

    // Runs one step of level loading; returns true once all steps are done.
    private static boolean advanceStep() {
        // Runs on every call, so memory freed by the previous step is reclaimed before the next
        // step allocates.
        System.gc();
        // Step numbers with no case, such as 2, 3 and 5, fall to default and only advance
        // stepIndex, so those calls do no work.
        switch (stepIndex) {
        	case 0:
        		stopAudio(0);
        		BaseCanvas.closePack();
        		resetLayout();
        		break;
        	case 1:
        		saveGame();
        		bgSprites[1] = null;
        		bgSprites[4] = null;
        		// The 93 entries match the slot loops in steps 59–69.
        		flaggedFrames = new boolean[93];
        		break;
        	case 4:
        		stageMusic = stageOrder[stageIndex];
        		break;
        	case 8:
        		BaseCanvas.closePack();
        		break;
        	case 10:
        		// Per-level arrays are sized 8 or 9 here, and unloadLevel nulls each of them
        		// again.
        		rowSegment = new int[8];
        		rowX = new int[9];
        		rowDepth = new int[9];
        		rowHeight = new int[9];
        		rowYaw = new int[8];
        		rowDirX = new int[8];
        		rowDirY = new int[8];
        		rowDirZ = new int[8];
        		rowScale = new int[9];
        		rowClipBottom = new int[8];
        		rowClipX = new int[9];
        		rowClipWidth = new int[9];
        		rowEntityCount = new short[8];
        		rowEntities = new Entity[8][10];
        		projX = new int[9];
        		projY = new int[9];
        		projW = new int[9];
        		projH = new int[9];
        		rowObjectScale = new int[9];
        		rowLeftEdge = new int[8];
        		rowRightEdge = new int[8];
        		effectObjects = new SoundManager[8][];
        		effectFrames = new int[8][][];
        		bounds = new int[4];
        		textBuffer = new StringBuffer();
        		scoreRows = new int[10][3];
        		levelLoaded = false;
        		break;        
        	case 12:
        		// Reuses an existing bgSprites[3] if there is one, otherwise creates it; ownership
        		// then passes to sprites[76] and the bgSprites slot is cleared.
        		if (bgSprites[3] == null) {
        			bgSprites[3] = createSlot(3, 1, true, false);
        		}
        		sprites[76] = bgSprites[3];
        		bgSprites[3] = null;
        		anims = null;
        		sprites[74] = bgSprites[2];
        		ensureSpriteLoaded(5);
        		break;
        	case 13:
        		loadStageTrack();
        		loadFrames();
        		break;
        	case 14:
        		// headerValues must already hold at least 14 entries by this step, because index
        		// 13 is read.
        		skyColor = headerValues[9];
        		stormSkyColor = headerValues[10];
        		roadsideFogColor = headerValues[11];
        		fogColor = headerValues[13];
        		break;
        	case 15:
        		// itemStats holds 15 values per stage, read at stageIndex*15 plus an offset; for
        		// stageIndex 2 the base is 30, so this step reads 30 and step 16 reads 34 and 33.
        		sprites[firstTrack].setPalette(itemStats[stageIndex * 15]);
        		break;
        	case 16:
        		sprites[hudLayerIndex].setPalette(itemStats[stageIndex * 15 + 4]);
        		// A frame count of 0 or 1 is replaced by BaseCanvas.defaultFrames, so hudCount is
        		// never below 2 unless that default is.
        		if ((hudCount = sprites[hudLayerIndex].getAnimFrameCount(itemStats[stageIndex * 15 + 3])) <= 1) {
        			hudCount = BaseCanvas.defaultFrames;
        		}
        		hudValue = sprites[firstTrack].getFrameWidth(0);
        		break;
        	case 17:
        		// A levelCount of exactly 1 selects the palette at offset 11; any other count uses
        		// offset 9.
        		if (levelCount == 1) {
        			sprites[currentSprite].setPalette(itemStats[stageIndex * 15 + 11]);
        		} else {
        			sprites[currentSprite].setPalette(itemStats[stageIndex * 15 + 9]);
        		}
        		sprites[currentSprite].invalidateImages(levelCount, 0, -1, -1);
        		sprites[currentSprite].setCached(true);
        		break;
        	case 19:
        		// Stores hudCount shifted left by 12 bits, the fixed-point form; hudCount 3 gives
        		// 12288.
        		hudOffset = hudCount << 12;
        		// 1024-int scratch array that lives only until step 23 releases it.
        		paletteData = new int[1024];
        		roadStrips = new Image[2][39];
        		subCounter = 0;
        		break;
        	case 20:
        		ensureSpriteLoaded(67);
        		break;
        	case 21:
        		// Pack /11 stays open through step 22, which closes it. subCounter was reset in
        		// step 19, so headerValues[2] and headerValues[3] are read.
        		BaseCanvas.openPack("/11");
        		loadedImage = loadImage(headerValues[2 + subCounter]);
        		buildFrames(0);
        		break;
        	case 22:
        		// A value of -1 means there is no second image, so buildFrames(1) is skipped,
        		// while the pack is still closed.
        		if (headerValues[3 + subCounter] != -1) {
        			loadedImage = loadImage(headerValues[3 + subCounter]);
        			buildFrames(1);
        		}
        		BaseCanvas.closePack();
        		break;
        	case 23:
        		paletteData = null;
        		System.gc();
        		break;
        	case 24:
        		// Both images stay referenced until steps 43 and 44 hand them to new sprite sheets
        		// and clear the fields.
        		titleImage = loadImage(24);
        		subtitleImage = loadImage(25);
        		BaseCanvas.closePack();
        		break;
        	case 26:
        		buildKeyTable();
        		// Each opponentCars entry is mapped through findCarByCode(…, 8) to a cropTable row;
        		// this step loads that row's column 5 sprite and step 27 loads its column 4
        		// sprite.
        		for (int idx = 0; idx < opponentCars.length; idx++) {
        			ensureSpriteLoaded(cropTable[findCarByCode(opponentCars[idx], 8)][5]);
        		}
        		break;
        	case 27:
        		for (int idx = 0; idx < opponentCars.length; idx++) {
        			ensureSpriteLoaded(cropTable[findCarByCode(opponentCars[idx], 8)][4]);
        		}
        		break;
        	case 28:
        		player = new Entity(0);
        		// The player's data comes from column 8 of the current level's cropTable row, and
        		// the map layer from column 4.
        		loadCarData(cropTable[currentLevel][8], player);
        		bikeLayerIndex = cropTable[currentLevel][4];
        		// These per-level values are later used as palette indices for the two map layers
        		// in step 55.
        		startX = levelCodes[currentLevel];
        		startY = carPatterns[currentLevel];
        		break;
        	case 29:
        		trafficCar = new Entity(2);
        		trafficCar.hitOffsets = new int[12];
        		// Fills indices 0–4 and 6–10 with 60; indices 5 and 11 are set separately right
        		// after the loop.
        		for (int idx = 0; idx < 12; idx++) {
        			if (idx >= 0 && idx <= 4) {
        				trafficCar.hitOffsets[idx] = 60;
        			} else if (idx >= 6 && idx <= 10) {
        				trafficCar.hitOffsets[idx] = 60;
        			}
        		}
        		trafficCar.hitOffsets[5] = 82;
        		trafficCar.hitOffsets[11] = 250;
        		trafficCar.active = false;
        		ensureSpriteLoaded(7);
        		break;
        	case 30:
        		rivalCar = new Entity(3);
        		loadCarData(15, rivalCar);
        		// Halves the last hit offset with an arithmetic shift. This relies on loadCarData
        		// having filled hitOffsets with at least 12 entries.
        		rivalCar.hitOffsets[11] >>= 1;
        		ensureSpriteLoaded(20);
        		break;
        	case 32:
        		harrowObstacle = new Entity(4);
        		harrowObstacle.hitOffsets = new int[12];
        		for (int idx = 0; idx < 12; idx++) {
        			harrowObstacle.hitOffsets[idx] = 150;
        		}
        		ensureSpriteLoaded(6);
        		break;
        	case 33:
        		ensureSpriteLoaded(0);
        		ensureSpriteLoaded(1);
        		ensureSpriteLoaded(cropTable[currentLevel][4]);
        		ensureSpriteLoaded(cropTable[currentLevel][5]);
        		ensureSpriteLoaded(2);
        		break;
        	case 34:
        		ensureSpriteLoaded(70);
        		ensureSpriteLoaded(68);
        		ensureSpriteLoaded(69);
        		ensureSpriteLoaded(77);
        		subCounter = 0;
        		System.gc();
        		// Pack /10 opened here stays open through steps 43 and 44, which read entries 3
        		// and 4 from it, because no step before 55 closes it.
        		BaseCanvas.openPack("/10");
        		break;
        	case 36:
        		// Tint every non-transparent pixel with effectTintColor at fixed alpha
        		int[] pixels = sprites[2].getPaletteColors(0);
        		for (int idx = 0; idx < pixels.length; idx++) {
        			// ~0xFFFFFF keeps only the top byte, so this test is true for any pixel whose
        			// alpha is not zero.
        			if ((pixels[idx] & ~0xFFFFFF) != 0) {
        				// Because | binds more loosely than &, this keeps effectTintColor's RGB and
        				// replaces the pixel's alpha byte with the constant's top byte.
        				pixels[idx] = -872415232 | effectTintColor & 0xFFFFFF;
        			}
        		}
        		// Images are rebuilt from the edited pixel array so the tint appears when the
        		// sheet is drawn.
        		sprites[2].invalidateImages(0, 0, -1, -1);
        		break;
        	case 43:
        		sprites[3] = new SpriteSheet();
        		sprites[3].load(BaseCanvas.loadResource(3), 0, titleImage);
        		// Cleared right after init so the sheet becomes the only holder of the image
        		// before collection.
        		titleImage = null;
        		System.gc();
        		break;
        	case 44:
        		sprites[4] = new SpriteSheet();
        		sprites[4].load(BaseCanvas.loadResource(4), 0, subtitleImage);
        		subtitleImage = null;
        		System.gc();
        		break;
        	case 45:
        		sprites[5].copyPalette(0, 1);
        		sprites[5].invalidateImages(0, 0, -1, -1);
        		sprites[5].setCached(true);
        		System.gc();
        		break;
        	case 46:
        		sprites[67].invalidateImages(0, 0, -1, -1);
        		sprites[67].setCached(true);
        		break;
        	case 47:
        		activeLayer = sprites[70];
        		Entity.shadowSprite = sprites[0];
        		break;
        	case 48:
        		// 180 frame slots, 83 animation entries and 93 alternate palettes; the 93 matches
        		// the cached-layer slots scanned later.
        		fallbackPixels = new int[180][];
        		costTable = new int[180][][];
        		bankPixels = new byte[180][][];
        		animationFrames = new int[83][][];
        		altPalettes = new int[93][][];
        		frameBankIndex = new int[180];
        		frameIsAlt = new boolean[180];
        		break;
        	case 49:
        		drawSpriteAt(83, 70, 10);
        		drawSpriteAt(84, 70, 11);
        		drawSpriteAt(85, 70, 12);
        		// Frames 80–82 are registered only for the language codes IT and BR.
        		if (languageCode.equals("IT") || languageCode.equals("BR")) {
        			drawSpriteAt(80, 70, 13);
        			drawSpriteAt(81, 70, 14);
        			drawSpriteAt(82, 70, 15);
        		}
        		break;
        	case 50:
        		drawSpriteAt(50, 1, 0);
        		drawSpriteAt(51, 1, 1);
        		drawSpriteAt(52, 1, 2);
        		drawSpriteAt(53, 1, 3);
        		drawSpriteAt(54, 1, 4);
        		drawSpriteAt(55, 1, 5);
        		drawSpriteAt(56, 1, 6);
        		drawSpriteAt(57, 1, 7);
        		drawSpriteAt(58, 1, 8);
        		drawSpriteAt(59, 1, 9);
        		drawSpriteAt(60, 1, 10);
        		drawSpriteAt(61, 1, 11);
        		break;
        	case 51:
        		// Each set bit idx among the low 15 bits of the key mask registers frames 2*idx,
        		// 2*idx+1 and idx+35; idx 3 gives frames 6, 7 and 38, and idx 14 gives 28, 29 and
        		// 49, staying below the 50–61 range filled in step 50.
        		int keyMask = getKeyMask();
        		for (int idx = 0; idx < 15; idx++) {
        			if ((keyMask & 1 << idx) != 0) {
        				int carSheet = cropTable[findCarByCode(idx, 8)][4];
        				drawSpriteAt(0 + (idx << 1), carSheet, 4);
        				drawSpriteAt(1 + (idx << 1), carSheet, 0);
        				drawSpriteAt(idx + 35, carSheet, 9);
        			}
        		}
        		drawSpriteAt(34, 0, 27);
        		System.gc();
        		subCounter = 0;
        		break;
        	case 52:
        		sprites[7].setPalette(0);
        		drawSpriteAt(62, 7, 4);
        		drawSpriteAt(63, 7, 13);
        		break;
        	case 53:
        		sprites[20].setPalette(0);
        		drawSpriteAt(66, 20, 4);
        		drawSpriteAt(67, 3, 87);
        		drawSpriteAt(68, 20, 2);
        		drawSpriteAt(69, 3, 85);
        		drawSpriteAt(71, 2, 2);
        		drawSpriteAt(70, 20, 9);
        		break;
        	case 54:
        		drawSpriteAt(73, 3, 0);
        		drawSpriteAt(74, 3, 1);
        		drawSpriteAt(75, 3, 4);
        		drawSpriteAt(76, 3, 3);
        		drawSpriteAt(77, 3, 2);
        		drawSpriteAt(78, 3, 5);
        		break;
        	case 55:
        		int riderLayer = cropTable[currentLevel][5];
        		BaseCanvas.openPack("/10");
        		loadSpriteSlot(bikeLayerIndex, false);
        		loadSpriteSlot(riderLayer, false);
        		sprites[bikeLayerIndex].setPalette(startX);
        		sprites[riderLayer].setPalette(startY);
        		Entity.bikeSprite = sprites[bikeLayerIndex];
        		Entity.riderSprite = sprites[riderLayer];
        		// A positive first byte in the level's data adds a third layer from cropTable
        		// column 6, used as Entity.gearSprite.
        		if (levelData[currentLevel][0] > 0) {
        			int gearLayer;
        			loadSpriteSlot(gearLayer = cropTable[currentLevel][6], false);
        			Entity.gearSprite = sprites[gearLayer];
        		}
        		BaseCanvas.closePack();
        		break;
        	case 56:
        		drawSpriteAt(72, 6, 0);
        		break;
        	case 57:
        		Entity.effectSprite = sprites[2];
        		break;
        	case 58:
        		subCounter = 0;
        		BaseCanvas.openPack("/35");
        		break;
        	case 59:
        	// These five steps split the 93 slots by index mod 5, so step 59 handles slots 0, 5,
        	// 10, … and slot 17 falls to step 61. Each step rescans from subCounter and resets it
        	// to 0 at the end.
        	case 60:
        	case 61:
        	case 62:
        	case 63:
        		// Each of these steps handles the flagged slots whose index falls in its residue class mod 5
        		while (subCounter < 93) {
        			if (flaggedFrames[subCounter] && stepIndex - 59 == subCounter % 5) {
        				int slot = subCounter;
        				loadMode = 2;
        				cachedLayers[slot] = createSprite(slot, 0, -1);
        			}
        			subCounter++;
        		}
        		subCounter = 0;
        		break;
        	// Uses the same mod-5 split to draw every frame of each flagged cached layer into
        	// frame index slot+87. The pack from step 58 is closed before drawing.
        	case 64:
        	case 65:
        	case 66:
        	case 67:
        	case 68:
        		BaseCanvas.closePack();
        		for (int idx = 0; idx < 93; idx++) {
        			if (flaggedFrames[idx] && stepIndex - 64 == idx % 5) {
        				for (int j = 0; j < cachedLayers[idx].getFrameCount(); j++) {
        					drawFrame(idx + 87, idx, j, null, true);
        				}
        			}
        		}
        		break;
        	case 69:
        		// Any cached layer that never built images is dropped, leaving only the layers
        		// that produced output.
        		for (int idx = 0; idx < 93; idx++) {
        			int slot = idx;
        			if (cachedLayers[slot] != null && cachedLayers[slot].moduleImages == null) {
        				cachedLayers[slot] = null;
        			}
        		}
        		flaggedFrames = null;
        		System.gc();
        		break;
        	case 70:
        		initEnemies();
        		break;
        	case 72:
        		System.gc();
        		break;
        	case 73:
        		// Returns without incrementing stepIndex, so later calls keep landing on step 73
        		// and returning true.
        		return true;
        	default:
        		break;
        }
        stepIndex++;
        return false;
	}

	/**
	 * Undoes the level load. It relies on currentSprite, firstTrack, hudLayerIndex, bikeLayerIndex
	 * and currentLevel still holding the values the load used, so it must run before those change.
	 */
	private static void unloadLevel() {
		headerValues = null;
		stopAudio(0);
		rowSegment = null;
		rowX = null;
		rowDepth = null;
		rowHeight = null;
		rowYaw = null;
		rowDirX = null;
		rowDirY = null;
		rowDirZ = null;
		rowScale = null;
		rowClipBottom = null;
		rowClipX = null;
		rowClipWidth = null;
		rowEntityCount = null;
		effectObjects = null;
		effectFrames = null;
		rowObjectScale = null;
		// Inner rows are cleared before the outer array is dropped.
		if (rowEntities != null) {
			for (int idx = 0; idx < rowEntities.length; idx++) {
				rowEntities[idx] = null;
			}
			rowEntities = null;
		}
		projX = null;
		projY = null;
		projW = null;
		projH = null;
		bounds = null;
		textBuffer = null;
		segmentCurve = null;
		segmentPitch = null;
		segmentLanes = null;
		sprites[currentSprite] = null;
		sprites[firstTrack] = null;
		sprites[hudLayerIndex] = null;
		flagBytes = null;
		attrShorts = null;
		segmentObjects = null;
		frameLoaded = null;
		objectParams = null;
		objectHeights = null;
		segmentBorders = null;
		colorBytes = null;
		if (roadStrips != null) {
			for (int idx = 0; idx < roadStrips.length; idx++) {
				if (roadStrips[idx] != null) {
					for (int j = 0; j < roadStrips[idx].length; j++) {
						roadStrips[idx][j] = null;
					}
					roadStrips[idx] = null;
				}
			}
			roadStrips = null;
		}
		frameCmdCounts = null;
		frameExtra = null;
		if (frameCommands != null) {
			for (int idx = 0; idx < frameCommands.length; idx++) {
				if (frameCommands[idx] != null) {
					for (int j = 0; j < frameCommands[idx].length; j++) {
						frameCommands[idx][j] = null;
					}
					frameCommands[idx] = null;
				}
			}
			frameCommands = null;
		}
		channelMap = null;
		// The second map layer index is read again from cropTable for the current level, matching
		// the index used in load step 55.
		int otherLayer = cropTable[currentLevel][5];
		sprites[bikeLayerIndex] = null;
		sprites[otherLayer] = null;
		activeLayer = null;
		Entity.bikeSprite = null;
		Entity.riderSprite = null;
		Entity.gearSprite = null;
		Entity.shadowSprite = null;
		Entity.effectSprite = null;
		// Each entity is disposed before its reference is cleared; the player and the three
		// backdrops follow the same pattern.
		if (actors != null) {
			for (int j = 0; j < actors.length; j++) {
				if (actors[j] != null) {
					actors[j].release();
					actors[j] = null;
				}
			}
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (trafficCar != null) {
			trafficCar.release();
			trafficCar = null;
		}
		if (harrowObstacle != null) {
			harrowObstacle.release();
			harrowObstacle = null;
		}
		if (rivalCar != null) {
			rivalCar.release();
			rivalCar = null;
		}
		popupAmounts = null;
		popupTimers = null;
		slotUsed = null;
		if (costTable != null) {
			for (int j = 0; j < costTable.length; j++) {
				if (costTable[j] != null) {
					for (int n = 0; n < costTable[j].length; n++) {
						costTable[j][n] = null;
					}
					costTable[j] = null;
				}
			}
			costTable = null;
		}
		if (bankPixels != null) {
			bankPixels = null;
		}
		if (animationFrames != null) {
			animationFrames = null;
		}
		if (altPalettes != null) {
			altPalettes = null;
		}
		if (frameBankIndex != null) {
			frameBankIndex = null;
		}
		if (frameIsAlt != null) {
			frameIsAlt = null;
		}
		if (fallbackPixels != null) {
			for (int j = 0; j < fallbackPixels.length; j++) {
				fallbackPixels[j] = null;
			}
			fallbackPixels = null;
		}
		// Of the first 83 sprites, only the one named by column 1 of the chosen menuData row
		// survives, trimmed by freeImages(1, -1); with chosenCarouselEntry at -1 that is sprite 73. That
		// sprite must be loaded, because its slot is not checked for null.
		for (int j = 0; j < 83; j++) {
			if (j == menuData[chosenCarouselEntry > -1 ? chosenCarouselEntry : 1][1]) {
				sprites[j].freeImages(1, -1);
			} else {
				sprites[j] = null;
			}
		}
		borderWidths = null;
		borderSides = null;
		borderColors = null;
		opponentCars = null;
		resetLayout();
		System.gc();
	}

	/**
	 * Releases menu resources, keeping the same single menuData sprite as unloadLevel. menuIcons
	 * must be non-null here, because its length is read without a check.
	 */
	private static void unloadMenu() {
		for (int idx = 0; idx < 83; idx++) {
			if (idx == menuData[chosenCarouselEntry > -1 ? chosenCarouselEntry : 1][1]) {
				sprites[idx].freeImages(1, -1);
			} else {
				sprites[idx] = null;
			}
		}
		resetLayout();
		keyActions = null;
		curveData = null;
		statusText = null;
		textBuffer = null;
		bounds = null;
		backgroundImage = null;
		for (int idx = 0; idx < menuIcons.length; idx++) {
			menuIcons[idx] = null;
		}
		menuIcons = null;
		scoreRows = null;
		resetLayout();
		System.gc();
	}

	/**
	 * Releases any previous icons, then loads 10 icons from pack entries 14–23 of /11. Entries
	 * whose levelFlags first value is 3 get a greyscale copy instead of the plain image.
	 */
	private static void loadMenuIcons() {
		if (menuIcons != null) {
			for (int idx = 0; idx < 10; idx++) {
				menuIcons[idx] = null;
			}
			menuIcons = null;
		}
		menuIcons = new Image[10];
		BaseCanvas.openPack("/11");
		for (int idx = 0; idx < 10; idx++) {
			int slot = idx;
			if (menuIcons == null) {
				menuIcons = new Image[10];
			}
			if (levelFlags[slot][0] == 3) {
				// Locked entries get a greyscale copy of their icon
				Image source = loadImage(slot + 14);
				menuIcons[slot] = Image.createImage(source.getWidth(), source.getHeight());
				menuIcons[slot].getGraphics().drawImage(source, 0, 0, 0);
				Image copy = menuIcons[slot];
				int gain = BaseCanvas.brightness;
				Image target = copy;
				Graphics targetGraphics = copy.getGraphics();
				// Processes the icon in horizontal strips that fit pixelBuffer. With a buffer of
				// 4096 and a width of 64 a strip is 64 rows, so a 100-row icon is done as rows
				// 0–64, then 64–100.
				int rowsPerBlock = pixelBuffer.length / target.getWidth();
				int width = target.getWidth();
				int height = target.getHeight();
				int blockEnd = 0;
				for (int blockStart = 0; blockStart < height; blockStart = blockEnd) {
					// The last strip is clamped to the image height so it never reads past the
					// bottom.
					if ((blockEnd += rowsPerBlock) > height) {
						blockEnd = height;
					}
					readPixels(target, pixelBuffer, 0, width, 0, blockStart, width, blockEnd - blockStart);
					for (int p = 0; p < (blockEnd - blockStart) * width; p++) {
						// Averages the red, green and blue bytes, scales the average by
						// BaseCanvas.brightness through fixedToInt, and writes that level into all
						// three channels. The top byte of each pixel becomes zero.
						int level = BaseCanvas.fixedToInt(((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 3 * gain);
						pixelBuffer[p] = level + (level << 8) + (level << 16);
					}
					// Writes the processed strip back onto the same image at its starting row, so
					// the icon is greyed in place.
					BaseCanvas.drawRgb(targetGraphics, pixelBuffer, 0, width, 0, blockStart, width, blockEnd - blockStart, false, true, 0, -1, true);
				}
			} else {
				menuIcons[slot] = loadImage(slot + 14);
			}
		}
		BaseCanvas.closePack();
	}

	/**
	 * Zeroes the choice and changed flag of all 10 items, empties the menu stack and clears
	 * pending input, so the new menu starts with no back history.
	 */
	private static void openMenu(int menuId) {
		for (int idx = 0; idx < 10; idx++) {
			menuChoices[idx] = 0;
			choiceFlags[idx] = false;
		}
		menuDepth = 0;
		currentMenuId = menuId;
		BaseCanvas.clearKeys();
	}

	/**
	 * menuTree rows hold the screen id in column 0 and child menu ids from column 1; a child of -1
	 * acts as back. With push, the current id goes onto the stack and the depth grows; without
	 * push, the stack depth is unchanged, so a later menuBack skips the replaced menu.
	 */
	private static void selectMenuItem(int item, boolean push) {
		int next;
		if ((next = menuTree[currentMenuId][item + 1]) == -1) {
			menuBack();
			return;
		}
		int screen = menuTree[next][0];
		if (push) {
			// Remember the current menu so that menuBack can return to it
			menuStack[menuDepth] = currentMenuId;
			changeScreen(screen);
			currentMenuId = next;
			menuDepth++;
			return;
		}
		menuStack[menuDepth] = currentMenuId;
		changeScreen(screen);
		currentMenuId = next;
	}

	/**
	 * At depth 0 it only marks the menu dirty. Otherwise it pops the parent id, shows that
	 * parent's screen and sends the back sound command.
	 */
	private static void menuBack() {
		dirty = true;
		if (menuDepth > 0) {
			menuDepth--;
			currentMenuId = menuStack[menuDepth];
			changeScreen(menuTree[currentMenuId][0]);
			exitTimer = 1;
			sendCommand(1, 12, true);
		}
	}

    private static boolean handleMenuInput(int menuLevel, int count, boolean horizontal, boolean repeat, boolean confirmExit) {
        // Key 5 or 18 confirms only when the menu has choices; it returns true at once, and any
        // exception from the sound calls is swallowed so confirming still works.
        if (hasChoices && (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18))) {
            try {
                if (confirmExit && soundOn) {
                    try {
                        applySound();
                    } catch (Exception ignored) {
                    }

                    sendCommand(1, 13, true);
                }
            } catch (Exception e) {
            }

            dirty = true;
            return true;
        }

        int[] choices = menuChoices;

        // Keys 1 and 2 move the choice on horizontal menus, keys 3 and 4 on vertical ones. Moving
        // down from 0 wraps to count-1, so with count 3 the choice goes 0 to 2.
        if (BaseCanvas.isKeyPressed(horizontal ? 1 : 3)) {
            if (choices[menuLevel] == 0) {
                choices[menuLevel] = count - 1;
            } else {
                choices[menuLevel]--;
            }

            choiceFlags[menuLevel] = true;
            dirty = true;
            sendCommand(1, 24, true);
        }

        if (BaseCanvas.isKeyPressed(horizontal ? 2 : 4)) {
            // Moving up from count-1 wraps to 0; both directions mark the item as changed and send
            // command 24.
            if (choices[menuLevel] == count - 1) {
                choices[menuLevel] = 0;
            } else {
                choices[menuLevel]++;
            }

            choiceFlags[menuLevel] = true;
            dirty = true;
            sendCommand(1, 24, true);
        }

        // shownChoice keeps the choice shown until now, so a change restarts the old and the new entry.
        int shownChoice = pendingChoice;

        pendingChoice = choices[menuLevel];

        // When initialized, each of the itemCount entries has its animation at the even slot
        // 2*index, and only non-null slots are advanced by the frame time.
        if (initialized) {
            int oldChoice = shownChoice;
            int newChoice = pendingChoice;
            int entryCount = itemCount;

            for (int slotIdx = 0; slotIdx < entryCount; slotIdx++) {
                int animIdx = slotIdx << 1;

                if (anims[animIdx] != null) {
                    if (oldChoice != newChoice && (slotIdx == oldChoice || slotIdx == newChoice)) {
                        initAnim(animIdx, layoutRecords[animIdx]);
                    }

                    anims[animIdx].advance(BaseCanvas.frameTime);
                }
            }
        } else {
            int oldListChoice = shownChoice;
            int newListChoice = pendingChoice;
            int firstPos = ringStart;
            int visibleCapacity = ringCapacity;
            int listSize = itemCount;
            int[] listEntries = listItems;
            
            // Otherwise, it visits min(itemCount, ringCapacity) entries starting at ringStart and
            // wrapping mod itemCount. With 5 items, capacity 3 and start 4, it visits positions 4,
            // 0 and 1.
            for (int visit = 0; visit < (listSize < visibleCapacity ? listSize : visibleCapacity); visit++) {
                int pos = (firstPos + visit) % listSize;
                int animSlot;

                // Selected entries use the second bank, flagged entries the third
                if (newListChoice == pos) {
                    // The anims array holds three banks of itemCount slots each; with 5 items, a
                    // selected position 1 uses slot 6 and a flagged position 1 uses slot 11.
                    animSlot = pos + listSize;
                } else if ((listEntries[pos] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    animSlot = pos + (listSize << 1);
                } else {
                    animSlot = pos + 0;
                }

                // anims may be null here, so both the array and the slot are checked before
                // updating.
                if (anims != null && anims[animSlot] != null) {
                    if (oldListChoice != newListChoice && (pos == oldListChoice || pos == newListChoice)) {
                        initAnim(animSlot, layoutRecords[animSlot]);
                    }

                    anims[animSlot].advance(BaseCanvas.frameTime);
                }
            }
        }

        // Reached whenever no confirm key was pressed, so a choice change alone never ends the
        // menu.
        return false;
    }

    /*
     * This part drives several menu screens on the 240-pixel-wide canvas: the main menu with a hidden
     * key-sequence cheat, a multi-tap player-name entry, a character screen with a confirmation
     * dialog, and a statistics page. All state is static and shared between the screens. Each update
     * method is called once per frame, and it both draws its screen and reads keys through BaseCanvas.
     * The initPending flag tells a screen that it has just been entered, so it can reset its own fields.
     * A screen sets initPending back to true when it leaves through selectMenuItem or menuBack, so the next
     * screen also initialises.
     */

    /**
     * Key codes that must be pressed in this order; cheatProgress is the index of the next
     * expected code.
     */
    private static int[] cheatCode = {3, 3, 4, 4, 3};
    private static boolean transitionActive;
    private static int transitionStep;
    /**
     * Rows are picked by key index 0..8, which updateNameEntry maps from key codes 7..15; rows
     * hold 3 or 4 letters, so cycling wraps by each row's own length.
     */
    private static char[][] keyChars = {{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
            {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    /**
     * The last multi-tap row used, the position within that row, and the frames left in which
     * pressing the same key replaces the last letter instead of appending a new one.
     */
    private static int lastCharKey;
    private static int charCycleIndex;
    private static int charTimer;
    private static boolean confirmPending;
    static int previousState;
    static int nextState;
    static int cheatLevel;
    static int worldIndex;
    private static int cheatProgress;
    /**
     * Base y from which the confirmation dialog's text lines are positioned.
     */
    private static int dialogTop;

    /**
     * Chooses the menu list by touch capability, processes cheat input, runs the slide-in
     * transition, then draws and runs the menu; confirming an entry marks the game as started.
     */
    private static void updateMainMenu() {
        int[] menuItems;
        if (Device.isTouch() && Device.isFullTouch()) {
            menuItems = mainMenuFullTouchItems;
        } else if (Device.isTouch()) {
            menuItems = mainMenuTouchItems;
        } else {
            menuItems = mainMenuKeypadItems;
        }
        // cheat code entry: the key sequence toggles cheat mode
        if (BaseCanvas.isKeyPressed(cheatCode[cheatProgress])) {
            cheatProgress++;
        } else if (BaseCanvas.getPressedKey() != -1) {
            cheatProgress = 0;
        }
        // The progress is reset before it can index past the end of cheatCode; the toggle frame
        // returns early, so nothing is drawn on that frame.
        if (cheatProgress == cheatCode.length) {
            cheatProgress = 0;
            cheatEnabled = !cheatEnabled;
            return;
        }
        // Key 5 unlocks everything and sets gold; key 19 also sets baseScore to 10 below the
        // highest threshold, clears all level status, marks only the final level of the final row
        // as 3 and unlocks it, and fixes completion at 99.
        if (cheatEnabled && BaseCanvas.isKeyPressed(5)) {
            resetStates();
            gold = 10000000L;
        } else if (cheatEnabled && BaseCanvas.isKeyPressed(19)) {
            baseScore = levelSizes[levelSizes.length - 1] - 10;
            gold = 10000000L;
            resetStates();
            for (int row = 0; row < cellGrid.length; row++) {
                for (int column = 0; column < cellGrid[row].length; column++) {
                    cellGrid[row][column] = 0;
                }
            }
            // Runs while every status entry is still 0, before the final level is marked.
            advanceLevel();
            cellGrid[cellGrid.length - 1][cellGrid[cellGrid.length - 1].length - 1] = 3;
            levelFlags[levelFlags.length - 1][levelFlags[levelFlags.length - 1].length - 1] = 0;
            energy = 99;
        }
        if (transitionActive || choiceFlags[0]) {
            // Rebuilds the menu for the current input layout and restarts the step at 240.
            if (fastForward) {
                if (Device.isTouch() && Device.isFullTouch()) {
                    openMenu(0);
                } else if (Device.isTouch()) {
                    openMenu(24);
                } else {
                    openMenu(1);
                }
                menuChoices[0] = 0;
                transitionStep = 240;
            }
            if (choiceFlags[0]) {
                transitionStep = 0;
            }
            // The step shrinks to two thirds each frame with integer division: 240, 160, 106, 70,
            // 46, 30, 20, 13, 8, 5, 3, 2, 1, 0. It ends after 13 frames, or at once when skipped.
            transitionStep = (transitionStep << 1) / 3;
            if (transitionStep <= 0) {
                transitionActive = false;
                choiceFlags[0] = false;
            }
            panels[0].setPalette(0);
        }
        drawBackground();
        drawTextPanel(null, BaseCanvas.getText(0), true);
        // When handleMenuInput reports a confirmed entry, the state switches to menuChoices[0].
        if (handleMenuInput(menuDepth, menuItems.length, true, true, true)) {
            bonusMode = true;
            selectMenuItem(menuChoices[0], true);
            initPending = true;
        }
        if (cheatEnabled) {
            // In cheat mode, keys 3 and 4 step the cheat level down and up, wrapping within 0..9.
            if (BaseCanvas.isKeyPressed(3) && --cheatLevel < 0) {
                cheatLevel = 9;
            }
            if (BaseCanvas.isKeyPressed(4) && ++cheatLevel >= 10) {
                cheatLevel = 0;
            }
            drawText(new StringBuffer().append("CHEAT ").append(cheatLevel).toString(), 1, 10, 10, 20);
        }
    }

    private static void drawBackground() {
        runTable(0);
        runTable(2);
    }

    /**
     * On entry, an existing non-empty name skips this screen and goes straight to state 0;
     * otherwise the name starts empty.
     */
    private static void updateNameEntry() {
        if (initPending) {
            lastCharKey = -1;
            charCycleIndex = -1;
            charTimer = 0;
            if (playerName != null && playerName.length() > 0) {
                selectMenuItem(0, false);
                return;
            }
            playerName = new String();
            initPending = false;
        }
        panels[0].setPalette(0);
        drawTextStyled(BaseCanvas.getText(149), 0, 120, 65, 240, -1, 17, true);
        sprites[74].paintFrame(BaseCanvas.graphics, 45, 120, 96, 0, 0, 0);
        if (playerName.length() > 0) {
            panels[1].measure(playerName, null);
            // Centres the name, for example a width of 60 gives x = (240 - 60) / 2 = 90.
            int x = (viewWidth - SpriteSheet.textWidth) >> 1;
            String withoutLast = playerName.substring(0, playerName.length() - 1);
            panels[1].setPalette(0);
            // the last character blinks while it can still be cycled
            if (charTimer > 0 && BaseCanvas.frameCounter % 10 < 5) {
                if (withoutLast.length() > 0) {
                    drawText(withoutLast, 1, x, 102, 20);
                }
            } else {
                drawText(playerName, 1, x, 102, 20);
            }
        }
        panels[0].setPalette(0);
        drawText(BaseCanvas.getText(293), 0, 120, 150, 17);
        drawTextPanel(BaseCanvas.getText(2), playerName.length() > 0 ? BaseCanvas.getText(0) : null, true);
        if (charTimer > 0) {
            charTimer--;
        }
        // Key 18 with a non-empty name restarts the music if sound is on, saves, and goes to state
        // 0. Exceptions from applySound and saveGame are swallowed, so the screen proceeds even if
        // they fail.
        if (BaseCanvas.isKeyPressed(18) && playerName.length() > 0) {
            if (soundOn) {
                stopAudio(0);
                try {
                    applySound();
                } catch (Exception e) {
                }
                sendCommand(1, 13, true);
            }
            try {
                saveGame();
            } catch (Exception e) {
            }
            selectMenuItem(0, false);
            initPending = true;
        }
        // multi-tap text entry on the number keys
        for (int key = 0; key < 9; key++) {
            if (!BaseCanvas.isKeyPressed(key + 7)) {
                continue;
            }
            // Repeating the same key inside the window removes the last letter and appends the
            // next one in the row. For example, three quick presses of key code 8 give a, then b,
            // then c, and a fourth press gives a again.
            if (key == lastCharKey && charTimer > 0) {
                charCycleIndex = (charCycleIndex + 1) % keyChars[lastCharKey].length;
                playerName = playerName.substring(0, playerName.length() - 1);
            } else if (playerName.length() < 8) {
                lastCharKey = key;
                charCycleIndex = 0;
            }
            if (playerName.length() < 8) {
                playerName = new StringBuffer().append(playerName).append(keyChars[lastCharKey][charCycleIndex]).toString();
                // Each appended letter opens a 27-frame window for cycling.
                charTimer = 27;
            }
            // Only the lowest pressed key index is handled each frame.
            break;
        }
        // Key 3 deletes the last letter unless key 10 is also pressed, and it closes the window so
        // the next press appends.
        if (BaseCanvas.isKeyPressed(3) && !BaseCanvas.isKeyPressed(10) && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
            charTimer = 0;
        }
        // Leaving with key 19 clears the name, so the next entry starts from an empty string.
        if (BaseCanvas.isKeyPressed(19)) {
            menuBack();
            playerName = null;
            initPending = true;
        }
    }

    /**
     * Draws in layers: the body from bank entry body-38, extra overlays for bodies 46 and 42, and
     * the head from head+17. The gear goes last, offset by the anchor pair of sprites[body] set 0
     * at index 2*gearFrame; gearFrame 2 uses anchors[4] and anchors[5]. No gear is drawn when gear
     * is negative or there are no anchors.
     */
    private static void drawCharacter(int body, int bodyFrame, int head, int headFrame, int gear, int gearFrame, int gearPalette, int x, int y) {
        drawSpriteMirrored(0 + (body - 38), BaseCanvas.fixedOne, x, y, 0, bodyFrame);
        if (body == 46) {
            drawSpriteMirrored(15, BaseCanvas.fixedOne, x, y, 0, bodyFrame);
        }
        if (body == 42) {
            drawSpriteMirrored(16, BaseCanvas.fixedOne, x, y, 0, bodyFrame);
        }
        drawSpriteMirrored(head + 17, BaseCanvas.fixedOne, x, y, 0, headFrame);
        int[] anchors;
        if (gear >= 0 && (anchors = sprites[body].getFramePoints(0)) != null) {
            sprites[gear].setPalette(gearPalette);
            sprites[gear].paintFrame(BaseCanvas.graphics, gearFrame, x + anchors[gearFrame << 1], y + anchors[(gearFrame << 1) + 1], 0, 0, 0);
        }
    }

    private static void updateCharacterMenu() {
        if (initPending) {
            initPending = false;
        }
        showOptions(BaseCanvas.getText(!bonusMode ? 143 : 145), BaseCanvas.getText(2), BaseCanvas.getText(0));
        panels[1].setPalette(0);
        int nameY = 20;
        // For DE and GE the name moves up to y 5; for TR it is not drawn at all.
        if (languageCode.equals("DE") || languageCode.equals("GE")) {
            nameY = 5;
        }
        if (!languageCode.equals("TR")) {
            drawText(playerName, 1, 145, nameY, 17);
        }
        bgSprites[4].paintFrame(BaseCanvas.graphics, 0, 0, 35, 0, 0, 0);
        int body = cropTable[selectedCar][2];
        byte bodyFrame = levelCodes[selectedCar];
        int head = cropTable[selectedCar][3];
        byte headFrame = carPatterns[selectedCar];
        int gear = -1;
        int gearFrame = -1;
        int gearPalette = -1;
        // A gear level of 0 means no gear. Level n draws frame n-1, with a palette taken from
        // indexMap row cropTable[..][7] and column bodyFrame.
        byte gearLevel = levelData[selectedCar][0];
        if (gearLevel > 0) {
            gear = cropTable[selectedCar][6];
            gearFrame = gearLevel + 0 - 1;
            gearPalette = indexMap[cropTable[selectedCar][7]][bodyFrame];
        }
        drawCharacter(body, bodyFrame, head, headFrame, gear, gearFrame, gearPalette, 170, 90);
        int itemY = 147;
        // Entries and their new markers are listed only before the game has started.
        if (!bonusMode) {
            for (int item = 0; item < menuItems.length; item++) {
                sprites[74].paintFrame(BaseCanvas.graphics, menuItems[item][1], 13 + item * 7, itemY, 0, 0, 0);
                if (BaseCanvas.frameCounter % 10 < 5) {
                    // blinking marker for entries with something new
                    boolean hasNew = false;
                    if (item == 0) {
                        for (int character = 0; character < cropTable.length; character++) {
                            if (carStates[character] == 2) {
                                hasNew = true;
                                break;
                            }
                        }
                    } else if (item == 1) {
                        for (int upgrade = 0; upgrade < 8; upgrade++) {
                            // Upgrade 0 is ignored for the character in slot 13. The break leaves
                            // only the level loop, but hasNew is already set by then.
                            if (selectedCar != findCarByCode(13, 8) || upgrade != 0) {
                                for (int level = 0; level < 3; level++) {
                                    if (upgradeStates[upgrade][level][selectedCar] == 0) {
                                        hasNew = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (item == 2) {
                        for (int bonus = 0; bonus < 3; bonus++) {
                            if (bonusFlags[bonus] == 0) {
                                hasNew = true;
                                break;
                            }
                        }
                    }
                    if (hasNew) {
                        panels[2].measure(BaseCanvas.getText(menuItems[item][0]), null);
                        // Marker x is the text width + 77 + 12 per item; a width of 50 on item 1
                        // gives 139.
                        sprites[74].paintFrame(BaseCanvas.graphics, newMarkerFrame, SpriteSheet.textWidth + 42 + 35 + item * 12, itemY, 0, 0, 0);
                    }
                }
                itemY += 28;
            }
        }
        BaseCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
        // Finds the character in the highlighted grid cell; -1 means the slot is empty.
        int slotCharacter = findCarByCode(readStat(currentRow, currentCol, 9, closing), 8);
        int length;
        if (!bonusMode) {
            length = menuItems.length;
        } else {
            length = altMenuItems.length;
        }
        // While the dialog is shown, menu input and key 19 are ignored. The dialog names the
        // highlighted character, with its text lines stacked from dialogTop by font heights.
        if (confirmMode) {
            drawDialog(3, 1);
            panels[0].setPalette(0);
            int questionY = dialogTop + 2 * panels[2].getLineHeight() + panels[2].getLineHeight();
            drawTextStyled(BaseCanvas.getText(10), 0, 120, questionY, 240, -1, 33, true);
            int hintY = dialogTop + 2 * panels[2].getLineHeight() + panels[0].getLineHeight() + panels[2].getLineSpacing() + (panels[0].getLineSpacing() << 1);
            drawTextStyled(BaseCanvas.getText(11), 0, 120, hintY, 240, -1, 17, true);
            panels[0].setPalette(0);
            int nameLineY = dialogTop + 2 * panels[2].getLineHeight() + panels[2].getLineHeight() + panels[0].getLineSpacing() - 1;
            drawText(BaseCanvas.getText(cropTable[slotCharacter][0]), 0, 120, nameLineY, 17);
        } else if (handleMenuInput(menuDepth, length, true, true, true)) {
            // The confirmation opens only when the chosen entry leads to state 3 and the slot
            // holds a character other than the selected one. Choice 1 is the default.
            if (slotCharacter != -1 && selectedCar != slotCharacter && menuChoices[menuDepth] == 3) {
                confirmMode = true;
                confirmPending = true;
                choiceIndex = 1;
            } else {
                selectMenuItem(menuChoices[menuDepth], true);
                initPending = true;
            }
        }
        if (BaseCanvas.isKeyPressed(19) && !confirmMode) {
            menuBack();
            initPending = true;
        }
    }

    /**
     * On entry, recounts the four progress totals; after that, the page is only drawn until key 19
     * goes back.
     */
    private static void updateStatistics() {
        if (initPending) {
            initPending = false;
            // Counts are zeroed first so that re-entering the page does not add to old totals.
            for (int i = 0; i < completedCounts.length; i++) {
                completedCounts[i] = 0;
            }
            for (int row = 0; row < cellGrid.length; row++) {
                // Column 0 of each row adds to count 0, and later columns add to count 1.
                if (cellGrid[row][0] != 3) {
                    completedCounts[0]++;
                }
                for (int column = 1; column < cellGrid[row].length; column++) {
                    if (cellGrid[row][column] != 3) {
                        completedCounts[1]++;
                    }
                }
            }
            for (int i = 0; i < carStates.length; i++) {
                if (carStates[i] == 1 || carStates[i] == 2) {
                    completedCounts[2]++;
                }
            }
            for (int i = 0; i < bonusFlags.length; i++) {
                if (bonusFlags[i] != 3) {
                    completedCounts[3]++;
                }
            }
        }
        showOptions(BaseCanvas.getText(152), BaseCanvas.getText(2), null);
        panels[2].setPalette(1);
        drawText(BaseCanvas.getText(285), 2, 120, 66, 17);
        // white horizontal gradients fading in from both sides of the rank box
        for (int column = 0; column < 60; column++) {
            // The division binds before the shift, so column 30 gives alpha 127 in the top byte.
            int alpha = column * 255 / 60 << 24;
            for (int row = 0; row < 20; row++) {
                pixelBuffer[row * 60 + column] = 0xffffff | alpha;
                // The second strip starts at 1200 (20 rows of 60) and is mirrored, so it is opaque
                // next to the white box and fades out toward the right.
                pixelBuffer[1200 + (row + 1) * 60 - column] = 0xffffff | alpha;
            }
        }
        BaseCanvas.drawRgb(BaseCanvas.graphics, pixelBuffer, 0, 60, 30, 94, 60, 20, true, true, 0, -1, true);
        BaseCanvas.drawRgb(BaseCanvas.graphics, pixelBuffer, 1200, 60, 149, 94, 60, 20, true, true, 0, -1, true);
        BaseCanvas.graphics.setColor(16777215);
        BaseCanvas.graphics.fillRect(90, 94, 60, 20);
        panels[0].setPalette(0);
        // Rank text is entry 286 + rankIndex.
        drawText(BaseCanvas.getText(286 + rankIndex), 0, 120, 94, 17);
        panels[0].setPalette(0);
        int lineY = 125;
        // Four rows, 20 pixels apart from y 125: each label is anchored at x 143 and its
        // count/total at x 148.
        for (int i = 0; i < 4; i++) {
            drawText(BaseCanvas.getText(statLabels[i]), 0, 143, lineY, 24);
            String count = String.valueOf(completedCounts[i]);
            drawText(new StringBuffer().append(count).append("/").append(statTotals[i]).toString(), 0, 148, lineY, 20);
            lineY += 20;
        }
        panels[0].setPalette(0);
        drawText(BaseCanvas.getText(153), 0, 138, 255, 24);
        String percentText = new StringBuffer().append(String.valueOf(energy)).append("%").toString();
        // In TR the percent sign comes before the number.
        if (languageCode.equals("TR")) {
            percentText = new StringBuffer().append("%").append(String.valueOf(energy)).toString();
        }
        drawText(percentText, 0, 143, 255, 20);
        if (BaseCanvas.isKeyPressed(19)) {
            menuBack();
            initPending = true;
        }
    }

    /**
     * Draws one frame of a race HUD and advances its small animations, all through static state that
     * the rest of the game sets and that paint partly changes. Each call first slides the fadeIn
     * bars one step. When the bars are not shown, it draws a panel chosen by isTopActive checks, then
     * lap, gold and boost readouts. It then draws bars, banners, a slide-in sprite, the speed readout
     * and an eased progress bar with a marker, followed by floating text and, when player.phase is 1,
     * a summary of areaData. Timers, bar heights, barDisplay, slideProgress and floatingTextY move by a
     * fixed amount per call, so paint is meant to run once per frame.
     */

    /**
     * Set to 15 while player.segment is 0 after lap 1. It drops by one only on frames where tick %
     * 10 < 5, which are also the frames that skip drawing the lap digits.
     */
    private static int lapBlinkTimer;
    static int stageCount;
    static String floatingText;
    static int floatingTextColor;
    /**
     * Drops by one each paint; the text is cleared once this reaches 170.
     */
    static int floatingTextY;
    private static int barDisplay;
    /**
     * Bit 0x20 gates the speed readout and 0x40 gates the progress bar. paint sets both again
     * every frame, and a dirty frame sets every bit with -1.
     */
    static int hudFlags;
    static int[] scoreTable;
    /**
     * Advances by frameDelta only after barDisplay has reached bonus.
     */
    private static int slideProgress;
    private static int fillWidth = 240;

    /**
     * Draw order matters: panels come first, then the bars and banner over them, then the speed,
     * progress bar, floating text and the summary on top.
     */
    private static void paint() {
        translateView(0, 0);
        // Letterbox bars slide in or out
        if (fadeIn) {
            // Clamping after the add lets the bar stop exactly at 40 even when the step
            // overshoots.
            if ((nextTarget += 8) > 40) {
                nextTarget = 40;
            }

            if ((bonusTimer += 7) > 35) {
                bonusTimer = 35;
            }
        } else {
            if ((nextTarget -= 8) < 0) {
                nextTarget = 0;
            }

            if ((bonusTimer = bonusTimer - 7) < 0) {
                bonusTimer = 0;
            }
        }

        // The three bits are set again on every frame, so the fadeIn test below works on a
        // known state and turns off only the speed (0x20) and bar (0x40) bits.
        hudFlags = hudFlags | 0x20;
        hudFlags = hudFlags | 0x8;
        hudFlags = hudFlags | 0x40;

        if (fadeIn) {
            // -33 is ~0x20 and -65 is ~0x40 in two's complement, so each line clears a single bit.
            hudFlags = hudFlags & -33;
            hudFlags = hudFlags & -65;
        } else {
            if (dirty) {
                BaseCanvas.graphics.setColor(effectTintColor);
                clipToVisible(0, 0, fillWidth, 0);
                BaseCanvas.graphics.setColor(bottomFillColor);
                clipToVisible(0, barTop, fillWidth, screenHeight - barTop);
                // Setting every bit forces the speed readout and progress bar on for this frame.
                hudFlags = -1;
            }

            if (isTopActive(0, false) || isTopActive(4, false) || isTopActive(5, false) || isTopActive(6, false)) {
                // Medal frames run from 46 upward, so player.racePosition 0 selects frame 46; other panels
                // write player.racePosition each frame.
                int medal = player.racePosition + 1;
                int[] medalBounds = activeLayer.getFramePoints(medal + 45);
                int[] cupBounds = activeLayer.getFramePoints(55);
                int medalWidth = 0;
                int medalHeight = 0;
                int cupWidth = 0;
                int cupHeight = 0;
                int medalLeft = 0;
                int cupLeft = 0;
                // If the bounds are missing or short, the sizes stay 0, so the frame is still
                // drawn at the base position.
                if (medalBounds != null && medalBounds.length >= 4) {
                    medalWidth = medalBounds[2] - medalBounds[0];
                    medalHeight = medalBounds[3] - medalBounds[1];
                    medalLeft = medalBounds[0];
                }

                if (cupBounds != null && cupBounds.length >= 4) {
                    cupWidth = cupBounds[2] - cupBounds[0];
                    cupHeight = cupBounds[3] - cupBounds[1];
                    cupLeft = cupBounds[0];
                }

                // The medal's visible right edge lands at x 35 and the cup's visible left edge at
                // x 30, both ending at y 42; the count frame follows right after the cup's width.
                activeLayer.paintFrame(BaseCanvas.graphics, medal + 45, 30 - medalWidth - medalLeft + 5, 42 - medalHeight, 0, 0, 0);
                activeLayer.paintFrame(BaseCanvas.graphics, 55, 30 - cupLeft, 42 - cupHeight, 0, 0, 0);
                int count = actors.length;
                if (isTopActive(6, false)) {
                    // Example: 6 actors on lap 3 give 6 - 2 = 4, so frame 60 is drawn; lap 0
                    // removes nothing.
                    count -= player.lap > 0 ? player.lap - 1 : 0;
                }

                activeLayer.paintFrame(BaseCanvas.graphics, count + 56, cupWidth + 30, 42 - cupHeight, 0, 0, 0);

                if (isTopActive(5, false) && lastAction > 0) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("+ ");
                    textBuffer.append(formatMoney((long) bonusStage, true));
                    panels[1].setPalette(0);
                    drawText(textBuffer.toString(), 1, 120, 160, 17);
                }
            } else if (isTopActive(1, false)) {
                if (!paused) {
                    panels[1].setPalette(0);
                    drawText(BaseCanvas.getText(26), 1, 20, 3, 17);
                    panels[1].setPalette(1);
                    drawText(formatTime(randomSeed, 10), 1, 20, 21, 17);
                    if (player.phase != 1) {
                        panels[1].setPalette(0);
                        // Shows the first threshold that currentCount has not reached, and the last one
                        // even once it is reached. For thresholds 100, 200, 300 and currentCount 150,
                        // level 1 wins, so text 43 and 200 are shown.
                        for (int level = 0; level < 3; level++) {
                            int target = areaData[stageIndex][areaIndex][level + 1];
                            if (currentCount < target || level == 2 && currentCount >= target) {
                                drawText(BaseCanvas.getText(44 - level), 1, 120, 43, 17);
                                drawText(String.valueOf(target), 1, 120, 61, 17);
                                break;
                            }
                        }

                        panels[1].setPalette(1);
                        drawText(BaseCanvas.getText(32), 1, 120, 80, 17);
                        drawText(String.valueOf(currentCount), 1, 120, 98, 17);
                    }
                }
            } else if (isTopActive(3, true)) {
                if (!paused && player.phase != 1) {
                    panels[1].setPalette(0);
                    // Picks the first level whose time threshold is at or above the race time plus
                    // bonus, and stores that level in player.racePosition. If no level qualifies, nothing is
                    // drawn and player.racePosition keeps its old value.
                    for (int level = 0; level < 3; level++) {
                        int target = areaData[stageIndex][areaIndex][level + 1];
                        if (randomSeed + penaltySeconds * 1000L <= target) {
                            player.racePosition = level;
                            drawText(BaseCanvas.getText(level + 42), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                            break;
                        }
                    }

                    panels[1].setPalette(1);
                    drawText(BaseCanvas.getText(28), 1, 120, 80, 17);
                    drawText(formatTime(randomSeed + penaltySeconds * 1000L, 11), 1, 120, 98, 17);
                    panels[1].setPalette(0);
                    drawText(BaseCanvas.getText(45), 1, 235, 43, 24);
                    if (penaltySeconds > 0L) {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("+");
                        textBuffer.append(penaltySeconds);
                        textBuffer.append(".0 S");
                        drawText(textBuffer.toString(), 1, 235, 61, 24);
                    } else {
                        drawText("0.0 S", 1, 235, 61, 24);
                    }
                }
            } else if (isTopActive(2, false)) {
                if (!paused) {
                    if (player.phase != 1) {
                        panels[1].setPalette(0);
                        // comboCount 3 shows threshold 3 with text 42; values 0 to 2 show
                        // threshold comboCount + 1 with text 44 - comboCount; anything above 3
                        // shows no target.
                        if (comboCount == 3) {
                            int target = areaData[stageIndex][areaIndex][3];
                            drawText(BaseCanvas.getText(42), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                        } else if (comboCount < 3) {
                            int target = areaData[stageIndex][areaIndex][1 + comboCount];
                            drawText(BaseCanvas.getText(44 - comboCount), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                        }

                        panels[1].setPalette(1);
                        drawText(BaseCanvas.getText(29), 1, 120, 80, 17);
                        drawText(formatTime(randomSeed, 11), 1, 120, 98, 17);
                    }

                    if (flashText != null && enemyCount > 0) {
                        panels[1].setPalette(0);
                        drawText(flashText, 1, 120, 150, 17);
                        // The counter only drops on frames where this branch draws, so it measures
                        // visible frames.
                        enemyCount--;
                    }
                }
            } else if (isTopActive(9, false) && !paused && player.phase != 1) {
                panels[1].setPalette(0);
                int level = 2;
                int target;
                // Find the highest target not yet reached
                while (true) {
                    target = areaData[stageIndex][areaIndex][level + 1];
                    if (extraCount < target || level == 0) {
                        break;
                    }
                    level--;
                }

                player.racePosition = level + 1;
                drawText(BaseCanvas.getText(level + 42), 1, 120, 43, 17);
                drawText(String.valueOf(target), 1, 120, 61, 17);
                panels[1].setPalette(1);
                drawText(BaseCanvas.getText(27), 1, 120, 80, 17);
                drawText(String.valueOf(extraCount), 1, 120, 98, 17);
                panels[1].setPalette(0);
                drawText(BaseCanvas.getText(26), 1, 210, 35, 17);
                panels[1].setPalette(1);
                drawText(formatTime(randomSeed, 10), 1, 210, 53, 17);
            }

            if (bounceChainTimer > 0) {
                if (isTopActive(2, false) || isTopActive(0, false) || isTopActive(6, false) || isTopActive(7, false) || isTopActive(9, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("+ ");
                    textBuffer.append(formatMoney((long) auxCount, true));
                    panels[1].setPalette(0);
                    drawText(textBuffer.toString(), 1, 120, 132, 17);
                }
            }

            int lapX;
            int labelX;
            // The first and last branches give the same positions; only panels other than 2, 3 and
            // 9 move the lap counter to x 125.
            if (isTopActive(3, true)) {
                lapX = 57;
                labelX = 42;
            } else if (!isTopActive(2, false) && !isTopActive(9, false)) {
                lapX = 125;
                labelX = 110;
            } else {
                lapX = 57;
                labelX = 42;
            }

            int lap;
            // Lap 0 is shown as 1, and laps past the end are shown as animTiming, so the digit
            // frame always stays within 26..25+animTiming.
            if ((lap = player.lap) == 0) {
                lap = 1;
            } else if (player.lap > animTiming) {
                lap = animTiming;
            }

            // This is re-armed on every frame spent in segment 0. Since it only drops on half of
            // each 10-tick cycle, it blinks for at least three cycles after that.
            if (player.segment == 0 && lap > 1) {
                lapBlinkTimer = 15;
            }

            if (!isTopActive(1, false)) {
                if (lapBlinkTimer > 0 && BaseCanvas.frameCounter % 10 < 5) {
                    --lapBlinkTimer;
                } else {
                    // The lap digit is right-aligned to lapX, the slash starts at lapX, and the
                    // total follows the slash; all three sit bottom-aligned on y 18.
                    int lapWidth = activeLayer.getFrameWidth(lap + 25);
                    int lapHeight = activeLayer.getFrameHeight(lap + 25);
                    int slashWidth = activeLayer.getFrameWidth(24);
                    int slashHeight = activeLayer.getFrameHeight(24);
                    int totalHeight = activeLayer.getFrameHeight(35 + animTiming);
                    activeLayer.paintFrame(BaseCanvas.graphics, lap + 25, lapX - lapWidth, 18 - lapHeight, 0, 0, 0);
                    activeLayer.paintFrame(BaseCanvas.graphics, 24, lapX, 18 - slashHeight, 0, 0, 0);
                    activeLayer.paintFrame(BaseCanvas.graphics, 35 + animTiming, lapX + slashWidth, 18 - totalHeight, 0, 0, 0);
                }

                int labelFrame = 23;
                // languageCode must be non-null here. Codes not listed keep frame 23, DE or GE
                // select 83, and SP or ES select 84.
                if (languageCode.equals("EN") || languageCode.equals("UK")) {
                    labelFrame = 81;
                } else if (!languageCode.equals("DE") && !languageCode.equals("GE")) {
                    if (languageCode.equals("IT")) {
                        labelFrame = 85;
                    } else if (!languageCode.equals("SP") && !languageCode.equals("ES")) {
                        if (languageCode.equals("PT")) {
                            labelFrame = 87;
                        } else if (languageCode.equals("PL")) {
                            labelFrame = 90;
                        } else if (languageCode.equals("BR")) {
                            labelFrame = 86;
                        } else if (languageCode.equals("RU")) {
                            labelFrame = 89;
                        } else if (languageCode.equals("TR")) {
                            labelFrame = 88;
                        } else if (languageCode.equals("FR")) {
                            labelFrame = 82;
                        }
                    } else {
                        labelFrame = 84;
                    }
                } else {
                    labelFrame = 83;
                }

                activeLayer.paintFrame(BaseCanvas.graphics, labelFrame, labelX, 3, 0, 0, 0);
            }

            // Money is drawn right-aligned, from the last character backwards
            char[] digits = formatMoney(gold, true).toCharArray();
            int length = digits.length;
            int offset = 0;

            // offset holds the width drawn so far, so each glyph's visible right edge sits at 235
            // minus the widths to its right.
            for (int charIndex = length - 1; charIndex >= 0; charIndex--) {
                int frame;
                if (digits[charIndex] >= '0' && digits[charIndex] <= '9') {
                    // '0' maps to frame 69, so '7' maps to 76; '$' uses 66, '.' uses 67, and any
                    // other non-space character uses 68.
                    frame = 69 + digits[charIndex] - 48;
                } else if (digits[charIndex] == '$') {
                    frame = 66;
                } else {
                    if (digits[charIndex] == ' ') {
                        // A space draws nothing and adds a quarter of the digit-0 width as a gap.
                        offset += activeLayer.getFrameWidth(69) >> 2;
                        continue;
                    }

                    if (digits[charIndex] == '.') {
                        frame = 67;
                    } else {
                        frame = 68;
                    }
                }

                int[] glyphBounds;
                // A glyph with missing bounds is skipped and does not advance offset.
                if ((glyphBounds = activeLayer.getFramePoints(frame)) != null && glyphBounds.length >= 4) {
                    offset += glyphBounds[2] - glyphBounds[0];
                    // Subtracting glyphBounds[0] lines up the frame's visible pixels, not its origin,
                    // with the running edge.
                    activeLayer.paintFrame(BaseCanvas.graphics, frame, 235 - offset - glyphBounds[0], 3, 0, 0, 0);
                }
            }

            if (isTopActive(0, false) || isTopActive(1, false) || isTopActive(5, false) || isTopActive(6, false) || isTopActive(7, false)) {
                int boostWidth = activeLayer.getFrameWidth(18);
                int boostHeight = activeLayer.getFrameHeight(18);
                int filled;
                // Example: a 60-pixel meter at 50 percent fills 30 pixels. The empty frame is
                // clipped to the 30 pixels right of x 180, and the fill frame is clipped to x
                // 150..180.
                if ((filled = boostWidth * healthPercent / 100) > 0) {
                    setViewClip(filled + 150, 25, boostWidth - filled, boostHeight);
                }

                activeLayer.paintFrame(BaseCanvas.graphics, 18, 150, 25, 0, 0, 0);
                if (filled > 0) {
                    // Restores the full 240x300 clip so later drawing is not cut off; when filled
                    // is 0 the empty frame is drawn unclipped.
                    setViewClip(0, 0, viewWidth, viewHeight);
                }

                if (filled > 0) {
                    setViewClip(150, 25, filled, boostHeight);
                    int fillFrame;
                    // At 100 percent or more, the fill alternates between frames 17 and 16 every 5
                    // ticks.
                    if (healthPercent >= 100 && BaseCanvas.frameCounter % 10 < 5) {
                        fillFrame = 17;
                    } else {
                        fillFrame = 16;
                    }

                    activeLayer.paintFrame(BaseCanvas.graphics, fillFrame, 150, 25, 0, 0, 0);
                    setViewClip(0, 0, viewWidth, viewHeight);
                }
            }
        }

        if (nextTarget > 0) {
            BaseCanvas.graphics.setColor(0);
            clipToVisible(0, 0, viewWidth, nextTarget);

            // Frame 76 is drawn at the bar's lower edge, so it moves with the bar as the bar
            // slides.
            sprites[74].paintFrame(BaseCanvas.graphics, 76, 0, nextTarget, 0, 0, 0);
            // The banner text appears only once the top bar is fully extended to 40.
            if (nextTarget == 40 && rewardTextId != -1) {
                panels[0].setPalette(1);
                drawText(BaseCanvas.getText(rewardTextId), 0, 120, 20, 3);
            }
        }

        if (!dialogActive && nextTarget <= 0 && rewardTextId != -1) {
            if (isTopActive(4, false) && (rewardTextId == 61 || rewardTextId == 62 || rewardTextId == 67 || rewardTextId == 68 || rewardTextId == 60)) {
                if (!isTopActive(2, false) && !isTopActive(3, true) && !isTopActive(9, false)) {
                    String banner = BaseCanvas.getText(rewardTextId);
                    // measureText leaves the width in SpriteSheet.textWidth, which the next line
                    // uses to center the banner on x 120.
                    panels[1].measure(banner, null);
                    int bannerX = FixedPointConstants.halfViewWidth - (SpriteSheet.textWidth >> 1);
                    if (!isTopActive(4, false) && !isTopActive(5, false) && bannerX < 30) {
                        bannerX = 30;
                    }

                    panels[1].setPalette(0);
                    drawText(BaseCanvas.getText(rewardTextId), 1, bannerX, 50, 20);
                }
            }
        }

        if (bonusTimer > 0) {
            BaseCanvas.graphics.setColor(0);
            // Same black bar as the top one, anchored to the screen bottom at y 300 with edge
            // frame 77.
            clipToVisible(0, viewHeight - bonusTimer, viewWidth, bonusTimer);

            sprites[74].paintFrame(BaseCanvas.graphics, 77, 0, viewHeight - bonusTimer, 0, 0, 0);
        }

        if (!paused) {
            sprites[70].paintFrame(BaseCanvas.graphics, 93, 8, 300, 0, 0, 0);
        }

        // While barDisplay is still below bonus, text 69 is shown and the slide waits; after
        // that the slide advances by frameDelta each frame.
        if (chosenCarouselEntry == 0 && slideProgress < SpeedConstants.slideDuration) {
            if (barDisplay < bonus) {
                panels[1].setPalette(0);
                drawTextStyled(BaseCanvas.getText(69), 1, 120, 50, 160, -1, 17, true);
            } else {
                slideProgress += frameDelta;
            }

            // Runs from x 197 at progress 0 to 240 at the full duration; with a duration of 100
            // and progress 50, x is 197 + 21 = 218.
            int slideX = 197 + 43 * slideProgress / SpeedConstants.slideDuration;
            if (sprites != null && sprites[menuData[chosenCarouselEntry][1]] != null) {
                sprites[menuData[chosenCarouselEntry][1]].paintFrame(BaseCanvas.graphics, 0, slideX, 150, 0, 0, 0);
            }
        }

        if ((hudFlags & 0x20) != 0) {
            // Three digit frames show hundreds, tens and units from frame 35 upward. For speed 187
            // the frames are 36, 43 and 42, so values above 999 fall outside the digit frames.
            int speed = toDisplaySpeed(player.velocity);
            int digitWidth = activeLayer.getFrameWidth(35);
            activeLayer.paintFrame(BaseCanvas.graphics, speed / 100 + 35, 87, 26, 0, 0, 0);
            int digitX = digitWidth;
            activeLayer.paintFrame(BaseCanvas.graphics, speed % 100 / 10 + 35, digitX + 87, 26, 0, 0, 0);
            digitX += digitWidth;
            activeLayer.paintFrame(BaseCanvas.graphics, speed % 10 + 35, digitX + 87, 26, 0, 0, 0);
            digitX += digitWidth;
            // DE and GE add half a digit of extra gap before the unit frame; TR uses frame 92
            // instead of 80 for the alternate unit.
            if (languageCode.equals("DE") || languageCode.equals("GE")) {
                digitX += digitWidth >> 1;
            }

            if (languageCode.equals("TR")) {
                int unitFrame = extraLatin ? 92 : 79;
                activeLayer.paintFrame(BaseCanvas.graphics, unitFrame, digitX + 87, 26, 0, 0, 0);
            } else {
                int unitFrame = extraLatin ? 80 : 79;
                activeLayer.paintFrame(BaseCanvas.graphics, unitFrame, digitX + 87, 26, 0, 0, 0);
            }
        }

        if (bonus < 0) {
            bonus = 0;
        }

        if (bonus > maxProgress) {
            bonus = maxProgress;
        }

        // The displayed bar value moves towards the target value
        int step = maxProgress / 50;
        if (barDisplay < bonus) {
            barDisplay += dialogActive ? step / 3 : step;
            if (bonus < barDisplay) {
                barDisplay = bonus;
            }
        } else if (barDisplay > bonus) {
            barDisplay -= dialogActive ? step / 3 : step;
            if (bonus > barDisplay) {
                barDisplay = bonus;
            }
        }

        if ((hudFlags & 0x40) != 0) {
            // The frame bounds are read as x,y pairs along the bar's outline. The first and last x
            // give the span that bonus and barDisplay are scaled into.
            int[] outline = activeLayer.getFramePoints(19);
            int length = outline.length;
            int pointCount = length >> 1;
            int left = outline[0];
            int right = outline[length - 2];
            int span = right - left;
            int barWidth = activeLayer.getFrameWidth(19);
            // Example: left 0, span 200, maxProgress 500 and bonus 250 give targetX 100; everything
            // is shifted by 10 because the bar is drawn at x 10.
            int targetX = span * bonus / maxProgress + left;
            int displayX = span * barDisplay / maxProgress + left;
            // Frame 19 is drawn only right of the further of the two positions, and frame 20 fills
            // the gap when barDisplay is still above a lowered target.
            int emptyStart = 10 + (targetX > displayX ? targetX : displayX);
            int barEnd = barWidth + 10;
            if (emptyStart < barEnd) {
                BaseCanvas.graphics.setClip(emptyStart, 0, barEnd - emptyStart, screenHeight);
                activeLayer.paintFrame(BaseCanvas.graphics, 19, 10, 297, 0, 0, 0);
                BaseCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            if (targetX < displayX) {
                int changeStart = targetX + 10;
                BaseCanvas.graphics.setClip(changeStart, 0, displayX + 10 - changeStart, screenHeight);
                activeLayer.paintFrame(BaseCanvas.graphics, 20, 10, 297, 0, 0, 0);
                BaseCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // Frame 21 is clipped to the first targetX pixels starting at x 10, so it always shows
            // the target level, never the eased one.
            BaseCanvas.graphics.setClip(10, 0, targetX, screenHeight);
            activeLayer.paintFrame(BaseCanvas.graphics, 21, 10, 297, 0, 0, 0);
            BaseCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

            // Place the marker on the outline by interpolating between its points
            int markerX = outline[length - 2];
            int markerY = 297 + outline[length - 1];
            int pointIndex = 0;
            // Finds the first outline point whose x exceeds displayX and interpolates y from the
            // point before it. For points (0,0) and (100,-20) and displayX 50, the marker sits at
            // y 297 - 10 = 287.
            while (pointIndex < pointCount) {
                if (outline[pointIndex << 1] <= displayX) {
                    pointIndex++;
                    continue;
                }

                int next = pointIndex << 1;
                int previous = pointIndex - 1 << 1;
                markerX = displayX;
                markerY = 297 + outline[previous + 1] + (displayX - outline[previous]) * (outline[next + 1] - outline[previous + 1]) / (outline[next] - outline[previous]);
                break;
            }

            activeLayer.paintFrame(BaseCanvas.graphics, 22, markerX + 10, markerY, 0, 0, 0);
        }

        if (floatingText != null) {
            // -1 is the reset value, read here as palette 0.
            if (floatingTextColor == -1) {
                floatingTextColor = 0;
            }

            panels[1].setPalette(floatingTextColor);
            drawText(floatingText, 1, 120, floatingTextY, 17);

            if (--floatingTextY <= 170) {
                floatingText = null;
                floatingTextColor = -1;
            }
        }

        if (!paused) {
            drawSoftKey(92, 1);
        }

        // drawFrameBorders(1024) runs before the summary. When isTopActive(4) holds, only texts 30
        // and 77 are shown and the method returns early.
        if (player.phase == 1) {
            drawFrameBorders(1024);
            panels[1].setPalette(0);
            drawText(BaseCanvas.getText(30), 1, 120, 87, 17);
            int rowY = 106;
            if (isTopActive(4, false)) {
                panels[1].setPalette(1);
                drawTextStyled(BaseCanvas.getText(77), 1, 120, 128, 240, -1, 3, true);
                return;
            }

            // Three rows at y 106, 126 and 146 with labels 42 to 44. Panels 1 and 2 list
            // thresholds 3 down to 1, while panels 3 and 9 list 1 up to 3.
            for (int row = 0; row < 3; row++) {
                panels[1].setPalette(1);
                drawText(BaseCanvas.getText(row + 42), 1, 110, rowY, 24);
                String value = null;
                if (isTopActive(1, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(areaData[stageIndex][areaIndex][3 - row]);
                    textBuffer.append(" ");
                    textBuffer.append(BaseCanvas.getText(71));
                    value = textBuffer.toString();
                } else if (isTopActive(2, false)) {
                    value = formatTime((long) areaData[stageIndex][areaIndex][3 - row], 11);
                } else if (isTopActive(3, true)) {
                    value = formatTime((long) areaData[stageIndex][areaIndex][row + 1], 11);
                } else if (isTopActive(9, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(areaData[stageIndex][areaIndex][row + 1]);
                    value = textBuffer.toString();
                }

                drawText(value, 1, 127, rowY, 20);
                rowY += 20;
            }
        }
    }
    /**
     * The menu tree: row m is menu m, holding its screen and then, per item, the menu that item
     * leads to; -1 goes back. Menus 0, 24 and 1 are the main menu for full touch, touch and
     * keypad. The game runs as a keypad phone (Device), so all three route the keypad items:
     * quick race, career, garage, extras, options, help and exit.
     */
    static int[][] menuTree = {
        {16, 12, 2, 6, 13, 16, 19, 20},           // 0: main menu, full touch
        {16, 12, 2, 6, 13, 16, 19, 20},           // 1: main menu, keypad
        {35, 3},                                  // 2: player name, keypad
        {34, 4},                                  // 3: career entry
        {38, 5},                                  // 4: stage map
        {41, 25},                                 // 5: event picker
        {36, 7, 8, 10, 11},                       // 6: garage: cars, upgrades, sponsor, race
        {40, -1},                                 // 7: car dealer
        {30, 9},                                  // 8: upgrade slots
        {31, -1},                                 // 9: upgrade items
        {42, -1},                                 // 10: sponsor
        {39},                                     // 11: race
        {32},                                     // 12: quick race
        {46, 14, 15},                             // 13: extras
        {47},                                     // 14: sponsor browser
        {48},                                     // 15: data browser
        {18, 17, 18},                             // 16: options: statistics, credits
        {37},                                     // 17: statistics
        {20},                                     // 18: credits
        {19},                                     // 19: help
        {17, -1, 21},                             // 20: exit: no, yes
        {0},                                      // 21: shutdown
        null,
        null,
        {16, 12, 2, 6, 13, 16, 19, 20},           // 24: main menu, touch
        {33},                                     // 25: story before the race
    };

    /**
     * Draws a dialog panel for the given number of lines of the font in slot, centred in the
     * view, and sets dialogTop to its top edge.
     */
    private static void drawDialog(int lines, int slot) {
        int height = (lines + 2) * panels[slot].getLineHeight();
        dialogTop = (screenHeight - height) >> 1;
        drawHeader(dialogTop, dialogTop + height);
    }

    /**
     * Draws text textId as a soft-key label in the bottom corner of side 1 (left, the OK key) or
     * side 0 (right, the Back key).
     */
    private static void drawSoftKey(int textId, int side) {
        panels[0].setPalette(0);
        if (side == 1) {
            drawText(BaseCanvas.getText(textId), 0, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawText(BaseCanvas.getText(textId), 0, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * One step of the experience count-up on the level screen: the shown experience moves toward
     * baseScore, and reaching the next level's threshold marks a level-up. Returns true once
     * baseScore is shown.
     */
    private static boolean updateExperience() {
        int level = levelIndex < 30 ? levelIndex : 29;
        int shown = levelSizes[level - 1] + progressInLevel;
        if (shown < baseScore) {
            shown += Math.max(1, (baseScore - shown) >> 3);
            progressInLevel = shown - levelSizes[level - 1];
        }
        if (shown >= levelSizes[level] && levelIndex < 30) {
            levelUpPending = true;
        }
        return shown >= baseScore;
    }

    /**
     * Picks the career message that follows message 2. Message 2 is the last of the three
     * (texts 332 to 334), so none follows and menuIndex stays -1.
     */
    private static void pickNextHint() {
        menuIndex = -1;
    }

    /**
     * Applies a selection made by a story script: the event it names is unlocked.
     */
    private static void applyEntry(int entry) {
        queueEvent(0, entry);
    }

    /**
     * Shows a script's message: its title becomes the status text that the loading panel draws
     * beside the progress bar.
     */
    private static void showDialog(String title, String body, boolean modal) {
        dialogTitle = title;
    }

    /**
     * Duel drafting in mode 5: the player's lead on the first rival, last frame's lead, and the
     * delay before a draft bonus starts.
     */
    static int draftLead;
    static int prevDraftLead;
    static int draftDelay;
    /**
     * Coins passed without being taken in a row, and the coin value collected.
     */
    static int chainCount;
    static int coins;
    /**
     * The player's worst race position so far.
     */
    static int worstPosition;

    /**
     * Stops the sound on channel 0.
     */
    static void stopSound() {
        stopAudio(0);
    }
}
