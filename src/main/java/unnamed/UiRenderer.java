/*
 * Static drawing helpers for a MIDP canvas UI: a bottom status bar with left and right labels, a
 * centered or scrolling message and an elapsed-time readout, plus buttons, captions, text fields,
 * scroll bars, frames and vertical gradients, all colored from ThemePalette.palette. Messages are
 * posted through showMessage or the key-hint logic in showKeyHint and kept in static fields.
 * drawStatusBar reads them on each repaint, expires them, and asks GameCanvas for more repaints
 * while they are timed or scrolling. Bar heights and glyph widths are cached from the small font
 * at class load and must be refreshed through applyFont when the font changes. All state is static
 * and shared, including one saved clip rectangle that fillGradient and drawTextField both use.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

    /**
     * Height of a caption bar drawn by drawCaption: one font line plus 4 pixels of padding.
     * applyFont recomputes it.
     */
    public static int barHeight = TextFonts.fontSmall.getHeight()  + 4;

    /**
     * Height of the status bar that drawStatusBar places at the bottom of its band, and of the
     * region showMessage marks dirty at the bottom of the canvas.
     */
    public static int headerHeight = TextFonts.fontSmall.getHeight()  + 4;

    /**
     * Cached line height used to center the status message vertically; applyFont keeps it in step
     * with the current font.
     */
    private static int fontHeight = TextFonts.fontSmall.getHeight();

    /**
     * Width of the digit '1', used by drawTextField as a per-character estimate to decide cheaply
     * whether editing text might overflow the field.
     */
    private static int digitWidth = TextFonts.fontSmall.charWidth('1');

    /**
     * Width of one wide ideographic glyph, passed as a byte to ByteUtil.fitToWidth when a text
     * field is not being edited.
     */
    private static int cjkWidth = TextFonts.fontSmall.charWidth('\u56fd');

    private static int pendingState = 0;

    /**
     * Value of the align argument that makes drawCaption center its text; 0 means left, and any
     * other value means right.
     */
    public static int centerAlign = 1;

    /**
     * When false, drawPatternBackground returns at once and draws nothing.
     */
    public static boolean backgroundEnabled = false;

    /**
     * Clip rectangle shared by fillGradient and drawTextField. Each saves into it and restores
     * from it, so no call that also uses it may run between one method's save and its restore.
     */
    private static Rect savedClip = new Rect();

    /**
     * Current status-bar message; null means none is shown, and the elapsed time may appear
     * instead.
     */
    private static String message;

    /**
     * Pixel width of message in the selected font, measured once in showMessage, so drawStatusBar
     * can choose between centering and scrolling without measuring again.
     */
    private static int messageWidth;

    private static long messageStartTime;

    /**
     * Display time in milliseconds. A value of -1 keeps the message until it is replaced; any
     * other value expires it once the elapsed time exceeds it.
     */
    private static long messageDuration;

    /**
     * When true, and no message is shown, drawStatusBar shows the formatted elapsed time in the
     * middle of the bar.
     */
    private static boolean showClock = true;

    /**
     * Receives the x, y, width and height of the message clip each time drawStatusBar draws a
     * message.
     */
    private static int[] clipBounds = new int[4];

    /**
     * Number of consecutive showKeyHint calls with the same key since the last reset.
     */
    private static int keyRepeat;

    private static byte lastKey;

    /**
     * Set by requestHint. It lets key 9 show its hint once instead of just resetting the counter.
     */
    private static boolean forceHint = false;

    /**
     * 16x16 ARGB tile, built lazily on the first drawPatternBackground call.
     */
    private static int[] tilePattern;

    public static boolean getShowClock() {
        return showClock;
    }

    public static void setShowClock(boolean enable) {
        showClock = enable;
    }

    /**
     * Posts a status-bar message. A null text clears the message and does nothing else, so the
     * previous timing fields stay as they were.
     */
    public static void showMessage(String text, long showtime) {

        message = text;

        if ( text == null ) return;

        // Measured with the currently selected font; drawStatusBar also draws with that font, so
        // the two widths agree.
        messageWidth = TextFonts.getSelectedFont().stringWidth(text);
        messageStartTime = System.currentTimeMillis();
        messageDuration = showtime;
        GameCanvas canvas = GameCanvas.getInstance();
        // Only the header-height strip at the bottom of the canvas is invalidated, which is where
        // drawStatusBar draws when its band ends at the canvas bottom.
        canvas.markDirty( 0, canvas.getBounds().height - headerHeight, canvas.getBounds().width, headerHeight );
        // A timed message needs a later repaint so drawStatusBar can notice its expiry; showtime 0
        // or -1 does not schedule one here.
        if ( showtime > 0 ) canvas.requestRepaintDelayed();
    }

    /**
     * The flipKey argument is not read; the call only arms forceHint for the next qualifying key 9
     * hint.
     */
    public static void requestHint(boolean flipKey) {
        forceHint = true;
	}

    /**
     * Shows the hint for a key only on the press whose repeat count equals count exactly. With
     * count 3, the third consecutive press of key 2 shows a hint and resets the counter to 0, so
     * the next press starts a new cycle at 1.
     */
    public static void showKeyHint(byte key, int count)
    {
        // When key hints are off, nothing is counted or shown.
        if(!AppConfig.showKeyHints)
            return;
        if(key == lastKey)
            keyRepeat++;
        else
        {
            // Moving away from key 5 removes whatever message is showing, which is normally its
            // "Press OK to edit" hint.
            if(lastKey == 5)
                message = null;
            // Key 11 never becomes lastKey and never resets the count, so it leaves the running
            // repeat of the previous key untouched.
            if(key != 11) {
                lastKey = key;
                keyRepeat = 1;
            }
        }
        // Any other repeat count, and key 11 always, leaves the message and counter as they are.
        if(count != keyRepeat || key == 11)
            return;
        // Key 9 only resets the counter unless requestHint armed forceHint; in that case its
        // window-list hint is shown.
        if(key == 9 && !forceHint)
            keyRepeat = 0;
        else
        {
            // Key -1 shows nothing, but still falls through to the counter reset below.
            if(key != -1)
            {
                if(key == 12)
                    showMessage("Please select a starting point", 3000L);
                else
                if(key == 13)
                    showMessage("Copy Success", 3000L);
                // The hint wording depends on whether UserSettings has the standard keys; the two tables give
                // different key labels for the same key codes.
                if(UserSettings.getInstance().isStandardKeys())
                {
                    switch(key)
                    {
                    case 1:
                        showMessage("1 key on the page", 3000L);
                        break;

                    case 2:
                        showMessage("4 key Next page", 3000L);
                        break;

                    case 5:
                        showMessage("Press OK to edit", 3000L);
                        break;

                    case 6:
                        showMessage("2 keys to go forward", 3000L);
                        break;

                    case 3:
                        showMessage("3 button top", 3000L);
                        break;

                    case 4:
                        showMessage("6 keys to Footer", 3000L);
                        break;

                    case 8:
                        showMessage("7 Left cut window", 3000L);
                        break;

                    case 17:
                        showMessage("* Key full screen", 3000L);
                        break;

                    case 18:
                        showMessage("0 key to change the skin", 3000L);
                        break;

                    case 12:
                        showMessage("Please select a starting point", 3000L);
                        break;

                    case 13:
                        showMessage("Copy Success", 3000L);
                        break;

                    case 16:
                        showMessage("5 key shortcut menu", 3000L);
                        break;

                    case 7:
                        showMessage("9 key right-cutting window", 3000L);
                        break;

                    case 9:
                        showMessage("# Key window list", 3000L);
                        break;

                    // An unknown key code clears the message rather than leaving a stale hint.
                    default:
                        showMessage(null, 0L);
                        break;
                    }
                } else
                {
                    switch(key)
                    {
                    case 1:
                        showMessage("4 button on the page", 3000L);
                        break;

                    case 2:
                        showMessage("6 keys Page Down", 3000L);
                        break;

                    case 5:
                        showMessage("Press OK to edit", 3000L);
                        break;

                    case 6:
                        showMessage("9 keys to go forward", 3000L);
                        break;

                    case 14:
                        showMessage("2 keys move up", 3000L);
                        break;

                    case 15:
                        showMessage("8 keys to move down", 3000L);
                        break;

                    case 7:
                    case 8:
                        showMessage("3 keys to the right cut window", 3000L);
                        break;

                    case 16:
                        showMessage("1 key shortcut menu", 3000L);
                        break;

                    case 9:
                        showMessage("# Key window list", 3000L);
                        break;

                    // Keys 12 and 13 keep the hint shown before this switch.
                    case 12:
                    case 13:
                        break;

                    default:
                        showMessage(null, 0L);
                        break;
                    }
                }
            }
            // Clearing both values after any shown hint means each hint needs a fresh run of count
            // presses.
            forceHint = false;
            keyRepeat = 0;
        }
    }


    /**
     * Draws the status bar in the bottom headerHeight rows of rBand. It draws two separator lines
     * and a gradient, places the left and right labels, then shows the message clipped between two
     * side margins, or the elapsed time when there is no message.
     */
    public static void drawStatusBar(Rect rBand, String left, String right, Graphics g)  {

        final int fg = ThemePalette.palette[4];

        final int cHi = ThemePalette.palette[58];

        final int cLo = ThemePalette.palette[59];

        final int topGradient = ThemePalette.palette[60];
        final int bottomGradient = ThemePalette.palette[61];

        g.setFont(TextFonts.getSelectedFont());

        // The top of the bar, measured from the bottom of the band, so the bar always hugs the
        // band's lower edge.
        final int barY = rBand.y + rBand.height - headerHeight;
        final int tx = 2;
        // Vertical offset that centers the selected font within the bar. For a bar of 16 and a
        // font of 12 it is 2.
        final int ty = ( headerHeight - TextFonts.getSelectedFont().getHeight() )  / 2;

        g.setColor( cHi );
        g.drawLine( rBand.x, barY, rBand.x + rBand.width, barY );
        g.setColor( cLo );
        g.drawLine( rBand.x, barY + 1, rBand.x + rBand.width, barY + 1 );
        UiRenderer.fillGradient(rBand.x, barY + 2, rBand.width, headerHeight - 2, topGradient, bottomGradient, 1, false, g);

        g.setColor( fg );

        // Side margin reserved on each side for the labels: the width of StringTable entry 21 plus
        // 10. For a 240-pixel band and a 30-pixel label, the margin is 40 and the message area is
        // 160 wide.
        final int sideMargin = 10 + TextFonts.getSelectedFont().stringWidth( StringTable.getText( 21 ) );

        if ( left != null ) TextFonts.drawText( left, tx, barY + ty, Graphics.TOP | Graphics.LEFT, g);
        if ( right != null ) TextFonts.drawText( right, rBand.width - 2, barY + ty, Graphics.TOP | Graphics.RIGHT, g );

        if ( message != null ) {
            final int msgClipHeight = headerHeight - 2;
            final int msgClipY = barY + 2;
            // The message area is the band width minus both margins, starting right after the left
            // margin.
            final int msgClipW = rBand.width - ( sideMargin << 1 );
            final int msgClipX = sideMargin;

            // The caller's clip is kept so the message clip can be undone after drawing.
            Rect old = Capabilities.getClip( g );
            g.setClip( msgClipX, msgClipY, msgClipW, msgClipHeight );
            clipBounds[ 0 ] = msgClipX;
            clipBounds[ 1 ] = msgClipY;
            clipBounds[ 2 ] = msgClipW;
            clipBounds[ 3 ] = msgClipHeight;

            final int msgY = msgClipY + ( msgClipHeight - fontHeight ) / 2;
            final long curTime = System.currentTimeMillis();

            g.setColor( ThemePalette.palette[ 54 ] );

            if ( message != null ) {
                // A timed message past its duration is cleared here, at draw time, and is not
                // drawn in this pass.
                if ( messageDuration != -1 && ( curTime - messageStartTime) > messageDuration ) {
                    showMessage( null, 0 );
                } else {
                    // While a timed message is showing, each frame asks for another delayed
                    // repaint so its expiry is caught.
                    if ( messageDuration != -1 )
                    GameCanvas.getInstance().requestRepaintDelayed();

                    if ( messageWidth < msgClipW ) {

                        // A message narrower than its area is centered in it.
                        TextFonts.drawText( message, msgClipX + ( msgClipW / 2 ), msgY, Graphics.TOP | Graphics.HCENTER, g );
                    } else {
                        // Scroll a too-wide message as a ticker, drawing it twice for a seamless loop.
                        final int DELAY = 500;
                        // Scroll step in pixels per 500 ms tick, scaled to the overflow. For a
                        // 300-pixel message in a 160-pixel area, the step is (300 - 160 + 50) / 6
                        // + 1 = 32.
                        final int spd = ( messageWidth - msgClipW + 50 ) / 6 + 1;
                        // Elapsed time is cut to whole 500 ms ticks before scaling. After 1700 ms
                        // that is 3 ticks, so the offset is 96.
                        int offset = (int) ( curTime - messageStartTime ) / DELAY * spd;
                        // An offset this negative, as from the int cast of a very large elapsed
                        // time, restarts the scroll from 0.
                        if ( offset < -2147483548 ) {
                            offset = 0;
                        }
                        // One loop is the message width plus a 50-pixel gap. With the 300-pixel
                        // example the loop is 350 and the offset of 96 gives xOffs = -96.
                        final int loop = messageWidth + 50;
                        final int xOffs = -( offset % loop );

                        TextFonts.drawText( message, xOffs + msgClipX + 25 , msgY, Graphics.TOP | Graphics.LEFT, g );
                        // The second copy trails the first by exactly one loop, so it slides into
                        // view as the first leaves.
                        TextFonts.drawText( message, xOffs + msgClipX +
                                 messageWidth + 50 + 25 ,
                                msgY, Graphics.TOP | Graphics.LEFT, g );

                        // Scrolling keeps requesting slow repaints, so the ticker advances even
                        // for a message with duration -1.
                        GameCanvas.getInstance().requestRepaintSlow();
                    }
                }
            }
            // The caller's clip is restored whether the message was drawn or just expired.
            g.setClip( old.x, old.y, old.width, old.height );

        }

    // Uses the message state after the expiry check above, so the time appears in the same frame
    // in which a message expires.
    if ( message == null && showClock ) {
        String time = Capabilities.formatTime( AppConfig.getElapsedTime() );
        if ( time != null ) {
            g.setColor( ThemePalette.palette[ 3 ] );
            TextFonts.drawText( time, rBand.x + ( rBand.width / 2 ), barY + ty, Graphics.TOP | Graphics.HCENTER, g );
        }
    }

}

    /**
     * Draws a two-tone button: separate vertical gradients for the top and bottom halves, two
     * nested corner frames, an optional pressed border, and the label centered and fitted to the
     * width. The caller's font and color are restored afterwards.
     */
    public static void drawButton(boolean pressed, int x, int y, int w, int h, String text, Graphics g) {
        final int oldColor = g.getColor();
        // Half the height, using an unsigned shift; with h = 21 the top half starts at y + 1 and
        // the bottom half at y + 10.
        int half = h >>> 1;
        final int topColor = ThemePalette.palette[ 76 ];

        final int bottomColor =  ThemePalette.palette[ 77 ];
        final int btmgradientColor = ThemePalette.palette[ 78 ];
        final int btmbottomgradientColor =  ThemePalette.palette[ 79 ];
        UiRenderer.fillGradient(x + 1, y + 1, w - 2, half - 1, topColor, bottomColor, 1, false, g);
        UiRenderer.fillGradient(x + 1, y + half, w - 2, half - 1, btmgradientColor, btmbottomgradientColor, 1, false, g);
        // The inner frame is drawn first, then the outer one one pixel further out, each in its
        // own palette color.
        drawCornerFrame(x + 2, y + 2, w - 5, h - 5, ThemePalette.palette[81], g);
        drawCornerFrame(x + 1, y + 1, w - 3, h - 3, ThemePalette.palette[80], g);

        if(pressed) {
            drawRoundedBorder(x, y, w, h, g);
        }

        g.setColor(ThemePalette.palette[1]);
        Font font = g.getFont();
         // Fitting order for a label wider than w: AppConfig font 1, then font 0, and finally
         // truncation by ByteUtil.fitToWidth in the original font.
         if (g.getFont().stringWidth(text ) > w) {
            if (AppConfig.getFontForIndex(1).stringWidth(text) <= w) {
                g.setFont(AppConfig.getFontForIndex(1));
            } else if (AppConfig.getFontForIndex(0).stringWidth(text) <= w) {
                g.setFont(AppConfig.getFontForIndex(0));
            } else
                text = ByteUtil.fitToWidth(text, w, font, AppConfig.getWideGlyphWidth());
        }
        // The label is centered both ways, using the height of whichever font was finally chosen.
        g.drawString(text, x + (w / 2), y + (h - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        g.setFont(font);

        g.setColor(oldColor);
    }


    /**
     * Outlines the box from (x, y) to (x + w, y + h) with edges one pixel outside it and corners
     * left open, then sets single pixels at the four inner corners, giving a beveled look.
     */
    private static void drawCornerFrame(int x, int y, int w, int h, int corner, Graphics g) {
        g.setColor(corner);
        g.drawLine(x, y - 1, x + w, y - 1);
        g.drawLine(x, y + h + 1, x + w, y + h + 1);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        g.drawLine(x, y, x, y);
        g.drawLine(x + w, y, x + w, y);
        g.drawLine(x, y + h, x, y + h);
        g.drawLine(x + w, y + h, x + w, y + h);
    }

        /**
         * Draws a vertical scroll bar BAR_W pixels wide, with a thumb whose position follows value
         * within the scrollable range. Nothing is drawn when everything fits on one page.
         */
        public static void drawScrollBar( int value, int max, int pageSize, int x, int y, int h, Graphics g )
        {
            final int BAR_W = 5;
            final int BAR_BG = ThemePalette.palette[ 36 ];
            final int BAR_FG = ThemePalette.palette[ 17 ];
            final int BAR_EDGE = ThemePalette.palette[ 37 ];

            // An out-of-range value draws nothing at all, not even the track.
            if ( value < 0 || value > max-1 ) return;

            // With max at most pageSize, nothing scrolls, and the test also keeps max - pageSize
            // nonzero for the division below.
            if ( max != 1 && max > pageSize )  {

                /* Draw the background lightbar and edges. */
                g.setColor( BAR_BG );
                g.fillRect( x, y, BAR_W, h );
                g.setColor( BAR_EDGE );
                drawFrame( x, y, BAR_W, h, g );

                final int MIN_BAR_H = 14;
                final int MAX_BAR_H = 42;
                // Thumb length is h / max clamped to 14..42 pixels. For h = 100 and max = 20 that
                // gives 5, which is raised to 14.
                int barH = h / max;
                if ( barH < MIN_BAR_H ) {
                    barH = MIN_BAR_H;
                } else if ( barH > MAX_BAR_H ) {
                    barH = MAX_BAR_H;
                }

                // Maps value over 0..max - pageSize onto the free track. With h = 100, barH = 14,
                // max = 20, pageSize = 5 and value = 15, barY = y + 86 * 15 / 15 = y + 86, the
                // bottom of the track.
                int barY = y + (( h - barH ) * value / ( max - pageSize ));

                g.setColor( BAR_FG );
                g.fillRect( x, barY, BAR_W, barH );

            }

        }


    /**
     * Draws a two-pixel highlight border in palette color 21. The outer ring skips its corner
     * pixels, an inner drawFrame sits one pixel in, and dots at two pixels in fill the inner
     * corners to round them.
     */
    public static void drawRoundedBorder(int x, int y, int w, int h, Graphics g) {
        g.setColor(ThemePalette.palette[ 21 ]);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        drawFrame(x + 1, y + 1, w - 2, h - 2, g);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);
        g.drawLine(x + w - 3, y + 2, x + w - 3, y + 2);
        g.drawLine(x + 2, y + h - 3, x + 2, y + h - 3);
        g.drawLine(x + w - 3, y + h - 3, x + w - 3, y + h - 3);
    }


    /**
     * Outlines the w by h box from x to x + w - 1 in the current color. The top and bottom lines
     * stop one pixel short of each side, so no corner pixel is drawn twice.
     */
    public static void drawFrame( int x, int y, int w, int h, Graphics g ) {
        g.drawLine( x, y, x, y + h - 1 );
        g.drawLine( x + 1, y, x + w - 2, y );
        g.drawLine( x + w - 1, y, x + w - 1, y + h - 1 );
        g.drawLine( x + 1, y + h - 1, x + w - 2, y + h - 1 );
    }

    /**
     * Fills the rectangle with the panel background color, palette entry 38.
     */
    public static void fillPanel(int x, int y, int w, int h, Graphics g) {
        g.setColor(ThemePalette.palette[38]);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws a caption bar barHeight tall with lines at the top, the bottom and one pixel below the
     * top, a gradient in between, and text aligned by align: 0 left with a 4-pixel inset,
     * centerAlign centered, anything else right with a 4-pixel inset.
     */
    public static void drawCaption( String text, int x, int y, int w, int align, Graphics g ) {
        final int lineTop = ThemePalette.palette[ 68 ];
        final int lineBottom =  ThemePalette.palette[ 69 ];
        final int topColor =  ThemePalette.palette[ 70 ];
        final int bottomColor =  ThemePalette.palette[ 71 ];
        final int textColor = ThemePalette.palette[ 57 ];

        g.setColor( lineBottom );
        g.drawLine( x, y + 1, x + w, y + 1 );
        // The gradient covers rows y + 2 through y + barHeight - 2, between the second line and
        // the bottom line.
        UiRenderer.fillGradient(x, y + 2, w, barHeight - 3, topColor, bottomColor, 1, false, g);
        g.setColor( lineTop );
        g.drawLine( x, y, x + w, y );
        g.drawLine( x, y + barHeight - 1, x + w, y + barHeight - 1 );
        g.setColor( textColor );

        g.setFont( TextFonts.getSelectedFont() );
        int fontHeight = TextFonts.getSelectedFont().getHeight();
        // Centers the selected font vertically in the bar; this local font height shadows the
        // cached static field.
        final int ty =  ( barHeight - fontHeight  ) / 2;

        if ( align == 0 ) TextFonts.drawText( text, x + 4, y + ty, Graphics.TOP | Graphics.LEFT, g);
        else if ( align == centerAlign ) TextFonts.drawText( text, x + (w / 2), y + ty, Graphics.TOP | Graphics.HCENTER, g );
        else TextFonts.drawText( text, x + w - 4, y + ty, Graphics.TOP | Graphics.RIGHT, g );
    }


    /**
     * Draws a single-line text field with an optional prefix image and a cursor at pos. When not
     * editing, the whole text is shortened to fit. When editing, leading characters are dropped so
     * the text before the cursor stays visible. pos must lie within 0..text.length(), or substring
     * throws.
     */
    public static void drawTextField( String text, Font font, int x, int y, int w, int h, int pos, boolean isFocused, boolean showCursor, boolean alignLeft, boolean editing, Image prefixImage, Graphics g )  {
        int fontHeight = font.getHeight();

        int bgOuter = ThemePalette.palette[ 14 ];
        int bgInner = ThemePalette.palette[ 15 ];
        int bgTop = ThemePalette.palette[ 39 ];
        int bgBottom = ThemePalette.palette[ 40 ];
        int fg = ThemePalette.palette[ 16 ];

        // Focus switches all five palette slots to their focused variants.
        if ( isFocused ) {
            bgOuter = ThemePalette.palette[ 11 ];
            bgInner = ThemePalette.palette[ 12 ];
            bgTop = ThemePalette.palette[ 41 ];
            bgBottom = ThemePalette.palette[ 42 ];
            fg = ThemePalette.palette[ 13 ];
        }
        /* Draw background. */
        drawBox( x, y, w, h, bgInner, bgOuter, g );

        /* Fill background with gradient. */
        fillGradient( x + 1, y + 1, w - 2, 4, bgTop, bgBottom, 1, false, g );

        /* Focus border. */
        if ( isFocused ) {
            drawRoundedBorder(x, y, w, h, g);
        }

        // Text starts 3 pixels in; a prefix image is centered vertically there and pushes the text
        // right by its width plus 3.
        int offsetX = x + 3;
        int imageWidth = 0;
        if ( prefixImage != null ) {
            imageWidth = prefixImage.getWidth();
            g.drawImage( prefixImage, offsetX, y + (( h - prefixImage.getHeight() ) / 2 ), Graphics.TOP | Graphics.LEFT );
            offsetX += imageWidth + 3;
        }

        if ( text == null ) text = "";

        // Usable text width is the field width minus 3 pixels on each side, minus the image and
        // its gap when an image is present.
        int offsetW = w - 6;
        if ( prefixImage != null ) {
            offsetW = offsetW - imageWidth - 3;
        }

        /* Shorten string as needed. */
        int maxWidth = offsetW;


        // When not editing, the cursor is placed at the end of the fitted text, so len below is
        // the width of the whole text.
        if ( !editing ) {
            /* Fit the whole string into the field and put the position at its end. */
            text = ByteUtil.fitToWidth( text, maxWidth, font, (byte) cjkWidth );
            pos = text.length();
        } else {
            // A cheap character-count test using the digit width avoids measuring short strings.
            // Only longer texts get their pre-cursor width measured.
            if ( text.length() > maxWidth / digitWidth - 1 ) {
                int len = font.stringWidth( text.substring( 0, pos ) );
                if ( len > maxWidth ) {
                    /* Drop leading characters until the text before the cursor fits. */
                    int index = 0;
                    String tmp = "";

                    // Ends at the latest when index reaches pos, since an empty substring has
                    // width 0. For example, with pos = 10 and only the last 7 characters fitting,
                    // index ends at 3 and pos becomes 7.
                    while ( len > maxWidth ) {
                        ++index;
                        tmp = text.substring( index, pos );
                        len = font.stringWidth( tmp );
                    }

                    // The trimmed text ends at the cursor, so characters after the cursor are not
                    // drawn while the start is scrolled away.
                    text=tmp;
                    pos -= index;
                }
            }
        }

        // Pixel offset of the cursor from the text start, reused both for the cursor line and for
        // the overflow test.
        int len = font.stringWidth( text.substring( 0, pos ) );
        // Saved only after the gradient call above, because fillGradient also writes savedClip.
        savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        g.setColor( fg );
        // The cursor is drawn only while editing, focused and in a blink-on phase. With right
        // alignment and overflow it is pinned to the right edge.
        if ( showCursor && editing && isFocused ) {
            if ( alignLeft ) {
                g.drawLine( offsetX + len, y + 2, offsetX + len, y + h - 3 );
            } else {
                if ( len <= maxWidth ) {
                    g.drawLine( offsetX + len, y + 2, offsetX + len, y + h - 3 );
                } else {
                    g.drawLine( x + w - 3, y + 2, x + w - 3, y + h - 3 );
                }
            }
        }

        // Intersects the caller's clip with the text area so long text cannot spill over the
        // border or the prefix image.
        g.clipRect( offsetX, y, maxWidth, h );
        if ( alignLeft ) {
            TextFonts.drawText( text, offsetX, y + (( h - fontHeight) / 2 ), Graphics.TOP | Graphics.LEFT, g);
        } else {
            // In right-aligned mode, text that overflows is anchored TOP|RIGHT at the inner right
            // edge, so its end stays visible.
            if ( len <= maxWidth ) {
                TextFonts.drawText( text, offsetX, y + (( h - fontHeight) / 2 ), Graphics.TOP | Graphics.LEFT, g );
            } else {
                TextFonts.drawText(text, x + w - 3, y + (h - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, g);
            }
        }
        Capabilities.restoreClip(savedClip, g);
    }

    /**
     * Delegates to drawTextField as a left-aligned, unfocused, non-editing field at x = 3 with no
     * image, so the text is shortened to fit.
     */
    public static void drawPlainText( String text, Font font, int x, int y, int w, int h, int pos, boolean isFocused, boolean isLeftAlign, Graphics g )  {
        drawTextField(text, font, 3, y, w, h, 0, false, true, true, false, null, g);
    }

    /**
     * Fills the inset rectangle, then outlines it in lineColor without the four corner pixels,
     * giving slightly rounded corners.
     */
    public static void drawBox(int x, int y, int w, int h, int lineColor, int fillColor, Graphics g) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(lineColor);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }


    /**
     * Darkens the area under a w by h clip with 16x16 tiles blended through drawRGB alpha
     * processing, leaving the caller's clip restored afterwards.
     */
    public static void drawPatternBackground( Graphics g, int x, int y, int w, int h ) {

        if ( !backgroundEnabled ) return;

        // Every pixel of the tile is black with alpha 0xAF, so each tile darkens what is beneath
        // it uniformly.
        if ( tilePattern == null ) {

            tilePattern = new int[ 256 ];

            for (int i = 0; i < tilePattern.length; i++) {
                tilePattern[ i ] = 0xAF000000;
            }

        }

        Rect old = Capabilities.getClip( g );
        // clipRect intersects with the current clip, so the tiles never go outside the caller's
        // area either.
        g.clipRect( 0, 0, w, h );

        // Cover the area with 16x16 translucent tiles.
        int columns = (w + 16 - 1) / 16;
        // Tile counts round up; w = 100 needs 7 columns, 112 pixels, and the clip cuts off the
        // excess 12.
        int rows = (h + 16 - 1) / 16;

        for (int column = 0; column < columns; column++) {
            for ( int row = 0; row < rows; row++) {
                // The scan length of 16 equals the tile width, and the final true makes the device
                // blend the alpha instead of overwriting.
                g.drawRGB(
                        tilePattern, 0,
                        16,
                        column << 4,
                        row << 4,
                        16, 16, true );
            }
        }

        Capabilities.restoreClip( old, g );
    }

    /**
     * Fills h rows with colors interpolated linearly from topColor at row 0 toward bottomColor.
     * The last row is one step short of bottomColor, and the mode and buffer arguments are not
     * read.
     */
    public static void fillGradient( int x, int y, int w, int h, int topColor, int bottomColor, int mode, boolean buffer, Graphics g ) {

        g.setColor( topColor );
        // A solid fill in the top color comes first; the loop then overpaints every row.
        g.fillRect( x, y , w, h );

        // The caller's clip is saved into the shared savedClip and restored at the end.
        savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        g.clipRect( x, y, w, h );

        // An h of 0 or less skips the loop, so the division by h is never reached.
        for ( int i = 0; i < h; i++ ) {


             // Each channel is weighted by row. With h = 4, top red 0 and bottom red 255, row 2
             // gets (255 * 2 + 0 * 2) / 4 = 127.
             int ta = ( (bottomColor >>> 24 ) * i + ( topColor >>> 24 ) * ( h - i ) ) / h << 24 & 0xFF000000;
             int tr = ( ( bottomColor >> 16 & 0xFF ) * i + ( topColor >>> 16  & 0xFF ) * ( h - i ) ) / h << 16 & 0x00FF0000;
             int tg = ( ( bottomColor >> 8 & 0xFF ) * i + ( topColor >>> 8  & 0xFF ) * ( h - i ) ) / h << 8 & 0x0000FF00;
             int tb = ( ( bottomColor & 0xFF ) * i + ( topColor & 0xFF ) * ( h - i ) ) / h & 0x000000FF;

            int color = (ta | tr | tg | tb);

            // MIDP setColor ignores the top byte, so the computed alpha does not affect the fill.
            g.setColor( color );
            g.fillRect( x, y + i, w, 1 );
        }

        Capabilities.restoreClip(savedClip, g);
    }

    /**
     * Recomputes every cached metric from the given font. It must run after the UI font changes so
     * bar heights, message centering and text-field width estimates match the new glyphs.
     */
    public static void applyFont( Font font )  {

        barHeight = font.getHeight() + 4;
        headerHeight = font.getHeight() + 4;
        fontHeight = font.getHeight();
        digitWidth = font.charWidth('1');
        cjkWidth = font.charWidth('\u56fd');

    }

}
