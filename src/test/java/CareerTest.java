import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * A first career start: the name typed on the keypad, the story, loading and the race.
 */
public class CareerTest
{
    @Test
    public void nameEntryLeadsThroughTheStoryToTheFirstRace() throws Exception
    {
        GameDriver.bootToMainMenu();
        while (((int[]) GameDriver.field("animFrames"))[0] != 0)
        {
            GameDriver.press(GameDriver.key(Canvas.UP));
        }
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(35);
        GameDriver.press(Canvas.KEY_NUM2);
        GameDriver.press(Canvas.KEY_NUM3);
        GameDriver.press(GameDriver.OK);
        assertEquals("ad", GameDriver.field("playerName"));
        while (GameScreen.currentScreen == 33 || GameScreen.currentScreen == 34)
        {
            GameDriver.press(GameDriver.fire());
        }
        GameDriver.waitScreen(26);
        while (GameScreen.currentScreen == 26)
        {
            GameDriver.press(GameDriver.fire());
        }
        GameDriver.waitScreen(51);
        assertTrue((Boolean) GameDriver.field("inGame"));
    }
}
