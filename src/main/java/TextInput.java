import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The modal text box of screens 4/6 and 8/9. Screen 4 opens it with a prompt, screen 8 shows the
 * last one again, and screens 6 and 9 paint it every frame and pass it one action code. It shows
 * the prompt wrapped to the box width; up and down scroll it a line at a time, and select or back
 * closes it. The game reads no result from it.
 */
final class TextInput
{
    private static final int ACTION_UP = 21;
    private static final int ACTION_DOWN = 32;
    private static final int ACTION_SELECT = 25;
    private static final int ACTION_BACK = 26;
    private static final int MARGIN = 8;

    private static int width;
    private static int height;
    private static Font font;
    private static String[] lines = new String[0];
    private static int firstLine;

    private TextInput()
    {
    }

    /**
     * Sets the size of the box, which is drawn from the top-left corner of the game's buffer. The
     * MIDlet and the canvas are not needed by this plain box.
     */
    static void init(Object midlet, Canvas canvas, int w, int h)
    {
        width = w;
        height = h;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Shows prompt from its first line. mode 0, the only one the game uses, is this plain box.
     */
    static void open(String prompt, int mode)
    {
        lines = wrap(prompt == null ? "" : prompt, width - 2 * MARGIN);
        firstLine = 0;
    }

    /**
     * Shows the last prompt again from its first line.
     */
    static void reset()
    {
        firstLine = 0;
    }

    static void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawRect(2, 2, width - 5, height - 5);
        g.setFont(font);
        int y = MARGIN;
        for (int i = firstLine; i < lines.length && i < firstLine + visibleLines(); i++)
        {
            g.drawString(lines[i], MARGIN, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    /**
     * Scrolls on up and down. Returns true on select or back, when the box is done; any other
     * action returns false.
     */
    static boolean handleAction(int action)
    {
        if (action == ACTION_SELECT || action == ACTION_BACK)
        {
            return true;
        }
        if (action == ACTION_UP && firstLine > 0)
        {
            firstLine--;
        }
        else if (action == ACTION_DOWN && firstLine + visibleLines() < lines.length)
        {
            firstLine++;
        }
        return false;
    }

    private static int visibleLines()
    {
        return (height - 2 * MARGIN) / font.getHeight();
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces and at line breaks. A word wider
     * than maxWidth gets a line of its own.
     */
    private static String[] wrap(String text, int maxWidth)
    {
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end)
            {
                int space = text.indexOf(' ', pos);
                int wordEnd = space < 0 || space > end ? end : space;
                String word = text.substring(pos, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > maxWidth)
                {
                    result.addElement(line);
                    line = word;
                }
                else
                {
                    line = joined;
                }
                pos = wordEnd + 1;
            }
            result.addElement(line);
            start = end + 1;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
