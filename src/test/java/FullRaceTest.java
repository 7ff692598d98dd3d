import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * A whole quick race with the throttle held, from the main menu to its finish and back.
 */
public class FullRaceTest
{
    /**
     * The player starts in the lead; a crash there (the harrow's hit) puts each rival behind the
     * one before it, the last one 64 segments back. The race still runs to its finish. (While the
     * rivals still rush from the start, their regrouping can set the player laps back, so the race
     * may take several minutes. In the first frames a rushing rival can pass the player for a
     * while, so the crash waits until the player leads.)
     */
    @Test
    public void raceWithACrashInTheLeadRunsToTheFinish() throws Exception
    {
        GameDriver.bootToMainMenu();
        GameDriver.startQuickRace();
        for (long end = System.currentTimeMillis() + 20000; GameScreen.player.racePosition != 0 && System.currentTimeMillis() < end;)
        {
            Thread.sleep(5);
        }
        assertEquals(0, GameScreen.player.racePosition);
        java.lang.reflect.Method hit = Entity.class.getDeclaredMethod("hit", int.class, int.class);
        hit.setAccessible(true);
        hit.invoke(GameScreen.player, 16, GameScreen.player.velocity);
        int up = GameDriver.key(Canvas.UP);
        GameDriver.canvas().keyPressed(up);
        long end = System.currentTimeMillis() + 600000;
        int frame = BaseCanvas.frameCounter;
        while (!(GameScreen.paused && GameScreen.player.lap > GameScreen.animTiming) && System.currentTimeMillis() < end)
        {
            GameDriver.waitFrames(frame, 20);
            assertTrue("the game loop stopped", BaseCanvas.frameCounter >= frame + 20);
            frame = BaseCanvas.frameCounter;
        }
        GameDriver.canvas().keyReleased(up);
        assertTrue(GameScreen.player.lap > GameScreen.animTiming);
        GameDriver.pressUntil(GameDriver.fire(), 16);
    }
}
