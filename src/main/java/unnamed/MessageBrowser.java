/*
 * Runs a tabbed browser screen. A strip of up to three tab titles with scroll arrows sits above
 * the current tab's page, or in layout style 1 a thin 8-pixel handle bar takes its place. Key,
 * pointer and soft-key events go first to the save dialog or the item panel, then to the strip,
 * then to the current BrowserScreen. Menu choices come back as integer command codes through
 * onCommand. firstIndex, the window of visible tabs, is shared by painting, selection and
 * dragging, and is kept so the current tab stays inside it. A mode byte puts the page into
 * selecting or capturing, which reroutes keys and soft keys until endSelection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBrowser extends TabScreen implements ItemActionListener {
    /**
     * Height of the tab strip: font height plus 6 pixels. onBoundsChanged recomputes it, so a font
     * change resizes the strip.
     */
    private int titleHeight = TextFonts.getSelectedFont().getHeight() + (5 + 1);
    /**
     * Horizontal distance between tab slots, written by selectedItemX just before it is read;
     * being static, it is shared by all instances.
     */
    private static int itemSpacing;
    /**
     * Index of the leftmost tab shown in the strip. Up to three tabs starting here are drawn, and
     * selection, the arrows and dragging all move it so the current tab stays within firstIndex to
     * firstIndex plus 2.
     */
    private int firstIndex = 0;
    public BrowserController commandHandler;
    private Image refreshIcon;
    /**
     * Time of the last footer repaint that onTick requested; it is compared against
     * refreshInterval.
     */
    private long lastRefreshTime;
    /**
     * Milliseconds between the footer repaints requested by onTick: 100 while a page load shows
     * a progress bar, 10000 otherwise.
     */
    private int refreshInterval = 10000;
    /**
     * Tab strip area from 0,0, tabBounds.width wide and titleHeight tall; pointer presses inside it
     * work the strip instead of the page.
     */
    private Rect touchRegion = new Rect();
    /**
     * True only between a press inside the strip and its release; while true, moves scroll the
     * strip instead of counting as swipes.
     */
    private boolean dragging = false;
    /**
     * X of the last press, or of the last point where a move was acted on; -1 after a strip
     * release. A value of 0 or less also turns off swipe detection.
     */
    private int dragStartX = -1;
    /**
     * Width of the zone at each end of the strip, the same as the 7-pixel scroll arrows; presses
     * there scroll the window instead of selecting a tab.
     */
    private int leftPadding = 4 + 3;
    private int rightPadding = 4 + 3;
    /**
     * Item panel opened by command 68; it paints and takes events only while its selected flag is
     * true.
     */
    public ItemListScreen detailPanel = null;
    /**
     * Set for three seconds when the right soft key is pressed in layout style 1, which makes
     * paintSoftKeys draw soft keys in that style.
     */
    boolean softKeysShown = false;
    /**
     * Save dialog. Its redraw-pending flag also serves as its visible flag, and commands 112 and
     * 113 or its own event handling drop it.
     */
    private DownloadPanel saveDialog = null;
    /**
     * One of the three MODE_ constants below. Any value other than MODE_NORMAL hands arrow and
     * fire keys to the page for text selection.
     */
    private byte mode = MODE_NORMAL;

    /**
     * MODE_SELECTING is entered by command 125 and MODE_CAPTURING by startCapture; endSelection
     * returns to MODE_NORMAL.
     */
    private static final byte MODE_NORMAL = 0;
    private static final byte MODE_SELECTING = 1;
    private static final byte MODE_CAPTURING = 2;

    /**
     * locked is set before onBoundsChanged, so the very first layout already computes tabBounds
     * and the strip's touch region.
     */
    public MessageBrowser(GameCanvas canvas) {
        super(canvas);
        locked = true;
        onBoundsChanged();
    }

    /**
     * Rebuilds the content rectangle for the current layout style. Style 1 leaves only the 8-pixel
     * handle bar above the page; every other style reserves titleHeight above and the header
     * height below. For a 240x320 screen with titleHeight 18 and a 20-pixel header, style 2 gives
     * content at y 18 with height 282. The touch region is resized to match before layoutTabs
     * runs.
     */
    public final void onBoundsChanged() {
        titleHeight = TextFonts.getSelectedFont().getHeight() + (5 + 1);

        if (layoutStyle == 1) {
            tabBounds = new Rect(0, 8, screen.getBounds().width, screen.getBounds().height - 8);
        } else {
            tabBounds = new Rect(0, titleHeight, screen.getBounds().width, screen.getBounds().height - titleHeight - UiRenderer.headerHeight);
        }
        
        touchRegion.set(0, 0, tabBounds.width, titleHeight);
        layoutTabs();
    }

    /**
     * Paints the current tab shifted down by the strip height, then draws the strip over it.
     * Nothing is painted when there is no current tab.
     */
    protected final void paintBody(Graphics g) {
        Tab tab = getCurrentTab();
        if (tab != null) {
            int tabCount;
            int visibleTabs;
            int tabWidth;

            if (layoutStyle != 1) {
                g.translate(0, titleHeight);
                tab.paint(g);
                g.translate(0, -titleHeight);

                // The arrows take 7 pixels at each end. With a single tab no arrows are drawn and
                // the width drops to 0, so the title can span the whole screen.
                int arrowWidth = 7;

                if (getTabCount() < 2) {
                    arrowWidth = 0;
                } else {
                    paintScrollArrow(false, locked, 0, g);
                    paintScrollArrow(true, locked, screen.getWidth() - arrowWidth, g);
                }

                // The refresh icon is loaded on the first paint. If loading fails the field stays
                // null, the tabs are drawn without it, and the load is tried again on the next
                // paint.
                try {
                    if (refreshIcon == null) {
                        refreshIcon = Image.createImage("/TimingRefresh.png");
                    }
                } catch (Exception e) {}

                int offsetX = arrowWidth;
                int itemTop = 0;

                // At most three tabs show at once, each with an equal share of the width between
                // the arrows. The last visible tab takes whatever is left, so rounding leaves no
                // gap: at 240 pixels with three tabs the widths are 75, 75 and 76, starting at x
                // 7, 82 and 157. A lone tab gets half the width here, but as the last visible tab
                // it is widened to the full 240.
                tabCount = getTabCount();
                visibleTabs = Math.min(tabCount, 3);

                if (tabCount < 2) {
                    tabWidth = (screen.getWidth() - arrowWidth * 2) / 2;
                } else {
                    tabWidth = (screen.getWidth() - arrowWidth * 2) / visibleTabs;
                }

                // Positions wrap with modulo, so the window can run past the last tab and show tab
                // 0 again. A null tab ends the loop early.
                for (int i = firstIndex; i < firstIndex + visibleTabs; i++) {
                    int index = i % tabCount;
                    Tab item = getTab(index);
                    if (item == null) break;

                    if (i == firstIndex + visibleTabs - 1) {
                        tabWidth = screen.getWidth() - arrowWidth - offsetX;
                    }

                    int textColor;
                    // The current tab's text colour depends on whether the strip is locked, except
                    // when it is the only visible tab.
                    if (index == getCurrentIndex()) {
                        if (1 == visibleTabs) {
                            textColor = ThemePalette.palette[57];
                        } else {
                            textColor = (locked ? ThemePalette.palette[30] : ThemePalette.palette[31]);
                        }

                        paintItemFrame(offsetX, tabWidth, g, true, locked, true, true);
                    } else {
                        textColor = ThemePalette.palette[57];
                        paintItemFrame(offsetX, tabWidth, g, false, locked, true, true);
                    }

                    int paddingLeft = 2;
                    // Tabs whose page refreshes itself get the refresh icon. The cast requires
                    // every visible tab to be a BrowserScreen.
                    boolean hasIcon = (refreshIcon != null) && (((BrowserScreen) item).pageView.autoRefresh);
                    int iconWidth = 0;

                    if (hasIcon) {
                        iconWidth = refreshIcon.getWidth();
                    }

                    g.setColor(textColor);
                    Font current = TextFonts.getSelectedFont();
                    // The title is cut to the tab width minus 2 pixels of padding on each side and
                    // minus the icon width.
                    String title = ByteUtil.fitToWidth(item.getTitle(), tabWidth - paddingLeft - paddingLeft - iconWidth, current, AppConfig.getWideGlyphWidth());

                    g.setFont(TextFonts.getSelectedFont());

                    if (title != null) {
                        // The text is centred vertically in the strip. Horizontally it is centred
                        // on a point shifted right by half the icon width, which leaves room for
                        // the icon on the left.
                        int textY = (titleHeight - TextFonts.getSelectedFont().getHeight()) / 2;
                        TextFonts.drawText(title, offsetX + (iconWidth + tabWidth) / 2, itemTop + textY, Graphics.TOP | Graphics.HCENTER, g);
                    }

                    if (hasIcon) {
                        // The icon sits left of the centred title, a quarter of the width not used
                        // by the text plus 1 pixel in from the tab's left edge, centred on the
                        // strip's mid-height.
                        g.drawImage(refreshIcon, offsetX + (iconWidth + tabWidth - g.getFont().stringWidth(title)) / 4 + 1, itemTop + titleHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    offsetX += tabWidth;
                }

                // When several tabs show, two lines along the bottom of the strip separate it from
                // the page; locked mode uses a different colour pair for them.
                if (visibleTabs > 1) {
                    int borderColor1 = ThemePalette.palette[44];
                    int borderColor2 = ThemePalette.palette[46];

                    if (locked) {
                        borderColor1 = ThemePalette.palette[52];
                        borderColor2 = ThemePalette.palette[50];
                    }

                    g.setColor(borderColor1);
                    g.drawLine(0, titleHeight - 1 - 1, screen.getWidth(), titleHeight - 1 - 1);
                    g.setColor(borderColor2);
                    g.drawLine(0, titleHeight - 1, screen.getWidth(), titleHeight - 1);
                }
            } else {
                // Layout style 1: the page starts 8 pixels down, under a black bar holding a small
                // white upward triangle, five rows from 1 to 9 pixels wide, centred horizontally.
                g.translate(0, 8);
                tab.paint(g);
                g.translate(0, -8);

                g.setColor(0x000000);
                g.fillRect(0, 0, screen.getWidth(), 8);

                g.setColor(0xffffff);
                int centerX = screen.getWidth() / 2;

                g.drawLine(centerX, 2, centerX, 2);
                g.drawLine(centerX - 1, 3, centerX + 1, 3);
                g.drawLine(centerX - 2, 4, centerX + 2, 4);
                g.drawLine(centerX - 3, 5, centerX + 3, 5);
                g.drawLine(centerX - 4, 6, centerX + 4, 6);
            }
        }
    }

    /**
     * In layout style 1, soft keys are hidden unless the right soft key showed them, or a menu, a
     * popup, a list menu or a page-load progress bar is active; all other styles always paint
     * them. While one of these overlays is up, key hint 11 is shown with an unlimited duration.
     */
    protected final void paintSoftKeys(Graphics g) {
        Tab tab = getCurrentTab();
        if (layoutStyle != 1 || softKeysShown || popup != null || dialog != null || listMenu != null || (tab instanceof BrowserScreen && ((BrowserScreen) tab).progressBar != null)) {
            if (popup != null || dialog != null || listMenu != null || (tab instanceof BrowserScreen && ((BrowserScreen) tab).progressBar != null)) {
                UiRenderer.showKeyHint((byte) 11, Integer.MAX_VALUE);
            }
            super.paintSoftKeys(g);
        }
    }

    /**
     * Draws the page-load progress bar in the footer area over the base overlays, then draws the
     * item panel and the save dialog on top. Each paint also advances the bar's dot animation and
     * its progress.
     */
    protected final void paintOverlays(Graphics g) {
        super.paintOverlays(g);
        Tab current = getCurrentTab();

        Gauge bar;
        // The bar is drawn only for a BrowserScreen that has a progress bar and no open list menu.
        // It sits at the top of the footer, 3 pixels in from the left.
        if (current instanceof BrowserScreen && (bar = ((BrowserScreen) current).progressBar) != null && listMenu == null) {
            int y = screen.getBounds().height - UiRenderer.headerHeight;
            int x = 3;

            if (bar.caption != null) {
                String displayText = bar.caption;
                // The caption gets 0 to 3 dots from bar.state, and state steps through 0, 1, 2, 3,
                // 0 on each paint, so the dots cycle as the footer is repainted.
                if (bar.state == 1) {
                    displayText = displayText + ".";
                } else if (bar.state == 2) {
                    displayText = displayText + "..";
                } else if (bar.state == 3) {
                    displayText = displayText + "...";
                }

                bar.state = (byte) (++bar.state % 4);

                Font font = TextFonts.getSelectedFont();
                g.setFont(font);

                int textColor = ThemePalette.palette[26];
                int bgColor = ThemePalette.palette[25];
                int highlightTop = ThemePalette.palette[65];
                int highlightBottom = ThemePalette.palette[66];

                g.setColor(bgColor);
                g.fillRect(x + 1, y + 1, bar.width - 2, bar.height - 2);

                UiRenderer.fillGradient(x + 1, y + 1, bar.width - 2, 4, highlightTop, highlightBottom, 1, false, g);

                g.setColor(textColor);
                UiRenderer.drawFrame(x, y, bar.width, bar.height, g);

                // The fill width is the progress percentage of the inner width: a 104-pixel bar at
                // 50 percent fills 50 pixels. The fill is drawn as two gradients, one for the top
                // half and one for the bottom half.
                int fillWidth = bar.progress * (bar.width - 4) / 100;
                if (fillWidth > 0) {
                    int gradStart1 = ThemePalette.palette[32];
                    int gradEnd1 = ThemePalette.palette[33];
                    int gradStart2 = ThemePalette.palette[34];
                    int gradEnd2 = ThemePalette.palette[35];

                    UiRenderer.fillGradient(x + 1, y + 1, fillWidth, (bar.height - 2) / 2, gradStart1, gradEnd1, 1, false, g);
                    UiRenderer.fillGradient(x + 1, y + bar.height / 2, fillWidth, bar.height - bar.height / 2 - 1, gradStart2, gradEnd2, 1, false, g);
                }

                int highlightColor = ThemePalette.palette[27];
                int shadowColor = ThemePalette.palette[28];
                int endLineColor = ThemePalette.palette[29];

                // A shadow line and an end line mark the leading edge of the fill. With nothing
                // filled, they fall just left of the frame's left edge and on it.
                g.setColor(shadowColor);
                g.drawLine(x + fillWidth - 1, y + 1, x + fillWidth - 1, y + bar.height - 2);

                g.setColor(endLineColor);
                g.drawLine(x + fillWidth, y + 1, x + fillWidth, y + bar.height - 2);

                g.setColor(highlightColor);
                TextFonts.drawText(displayText, x + 3, y + (bar.height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);

                Rect oldClip = Capabilities.getClip(g);
                g.setClip(x, y, fillWidth, bar.height);
                Capabilities.restoreClip(oldClip, g);

                // Progress grows on each paint: it rises by 4 while the bar is visible and below
                // 96, so a bar starting at 0 stops at 96 until something else changes it.
                if (bar.progress < 96 && bar.visible) {
                    bar.progress += 4;
                }
            }
        }

        // The item panel and the save dialog paint last, so they cover the page and the progress
        // bar.
        if (detailPanel != null && detailPanel.selected) {
            detailPanel.paint(g);
        }

        if (saveDialog != null && saveDialog.getRedrawPending()) {
            saveDialog.paint(g);
        }
    }

    /**
     * Central dispatcher for command codes from soft keys, menus and keys. Code 999 opens the
     * handler menu and returns without reaching the base class; every other code first goes to
     * super.onCommand and then to the switch.
     */
    public final void onCommand(int type, int extra) {
        if (type == 999) {
            AppController.showHandlerMenu();
            return;
        }

        super.onCommand(type, extra);

        // This cast requires the current tab to be a BrowserScreen. pageView is read once here and
        // reused by several cases.
        PageView pageView = ((BrowserScreen) getCurrentTab()).pageView;

        switch (type) {
            // Toggles fullScreen and switches between layout style 1 (handle bar) and style 2
            // (full strip). The new flag is then stored through setDebug and the settings are
            // saved at once.
            case 1:
                if (fullScreen) {
                    fullScreen = false;
                    setLayoutStyle(2);
                    UiRenderer.showKeyHint((byte) 17, 1);
                } else {
                    fullScreen = true;
                    setLayoutStyle(1);
                }
                UserSettings.getInstance().setFullScreen(fullScreen);
                UserSettings.getInstance().save();
                break;

            case 3:
            case 27:
                // lastAction is set before the submenu for code 3 or 27 opens; otherwise both
                // follow the same submenu path as the codes below.
                ByteUtil.lastAction = 1;
                popup.showSubmenu(buildSubMenu(type), type);
                break;

            case 4:
                commandHandler.showModeChooser();
                break;

            case 5:
            case 17:
            case 18:
            case 49:
            case 69:
            case 108:
                popup.showSubmenu(buildSubMenu(type), type);
                break;

            case 7:
                commandHandler.showOnlineBookmarks(1);
                break;

            case 8:
                commandHandler.showRecentPages(1);
                break;

            case 9:
                break;

            case 16:
                break;

            case 28:
                commandHandler.showBookmarks();
                break;

            case 29:
                {
                    // If the page URL and its origin URL normalise to the same string, ignoring
                    // case, the origin's spelling is sent instead. For example, two addresses that
                    // differ only in letter case count as one, and the origin form wins.
                    String pageTitle = pageView.getTitle();
                    String url = pageView.getUrl();
                    String originUrl = pageView.getOriginUrl();

                    if (url != null && originUrl != null) {
                        String normalized = UrlUtil.normalize(url, true);
                        String normalizedOrigin = UrlUtil.normalize(originUrl, true);
                        if (normalized != null && normalized.equalsIgnoreCase(normalizedOrigin)) {
                            url = originUrl;
                        }
                    }

                    commandHandler.addBookmark(pageTitle, url);
                }
                break;

            case 35:
                commandHandler.showAddressForm();
                break;

            case 36:
                setCurrentIndex(0);
                break;

            case 37:
                commandHandler.exit();
                break;

            case 51:
                if (getTabCount() > 1) {
                    selectPrevious();
                    setLayoutStyle(layoutStyle);
                }
                break;

            case 52:
                if (getTabCount() > 1) {
                    selectNext();
                    setLayoutStyle(layoutStyle);
                }
                break;

            case 53:
                {
                    // Closes the current tab. Tab 0 is never closed, because the index must be
                    // above 0. After removal the index is clamped to the new last tab and that tab
                    // gets onShow. Example: with five tabs, closing index 4 leaves four and
                    // selects index 3.
                    int total = getTabCount();

                    if (currentIndex < total && currentIndex > 0) {
                        getCurrentTab().onDispose();
                        tabs.removeElementAt(currentIndex);
                        total--;

                        if (total > 0) {
                            if (currentIndex >= total) {
                                currentIndex = total - 1;
                            }
                            getCurrentTab().onShow();
                        }
                    }
                }
                // The strip window then steps back by one, and forward again if the current tab
                // would sit more than two slots to its right. This adjustment runs even when no
                // tab was removed.
                firstIndex--;
                if (firstIndex < 0) {
                    firstIndex = 0;
                }
                if (currentIndex - firstIndex > 2) {
                    firstIndex++;
                }
                break;

            case 54:
                {
                    // Removes every tab except tab 0, walking down from the end so that a removal
                    // never shifts an index still to be visited. Each tab is disposed before it is
                    // removed.
                    for (int i = getTabCount() - 1; i > 0; i--) {
                        getTab(i).onDispose();
                        tabs.removeElementAt(i);
                    }

                    setCurrentIndex(0);
                    setLayoutStyle(layoutStyle);
                }
                break;

            case 57:
                commandHandler.showHelp();
                break;

            case 58:
                commandHandler.loadUrl(AppConfig.getEngineUrl(3));
                break;

            case 59:
                commandHandler.loadUrl(AppConfig.getEngineUrl(4));
                break;

            case 60:
                ScreenLauncher.launch(screen);
                break;

            case 61:
                // Opens a list menu tagged TAG_HISTORY and asks the engine for data with request
                // 2. The menu's later OK and cancel come back as codes 98 and 99.
                listMenu = new ListMenu(screen, StringTable.getText(155), 4, BrowserController.TAG_HISTORY, true);
                commandHandler.engine.sendRequest(2, AppConfig.fontIndex);
                break;

            case 62:
                commandHandler.showAbout();
                break;

            case 68:
                // Opens the item panel. Setting selected makes paintOverlays draw it and
                // dispatchToPopups route events to it.
                detailPanel = new ItemListScreen(screen, this);
                detailPanel.selected = true;
                screen.repaintAll();
                break;

            case 70:
                commandHandler.showClearData();
                break;

            case 71:
                commandHandler.showSettings();
                break;

            case 78:
                removeOtherTabs();
                firstIndex = 0;
                break;

            case 86:
                commandHandler.showSplash();
                break;

            case 98:
                handleDialogResult();
                break;

            case 99:
                {
                    // The list menu's message id is compared against tag constants, not against a
                    // list position. The menu is dropped afterwards whatever the tag.
                    int result = listMenu.getMessageId();
                    if (result == BrowserController.TAG_BOOKMARK) {
                        commandHandler.engine.clearUrl();
                    } else if (result == BrowserController.TAG_LIMIT) {
                        commandHandler.exit();
                    } else if (result == BrowserController.ALERT_KIND_ERROR) {
                        ((BrowserScreen) getCurrentTab()).pageView.setLoginPrompt(false);
                    }
                    listMenu = null;
                    screen.repaintAll();
                }
                break;

            case 106:
                // OK in the item panel selects the tab at the panel list's selected position;
                // selectItem ignores values out of range.
                selectItem(detailPanel.listView.getSelectedIndex());
                detailPanel.clearSelection();
                break;

            case 107:
                detailPanel.clearSelection();
                break;

            case 109:
                commandHandler.showBookmarks();
                break;

            case 110:
                commandHandler.showStartPage(1);
                break;

            case 111:
                {
                    // Opens the save dialog in mode 1 for the current page entry's text, image URL
                    // and size.
                    PageEntry entry = ((BrowserScreen) getCurrentTab()).pageView.getCurrentEntry();
                    showSaveDialog((byte) 1, entry.text, entry.imageUrl, entry.fileSize);
                }
                break;

            case 112:
                // Clearing the pending flag hides the dialog. Mode 1 writes the file, and a
                // non-zero result means failure; modes 2, 3 and 4 have the current page download
                // the dialog's URL into the chosen path.
                saveDialog.setRedrawPending(false);

                if (saveDialog.mode == 1) {
                    int result = saveDialog.saveToFile();
                    if (result != 0) {
                        commandHandler.showMessage("Save the picture, please check the following possible causes: Storage path is correct, the storage space is full, or file name are correct", 1, BrowserController.ALERT_KIND_WARNING);
                    } else {
                        commandHandler.showMessage(new StringBuffer().append("Photo:").append(saveDialog.getFullPath()).append("Save successful!").toString(), 1, BrowserController.ALERT_KIND_WARNING);
                    }
                } else if (saveDialog.mode == 2 || saveDialog.mode == 3 || saveDialog.mode == 4) {
                    String filePath = saveDialog.getFullPath();
                    String fileUrl = saveDialog.url;
                    pageView.download(fileUrl, filePath);
                }

                saveDialog = null;
                screen.repaintAll();
                break;

            case 113:
                saveDialog.setRedrawPending(false);

                saveDialog = null;
                screen.repaintAll();
                break;

            case 116:
                commandHandler.showRefreshInput();
                break;

            case 117:
                pageView.stopAutoRefresh();
                break;

            case 118:
                {
                    String[] login = pageView.getLogin();
                    commandHandler.addAccount(new StringBuffer().append(pageView.getTitle()).append("-").append(login[0]).toString(), login[0], login[1]);
                }
                break;

            case 121:
                if (extra >= 0) {
                    // A non-negative extra picks a stored profile by index and passes on its
                    // elements 1 and 2. A negative extra, as sent by keys, shows the profile list
                    // instead.
                    String[] profile = (String[]) AccountScreen.profiles.elementAt(extra);
                    commandHandler.setHeaderValue(profile[1], profile[2]);
                    break;
                }
                commandHandler.showAccounts();
                break;

            case 122:
                commandHandler.showOnlineBookmarks(1);
                break;

            case 123:
                commandHandler.showRefreshInput();
                break;

            case 124:
                commandHandler.openUserPage();
                break;

            case 125:
                // Starts region selection on the page. While selecting, the strip is unlocked and
                // the theme is disabled; endSelection later restores the theme according to
                // locked.
                mode = MODE_SELECTING;
                UiRenderer.showKeyHint((byte) 12, 1);
                pageView.startRegionSelect();
                setLocked(false);
                ScreenManager.getTheme().setEnabled(false);
                break;

            case 126:
                endSelection();
                break;

            case 127:
                buildPopup(false);
                break;

            case 128:
                startCapture();
                break;

            case 129:
                {
                    // The selected text is read before endSelection ends select mode on the
                    // page, and is then used by the action. Codes 129, 130 and 131 all follow this
                    // order.
                    String selectedUrl = pageView.getSelectedText();
                    endSelection();
                    commandHandler.loadSelectedUrl(selectedUrl);
                }
                break;

            case 130:
                Capabilities.copyText(pageView.getSelectedText());
                endSelection();
                break;

            case 131:
                {
                    String selectedText = pageView.getSelectedText();
                    endSelection();
                    commandHandler.setBodyData(selectedText, null, null);
                }
                break;

            case 132:
                {
                    PageEntry entry = pageView.getCurrentEntry();
                    // Codes 132, 133 and 134 pass page data on: the entry text with its link URL,
                    // the entry text with its image URL, or the page title with its URL.
                    commandHandler.setBodyData(entry.text, entry.linkUrl, entry.body);
                }
                break;

            case 133:
                {
                    PageEntry entry = pageView.getCurrentEntry();
                    commandHandler.setBodyData(entry.text, entry.imageUrl, entry.body);
                }
                break;

            case 134:
                commandHandler.setBodyData(pageView.getTitle(), pageView.getUrl(), null);
                break;

            case 135:
                commandHandler.showHtmlSource();
                break;

            default:
                break;
        }
    }

    /**
     * Switches to capturing mode: the page enters its select mode, the strip is unlocked by
     * writing the field directly rather than through setLocked, and the theme is disabled.
     */
    private void startCapture() {
        mode = MODE_CAPTURING;
        ((BrowserScreen) getCurrentTab()).pageView.anchorSelection();

        super.locked = false;
        ScreenManager.getTheme().setEnabled(false);
    }

    /**
     * Leaves selecting or capturing mode and does nothing in normal mode. The theme is re-enabled
     * only when the strip is not locked, and the message line is cleared.
     */
    public final void endSelection() {
        if (mode != MODE_NORMAL) {
            mode = MODE_NORMAL;
            ((BrowserScreen) getCurrentTab()).pageView.stopSelectMode();
            ScreenManager.getTheme().setEnabled(!locked);
            UiRenderer.showMessage(null, 0L);
        }
    }

    /**
     * Handles the left soft key of a list menu, code 98. The menu is dropped and a repaint is
     * requested first, then the action depends on the menu's tag. TAG_HISTORY clears the engine's
     * current URL, TAG_ERROR closes the other tabs and resets the strip window, and
     * ALERT_KIND_ERROR sends the page's link pair and turns selection off.
     */
    private void handleDialogResult() {
        int index = listMenu.getMessageId();
        listMenu = null;

        screen.repaintAll();

        if (index == BrowserController.ALERT_KIND_NOTICE) {
            commandHandler.flushPending();
        } else if (index == BrowserController.TAG_BOOKMARK || index == BrowserController.TAG_LIMIT) {
            commandHandler.showConfirmDialog();
        } else if (index == BrowserController.TAG_HISTORY) {
            commandHandler.engine.currentUrl = null;
        } else if (index == BrowserController.TAG_ERROR) {
            removeOtherTabs();
            firstIndex = 0;
        } else if (index == BrowserController.ALERT_KIND_ERROR) {
            PageView pageView = ((BrowserScreen) getCurrentTab()).pageView;
            String[] login = pageView.getLogin();
            commandHandler.addAccount(new StringBuffer().append(pageView.getTitle()).append("-").append(login[0]).toString(), login[0], login[1]);
            pageView.setLoginPrompt(false);
        } else if (index == BrowserController.ALERT_KIND_PROMPT) {
            commandHandler.showSplash();
        }
    }

    /**
     * Rebuilds both soft keys from the current state on every call. The selection modes win over
     * everything else. Otherwise the order is save dialog, item panel, list menu, menu, popup,
     * then the page's own state, each one overriding the defaults.
     */
    protected final void updateState() {
        if (mode == MODE_SELECTING) {
            leftSoftKey = new SoftKey(StringTable.getText(245), 128, this, 0);
            rightSoftKey = new SoftKey(StringTable.getText(2), 126, this, 0);
        } else if (mode == MODE_CAPTURING) {
            if (dialog != null) {
                leftSoftKey = new SoftKey(StringTable.getText(4), 90, this, 0);
                rightSoftKey = new SoftKey(StringTable.getText(2), 91, this, 0);
            } else {
                leftSoftKey = new SoftKey(StringTable.getText(246), 127, this, 0);
                rightSoftKey = new SoftKey(StringTable.getText(2), 126, this, 0);
            }
        } else {
            // Defaults: the left key opens the main menu with code 87, and a right key exists only
            // on tab 0.
            leftSoftKey = new SoftKey(StringTable.getText(21), 87, this, 0);
            rightSoftKey = null;
            if (currentIndex == 0) {
                rightSoftKey = new SoftKey(StringTable.getText(41), 109, this, 0);
            }
            // A visible save dialog returns early, so nothing below can replace its keys. Mode 1
            // gets OK and cancel; other modes get only cancel.
            if (saveDialog != null && saveDialog.getRedrawPending()) {
                if (saveDialog.mode == 1) {
                    leftSoftKey = new SoftKey(StringTable.getText(0), 112, this, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(2), 113, this, 0);
                } else {
                    leftSoftKey = null;
                    rightSoftKey = new SoftKey(StringTable.getText(1), 113, this, 0);
                }
                return;
            }

            if (detailPanel != null && detailPanel.selected) {
                leftSoftKey = new SoftKey(StringTable.getText(4), 106, this, 0);
                rightSoftKey = new SoftKey(StringTable.getText(1), 107, this, 0);
            } else if (listMenu != null) {
                leftSoftKey = new SoftKey(StringTable.getText(0), 98, this, 0);
                // List menus with alignment 1 or 3 get no right key, although the tag checks below
                // can still set one.
                int alignment = listMenu.getAlignment();
                if (alignment == 1 || alignment == 3) {
                    rightSoftKey = null;
                } else {
                    rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
                }
                int messageId = listMenu.getMessageId();
                if (messageId == BrowserController.TAG_BOOKMARK) {
                    leftSoftKey = new SoftKey(StringTable.getText(161), 98, this, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
                } else if (messageId == BrowserController.TAG_LIMIT) {
                    leftSoftKey = new SoftKey(StringTable.getText(161), 98, this, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(3), 99, this, 0);
                } else if (messageId == BrowserController.TAG_ERROR) {
                    leftSoftKey = new SoftKey(StringTable.getText(15), 98, this, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
                } else if (messageId == BrowserController.ALERT_KIND_PROMPT) {
                    leftSoftKey = new SoftKey(StringTable.getText(181), 98, this, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
                }
            } else if (popup != null) {
                leftSoftKey = new SoftKey(StringTable.getText(4), 89, this, 0);
                rightSoftKey = new SoftKey(StringTable.getText(2), 88, this, 0);
            } else if (dialog != null) {
                leftSoftKey = new SoftKey(StringTable.getText(4), 90, this, 0);
                rightSoftKey = new SoftKey(StringTable.getText(2), 91, this, 0);
            } else if (getCurrentTab() instanceof BrowserScreen) {
                BrowserScreen tab = (BrowserScreen) getCurrentTab();
                // While a page loads, the right key goes to the tab itself with code 96 and the
                // left key is removed. Pages of kind 101, 102 and 103 get their own keys, sent to
                // the tab.
                if (tab.progressBar != null) {
                    rightSoftKey = new SoftKey(StringTable.getText(2), 96, tab, 0);
                    leftSoftKey = null;
                } else if (tab.pageView.kind == 101) {
                    if (tab.pageView.hasBackEntry()) {
                        rightSoftKey = new SoftKey(StringTable.getText(22), 97, tab, 0);
                    }
                } else if (tab.pageView.kind == 103) {
                    leftSoftKey = new SoftKey(StringTable.getText(0), 92, tab, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(24), 93, tab, 0);
                } else if (tab.pageView.kind == 102) {
                    leftSoftKey = new SoftKey(StringTable.getText(4), 94, tab, 0);
                    rightSoftKey = new SoftKey(StringTable.getText(2), 95, tab, 0);
                }
            }
        }
    }

    /**
     * Called repeatedly, and sets the footer repaint rate. While a progress bar shows, the footer
     * strip is marked dirty every 100 ms and scrolling is held, so paintOverlays runs often enough
     * to animate the bar. Otherwise the footer is marked at most every 10 seconds.
     */
    public final void onTick() {
        if (getCurrentTab() != null && ((BrowserScreen) getCurrentTab()).progressBar != null) {
            refreshInterval = 100;
            screen.setScrollHeld();
        } else {
            refreshInterval = 10000;
            screen.clearScrollHeld();
        }

        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > refreshInterval) {
            screen.markDirty(0, screen.getBounds().height - UiRenderer.headerHeight, screen.getBounds().width, UiRenderer.headerHeight);
            lastRefreshTime = now;
        }
    }

    /**
     * Draws one 7-pixel arrow cell. drawBottom gets right and isActive gets its opposite, so
     * paintItemFrame always uses its line-only form here. The arrow is dimmed when the window
     * cannot move further that way: right when the last tab is already shown, left when firstIndex
     * is 0. With titleHeight 18 the triangle spans y 6 to 12 with its tip at 9; a right arrow at x
     * spans x+2 to x+6, a left one x+1 to x+5.
     */
    private void paintScrollArrow(boolean right, boolean isLocked, int x, Graphics g) {
        paintItemFrame(x, 7, g, false, isLocked, right, !right);

        int arrowTop = titleHeight / 3;
        int color = ThemePalette.palette[53];
        int drawX;
        int scrollRight = 2;
        int scrollLeft = 2;

        if ((right && getTabCount() <= firstIndex + 3) || (!right && firstIndex <= 0)) {
            color = ThemePalette.palette[67];
        }

        g.setColor(color);

        if (right) {
            drawX = x + 7 - scrollRight - scrollLeft - 1;
            g.fillTriangle(drawX, arrowTop, drawX + scrollRight + scrollLeft, titleHeight / 2, drawX, arrowTop + arrowTop);
        } else {
            drawX = x + scrollRight - 1;
            g.fillTriangle(drawX, titleHeight / 2, drawX + scrollRight + scrollLeft, arrowTop, drawX + scrollRight + scrollLeft, arrowTop + arrowTop);
        }
    }

    /**
     * Paints one strip cell: a highlight line at y 1, a gradient body, then either a full frame or
     * just top and bottom lines. The bottom is titleHeight minus 2, extended to titleHeight for
     * cells wider than half the screen, which here means the lone full-width tab. The colour set
     * is chosen as selected and locked, wide, selected, or plain.
     */
    private void paintItemFrame(int x, int width, Graphics g, boolean selected, boolean isLocked, boolean drawBottom, boolean isActive) {
        int bottom = titleHeight - 1 - 1;
        int edgeColor = ThemePalette.palette[49];
        int glow = ThemePalette.palette[56];
        int gradientTop = ThemePalette.palette[47];
        int gradientBottom = ThemePalette.palette[48];

        if (selected && isLocked) {
            edgeColor = ThemePalette.palette[50];
            glow = ThemePalette.palette[54];
            gradientTop = ThemePalette.palette[51];
            gradientBottom = ThemePalette.palette[52];
            if (width > screen.getWidth() / 2) {
                bottom = titleHeight;
            }
        } else if (width > screen.getWidth() / 2) {
            edgeColor = ThemePalette.palette[68];
            glow = ThemePalette.palette[69];
            gradientTop = ThemePalette.palette[70];
            gradientBottom = ThemePalette.palette[71];
            bottom = titleHeight;
        } else if (selected) {
            edgeColor = ThemePalette.palette[45];
            glow = ThemePalette.palette[55];
            gradientTop = ThemePalette.palette[43];
            gradientBottom = ThemePalette.palette[44];
        }

        g.setColor(glow);
        g.drawLine(x, 1, x + width, 1);
        UiRenderer.fillGradient(x, 2, width, bottom - 1 - 2, gradientTop, gradientBottom, 1, false, g);
        g.setColor(edgeColor);
        if (drawBottom && isActive) {
            UiRenderer.drawFrame(x, 0, width, bottom, g);
            // A selected narrow cell has its bottom frame line drawn over in the body's end
            // colour.
            if (selected && width <= screen.getWidth() / 2) {
                g.setColor(gradientBottom);
                g.drawLine(x + 1, bottom - 1, x + width - 1 - 1, bottom - 1);
            }
        } else {
            g.drawLine(x, 0, x + width, 0);
            g.drawLine(x, bottom - 1, x + width, bottom - 1);
        }
    }

    /**
     * Builds the main menu of submenu entries. Each code here comes back to onCommand, which opens
     * the matching buildSubMenu result; the last entry, code 37, exits.
     */
    public final void onFire() {
        popup = new Menu(screen);
        popup.addItem(new SoftKey(StringTable.getText(41), 27, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(35), 3, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(97), 49, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(196), 108, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(37), 17, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(133), 69, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(40), 5, this, 1));
        popup.addItem(new SoftKey(StringTable.getText(3), 37, this, 0));
        popup.layout();

        PageView pv;
        // Key hint 16 is shown only outside strip mode and when the page has a current entry.
        if (!locked && (pv = ((BrowserScreen) getCurrentTab()).pageView) != null && pv.getCurrentEntry() != null) {
            UiRenderer.showKeyHint((byte) 16, 1);
        }
    }

    /**
     * Returns a one-level menu for the main-menu code given in parent; an unknown code gives an
     * empty menu. Items get flag 2 when their condition fails and 0 otherwise. Items aimed at
     * getCurrentTab are handled by the tab, not by this class.
     */
    private Menu buildSubMenu(int parent) {
        Menu submenu = new Menu(screen, 1);
        PageView view = ((BrowserScreen) getCurrentTab()).pageView;

        switch (parent) {
            case 3:
                submenu.addItem(new SoftKey(StringTable.getText(42), 36, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(19), 35, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(43), 8, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(44), 7, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(225), 121, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(241), 124, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(249), 135, this, 0));
                break;

            case 5:
                submenu.addItem(new SoftKey(StringTable.getText(114), 57, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(115), 58, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(116), 59, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(117), 60, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(118), 61, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(181), 86, this, 0));
                submenu.addItem(new SoftKey(StringTable.getText(119), 62, this, 0));
                break;

            case 17:
                {
                    String refreshText;
                    // The labels in this group come in two sets chosen by
                    // UserSettings.isStandardKeys; the codes are the same in both cases.
                    boolean standardKeys = UserSettings.getInstance().isStandardKeys();
                    if (standardKeys) {
                        refreshText = StringTable.getText(45);
                    } else {
                        refreshText = StringTable.getText(135);
                    }

                    submenu.addItem(new SoftKey(refreshText, 2, getCurrentTab(), 0));

                    int forwardFlags = 2;
                    if (view.canGoForward()) {
                        forwardFlags = 0;
                    }

                    String forwardText;
                    if (standardKeys) {
                        forwardText = StringTable.getText(23);
                    } else {
                        forwardText = StringTable.getText(142);
                    }

                    submenu.addItem(new SoftKey(forwardText, 10, getCurrentTab(), forwardFlags));

                    String topText;
                    if (standardKeys) {
                        topText = StringTable.getText(48);
                    } else {
                        topText = StringTable.getText(138);
                    }
                    submenu.addItem(new SoftKey(topText, 22, getCurrentTab(), 0));

                    String bottomText;
                    if (standardKeys) {
                        bottomText = StringTable.getText(49);
                    } else {
                        bottomText = StringTable.getText(139);
                    }
                    submenu.addItem(new SoftKey(bottomText, 21, getCurrentTab(), 0));

                    String pageUpText;
                    if (standardKeys) {
                        pageUpText = StringTable.getText(46);
                    } else {
                        pageUpText = StringTable.getText(136);
                    }
                    submenu.addItem(new SoftKey(pageUpText, 20, getCurrentTab(), 0));

                    String pageDownText;
                    if (standardKeys) {
                        pageDownText = StringTable.getText(47);
                    } else {
                        pageDownText = StringTable.getText(137);
                    }
                    submenu.addItem(new SoftKey(pageDownText, 19, getCurrentTab(), 0));
                    break;
                }

            case 18:
                {
                    Theme theme = ScreenManager.getTheme();
                    PageEntry entry = view.getCurrentEntry();

                    int copyFlags = 0;
                    // Entry-based items need a current entry with the matching type and field, and
                    // an enabled theme.
                    if (entry == null || entry.text == null || !theme.isEnabled()) {
                        copyFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(162), 72, getCurrentTab(), copyFlags));

                    int linkFlags = 0;
                    if (entry == null || entry.type != 1 || entry.linkUrl == null || !theme.isEnabled()) {
                        linkFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(56), 32, getCurrentTab(), linkFlags));

                    int imageFlags = 0;
                    if (entry == null || entry.type != 2 || entry.imageUrl == null || entry.imageUrl.length() == 0 || !theme.isEnabled()) {
                        imageFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(163), 73, getCurrentTab(), imageFlags));

                    int urlFlags = 0;
                    if (view.getUrl() == null || view.getOriginUrl() == null) {
                        urlFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(55), 31, getCurrentTab(), urlFlags));

                    int contentFlags = 0;
                    if (!view.hasContent()) {
                        contentFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(54), 30, getCurrentTab(), contentFlags));
                    break;
                }

            case 27:
                {
                    submenu.addItem(new SoftKey(StringTable.getText(197), 109, this, 0));
                    int postFlags = 0;
                    if (currentIndex == 0) {
                        postFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(36), 29, this, postFlags));
                    submenu.addItem(new SoftKey(StringTable.getText(235), 122, this, 0));
                    break;
                }

            case 49:
                {
                    boolean standardKeys = UserSettings.getInstance().isStandardKeys();
                    int openFlags = 2;
                    PageEntry entry = view.getCurrentEntry();
                    // Tab-related choices in group 49. Opening needs a link URL and any
                    // layout style but 3. Closing is blocked on tab 0, close-others needs more
                    // than two tabs, and previous and next need at least two.
                    if (layoutStyle != 3 && entry != null && entry.linkUrl != null && entry.linkUrl.length() > 0) {
                        openFlags = 0;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(98), 50, getCurrentTab(), openFlags));

                    int closeFlags = 0;
                    if (currentIndex == 0) {
                        closeFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(101), 53, this, closeFlags));

                    int closeOthersFlags = 0;
                    if (getTabCount() <= 2) {
                        closeOthersFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(102), 54, this, closeOthersFlags));

                    int switchFlags = 0;
                    if (getTabCount() < 2) {
                        switchFlags = 2;
                    }

                    String previousText;
                    if (standardKeys) {
                        previousText = StringTable.getText(99);
                    } else {
                        previousText = StringTable.getText(140);
                    }
                    submenu.addItem(new SoftKey(previousText, 51, this, switchFlags));

                    if (getTabCount() < 2) {
                        switchFlags = 2;
                    }

                    String nextText;
                    if (standardKeys) {
                        nextText = StringTable.getText(100);
                    } else {
                        nextText = StringTable.getText(141);
                    }
                    submenu.addItem(new SoftKey(nextText, 52, this, switchFlags));

                    submenu.addItem(new SoftKey(StringTable.getText(122), 68, this, 0));
                    break;
                }

            case 69:
                {
                    boolean standardKeys = UserSettings.getInstance().isStandardKeys();
                    String layoutText;
                    if (standardKeys) {
                        if (fullScreen) {
                            layoutText = StringTable.getText(50);
                        } else {
                            layoutText = StringTable.getText(51);
                        }
                    } else if (fullScreen) {
                        layoutText = StringTable.getText(143);
                    } else {
                        layoutText = StringTable.getText(144);
                    }
                    submenu.addItem(new SoftKey(layoutText, 1, this, 0));

                    String skinText = standardKeys ? StringTable.getText(198) : StringTable.getText(134);
                    submenu.addItem(new SoftKey(skinText, 4, this, 0));
                    submenu.addItem(new SoftKey(StringTable.getText(39), 71, this, 0));
                    submenu.addItem(new SoftKey("Handler Menu", 999, this, 0));

                    // Starting or stopping auto refresh appears only for pages whose origin URL is
                    // set and is not the fixed home-page address, compared ignoring case. The
                    // autoRefresh flag decides which of the two is offered.
                    if (view.getOriginUrl() != null && !"tencent://homepage/".equalsIgnoreCase(view.getOriginUrl())) {
                        if (view.autoRefresh) {
                            submenu.addItem(new SoftKey(StringTable.getText(230), 117, this, 0));
                            break;
                        }
                        submenu.addItem(new SoftKey(StringTable.getText(228), 116, this, 0));
                    }
                    break;
                }

            case 108:
                {
                    int selectFlags = 0;
                    if (!view.hasContent()) {
                        selectFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(244), 125, this, selectFlags));

                    submenu.addItem(new SoftKey(StringTable.getText(9), 18, this, 1));

                    PageEntry entry = view.getCurrentEntry();
                    // The open item is enabled only when the clipboard holds text, canOpen
                    // accepts the entry and the entry's type is 4 or 5. Any exception during the
                    // check leaves the item out altogether.
                    try {
                        if (Capabilities.hasClipboard() && entry != null && canOpen(entry, Capabilities.getPlatform()) && (entry.type == 4 || entry.type == 5)) {
                            submenu.addItem(new SoftKey(StringTable.getText(18), 33, getCurrentTab(), 0));
                        } else {
                            submenu.addItem(new SoftKey(StringTable.getText(18), 33, getCurrentTab(), 2));
                        }
                    } catch (Exception e) {}

                    // Chooses the share variant. In strip mode, a tab other than tab 0 on a
                    // trusted host enables code 134. Otherwise an entry of type 1 on a trusted
                    // host enables 132, and an entry of type 2 enables 133 on any host. Every
                    // other case shows 132 with flag 2.
                    int shareFlags = 2;
                    int shareCode = 132;

                    String pageUrl = view.getUrl();
                    String domain = UrlUtil.getHost(pageUrl);
                    boolean isTrusted = AppConfig.isTrustedHost(domain);

                    if (locked) {
                        if (currentIndex != 0 && isTrusted) {
                            shareFlags = 0;
                            shareCode = 134;
                        }
                    } else if (entry != null) {
                        if (entry.type == 1 && isTrusted) {
                            shareFlags = 0;
                        } else if (entry.type == 2) {
                            shareFlags = 0;
                            shareCode = 133;
                        }
                    }

                    submenu.addItem(new SoftKey(StringTable.getText(247), shareCode, this, shareFlags));

                    int downloadFlags = 0;
                    if (!canDownload(entry)) {
                        downloadFlags = 2;
                    }
                    submenu.addItem(new SoftKey(StringTable.getText(211), 111, getCurrentTab(), downloadFlags));

                    submenu.addItem(new SoftKey(StringTable.getText(126), 70, this, 0));
                    break;
                }

            default:
                break;
        }

        return submenu;
    }

    /**
     * Types 4 and 5 are always accepted, type 6 only when ByteUtil.isSupported accepts the
     * platform string, and every other type is refused.
     */
    private static boolean canOpen(PageEntry entry, String platform) {
        byte type = entry.type;
        boolean result = false;
        if (type != 4 && type != 5) {
            if (type == 6) {
                result = ByteUtil.isSupported(platform);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * In strip mode, LEFT and RIGHT move between tabs, DOWN calls updateStyle, and FIRE, or key 53
     * when the alternative keys are set, opens the popup. Marking these as handled does not
     * end the method, so the selection modes below still see them. In a selection mode the arrows
     * move the page's selection instead.
     */
    protected final void onKeyEvent(MessageEvent event) {
        boolean handled = false;

        // 只处理按键事件类型
        if (257 == event.getEventType()) {
            if (locked) {
                if (Canvas.LEFT == event.lParam) {
                    handled = true;
                    selectPrevious();
                } else if (Canvas.RIGHT == event.lParam) {
                    handled = true;
                    selectNext();
                } else if (Canvas.DOWN == event.lParam) {
                    handled = true;
                    updateStyle();
                } else if (event.lParam == Canvas.FIRE || (53 == event.wParam && !UserSettings.getInstance().isStandardKeys())) {
                    handled = true;
                    buildPopup(true);
                }
            }

            if (mode != MODE_NORMAL) {
                PageView pageView = ((BrowserScreen) getCurrentTab()).pageView;

                if (event.lParam == Canvas.LEFT) {
                    pageView.previousChar();
                } else if (event.lParam == Canvas.RIGHT) {
                    pageView.nextChar();
                } else if (event.lParam == Canvas.UP) {
                    pageView.previousLine();
                } else if (event.lParam == Canvas.DOWN) {
                    pageView.nextLine();
                } else if (event.lParam == Canvas.FIRE) {
                    // The fire key moves the modes forward: from selecting it switches to
                    // capturing, and from capturing it opens the text action popup.
                    if (mode == MODE_CAPTURING) {
                        buildPopup(false);
                    } else if (mode == MODE_SELECTING) {
                        startCapture();
                        screen.repaintAll();
                    }
                }

                // While capturing, the selected length is shown after every key.
                if (mode == MODE_CAPTURING) {
                    showSelectedCount();
                }

                // Returning here keeps the tab and the key map from also acting on keys during
                // selection.
                return;
            }

            if (!handled) {
                handled = getCurrentTab().handleEvent(event);
            }

            // Keys still unhandled go through KeyMap, which tries wParam first and lParam only
            // when wParam maps to 0.
            if (!handled) {
                int keyCode = KeyMap.mapKey(event.wParam);
                if (keyCode == 0) {
                    keyCode = KeyMap.mapKey(event.lParam);
                }

                if (keyCode != 0) {
                    onKeyCode(keyCode);
                    return;
                }
            }
        }
    }

    /**
     * Shows the length of the selected text in the message line with no timeout; getSelectedText
     * must not return null here.
     */
    private void showSelectedCount() {
        String selectedText = ((BrowserScreen) getCurrentTab()).pageView.getSelectedText();
        UiRenderer.showMessage("Selected" + selectedText.length() + "Word", -1L);
    }

    /**
     * The save dialog takes events before the item panel. If handling clears the dialog's pending
     * flag, the dialog is dropped at once. Anything still unhandled goes to the base class popups.
     */
    protected final boolean dispatchToPopups(MessageEvent event) {
        boolean handled = false;

        if (saveDialog != null && saveDialog.getRedrawPending()) {
            handled = saveDialog.handleEvent(event);
            if (!saveDialog.getRedrawPending()) {
                saveDialog = null;
            }
        } else if (detailPanel != null && detailPanel.selected) {
            handled = detailPanel.handleEvent(event);
        }

        if (!handled) {
            handled = super.dispatchToPopups(event);
        }

        return handled;
    }

    /**
     * Maps key map codes to actions. Most forward a select code to the current tab; the others
     * reuse onCommand codes, so keys and menus share one path.
     */
    protected final void onKeyCode(int keyCode) {
        switch (keyCode) {
            case 1:
                getCurrentTab().select(20);
                break;
            case 2:
                getCurrentTab().select(19);
                break;
            case 3:
                getCurrentTab().select(22);
                break;
            case 4:
                getCurrentTab().select(21);
                break;
            case 5:
                getCurrentTab().select(25);
                break;
            case 6:
                getCurrentTab().select(26);
                break;
            case 7:
                getCurrentTab().select(23);
                break;
            case 8:
                getCurrentTab().select(24);
                break;
            case 9:
                if (((BrowserScreen) getCurrentTab()).progressBar == null && dialog == null) {
                    buildPopup(true);
                }
                break;
            case 10:
                // Steps the theme palette mode and stores the new value in the record cache so it
                // is kept.
                ThemePalette.setMode(ThemePalette.getMode() + 1);
                RecordCache.getInstance().putInt(65538, ThemePalette.getMode());
                screen.repaintAll();
                break;
            case 11:
                onCommand(68, -1);
                break;
            case 12:
                onCommand(1, -1);
                break;
            case 13:
                getCurrentTab().select(2);
                break;
            case 14:
                onCommand(51, -1);
                break;
            case 15:
                onCommand(52, -1);
                break;
            case 16:
                getCurrentTab().select(10);
                break;
            case 17:
                getCurrentTab().select(97);
                break;
            case 18:
                selectItem(0);
                break;
            default:
                break;
        }
    }

    /**
     * Events 260, 261 and 262 act as press, move and release. In normal mode, a press in the strip
     * switches to style 3 and works the strip. A move either scrolls the strip or, outside it, may
     * count as a swipe, and a release ends strip dragging. Anything not handled that lands outside
     * the strip goes to the current tab.
     */
    protected final void onPointerEvent(MessageEvent event) {
        boolean handled = false;

        if (mode == MODE_NORMAL) {
            if (260 == event.getEventType()) {
                dragStartX = event.wParam;
                if (touchRegion.contains(event.wParam, event.lParam)) {
                    dragging = true;
                    handled = true;

                    setLayoutStyle(3);

                    int visibleTabs = Math.min(getTabCount(), 3);

                    // With two or more visible tabs, the 7-pixel end zones scroll the window by
                    // one and the middle picks a tab by column. With a 240-pixel strip and three
                    // tabs each column is 75 wide, so a tap at x 100 gives (100 - 7) / 75 = 1, the
                    // second visible tab.
                    if (visibleTabs >= 2) {
                        if (event.wParam < touchRegion.x + leftPadding) {
                            if (firstIndex > 0) {
                                firstIndex--;
                            }
                        } else if (event.wParam > touchRegion.x + touchRegion.width - rightPadding) {
                            if (firstIndex + 3 < getTabCount()) {
                                firstIndex++;
                            }
                        } else {
                            int tabWidth = (touchRegion.width - leftPadding - rightPadding) / visibleTabs;
                            int tabIndex = (event.wParam - touchRegion.x - leftPadding) / tabWidth;
                            selectItem(firstIndex + tabIndex);
                        }
                        screen.repaintAll();
                    }
                }
            } else if (261 == event.getEventType()) {
                if (dragging) {
                    handled = true;
                    if (getTabCount() > 1) {
                        int visibleTabs = Math.min(getTabCount(), 3);
                        int tabWidth = (touchRegion.width - leftPadding - rightPadding) / visibleTabs;

                        // The strip scrolls only after the finger moves more than one tab width,
                        // and moving left scrolls forward. Example: a start at 200, a current x of
                        // 40 and a width of 75 give an offset of 2. The window is clamped to the
                        // last three tabs and then to 0, so fewer than three tabs always gives 0.
                        if (Math.abs(event.wParam - dragStartX) > tabWidth) {
                            int offset = (dragStartX - event.wParam) / tabWidth;
                            firstIndex += offset;

                            if (firstIndex + 3 > getTabCount()) {
                                firstIndex = getTabCount() - 3;
                            }
                            if (firstIndex < 0) {
                                firstIndex = 0;
                            }
                            dragStartX = event.wParam;
                            screen.repaintAll();
                        }
                    }
                } else if (dragStartX > 0 && getTabCount() > 1 && Math.abs(event.wParam - dragStartX) > screen.getBounds().width * 3 / 5) {
                    if (event.wParam > dragStartX) {
                        getCurrentTab().onCommand(10, -1);
                    } else {
                        getCurrentTab().onCommand(97, -1);
                    }
                    dragStartX = event.wParam;
                }
            } else if (262 == event.getEventType()) {
                if (dragging) {
                    dragStartX = -1;
                    handled = true;
                    dragging = false;
                }
            }
        }

        // Touching outside the strip leaves strip mode, going back to style 1 or 2 according to
        // fullScreen, before the event reaches the page.
        if (!handled && !touchRegion.contains(event.wParam, event.lParam)) {
            if (locked) {
                if (fullScreen) {
                    setLayoutStyle(1);
                } else {
                    setLayoutStyle(2);
                }
            }

            getCurrentTab().handleEvent(event);

            if (mode == MODE_CAPTURING) {
                showSelectedCount();
            }
        }
    }

    /**
     * Moves to the next tab, wrapping from the last tab to tab 0 and resetting the window. The
     * window slides so the new tab takes its last slot: with the window at 0, moving to index 3
     * sets firstIndex to 1. Returns false when the index is out of range or there are no tabs.
     */
    private boolean selectNext() {
        boolean result = false;
        int index = getCurrentIndex();
        int total = getTabCount();

        if (getCurrentIndex() >= 0 && getCurrentIndex() <= total - 1 && total != 0) {
            if (index < total - 1) {
                index++;
                if (index >= firstIndex + 3) {
                    firstIndex = index - 3 + 1;
                }
            } else {
                index = 0;
                firstIndex = 0;
            }

            result = setCurrentIndex(index);
            if (result) {
                UiRenderer.showKeyHint((byte) 8, 1);
            }
        }

        return result;
    }

    /**
     * Mirror of selectNext. Stepping left of firstIndex pulls the window with it, and wrapping
     * from tab 0 goes to the last tab with the window showing the last three, or starting at 0
     * when there are fewer.
     */
    private boolean selectPrevious() {
        boolean result = false;
        int index = getCurrentIndex();
        int total = getTabCount();

        if (index >= 0 && index <= total - 1 && total != 0) {
            if (index > 0) {
                index--;
                if (index < firstIndex) {
                    firstIndex = index;
                }
            } else {
                index = total - 1;
                firstIndex = total - 3;
                if (firstIndex < 0) {
                    firstIndex = 0;
                }
            }

            result = setCurrentIndex(index);
            if (result) {
                UiRenderer.showKeyHint((byte) 7, 1);
            }
        }

        return result;
    }

    /**
     * Selects a tab by absolute index and ignores indexes outside the tab list.
     */
    public final boolean selectItem(int index) {
        boolean result = false;

        if (index >= 0 && index < getTabCount()) {
            result = setCurrentIndex(index);
        }

        return result;
    }

    /**
     * Moves firstIndex so the target shows in the three-slot window, then passes the index to the
     * base class. Example: with five tabs, selecting 4 sets firstIndex to 2. If the window would
     * hold fewer than three tabs out of three or more, it is pulled back by one: firstIndex 3 with
     * five tabs becomes 2.
     */
    public final boolean setCurrentIndex(int index) {
        if (firstIndex > index) {
            firstIndex = index;
        }

        if (index >= firstIndex + 3) {
            firstIndex = index - 3 + 1;
        }

        if (getTabCount() - firstIndex < 3 && getTabCount() >= 3) {
            if (firstIndex > 0) {
                firstIndex--;
            } else {
                index = 2;
            }
        }

        return super.setCurrentIndex(index);
    }

    /**
     * Returns the x of the current tab's slot for placing the tab popup, or 0 when fewer than two
     * tabs show or the current tab is outside the window. Slots start 9 pixels in and are spaced
     * by half the inner width divided by the number of gaps: a 240-wide screen with three tabs
     * gives 224 / 2 / 2 = 56.
     */
    private int selectedItemX() {
        int x = 0;
        int total = getTabCount();
        int visibleTabs = Math.min(total, 3);

        if (visibleTabs > 1) {
            itemSpacing = (bounds.width - 16) / 2 / (visibleTabs - 1);

            int startX = bounds.x + 8 + 1;
            int base = firstIndex;

            for (int i = base; i < visibleTabs + base; i++) {
                if (i % total == getCurrentIndex()) {
                    return startX;
                }

                startX += itemSpacing;
            }
        }

        return x;
    }

    /**
     * Applies a layout style only when it differs from the current one. Style 1 uses the handle
     * bar and style 2 the full strip; both unlock the strip and enable the theme. Style 3 is strip
     * mode: locked, with the theme disabled and a lasting key hint. Styles 2 and 3 bring this
     * screen to the front if another screen is showing.
     */
    public final void setLayoutStyle(int style) {
        if (style != layoutStyle) {
            Theme theme = ScreenManager.getTheme();

            switch (style) {
                case 1:
                    tabBounds.y = 8;
                    tabBounds.height = screen.getBounds().height - 8;
                    locked = false;
                    theme.setEnabled(true);
                    break;

                case 2:
                    tabBounds.y = titleHeight;
                    tabBounds.height = screen.getBounds().height - titleHeight - UiRenderer.headerHeight;
                    if (!screen.getScreen().equals(this)) {
                        screen.showScreen(this, false);
                    }
                    locked = false;
                    theme.setEnabled(true);
                    break;

                case 3:
                    tabBounds.y = titleHeight;
                    tabBounds.height = screen.getBounds().height - titleHeight - UiRenderer.headerHeight;
                    theme.setEnabled(false);
                    if (!screen.getScreen().equals(this)) {
                        screen.showScreen(this, false);
                    }
                    UiRenderer.showKeyHint((byte) 11, Integer.MAX_VALUE);
                    locked = true;
                    break;

                default:
                    break;
            }

            // layoutTabs runs with the new tabBounds while layoutStyle still holds the old style.
            layoutTabs();
            layoutStyle = style;

            screen.repaintAll();
        }
    }

    /**
     * Builds the popup menu for one of three cases. While capturing, it holds text actions and is
     * placed under the selection box. With contextMenu set, it holds either actions for the
     * on-screen entry, placed beside that entry, or tab actions under the current tab when the
     * layout is in strip mode or there is no such entry. Otherwise it is a profile menu beside the
     * entry. The position is then shifted into content coordinates and clamped to fit.
     */
    public final void buildPopup(boolean contextMenu) {
        dialog = new Menu(screen);
        int displayX = 0;
        int displayY = 0;
        PageView pageView = ((BrowserScreen) getCurrentTab()).pageView;
        Theme theme = ScreenManager.getTheme();
        PageEntry entry = pageView.getCurrentEntry();

        if (mode == MODE_CAPTURING) {
            dialog.addItem(new SoftKey(StringTable.getText(9), 130, this, 0));
            dialog.addItem(new SoftKey(StringTable.getText(19), 129, this, 0));
            dialog.addItem(new SoftKey(StringTable.getText(247), 131, this, 0));

            int[] box = pageView.getSelectionBox();
            displayX = box[0];
            displayY = box[1] + box[2];
        } else if (contextMenu) {
            // The entry branches test this local copy of currentIndex, and their flags disable
            // closing on tab 0.
            int currentIndex = this.currentIndex;
            if (currentIndex >= 0 && pageView != null && entry != null && isOnScreen(entry) && layoutStyle != 3) {
                byte type = entry.type;
                if (type == 1) {
                    int openFlags = 0;
                    if (entry.linkUrl == null || entry.linkUrl.length() == 0) {
                        openFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(98), 50, getCurrentTab(), openFlags));

                    int closeFlags = 0;
                    if (currentIndex == 0) {
                        closeFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(101), 53, this, closeFlags));

                    int copyFlags = 0;
                    dialog.addItem(new SoftKey(StringTable.getText(244), 125, this, 0));
                    if (entry.text == null || !theme.isEnabled()) {
                        copyFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(162), 72, getCurrentTab(), copyFlags));

                    int linkFlags = 0;
                    if (entry.linkUrl == null || !theme.isEnabled()) {
                        linkFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(56), 32, getCurrentTab(), linkFlags));

                    int shareFlags = 0;
                    String host = UrlUtil.getHost(pageView.getUrl());
                    if (!AppConfig.isTrustedHost(host)) {
                        shareFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(247), 132, this, shareFlags));

                    int downloadFlags = 0;
                    if (currentIndex == 0 || !AppConfig.checkFileSupport()) {
                        downloadFlags = 2;
                    }
                    PageEntry current = pageView.getCurrentEntry();
                    // The download label depends on whether the entry's image URL, or its link
                    // URL when the image URL is empty, names a file type indexOfFileExtension knows.
                    String target = current.imageUrl != null && current.imageUrl.length() > 0 ? current.imageUrl : current.linkUrl;
                    int fileTypeIndex = ByteUtil.indexOfFileExtension(ByteUtil.normalizeUrl(target));
                    if (fileTypeIndex >= 0) {
                        dialog.addItem(new SoftKey("Download", 115, getCurrentTab(), downloadFlags));
                    } else {
                        dialog.addItem(new SoftKey("Download page", 115, getCurrentTab(), downloadFlags));
                    }
                } else if (type == 2) {
                    int openFlags = 0;
                    if (entry.linkUrl == null || entry.linkUrl.length() == 0) {
                        openFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(98), 50, getCurrentTab(), openFlags));

                    int closeFlags = 0;
                    if (currentIndex == 0) {
                        closeFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(101), 53, this, closeFlags));

                    int imageFlags = 0;
                    if (entry.imageUrl == null || entry.imageUrl.length() == 0) {
                        imageFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(163), 73, getCurrentTab(), imageFlags));

                    int linkFlags = 0;
                    if (entry.linkUrl == null || !theme.isEnabled()) {
                        linkFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(56), 32, getCurrentTab(), linkFlags));

                    int downloadFlags = 0;
                    if (!canDownload(entry)) {
                        downloadFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(211), 111, getCurrentTab(), downloadFlags));

                    int originalFlags = 0;
                    if (!AppConfig.checkFileSupport()) {
                        originalFlags = 2;
                    }
                    dialog.addItem(new SoftKey("Download original", 115, getCurrentTab(), originalFlags));

                    dialog.addItem(new SoftKey(StringTable.getText(247), 133, this, 0));
                } else if (type == 4 || type == 6 || type == 5) {
                    // The profile and link-pair items appear only away from tab 0 and when the
                    // page has links; the link-pair item also needs both halves non-empty.
                    if (this.currentIndex != 0 && pageView.hasLogin()) {
                        dialog.addItem(new SoftKey(StringTable.getText(239), 121, this, 0));

                        String[] pair = pageView.getLogin();
                        int saveAccountFlags = 0;
                        if (pair[0] == null || pair[0].length() == 0 || pair[1] == null || pair[1].length() == 0) {
                            saveAccountFlags = 2;
                        }
                        dialog.addItem(new SoftKey(StringTable.getText(237), 118, this, saveAccountFlags));
                    }

                    int copyFlags = 0;
                    if (entry.text == null || entry.text.equals("") || !theme.isEnabled() || type == 5) {
                        copyFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(9), 72, getCurrentTab(), copyFlags));

                    if (Capabilities.hasClipboard() && canOpen(entry, Capabilities.getPlatform())) {
                        dialog.addItem(new SoftKey(StringTable.getText(18), 33, getCurrentTab(), 0));
                    } else {
                        dialog.addItem(new SoftKey(StringTable.getText(18), 33, getCurrentTab(), 2));
                    }

                    int closeFlags = 0;
                    if (currentIndex == 0) {
                        closeFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(101), 53, this, closeFlags));

                    int closeOthersFlags = 0;
                    if (getTabCount() <= 2) {
                        closeOthersFlags = 2;
                    }
                    dialog.addItem(new SoftKey(StringTable.getText(102), 54, this, closeOthersFlags));
                }

                displayX = entry.x + entry.w;
                displayY = entry.y + entry.h;
            } else {
                int closeFlags = 0;
                if (currentIndex == 0) {
                    closeFlags = 2;
                }
                dialog.addItem(new SoftKey(StringTable.getText(101), 53, this, closeFlags));

                int clearFlags = 0;
                // Clear-others is disabled when there is no tab besides tab 0 and the current one:
                // on tab 0 with a single tab, or on any other tab with fewer than three.
                if ((currentIndex != 0 && getTabCount() < 3) || (currentIndex == 0 && getTabCount() < 2)) {
                    clearFlags = 2;
                }
                dialog.addItem(new SoftKey(StringTable.getText(173), 78, this, clearFlags));

                int closeOthersFlags = 0;
                if (getTabCount() <= 2) {
                    closeOthersFlags = 2;
                }
                dialog.addItem(new SoftKey(StringTable.getText(102), 54, this, closeOthersFlags));

                if (pageView.getOriginUrl() != null && !"tencent://homepage/".equalsIgnoreCase(pageView.getOriginUrl())) {
                    if (pageView.autoRefresh) {
                        dialog.addItem(new SoftKey(StringTable.getText(230), 117, this, 0));
                    } else {
                        dialog.addItem(new SoftKey(StringTable.getText(228), 116, this, 0));
                    }
                }

                int selectFlags = 0;
                if (!pageView.hasContent()) {
                    selectFlags = 2;
                }
                dialog.addItem(new SoftKey(StringTable.getText(244), 125, this, selectFlags));

                int shareFlags = 0;
                String host = UrlUtil.getHost(pageView.getUrl());
                if (this.currentIndex == 0 || !AppConfig.isTrustedHost(host)) {
                    shareFlags = 2;
                }
                dialog.addItem(new SoftKey(StringTable.getText(247), 134, this, shareFlags));

                // A result of 0 from selectedItemX means no slot was found, so the popup is
                // centred instead.
                displayX = selectedItemX();
                if (displayX == 0) {
                    displayX = tabBounds.x + (tabBounds.width - dialog.getWidth()) / 2;
                }
                displayY = 0;
            }
        } else if (pageView != null && entry != null && isOnScreen(entry)) {
            dialog.addItem(new SoftKey(StringTable.getText(226), 119, getCurrentTab(), 0));
            dialog.addItem(new SoftKey(StringTable.getText(240), 121, this, 4));

            // Up to three stored profiles are listed, each tagged in kind with its position in the
            // list.
            int num = AccountScreen.profiles.size() > 3 ? 3 : AccountScreen.profiles.size();

            for (int i = 0; i < num; i++) {
                String name = ((String[]) AccountScreen.profiles.elementAt(i))[1];
                SoftKey profileKey = new SoftKey(name, 121, this, 8);
                profileKey.tag = (byte) i;
                dialog.addItem(profileKey);
            }

            displayX = entry.x + entry.w;
            displayY = entry.y + entry.h;
        }

        // An empty menu is discarded. Otherwise the menu is moved by the content origin, pulled
        // back to 5 pixels from the right edge if it would overflow, and moved up to sit above the
        // footer if it would cross it.
        if (dialog.getItemCount() > 0) {
            dialog.layout();

            displayX += tabBounds.x;
            displayY += tabBounds.y;

            if (displayX + dialog.getWidth() > tabBounds.width) {
                displayX = tabBounds.width - dialog.getWidth() - 5;
            }

            if (displayY + dialog.getHeight() > screen.getBounds().height - UiRenderer.headerHeight) {
                displayY = screen.getBounds().height - UiRenderer.headerHeight - dialog.getHeight();
            }

            dialog.setPosition(displayX, displayY);
            screen.repaintAll();
        } else {
            dialog = null;
        }
    }

    /**
     * An entry counts as on screen when any part of it overlaps the content height: y -10 with
     * height 20 qualifies, while y equal to the height does not.
     */
    private boolean isOnScreen(PageEntry entry) {
        if (entry == null) {
            return false;
        }

        return entry.y < tabBounds.height && entry.y + entry.h > 0;
    }

    /**
     * In layout style 1 with no right soft key assigned, pressing the right soft key sets
     * softKeysShown so the soft keys become visible, and a SoftKeyTimer thread hides them again.
     * Other keys go to the base class.
     */
    protected final boolean handleSoftKeys(MessageEvent ev) {
        boolean handled = false;

        if (257 == ev.getEventType() && ((screen.isRightSoftKey(ev.wParam)) && layoutStyle == 1) && rightSoftKey == null) {
            handled = true;
            softKeysShown = true;
            screen.repaintAll();
            new Thread(new SoftKeyTimer(this)).start();
        } else {
            handled = super.handleSoftKeys(ev);
        }

        return handled;
    }

    /**
     * Replaces any existing save dialog with a new one and marks it pending. The pending flag is
     * what makes the dialog paint, receive events and own the soft keys.
     */
    public final void showSaveDialog(byte mode, String url, String filename, long fileSize) {
        saveDialog = new DownloadPanel(mode, this, url, filename, commandHandler);
        saveDialog.fileSize = fileSize;
        saveDialog.setRedrawPending(true);
        screen.repaintAll();
    }

    /**
     * Paints the save dialog or the item panel when its bounds meet the current clip. Unlike
     * paintOverlays, this does not check their pending or selected flags.
     */
    protected final boolean tryPaintPopup(Graphics g) {
        Rect clip = Capabilities.getClip(g);

        if (saveDialog != null && saveDialog.bounds.intersects(clip)) {
            saveDialog.paint(g);
            return true;
        }

        if (detailPanel != null && detailPanel.bounds.intersects(clip)) {
            detailPanel.paint(g);
            return true;
        }

        return super.tryPaintPopup(g);
    }

    /**
     * A download needs a non-null entry, file support, an enabled theme, an image URL and a
     * positive file time for that URL. A null entry returns false before anything else is read.
     */
    private static boolean canDownload(PageEntry entry) {
        boolean result = false;

        if (entry == null) {
            return result;
        }

        result = AppConfig.checkFileSupport() && ScreenManager.getTheme().isEnabled() && entry.imageUrl != null && ScreenManager.getFileTime(entry.imageUrl) > 0L;

        return result;
    }
}
