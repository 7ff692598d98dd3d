interface PaletteConstants
{
    /**
     * Angles use BaseCanvas.fullCircle units: halfCircle is 180°, and circleLimit is fullCircle minus
     * 1/16 of a turn.
     */
    public static final int halfCircle = BaseCanvas.fullCircle >> 1;
    public static final int circleLimit = BaseCanvas.fullCircle - (BaseCanvas.fullCircle >> 4);
    public static final int rewardBannerTime = initRewardBannerTime();
    public static final int raceEndFadeTime = initRaceEndFadeTime();
    public static final int raceEndRevealTime = initRaceEndRevealTime();
	
    /**
     * Values are 12-bit fixed point, where 4096 = 1.0: 16384 = 4.0, 2048 = 0.5, 3686 ≈ 0.9.
     */
    static int initRewardBannerTime()
    {
        return 16384;
    }
	
    static int initRaceEndFadeTime()
    {
        return 2048;
    }
	
    static int initRaceEndRevealTime()
    {
        return 3686;
    }
}
