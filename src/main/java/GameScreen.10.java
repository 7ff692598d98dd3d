/*
 * Runs one frame of a race screen: it advances the opening step counter, applies cheat keys, and
 * decides when the race ends and what place the player gets under each rule set that isTopActive
 * reports. It then updates every actor, reorders the actors array by track position, and derives
 * camera, background and shake values. It spawns or removes the backdrop entities, ticks the
 * per-segment effects and draws the frame. Once paused is set, each later call draws the result
 * screen, records progress in cellGrid, levelFlags and slotScores, and on release of key 5 moves
 * to another screen. Nearly all state is static and shared with GameCanvas and Entity, so the
 * order of steps inside the frame matters.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A GameCanvas subclass that keeps its state only in static fields, so every instance reads and
 * writes the same race state.
 */
public final class GameScreen extends GameCanvas {
    private static boolean challengeMode;
    private static boolean inGame;
    static int animTiming;
    private static int selectedA;
    private static int menuIndex;
    private static boolean levelCleared = false;
    static int currentScreen;
    private static int previousScreen;
    /**
     * Counts up from 1 and stops at 11; the value 10 is reached on exactly one call, which sends
     * the opening command once.
     */
    private static byte screenStep;
    private static boolean needsInit;
    static int frameDelta;
    private static String languageCode;
    private static boolean retryRequested;
    private static int levelStep;
    static int levelIndex;
    private static int nameIndex;
    private static int countdown2;
    static boolean paused;
    private static boolean altSelect;
    private static int timerA;
    private static int timerB;
    static boolean soundOn;
    private static boolean endRequested;
    private static int exitTimer;
    /**
     * Countdown in frameDelta units that runs only while no dialog is active; when it reaches
     * zero, lastSelected goes back to -1.
     */
    private static int pendingAction;
    /**
     * -1 means nothing is selected.
     */
    private static int lastSelected = -1;
    static int cursorX;
    static int cursorY;
    static SpriteSheet[] sprites;
    static int[][][] costTable;
    private static SpriteSheet[] panels;
    /**
     * Remaining dialog time; while it is positive and the race is running, frameDelta is cut to a
     * third for the rest of the frame.
     */
    private static int dialogState;
    private static boolean dialogActive;
    private static boolean fadeIn;
    static int focalLength;
    static int flashTimer;
    static int gridHeight;
    static int cursorX2;
    static int activeIndex;
    private static int bonusTimer2;
    private static int currentSegment;
    private static int angleDelta;
    private static int camSideX;
    private static int camOffset;
    private static int worldRow;
    static int baseSpeed;
    static int hudTimer;
    static int bonusCount;
    static int stageIndex;
    private static int currentRow;
    private static int currentCol;
    static int levelCount;
    static int trackLength;
    static int[] hitCounts;
    static int[] hitTables;
    static int areaIndex;
    static int[][][] areaData;
    static boolean debugMode;
    static boolean cheatsOn;
    /**
     * Acts as the race clock and result value. Most rule sets count it up by frameTime, the
     * isTopActive(9) and isTopActive(1) cases count it down, and it is compared with areaData
     * thresholds and stored in slotScores.
     */
    static long randomSeed;
    static int comboCount;
    private static int currentCount;
    static int enemyCount;
    static long bonusPoints2;
    static int lastAction;
    static int bonusStage;
    static int remainder;
    private static int energy;
    /**
     * Best place per row and column, where 0 is first; it is only ever lowered, and each lowering
     * is saved.
     */
    private static byte[][] cellGrid;
    /**
     * -1 marks a slot with no recorded result yet.
     */
    private static long[][] slotScores;
    /**
     * A ring of eight slots indexed by segment % 8; a slot is emptied when the camera enters the
     * segment that maps to it.
     */
    private static SoundManager[][] effectObjects;
    private static int[][][] effectFrames;
    private static int markerCount;
    private static int cursorStep;
    private static int screenBaseX;
    private static int offsetX;
    private static int spanWidth;
    private static int scaleFactor;
    private static int screenY;
    private static int offsetY;
    private static int baseY;
    private static int spriteCounter;
    private static int hudCount;
    private static int hudOffset;
    static int activeIndex2;
    static Entity[] actors;
    static Entity player;
    static Entity backdropA;
    static Entity backdropB;
    static Entity backdropC;
    private static boolean blinkState;
    static boolean coinFound;
    private static boolean cheatEnabled;
    /**
     * Copied into bonusCount on every frame.
     */
    private static int horizon = 180;
    static int healthPercent;
    private static int scrollFromX;
    private static int scrollTimer;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollActive;
    private static int scrollPriority;
    static int cameraLane;
    /**
     * Per-actor snapshot: column 0 energy, 1 segment, 2 index, 3 targetEnergy.
     */
    private static int[][] rowTimers;
    private static int activeMask;
    private static SpriteSheet[] bgSprites;
    private static short[][] itemRowsB;
    private static short[][] itemRows;
    private static int scrollMarkerA;
    private static int scrollMarkerB;
    private static int idleTimer;
    private static int[] levelSizes;
    private static int[][] costTable2;
    private static int[][] armorTable;
    private static int[][] durationAlt;
    /**
     * Entries equal to 3 are reset to 0 and queued as events when a stage is first cleared; the
     * current cell is set to 1 once the race ends.
     */
    private static byte[][] levelFlags;
    private static byte[] byteRow;
    private static int pageNo;
    private static int baseScore;
    private static int minScore;
    private static int eventTimer;
    private static int eventCounter;
    static int[][] attrTable;
    private static short[] rowItems;
    private static int rowCount;
    private static int lastSelectD;
    private static boolean scriptDone;
    private static short[] activeScript;
    private static boolean closing;

    /**
     * Uses frameDelta and GameCanvas.frameTime as the time that has passed. It changes frameDelta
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
                sendCommand(0, selectedA, true);
            }
        }

        // cheat keys: jump to the first or the last place, or change the lap
        if (cheatEnabled) {
            // Key 5 forces first place: player.index becomes 0, and each rule set's own result
            // value is set to its winning value, e.g. currentCount to the top target
            // areaData[..][3].
            if (GameCanvas.isKeyPressed(5) && player.phase != 1) {
                player.index = 0;
                if (isTopActive(2, false)) {
                    comboCount = 3;
                } else if (isTopActive(1, false)) {
                    currentCount = areaData[stageIndex][areaIndex][3];
                } else {
                    if (isTopActive(3, false)) {
                        randomSeed = areaData[stageIndex][areaIndex][1];
                    } else if (isTopActive(9, false)) {
                        remainder = areaData[stageIndex][areaIndex][1];
                    }
                    comboCount = 0;
                }

                // A lap past animTiming makes the end-of-race check below fire in this same frame,
                // except in the isTopActive(1) case, which ends on its count instead.
                player.lap = animTiming + 1;
                // The isTopActive(4) case only ends in a win while blinkState is true, so the
                // first-place cheat sets it and the last-place cheat clears it.
                blinkState = true;
                altSelect = true;
            }

            if (GameCanvas.isKeyPressed(19) && player.phase != 1) {
                player.index = actors.length - 1;

                if (isTopActive(2, false)) {
                    comboCount = 3;
                } else if (isTopActive(1, false)) {
                    currentCount = 0;
                } else {
                    if (isTopActive(3, false)) {
                        // Four times the last threshold lies above every threshold in
                        // areaData[..][1..3], so the place lookup falls through to last place.
                        randomSeed = areaData[stageIndex][areaIndex][3] << 2;
                    } else if (isTopActive(9, false)) {
                        remainder = 0;
                    }
                    comboCount = 0;
                }

                player.lap = animTiming + 1;
                blinkState = false;
            }

            if (GameCanvas.isKeyPressed(15)) {
                player.lap++;
            }

            // The lap is only lowered while positive, so it never goes below zero.
            if (GameCanvas.isKeyPressed(13) && player.lap > 0) {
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
                    player.index = 3;

                    randomSeed = randomSeed + 1000 * bonusPoints2;
                    for (idx = 0; idx < 3; idx++) {
                        threshold = areaData[stageIndex][areaIndex][idx + 1];
                        if (randomSeed <= threshold) {
                            player.index = idx;
                            break;
                        }
                    }

                    // Extra 10000 in attrTable[8][1] for a top-three finish that used no bonus
                    // points.
                    if (player.index < 3 && bonusPoints2 == 0L) {
                        attrTable[8][1] += 10000;
                    }

                    // Cleared so the points are not added again on a later race.
                    bonusPoints2 = 0L;
                } else if (isTopActive(9, false)) {
                    // Here a larger remainder is better: the first threshold that remainder
                    // reaches or passes gives the place, otherwise the player stays at index 3.
                    player.index = 3;

                    for (idx = 0; idx < 3; idx++) {
                        threshold = areaData[stageIndex][areaIndex][idx + 1];
                        if (remainder >= threshold) {
                            player.index = idx;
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
                    player.index = 0;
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
                                        randomSeed = randomSeed - (long) GameCanvas.frameTime;
                                        if (randomSeed <= 0L) {
                                            randomSeed = 0L;
                                            paused = true;
                                            player.index = 3;
                                        }
                                    } else if (isTopActive(1, false)) {
                                        randomSeed = randomSeed - (long) GameCanvas.frameTime;
                                        // Ends when the time runs out or the top target is
                                        // reached, whichever comes first.
                                        if (randomSeed <= 0L || currentCount >= areaData[stageIndex][areaIndex][3]) {
                                            if (randomSeed < 0L) {
                                                randomSeed = 0L;
                                            }
                                            // place follows how many of the targets were reached
                                            player.index = 3;
                                            // Example: targets 5, 10 and 15 in areaData[..][1..3]
                                            // and currentCount 12 give index 1; below 5 the player
                                            // stays last.
                                            if (currentCount >= areaData[stageIndex][areaIndex][3]) {
                                                player.index = 0;
                                            } else if (currentCount >= areaData[stageIndex][areaIndex][2]) {
                                                player.index = 1;
                                            } else if (currentCount >= areaData[stageIndex][areaIndex][1]) {
                                                player.index = 2;
                                            }

                                            paused = true;
                                        }
                                    } else if (isTopActive(6, false)) {
                                        randomSeed += (long) GameCanvas.frameTime;
                                        // The player is out once index plus lap exceeds the actor
                                        // count, e.g. 4 actors, index 3 and lap 2 give 5 > 4; the
                                        // same rule deactivates other actors below.
                                        if (player.index + player.lap > actors.length) {
                                            paused = true;
                                        }
                                    }
                                } else {
                                    randomSeed += (long) GameCanvas.frameTime;
                                }
                            } else {
                                randomSeed += (long) GameCanvas.frameTime;
                            }
                        } else {
                            randomSeed += (long) GameCanvas.frameTime;
                        }
                    } else {
                        randomSeed += (long) GameCanvas.frameTime;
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
            // paused to be false when the frame starts. altSelect, once true, stays true and picks
            // command 2 instead of 1.
            if (paused) {
                altSelect = altSelect || shouldRefresh();
                int mode = altSelect ? 2 : 1;
                if (soundOn) {
                    sendCommand(0, mode, true);
                }
                endRequested = true;

                nameIndex = 40;
                countdown2 = 5000;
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
            // positive it shifts the camera back in the angleDelta step below.
            flashTimer -= GameCanvas.fromFixed(50 * frameDelta);
            if (flashTimer < 0) {
                flashTimer = 0;
            }
        }

        if (!dialogActive && pendingAction > 0) {
            pendingAction -= frameDelta;
            if (pendingAction <= 0) {
                lastSelected = -1;
            }
        }

        // Taken after any dialog slowdown, so every update below uses the reduced step.
        int step = frameDelta;
        coinFound = false;
        // Worked out again every frame: true only on a segment with a nonzero hitCounts entry
        // whose absolute laneSum is above LayoutConstants.angle5.
        if (hitCounts[player.segment] != 0) {
            int absLane = laneSum(player.segment);
            if (absLane < 0) {
                absLane = -absLane;
            }
            if (absLane > LayoutConstants.angle5) {
                coinFound = true;
            }
        }

        player.update(step);
        backdropA.update(step);
        backdropB.update(step);
        // backdropC moves with updateChase rather than update.
        backdropC.updateChase(step);

        for (int idx = 0; idx < actors.length; idx++) {
            // The player was already updated above, so it is skipped to avoid a second update.
            if (actors[idx] != player) {
                if (isTopActive(6, false) && actors[idx].index + actors[idx].lap > actors.length) {
                    actors[idx].active = false;
                }

                actors[idx].update(step);
            }

            // The snapshot is taken for every actor, the player included, before the reordering
            // below, so row idx follows the array order from before this frame's swaps.
            rowTimers[idx][0] = actors[idx].energy;
            rowTimers[idx][3] = actors[idx].targetEnergy;
            rowTimers[idx][1] = actors[idx].segment;
            rowTimers[idx][2] = actors[idx].index;
        }

        if (!paused) {
            // swap neighbours whose order on the track changed
            for (int idx = actors.length - 1; idx > 0; idx--) {
                Entity prev = actors[idx - 1];

                player.segmentDistance(actors[idx]);
                if (actors[idx].active && prev.active) {
                    if (actors[idx].index > prev.index && actors[idx].distanceTo(prev) > 0) {
                        actors[idx].index = idx - 1;
                        actors[idx - 1].index = idx;

                        Entity tmp = actors[idx];
                        actors[idx] = actors[idx - 1];
                        actors[idx - 1] = tmp;
                    }
                }
            }
        }

        bonusCount = horizon;
        // worldRow keeps the camera segment from the previous frame, so a segment change can be
        // detected further down.
        worldRow = currentSegment;
        // camOffset eases toward player.airTime. The weight step * 5 is clamped to 0..fixedOne and
        // shifted right by 12 bits, so a weight of 1024 closes a quarter of the gap.
        camOffset += Math.min(Math.max(step * 5, 0), GameCanvas.fixedOne) * (player.airTime - camOffset) >> 12;
        currentSegment = player.segment;
        // The camera sits cameraLane + flashTimer units behind the player in a 1024-unit segment.
        // If that lands before the segment start, it moves into the previous segment, wrapping
        // from 0 to trackLength - 1. Example: offset 100 and lag 300 give -200, then 824 in the
        // segment before.
        angleDelta = player.offset - (cameraLane + flashTimer);
        if (angleDelta < 0) {
            angleDelta += 1024;
            if (--currentSegment < 0) {
                currentSegment += trackLength;
            }
            // The heading is gridHeight plus the share of this segment's curve hitCounts that
            // applies at the camera position; each branch measures that share from a different end
            // of the segment.
            activeIndex = (-(hitCounts[player.segment] * player.offset) >> 10) + gridHeight;
            camSideX = player.posX - GameCanvas.fromFixed(GameCanvas.sin(GameCanvas.rightAngle - activeIndex) << 10);
            camSideX -= GameCanvas.fromFixed(GameCanvas.sin(GameCanvas.rightAngle - (activeIndex + hitCounts[player.segment])) * player.offset);
        } else {
            activeIndex = (hitCounts[player.segment] * (1024 - player.offset) >> 10) + gridHeight;
            camSideX = player.posX - GameCanvas.fromFixed(GameCanvas.sin(GameCanvas.rightAngle - activeIndex) * player.offset);
        }

        // bonusTimer2 follows hitTables for the current segment only while the player is on the
        // ground, with step * 3 passed to clampInt as its rate.
        if (player.airTime == 0) {
            bonusTimer2 = clampInt(bonusTimer2, hitTables[player.segment], step * 3);
        }

        int spanBase = baseSpeed + (hitCounts[player.segment] * player.offset >> 10) - (gridHeight << 1);
        // Java's % keeps the sign, so cursorStep lies strictly between -spanWidth and spanWidth;
        // spanWidth must not be zero.
        cursorStep = ((spanBase * 360 >> 11) * scaleFactor >> 12) % spanWidth;
        int hudHalf = (hudTimer * 360 >> 11) >> 1;
        // Stage 2 moves the base X by only half as much.
        screenBaseX = markerCount - offsetX + (stageIndex != 2 ? hudHalf : hudHalf / 2);

        screenY = baseY - offsetY;
        // Only a non-negative hudHalf lowers the vertical base.
        screenY += (hudHalf < 0 ? 0 : hudHalf) / 2;
        spriteCounter = GameCanvas.fromFixed(GameCanvas.fixedMul(spanBase << 1, hudOffset));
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
        // e.g. scrollTimer 250 out of scrollFromX 500 with priority 1 gives 2048, which is half.
        // scrollActive changes sign every frame so the view jumps from side to side, and the view
        // is reset to 0,0 when the timer runs out.
        if (!dialogActive && scrollTimer > 0) {
            int progress = (scrollTimer * scrollPriority) << 12;
            progress /= scrollFromX;

            int xx = GameCanvas.fromFixed(scrollTargetX * progress) * scrollActive;
            int yy = GameCanvas.fromFixed(scrollTargetY * progress) * scrollActive;
            translateView(xx, yy);
            scrollActive = -scrollActive;
            scrollTimer -= step;
            if (scrollTimer <= 0) {
                translateView(0, 0);
            }
        }

        int tickStep = step;

        // Backdrop spawning only runs in the isTopActive(0, 5, 1, 6, 7 with true) cases.
        if (isTopActive(0, false) || isTopActive(5, false) || isTopActive(1, false) || isTopActive(6, false) || isTopActive(7, true)) {
            // scrollMarkerA holds last frame's health, lowered to this frame's value, so the 70
            // and 100 tests below react to health rising past a line and not to it staying above
            // it.
            if (scrollMarkerA > healthPercent) {
                scrollMarkerA = healthPercent;
            }

            // Health rising to 70 calls Entity.updateRival when backdropB is inactive; health
            // under 70 puts backdropB into state 3 with waitTimer SpeedConstants.speedK.
            if (healthPercent >= 70 && scrollMarkerA < 70) {
                if (!backdropB.active) {
                    Entity.updateRival();
                }
            } else if (healthPercent < 70 && scrollMarkerA < 70) {
                backdropB.waitTimer = SpeedConstants.speedK;
                backdropB.state = 3;
            }

            if (healthPercent >= 100 && !isTopActive(1, false)) {
                // At full health a harrow is placed after every LayoutConstants.sixteenK of time,
                // except within the last 70 segments of the final lap; idleTimer then stays at its
                // limit and the place is tried again next frame.
                if (idleTimer >= LayoutConstants.sixteenK) {
                    if (player.lap < animTiming || player.segment <= trackLength - 70) {
                        Entity.placeHarrow();
                        idleTimer = 0;
                    }
                } else {
                    idleTimer += tickStep;
                }
            } else if (healthPercent < 100 && scrollMarkerA < 100 && backdropC.active && backdropC.distanceTo(player) > 10240) {
                backdropC.active = false;
            }

            // At full health the rival comes back after LayoutConstants.twentyK without backdropB
            // being active; its timer is held at 0 while backdropB is still active.
            if (healthPercent >= 100) {
                if (backdropB.active) {
                    scrollMarkerB = 0;
                } else if (scrollMarkerB >= LayoutConstants.twentyK) {
                    Entity.updateRival();
                    scrollMarkerB = 0;
                } else {
                    scrollMarkerB += tickStep;
                }
            }

            scrollMarkerA = healthPercent;
        }

        // Entering a new segment empties its ring slot, so the eight slots always stand for the
        // eight most recent segment numbers modulo 8.
        if (currentSegment != worldRow) {
            effectObjects[currentSegment % 8] = null;
            effectFrames[currentSegment % 8] = null;
        }

        for (int slot = 0; slot < 8; slot++) {
            if (effectObjects[slot] != null) {
                for (int item = 0; item < effectObjects[slot].length; item++) {
                    if (effectObjects[slot][item] != null) {
                        // Effects advance by an eighth of frameTime.
                        effectObjects[slot][item].advance(GameCanvas.frameTime >> 3);
                    }
                }
            }
        }

        initParticles();

        System.currentTimeMillis();

        // Drawing comes after every state update, so the frame shows positions after this frame's
        // reordering.
        renderFrame();

        if (debugMode) {
            drawEnemies(GameCanvas.graphics);
        }

        paint();

        int lastValue;
        if (inGame) {
            if (!scriptDone) {
                runScript();
            }

            // Skipping jumps over the current script entry: the value at lastSelectD is the count
            // of entries that follow it, so position 4 holding 3 moves to 8.
            if (checkSkipInput()) {
                lastValue = activeScript[lastSelectD];
                lastSelectD += lastValue + 1;
            }

            isCancelPressed();
        }

        // From here on the code runs on every call while paused, drawing the result screen.
        if (paused) {
            altSelect = altSelect || shouldRefresh();
            player.tilt = 0;
            if (inGame) {
                // The current cell is marked 1 in levelFlags.
                levelFlags[currentRow][currentCol] = 1;
            }

            Graphics gfx = GameCanvas.graphics;
            boolean showDone = false;
            // altSelect picks the success layout; otherwise two frames of bgSprites[2] and the
            // text of string 39 are drawn.
            if (altSelect) {
                drawFrameBorders(512);
            } else {
                bgSprites[2].setPalette(1);
                bgSprites[2].drawFrame(gfx, 77, 0, 57, 0, 0, 0);
                bgSprites[2].drawFrame(gfx, 76, 0, 156, 0, 0, 0);
                bgSprites[2].setPalette(0);
                drawImageColumn(58, 14);
            }

            String credits = null;
            int barX = 80;
            int barY = 0;
            drawHud(barX, barY);
            if (altSelect) {
                // the place sprite zooms in from a larger scale
                int labelX = GameCanvas.fixedOne;
                if (!isTopActive(5, false) && !isTopActive(4, false)) {
                    if (timerB >= 10) {
                        if (!languageCode.equals("IT") && !languageCode.equals("BR")) {
                            drawSprite(85 - player.index, labelX, 120, 150, 0);
                        } else {
                            drawSprite(82 - player.index, labelX, 120, 150, 0);
                        }
                    } else {
                        labelX += (GameCanvas.fixedOne >> 3) * (10 - timerB);
                        ++timerB;
                    }
                } else {
                    credits = GameCanvas.getString(38);
                }

                // After the zoom, two frames of sprite 76 slide toward each other 10 pixels a
                // frame from opposite ends until timerA reaches 240, which allows the continue
                // step.
                if (labelX == GameCanvas.fixedOne && timerA < 240) {
                    sprites[76].drawFrame(gfx, 13, timerA, 150, 0, 0, 0);
                    sprites[76].drawFrame(gfx, 15, 240 - timerA, 150, 0, 0, 0);
                    timerA += 10;
                } else if (timerA >= 240) {
                    showDone = true;
                }

                if (isTopActive(5, false) || isTopActive(4, false)) {
                    // The text only appears after the slide passes 130.
                    if (timerA >= 130) {
                        panels[2].setPalette(0);
                        if (credits != null) {
                            drawText(credits, 2, 120, 150, 17);
                        }
                    }
                }

                if (labelX > GameCanvas.fixedOne) {
                    if (!isTopActive(5, false) && !isTopActive(4, false)) {
                        if (!languageCode.equals("IT") && !languageCode.equals("BR")) {
                            drawSprite(85 - player.index, labelX, 120, 150, 0);
                        } else {
                            drawSprite(82 - player.index, labelX, 120, 150, 0);
                        }
                    }
                }
            } else {
                String stage = GameCanvas.getString(39);
                panels[2].setPalette(1);
                drawText(stage, 2, 120, 93, 17);
                // The failed layout waits until nameIndex has become -1.
                if (nameIndex == -1) {
                    showDone = true;
                }
            }

            if (showDone) {
                panels[0].setPalette(0);
                // A failed race in challenge mode or in game goes to screen 59 with retryRequested
                // set.
                if (!altSelect && (challengeMode || inGame)) {
                    retryRequested = true;
                    switchScreen(59);
                } else {
                    int slotIdx;
                    // The slot found for stat 12 moves from state 3 to 2, queues event 2 and adds
                    // one energy.
                    if (inGame && !closing) {
                        slotIdx = readStat(currentRow, currentCol, 12, closing);
                        int idx = -1;
                        if (findSpriteIndex(slotIdx, 8) != -1) {
                            idx = findSpriteIndex(slotIdx, 8);
                        }

                        if (idx >= 0 && byteRow[idx] == 3) {
                            byteRow[idx] = 2;
                            queueEvent(2, idx);
                            ++energy;
                        }
                    }

                    if (inGame) {
                        // A stored 3 here means no better place has been recorded before, so this
                        // counts as a first clear; clearing the bottom-left cell also sets
                        // menuIndex to 2.
                        if (cellGrid[currentRow][currentCol] == 3) {
                            levelCleared = true;
                            ++energy;
                            if (currentCol == 0 && currentRow == cellGrid.length - 1) {
                                menuIndex = 2;
                            }

                            // Each item packs a row and a column: row = value / 4 and col = value
                            // % 4 + 1, so 9 gives row 2 and column 2. The event payload puts the
                            // row in the upper 16 bits.
                            if (closing) {
                                pageNo = 1;
                                rowItems = itemRows[rowCount];
                                if (rowItems != null) {
                                    for (int item = 0; item < rowItems.length; item++) {
                                        int row = rowItems[item] / 4;
                                        int col = rowItems[item] % 4 + 1;
                                        if (levelFlags[row][col] == 3) {
                                            levelFlags[row][col] = 0;
                                            queueEvent(1,
                                                    (row << 16) + findBestIndex(selectBits(rowItems[item], 7)));
                                        }
                                    }
                                }
                            } else {
                                // Here the items are row numbers, and only the column 0 flags at 3
                                // are released.
                                short lastShort = -1;

                                pageNo = 0;
                                short[] items = itemRowsB[rowCount];
                                if (items != null) {
                                    for (int item = 0; item < items.length; item++) {
                                        short row = items[item];
                                        if (levelFlags[row][0] == 3) {
                                            levelFlags[row][0] = 0;
                                            queueEvent(0, row);
                                            lastShort = row;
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
                        if (cellGrid[currentRow][currentCol] > player.index) {
                            cellGrid[currentRow][currentCol] = (byte) player.index;
                            saveGame();
                        }
                    }

                    // The prompt blinks: it shows for 15 frames out of every 30.
                    if (GameCanvas.frameCount % 30 < 15) {
                        drawText(GameCanvas.getString(41), 0, 120, 250, 17);
                    }

                    if (GameCanvas.isKeyReleased(5)) {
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
                            if (altSelect && inGame && minScore < levelSizes[29]) {
                                if (isTopActive(5, false)) {
                                    if (player.index == 0) {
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
                                    eventTimer = costTable2[findBestIndex(activeMask)][3 - comboCount];
                                } else if (player.index < 3) {
                                    eventTimer = costTable2[findBestIndex(activeMask)][player.index];
                                }

                                // activeIndex2 of 2 adds a fifth more, e.g. 500 becomes 600 in
                                // total.
                                if (activeIndex2 == 2) {
                                    eventCounter = eventTimer / 5;
                                }

                                baseScore += (eventTimer + eventCounter);
                                // The score is held at the cap levelSizes[29].
                                if (baseScore >= levelSizes[29]) {
                                    energy = energy;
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
}
