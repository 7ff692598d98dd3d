/*
 * Builds and paints a scrolling list or a fixed grid of rows on the shared screen graphics, using
 * tables of short-array entries. Before loadLevel runs in list mode, setListItems must fill the
 * row values, because loadLevel reads itemCount. loadLevel turns compiledTables entries into
 * sprite records and text entries in auxTableA, and paintRows then draws them on each frame
 * through drawEntity and runWithText. drawEntity also reads layout entries whose script id is
 * negative and copies their coordinates into static fields instead of drawing. All state is held
 * in static fields shared by these methods.
 */
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one screen state exists, and the methods talk to each
 * other through these fields rather than through parameters.
 */
public final class GameScreen extends GameCanvas {

    /**
     * drawEntity compares this with 15 to pick which marker frame it overlays on sheet 0, frame 0.
     */
    static int currentScreen;
    private static Image               backgroundImage;
    /**
     * drawEntity reads levelFlags[animFrames[animIndex]][0] for entries with script id -3.
     */
    private static int[]   animFrames;
    private static int                 animIndex;
    static int cameraX;
    private static SpriteSheet[]             panels;
    static SpriteSheet                 activeLayer;
    /**
     * Frame counter that drawEntity reduces modulo an animation's frame count.
     */
    static int                         animTick;
    /**
     * Row values. Bit 31 marks a flagged row, bit 30 selects the alternate text block, and the low
     * 28 bits are the id passed to runWithText. Its length also sizes the arrays in allocateRows.
     */
    private static int[]   listItems;
    /**
     * Index of the highlighted row. It is reset to 0 only when it is greater than itemCount, so a
     * value equal to itemCount survives.
     */
    private static int  pendingChoice;
    /**
     * First row shown in list mode. paintRows wraps from here modulo itemCount.
     */
    private static int              ringStart;
    private static int               itemCount;
    /**
     * Number of visible rows in list mode. It is set to 10 wherever it is assigned.
     */
    private static int                ringCapacity;
    /**
     * Entry tables indexed as [group][index][field]. Fields 2 and 3 are positions, and the later
     * fields hold sizes, alignments and colours, as the readers below show.
     */
    private static short[][][]          compiledTables; 
    /**
     * Only field 0 is read. A value of 206 selects list mode in loadLevel.
     */
    private static short[][][]          layoutsAlt;     
    /**
     * Sprite sheets chosen by an entry's field 5. Sheet 0, frame 0 also gets markerSprite drawn
     * over it.
     */
    private static SpriteSheet[]             bgSprites;      
    private static SpriteSheet                 markerSprite;   
    /**
     * Records built by loadLevel. In list mode they form blocks of itemCount: four blocks of
     * sprite records (normal, selected, flagged, extra), then four blocks of matching text
     * entries. In fixed mode the sprite record and the text entry alternate.
     */
    private static short[][]            auxTableA;      
    /**
     * The four style source rows used by list mode, copied by reference from
     * compiledTables[3][0..3].
     */
    private static short[][]            auxTableB;      
    /**
     * Animation players indexed by a record's field 17. A slot stays null unless initAnim created
     * it.
     */
    private static SoundManager[]                  anims;          
    /**
     * loadLevel resets drawStep and rowCursor to 0.
     */
    private static int                    drawStep;       
    private static int                  rowCursor;      
    /**
     * Row whose text paintRows skips. loadLevel sets it to -1, so every row's text draws.
     */
    private static int                     lastRow;        
    private static int                 currentGroup;
    private static int                 currentIndex;
    private static int                activeIndex3;
    private static int                     lastIndex;      
    private static int                     lastHover;      
    /**
     * True for the fixed layout built from consecutive compiledTables rows. False for the
     * scrolling list built when layoutsAlt reports 206.
     */
    private static boolean       initialized;    
    /**
     * Drawing does not set the coordinates from here to hintY. drawEntity stores them when it
     * meets an entry whose field 18 is one of the negative marker ids, so each one keeps the value
     * from the last such entry painted.
     */
    private static int                     cursorBaseY;
    private static int                      cursorW;
    private static int                       panelX;
    private static int                       panelY;
    private static int                       backX;
    private static int                       backY;
    private static int                 charSpacing;
    private static int                      focusY;
    private static int                      cursorX3;
    private static int                      cursorY3;
    private static int                        okX;
    private static int                        okY;
    private static int                     cellSize;
    private static int                      cellGap;
    private static int                      iconX3;
    private static int                      iconY2;

    static int bannerY, infoX, infoY, iconX, iconY;
    static int countdown, barX, barY, goalX, goalY;
    static int centerY, bottomY;

    private static int                       flagA2;
    private static int                      cursorY2;
    private static int                       flagC;
    private static int                      footX;
    private static int                      footY;
    private static int                       hintX;
    private static int                       hintY;
    private static byte[][]                levelFlags;
    /**
     * Indexed by a non-negative field 18. A negative value here makes drawEntity draw nothing for
     * that entry.
     */
    private static short[]                scriptCode;
    /**
     * Frame used by entries with script id -2.
     */
    private static int                   originY2;

    /**
     * Reads a text entry's box from fields 2, 3, 5 and 6, the font from 7, the colour from 8, the
     * alignments from 9 and 10, and the easing inputs from 12 and 13. The eased value arrives in
     * drawTextAligned as cursorPos, so it only moves text that is left-aligned.
     */
    private static void drawText(String text, short[] textEntry,
                   int otherEntryOffset, int textEntryOffset,
                   int baseYOffset) {
        short w = textEntry[12];
        short h = textEntry[13];

        int offsetY = 0;

        // Worked example: w = 200 gives xOffset 200 and percentFloorY 10. With h = 100, respw is
        // -5, positive is 10+...+20 = 165, and offsetY = -5 + 100*45/210 = 16.
        int xOffset = 400 - w;

        int respw = -(h * 5) / 100;

        // offset eased by the entry's scale value
        int percentFloorY = xOffset * 50 / 1000;
        // At w = 400 every i counts, so positive equals total and offsetY is just respw. Above 20
        // nothing counts, so offsetY is respw + h.
        if (percentFloorY >= 0) {
            int total = 0;
            int positive = 0;

            for (int i = 1; i <= 20; i++) {
                total += i;
                if (i >= percentFloorY) {
                    positive += i;
                }
            }

            offsetY = respw + (h * (total - positive) / total);
        } else {
            int total = 0;
            int negative = 0;

            // Negative branch example: w = 460 gives percentFloorY -3, so negative = 3+4+5 = 12 of
            // 15 and offsetY = respw*12/15. With h = 100 that is -4. Below -5 nothing counts and
            // offsetY is 0.
            for (int i = 1; i <= 5; i++) {
                total += i;
                if (i >= -percentFloorY) {
                    negative += i;
                }
            }
            offsetY = respw * negative / total;
        }
        drawTextAligned(text, textEntry[2], textEntry[3], (int) textEntry[5], (int) textEntry[6], textEntry[10], textEntry[9], textEntry[7], textEntry[8], offsetY + otherEntryOffset);
    }

    private static void drawTextAligned(String text, int x, int y, int width, int height, int vAlign, int hAlign, int fontIndex, int charColor, int cursorPos) {
        int drawY = 0;
        int drawX = 0;
        int c = 0;

        // These anchor bits are the MIDP Graphics values TOP (0x10), VCENTER (0x02) and BOTTOM
        // (0x20). drawY moves to the matching edge or centre of the box. An unknown alignment
        // leaves the anchor at 0 and the point at (0, 0).
        switch (vAlign) {
            case 0:
                c = 0x0010;
                drawY = y;
                break;
            case 1:
                c = 0x0002;
                drawY = y + (height >> 1);
                break;
            case 2:
                c = 0x0020;
                drawY = y + height;
                break;
            default:
                break;
        }

        // LEFT (0x04), HCENTER (0x01) and RIGHT (0x08). Only the left case adds cursorPos to x.
        switch (hAlign) {
            case 0:
                c |= 0x0004;
                drawX = x + cursorPos;
                break;
            case 1:
                c |= 0x0001;
                drawX = x + (width >> 1);
                break;
            case 2:
                c |= 0x0008;
                drawX = x + width;
                break;
            default:
                break;
        }

        // The font sheet's palette is saved before a colour of 0 or above replaces it, and
        // restored after drawing, so the next text drawn with this font starts from its own
        // colour.
        int orig = panels[fontIndex].getPalette();

        if (charColor >= 0) {
            panels[fontIndex].setPalette(charColor);
        }

        // A null string paints the whole box in solid red instead of text.
        if (text == null) {
            screenGraphics.setColor(0xff0000);
            GameCanvas.fillRect(screenGraphics, drawX, drawY, width, height);
        } else {
            drawTextStyled(text, fontIndex, drawX, drawY, width, -1, c, true);
        }

        panels[fontIndex].setPalette(orig);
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

        int effect = -1;
        int depth = -1;
        int delay = -1;
        int modifier = -1;

        // negative script ids record layout positions instead of drawing
        if (data[18] > -1) {
            // A negative script value leaves the sheet at -1, so the null-sheet check further down
            // returns without drawing.
            if (scriptCode[data[18]] < 0) {
                depth = -1;
                effect = -1;
                delay = -1;
                modifier = -1;
            } else {
                // The sheet, frame and animation come from fields 2, 3 and 5 of the script value
                // through readField.
                depth = readField(scriptCode[data[18]], 2);

                effect = readField(scriptCode[data[18]], 3);
                delay = readField(scriptCode[data[18]], 5);
                modifier = -1;
            }
        } else if (data[18] == -2) {
            // Script id -2: the entry's own sheet, animation and slot, with the frame taken from
            // originY2.
            depth = data[5];
            effect = originY2;
            delay = data[7];
            modifier = data[17];
        } else if (data[18] == -3) {
            // Script id -3 plays animation 0 and writes palette 1 or 0 into data[8]. That value
            // takes effect only when data[9] is 1, and in list mode it writes into the stored
            // record itself, not into a copy.
            delay = 0;
            effect = 0;
            depth = data[5];
            modifier = data[17];
            data[8] = (short) ((levelFlags[animFrames[animIndex]][0] == 3)
                    ? 1 : 0);
        } else if (data[18] == -8) {
            // This and the other marker ids below set the sheet to -1, so after storing their
            // coordinates the method returns at the null-sheet check without drawing.
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            charSpacing = data[2];
            focusY = data[3];
        } else if (data[18] == -9) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            cursorX3 = data[2];
            cursorY3 = data[3];
        } else if (data[18] == -10) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            cursorBaseY = data[2];
            cursorW = data[3];
        } else if (data[18] == -11) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            panelX = data[2];
            panelY = data[3];
        } else if (data[18] == -12) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            okX = data[2];
            okY = data[3];
        } else if (data[18] == -13) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            iconX3 = data[2];
            iconY2 = data[3];
        } else if (data[18] == -14) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            backX = data[2];
            backY = data[3];
        } else if (data[18] == -15) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            cellSize = data[2];
            cellGap = data[3];
        } else if (data[18] == -15) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            cellSize = data[2];
            cellGap = data[3];
        } else if (data[18] == -16) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            bannerY = data[3];
        } else if (data[18] == -18) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            iconX = data[2];
            iconY = data[3];
        } else if (data[18] == -17) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            infoX = data[2];
            infoY = data[3];
        } else if (data[18] == -19) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            countdown = data[2];
        } else if (data[18] == -20) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            barX = data[2];
            barY = data[3];
        } else if (data[18] == -21) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            goalX = data[2];
            goalY = data[3];
        } else if (data[18] == -22) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            centerY = data[2];
            bottomY = data[3];
        } else if (data[18] == -24) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            flagA2 = data[3];
        } else if (data[18] == -25) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            cursorY2 = data[3];
        } else if (data[18] == -26) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            flagC = data[3];
        } else if (data[18] == -27) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            footX = data[2];
            footY = data[3];
        } else if (data[18] == -28) {
            delay = -1;
            effect = -1;
            depth = -1;
            modifier = -1;
            hintX = data[2];
            hintY = data[3];
        } else {
            // Every other script id, including the -1 that makeRecord writes, takes all of its
            // drawing fields from the entry itself.
            depth = data[5];
            effect = data[6];
            delay = data[7];
            modifier = data[17];
        }

        short otherColor = data[14];
        short xFlip = data[19];

        int offsetL=0;
        int offsetO=0;
        int currentW = data[15];
        int currentH = data[16];

        // A null sheet at a valid index also ends the call here.
        SpriteSheet custom = (depth < 0 ? null : bgSprites[depth]);

        if (custom == null) {
            return;
        }

        // Same easing as drawText, applied to both axes. Records from makeRecord have fields 14 to
        // 16 at 0, which gives percentFloorY 20 and width and height 0, so both offsets are 0.
        int xOffset = 400 - otherColor;

        int respw = -(currentW * 5) / 100;
        int resph = -(currentH * 5) / 100;

        // offset eased by the entry's scale value
        int percentFloorY = xOffset * 50 / 1000;

        if (percentFloorY >= 0) {
            int total = 0;
            int positive = 0;

            for (int i = 1; i <= 20; i++) {
                total += i;
                if (i >= percentFloorY) {
                    positive += i;
                }
            }
            offsetL = (respw + (currentW * (total - positive) / total));
            offsetO = (resph + (currentH * (total - positive) / total));
        } else {
            int total = 0;
            int negative = 0;

            for (int i = 1; i <= 5; i++) {
                total += i;
                if (i >= -percentFloorY) {
                    negative += i;
                }
            }
            offsetL = (respw * negative / total);
            offsetO = (resph * negative / total);
        }

        offsetX += offsetL;
        offsetY += offsetO;

        // The sheet's palette is restored at the end, because sheets are shared between entries.
        int initColor = custom.getPalette();

        if (data[9] == 1) {
            custom.setPalette(data[8]);
        }

        // There are three ways to paint. An animation plays when there is no slot and the
        // animation is 0 or above. A slot player renders when it exists and its index is 0 or
        // above. Otherwise a single frame is drawn.
        if (modifier < 0 && delay >= 0) {
            try {
                int n = custom.getFrameCount(delay);

                // Example: animTick 17 on a 6-frame animation shows frame 5. A frame count of 0
                // throws an ArithmeticException, which the catch prints, and the entry is skipped.
                custom.paintAnimation(screenGraphics, delay, animTick % n, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (modifier >= 0 && anims[modifier].index >= 0) {
            // The slot player is moved to the entry's eased position before each render, because
            // one player serves one record.
            anims[modifier].offsetX = data[2] + offsetX;
            anims[modifier].offsetY = data[3] + offsetY;

            anims[modifier].render();
        } else {
            // Also reached with a slot whose index is negative, or with no animation at all. In
            // those cases the frame from field 6 is drawn.
            custom.paintFrame(screenGraphics, effect, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);

            // Only sheet 0, frame 0 gets the marker overlay, which is frame 1 on screen 15 and
            // frame 0 on any other screen.
            if (custom == bgSprites[0] && effect == 0) {
                if (currentScreen == 15) {
                    markerSprite.paintFrame(screenGraphics, 1, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
                } else {
                    markerSprite.paintFrame(screenGraphics, 0, data[2] + offsetX, data[3] + offsetY, xFlip, 0, 0);
                }
            }
        }

        custom.setPalette(initColor);
    }

    /**
     * Fills the box at fields 2, 3, 6 and 7, then draws stripes inset by 2 pixels. Each stripe is
     * field 9 tall and repeats every field 9 plus field 10. For example, y 0, height 60, stripe 20
     * and gap 4 put stripes at 0, 24 and 48.
     */
    private static void drawSlots(short[] data) {
        short startY = data[2];
        short baseX = data[3];
        short startX = data[9];
        short baseY = data[10];

        screenGraphics.setColor(0xff00ff);
        GameCanvas.fillRect(screenGraphics, data[2], data[3], data[6], data[7]);

        screenGraphics.setColor(0xff0066);
        for (int y = baseX; y < baseX + data[7]; y += (startX + baseY)) {
            GameCanvas.fillRect(screenGraphics, startY + 2, y, data[6] - 4, startX);
        }
    }

    /**
     * Copies the row values into listItems, which must already be at least arr2.length long, and
     * resets scrolling so that the selection is visible.
     */
    private static void setListItems(int i, int[] arr2, int i2) {
        itemCount = arr2.length;
        for (int j = 0; j < itemCount; j++) {
            listItems[j] = arr2[j];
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
     * Builds auxTableA for the table at [group][index]. The list branch depends on itemCount from
     * an earlier setListItems call, and both branches reset drawStep and rowCursor.
     */
    private static void loadLevel(int choice, int group, int index, int optionsCount, int slotW, int slotH) {
        // List mode: four style variants per row, taken from fixed source rows, with vertical
        // placement worked out from the slot entry.
        if (layoutsAlt[group][index][0] == 206) {
            int nlines = 4;
            int first = 0;
            int secondScroll = 3;
            int secondLen = index;
            initialized = false;

            currentGroup   = group;
            currentIndex  = secondLen;
            activeIndex3  = secondScroll;
            lastIndex  = first;
            lastHover  = nlines;

            short[] slot =  compiledTables[group][index];

            // The style sources are compiledTables[3][0] to [3][3], because activeIndex3 is 3,
            // lastIndex is 0 and lastHover is 4.
            auxTableB = new short[lastHover][];

            for (int i = 0; i < lastHover; i++) {
                auxTableB[i] = compiledTables[activeIndex3][lastIndex + i];
            }

            // auxTableA must be reallocated before the loop below, which fills 8 * itemCount of
            // its slots.
            allocateRows(true);

            int temp = 10;
            ringCapacity = (byte) temp;
            ringStart = 0;
            pendingChoice = choice;

            if (pendingChoice > itemCount) {
                pendingChoice = 0;
            }

            if (pendingChoice > (ringCapacity - 1)) {
                ringStart = pendingChoice - (ringCapacity - 1);
            }

            lastRow = -1;

            int offX = 0;
            int baseY = 0;
            int startX = slot[2];
            int startY = slot[3];
            int baseW = slot[6];
            int baseH = slot[7];
            int areaW = slot[9];
            int areaH = slot[10];

            // The stack height counts the gap only between rows. For 3 rows of height 20 with gap
            // 4, that is 3*24 - 4 = 68.
            int totalH = 0;
            for (int i = 0; i < itemCount; i++) {
                totalH += areaW + areaH;
            }
            totalH -= areaH;

            // Field 11 sets x to the left edge, centre or right edge of the slot. Any other value
            // leaves x at 0.
            switch (slot[11]) {
                case 0:
                    offX = startX;
                    break;
                case 1:
                    offX = startX + (baseW / 2);
                    break;
                case 2:
                    offX = startX + baseW;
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
                int max = auxTableB.length;

                for (int k = 0; k < max; k++) {

                    // Sprite record k of row j goes in block k at the vertical centre of the row,
                    // for example baseY + 24*j + 10 for rows 20 high with gap 4. Its animation
                    // slot number equals its index in auxTableA.
                    auxTableA[(itemCount * k) + j] = makeRecord(currentGroup, itemCount * k + j, offX, baseY + ((areaW + areaH) * j) + (areaW / 2), auxTableB[k]);
                    initAnim(itemCount * k + j, auxTableA[itemCount * k + j]);

                    // text entry for the row
                    short[] table = compiledTables[currentGroup][currentIndex];
                    short[] source = auxTableB[k];
                    int size = sizeOfOpcode(204);
                    // The entry uses the same five-field header as makeRecord, and its payload
                    // size comes from sizeOfOpcode(204).
                    short[] entry = new short[size + 5];
                    entry[0] = 204;
                    entry[1] = (short) currentGroup;
                    entry[2] = (short) startX;
                    entry[3] = (short) (baseY + ((areaW + areaH) * j));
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
                    auxTableA[(itemCount * (k + max)) + j] = entry;
                }
            }
        } else {
            // Fixed mode: each item sits where its own table row places it.
            int secondGroup = group;
            int secondLen = index;
            lastRow = -1;
            initialized = true;
            currentGroup = secondGroup;
            currentIndex = secondLen;

            activeIndex3 = -1;
            lastIndex = -1;
            lastHover = -1;

            int max = compiledTables[secondGroup].length - 1;

            allocateRows(false);

            for (int k = 0; k < max; k++) {

                // Odd table rows are the sprite sources and the next even row is their text, so
                // row k uses rows 2k+1 and 2k+2.
                int textInd = (k << 1) + 1;

                // The first missing or null source row ends the layout, so any rows after it are
                // ignored.
                if (textInd >= compiledTables[secondGroup].length || compiledTables[secondGroup][textInd] == null) {
                    break;
                }

                auxTableA[(k << 1) + 0] = makeRecord(secondGroup, (0 + (k << 1)), compiledTables[secondGroup][textInd][2], compiledTables[secondGroup][textInd][3], compiledTables[secondGroup][textInd]);
                initAnim(2 * k, auxTableA[(k << 1) + 0]);

                // The text entry is stored by reference, so paintRows must copy it before changing
                // its colour.
                auxTableA[(k << 1) + 1] = compiledTables[secondGroup][textInd + 1];
            }
        }

        drawStep = 0;
        rowCursor = 0;
    }

    /**
     * Sizes follow listItems.length, not itemCount. For a length of 10, list mode gets 40 players
     * and 120 entries, and fixed mode gets 10 players and 20 entries.
     */
    private static void allocateRows(boolean bool) {
        if (bool) {
            int sumRecords = listItems.length;
            int len = (sumRecords << 2) + (sumRecords << 3);

            anims = new SoundManager[(sumRecords << 2)];
            auxTableA = new short[len][];
        } else {
            int sumRecords = listItems.length;
            int len = (sumRecords << 1);

            anims = new SoundManager[sumRecords];
            auxTableA = new short[len][];
        }
    }

    /**
     * Copies the source's sheet (field 5), animation (field 6) and palette (field 9) into fields
     * 5, 7 and 8. The frame is set to -1, field 9 is set to 1 so the palette applies, field 17 to
     * the slot number, and field 18 to -1 so drawEntity uses the record's own fields.
     */
    private static short[] makeRecord(int section, int num, int offX,
                                      int baseY, short[] old) {
        int newSize = sizeOfOpcode(205);

        short[] data = new short[newSize + 5];
        data[0] = 205;
        data[1] = (short) section;
        data[2] = (short) offX;
        data[3] = (short) baseY;

        data[4] = (short) newSize;

        data[5]  = (short) old[5];
        data[6]  = (short) -1;
        data[7]  = (short) old[6];
        data[8]  = (short) old[9];

        data[9]  = (short) 1;
        data[10]  = (short) 1;
        data[11]  = (short) 0;
        data[12]  = (short) 0;
        data[13]  = (short) 0;
        data[14]  = (short) 0;
        data[15]  = (short) 0;
        data[16]  = (short) 0;

        data[17]  = (short) num;
        data[18]  = -1;

        return data;
    }

    private static void initAnim(int num, short[] option) {
        // A player is created only when both the sheet and the animation are 0 or above. Otherwise
        // the slot stays null.
        if (option[5] > -1 && option[7] > -1) {
            anims[num] = new SoundManager(bgSprites[option[5]], 0, 0);
            anims[num].selectSound(option[7], -1);
        }
    }

    /**
     * Paints every visible row: its sprite record through drawEntity and its text through
     * runWithText, with colours that depend on whether the row is selected or flagged.
     */
    private static void paintRows() {
        // bits 31 and 30 of a row value are flags; the low 28 bits are its id
        if (initialized)            {
            int[]                       rows = listItems;
            int                            s = currentGroup;
            int                           sel = pendingChoice;
            int                         len = itemCount;
            int                           ni = len;
            int                            l = sel;
            int                            linesSection = s;
            int[]                     rowsa = rows;

            for (int i = 0; i < ni; i++) {
                int                      anim = i << 1;
                int                      text = (i << 1) + 1;

                if (auxTableA[anim] != null) {
                    int                      col = -1;
                    int                      offset = -1;

                    // The selected row takes its sprite palette from field 10 and text colour from
                    // field 15. A flagged row uses fields 11 and 16. Other rows keep the sprite
                    // palette and use field 14 for text.
                    if (l == i) {
                        col = compiledTables[linesSection][text][10];
                        offset = compiledTables[linesSection][text][15];
                    } else if ((rowsa[i] & 0x80000000) == Integer.MIN_VALUE) {
                        col = compiledTables[linesSection][text][11];
                        offset = compiledTables[linesSection][text][16];
                    } else {
                        offset = compiledTables[linesSection][text][14];
                    }

                    // The record is copied so that the highlight palette never stays in the stored
                    // record after the selection moves.
                    short[] newAnim = new short[auxTableA[anim].length];

                    for (int k = 0; k < auxTableA[anim].length; k++) {
                        newAnim[k] = (short) auxTableA[anim][k];
                    }

                    if (col > -1) {
                        newAnim[8] = (short) col;
                    }

                    drawEntity(newAnim, 0, 0);

                    // The row equal to lastRow gets its sprite but no text.
                    if (lastRow != i) {
                        short[] namea = new short[auxTableA[text].length];

                        for (int ij = 0; ij < auxTableA[text].length; ij++) {
                            namea[ij] = (short) auxTableA[text][ij];
                        }

                        if (offset > -1) {
                            namea[8] = (short) offset;
                        }

                        runWithText((rowsa[i] & 0x0fffffff), linesSection, namea, 0, 0);
                    }
                }
            }
        } else        {
            int[]                          rows = listItems;
            int                      s = currentGroup;
            int                      index     = currentIndex;
            int                           sel = pendingChoice;
            int                           ni = itemCount;
            int                       start = ringStart;
            int                    capacity = ringCapacity;
            int                           i = start;
            int                           l = ni;
            int                                selection = sel;
            int                            lines_section = index;
            int                            f = s;
            int[]                     rowsa = rows;

            // The row height (field 9) and the gap (field 10) of the slot entry set the scroll
            // step. Field 15 is a horizontal step per drawn row.
            int                           ni3         = compiledTables[f][lines_section][9];
            int                           ni4         = compiledTables[f][lines_section][10];

            int xInc = (compiledTables[f][lines_section][15]);

            // When itemCount is 0, the loop never runs, so the modulo below never divides by zero.
            int                   max         = (l < capacity ? l : capacity);
            int                         diff;

            for (int k = 0; k < max; k++) {
                // Example: with ringStart 5 and 8 items, diff runs 5, 6, 7, 0, 1, 2, 3, 4.
                diff = (i + k) % l;
                // The records already hold each row's own y, so shifting everything up by
                // ringStart row steps scrolls the list. With ringStart 5 and a step of 24, y is
                // -120.
                int                       y = -(i * (ni3 + ni4));
                int x = i + (xInc) * k;
                int                             anim;
                int                             text;

                // The blocks match loadLevel: selected rows use sprite block 1 and text block 5,
                // flagged rows blocks 2 and 6, and other rows blocks 0 and 4.
                if (selection == diff) {
                    anim = diff + l;
                    text = diff + (l * 5);
                } else if ((rowsa[diff] & 0x80000000) == Integer.MIN_VALUE) {
                    anim = diff + (l << 1);
                    text = diff + (l * 6);
                } else {
                    anim = diff + 0;
                    text = diff + (l << 2);
                }

                // Bit 30 swaps in text block 7. For id 134 it also draws backgroundImage at x 10,
                // 5 pixels below that text's scrolled y.
                if ((byte) ((rowsa[diff] & 0x40000000) >> 30) == 1) {
                    text = diff + (l * 7);

                    if (((rowsa[diff] & 0x0fffffff)) == 134) {
                        ImageUtil.drawImage(screenGraphics, backgroundImage, 10, y + auxTableA[text][3] + 5, 0);
                    }
                }

                // The stored record is passed directly, so any change drawEntity makes to it
                // stays.
                drawEntity(auxTableA[anim], x, y);

                if (lastRow != diff) {
                    // Only the low 28 bits are passed as the id, so the flag bits never reach
                    // runWithText.
                    runWithText((rowsa[diff] & 0x0fffffff), f, auxTableA[text], x, y);
                }
            }
        }
    }
}
