/*
 * Loads a packed bitmap font from a resource and draws single characters with it. The constructor
 * that takes a name reads the whole resource into per-glyph tables: character codes, widths, byte
 * offsets and one joined pixel buffer. drawChar and charWidth find a character by its position in
 * glyphString. drawChar then unpacks that glyph's pixels into the shared scratchPixels array
 * through renderGlyph and blits them with GameCanvas.drawRgb. Border, fill and shadow settings sit
 * in fields that are read at each render, so a change applies to the next character drawn.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private int instanceId;
    private boolean loaded = false;
    /** Font color */
    private int borderColor;
    private int fillColor;
    /**
     * False makes fill pixels transparent; setFillColor(-1) sets it.
     */
    private boolean fillEnabled;
    /**
     * Only the top byte matters: any alpha other than 0xFF replaces the alpha of every drawn
     * pixel, while 0xFF000000 means no shadow.
     */
    private int shadowColor = 0xFF000000;
    private int glyphCount;
    public int spaceWidth;
    private byte[] glyphWidths;
    private byte[] glyphData;
    /**
     * Holds glyphCount + 1 running byte offsets into glyphData; entry n is where glyph n starts
     * and entry n+1 where it ends.
     */
    private int[] glyphOffsets;
    private char[] glyphChars;
    private String glyphString;
    /**
     * Sized cellSize*cellSize*2, so it fits a glyph up to twice as wide as it is tall.
     */
    private int[] scratchPixels;
    private int cellSize;
    private int bitsPerPixel;
    /**
     * The log2 of pixels per byte: 3 at 1 bit per pixel (8 pixels per byte), 2 at 2 bits (4 per
     * byte).
     */
    private int shiftAmount;
    /**
     * pixelMask picks a pixel's slot within its byte, channelShift turns that slot into a bit
     * shift, and channelMask keeps one pixel's bits.
     */
    private int pixelMask;
    private int channelMask;
    private int channelShift;
    private int layoutOffset;
    public static int fontCount = 0;
    private static int createdCount = 0;
    public static int fontIndex = 0;

    public BitmapFont() {
        // Each constructor bumps the shared counter first, so the first font created gets id 1.
        createdCount++;
        instanceId = createdCount;
    }

    public BitmapFont(String resourceName) {
        createdCount++;
        instanceId = createdCount;
        load(resourceName);
    }

    private boolean load(String resourceName) {
        borderColor = 0xFF000000;
        fillColor = 0xFF000000;
        fillEnabled = true;
        bitsPerPixel = 1;
        // spaceWidth becomes 6 only here, so the no-argument constructor leaves it 0.
        spaceWidth = 6;
        // Resource names are absolute from the archive root, so a missing leading slash is added.
        if (resourceName.charAt(0) != '/') {
            resourceName = "/" + resourceName;
        }

        try {
            InputStream is = GameCanvas.openResource(resourceName);

            if (is == null) {
                new StringBuffer().append("!!!Error!!! Can't load bitmap font data: ").append(resourceName);
                return false;
            }

            int v;
            // Header: the glyph count as two bytes, low byte first, then the cell size and bits
            // per pixel, one byte each.
            glyphCount = is.read();
            if (glyphCount == -1) {
                return false;
            }
            v = is.read();
            if (v == -1) {
                return false;
            } else {
                glyphCount |= v << 8;
            }
            glyphChars = new char[glyphCount];
            glyphWidths = new byte[glyphCount];
            cellSize = is.read();
            if (cellSize == -1) {
                return false;
            }


            scratchPixels = new int[(cellSize * cellSize) * 2];
            bitsPerPixel = is.read();
            // Any bits-per-pixel value other than 1 gets the 2-bit masks.
            shiftAmount = 4 - bitsPerPixel;
            if (bitsPerPixel == 1) {
                pixelMask = 0x07;
                channelMask = 0x01;
                channelShift = 0;
            } else {
                pixelMask = 0x03;
                channelMask = 0x03;
                channelShift = 1;
            }
            glyphOffsets = new int[glyphCount + 1];
            glyphOffsets[0] = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] codeBytes = new byte[2];
            int glyphSize;
            byte[] glyphBytes = new byte[1000];
            // Each glyph record is a two-byte little-endian character code, a width byte and then
            // the packed pixels.
            for (int n = 0; n < glyphCount; n++) {
                v = readFully(is, codeBytes, 2);
                if (v == -1) {
                    return false;
                }
                glyphChars[n] = (char) ((0xFF & codeBytes[0]) | ((0xFF & codeBytes[1]) << 8));
                v = is.read();
                if (v == -1) {
                    return false;
                }
                glyphWidths[n] = (byte) v;
                // Width 6 and cell 10 at 1 bit give 60 >> 3 = 7, plus 1 = 8 bytes; glyphBytes
                // takes at most 1000 per glyph.
                glyphSize = (1 + (((glyphWidths[n] * cellSize)) >> shiftAmount));
                v = readFully(is, glyphBytes, glyphSize);
                glyphOffsets[n + 1] = glyphOffsets[n] + glyphSize;
                baos.write(glyphBytes, 0, glyphSize);
                if (v == -1) {
                    return false;
                }
            }
            is.close();
            glyphData = baos.toByteArray();
            baos.close();
            glyphString = new String(glyphChars);
            // Set only after every glyph is read, so any early return or exception leaves it false
            // and drawChar and charWidth return 0.
            loaded = true;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A stream may hand over fewer bytes than asked for, so this reads on until len bytes are in
     * buf. Returns -1 when the stream ends first.
     */
    private static int readFully(InputStream is, byte[] buf, int len) throws IOException {
        for (int got = 0, n; got < len; got += n) {
            if ((n = is.read(buf, got, len - got)) == -1) {
                return -1;
            }
        }
        return len;
    }

    public final void setBorderColor(int color) {
        // OR-ing in a full alpha byte forces the colour opaque.
        borderColor = 0xFF000000 | color;
    }

    public final void setFillColor(int color) {
        // -1 turns fill off, and fill pixels then draw transparent.
        if (color == -1) {
            fillEnabled = false;
        } else {
            fillEnabled = true;
            fillColor = 0xFF000000 | color;
        }
    }

    public final int drawChar(Graphics g, char ch, int x, int y) {
        // Space and '|' are handled before the loaded check: space advances by spaceWidth, and '|'
        // advances by 0 and draws nothing.
        if (ch == ' ') {
            return spaceWidth;
        } else if (ch == '|') {
            return 0;
        }

        if (!loaded) {
            return 0;
        }
        final int glyphIndex = indexOfChar(ch);
        if (glyphIndex == -1) {
            return 0;
        }

        // The shared scratch array is overwritten by every call.
        renderGlyph(glyphIndex, scratchPixels);
        int glyphWidth = glyphWidths[glyphIndex];
        // The scanline length equals the glyph width, so pixel n sits at column n % width and row
        // n / width.
        GameCanvas.drawRgb(g, scratchPixels, 0, glyphWidth, x, y, glyphWidth, cellSize, true, true, 0);
        return glyphWidth;
    }

    public final void setLayoutOffset(int layoutOffset) {
        this.layoutOffset = layoutOffset;
    }

    public final int getCellSize() {
        return cellSize;
    }

    public final int charWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        } else if (ch == '|') {
            return 0;
        }
        if (!loaded) {
            return 0;
        }
        int glyphIndex = indexOfChar(ch);
        if (glyphIndex == -1) {
            return 0;
        }
        return glyphWidths[glyphIndex];
    }

    private int indexOfChar(char ch) {
        // A linear search: when a character appears twice the first glyph wins, and a character
        // not in the font gives -1.
        return glyphString.indexOf(ch);
    }

    public final void setShadowAlpha(int alpha) {
        // An alpha of 255 yields 0xFF000000, the same value clearShadow sets, so it disables the
        // shadow.
        shadowColor = (alpha << 24);
    }

    public final void clearShadow() {
        shadowColor = 0xFF000000;
    }

    private void renderGlyph(int glyphIndex, int[] pixels) {
        int pixelCount = cellSize * glyphWidths[glyphIndex];
        if (pixels == null) {
            pixels = new int[pixelCount];
        }
        int byteIndex;
        int shift;
        int pixelValue;
        // Pixel n lives in byte n >> shiftAmount of its glyph at bit (n & pixelMask) <<
        // channelShift; at 2 bits, pixel 5 is byte 1, bits 2 and 3.
        for (int n = pixelCount; --n >= 0;) {
            byteIndex = (n >> shiftAmount);
            shift = ((n & pixelMask) << channelShift);
            pixelValue = ((glyphData[glyphOffsets[glyphIndex] + byteIndex] >> shift) & channelMask);
            // After subtracting 1, raw 1 is border, raw 2 or 3 is fill and raw 0 is transparent;
            // at 1 bit per pixel only border and transparent occur.
            pixelValue -= 1;
            if (pixelValue == 0) {
                // borderColor and fillColor already carry alpha 0xFF, so the OR leaves them
                // opaque.
                pixels[n] = 0x0F000000 | borderColor;
            } else if (fillEnabled && pixelValue > 0) {
                pixels[n] = 0x0F000000 | fillColor;
            } else {
                pixels[n] = 0;
            }
            if (pixels[n] != 0) {
                // Transparent pixels are skipped, and drawn ones keep their RGB but take the
                // shadow alpha.
                if ((shadowColor & 0xFF000000) != 0xFF000000) {
                    pixels[n] &= 0xffffff;
                    pixels[n] |= shadowColor;
                }
            }
        }
    }
}
