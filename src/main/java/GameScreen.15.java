/**
 * Keeps the game's shared static state and does three jobs: it parses the per-frame command script
 * resource into frameCommands and frameExtra, tracks score progress through 30 level thresholds
 * with bonus and item unlocks, and draws palette-indexed sprites, scaled and mirrored, into
 * pixelBuffer before passing them to drawRgb. The progress methods share baseScore, levelIndex,
 * levelStep2, energy and the state-byte arrays. advanceLevel sets the bar target, and stepProgress
 * then moves the bar toward it. Unlocks append codes per category through queueEvent into
 * pageItems. All sprite entry points go through drawSpriteCore, which reads geometry from
 * costTable and pixels from either animFrames2 with a palette or fallbackPixels.
 */
public final class GameScreen extends GameCanvas {
    static int spareCount;
    private static int[][][] modifierTable;
    /**
     * Scratch ARGB buffer that drawSpriteCore fills row by row and hands to drawRgb whole;
     * drawSpriteCore refuses sprites of 48000 or more clipped pixels, so the buffer only needs to
     * hold fewer than that.
     */
    private static int[] pixelBuffer;
    // per sprite and frame: width, height, x offset, y offset
    static int[][][] costTable;
    /**
     * Direct colour values per sprite, laid out row-major with the frame-0 width from costTable;
     * drawSpriteCore uses them only when animFrames2 has no data for the sprite and frame.
     */
    private static int[][] fallbackPixels;
    /**
     * One palette index byte per pixel, per sprite and frame, row-major with width taken from
     * costTable.
     */
    private static byte[][][] animFrames2;
    private static int[][][] animationFrames;
    private static int[][][] altPalettes;
    /**
     * Selects the palette bank for each sprite, in altPalettes when frameIsAlt is set and in
     * animationFrames otherwise.
     */
    private static int[] frameBankIndex;
    /**
     * When false, drawSpriteCore always draws frame 0 and uses the costTable y offset; when true,
     * it honours the requested frame and forces the y offset to minus the height, so the sprite's
     * bottom edge sits on y.
     */
    private static boolean[] frameIsAlt;
    static int frameDelta;
    static int focalLength;
    static int cursorX2;
    static int stageIndex;
    static int levelCount;
    static int comboCount;
    static int auxCount;
    static int availableFlag;
    static int bonusCount2;
    static String label;
    static int enemyCount;
    private static long gold;
    static long distanceBias;
    private static long goldOffset;
    private static int levelIndex;
    private static int bonus2;
    private static int energy;
    private static boolean levelChanged;
    private static int frameCount;
    /**
     * Command count per frame as read from the script; frameCommands rows have this length, but
     * some slots can stay null.
     */
    private static short[] frameCmdCounts;
    private static short[][][] frameCommands;
    static short[][] frameExtra;                                    // extra per-frame entries (5 shorts/entry)
    /**
     * Frames marked false are not read at all, so their frameCommands and frameExtra entries stay
     * null.
     */
    private static boolean[] frameLoaded;
    static Entity player;
    private static boolean blinkState;
    /**
     * Right clipping edge in pixels; drawSpriteCore clips only left and right, never top or
     * bottom.
     */
    private static int screenWidth = 240;
    private static boolean[] specialFrames = null;
    // [3] = minimum level
    private static int[][] menuData = {
            {233, 71, 279, 6},
            {234, 73, 280, 14},
            {235, 72, 281, 20},
    };
    private static int ammoSelection;
    /**
     * Ascending score thresholds, where level k covers scores from levelSizes[k-1] up to
     * levelSizes[k]; the methods read indices 0 to 29.
     */
    private static int[] levelSizes;
    private static int[][] ammoTable;
    private static int[][] armorTable;
    private static int[][] durationAlt;
    /**
     * State bytes in which the value 3 gets special handling: resetStates turns 3 into 1, and
     * hasPendingStates and countActiveStates count entries that are not 3.
     */
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static byte[] bonusFlags;
    private static byte[][][] byteCube;
    /**
     * Five lazily created lists of ten ints each, indexed by category; -1 marks a free slot.
     */
    private static int[][] pageItems;
    private static int baseScore;
    private static int progressInLevel;                            // score units into the current level
    private static int levelStep2;                                 // progress bar value (0..240, steps of 4)
    static int[][] attrTable;

    /**
     * Each flagged frame's record is read in a fixed field order, so every skipped field must
     * consume exactly its byte count or all later fields fall out of step. An exception is printed
     * and the loop moves on to the next frame, keeping whatever was already stored.
     */
    private static void loadFrames() {
        GameCanvas.openResource("/36");
        // The count is fixed, so the following guard always passes and all three arrays get 373
        // slots.
        frameCount = 373;
        if (frameCount > 0) {
            frameCmdCounts = new short[frameCount];
            frameCommands = new short[frameCount][][];
            frameExtra = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                if (frameLoaded[i]) {
                    int frame = i;
                    try {
                        GameCanvas.openEntry(frame);
                        // Position values are read only into this local array, so for the loaded
                        // state they just advance the stream past the block.
                        short[][] positions = new short[frame + 1][];
                        GameCanvas.readShort();
                        // read positions
                        positions[frame] = new short[(short) (GameCanvas.readByte() & 0xff)];
                        for (int k = 0; k < positions[frame].length; k++)
                            positions[frame][k] = (short) GameCanvas.readShort();
                        // read extra entries
                        int extraCount;
                        if ((extraCount = GameCanvas.readByte() & 0xff) > 0) {
                            // Each extra entry is five shorts, so an extraCount of 3 reads 15
                            // shorts.
                            frameExtra[frame] = new short[extraCount * 5];
                            for (int k = 0; k < frameExtra[frame].length; k++)
                                frameExtra[frame][k] = (short) GameCanvas.readShort();
                        }
                        int shakeCount;
                        // Shake values are read past and never stored.
                        if ((shakeCount = GameCanvas.readByte() & 0xff) > 0) {
                            if (shakeCount != 4)
                                new StringBuffer().append("shake i=").append(frame).append(" problem!").toString();
                            for (int k = 0; k < shakeCount; k++)
                                GameCanvas.readShort();
                        }
                        // skipped groups of 2-byte entries
                        byte groupCount;
                        // Group and entry counts are signed bytes; each group carries its own
                        // count of 2-byte entries that are skipped.
                        if ((groupCount = (byte) GameCanvas.readByte()) > 0) {
                            for (int g = 0; g < groupCount; g++) {
                                byte entryCount = (byte) GameCanvas.readByte();
                                for (int e = 0; e < entryCount; e++)
                                    GameCanvas.skip(2);
                            }
                        }
                        byte groupCount2 = (byte) GameCanvas.readByte();
                        for (int g = 0; g < groupCount2; g++) {
                            byte entryCount = (byte) GameCanvas.readByte();
                            for (int e = 0; e < entryCount; e++)
                                GameCanvas.skip(2);
                        }
                        GameCanvas.skip(1);
                        GameCanvas.skip(1);
                        GameCanvas.skip(1);
                        // script length
                        frameCmdCounts[frame] = (short) GameCanvas.readShort();
                        frameCommands[frame] = new short[frameCmdCounts[frame]][];
                        int flagIndex = 0;
                        for (int c = 0; c < frameCmdCounts[frame]; c++) {
                            short[] cmd;
                            byte type;
                            // Type 0 keeps three unsigned bytes in slots 1 to 3.
                            if ((type = (byte) GameCanvas.readByte()) == 0) {
                                cmd = frameCommands[frame][c] = new short[4];
                                cmd[0] = (short) type;
                                cmd[1] = (short) (GameCanvas.readByte() & 0xff);
                                cmd[2] = (short) (GameCanvas.readByte() & 0xff);
                                cmd[3] = (short) (GameCanvas.readByte() & 0xff);
                            } else if (type == 7) {
                                cmd = frameCommands[frame][c] = new short[4];
                                cmd[0] = (short) type;
                                // Type 7 carries two byte triples: the second is kept when
                                // levelCount is 1, otherwise the first, and the other triple is
                                // skipped.
                                if (levelCount == 1) {
                                    GameCanvas.skip(3);
                                    cmd[1] = (short) (GameCanvas.readByte() & 0xff);
                                    cmd[2] = (short) (GameCanvas.readByte() & 0xff);
                                    cmd[3] = (short) (GameCanvas.readByte() & 0xff);
                                } else {
                                    cmd[1] = (short) (GameCanvas.readByte() & 0xff);
                                    cmd[2] = (short) (GameCanvas.readByte() & 0xff);
                                    cmd[3] = (short) (GameCanvas.readByte() & 0xff);
                                    GameCanvas.skip(3);
                                }
                            } else if ((type == 10) || (type == 11)) {
                                // Types 10, 11, 13 and 12 are consumed (6, 14 and 12 bytes)
                                // without storing a command, so their slots in
                                // frameCommands[frame] stay null and readers must tolerate null
                                // rows.
                                GameCanvas.skip(6);
                            } else if (type == 1) {
                                // Types 1, 3 and 8 store seven shorts in slots 2 to 8 and leave
                                // slot 1 at 0.
                                cmd = frameCommands[frame][c] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) GameCanvas.readShort();
                            } else if (type == 13) {
                                GameCanvas.skip(14);
                            } else if (type == 2) {
                                // Type 2 reads ten shorts into slots 2 to 11, then a flag word
                                // into slot 1; flag bit 0x1000 or 0x400 marks specialFrames at the
                                // current flagIndex.
                                cmd = frameCommands[frame][c] = new short[12];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 11; k++)
                                    cmd[k] = (short) GameCanvas.readShort();
                                cmd[1] = (short) GameCanvas.readShort();
                                if ((cmd[1] & 0x1000) != 0 || (cmd[1] & 0x400) != 0) {
                                    // flagIndex comes from the most recent type-5 command in this
                                    // frame and is 0 before the first one.
                                    specialFrames[flagIndex & 0xffff] = true;
                                }
                            } else if (type == 3) {
                                cmd = frameCommands[frame][c] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) GameCanvas.readShort();
                            } else if (type == 8) {
                                cmd = frameCommands[frame][c] = new short[9];
                                cmd[0] = (short) type;
                                for (int k = 2; k <= 8; k++)
                                    cmd[k] = (short) GameCanvas.readShort();
                                specialFrames[flagIndex & 0xffff] = true;
                            } else if (type == 12) {
                                GameCanvas.skip(12);
                            } else if (type == 5) {
                                cmd = frameCommands[frame][c] = new short[5];
                                cmd[0] = (short) type;
                                // Each int is split into low and high shorts; first = 0x00020003
                                // gives cmd[1] = 3 and cmd[2] = 2, and flagIndex takes the second
                                // int when levelCount is 1.
                                int first = GameCanvas.readInt();
                                int second = GameCanvas.readInt();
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
        GameCanvas.closeResource();
    }

    /**
     * Turns every state value of 3 back into 1 across bonusFlags, levelFlags and byteCube, sets
     * byteRow from index 1 onward to 1, then reloads the menu icons.
     */
    private static void resetStates() {
        // Index 0 of byteRow is left untouched, and the other entries become 1 whatever their old
        // value.
        for (int i = 1; i < byteRow.length; i++)
            byteRow[i] = 1;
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
        for (int i = 0; i < byteCube.length; i++) {
            for (int j = 0; j < byteCube[i].length; j++) {
                for (int k = 0; k < byteCube[i][j].length; k++) {
                    if (byteCube[i][j][k] == 3)
                        byteCube[i][j][k] = 1;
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
     * Counts the entries of row i that are not 3; row i must exist.
     */
    private static int countActiveStates(int i) {
        int count = 0;
        for (int j = 0; j < levelFlags[i].length; j++) {
            if (levelFlags[i][j] != 3) count++;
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
        levelStep2 = 240 *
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
        // Integer division, so energy 53 gives bonus2 = 2.
        bonus2 = energy / 25;
    }

    /**
     * Linear search for the first threshold above the score, starting at index 1; with thresholds
     * 0, 100, 250 a score of 120 gives 2, and a score at or above levelSizes[29] gives 30.
     */
    private static int findLevelIndex(int i) {
        int result = 30;
        for (int k = 1; k < 30; k++) {
            if (i < levelSizes[k]) {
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
        // Converts the bar back to score units in the band: levelStep2 = 60 in a band of 200 gives
        // 60*200/240 = 50.
        progressInLevel = (levelStep2 += 4)
                * (levelSizes[levelIndexSafe] - levelSizes[levelIndexSafe - 1]) / 240;
        // A full bar moves to the next level and restarts at 0 unless that is level 30; the target
        // for this call still uses the old band.
        if ((levelStep2 >= 240) && (levelIndex < 30)) {
            if (++levelIndex < 30) levelStep2 = 0;
            levelChanged = true;
        }
        // Clamps to the target, so a target of 120 is reached on the 30th call from 0, and
        // progressInLevel is then set exactly from baseScore.
        if (levelStep2 >= targetProgress) {
            levelStep2 = targetProgress;
            progressInLevel = baseScore - levelSizes[levelIndexSafe - 1];
            return true;
        }
        return false;
    }

    /**
     * Picks this tick's income into attrTable[0][1] from the first active effect in the order 5,
     * 4, 2, otherwise by player.state, adds it and distanceBias to gold, then unlocks every
     * byteCube item whose threshold is met.
     */
    private static void updateAttributes() {
        int i;
        if (isTopActive(5, false) && player.state == 0) {
            attrTable[0][1] = armorTable[stageIndex][1];
        } else if (isTopActive(4, false)) {
            // Under effect 4 the value changes only while blinkState is true; otherwise the
            // previous value stays and is added to gold again.
            if (blinkState)
                attrTable[0][1] = durationAlt[stageIndex][1];
        } else if (isTopActive(2, false) && player.state < 3) {
            // comboCount 0 to 3 selects column 3 down to 0; a comboCount above 3 keeps the
            // previous value.
            if ((i = 3 - comboCount) >= 0)
                attrTable[0][1] = ammoTable
                        [findBestIndex(ammoSelection)][i];
        } else if (player.state < 3) {
            attrTable[0][1] = ammoTable[findBestIndex(ammoSelection)][player.state];
        }
        gold += attrTable[0][1];
        gold += distanceBias;
        attrTable[9][1] = (int) (attrTable[9][1]);
        // Thresholds are compared against gold plus goldOffset, not gold alone.
        long l = gold + goldOffset;
        for (int group = 0; group < byteCube.length; group++) {
            for (int item = 0; item < byteCube[group].length; item++) {
                // An item fires when the sum reaches modifierTable[group][item][1] and its first
                // state byte is 3; clearing all its bytes to 0 makes it fire only once. The event
                // code puts group in the high 16 bits, so group 2, item 5 gives 131077.
                if ((l >= (modifierTable[group][item][1]))
                        && (byteCube[group][item][0] == 3)) {
                    queueEvent(3, (group << 16) + item);
                    energy++;
                    for (int k = 0; k < byteCube[group][item].length;
                         k++)
                        byteCube[group][item][k] = (byte) 0;
                }
            }
        }
    }

    /**
     * Adds i to is[0], capped at is[1], and returns true once the cap is reached; zero or negative
     * i jumps straight to the cap. With {7, 10}, i = 2 gives 9 and false, and i = 5 gives 10 and
     * true.
     */
    private static boolean advanceClamped(int[] is, int i) {
        if (i <= 0) {
            is[0] = is[1];
            return true;
        }
        is[0] += i;
        if (is[0] >= is[1]) {
            is[0] = is[1];
            return true;
        }
        return false;
    }

    /**
     * Category i must be 0 to 4; value goes into the first -1 slot, and when all ten slots are
     * taken it is dropped without notice.
     */
    private static void queueEvent(int i,
                                   int value) {
        if (pageItems == null) pageItems = new int[5][];
        if (pageItems[i] == null) {
            pageItems[i] = new int[10];
            for (int k = 0; k < pageItems[i].length; k++)
                pageItems[i][k] = -1;
        }
        for (int k = 0; k < pageItems[i].length; k++) {
            if (pageItems[i][k] == -1) {
                pageItems[i][k] = value;
                break;
            }
        }
    }

    /**
     * frameInfo 0 means frame 0 with palette 0.
     */
    static void drawSprite(int i, int scale, int x, int y,
                           int flags) {
        drawSpriteCore(i, scale, scale, x, y, flags, 0, false);
    }

    /**
     * frameInfo packs the frame in bits 8 to 15 and the palette in bits 0 to 3; mirroring comes
     * from flags bits 0 and 1.
     */
    static void drawSpriteMirrored(int i, int scale, int x,
                                   int y, int flags, int frameInfo) {
        drawSpriteCore(i, scale, scale, x, y, flags,
                frameInfo, false);
    }

    /**
     * Draws with blend on, so alpha comes from a second palette.
     */
    static void drawSpriteScaled(int i, int scale, int x, int y,
                                 int flags, int unused, boolean bool) {
        drawSpriteCore(i, scale, scale, x, y, flags, 0, true);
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
        if ((animFrames2[spriteId] != null) && (animFrames2[spriteId][frame] != null)) {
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
            sprPixels = animFrames2[spriteId][frame];
        } else
            flatLine = fallbackPixels[spriteId];
        int sprW = costTable[spriteId][frame][0] & 0xff;
        int sprH = costTable[spriteId][frame][1] & 0xff;
        int hotX = costTable[spriteId][frame][2];
        int hotY = costTable[spriteId][frame][3];
        if (frameIsAlt[spriteId]) hotY = -sprH;
        int  lineStart;
        int  inc;
        int  x0;
        int  lineEnd;
        int  y0;
        int  yInc;
        int  drawW;
        int  drawH;
        int  rightOff = 0;
        int  leftOff = 0;
        // Each corner is scaled on its own and the size is taken from the difference, so edges of
        // adjacent sprites round the same way.
        int vX1 = GameCanvas.scale(hotX * scaleX);
        int vY1 = GameCanvas.scale(hotY * scaleY);
        int vX2 = GameCanvas.scale((hotX + sprW) * scaleX);
        int vY2 = GameCanvas.scale((hotY + sprH) * scaleY);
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
            x0 = 0;
            inc = 1;
            lineStart = x + vX1;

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
            x0 = (drawW - 1) - leftOff - rightOff;
            inc = -1;
            lineStart = x - (vX1 + drawW - 1);
        }
        // Flags bit 1 flips vertically by filling buffer rows from the bottom up.
        if ((flags & 0x2) == 0) {
            y0 = 0;
            yInc = 1;
            lineEnd = y + vY1;
        } else {
            // vertically mirrored
            y0 = (drawH - 1);
            yInc = -1;
            lineEnd = y - (vY1 + drawH);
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
            int dst = x0 + y0 * (drawW - leftOff - rightOff);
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
                            dst += inc;
                        }
                    } else {
                        for (int pos = from; pos < to;
                             pos += stepX) {
                            pixelBuffer[dst] =
                                    palMain[sprPixels[pos >> 12] & 0xff];
                            dst += inc;
                        }
                    }
                } else {
                    for (int pos = from; pos < to;
                         pos += stepX) {
                        pixelBuffer[dst] = flatLine[pos >> 12];
                        dst += inc;
                    }
                }
                // Restarting from rowStart undoes the in-row steps, so each row begins one packed
                // row below or above the last one.
                dst = rowStart + rowStride;
                srcY += stepY;
            }
            // The packed width serves as both scanline length and draw width, placed at lineStart
            // and lineEnd.
            GameCanvas.drawRgb(GameCanvas.graphics, pixelBuffer, 0,
                        drawW - leftOff - rightOff, lineStart, lineEnd,
                        drawW - leftOff - rightOff, drawH - skipLine, true,
                        true, 0, -1, true);
        }
    }

    private static void drawSpriteAt(int i, int x, int y) {
        drawFrame(i, x, y, null, false);
    }
}
