/**
 * Fixed point with 4096 = 1.0: splashMinTime 0x3000 is 3.0, unitF 819 ≈ 0.2, and startMeterBonus is 5.0.
 */
interface FixedPointConstants
{
    public static final int splashMinTime = initSplashMinTime();
    /**
     * Half of BaseCanvas.viewWidth.
     */
    public static final int halfViewWidth = BaseCanvas.viewWidth >> 1;
    public static final int referenceWidth = GameScreen.viewWidth;
    public static final int unitF = initUnitF();
    public static final int startMeterBonus = initStartMeterBonus();
    /**
     * Race intro wait: 3 s, unless key 5 or 1 is pressed first.
     */
    public static final int introDelay = initIntroDelay();
    /**
     * The countdown flashes wait until the race's elapsed value reaches this. Race setup sets
     * elapsed to 0 or to initialElapsed and each frame adds its time to it.
     */
    public static final int flashDelay = initFlashDelay();
	
    static int initSplashMinTime()
    {
        return 0x3000;
    }
	
    static int initUnitF()
    {
        return 819;
    }
	
    static int initStartMeterBonus()
    {
        return 20480;
    }
	
    static int initIntroDelay()
    {
        return (3000 << 12) / 1000;
    }
	
    static int initFlashDelay()
    {
        return 0;
    }
}
