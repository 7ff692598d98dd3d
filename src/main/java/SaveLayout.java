/**
 * Byte offsets in the save record "F5", written by saveGame and read by the screen 2 loader.
 * Ints take 4 bytes and longs 8, big-endian. The code itself places the fixed part: byte 0 is 0,
 * byte 1 the extraLatin flag, byte 2 unused, 3..52 cellGrid (10 rows of 5), 53..452 slotScores
 * (50 longs) and 453..572 levelData (15 rows of 8). The blocks below follow in the order saveGame
 * writes them. The 15 is cropTable.length, which sizes carStates, levelCodes, carPatterns and the
 * rows of upgradeStates.
 */
interface SaveLayout
{
    public static final int offsetChosenCarouselEntry = 453 + 15 * 8;
    public static final int offsetCurrentLevel = offsetChosenCarouselEntry + 4;
    public static final int offsetBaseScore = offsetCurrentLevel + 4;
    public static final int offsetEnergy = offsetBaseScore + 4;
    public static final int offsetGold = offsetEnergy + 4;
    public static final int offsetDistance = offsetGold + 8;
    public static final int offsetCarStates = offsetDistance + 8;
    public static final int carStatesLength = 15;
    public static final int offsetLevelCodes = offsetCarStates + carStatesLength;
    public static final int levelCodesLength = 15;
    public static final int offsetFlagsB = offsetLevelCodes + levelCodesLength;
    public static final int flagsBLength = 15;
    /**
     * Three bytes of bonusFlags.
     */
    public static final int offsetBonusFlags = offsetFlagsB + flagsBLength;
    /**
     * upgradeStates is 8 x 3 rows of 15 bytes.
     */
    public static final int offsetUpgradeStates = offsetBonusFlags + 3;
    /**
     * levelFlags is 10 rows of 5 bytes.
     */
    public static final int offsetLevelFlags = offsetUpgradeStates + 8 * 3 * 15;
    public static final int offsetMenuIndex = offsetLevelFlags + 10 * 5;
    /**
     * A length byte, then up to 8 name characters, one byte each.
     */
    public static final int offsetPlayerName = offsetMenuIndex + 1;
    /**
     * 1073 bytes; the loader rejects a record of any other length.
     */
    public static final int recordSize = offsetPlayerName + 1 + 8;
}
