/*
 * Builds cached pixel frames from sprite sheets, runs a mission script interpreter with timed
 * waits and skip input, loads per-stage stats into shared tables, plays sounds through
 * SoundManager and generates random key sequences. Everything is static, so all methods share one
 * set of fields: loadScript resets the interpreter and must run before runScript, while
 * checkSkipInput and isCancelPressed are polled to resume or end it. drawFrame reads module pixels
 * from the shared pixelBuffer and files the result under a frame bank in animFrames2 or
 * fallbackPixels, with bounds in costTable and palette copies per sprite. buildKeyTable must run
 * before getKeyMask.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds only static state, so each field is one global shared by every caller.
 */
public final class GameScreen extends GameCanvas {
    private static boolean m_isLocked;
    private static boolean isLevelSelect;
    static int animTiming;
    private static boolean initPending = true;
    static boolean optionEnabled;
    static boolean soundEnabled;
    static Sprite[] sprites;
    /**
     * Alternative sprite sheets chosen by drawFrame when its alt argument is true, indexed like
     * sprites.
     */
    private static Sprite[] cachedLayers;
    /**
     * Scratch buffer that drawFrame reads module pixels from, row by row and pw entries per row,
     * starting at index 0.
     */
    private static int[] pixelBuffer;
    /**
     * Per frame bank, one {width, height, minX, minY} entry per stored sub-frame, written by
     * drawFrame.
     */
    static int[][][] costTable;
    /**
     * Full colour frames for banks whose sheet has no indexed pixels.
     */
    private static int[][] fallbackPixels;
    /**
     * Palette-index frames per bank and sub-frame, stored as bytes.
     */
    private static byte[][][] animFrames2;
    /**
     * Per sprite, one copied palette per palette slot of its normal sheet; altPalettes does the
     * same for alternative sheets.
     */
    private static int[][][] animationFrames;
    private static int[][][] altPalettes;
    /**
     * frameBankIndex maps a frame bank to its sprite and frameIsAlt records which sheet family it
     * came from.
     */
    private static int[] frameBankIndex;
    private static boolean[] frameIsAlt;
    static int missionIndex;
    static int stageIndex;
    private static int currentCol;
    private static int channelCount;
    static int levelCount;
    static int areaIndex;
    static int[][][] areaData;
    static long bonusPoints2;
    static int lastAction;
    static int bonusStage;
    static int extraCount;
    static int bonusPoints;
    static int missionCount;
    static Actor player;
    static final int[][] cropTable;
    private static short[] statTable;
    private static short[][][] scriptsNormal;
    private static short[][][] scriptsAlt;
    private static int rowCount;
    private static int scriptKind;
    private static int lastSelectA;
    private static int lastSelectB;
    private static int currentOpcode;
    private static int lastSelectD;
    /**
     * Argument table copied by opcode 2 and indexed by opcode 3.
     */
    private static short[] scriptCode;
    private static int lastSelectE;
    private static int originY2;
    private static int lastSelectF;
    private static boolean scriptDone;
    /**
     * Instructions are laid out as a length L, then the opcode, then L - 1 arguments, so the next
     * one starts L + 1 entries later.
     */
    private static short[] activeScript;
    private static boolean scriptRunning;
    /**
     * -1 means no wait is pending; a value of 0 or more lets runScript apply the pending
     * selections.
     */
    private static long waitTimer;
    private static long waitTimerBase;
    private static boolean paused2;
    private static int gameMode;
    private static int[] missionIds;
    private static int cursorSlot;
    private static int cursorRow;
    /**
     * Key sequence of length cursorSlot, each entry a key bit number.
     */
    private static byte[] bossTable;

    // Renders one sprite frame into a flat pixel buffer and caches it with its bounds.
    private static void drawFrame(int frameIndex, int spriteIndex, int subIndex, int[] unused, boolean alt) {
        // The alt flag switches between the two sheet families; the same choice is made again for
        // each palette below.
        Sprite sheet;
        if (alt) {
            sheet = cachedLayers[spriteIndex];
        } else {
            sheet = sprites[spriteIndex];
        }
        boolean hasKey = false;
        int[] bounds = new int[4];
        // Bounds come back as left, top, right, bottom, so {-8, -16, 8, 0} gives a 16 by 16 frame
        // whose top-left sits at (-8, -16).
        sheet.getFrameBounds(bounds, subIndex, 0, 0, 0, false);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Requests a collection before allocating the width * height buffer.
        System.gc();
        int[] frame = new int[width * height];
        int pieceCount = sheet.getFrameModuleCount(subIndex);
        // part indexes the per-module arrays for this frame and advances once per module at the
        // end of the loop, drawn or not.
        int part = sheet.frameModuleStart[subIndex];
        if (alt && spriteIndex == 37 || spriteIndex == 41) {
            sheet.setPalette(1);
        }
        // Indexed frames store palette indices, so the background becomes the index of the
        // transparent value; if no palette entry matches, frame[0] stays 0 and the background is
        // index 0.
        if (sheet.indexedPixels != null) {
            // fill the frame with the palette index of the transparent colour
            for (int i = 0; i < sheet.palettes[sheet.getPalette()].length; i++) {
                if (16711935 == sheet.palettes[sheet.getPalette()][i]) {
                    frame[0] = i;
                    break;
                }
            }
            // Copies frame[0] into every slot, walking down from the end so frame[0] is read
            // before anything overwrites it.
            for (int i = frame.length; i > 0; i--) {
                frame[i - 1] = frame[0];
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
                    int total = sheet.getDecodedWidth(piece) * sheet.getDecodedHeight(piece);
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
                int end_Y = ph;
                int vd = 1;
                int y;
                int dstBase;
                if (flipY) {
                    y = ph - 1;
                    end_Y = -1;
                    vd = -1;
                } else {
                    y = 0;
                }
                while (y != end_Y) {
                    dstBase = (dy + y) * width + dx;
                    if (!flipX) {
                        int px = pw;
                        while (px-- > 0) {
                            if (hasKey) {
                                if ((pixelBuffer[srcBase] & 16711935) != 16711935) {
                                    frame[dstBase] = pixelBuffer[srcBase];
                                }
                            } else if ((pixelBuffer[srcBase] & 0xFF000000) != 0) {
                                frame[dstBase] = pixelBuffer[srcBase];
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
                                    frame[dstBase] = pixelBuffer[srcBase - px];
                                }
                            } else if ((pixelBuffer[srcBase - px] & 0xFF000000) != 0) {
                                frame[dstBase] = pixelBuffer[srcBase - px];
                            }
                            dstBase++;
                        }
                        srcBase++;
                    }
                    y += vd;
                }
            }
            part++;
        }
        // Normal banks keep a single sub-frame in slot 0; alternative banks keep one slot per
        // frame of the sheet.
        if (!frameIsAlt[frameIndex]) {
            subIndex = 0;
        }
        if (hasKey) {
            // Normal banks get one slot and alternative banks one per sheet frame, matching the
            // slot chosen above.
            if (animFrames2[frameIndex] == null && !alt) {
                animFrames2[frameIndex] = new byte[1][];
            } else if (animFrames2[frameIndex] == null) {
                animFrames2[frameIndex] = new byte[sheet.getFrameCount()][];
            }
            // Indices are narrowed to byte, so an index of 200 is stored as -56.
            animFrames2[frameIndex][subIndex] = new byte[frame.length];
            for (int p = 0; p < frame.length; p++) {
                animFrames2[frameIndex][subIndex][p] = (byte) frame[p];
            }
            // Records the bank's sprite and family, then copies each palette of the sheet once per
            // sprite; later frames of the same sprite find the copies present and skip them.
            for (int i = 0; i < sheet.paletteCount; i++) {
                boolean isAlt = alt;
                int layer = i;
                int sprite = spriteIndex;
                int bank = frameIndex;
                Sprite layerSheet;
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
                if ((!isAlt && animationFrames[sprite][layer] == null) || (isAlt && altPalettes[sprite][layer] == null)) {
                    if (isAlt) {
                        altPalettes[sprite][layer] = new int[layerSheet.palettes[layer].length];
                        System.arraycopy(layerSheet.palettes[layer], 0, altPalettes[sprite][layer], 0, layerSheet.palettes[layer].length);
                    } else {
                        animationFrames[sprite][layer] = new int[layerSheet.palettes[layer].length];
                        System.arraycopy(layerSheet.palettes[layer], 0, animationFrames[sprite][layer], 0, layerSheet.palettes[layer].length);
                    }
                }
            }
        } else {
            fallbackPixels[frameIndex] = frame;
        }
        if (!frameIsAlt[frameIndex]) {
            subIndex = 0;
        }
        // Sized like animFrames2: one entry for normal banks, one per sheet frame for alternative
        // ones.
        if (costTable[frameIndex] == null) {
            if (!frameIsAlt[frameIndex]) {
                costTable[frameIndex] = new int[1][4];
            } else {
                costTable[frameIndex] = new int[sheet.getFrameCount()][4];
            }
        }
        costTable[frameIndex][subIndex][0] = width;
        costTable[frameIndex][subIndex][1] = height;
        costTable[frameIndex][subIndex][2] = minX;
        costTable[frameIndex][subIndex][3] = minY;
    }

    // Steps through the active script until it has to wait or reaches opcode 9.
    private static void runScript() {
        // A missing script counts as finished at once, yet the pending selections below are still
        // applied when a wait is set.
        if (activeScript == null) {
            scriptDone = true;
        } else {
            int scan = lastSelectD;
            int found = -1;
            // Issued on every call; sendCommand returns without restarting when that sound is
            // already current and playing.
            sendCommand(0, 11, false);
            // For kind 2, scanning looks for opcode 9 markers and resumes just past the first one
            // whose position test matches the player's grid cell; lastSelectD only ever moves
            // forward.
            if (scriptKind == 2) {
                while (scan < activeScript.length) {
                    currentOpcode = activeScript[scan + 1];
                    // Stepping by length + 1 leaves found pointing at the instruction after the
                    // marker.
                    scan += activeScript[scan] + 1;
                    if (currentOpcode != 9) {
                        continue;
                    }
                    short x = activeScript[lastSelectD + 2];
                    short y = activeScript[lastSelectD + 3];
                    if (player.gridX == x && player.gridY == y) {
                        found = scan;
                        break;
                    }
                }
                if (found > lastSelectD) {
                    lastSelectD = found;
                }
            }
            // Runs until the end, an opcode 9, or an instruction that clears scriptRunning; the
            // assignment leaves currentOpcode holding the stopping opcode, which checkSkipInput
            // later tests.
            while (lastSelectD < activeScript.length && scriptRunning && (currentOpcode = activeScript[lastSelectD + 1]) != 9) {
                switch (currentOpcode) {
                    case 0:
                        // One argument yields two selections, resolved with modes 1 and 2; -1 in
                        // either means nothing to apply at the end.
                        lastSelectB = resolveEntry(activeScript[lastSelectD + 2], 1);
                        lastSelectA = resolveEntry(activeScript[lastSelectD + 2], 2);
                        break;
                    case 2:
                        // L counts the opcode as well, so L - 1 arguments are copied; opcode 3
                        // needs this table loaded first.
                        scriptCode = new short[activeScript[lastSelectD] - 1];
                        System.arraycopy(activeScript, lastSelectD + 2, scriptCode, 0, activeScript[lastSelectD] - 1);
                        break;
                    case 3:
                        // Restores the timer from the duration set by opcode 8 and stops the loop;
                        // since the offset is not advanced, this instruction stays current until
                        // skip input resumes it.
                        waitTimer = waitTimerBase;
                        lastSelectE = activeScript[lastSelectD + 4];
                        originY2 = activeScript[lastSelectD + 3];
                        lastSelectF = scriptValue(scriptCode[activeScript[lastSelectD + 2]], 0);
                        scriptRunning = false;
                        if (!paused2) {}
                        break;
                    case 4:
                        System.out.println(" MISSION_SCRIPT_MAIN_SCRIPT_SET_INGAME_DIALOG");
                        break;
                    case 5:
                        System.out.println(" MISSION_SCRIPT_MAIN_SCRIPT_SET_INGAME_PAUSE");
                        break;
                    case 6:
                        if (soundEnabled) {
                            short track;
                            // Tracks below 12 play once; higher ones play looped.
                            if ((track = activeScript[lastSelectD + 2]) < 12) {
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
                        waitTimer = activeScript[lastSelectD + 2];
                        waitTimerBase = activeScript[lastSelectD + 2];
                        if (waitTimer == 0L) {
                            paused2 = false;
                            break;
                        }
                        paused2 = true;
                        break;
                    default:
                        break;
                }
                // A stopping instruction is not stepped over, so resuming re-reads the offset at
                // the same place.
                if (scriptRunning) {
                    lastSelectD += activeScript[lastSelectD] + 1;
                }
            }
        }
        // Selections are applied only once a wait has been set, because loadScript leaves the
        // timer at -1.
        if (waitTimer >= 0L) {
            int first = lastSelectB;
            int second = lastSelectA;
            if (first != -1) {
                applyEntry(first);
            }
            if (second != -1) {
                applyEntry(second);
                // The dialog built from strings 159 and 160 is shown only outside a timed pause.
                if (!paused2) {
                    String title = GameCanvas.getString(159);
                    String body = GameCanvas.getString(160);
                    showDialog(title, body, true);
                }
            }
        }
    }

    private static int findSpriteIndex(int soundId, int level) {
        // Linear search on column 8, returning the first matching row or -1.
        for (int p = 0; p < cropTable.length; p++) {
            if (cropTable[p][8] == soundId) {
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
            int idx;
            idx = (stg << 2) + currentCol - 1;
            script = scriptsAlt[idx][kindIdx];
        }
        // Resets the interpreter to the first instruction with no wait pending.
        activeScript = script;
        scriptKind = kind;
        lastSelectD = 0;
        currentOpcode = 0;
        scriptDone = false;
        scriptRunning = true;
        waitTimer = -1;
        waitTimerBase = 0;
        paused2 = false;
        m_isLocked = false;
        isLevelSelect = true;
        // Stats are read in this order because readStat's normal path also overwrites rowCount.
        stageIndex = readStat(stage, currentCol, 1, alt);
        channelCount = readStat(stage, currentCol, 2, alt);
        levelCount = readStat(stage, currentCol, 5, alt);
        int col = currentCol;
        boolean altFlag = alt;
        int colIdx = col;
        int stg2 = stage;
        cursorSlot = readStat(stage, colIdx, 10, altFlag);
        cursorRow = readStat(stg2, colIdx, 11, altFlag);
        areaData[stageIndex][areaIndex][1] = readStat(stage, currentCol, 13, alt);
        areaData[stageIndex][areaIndex][2] = readStat(stage, currentCol, 14, alt);
        areaData[stageIndex][areaIndex][3] = readStat(stage, currentCol, 15, alt);
        areaData[stageIndex][areaIndex][4] = readStat(stage, currentCol, 16, alt);
        int firstFlag = 2;
        // When either check holds, the first three area limits are scaled by 1000, so 45 becomes
        // 45000; the fourth is scaled only by the second check.
        if (isTopActive(2, false) || isTopActive(3, true)) {
            areaData[stageIndex][areaIndex][1] = areaData[stageIndex][areaIndex][1] * 1000;
            areaData[stageIndex][areaIndex][2] = areaData[stageIndex][areaIndex][2] * 1000;
            areaData[stageIndex][areaIndex][3] = areaData[stageIndex][areaIndex][3] * 1000;
        }
        int secondFlag = 3;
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
            return statTable[row * 23 + field];
        }
        int idx;
        return readAltStat(idx = (row << 2) + (column - 1), field);
    }

    private static boolean isCancelPressed() {
        // Returns true when no script is loaded, when key 19 ends the script, or once the script
        // has finished.
        if (activeScript == null) {
            return true;
        }
        if (GameCanvas.isKeyPressed(19)) {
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
        // Skip keys act only outside a timed pause; at the last instruction they finish the
        // script, while during an opcode 3 wait they resume it and return true.
        if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) && !paused2) {
            sendCommand(1, 24, true);
            if (lastSelectD + activeScript[lastSelectD] + 1 > activeScript.length - 1) {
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
        if (paused2 && waitTimer < 0) {
            scriptRunning = true;
            waitTimer = -1;
            return true;
        } else if (paused2 && currentOpcode == 3) {
            waitTimer -= (long) GameCanvas.frameDelta;
        }
        return false;
    }

    private static void resetSaves() {
        try {
            SoundManager.stopAll();
            // Loads sound indices 0 to 26 from one resource; any exception leaves gameMode
            // unchanged.
            GameCanvas.openResource("/9");
            for (int slot = 0; slot < 27; slot++) {
                int index = slot + 0;
                SoundManager.loadSound("/9", index, false);
            }
            GameCanvas.closeResource();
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
        if (soundEnabled) {
            try {
                int mission = missionIds[cmd];
                int current = SoundManager.getCurrentSound(0);
                // Channel 0 is not restarted in state 400 when the sound's mission value is 2 or
                // the same sound is already current.
                if (SoundManager.getState2(0) == 400 && (mission == 2 || cmd == current)) {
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
                SoundManager.getMasterVolume(0);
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
            if (SoundManager.isFinished(0)) {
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
        if (bossTable != null) {
            bossTable = null;
        }
        bossTable = new byte[cursorSlot];
        int[] keys = new int[15];
        int n = 0;
        // Collects allowed key bits 0 to 14 except 13; a mask of -1 allows all of them, and a mask
        // of 5 allows keys 0 and 2.
        for (int bit = 0; bit < 15; bit++) {
            if (bit != 13 && (cursorRow == -1 || (cursorRow & (1 << bit)) != 0)) {
                keys[n++] = bit;
            }
        }
        int count = n;
        // Three picks are drawn, possibly repeating, and every entry of the sequence is taken from
        // them, so a sequence never holds more than three distinct keys.
        byte[] picks = new byte[3];
        if (count == -1) {
            for (int p = 0; p < 3; p++) {
                picks[p] = (byte) GameCanvas.random(0, 15);
            }
        } else {
            for (int p = 0; p < 3; p++) {
                picks[p] = (byte) keys[GameCanvas.random(0, count)];
            }
        }
        for (int p = 0; p < cursorSlot; p++) {
            bossTable[p] = picks[GameCanvas.random(0, 3)];
        }
    }

    private static int getKeyMask() {
        // ORs one bit per entry, so a sequence of 0, 2, 2 gives 5; buildKeyTable must have run
        // first.
        int mask = 0;
        for (int p = 0; p < bossTable.length; p++) {
            mask |= (1 << bossTable[p]);
        }
        return mask;
    }
}
