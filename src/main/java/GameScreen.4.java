/*
 * Runs one frame of a screen state machine. updateFrame chooses portrait or rotated painting,
 * advances the frame clock and turns the measured time into a fixed-point frameDelta. It then
 * dispatches on currentScreen to load resources, read menu input, play scripts or respawn the
 * player. Loading screens split heavy work across many frames, doing one step per call and
 * advancing stepIndex or screenStep, so the order of their cases matters. Nearly all state is
 * static and shared with BaseCanvas, SoundPlayer, TextInput and Actor. Screens pass control to
 * each other through changeScreen, enterScreen, followRoute and restoreScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so values survive screen changes and every instance of the canvas reads
 * and writes the same game state.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Maps a key index to a TextInput action code. Screens 4 and 8 allocate and fill it, and
     * screens 6 and 9 read its length, so one of those two screens has to run before text entry is
     * painted.
     */
    private static int[] keyActions = null;
    private static boolean bonusMode;
    private static boolean inGame;
    private static int stateTimer;
    static int startPhase;
    private static int selectedItem;
    private static int menuIndex;
    private static boolean returnToMenu = false;
    /**
     * Starts true. Most menu screens reset their cursor or page when they see it set and clear it.
     * Code that leaves a menu sets it again so the next menu starts fresh.
     */
    private static boolean initPending = true;
    private static int blinkTimer;
    private static int choiceIndex;
    public static final int[] difficultyTimes = {toFixed(400), toFixed(300), toFixed(200)};
    /**
     * Upper bound on BaseCanvas.frameTime, applied every unsuspended frame. A value of zero or
     * below turns the cap off, because the check needs it to be positive.
     */
    private static int maxFrameStep = toFixed(100);
    /**
     * Selects the branch of the big switch in updateFrame. The value -1 ends the loop by setting
     * BaseCanvas.state to -1.
     */
    static int currentScreen;
    private static int previousScreen;
    private static int lastMenu;
    private static int lastSelection;
    /**
     * Per-screen sub-step counter. Screens 0, 1, 13 and 27 use it to spread work over consecutive
     * frames, and screen 26 clears it when fastForward is set.
     */
    private static byte screenStep;
    /**
     * Copied from BaseCanvas.shownFlag at the start of each unsuspended frame. When true, many
     * screens force a full redraw and frameDelta uses a fixed step instead of the measured time.
     */
    private static boolean fastForward;
    private static boolean restartPending;
    private static boolean needsInit;
    private static boolean needsRedraw;
    /**
     * Latched into restartPending at the end of each unsuspended frame and then cleared. A request
     * raised during one frame is therefore seen by screen 12 on the following frame.
     */
    private static boolean restartFlag;
    /**
     * Fixed-point time step for this frame. The screens add it to animTimer and subtract it from
     * timeoutTimer and timeRemaining.
     */
    static int frameDelta;
    private static int animTimer;
    private static SpriteSheet backdrop;
    private static Image columnImage;
    private static int timeoutTimer;
    private static Image backgroundImage;
    private static Image[] menuIcons;
    private static String dialogTitle;
    private static String languageCode;
    private static int iconX2 = 44;
    private static String currencySymbol;
    /**
     * Stays -1 until cheats move it. With cheats on, screen 26 cycles it through the six values
     * 238 to 243 and passes it to drawRankPanel.
     */
    private static int highlightIndex = -1;
    private static int[] animFrames;
    private static boolean detailDirty;
    private static boolean hasChoices;
    private static boolean[] choiceFlags;
    private static int[] choiceLimits;
    private static int animIndex;
    private static int[] bounds;
    private static StringBuffer textBuffer = new StringBuffer();
    static String currentName;
    static int cameraX;
    static int cameraY;
    static boolean paused;
    private static boolean altSelect;
    private static boolean extraLatin;
    static boolean soundOn;
    private static boolean endRequested;
    private static boolean endConfirmed;
    private static int exitTimer;
    /**
     * One row of 8 bytes per cropTable entry. Screen 1 allocates it and screen 2 restores it from
     * the save record, starting at byte 453.
     */
    static byte[][] levelData;
    private static byte[] codeBytes;
    static int bonus;
    static int cursorY;
    static int cursorX;
    static SpriteSheet[] sprites;
    private static SpriteSheet[] cachedLayers;
    private static int[] pixelBuffer;
    static int[][][] costTable;
    private static int[][] fallbackPixels;
    private static byte[][][] frameBytes;
    private static int[][][] animationFrames;
    private static int[] frameBankIndex;
    private static boolean[] frameIsAlt;
    private static SpriteSheet[] panels;
    private static int dialogState;
    private static boolean dialogActive;
    private static int nextTarget;
    private static int bonusTimer;
    private static short[] hudOffsets;
    private static int stepIndex;
    private static int subCounter;
    static int focalLength;
    static int roundCount;
    static int ammoCount;
    static int activeIndex;
    static int spawnCount;
    static int waveCount;
    private static int camSideX;
    static int baseSpeed;
    static int hudTimer;
    static int bonusCount;
    static int stageIndex;
    private static int currentRow;
    private static int currentCol;
    private static int channelCount;
    static int levelCount;
    static int dayCount;
    static int height;
    static byte cellCount;
    static int cellWidth;
    static int cellOffset;
    static int trackLength;
    static int marginY;
    static int objectsPerSegment;
    static int[] hitCounts;
    static int[] hitTables;
    static byte[] itemFlags;
    static int scrollDirection;
    static int areaIndex;
    static int[][][] tileLayers;
    static int[][][] blockTiles;
    private static int[][] blockTileCounts;
    static boolean debugMode;
    static boolean cheatsOn;
    static int availableFlag;
    static int bonusCount2;
    static int enemyCount;
    static long bonusPoints2;
    static int lastAction;
    static int bonusStage;
    static int extraCount;
    private static long gold;
    private static long distanceBase;
    private static int energy;
    private static int[] completedCounts;
    private static byte[][] cellGrid;
    private static long[][] slotScores;
    private static String playerName;
    static int currentLevel;
    private static int currentLevel2;
    private static byte[] levelCodes;
    private static byte[] levelFlagsB;
    private static byte flagA;
    private static byte flagB;
    static int activeIndex2;
    static Actor[] actors;
    static Actor player;
    static Actor backdropA;
    static int stageTimer;
    /**
     * Countdown for screen 54. When it drops below zero, the player and actors are respawned and
     * the previous screen is restored.
     */
    static int timeRemaining;
    private static int cursorAnim;
    private static int cheatState;
    private static boolean cheatEnabled;
    static int animTick;
    /**
     * The logical drawing area is 240 by 300. Clears and clips use these sizes no matter what the
     * real canvas reports.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 300;
    /**
     * updateFrame sets this whenever the canvas is wider than it is tall and never clears it, so
     * once landscape is detected every later frame goes through paintRotated.
     */
    private static boolean isLandscape;
    private static int[] enemyTypes;
    private static int[][] bonusEntries;
    /**
     * Its length sizes levelCodes, levelFlagsB and levelData, and sets the row stride of the
     * byteCube block in the save record.
     */
    static final int[][] cropTable;
    private static int optionsCount;
    private static short[][][] compiledTables;
    private static SpriteSheet[] bgSprites;
    private static SpriteSheet markerSprite;
    private static boolean previewShown;
    private static int cursorBaseY;
    private static int cursorW;
    private static int panelX;
    private static int panelY;
    private static int backX;
    private static int backY;
    private static int okX;
    private static int okY;
    private static int cellSize;
    private static int cellGap;
    private static int iconX3;
    private static int iconY2;
    private static int[] iconsC;
    private static int[] idsD;
    private static int[] idsE;
    private static int[] idsF;
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static byte[] bonusFlags;
    private static byte[][][] byteCube;
    private static int baseScore;
    private static int selectedStage;
    private static int scriptPos;
    private static String hudTextA;
    private static int lastInput;
    private static short[] activeScript;
    private static int hudX;
    private static int hudY;
    private static int anchorX;
    private static int anchorY;
    private static int centerX2;
    private static int centerY2;
    private static boolean closing;
    private static int gameMode;
    private static int cursorSlot;
    private static int cursorRow;

    /**
     * Called once per frame. If the canvas is in landscape it hands off to paintRotated and
     * returns. Otherwise it updates timing, handles the cross-screen pause, timeout and music
     * checks, runs the current screen's case, and ends with animation and sound bookkeeping.
     */
    final void updateFrame() {
        if (getWidth() > getHeight()) {
            isLandscape = true;
        }
        if (isLandscape) {
            paintRotated();
            return;
        }
        int targetWidth = getWidth();
        int targetHeight = getHeight();
        // The viewport covers the whole real canvas, while the clip is limited to the logical 240
        // by 300 area that every screen draws into.
        BaseCanvas.setViewport(BaseCanvas.graphics, 0, 0, targetWidth, targetHeight);
        setClipArea(0, 0, screenWidth, screenHeight);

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

            BaseCanvas.elapsed += BaseCanvas.frameTime;
        }

        // On a fast-forward frame the measured time is ignored and a fixed twelfth of tickScale is
        // used, so animations do not jump by the length of whatever interruption set the flag.
        if (fastForward) {
            frameDelta = BaseCanvas.tickScale / 12;
        } else {
            frameDelta = toFixed(BaseCanvas.frameTime);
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
        // is reloaded with LayoutConstants.fullRange, so it repeats. A timer that is already negative when
        // it arrives is left alone.
        if (currentScreen == 15 || currentScreen == 16) {
            if (timeoutTimer >= 0 && (timeoutTimer -= frameDelta) < 0) {
                timeoutTimer = LayoutConstants.fullRange;
            }
        }

        // A two-stage music handshake used on screens 15, 16 and 38, and on 51 while paused. First
        // exitTimer runs out in raw frameTime and the track is started, setting endRequested.
        // Later, once channel 0 has stopped playing, endConfirmed is set.
        if (currentScreen == 15 || currentScreen == 16 || currentScreen == 51 && paused || currentScreen == 38) {
            if (endRequested && !endConfirmed && !SoundPlayer.isPlaying(0)) {
                endConfirmed = true;
            } else if (!endRequested && !endConfirmed && exitTimer > 0 && (exitTimer -= BaseCanvas.frameTime) < 0) {
                stopAudio(0);
                // Track 0 is the default. Only the paused screen 51 picks track 2 or 1, depending
                // on altSelect. If sound is off, the track is not sent, but endRequested is still
                // raised.
                int soundTrack = 0;
                if (currentScreen == 51 && paused) {
                    soundTrack = altSelect ? 2 : 1;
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
                BaseCanvas.state = -1;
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
                    TextInput.init(BaseCanvas.midlet, this, 240, 300);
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
                    activeIndex2 = -1;
                    animFrames = new int[10];
                    animFrames = new int[10];
                    choiceFlags = new boolean[10];
                    choiceLimits = new int[10];
                    hasChoices = true;
                    BaseCanvas.openSoundPack("/0");
                    SoundPlayer.init(27);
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
                    levelFlagsB = new byte[cropTable.length];
                    levelData = new byte[cropTable.length][8];
                    codeBytes = new byte[8];
                    flagA = 0;
                    flagB = 0;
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
            // by stepIndex. After step 8 it waits until animTimer passes FixedPointConstants.fullScale, then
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
                SpriteSheet backdrop1 = backdrop;
                Graphics gfx = BaseCanvas.graphics;
                SpriteSheet backdropRef = backdrop1;
                backdrop1.draw(gfx, 0, 0, 0, 0, 0, 0);
                switch (stepIndex) {
                    case 1:
                        // Loads text pack 2 for the language code and currency symbol. The code
                        // sets extraLatin for four languages and picks the horizontal position
                        // iconX2. For example, "PT" and "BR" give 90, "SP" or "ES" give 84, "DE"
                        // or "GE" give 83, and an unlisted code keeps the earlier value, which
                        // starts at 44.
                        BaseCanvas.loadTextPack("/EN", 2);
                        dialogTitle = BaseCanvas.text(0);
                        languageCode = BaseCanvas.text(1);
                        currencySymbol = BaseCanvas.text(2);
                        if (languageCode.equals("IT") || languageCode.equals("FR") || languageCode.equals("BR") || languageCode.equals("TR")) {
                            extraLatin = true;
                        }

                        if (!languageCode.equals("DE") && !languageCode.equals("GE")) {
                            if (languageCode.equals("IT")) {
                                iconX2 = 85;
                            } else if (!languageCode.equals("SP") && !languageCode.equals("ES")) {
                                if (languageCode.equals("PT")) {
                                    iconX2 = 90;
                                } else if (languageCode.equals("PL")) {
                                    iconX2 = 89;
                                } else if (languageCode.equals("BR")) {
                                    iconX2 = 90;
                                } else if (languageCode.equals("RU")) {
                                    iconX2 = 44;
                                } else if (languageCode.equals("FR")) {
                                    iconX2 = 82;
                                } else if (languageCode.equals("TR")) {
                                    iconX2 = 86;
                                }
                            } else {
                                iconX2 = 84;
                            }
                        } else {
                            iconX2 = 83;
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
                                currentLevel2 = readInt(data, SaveLayout.offsetCurrentLevel);
                                activeIndex2 = readInt(data, SaveLayout.offsetActiveIndex);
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

                                BaseCanvas.copyBytes(data, SaveLayout.offsetByteRow, byteRow, 0, SaveLayout.byteRowLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetLevelCodes, levelCodes, 0, SaveLayout.levelCodesLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetFlagsB, levelFlagsB, 0, SaveLayout.flagsBLength);
                                BaseCanvas.copyBytes(data, SaveLayout.offsetBonusFlags, bonusFlags, 0, 3);

                                for (int row = 0; row < 8; ++row) {
                                    for (int col = 0; col < 3; ++col) {
                                        // In the byteCube block, each of the 8 rows advances by 3
                                        // × cropTable.length bytes, while each of the 3 columns
                                        // advances by its own array's length. The two strides
                                        // agree only when every inner array is cropTable.length
                                        // bytes long.
                                        BaseCanvas.copyBytes(data, SaveLayout.offsetByteCube + row * 3 * cropTable.length + col * byteCube[row][col].length, byteCube[row][col],
                                                0, byteCube[row][col].length);
                                    }
                                }

                                for (int row = 0; row < levelFlags.length; ++row) {
                                    BaseCanvas.copyBytes(data, SaveLayout.offsetLevelFlags + row * levelFlags[row].length, levelFlags[row], 0, levelFlags[row].length);
                                }

                                // menuIndex is stored as one signed byte, so negative values such
                                // as -1 and -3 round-trip through the record.
                                menuIndex = data[SaveLayout.offsetMenuIndex];
                                byte nameLength;
                                // The byte at nameOffset holds the name length, and the characters
                                // follow, one byte each. A length of zero or less leaves
                                // playerName as it was.
                                if ((nameLength = data[SaveLayout.offsetPlayerName]) > 0) {
                                    char[] nameChars = new char[nameLength];

                                    for (int row = 0; row < nameLength; ++row) {
                                        nameChars[row] = (char) data[SaveLayout.offsetPlayerName + row + 1];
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
                    if (animTimer > FixedPointConstants.fullScale) {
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
            // TextInput with text 137 as its prompt, routes onward with followRoute(0, false), and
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
                TextInput.open(BaseCanvas.text(137), 0);
                followRoute(0, false);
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
                boolean handled;
                // When TextInput reports that the action finished entry, the screen returns to the
                // previous menu, sends command 0 on channel 0 and marks endRequested so the music
                // handshake does not start the track again.
                if (handled = TextInput.handleAction(action)) {
                    goBackMenu();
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
                followRoute(0, false);
                stopAudio(0);
                break;
            // Main level loader, running steps 0 to 45. When a restart is latched, the sequence
            // starts over from step 0. Only step 45 sets didRun, which stops the counter and
            // returns to the saved screen. Steps 12, 15 to 18 and 39 do nothing, but each still
            // takes a frame.
            case 12: {
                boolean didRun = false;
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
                        unloadMenu();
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
                        frameBytes = new byte[32][][];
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
                            drawSpriteAt(idx + 0, idx + 38, 0);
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
                        enterSettings();
                        break;
                    case 45:
                        endRequested = false;
                        endConfirmed = false;
                        timeoutTimer = LayoutConstants.fullRange;
                        didRun = true;
                }

                // Only the final step leaves stepIndex unchanged. Because step 45 returns to an
                // earlier screen, stepIndex stays at 45 until the next restart or a screen that
                // resets it.
                if (!didRun) {
                    ++stepIndex;
                }

                if (didRun) {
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

                // The highlight is shown only after step 0. stepIndex is passed to pause together
                // with 45, the step that completes the load.
                drawRankPanel(stepIndex > 0 ? highlightIndex : -1);
                pause(stepIndex, 45);
                break;
            }
            // Waits one frame before calling prepareMenu and restoreScreen, so the rank panel is
            // drawn once before the menu is built.
            case 13:
                if (screenStep == 1) {
                    prepareMenu();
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
                    animFrames[0] = 1;
                    needsRedraw = true;
                    panels[0].setPalette(0);
                }

                choiceFlags[0] = false;
                if (handleMenuInput(0, 2, true, true, true)) {
                    soundOn = animFrames[0] == 1;
                    sendCommand(1, 13, true);
                    enterScreen(12, 15);
                }

                BaseCanvas.graphics.setColor(16777215);
                clipToVisible(0, 0, screenWidth, screenHeight);
                runTable(6);
                drawHeader(82, 235);
                runTable(7);
                needsRedraw = false;
                showMessage(null, BaseCanvas.text(0));
                break;
            // Title screen. Key 11 or 5 moves to the main screen 16. The second line of text is
            // drawn only during the second half of every 2000-unit window of elapsed time, which
            // makes it blink.
            case 15: {
                if (needsInit) {
                    needsInit = false;
                }

                if (BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) {
                    dialogTitle = BaseCanvas.text(137);
                    changeScreen(16);
                }

                BaseCanvas.graphics.setColor(15463157);
                clipToVisible(0, 0, screenWidth, screenHeight);
                runTable(0);
                panels[0].setPalette(0);
                drawText(BaseCanvas.text(531), 0, 120, 274, 17);
                if (BaseCanvas.elapsed % 2000 > 1000) {
                    panels[0].setPalette(0);
                    int centerX = screenWidth >> 1;
                    drawText(BaseCanvas.text(532), 0, centerX, 250, 33);
                }
                break;
            }
            case 16:
                updateMain();
                break;
            // The confirm choice is handed to followRoute. initPending is read here but not
            // cleared, so choiceIndex is reset every frame while it stays true.
            case 17: {
                if (initPending) {
                    detailDirty = true;
                    choiceIndex = 0;
                }

                runTable(1);
                int choice;
                if ((choice = runMenuChoice(132, 0)) != -1) {
                    followRoute(choice, true);
                }

                panels[2].setPalette(0);
                int centerX = centerX2;
                int centerY = centerY2 + panels[2].getLineHeight();
                drawTextStyled(BaseCanvas.text(5), 2, centerX, centerY, 240, -1, 17, true);
                break;
            }
            case 18: {
                runTable(1);
                runTable(27);
                runTable(24);
                if (initPending) {
                    detailDirty = true;
                    initPending = false;
                    animFrames[0] = 0;
                }

                drawTextPanel(BaseCanvas.text(2), BaseCanvas.text(0), false);
                panels[2].setPalette(0);
                int x = centerX2;
                int y = centerY2;
                drawText(BaseCanvas.text(129), 2, x, y, 17);
                int label1 = soundOn ? 17 : 18;
                int argX = hudX;
                int argY = hudY;
                int argLabel = label1;
                drawText(BaseCanvas.text(label1), 2, argX, argY, 20);
                label1 = extraLatin ? 19 : 20;
                int argX2 = anchorX;
                int argY2 = anchorY;
                int argLabel2 = label1;
                drawText(BaseCanvas.text(label1), 2, argX2, argY2, 20);
                // The order of the checks decides the outcome. Key 19 goes back first. Without a
                // confirm key, input only moves the cursor. On confirm, entry 4 opens the reset
                // confirmation (screen 29), entries 2, 3 and 5 onward route to followRoute(entry -
                // 2), for example 3 routes to 1, and entries 0 and 1 toggle a setting that is then
                // saved.
                if (BaseCanvas.isKeyPressed(19)) {
                    goBackMenu();
                } else if (!BaseCanvas.isKeyPressed(5) && !BaseCanvas.isKeyPressed(18)) {
                    handleMenuInput(0, optionsCount, true, true, true);
                } else if (animFrames[0] == 4) {
                    if (soundOn) {
                        sendCommand(1, 13, true);
                    }

                    enterScreen(29, 18);
                    initPending = true;
                } else if (animFrames[0] != 0 && animFrames[0] != 1) {
                    followRoute(animFrames[0] - 2, true);
                    initPending = true;
                    if (soundOn) {
                        sendCommand(1, 13, true);
                    }
                } else {
                    onMenuAction(animFrames[0]);

                    try {
                        saveGame();
                    } catch (Exception ex) {
                        (new StringBuffer()).append("[!!] cGame.Menu_drawOptionsScreen: ").append(ex).toString();
                    }
                }
                break;
            }
            // Help pager. The page index comes from animFrames[animIndex] and is shown as
            // "n/total", so page 0 reads "1/" followed by idsD.length. Pages from index 7 on draw
            // one extra line, whose text id is one past the page's own id.
            case 19: {
                runTable(1);
                if (initPending) {
                    initPending = false;
                    animFrames[animIndex] = 0;
                }

                BaseCanvas.setOverlayColor(-1442840576);
                BaseCanvas.fillOverlay(BaseCanvas.graphics, 0, 0, 240, 300);
                showOptions(BaseCanvas.text(130), BaseCanvas.text(2), null);
                panels[2].setPalette(0);
                int halfWidth = screenWidth >> 1;
                int topY = screenHeight >> 4;
                drawText(BaseCanvas.text(130), 2, halfWidth, topY, 17);
                panels[0].setPalette(0);
                int iconIndex;
                drawTextStyled(BaseCanvas.text(iconIndex = idsD[animFrames[animIndex]]), 0, 120, 90, 165, -1, 17, true);
                panels[0].setPalette(1);
                if (animFrames[animIndex] >= 7) {
                    int iconIndex2;
                    drawTextStyled(BaseCanvas.text(iconIndex2 = idsD[animFrames[animIndex]] + 1), 0, 120, 70, 165, -1, 17, true);
                }

                drawArrowIcon(false, 10, 150, true);
                drawArrowIcon(true, 219, 150, true);
                String pageText = (new StringBuffer()).append("").append(animFrames[animIndex] + 1).append("/").append(idsD.length).toString();
                panels[0].setPalette(0);
                drawText(pageText, 0, 120, 270, 17);
                handleMenuInput(animIndex, idsD.length, false, true, true);
                if (BaseCanvas.isKeyPressed(19)) {
                    goBackMenu();
                    initPending = true;
                }
                break;
            }
            case 20:
                runTable(1);
                showBonusList();
                break;
            case 22:
                runTable(10);
                updateSettings();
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
                pause(stepIndex, 73);
                // The confirm key is accepted only while the cursor is on screen. Background slot
                // 0 and the marker sprite are dropped, and the text pack is switched to set 1
                // before loadLevel runs.
                if (isCursorOnScreen() && (BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5))) {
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

                    changeScreen(12);
                } else {
                    ++screenStep;
                }

                drawRankPanel(-1);
                pause(0, 45);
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
                    animFrames[0] = 0;
                }

                refreshLabels();
                int choice;
                // Reset confirmation. Choice 1 wipes progress, writes the cleared save and unloads
                // the menu before returning. Any other choice only returns.
                if ((choice = runMenuChoice(-1, 0)) != -1) {
                    if (choice == 1) {
                        resetState();
                        saveGame();
                        unloadMenu();
                    }

                    restoreScreen();
                }

                panels[2].setPalette(0);
                int centerX3 = centerX2;
                int centerY3 = centerY2;
                drawTextStyled(BaseCanvas.text(218), 2, centerX3, centerY3, 220, -1, 17, true);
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
                int count;
                int countA;
                int target2;
                count = 0;

                // Counts the rows whose first flag is not 3, meaning not locked, so the random
                // draw below chooses among them only.
                for (int level = 0; level < levelFlags.length; ++level) {
                    if (levelFlags[level][0] != 3) {
                        ++count;
                    }
                }

                // Pick a random stage that is not locked
                countA = BaseCanvas.random(0, count) + 1;

                // target2 stops one past the row where the countA-th unlocked row was found, so
                // the stage is target2 - 1. For example, with flags 3, 0, 3, 0 and a draw of 2,
                // the loop ends at 4 and stage 3 is chosen.
                for (target2 = 0; countA > 0; ++target2) {
                    if (levelFlags[target2][0] != 3) {
                        --countA;
                    }
                }

                // With cheats on, the random pick is discarded and stageIndex keeps whatever value
                // it had.
                if (!cheatEnabled) {
                    stageIndex = target2 - 1;
                }

                // Stage 9 is played as stage 0 with levelCount set to 1. Every other stage uses
                // levelCount 0.
                if (stageIndex == 9) {
                    stageIndex = 0;
                    levelCount = 1;
                } else {
                    levelCount = 0;
                }

                int countA1 = 0;

                int target2a;
                for (target2a = 0; target2a < byteRow.length; ++target2a) {
                    if (byteRow[target2a] == 1) {
                        ++countA1;
                    }
                }

                // The same walk-and-count pick is made over byteRow entries equal to 1. This loop
                // is also bounded by the array length, and currentLevel becomes the index of the
                // chosen entry.
                target2a = BaseCanvas.random(0, countA1) + 1;

                int row1;
                for (row1 = 0; target2a > 0 && row1 < byteRow.length; ++row1) {
                    if (byteRow[row1] == 1) {
                        --target2a;
                    }
                }

                currentLevel = row1 - 1;
                areaIndex = 0;
                channelCount = 0;
                setMaskOrBit(0, false);
                startPhase = 3;
                initPending = true;
                cursorSlot = 7;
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

                // Cancel restores the level saved in currentLevel2, goes back through screen 13 to
                // 25, and loads script variant 2 for the same row.
                if (isCancelPressed()) {
                    currentLevel = currentLevel2;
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
                    int slotRead;
                    // A sprite index is looked up from slot stat 9. currentLevel changes only when
                    // the lookup succeeds, and otherwise keeps its earlier value.
                    if (findSpriteIndex(slotRead = readStat(0, currentCol, 9, closing), 8) != -1) {
                        currentLevel = findSpriteIndex(slotRead, 8);
                    }

                    inGame = true;
                    currentRow = 0;
                    followRoute(0, false);
                    followRoute(0, true);
                    setScreenDirect(33);
                    return;
                }

                bonusMode = true;
                followRoute(0, false);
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

                drawLevelSelect();
                break;
            case 37:
                runTable(1);
                drawHeader(60, 269);
                drawStats();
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

                showOptions(BaseCanvas.text(144), BaseCanvas.text(2), levelFlags[animFrames[animIndex]][0] == 3 ? null : BaseCanvas.text(0));
                SpriteSheet bg = bgSprites[1];
                Graphics gfx2 = BaseCanvas.graphics;
                int iconId = iconsC[animFrames[animIndex]];
                int baseY = cursorBaseY;
                int cursorWidth = cursorW;
                int drawY = baseY;
                int drawX = iconId;
                Graphics gfx3 = gfx2;
                SpriteSheet bg2 = bg;
                bg.draw(gfx3, drawX, drawY, cursorWidth, 0, 0, 0);
                int locked = levelFlags[animFrames[animIndex]][0] == 3 ? 1 : 0;

                BaseCanvas.graphics.drawImage(menuIcons[animFrames[animIndex]], iconX3, iconY2, 0);
                if (locked == 0) {
                    BaseCanvas.graphics.setColor(923452);
                    BaseCanvas.graphics.fillRect(120, iconY2, 120, 70);
                } else {
                    BaseCanvas.graphics.setColor(2105376);
                    BaseCanvas.graphics.fillRect(120, iconY2, 120, 70);
                }

                if (levelFlags[animFrames[animIndex]][0] == 3) {
                    SpriteSheet mask = sprites[74];
                    gfx2 = BaseCanvas.graphics;
                    SpriteSheet mask2 = mask;
                    mask.draw(gfx2, 81, 6, 182, 0, 0, 0);
                    // blinkTimer only counts down while a locked stage is shown, and only on the
                    // first 5 of every 10 frames.
                    if (blinkTimer > 0 && BaseCanvas.frameCounter % 10 < 5) {
                        --blinkTimer;
                    }
                }

                selectedStage = currentRow = animFrames[animIndex];
                if (handleMenuInput(animIndex, bonusEntries.length, false, true, true)) {
                    followRoute(0, true);
                    initPending = true;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    goBackMenu();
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
                    animFrames[animIndex] = 0;
                }

                showStagePreview(animFrames[animIndex]);
                drawArrowIcon(false, backX, backY, true);
                drawArrowIcon(true, cellSize, cellGap, true);
                int countSel;
                if ((countSel = animFrames[animIndex]) > 0) {
                    closing = true;
                } else {
                    closing = false;
                }

                setMask(readStat(currentRow, animFrames[animIndex], 7, closing));
                lastInput = getPrimary();
                int optionCount = countActiveStates(currentRow);
                if (handleMenuInput(animIndex, optionCount, false, true, true)) {
                    if (levelFlags[currentRow][animFrames[animIndex]] != 3) {
                        currentCol = animFrames[animIndex];
                        areaIndex = readStat(currentRow, currentCol, 3, closing);
                        followRoute(0, true);
                        initPending = true;
                        setScriptIndex(currentRow, currentCol, closing);
                    }
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    goBackMenu();
                    initPending = true;
                }

                runTable(11);
                runTable(22);
                break;
            }
            case 42:
                runTable(10);
                selectBonus();
                runTable(16);
                runTable(22);
                break;
            case 43:
                runTable(10);
                showHighScores();
                break;
            case 44:
                runTable(10);
                updateBonusSelect();
                break;
            // Hint page. Texts are chosen by menuIndex, so index 1 shows texts 333 and 336. Index
            // 2 shows only the title.
            case 45: {
                runTable(10);
                int titleId = 332 + menuIndex;
                int hintId = 335 + menuIndex;
                showOptions(BaseCanvas.text(236), null, BaseCanvas.text(0));
                panels[0].setPalette(0);
                drawTextStyled(BaseCanvas.text(titleId), 0, 120, 65, 220, -1, 3, true);
                if (menuIndex != 2) {
                    panels[0].setPalette(0);
                    drawTextStyled(BaseCanvas.text(hintId), 0, 130, 170, 115, -1, 10, true);
                }

                sprites[71].setPalette(0);
                SpriteSheet icon = sprites[71];
                Graphics gfx = BaseCanvas.graphics;
                SpriteSheet icon2 = icon;
                icon.draw(gfx, 0, 190, 192, 0, 0, 0);
                BaseCanvas.graphics.setClip(0, 0, 240, 300);
                // On confirm, index 2 asks updateItemMenu2 for a next hint: a new index of 0 or
                // more shows another page, and otherwise the menu state is entered. A pending
                // returnToMenu with a valid index goes to screen 20. Otherwise index 1 is changed
                // to -3 before the menu state is entered.
                if (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(18)) {
                    if (menuIndex == 2) {
                        menuIndex = -1;
                        updateItemMenu2();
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
            // Screens 46 to 49 set hudTextA before running their tables, so the tables draw this
            // screen's heading in the same frame.
            case 46:
                hudTextA = BaseCanvas.text(126);
                runTable(10);
                runTable(12);
                showMessage(BaseCanvas.text(2), BaseCanvas.text(0));
                if (initPending) {
                    initPending = false;
                    animFrames[animIndex] = 0;
                }

                if (handleMenuInput(animIndex, idsF.length, true, true, true)) {
                    followRoute(animFrames[animIndex], true);
                    initPending = true;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    goBackMenu();
                    initPending = true;
                }
                break;
            case 47:
                hudTextA = BaseCanvas.text(138);
                runTable(10);
                showMessage2();
                runTable(16);
                showMessage(BaseCanvas.text(2), "");
                break;
            case 48:
                hudTextA = BaseCanvas.text(139);
                runTable(10);
                updateSettings2();
                runTable(17);
                showMessage(BaseCanvas.text(2), "");
                break;
            case 49:
                hudTextA = BaseCanvas.text(140);
                runTable(10);
                runTable(18);
                showMessage(BaseCanvas.text(2), "");
                break;
            case 50:
                updateState();
                break;
            case 51:
                updateCredits();
                if (soundOn && !paused) {
                }
                break;
            case 53:
                updateBonusSelect2();
                break;
            // Respawn pause. The screen stays black while timeRemaining runs down by frameDelta.
            // When it goes below zero, the area's blocks are reset and the player and actors are
            // restored.
            case 54:
                BaseCanvas.graphics.setColor(0);
                setClipArea(0, 0, 240, 300);
                BaseCanvas.graphics.fillRect(0, 0, 240, 300);
                if ((timeRemaining -= frameDelta) < 0) {
                    // Each block takes 9 ints, with its type at offset 0 and a state at offset 7.
                    // For example, block 2 uses entries 18 to 26, with its type at 18 and state at
                    // 25. Type 3 blocks without item 3, and type 4 blocks without unlock 9, get
                    // state 3 again.
                    for (int block = 0; block < blockTileCounts[stageIndex][areaIndex]; ++block) {
                        if (!hasItem(3, true) && blockTiles[stageIndex][areaIndex][block * 9] == 3) {
                            blockTiles[stageIndex][areaIndex][block * 9 + 7] = 3;
                        }

                        if (!isUnlocked(9) && blockTiles[stageIndex][areaIndex][block * 9] == 4) {
                            blockTiles[stageIndex][areaIndex][block * 9 + 7] = 3;
                        }
                    }

                    // The player is rebuilt in place from its own facing, column and y, then put
                    // in state 256 with its flags and timer cleared. camSideX is taken from the
                    // new x before Actor.resetAll runs.
                    player.respawn(player.facing, player.column, player.y, 0, 0);
                    player.setState(256);
                    camSideX = player.x;
                    player.airborne = false;
                    player.removed = false;
                    player.timer = 0;
                    Actor.resetAll();

                    // After the global reset, every live, present actor of kind 1 is put in state
                    // 1024. Actors that are dead or removed are left as they are.
                    for (int actor = 0; actor < actors.length; ++actor) {
                        if (actors[actor].kind == 1 && actors[actor].alive && !actors[actor].removed) {
                            actors[actor].setState(1024);
                        }
                    }

                    backdropA.alive = false;
                    stageTimer = LayoutConstants.fourteenK;
                    BaseCanvas.clearKeys();
                    restoreScreen();
                }
                break;
            case 55:
                updatePauseMenu();
                break;
            case 56:
                updateSubMenu();
                break;
            // Quit confirmation, redrawn only when needsRedraw or fastForward is set. A yes answer
            // acts on the pause menu's choice in animFrames[0]: 4 goes to screen 27, 5 goes to
            // screen 0, which saves and exits, and 1 reloads the level. A no answer returns to the
            // pause menu 55.
            case 57: {
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                    needsRedraw = false;
                    drawTextPanel(BaseCanvas.text(2), BaseCanvas.text(0), false);
                    drawHeader(82, 235);
                    runTable(4);
                    panels[2].setPalette(0);
                    int centerX4 = centerX2;
                    int centerY4 = centerY2 + panels[2].getLineHeight();
                    int gap = BaseCanvas.textWidth;
                    drawTextStyled(BaseCanvas.text(17), 2, centerX4, centerY4, gap, -1, 17, true);
                }

                if (isButtonHeld(animIndex, 0)) {
                    if (animFrames[animIndex] == 1) {
                        paused = false;
                        if (animFrames[0] == 4) {
                            enterScreen(27, 16);
                        } else if (animFrames[0] == 5) {
                            changeScreen(0);
                        } else if (animFrames[0] == 1) {
                            loadLevel();
                        }
                    } else {
                        changeScreen(55);
                    }
                }

                panels[2].setPalette(1);
                int iconId2 = enemyTypes[animFrames[0]];
                int centerX5 = centerX2;
                int centerY5 = centerY2;
                int px = centerX5;
                int pi = iconId2;
                drawText(BaseCanvas.text(iconId2), 2, px, centerY5, 17);
                break;
            }
            // Confirmation after a level. 1 replays it. 0 leaves through screen 27, and outside
            // script play it first runs enterStage and saves.
            case 59:
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                    drawTextPanel(BaseCanvas.text(2), BaseCanvas.text(0), false);
                    drawHeader(82, 235);
                    runTable(4);
                    panels[2].setPalette(0);
                    int centerX6 = centerX2;
                    int centerY6 = centerY2 + panels[2].getLineHeight();
                    int gap = BaseCanvas.textWidth;
                    drawTextStyled(BaseCanvas.text(23), 2, centerX6, centerY6, gap, -1, 17, true);
                    needsRedraw = false;
                }

                if (isButtonHeld(animIndex, 1)) {
                    if (animFrames[animIndex] == 1) {
                        loadLevel();
                    } else if (animFrames[animIndex] == 0) {
                        if (inGame) {
                            enterScreen(27, 22);
                        } else {
                            enterStage();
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
                    animFrames[0] = 0;
                    needsRedraw = false;
                }

                if (BaseCanvas.isKeyPressed(19)) {
                    sendCommand(1, 12, true);
                    changeScreen(previousScreen);
                    initPending = true;
                }

                panels[2].setPalette(1);
                int y4 = centerY2 - 50;
                drawText(BaseCanvas.text(5), 2, 120, y4, 17);
                panels[0].setPalette(0);
                int iconIdx;
                drawTextStyled(BaseCanvas.text(iconIdx = idsE[animFrames[animIndex]]), 0, 120, 90, 165, -1, 17, true);
                panels[0].setPalette(1);
                if (animFrames[animIndex] >= 7) {
                    int iconIdx2;
                    drawTextStyled(BaseCanvas.text(iconIdx2 = idsE[animFrames[animIndex]] + 1), 0, 120, 70, 165, -1, 17, true);
                }

                SpriteSheet bgA = sprites[74];
                Graphics gfx4 = BaseCanvas.graphics;
                SpriteSheet bgA2 = bgA;
                bgA.draw(gfx4, 72, 10, 150, 0, 0, 0);
                SpriteSheet bgB = sprites[74];
                gfx4 = BaseCanvas.graphics;
                SpriteSheet bgB2 = bgB;
                bgB.draw(gfx4, 74, 219, 150, 0, 0, 0);
                String pageText = (new StringBuffer()).append("").append(animFrames[animIndex] + 1).append("/").append(idsE.length).toString();
                panels[0].setPalette(0);
                drawText(pageText, 0, 120, 270, 17);
                handleMenuInput(animIndex, idsE.length, false, true, true);
                drawTextPanel(BaseCanvas.text(2), null, false);
                break;
            }
            // A yes answer loads script variant 1 for the current row. Both answers then continue
            // to screen 51.
            case 61:
                if (needsRedraw || fastForward) {
                    renderFrame();
                    runTable(27);
                }

                if (isButtonHeld(animIndex, 1)) {
                    if (animFrames[animIndex] == 1) {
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
                SpriteSheet backdrop2 = backdrop;
                Graphics gfx5 = BaseCanvas.graphics;
                SpriteSheet backdropRef2 = backdrop2;
                backdrop2.draw(gfx5, 0, 0, 0, 0, 0, 0);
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
                            int step = 1;
                            int tableIndex = table + 0;
                            if (compiledTables[tableIndex] != null) {
                                buildShortTable(tableIndex);
                            } else {
                                BaseCanvas.openPack("/7");
                                loadTable(tableIndex);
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
                } else if (animTimer > FixedPointConstants.fullScale) {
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

        // Restart requests are latched only while the canvas runs. SoundPlayer is updated only
        // when sound is on, so while it is off, anything that depends on that update does not
        // advance.
        if (!BaseCanvas.suspended) {
            System.currentTimeMillis();
            restartPending = restartFlag;
            restartFlag = false;
            if (soundOn) {
                SoundPlayer.update();
            }
        }

    }
}
