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

    /** From the main menu, starts a quick race and waits for the race screen. */
    static void startQuickRace() throws Exception
    {
        moveTo(0, 0, Canvas.UP);
        press(OK);
        waitScreen(26);
        pressUntil(fire(), 51);
    }

    /** Types the main menu's cheat code: left, left, right, right, left. */
    static void enterCheatCode() throws Exception
    {
        int left = key(Canvas.LEFT);
        int right = key(Canvas.RIGHT);
        for (int code : new int[] {left, left, right, right, left})
        {
            press(code);
        }
    }

    /** From the garage hub, opens the upgrades, the first slot and its first item. */
    static void openFirstUpgrade() throws Exception
    {
        moveTo(-1, 1, Canvas.DOWN);
        press(OK);
        waitScreen(30);
        moveTo(-1, 0, Canvas.RIGHT);
        press(OK);
        waitScreen(31);
        press(key(Canvas.DOWN));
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

    /** Presses keyCode until the game shows screen, at most 200 times. */
    static void pressUntil(int keyCode, int screen) throws Exception
    {
        for (int i = 0; i < 200 && GameScreen.currentScreen != screen; i++)
        {
            press(keyCode);
        }
        waitScreen(screen);
    }

    /**
     * Moves the choice in menuChoices[slot] (slot -1: the current menu level's) to item with the
     * key of gameAction, at most 30 steps.
     */
    static void moveTo(int slot, int item, int gameAction) throws Exception
    {
        for (int i = 0; i < 30 && choice(slot) != item; i++)
        {
            press(key(gameAction));
        }
        assertChoice(slot, item);
    }

    private static int choice(int slot) throws Exception
    {
        return slot < 0 ? selection() : ((int[]) field("menuChoices"))[slot];
    }

    private static void assertChoice(int slot, int item) throws Exception
    {
        if (choice(slot) != item)
        {
            throw new AssertionError("choice " + choice(slot) + ", expected " + item);
        }
    }

    /**
     * Whether the off-screen buffer shows anything but one colour in the rectangle within 5
     * seconds. The buffer is read while the game draws, so it is sampled until a frame is caught.
     */
    static boolean drawsIn(int x, int y, int w, int h) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            int[] pixels = bufferPixels(x, y, w, h);
            for (int pixel : pixels)
            {
                if (pixel != pixels[0])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the off-screen buffer shows pixels of colour on at least three rows, and as many on
     * the bottom row as on the top one: a quad that widens towards the viewer, not a triangle
     * standing on its tip.
     */
    static boolean showsWideningQuad(int colour) throws Exception
    {
        int[] pixels = bufferPixels(0, 0, 240, 300);
        int top = -1;
        int bottom = -1;
        int[] counts = new int[300];
        for (int i = 0; i < pixels.length; i++)
        {
            if (pixels[i] == colour)
            {
                bottom = i / 240;
                top = top < 0 ? bottom : top;
                counts[bottom]++;
            }
        }
        return top >= 0 && bottom - top >= 2 && counts[bottom] >= counts[top];
    }

    /** The off-screen buffer's pixels in the rectangle, as the game has drawn them so far. */
    private static int[] bufferPixels(int x, int y, int w, int h) throws Exception
    {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("buffer");
        f.setAccessible(true);
        int[] pixels = new int[w * h];
        ((javax.microedition.lcdui.Image) f.get(null)).getRGB(pixels, 0, w, x, y, w, h);
        return pixels;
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
        return ((int[]) field("menuChoices"))[(Integer) field("menuDepth")];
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
