/*
 * Checks saving across two separate emulator processes that share one temporary home directory
 * with a file record store, and the pause menu after hiding during a race. The first process sets
 * gold to 4321 and leaves through the exit dialog; the second succeeds only if it boots with that
 * gold.
 */
import static org.junit.Assert.*;

import java.io.File;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Saving and starting again, hiding and showing the game, and exit.
 */
public class SaveTest
{
    /** Runs SaveTest.main in a new emulator with its record store in home; returns its exit code. */
    private static int runGame(File home, String step) throws Exception
    {
        // The child runs this class's main with the same Java and classpath, AWT headless, and
        // user.home set to the shared directory so the record store files persist between runs.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest", step).inheritIO().start();
        return p.waitFor();
    }

    /** The two emulator runs of progressSurvivesARestart. */
    public static void main(String[] args) throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--device",
            "org/microemu/device/large/device.xml", "GloftFAF5"});
        GameDriver.waitScreen(14);
        if (args[0].equals("save"))
        {
            GameScreen.gold = 4321;
            GameDriver.press(GameDriver.fire());
            GameDriver.waitScreen(15);
            GameDriver.press(GameDriver.fire());
            GameDriver.waitScreen(16);
            exitGame();
            System.exit(0);
        }
        // Reached only in the load step; the exit code carries the result, as the child process
        // cannot report a JUnit failure.
        System.exit(GameScreen.gold == 4321 ? 0 : 1);
    }

    private static void exitGame() throws Exception
    {
        GameDriver.moveTo(0, 6, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(17);
        // Here down then OK answers yes, where OK alone answers no and returns to the menu.
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        long end = System.currentTimeMillis() + 10000;
        while (BaseCanvas.gameState != -1 && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
        }
        assertEquals(-1, BaseCanvas.gameState);
    }

    @Test
    public void progressSurvivesARestart() throws Exception
    {
        File home = File.createTempFile("home", "");
        // Deleting the temp file and making a directory of the same name gives a fresh, unique
        // home.
        home.delete();
        home.mkdirs();
        assertEquals(0, runGame(home, "save"));
        assertEquals(0, runGame(home, "load"));
    }

    @Test
    public void hidingDuringARaceOpensThePauseMenuAndExitEndsTheGame() throws Exception
    {
        GameDriver.bootToMainMenu();
        GameDriver.startQuickRace();
        GameDriver.canvas().hideNotify();
        GameDriver.waitFrames(BaseCanvas.frameCounter, 3);
        GameDriver.canvas().showNotify();
        GameDriver.waitScreen(55);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitScreen(51);
    }
}
