/*
 * Boots headless to the main menu, screen 16, then checks that at least five more frames are
 * counted while the game stays on that screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest
{
    @Test
    public void bootsThroughTheLoadersToTheMainMenuAndKeepsRunning() throws Exception
    {
        GameDriver.bootToMainMenu();
        assertTrue(GameScreen.currentScreen == 16);
        int frame = BaseCanvas.frameCounter;
        GameDriver.waitFrames(frame, 5);
        assertTrue(BaseCanvas.frameCounter >= frame + 5);
        assertEquals(16, GameScreen.currentScreen);
    }
}
