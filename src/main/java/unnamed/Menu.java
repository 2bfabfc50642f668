/*
 * A popup list of SoftKey items drawn over a GameCanvas, with a chain of open submenus. Each
 * menu points to its open child through submenu and back to its parent through parentMenu. paint
 * walks the chain from parent to child, and key handling and activateSelected go to the deepest
 * open menu. layout must run after items are added and before painting or pointer handling,
 * because it sets visibleRows and the bounds size. setPosition or showSubmenu supplies the origin.
 * When there are more items than visibleRows, the list scrolls through firstVisible, with arrow
 * bands at the top and bottom.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {
    
    // 1: a submenu shown beside an item of its parent menu
    private int popupMode              = 0;
    
    /**
     * x and y come from setPosition or showSubmenu, and width and height from layout. paint may
     * narrow width to fit the canvas.
     */
    private Rect bounds;
    
    private Vector items;
    
    private int selectedIndex;
    
    /**
     * Starts true and is cleared by hide. Nothing in this class sets it back to true.
     */
    private boolean visible        = true;
    
    private GameCanvas owner;
    
    /**
     * Horizontal text inset on each side. It is doubled when widths are computed.
     */
    private int margin;
    
    /**
     * Extra vertical spacing added to every row. It grows with AppConfig.fontIndex.
     */
    private int itemGap;
    
    private int arrowSize;
    
    private Menu submenu;
    
    private Menu parentMenu;
    
    private String numberSeparator = ".";
    
    /**
     * True only between a press inside this menu and the following release, so a release without a
     * matching press never activates an item.
     */
    private boolean pressed;
    
    /**
     * Number of rows shown at once, set by layout.
     */
    private byte visibleRows;
    
    /**
     * Index of the item on the top visible row.
     */
    private int firstVisible;
    
    public Menu(GameCanvas owner) {
        this(owner, 0);
    }
    
    public Menu(GameCanvas owner, int popupMode) {
        this.margin = 6;
        this.itemGap = 2 + AppConfig.fontIndex;
        this.owner = owner;
        this.popupMode = popupMode;
        this.bounds = new Rect();
        this.items = new Vector();
        
        // Keep the arrow size even
        arrowSize = AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight() / 2 - 2;
        if ((arrowSize % 2) == 1) {
            ++arrowSize;
        }
    }
    
    /**
     * Always returns true. layout must run again for the new item to be measured.
     */
    public final boolean addItem(SoftKey item) {
        this.items.addElement(item);
        
        return true;
    }
    
    /**
     * Key events always report true. Pointer events return the result of handlePointer.
     */
    public final boolean handleEvent(MessageEvent e) {
        switch (e.getEventType()) {
            // Key pressed
            case 257:
            {
                this.handleKey(e.wParam);
            }
            
            break;
            
            // Pointer pressed, dragged, released
            case 260:
            case 261:
            case 262:
            {
                return this.handlePointer(e);
            }
            
            default:
        }
        
        return true;
    }
    
    private boolean handlePointer(MessageEvent e) {
        // The submenu sees the event first. If handling it hid the submenu, hide cleared
        // this.submenu, so the event also falls through to this menu.
        if ((submenu != null) && submenu.handlePointer(e) && (submenu != null)) {
            return true;
        }        
                
        boolean hasArrows = this.items.size() > this.visibleRows;        
        // Rows are as high as paint draws them: the font height plus itemGap, e.g. 16 + 3 = 19.
        int itemHeight = TextFonts.getSelectedFont().getHeight() + this.itemGap;        
        
        if (260 == e.getEventType()) {
            // A press outside sets selectedIndex to -1 and returns false. The release that follows
            // then hides the menu.
            if (!bounds.contains(e.wParam, e.lParam)) {
                this.selectedIndex = -1;
                return false;
            }
            
            this.pressed = true;
            this.owner.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            
            // Rows start one itemGap below the top, as paint draws them. Example: bounds.y 50 with
            // arrows, itemGap 3, press at y 90, row height 19, firstVisible 3 gives
            // (90 - 50 - 3 - 6) / 19 + 3 = 4.
            this.selectedIndex = (e.lParam - this.bounds.y - this.itemGap - (hasArrows ? 6 : 0)) / itemHeight + this.firstVisible;
            
            // A press in the bottom arrow band is clamped to the last visible row.
            if (this.selectedIndex > (this.firstVisible + this.visibleRows) - 1) {
                this.selectedIndex = this.firstVisible + this.visibleRows - 1;
            }
        } else if (262 == e.getEventType()) {
            if (this.selectedIndex < 0) {
                this.hide(false);
                this.owner.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            
            // An item is activated only if the press started inside and the release falls on the
            // same row as the press.
            if (this.pressed && this.bounds.contains(e.wParam, e.lParam)) {
                int newSelected = (e.lParam - this.bounds.y - this.itemGap - (hasArrows ? 6 : 0)) / itemHeight + this.firstVisible;
                
                if (newSelected == this.selectedIndex) {
                    this.activateSelected();
                    this.owner.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                }
            }
            
            this.pressed = false;
        }
        
        return true;
    }
    
    private boolean handleKey(int keyCode) {
        // Returns false when the menu is hidden or empty. With a submenu open, the key goes down
        // the chain and this menu reports false.
        if (!this.visible || (this.items.size() == 0)) {
            return false;
        }
        
        if (this.submenu != null) {
            this.submenu.handleKey(keyCode);
            return false;
        }
        
        SoftKey item = null;
        boolean handled = false;
        
        if (this.owner.isSelectKey(keyCode)) {
            this.hide(false);
            handled = true;
        } else if (GameCanvas.isNumericKey(keyCode)) {
            switch (keyCode) {
                case Canvas.KEY_NUM1: 
                case Canvas.KEY_NUM2: 
                case Canvas.KEY_NUM3: 
                case Canvas.KEY_NUM4: 
                case Canvas.KEY_NUM5: 
                case Canvas.KEY_NUM6: 
                case Canvas.KEY_NUM7: 
                case Canvas.KEY_NUM8: 
                case Canvas.KEY_NUM9: 
                case Canvas.KEY_NUM0:
                {
                    // Key 1 selects the first item, key 0 the tenth
                    int index = (keyCode - Canvas.KEY_NUM0 - 1 + 10) % 10;
                    if ((this.items.size() > index) && (index >= 0)) {
                        this.selectedIndex = index;
                        if (index >= this.visibleRows + this.firstVisible) {
                            // This nets to firstVisible = index - visibleRows + 1, the least
                            // scroll that puts index on the bottom row.
                            this.firstVisible += index - this.visibleRows + 1 - this.firstVisible;
                        }
                        
                        if (index < this.firstVisible) {
                            // This nets to firstVisible = index, putting the item on the top row.
                            this.firstVisible -= this.firstVisible - index;
                        }
                        
                        // A numeric key activates its item at once, whether or not hasSubmenu() is
                        // true.
                        item = (SoftKey) this.items.elementAt(index);
                        this.activate(item);
                        handled = true;
                    }
                    
                    break;
                }
                
                default:
            }
        } else {
            int gameAction = this.owner.getGameAction(keyCode);
            
            if (this.visible) {
                switch (gameAction) {
                    case Canvas.UP:
                    {
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                            
                            if (this.selectedIndex < this.firstVisible) {
                                this.firstVisible--;
                            }
                        } else {
                            // Wraps to the last item with the window ending on it. Example: 12
                            // items, 5 visible gives firstVisible 7.
                            this.selectedIndex = this.items.size() - 1;
                            this.firstVisible = Math.max(0, this.items.size() - this.visibleRows);
                        }
                        
                        handled = true;
                    }
                    
                    break;
                    
                    case Canvas.DOWN:
                    {
                        if (this.selectedIndex < (this.items.size() - 1)) {
                            this.selectedIndex++;
                            
                            if (this.selectedIndex > ((this.firstVisible + this.visibleRows) - 1)) {
                                this.firstVisible++;
                            }
                        } else {
                            this.selectedIndex = 0;
                            this.firstVisible = 0;
                        }
                        
                        handled = true;
                    }
                    
                    break;
                    
                    case Canvas.LEFT:
                    {
                        // LEFT closes only a menu built with popupMode 1. A top-level menu ignores
                        // it.
                        if ((this.popupMode == 1)) {
                            this.hide(false);
                            handled = true;
                        }
                    }
                    
                    break;
                    
                    case Canvas.RIGHT:
                    {
                        // RIGHT activates only items whose hasSubmenu() is true, which are the
                        // items drawn with an arrow. FIRE below activates any item.
                        item = (SoftKey) this.items.elementAt(this.selectedIndex);
                        
                        if (item.hasSubmenu()) {
                            this.activate(item);
                            handled = true;
                        }
                    }
                    
                    break;
                    
                    case Canvas.FIRE:
                    {
                        this.activate((SoftKey) this.items.elementAt(this.selectedIndex));
                        handled = true;
                    }
                    
                    break;
                }
            }
        }
        
        // Only a handled key marks the menu area dirty for repaint.
        if (handled) {
            this.owner.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        
        return handled;
    }
    
    public final void activateSelected() {
        Menu menu;
        
        // Goes down to the deepest open submenu and activates its selected item.
        for (menu = this; menu.submenu != null;) {
            menu = menu.submenu;
        }
        menu.activate((SoftKey) menu.items.elementAt(menu.selectedIndex));
    }
    
    private void activate(SoftKey item) {
        // Items whose isDisabled() returns true are never activated. paint draws them in the
        // disabled color.
        if (item.isDisabled()) {
            return;
        }
        
        if (!item.hasSubmenu()) {
            // For items without a submenu, every menu from this one up through its parents is
            // hidden before the listener runs. Items with a submenu keep the chain open, so
            // their listener can call showSubmenu.
            Menu menu = this;
            
            while (menu != null) {
                // The parent is read before hide, because hide clears parentMenu.
                Menu parent = menu.parentMenu;
                
                menu.hide(false);
                menu = parent;
            }
        }        
        
        if ((null != item.listener)) {
            // The listener receives the item's tag when isTagged() is true, and -1 otherwise.
            if (item.isTagged()) {
                item.listener.onCommand(item.commandId, item.tag);
            } 
            else {
                item.listener.onCommand(item.commandId, -1);
            }
        }
    }
    
    public final void paint(Graphics g) {
        Menu menu = this;
        // Draws this menu, then each open submenu on top of it, until the chain ends.
        do {            
            int text        = ThemePalette.palette[8];
            int selected    = ThemePalette.palette[9];
            int disabled    = ThemePalette.palette[10];
            
            int border      = ThemePalette.palette[62];
            int gradientTop = ThemePalette.palette[63];
            int gradientBot = ThemePalette.palette[64];
            int bg          = ThemePalette.palette[7];

            g.setFont(TextFonts.getSelectedFont());

            int x = menu.bounds.x;
            int y = menu.bounds.y;

            // Keep the menu inside the screen width.
            if ((menu.bounds.width + x) > menu.owner.getBounds().width) {
                // The narrowed width is stored back into bounds, so it persists after painting.
                menu.bounds.width = menu.owner.getBounds().width - x;
            }

            boolean verticalGradient = false;
            g.setColor(bg);
            g.fillRect(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height);

            // Frame.
            g.setColor(border);
            UiRenderer.drawFrame(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height, g);
            
            final int itemHeight = TextFonts.getSelectedFont().getHeight() + menu.itemGap;

            // With more items than rows, lines are drawn 8 pixels inside the top and bottom edges,
            // and an arrow sits in each band.
            if ((menu.items.size() > menu.visibleRows)) {
                int midLineHeight = 8;
                g.setColor(ThemePalette.palette[72]);
                g.drawLine(menu.bounds.x + 1, menu.bounds.y + midLineHeight, menu.bounds.x + menu.bounds.width - 2, menu.bounds.y + midLineHeight);
                g.drawLine(menu.bounds.x + 1, (menu.bounds.y + menu.bounds.height) - midLineHeight - 1, menu.bounds.x + menu.bounds.width - 2, (menu.bounds.y + menu.bounds.height) - midLineHeight - 1);
                menu.paintScrollArrow(true, g);
                menu.paintScrollArrow(false, g);
            }

            // Rows shift down 6 pixels to clear the top arrow band. handlePointer uses the same
            // offset.
            final int arrowBand = ((menu.items.size() > menu.visibleRows)) ? 6 : 0;
            final int stopCount = Math.min(menu.firstVisible + menu.visibleRows, menu.items.size());

            for (int i = menu.firstVisible; i < stopCount; ++i) {
                // Example: y 50, itemGap 3, offset 6, third visible row, itemHeight 19 gives 50 +
                // 3 + 38 + 6 = 97.
                int rowY = y + (menu.itemGap + ((i - menu.firstVisible) * itemHeight))
                        + arrowBand;

                if (i == menu.selectedIndex) {
                    int inset = 3;
                    
                    // The highlight starts below the gap, so the spacing between rows stays
                    // unfilled.
                    UiRenderer.fillGradient(x + inset, rowY + menu.itemGap, menu.bounds.width - 2 * inset,
                            itemHeight - menu.itemGap, gradientTop, 
                            gradientBot,
                            1,
                            verticalGradient, g);
                }

                SoftKey item = ((SoftKey) menu.items.elementAt(i));
                StringBuffer label = new StringBuffer();

                // Set text color.
                if (item.isDisabled()) {
                    g.setColor(disabled);
                } else if (i == menu.selectedIndex) {
                    g.setColor(selected);
                } else {
                    g.setColor(text);
                }
                
                if (!item.isTagged()) {
                    // Non-default items get the same number prefix that the numeric keys use, so
                    // the tenth item shows 0.
                    label.append((i + 1) % 10).append(menu.numberSeparator);
                }

                // Room is taken for the arrow before fitToWidth shortens the label.
                int labelWidth = menu.bounds.width - 2 * menu.margin;
                if (item.hasSubmenu()) {
                    labelWidth -= menu.arrowSize;
                }

                label.append(item.text);
                
                String fitted = ByteUtil.fitToWidth(label.toString(),
                        labelWidth, TextFonts.getSelectedFont(), AppConfig.getWideGlyphWidth());

                TextFonts.drawText(fitted, menu.margin + x,
                        rowY + menu.itemGap,
                        Graphics.TOP | Graphics.LEFT, g);

                if (item.hasSubmenu()) {
                    final int arrowX = x + menu.bounds.width - menu.arrowSize - 1;
                    final int yOffset = rowY + (itemHeight - menu.arrowSize) / 2 - 1
                            + menu.itemGap;
                    final int arrowY1 = yOffset;
                    final int arrowY2 = yOffset + menu.arrowSize;
                    // A right-pointing triangle, arrowSize tall and half as wide, is centred on
                    // the row near the right edge.
                    g.fillTriangle(arrowX, arrowY1, arrowX, arrowY2, arrowX
                            + menu.arrowSize / 2, arrowY1 + (arrowY2 - arrowY1)
                            / 2);
                }
                
                // Divider line below the item.
                if ((item.flags & 4) != 0) {
                    g.setColor(border);
                    g.drawLine(x + 3, rowY + itemHeight, x
                            + menu.bounds.width - 4, rowY + itemHeight);
                }
            }

            if (menu.submenu == null) {
                break;
            }

            menu = menu.submenu;
        } while (true);
    }
    
    /**
     * Draws an 8-pixel-wide, 4-pixel-tall triangle in the top or bottom band. It uses palette[73]
     * when rows are hidden in that direction and palette[74] otherwise.
     */
    private void paintScrollArrow(boolean top, Graphics g) {
        final int midX = this.bounds.x + this.bounds.width / 2;
        final int lftX = midX - 4;
        final int rgtX = midX + 4;
        int yTop;
        int yDn;

        if (top) {
            yTop = this.bounds.y + 2;
            yDn  = yTop + 4;
            
            if (this.firstVisible > 0) {
                g.setColor(ThemePalette.palette[73]);
            } else {
                g.setColor(ThemePalette.palette[74]);
            }

            g.fillTriangle(midX, yTop, lftX, yDn, rgtX, yDn);
        } else {
            yDn  = this.bounds.y + this.bounds.height - 3;
            yTop = yDn - 4;
            
            if (this.firstVisible + this.visibleRows < this.items.size()) {
                g.setColor(ThemePalette.palette[73]);
            } else {
                g.setColor(ThemePalette.palette[74]);
            }

            g.fillTriangle(midX, yDn, lftX, yTop, rgtX, yTop);
        }
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    private void hide(boolean notifyClose) {
        // Resets selection and scroll so the menu starts at the top when shown again, and detaches
        // it from its parent.
        if (this.visible) {
            this.selectedIndex = 0;
            this.firstVisible = 0;
            
            if (this.parentMenu != null) {
                this.parentMenu.submenu = null;
                this.parentMenu = null;
            }
            
            this.owner.repaintAll();
            this.visible = false;
        }
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    public final int getWidth() {
        return this.bounds.width;
    }
    
    public final int getHeight() {
        return this.bounds.height;
    }
    
    public final void layout() {
        Font font = TextFonts.getSelectedFont();
        final int itemHeight = font.getHeight() + this.itemGap;
        // Full height is all rows plus four gaps of padding.
        final int height = (this.items.size() * itemHeight + (this.itemGap << 2));
        
        if (height > this.owner.getBounds().height - UiRenderer.headerHeight) {            
            // When all rows don't fit above the header, it starts from one fewer row and shrinks.
            // Each try adds two arrowSize for the arrow bands. If no count fits, visibleRows ends
            // at 0 and the height stays at the one-row value.
            this.visibleRows = (byte) (this.items.size() - 1);
            
            while (this.visibleRows > 0) {
                this.bounds.height = this.visibleRows * itemHeight +
                                (this.itemGap << 2) +
                                (this.arrowSize + this.arrowSize);
                
                if (this.bounds.height <= (this.owner.getBounds().height - UiRenderer.headerHeight)) {
                    break;
                }
                
                --this.visibleRows;
            }

        } else {
            this.bounds.height = height;
            this.visibleRows = (byte) this.items.size();
        }
        
        // Starts the width at the two margins, then widens it to the widest label.
        this.bounds.width = this.margin << 1;
        
        // Calculate width
        for (int i = 0; i < this.items.size(); ++i) {
            SoftKey item = (SoftKey) this.items.elementAt(i);
            String label = item.text;
            
            // Take numeric label into account
            if (!item.isTagged()) {
                // Adds the same number prefix paint draws, so the measured width matches what is
                // drawn.
                label = ((i + 1) % 10) + this.numberSeparator + label;
            }
            
            int itemWidth = font.stringWidth(label) + (this.margin << 1) + 2;
            
            if (item.hasSubmenu()) {
                itemWidth += this.arrowSize;
            }
            
            if (itemWidth > this.bounds.width) {
                this.bounds.width = itemWidth;
            }
        }
        
        // Caps the width at ten times the default font size, or the canvas width minus 10,
        // whichever is less. Example: size 16 on a 240-wide canvas gives min(160, 230) = 160.
        int maxWidth = Math.min(AppConfig.getWideGlyphWidth() * 10,
                this.owner.getBounds().width - 10);
        if (this.bounds.width > maxWidth) {
            this.bounds.width = maxWidth;
        }
    }
    
    public final void showSubmenu(Menu submenu, int commandId) {
        Menu menu;
        
        for (menu = this; menu.submenu != null;) {
            menu = menu.submenu;
        }
        
        SoftKey item = null;
        
        // If no commandId matches, item is left as the last item scanned, so the submenu is placed
        // beside the last item. item stays null only for an empty menu.
        for (int i = 0; i < menu.items.size(); ++i) {
            item = (SoftKey) menu.items.elementAt(i);
            
            if (item.commandId == commandId) {
                break;
            }
        }
        
        // Only menus built with popupMode 1 can be attached as submenus.
        if ((submenu.popupMode != 1) || (item == null)) {
            return;
        }
        
        // The submenu is laid out before its size is used for positioning below.
        menu.submenu = submenu;
        menu.submenu.layout();
        
        submenu.parentMenu = menu;
        
        // Position
        int submenuX = menu.bounds.x + menu.bounds.width - 4;
        // Get Location of menu-item
        int submenuY = menu.bounds.y +
                        ((menu.items.indexOf(item) - menu.firstVisible) * (TextFonts.getSelectedFont().getHeight() + menu.itemGap)) +
                        (((menu.items.size() > menu.visibleRows)) ? 6 : 0);
        
        // Adjust y position to fit in screen
        if ((submenuY + submenu.bounds.height) > (menu.owner.getBounds().height - UiRenderer.headerHeight)) {
            submenuY = menu.owner.getBounds().height - UiRenderer.headerHeight - submenu.bounds.height;
        }
        
        if ((submenuX + submenu.bounds.width) > (menu.owner.getBounds().width - 2)) {
            submenuX = menu.owner.getBounds().width - 2 - submenu.bounds.width;
        }
        
        if (submenuX < 4) {
            submenuX = 4;
        }
        
        submenu.setPosition(submenuX, submenuY);
        
        menu.owner.markDirty(menu.bounds.x, menu.bounds.y, menu.bounds.width, menu.bounds.height);
    }
    
    /**
     * True if any open level of the chain contains the rectangle.
     */
    public final boolean contains(Rect rect) {
        Menu menu = this;
        
        while (menu != null) {
            if (menu.bounds.contains(rect)) {
                return true;
            }
            menu = menu.submenu;
        }
        
        return false;
    }
    
    public final void dismiss() {
        // Closes only the deepest submenu. Its hide detaches it, so the next call closes the level
        // above.
        if (this.submenu != null) {
            this.submenu.dismiss();
            
            return;
        }
        
        this.hide(false);
    }
}
