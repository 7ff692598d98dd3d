import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick race from the main menu: loading, countdown, driving and the pause menu.
 */
public class RaceTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        GameDriver.bootToMainMenu();
    }

    /** Starts a quick race from the main menu unless one is running. */
    @Before
    public void startQuickRace() throws Exception
    {
        if (GameScreen.currentScreen == 51)
        {
            return;
        }
        GameDriver.waitScreen(16);
        GameDriver.startQuickRace();
    }

    /** Opens the pause menu with the left soft key. */
    private static void pause() throws Exception
    {
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(55);
    }

    /** Confirms item of the pause menu and waits for the screen it opens. */
    private static void choosePauseItem(int item, int screen) throws Exception
    {
        GameDriver.moveTo(0, item, Canvas.DOWN);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(screen);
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
        pause();
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(51);
    }

    @Test
    public void pauseMenuOptionsAndHelpGoBackToThePauseMenu() throws Exception
    {
        pause();
        choosePauseItem(2, 56);
        boolean sound = GameScreen.soundOn;
        GameDriver.press(GameDriver.fire());
        assertEquals(!sound, GameScreen.soundOn);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(55);
        choosePauseItem(3, 60);
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        assertEquals(1, GameDriver.selection());
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(55);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(51);
    }

    @Test
    public void quitFromThePauseMenuIsConfirmedAndReturnsToTheMainMenu() throws Exception
    {
        pause();
        choosePauseItem(4, 57);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(55);
        choosePauseItem(4, 57);
        GameDriver.moveTo(-1, 1, Canvas.DOWN);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(16);
    }
}
