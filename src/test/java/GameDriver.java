import javax.microedition.lcdui.Canvas;

/**
 * Runs the game headless in MicroEmulator and plays it by key presses, as a player would.
 */
final class GameDriver
{
    static final int OK = -6;
    static final int BACK = -7;

    private GameDriver()
    {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void bootToMainMenu() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "GloftFAF5"});
        waitScreen(14);
        press(fire());
        waitScreen(15);
        press(fire());
        waitScreen(16);
    }

    static GameScreen canvas()
    {
        return (GameScreen) BaseCanvas.display.getCurrent();
    }

    static int fire()
    {
        return canvas().getKeyCode(Canvas.FIRE);
    }

    static int key(int gameAction)
    {
        return canvas().getKeyCode(gameAction);
    }

    /** Presses and releases a key over a few frames. */
    static void press(int keyCode) throws Exception
    {
        int frame = BaseCanvas.frameCounter;
        canvas().keyPressed(keyCode);
        waitFrames(frame, 2);
        canvas().keyReleased(keyCode);
        waitFrames(BaseCanvas.frameCounter, 2);
    }

    static void waitFrames(int from, int count) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (BaseCanvas.frameCounter < from + count && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
    }

    /** A static field of the game, private ones included. */
    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The selected entry of the current menu level. */
    static int selection() throws Exception
    {
        return ((int[]) field("animFrames"))[(Integer) field("animIndex")];
    }

    /** Waits until the game shows screen, or fails after 30 seconds. */
    static void waitScreen(int screen) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.currentScreen != screen)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("screen " + GameScreen.currentScreen + ", expected " + screen);
            }
            Thread.sleep(10);
        }
    }
}
