import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (bitmaps), frames built of modules, animations of frames, and palettes.
 * A font is an ordinary sheet whose frames are glyphs, picked through a char map.
 *
 * Sheet format "SPR1", big-endian, read from data[off..]:
 * <pre>
 * u8  version = 1
 * u8  flags             bit0 INDEXED: palettes and module pixels follow the animations
 *                       bit1 FONT: a metrics block ends the sheet
 * u16 M                 modules, at most 256
 *   M x { u8 type, u16 x, u16 y, u16 w, u16 h }
 *                       type 0 is a bitmap; any other type has no pixels and draws nothing.
 *                       x, y: the module's rectangle in the atlas image (0 for INDEXED sheets)
 * u16 F                 frames
 *   F x { u8 K, K x { u8 module, s16 dx, s16 dy, u8 flags },
 *         u8 P, P x { s16 px, s16 py } }
 *                       module flags: bit0 mirrors the module left-right, bit1 top-bottom, each
 *                       within its own rectangle. P = 0 means the frame has no points.
 * u16 A                 animations
 *   A x { u8 N, N x { u16 frame, u8 time, s16 dx, s16 dy, u8 flags } }
 *                       time in 40 ms ticks, 0 = stay on this frame; dx, dy, flags as for a module
 * if INDEXED:
 *   u8  C               palettes, at least 1
 *   u16 N               colours per palette, at most 256
 *   C x N x s32         ARGB colours; the transparent colour is exactly 0x00FF00FF
 *   for each module of type 0: w * h x u8 colour index, row by row
 * if FONT:
 *   u8 lineHeight, u8 lineSpacing, s8 charSpacing
 * </pre>
 * A sheet without INDEXED takes its pixels from an atlas image given to load. Flags of a draw call
 * mirror the whole frame around its origin (bit0 left-right, bit1 top-bottom) and are XORed with
 * the module flags. A glyph advances the pen by its frame width plus charSpacing.
 */
final class SpriteSheet
{
    /** The colour of transparent pixels. */
    private static final int TRANSPARENT = 0x00FF00FF;
    /** Draw-region transform for flags 0 to 3 (none, mirror, flip top-bottom, both). */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** Buffer that decodeModule writes to; the game allocates it. */
    static int[] pixelBuffer;
    /** Width of the widest line of the last measured or drawn text. */
    static int textWidth;
    /** The last result of layout: [0] = line count, then start and end of each line. */
    static short[] lastLayout;

    int paletteCount;
    /** Colours per palette, [palette][index]. */
    int[][] palettes;
    /** Colour indices per module, row by row; null for a sheet that draws from an atlas image. */
    byte[][] indexedPixels;
    /** Images built from indexedPixels, [palette][module]; an entry is null until it is drawn. */
    Image[][] moduleImages;
    /** The atlas image per palette, or null for an indexed sheet. */
    Image[] paletteImages;
    int[] moduleX;
    int[] moduleY;
    int[] moduleWidth;
    int[] moduleHeight;
    /** First index of a frame's modules in the frameModule arrays; entry F ends the last frame. */
    int[] frameModuleStart;
    byte[] frameModules;
    int[] frameModuleX;
    int[] frameModuleY;
    byte[] frameModuleFlags;
    /** Line height of a font in pixels; callers may change it until resetLineHeight. */
    int lineHeight;

    private byte[] moduleTypes;
    private int[][] framePoints;
    /** Left, top, right, bottom of each frame, four entries per frame. */
    private int[] frameRects;
    private int[] animStart;
    private int[] animFrames;
    private int[] animTimes;
    private int[] animX;
    private int[] animY;
    private int[] animFlags;
    private int palette;
    private int defaultLineHeight;
    private int lineSpacing;
    private int charSpacing;
    private short[] charMap;

    /** Loads an indexed sheet from data[off..]. */
    void load(byte[] data, int off)
    {
        load(data, off, null);
    }

    /**
     * Loads a sheet from data[off..]. When atlas is not null, the modules are rectangles of it.
     */
    void load(byte[] data, int off, Image atlas)
    {
        try
        {
            read(new DataInputStream(new ByteArrayInputStream(data, off, data.length - off)));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("bad sheet data");
        }
        if (atlas != null)
        {
            paletteImages = new Image[] {atlas};
        }
        moduleImages = new Image[paletteCount][moduleWidth.length];
        palette = 0;
    }

    private void read(DataInputStream in) throws IOException
    {
        if (in.readUnsignedByte() != 1)
        {
            throw new IOException();
        }
        int flags = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        moduleTypes = new byte[count];
        moduleX = new int[count];
        moduleY = new int[count];
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        for (int m = 0; m < count; m++)
        {
            moduleTypes[m] = in.readByte();
            moduleX[m] = in.readUnsignedShort();
            moduleY[m] = in.readUnsignedShort();
            moduleWidth[m] = in.readUnsignedShort();
            moduleHeight[m] = in.readUnsignedShort();
        }
        count = in.readUnsignedShort();
        frameModuleStart = new int[count + 1];
        framePoints = new int[count][];
        frameRects = new int[count * 4];
        byte[] modules = new byte[256];
        int[] xs = new int[256];
        int[] ys = new int[256];
        byte[] flagBytes = new byte[256];
        int used = 0;
        for (int f = 0; f < count; f++)
        {
            frameModuleStart[f] = used;
            int moduleCount = in.readUnsignedByte();
            if (used + moduleCount > modules.length)
            {
                int size = (used + moduleCount) * 2;
                modules = copy(modules, size);
                flagBytes = copy(flagBytes, size);
                xs = copy(xs, size);
                ys = copy(ys, size);
            }
            for (int i = 0; i < moduleCount; i++, used++)
            {
                modules[used] = in.readByte();
                xs[used] = in.readShort();
                ys[used] = in.readShort();
                flagBytes[used] = in.readByte();
                int m = modules[used] & 0xFF;
                int rectBase = f * 4;
                int right = xs[used] + moduleWidth[m];
                int bottom = ys[used] + moduleHeight[m];
                if (i == 0 || xs[used] < frameRects[rectBase])
                {
                    frameRects[rectBase] = xs[used];
                }
                if (i == 0 || ys[used] < frameRects[rectBase + 1])
                {
                    frameRects[rectBase + 1] = ys[used];
                }
                if (i == 0 || right > frameRects[rectBase + 2])
                {
                    frameRects[rectBase + 2] = right;
                }
                if (i == 0 || bottom > frameRects[rectBase + 3])
                {
                    frameRects[rectBase + 3] = bottom;
                }
            }
            int pointCount = in.readUnsignedByte();
            if (pointCount > 0)
            {
                framePoints[f] = new int[pointCount * 2];
                for (int i = 0; i < pointCount * 2; i++)
                {
                    framePoints[f][i] = in.readShort();
                }
            }
        }
        frameModuleStart[count] = used;
        frameModules = copy(modules, used);
        frameModuleX = copy(xs, used);
        frameModuleY = copy(ys, used);
        frameModuleFlags = copy(flagBytes, used);

        count = in.readUnsignedShort();
        animStart = new int[count + 1];
        int[][] steps = new int[count][];
        used = 0;
        for (int a = 0; a < count; a++)
        {
            int stepCount = in.readUnsignedByte();
            steps[a] = new int[stepCount * 5];
            for (int i = 0; i < stepCount * 5; i += 5)
            {
                steps[a][i] = in.readUnsignedShort();
                steps[a][i + 1] = in.readUnsignedByte();
                steps[a][i + 2] = in.readShort();
                steps[a][i + 3] = in.readShort();
                steps[a][i + 4] = in.readUnsignedByte();
            }
            animStart[a] = used;
            used += stepCount;
        }
        animStart[count] = used;
        animFrames = new int[used];
        animTimes = new int[used];
        animX = new int[used];
        animY = new int[used];
        animFlags = new int[used];
        for (int a = 0; a < count; a++)
        {
            for (int i = 0, j = animStart[a]; i < steps[a].length; i += 5, j++)
            {
                animFrames[j] = steps[a][i];
                animTimes[j] = steps[a][i + 1];
                animX[j] = steps[a][i + 2];
                animY[j] = steps[a][i + 3];
                animFlags[j] = steps[a][i + 4];
            }
        }

        if ((flags & 1) != 0)
        {
            paletteCount = in.readUnsignedByte();
            int colours = in.readUnsignedShort();
            palettes = new int[paletteCount][colours];
            for (int p = 0; p < paletteCount; p++)
            {
                for (int i = 0; i < colours; i++)
                {
                    palettes[p][i] = in.readInt();
                }
            }
            indexedPixels = new byte[moduleWidth.length][];
            for (int m = 0; m < moduleWidth.length; m++)
            {
                if (moduleTypes[m] == 0)
                {
                    indexedPixels[m] = new byte[moduleWidth[m] * moduleHeight[m]];
                    in.readFully(indexedPixels[m]);
                }
            }
        }
        else
        {
            paletteCount = 1;
            palettes = new int[1][0];
        }

        if ((flags & 2) != 0)
        {
            defaultLineHeight = in.readUnsignedByte();
            lineSpacing = in.readUnsignedByte();
            charSpacing = in.readByte();
        }
        else
        {
            for (int f = 0; f < frameModuleStart.length - 1; f++)
            {
                defaultLineHeight = Math.max(defaultLineHeight, getFrameHeight(f));
            }
        }
        lineHeight = defaultLineHeight;
    }

    private static byte[] copy(byte[] a, int size)
    {
        byte[] b = new byte[size];
        System.arraycopy(a, 0, b, 0, Math.min(size, a.length));
        return b;
    }

    private static int[] copy(int[] a, int size)
    {
        int[] b = new int[size];
        System.arraycopy(a, 0, b, 0, Math.min(size, a.length));
        return b;
    }

    /**
     * Draws every module of frame with its origin at (x + ox, y + oy), in the current palette.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy)
    {
        x += ox;
        y += oy;
        for (int i = frameModuleStart[frame]; i < frameModuleStart[frame + 1]; i++)
        {
            int m = frameModules[i] & 0xFF;
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            if (moduleTypes[m] != 0 || w == 0 || h == 0)
            {
                continue;
            }
            int dx = (flags & 1) != 0 ? -frameModuleX[i] - w : frameModuleX[i];
            int dy = (flags & 2) != 0 ? -frameModuleY[i] - h : frameModuleY[i];
            int transform = TRANSFORMS[(frameModuleFlags[i] ^ flags) & 3];
            if (indexedPixels != null)
            {
                g.drawRegion(moduleImage(m), 0, 0, w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
            else if (paletteImages != null)
            {
                Image atlas = paletteImages[palette < paletteImages.length ? palette : 0];
                g.drawRegion(atlas, moduleX[m], moduleY[m], w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws frame aframe of animation anim, moved by its offset (mirrored with flags) and with
     * its flags XORed into flags.
     */
    void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int ox, int oy)
    {
        int i = animStart[anim] + aframe;
        x += (flags & 1) != 0 ? -animX[i] : animX[i];
        y += (flags & 2) != 0 ? -animY[i] : animY[i];
        paintFrame(g, animFrames[i], x, y, flags ^ animFlags[i], ox, oy);
    }

    private Image moduleImage(int m)
    {
        Image image = moduleImages[palette][m];
        if (image == null)
        {
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int[] argb = new int[w * h];
            decode(m, argb);
            image = Image.createRGBImage(argb, w, h, true);
            moduleImages[palette][m] = image;
        }
        return image;
    }

    /** Writes module m's colours in the current palette to out[0..w*h). */
    private void decode(int m, int[] out)
    {
        byte[] pixels = indexedPixels[m];
        int[] colours = palettes[palette];
        for (int i = 0; i < pixels.length; i++)
        {
            int c = pixels[i] & 0xFF;
            out[i] = c < colours.length ? colours[c] : TRANSPARENT;
        }
    }

    int getFrameCount()
    {
        return frameModuleStart.length - 1;
    }

    int getAnimFrameCount(int anim)
    {
        return animStart[anim + 1] - animStart[anim];
    }

    /** The frame shown by frame aframe of animation anim. */
    int getAnimFrame(int anim, int aframe)
    {
        return animFrames[animStart[anim] + aframe];
    }

    /** How long frame aframe of animation anim shows, in 40 ms ticks; 0 = for ever. */
    int getAnimFrameTime(int anim, int aframe)
    {
        return animTimes[animStart[anim] + aframe];
    }

    int getAnimFrameOffsetX(int anim, int aframe)
    {
        return animX[animStart[anim] + aframe];
    }

    int getAnimFrameOffsetY(int anim, int aframe)
    {
        return animY[animStart[anim] + aframe];
    }

    int getFrameWidth(int frame)
    {
        return frameRects[frame * 4 + 2] - frameRects[frame * 4];
    }

    int getFrameHeight(int frame)
    {
        return frameRects[frame * 4 + 3] - frameRects[frame * 4 + 1];
    }

    /**
     * Puts {left, top, right, bottom} of frame, drawn at (x, y) with flags, into rect. The boolean
     * is not used.
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags, boolean unused)
    {
        int left = frameRects[frame * 4];
        int top = frameRects[frame * 4 + 1];
        int right = frameRects[frame * 4 + 2];
        int bottom = frameRects[frame * 4 + 3];
        rect[0] = x + ((flags & 1) != 0 ? -right : left);
        rect[1] = y + ((flags & 2) != 0 ? -bottom : top);
        rect[2] = x + ((flags & 1) != 0 ? -left : right);
        rect[3] = y + ((flags & 2) != 0 ? -top : bottom);
    }

    /** The points of frame as x, y pairs, or null if it has none. */
    int[] getFramePoints(int frame)
    {
        return framePoints[frame];
    }

    /** X of point i of frame, or 0 if the frame has no such point. */
    int getFramePointX(int frame, int i)
    {
        int[] points = framePoints[frame];
        return points != null && i * 2 < points.length ? points[i * 2] : 0;
    }

    /** Y of point i of frame, or 0 if the frame has no such point. */
    int getFramePointY(int frame, int i)
    {
        int[] points = framePoints[frame];
        return points != null && i * 2 < points.length ? points[i * 2 + 1] : 0;
    }

    int getFrameModuleCount(int frame)
    {
        return frameModuleStart[frame + 1] - frameModuleStart[frame];
    }

    /** Flags of the i-th module of frame. */
    int getFrameModuleFlags(int frame, int i)
    {
        return frameModuleFlags[frameModuleStart[frame] + i];
    }

    int getPalette()
    {
        return palette;
    }

    /** Selects the palette used for drawing; a palette the sheet does not have is ignored. */
    void setPalette(int p)
    {
        if (p >= 0 && p < paletteCount)
        {
            palette = p;
        }
    }

    /** The colours of palette p, as a live array; call invalidateImages after changing them. */
    int[] getPaletteColors(int p)
    {
        return palettes[p];
    }

    /** Copies the colours of palette from into palette to. */
    void copyPalette(int to, int from)
    {
        System.arraycopy(palettes[from], 0, palettes[to], 0, Math.min(palettes[from].length, palettes[to].length));
        invalidateImages(to, 0, -1, -1);
    }

    /**
     * Drops the images of palette p for modules first..last (last -1 = the last module), so they
     * are rebuilt from the current colours when next drawn. The fourth argument is not used.
     */
    void invalidateImages(int p, int first, int last, int unused)
    {
        if (p < 0 || p >= paletteCount)
        {
            return;
        }
        if (last < 0 || last >= moduleWidth.length)
        {
            last = moduleWidth.length - 1;
        }
        for (int m = first; m <= last; m++)
        {
            moduleImages[p][m] = null;
        }
    }

    /** Images are kept once built, so this has no effect. */
    void setCached(boolean cached)
    {
    }

    /** Has no effect: every sheet builds its images the same way. */
    static void setMode(int mode)
    {
    }

    /** Has no effect in this implementation. */
    static void setSlotOffset(int slot, int value)
    {
    }

    /** Has no effect in this implementation. */
    static void resetSlot(int slot)
    {
    }

    /** Frees the built images; they are rebuilt when next drawn. */
    void freeImages(int a, int b)
    {
        moduleImages = new Image[paletteCount][moduleWidth.length];
    }

    /** Has no effect in this implementation. */
    void setRepeat(int value)
    {
    }

    /** Has no effect in this implementation. */
    void setSpacing(int value)
    {
    }

    /** Has no effect in this implementation. */
    void setLooped(boolean looped)
    {
    }

    /**
     * Writes module m's pixels, row by row, into pixelBuffer as colours of the current palette;
     * transparent pixels are 0x00FF00FF.
     */
    void decodeModule(int m)
    {
        decode(m, pixelBuffer);
    }

    int getModuleWidth(int m)
    {
        return moduleWidth[m];
    }

    int getModuleHeight(int m)
    {
        return moduleHeight[m];
    }

    /** 0 for a bitmap module. */
    int getModuleType(int m)
    {
        return moduleTypes[m];
    }

    /** Sets the glyph frame of each char code (-1 = no glyph). Without a map, char code = frame. */
    void setCharMap(short[] map)
    {
        charMap = map;
    }

    private int glyph(char c)
    {
        int frame = charMap == null ? c : c < charMap.length ? charMap[c] : -1;
        return frame < getFrameCount() ? frame : -1;
    }

    private int lineWidth(String s, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++)
        {
            int frame = glyph(s.charAt(i));
            if (frame >= 0)
            {
                width += getFrameWidth(frame) + charSpacing;
            }
        }
        return width > 0 ? width - charSpacing : 0;
    }

    /**
     * Measures s, split at '\n', or the lines of layout when it is not null; the widest line goes
     * to textWidth.
     */
    void measure(String s, short[] layout)
    {
        textWidth = 0;
        if (layout != null)
        {
            for (int i = 0; i < layout[0]; i++)
            {
                textWidth = Math.max(textWidth, lineWidth(s, layout[1 + i * 2], layout[2 + i * 2]));
            }
            return;
        }
        int start = 0;
        for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1)
        {
            textWidth = Math.max(textWidth, lineWidth(s, start, end));
        }
        textWidth = Math.max(textWidth, lineWidth(s, start, s.length()));
    }

    /**
     * Breaks s into lines no wider than width, at spaces where possible and always at '\n'.
     * Returns, and keeps in lastLayout, {line count, start, end, start, end, ...}. The boolean
     * is not used.
     */
    short[] layout(String s, int width, boolean unused)
    {
        short[] lines = new short[1 + 2 * (s.length() + 1)];
        int count = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
            {
                lines[1 + count * 2] = (short) start;
                lines[2 + count * 2] = (short) i;
                count++;
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ')
            {
                space = i;
            }
            if (i > start && lineWidth(s, start, i + 1) > width)
            {
                lines[1 + count * 2] = (short) start;
                if (space > start)
                {
                    lines[2 + count * 2] = (short) space;
                    start = space + 1;
                }
                else
                {
                    lines[2 + count * 2] = (short) i;
                    start = i;
                }
                count++;
                space = -1;
            }
        }
        lines[1 + count * 2] = (short) start;
        lines[2 + count * 2] = (short) s.length();
        lines[0] = (short) (count + 1);
        lastLayout = lines;
        return lines;
    }

    /**
     * Draws s, split at '\n', at (x, y) with a Graphics anchor (0 = TOP | LEFT), in the current
     * palette, and puts the widest line's width in textWidth.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (s == null)
        {
            return;
        }
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
        {
            lines++;
        }
        y = blockTop(y, lines, anchor);
        textWidth = 0;
        int start = 0;
        for (int line = 0; line < lines; line++)
        {
            int end = s.indexOf('\n', start);
            if (end < 0)
            {
                end = s.length();
            }
            drawLine(g, s, start, end, x, y, anchor);
            y += lineHeight + lineSpacing;
            start = end + 1;
        }
    }

    /**
     * Draws count lines (-1 = all) of a layout from line first, at (x, y) with a Graphics anchor,
     * showing at most max characters (-1 = all). Puts the widest line's width in textWidth.
     */
    void drawLayout(Graphics g, String s, short[] layout, int x, int y, int first, int count, int anchor, int max)
    {
        int last = count < 0 ? layout[0] : Math.min(layout[0], first + count);
        y = blockTop(y, last - first, anchor);
        textWidth = 0;
        for (int line = first; line < last; line++)
        {
            int start = layout[1 + line * 2];
            int end = layout[2 + line * 2];
            if (max >= 0)
            {
                end = Math.min(end, start + max);
                max -= end - start;
            }
            drawLine(g, s, start, end, x, y, anchor);
            y += lineHeight + lineSpacing;
        }
    }

    private int blockTop(int y, int lines, int anchor)
    {
        int height = lines * lineHeight + (lines - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            return y - (height >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            return y - height;
        }
        return y;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor)
    {
        int width = lineWidth(s, start, end);
        textWidth = Math.max(textWidth, width);
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        for (int i = start; i < end; i++)
        {
            int frame = glyph(s.charAt(i));
            if (frame >= 0)
            {
                paintFrame(g, frame, x - frameRects[frame * 4], y, 0, 0, 0);
                x += getFrameWidth(frame) + charSpacing;
            }
        }
    }

    /** The font's line height (the field lineHeight). */
    int getLineHeight()
    {
        return lineHeight;
    }

    /** Sets lineHeight back to the font's own value. */
    void resetLineHeight()
    {
        lineHeight = defaultLineHeight;
    }

    /** Gap between two lines in pixels. */
    int getLineSpacing()
    {
        return lineSpacing;
    }
}
