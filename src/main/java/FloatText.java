import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames drawn as flat-colour rectangles (box 0 draw, box 1 collision) and animations
 * as frame lists with durations. It is also the type of the font slot, so the text API lives here,
 * written on top of the glyph primitives charWidth, drawChar and getLineHeight that the font
 * subclass SpriteSheet implements (a plain sprite has no glyphs).
 */
public class FloatText {

    /** Width in px of the last measureText. */
    public static int textWidth;
    /** Height in px of the last measureText. */
    public static int textHeight;

    /** Text colours of the palette indices used on the font. */
    private static final int[] TEXT_COLORS = {
        0x808080, 0xFFFFFF, 0x000000, 0x40FF40, 0x40C0FF, 0xFF80FF,
        0xFFFF00, 0xFFFFFF, 0x40FF40, 0xFF2020, 0xFF6020, 0xFF9900 };

    /** Number of colour parts. */
    public int partCount;
    private int type;
    private int[] partColors;
    private boolean[] partMirrored;
    private byte[] frameParts;
    /** Per frame: x0, y0, w0, h0 (box 0), x1, y1, w1, h1 (box 1), relative to the anchor. */
    private short[][] frameBoxes;
    private int[][] animFrames;
    private int[][] animDurations;
    private int palette;
    /** Spacing between text lines, in percent of the line height. */
    private int lineSpacing;
    private int lastTextHeight;
    /** Text colour while a text is drawn; the markers switch it. */
    private int drawColor;

    /** Reads the sprite blob. */
    public void load(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            type = in.readUnsignedByte();
            partCount = in.readUnsignedByte();
            partColors = new int[partCount];
            partMirrored = new boolean[partCount];
            for (int i = 0; i < partCount; i++) {
                partColors[i] = in.readInt();
            }
            int count = in.readUnsignedShort();
            frameParts = new byte[count];
            frameBoxes = new short[count][8];
            for (int i = 0; i < count; i++) {
                frameParts[i] = in.readByte();
                for (int j = 0; j < 8; j++) {
                    frameBoxes[i][j] = in.readShort();
                }
            }
            count = in.readUnsignedShort();
            animFrames = new int[count][];
            animDurations = new int[count][];
            for (int i = 0; i < count; i++) {
                int steps = in.readUnsignedShort();
                animFrames[i] = new int[steps];
                animDurations[i] = new int[steps];
                for (int j = 0; j < steps; j++) {
                    animFrames[i][j] = in.readUnsignedShort();
                    animDurations[i][j] = in.readUnsignedShort();
                }
            }
        } catch (IOException e) {
            // a short blob keeps what was read so far
        }
    }

    /** Loads a font resource; only the font subclass has one. */
    public void load(String res) {
    }

    /** Font variant; the glyph file has a single one. */
    public void setVariant(int variant) {
    }

    /** 16-bit sprites need nothing extra in this format. */
    public void setExtended(boolean extended) {
    }

    /** Mirrors part `part`: frames of that part are drawn and measured mirrored. */
    public void setPart(int part, int a, int b, int c) {
        partMirrored[part] = true;
    }

    /** Mirrors every part. */
    public void applyFlip() {
        for (int i = 0; i < partCount; i++) {
            partMirrored[i] = true;
        }
    }

    /** 0 = tile sheet drawn with drawTile, 1 = framed sprite. */
    public int getType() {
        return type;
    }

    /** Sprites: 0 normal, 1 white flash. Font: the text colour index. */
    public void setPalette(int palette) {
        this.palette = palette;
    }

    /** Frame of step i of animation anim, -1 when there is none. */
    public int frameOf(int anim, int i) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length || i < 0 || i >= animFrames[anim].length) {
            return -1;
        }
        return animFrames[anim][i];
    }

    /** Number of steps of animation anim (0 when there is none). */
    int stepCount(int anim) {
        return animFrames == null || anim < 0 || anim >= animFrames.length ? 0 : animFrames[anim].length;
    }

    /** Duration in ms of step i of animation anim. */
    int stepDuration(int anim, int i) {
        return animDurations[anim][i];
    }

    private boolean hasFrame(int frame) {
        return frameBoxes != null && frame >= 0 && frame < frameBoxes.length;
    }

    /** Box boxIndex of a frame as {x, y, w, h} relative to the anchor, flags and part mirror applied. */
    private void readBox(int frame, int boxIndex, int flags, int[] out) {
        short[] b = frameBoxes[frame];
        int x = b[boxIndex * 4];
        int y = b[boxIndex * 4 + 1];
        int w = b[boxIndex * 4 + 2];
        int h = b[boxIndex * 4 + 3];
        if (partMirrored[frameParts[frame] & 0xFF]) {
            flags ^= 1;
        }
        if ((flags & 1) != 0) {
            x = -x - w;
        }
        if ((flags & 2) != 0) {
            y = -y - h;
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    /** Draws a frame with its anchor at (x, y); flags 1 = mirror X, 2 = flip Y. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        if (!hasFrame(frame)) {
            return;
        }
        int[] box = new int[4];
        readBox(frame, 0, flags, box);
        g.setColor(palette == 1 ? 0xFFFFFF : partColors[frameParts[frame] & 0xFF] & 0xFFFFFF);
        g.fillRect(x + box[0], y + box[1], box[2], box[3]);
    }

    /** Draws step i of animation anim. */
    public void drawFrame(Graphics g, int anim, int i, int x, int y, int flags, int a, int b) {
        drawFrame(g, frameOf(anim, i), x, y, flags, a, b);
    }

    /** Draws a 16x16 tile with its top-left at (x, y), mirrored / flipped inside its cell. */
    public void drawTile(Graphics g, int tile, int x, int y, int flags) {
        drawFrame(g, tile, (flags & 1) != 0 ? x + 16 : x, (flags & 2) != 0 ? y + 16 : y, flags, 0, 0);
    }

    public int widthOf(int frame) {
        return hasFrame(frame) ? frameBoxes[frame][2] : 0;
    }

    public int heightOf(int frame) {
        return hasFrame(frame) ? frameBoxes[frame][3] : 0;
    }

    /** out = {left, top, right, bottom} of box 0 of a frame drawn at (x, y). */
    public void computeBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        if (hasFrame(frame)) {
            readBox(frame, 0, flags, out);
        }
        out[0] += x;
        out[1] += y;
        out[2] += out[0];
        out[3] += out[1];
    }

    /** Same as computeBounds for step i of animation anim. */
    public void getBounds(int[] out, int anim, int i, int x, int y, int flags) {
        computeBounds(out, frameOf(anim, i), x, y, flags);
    }

    /** out = {x, y, w, h} of box boxIndex (0 draw, 1 collision) of step i of animation anim. */
    public void getFrameBox(int anim, int i, int boxIndex, int[] out, int flags, boolean unused) {
        int frame = frameOf(anim, i);
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        if (hasFrame(frame)) {
            readBox(frame, boxIndex, flags, out);
        }
    }

    // ---- text ----

    /** Width in px of a glyph; a plain sprite has none. */
    int charWidth(char c) {
        return 0;
    }

    /** Draws a glyph with its top-left at (x, y) in colour rgb and returns its width. */
    int drawChar(Graphics g, char c, int x, int y, int rgb) {
        return 0;
    }

    /** Height in px of a text line. */
    public int getLineHeight() {
        return 0;
    }

    /** Sets the space between lines, in percent of the line height. */
    public void setLineSpacing(int percent) {
        lineSpacing = percent;
    }

    /** Space between lines in px. */
    public int getLineSpacing() {
        return getLineHeight() * lineSpacing / 100;
    }

    /** Height in px of the last text wrapped by wrapText. */
    public int getTextHeight() {
        return lastTextHeight;
    }

    private static int textColor(int index) {
        return index >= 0 && index < TEXT_COLORS.length ? TEXT_COLORS[index] : 0xFFFFFF;
    }

    /**
     * Line table of a text: [0] = line count, [1 + k] = offset where line k starts, and a last
     * entry = the text length. Lines break at '\n', and at the last space (else before the
     * character) that would pass maxWidth. The "\u0001"+code colour markers take no width.
     */
    private short[] split(String s, int maxWidth) {
        short[] table = new short[s.length() + 3];
        int n = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                i++;
                continue;
            }
            if (c == '\n') {
                table[++n + 1] = (short) (i + 1);
                w = 0;
                continue;
            }
            int cw = charWidth(c);
            if (w + cw > maxWidth && i > table[n + 1]) {
                if (c == ' ') {
                    table[++n + 1] = (short) (i + 1);
                    w = 0;
                    continue;
                }
                if (space > table[n + 1]) {
                    table[++n + 1] = (short) (space + 1);
                    w = lineWidth(s, space + 1, i);
                } else {
                    table[++n + 1] = (short) i;
                    w = 0;
                }
            }
            if (c == ' ') {
                space = i;
            }
            w += cw;
        }
        table[0] = (short) (n + 1);
        table[n + 2] = (short) s.length();
        short[] lines = new short[n + 3];
        System.arraycopy(table, 0, lines, 0, lines.length);
        return lines;
    }

    /** Width in px of s[from, to), markers and '\n' excluded. */
    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                i++;
            } else if (c != '\n') {
                w += charWidth(c);
            }
        }
        return w;
    }

    /** Draws s[from, to) from (x, y), switching drawColor at markers; g == null only follows the markers. */
    private void drawRun(Graphics g, String s, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                if (++i < s.length()) {
                    drawColor = s.charAt(i) == 0xFF ? textColor(palette) : textColor(s.charAt(i));
                }
            } else if (c != '\n' && g != null) {
                x += drawChar(g, c, x, y, drawColor);
            }
        }
    }

    /** Wraps a text to maxWidth px; see split for the table. */
    public short[] wrapText(String s, int maxWidth) {
        short[] lines = split(s, maxWidth);
        lastTextHeight = lines[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
        return lines;
    }

    /**
     * Draws count lines (-1 = all) of a wrapped text from line firstLine. The vertical part of the
     * MIDP anchor places the block, the horizontal part each line.
     */
    public void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int count, int anchor, int unused) {
        if (count < 0 || firstLine + count > lines[0]) {
            count = lines[0] - firstLine;
        }
        int pitch = getLineHeight() + getLineSpacing();
        int h = count * pitch - getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        drawColor = textColor(palette);
        drawRun(null, s, 0, lines[1 + firstLine], 0, 0);
        for (int k = firstLine; k < firstLine + count; k++) {
            int lx = x;
            int w = lineWidth(s, lines[1 + k], lines[2 + k]);
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            drawRun(g, s, lines[1 + k], lines[2 + k], lx, y);
            y += pitch;
        }
    }

    /** Draws a text unwrapped (breaking only at '\n') at a MIDP anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        drawLines(g, s, split(s, Integer.MAX_VALUE), x, y, 0, -1, anchor, -1);
    }

    /** Sets textWidth and textHeight to the size of a text (lines: its table, or null for unwrapped). */
    public void measureText(String s, short[] lines) {
        if (lines == null) {
            lines = split(s, Integer.MAX_VALUE);
        }
        int w = 0;
        for (int k = 0; k < lines[0]; k++) {
            w = Math.max(w, lineWidth(s, lines[1 + k], lines[2 + k]));
        }
        textWidth = w;
        textHeight = lines[0] * (getLineHeight() + getLineSpacing()) - getLineSpacing();
    }
}
