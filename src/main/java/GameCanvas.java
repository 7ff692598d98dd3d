/*
 * Drives several menu screens of a game on a 240-pixel-wide canvas: the main menu with a hidden
 * key-sequence cheat, a multi-tap player-name entry, a character screen with a confirmation
 * dialog, and a statistics page. All state is static and shared between the screens. Each update
 * method is called once per frame, and it both draws its screen and reads keys through BaseCanvas.
 * The stateInit flag tells a screen that it has just been entered, so it can reset its own fields.
 * A screen sets stateInit back to true when it leaves through setState or goBack, so the next
 * screen also initialises.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {
    /**
     * Key codes that must be pressed in this order; cheatProgress is the index of the next
     * expected code.
     */
    private static int[] cheatCode = {3, 3, 4, 4, 3};
    /**
     * Starts true so that the first screen shown runs its initialisation.
     */
    private static boolean stateInit = true;
    private static boolean confirmVisible;
    private static int confirmChoice;
    private static boolean transitionReset;
    private static boolean transitionActive;
    private static int transitionStep;
    private static String language;
    /**
     * Frame of sprites[74] drawn as the blinking marker beside character-menu entries that have
     * something new.
     */
    private static int newMarkerFrame = 44;
    private static int[] menuStates;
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
    /**
     * Setting element 0 makes the main-menu transition finish on the next frame.
     */
    private static boolean[] skipTransition;
    private static int menuIndex;
    static boolean optionEnabled;
    static boolean soundEnabled;
    static byte[][] characterGear;
    static Sprite[] sprites;
    private static int[] gradientBuffer;
    private static Sprite[] fonts;
    static int gameState;
    static int previousState;
    static int nextState;
    static int cameraX;
    static int cameraY;
    static int cheatLevel;
    private static int gridColumn;
    private static int gridRow;
    static int levelIndex;
    static int stageIndex;
    static int worldIndex;
    private static long money;
    private static int rankIndex;
    private static int completionPercent;
    private static int[] progressCounts;
    /**
     * In the statistics, column 0 of each row and columns 1 onward are counted separately; entries
     * equal to 3 are not counted.
     */
    private static byte[][] levelStatus;
    private static String playerName;
    private static int selectedCharacter;
    private static byte[] bodyFrames;
    private static byte[] headFrames;
    private static int cheatProgress;
    private static boolean cheatMode;
    static final int[][] gearPalettes;
    static final int[][] characterData;
    private static Sprite[] panels;
    private static boolean gameStarted;
    private static int[] mainMenuDefault;
    private static int[] mainMenuFullTouch;
    private static int[] mainMenuTouch;
    private static int[][] characterMenuItems;
    private static int[] characterMenuItemsInGame;
    private static int[] statLabels;
    private static int[] statTotals;
    private static int[] xpThresholds;
    private static byte[][] levelLocks;
    /**
     * The values 1 and 2 both count as available in the statistics; 2 also triggers the new marker
     * on the character menu.
     */
    private static byte[] characterStates;
    private static byte[] bonusStates;
    /**
     * Indexed as [upgrade][level][character]; a 0 entry shows the new marker.
     */
    private static byte[][][] upgradeStates;
    private static int experience;
    /**
     * Base y from which the confirmation dialog's text lines are positioned.
     */
    private static int dialogTop;
    private static boolean gridHorizontal;

    /**
     * Chooses the menu list by touch capability, processes cheat input, runs the slide-in
     * transition, then draws and runs the menu; confirming an entry marks the game as started.
     */
    private static void updateMainMenu() {
        int[] menuItems;
        if (Device.isTouch() && Device.isFullTouch()) {
            menuItems = mainMenuFullTouch;
        } else if (Device.isTouch()) {
            menuItems = mainMenuTouch;
        } else {
            menuItems = mainMenuDefault;
        }
        // cheat code entry: the key sequence toggles cheat mode
        if (BaseCanvas.isKeyPressed(cheatCode[cheatProgress])) {
            new StringBuffer().append("CHEAT: cheat state #").append(cheatProgress).toString();
            cheatProgress++;
        } else if (BaseCanvas.getPressedKey() != -1) {
            cheatProgress = 0;
        }
        // The progress is reset before it can index past the end of cheatCode; the toggle frame
        // returns early, so nothing is drawn on that frame.
        if (cheatProgress == cheatCode.length) {
            cheatProgress = 0;
            cheatMode = !cheatMode;
            new StringBuffer().append("CHEAT: cheat mode is ").append(cheatMode ? "activated" : "deactivated").toString();
            return;
        }
        // Key 5 unlocks everything and sets money; key 19 also sets experience to 10 below the
        // highest threshold, clears all level status, marks only the final level of the final row
        // as 3 and unlocks it, and fixes completion at 99.
        if (cheatMode && BaseCanvas.isKeyPressed(5)) {
            unlockAll();
            money = 10000000L;
        } else if (cheatMode && BaseCanvas.isKeyPressed(19)) {
            experience = xpThresholds[xpThresholds.length - 1] - 10;
            money = 10000000L;
            unlockAll();
            for (int row = 0; row < levelStatus.length; row++) {
                for (int column = 0; column < levelStatus[row].length; column++) {
                    levelStatus[row][column] = 0;
                }
            }
            // Runs while every status entry is still 0, before the final level is marked.
            refreshProgress();
            levelStatus[levelStatus.length - 1][levelStatus[levelStatus.length - 1].length - 1] = 3;
            levelLocks[levelLocks.length - 1][levelLocks[levelLocks.length - 1].length - 1] = 0;
            completionPercent = 99;
        }
        if (transitionActive || skipTransition[0]) {
            // Rebuilds the menu for the current input layout and restarts the step at 240.
            if (transitionReset) {
                if (Device.isTouch() && Device.isFullTouch()) {
                    initMenu(0);
                } else if (Device.isTouch()) {
                    initMenu(24);
                } else {
                    initMenu(1);
                }
                menuStates[0] = 0;
                transitionStep = 240;
            }
            if (skipTransition[0]) {
                transitionStep = 0;
            }
            // The step shrinks to two thirds each frame with integer division: 240, 160, 106, 70,
            // 46, 30, 20, 13, 8, 5, 3, 2, 1, 0. It ends after 13 frames, or at once when skipped.
            transitionStep = (transitionStep << 1) / 3;
            if (transitionStep <= 0) {
                transitionActive = false;
                skipTransition[0] = false;
            }
            fonts[0].setPalette(0);
        }
        drawBackground();
        drawSoftkeys(null, BaseCanvas.getText(0), true);
        // When updateMenu reports a confirmed entry, the state switches to menuStates[0].
        if (updateMenu(menuIndex, menuItems.length, true, true, true)) {
            gameStarted = true;
            setState(menuStates[0], true);
            stateInit = true;
        }
        if (cheatMode) {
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
        drawBackgroundLayer(0);
        drawBackgroundLayer(2);
    }

    /**
     * On entry, an existing non-empty name skips this screen and goes straight to state 0;
     * otherwise the name starts empty.
     */
    private static void updateNameEntry() {
        if (stateInit) {
            lastCharKey = -1;
            charCycleIndex = -1;
            charTimer = 0;
            if (playerName != null && playerName.length() > 0) {
                setState(0, false);
                return;
            }
            playerName = new String();
            stateInit = false;
        }
        fonts[0].setPalette(0);
        drawTextBox(BaseCanvas.getText(149), 0, 120, 65, 240, -1, 17, true);
        sprites[74].drawFrame(BaseCanvas.screenGraphics, 45, 120, 96, 0, 0, 0);
        if (playerName.length() > 0) {
            fonts[1].measureText(playerName, null);
            // Centres the name, for example a width of 60 gives x = (240 - 60) / 2 = 90.
            int x = (240 - Sprite.measuredWidth) >> 1;
            String withoutLast = playerName.substring(0, playerName.length() - 1);
            fonts[1].setPalette(0);
            // the last character blinks while it can still be cycled
            if (charTimer > 0 && BaseCanvas.frameCount % 10 < 5) {
                if (withoutLast.length() > 0) {
                    drawText(withoutLast, 1, x, 102, 20);
                }
            } else {
                drawText(playerName, 1, x, 102, 20);
            }
        }
        fonts[0].setPalette(0);
        drawText(BaseCanvas.getText(293), 0, 120, 150, 17);
        drawSoftkeys(BaseCanvas.getText(2), playerName.length() > 0 ? BaseCanvas.getText(0) : null, true);
        if (charTimer > 0) {
            charTimer--;
        }
        // Key 18 with a non-empty name restarts the music if sound is on, saves, and goes to state
        // 0. Exceptions from initSound and saveData are swallowed, so the screen proceeds even if
        // they fail.
        if (BaseCanvas.isKeyPressed(18) && playerName.length() > 0) {
            if (soundEnabled) {
                stopSound(0);
                try {
                    initSound();
                } catch (Exception e) {
                }
                playSound(1, 13, true);
            }
            try {
                saveData();
            } catch (Exception e) {
            }
            setState(0, false);
            stateInit = true;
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
            goBack();
            playerName = null;
            stateInit = true;
        }
    }

    /**
     * Draws in layers: the body from bank entry body-38, extra overlays for bodies 46 and 42, and
     * the head from head+17. The gear goes last, offset by the anchor pair of sprites[body] set 0
     * at index 2*gearFrame; gearFrame 2 uses anchors[4] and anchors[5]. No gear is drawn when gear
     * is negative or there are no anchors.
     */
    private static void drawCharacter(int body, int bodyFrame, int head, int headFrame, int gear, int gearFrame, int gearPalette, int x, int y) {
        drawFromBank(0 + (body - 38), BaseCanvas.spriteBank, x, y, 0, bodyFrame);
        if (body == 46) {
            drawFromBank(15, BaseCanvas.spriteBank, x, y, 0, bodyFrame);
        }
        if (body == 42) {
            drawFromBank(16, BaseCanvas.spriteBank, x, y, 0, bodyFrame);
        }
        drawFromBank(head + 17, BaseCanvas.spriteBank, x, y, 0, headFrame);
        int[] anchors;
        if (gear >= 0 && (anchors = sprites[body].getAnchors(0)) != null) {
            sprites[gear].setPalette(gearPalette);
            sprites[gear].drawFrame(BaseCanvas.screenGraphics, gearFrame, x + anchors[gearFrame << 1], y + anchors[(gearFrame << 1) + 1], 0, 0, 0);
        }
    }

    private static void updateCharacterMenu() {
        if (stateInit) {
            stateInit = false;
        }
        drawHeader(BaseCanvas.getText(!gameStarted ? 143 : 145), BaseCanvas.getText(2), BaseCanvas.getText(0));
        fonts[1].setPalette(0);
        int nameY = 20;
        // For DE and GE the name moves up to y 5; for TR it is not drawn at all.
        if (language.equals("DE") || language.equals("GE")) {
            nameY = 5;
        }
        if (!language.equals("TR")) {
            drawText(playerName, 1, 145, nameY, 17);
        }
        panels[4].drawFrame(BaseCanvas.screenGraphics, 0, 0, 35, 0, 0, 0);
        int body = characterData[selectedCharacter][2];
        byte bodyFrame = bodyFrames[selectedCharacter];
        int head = characterData[selectedCharacter][3];
        byte headFrame = headFrames[selectedCharacter];
        int gear = -1;
        int gearFrame = -1;
        int gearPalette = -1;
        // A gear level of 0 means no gear. Level n draws frame n-1, with a palette taken from
        // gearPalettes row characterData[..][7] and column bodyFrame.
        byte gearLevel = characterGear[selectedCharacter][0];
        if (gearLevel > 0) {
            gear = characterData[selectedCharacter][6];
            gearFrame = gearLevel + 0 - 1;
            gearPalette = gearPalettes[characterData[selectedCharacter][7]][bodyFrame];
        }
        drawCharacter(body, bodyFrame, head, headFrame, gear, gearFrame, gearPalette, 170, 90);
        int itemY = 147;
        // Entries and their new markers are listed only before the game has started.
        if (!gameStarted) {
            for (int item = 0; item < characterMenuItems.length; item++) {
                sprites[74].drawFrame(BaseCanvas.screenGraphics, characterMenuItems[item][1], 13 + item * 7, itemY, 0, 0, 0);
                if (BaseCanvas.frameCount % 10 < 5) {
                    // blinking marker for entries with something new
                    boolean hasNew = false;
                    if (item == 0) {
                        for (int character = 0; character < characterData.length; character++) {
                            if (characterStates[character] == 2) {
                                hasNew = true;
                                break;
                            }
                        }
                    } else if (item == 1) {
                        for (int upgrade = 0; upgrade < 8; upgrade++) {
                            // Upgrade 0 is ignored for the character in slot 13. The break leaves
                            // only the level loop, but hasNew is already set by then.
                            if (selectedCharacter != slotToCharacter(13, 8) || upgrade != 0) {
                                for (int level = 0; level < 3; level++) {
                                    if (upgradeStates[upgrade][level][selectedCharacter] == 0) {
                                        hasNew = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (item == 2) {
                        for (int bonus = 0; bonus < 3; bonus++) {
                            if (bonusStates[bonus] == 0) {
                                hasNew = true;
                                break;
                            }
                        }
                    }
                    if (hasNew) {
                        fonts[2].measureText(BaseCanvas.getText(characterMenuItems[item][0]), null);
                        int textWidth = Sprite.measuredWidth;
                        // Marker x is the text width + 77 + 12 per item; a width of 50 on item 1
                        // gives 139.
                        sprites[74].drawFrame(BaseCanvas.screenGraphics, newMarkerFrame, textWidth + 42 + 35 + item * 12, itemY, 0, 0, 0);
                    }
                }
                itemY += 28;
            }
        }
        BaseCanvas.screenGraphics.setClip(0, 0, 240, 300);
        // Finds the character in the highlighted grid cell; -1 means the slot is empty.
        int slotCharacter = slotToCharacter(getCellIndex(gridColumn, gridRow, 9, gridHorizontal), 8);
        int length;
        if (!gameStarted) {
            length = characterMenuItems.length;
        } else {
            length = characterMenuItemsInGame.length;
        }
        // While the dialog is shown, menu input and key 19 are ignored. The dialog names the
        // highlighted character, with its text lines stacked from dialogTop by font heights.
        if (confirmVisible) {
            drawDialog(3, 1);
            fonts[0].setPalette(0);
            int questionY = dialogTop + 2 * fonts[2].getHeight() + fonts[2].getHeight();
            drawTextBox(BaseCanvas.getText(10), 0, 120, questionY, 240, -1, 33, true);
            int hintY = dialogTop + 2 * fonts[2].getHeight() + fonts[0].getHeight() + fonts[2].getLeading() + (fonts[0].getBaseline() << 1);
            drawTextBox(BaseCanvas.getText(11), 0, 120, hintY, 240, -1, 17, true);
            fonts[0].setPalette(0);
            int nameLineY = dialogTop + 2 * fonts[2].getHeight() + fonts[2].getHeight() + fonts[0].getBaseline() - 1;
            drawText(BaseCanvas.getText(characterData[slotCharacter][0]), 0, 120, nameLineY, 17);
        } else if (updateMenu(menuIndex, length, true, true, true)) {
            // The confirmation opens only when the chosen entry leads to state 3 and the slot
            // holds a character other than the selected one. Choice 1 is the default.
            if (slotCharacter != -1 && selectedCharacter != slotCharacter && menuStates[menuIndex] == 3) {
                confirmVisible = true;
                confirmPending = true;
                confirmChoice = 1;
            } else {
                setState(menuStates[menuIndex], true);
                stateInit = true;
            }
        }
        if (BaseCanvas.isKeyPressed(19) && !confirmVisible) {
            goBack();
            stateInit = true;
        }
    }

    /**
     * On entry, recounts the four progress totals; after that, the page is only drawn until key 19
     * goes back.
     */
    private static void updateStatistics() {
        if (stateInit) {
            stateInit = false;
            // Counts are zeroed first so that re-entering the page does not add to old totals.
            for (int i = 0; i < progressCounts.length; i++) {
                progressCounts[i] = 0;
            }
            for (int row = 0; row < levelStatus.length; row++) {
                // Column 0 of each row adds to count 0, and later columns add to count 1.
                if (levelStatus[row][0] != 3) {
                    progressCounts[0]++;
                }
                for (int column = 1; column < levelStatus[row].length; column++) {
                    if (levelStatus[row][column] != 3) {
                        progressCounts[1]++;
                    }
                }
            }
            for (int i = 0; i < characterStates.length; i++) {
                if (characterStates[i] == 1 || characterStates[i] == 2) {
                    progressCounts[2]++;
                }
            }
            for (int i = 0; i < bonusStates.length; i++) {
                if (bonusStates[i] != 3) {
                    progressCounts[3]++;
                }
            }
        }
        drawHeader(BaseCanvas.getText(152), BaseCanvas.getText(2), null);
        fonts[2].setPalette(1);
        drawText(BaseCanvas.getText(285), 2, 120, 66, 17);
        // white horizontal gradients fading in from both sides of the rank box
        for (int column = 0; column < 60; column++) {
            // The division binds before the shift, so column 30 gives alpha 127 in the top byte.
            int alpha = column * 255 / 60 << 24;
            for (int row = 0; row < 20; row++) {
                gradientBuffer[row * 60 + column] = 0xffffff | alpha;
                // The second strip starts at 1200 (20 rows of 60) and is mirrored, so it is opaque
                // next to the white box and fades out toward the right.
                gradientBuffer[1200 + (row + 1) * 60 - column] = 0xffffff | alpha;
            }
        }
        BaseCanvas.drawRgb(BaseCanvas.screenGraphics, gradientBuffer, 0, 60, 30, 94, 60, 20, true, true, 0, -1, true);
        BaseCanvas.drawRgb(BaseCanvas.screenGraphics, gradientBuffer, 1200, 60, 149, 94, 60, 20, true, true, 0, -1, true);
        BaseCanvas.screenGraphics.setColor(16777215);
        BaseCanvas.screenGraphics.fillRect(90, 94, 60, 20);
        fonts[0].setPalette(0);
        // Rank text is entry 286 + rankIndex.
        drawText(BaseCanvas.getText(286 + rankIndex), 0, 120, 94, 17);
        fonts[0].setPalette(0);
        int lineY = 125;
        // Four rows, 20 pixels apart from y 125: each label is anchored at x 143 and its
        // count/total at x 148.
        for (int i = 0; i < 4; i++) {
            drawText(BaseCanvas.getText(statLabels[i]), 0, 143, lineY, 24);
            String count = String.valueOf(progressCounts[i]);
            drawText(new StringBuffer().append(count).append("/").append(statTotals[i]).toString(), 0, 148, lineY, 20);
            lineY += 20;
        }
        fonts[0].setPalette(0);
        drawText(BaseCanvas.getText(153), 0, 138, 255, 24);
        String percentText = new StringBuffer().append(String.valueOf(completionPercent)).append("%").toString();
        // In TR the percent sign comes before the number.
        if (language.equals("TR")) {
            percentText = new StringBuffer().append("%").append(String.valueOf(completionPercent)).toString();
        }
        drawText(percentText, 0, 143, 255, 20);
        if (BaseCanvas.isKeyPressed(19)) {
            goBack();
            stateInit = true;
        }
    }
}
