/*
 * Walks the main menu and the screens it leads to with one emulator booted for the whole class,
 * pressing back to screen 16 before each test. Tests check screen numbers, toggled flags, help
 * page wrap-around, the exit dialog, and that a progress reset clears cheat money both in memory
 * and in record F5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens it leads to, played by key presses.
 */
public class MenuTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        GameDriver.bootToMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception
    {
        GameDriver.pressUntil(GameDriver.BACK, 16);
    }

    /** Moves the main-menu cursor to item and confirms it. */
    private static void open(int item) throws Exception
    {
        // Slot 0 holds the main menu's cursor; moveTo fails the test if 30 presses of down do not
        // reach item.
        GameDriver.moveTo(0, item, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
    }

    @Test
    public void optionsToggleSoundAndUnitsAndSaveTheUnits() throws Exception
    {
        open(4);
        GameDriver.waitScreen(18);
        boolean sound = GameScreen.soundOn;
        // The options cursor starts on sound, so OK toggles it; the entry below toggles
        // extraLatin.
        GameDriver.press(GameDriver.OK);
        assertEquals(!sound, GameScreen.soundOn);
        boolean units = GameScreen.extraLatin;
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        assertEquals(!units, GameScreen.extraLatin);
        // Byte 1 of record F5 holds the new setting: 1 when extraLatin is now on, 0 when off.
        assertEquals(units ? 0 : 1, BaseCanvas.readRecord("F5")[1]);
    }

    @Test
    public void statisticsAndCreditsOpenFromOptionsAndBackReturns() throws Exception
    {
        open(4);
        GameDriver.waitScreen(18);
        // Two presses of down reach the third options entry, which opens screen 37; entry 3 below
        // it opens screen 20.
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(37);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(18);
        GameDriver.moveTo(0, 3, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(20);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(18);
    }

    @Test
    public void helpPagesTurnWithLeftAndRight() throws Exception
    {
        open(5);
        GameDriver.waitScreen(19);
        int page = GameDriver.selection();
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        assertEquals(page + 1, GameDriver.selection());
        GameDriver.press(GameDriver.key(Canvas.LEFT));
        // From page + 1, one left returns to page and the second wraps to the last help page,
        // which holds only when page is the first one, 0.
        GameDriver.press(GameDriver.key(Canvas.LEFT));
        assertEquals(((int[]) GameDriver.field("helpPageTexts")).length - 1, GameDriver.selection());
    }

    @Test
    public void extrasOpenBothBrowsersAndBackLeavesThem() throws Exception
    {
        open(3);
        GameDriver.waitScreen(46);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(47);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(46);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(48);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitScreen(46);
    }

    @Test
    public void exitAnsweredNoReturnsToTheMenu() throws Exception
    {
        open(6);
        GameDriver.waitScreen(17);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(16);
    }

    @Test
    public void cheatMoneyIsWipedByResetProgress() throws Exception
    {
        // The cheat is typed with the cursor on exit, item 6; the following fire both sets gold to
        // ten million and opens the exit dialog, screen 17, which OK then answers with no.
        GameDriver.moveTo(0, 6, Canvas.DOWN);
        GameDriver.enterCheatCode();
        GameDriver.press(GameDriver.fire());
        assertEquals(10000000L, GameScreen.gold);
        GameDriver.waitScreen(17);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(16);
        open(4);
        GameDriver.waitScreen(18);
        // Options entry 4 opens the reset confirmation, screen 29; down then OK answers yes and
        // returns to options.
        GameDriver.moveTo(0, 4, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(29);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(18);
        assertEquals(0L, GameScreen.gold);
        assertEquals(0L, BaseCanvas.getLong(BaseCanvas.readRecord("F5"), SaveLayout.offsetGold));
    }
}
