/*
 * Shows a modal panel for downloading the resource at url: the user edits the file name, picks a
 * save directory, then chooses open, save, offline download or cancel. The constructor fixes the
 * mode, the file name and the button set, then calls layout(), which places every rectangle in
 * unscrolled content coordinates. paint() and handleEvent() both map those coordinates through
 * scrollOffset, so the two must use the same row height of font height plus 3. The save directory
 * is a static value shared by all panels; it is loaded once from RecordCache and written back by
 * updateSaveDir.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * DownloadPanel
 * 资源下载、交互面板
 */
public final class DownloadPanel extends Widget implements Listener, CommandListener {

    /** 按钮总数 */
    private int buttonCount = 6;
    /** 当前选中按钮 */
    private int selectedButton = 0;
    /** 标题 */
    private String title = "";

    /** 保存模式 */
    public byte mode = 1;
    /** 文件名 */
    private String fileName;
    /** 文件类型标识 */
    private boolean isInstallable = false;
    /** 离线下载开关 */
    private boolean offlineEnabled = true;
    /** 文件的url */
    public String url;
    /** 文件大小 */
    public long fileSize;
    /** 重绘标识 */
    private boolean redrawPending = false;
    /** 保存目录 */
    private static String saveDir;
    /**
     * Both commands are static and added to every rename TextBox; commandAction tells them apart
     * with equals, so the same instances must be reused.
     */
    private static Command cancelCommand = new Command(StringTable.getText(1),Command.BACK,2);
    private static Command okCommand = new Command(StringTable.getText(0),Command.OK,1);
    // 元素区域
    private Rect fileNameArea = new Rect();
    /**
     * Filled by layout() in content coordinates with the scroll offset ignored; paint translates
     * by the offset, and the touch handler adds it to the pointer y before testing contains.
     */
    private Rect dirArea = new Rect();
    private Rect dirBrowseButton = new Rect();
    private Rect openButton = new Rect();
    private Rect saveButton = new Rect();
    private Rect offlineButton = new Rect();
    private Rect closeButton = new Rect();

    /** 拖动开关 */
    private boolean dragged = false;
    /** 拖动状态标记 */
    private int dragStartY;
    // 坐标
    private int titleY = 0;
    /**
     * Top y of the label rows (size, directory caption, tips), set by layout() in the same content
     * coordinates as the rectangles.
     */
    private int sizeY = 0;
    private int dirY = 0;
    private int tipsY = 0;

    /**
     * All three count rows of font height plus 3 pixels; scrollOffset is kept between 0 and
     * totalRows - visibleRows by the drag handler.
     */
    private int visibleRows;
    private int totalRows;
    private int scrollOffset;

    /**
     * Each element is a char[] line produced by ByteUtil.wrapText; paint draws one per row
     * starting at tipsY.
     */
    private Vector tipLines;
    private BrowserController owner;

    /**
     * 构造
     * @param mode 模式标识
     * @param baseName 存储文件
     */
    public DownloadPanel(byte mode, ItemActionListener context, String baseName, String url, BrowserController owner) {
        // The steps below depend on each other: mode and url decide the file name, the offline
        // switch and the button count, and all three must be set before layout() runs at the end.
        this.mode = mode;
        this.owner = owner;
        this.url = url;

        char[] stored;
        // saveDir is static, so only the first panel reads the stored value; later panels reuse it
        // until updateSaveDir changes it.
        if (saveDir == null) {
            RecordCache store = RecordCache.getInstance();
            stored = store.getCharArray(524316);
            if (stored != null && stored.length > 0) {
                try {
                    saveDir = new String(stored);
                } catch (Exception e) {
                }
            }
            // Falls back in two steps, first to the default directory and then to an empty string,
            // so saveDir is never null when paint or getFullPath reads it.
            if (saveDir == null) {
                saveDir = ByteUtil.getDefaultDirectory();
            }
            if (saveDir == null) {
                saveDir = "";
            }
        }

        // 检测url的有效性
        boolean invalidUrl = false;
        // A url whose host ends with the suffix checked here turns the offline option off; a null
        // url skips the check and keeps offline on.
        if (url != null) {
            String domain = UrlUtil.getHost(url);
            invalidUrl = domain.endsWith(".ftn.qq.com");
        }
        if (invalidUrl) {
            offlineEnabled = false;
        }

        // In mode 4 the name becomes baseName, plus "_" and the url's file name when it has one,
        // plus ".txt"; e.g. baseName "page" and url name "a.htm" give "page_a.htm.txt".
        String fileName = ByteUtil.getFileName(url);
        if (mode == 4) {
            if (fileName != null && fileName.length() > 0) {
                fileName = baseName + "_" + fileName;
            } else {
                fileName = baseName;
            }
            fileName += ".txt";
        }
        // The type is computed on the unsanitized name; a result of 17 marks it as installable,
        // which changes the open button label, the tips wording and the initial selection.
        int type = ByteUtil.getFileType(fileName);

        if (type == 17) {
            isInstallable = true;
        } else {
            isInstallable = false;
        }

        // Only the sanitized form is stored, so the name field, getFullPath and the offline
        // request all see it.
        this.fileName = FileManager.sanitize(fileName);

        // Mode 1 has only the name field and directory as selectable items, hence two buttons;
        // other modes add open, save, cancel and optionally offline.
        if (mode == 1) {
            title = StringTable.getText(211);
            buttonCount = 2;
        } else {
            title = StringTable.getText(218);
            if (mode == 2) {
                title += "File";
            } else if(mode == 3) {
                title += "Artwork";
            }else if(mode == 4) {
                title += "Web";
                offlineEnabled = false;
            }
            // With offline off there are five items and index 4 becomes cancel, which is why paint
            // and FIRE treat index 4 according to offlineEnabled.
            if (offlineEnabled) {
                buttonCount = 6;
            } else {
                buttonCount = 5;
            }
        }

        // The bounds start as a copy of the screen rectangle so the width always matches the
        // screen; only the height and y are adjusted below.
        super.bounds = new Rect((screen.getBounds()));
        if (mode == 1) {
            // Mode 1 is a short panel: five text rows of font height plus 3 each (15 pixels in
            // total) plus the header and bar heights.
            int textHeight = 5 * AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight() + 15;
            super.bounds.height = textHeight + UiRenderer.headerHeight + UiRenderer.barHeight;
            visibleRows = 5;
        } else {
            super.bounds.height = screen.getHeight();
            // The full-height modes fit as many rows as the body allows, e.g. height 320, header
            // 20, bar 20 and font 16 give (320-40)/19 = 14 rows.
            visibleRows = (super.bounds.height - UiRenderer.headerHeight - UiRenderer.barHeight) / (AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight() + 3);
            // Installable files start on the open button (index 2), all others on save (index 3);
            // mode 1 keeps the name field (index 0).
            if (isInstallable) {
                selectedButton = 2;
            } else {
                selectedButton = 3;
            }
        }
        super.bounds.x = 0;
        // Places the panel at the bottom of the screen, so the short mode-1 panel sits under the
        // page.
        super.bounds.y = screen.getHeight() - super.bounds.height;

        // Must run after bounds and mode are final, because every rectangle and totalRows depends
        // on them.
        layout();
    }

    /**
     * 布局
     */
    private void layout() {
        Font normalFont = TextFonts.getSelectedFont();
        // Rows are stacked from just below the bar at the top of the panel, each taking font
        // height plus 3 pixels.
        int rowY = super.bounds.y + 2;
        rowY += UiRenderer.barHeight;
        titleY = rowY;
        rowY += normalFont.getHeight() + 3;

        // 地址、文件名
        fileNameArea.x = 3;
        fileNameArea.width = super.bounds.width - 9;
        fileNameArea.y = rowY;
        fileNameArea.height = normalFont.getHeight() + 3;
        rowY += normalFont.getHeight() + 3;

        // 保存目录
        dirY = rowY;
        rowY += normalFont.getHeight() + 3;
        // The browse button is sized to its label plus 6 pixels, and the directory field takes the
        // rest of the row to its left.
        int dirButtonWidth = normalFont.stringWidth(StringTable.getText(217)) + 6;
        dirArea.x = 3;
        // Leaves room for the browse button and a right margin; the button's x is set right after
        // the field's right edge.
        dirArea.width = super.bounds.width - 12 - dirButtonWidth + 3;
        dirArea.y = rowY;
        dirArea.height = normalFont.getHeight() + 3;
        dirBrowseButton.x = dirArea.x + dirArea.width;
        dirBrowseButton.y = rowY;
        dirBrowseButton.width = dirButtonWidth;
        dirBrowseButton.height = normalFont.getHeight() + 3;

        // Extra 3-pixel gap between the directory row and what follows.
        rowY += 3;
        if (mode == 1) {
            rowY += normalFont.getHeight() + 3;
            sizeY = rowY;
            totalRows = 5;
        } else if (mode == 2 || mode == 3 || mode == 4) {
            rowY += normalFont.getHeight() + 3;
            // currRowPos collects the height of extra button rows so the tips start below the last
            // wrapped row; rows counts button rows for totalRows.
            int currRowPos = 0;
            int rows = 1;
            // 下载按钮
            openButton.x = 3;
            openButton.y = rowY;
            openButton.width = normalFont.stringWidth(StringTable.getText(8)) + 6;
            openButton.height = normalFont.getHeight() + 3;
            // 保存按钮
            saveButton.width = normalFont.stringWidth(StringTable.getText(86)) + 6;
            saveButton.height = normalFont.getHeight() + 3;
            // 检测换行
            boolean newRow = placeRow(openButton, saveButton);
            if (newRow) {
                currRowPos += normalFont.getHeight() + 3;
                rows++;
            }
            if (offlineEnabled) {
                // 下载离线
                offlineButton.width = normalFont.stringWidth(StringTable.getText(248)) + 6;
                offlineButton.height = normalFont.getHeight() + 3;
                newRow = placeRow(saveButton, offlineButton);
                if (newRow) {
                    currRowPos += normalFont.getHeight() + 3;
                    rows++;
                }
            }

            // 取消按钮
            closeButton.width = normalFont.stringWidth(StringTable.getText(2)) + 6;
            closeButton.height = normalFont.getHeight() + 3;
            // Cancel follows whichever button is last on screen, the offline button when enabled
            // and the save button otherwise.
            newRow = placeRow(offlineEnabled?offlineButton:saveButton, closeButton);
            if (newRow) {
                currRowPos += normalFont.getHeight() + 3;
                rows++;
            }
            // Moves past any wrapped button rows, and the next line moves past the first button
            // row, to reach the tips.
            rowY += currRowPos;
            rowY += normalFont.getHeight() + 3;

            tipsY = rowY;
            StringBuffer sb = new StringBuffer();
            String openWord = isInstallable?"Installation":"Open";
            sb.append("Tips:").append("1.\"").append(openWord).append("Using a mobile phone browser to download and own").append(openWord).append('\n')
                    .append("2. 'Saved': use QQ browser to download and save");
            // Tip numbers continue from 3, so leaving out the offline tip shifts the later numbers
            // down by one.
            int tipNumber = 3;
            if (offlineEnabled) {
                sb.append(tipNumber++).append(". 'Offline download': do not consume any user traffic to complete the network download the file to disk QQ");
            }
            sb.append(tipNumber++).append(". Part of the mobile phone restrictions: file name can not be with a special symbol, the file name can not be too long, the file name can not be Chinese")
                    .append(tipNumber++).append(". Make sure to save the path of non-root directory");

            // Wraps to the panel width minus the 3-pixel margins on both sides.
            tipLines = ByteUtil.wrapText(sb.toString(), normalFont, super.bounds.width - 6, -1);
            // The 4 accounts for the title, name, directory caption and directory rows above the
            // buttons, so scrolling can reach the last tip line.
            totalRows = rows + 4 + tipLines.size();
        }
    }



    /**
     * 按钮放置
     *
     * @param lastButton 上一个按钮侦
     * @param currentButton 当前按钮侦
     * @return true 表示换行
     */
    private boolean placeRow(Rect lastButton, Rect currentButton) {
        int x;
        boolean result = false;
        // Tries the slot 15 pixels right of the previous button; e.g. previous x 3 and width 40
        // give x 58, and a 50-wide button ends at 108, which fits a 240-wide panel (limit 237), so
        // it stays on the same row.
        x = lastButton.x + lastButton.width + 15;
        if (x + currentButton.width > super.bounds.width - 3) {
            result = true;
            currentButton.x = 3;
            currentButton.y = lastButton.y + lastButton.height + 3;
        } else {
            currentButton.y = lastButton.y;
            currentButton.x = x;
        }
        return result;
    }

    /**
     * 绘制自己
     * @param g
     */
    protected final void paint(Graphics g) {
        // Draws in two layers: scrolling content inside a clip with a vertical translate, then the
        // fixed scroll bar and status bar after the translate is undone.
        g.setColor(ScreenManager.getTheme().getBackgroundColor());
        g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
        Font normalFont = TextFonts.getSelectedFont();
        g.setFont(TextFonts.getSelectedFont());

        UiRenderer.drawCaption(title,
                super.bounds.x, super.bounds.y, super.bounds.width,
                UiRenderer.centerAlign, g);

        int itemH = AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight();
        // Same row height as the layout and the touch handler, so the scroll offset in rows
        // converts to pixels consistently.
        int offsetY = scrollOffset * (itemH + 3);
        Rect clip = Capabilities.getClip(g);
        // The clip is set in screen coordinates before the translate, so scrolled content never
        // covers the bar or header area.
        g.clipRect(super.bounds.x, super.bounds.y + UiRenderer.barHeight, super.bounds.width, super.bounds.height - UiRenderer.barHeight - UiRenderer.headerHeight);
        // 偏移，为绘制滚动做准备
        g.translate(0, -offsetY);

        String leftStatus = "";
        String rightStatus = "";

        // The visible window expressed in content coordinates; each item is drawn only if it
        // overlaps this range.
        int realTop = offsetY + super.bounds.y;
        int realBottom = offsetY + super.bounds.y + super.bounds.height - UiRenderer.headerHeight;

        // 地址、文件名
        if (titleY + itemH > realTop && titleY < realBottom) {
            // 提示
            g.setColor(ThemePalette.palette[75]);
            g.drawString(StringTable.getText(213), 3, titleY, Graphics.LEFT | Graphics.TOP);
        }
        if (fileNameArea.y + fileNameArea.height > realTop && fileNameArea.y < realBottom) {
            UiRenderer.drawPlainText(fileName, normalFont,
                    3, fileNameArea.y, fileNameArea.width,
                    fileNameArea.height,
                    0, false, false, g);
            if (selectedButton == 0) {
                UiRenderer.drawRoundedBorder(3, fileNameArea.y,
                        fileNameArea.width, fileNameArea.height, g);
            }
        }
        if (dirY + itemH > realTop && dirY < realBottom) {
            // 提示
            g.setColor(ThemePalette.palette[75]);
            g.drawString(StringTable.getText(216), 3, dirY, Graphics.LEFT | Graphics.TOP);
        }
        if (dirArea.y + dirArea.height > realTop && dirArea.y < realBottom) {
            // 保存目录
            UiRenderer.drawPlainText(saveDir, normalFont,
                    3, dirArea.y, dirArea.width, dirArea.height, 0, false,
                    false, g);
            if (selectedButton == 1) {
                UiRenderer.drawRoundedBorder(3, dirArea.y,
                        dirArea.width, fileNameArea.height, g);
            }
        }
        if (dirBrowseButton.y + dirBrowseButton.height > realTop && dirBrowseButton.y < realBottom) {
            UiRenderer.drawButton(selectedButton == 1,
                    dirBrowseButton.x, dirBrowseButton.y,
                    dirBrowseButton.width, dirBrowseButton.height,
                    StringTable.getText(217), g);
        }

        if (mode == 1) {
            // 文件大小
            if (sizeY + itemH > realTop && sizeY < realBottom) {
                // 提示
                g.setColor(ThemePalette.palette[75]);
                String sizeString;
                // Sizes above 1024 bytes are shown in whole kilobytes by integer division (2560
                // becomes "2K"); exactly 1024 shows as "1024 B", and 0 or unknown shows a
                // placeholder text.
                if (fileSize > 1024) {
                    sizeString = fileSize / 1024 + "K";
                } else {
                    if (fileSize > 0) {
                        sizeString = fileSize + " B";
                    } else {
                        sizeString = StringTable.getText(212);
                    }
                }
                g.drawString(StringTable.getText(215) + ": " + sizeString, 3, sizeY, Graphics.LEFT | Graphics.TOP);
            }
            leftStatus = StringTable.getText(0);
            rightStatus = StringTable.getText(2);

        } else if(mode == 2 || mode == 3 || mode == 4) {
            // 按钮
            if (openButton.y + openButton.height > realTop && openButton.y < realBottom) {
                String openText = null;
                if (isInstallable) {
                    openText = StringTable.getText(236);
                } else {
                    openText = StringTable.getText(8);
                }
                UiRenderer.drawButton(selectedButton == 2,
                        openButton.x, openButton.y,
                        openButton.width, openButton.height,
                        openText, g);

                UiRenderer.drawButton(selectedButton == 3,
                        saveButton.x, saveButton.y,
                        saveButton.width, saveButton.height,
                        StringTable.getText(86), g);

                // Highlight indices follow buttonCount: cancel is index 5 with offline on and
                // index 4 with it off.
                if (offlineEnabled) {
                    UiRenderer.drawButton(selectedButton == 4,
                            offlineButton.x, offlineButton.y,
                            offlineButton.width, offlineButton.height,
                            StringTable.getText(248), g);

                    UiRenderer.drawButton(selectedButton == 5,
                            closeButton.x, closeButton.y,
                            closeButton.width, closeButton.height,
                            StringTable.getText(2), g);
                } else {
                    UiRenderer.drawButton(selectedButton == 4,
                            closeButton.x, closeButton.y,
                            closeButton.width, closeButton.height,
                            StringTable.getText(2), g);
                }
            }

            // Tip lines are positioned from tipsY with the same row height, so scrolling hides
            // them row by row.
            g.setColor(0xf11616);// 红色
            char[] line;
            for (int i = 0; i < tipLines.size(); ++i) {
                line = (char[]) tipLines.elementAt(i);
                int lineY = tipsY + i * (itemH + 3);
                if (lineY + itemH > realTop && lineY < realBottom) {
                    g.drawChars(line, 0, line.length, 3, lineY, Graphics.LEFT | Graphics.TOP);
                }
            }
            rightStatus = StringTable.getText(1);// back
        }

        // Undoes the translate before restoring the clip, so the scroll bar and status bar are
        // drawn at fixed screen positions.
        g.translate(0, offsetY);
        Capabilities.restoreClip(clip, g);
        UiRenderer.drawScrollBar(scrollOffset, totalRows, visibleRows,
                super.bounds.width - 5, super.bounds.y + UiRenderer.barHeight,
                super.bounds.height - UiRenderer.barHeight - UiRenderer.headerHeight, g);
        UiRenderer.drawStatusBar(super.bounds, leftStatus, rightStatus, g);
    }

    /**
     * 消息处理
     * @param event 消息包装类
     * @return 结果
     */
    public final boolean handleEvent(MessageEvent event) {
        // Event 257 carries a key code in wParam; events 260, 261 and 262 carry pointer x in
        // wParam and screen y in lParam.
        switch (event.getEventType()) {
            case 257: { // 按键事件
                int keyCode = event.wParam;
                int gameAction = screen.getGameAction(keyCode);
                // Repaints whenever the key is reported pressed, before any state change below.
                if(screen.isSelectKey(keyCode)) {
                    redraw();
                }
                // 系统软键
                if (screen.isRightSoftKey(keyCode)) {
                    screen.popScreen();
                } else if (gameAction == Canvas.FIRE) {
                    // FIRE acts on the selected item; rename and browse return at once because
                    // they open another screen.
                    switch (selectedButton) {
                        case 0: // 重命名
                            showInputBox(StringTable.getText(213), fileName, 100);
                            return true;
                        case 1: {// 选择界面
                            BrowseHandler browser = new BrowseHandler(screen);
                            browser.open(this, "Browse Catalog");
                            return true;
                        }
                        case 2: {// 打开
                            owner.showPlatformPrompt(url);
                            break;
                        }
                        case 3: {// 保存
                            // The name is made unique within saveDir before the path is passed to
                            // the page view, so the save uses the resolved name.
                            BrowserScreen page = (BrowserScreen) owner.pageStack.getCurrentTab();
                            resolveFilePath();
                            page.pageView.openFile(url, getFullPath());
                            break;
                        }
                        // With offline off, index 4 is the cancel button, so only the redraw
                        // happens.
                        case 4: {// download offline
                            if(offlineEnabled) {
                                postDownload();
                            }
                            redraw();
                            return true;
                        }
                        case 5: { // cancel
                            break;
                        }
                        default:
                            return true;
                    }
                    redraw();
                } else if(gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
                    // On the last item, DOWN first scrolls the panel until the end of the content
                    // and then wraps to the first item with the scroll reset.
                    if (selectedButton == buttonCount - 1) {
                        if(scrollOffset < totalRows - visibleRows) {
                            scrollOffset++;
                        } else {
                            selectedButton = 0;
                            scrollOffset = 0;
                        }
                    } else {
                        selectedButton++;
                    }
                    screen.repaintAll();
                } else if(gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    if(scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        // Moves back only once the panel is scrolled to the top, wrapping from the
                        // first item to the last; e.g. with 6 buttons, (0+6-1)%6 = 5.
                        selectedButton = (selectedButton + buttonCount - 1) % buttonCount;
                    }
                    screen.markDirty(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                }
                break;
            }
            case 260:
            case 261:
            case 262: {
                // 进行坐标偏移处理
                // Converts the screen y to content y so it can be tested against the unscrolled
                // rectangles from layout().
                int offsetY = scrollOffset * (AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight() + 3);
                int y = event.lParam + offsetY;
                if (260 == event.getEventType()) {
                    if (fileNameArea.contains(event.wParam, y)) {
                        selectedButton = 0;
                    } else if (dirArea.contains(event.wParam, y)
                            || dirBrowseButton.contains(event.wParam, y)) {
                        selectedButton = 1;
                    } else if (openButton.contains(event.wParam, y)) {
                        selectedButton = 2;
                    } else if (saveButton.contains(event.wParam, y)) {
                        selectedButton = 3;
                    } else if (offlineButton.contains(event.wParam, y)) {
                        selectedButton = 4;
                    } else if (closeButton.contains(event.wParam, y)) {
                        selectedButton = buttonCount - 1;
                    }
                    // The 260 event only selects and records where the gesture started; actions
                    // run on 262.
                    dragStartY = event.lParam;
                    screen.markDirty(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                } else if (261 == event.getEventType()) {
                    int itemH = AppConfig.getFontForIndex(AppConfig.fontIndex).getHeight() + 3;
                    // Movement smaller than one row is ignored, so a small jitter still counts as
                    // a tap.
                    if (Math.abs(event.lParam - dragStartY) >= itemH) {
                        dragged = true;
                        if(totalRows > visibleRows) {
                            int currentY = event.lParam;

                            // 滚动处理
                            int diff = (dragStartY - currentY) / itemH;
                            scrollOffset += diff;
                            if(scrollOffset + visibleRows > totalRows) {
                                scrollOffset = totalRows - visibleRows;
                            }
                            if(scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            dragStartY = currentY;

                            screen.markDirty(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                        }
                    }
                } else if (262 == event.getEventType()) {
                    // A release ends a tap only if no drag happened, so scrolling by drag never
                    // triggers a button.
                    if (!dragged) {//no dragged
                        if (fileNameArea.contains(event.wParam, y)) {
                            showInputBox(StringTable.getText(213), fileName, 100);
                        } else if (dirArea.contains(event.wParam, y)
                                || dirBrowseButton.contains(event.wParam, y)) {
                            BrowseHandler browser = new BrowseHandler(screen);
                            browser.open(this, "Browse");
                        } else if (openButton.contains(event.wParam, y)) {
                            owner.showPlatformPrompt(url);
                            redraw();
                        } else if (saveButton.contains(event.wParam, y)) {
                            BrowserScreen page = (BrowserScreen) owner.pageStack.getCurrentTab();
                            resolveFilePath();
                            page.pageView.openFile(url, getFullPath());
                            redraw();
                        } else if (offlineButton.contains(event.wParam, y)) {
                            postDownload();
                            redraw();
                        } else if (closeButton.contains(event.wParam, y)) {
                            redraw();
                        }
                    }
                    // Cleared after every release so the next gesture starts as a tap.
                    dragged = false;
                }
                break;
            }
            default: {

                break;
            }
        }
        // Every path returns true, so the panel consumes all events while it is shown.
        return true;
    }

    /**
     * 重绘
     */
    private void redraw() {
        // Clears the pending flag and repaints the whole panel area.
        redrawPending = false;
        screen.markDirty(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
    }

    /**
     * 显示输入框
     *
     * @param label
     * @param txt
     * @param maxSize
     */
    private void showInputBox(String label, String txt, int maxSize) {
        // Opens a text box on top of this panel with this panel as its command listener, so the
        // result comes back through commandAction.
        Displayable d = new TextBox(label, txt, maxSize, TextField.ANY);
        d.addCommand(okCommand);
        d.addCommand(cancelCommand);
        d.setCommandListener(this);
        screen.showDisplayable(d, true);
    }

    /**
     * 返回重绘状态
     *
     * @return 是否需要重绘
     */
    public final boolean getRedrawPending() {
        return redrawPending;
    }

    /**
     * 设置重绘状态
     *
     * @param redrawPending 重绘状态
     */
    public final void setRedrawPending(final boolean redrawPending) {
        this.redrawPending = redrawPending;
    }

    public final void commandAction(Command c, Displayable d) {
        // Only OK replaces the name, with the text as typed; both commands close the text box.
        if (c.equals(okCommand)) {
            fileName = ((TextBox) d).getString();
        }
        screen.popScreen();
    }

    /**
     * 处理文件路径和名称
     */
    private void resolveFilePath() {
        // 处理文件路径
        fileName = FileManager.uniqueName(fileName, saveDir);
    }

    /**
     * 保存到文件
     */
    public final int saveToFile() {
        // Reads the whole resource into memory first, then writes it to saveDir plus the resolved
        // file name, replacing any existing file.
        byte[] data;
        int result = -1;
        data = ScreenManager.readBytes(url);
        FileConnection file = null;
        DataOutputStream os = null;
        try {
            resolveFilePath();
            file = (FileConnection) Connector.open(saveDir + fileName, Connector.READ_WRITE);
            // The result records the last step reached: -1 before the file is opened, -5 while
            // checking or deleting, -6 on create, -7 on opening the stream, -8 on write, -9 on
            // flush or close, and 0 when done.
            result = -5;
            if (file.exists()) {
                file.delete();
            }
            result = -6;
            file.create();
            result = -7;
            os = file.openDataOutputStream();
            result = -8;
            os.write(data);
            result = -9;
            os.flush();
            os.close();
            file.close();
            result = 0;
        } catch (Exception e) {
            // A step that failed leaves the stream and the connection open; both are closed here.
            try {
                if (os != null) {
                    os.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception e2) {
                // The result already records the step that failed; a failed close changes nothing.
            }
        }
        return result;
    }

    /**
     * 刷新区域
     */
    protected final void refreshBounds() {
        // 不使用
    }

    /**
     * Concatenates without adding a separator, so any separator has to be at the end of saveDir
     * already.
     */
    public final String getFullPath() {
        return saveDir + fileName;
    }

    public final void updateSaveDir(String name, String folder) {
        // Builds the new directory from the chosen name and the folder it is in; a change that
        // differs only in case is ignored.
        String dir = FileManager.buildUrl(name, folder);
        if (!dir.equalsIgnoreCase(saveDir)) {
            saveDir = dir;
            RecordCache store = RecordCache.getInstance();
            store.putCharArray(524316, saveDir.toCharArray());
            // The stored value uses the same key the constructor reads, and layout runs again so
            // the fields are placed for the new directory.
            layout();
        }
    }

    private void postDownload() {
        StringBuffer sb = new StringBuffer();
        // Builds a form-encoded body with the url, the current file name and a size of 0.
        sb.append("qfileurl=").append(UrlUtil.encode(url, true));
        sb.append("&qfilename=").append(UrlUtil.encode(fileName, true));
        sb.append("&qfilesize=").append(0);
        
        // cookie
        Hashtable cookies = CookieManager.getInstance().getCookies(url);
        // The Cookie header for the url, if any, is passed along encoded as qother.
        Object cookieStr = cookies.get("Cookie");
        if (cookieStr != null) {
            sb.append("&qother=").append(UrlUtil.encode(cookieStr.toString(), true));
        }
        byte[] postData = sb.toString().getBytes();
        // The request is posted to Settings.fetchActionUrl and sent through the current top page's
        // view.
        HttpMessage req = new HttpMessage(Settings.fetchActionUrl);
        req.method = "POST";
        req.body = postData;

        BrowserScreen page = (BrowserScreen) owner.pageStack.getCurrentTab();
        // Makes the name unique within saveDir before the request is sent; the body above was
        // built from the name as it was before this call.
        resolveFilePath();

        page.pageView.sendRequest(req);
    }
}
