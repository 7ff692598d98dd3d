/*
 * Checks SpriteSheet against small sheets built in memory: painting a frame and an animation frame
 * with palettes and flips, and measuring, drawing and wrapping text with a font. Images start
 * black, so a pixel reading 0 means nothing was drawn there, as where a palette entry equals KEY.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest
{
    private static final int KEY = 0x00FF00FF;
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int GREEN = 0x00FF00;
    private static final int WHITE = 0xFFFFFF;

    @BeforeClass
    public static void startEmulator()
    {
        Emulator.start();
    }

    /**
     * One 2x2 module {key, 1 / 2, 1}; frame 0 = module at (1, 0), frame 1 = module mirrored at
     * (0, 0); animation 0 = frame 0, then frame 1 moved by (2, 1) and flipped top-bottom.
     * Palette 0 = key, red, blue; palette 1 = key, green, white.
     */
    private static byte[] sheetBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 2});
        out.writeShort(2);
        out.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 0});
        out.write(new byte[] {1, 0, 0, 0, 0, 0, 1, 0});
        out.writeShort(1);
        out.write(new byte[] {2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 1, 2});
        out.write(new byte[] {2, 0, 3});
        // Only KEY lacks an opaque alpha byte; the other colours are written with alpha 0xFF.
        for (int c : new int[] {KEY, 0xFF000000 | RED, 0xFF000000 | BLUE, KEY, 0xFF000000 | GREEN, 0xFFFFFFFF})
        {
            out.writeInt(c);
        }
        out.write(new byte[] {0, 1, 2, 1});
        return bytes.toByteArray();
    }

    /**
     * A font: module 0 is a solid 2x3 glyph, module 1 a 1x1 transparent space; frames 0 and 1
     * hold them. Line height 3, line spacing 1, char spacing 1.
     */
    private static byte[] fontBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {1, 3, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 1, 0, 1});
        out.writeShort(2);
        out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
        out.write(new byte[] {1, 1, 0, 0, 0, 0, 0, 0});
        out.writeShort(0);
        out.write(new byte[] {1, 0, 2});
        out.writeInt(KEY);
        out.writeInt(0xFFFFFFFF);
        out.write(new byte[] {1, 1, 1, 1, 1, 1, 0});
        out.write(new byte[] {3, 1, 1});
        return bytes.toByteArray();
    }

    private static Image blackImage()
    {
        Image image = Image.createImage(16, 16);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 16);
        return image;
    }

    private static int rgb(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so the assertions compare plain RGB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void drawsFramesAndAnimationFramesWithPalettesAndFlips() throws IOException
    {
        SpriteSheet sheet = new SpriteSheet();
        byte[] data = sheetBytes();
        // Prefixing three bytes and loading from offset 3 checks that load reads from its offset,
        // not from the start of the array.
        byte[] shifted = new byte[data.length + 3];
        System.arraycopy(data, 0, shifted, 3, data.length);
        sheet.load(shifted, 3);

        Image image = blackImage();
        sheet.setPalette(1);
        sheet.paintFrame(image.getGraphics(), 0, 5, 5, 1, 0, 0);
        // With palette 1, row 5 shows green then background and row 6 green then white: the
        // module's columns are reversed compared with its data rows, key, 1 and 2, 1.
        assertEquals(GREEN, rgb(image, 2, 5));
        assertEquals(0, rgb(image, 3, 5));
        assertEquals(GREEN, rgb(image, 2, 6));
        assertEquals(WHITE, rgb(image, 3, 6));
        assertEquals(0, rgb(image, 4, 5));

        image = blackImage();
        sheet.setPalette(0);
        sheet.paintAnimFrame(image.getGraphics(), 0, 1, 5, 5, 0, 0, 0);
        // With palette 0, row 4 reads red, blue and row 5 red, background, which is the mirrored
        // module of frame 1 turned upside down by the animation's flip.
        assertEquals(RED, rgb(image, 7, 4));
        assertEquals(BLUE, rgb(image, 8, 4));
        assertEquals(RED, rgb(image, 7, 5));
        assertEquals(0, rgb(image, 8, 5));
        assertEquals(0, rgb(image, 7, 6));
    }

    @Test
    public void fontMeasuresAndDrawsText() throws IOException
    {
        SpriteSheet font = new SpriteSheet();
        font.load(fontBytes(), 0);
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['A'] = 0;
        map[' '] = 1;
        font.setCharMap(map);

        font.measure("AA A", null);
        // Glyph 2, space 1 and three gaps of 1: 2 + 1 + 2 + 1 + 1 + 1 + 2 = 10.
        assertEquals(10, SpriteSheet.textWidth);

        Image image = blackImage();
        font.drawString(image.getGraphics(), "AA\nA", 10, 1, Graphics.TOP | Graphics.HCENTER);
        // The width is that of the widest line, AA, 2 + 1 + 2 = 5; centred on x 10 it starts at 8,
        // so the glyphs cover x 8-9 and 11-12, rows 1 to 3.
        assertEquals(5, SpriteSheet.textWidth);
        assertEquals(WHITE, rgb(image, 8, 1));
        assertEquals(WHITE, rgb(image, 9, 3));
        assertEquals(0, rgb(image, 10, 1));
        assertEquals(WHITE, rgb(image, 12, 3));
        assertEquals(0, rgb(image, 9, 4));
        // Row 4 is the line spacing; the second line starts at row 5, and its single 2-wide glyph,
        // centred, covers x 9-10.
        assertEquals(WHITE, rgb(image, 9, 5));
        assertEquals(WHITE, rgb(image, 10, 7));
        assertEquals(0, rgb(image, 11, 5));

        // AA alone is 5 wide, within 6, while the whole string is 13.
        assertEquals(2, font.layout("AA AA", 6, false)[0]);
    }
}
