/*
 * Draws a laid-out page's elements and form widgets onto an LCDUI Graphics, either straight onto
 * the screen each frame or into a shared offscreen image used as a vertical ring, where only the
 * dirty rectangle is repainted. paintForm is the entry point: it lays out the response, takes the
 * buffered or direct path, then draws the focused item, the open dropdown and the selection
 * pointers on top. paintItem sends each element by tag to paintWidget, paintChoice,
 * paintItemTree/paintTextRun, paintImage or the shape and rule helpers. scroll, addClip and
 * clearBuffer change the static buffer's wrapOffset and clipRect, which paintForm reads and then
 * clears. scrolledY moves page coordinates into buffer coordinates when painting into the buffer.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders page content and form fields onto an LCDUI Graphics context,
 * optionally through an offscreen scroll buffer.
 */
public class FormRenderer {

    /**
     * Static, so every FormRenderer shares one buffer, and setBuffered(false) on any instance
     * drops it for all of them. It is only allocated by setBuffered(true), which must run before
     * setSize or scroll are called with useBuffer set, since both use it without a null check.
     */
    public static OffscreenBuffer buffer;
    /**
     * Picks the paintForm path: true paints into the shared buffer and copies it to the screen,
     * false repaints every item straight onto the Graphics.
     */
    public boolean useBuffer;

    /**
     * Reloaded from ScreenManager at the start of every paintForm; the other paint methods read
     * it, so paintForm must have run once before they are called on their own.
     */
    public Theme theme;

    // Placeholder icon for image elements that fail to load
    public Image placeholderImage;
    /**
     * Viewport size: paintForm clips to it and setSize gives it to the buffer.
     */
    public int width;
    public int height;

    public FormRenderer() {
        // Only the flag is set here; the buffer itself is created later by setBuffered(true).
        this.useBuffer = AppConfig.isLowMemory();

        try {
            // If the resource cannot be loaded the field stays null.
            this.placeholderImage = Image.createImage("/image.png");
        } catch (IOException e) {
            // Ignore placeholder failure
        }
    }

    // === Setters ===

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        if (useBuffer) {
            // Keeps the buffer the same size as the viewport, anchored at the origin.
            buffer.resize(0, 0, width, height);
        }
    }

    public void setBuffered(boolean buffered) {
        this.useBuffer = buffered;
        if (buffered) {
            // Allocated once; later calls with true keep the existing buffer at its old size, so
            // size changes have to go through setSize.
            if (buffer == null) {
                buffer = new OffscreenBuffer();
                buffer.resize(0, 0, width, height);
            }
        } else {
            // Releases the shared buffer; from then on addClip does nothing because it checks for
            // null.
            buffer = null;
        }
    }

    // === Scrolling ===

    /**
     * Shift the secondary image by the scroll delta and mark the newly
     * exposed strip as dirty
     */
    public void scroll(int dy) {
        if (!useBuffer) {
            return;
        }

        // A jump of a whole viewport or more leaves nothing in the buffer worth shifting, so it is
        // reset instead.
        if (Math.abs(dy) >= height) {
            clearBuffer();
            return;
        }

        if (dy != 0) {
            // Same guard against the buffer's own height, which is checked separately from the
            // viewport height.
            if (Math.abs(dy) >= buffer.height) {
                buffer.reset();
                return;
            }
            // The buffer is used as a ring; wrapOffset is the image row that shows at the top
            buffer.wrapOffset = (buffer.wrapOffset + dy + buffer.height) % buffer.height;
            // Scrolling by a positive dy exposes a strip at the bottom (height 200, dy 30 gives
            // rows 170 to 199), a negative dy exposes one at the top starting at row 0.
            int stripTop = dy > 0 ? buffer.height - dy : 0;
            // Merges the exposed strip into any dirty area already pending, with the buffer's full
            // bounds as the third argument, so several scrolls between paints add up.
            buffer.clipRect = ByteUtil.mergeRect(buffer.clipRect,
                    new Rect(0, stripTop, buffer.width, Math.abs(dy)),
                    new Rect(buffer.offsetX, buffer.offsetY, buffer.width, buffer.height));
        }
    }

    /**
     * Clear the secondary image
     */
    public void clearBuffer() {
        // In direct mode there is nothing to reset, since every frame is painted from scratch.
        if (useBuffer) {
            buffer.reset();
        }
    }

    /**
     * Add rect to the buffer's dirty area
     * 
     * @param rect to be merged into the dirty area
     */

    public void addClip(Rect rect) {
        // Checks for the buffer rather than useBuffer, so a rect passed in without a buffer is
        // dropped silently.
        if (buffer != null) {
            buffer.clipRect = ByteUtil.mergeRect(buffer.clipRect, rect,
                    new Rect(buffer.offsetX, buffer.offsetY, buffer.width, buffer.height));
        }
    }

    // === Paint ===

    /**
     * Paint the full form tree
     * 
     * @param g        lcdui graphics context
     * @param response the page to paint
     */
    public void paintForm(Graphics g, PageView response) {
        theme = ScreenManager.getTheme();
        // Every return path below hands this snapshot back to restoreState, so any new exit must
        // do the same.
        int[] state = response.saveState();

        response.layout();

        // With no page there is nothing to draw; state is restored before returning.
        if (response == null || response.page == null) {
            response.restoreState(state);
            return;
        }

        // The caller's clip is saved before it is narrowed to the viewport, and restored on both
        // exits below.
        Rect clip = Capabilities.getClip(g);
        g.clipRect(0, 0, width, height);

        // When the clip has no area the body is skipped and only the selection pointers are drawn.
        if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) {
            paintSelection(g, response);
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            response.restoreState(state);
            return;
        }

        if (useBuffer) {
            // altPalette replaces the page's own colour with the theme background; this becomes
            // the buffer's clear colour.
            int bgColor = theme.altPalette ? theme.getBackgroundColor() : response.page.color;
            buffer.clearColor = bgColor;

            // A layout change flagged through bufferDirty forces a full reset once; the flag is
            // cleared here so the next frame can reuse the buffer.
            if (response.bufferDirty) {
                response.bufferDirty = false;
                clearBuffer();
            }

            // Without a dirty rect the buffer is not touched and its last image is copied out
            // unchanged.
            if (buffer.clipRect != null) {
                Graphics offscreen = null;
                // First segment: view rows offsetY to offsetY+height-wrapOffset live in image rows
                // starting at wrapOffset. It is repainted only if the dirty rect overlaps it.
                if (ByteUtil.overlaps(buffer.offsetX, buffer.offsetY, buffer.width, buffer.height -
                        buffer.wrapOffset,
                        buffer.clipRect.x,
                        buffer.clipRect.y,
                        buffer.clipRect.width,
                        buffer.clipRect.height)) {
                    // translate is relative, so the current Y translation is cancelled first;
                    // adding wrapOffset then maps view row y to image row y+wrapOffset. With
                    // height 200 and wrapOffset 30, view rows 0 to 169 land in image rows 30 to
                    // 199.
                    buffer.graphics.translate(0, -buffer.graphics.getTranslateY());
                    buffer.graphics.translate(0, buffer.wrapOffset);
                    buffer.graphics.setClip(buffer.offsetX, buffer.offsetY,
                            buffer.width, buffer.height - buffer.wrapOffset);
                    buffer.applyClip();
                    offscreen = buffer.graphics;
                }
                // Draw elements mapped into the top space of the buffer
                if (offscreen != null) {
                    // Default font and colour for items that do not set their own before drawing.
                    offscreen.setFont(AppConfig.getFontForIndex(response.fontIndex));
                    offscreen.setColor(theme.getAccentColor());
                    // paintVisible skips elements outside the buffer; the segment clip keeps the
                    // rest inside this part of the ring.
                    paintVisible(response, offscreen);
                }

                offscreen = null;
                // The second segment only exists once the ring has wrapped, that is when
                // wrapOffset is not 0.
                if (buffer.wrapOffset != 0) {
                    int firstHeight = buffer.height - buffer.wrapOffset;
                    // Second segment: view rows offsetY+height-wrapOffset to offsetY+height,
                    // stored at the top of the image.
                    if (ByteUtil.overlaps(buffer.offsetX, buffer.offsetY + firstHeight, buffer.width, buffer.wrapOffset,
                            buffer.clipRect.x,
                            buffer.clipRect.y,
                            buffer.clipRect.width,
                            buffer.clipRect.height)) {
                        // Translating by -firstHeight maps view row y to image row
                        // y-height+wrapOffset; with height 200 and wrapOffset 30, view rows 170 to
                        // 199 go to image rows 0 to 29.
                        buffer.graphics.translate(0, -buffer.graphics.getTranslateY());
                        buffer.graphics.translate(0, -firstHeight);
                        buffer.graphics.setClip(buffer.offsetX, buffer.offsetY + buffer.height - buffer.wrapOffset,
                                buffer.width, buffer.wrapOffset);
                        buffer.applyClip();
                        offscreen = buffer.graphics;
                    }
                }

                // Draw elements mapped into the bottom space of the buffer
                if (offscreen != null) {
                    offscreen.setFont(AppConfig.getFontForIndex(response.fontIndex));
                    offscreen.setColor(theme.getAccentColor());
                    paintVisible(response, offscreen);
                }

                // Clear the dirty area for the next frame
                buffer.clipRect = null;

            }

            int splitY = buffer.height - buffer.wrapOffset;
            // Drawing the image raised by wrapOffset puts image rows wrapOffset and up at the top
            // of the view; with wrapOffset 30 the image goes at y=-30, showing rows 30 to 199 at 0
            // to 169.
            g.drawImage(buffer.image, buffer.offsetX, (buffer.offsetY - buffer.wrapOffset), Graphics.TOP
                    | Graphics.LEFT);

            // The wrapped rows 0 to wrapOffset-1 are drawn again below the split (at y=170 in the
            // example), filling the bottom of the view.
            if (buffer.wrapOffset != 0) {
                g.drawImage(buffer.image, buffer.offsetX, (buffer.offsetY + splitY),
                        Graphics.TOP | Graphics.LEFT);
            }

            // Buffered content is always painted unfocused, so the focused element is drawn
            // straight onto the screen over the copied image.
            paintFocus(response, g);
        } else {
            // Direct path: fills the clip saved at entry, not the one narrowed to the viewport,
            // then paints every item, focus included.
            int bgColor = theme.altPalette ? theme.getBackgroundColor() : response.page.color;
            g.setColor(bgColor);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            paintItems(response, g);
        }
        // When kind equals 102 the popup of a focused select field is drawn over the content,
        // with the response's font set for the popup and the previous font put back afterwards.
        if (response.kind == 102) {
            Font lastFont = g.getFont();
            g.setFont(AppConfig.getFontForIndex(response.fontIndex));
            paintPopup(response, g);
            g.setFont(lastFont);
        }
        // Selection pointers come last so they sit above content, focus and popup.
        paintSelection(g, response);
        // Restore the caller's clip
        g.setClip(clip.x, clip.y, clip.width, clip.height);

        // Cleanup
        response.restoreState(state);

    }

    /**
     * paints the selected text markers to g
     * 
     * @param g
     */
    public void paintSelection(Graphics g, PageView response) {
        int[] coords;
        // Any element selected?
        if (response.endItem >= 0) {
            // An endItem of 0 or more means a selection is active; coords from positionOf are in
            // page space, so coords[1] is shifted by scrollY to the screen.
            coords = response.positionOf(response.endItem, response.endPos,
                    response.endOffset);

            // With both ends set, the end pointer is drawn with false and coords is then reused
            // for the start pointer, drawn with true; with only an end, one pointer is drawn with
            // true.
            if (response.startItem >= 0) {
                theme.drawPointer(g, coords[0], coords[1] + response.scrollY,
                        coords[2], false);
                coords = response.positionOf(response.startItem, response.startPos,
                        response.startOffset);
            }

            theme.drawPointer(g, coords[0], coords[1] + response.scrollY,
                    coords[2], true);
        }
    }

    public void paintItems(PageView response, Graphics g) {

        int sy = response.scrollY;
        Rect clip = Capabilities.getClip(g);
        // Element coordinates are page coordinates; translating by scrollY puts them on screen,
        // and this is undone after the loop.
        g.translate(0, sy);

        if (response != null && response.page != null) {
            // Paint content elements
            int count = response.page.elements.size();
            for (int i = 0; i < count; i++) {
                Element el = (Element) response.page.elements.elementAt(i);

                // Skip elements outside the clip
                boolean visibleAt = ByteUtil.overlaps(clip.x, clip.y, clip.width, clip.height, el.left,
                        el.top + sy, el.width, el.height);

                // The clip was read before the translate, so the overlap test shifts each element
                // by sy into the same screen space.
                if (visibleAt) {
                    // Save state before paintItem
                    Font prevFont = g.getFont();
                    int prevColor = g.getColor();
                    g.setFont(AppConfig.getFontForIndex(response.fontIndex));
                    // Focus highlighting is drawn only when the theme is enabled and no text
                    // selection is active.
                    boolean active = theme.isEnabled() &&
                            response.endItem < 0;
                    paintItem(el, g, response, el == response.focusedItem && active);
                    // RESTORE STATE so the next item in loop starts fresh
                    g.setColor(prevColor);
                    g.setFont(prevFont);
                } else if (el.tag == 36) {
                    String src = el.getString((short) 148);
                    response.requestImage(src);
                }
            }
        }
        g.translate(0, -sy);
    }

    /**
     * Redraws the currently focused element in its highlighted state if it is
     * visible on the screen, on top of the buffered content.
     * 
     * @param g the Graphics context
     */
    public void paintFocus(PageView response, Graphics g) {

        // Uses the same conditions as paintItems' focus check, plus the element being on screen.
        boolean active = theme.isEnabled();

        // Only draw if we have a valid focus target
        if (response == null || response.endItem >= 0 || !active || response.focusedItem == null) {
            return;
        }

        Element el = response.focusedItem;

        // Check visibility to save drawing calls for off-screen items
        Rect viewport = el.getBounds();
        // Visibility in page coordinates, where -scrollY is the top of the view: with scrollY -100
        // and viewHeight 300 the element must start above 400 and end below 100.
        boolean inVertical = viewport.y < -response.scrollY + response.viewHeight &&
                viewport.y + viewport.height > -response.scrollY;

        boolean inHorizontal = viewport.x < 0
                + response.viewWidth &&
                viewport.x + viewport.width > 0;

        if (!inVertical || !inHorizontal) {
            return;
        }

        // Save graphics state to restore it after the focused item is drawn
        Font prevFont = g.getFont();
        int prevColor = g.getColor();
        g.setFont(AppConfig.getFontForIndex(response.fontIndex));

        // Draw with Scroll Offset (Matching paintItemTree coordinate logic)
        int sy = response.scrollY;
        // paintItem is called with focused=true, so scrolledY adds nothing and this translate
        // alone places the element on screen.
        g.translate(0, sy);

        paintItem(response.focusedItem, g, response, true);

        g.translate(0, -sy);

        // Restore
        g.setColor(prevColor);
        g.setFont(prevFont);
    }

    // === Element Tree Rendering ===

    public void paintVisible(PageView response, Graphics g) {

        DataBlock page = response.page;

        int count = page.elements.size();

        for (int i = 0; i < count; i++) {

            Element el = (Element) page.elements.elementAt(i);
            Rect view = el.getBounds();
            // Tested against the buffer in screen coordinates; paintItem gets focused=false, so
            // scrolledY adds scrollY to match.
            boolean visible = buffer.intersects(
                    view.x,
                    view.y + response.scrollY,
                    view.width,
                    view.height);

            if (visible) {
                paintItem(el, g, response, false);
            } else if (el.tag == 36) {
                String src = el.getString((short) 148);
                response.requestImage(src);
            }
        }

    }

    /**
     * Paint the drop list menu for a SELECT field
     * 
     * @param response the http response
     * @param g        the Graphics context
     */
    public void paintPopup(PageView response, Graphics g) {
        // Only a focused SelectField has a popup; anything else draws nothing.
        if (!(response.focusedItem instanceof SelectField)) {
            return;
        }

        int dy = response.scrollY;
        g.translate(0, dy);
        SelectField field = (SelectField) response.focusedItem;

        // Space left under the field compared with the field's screen top: with viewHeight 300,
        // top 50, height 18 and scrollY 0, space is 232, which beats 50, so the list opens below.
        int space = response.viewHeight - (field.top + field.height + response.scrollY);
        boolean below = space > field.top + response.scrollY;

        // The field's rowCount is used as the number of visible rows.
        paintDropdown(response, g, field, below,
                field.rowCount);

        g.translate(0, -dy);

    }

    public void paintItem(Element el, Graphics g, PageView response, boolean focused) {

        // Attribute 12 chooses between render variants for tags 11 and 15.
        int flags = el.getInt((short) 12);

        // focused switches on highlight drawing and, through scrolledY, stops the scrollY shift,
        // since focus callers have already translated g.
        switch (el.tag) {
            case 3:
            case 49:
                // Check if this block is actually a form trigger
                if (el instanceof FormField) {
                    paintWidget(response, g, (FormField) el, focused);
                } else {
                    // Otherwise, render as a standard text block/container
                    paintItemTree(el, g, response, false, focused);
                }
                break;

            case 11:
                if (flags == 62) {
                    paintLabel(response, g, el);
                } else if (flags == 91) {
                    paintShape(response, g, el);
                }
                break;

            case 15:
                if (el instanceof FormField) {
                    paintWidget(response, g, (FormField) el, focused);
                } else {
                    // Check style to see if this is an HR element
                    if (flags == 43) {
                        paintRule(response, g, el);
                        break;
                    }

                    // With altPalette, non-field tag 15 elements leave their background to the
                    // theme and draw nothing.
                    if (theme.altPalette) {
                        return;
                    }

                    int y = scrolledY(response, el.top, focused);
                    int x = el.left;
                    int w = el.width;
                    int h = el.height;

                    // If the row has a background color set, fill it
                    int bg = el.getInt((short) 8);
                    // Integer.MIN_VALUE is how getInt reports an absent attribute throughout this
                    // class.
                    if (bg != Integer.MIN_VALUE) {
                        g.setColor(bg);
                        g.fillRect(x, y, w, h);
                    }

                }
                break;

            case 19:
                paintWidget(response, g, (FormField) el, focused);
                break;

            case 21:

                if (el instanceof FormField) {
                    paintWidget(response, g, (FormField) el, focused);
                } else {
                    paintCaption(response, g, el, focused);
                }
                break;

            case 22:
            case 23:
                paintChoice(response, g, (SelectField) el, focused);
                break;

            case 30:
                paintWidget(response, g, (FormField) el, focused);
                break;

            case 36:
                Image image = null;
                String src = el.getString((short) 148);
                // Looks in the response's image cache first, then asks CacheListener, and stores
                // any image found so the next frame hits the cache; a null src gives a null image.
                if (src != null) {
                    image = (Image) response.imageCache.get(src);
                    if (image == null) {
                        // Not in cache? Pull it via the Singleton
                        image = CacheListener.getInstance().loadImage(src);
                    }
                    if (image != null) {
                        response.imageCache.put(src, image);
                    }
                }

                int y = scrolledY(response, el.top, focused);
                paintImage(g, image, el.left, y, el.width, el.height);
                // A focused image gets two nested frames, the inner one inset by one pixel on each
                // side.
                if (focused) {
                    g.setColor(theme.pickHighlightColor(true, false, true, focused));
                    UiRenderer.drawFrame(el.left, y, el.width, el.height, g);
                    UiRenderer.drawFrame(el.left + 1, y + 1, el.width - 2, el.height - 2, g);
                }

                break;

            default:
                break;
        }
    }

    // === Paint Block Elements ===

    public void paintLabel(PageView response, Graphics g, Element label) {
        int y = scrolledY(response, label.top, false);
        // A missing colour falls back to black.
        int color = label.getInt((short) 7);
        if (color != Integer.MIN_VALUE) {
            g.setColor(color);
        } else {
            g.setColor(0x00);
        }

        String text = label.getString((short) 157);

        if (text != null) {
            // An anchor of 0 is treated by LCDUI as TOP|LEFT.
            g.drawString(text, label.left, y, 0);
        }
    }

    public void paintShape(PageView response, Graphics g, Element el) {
        // Attribute 157 holds the shape kind here, read as an int, while paintLabel reads the same
        // key as text.
        int shape = el.getInt((short) 157); // value == shape type
        int y = scrolledY(response, el.top, false);
        int x = el.left;

        int color = el.getInt((short) 7);
        if (color != Integer.MIN_VALUE) {
            g.setColor(color);
        } else {
            g.setColor(0x00);
        }

        // Use the shorter side as a centred square
        int w, h;
        // Draws in a square on the shorter side, centred on the longer one: width 40 and height 20
        // give a 20 by 20 square with x moved right by 10.
        if (el.width > el.height) {
            h = el.height;
            w = h;
            x += (el.width - el.height) / 2;
        } else { // el.height >= el.width
            w = el.width;
            h = w;
            y += (el.height - el.width) / 2;
        }

        // 0 is a filled circle, 1 a filled square, 2 an outlined circle; other values draw
        // nothing.
        switch (shape) {
            case 0:
                g.fillArc(x, y, w, h, 0, 360);
                break;
            case 1:
                g.fillRect(x, y, w, h);
                break;
            case 2:
                g.drawArc(x, y, w, h, 0, 360);
                break;
            default:
                break;
        }

    }

    public void paintRule(PageView response, Graphics g, Element hr) {
        int y = scrolledY(response, hr.top, false);
        int color = hr.getInt((short) 7);
        if (color != Integer.MIN_VALUE) {
            g.setColor(color);
        } else {
            g.setColor(0x00);
        }
        // Rules taller than one pixel become filled bars; thinner ones a single line whose end x
        // is left+width.
        if (hr.height > 1) {
            g.fillRect(hr.left, y, hr.width, hr.height);

        } else {
            g.drawLine(hr.left, y, hr.left + hr.width, y);
        }
    }

    /**
     * Paints a collapsed select field showing its current option
     */
    public void paintChoice(PageView response, Graphics g, SelectField field, boolean focused) {
        int x = field.left;
        int y = scrolledY(response, field.top, focused);
        int w = field.width;

        // Keeps the right edge 2 pixels inside the view: x 100, width 150 and viewWidth 200 give
        // width 98.
        w = (x + w > response.viewWidth - 2) ?
                response.viewWidth - x - 2 : w;

        // Tag 23 is changed to 22 in place with height 18, so later paints see an ordinary tag 22
        // field.
        if (field.tag == 23) {
            field.height = 18;
            field.tag = 22;
        }

        // Shows the option at chosenIndex; with no options or a null value nothing is drawn.
        if (field.options.size() > 0) {
            SelectOption opt = (SelectOption) field.options.elementAt(field.chosenIndex);
            if (opt.value != null) {
                char[] chars = opt.value.toCharArray();
                theme.drawFittedText(chars, focused, x, y, w, field.height, g);
            }
        }

    }

    public void paintItemTree(Element el, Graphics g, PageView response, boolean forceHighlight, boolean focused) {
        // Interactive elements are always drawn with highlight colours, whatever was passed in.
        boolean highlight = el.isInteractive() ? true : forceHighlight;

        // The element's position in items, boxed as an Integer, is the key into markedItems.
        int itemIndex = response.items.indexOf(el);

        boolean isMarked = false;
        if (response.markedItems != null) {
            isMarked = (response.markedItems.get(new Integer(itemIndex)) != null);
        }

        boolean isSelected = response.isSelected(el);

        String style = el.getString((short) 151);
        boolean underline = style != null && (style.indexOf("underline") >= 0);

        // Selection bounds are compared against this index in page.elements, not the one in
        // items.
        int blockIndex = response.page.elements.indexOf(el);

        // A leaf draws its own text as run 0; otherwise each child with text is a run numbered by
        // its child index.
        if (el.children == null) {
            String text = el.getString((short) 155);
            if (text != null) {
                paintTextRun(g, response, el, highlight, isMarked, focused, underline, isSelected, blockIndex, 0);
            }

        } else {
            for (int i = 0, count = el.children.length; i < count; i++) {
                Element child = el.children[i];
                String text = child.getString((short) 155);
                if (text != null) {
                    boolean visible = true;

                    // Painting into the buffer tests children against the buffer in screen
                    // coordinates; focus and direct painting test them against the viewport in
                    // page coordinates.
                    if (useBuffer && !focused) {
                        visible = buffer.intersects(
                                child.left,
                                child.top + response.scrollY,
                                child.width,
                                child.height);
                    } else {
                        visible = child.top < -response.scrollY +
                                response.viewHeight &&
                                child.top + child.height > -response.scrollY &&
                                child.left < 0 + response.viewWidth &&
                                child.left + child.width > 0;
                    }

                    if (visible) {
                        paintTextRun(g, response, child, highlight, isMarked, focused, underline, isSelected, blockIndex, i);
                    }
                }
            }
        }
    }

    public void paintTextRun(Graphics g, PageView response, Element el,
            boolean highlight, boolean isMarked, boolean focused, boolean underline,
            boolean isSelected, int blockIndex, int runIndex) {

        String text = el.getString((short) 155);
        if (text == null) {
            return;
        }

        int y = scrolledY(response, el.top, focused);
        int type = el.getInt((short) 7);
        boolean enabled = theme.isEnabled();
        // The base colour depends on the style value in attribute 7 and the highlight, mark,
        // selection and focus states.
        int col = theme.pickColor(type, highlight, isMarked, isSelected, enabled, focused, focused);
        // Only runs in blocks from startItem to endItem inclusive take part in selection drawing.
        if (response.startItem >= 0 && response.endItem >= 0
                && blockIndex >= response.startItem && blockIndex <= response.endItem) {
            // Runs before the selection start or after its end are drawn plainly
            boolean isStartItem = blockIndex == response.startItem &&
                    runIndex < response.startPos;
            boolean isEndItem = blockIndex == response.endItem &&
                    runIndex > response.endPos;

            // A run before startPos in the first block or after endPos in the last lies outside
            // the selection and is drawn in one piece.
            if (isStartItem || isEndItem) {
                // Draw the full line normally
                g.setColor(col);
                drawTextLine(g, text, el.left, y, el.width,
                        el.height, underline, focused, isSelected, response.fontIndex);
                return;
            }

            // The character split points are set only in the exact start and end runs; elsewhere
            // they default to 0 and the run length, so the whole run is highlighted.
            int splitIndex = -1;
            int endIndex = -1;
            Font f = AppConfig.getFontForIndex(response.fontIndex);

            if (blockIndex == response.startItem && runIndex == response.startPos) {
                splitIndex = response.startOffset;
            }
            if (blockIndex == response.endItem && runIndex == response.endPos) {
                endIndex = response.endOffset;
            }

            // Draw Un-Highlighted Start
            if (splitIndex == -1) {
                splitIndex = 0;
            }
            if (endIndex == -1) {
                endIndex = text.length();
            }

            // Example: "hello world" with start offset 2 and end offset 7 in one run draws "he"
            // plainly here.
            if (splitIndex > 0) {
                g.setColor(col);
                drawTextLine(g, text.substring(0, splitIndex),
                        el.left, y, el.width, el.height, underline, focused,
                        isSelected, response.fontIndex);
            }

            // Draw Un-Highlighted End
            if (endIndex < text.length()) {
                // The tail after endIndex, "orld" in the example, is placed after the width of
                // "hello w".
                int x = el.left + f.stringWidth(text.substring(0,
                        endIndex));
                g.setColor(col);
                drawTextLine(g, text.substring(endIndex,
                        text.length()), x, y, el.width, el.height, underline,
                        focused, isSelected, response.fontIndex);
            }

            // Draw Highlight (The Middle)

            if (endIndex > text.length()) {
                // Reached only when endIndex runs past the text, in which case the tail step above
                // drew nothing.
                endIndex = text.length();
            }

            // The middle, "llo w" in the example, gets a highlight box as wide as its text and is
            // drawn in the shadow colour.
            int x = el.left + f.stringWidth(text.substring(0, splitIndex));
            g.setColor(theme.getHighlightColor());
            g.fillRect(x, y, f.stringWidth(text.substring(splitIndex, endIndex)), el.height);
            g.setColor(theme.getShadowColor());
            drawTextLine(g, text.substring(splitIndex, endIndex), x, y, el.width,
                    el.height, underline, focused, isSelected, response.fontIndex);
            return;
        }

        g.setColor(col);
        drawTextLine(g, text, el.left, y, el.width, el.height, underline,
                focused, isSelected, response.fontIndex);
    }

    public int scrolledY(PageView response, int y, boolean focused) {
        // Adds scrollY only when painting into the buffer and not drawing focus: top 500 with
        // scrollY -300 becomes row 200.
        if (!focused && useBuffer) {
            y += response.scrollY;
        }
        return y;
    }

    public void paintImage(Graphics g, Image img, int x, int y, int w, int h) {
        // Without an image, a grey frame and the placeholder are drawn, clipped to the element's
        // box so a larger placeholder cannot spill out, and the caller's clip is restored
        // afterwards.
        if (img == null) {

            // Save the clip
            Rect clip = Capabilities.getClip(g);
            // Draw Frame (Light Grey)
            g.clipRect(x, y, w, h);
            g.setColor(0xAAAAAA);
            UiRenderer.drawFrame(x, y, w, h, g);

            // Draw Icon
            g.drawImage(placeholderImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(clip.x, clip.y, clip.width, clip.height);

        } else {
            g.drawImage(img,
                    x,
                    y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one line of text vertically centred in its box, with optional
     * highlight background and underline
     */
    public void drawTextLine(Graphics g, String text, int x, int y, int w, int h, boolean underline,
            boolean focused, boolean isSelected, byte fontIndex) {
        int offset = -AppConfig.fontOffsetFor(fontIndex);
        byte fontHeight = AppConfig.fontSizeFor(fontIndex);
        // Centres the font's height in the box: h 20 and font size 14 give textY = y + 3, and the
        // negated font offset is then added when drawing.
        int textY = y + (h - fontHeight) / 2;
        int color = g.getColor();
        // Focused lines fill the whole box with the highlight colour first; the colour set by the
        // caller is saved and restored for the text.
        if (focused) {
            g.setColor(theme.pickHighlightColor(true, isSelected, true, true));
            g.fillRect(x, y, w, h);
        }
        g.setColor(color);
        g.drawString(text, x, textY + offset, Graphics.TOP | Graphics.LEFT);
        // The underline sits at the bottom of the text box and ends at x+w-1, inside the box.
        if (underline) {
            g.drawLine(x, textY + fontHeight, x + w - 1, textY + fontHeight);
        }
    }

    public void paintCaption(PageView response, Graphics g, Element label, boolean focused) {
        String text = label.getString((short) 160);
        // Null or empty captions fall back to a fixed label.
        if (text == null || text.length() <= 0) {
            text = "Confirmation";
        }
        int x = label.left;
        int y = scrolledY(response, label.top, focused);
        int w = label.width;

        w = (x + w > response.viewWidth - 2) ?
                response.viewWidth - x - 2 : w;

        // The button looks active only when focused and the theme is enabled.
        boolean active = focused && theme.isEnabled();
        UiRenderer.drawButton(active, x, y, w, label.height, text, g);

    }

    // === Paint Form field depending on form type
    public void paintDropdown(PageView response, Graphics g, SelectField field, boolean below, int rowCount) {

        // Null arguments fail at once with a NullPointerException, before any drawing.
        if (g == null || field == null) {
            throw new NullPointerException();
        }

        Rect styleInfo = new Rect();
        styleInfo.x = field.left;
        styleInfo.width = field.width;

        // Row height is the current font height plus the theme padding, so the caller's font
        // decides the row size.
        short h = (short) (g.getFont().getHeight() + theme.getPadding());

        // Below, the list starts under the field; above, it ends at the field's top. Each case is
        // rows times row height plus 4: 5 rows of 20 give 104.
        if (below) {
            styleInfo.y = (short) (field.top + field.height);
            styleInfo.height = h * rowCount + 4;

        } else {
            styleInfo.height = h * rowCount + 4;
            styleInfo.y = field.top - styleInfo.height;
        }

        styleInfo.width = (styleInfo.x + styleInfo.width > response.viewWidth - 2) ?
                response.viewWidth - styleInfo.x - 2 : styleInfo.width;

        theme.drawSeparator(styleInfo.x, styleInfo.y,
                styleInfo.width, styleInfo.height, g);
        // The computed popup rectangle is stored on the field, so it is still available after
        // painting.
        field.listBounds = styleInfo;

        int startIndex = field.scrollTop;

        int indentLevel = 0;

        int range = Math.min(field.options.size(), rowCount);

        // Centres the filled rows in the box: with 5 rows of 20 and 3 options, yOff is (104 - 60)
        // / 2 = 22.
        int yOff = (styleInfo.height - (range * h)) / 2;

        // Draws from scrollTop at most rowCount entries, stopping at the last option.
        for (int i = startIndex; i < startIndex + rowCount && i <= field.options.size() - 1; i++) {
            Object item = field.options.elementAt(i);

            if (item instanceof SelectOption) {
                SelectOption opt = (SelectOption) item;
                char[] optText = opt.value == null ?
                        null : opt.value.toCharArray();

                if (optText != null && optText.length > 0) {
                    short y = (short) ((styleInfo.y) + (h * (i - startIndex)) + yOff);

                    int x = styleInfo.x + 2;
                    if (indentLevel > 0) {
                        x += 10;
                    }
                    // highlightedIndex is the highlighted option's index; multi-select fields draw
                    // through drawItem with selected, the state sent, as the checked state.
                    if (field.multiple) {
                        theme.drawItem(optText, opt.selected, field.highlightedIndex == i,
                                x, y, styleInfo.width - 4 - 2,
                                h, theme.getPadding(), g);
                    } else {
                        theme.drawLabel(optText, field.highlightedIndex == i, x, y, styleInfo.width - 4 - 2 - 4,
                                h, g);
                    }
                }
                indentLevel--;
            } else if (item instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) item;
                // Group rows set the indent for the options that follow (10 pixels when above 0)
                // and show the group name in italics at the caller's font size.
                indentLevel = group.groupIndex;
                char[] optText = group.groupName == null ?
                        null : group.groupName.toCharArray();

                // A highlighted index of 0 is moved to 1 whenever a group row is drawn.
                if (field.highlightedIndex == 0) {
                    // select first row for radio groups
                    field.highlightedIndex++;
                }

                if (optText != null && optText.length > 0) {
                    short y = (short) ((styleInfo.y) + (h * (i - startIndex)) + yOff);
                    Font f = g.getFont();
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, f.getSize()));
                    theme.drawLabel(optText, false, styleInfo.x + 2, y, styleInfo.width - 4 - 2 - 4, h, g);
                    g.setFont(f);
                }
            }
        }

        // A scrollbar in a 4-pixel strip on the right appears only when there are more options
        // than rows.
        if (rowCount < field.options.size()) {
            int all = field.options.size();
            int localSx = styleInfo.x + styleInfo.width - 4;
            int localSy = styleInfo.y + 1;
            int localSh = styleInfo.height - 2;

            UiRenderer.drawScrollBar(startIndex, all, rowCount, localSx, localSy, localSh, g);

        }
    }

    public void paintWidget(PageView response, Graphics g, FormField field,
            boolean focused) {
        if (g == null || field == null) {
            throw new NullPointerException();
        }

        byte type = field.type;
        // Type 9 fields draw nothing.
        if (type == 9) {
            return;
        }

        int x = field.left;

        int y = scrolledY(response, field.top, focused);

        int w = field.width;

        // Same clamp as paintChoice, keeping widgets 2 pixels inside the view width.
        w = (x + w > response.viewWidth - 2) ?
                response.viewWidth - x - 2 : w;

        switch (type) {
            case 0: {
                String value = field.value;
                if (value == null) {
                    value = "";
                }
                Font font = g.getFont();
                Theme.drawText(value, font, x, y,
                        w, field.height, field.caret,
                        focused, focused, false, field.editing, null, g);
                break;
            }
            case 1: {
                // Mask the value with '*'
                String value = field.value;
                // Every character becomes '*', so the masked text keeps its length; the index 0
                // passed below differs from the plain text case.
                if (field.value != null) {
                    StringBuffer masked = new StringBuffer(field.value);
                    for (int i = 0; i < field.value.length(); i++) {
                        masked.setCharAt(i, '*');
                    }
                    value = masked.toString();
                }
                if (value == null) {
                    value = "";
                }
                Font font = g.getFont();
                Theme.drawText(value, font, x, y,
                        w, field.height, 0,
                        focused, focused, false, field.editing, null, g);
                break;
            }
            case 2: {
                String value = field.value;
                if (value == null) {
                    value = "";
                }

                // The button is as wide as its label plus 8, and the text box takes what is left
                // minus a 4-pixel gap: w 200 and a 70-pixel button give a 126-pixel box with the
                // button at x+130.
                int btnW = g.getFont().stringWidth("Browse ...") + 8;
                int txtW = w - btnW - 4;

                Font font = g.getFont();
                Theme.drawText(value, font, x, y,
                        txtW, field.height, 0,
                        false, false, false, field.editing, null, g);

                boolean active = focused && theme.isEnabled();
                UiRenderer.drawButton(active, x + 4 + txtW, y, btnW, field.height, "Browse ...",
                        g);

                break;
            }
            // Checkbox fields are resized to a fixed 16 by 16 on every paint.
            case 3:
                field.height = 16;
                field.width = 16;
                theme.drawCheckBox(focused, field.selected, x, y, g);
                break;
            case 4: {
                field.height = 16;
                field.width = 16;
                Image image;
                try {
                    // The sprite is loaded on every paint; if loading fails nothing is drawn for
                    // the field.
                    image = Image.createImage("/option_0.png");
                } catch (IOException e) {
                    image = null;
                }
                if (image != null) {
                    // The sprite holds the unselected and selected states side by side
                    if (field.selected) {
                        Theme.drawClippedImage(image, x, y, 16, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
                    } else {
                        Theme.drawClippedImage(image, x, y, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
                    }
                    if (focused) {
                        UiRenderer.drawRoundedBorder(x, y, 16, 16, g);
                    }
                }
                break;
            }
            // Types 5 and 7 are buttons labelled with the field value or a fixed fallback.
            case 5:
            case 7: {
                String text = field.value;
                if (text == null || text.length() <= 0) {
                    text = "Confirmation";
                }
                boolean active = focused && theme.isEnabled();
                UiRenderer.drawButton(active, x, y, w, field.height, text, g);
                break;
            }
            case 6:
                break;
            // An empty value shows as "Empty" on the button.
            case 8: {
                String value = field.value;
                if (value == null || value.length() <= 0) {
                    value = "Empty";
                }
                boolean active = focused && theme.isEnabled();
                UiRenderer.drawButton(active, x, y, w, field.height, value, g);
                break;
            }
            case 10:
            case 11: {
                // Types 10 and 11 show fixed labels, drawn 2 pixels smaller than the field in each
                // direction.
                if (type == 11) {
                    String value = "Search";
                    theme.drawButton(value, x, y, w - 2, field.height - 2, focused
                            && theme.isEnabled(), null,
                            g, AppConfig.fontSizeFor(response.fontIndex));
                    break;
                }
                if (type == 10) {
                    String value = "portal.example";
                    theme.drawButton(value, x, y, w - 2, field.height - 2, focused
                            && theme.isEnabled(), null,
                            g, AppConfig.fontSizeFor(response.fontIndex));
                }
                break;
            }
            case 12: {
                String value = field.value;
                if (value == null) {
                    value = "";
                }

                // A missing or non-positive row count is treated as one row, which also keeps the
                // division below away from zero.
                int rows = field.getInt((short) 138);
                if (rows == Integer.MIN_VALUE || rows <= 0) {
                    rows = 1;
                }

                // Spare pixels per row: height 60, 3 rows and a 14-pixel font give a leading of 6.
                int leading = (field.height / rows) -
                        g.getFont().getHeight();

                Font f = AppConfig.getFontForIndex(response.fontIndex);
                // The value is wrapped with ByteUtil.wrapText for a width 2 pixels narrower than
                // the field, with the row count passed along.
                Vector lines = ByteUtil.wrapText(value, f, w - 2, rows);

                theme.drawList(lines, g.getFont(), x, y, w, field.height, leading, focused, g);

                // A rounded border marks the focused text area only while the theme is enabled.
                if (focused && theme.isEnabled()) {
                    UiRenderer.drawRoundedBorder(x, y, w, field.height, g);
                }
                break;
            }

            default:
                break;
        }

    }

}
