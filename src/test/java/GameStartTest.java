import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest
{
    @Test
    public void midletStartsTheGameOnItsCanvas() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "GloftFAF5"});
        long end = System.currentTimeMillis() + 20000;
        while (!(BaseCanvas.display != null && BaseCanvas.display.getCurrent() instanceof GameScreen)
            && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertTrue(BaseCanvas.display.getCurrent() instanceof GameScreen);
        assertEquals(1, GameScreen.currentScreen);
    }
}
