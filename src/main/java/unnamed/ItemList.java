/*
 * Shows a scrollable, single-selection list over a caller-supplied Vector in fixed 24-pixel rows,
 * driven by pointer and key events. setBounds must run before any event or paint, because it
 * derives visibleRows and topPadding, which every row calculation uses. The key handler, the
 * pointer handler and the reordering methods all keep selectedIndex and scrollOffset in step, so
 * the selected item normally lies within the window of visibleRows rows that starts at
 * scrollOffset. paint draws only that window, then a scroll bar. A tap on the already-selected
 * row, and certain keys, call notifySelect, which passes 114 and -1 to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemList extends Widget {
    /**
     * Pointer y of the last press or scroll step, or -1 when no gesture is active. It is reset on
     * every release.
     */
    private int             dragStartY = -1;

    /**
     * Half of the height left over after whole rows, so the block of rows sits vertically centred
     * in the bounds.
     */
    private int             topPadding = 0;

    private ItemActionListener listener;

    /**
     * The caller's Vector itself, not a copy, so removeSelected and the move methods change the
     * caller's data directly.
     */
    private Vector          items;

    private int             visibleRows;

    private int             scrollOffset;

    private int             selectedIndex;

    /**
     * Set once a drag has moved 24 pixels or more, so the following release is not treated as a
     * tap.
     */
    private boolean         dragged;

    private String          emptyText;

    public ItemList(Vector items, ItemActionListener listener, String emptyText) {
        this.items = items;

        this.listener = listener;

        this.emptyText = emptyText;
    }

    public final void onPointerEvent(MessageEvent e) {

        // 260: pointer pressed, 261: pointer dragged, 262: pointer released
        if (260 == e.getEventType()) {
            // Presses at or above the top padding line are ignored and start no gesture.
            if (e.lParam > this.bounds.y + topPadding) {
                // Example: with bounds.y 40 and topPadding 4, a press at y 100 gives (56 -
                // UiRenderer.centerAlign) / 24.
                int row = (e.lParam - bounds.y - topPadding
                        - UiRenderer.centerAlign)
                        / 24;

                // A press on an empty row, or below the visible window, leaves both the selection
                // and dragStartY unchanged.
                if ((row < this.visibleRows)
                        && (this.scrollOffset + row < this.items.size())) {
                    this.selectedIndex = this.scrollOffset + row;
                    this.dragStartY = e.lParam;

                    this.screen.repaintAll();
                }
            }
        } else if (261 == e.getEventType()) {
            // Scrolling waits until the pointer has moved a full row height from the last anchor.
            if (Math.abs(e.lParam
                    - this.dragStartY) >= 24) {
                this.dragged = true;

                if (this.items.size() > this.visibleRows) {
                    // dy is positive when the pointer moves up, which scrolls toward later items.
                    // Example: anchor 200, now 150 gives dy 50 and rows 2.
                    int dy = this.dragStartY - e.lParam;
                    int rows = dy / 24;

                    this.scrollOffset += rows;

                    // Clamp scrollOffset into 0..size-visibleRows, so the window never runs past
                    // either end.
                    if (this.scrollOffset + this.visibleRows > this.items
                            .size()) {
                        this.scrollOffset = this.items.size() - this.visibleRows;
                    }

                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    // The anchor moves to the current position, so any remainder below 24 pixels
                    // (2 in the example above) is dropped.
                    this.dragStartY = e.lParam;

                    this.screen.repaintAll();
                }
            }
        } else if (262 == e.getEventType()) {
            if (!dragged) {
                // Uses the same row formula as the press. The release counts as a tap only if it
                // lands on the row that is still selected.
                int row = (e.lParam - bounds.y - UiRenderer.centerAlign
                        - topPadding)
                        / 24;

                if (row == (this.selectedIndex - this.scrollOffset)) {
                    this.notifySelect();
                }
            }

            this.dragStartY = -1;
            this.dragged = false;
        }
    }

    public final void onKeyEvent(MessageEvent e) {
        // 257: key pressed
        if (e.getEventType() == 257) {
            // notifySelect here does not stop processing. The same key is still mapped and handled
            // below.
            if (e.lParam == Canvas.FIRE
                    || (!UserSettings.getInstance().isStandardKeys()
                            && e.wParam == Canvas.KEY_NUM5)) {
                this.notifySelect();
            }

            // wParam is mapped first. lParam is used only when that mapping gives 0.
            int mappedKey = KeyMap.mapKey(e.wParam);
            if (0 == mappedKey) {
                mappedKey = KeyMap.mapKey(e.lParam);
            }

            switch (mappedKey) {
            // Page up
            case 1:
                // Example: selected 12, visibleRows 5, scrollOffset 10 gives selected 7, and the
                // window is pulled back to start at 7.
                selectedIndex -= visibleRows;

                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }

                if (scrollOffset > selectedIndex) {
                    scrollOffset = selectedIndex;
                }

                screen.repaintAll();

                break;
            // Page down
            case 2:
                // The guard keeps an empty list from setting selectedIndex to -1.
                if (items.size() > 0) {
                    selectedIndex += visibleRows;

                    if (selectedIndex > items.size() - 1) {
                        selectedIndex = items.size() - 1;
                    }

                    if (items.size() <= visibleRows) {
                        scrollOffset = 0;
                    } else {
                        // Example: 20 items, 5 visible, scrollOffset 13 gives min(18, 15) = 15,
                        // the last full window.
                        scrollOffset = Math.min(scrollOffset + visibleRows,
                                items.size() - visibleRows);
                    }
                }

                screen.repaintAll();

                break;
            // Home
            case 3:
                selectedIndex = scrollOffset = 0;

                screen.repaintAll();

                break;
            // Up, wrapping to the last item
            case 5:
            case 7:
                if (selectedIndex > 0) {
                    --selectedIndex;

                    if (selectedIndex < scrollOffset) {
                        --scrollOffset;
                    }
                } else {
                    if (items.size() > 0) {
                        // Wrapping to the end puts the last item on the bottom row. Example: 12
                        // items, 5 visible gives scrollOffset 7, showing items 7..11.
                        selectedIndex = items.size() - 1;

                        if (items.size() <= visibleRows) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = selectedIndex + 1 - visibleRows;
                        }
                    }
                }

                screen.repaintAll();

                break;
            // End
            case 4:
                int itemCount = items.size();
                if (itemCount > 0) {
                    selectedIndex = itemCount - 1;

                    if (itemCount <= visibleRows) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = selectedIndex + 1 - visibleRows;
                    }
                }

                screen.repaintAll();

                break;
            // Down, wrapping to the first item
            case 6:
            case 8:
                // On an empty list, size - 1 is -1, so this falls to the else branch and resets
                // both values to 0.
                if (selectedIndex < items.size() - 1) {
                    ++selectedIndex;

                    if (selectedIndex > scrollOffset + visibleRows - 1) {
                        ++scrollOffset;
                    }
                } else {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }

                screen.repaintAll();

                break;
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    public final int getScrollOffset() {
        return scrollOffset;
    }  	

    public final void setBounds(Rect bounds) {
        // setBounds keeps its own copy of the rectangle. Example: height 100 gives 4 rows and
        // topPadding (100 - 96) / 2 = 2.
        this.bounds = new Rect(bounds);
        visibleRows = this.bounds.height / 24;
        topPadding = (this.bounds.height
                - (24 * visibleRows)) / 2;
    }

    public final void removeSelected() {
        items.removeElementAt(selectedIndex);

        // Removing the last item moves the selection to the new last item.
        if (selectedIndex > items.size() - 1) {
            selectedIndex = items.size() - 1;
        }

        // When the window now runs past the end, it steps back one row. Example: 6 items, 5
        // visible, offset 1, remove one, offset becomes 0.
        if ((scrollOffset + visibleRows > items.size()) && (scrollOffset > 0)) {
            --scrollOffset;
        }
    }

    private void notifySelect() {
        this.listener.onCommand(114, -1);
    }

    public final void paint(Graphics g) {
        int width;
        int itemCount = this.items.size();

        // An empty list draws only emptyText, inset 4 pixels, with no scroll bar and no clip
        // changes.
        if (itemCount == 0) {
            g.setColor(ThemePalette.palette[1]);
            TextFonts.drawText(this.emptyText, bounds.x + 4, bounds.y,
                    Graphics.TOP | Graphics.LEFT, g);

            return;
        }

        // The caller's clip is saved here and restored after the scroll bar, because each row
        // narrows the clip.
        Rect savedClip = Capabilities.getClip(g);

        g.setFont(TextFonts.getSelectedFont());

        int fontHeight = TextFonts.getSelectedFont().getHeight();
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; ++i) {
                // Only items from scrollOffset to scrollOffset + visibleRows - 1 are drawn.
                if (i < scrollOffset) {
                    continue;
                }

                if (i - scrollOffset >= visibleRows) {
                    break;
                }

                int row = i - scrollOffset;
                Object item = this.items.elementAt(i);

                String title = null;
                // Items may be a String or a String[]. Any other type, or an empty title, draws
                // nothing, but its row slot is still left blank, because row comes from i.
                if (item instanceof String) {
                    title = (String) item;
                } else if (item instanceof String[]) {
                    // Use the second entry when the first one is empty
                    String[] linkData = (String[]) item;
                    title = linkData[0];
                    if ((null == title) || (title.length() == 0)) {
                        title = linkData[1];
                    }
                }

                if ((title == null) || (title.length() == 0)) {
                    continue;
                }

                // Text width leaves 8 pixels at the left and 5 at the right, where the scroll bar
                // is drawn at bounds.width - 5.
                width = bounds.width - 8 - 5;

                int itemY =  bounds.y + topPadding
                        + row * 24;

                // Centres the text in the 24-pixel row. Example: font height 16 gives padding 4,
                // so the text starts at itemY + 5.
                int padding = (24 - fontHeight) / 2;
                int y = itemY + padding + 1;

                // The selected row gets a filled panel starting 2 pixels further left than plain
                // rows, then the text color.
                if (selectedIndex == i) {
                    g.setClip(6, itemY, width, 24);
                    UiRenderer.fillPanel(6, itemY, width, 24, g);
                    g.setColor(ThemePalette.palette[2]);
                } else {
                    g.setClip(8, itemY, width, 24);
                    g.setColor(ThemePalette.palette[1]);
                }

                // fitToWidth shortens the title to fit the computed width before drawing.
                title = ByteUtil.fitToWidth(title,
                        width,
                        g.getFont(), AppConfig.getWideGlyphWidth());

                TextFonts.drawText(title,
                        8,
                        y,
                        Graphics.TOP | Graphics.LEFT, g);

                // The clip is reset to the widget after each row, so the next row's narrower clip
                // starts from the full bounds.
                g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            
            UiRenderer.drawScrollBar(this.scrollOffset, this.items.size(), this.visibleRows, (bounds.width - 5), this.bounds.y, this.bounds.height, g);            

            g.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
        }
    }

    public final boolean moveSelectedUp() {
        // Swaps the selected item with the one above it. The selection follows the item, and the
        // window scrolls up if the item leaves it.
        if (items.size() > 0 && selectedIndex > 0) {
            Object obj = items.elementAt(selectedIndex - 1);
            items.setElementAt(items.elementAt(selectedIndex),
                    selectedIndex - 1);
            items.setElementAt(obj, selectedIndex);

            --selectedIndex;

            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }

            return true;
        }

        return false;
    }

    public final boolean moveSelectedDown() {
        // Swaps the selected item with the one below it. The window scrolls down one row when the
        // item passes the bottom visible row.
        if (items.size() > 0 && selectedIndex < items.size() - 1) {
            Object obj = items.elementAt(selectedIndex + 1);
            items.setElementAt(items.elementAt(selectedIndex),
                    selectedIndex + 1);
            items.setElementAt(obj, selectedIndex);

            ++selectedIndex;

            if (selectedIndex >= scrollOffset + visibleRows) {
                ++scrollOffset;
            }

            return true;
        }

        return false;
    }

    public final boolean moveSelectedToTop() {
        // Remove-then-insert shifts every item that was above the selection down by one, rather
        // than swapping two items.
        if (items.size() > 0 && selectedIndex > 0) {
            Object obj = items.elementAt(selectedIndex);
            items.removeElementAt(selectedIndex);
            items.insertElementAt(obj, 0);
            scrollOffset = selectedIndex = 0;

            return true;
        }

        return false;
    }

    public final boolean moveSelectedToBottom() {
        // Moves the item to the end and selects it, with the window ending on it, as the End key
        // does.
        if (items.size() > 0 && selectedIndex < items.size() - 1) {
            Object obj = items.elementAt(selectedIndex);
            items.removeElementAt(selectedIndex);
            items.addElement(obj);

            int itemCount = items.size();
            if (itemCount > 0) {
                selectedIndex = itemCount - 1;

                if (itemCount <= visibleRows) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = selectedIndex + 1 - visibleRows;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Scrolls by the least amount that shows index. Example: index 9, 4 visible, scrollOffset 2
     * gives scrollOffset 6. No range check is made against items.size().
     */
    public final void setSelectedIndex(int index) {
        selectedIndex = index;

        if (scrollOffset > index) {
            scrollOffset = index;
        }

        if (index >= scrollOffset + visibleRows) {
            scrollOffset = index - visibleRows + 1;
        }
    }
}
