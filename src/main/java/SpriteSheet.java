import javax.microedition.lcdui.Graphics;

/** The game's text font (sprite slot 5): FloatText's text API drawn with a BitmapFont glyph file. */
public class SpriteSheet extends FloatText {

    private BitmapFont font;

    /** Loads the glyph file, e.g. "/jy.png". */
    public void load(String res) {
        font = new BitmapFont(res);
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int drawChar(Graphics g, char c, int x, int y, int rgb) {
        // Border and fill get the same colour, so each glyph is drawn in one colour.
        font.setBorderColor(rgb);
        font.setFillColor(rgb);
        return font.drawChar(g, c, x, y);
    }

    public int getLineHeight() {
        return font.getCellSize();
    }
}
