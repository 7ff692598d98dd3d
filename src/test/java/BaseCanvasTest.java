/*
 * Tests BaseCanvas's pack reading, text packs, key states, fixed-point math and record storage
 * against the headless emulator. setUp writes two pack files into the test class path once, before
 * any test, and each pack test opens one by name. The key test drives a throwaway BaseCanvas
 * subclass whose updateFrame does nothing, so only the key bookkeeping runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseCanvasTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        // Starts the emulator first because the key test builds a Canvas and the record test uses
        // record stores.
        Emulator.start();
        // Entry 0: bytes 1..9 and an int; entry 1: a short array; entry 2: raw bytes.
        writePack("/testpack", new int[] {0, 1, 0}, new byte[][] {
            {(byte) 200, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xfe, 9, 0, 0, 1, 0},
            {0, 3, 0, 7, (byte) 0xff, (byte) 0xff, 1, 0},
            {42}});
        // Both entries of the text pack have type 0 and hold strings written by texts: "menu"
        // alone, then "race" and "lap".
        writePack("/testtext", new int[] {0, 0}, new byte[][] {texts("menu"), texts("race", "lap")});
    }

    private static byte[] texts(String... values) throws Exception
    {
        // Builds a count-prefixed string entry: a big-endian short count, then each string in
        // DataOutputStream's modified UTF-8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(values.length);
        for (String value : values)
        {
            out.writeUTF(value);
        }
        return bytes.toByteArray();
    }

    /** Writes a pack in BaseCanvas' format to the test class path. */
    private static void writePack(String name, int[] types, byte[][] entries) throws Exception
    {
        // The pack goes into the root of the test class path, and the leading slash is stripped
        // from the name.
        File file = new File(new File(BaseCanvasTest.class.getResource("/").toURI()), name.substring(1));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            // Writes a short entry count, then one type byte per entry, then count + 1 int offsets
            // that start at 0 and end at each entry's end. For /testpack, entry sizes 13, 8 and 1
            // give offsets 0, 13, 21, 22.
            out.writeShort(entries.length);
            for (int type : types)
            {
                out.writeByte(type);
            }
            int offset = 0;
            out.writeInt(0);
            for (byte[] entry : entries)
            {
                out.writeInt(offset += entry.length);
            }
            for (byte[] entry : entries)
            {
                out.write(entry);
            }
        }
    }

    @Test
    public void packReadsEntriesSequentiallyAndAfterClose()
    {
        // Reads entry 2 before entry 0, so sections can be selected out of order.
        BaseCanvas.openPack("/testpack");
        BaseCanvas.selectSection(2);
        assertEquals(42, BaseCanvas.readByte());
        BaseCanvas.selectSection(0);
        // Byte 200 comes back as 200, and ff fe comes back as 0xfffe, so readByte and readShort
        // are expected to return unsigned values.
        assertEquals(200, BaseCanvas.readByte());
        assertEquals(0x0102, BaseCanvas.readShort());
        BaseCanvas.skip(3);
        assertEquals(0xfffe, BaseCanvas.readShort());
        assertEquals(9, BaseCanvas.readByte());
        // The bytes 0, 0, 1, 0 are read big-endian, giving 256.
        assertEquals(256, BaseCanvas.readInt());
        BaseCanvas.closePack();
        // Closing twice must not throw, and loadResource must still read entry 2 after the pack is
        // closed.
        BaseCanvas.closePack();
        assertArrayEquals(new byte[] {42}, BaseCanvas.loadResource(2));
        assertEquals(0, BaseCanvas.lastResourceType);
    }

    @Test
    public void typedEntryDecodesToShorts()
    {
        BaseCanvas.openPack("/testpack");
        // The type 1 entry is expected to start with its element count (0, 3), followed by 7, -1
        // and 256 as big-endian shorts.
        assertArrayEquals(new short[] {7, -1, 256}, (short[]) BaseCanvas.getResource(1));
        assertEquals(1, BaseCanvas.lastResourceType);
        assertTrue(BaseCanvas.getResource(2) instanceof byte[]);
    }

    @Test
    public void textPackReplacesTheLoadedSet()
    {
        BaseCanvas.openPack("/testpack");
        BaseCanvas.loadTextPack("/testtext", 1);
        assertEquals("lap", BaseCanvas.getText(1));
        BaseCanvas.loadTextPack("/testtext", 0);
        assertEquals("menu", BaseCanvas.getText(0));
        // After two text packs are loaded, entry 2 of /testpack is still expected to be one byte
        // long.
        assertEquals(1, BaseCanvas.loadResource(2).length);
    }

    @Test
    public void keysArePressedThenHeldThenReleased()
    {
        BaseCanvas canvas = new BaseCanvas(null, null)
        {
            void updateFrame()
            {
            }
        };
        BaseCanvas.clearKeys();
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyPressed(Canvas.KEY_NUM4);
        // A press is not visible until advanceKeys runs, so the first frame's state comes only
        // from the next advance.
        assertEquals(-1, BaseCanvas.getPressedKey());
        BaseCanvas.advanceKeys();
        assertEquals(3, BaseCanvas.getPressedKey());
        assertTrue(BaseCanvas.isKeyPressed(10));
        BaseCanvas.advanceKeys();
        assertFalse(BaseCanvas.isKeyPressed(10));
        assertTrue(BaseCanvas.isKeyDown(10));
        canvas.keyReleased(Canvas.KEY_NUM4);
        assertTrue(BaseCanvas.isKeyDown(10));
        BaseCanvas.advanceKeys();
        // After keyReleased, the key is still expected to be down until the next advance turns it
        // into a release.
        assertTrue(BaseCanvas.isKeyReleased(10));
        BaseCanvas.advanceKeys();
        assertEquals(0, BaseCanvas.keys[10]);

        // A tap between two frames still shows as one frame of press, then one of release.
        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        BaseCanvas.advanceKeys();
        assertTrue(BaseCanvas.isKeyPressed(19));
        BaseCanvas.advanceKeys();
        assertTrue(BaseCanvas.isKeyReleased(19));
        BaseCanvas.releaseKey(19);
        BaseCanvas.advanceKeys();
        assertEquals(0, BaseCanvas.keys[19]);
    }

    @Test
    public void fixedPointAndSine()
    {
        // 4096 stands for 1.0, so 3.0 × 0.5 gives 1.5, which is 6144.
        assertEquals(6144, BaseCanvas.fixedMul(4096 * 3, 2048));
        assertEquals(-6144, BaseCanvas.fixedMul(-4096 * 3, 2048));
        assertEquals(2048, BaseCanvas.fixedDivide(1, 2));
        // -1 in fixed point is expected to become -1, not 0, so conversion rounds toward negative
        // infinity.
        assertEquals(-1, BaseCanvas.fixedToInt(-1));
        assertEquals(4096, BaseCanvas.sin(0));
        assertEquals(0, BaseCanvas.sin(BaseCanvas.quarterTurn));
        assertEquals(4096, BaseCanvas.sin(BaseCanvas.quarterTurn - BaseCanvas.fullCircle / 4));
        // These three checks cover the sine table's symmetry, its period of fullCircle, and the
        // sign flip half a circle away.
        assertEquals(BaseCanvas.sin(-100), BaseCanvas.sin(100));
        assertEquals(BaseCanvas.sin(100), BaseCanvas.sin(100 + BaseCanvas.fullCircle));
        assertEquals(-BaseCanvas.sin(100), BaseCanvas.sin(BaseCanvas.fullCircle / 2 + 100));
    }

    @Test
    public void recordRoundTripsAndMissingIsNull()
    {
        assertNull(BaseCanvas.readRecord("nothing"));
        byte[] data = new byte[12];
        BaseCanvas.putInt(data, 0, -5);
        // -3000000000 lies outside the int range, so the round trip checks all 64 bits of the
        // long.
        BaseCanvas.writeLongTo(data, 4, -3000000000L);
        BaseCanvas.saveRecord("test", data);
        // Saves twice under the same name, so a second save of an existing record must succeed.
        BaseCanvas.saveRecord("test", data);
        byte[] back = BaseCanvas.readRecord("test");
        assertEquals(-5, BaseCanvas.getInt(back, 0));
        assertEquals(-3000000000L, BaseCanvas.getLong(back, 4));
    }
}
