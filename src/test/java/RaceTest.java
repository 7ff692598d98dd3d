import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick race from the main menu: loading, countdown, driving and the pause menu.
 */
public class RaceTest
{
    @BeforeClass
    public static void startQuickRace() throws Exception
    {
        GameDriver.bootToMainMenu();
        GameDriver.moveTo(0, 0, Canvas.UP);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(26);
        GameDriver.pressUntil(GameDriver.fire(), 51);
    }

    @Test
    public void throttleDrivesTheCarDownTheTrack() throws Exception
    {
        int segment = GameScreen.player.segment;
        int fire = GameDriver.fire();
        GameDriver.canvas().keyPressed(fire);
        GameDriver.waitFrames(BaseCanvas.frameCounter, 40);
        GameDriver.canvas().keyReleased(fire);
        assertTrue(GameScreen.player.segment > segment);
    }

    @Test
    public void pauseMenuOpensWithTheSoftKeyAndResumes() throws Exception
    {
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(55);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(51);
    }
}
