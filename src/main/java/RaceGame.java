/**
 * Draws one frame of a race HUD and advances its small animations, all through static state that
 * the rest of the game sets and that paint partly changes. Each call first slides the letterbox
 * bars one step. When the bars are not shown, it draws a panel chosen by isTopActive checks, then
 * lap, money and boost readouts. It then draws bars, banners, a slide-in sprite, the speed readout
 * and an eased progress bar with a marker, followed by floating text and, when player.phase is 1,
 * a summary of targets. Timers, bar heights, barDisplay, slideProgress and floatingTextY move by a
 * fixed amount per call, so paint is meant to run once per frame.
 */
public final class RaceGame extends BaseScreen {
    /**
     * Caps the lap number shown and selects the total-laps frame, 35 + totalLaps.
     */
    static int totalLaps;
    /**
     * Set to 15 while player.segment is 0 after lap 1. It drops by one only on frames where tick %
     * 10 < 5, which are also the frames that skip drawing the lap digits.
     */
    private static int lapBlinkTimer;
    static int stageCount;
    private static boolean fillBackground;
    static int slideSpeed;
    private static String languageCode;
    /**
     * Shared scratch buffer, emptied with delete before each string is built in it.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    static String floatingText;
    static int floatingTextColor;
    /**
     * Drops by one each paint; the text is cleared once this reaches 170.
     */
    static int floatingTextY;
    static boolean hudHidden;
    private static boolean altSpeedUnit;
    /**
     * Must be nonzero while hudFlags bit 0x40 is set, because it divides both bar positions; below
     * 50 the easing step is 0.
     */
    private static int barMax;
    /**
     * Clamped to 0..barMax on every paint before barDisplay eases toward it.
     */
    static int barTarget;
    private static int barDisplay;
    /**
     * -1 means no banner; any other value is passed to BaseScreen.text.
     */
    private static int bannerTextId = -1;
    /**
     * Bit 0x20 gates the speed readout and 0x40 gates the progress bar. paint sets both again
     * every frame, and a fillBackground frame sets every bit with -1.
     */
    static int hudFlags;
    static SpriteSheet[] sprites;
    private static SpriteSheet[] fonts;
    static SpriteSheet hudSprite;
    private static boolean dimmed;
    /**
     * Grows by 8 per paint up to 40 while letterbox is set, and shrinks by 8 down to 0 otherwise;
     * the bottom bar does the same in steps of 7 up to 35.
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static boolean letterbox;
    static int menuIndex;
    static int selectedItem;
    static int modeIndex;
    private static int borderColor;
    static int[] scoreTable;
    static int trackIndex;
    /**
     * Indexed [modeIndex][trackIndex][k]; paint reads only k = 1 to 3 as the three target
     * thresholds.
     */
    static int[][][] targets;
    static long raceTime;
    static int targetLevel;
    private static int points;
    static int bonusAmount;
    static int bonusTimer;
    static String notice;
    static int noticeTimer;
    /**
     * Counted in whole seconds and multiplied by 1000 before being added to raceTime; shown as
     * "+N.0 S".
     */
    static long timeBonus;
    static int cashTimer;
    static int cashAmount;
    static int collected;
    static long money;
    private static int topColor;
    static int slideIndex;
    static Racer[] racers;
    static Racer player;
    /**
     * Advances by slideSpeed only after barDisplay has reached barTarget.
     */
    private static int slideProgress;
    private static int screenWidth = 240;
    private static int screenHeight = 300;
    private static int fillWidth = 240;
    private static int headerHeight;
    static int boostPercent;
    /**
     * Only column 1 of the row picked by slideIndex is read here, as an index into sprites.
     */
    private static int[][] slideFrames = new int[][]{{233, 71, 279, 6}, {234, 73, 280, 14}, {235, 72, 281, 20}};

    /**
     * Draw order matters: panels come first, then the bars and banner over them, then the speed,
     * progress bar, floating text and the summary on top.
     */
    private static void paint() {
        translateView(0, 0);
        // Letterbox bars slide in or out
        if (letterbox) {
            // Clamping after the add lets the bar stop exactly at 40 even when the step
            // overshoots.
            if ((topBarHeight += 8) > 40) {
                topBarHeight = 40;
            }

            if ((bottomBarHeight += 7) > 35) {
                bottomBarHeight = 35;
            }
        } else {
            if ((topBarHeight -= 8) < 0) {
                topBarHeight = 0;
            }

            if ((bottomBarHeight = bottomBarHeight - 7) < 0) {
                bottomBarHeight = 0;
            }
        }

        // The three bits are set again on every frame, so the letterbox test below works on a
        // known state and turns off only the speed (0x20) and bar (0x40) bits.
        hudFlags = hudFlags | 0x20;
        hudFlags = hudFlags | 0x8;
        hudFlags = hudFlags | 0x40;

        if (letterbox) {
            // -33 is ~0x20 and -65 is ~0x40 in two's complement, so each line clears a single bit.
            hudFlags = hudFlags & -33;
            hudFlags = hudFlags & -65;
        } else {
            if (fillBackground) {
                BaseScreen.graphics.setColor(topColor);
                clipToVisible(0, 0, fillWidth, 0);
                BaseScreen.graphics.setColor(borderColor);
                clipToVisible(0, headerHeight, fillWidth, screenHeight - headerHeight);
                // Setting every bit forces the speed readout and progress bar on for this frame.
                hudFlags = -1;
            }

            if (isTopActive(0, false) || isTopActive(4, false) || isTopActive(5, false) || isTopActive(6, false)) {
                // Medal frames run from 46 upward, so memberID 0 selects frame 46; other panels
                // write memberID each frame.
                int medal = player.memberID + 1;
                int[] medalBounds = hudSprite.frameBounds(medal + 45);
                int[] cupBounds = hudSprite.frameBounds(55);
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
                hudSprite.drawFrame(BaseScreen.graphics, medal + 45, 30 - medalWidth - medalLeft + 5, 42 - medalHeight, 0, 0, 0);
                hudSprite.drawFrame(BaseScreen.graphics, 55, 30 - cupLeft, 42 - cupHeight, 0, 0, 0);
                int count = racers.length;
                if (isTopActive(6, false)) {
                    // Example: 6 racers on lap 3 give 6 - 2 = 4, so frame 60 is drawn; lap 0
                    // removes nothing.
                    count -= player.lap > 0 ? player.lap - 1 : 0;
                }

                hudSprite.drawFrame(BaseScreen.graphics, count + 56, cupWidth + 30, 42 - cupHeight, 0, 0, 0);

                if (isTopActive(5, false) && cashTimer > 0) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("+ ");
                    textBuffer.append(formatMoney((long) cashAmount, true));
                    fonts[1].setPalette(0);
                    drawText(textBuffer.toString(), 1, 120, 160, 17);
                }
            } else if (isTopActive(1, false)) {
                if (!hudHidden) {
                    fonts[1].setPalette(0);
                    drawText(BaseScreen.text(26), 1, 20, 3, 17);
                    fonts[1].setPalette(1);
                    drawText(formatTime(raceTime, 10), 1, 20, 21, 17);
                    if (player.phase != 1) {
                        fonts[1].setPalette(0);
                        // Shows the first threshold that points has not reached, and the last one
                        // even once it is reached. For thresholds 100, 200, 300 and points 150,
                        // level 1 wins, so text 43 and 200 are shown.
                        for (int level = 0; level < 3; level++) {
                            int target = targets[modeIndex][trackIndex][level + 1];
                            if (points < target || level == 2 && points >= target) {
                                drawText(BaseScreen.text(44 - level), 1, 120, 43, 17);
                                drawText(String.valueOf(target), 1, 120, 61, 17);
                                break;
                            }
                        }

                        fonts[1].setPalette(1);
                        drawText(BaseScreen.text(32), 1, 120, 80, 17);
                        drawText(String.valueOf(points), 1, 120, 98, 17);
                    }
                }
            } else if (isTopActive(3, true)) {
                if (!hudHidden && player.phase != 1) {
                    fonts[1].setPalette(0);
                    // Picks the first level whose time threshold is at or above the race time plus
                    // bonus, and stores that level in memberID. If no level qualifies, nothing is
                    // drawn and memberID keeps its old value.
                    for (int level = 0; level < 3; level++) {
                        int target = targets[modeIndex][trackIndex][level + 1];
                        if (raceTime + timeBonus * 1000L <= target) {
                            player.memberID = level;
                            drawText(BaseScreen.text(level + 42), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                            break;
                        }
                    }

                    fonts[1].setPalette(1);
                    drawText(BaseScreen.text(28), 1, 120, 80, 17);
                    drawText(formatTime(raceTime + timeBonus * 1000L, 11), 1, 120, 98, 17);
                    fonts[1].setPalette(0);
                    drawText(BaseScreen.text(45), 1, 235, 43, 24);
                    if (timeBonus > 0L) {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append("+");
                        textBuffer.append(timeBonus);
                        textBuffer.append(".0 S");
                        drawText(textBuffer.toString(), 1, 235, 61, 24);
                    } else {
                        drawText("0.0 S", 1, 235, 61, 24);
                    }
                }
            } else if (isTopActive(2, false)) {
                if (!hudHidden) {
                    if (player.phase != 1) {
                        fonts[1].setPalette(0);
                        // targetLevel 3 shows threshold 3 with text 42; values 0 to 2 show
                        // threshold targetLevel + 1 with text 44 - targetLevel; anything above 3
                        // shows no target.
                        if (targetLevel == 3) {
                            int target = targets[modeIndex][trackIndex][3];
                            drawText(BaseScreen.text(42), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                        } else if (targetLevel < 3) {
                            int target = targets[modeIndex][trackIndex][1 + targetLevel];
                            drawText(BaseScreen.text(44 - targetLevel), 1, 120, 43, 17);
                            drawText(formatTime((long) target, 11), 1, 120, 61, 17);
                        }

                        fonts[1].setPalette(1);
                        drawText(BaseScreen.text(29), 1, 120, 80, 17);
                        drawText(formatTime(raceTime, 11), 1, 120, 98, 17);
                    }

                    if (notice != null && noticeTimer > 0) {
                        fonts[1].setPalette(0);
                        drawText(notice, 1, 120, 150, 17);
                        // The counter only drops on frames where this branch draws, so it measures
                        // visible frames.
                        noticeTimer--;
                    }
                }
            } else if (isTopActive(9, false) && !hudHidden && player.phase != 1) {
                fonts[1].setPalette(0);
                int level = 2;
                int target;
                // Find the highest target not yet reached
                while (true) {
                    target = targets[modeIndex][trackIndex][level + 1];
                    if (collected < target || level == 0) {
                        break;
                    }
                    level--;
                }

                player.memberID = level + 1;
                drawText(BaseScreen.text(level + 42), 1, 120, 43, 17);
                drawText(String.valueOf(target), 1, 120, 61, 17);
                fonts[1].setPalette(1);
                drawText(BaseScreen.text(27), 1, 120, 80, 17);
                drawText(String.valueOf(collected), 1, 120, 98, 17);
                fonts[1].setPalette(0);
                drawText(BaseScreen.text(26), 1, 210, 35, 17);
                fonts[1].setPalette(1);
                drawText(formatTime(raceTime, 10), 1, 210, 53, 17);
            }

            if (bonusTimer > 0) {
                if (isTopActive(2, false) || isTopActive(0, false) || isTopActive(6, false) || isTopActive(7, false) || isTopActive(9, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append("+ ");
                    textBuffer.append(formatMoney((long) bonusAmount, true));
                    fonts[1].setPalette(0);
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
            // Lap 0 is shown as 1, and laps past the end are shown as totalLaps, so the digit
            // frame always stays within 26..25+totalLaps.
            if ((lap = player.lap) == 0) {
                lap = 1;
            } else if (player.lap > totalLaps) {
                lap = totalLaps;
            }

            // This is re-armed on every frame spent in segment 0. Since it only drops on half of
            // each 10-tick cycle, it blinks for at least three cycles after that.
            if (player.segment == 0 && lap > 1) {
                lapBlinkTimer = 15;
            }

            if (!isTopActive(1, false)) {
                if (lapBlinkTimer > 0 && BaseScreen.tick % 10 < 5) {
                    --lapBlinkTimer;
                } else {
                    // The lap digit is right-aligned to lapX, the slash starts at lapX, and the
                    // total follows the slash; all three sit bottom-aligned on y 18.
                    int lapWidth = hudSprite.frameWidth(lap + 25);
                    int lapHeight = hudSprite.frameHeight(lap + 25);
                    int slashWidth = hudSprite.frameWidth(24);
                    int slashHeight = hudSprite.frameHeight(24);
                    int totalHeight = hudSprite.frameHeight(35 + totalLaps);
                    hudSprite.drawFrame(BaseScreen.graphics, lap + 25, lapX - lapWidth, 18 - lapHeight, 0, 0, 0);
                    hudSprite.drawFrame(BaseScreen.graphics, 24, lapX, 18 - slashHeight, 0, 0, 0);
                    hudSprite.drawFrame(BaseScreen.graphics, 35 + totalLaps, lapX + slashWidth, 18 - totalHeight, 0, 0, 0);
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

                hudSprite.drawFrame(BaseScreen.graphics, labelFrame, labelX, 3, 0, 0, 0);
            }

            // Money is drawn right-aligned, from the last character backwards
            char[] digits = formatMoney(money, true).toCharArray();
            int length = digits.length;
            int offset = 0;

            // offset holds the width drawn so far, so each glyph's visible right edge sits at 235
            // minus the widths to its right.
            for (int n = length - 1; n >= 0; n--) {
                int frame;
                if (digits[n] >= '0' && digits[n] <= '9') {
                    // '0' maps to frame 69, so '7' maps to 76; '$' uses 66, '.' uses 67, and any
                    // other non-space character uses 68.
                    frame = 69 + digits[n] - 48;
                } else if (digits[n] == '$') {
                    frame = 66;
                } else {
                    if (digits[n] == ' ') {
                        // A space draws nothing and adds a quarter of the digit-0 width as a gap.
                        offset += hudSprite.frameWidth(69) >> 2;
                        continue;
                    }

                    if (digits[n] == '.') {
                        frame = 67;
                    } else {
                        frame = 68;
                    }
                }

                int[] bounds;
                // A glyph with missing bounds is skipped and does not advance offset.
                if ((bounds = hudSprite.frameBounds(frame)) != null && bounds.length >= 4) {
                    offset += bounds[2] - bounds[0];
                    // Subtracting bounds[0] lines up the frame's visible pixels, not its origin,
                    // with the running edge.
                    hudSprite.drawFrame(BaseScreen.graphics, frame, 235 - offset - bounds[0], 3, 0, 0, 0);
                }
            }

            if (isTopActive(0, false) || isTopActive(1, false) || isTopActive(5, false) || isTopActive(6, false) || isTopActive(7, false)) {
                int boostWidth = hudSprite.frameWidth(18);
                int boostHeight = hudSprite.frameHeight(18);
                int filled;
                // Example: a 60-pixel meter at 50 percent fills 30 pixels. The empty frame is
                // clipped to the 30 pixels right of x 180, and the fill frame is clipped to x
                // 150..180.
                if ((filled = boostWidth * boostPercent / 100) > 0) {
                    setViewClip(filled + 150, 25, boostWidth - filled, boostHeight);
                }

                hudSprite.drawFrame(BaseScreen.graphics, 18, 150, 25, 0, 0, 0);
                if (filled > 0) {
                    // Restores the full 240x300 clip so later drawing is not cut off; when filled
                    // is 0 the empty frame is drawn unclipped.
                    setViewClip(0, 0, 240, 300);
                }

                if (filled > 0) {
                    setViewClip(150, 25, filled, boostHeight);
                    int fillFrame;
                    // At 100 percent or more, the fill alternates between frames 17 and 16 every 5
                    // ticks.
                    if (boostPercent >= 100 && BaseScreen.tick % 10 < 5) {
                        fillFrame = 17;
                    } else {
                        fillFrame = 16;
                    }

                    hudSprite.drawFrame(BaseScreen.graphics, fillFrame, 150, 25, 0, 0, 0);
                    setViewClip(0, 0, 240, 300);
                }
            }
        }

        if (topBarHeight > 0) {
            BaseScreen.graphics.setColor(0);
            clipToVisible(0, 0, 240, topBarHeight);

            // Frame 76 is drawn at the bar's lower edge, so it moves with the bar as the bar
            // slides.
            sprites[74].drawFrame(BaseScreen.graphics, 76, 0, topBarHeight, 0, 0, 0);
            // The banner text appears only once the top bar is fully extended to 40.
            if (topBarHeight == 40 && bannerTextId != -1) {
                fonts[0].setPalette(1);
                drawText(BaseScreen.text(bannerTextId), 0, 120, 20, 3);
            }
        }

        if (!dimmed && topBarHeight <= 0 && bannerTextId != -1) {
            if (isTopActive(4, false) && (bannerTextId == 61 || bannerTextId == 62 || bannerTextId == 67 || bannerTextId == 68 || bannerTextId == 60)) {
                if (!isTopActive(2, false) && !isTopActive(3, true) && !isTopActive(9, false)) {
                    String banner = BaseScreen.text(bannerTextId);
                    // measureText leaves the width in SpriteSheet.textWidth, which the next line
                    // uses to center the banner on x 120.
                    fonts[1].measureText(banner, null);
                    int bannerX = 120 - (SpriteSheet.textWidth >> 1);
                    if (!isTopActive(4, false) && !isTopActive(5, false) && bannerX < 30) {
                        bannerX = 30;
                    }

                    fonts[1].setPalette(0);
                    drawText(BaseScreen.text(bannerTextId), 1, bannerX, 50, 20);
                }
            }
        }

        if (bottomBarHeight > 0) {
            BaseScreen.graphics.setColor(0);
            // Same black bar as the top one, anchored to the screen bottom at y 300 with edge
            // frame 77.
            clipToVisible(0, 300 - bottomBarHeight, 240, bottomBarHeight);

            sprites[74].drawFrame(BaseScreen.graphics, 77, 0, 300 - bottomBarHeight, 0, 0, 0);
        }

        if (!hudHidden) {
            sprites[70].drawFrame(BaseScreen.graphics, 93, 8, 300, 0, 0, 0);
        }

        // While barDisplay is still below barTarget, text 69 is shown and the slide waits; after
        // that the slide advances by slideSpeed each frame.
        if (slideIndex == 0 && slideProgress < SpeedConstants.slideDuration) {
            if (barDisplay < barTarget) {
                fonts[1].setPalette(0);
                drawTextStyled(BaseScreen.text(69), 1, 120, 50, 160, -1, 17, true);
            } else {
                slideProgress += slideSpeed;
            }

            // Runs from x 197 at progress 0 to 240 at the full duration; with a duration of 100
            // and progress 50, x is 197 + 21 = 218.
            int slideX = 197 + 43 * slideProgress / SpeedConstants.slideDuration;
            if (sprites != null && sprites[slideFrames[slideIndex][1]] != null) {
                sprites[slideFrames[slideIndex][1]].drawFrame(BaseScreen.graphics, 0, slideX, 150, 0, 0, 0);
            }
        }

        if ((hudFlags & 0x20) != 0) {
            // Three digit frames show hundreds, tens and units from frame 35 upward. For speed 187
            // the frames are 36, 43 and 42, so values above 999 fall outside the digit frames.
            int speed = convertSpeed(player.speed);
            int digitWidth = hudSprite.frameWidth(35);
            hudSprite.drawFrame(BaseScreen.graphics, speed / 100 + 35, 87, 26, 0, 0, 0);
            int digitX = digitWidth;
            hudSprite.drawFrame(BaseScreen.graphics, speed % 100 / 10 + 35, digitX + 87, 26, 0, 0, 0);
            digitX += digitWidth;
            hudSprite.drawFrame(BaseScreen.graphics, speed % 10 + 35, digitX + 87, 26, 0, 0, 0);
            digitX += digitWidth;
            // DE and GE add half a digit of extra gap before the unit frame; TR uses frame 92
            // instead of 80 for the alternate unit.
            if (languageCode.equals("DE") || languageCode.equals("GE")) {
                digitX += digitWidth >> 1;
            }

            if (languageCode.equals("TR")) {
                int unitFrame = altSpeedUnit ? 92 : 79;
                hudSprite.drawFrame(BaseScreen.graphics, unitFrame, digitX + 87, 26, 0, 0, 0);
            } else {
                int unitFrame = altSpeedUnit ? 80 : 79;
                hudSprite.drawFrame(BaseScreen.graphics, unitFrame, digitX + 87, 26, 0, 0, 0);
            }
        }

        if (barTarget < 0) {
            barTarget = 0;
        }

        if (barTarget > barMax) {
            barTarget = barMax;
        }

        // The displayed bar value moves towards the target value
        int step = barMax / 50;
        if (barDisplay < barTarget) {
            barDisplay += dimmed ? step / 3 : step;
            if (barTarget < barDisplay) {
                barDisplay = barTarget;
            }
        } else if (barDisplay > barTarget) {
            barDisplay -= dimmed ? step / 3 : step;
            if (barTarget > barDisplay) {
                barDisplay = barTarget;
            }
        }

        if ((hudFlags & 0x40) != 0) {
            // The frame bounds are read as x,y pairs along the bar's outline. The first and last x
            // give the span that barTarget and barDisplay are scaled into.
            int[] outline = hudSprite.frameBounds(19);
            int length = outline.length;
            int pointCount = length >> 1;
            int left = outline[0];
            int right = outline[length - 2];
            int span = right - left;
            int barWidth = hudSprite.frameWidth(19);
            // Example: left 0, span 200, barMax 500 and barTarget 250 give targetX 100; everything
            // is shifted by 10 because the bar is drawn at x 10.
            int targetX = span * barTarget / barMax + left;
            int displayX = span * barDisplay / barMax + left;
            // Frame 19 is drawn only right of the further of the two positions, and frame 20 fills
            // the gap when barDisplay is still above a lowered target.
            int emptyStart = 10 + (targetX > displayX ? targetX : displayX);
            int barEnd = barWidth + 10;
            if (emptyStart < barEnd) {
                BaseScreen.graphics.setClip(emptyStart, 0, barEnd - emptyStart, screenHeight);
                hudSprite.drawFrame(BaseScreen.graphics, 19, 10, 297, 0, 0, 0);
                BaseScreen.graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            if (targetX < displayX) {
                int changeStart = targetX + 10;
                BaseScreen.graphics.setClip(changeStart, 0, displayX + 10 - changeStart, screenHeight);
                hudSprite.drawFrame(BaseScreen.graphics, 20, 10, 297, 0, 0, 0);
                BaseScreen.graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // Frame 21 is clipped to the first targetX pixels starting at x 10, so it always shows
            // the target level, never the eased one.
            BaseScreen.graphics.setClip(10, 0, targetX, screenHeight);
            hudSprite.drawFrame(BaseScreen.graphics, 21, 10, 297, 0, 0, 0);
            BaseScreen.graphics.setClip(0, 0, screenWidth, screenHeight);

            // Place the marker on the outline by interpolating between its points
            int markerX = outline[length - 2];
            int markerY = 297 + outline[length - 1];
            int n = 0;
            // Finds the first outline point whose x exceeds displayX and interpolates y from the
            // point before it. For points (0,0) and (100,-20) and displayX 50, the marker sits at
            // y 297 - 10 = 287.
            while (n < pointCount) {
                if (outline[n << 1] <= displayX) {
                    n++;
                    continue;
                }

                int next = n << 1;
                int previous = n - 1 << 1;
                markerX = displayX;
                markerY = 297 + outline[previous + 1] + (displayX - outline[previous]) * (outline[next + 1] - outline[previous + 1]) / (outline[next] - outline[previous]);
                break;
            }

            hudSprite.drawFrame(BaseScreen.graphics, 22, markerX + 10, markerY, 0, 0, 0);
        }

        if (floatingText != null) {
            // -1 is the reset value, read here as palette 0.
            if (floatingTextColor == -1) {
                floatingTextColor = 0;
            }

            fonts[1].setPalette(floatingTextColor);
            drawText(floatingText, 1, 120, floatingTextY, 17);

            if (--floatingTextY <= 170) {
                floatingText = null;
                floatingTextColor = -1;
            }
        }

        if (!hudHidden) {
            drawSoftKey(92, 1);
        }

        // setOverlayFlag(1024) runs before the summary. When isTopActive(4) holds, only texts 30
        // and 77 are shown and the method returns early.
        if (player.phase == 1) {
            setOverlayFlag(1024);
            fonts[1].setPalette(0);
            drawText(BaseScreen.text(30), 1, 120, 87, 17);
            int rowY = 106;
            if (isTopActive(4, false)) {
                fonts[1].setPalette(1);
                drawTextStyled(BaseScreen.text(77), 1, 120, 128, 240, -1, 3, true);
                return;
            }

            // Three rows at y 106, 126 and 146 with labels 42 to 44. Panels 1 and 2 list
            // thresholds 3 down to 1, while panels 3 and 9 list 1 up to 3.
            for (int row = 0; row < 3; row++) {
                fonts[1].setPalette(1);
                drawText(BaseScreen.text(row + 42), 1, 110, rowY, 24);
                String value = null;
                if (isTopActive(1, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(targets[modeIndex][trackIndex][3 - row]);
                    textBuffer.append(" ");
                    textBuffer.append(BaseScreen.text(71));
                    value = textBuffer.toString();
                } else if (isTopActive(2, false)) {
                    value = formatTime((long) targets[modeIndex][trackIndex][3 - row], 11);
                } else if (isTopActive(3, true)) {
                    value = formatTime((long) targets[modeIndex][trackIndex][row + 1], 11);
                } else if (isTopActive(9, false)) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(targets[modeIndex][trackIndex][row + 1]);
                    value = textBuffer.toString();
                }

                drawText(value, 1, 127, rowY, 20);
                rowY += 20;
            }
        }
    }
}
