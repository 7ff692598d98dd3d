/*
 * Drives the garage's car dealer by key presses against one emulator booted once for the class, so
 * each test first returns to the main menu before reopening the dealer. Tests set gold, carStates
 * and upgradeStates directly, then check what buying or choosing changes in those arrays and in
 * the saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The garage's car dealer and upgrades, played by key presses.
 */
public class GarageTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        GameDriver.bootToMainMenu();
    }

    /** Opens the car dealer from the main menu's garage. */
    @Before
    public void openDealer() throws Exception
    {
        // A test may end on any garage screen; pressing back until screen 16 gives every test the
        // same start.
        GameDriver.pressUntil(GameDriver.BACK, 16);
        GameDriver.moveTo(0, 2, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(36);
        // Slot -1 reads the garage hub's own menu level, whose entry 0 leads to the dealer, screen
        // 40.
        GameDriver.moveTo(-1, 0, Canvas.UP);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(40);
    }

    /** Browses left to car, the last cars being for sale, and confirms it. */
    private static void chooseCar(int car) throws Exception
    {
        GameDriver.moveTo(-1, car, Canvas.LEFT);
        GameDriver.press(GameDriver.OK);
    }

    @Test
    public void buyingACarTakesItsPriceAndSavesIt() throws Exception
    {
        // 60000 less the 10000 left gives a price of 50000 for car 14, and the same 10000 must
        // also be stored in record F5.
        GameScreen.gold = 60000;
        chooseCar(14);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        assertEquals(1, ((byte[]) GameDriver.field("carStates"))[14]);
        assertEquals(10000, GameScreen.gold);
        assertEquals(10000L, BaseCanvas.getLong(BaseCanvas.readRecord("F5"), SaveLayout.offsetGold));
    }

    @Test
    public void aCarCostingMoreThanTheMoneyIsNotSold() throws Exception
    {
        GameScreen.gold = 100;
        chooseCar(13);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        assertEquals(0, ((byte[]) GameDriver.field("carStates"))[13]);
        assertEquals(100, GameScreen.gold);
    }

    @Test
    public void theChosenOwnedBikeIsTheOneTheUpgradesFit() throws Exception
    {
        ((byte[]) GameDriver.field("carStates"))[12] = 1;
        ((byte[][][]) GameDriver.field("upgradeStates"))[0][0][12] = 1;
        chooseCar(12);
        GameDriver.waitScreen(36);
        assertEquals(12, GameDriver.field("selectedCar"));
        GameDriver.openFirstUpgrade();
        GameDriver.press(GameDriver.OK);
        assertEquals(1, ((byte[][]) GameDriver.field("levelData"))[12][0]);
    }
}
