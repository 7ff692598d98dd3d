import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * A first career: the name typed on the keypad, the story, the race (won with the cheat key), the
 * earnings, experience and unlock pages, and the stage map; then an upgrade that the race's
 * money unlocked is bought in the garage.
 */
public class CareerTest
{
    @Test
    public void firstCareerRaceIsWonPaidSavedAndLeadsToTheStageMap() throws Exception
    {
        GameDriver.bootToMainMenu();
        GameDriver.enterCheatCode();
        GameDriver.moveTo(0, 1, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(35);
        GameDriver.press(Canvas.KEY_NUM2);
        GameDriver.press(Canvas.KEY_NUM3);
        GameDriver.press(GameDriver.OK);
        assertEquals("ad", GameDriver.field("playerName"));
        GameDriver.pressUntil(GameDriver.fire(), 26);
        GameDriver.pressUntil(GameDriver.fire(), 51);
        GameDriver.pressUntil(GameDriver.fire(), 22);
        assertTrue("the earnings rows are drawn", GameDriver.drawsIn(10, 100, 220, 160));
        GameDriver.pressUntil(GameDriver.fire(), 38);
        assertTrue(GameScreen.gold > 0);
        assertTrue((Integer) GameDriver.field("baseScore") > 0);
        assertEquals(GameScreen.gold, BaseCanvas.getLong(BaseCanvas.readRecord("F5"), SaveLayout.offsetGold));

        GameDriver.pressUntil(GameDriver.BACK, 16);
        GameDriver.moveTo(0, 2, Canvas.DOWN);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitScreen(36);
        GameDriver.openFirstUpgrade();
        long gold = GameScreen.gold;
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        GameDriver.press(GameDriver.OK);
        byte[][][] parts = (byte[][][]) GameDriver.field("upgradeStates");
        assertEquals(1, parts[0][0][(Integer) GameDriver.field("selectedCar")]);
        assertTrue(GameScreen.gold < gold);
    }
}
