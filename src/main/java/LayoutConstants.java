/**
 * Holds tuning constants as statics set when the interface is initialised. Angles are degrees
 * times BaseCanvas.fullCircle over 0x168 (360), speeds are whole figures shifted into 12-bit fixed
 * point and scaled by 10/36, times are milliseconds turned into fixed-point seconds with << 12 /
 * 1000, and the rest are plain fixed-point values with 4096 as 1.0. Derived fields such as
 * tiltLimitRange, ejSum and the h fields use fields declared above them, so that order must be
 * kept.
 */
interface LayoutConstants
{
    public static final int timeoutPeriod = initTimeoutPeriod();
    /**
     * Multiplies before dividing by 0x168 so the fraction is lost only once; with fullCircle 2048,
     * 40° gives 81920 / 360 = 227.
     */
    public static final int angle40 = 40 * BaseCanvas.fullCircle / 0x168;
    public static final int angle25 = 25 * BaseCanvas.fullCircle / 0x168;
    public static final int slowMaxTilt = 25 * BaseCanvas.fullCircle / 0x168;
    public static final int angle20 = 20 * BaseCanvas.fullCircle / 0x168;
    /**
     * Difference of two truncated angles: with fullCircle 2048, 142 minus 113 gives 29.
     */
    public static final int tiltLimitRange = slowMaxTilt - angle20;
    public static final int bounceCameraLag = 25 * BaseCanvas.fullCircle / 0x168;
    public static final int angle15 = 15 * BaseCanvas.fullCircle / 0x168;
    public static final int maxCameraLag = 25 * BaseCanvas.fullCircle / 0x168;
    public static final int angle3 = 3 * BaseCanvas.fullCircle / 0x168;
    /**
     * Same value as slowMaxTilt, 25° in fullCircle units.
     */
    public static final int cameraLimit = slowMaxTilt;
    public static final int angle5 = 5 * BaseCanvas.fullCircle / 0x168;
    public static final int bounceMinSpeed = initBounceMinSpeed();
    /**
     * Ratio of fullCircle to twice BaseCanvas.angleScale, in 12-bit fixed point. Equal values give
     * 2048 (0.5).
     */
    public static final int scaleRatio = (BaseCanvas.fullCircle << 12) / (BaseCanvas.angleScale << 1);
    public static final int angle19 = 19 * BaseCanvas.fullCircle / 0x168;
    public static final int leanAngle10 = 10 * BaseCanvas.fullCircle / 0x168;
    public static final int leanAngle5 = 5 * BaseCanvas.fullCircle / 0x168;
    /**
     * With fullCircle 2048, 1° truncates to 5, so the smallest angles here lose most of their
     * fraction.
     */
    public static final int angle1 = 1 * BaseCanvas.fullCircle / 0x168;
    public static final int unitS = initUnitS();
    public static final int draftPayoutTime = initDraftPayoutTime();
    public static final int sixK = initSixK();
    public static final int bounceScoreInterval = initBounceScoreInterval();
    public static final int twoK = initTwoK();
    public static final int draftDelayTime = initDraftDelayTime();
    public static final int speedBonusHighSpeed = initSpeedBonusHighSpeed();
    public static final int speedBonusMinSpeed = initSpeedBonusMinSpeed();
    /**
     * Half a degree, taken after truncation; with fullCircle 2048, 5 >> 1 gives 2.
     */
    public static final int angle1Half = 1 * BaseCanvas.fullCircle / 0x168 >> 1;
    public static final int angle2 = 2 * BaseCanvas.fullCircle / 0x168;
    public static final int angle6 = 6 * BaseCanvas.fullCircle / 0x168;
    public static final int phase3BoostCost = initPhase3BoostCost();
    public static final int phase4BoostCost = initPhase4BoostCost();
    public static final int phase5BoostCost = initPhase5BoostCost();
    public static final int initialBonus = initInitialBonus();
    public static final int unitH = initUnitH();
    public static final int pickupBonusUnit = initPickupBonusUnit();
    /**
     * 25.0 plus 30.0: 102400 + 122880 = 225280, which is 55.0.
     */
    public static final int ejSum = phase4BoostCost + phase5BoostCost;
    /**
     * Multiples of unitH (1.0), so h50 is 50.0; several fields share a value, such as h6 and h6B,
     * or h1, hAlt and h4.
     */
    public static final int h50 = unitH * 50;
    public static final int h37 = unitH * 37;
    public static final int h18 = unitH * 18;
    public static final int h6 = unitH * 6;
    public static final int h6B = unitH * 6;
    public static final int h1 = unitH;
    /**
     * A left shift by 1 doubles unitH: 8192, which is 2.0.
     */
    public static final int hDouble = unitH << 1;
    public static final int hAlt = unitH;
    public static final int landingBonusGain = unitH;
    public static final int hDoubleB = unitH << 1;
    public static final int h4 = unitH;
    public static final int hDoubleC = unitH << 1;
    public static final int unitW = initUnitW();
    public static final int sixteenK = initSixteenK();
    public static final int scorePopupTime = initScorePopupTime();
    public static final int twelveK = initTwelveK();
    public static final int twentyK = initTwentyK();
    public static final int speed200Kmh = initSpeed200Kmh();
    public static final int speed300Kmh = initSpeed300Kmh();
    public static final int unitAD = initUnitAD();
    public static final int eightK = initEightK();
    public static final int sixteenKB = initSixteenKB();
    public static final int initialElapsed = initInitialElapsed();
    public static final int unitAH = initUnitAH();
    public static final int twelveKB = initTwelveKB();
    public static final int fourteenK = initFourteenK();
    public static final int respawnPauseTime = initRespawnPauseTime();
    /**
     * Landing shake: its duration is landShakeBase plus landShakeScale times the impact (0 to 1.0),
     * in the units of the other shake durations (400 for a kick, 1000 for a heavy hit, 3000 for a
     * boost), which count down by frameDelta.
     */
    public static final int landShakeBase = initLandShakeBase();
    public static final int landShakeScale = initLandShakeScale();
	
    static int initTimeoutPeriod()
    {
        return 20480;
    }
	
    static int initBounceMinSpeed()
    {
        // 120 << 12 is 491520, times 10 is 4915200, over 36 truncates to 136533;
        // speedBonusHighSpeed below uses the same formula and value.
        return (120 << 12) * 10 / 0x24;
    }
	
    static int initUnitS()
    {
        return 4096;
    }
	
    static int initDraftPayoutTime()
    {
        // 8000 << 12 is 32768000, over 1000 gives 32768, which is 8.0.
        return (8000 << 12) / 1000;
    }
	
    static int initSixK()
    {
        return 6144;
    }
	
    static int initBounceScoreInterval()
    {
        // 1228 is about 0.3 in this fixed point.
        return 1228;
    }
	
    static int initTwoK()
    {
        return 2048;
    }
	
    static int initDraftDelayTime()
    {
        // 819 is about 0.2 in this fixed point.
        return 819;
    }
	
    static int initSpeedBonusHighSpeed()
    {
        return (120 << 12) * 10 / 0x24;
    }
	
    static int initSpeedBonusMinSpeed()
    {
        // 100 gives 409600 × 10 / 36 = 113777 after truncation.
        return (100 << 12) * 10 / 0x24;
    }
	
    static int initPhase3BoostCost()
    {
        return 25 << 12;
    }
	
    static int initPhase4BoostCost()
    {
        return 25 << 12;
    }
	
    static int initPhase5BoostCost()
    {
        return 4096 * 30;
    }
	
    static int initInitialBonus()
    {
        // 45.0, stored as 184320.
        return 4096 * 45;
    }
	
    static int initUnitH()
    {
        return 4096;
    }
	
    static int initPickupBonusUnit()
    {
        return 25 << 12;
    }
	
    static int initUnitW()
    {
        return 819;
    }
	
    static int initSixteenK()
    {
        return 16384;
    }
	
    static int initScorePopupTime()
    {
        return 4096;
    }
	
    static int initTwelveK()
    {
        return 12288;
    }
	
    static int initTwentyK()
    {
        return 20480;
    }
	
    static int initSpeed200Kmh()
    {
        // 200 gives 8192000 / 36 = 227555; 300 below gives 341333.
        return (200 << 12) * 10 / 0x24;
    }
	
    static int initSpeed300Kmh()
    {
        return (300 << 12) * 10 / 0x24;
    }
	
    static int initUnitAD()
    {
        return 4096;
    }
	
    static int initEightK()
    {
        return 8192;
    }
	
    static int initSixteenKB()
    {
        return 16384;
    }
	
    static int initInitialElapsed()
    {
        // 1.5 in fixed point.
        return 6144;
    }
	
    static int initUnitAH()
    {
        return 4096;
    }
	
    static int initTwelveKB()
    {
        return 12288;
    }
	
    static int initFourteenK()
    {
        // 3.5 in fixed point.
        return 14336;
    }
	
    static int initRespawnPauseTime()
    {
        // 3276 is about 0.8 in this fixed point.
        return 3276;
    }
	
    static int initLandShakeBase()
    {
        return 500;
    }
	
    static int initLandShakeScale()
    {
        // With an impact of 0.5, the landing shake lasts 500 + 1500 × 0.5 = 1250.
        return 1500;
    }
}
