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

    public final void setPadding(int i) {
        this.padding = i;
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

    public final void setEnabled(boolean z) {
        this.enabled = z;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void drawList(Vector vector, Font font, int i, int i2, int i3, int i4, int i5, boolean z, Graphics graphics) {
        if (vector == null) {
            return;
        }
        // z selects the box style: frame and fill from slots 4 and 3 with a top gradient from 32
        // to 33, otherwise slots 7 and 6 with 30 to 31; the text color follows z the same way (5
        // or 8).
        if (z) {
            UiRenderer.drawBox(i, i2, i3, i4, this.colors[4], this.colors[3], graphics);
            UiRenderer.fillGradient(i + 1, i2 + 1, i3 - 2, 4, this.colors[32], this.colors[33], 1, false, graphics);
        } else {
            UiRenderer.drawBox(i, i2, i3, i4, this.colors[7], this.colors[6], graphics);
            UiRenderer.fillGradient(i + 1, i2 + 1, i3 - 2, 4, this.colors[30], this.colors[31], 1, false, graphics);
        }
        i += 3;
        if (z) {
            graphics.setColor(this.colors[5]);
        } else {
            graphics.setColor(this.colors[8]);
        }
        // Lines start half a gap (i5 / 2) below the top and step by font height plus i5 / 2;
        // height 12 and i5 8 put lines at i2 + 4, i2 + 20, i2 + 36. font only spaces the lines;
        // the text uses whatever font graphics already holds.
        i2 += i5 / 2;
        char[] cArr = null;
        int i6 = 0;
        while (i6 < vector.size()) {
            char[] cArr2 = (char[]) vector.elementAt(i6);
            graphics.drawChars(cArr2, 0, cArr2.length, i, i2, 20);
            i2 += font.getHeight() + (i5 / 2);
            i6++;
            cArr = cArr2;
        }
    }

    public final void drawCheckBox(boolean z, boolean z2, int i, int i2, Graphics graphics) {
        paintCheckBox(z, z2, i, i2, graphics);
        if (z) {
            UiRenderer.drawRoundedBorder(i, i2, 16, 16, graphics);
        }
    }

    public final void drawButton(String str, int i, int i2, int i3, int i4, boolean z, Image image, Graphics graphics, byte b) {
        int i5 = this.colors[38];
        int i6 = this.colors[40];
        int i7 = this.colors[36];
        Font font = graphics.getFont();
        // When z is true, fill, text and border switch from slots 38, 40, 36 to 37, 39, 35 and a
        // focus frame one pixel larger is added.
        if (z) {
            i5 = this.colors[37];
            i6 = this.colors[39];
            i7 = this.colors[35];
        }
        graphics.setColor(i5);
        graphics.fillRect(i, i2, i3, i4);
        if (z) {
            UiRenderer.drawRoundedBorder(i, i2, i3 + 1, i4 + 1, graphics);
        }
        graphics.setColor(i7);
        graphics.drawRoundRect(i, i2, i3, i4, 6, 6);
        int i8 = i + 3;
        String text = ByteUtil.fitToWidth(str, i3, font, b);
        text.length();
        int height = font.getHeight();
        graphics.setColor(i6);
        Font font2 = graphics.getFont();
        graphics.setFont(font);
        // The label sits 3 px in from the left and is centered vertically; box height 20 and font
        // height 12 give textY = i2 + 4.
        int textY = i2 + (i4 - height) / 2;
        if (text != null) {
            graphics.drawString(text, i8, textY, 20);
        }
        graphics.setFont(font2);
    }

    public static void drawText(String str, Font font, int i, int i2, int i3, int i4, int i5, boolean z, boolean z2, boolean z3, boolean z4, Image image, Graphics graphics) {
        UiRenderer.drawTextField(str, font, i, i2, i3, i4, i5, z, z2, false, z4, null, graphics);
    }

    /**
     * Only the length i2 and position i3, i4 are used; drawing always starts at array index 0 with
     * anchor 20, TOP | LEFT.
     */
    private static void drawChars(char[] cArr, int i, int i2, int i3, int i4, int i5, Graphics graphics) {
        graphics.drawChars(cArr, 0, i2, i3, i4, 20);
    }

    public static void drawClippedImage(Image image, int i, int i2, int i3, int i4, int i5, int i6, int i7, Graphics graphics) {
        if (image != null) {
            // The current clip is saved through Capabilities and restored after drawing, so
            // narrowing it to (i, i2, i5, i6) doesn't affect later painting.
            Rect clip = Capabilities.getClip(graphics);
            int i8 = i - i3;
            int i9 = i2 - i4;
            graphics.clipRect(i, i2, i5, i6);
            graphics.drawImage(image, i8, i9, 20);
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }

    public final int pickColor(int i, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6) {
        // With z true, slot 24 is used only when z4, z5 and z6 all hold; otherwise z3 picks slot
        // 26, then z2 slot 25, then the caller's i. The exception is i equal to the sentinel
        // Integer.MIN_VALUE or the alt palette being on, which gives slot 22. With z false, i is
        // returned, or slot 21 under the same fallback.
        if (z) {
            if (!z4 || !z5 || !z6) {
                return z3 ? this.colors[26] : z2 ? this.colors[25] : (i == Integer.MIN_VALUE || this.altPalette) ? this.colors[22] : i;
            } else {
                return this.colors[24];
            }
        } else if (i == Integer.MIN_VALUE || this.altPalette) {
            return this.colors[21];
        } else {
            return i;
        }
    }

    /**
     * -1 is returned when the theme is disabled or z4 is false; otherwise z2 picks slot 27 over
     * 23, and z and z3 have no effect.
     */
    public final int pickHighlightColor(boolean z, boolean z2, boolean z3, boolean z4) {
        if (!this.enabled || !z4) {
            return -1;
        }
        if (z2) {
            return this.colors[27];
        }
        return this.colors[23];
    }

    public final void drawLabel(char[] cArr, boolean z, int i, int i2, int i3, int i4, Graphics graphics) {
        int color = graphics.getColor();
        int height = graphics.getFont().getHeight();
        // A true z fills a bar of font height plus 2 in slot 29, centered on the row, and switches
        // the text to slot 2. With row height 20 and font height 12 the bar starts at i2 + 3 and
        // the text at i2 + 4.
        if (z) {
            fillBackground(i, i2 + ((i4 - height) - 2) / 2, i3, height + 2, graphics);
            graphics.setColor(this.colors[2]);
        } else {
            graphics.setColor(this.colors[1]);
        }
        drawChars(cArr, 0, cArr.length, i + 1, i2 + ((i4 - height) / 2), 20, graphics);
        graphics.setColor(color);
    }

    private void fillBackground(int i, int i2, int i3, int i4, Graphics graphics) {
        graphics.setColor(this.colors[29]);
        graphics.fillRect(i, i2, i3, i4);
    }

    public final void drawFittedText(char[] cArr, boolean z, int i, int i2, int i3, int i4, Graphics graphics) {
        int i5;
        int color = graphics.getColor();
        graphics.setColor(this.colors[16]);
        graphics.fillRect(i, i2, i3 - 1, i4);
        UiRenderer.drawBox(i, i2, i3 - 1, i4, this.colors[17], this.colors[16], graphics);
        if (z) {
            UiRenderer.drawRoundedBorder(i, i2, i3, i4, graphics);
        }
        graphics.setColor(this.colors[1]);
        // Downward triangle 10 px wide and 5 px high, spanning i + i3 - 15 to i + i3 - 5 near the
        // right edge.
        graphics.fillTriangle((i + i3) - 15, i2 + 7, (i + i3) - 5, i2 + 7, (i + i3) - 10, i2 + 12);
        int i7 = 0 + 0;
        int length = cArr.length;
        Font font = graphics.getFont();
        int charWidth = font.charWidth('国');
        // The width of '国' stands in for the glyph height; font height 16 and width 12 give i5 =
        // -2, so with i4 20 the text top is i2 - 2 + 4 = i2 + 2.
        i5 = -(font.getHeight() - charWidth) / 2;
        // Drop trailing characters until the text fits the width
        while (font.charsWidth(cArr, i7, length) > i3) {
            length--;
        }
        graphics.setColor(this.colors[1]);
        graphics.drawChars(cArr, i7, length, ((i + 0) + 2) + 0, ((i5 + i2) + ((i4 - charWidth) / 2)) + 0, 20);
        graphics.setColor(color);
    }

    /**
     * Framed strip with three one-pixel lines just under its top edge, in slots 18, 19 and 20 from
     * top down.
     */
    public final void drawSeparator(int i, int i2, int i3, int i4, Graphics graphics) {
        UiRenderer.drawBox(i, i2, i3, i4, this.colors[17], this.colors[16], graphics);
        graphics.setColor(this.colors[18]);
        graphics.drawLine(i + 1, i2 + 1, (i + i3) - 2, i2 + 1);
        graphics.setColor(this.colors[19]);
        graphics.drawLine(i + 1, i2 + 2, (i + i3) - 2, i2 + 2);
        graphics.setColor(this.colors[20]);
        graphics.drawLine(i + 1, i2 + 3, (i + i3) - 2, i2 + 3);
    }

    public final void drawItem(char[] cArr, boolean z, boolean z2, int i, int i2, int i3, int i4, int i5, Graphics graphics) {
        graphics.setColor(this.colors[23]);
        i2 += 4;
        i += 2;
        // z2 is passed as paintCheckBox's border flag and z as its check flag. The box sits 2 px
        // right and 4 px down from the item origin, and the text and any slot-29 background start
        // 22 px right of the original x.
        paintCheckBox(z2, z, i, i2, graphics);
        i2 -= 4;
        if (z2) {
            fillBackground(((i + 16) + 4) + 0, (i2 + (i5 / 2)) + 0, ((i3 - 16) - 6) + 0, i4, graphics);
            graphics.setColor(this.colors[2]);
        } else {
            graphics.setColor(this.colors[1]);
        }
        drawChars(cArr, 0, cArr.length, ((((i + 16) + 2) + 2) + 0) + 0, (i2 + 2) + 0, 20, graphics);
    }

    /**
     * Paints a 16 by 16 box: a 5 px gradient band from slot 13 to 14 over a 9 px fill in slot 10.
     * A true z draws one outer border in slot 34; otherwise there is an inner border in slot 12
     * and an outer one in slot 11. drawCheckBox and drawItem rely on this 16 px size for their
     * layout.
     */
    public final void paintCheckBox(boolean z, boolean z2, int i, int i2, Graphics graphics) {
        int i3 = this.colors[10];
        UiRenderer.fillGradient(i + 1, i2 + 1, 14, 5, this.colors[13], this.colors[14], 1, false, graphics);
        graphics.setColor(i3);
        graphics.fillRect(i + 1, i2 + 6, 14, 9);
        if (z) {
            graphics.setColor(this.colors[34]);
            UiRenderer.drawFrame(i, i2, 16, 16, graphics);
        } else {
            graphics.setColor(this.colors[12]);
            UiRenderer.drawFrame(i + 1, i2 + 1, 14, 14, graphics);
            graphics.setColor(this.colors[11]);
            UiRenderer.drawFrame(i, i2, 16, 16, graphics);
        }
        if (z2) {
            // Check mark, three pixels thick
            graphics.setColor(this.colors[15]);
            // Each pair draws a short stroke from (5, 7) to (7, 9) and a long one from (11, 5) to
            // that same point, relative to the box, and the pairs move down one pixel at a time.
            graphics.drawLine(i + 5, i2 + 7, (i + 5) + 2, (i2 + 7) + 2);
            graphics.drawLine((i + 5) + 6, i2 + 5, (i + 5) + 2, (i2 + 7) + 2);
            graphics.drawLine(i + 5, i2 + 7 + 1, (i + 5) + 2, (i2 + 7 + 1) + 2);
            graphics.drawLine((i + 5) + 6, i2 + 5 + 1, (i + 5) + 2, (i2 + 7 + 1) + 2);
            graphics.drawLine(i + 5, i2 + 7 + 2, (i + 5) + 2, (i2 + 7 + 2) + 2);
            graphics.drawLine((i + 5) + 6, i2 + 5 + 2, (i + 5) + 2, (i2 + 7 + 2) + 2);
        }
    }

    public final void drawScrollThumb(int i, int i2, int i3, int i4, int i5, Graphics graphics) {
        // Nothing is drawn when the content size i2 fits the view i5, which also keeps the
        // divisors below positive.
        if (i2 <= i5) {
            return;
        }
        // Thumb length is view squared over content, at least 14 px, and its offset scales
        // position i over the range. View 100, content 400 and i 150 give length 25 and offset 75
        // * 150 / 301 = 37.
        int i6 = (i5 * i5) / i2;
        if (i6 < 14) {
            i6 = 14;
        }
        graphics.setColor(this.colors[9]);
        graphics.fillRoundRect(i3, i4 + (((i5 - i6) * i) / ((i2 - i5) + 1)), 4, i6, 4, 4);
    }

    public final void drawPointer(Graphics graphics, int i, int i2, int i3, boolean z) {
        int i4;
        // With z true the marker's bottom sits at the top of the bar (i2); otherwise it sits 16 px
        // below the bar's end (i2 + i3).
        if (z) {
            i4 = i2;
        } else {
            i4 = (i2 + i3) + 16;
        }
        // Eight nested diamonds, sizes 16 down to 2, each with its bottom one pixel higher than
        // the last, build up a shaded marker.
        drawArrowLine(graphics, i, i4 - 1, 16, this.colors[44]);
        drawArrowLine(graphics, i, i4 - 2, 14, this.colors[45]);
        drawArrowLine(graphics, i, i4 - 3, 12, this.colors[45]);
        drawArrowLine(graphics, i, i4 - 4, 10, this.colors[46]);
        drawArrowLine(graphics, i, i4 - 5, 8, this.colors[47]);
        drawArrowLine(graphics, i, i4 - 6, 6, this.colors[47]);
        drawArrowLine(graphics, i, i4 - 7, 4, this.colors[47]);
        drawArrowLine(graphics, i, i4 - 8, 2, this.colors[47]);
        graphics.setColor(this.colors[41]);
        graphics.fillRect(i, i2, 2, i3);
    }

    /**
     * Outlines a diamond i3 px tall with its bottom vertex at (i, i2), its top at i2 - i3 + 1 and
     * side corners i3 / 2 px out at mid height; the left half ends at x = i and the right half
     * starts at i + 1.
     */
    private static void drawArrowLine(Graphics graphics, int i, int i2, int i3, int i4) {
        graphics.setColor(i4);
        graphics.drawLine((i - (i3 / 2)) + 1, (i2 - (i3 / 2)) + 1, i, i2);
        graphics.drawLine(i + 1, i2, i + (i3 / 2), (i2 - (i3 / 2)) + 1);
        graphics.drawLine((i - (i3 / 2)) + 1, i2 - (i3 / 2), i, (i2 - i3) + 1);
        graphics.drawLine(i + 1, (i2 - i3) + 1, i + (i3 / 2), i2 - (i3 / 2));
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
