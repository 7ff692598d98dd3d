/*
 * Draws and drives several menu screens on a 240-pixel-wide canvas, one frame per call. The
 * screens are a sliding carousel of purchasable entries with prices, stats and colour choices, a
 * shop slot grid, and a map of menuData entries. All state lives in static fields shared across
 * these screens. initPending works as a one-shot reset: the first frame of a screen clears it, and
 * every screen exit sets it again so the next screen re-initialises. Each screen reads keys
 * through isPressed and handleMenuInput, updates byteRow, bonusFlags, levelCodes or the money
 * fields, and persists with saveGame. Confirmation dialogs go through runMenuChoice, which returns
 * -1 until a key settles them.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    /**
     * True until a screen's first frame runs its setup; the field screen, the map screen and
     * runMenuChoice all clear it, and leaving a screen sets it again.
     */
    private static boolean initPending = true;
    /**
     * While true, the field screen shows the purchase dialog instead of reading list input, and
     * its option bar drops the second and third labels.
     */
    private static boolean confirmMode;
    private static int choiceIndex;
    private static boolean fastForward;
    static int frameCounter;
    private static Image[] menuIcons;
    private static String languageCode;
    private static int iconX2 = 44;
    private static int[] animFrames;
    /**
     * Horizontal slide offset of the field carousel in pixels; the arrow keys set it to minus or
     * plus one frame width, and each frame moves it 15 pixels back toward zero.
     */
    private static int scrollOffset2;
    private static boolean detailDirty;
    private static boolean hasChoices;
    private static int animIndex;
    static boolean paused;
    private static boolean extraLatin;
    static boolean soundOn;
    static byte[][] levelData;
    static int bonus;
    static SpriteSheet[] sprites;
    static int[][][] costTable;
    private static SpriteSheet[] panels;
    static int activeIndex;
    private static int currentRow;
    static int dayCount;
    static int height;
    private static long gold;
    private static long distanceBase;
    private static int energy;
    private static byte[][] cellGrid;
    private static int currentLevel2;
    private static byte[] levelCodes;
    private static byte[] levelFlagsB;
    static int activeIndex2;
    static int animTick;
    /**
     * Each row is read as a text id, a sprite index, a description text id, and a number appended
     * to text 244 on the map screen.
     */
    private static int[][] menuData = {{233, 71, 279, 6}, {234, 73, 280, 14}, {235, 72, 281, 20}};
    private static int[] barHeights;
    private static int[] colorRamp;
    private static int[][] colorTables;
    private static int[] iconIds;
    private static int[][] effectRefs;
    static final int[][] indexMap;
    static final int[][] cropTable;
    private static int pendingChoice;
    private static SpriteSheet[] bgSprites;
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
    static int bannerY;
    private static int flagA2;
    private static int cursorY2;
    private static int flagC;
    private static int footX;
    private static int footY;
    private static int hintX;
    private static int hintY;
    private static int[] levelIds;
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static byte[] bonusFlags;
    private static String hudTextA;
    private static String hudTextD;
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
    private static int centerX2;
    private static int centerY2;

    /**
     * Draws one frame of the carousel for the entry at animFrames[animIndex], then handles its
     * input and, in confirm mode, the purchase dialog. byteRow per entry decides what is shown: 4
     * draws no icon, 3 shows fixed texts, 0 shows a price and opens the dialog on selection, and 1
     * or 2 show selectable colour bars.
     */
    private static void drawFieldScreen()
    {
        // On entry the carousel starts on currentLevel2 with no slide in progress.
        if(initPending)
        {
            initPending = false;
            animFrames[animIndex] = currentLevel2;
            scrollOffset2 = 0;
        }
        int count = cropTable.length;
        int selected = animFrames[animIndex];
        int width = bgSprites[4].getFrameWidth(0);
        int center;
        int first;
        int last;
        // Near the screen edges the visible range shifts to one side of the selection
        if((center = 120 + scrollOffset2) <= width >> 1){
            first = selected;
            last = selected + 2;
        } 
        else if(center >= 240 - (width >> 1)){
            first = selected - 2;
            last = selected;
        } 
        else{
            first = selected - 1;
            last = selected + 1;
        }
        bgSprites[4].draw(screen, 1, 0, bannerY, 0, 0, 0);
        for(int i = first; i <= last; i++)
        {
            // Entries sit one frame width apart around the screen centre, shifted by the slide.
            // The modulo wraps indices past either end: with 5 entries, i = -1 maps to 4 and i = 6
            // maps to 1.
            int x = 120 + (i - selected) * width + scrollOffset2;
            int index = (i + count) % count;
            // Cost rows are numbered from 38 in cropTable column 2. The row's first entry gives an
            // x offset in slot 2 and a width in slot 0, and entries lying wholly outside 0 to 240
            // are not drawn.
            int costRow = cropTable[index][2] - 38;
            int left;
            int right = (left = x + costTable[costRow][0][2]) + costTable[costRow][0][0];
            if(left <= 240 && right >= 0)
            {
                int crop = cropTable[index][2];
                byte code = 4;
                int variant = cropTable[index][3];
                byte flag = 1;
                // Entries with byteRow 3 keep the fixed code 4 and flag 1 instead of their saved
                // choices.
                if(byteRow[index] != 3)
                {
                    code = levelCodes[index];
                    flag = levelFlagsB[index];
                }
                if(byteRow[index] != 4)
                {
                    int extra = -1;
                    int extraFrame = -1;
                    int extraIndex = -1;
                    byte level;
                    // A positive first byte of levelData adds an overlay with frame level - 1 and
                    // an index looked up in indexMap by cropTable column 7 and the entry's code.
                    if((level = levelData[index][0]) > 0)
                    {
                        extra = cropTable[index][6];
                        extraFrame = level + 0 - 1;
                        extraIndex = indexMap[cropTable[index][7]][code];
                    }
                    drawLevelIcon(crop, code, variant, flag, extra, extraFrame, extraIndex, x, flagA2);
                }
            }
        }

        // The slide eases back by 15 pixels per frame and is clamped so it lands exactly on zero;
        // the bars, price and hints further down appear only once it does.
        if(scrollOffset2 < 0){
            if((scrollOffset2 += 15) > 0){
                scrollOffset2 = 0;
            }
        }
        else if(scrollOffset2 > 0)
        {
            if((scrollOffset2 -= 15) < 0){
                scrollOffset2 = 0;
            }
        }
        String arg0 = getText(145);
        String arg1 = !confirmMode ? getText(2) : null;
        // The third option label appears only outside the dialog, and only for entries whose
        // byteRow is below 3.
        String arg2 = !confirmMode && byteRow[selected] < 3 ? getText(0) : null;
        showOptions(arg0, arg1, arg2);
        panels[0].setFrame(0);
        int titleId = cropTable[selected][0];
        drawText(getText(titleId), 0, 120, heading, 17);
        panels[0].setFrame(0);
        // For byteRow 3 the info area shows texts 8 and 9. When the entry also appears in
        // levelIds, it adds text 521 plus the entry's position in that array.
        if(byteRow[selected] == 3)
        {
            drawTextStyled(getText(8), 0, FixedPointConstants.halfF, infoY2, 240, -1, 17, true);
            drawTextStyled(getText(9), 0, FixedPointConstants.halfF, infoY22, 240, -1, 17, true);
            for(int i = 0; i < levelIds.length; i++)
            {
                if(levelIds[i] != selected){
                    continue;
                }
                int textId = 521 + i;
                int y = rowYAlt;
                panels[0].setFrame(0);
                drawText(getText(textId), 1, FixedPointConstants.halfFAlt, y, 17);
                break;
            }

        } 
        else
        {
            int y = infoY2;
            // Otherwise four label-and-value rows, 15 pixels apart, list the formatPrice results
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
                drawText(formatPrice(animFrames[animIndex], i, levelData[animFrames[animIndex]]), 0, 130, y, 20);
                y += 15;
            }

        }
        // Subtraction binds before the shift, so the row of 8-pixel markers 13 apart is centred.
        // With 3 entries the row is 34 wide and starts at (240 - 34) >> 1 = 103.
        int markX = 240 - (count * 13 - 5) >> 1;
        for(int i = 0; i < count; i++)
        {
            int color = 5211028;
            int x = markX;
            int y = cursorY2;
            int size = 8;
            // The selected marker grows by 2 and moves up and left by 1 so it stays centred.
            // Entries with byteRow 3 get another colour, and currentLevel2's colour overrides
            // both.
            if(i == selected)
            {
                color = 5560319;
                x--;
                y--;
                size += 2;
            } 
            else
            if(byteRow[i] == 3)
                color = 6448486;
            if(i == currentLevel2)
                color = 16776960;
            screen.setColor(color);
            screen.fillRect(x, y, size, size);
            markX += 13;
        }

        if(scrollOffset2 == 0)
        {
            // For byteRow 1 or 2, one bar per colorTables entry is drawn 16 pixels apart. A
            // highlight 2 pixels larger on each side sits behind the bar matching levelCodes.
            if(byteRow[animFrames[animIndex]] == 1 || byteRow[animFrames[animIndex]] == 2)
            {
                int y = flagC;
                int barHeight = colorRamp.length + 2;
                for(int i = 0; i < colorTables[selected].length; i++)
                {
                    if(levelCodes[selected] == i)
                    {
                        screen.setColor(5560319);
                        screen.fillRect(208, y - 2, 14, barHeight + 4);
                    }
                    drawBar(colorTables[selected][i], 210, y, 10);
                    y += 16;
                }
                // byteRow 2 adds an icon that blinks, visible for 8 of every 16 animTick values.
                if(byteRow[animFrames[animIndex]] == 2 && animTick % 16 < 8)
                {
                    sprites[74].draw(screen, iconX2, 20, bottomY3, 0, 0, 0);
                }
            }
            if(byteRow[animFrames[animIndex]] == 3)
            {
                panels[1].setFrame(0);
                drawText(getText(217), 1, 120, bottomY3, 17);
            } 
            else
            if(byteRow[animFrames[animIndex]] == 0)
            {
                panels[0].setText(getText(291), null);
                // For byteRow 0 the label blinks on for 10 of every 15 ticks and is hidden during
                // the dialog, while the price from cropTable column 9 is always shown.
                if(tick % 15 < 10)
                {
                    panels[0].setFrame(0);
                    if(!confirmMode)
                    {
                        drawText(getText(291), 0, GameCanvas.canvasHeight >> 1, labelY, 17);
                    }
                }
                drawText(formatMoney((long)cropTable[animFrames[animIndex]][9], true), 1, GameCanvas.canvasHeight >> 1, bottomY3, 17);
            }
        }
        drawArrowIcon(false, backX, backY, true);
        drawArrowIcon(true, cellSize, cellGap, true);
        if(confirmMode)
        {
            // The dialog becomes a one-button message (mode 1) when the entry is already owned
            // (byteRow 1) or gold is below the price; otherwise it is a two-choice prompt.
            int row = animFrames[animIndex];
            int price = cropTable[row][9];
            int headId = cropTable[row][0];
            int messageId = 7;
            int mode = 0;
            if(byteRow[row] == 1)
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
            panels[0].setFrame(0);
            drawText(getText(headId), 0, centerX2, centerY2, 17);
            // Choice 1 buys the entry: it becomes byteRow 1, the price moves from gold to
            // distanceBase, energy grows by one, and the game is saved. An exception is dropped
            // silently, so any steps already done stay applied.
            if(choice == 1)
            {
                try
                {
                    byteRow[row] = 1;
                    gold -= price;
                    distanceBase += price;
                    confirmMode = true;
                    energy++;
                    saveGame();
                }
                catch(Exception e) { }
            } 
            else
            if(choice == 0 && byteRow[row] == 1)
                currentLevel2 = animFrames[animIndex];
            panels[0].setFrame(0);
            panels[0].textY = panels[0].getHeight() + 2;
            int messageY = centerY2 + panels[0].getHeight();
            drawTextStyled(getText(messageId), 0, 120, messageY, 220, -1, 17, true);
            panels[0].clear();
            // The third dialog line shows the entry's name when it is owned, or the price when it
            // is affordable; nothing is drawn when gold is short.
            if(byteRow[row] == 1)
            {
                panels[0].setFrame(0);
                int nameY = centerY2 + (panels[0].getHeight() + panels[0].getHeight());
                drawTextStyled(getText(cropTable[row][0]), 0, 120, nameY + 2, 220, -1, 17, true);
            } 
            else
            if(gold >= price)
            {
                panels[0].setFrame(0);
                drawText(formatMoney((long)price, true), 0, 120, centerY2 + panels[0].getHeight() + panels[0].getHeight() - 2, 17);
            }
        } 
        else
        {
            // Selecting a byteRow 0 entry opens the dialog with the cursor on choice 0. Selecting
            // byteRow 1 or 2 marks it 1, makes it current, calls followRoute, saves, and resets
            // the screen. byteRow 3 and 4 ignore selection.
            if(handleMenuInput(animIndex, cropTable.length, false, true, true))
                if(byteRow[animFrames[animIndex]] != 3 && byteRow[animFrames[animIndex]] != 4)
                {
                    if(byteRow[animFrames[animIndex]] == 0)
                    {
                        confirmMode = true;
                        detailDirty = true;
                        choiceIndex = 0;
                    } else
                    {
                        if(byteRow[animFrames[animIndex]] == 2)
                            byteRow[animFrames[animIndex]] = 1;
                        currentLevel2 = animFrames[animIndex];
                        followRoute(0, true);
                        saveGame();
                        initPending = true;
                    }
                }
            // Keys 3 and 4 start a slide that begins one full frame to the left or right.
            if(isPressed(3))
                scrollOffset2 = -width;
            else
            if(isPressed(4))
                scrollOffset2 = width;
            if(byteRow[animFrames[animIndex]] == 1 || byteRow[animFrames[animIndex]] == 2)
            {
                int row = animFrames[animIndex];
                int tableLength = colorTables[row].length;
                // Keys 1 and 2 cycle the saved colour choice backward and forward with
                // wrap-around. Adding tableLength - 1 keeps the value non-negative: 0 in a table
                // of 4 steps back to 3.
                if(isPressed(1) && tableLength > 0)
                    levelCodes[row] = (byte)((levelCodes[row] + tableLength - 1) % tableLength);
                else
                if(isPressed(2) && tableLength > 0)
                    levelCodes[row] = (byte)((levelCodes[row] + 1) % tableLength);
            }
            // Key 19 leaves the screen, saving first and arming a reset for the next screen.
            if(isPressed(19))
            {
                goBackMenu();
                saveGame();
                initPending = true;
            }
        }
    }

    private static void drawBar(int color, int x, int y, int width)
    {
        int barHeight = colorRamp.length + 2;
        screen.setColor(color);
        screen.fillRect(x, y, width, barHeight);
        for(int line = 1; line < barHeight - 1; line++)
        {
            screen.setColor(brighten(color, colorRamp[line - 1]));
            screen.drawLine(x + 1, y + line, (x + width) - 2, y + line);
        }

    }

    /**
     * Draws the shop for currentRow with the slot index selected. Slots 1 to 4 run in a row from
     * cursorX3, 34 pixels apart, and slot 0 stands alone at charSpacing and focusY. Each slot
     * shows the effectRefs icon chosen by findBestIndex over its readStat values. Slots with
     * levelFlags 3 show icon 15 and hide the third option label. Slots with flag 0 get a marker
     * that blinks on for 5 of every 10 ticks.
     */
    private static void drawShopItem(int selected)
    {
        String s = getText(146);
        String s1 = !confirmMode ? getText(2) : null;
        showOptions(s, s1, !confirmMode && levelFlags[currentRow][selected] != 3 ? getText(0) : null);
        screen.drawImage(menuIcons[currentRow], iconX3, iconY2, 0);
        screen.setColor(0xe173c);
        screen.fillRect(120, iconY2, 120, 70);
        int x = cursorX3;
        int y = cursorY3;
        for(int slot = 1; slot < 5; slot++)
        {
            if(slot == 0){
                x = charSpacing;
                y = focusY;
            }
            int best = findBestIndex(readStat(currentRow, slot, 7, slot != 0));
            // The selected slot gets an animated frame drawn behind its icon.
            if(selected == slot)
            {
                int frames = sprites[74].getFrameCount(6);
                int frame;
                if((frame = animTick % frames) >= frames){
                    frame = 0;
                }
                sprites[74].setFrame(0);
                sprites[74].draw(screen, 6, frame, x, y, 0, 0, 0);
            }
            int icon = effectRefs[best][1];
            if(levelFlags[currentRow][slot] == 3){
                icon = 15;
            }
            sprites[74].draw(screen, icon, x, y, 0, 0, 0);
            x += 34;
        }

        int markX = cursorX3;
        for(int slot = 1; slot < 5; slot++)
        {
            if(levelFlags[currentRow][slot] == 0 && tick % 10 < 5){
                sprites[74].draw(screen, iconX2, markX + 10, y, 0, 0, 0);
            }
            markX += 34;
        }

        int baseX = charSpacing;
        int baseY = focusY;
        readStat(currentRow, selected, 7, selected != 0);
        if(selected == 0){
            if(levelFlags[currentRow][0] != 3)
            {
                int frames = sprites[74].getFrameCount(7);
                int frame;
                if((frame = animTick % frames) >= frames){
                    frame = 0;
                }
                sprites[74].setFrame(0);
                sprites[74].draw(screen, 7, frame, baseX, baseY, 0, 0, 0);
            } else{
                sprites[74].draw(screen, 71, baseX, baseY, 0, 0, 0);
            }
        } else{
            sprites[74].draw(screen, 71, baseX, baseY, 0, 0, 0);
        }
        if(levelFlags[currentRow][0] == 0 && tick % 10 < 5){
            sprites[74].draw(screen, iconX2, baseX + 10, baseY, 0, 0, 0);
        }
        panels[0].setFrame(1);
        drawText(getText(536), 0, 55, 80, 3);
        // Unless cellGrid is 3 for the slot, a bottom-left animation plays whose first frame holds
        // longer. With 4 frames the cycle is 24 ticks: frames 0 to 3, then 20 ticks on frame 0.
        if(cellGrid[currentRow][selected] != 3)
        {
            int frames = sprites[75].getFrameCount(0);
            int frame;
            if((frame = animTick % (frames + 20)) >= frames){
                frame = 0;
            }
            sprites[75].setFrame(cellGrid[currentRow][selected]);
            sprites[75].draw(screen, 0, frame, 15, 215, 0, 0, 0);
        }
    }

    /**
     * Draws the map screen: the current entry's neighbours on a three-frame strip and the menuData
     * entry at animFrames[animIndex] with its description. It then handles selection and exit.
     */
    private static void drawMapScreen()
    {
        // On entry the list starts on the last chosen activeIndex2, or on 0 while none is chosen
        // (negative).
        if(initPending)
        {
            initPending = false;
            if(activeIndex2 >= 0)
                animFrames[animIndex] = activeIndex2;
            else
                animFrames[animIndex] = 0;
        }
        int count = cropTable.length;
        int width = bgSprites[4].getFrameWidth(1);
        // The left and right neighbours of currentLevel2, wrapped at both ends, are drawn over the
        // backgrounds. The centre slot gets only its background, and the menuData sprite is drawn
        // there.
        for(int offset = -1; offset <= 1; offset++)
        {
            int x = 120 + offset * width;
            bgSprites[4].draw(screen, 1, x, 132, 0, 0, 0);
            if(offset == 0)
                continue;
            int index = (currentLevel2 + offset + count) % count;
            int crop = cropTable[index][2];
            byte code = levelCodes[index];
            int variant = cropTable[index][3];
            byte flag = levelFlagsB[index];
            int extra = -1;
            int extraFrame = -1;
            int extraIndex = -1;
            byte level;
            if((level = levelData[index][0]) > 0)
            {
                extra = cropTable[index][6];
                extraFrame = level + 0 - 1;
                extraIndex = indexMap[cropTable[index][7]][code];
            }
            drawLevelIcon(crop, code, variant, flag, extra, extraFrame, extraIndex, x, 245);
            // Neighbouring entries are shaded
            drawShade(x - (width >> 1), 132, width, bgSprites[4].getFrameHeight(0), 0xcc000000);
        }

        int spriteIndex = menuData[animFrames[animIndex]][1];
        sprites[spriteIndex].setFrame(0);
        if(bonusFlags[animFrames[animIndex]] == 3){
            sprites[spriteIndex].setFrame(1);
        }
        // The clip is cut to 280 pixels high for the sprite only, then widened back to 300.
        screen.setClip(0, 0, 240, 280);
        sprites[spriteIndex].draw(screen, 0, 120, 147, 0, 0, 0);
        sprites[spriteIndex].setFrame(0);
        screen.setClip(0, 0, 240, 300);
        String s = getText(147);
        String s1 = getText(2);
        String s2 = bonusFlags[animFrames[animIndex]] != 3 ? getText(0) : null;
        showOptions(s, s1, s2);
        panels[1].setFrame(0);
        hudTextD = getText(menuData[animFrames[animIndex]][0]);
        panels[0].setFrame(0);
        // Entries with bonusFlags 3 show text 244 followed by the row's number; other entries show
        // their wrapped description.
        if(bonusFlags[animFrames[animIndex]] == 3)
        {
            String s5 = (new StringBuffer()).append(getText(244)).append(menuData[animFrames[animIndex]][3]).toString();
            drawText(s5, 0, 120, 70, 3);
        }
        else
        {
            drawTextStyled(getText(menuData[animFrames[animIndex]][2]), 0, 120, 70, 220, -1, 3, true);
        }
        // Selecting an entry whose flag is not 3 marks a flag-0 entry as 1, records it in
        // activeIndex2, saves and leaves. Key 19 leaves without saving.
        if(handleMenuInput(animIndex, menuData.length, false, true, true))
        {
            int entry = animFrames[animIndex];
            if(bonusFlags[entry] != 3){
                if(bonusFlags[entry] == 0){
                    bonusFlags[entry] = 1;
                }
                activeIndex2 = entry;
                saveGame();
                goBackMenu();
                initPending = true;
            }
        }
        if(isPressed(19))
        {
            goBackMenu();
            initPending = true;
        }
    }

    /**
     * Stores the title for the HUD and draws the two option labels.
     */
    private static void showOptions(String title, String left, String right)
    {
        hudTextA = title;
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
            String s = getText(2);
            String s1 = getText(0);
            drawTextPanel(s, s1, false);
        } else
        if(mode == 1)
        {
            drawHeader(82, 235);
            String s3 = getText(0);
            drawTextPanel("", s3, false);
        }
        if(textId > 0)
        {
            panels[2].setFrame(1);
            drawText(getText(textId), 2, centerX2, centerY2, 17);
        }
        if(mode == 0 && isPressed(19))
        {
            confirmMode = false;
            sendCommand(1, 12, true);
            return 0;
        }
        if(isPressed(5) || isPressed(18))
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
                sendCommand(1, 13, true);
            }
            sendCommand(1, 13, true);
            if(mode == 1)
                return 0;
            else
                return choiceIndex;
        }
        // Because && binds before ||, key 1 toggles only in mode 0 while key 2 toggles in any
        // mode. The toggle flips choiceIndex between 0 and 1 and mirrors it into pendingChoice.
        if(mode == 0 && isPressed(1) || isPressed(2))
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
        int frame = tick % 8 < 4 ? 15 : 16;
        if(alternate){
            frame = tick % 8 < 4 ? 13 : 14;
        }
        sprites[76].draw(screen, frame, x, y, 0, 0, 0);
    }

    /**
     * Alternates between two sprites[74] frames every 4 ticks; alternate selects the other pair of
     * frames.
     */
    private static void drawArrowIcon(boolean alternate, int x, int y, boolean flag)
    {
        int frame = tick % 8 < 4 ? 72 : 73;
        if(alternate){
            frame = tick % 8 < 4 ? 74 : 75;
        }
        sprites[74].draw(screen, frame, x, y, 0, 0, 0);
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
        bgSprites[2].setFrame(1);
        bgSprites[2].draw(screen, 77, 0, top, 0, 0, 0);
        bgSprites[2].draw(screen, 76, 0, bottom + 2, 0, 0, 0);
        drawImageColumn(top + 1, 2 + (((bottom - 7) - top) / 7));
        bgSprites[2].setFrame(0);
    }

    /**
     * Runs table 23, then draws the left label with icon 4 and the right label with icon 5, each
     * only when given. hasChoices records whether the right label was drawn.
     */
    private static void drawTextPanel(String left, String right, boolean flag)
    {
        runTable(23);
        panels[0].setFrame(0);
        if(left != null && left != "")
        {
            sprites[76].draw(screen, 4, hintX, hintY, 0, 0, 0);
            drawText(left, 0, extentRight, extentW, 24);
        }
        if(right != null && right != "")
        {
            sprites[76].draw(screen, 5, footX, footY, 0, 0, 0);
            drawText(right, 0, jumpX, jumpY, 20);
            hasChoices = true;
        } 
        else
        {
            hasChoices = false;
        }
    }   

}
