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

    /**
     * The start line fills the quad between its near edge and a far edge 30 units on: driving over
     * it, some frame shows it at least as wide at its near (bottom) row as at its far row.
     */
    @Test
    public void startLineIsDrawnAsAWholeQuad() throws Exception
    {
        int up = GameDriver.key(Canvas.UP);
        GameDriver.canvas().keyPressed(up);
        boolean whole = false;
        for (long end = System.currentTimeMillis() + 60000; !whole && System.currentTimeMillis() < end; Thread.sleep(5))
        {
            whole = GameDriver.showsWideningQuad(0xFFBBBDC5);
        }
        GameDriver.canvas().keyReleased(up);
        assertTrue(whole);
    }

    /** Puts entity segments ahead of (negative: behind) other, laps included. */
    private static void placeAt(Entity entity, Entity other, int segments)
    {
        int position = other.lap * GameScreen.segmentCount + other.segment + segments;
        entity.lap = Math.floorDiv(position, GameScreen.segmentCount);
        entity.segment = Math.floorMod(position, GameScreen.segmentCount);
    }

    /**
     * With the player 12 segments behind a rival, a rival 20 segments ahead of that one is brought
     * back to 8 segments ahead of the rival behind it.
     */
    @Test
    public void aRivalFarAheadOfThePlayerIsBroughtBackToTheField() throws Exception
    {
        Entity leader = GameScreen.actors[0] == GameScreen.player ? GameScreen.actors[1] : GameScreen.actors[0];
        Entity second = GameScreen.actors[2] == GameScreen.player ? GameScreen.actors[3] : GameScreen.actors[2];
        placeAt(GameScreen.player, second, -12);
        placeAt(leader, second, 20);
        GameDriver.waitFrames(BaseCanvas.frameCounter, 10);
        assertTrue(leader.distanceTo(GameScreen.actors[leader.racePosition + 1]) < 12 * 1024);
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
