/*
 * Opens the text input box over a 240x300 area with a prompt long enough to wrap, checks that it
 * paints white near the corner, then that only actions 25 and 26 report true.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextInputTest
{
    @BeforeClass
    public static void setUp()
    {
        Emulator.start();
    }

    /** Screens 6 and 9 leave the box only when handleAction answers true. */
    @Test
    public void onlySelectAndBackCloseTheBox()
    {
        TextInput.init(null, null, 240, 300);
        TextInput.open("A prompt long enough to be wrapped over more than one line of the box.", 0);
        Image image = Image.createImage(240, 300);
        TextInput.paint(image.getGraphics());
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 2, 2, 1, 1);
        assertEquals(0xffffff, corner[0] & 0xffffff);
        for (int action : new int[] {0, 21, 32, 23, 24})
        {
            assertFalse(TextInput.handleAction(action));
        }
        assertTrue(TextInput.handleAction(25));
        // Resetting between the two checks action 26 on its own rather than after 25.
        TextInput.reset();
        assertTrue(TextInput.handleAction(26));
    }
}
