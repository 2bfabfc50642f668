/*
 * Draws form controls, lists, buttons, scroll thumbs and a pointer marker with MIDP Graphics,
 * taking every color from one int palette addressed by fixed slot numbers. applyAltPalette swaps
 * in a second palette of the same length and sets altPalette, which also makes pickColor ignore
 * caller-supplied colors; adjustColors overwrites a few slots in place. Most drawing methods leave
 * the Graphics color changed; drawLabel and drawFittedText restore it, drawButton restores the
 * font and drawClippedImage restores the clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Theme {
    /**
     * RGB ints addressed by slot; both palettes have 48 entries, and slots 41 to 47 hold the same
     * values in each.
     */
    private int[] colors = new int[]{16777215, 0, 16777215, 16119537, 94413, 0, 16777215, 10132122, 0, 9288153, 16777215, 8947848, 14277081, 14935011, 16777215, 94413, 16777215, 10132122, 13948116, 15066597, 16185078, 0, 943272, 1020910, 16777215, 11497414, 1616038, 35584, 14540253, 562678, 14013909, 16777215, 14013909, 16119537, 94413, 94413, 11517640, 16777215, 16777215, 9151931, 12502474, 1140394, 11194367, 17599, 10264996, 16777215, 1994404, 2726116};
    private int padding = 4;
    private boolean enabled = true;
    /**
     * Set only by applyAltPalette and never cleared here; while true, pickColor returns slot 21 or
     * 22 instead of the caller's color.
     */
    public boolean altPalette;

    public final void setPadding(int padding) {
        this.padding = padding;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getBackgroundColor() {
        return this.colors[0];
    }

    public final int getAccentColor() {
        return this.colors[21];
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void drawList(Vector lines, Font font, int x, int y, int width, int height, int leading, boolean focused, Graphics graphics) {
        if (lines == null) {
            return;
        }
        // focused selects the box style: frame and fill from slots 4 and 3 with a top gradient
        // from 32 to 33, otherwise slots 7 and 6 with 30 to 31; the text color follows focused the
        // same way (5 or 8).
        if (focused) {
            UiRenderer.drawBox(x, y, width, height, this.colors[4], this.colors[3], graphics);
            UiRenderer.fillGradient(x + 1, y + 1, width - 2, 4, this.colors[32], this.colors[33], 1, false, graphics);
        } else {
            UiRenderer.drawBox(x, y, width, height, this.colors[7], this.colors[6], graphics);
            UiRenderer.fillGradient(x + 1, y + 1, width - 2, 4, this.colors[30], this.colors[31], 1, false, graphics);
        }
        x += 3;
        if (focused) {
            graphics.setColor(this.colors[5]);
        } else {
            graphics.setColor(this.colors[8]);
        }
        // Lines start half a gap (leading / 2) below the top and step by font height plus
        // leading / 2; font height 12 and leading 8 put lines at y + 4, y + 20, y + 36. font only
        // spaces the lines; the text uses whatever font graphics already holds.
        y += leading / 2;
        int index = 0;
        while (index < lines.size()) {
            char[] line = (char[]) lines.elementAt(index);
            graphics.drawChars(line, 0, line.length, x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + (leading / 2);
            index++;
        }
    }

    public final void drawCheckBox(boolean focused, boolean checked, int x, int y, Graphics graphics) {
        paintCheckBox(focused, checked, x, y, graphics);
        if (focused) {
            UiRenderer.drawRoundedBorder(x, y, 16, 16, graphics);
        }
    }

    public final void drawButton(String label, int x, int y, int width, int height, boolean focused, Image image, Graphics graphics, byte glyphWidth) {
        int fillColor = this.colors[38];
        int textColor = this.colors[40];
        int borderColor = this.colors[36];
        Font font = graphics.getFont();
        // When focused is true, fill, text and border switch from slots 38, 40, 36 to 37, 39, 35
        // and a focus frame one pixel larger is added.
        if (focused) {
            fillColor = this.colors[37];
            textColor = this.colors[39];
            borderColor = this.colors[35];
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        if (focused) {
            UiRenderer.drawRoundedBorder(x, y, width + 1, height + 1, graphics);
        }
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width, height, 6, 6);
        int textX = x + 3;
        String text = ByteUtil.fitToWidth(label, width, font, glyphWidth);
        int fontHeight = font.getHeight();
        graphics.setColor(textColor);
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        // The label sits 3 px in from the left and is centered vertically; box height 20 and font
        // height 12 give textY = y + 4.
        int textY = y + (height - fontHeight) / 2;
        if (text != null) {
            graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(previousFont);
    }

    public static void drawText(String text, Font font, int x, int y, int width, int height, int pos, boolean focused, boolean showCursor, boolean alignLeft, boolean editing, Image prefixImage, Graphics graphics) {
        UiRenderer.drawTextField(text, font, x, y, width, height, pos, focused, showCursor, false, editing, null, graphics);
    }

    /**
     * Only length and the position x, y are used; drawing always starts at array index 0,
     * anchored TOP | LEFT.
     */
    private static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor, Graphics graphics) {
        graphics.drawChars(chars, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawClippedImage(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, Graphics graphics) {
        if (image != null) {
            // The current clip is saved through Capabilities and restored after drawing, so
            // narrowing it to (x, y, width, height) doesn't affect later painting.
            Rect clip = Capabilities.getClip(graphics);
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }

    public final int pickColor(int color, boolean highlight, boolean marked, boolean selected, boolean enabled, boolean focused, boolean z6) {
        // With highlight true, slot 24 is used only when enabled, focused and z6 all hold;
        // otherwise selected picks slot 26, then marked slot 25, then the caller's color. The
        // exception is color equal to the sentinel Integer.MIN_VALUE or the alt palette being on,
        // which gives slot 22. With highlight false, color is returned, or slot 21 under the same
        // fallback.
        if (highlight) {
            if (!enabled || !focused || !z6) {
                return selected ? this.colors[26] : marked ? this.colors[25] : (color == Integer.MIN_VALUE || this.altPalette) ? this.colors[22] : color;
            } else {
                return this.colors[24];
            }
        } else if (color == Integer.MIN_VALUE || this.altPalette) {
            return this.colors[21];
        } else {
            return color;
        }
    }

    /**
     * -1 is returned when the theme is disabled or focused is false; otherwise selected picks
     * slot 27 over 23, and z and z3 have no effect.
     */
    public final int pickHighlightColor(boolean z, boolean selected, boolean z3, boolean focused) {
        if (!this.enabled || !focused) {
            return -1;
        }
        if (selected) {
            return this.colors[27];
        }
        return this.colors[23];
    }

    public final void drawLabel(char[] text, boolean highlighted, int x, int y, int width, int height, Graphics graphics) {
        int color = graphics.getColor();
        int fontHeight = graphics.getFont().getHeight();
        // A true highlighted fills a bar of font height plus 2 in slot 29, centered on the row, and
        // switches the text to slot 2. With row height 20 and font height 12 the bar starts at
        // y + 3 and the text at y + 4.
        if (highlighted) {
            fillBackground(x, y + ((height - fontHeight) - 2) / 2, width, fontHeight + 2, graphics);
            graphics.setColor(this.colors[2]);
        } else {
            graphics.setColor(this.colors[1]);
        }
        drawChars(text, 0, text.length, x + 1, y + ((height - fontHeight) / 2), Graphics.TOP | Graphics.LEFT, graphics);
        graphics.setColor(color);
    }

    private void fillBackground(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(this.colors[29]);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawFittedText(char[] text, boolean focused, int x, int y, int width, int height, Graphics graphics) {
        int yAdjust;
        int color = graphics.getColor();
        graphics.setColor(this.colors[16]);
        graphics.fillRect(x, y, width - 1, height);
        UiRenderer.drawBox(x, y, width - 1, height, this.colors[17], this.colors[16], graphics);
        if (focused) {
            UiRenderer.drawRoundedBorder(x, y, width, height, graphics);
        }
        graphics.setColor(this.colors[1]);
        // Downward triangle 10 px wide and 5 px high, spanning x + width - 15 to x + width - 5 near
        // the right edge.
        graphics.fillTriangle((x + width) - 15, y + 7, (x + width) - 5, y + 7, (x + width) - 10, y + 12);
        int offset = 0;
        int length = text.length;
        Font font = graphics.getFont();
        int charWidth = font.charWidth('国');
        // The width of '国' stands in for the glyph height; font height 16 and width 12 give
        // yAdjust = -2, so with height 20 the text top is y - 2 + 4 = y + 2.
        yAdjust = -(font.getHeight() - charWidth) / 2;
        // Drop trailing characters until the text fits the width
        while (font.charsWidth(text, offset, length) > width) {
            length--;
        }
        graphics.setColor(this.colors[1]);
        graphics.drawChars(text, offset, length, x + 2, (yAdjust + y) + ((height - charWidth) / 2), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }

    /**
     * Framed strip with three one-pixel lines just under its top edge, in slots 18, 19 and 20 from
     * top down.
     */
    public final void drawSeparator(int x, int y, int width, int height, Graphics graphics) {
        UiRenderer.drawBox(x, y, width, height, this.colors[17], this.colors[16], graphics);
        graphics.setColor(this.colors[18]);
        graphics.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
        graphics.setColor(this.colors[19]);
        graphics.drawLine(x + 1, y + 2, (x + width) - 2, y + 2);
        graphics.setColor(this.colors[20]);
        graphics.drawLine(x + 1, y + 3, (x + width) - 2, y + 3);
    }

    public final void drawItem(char[] text, boolean checked, boolean highlighted, int x, int y, int width, int height, int padding, Graphics graphics) {
        graphics.setColor(this.colors[23]);
        y += 4;
        x += 2;
        // highlighted is passed as paintCheckBox's border flag and checked as its check flag. The
        // box sits 2 px right and 4 px down from the item origin, and the text and any slot-29
        // background start 22 px right of the original x.
        paintCheckBox(highlighted, checked, x, y, graphics);
        y -= 4;
        if (highlighted) {
            fillBackground((x + 16) + 4, y + (padding / 2), (width - 16) - 6, height, graphics);
            graphics.setColor(this.colors[2]);
        } else {
            graphics.setColor(this.colors[1]);
        }
        drawChars(text, 0, text.length, ((x + 16) + 2) + 2, y + 2, Graphics.TOP | Graphics.LEFT, graphics);
    }

    /**
     * Paints a 16 by 16 box: a 5 px gradient band from slot 13 to 14 over a 9 px fill in slot 10.
     * When focused, one outer border is drawn in slot 34; otherwise there is an inner border in
     * slot 12 and an outer one in slot 11. drawCheckBox and drawItem rely on this 16 px size for
     * their layout.
     */
    public final void paintCheckBox(boolean focused, boolean checked, int x, int y, Graphics graphics) {
        UiRenderer.fillGradient(x + 1, y + 1, 14, 5, this.colors[13], this.colors[14], 1, false, graphics);
        graphics.setColor(this.colors[10]);
        graphics.fillRect(x + 1, y + 6, 14, 9);
        if (focused) {
            graphics.setColor(this.colors[34]);
            UiRenderer.drawFrame(x, y, 16, 16, graphics);
        } else {
            graphics.setColor(this.colors[12]);
            UiRenderer.drawFrame(x + 1, y + 1, 14, 14, graphics);
            graphics.setColor(this.colors[11]);
            UiRenderer.drawFrame(x, y, 16, 16, graphics);
        }
        if (checked) {
            // Check mark, three pixels thick
            graphics.setColor(this.colors[15]);
            // Each pair draws a short stroke from (5, 7) to (7, 9) and a long one from (11, 5) to
            // that same point, relative to the box, and the pairs move down one pixel at a time.
            graphics.drawLine(x + 5, y + 7, (x + 5) + 2, (y + 7) + 2);
            graphics.drawLine((x + 5) + 6, y + 5, (x + 5) + 2, (y + 7) + 2);
            graphics.drawLine(x + 5, y + 7 + 1, (x + 5) + 2, (y + 7 + 1) + 2);
            graphics.drawLine((x + 5) + 6, y + 5 + 1, (x + 5) + 2, (y + 7 + 1) + 2);
            graphics.drawLine(x + 5, y + 7 + 2, (x + 5) + 2, (y + 7 + 2) + 2);
            graphics.drawLine((x + 5) + 6, y + 5 + 2, (x + 5) + 2, (y + 7 + 2) + 2);
        }
    }

    public final void drawScrollThumb(int position, int contentSize, int x, int y, int viewSize, Graphics graphics) {
        // Nothing is drawn when contentSize fits viewSize, which also keeps the divisors below
        // positive.
        if (contentSize <= viewSize) {
            return;
        }
        // Thumb length is view squared over content, at least 14 px, and its offset scales
        // position over the range. View 100, content 400 and position 150 give length 25 and
        // offset 75 * 150 / 301 = 37.
        int thumbLength = (viewSize * viewSize) / contentSize;
        if (thumbLength < 14) {
            thumbLength = 14;
        }
        graphics.setColor(this.colors[9]);
        graphics.fillRoundRect(x, y + (((viewSize - thumbLength) * position) / ((contentSize - viewSize) + 1)), 4, thumbLength, 4, 4);
    }

    public final void drawPointer(Graphics graphics, int x, int y, int height, boolean atTop) {
        int markerY;
        // With atTop true the marker's bottom sits at the top of the bar (y); otherwise it sits
        // 16 px below the bar's end (y + height).
        if (atTop) {
            markerY = y;
        } else {
            markerY = (y + height) + 16;
        }
        // Eight nested diamonds, sizes 16 down to 2, each with its bottom one pixel higher than
        // the last, build up a shaded marker.
        drawArrowLine(graphics, x, markerY - 1, 16, this.colors[44]);
        drawArrowLine(graphics, x, markerY - 2, 14, this.colors[45]);
        drawArrowLine(graphics, x, markerY - 3, 12, this.colors[45]);
        drawArrowLine(graphics, x, markerY - 4, 10, this.colors[46]);
        drawArrowLine(graphics, x, markerY - 5, 8, this.colors[47]);
        drawArrowLine(graphics, x, markerY - 6, 6, this.colors[47]);
        drawArrowLine(graphics, x, markerY - 7, 4, this.colors[47]);
        drawArrowLine(graphics, x, markerY - 8, 2, this.colors[47]);
        graphics.setColor(this.colors[41]);
        graphics.fillRect(x, y, 2, height);
    }

    /**
     * Outlines a diamond size px tall with its bottom vertex at (x, y), its top at y - size + 1 and
     * side corners size / 2 px out at mid height; the left half ends at x and the right half
     * starts at x + 1.
     */
    private static void drawArrowLine(Graphics graphics, int x, int y, int size, int color) {
        graphics.setColor(color);
        graphics.drawLine((x - (size / 2)) + 1, (y - (size / 2)) + 1, x, y);
        graphics.drawLine(x + 1, y, x + (size / 2), (y - (size / 2)) + 1);
        graphics.drawLine((x - (size / 2)) + 1, y - (size / 2), x, (y - size) + 1);
        graphics.drawLine(x + 1, (y - size) + 1, x + (size / 2), y - (size / 2));
    }

    /**
     * Overwrites six slots of the current palette in place; a later applyAltPalette replaces the
     * whole array and discards these changes.
     */
    public final void adjustColors() {
        this.colors[9] = 16424108;
        this.colors[23] = 13128308;
        this.colors[35] = 13128308;
        this.colors[34] = 13128308;
        this.colors[27] = 4630882;
        this.colors[29] = 13128308;
    }

    /**
     * A new array replaces the old one, so every slot, including any that adjustColors set, takes
     * the alternate value.
     */
    public final void applyAltPalette() {
        this.colors = new int[]{855568, 5329233, 11711154, 2236962, 864850, 5263440, 2236962, 2829099, 5263440, 2829099, 2105376, 2829099, 1973790, 1842204, 2105376, 2048093, 1644825, 2434341, 1447446, 1513239, 1579032, 4408131, 1127510, 1127510, 5336973, 4140901, 1856098, 346133, 2768203, 2048093, 1842204, 2236962, 1842204, 2236962, 864850, 864850, 2829099, 2302755, 2302755, 5132369, 4144959, 1140394, 11194367, 17599, 10264996, 16777215, 1994404, 2726116};
        this.altPalette = true;
    }

    public final int getHighlightColor() {
        return this.colors[42];
    }

    public final int getShadowColor() {
        return this.colors[43];
    }
}
