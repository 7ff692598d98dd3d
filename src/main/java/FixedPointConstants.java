/**
 * Fixed point with 4096 = 1.0: fullScale 0x3000 is 3.0, unitF 819 ≈ 0.2, and fiveOneF is 5.0.
 */
interface FixedPointConstants
{
    public static final int fullScale = initFullScale();
    /**
     * Half the view width, read from Engine when this interface is first loaded.
     */
    public static final int halfF = BaseCanvas.viewWidth >> 1;
    public static final int halfFAlt = BaseCanvas.viewWidth >> 1;
    public static final int referenceWidth = GameEngine.referenceWidth;
    public static final int unitF = initUnitF();
    public static final int fiveOneF = initFiveOneF();
	
    static int initFullScale()
    {
        return 0x3000;
    }
	
    static int initUnitF()
    {
        return 819;
    }
	
    static int initFiveOneF()
    {
        return 20480;
    }
}
