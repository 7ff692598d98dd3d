/*
 * Holds the shared game state for a MIDP game. It formats money and prices by language code,
 * computes prices from per-tier tables and eight modifier slots, reads signed values and colours
 * from a resource stream, and converts numbers to fixed point. formatPrice calls calcPrice, which
 * for kind 2 interpolates between the lists built by priceList and priceListDiscounted.
 * updateState is meant to run once per frame: it advances a state machine held in animFrame,
 * updates camera and player fields, and then calls renderFrame and paint.
 */
import javax.microedition.lcdui.Image;

public final class Game extends Engine {
    static int animTiming;
    /**
     * Values are in the 4096-per-unit scale of toFixedScale: 400, 300 and 200 become 1638, 1228
     * and 819.
     */
    public static final int[] difficultyTimes = {toFixedScale(400), toFixedScale(300), toFixedScale(200)};
    static int frameDelta;
    private static String languageCode;
    private static String currencySymbol;
    static boolean paused;
    private static boolean extraLatin;
    static boolean soundOn;
    /**
     * Indexed as [tier][kind], where the tier comes from column 8 of cropTable.
     */
    private static int[][] basePrices;
    private static int[][] priceTableA;
    private static int[][] priceTableB;
    /**
     * Indexed as [slot][level - 1][column]: column 5 is a discount percentage, and column kind + 3
     * is a surcharge percentage.
     */
    private static int[][][] modifierTable;
    static byte[][] levelData;
    static int bonus;
    static int cursorX;
    static int focalLength;
    private static int cameraX2;
    static int gridHeight;
    static int activeIndex;
    private static int currentSegment;
    private static int angleDelta;
    private static int camSideX;
    static int baseSpeed;
    static int hudTimer;
    static int trackLength;
    static int[] hitCounts;
    static boolean debugMode;
    static boolean cheatsOn;
    private static int cameraPos;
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
    private static int carX;
    private static int carOffset;
    private static int hudCount;
    private static int hudOffset;
    static Entity[] actors;
    static Entity player;
    private static int slotCount;
    private static int elapsed;
    static int flashCount;
    private static int animFrame;
    private static boolean introShown;
    private static int barTop;
    private static int horizon = 180;
    private static int groundY;
    static int cameraLane;
    /**
     * Matched against the separator chosen in formatMoney to pick the group separator: this one
     * gives a comma, decimalMarkDot gives a dot, and any other value gives a space.
     */
    private static int decimalMarkComma;
    private static int decimalMarkDot;
    static int[][] cropTable;

    /**
     * languageCode must be set before this is called, or the first equals call throws. Zero is
     * treated as non-negative.
     */
    private static String formatMoney(long value, boolean withSymbol) {
        int sign = value >= 0 ? 1 : 0;
        String digits = String.valueOf(Math.abs(value));
        int symbolFirst = 0;
        int spaced = 0;
        int shortFormat = 0;
        int separator = 0;
        // Unlisted codes, and PL, keep the defaults: symbol after the number, no space, full
        // grouping, space separator.
        if (!languageCode.equals("EN") && !languageCode.equals("SC")) {
            if (!languageCode.equals("DE") && !languageCode.equals("GE") && !languageCode.equals("IT")) {
                if (languageCode.equals("SP")) {
                    symbolFirst = 1;
                    shortFormat = 1;
                } else if (languageCode.equals("FR")) {
                    spaced = 1;
                    shortFormat = 1;
                } else if (languageCode.equals("PT")) {
                    shortFormat = 1;
                } else if (!languageCode.equals("PL")) {
                    if (languageCode.equals("BR")) {
                        symbolFirst = 1;
                        separator = decimalMarkDot;
                    } else if (languageCode.equals("RU")) {
                        spaced = 1;
                        shortFormat = 1;
                    } else if (languageCode.equals("TR")) {
                        separator = decimalMarkDot;
                    }
                }
            } else {
                spaced = 1;
                separator = decimalMarkDot;
            }
        } else {
            symbolFirst = 1;
            separator = decimalMarkComma;
        }

        String result;
        // Short-format languages leave numbers of up to four digits ungrouped, so 1234 stays
        // "1234" in FR while 12345 becomes "12 345".
        if (shortFormat != 0 && digits.length() < 5) {
            result = digits;
        } else {
            result = "";
            // group digits in threes from the right
            for (int end = digits.length(); end > 0; end -= 3) {
                String sep = " ";
                if (separator == decimalMarkDot) {
                    sep = ".";
                } else if (separator == decimalMarkComma) {
                    sep = ",";
                }
                if (shortFormat == 0 || shortFormat != 0 && digits.length() >= 5) {
                    if (end != digits.length()) {
                        result = sep + result;
                    }
                    result = digits.substring(end - 3 < 0 ? 0 : end - 3, end) + result;
                }
            }
        }

        if (withSymbol) {
            if (symbolFirst != 0) {
                if (spaced != 0) {
                    result = currencySymbol + " " + result;
                } else {
                    result = currencySymbol + result;
                }
            } else if (spaced != 0) {
                result = result + " " + currencySymbol;
            } else {
                result = result + currencySymbol;
            }
        }
        if (sign == 0) {
            // The minus sign goes in front of everything, including a leading currency symbol.
            result = "- " + result;
        }
        return result;
    }

    /**
     * Adds up the run of entries that starts at index and share its sign, wrapping past the end of
     * the track. For hitCounts {0, 3, 2, -1} and index 1 it returns 3 + 2 = 5, stopping at -1
     * because the product turns negative. A zero entry at index returns 0 at once.
     */
    public static int laneSum(int index) {
        int sum = 0;
        int k = index;
        if (hitCounts[index] != 0) {
            for (; hitCounts[index] * hitCounts[k] > 0; k = (k + 1) % trackLength) {
                sum += hitCounts[k];
            }
            return sum;
        }
        return 0;
    }

    /**
     * Every entry but the last is copied from the tier's row. The last entry is replaced by the
     * item's kind 0 price. With angleFixed set, each entry is passed through toAngleFixed.
     */
    private static int[] priceList(int item, byte[] modifiers, boolean angleFixed) {
        int tier = cropTable[item][8];
        int n;
        int[] prices = new int[n = priceTableA[tier].length];
        for (int k = 0; k < n - 1; k++) {
            prices[k] = priceTableA[tier][k];
            if (angleFixed) {
                prices[k] = toAngleFixed(prices[k]);
            }
        }
        prices[n - 1] = calcPrice(item, 0, modifiers);
        if (angleFixed) {
            prices[n - 1] = toAngleFixed(prices[n - 1]);
        }
        return prices;
    }

    /**
     * Each active slot takes its percentage off in turn, so the discounts compound: 200 with rates
     * of 10 and 50 becomes 180 and then 90. modifiers needs at least eight entries. A value of 0
     * marks an empty slot, and a value v picks row v - 1.
     */
    private static int[] priceListDiscounted(int item, byte[] modifiers, boolean scaled) {
        int tier = cropTable[item][8];
        int n;
        int[] prices = new int[n = priceTableB[tier].length];
        for (int i = 0; i < n; i++) {
            prices[i] = priceTableB[tier][i];
            for (int m = 0; m < 8; m++) {
                int idx;
                if ((idx = modifiers[m] - 1) >= 0) {
                    int rate = modifierTable[m][idx][5];
                    prices[i] -= prices[i] * rate / 100;
                }
            }
            if (scaled) {
                prices[i] = Game.toFixedScale(prices[i]);
            }
        }
        return prices;
    }

    /**
     * Kinds other than 2 start from the tier's base price and add each active slot's surcharge in
     * turn. For example, 100 with +20% and then +10% gives 120 and then 132.
     */
    private static int calcPrice(int item, int kind, byte[] modifiers) {
        int total;
        if (kind == 2) {
            int[] prices = priceList(item, modifiers, false);
            int[] steps = priceListDiscounted(item, modifiers, false);
            total = 0;
            // Walks the breakpoints in prices and adds the step values until a breakpoint passes
            // 100, then adds a linear share of that step. For prices {0, 50, 150} and steps {_,
            // 10, 20} the result is 10 + (100 - 50) * 20 / 100 = 20. Entry 0 of steps is never
            // read.
            for (int j = 1; j < prices.length; j++) {
                if (prices[j] > 100) {
                    return total + (100 - prices[j - 1]) * steps[j] / (prices[j] - prices[j - 1]);
                }
                total += steps[j];
            }
            return total;
        } else {
            int tier = cropTable[item][8];
            total = basePrices[tier][kind];
            for (int m = 0; m < 8; m++) {
                int idx;
                if ((idx = modifiers[m] - 1) >= 0) {
                    total += total * modifierTable[m][idx][kind + 3] / 100;
                }
            }
            return total;
        }
    }

    private static String formatPrice(int item, int kind, byte[] modifiers) {
        int price = calcPrice(item, kind, modifiers);
        String text;
        // Kind 2 is shown with one decimal place out of a thousandths value: 12345 becomes "12.3"
        // in EN, or "12,3" in the other listed languages.
        if (kind == 2) {
            int unit = 1;
            int digits = 3;
            long value = (long) price;
            int divisor = 1;
            for (int p = 0; p < digits; p++) {
                divisor *= 10;
            }
            // Values whose whole part is above 1000 print "error " in place of the number.
            if (value / 1000 > 1000) {
                text = "error ";
            } else {
                String whole = value / 1000 + "";
                String decimalMark = ".";
                if (!languageCode.equals("EN") && !languageCode.equals("SC")) {
                    if (languageCode.equals("DE") || languageCode.equals("GE") || languageCode.equals("IT")
                            || languageCode.equals("SP") || languageCode.equals("PT")
                            || languageCode.equals("PL") || languageCode.equals("BR") || languageCode.equals("RU")
                            || languageCode.equals("FR") || languageCode.equals("TR")) {
                        decimalMark = ",";
                    }
                } else {
                    decimalMark = ".";
                }
                String acc = whole + decimalMark;
                for (int p = 0; p < 1; p++) {
                    // divisor starts at 1000, so value % 1000 / 100 gives the first fractional
                    // digit.
                    acc = acc + value % divisor / (divisor / 10);
                    divisor /= 10;
                }
                text = acc;
            }
        } else {
            text = String.valueOf(price);
        }

        String result;
        if (kind == 0) {
            // Kind 0 is shown in a different unit: the value goes through toAngleFixed and
            // scaleTime, and its label text depends on extraLatin.
            String scaled = String.valueOf(scaleTime(toAngleFixed(price)));
            result = scaled + " " + Engine.getText(extraLatin ? 19 : 20);
        } else {
            // The other kinds take their label from text index kind + 20.
            result = text + " " + Engine.getText(kind + 21 - 1);
        }
        return result;
    }

    /**
     * Sign-extends one byte read from the stream. For 0x80, (~0x80 & 0x7f) + 1 = 128, so the
     * result is -128. For 0x7f the result is 127.
     */
    private static int readSignedByte() {
        int raw;
        int result;
        if (((raw = Engine.readByte()) & 0x80) >> 7 == 1) {
            result = -((~raw & 0x7f) + 1);
        } else {
            result = raw & 0x7f;
        }
        return result;
    }

    /**
     * Same as readSignedByte, for 16 bits: 0xFFFE gives -((0x0001) + 1) = -2.
     */
    private static int readSignedShort() {
        int raw;
        int result;
        if (((raw = Engine.readShort()) & 0x8000) >> 15 == 1) {
            result = -((~raw & 0x7fff) + 1);
        } else {
            result = raw & 0x7fff;
        }
        return result;
    }

    private static Image loadImage(int index) {
        byte[] data;
        Image image = Engine.createImage(data = Engine.loadResource(index), 0, data.length);
        // Requests a collection right after decoding, once the raw bytes are no longer needed.
        System.gc();
        return image;
    }

    /**
     * Maps thousandths to 4096-per-unit fixed point, rounding down: 1000 becomes 4096 and 250
     * becomes 1024.
     */
    static int toFixedScale(int value) {
        return (value << 12) / 1000;
    }

    static int toAngleFixed(int value) {
        // Scales by 4096 * 10 / 36, so 36 becomes 40960.
        return (value << 12) * 10 / 36;
    }

    /**
     * Moves base toward limit by the fraction value / Engine.fixedOne. The fraction is first
     * clamped to the range 0 to fixedOne, so the result stays between base and limit. updateState
     * uses it to ease cameraPos toward PaletteConstants.halfCircle or PaletteConstants.circleLimit by frameDelta * 3 each frame.
     */
    static int clampInt(int base, int limit, int value) {
        int screenW = Engine.fixedOne;
        int start = 0;
        int raw = value;
        return base + Engine.fixedMul(Math.min(Math.max(value, 0), screenW), limit - base);
    }

    private static int readColor() {
        // Packs the next three bytes, as red, green and blue, into an opaque ARGB int with alpha
        // 0xFF.
        return -16777216 | (Engine.readByte() & 255) << 16 | (Engine.readByte() & 255 & 255) << 8
                | Engine.readByte() & 255 & 255;
    }

    static void broadcastEvent(int event) {
        // Every slot of actors must hold an entity, or the call throws.
        for (int i = 0; i < actors.length; i++) {
            actors[i].setOverride(event);
        }
    }

    private static void updateState() {
        int spriteIndex = -1;
        int drawX = Engine.fixedOne;
        // The slot timer only starts counting from animFrame 4.
        if (animFrame >= 4) {
            slotCount += frameDelta;
        }
        boolean active = true;
        // The effect stays active while its timer is above zero. Once the timer runs out it is
        // clamped to 0, so it never goes negative.
        if (Entity.effectTimer > 0) {
            Entity.effectTimer -= frameDelta;
        } else {
            active = false;
            Entity.effectTimer = 0;
        }
        player.update(frameDelta, FixedPointConstants.unitF * 5, 6, active);
        switch (animFrame) {
            case 0:
                stopAudio(1);
                slotCount = 0;
                cameraPos = PaletteConstants.halfCircle;
                int baseX = baseSpeed + (hitCounts[player.segment] * player.y >> 10) - (gridHeight << 1);
                int left = baseX;
                int right = baseX;
                cursorStep = ((baseX * 360 >> 11) * scaleFactor >> 12) % spanWidth;
                int hudX;
                int half = (hudX = hudTimer) * 360 >> 11 >> 1;
                screenBaseX = markerCount - offsetX + half;
                screenY = baseY - offsetY + (half < 0 ? 0 : half) / 2;
                if ((spriteCounter = Engine.fixedToInt(Engine.fixedMul(left << 1, hudOffset))) > 0) {
                    while (spriteCounter > 0) {
                        spriteCounter -= hudCount;
                    }
                } else if (spriteCounter < -hudCount) {
                    while (spriteCounter < -hudCount) {
                        spriteCounter += hudCount;
                    }
                }
                carX = screenBaseX + carOffset;
                // Wraps a negative angle into the 0 to 1023 range and a negative segment index
                // into the track.
                if (angleDelta < 0) {
                    angleDelta += 1024;
                }
                if (currentSegment < 0) {
                    currentSegment += trackLength;
                }
                if (cameraX2 < groundY) {
                    cameraX2 = groundY;
                }
                // stay in the intro until its delay has run out or it was already shown
                if (slotCount <= FixedPointConstants.introDelay && !introShown) {
                    break;
                }
                // Once the intro has finished, the camera fields are reset to their start values.
                // Case 0 then falls through into default, so animFrame moves on to 1 within the
                // same call.
                currentSegment = player.segment;
                if ((angleDelta = player.y - cameraLane) < 0) {
                    angleDelta += 1024;
                    if (--currentSegment < 0) {
                        currentSegment += trackLength;
                    }
                }
                activeIndex = 0;
                camSideX = player.x;
                Entity.steerDir = 0;
                horizon = 180;
                focalLength = 200;
                cameraX2 = 204;
                cameraLane = 450;
                barTop = 300;
                slotCount = 0;
            default:
                animFrame++;
                break;
            case 2:
            case 3:
            case 4:
                // A player in state 1 skips the remaining flashes and goes straight to the finish
                // in case 5.
                if (player.state == 1) {
                    animFrame = 5;
                    break;
                }
                if (elapsed >= FixedPointConstants.flashDelay) {
                    // Cases 2 to 4 each show one sprite, 83, 84 or 85. Each one grows over five
                    // ticks, holds at 1.25 for one tick, rests at 1.0 until tick 13, and moves to
                    // the next case on tick 14.
                    spriteIndex = 83 + (animFrame - 2);
                    if (flashCount == 0) {
                        sendCommand(2, 22, true);
                    }
                    if (++flashCount <= 5) {
                        drawX = (Engine.fixedOne >> 2) + Engine.fixedOne * flashCount / 5;
                    } else if (flashCount <= 6) {
                        drawX = Engine.fixedOne + (Engine.fixedOne >> 2);
                    } else if (flashCount <= 13) {
                        drawX = Engine.fixedOne;
                    } else {
                        flashCount = 0;
                        spriteIndex = -1;
                        slotCount = 0;
                        animFrame++;
                    }
                    // Scales the size by 4/5, so the peak of 1.25 is drawn at full size and tick 1
                    // (0.45) is drawn at 0.36.
                    drawX = (drawX << 2) / 5;
                    break;
                }
                break;
            case 5:
                spriteIndex = -1;
                changeScreen(51);
                int minA;
                // A bonus is awarded when -PaletteConstants.halfCircle falls between 55% and 90% of the meter range.
                // For example, a minimum of -60 and a maximum of 40 give 60 out of 100, which
                // earns the bonus.
                int lowFixed = (minA = 0 - PaletteConstants.halfCircle) << 12;
                int rangeA;
                int lowLimit = ((rangeA = PaletteConstants.circleLimit - PaletteConstants.halfCircle) << 12) * 55 / 100;
                int rangeB;
                int highLimit = ((rangeB = PaletteConstants.circleLimit - PaletteConstants.halfCircle) << 12) * 90 / 100;
                if (lowFixed >= lowLimit && lowFixed <= highLimit) {
                    bonus += FixedPointConstants.fiveOneF;
                }
                Engine.resetInput();
                // Sets bit 7 of cursorX and leaves the lower bits as they are.
                cursorX |= 128;
                sendCommand(2, 23, true);
                break;
        }
        renderFrame();
        if (debugMode) {
            drawEnemies(Engine.graphics);
        }
        if (spriteIndex != -1) {
            drawSprite(spriteIndex, drawX, 120, 140, 0);
        }
        paint();
        // While neither key 5 nor key 1 is held, cameraPos eases back toward PaletteConstants.halfCircle. A press
        // marks the intro as shown, runs a second player update this frame, and eases cameraPos
        // toward PaletteConstants.circleLimit.
        if (Engine.keys[5] <= 0 && Engine.keys[1] <= 0) {
            cameraPos = clampInt(cameraPos, PaletteConstants.halfCircle, frameDelta * 3);
        } else {
            if (!introShown) {
                introShown = true;
            }
            player.advance(frameDelta);
            player.update(frameDelta, FixedPointConstants.unitF * 5, 6, true);
            cameraPos = clampInt(cameraPos, PaletteConstants.circleLimit, frameDelta * 3);
        }
    }
}
