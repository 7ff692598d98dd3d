import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * A career that already has progress (here from the cheat's unlock, which leaves only the first
 * event to win) goes through the stage map and the event picker; a lost race (the cheat's last
 * place) offers the retry, the race won then pays like the first career's, and winning the last
 * event ends the career with its message and the credits.
 */
public class ContinuedCareerTest
{
    @Test
    public void continuedCareerRaceIsPaidAndTheLastEventEndsTheCareer() throws Exception
    {
        GameDriver.bootToMainMenu();
        GameDriver.enterCheatCode();
        GameDriver.moveTo(0, 1, Canvas.DOWN);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(35);
        GameDriver.press(Canvas.KEY_NUM2);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(38);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(41);
        long gold = GameScreen.gold;
        GameDriver.pressUntil(GameDriver.fire(), 51);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(59);
        GameDriver.press(GameDriver.fire());
        GameDriver.pressUntil(GameDriver.fire(), 51);
        GameDriver.pressUntil(GameDriver.fire(), 22);
        assertTrue(GameScreen.gold > gold);
        GameDriver.pressUntil(GameDriver.fire(), 45);
        assertEquals(0, GameScreen.menuIndex);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(20);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(16);
        assertEquals(-2, GameScreen.menuIndex);
    }
}
