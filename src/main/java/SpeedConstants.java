/**
 * Speed, timing, scale and screen-size constants. Fixed-point values use 4096 as 1.0; speeds are
 * whole figures shifted by 12 and scaled by 10/36, angles are degrees times BaseCanvas.fullCircle
 * over 0x168 (360), times are milliseconds turned into fixed-point seconds, and the screen-based
 * values follow BaseCanvas.viewTop and viewHeight. Derived fields such as seventyPercent,
 * fiftyPercent and twentyPercent read two, so they must stay declared after it.
 */
interface SpeedConstants
{
    /**
     * BaseCanvas.viewTop plus an eighth of BaseCanvas.viewHeight.
     */
    public static final int baseWidth = BaseCanvas.viewTop + (BaseCanvas.viewHeight >> 3);
    /**
     * Truncates; with fullCircle 2048, 10° gives 56.
     */
    public static final int angle10 = 10 * BaseCanvas.fullCircle / 0x168;
    /**
     * With fullCircle 2048, 12° gives 68 and 14° gives 79.
     */
    public static final int angle12 = 12 * BaseCanvas.fullCircle / 0x168;
    public static final int angle14 = 14 * BaseCanvas.fullCircle / 0x168;
    public static final int maxSpeed = initMaxSpeed();
    public static final int half = initHalf();
    public static final int boostEffectTime = initBoostEffectTime();
    public static final int one = initOne();
    public static final int four = initFour();
    public static final int five = initFive();
    public static final int six = initSix();
    public static final int puffEndScale = initPuffEndScale();
    public static final int puffStartScale = initPuffStartScale();
    public static final int halfUnit = initHalfUnit();
    public static final int unit = initUnit();
    public static final int two = initTwo();
    public static final int ninetyPercent = initNinetyPercent();
    /**
     * Fractions of two (2.0), truncated: 8192 × 7 / 10 = 5734, and fiftyPercent is 8192 × 5 / 10 =
     * 4096 (1.0).
     */
    public static final int seventyPercent = two * 7 / 10;
    public static final int fiftyPercent = two * 5 / 10;
    /**
     * Doubles two before dividing by 10: 16384 / 10 = 1638, about 0.4, which is 20 percent of two.
     */
    public static final int twentyPercent = (two << 1) / 10;
    public static final int hitStunTime = initHitStunTime();
    public static final int speed70Kmh = initSpeed70Kmh();
    public static final int wallHitCooldown = initWallHitCooldown();
    public static final int speedC = initSpeedC();
    public static final int speedD = initSpeedD();
    public static final int speedE = initSpeedE();
    public static final int farScaleLimit = initFarScaleLimit();
    public static final int speedG = initSpeedG();
    public static final int trailEmitInterval = initTrailEmitInterval();
    public static final int slideEffectTime = initSlideEffectTime();
    public static final int puffRise = initPuffRise();
    /**
     * 95 percent of viewHeight, rounded down: 320 gives 304.
     */
    public static final int ninetyFivePercent = BaseCanvas.viewHeight * 95 / 100;
    /**
     * Half the view height, rounded down: 321 gives 160.
     */
    public static final int halfN = BaseCanvas.viewHeight >> 1;
    /**
     * Shifting left and then right gives viewHeight back for any height below 2^30.
     */
    public static final int fullN = BaseCanvas.viewHeight << 1 >> 1;
    public static final int speed80Kmh = initSpeed80Kmh();
    public static final int speed30Kmh = initSpeed30Kmh();
    public static final int speedChangeRate = initSpeedChangeRate();
    public static final int speed65Kmh = initSpeed65Kmh();
    public static final int speed45Kmh = initSpeed45Kmh();
    public static final int speedJ = initSpeedJ();
    public static final int speedK = initSpeedK();
    public static final int rivalMinSpeed = initRivalMinSpeed();
    public static final int rivalBlockMinSpeed = initRivalBlockMinSpeed();
    public static final int speed120Kmh = initSpeed120Kmh();
    public static final int baseSwerveLimit = initBaseSwerveLimit();
    public static final int mode5SwerveLimit = initMode5SwerveLimit();
    /**
     * First wait of the engine shake after a reset: 0.1 s.
     */
    public static final int shakeDelay = initShakeDelay();
    /**
     * Wait before an inactive traffic car is placed again: 1 s.
     */
    public static final int guideInterval = initGuideInterval();
    /**
     * Time the result slide takes from x 197 to the right edge: 1 s. slideProgress grows by
     * slideSpeed, the frame step (frameDelta) under another name.
     */
    public static final int slideDuration = initSlideDuration();
	
    static int initMaxSpeed()
    {
        // 2000.0 in fixed point, 8192000, well inside int range.
        return 2000 << 12;
    }
	
    static int initHalf()
    {
        return 2048;
    }
	
    static int initBoostEffectTime()
    {
        // 4915 is about 1.2 in fixed point.
        return 4915;
    }
	
    static int initOne()
    {
        return 4096;
    }
	
    static int initFour()
    {
        return 16384;
    }
	
    static int initFive()
    {
        return 20480;
    }
	
    static int initSix()
    {
        return 24576;
    }
	
    static int initPuffEndScale()
    {
        // About 1.1, against puffStartScale's 1228, about 0.3.
        return 4505;
    }
	
    static int initPuffStartScale()
    {
        return 1228;
    }
	
    static int initHalfUnit()
    {
        return 2048;
    }
	
    static int initUnit()
    {
        return 4096;
    }
	
    static int initTwo()
    {
        return 8192;
    }
	
    static int initNinetyPercent()
    {
        // 8192 × 9 = 73728, over 10 truncates to 7372, about 1.8.
        return 8192 * 9 / 10;
    }
	
    static int initHitStunTime()
    {
        // 1638 is about 0.4 in fixed point.
        return 1638;
    }
	
    static int initSpeed70Kmh()
    {
        // 70 << 12 is 286720; times 10 over 36 gives 79644 after truncation.
        return (70 << 12) * 10 / 0x24;
    }
	
    static int initWallHitCooldown()
    {
        // 2867 is about 0.7 in fixed point.
        return 2867;
    }
	
    static int initSpeedC()
    {
        return 1228;
    }
	
    static int initSpeedD()
    {
        return 1638;
    }
	
    static int initSpeedE()
    {
        return 3276;
    }
	
    static int initFarScaleLimit()
    {
        return 409;
    }
	
    static int initSpeedG()
    {
        return 1024;
    }
	
    static int initTrailEmitInterval()
    {
        return 409;
    }
	
    static int initSlideEffectTime()
    {
        // 3072 is 0.75 in fixed point.
        return 3072;
    }
	
    static int initPuffRise()
    {
        // 100.0 in fixed point, 409600.
        return 100 << 12;
    }
	
    static int initSpeed80Kmh()
    {
        return (80 << 12) * 10 / 0x24;
    }
	
    static int initSpeed30Kmh()
    {
        return (30 << 12) * 10 / 0x24;
    }
	
    static int initSpeedChangeRate()
    {
        return 20480;
    }
	
    static int initSpeed65Kmh()
    {
        return (65 << 12) * 10 / 0x24;
    }
	
    static int initSpeed45Kmh()
    {
        // 45 gives exactly 51200; most others truncate, such as 65 giving 73955 and 30 giving
        // 34133.
        return (45 << 12) * 10 / 0x24;
    }
	
    static int initSpeedJ()
    {
        return 3276;
    }
	
    static int initSpeedK()
    {
        return 819;
    }
	
    static int initRivalMinSpeed()
    {
        // 100 gives 113777 and, below, 80 gives 91022.
        return (100 << 12) * 10 / 0x24;
    }
	
    static int initRivalBlockMinSpeed()
    {
        return (80 << 12) * 10 / 0x24;
    }
	
    static int initSpeed120Kmh()
    {
        return (120 << 12) * 10 / 0x24;
    }
	
    static int initBaseSwerveLimit()
    {
        // 8000 ms gives 32768 (8.0); 20000 ms below gives 81920 (20.0).
        return (8000 << 12) / 1000;
    }
	
    static int initMode5SwerveLimit()
    {
        return (20000 << 12) / 1000;
    }
	
    static int initShakeDelay()
    {
        // 100 << 12 is 409600, over 1000 truncates to 409, about 0.1.
        return (100 << 12) / 1000;
    }
	
    static int initGuideInterval()
    {
        // 1000 ms gives exactly 4096, which is 1.0.
        return (1000 << 12) / 1000;
    }
	
    static int initSlideDuration()
    {
        return (1000 << 12) / 1000;
    }
}
