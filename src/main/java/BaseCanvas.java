import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's superclass: the frame loop, key states, the off-screen buffer every screen draws on,
 * 12-bit fixed-point math, resource packs, text packs and the record store. All state is static;
 * the game runs one canvas.
 *
 * Formats (all numbers big-endian):
 * <ul>
 * <li>Pack ("/2", "/10", "/EN", ...): {@code u16 n; u8 type[n]; u32 offset[n + 1]; data}. Entry i
 * is the bytes from offset[i] to offset[i + 1], counted from the end of the header. Type 0 is raw
 * bytes, type 1 a short array ({@code u16 count; s16[count]}); types 2 to 5 are sounds (MIDI, WAV,
 * AMR, MP3; see getMimeType).</li>
 * <li>Text pack: a pack whose entry i is text set i: {@code u16 count; count x UTF string} (as
 * DataInputStream.readUTF reads them).</li>
 * <li>Record store: a store holds its data in record 1.</li>
 * </ul>
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    // Loop and time
    /** 0 while running; -1 ends the loop, then the MIDlet. */
    static int gameState = 0;
    /** True between hideNotify and showNotify. */
    static boolean suspended = false;
    /** Set when the canvas is shown again; the game takes it as a one-frame fast-forward. */
    static boolean shownFlag = false;
    /** Milliseconds since lastTick, measured before each frame. */
    static int frameTime = 0;
    static long lastTick = 0;
    /** Counts frames; screens use it for blinking. */
    static int frameCounter = 0;
    /** One second in the 12-bit fixed-point time unit. */
    static final int tickScale = 4096;
    private static final int framePeriod = 50;

    static MIDlet midlet;
    static Display display;

    // Keys: 1-4 up, down, left, right; 5 fire; 6-15 digits 0-9; 16 star; 17 pound; 18 and 19 the
    // left and right soft keys. 1 = pressed this frame, above 1 = held, -1 = released this frame.
    // Key events are recorded as they come and applied at the start of the next frame.
    static final byte[] keys = new byte[24];
    private static final boolean[] pressed = new boolean[24];
    private static final boolean[] released = new boolean[24];

    // Graphics
    static Graphics graphics;
    private static Image buffer;
    private static int alphaColor;

    // The logical view every screen draws into.
    static final int viewWidth = 240;
    static final int viewHeight = 300;
    static final int viewTop = 0;
    /** Wrap width of dialog text. */
    static final int textWidth = 240;

    // Fixed point: 4096 = 1.0; angles: 2048 units per turn.
    static final int fixedOne = 4096;
    static final int halfUnit = 2048;
    static final int fullCircle = 2048;
    static final int quarterTurn = 512;
    /** Pi in fixed point. */
    static final int angleScale = 12868;
    /** Gain of the greyscale filter for locked icons (0.5). */
    static final int brightness = 2048;
    /** Frame count used when a sheet has no animation of its own. */
    static final int defaultFrames = 2;
    private static final int[] sinTable = new int[quarterTurn + 1];
    static final Random rng = new Random();

    // Packs
    static int lastResourceType;
    private static String packName;
    private static byte[] section;
    private static int sectionPos;
    private static String[] texts = new String[0];

    // Flags of the animation painter.
    static int renderFlags;
    private static int setting;

    static
    {
        for (int i = 0; i <= quarterTurn; i++)
        {
            sinTable[i] = (int) Math.round(Math.sin(i * Math.PI / (2 * quarterTurn)) * fixedOne);
        }
    }

    BaseCanvas(Object midlet, Object display)
    {
        BaseCanvas.midlet = (MIDlet) midlet;
        BaseCanvas.display = (Display) display;
        setFullScreenMode(true);
        createBuffer();
    }

    /** The game's per-frame method: it updates the current screen and draws it on graphics. */
    abstract void updateFrame();

    public void startGame()
    {
        display.setCurrent(this);
        lastTick = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void resumeGame()
    {
        display.setCurrent(this);
    }

    public void run()
    {
        while (gameState != -1)
        {
            long start = System.currentTimeMillis();
            if (buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight())
            {
                createBuffer();
            }
            frameTime = suspended ? 0 : (int) (start - lastTick);
            advanceKeys();
            updateFrame();
            frameCounter++;
            repaint();
            serviceRepaints();
            long rest = framePeriod - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
        midlet.notifyDestroyed();
    }

    private void createBuffer()
    {
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify()
    {
        handleHide();
    }

    protected void showNotify()
    {
        handleShow();
    }

    /** Hide hook: stops the clock and drops the keys. */
    public void handleHide()
    {
        suspended = true;
        clearKeys();
    }

    /** Show hook: starts the clock again and asks for a full redraw. */
    public void handleShow()
    {
        suspended = false;
        shownFlag = true;
        clearKeys();
    }

    // Keys

    protected void keyPressed(int keyCode)
    {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down)
    {
        int index = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            index = keyCode - KEY_NUM0 + 6;
        }
        else if (keyCode == KEY_STAR)
        {
            index = 16;
        }
        else if (keyCode == KEY_POUND)
        {
            index = 17;
        }
        else if (keyCode == -6 || keyCode == -21)
        {
            index = 18;
        }
        else if (keyCode == -7 || keyCode == -22)
        {
            index = 19;
        }
        setKeyState(index, down);
        // A key that is also a game action (digit 4 is LEFT) sets both indices.
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        switch (action)
        {
            case UP:
                setKeyState(1, down);
                break;
            case DOWN:
                setKeyState(2, down);
                break;
            case LEFT:
                setKeyState(3, down);
                break;
            case RIGHT:
                setKeyState(4, down);
                break;
            case FIRE:
                setKeyState(5, down);
                break;
        }
    }

    private static void setKeyState(int index, boolean down)
    {
        if (index < 0)
        {
            return;
        }
        synchronized (keys)
        {
            if (down)
            {
                pressed[index] = true;
                released[index] = false;
            }
            else
            {
                released[index] = true;
            }
        }
    }

    /**
     * Moves every key on by one frame: a key pressed since the last frame reads 1 for this frame
     * (even when it was already let go), a held key counts up, and a release reads -1 for one
     * frame.
     */
    static void advanceKeys()
    {
        synchronized (keys)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if (pressed[i] && keys[i] <= 0)
                {
                    keys[i] = 1;
                }
                else if (released[i] && keys[i] > 0)
                {
                    keys[i] = -1;
                    released[i] = false;
                }
                else if (keys[i] > 0)
                {
                    if (keys[i] < 100)
                    {
                        keys[i]++;
                    }
                }
                else
                {
                    keys[i] = 0;
                    released[i] = false;
                }
                pressed[i] = false;
            }
        }
    }

    static boolean isKeyPressed(int key)
    {
        return keys[key] == 1;
    }

    static boolean isKeyDown(int key)
    {
        return keys[key] > 0;
    }

    static boolean isKeyReleased(int key)
    {
        return keys[key] == -1;
    }

    static void releaseKey(int key)
    {
        synchronized (keys)
        {
            keys[key] = 0;
            released[key] = false;
        }
    }

    static void clearKeys()
    {
        synchronized (keys)
        {
            for (int i = 0; i < keys.length; i++)
            {
                keys[i] = 0;
                pressed[i] = false;
                released[i] = false;
            }
        }
    }

    /** The first key pressed this frame, or -1. */
    static int getPressedKey()
    {
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == 1)
            {
                return i;
            }
        }
        return -1;
    }

    // Drawing

    static void setViewport(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    /** The ARGB colour of fillRectBlend. */
    static void setAlphaColor(int argb)
    {
        alphaColor = argb;
    }

    /** Fills a rectangle with the translucent colour of setAlphaColor. */
    static void fillRectBlend(Graphics g, int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++)
        {
            row[i] = alphaColor;
        }
        for (int j = 0; j < h; j++)
        {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** A checkerboard of two opaque colours with square cells. */
    static void drawPattern(int x, int y, int w, int h, int argbA, int argbB, int cell)
    {
        Graphics g = graphics;
        for (int cy = 0; cy < h; cy += cell)
        {
            for (int cx = 0; cx < w; cx += cell)
            {
                g.setColor(((cx + cy) / cell & 1) == 0 ? argbA : argbB);
                g.fillRect(x + cx, y + cy, Math.min(cell, w - cx), Math.min(cell, h - cy));
            }
        }
    }

    /** The checkerboard of drawPattern with translucent colours. */
    static void drawPatternBlend(int x, int y, int w, int h, int argbA, int argbB, int cell)
    {
        for (int cy = 0; cy < h; cy += cell)
        {
            for (int cx = 0; cx < w; cx += cell)
            {
                setAlphaColor(((cx + cy) / cell & 1) == 0 ? argbA : argbB);
                fillRectBlend(graphics, x + cx, y + cy, Math.min(cell, w - cx), Math.min(cell, h - cy));
            }
        }
    }

    /**
     * Graphics.drawRGB of the part inside the clip (MicroEmulator refuses pixels outside the
     * image); the last four arguments are always true, 0, -1, true and unused.
     */
    static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean processAlpha,
            boolean b2, int i3, int i4, boolean b5)
    {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top)
        {
            g.drawRGB(rgb, off + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, processAlpha);
        }
    }

    static Image createImage(int[] argb, int w, int h, boolean alpha)
    {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    static Image createImage(byte[] data, int off, int len)
    {
        return Image.createImage(data, off, len);
    }

    static void readPixels(Image img, int[] rgb, int off, int scan, int x, int y, int w, int h)
    {
        img.getRGB(rgb, off, scan, x, y, w, h);
    }

    /** Restarts the frame clock, so the work of a screen change is not counted as frame time. */
    static void restartFrameClock()
    {
        lastTick = System.currentTimeMillis();
    }

    static void setOption(int bit, boolean on)
    {
        if (on)
        {
            renderFlags |= 1 << bit;
        }
        else
        {
            renderFlags &= ~(1 << bit);
        }
    }

    static void applySetting(int id)
    {
        setting = id;
    }

    // Fixed point and angles

    static int fixedMul(int a, int b)
    {
        return (int) ((long) a * b >> 12);
    }

    static int fixedDivide(int a, int b)
    {
        return (int) (((long) a << 12) / b);
    }

    static int fixedToInt(int a)
    {
        return a >> 12;
    }

    /** The ratio b / a in fixed point. */
    static int computeScale(int a, int b)
    {
        return fixedDivide(b, a);
    }

    static boolean exceeds(int a, int b)
    {
        return a > b;
    }

    /**
     * The game's sine: angles count from the forward axis, so sin(a) is the forward component of
     * heading a, that is the sine of a quarter turn plus a (sin(0) = 1.0). Any int is accepted.
     */
    static int sin(int angle)
    {
        int a = (angle + quarterTurn) & (fullCircle - 1);
        if (a < quarterTurn)
        {
            return sinTable[a];
        }
        if (a < 2 * quarterTurn)
        {
            return sinTable[2 * quarterTurn - a];
        }
        if (a < 3 * quarterTurn)
        {
            return -sinTable[a - 2 * quarterTurn];
        }
        return -sinTable[fullCircle - a];
    }

    /** A random int from lo up to, not including, hi. */
    static int random(int lo, int hi)
    {
        if (hi <= lo)
        {
            return lo;
        }
        return lo + (rng.nextInt() & 0x7fffffff) % (hi - lo);
    }

    // Packs

    /** Makes name the current pack; its entries are read on demand. */
    static void openPack(String name)
    {
        closePack();
        packName = name;
    }

    /** Sounds come from "/9"; "/0" is opened like any pack. */
    static void openSoundPack(String name)
    {
        openPack(name);
    }

    /** Nothing reads font data from here: the fonts the game draws come from "/5". */
    static void loadFonts(String pack, int first, int last)
    {
        openPack(pack);
    }

    /** Ends sequential reading; the pack stays current, so whole entries can still be loaded. */
    static void closePack()
    {
        section = null;
        sectionPos = 0;
    }

    /** Starts sequential reading at the start of an entry of the current pack. */
    static void selectSection(int entry)
    {
        section = loadResource(entry);
        sectionPos = 0;
    }

    static int readByte()
    {
        return section[sectionPos++] & 255;
    }

    static int readShort()
    {
        int v = (section[sectionPos] & 255) << 8 | section[sectionPos + 1] & 255;
        sectionPos += 2;
        return v;
    }

    static int readInt()
    {
        int v = getInt(section, sectionPos);
        sectionPos += 4;
        return v;
    }

    static void skip(int byteCount)
    {
        sectionPos += byteCount;
    }

    /** The whole entry of the current pack; sets lastResourceType. */
    static byte[] loadResource(int entry)
    {
        return readPackEntry(packName, entry);
    }

    /** The entry decoded by its type: a short[] for type 1, else the bytes. */
    static Object getResource(int entry)
    {
        byte[] data = loadResource(entry);
        if (lastResourceType != 1)
        {
            return data;
        }
        short[] values = new short[(data[0] & 255) << 8 | data[1] & 255];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = readShortAt(data, 2 + 2 * i);
        }
        return values;
    }

    private static byte[] readPackEntry(String name, int entry)
    {
        InputStream stream = BaseCanvas.class.getResourceAsStream(name);
        if (stream == null)
        {
            throw new RuntimeException("missing pack " + name);
        }
        DataInputStream in = new DataInputStream(stream);
        try
        {
            int count = in.readUnsignedShort();
            byte[] types = new byte[count];
            in.readFully(types);
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++)
            {
                offsets[i] = in.readInt();
            }
            in.skipBytes(offsets[entry]);
            byte[] data = new byte[offsets[entry + 1] - offsets[entry]];
            in.readFully(data);
            lastResourceType = types[entry];
            return data;
        }
        catch (IOException e)
        {
            throw new RuntimeException(name + " " + entry + ": " + e);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    static String getMimeType(int type)
    {
        switch (type)
        {
            case 2:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            default:
                return "audio/mpeg";
        }
    }

    static byte readByteAt(byte[] b, int off)
    {
        return b[off];
    }

    static short readShortAt(byte[] b, int off)
    {
        return (short) ((b[off] & 255) << 8 | b[off + 1] & 255);
    }

    // Text packs

    /** Loads text set textSet of a text pack in place of the current one. */
    static void loadTextPack(String pack, int textSet)
    {
        byte[] data = readPackEntry(pack, textSet);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        try
        {
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++)
            {
                table[i] = in.readUTF();
            }
            texts = table;
        }
        catch (IOException e)
        {
            throw new RuntimeException(pack + " " + textSet + ": " + e);
        }
    }

    static void unloadTextPack()
    {
        texts = new String[0];
    }

    static String getText(int id)
    {
        return texts[id];
    }

    // Record store and byte codecs

    /** Record 1 of a store, or null when there is none. */
    static byte[] readRecord(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try
            {
                return rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Writes data as record 1 of a store, creating both as needed. */
    static void saveRecord(String store, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try
            {
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(data, 0, data.length);
                }
                else
                {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("save " + store + ": " + e);
        }
    }

    static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len)
    {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    static int getInt(byte[] b, int off)
    {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    static void putInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static long getLong(byte[] b, int off)
    {
        return (long) getInt(b, off) << 32 | getInt(b, off + 4) & 0xffffffffL;
    }

    static void writeLongTo(byte[] b, int off, long v)
    {
        putInt(b, off, (int) (v >> 32));
        putInt(b, off + 4, (int) v);
    }
}
