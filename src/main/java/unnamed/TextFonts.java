/*
 * Provides shared fonts and text-drawing helpers that add one global vertical offset to every
 * draw. The fonts are created once at class load. getSelectedFont picks one of them from
 * AppConfig.fontIndex, and setYOffset shifts all later drawText and drawChars calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFonts {
    
    /**
     * The arguments follow Font.getFont(face, style, size), where style 1 is bold, and size 8 is
     * small and 16 is large in MIDP.
     */
    public static final Font fontDefault = Font.getFont(0, 0, 0);
    public static final Font fontBold = Font.getFont(0, 1, 0);
    public static final Font fontSmall = Font.getFont(0, 0, 8);

    static {
        Font.getFont(0, 1, 8);
    }

    public static final Font fontLarge = Font.getFont(0, 0, 16);
    public static final Font fontLargeBold = Font.getFont(0, 1, 16);
    public static final Font fontSmallPlain = Font.getFont(0, 0, 8);

    private TextFonts() {
    }
    
    private static int yOffset = 0;
    
    public static void setYOffset(int o) {
        yOffset = o;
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
