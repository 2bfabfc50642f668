/*
 * Provides shared fonts and text-drawing helpers that add one global vertical offset to every
 * draw. The fonts are created once at class load. getSelectedFont picks one of them from
 * AppConfig.fontIndex, and setYOffset shifts all later drawText and drawChars calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFonts {
    
    public static final Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final Font fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font fontSmallPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private TextFonts() {
    }
    
    private static int yOffset = 0;
    
    public static void setYOffset(int offset) {
        yOffset = offset;
    }

    /**
     * A null string draws nothing; otherwise y is moved down by the current yOffset.
     */
    public static void drawText(final String s, int x, int y, final int anchor, final Graphics g) {
	if (s == null)
	    return;
	g.drawString(s, x, y + yOffset, anchor);
    }

    // offset and anchor are ignored: always draws from index 0, anchored top-left
    public static void drawChars(final char[] ch, int offset, int length, int x, int y, int anchor, final Graphics g) {
	if (ch == null)
	    return;
	g.drawChars(ch, 0, length, x, y + yOffset, Graphics.TOP | Graphics.LEFT);
    }

    // font chosen by the configured font index
    public static Font getSelectedFont() {
        final int sel = AppConfig.fontIndex;
        if (sel == 1)
            return fontDefault;
        if (sel == 2)
            return fontLarge;
        // Index 0 and any value other than 1 or 2 fall back to the small font.
        return fontSmall;
    }

}
