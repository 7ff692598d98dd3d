/*
 * Holds almost all menu and race state for the game canvas in static fields, and drives screens
 * through them. sizeChanged picks landscape or portrait handling and calls update or pause. Each
 * frame the menu routines read and write the shared selection in animFrames[0]. loadLevel resets
 * every per-race field and then switches to screen 50. The drawing helpers below need their arrays
 * set up first (initEnemies before drawEnemies, loadLevel or spawnSparkle before drawSparkles),
 * and they keep translateX/translateY equal to the back buffer's total translation so that clip
 * coordinates can be given in screen space.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static int animTiming;

    private static int blinkTimer;

    /**
     * Set when the main menu opens screen 56; runOptionsMenu then moves its selection back to the
     * first entry once and clears the flag.
     */
    private static boolean initPending = true;

    /**
     * Three values, each run through toFixedScale, falling from 400 to 300 to 200.
     */
    public static final int[] difficultyTimes = new int[] {
            GameScreen.toFixedScale(400),
            GameScreen.toFixedScale(300),
            GameScreen.toFixedScale(200)
    };

    static int currentScreen;

    private static boolean needsInit;

    /**
     * Set by pause. The next menu frame then calls renderFrame and runTable(27) once before
     * clearing it.
     */
    private static boolean dirty;

    static int frameDelta;

    private static int[] animFrames;

    private static boolean[] choiceFlags;

    private static int animIndex;

    private static int levelStep;

    static String currentName;

    static int frameIndex;

    static int cameraX;

    private static int nameIndex;

    private static int countdown2;

    static boolean paused;

    private static boolean altSelect;

    private static int timerA;

    private static int timerB;

    private static boolean extraLatin;

    static boolean soundOn;

    static byte[][] levelData;

    private static int maxProgress;

    static int bonus;

    private static int cameraTargetX;

    private static int pendingAction;

    /**
     * Set back to -1 by loadLevel at the start of every race.
     */
    private static int lastSelected = -1;

    static int cursorX;

    static int cursorY;

    static Sprite[] sprites;

    private static Sprite[] panels;

    private static int dialogState;

    private static boolean dialogActive;

    private static int nextTarget;

    private static int bonusTimer;

    private static boolean fadeIn;

    static int focalLength;

    private static int cameraX2;

    static int rowStep;

    static int gridHeight;

    static int ammoCount;

    static int cursorX2;

    static int activeIndex;

    private static int baseSpeed;

    private static int currentSegment;

    private static int angleDelta;

    private static int camSideX;

    private static int travelCount;

    private static int lastSegment;

    static int raceTimer;

    static int raceCounter;

    static int horizonY;

    static int stageIndex;

    static int dayCount;

    static int trackLength;

    static int[] hitCounts;

    static int scrollDirection;

    static int areaIndex;

    private static int[][][] blockShapes;

    /**
     * Holds records of 9 ints per tile, indexed [stage][area]. Element 0 of a record is the tile
     * type, and loadLevel rewrites element 7 of every record.
     */
    static int[][][] blockTiles;

    private static int[][] blockTileCounts;

    /**
     * Read from blockShapes in loadLevel. A value of 140 or more allows the cheatsOn roll, 155 or
     * more sets debugMode, and drawEnemies handles lateralOffset - 155 columns.
     */
    private static int lateralOffset;

    static boolean debugMode;

    static boolean cheatsOn;

    static int comboCount;

    private static int currentCount;

    static int auxCount;

    static int availableFlag;

    static int bonusCount2;

    static String label;

    static int enemyCount;

    static int bonusStage;

    static int extraCount;

    static int bonusPoints;

    static int missionCount;

    static int prevAmmo;

    static long distanceBias;

    private static int cameraPos;

    private static int cursorStep;

    private static int spriteCounter;

    static int currentLevel;

    private static byte[] levelCodes;

    static int activeIndex2;

    static Entity[] actors;

    static Entity player;

    static Entity backdropA;

    static Entity backdropB;

    static Entity backdropC;

    private static boolean blinkState;

    static boolean coinFound;

    static boolean tutorialShown;

    static int fadeLevel;

    private static int[] slotsA;

    private static int[] slotsB;

    private static boolean[] slotUsed;

    private static int slotCount;

    private static int elapsed;

    static int flashCount;

    private static int animFrame;

    private static boolean introShown;

    /**
     * Track position with 1024 units per segment. loadLevel splits it into currentSegment and
     * angleDelta.
     */
    private static int cursorAnim;

    /**
     * Ten [x, y] pairs filled by initParticles.
     */
    private static int[][] crowdSamples = new int[10][2];

    static int animTick;

    /**
     * Screen width and height used to place sparkles. drawEnemies uses the same 240 by 300 area
     * through literal values.
     */
    private static int screenWidth = 240;

    private static int screenHeight = 300;

    private static int barTop;

    private static int horizon = 180;

    static int healthPercent;

    private static int groundY;

    private static int[][] rowTimers;

    private static boolean isLandscape;

    private static int[] mainMenuItems;

    private static int[] menuIndicesGame;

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

    private static int[] enemyLimits;

    private static int[] columnOffsets;

    private static int[] enemyBonuses;

    private static int[] columnWidths;

    private static int[] tileMap;

    private static int[] colorsPrimary;

    private static int[] colorsSecondary;

    private static int[] spriteX;

    private static int[] spriteY;

    private static byte[] spriteFrame;

    private static byte[] spriteState;

    private static byte[] spriteFlags;

    private static int starMode;

    private static int hitCounter;

    private static int starCount;

    /**
     * Each row holds [life, x, y, frame]. A life of 0 marks a free slot, and drawSparkles counts
     * life down by one per call.
     */
    private static short[][] sparkles;

    /**
     * Total translation currently applied to backBuffer. Only translateView changes it.
     */
    private static int translateX;

    private static int translateY;

    static int[][] cropTable;

    private static int scrollMarkerA;

    private static int scrollMarkerB;

    private static int[][] pageItems;

    private static int eventTimer;

    private static int eventCounter;

    static int[][] attrTable;

    private static int hudX;

    private static int hudY;

    private static int anchorX;

    private static int anchorY;

    private static int centerX2;

    private static int centerY2;

    /**
     * Number of opponents. loadLevel creates one more actor than this.
     */
    private static int cursorSlot;

    private static byte[] bossTable;

    /**
     * Clears the whole new area to black, with the clip widened to the new size first so the fill
     * is not cut off. Landscape shows the warning and calls update; portrait calls pause.
     */
    public final void sizeChanged(final int nW, final int nH) {
        GameCanvas.backBuffer.setColor(0);
        GameCanvas.backBuffer.setClip(0, 0, nW, nH);
        GameCanvas.backBuffer.fillRect(0, 0, nW, nH);
        if (nW > nH) {
            isLandscape = (true);
            paintLandscapeWarning();
            update();
        } else {
            isLandscape = (false);
            pause();
        }
    }

    /**
     * When channel 0 has a sound, screen 51 stops it, and any other screen pauses the channel and
     * makes sure the sound thread runs. Exceptions are printed and not rethrown.
     */
    public final void update() {
        try {
            if (SoundManager.getCurrentSound(0) != -1) {
                if (currentScreen == 51) {
                    stopAudio(0);
                } else {
                    SoundManager.pauseChannel(0);
                    SoundManager.ensureThreadRunning();
                }
            }

            super.update();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes channel 0 unless the screen is 51. It then sets needsRepaint and dirty so the next
     * frame redraws its background. Exceptions are swallowed.
     */
    public final void pause() {
        try {
            if (SoundManager.getCurrentSound(0) != -1 && currentScreen != 51) {
                SoundManager.resumeChannel(0);
            }
            GameCanvas.needsRepaint = (true);
            dirty = true;
            super.pause();
        } catch (final Exception e) {
        }
    }

    // Resets all per-race state before a race starts.
    private static void loadLevel() {
        // n counts the opponents plus one more slot. Every car gets a fresh Entity and a row of 4
        // timers.
        final int n = 1 + cursorSlot;
        rowTimers = new int[n][4];
        actors = new Entity[n];
        for (int i = 0; i < n; ++i) {
            actors[i] = new Entity();
        }
        sprites[78] = (null);
        // Only the first cursorSlot actors are spawned with a bossTable code. targetLane comes
        // from column 4 of the cropTable row that findSpriteIndex(code, 8) returns.
        for (int i = 0, cursorSlotValue = cursorSlot; i < cursorSlotValue; ++i) {
            if (actors[i] == null) {
                actors[i] = new Entity();
            }
            actors[i].spawn(i, bossTable[i]);
            actors[i].targetLane = cropTable[findSpriteIndex(bossTable[i], 8)][4];
            int b;
            // rangeLimit cycles 0 to 3 by car index but skips the level's code. With a code of 2,
            // car 2 and car 6 get 3 instead of 2.
            if ((b = i % 4) == levelCodes[currentLevel]) {
                b = (b + 1) % 4;
            }
            actors[i].rangeLimit = (b);
        }
        if (backdropB != null) {
            backdropB.active = (false);
        }
        scrollMarkerB = 0;
        slotsA = new int[1];
        slotsB = new int[1];
        slotUsed = new boolean[1];
        barTop = screenHeight;
        levelStep = 0;
        focalLength = (200);
        paused = (false);
        altSelect = (false);
        eventTimer = 0;
        eventCounter = 0;
        timerA = (timerB = 0);
        Entity.resetRace();
        Entity.paused = (false);
        player.momentum = 0;
        player.active = (true);
        player.level = (1);
        cameraPos = (PaletteConstants.halfCircle);
        Entity.brakeTimer = 0;
        player.boostTimer = 0;
        player.bonus = 0;
        Entity.tick = 0;
        // calcPrice is shifted left by 12 bits, so each unit becomes 4096.
        maxProgress = calcPrice(currentLevel, 3, levelData[currentLevel]) << 12;
        bonus = LayoutConstants.span45;
        cameraTargetX = bonus;
        // cameraTargetX already holds startBonus at this point. Mode 0 starts with elapsed at 0
        // and bonus equal to maxProgress; any other mode keeps startBonus and starts elapsed at
        // startElapsed.
        if (activeIndex2 == 0) {
            elapsed = 0;
            bonus = maxProgress;
        } else {
            elapsed = LayoutConstants.sixK2;
        }
        healthPercent = 0;
        Entity.baseGrip = LayoutConstants.twoK;
        Entity.baseAccel = LayoutConstants.sixK;
        Entity.baseTopSpeed = LayoutConstants.valueV;
        scrollMarkerA = (0);
        backdropA.active = (false);
        backdropB.active = (false);
        backdropC.active = (false);
        baseSpeed = 0;
        lastSegment = currentSegment;
        raceTimer = 0;
        raceCounter = 0;
        ammoCount = 0;
        flashCount = 0;
        slotCount = 0;
        animFrame = 0;
        introShown = (true);
        cameraX2 = groundY;
        travelCount = 0;
        activeIndex = 0;
        camSideX = player.posX;
        horizonY = horizon;
        cursorX2 = 0;
        // Java division and remainder round toward zero. Negative results are therefore moved back
        // into range: the angle by adding 1024, the segment by adding trackLength.
        angleDelta = cursorAnim % 1024;
        currentSegment = cursorAnim / 1024;
        if (angleDelta < 0) {
            angleDelta += 1024;
        }
        if (currentSegment < 0) {
            currentSegment += trackLength;
        }
        rowStep = 0;
        // Start position depends on whether the field has an even or odd number of cars.
        final int startOffset = (actors.length & 0x1) == 0 ? GameCanvas.clampInt((actors.length >> 1) << 12, 1024) : GameCanvas.clampInt(((actors.length >> 1) << 12) + GameCanvas.halfUnit, 1024);
        // For 4 cars the value before clampInt is (4 >> 1) << 12 = 8192. For 5 cars it is 8192
        // plus halfUnit. The result is added to -1024 to give the starting position.
        cursorAnim = -1024;
        cursorAnim = -1024 + startOffset;
        angleDelta = cursorAnim % 1024;
        currentSegment = cursorAnim / 1024;
        lastSelected = (-1);
        currentName = null;
        frameIndex = (-1);
        cameraX = (0);
        spriteCounter = (0);
        cursorStep = (0);
        initParticles();
        Entity.resetPositions();
        nextTarget = 0;
        bonusTimer = 0;
        fadeIn = (false);
        dialogState = 0;
        dialogActive = (false);
        cursorX = 0;
        pendingAction = 0;
        Entity.resetTimers();
        stopScroll();
        animTick = 0;
        Entity.impactTimer = 0;
        measureText(GameCanvas.getText(21), 0);
        measureText(GameCanvas.getText(22), 0);
        // Frees every sparkle slot by setting its life to 0.
        for (int i = 0; i < sparkles.length; ++i) {
            sparkles[i][0] = (0);
        }
        fadeLevel = (0);
        // cheatsOn gets a small random chance (randInt(0, 100) < 2) only when the value is 140 or
        // more. Below that it keeps its earlier value.
        if ((lateralOffset = blockShapes[stageIndex][areaIndex][0]) >= 140) {
            cheatsOn = (GameCanvas.randInt(0, 100) < 2);
        }
        if (lateralOffset >= 155) {
            debugMode = (true);
        } else {
            debugMode = (false);
        }
        nameIndex = (-1);
        countdown2 = (0);
        // Element 7 becomes 3 for type-3 tiles when isTopActive(3, true) is false, and for type-4
        // tiles when isTopActive(9, false) is false. It becomes 0 for every other tile.
        for (int i = 0; i < blockTileCounts[stageIndex][areaIndex]; ++i) {
            if (!isTopActive(3, true) && blockTiles[stageIndex][areaIndex][i * 9] == 3) {
                blockTiles[stageIndex][areaIndex][i * 9 + 7] = 3;
            } else {
                if (!isTopActive(9, false) && blockTiles[stageIndex][areaIndex][i * 9] == 4) {
                    blockTiles[stageIndex][areaIndex][i * 9 + 7] = 3;
                } else {
                    blockTiles[stageIndex][areaIndex][i * 9 + 7] = 0;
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
            actors[i].swerve = (0);
        }
        // Modes 1 and 5 reset currentCount and broadcast event 2. Modes 0, 4 and 6 broadcast event
        // 1. Any other mode broadcasts nothing.
        if (isTopActive(1, false) || isTopActive(5, false)) {
            currentCount = (0);
            broadcastEvent(2);
        } else if (isTopActive(0, false) || isTopActive(4, false) || isTopActive(6, false)) {
            broadcastEvent(1);
        }
        int n13 = 0;
        auxCount = n13;
        availableFlag = n13;
        bonusCount2 = n13;
        comboCount = n13;
        label = "";
        enemyCount = n13;
        bonusPoints = n13;
        bonusStage = n13;
        extraCount = n13;
        prevAmmo = n13;
        missionCount = n13;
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
            GameCanvas.randInt(10, 20);
            System.currentTimeMillis();
            for (int i = 0; i < 10; ++i) {
                final int rowStart = i * 10 % 225;
                for (int k = 0; k < 25; ++k) {
                    if (k < starCount * 25 / 4) {
                        final int j = rowStart + k;
                        // Mode 1 spreads stars widely and gives each a nonzero state from -2 to 2.
                        // Mode 2 puts them in a band from 700 to 1400 with a state from -3 to -1.
                        if (hitCounter == 1) {
                            spriteX[j] = (GameCanvas.randInt(-1000, 1000));
                            spriteY[j] = (GameCanvas.randInt(-300, 4000));
                            spriteState[j] = (0);
                            while (spriteState[j] == 0) {
                                spriteState[j] = ((byte) GameCanvas.randInt(-2, 2));
                            }
                            spriteFlags[j] = ((byte) GameCanvas.randInt(1, 4));
                            spriteFrame[j] = ((byte) GameCanvas.randInt(0, colorsPrimary.length - 1));
                        } else if (hitCounter == 2) {
                            spriteX[j] = (GameCanvas.randInt(-800, 800));
                            spriteY[j] = (GameCanvas.randInt(700, 1400));
                            spriteState[j] = (0);
                            while (spriteState[j] == 0) {
                                spriteState[j] = ((byte) GameCanvas.randInt(-3, -1));
                            }
                            spriteFlags[j] = ((byte) GameCanvas.randInt(20, 25));
                            spriteFrame[j] = ((byte) GameCanvas.randInt(0, colorsSecondary.length - 1));
                        }
                    }
                }
            }
        }
        blinkState = (false);
        // A fresh 10 by 3 attribute table is made, then the screen switches to 50 and all sounds
        // stop.
        attrTable = new int[10][3];
        changeScreen(50);
        SoundManager.stopAll();
    }

    /**
     * animFrames[0] holds the highlighted entry. needsInit moves it back to the top when the
     * screen opens.
     */
    private static void runMainMenu() {
        if (needsInit) {
            animFrames[0] = 0;
            choiceFlags[0] = (false);
            needsInit = (false);
        }
        if (dirty) {
            renderFrame();
            runTable(27);
            dirty = false;
        }
        runTable(25);
        panels[1].setFrame(0);
        drawText(GameCanvas.getText(3), 2, centerX2, centerY2, 0x11);
        // Key 19 sends command 12 and leaves for screen 28 right away, skipping the list.
        if (GameCanvas.isKeyPressed(19)) {
            sendCommand(1, 12, true);
            changeScreen(28);
            return;
        }
        // The switch runs only when handleMenuInput reports a confirmed choice. Entries 1, 4 and 5
        // share screen 57, entry 2 arms initPending for the options screen, and entry 3 resets
        // animFrames[animIndex] before opening screen 60.
        if (handleMenuInput(0, mainMenuItems.length, true, true, true)) {
            switch (animFrames[0]) {
                case 0 -> changeScreen(28);
                case 1, 4, 5 -> changeScreen(57);
                case 2 -> {
                    changeScreen(56);
                    initPending = (true);
                }
                case 3 -> {
                    animFrames[animIndex] = (0);
                    changeScreen(60);
                }
                default -> {
                }
            }
        }
        // Drawn last so the soft-key labels sit on top of the menu.
        drawTextPanel(GameCanvas.getText(2), GameCanvas.getText(0), false);
    }

    private static void runOptionsMenu() {
        if (needsInit) {
            // The selection is reset only when initPending was set, that is, when the screen was
            // opened from the main menu.
            if (initPending) {
                animFrames[0] = 0;
                initPending = false;
            }
            drawTextPanel(GameCanvas.getText(2), GameCanvas.getText(0), false);
            needsInit = false;
        }
        if (dirty) {
            renderFrame();
            runTable(27);
            dirty = false;
        }
        runTable(26);
        panels[2].setFrame(1);
        drawText(GameCanvas.getText(6), 2, centerX2, centerY2, 0x11);
        // Each label shows the current setting. soundOn picks text 13 or 12, and extraLatin picks
        // 24 or 25; extraLatin also chooses the unit in scaleTime.
        int labelIndex = soundOn ? 13 : 12;
        int valueX = hudX;
        int valueY = hudY;
        drawText(GameCanvas.getText(labelIndex), 2, valueX, valueY, 0x14);
        int labelIndex2 = extraLatin ? 24 : 25;
        int anchorXValue = anchorX;
        int anchorYValue = anchorY;
        drawText(GameCanvas.getText(labelIndex2), 2, anchorXValue, anchorYValue, 0x14);
        // Key 19 saves, goes to screen 55 and sends command 12. A failed save still leaves the
        // screen.
        if (GameCanvas.isKeyPressed(19)) {
            try {
                saveGame();
            } catch (final Exception ex) {
                new StringBuffer().append("[!!] cGame.Menu_drawOptionsScreen: ").append(ex).toString();
            }
            changeScreen(55);
            sendCommand(1, 12, true);
        } else {
            // Keys 5 and 18 apply the highlighted entry through onMenuAction. Any other input only
            // moves the highlight.
            if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
                onMenuAction(animFrames[0]);
            } else {
                handleMenuInput(0, menuIndicesGame.length, true, true, true);
            }
        }
        drawTextPanel(GameCanvas.getText(2), GameCanvas.getText(0), false);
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
        SoundManager.resetState(soundOn ? 100 : 0);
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
        // Rows are moved starting from the last one so that no source row is overwritten before it
        // is read. Each vacated source pixel is set to 0.
        for (int i = imgHeight - 1; i >= 0; i--) {
            offset -= (y - imgWidth);
            int dstRow = i * imgWidth;
            for (int j = 0; j < imgWidth; j++) {
                rgb[dstRow + offset + j] = rgb[dstRow + j];
                rgb[dstRow + j] = 0;
            }
        }
    }

    private static void drawEnemies(final Graphics g) {
        // energyPercent goes from 0 to 100, and n2 is its band from 0 to 5. n3 counts
        // slotWidth-sized slots and is capped at 6 to choose a tileMap row of 14 entries.
        final int energyPercent = player.energy * 100 / player.maxEnergy;
        final int n2 = energyPercent / 20;
        final int n3 = player.energy / slotWidth;
        final int min = Math.min(n3, 6);
        // No columns are drawn unless lateralOffset is above 155.
        for (int i = 0; i < lateralOffset - 155; ++i) {
            final int n4 = i % 14;
            if (i < maxEnemies && enemyLife[i] >= 0) {
                final int n5 = (enemyType[i] == 1) ? 0 : (17 - enemyLife[i]);
                sprites[3].drawAnimFrame(g, enemyType[i], n5, enemyX[i], enemyY[i], enemyFrame[i], 0, 0);
                // Life drops by n2 + 1 each frame. At 50% energy that is 3, so a new enemy with
                // life 17 lasts 6 frames. The frame, 17 - life, moves forward as life drains,
                // except for type 1, which stays on frame 0.
                enemyLife[i] -= n2 + 1;
                if (enemyLife[i] < 0) {
                    --livingEnemies;
                }
            }
            // A negative itemFrame keeps an item hidden until it counts up to 0. When it reaches
            // the sprite's frame count, the item restarts with a new sprite taken from row min,
            // column n4, of tileMap.
            if (itemFrame[i] >= 0 && itemFrame[i] < frameCounts[itemSprite[i]]) {
                int n7 = 0;
                // Columns 0 to 6 of each group of 14 are drawn with variant 1.
                if (n4 < 7) {
                    n7 = 1;
                }
                sprites[4].drawAnimFrame(g, itemSprite[i], itemFrame[i], itemX[i], 0, n7, 0, 0);
            } else if (itemFrame[i] == frameCounts[itemSprite[i]]) {
                itemFrame[i] = 0;
                itemSprite[i] = tileMap[min * 14 + n4];
            }
            ++itemFrame[i];
        }
        // Tries at least one random slot per frame, and 5 per energy band. A slot is reused only
        // if it is free and the living count is under maxEnemies.
        for (int n = Math.max(n2 * 5, 1); n > 0; --n) {
            final int b = GameCanvas.randInt(0, maxEnemies);
            if (enemyLife[b] < 0 && livingEnemies < maxEnemies) {
                enemyLife[b] = 17;
                enemyX[b] = (short) GameCanvas.randInt(0, 240);
                enemyY[b] = (short) GameCanvas.randInt(0, 300);
                // Below 15% energy the type is random. Otherwise a central box (x 80 to 160, y 75
                // to 225) gives type 1, the rest of the y band gives type 3, and outside the band
                // gives type 2.
                if (energyPercent < 15) {
                    enemyType[b] = (byte) GameCanvas.randInt(0, 2);
                    enemyFrame[b] = 0;
                } else {
                    if (enemyY[b] >= 75 && enemyY[b] <= 225) {
                        if (enemyX[b] >= 80 && enemyX[b] <= 160) {
                            enemyType[b] = 1;
                        } else {
                            enemyType[b] = 3;
                        }
                    } else {
                        enemyType[b] = 2;
                    }
                    enemyFrame[b] = 0;
                    // The frame follows the quadrant around (120, 133): top-left 3, top-right 2,
                    // bottom-left 1. Bottom-right and points exactly on x 120 or y 133 keep frame
                    // 0.
                    if (enemyX[b] < 120 && enemyY[b] < 133) {
                        enemyFrame[b] = 3;
                    } else if (enemyX[b] > 120 && enemyY[b] < 133) {
                        enemyFrame[b] = 2;
                    } else if (enemyX[b] < 120 && enemyY[b] > 133) {
                        enemyFrame[b] = 1;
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
        // Energy divided by slotWidth runs from 0 to 7, and drawEnemies caps it at 6.
        slotWidth = player.maxEnergy / 7;
        for (int i = 0; i < 10; ++i) {
            frameCounts[i] = sprites[4].getFrameCount(i);
        }
        enemyKind = (2);
        maxEnemies = enemyLimits[enemyKind];
        enemyBonus = enemyBonuses[enemyKind];
        for (int i = 0; i < 100; ++i) {
            // Items form rows of 14 columns, 17 pixels apart. Row n starts at frame -n *
            // columnWidths[enemyKind], so lower rows appear later, and odd indices wait up to 3
            // more frames.
            final int n = i / 14;
            final int n2 = 0 - n * columnWidths[enemyKind];
            final int n3 = i % 14;
            final int n4 = n % columnOffsets.length;
            int n5 = n2;
            if (i % 2 != 0) {
                n5 -= GameCanvas.randInt(0, 3);
            }
            itemFrame[i] = (n5);
            itemX[i] = (n3 * 17 + columnOffsets[n4]);
            enemyDrop[i] = 0;
            final int b;
            // The drop kind comes from bands of b: below 2 gives 5, below 4 gives 4, below 8 gives
            // 3, below 12 gives 2, below 30 gives 1, and anything else gives none.
            if ((b = GameCanvas.randInt(0, 100)) < 2) {
                enemyDrop[i] = 5;
            } else if (b < 4) {
                enemyDrop[i] = 4;
            } else if (b < 8) {
                enemyDrop[i] = 3;
            } else if (b < 12) {
                enemyDrop[i] = 2;
            } else if (b < 30) {
                enemyDrop[i] = 1;
            }
            // The speed range widens by one in each direction per dayCount.
            enemySpeed[i] = (GameCanvas.randInt(-(dayCount + 300), dayCount + 300));
            enemyPhase[i] = (GameCanvas.randInt(0, 1024));
            enemyTint[i] = ((short) GameCanvas.randInt(0, 3));
        }
    }

    /**
     * A negative n is ignored. The first free slot is used; if none is free, nothing spawns.
     */
    static void spawnSparkle(final int n) {
        if (n < 0) {
            return;
        }
        for (int i = 0; i < sparkles.length; ++i) {
            if (sparkles[i][0] == 0) {
                sparkles[i][0] = (short) GameCanvas.randInt(8, 17);
                // nextInt() % k can be negative, so positions fall on both sides of the centre. At
                // 240 by 300, x runs from 1 to 239 and y from 151 to 299. The frame is n, n+1 or
                // n+2, and life is 8 to 17 calls.
                sparkles[i][1] = (short) ((screenWidth >> 1) + GameCanvas.random.nextInt() % (screenWidth >> 1));
                sparkles[i][2] = (short) ((screenHeight >> 1) + (screenHeight >> 2) + GameCanvas.random.nextInt() % (screenHeight >> 2));
                sparkles[i][3] = (short) (n + Math.abs(GameCanvas.random.nextInt()) % 3);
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
                sprites[5].drawFrame(GameCanvas.backBuffer, sparkles[i][3], sparkles[i][1], sparkles[i][2], 0, 0, 0);
                final short[] array = sparkles[i];
                final int n = 0;
                --array[n];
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
        GameCanvas.backBuffer.translate(dx, dy);
        translateX += dx;
        translateY += dy;
    }

    /**
     * Takes screen coordinates and subtracts the current translation to reach the buffer's
     * translated space. intersectClip below works the same way.
     */
    private static void setViewClip(final int n, final int n2, final int n3, final int n4) {
        GameCanvas.backBuffer.setClip(n - translateX, n2 - translateY, n3, n4);
    }

    private static void intersectClip(final int n, final int n2, final int n3, final int n4) {
        GameCanvas.backBuffer.clipRect(n - translateX, n2 - translateY, n3, n4);
    }

    /**
     * The clip is read in translated coordinates. A rectangle that lies fully outside it leaves
     * the clip unchanged; otherwise each edge is trimmed. With a clip from 0 to 240, x = -10 and w
     * = 50 become x = 0 and w = 40.
     */
    private static void clipToVisible(int x, int y, int w, int h) {
        final int clip_X1 = GameCanvas.backBuffer.getClipX();
        final int clip_X2 = clip_X1 + GameCanvas.backBuffer.getClipWidth();
        final int clip_Y1 = GameCanvas.backBuffer.getClipY();
        final int clip_Y2 = clip_Y1 + GameCanvas.backBuffer.getClipHeight();

        if (x >= clip_X2 || x + w < clip_X1 || y >= clip_Y2 || y + h < clip_Y1) {
            return;
        } else {
            if (x < clip_X1) {
                final int n5 = clip_X1 - x;
                x += n5;
                w -= n5;
            }
            if (x + w >= clip_X2) {
                w -= x + w - clip_X2;
            }
            if (y < clip_Y1) {
                final int n6 = clip_Y1 - y;
                y += n6;
                h -= n6;
            }
            if (y + h >= clip_Y2) {
                h -= y + h - clip_Y2;
            }
        }
        GameCanvas.setClipRect(GameCanvas.backBuffer, x, y, w, h);
    }

    private static void initParticles() {
        // Fills ten samples with x anywhere across the canvas width and y from 0 to 50.
        for (int i = 0; i < 10; ++i) {
            crowdSamples[i][0] = GameCanvas.randInt(0, GameCanvas.canvasWidth);
            crowdSamples[i][1] = GameCanvas.randInt(0, 50);
        }
    }

    // Converts a speed value to km/h or mph depending on the unit setting.
    private static int scaleTime(int n) {
        // The factors 3.6 and 2.237 are the metres-per-second to km/h and mph ratios. They are
        // applied before fixedToInt so the fraction survives the integer division.
        if (n == 0) {
            return 0;
        }
        if (extraLatin) {
            n = GameCanvas.fixedToInt(n * 36 / 10);
        } else {
            n = GameCanvas.fixedToInt(n * 2237 / 1000);
        }
        return n;
    }

    /**
     * Compares the values for segment n and the next segment, wrapping to segment 0 after the last
     * one.
     */
    public static void computeScrollDir(final int n) {
        final int current = hitCounts[n];
        final int next = hitCounts[(n + 1) % trackLength];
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
}
