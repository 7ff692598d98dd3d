/*
 * Holds the game-side screen logic on top of GameCanvas, all of it in static fields. Per-frame
 * update methods draw to backBuffer and read keys for a scrolling text screen, two carousel
 * selection screens and the race-end overlay. For scoring, onCollision picks a reward type,
 * awardBonus turns that type into amounts, and addScore applies them to healthPercent, bonus,
 * distanceBias and attrTable. addScore then queues a popup through pushEvent, which drawScorePopup
 * animates on later frames. loadSpecTables must run before getHeaderA, getHeaderB or
 * getScriptValue, because those index the flat arrays it fills.
 */
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {

    static int animTiming;
    private static int menuIndex;
    private static boolean initPending = true;
    static int currentScreen;
    private static boolean fastForward;
    private static boolean needsInit;
    private static boolean dirty;
    static int frameDelta;
    /**
     * Selected entry per menu, indexed by menu id: handleSelection presets it and the selection
     * screens use animFrames[animIndex] as a row index into menuData, levelData or headerA.
     */
    private static int animFrames[];
    private static int animIndex;
    private static StringBuffer textBuffer = new StringBuffer();
    static boolean paused;
    static boolean soundOn;
    private static int[][] basePrices;
    /**
     * Indexed as [slot 0..7][option][column]; drawPriceBar reads column 3 + level of each option
     * as a percentage bonus.
     */
    private static int[][][] modifierTable;
    static byte[][] dataChunks;
    private static int maxProgress;
    static int bonus;
    private static int pendingAction;
    /**
     * Holds 48 + the type of the last reward that claimed pendingAction; starting at -1 means the
     * first reward of any non-negative type always claims it.
     */
    private static int lastSelected = -1;
    static SpriteSheet sprites[];
    /**
     * Scratch ARGB pixels for drawBufferedRegion, which fills and draws its first w * h entries.
     */
    private static int pixelBuffer[];
    private static SpriteSheet[] panels;
    private static int dialogState;
    private static boolean dialogActive;
    private static int textRow;
    private static int textY;
    private static String statusText;
    private static boolean warningShown = false;
    static int viewState;
    private static int savedPlayerX;
    static int hitCounts[];
    static int hitTables[];
    static byte[] itemFlags;
    static int areaIndex;
    static int scrollDirection;
    static boolean cheatsOn;
    private static int currentCount;
    static int auxCount;
    static int availableFlag;
    /**
     * Running total that addScore raises or lowers and updateRaceEnd cuts by a quarter or a half;
     * hit deductions in addScore are capped at its current value.
     */
    static long distanceBias;
    private static int currentLevel;
    static int activeIndex;
    static Entity player;
    static Entity backdropB;
    static Entity backdropC;
    static boolean raceStarted;
    private static int startTick;
    private static boolean blinkState;
    static int timeRemaining;
    private static int slotIndex;
    /**
     * Popup amount, remaining timer and " x 2" flag per slot; pushEvent wraps slotIndex at 1, so
     * only slot 0 is ever used.
     */
    private static int slotsA[];
    private static int slotsB[];
    private static boolean slotUsed[];
    static int animTick;
    private static int screenWidth = 240;
    private static int screenHeight = 300;
    static int healthPercent;

    /**
     * One row per carousel entry in updateCarSelect: column 0 is a string id for hudTextD, 1 a
     * sprite index, 2 a text id, and 3 a number shown after text 244 when the entry's levelData
     * value is 3.
     */
    private static int menuData[][] = {
            {
                    233, 71, 279, 6
            }, {
            234, 73, 280, 14
    }, {
            235, 72, 281, 20
    }
    };

    private static int[][] frameColors;
    static final int[][] cropTable;
    private static SpriteSheet[] bgSprites;
    private static int cursorBaseY;
    private static int cursorW;
    static final int[] scoreThresholds;

    /**
     * Flat tables filled by loadSpecTables: headerA and headerB use rows of 6 values and headerC
     * rows of 3.
     */
    private static short[] headerA;
    private static short[] headerB;
    private static short[] headerC;
    /**
     * Script tables use rows of 23 fixed values, plus per-row variable lists in the A, B and
     * five-slice arrays.
     */
    private static short[] scriptsNormalData;
    private static short[][] scriptsNormalA;
    private static short[][] scriptsNormalB;
    private static short[][][] scriptsNormal;
    private static short[] scriptsAltData;
    private static short[][] scriptsAltA;
    private static short[][] scriptsAltB;
    private static short[][][] scriptsAlt;

    private static byte[] levelData;
    static int[][] attrTable;
    private static String hudTextD;

    private static int clipX;
    private static int clipY;
    private static int clipW;

    /**
     * Draws a slanted 63-pixel bar comparing currentPrice with basePrice against a reference
     * value. The reference starts as the basePrices entry for the current level's item type and is
     * then raised by the best modifier of each of 8 slots.
     */
    private static void drawPriceBar(int x, int y, int level, int currentPrice, int basePrice) {
        byte[] bestModifiers = new byte[8];
        int barWidth = 63;
        // Column 8 of the current level's cropTable row selects the basePrices row.
        int itemType = cropTable[currentLevel][8];

        int pixelWidth = basePrices[itemType][level];

        // each of the 8 slots adds its strongest modifier as a percentage
        for (int s = 0; s < 8; s++) {
            int maxBonus = 0;
            bestModifiers[s] = 0;
            for (int i = 0; i < modifierTable[s].length; i++) {
                int currentBonus;
                if ((currentBonus = modifierTable[s][i][3 + level]) > maxBonus) {
                    maxBonus = currentBonus;
                    bestModifiers[s] = (byte) (i + 1);
                }
            }
            // The bonuses compound with integer truncation: a base of 1000 with best bonuses 10
            // then 5 becomes 1000 + 100 = 1100, then 1100 + 55 = 1155.
            pixelWidth += pixelWidth * maxBonus / 100;
        }
        // For level 2 the compounded value is replaced by calcPrice, fed with the 1-based index of
        // each slot's best option (0 where no option beat zero).
        if (level == 2) {
            pixelWidth = calcPrice(currentLevel, level, bestModifiers);
        }
        int averagePrice = pixelWidth;
        // Level 2 measures every value as its distance below 10000, so a lower price gives a
        // longer bar: a price of 9000 becomes 1000.
        if (level == 2) {
            averagePrice = 10000 - averagePrice;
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
            startWidth = currentPrice * barWidth / averagePrice;
            endWidth = basePrice * barWidth / averagePrice;
            colorRow = 2;
        } else {
            startWidth = basePrice * barWidth / averagePrice;
            endWidth = currentPrice * barWidth / averagePrice;
            colorRow = 1;
        }
        int startX = x + startWidth;
        int endX = x + endWidth;
        int barEnd = x + barWidth;

        sprites[74].paint(backBuffer, 22, x, y - 1, 0, 0, 0);
        // Each of the 7 rows is shifted right by 7 - h pixels to make the slant; the area past
        // endX gets row 0 colours, and the span is drawn only when it has width.
        for (int h = 0; h < 7; h++) {
            int slant = 7 - h;
            if (endX < barEnd) {
                backBuffer.setColor(frameColors[0][h]);
                backBuffer.drawLine(endX + slant, y + h, barEnd + slant, y + h);
            }
            if (startWidth < endWidth) {
                backBuffer.setColor(frameColors[colorRow][h]);
                backBuffer.drawLine(startX + slant, y + h, endX + slant, y + h);
            }
        }
    }

    /**
     * Shows a scrolling list of text rows 27 to 125 between y 50 and 288. When the list finishes
     * or is skipped, it either moves to screen 16 or first shows a prompt, depending on
     * KeyState.hasPending.
     */
    private static void updateIntroScreen() {
        boolean endIntro = false;

        // Runs once per entry: the scroll restarts at row 27, y 288, and the MIDlet-Version
        // property is read a single time, falling back to "0.0.0" when it is missing or empty.
        if (needsInit) {
            textY = 288;
            textRow = 27;
            statusText = ((MIDlet) GloftFAF5.instance).getAppProperty("MIDlet-Version");
            if (statusText == null || statusText.length() == 0) {
                statusText = "0.0.0";
            }
            needsInit = false;
        }

        clearScreen(0xaa000000);
        fillRegion(backBuffer, 0, 0, 240, 300);
        // While the prompt is up, scrolling is skipped. Choosing option 0 switches screen, enters
        // menu 0 on touch devices or 24 otherwise, follows route 5 and tries saveGame. Any save
        // exception is swallowed, so the screen change still happens.
        if (warningShown) {
            if (runMenuChoice(-1, 1) == 0) {
                warningShown = false;

                changeScreen(16);
                if (KeyState.isTouchDevice()) {
                    enterMenu(0);
                } else {
                    enterMenu(24);
                }
                followRoute(5, true);

                try {
                    saveGame();
                } catch (Exception e) {
                }
            }
            panels[0].setFrame(0);
            drawTextStyled(getText(533), 0, 120, 110, 220, -1, 17, true);
            drawTextPanel(null, getText(0), false);
            return;
        }
        showOptions(getText(131), menuIndex >= 0 ? getText(159) : getText(2), null);

        panels[2].setFrame(0);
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
                panels[0].drawString(text, null);
            }
            panels[0].setFrame(0);
            drawTextStyled(text, 0, screenWidth >> 1, y, 218, -1, 17, true);
            panels[0].drawString(text, null);
            // A row's height is frameWidths[0] times the panel's width plus height; firstRowHeight
            // keeps the height of the topmost visible row for the scroll step below.
            int extra = SpriteSheet.frameWidths[0] * (panels[0].getWidth() + panels[0].getHeight());
            y += extra;
            if (row == textRow) {
                firstRowHeight = extra;
            }
            ++row;
        }
        setViewClip(0, 0, screenWidth, screenHeight);
        // Key 2 scrolls 3 px per frame, holding key 5 freezes the text, otherwise it moves 1 px.
        if (isHeld(2)) {
            textY -= 3;
        } else if (!isHeld(5)) {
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
        if (isPressed(19)) {
            if (menuIndex < 0) {
                goBackMenu();
            } else {
                endIntro = true;
            }
            initPending = true;
        }
        if (endIntro) {
            if (menuIndex >= 0) {
                // Maps any index of 0 or more to -2 or less (0 to -2, 3 to -5). Later visits
                // therefore take the goBackMenu branch on key 19 and show text 2 instead of 159.
                menuIndex = -menuIndex - 2;
                if (KeyState.hasPending()) {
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
            animFrames[menuId] = count;
            needsInit = false;
            dirty = true;
        }
        if (isPressed(5) || isPressed(18)) {
            if (soundOn) {
                sendCommand(1, 13, true);
            }
        }
        if (isPressed(19)) {
            sendCommand(1, 12, true);
            animFrames[menuId] = 0;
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
            drawBuffer(backBuffer, pixelBuffer, 0, w, x, 132, w, h, true, true, 0, -1, true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads resource "/8" strictly in sequence, so the read order here must match the data layout.
     * Each table starts with an unsigned byte row count. A headerA row has column 0 from
     * readShort, column 1 from readSignedShort and columns 2 to 5 as signed bytes; a count of 4
     * gives 24 entries.
     */
    private static void loadSpecTables() {
        openResource("/8");
        beginRead(0);
        headerA = new short[6 * (GameCanvas.readUnsignedByte() & 0xff)];
        for (int i = 0; i < headerA.length; i++) {
            if (i % 6 == 0) {
                headerA[i] = (short) readShort();
            } else if (i % 6 == 1) {
                headerA[i] = (short) readSignedShort();
            } else {
                headerA[i] = (short) readSignedByte();
            }
        }
        headerB = new short[6 * (GameCanvas.readUnsignedByte() & 0xff)];
        for (int i = 0; i < headerB.length; i++) {
            if (i % 6 == 0) {
                headerB[i] = (short) readSignedShort();
            } else {
                headerB[i] = (short) readSignedByte();
            }
        }
        headerC = new short[3 * (GameCanvas.readUnsignedByte() & 0xff)];
        for (int i = 0; i < headerC.length; i++) {
            if (i % 3 == 0) {
                headerC[i] = (short) readShort();
            } else {
                headerC[i] = (short) readSignedByte();
            }
        }
        // Both script tables share one format: the row count sizes the 23-column data and the
        // per-row list arrays, and readSegments fills them in.
        scriptsNormalData = new short[23 * (GameCanvas.readUnsignedByte() & 0xff)];
        scriptsNormalA = new short[(scriptsNormalData.length / 23)][];
        scriptsNormalB = new short[(scriptsNormalData.length / 23)][];
        scriptsNormal = new short[(scriptsNormalData.length / 23)][5][];
        readSegments(scriptsNormalA.length, scriptsNormalData, scriptsNormalA, scriptsNormalB, scriptsNormal);
        scriptsAltData = new short[23 * (GameCanvas.readUnsignedByte() & 0xff)];
        scriptsAltA = new short[(scriptsAltData.length / 23)][];
        scriptsAltB = new short[(scriptsAltData.length / 23)][];
        scriptsAlt = new short[(scriptsAltData.length / 23)][5][];
        readSegments(scriptsAltA.length, scriptsAltData, scriptsAltA, scriptsAltB, scriptsAlt);
        endRead();
    }

    /**
     * For each row it reads 23 fixed columns, then two count-prefixed byte lists, then five
     * count-prefixed short lists. A count of 0 leaves that list null.
     */
    private static void readSegments(int seg, short[] shorts, short[][] firstLists, short[][] secondLists, short[][][] slices) {
        for (int n = 0; n < seg; n++) {
            for (int i = 0; i < 23; i++) {
                // Column widths: 7 and 13 to 22 use readShort; 0, 9, 11 and 12 use
                // readSignedShort; 1 to 6, 8 and 10 are signed bytes.
                if (i % 23 == 7 || i % 23 >= 13) {
                    shorts[i + 23 * n] = (short) readShort();
                } else if (i % 23 == 0 || i % 23 >= 12 || i % 23 == 9 || i % 23 == 11) {
                    shorts[i + 23 * n] = (short) readSignedShort();
                } else {
                    shorts[i + 23 * n] = (short) readSignedByte();
                }
            }
            int count;
            if ((count = GameCanvas.readUnsignedByte() & 0xff) > 0) {
                firstLists[n] = new short[count];
                for (int i = 0; i < firstLists[n].length; i++) {
                    firstLists[n][i] = (short) readSignedByte();
                }
            }
            if ((count = GameCanvas.readUnsignedByte() & 0xff) > 0) {
                secondLists[n] = new short[count];
                for (int i = 0; i < secondLists[n].length; i++) {
                    secondLists[n][i] = (short) readSignedByte();
                }
            }
            for (int i = 0; i < 5; i++) {
                if ((count = GameCanvas.readUnsignedByte() & 0xff) > 0) {
                    slices[n][i] = new short[count];
                }
                // With a count of 0 this loop does not run, so the null slice is never indexed.
                for (int j = 0; j < count; j++) {
                    slices[n][i][j] = (short) readSignedShort();
                }
            }
        }
    }

    /**
     * Row-major lookup: getHeaderA(2, 4) reads headerA[16].
     */
    private static int getHeaderA(int index, int col) {
        return headerA[6 * index + col];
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
            savedPlayerX = player.x;
            raceStarted = true;
            startTick = LayoutConstants.twelveK;
            Entity.clearEffects();
            player.phase = 2;
            changeScreen(53);
        }
    }

    /**
     * Applies one reward. On a hit the amount is capped at distanceBias and negated, so with
     * distanceBias 120 a hit of 250 takes away only 120. distDelta is doubled when isTopActive(5,
     * false) holds and scoreThresholds[2] is at most 0. attrTable[idx][1] sums the change and
     * attrTable[mIdx][2] counts events, with mIdx -1 skipping the count.
     */
    private static void addScore(boolean hit, int amount, int distDelta, int facDelta, int idx, int mIdx, boolean popup) {
        int col = amount;
        if (hit) {
            if (amount > distanceBias) {
                col = (int) distanceBias;
            }
            col = -col;
        }
        if (isTopActive(5, false) && 0 >= scoreThresholds[2]) {
            distDelta <<= 1;
        }
        healthPercent += distDelta;
        bonus += facDelta;
        // Both branches change distanceBias and attrTable the same way; a popup is pushed only
        // when popup is true and the change is non-zero.
        if (isTopActive(4, false) && hit) {
            distanceBias += col;
            attrTable[idx][1] += col;
            if (mIdx >= 0) {
                attrTable[mIdx][2] += 1;
            }
            if (col != 0 || !popup) {
                return;
            }
        } else {
            distanceBias += col;
            if (col == 0 && popup) {
                popup = false;
            }
            if (popup) {
                pushEvent(col, false);
            }
            attrTable[idx][1] += col;
            if (mIdx >= 0) {
                attrTable[mIdx][2] += 1;
            }
            return;
        }
        pushEvent(col, false);
    }

    /**
     * Starts a popup with the full popupDuration timer and no " x 2" suffix, replacing whatever
     * popup was showing.
     */
    static void pushEvent(int amount, boolean doubled) {
        slotsA[slotIndex] = amount;
        slotsB[slotIndex] = LayoutConstants.unitY;
        slotUsed[slotIndex] = false;
        slotIndex++;
        if (slotIndex == 1) {
            slotIndex = 0;
        }
    }

    static void drawScorePopup(int x, int y) {
        int i = 0;
        while (i < 1) {
            if (slotsB[i] > 0) {
                // the popup rises as its timer runs down
                int yOff = ((LayoutConstants.unitY - slotsB[i]) * 30) / LayoutConstants.unitY;
                panels[1].setFrame(0);
                String text = (slotsA[i] > 0 ? "+ " : "") + formatMoney((long) slotsA[i], true);
                drawText(text, 1, x, y - yOff, 17);
                if (slotUsed[i]) {
                    int xOff = SpriteSheet.TILE_W >> 1;
                    panels[1].setFrame(1);
                    drawText(" x 2", 1, x + xOff, y - yOff, 20);
                }
                // The timer only counts down on screen 51, so elsewhere the popup stays frozen in
                // place.
                if (currentScreen == 51) {
                    slotsB[i] = slotsB[i] - frameDelta;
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
                int col = 0;
                if (player.lastSegment != 0 && player.lastOffset != 0) {
                    // Distance is 100 per segment plus the offset change scaled by 100 / 1024. For
                    // example, segment 5 to 7 with offset 256 to 768 gives 200 + 50 = 250. Nothing
                    // is paid while either last value is 0.
                    col = (player.segment - player.lastSegment) * 100 + (((player.offset - player.lastOffset) * 100) / 1024);
                }
                if (!paused && col > 0) {
                    addScore(false, col, 3, LayoutConstants.h3, 6, 6, true);
                    Entity entity = player;
                    // Clearing both last values means a repeated call pays nothing until they are
                    // set again.
                    player.lastOffset = 0;
                    entity.lastSegment = 0;
                }
                break;
            case 4:
                addScore(false, 200 * availableFlag + auxCount, 2, 0, 5, 5, true);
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
        // A reward claims pendingAction when none is pending or its 48 + type is at least the last
        // claimant's, and then restarts the countdown at defaultCapacity.
        if (pendingAction <= 0 || 48 + type >= lastSelected) {
            lastSelected = 48 + type;
            pendingAction = PaletteConstants.defaultCapacity;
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
        int height;
        int step;
        int delta;
        stopScroll();
        renderFrame();
        int fadeTime = PaletteConstants.defaultPageSize;
        int duration = PaletteConstants.defaultLimit;
        if ((delta = LayoutConstants.twelveK - startTick) < fadeTime) {
            height = delta * 40 / fadeTime;
            step = delta * 35 / fadeTime;
        } else {
            height = 40;
            step = 35;
        }
        backBuffer.setColor(0);
        GameCanvas.fillRect(backBuffer, 0, 0, GameCanvas.canvasWidth, height);
        sprites[74].paint(backBuffer, 76, 0, height, 0, 0, 0);
        sprites[74].paint(backBuffer, 77, 0, screenHeight - step, 0, 0, 0);
        sprites[68].paint(backBuffer, 1, 0, screenHeight + 35 - step, 0, 0, 0);
        panels[0].setFrame(0);
        // Both labels move with their bars: the title stays 8 px inside the top bar's bottom edge.
        drawText(getText(47), 0, 120, 8 + (height - 40), 17);
        panels[0].setFrame(0);
        drawText(getText(46), 0, 120, 283 + (35 - step), 3);
        if (delta > fadeTime) {
            if (delta < duration) {
                Entity.drawClipped(sprites[68], 0, 0, 265, 0, delta - fadeTime, duration);
            } else {
                int frameCount = sprites[68].getFrameLength(1);
                sprites[68].paintFrame(backBuffer, 1, animTick % frameCount, 0, 265, 0, 0, 0);
            }
        }
        // Lowering startTick each frame both raises delta and counts down to the end of the
        // overlay.
        startTick -= frameDelta;
        if (startTick <= 0) {
            GameCanvas.keyStates[5] = 0;
            healthPercent = 0;
            backdropB.active = false;
            backdropC.active = false;
            raceStarted = false;
            timeRemaining = LayoutConstants.unitAK;
            // At the end, the race state is reset and distanceBias loses a quarter when
            // activeIndex is 1, or a half otherwise: 1000 becomes 750 or 500. The loss is recorded
            // in attrTable row 7 and shown as a negative popup.
            enterScreen(54, 51);
            int loss;
            if (activeIndex == 1) {
                loss = (int) (distanceBias / 4L);
            } else {
                loss = (int) (distanceBias / 2L);
            }
            if (loss > distanceBias) {
                loss = (int) distanceBias;
            }
            distanceBias -= loss;
            attrTable[7][1] -= loss;
            attrTable[7][2] += 1;
            pushEvent(-loss, false);
            if (isTopActive(7, false)) {
                paused = true;
            }
        }
    }

    /**
     * Shows three carousel slots centred at x 120 with the two neighbours shaded. The selected
     * menuData row supplies the sprite and texts. A levelData value of 3 switches to sprite frame
     * 1 and shows text 244 followed by column 3's number instead of the styled description.
     */
    private static void updateCarSelect() {
        int middle = 120;
        int y = 147;
        if (initPending) {
            initPending = false;
            animFrames[animIndex] = 0;
        }
        if (initPending) {
            initPending = false;
            if (activeIndex >= 0) {
                animFrames[animIndex] = activeIndex;
            } else {
                animFrames[animIndex] = 0;
            }
        }
        int width = bgSprites[4].getFrameWidth(1);
        for (int i = -1; i <= 1; i++) {
            int slotX = middle + i * width;
            bgSprites[4].paint(backBuffer, 1, slotX, 132, 0, 0, 0);
            if (i != 0) {
                // shade the neighbouring slots
                drawBufferedRegion(slotX - (width >> 1), 132, width, bgSprites[4].getFrameHeight(1), 0xcc000000);
            }
        }
        int tile = menuData[animFrames[animIndex]][1];
        sprites[tile].setFrame(0);
        if (levelData[animFrames[animIndex]] == 3) {
            sprites[tile].setFrame(1);
        }

        // The clip is limited to y 280 while the sprite is painted, then restored to the full 300.
        backBuffer.setClip(0, 0, 240, 280);
        sprites[tile].paint(backBuffer, 0, middle, y, 0, 0, 0);
        sprites[tile].setFrame(0);

        backBuffer.setClip(0, 0, 240, 300);
        hudTextD = getString(menuData[animFrames[animIndex]][0]);
        panels[0].setFrame(0);
        if (levelData[animFrames[animIndex]] == 3) {
            drawText(getText(244) + menuData[animFrames[animIndex]][3], 0, middle, 70, 3);
        } else {
            drawTextStyled(getText(menuData[animFrames[animIndex]][2]), 0, middle, 70, 220, -1, 3, true);
        }

        handleMenuInput(animIndex, menuData.length, false, true, true);
        if (isPressed(19)) {
            goBackMenu();
            initPending = true;
        }
    }

    /**
     * Works like updateCarSelect but is driven by headerA rows: column 2 picks the bgSprites
     * entry, column 4 and cursorBaseY, cursorW are passed to paint, and columns 0 and 1 give the
     * string and text ids. With 9 entries, headerA needs at least 9 rows.
     */
    private static void updateAltSelect() {
        int tile;
        if (initPending) {
            initPending = false;
            animFrames[animIndex] = 0;
        }
        tile = getHeaderA(animFrames[animIndex], 2);
        bgSprites[tile].setFrame(0);
        bgSprites[tile].paint(backBuffer, getHeaderA(animFrames[animIndex], 4), cursorBaseY, cursorW, 0, 0, 0);
        bgSprites[tile].setFrame(0);

        backBuffer.setClip(0, 0, 240, 300);
        hudTextD = getString(getHeaderA(animFrames[animIndex], 0));
        panels[0].setFrame(0);
        drawTextStyled(getText(getHeaderA(animFrames[animIndex], 1)), 0, clipX, clipY, clipW, 10, 20, true);

        handleMenuInput(animIndex, 9, false, true, true);
        if (isPressed(19)) {
            goBackMenu();
            initPending = true;
        }
    }

}
