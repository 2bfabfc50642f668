/*
 * Coordinates the browser application. initialize sizes the runtime from heap size, starts the
 * canvas behind a loading screen, and restores stored choices. It then builds the tab stack with
 * one first page and loads the home page into it. The other entry points push LCDUI forms onto
 * displayManager, and both commandAction overloads route their commands back here. Fields such as
 * url, phoneNumber, pendingDialogType, urlField, engineChoice and modeChoice carry state from the
 * method that shows a form to the handler that reads it, so each form must be shown before its
 * command arrives. initialize must run first, because pageStack, engine and browseState are only
 * set there.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One instance is registered as the listener on every form, text box and field it builds, so
 * commands are told apart only by comparing them with this object's own Command fields.
 */
public final class BrowserController implements CommandListener, ItemCommandListener {
    /**
     * Taken from the shared SyncManager.instance during initialize; its redirected and currentUrl
     * fields decide what the Cancel and OK commands do.
     */
    public SyncManager engine;
    /**
     * These ids come from ListMenu.nextId() in declaration order when the class is initialized, so
     * they are not fixed literals and should only be compared through the constants.
     */
    public static final int ALERT_KIND_NOTICE = ListMenu.nextId();
    public static final int ALERT_KIND_WARNING = ListMenu.nextId();
    public static final int ALERT_KIND_ERROR = ListMenu.nextId();
    public static final int ALERT_KIND_PROMPT = ListMenu.nextId();

    
    
    /** 浏览器画布 */
    public GameCanvas displayManager;
    
    /** 标签页栈 */
    public MessageBrowser pageStack;
    
    /** 返回命令 */
    private Command backCommand = new Command(StringTable.getText(1), Command.BACK, 1);
    
    /** 检查命令 */
    private Command pasteCommand = new Command(StringTable.getText(18), Command.SCREEN, 3);
    
    /** 帮助命令 */
    private Command helpCommand = new Command(StringTable.getText(124), Command.SCREEN, 1);
    
    /** 确认命令 */
    private Command confirmCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    
    /** 对话框类型：2004=平台请求，2005=电话拨号 */
    private int pendingDialogType = 0;
    
    /** 平台请求命令 */
    private Command platformCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    
    /** 关闭命令 */
    private Command closeCommand = new Command(StringTable.getText(2), Command.CANCEL, 1);
    
    /** 待处理 URL */
    private String url = "";
    
    /** 待处理电话号码 */
    private String phoneNumber = "";
    
    /** 待处理文本 */
    private String pendingText = "";
    
    /** URL 输入框 */
    private TextField urlField;
    
    /** 搜索引擎选择索引 */
    private int selectedIndex = 0;
    
    /** 应用命令 */
    private Command applyCommand = new Command(StringTable.getText(1), Command.BACK, 1);
    
    /** 提交命令 */
    private Command submitCommand = new Command(StringTable.getText(19), Command.SCREEN, 1);
    
    /** 清空命令 */
    private Command clearCommand = new Command(StringTable.getText(10), Command.SCREEN, 2);
    
    /** 复制命令 */
    private Command copyCommand = new Command(StringTable.getText(9), Command.SCREEN, 3);
    
    /** 粘贴命令 */
    private Command insertCommand = new Command(StringTable.getText(18), Command.SCREEN, 4);
    
    /** 引擎选择下拉框 */
    private ChoiceGroup engineChoice;
    
    /** OK 命令 */
    private Command okCommand = new Command("OK", Command.SCREEN, 1);
    
    /** 取消命令 */
    private Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    
    /** 导航状态 */
    private UrlInputScreen browseState;
    
    /** 模式选择下拉框 */
    private ChoiceGroup modeChoice = null;
    
    /** 模式名称数组 */
    private String[] modeNames = new String[]{StringTable.getText(166), StringTable.getText(167), StringTable.getText(205)};
    
    /** 设置命令 */
    private Command saveModeCommand = new Command(StringTable.getText(86), Command.SCREEN, 0);
    
    /** HTTP 通信器实例 */
    public HttpCommunicator communicator;
    private Object lock = new Object();
    
    /**
     * These tags use the same nextId scheme; TAG_ERROR is the type handed to the ListMenu that
     * tryAddPage shows when the tab cap is reached.
     */
    public static final int TAG_HISTORY = ListMenu.nextId();
    
    public static final int TAG_BOOKMARK = ListMenu.nextId();
    
    public static final int TAG_LIMIT = ListMenu.nextId();
    
    public static final int TAG_ERROR = ListMenu.nextId();
    
    /**
     * Only stores the canvas; pageStack, engine, communicator and browseState stay null until initialize
     * runs.
     */
    public BrowserController(GameCanvas canvas) {
        this.displayManager = canvas;
    }
    
    /**
     * 初始化应用
     * 创建网络、渲染器、根页面和历史记录
     */
    public final void initialize() {
        // If any step throws, startup stops at that point without a message, and fields keep
        // whatever was assigned before the failure.
        try {

            // The current heap total is converted to whole kilobytes; for example, 1,048,576 bytes
            // gives 1024 KB, which drives every memory tier below.
            long totalMemory = Runtime.getRuntime().totalMemory();
            long memoryKB = totalMemory / 1024;
            

            // Debug mode is read first because it overrides both memory decisions that follow.
            AppConfig.debugMode = ByteUtil.hasFeature(1228);
	            // Debug mode or more than 900 KB keeps background rendering on. Otherwise a
	            // low-memory profile is used with a 1024 chunk size and one network worker, and
	            // that count is later passed to HttpCommunicator.getInstance.
	            if(AppConfig.debugMode || memoryKB > 900)
            {
                UiRenderer.backgroundEnabled = true;
            }
               
            else
            {
                UiRenderer.backgroundEnabled = false;
                Settings.chunkSize = 1024;
                Settings.workerCount = 1;
            }
            

            // Sets the tab cap that tryAddPage enforces. For example, 1200 KB gives 7 tabs,
            // exactly 700 KB gives 4, 699 KB gives 3, and debug mode always gives 21.
            if(AppConfig.debugMode)
                Settings.tabLimit = 21;
            else if(memoryKB >= 2048)
                Settings.tabLimit = 16;
            else if(memoryKB >= 1536)
                Settings.tabLimit = 11;
            else if(memoryKB >= 1024)
                Settings.tabLimit = 7;
            else if(memoryKB >= 700)
                Settings.tabLimit = 4;
            else
                Settings.tabLimit = 3;

            // AppConfig.initialize runs before the canvas width and height are copied into
            // AppConfig, so it cannot overwrite them.
            AppConfig.initialize();
            AppConfig.screenWidth = displayManager.getBounds().width;
            AppConfig.screenHeight = displayManager.getBounds().height;
            
            // The platform type picks a vertical text offset; any value other than 1, 2 or 3
            // leaves the offset unchanged.
            switch(AppConfig.getPlatformType())
            {
            case 1:
                TextFonts.setYOffset(-1);

	                break;
            case 2:
                TextFonts.setYOffset(1);

                break;
            case 3:
                TextFonts.setYOffset(0);
                break;
            }
            // Created only after Settings.workerCount is decided, so the low-memory worker count
            // reaches the communicator.
            this.communicator = HttpCommunicator.getInstance(Settings.workerCount, 10);
            
            // The canvas is started and a LoadingScreen shown before stored data is read, so that
            // screen is up during the slower steps that follow.
            displayManager.start();
            LoadingScreen splash = new LoadingScreen(this, 0);
            displayManager.showScreen(splash, false);
            displayManager.awaitReady();
            

            TypedRecordStore.getInstance().load();
            // The string built from screen width, height and small-font height is stored as the
            // Q-UA string, so it depends on fonts and bounds already being ready.
            AppConfig.setQua(AppConfig.buildUserAgent(displayManager.getBounds().width, displayManager.getBounds().height, TextFonts.fontSmall.getHeight()));
            
            ScreenManager.refresh();
            Housekeeping.run();
            
            
            try {

                // Restores the search-engine index under the same record key that
                // saveSelectedIndex writes.
                this.selectedIndex = RecordCache.getInstance().getInt(524318);

                
                // In full screen the stack starts full screen, in layout style 1; otherwise it uses
                // style 2. tryAddPage later switches any style other than 1 to 3.
                this.pageStack = new MessageBrowser(displayManager);
                if(UserSettings.getInstance().fullScreen) {
                    pageStack.fullScreen = true;
                    pageStack.layoutStyle = 1;
                } else {
                    pageStack.layoutStyle = 2;
                }
                // Tab commands are dispatched back to this controller.
                pageStack.commandHandler = this;
                
                
                
                // An existing SyncManager is reused, so a second initialize does not create a
                // second engine.
                if(SyncManager.instance == null) {
                    SyncManager.instance = new SyncManager(displayManager, communicator, this);
                }
                engine = SyncManager.instance;
                // applyConfig must come after pageStack is assigned, because it calls
                // pageStack.onBoundsChanged.
                this.applyConfig();
                
                
                // The first tab sits at index 0, which is the tab applyData always writes to.
                BrowserScreen firstTab = new BrowserScreen(StringTable.getText(42), this);
                pageStack.addTab(firstTab);
                firstTab.pageView.setInteractive(true);
                
                
                // The stack is unlocked and pointed at tab 0 only after that tab has been
                // inserted.
                pageStack.locked = false;
                pageStack.setCurrentIndex(0);
                
                
                // Kept for showUrlInput and resetHome, which reuse its url box, history and
                // storage.
                this.browseState = new UrlInputScreen(this);
                
            } catch (Exception e2) {
                
            }
            

            // Restores the theme mode under the same record key that saveMode writes.
            int mode = RecordCache.getInstance().getInt(65538);
            ThemePalette.setMode(mode);
            
            // A null array makes applyData fall back to AppConfig.getHomePage, so the first tab
            // always starts with the root content.
            this.applyData(null);
            engine.requestRefresh();
            

        } catch (Exception ex) {
            
        }
    }
    
    /**
     * notifyAll needs the monitor of lock, hence the synchronized block; every thread waiting on
     * lock is woken, not just one.
     */
    public final void notifyLock() {
        synchronized(lock) {
            lock.notifyAll();
        }
    }
    
    /**
     * 应用退出时的清理工作
     */
    public final void shutdown() {
        // The canvas is stopped first. The network listener and both record stores are then
        // closed, so pending record writes finish before exit's notifyDestroyed.
        if(displayManager != null) {
            displayManager.stop();
        }
        ScreenManager.recycle(2);
        NetworkListener.getInstance().close();
        TypedRecordStore.getInstance().close();
        RecordCache.getInstance().close();
    }
    
    /**
     * 显示地址输入表单
     */
    public final void showAddressForm()  {
        // The engine choice is rebuilt on every call. The stored index is applied only when it
        // fits the list, so an index left over from a longer list is ignored and the first entry
        // stays selected.
        String[] engines = AppConfig.getSearchEngineNames(0);
        engineChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, engines, null);
        
        if(selectedIndex < engines.length) {
            engineChoice.setSelectedIndex(selectedIndex, true);
        }
        
        // Text typed into an earlier address form is carried into the new 30-character,
        // unconstrained field.
        String currentUrl = "";
        if(urlField != null) {
            currentUrl = urlField.getString();
        }
        
        Form form = new Form(StringTable.getText(19));
        urlField = new TextField(StringTable.getText(26), currentUrl, 30, TextField.ANY);
        
        form.append(urlField);
        form.append(engineChoice);
        form.addCommand(applyCommand);
        form.addCommand(submitCommand);
        form.addCommand(copyCommand);
        
        // The paste command is offered only when the device reports clipboard support.
        if(Capabilities.hasClipboard()) form.addCommand(insertCommand);
        
        form.addCommand(clearCommand);
        form.setCommandListener(this);
        
        displayManager.showDisplayable(form, true);
    }
    
    
    /**
     * 显示平台请求提示
     */
    public final void showPlatformPrompt(String url) {
        // Opens the shared two-button form as dialog type 2004 and stores the URL the confirm
        // command will open.
        String title = StringTable.getText(27);
        String message = StringTable.getText(28);
        showForm(title, message, 2004);
        this.url = url;
    }
    
    /**
     * 加载指定 URL
     */
    public final boolean loadUrl(String url) {
        boolean added = tryAddPage();
        if(!added) {
            return false;
        }
        
        BrowserScreen page = (BrowserScreen)pageStack.getCurrentTab();
        String normalizedUrl = UrlUtil.withPrefix(url, "http://");
        page.pageView.load(normalizedUrl);
        return true;
    }
    
    /**
     * 尝试添加新页面
     */
    private boolean tryAddPage() {
        // For example, with a cap of 7 and 7 tabs open, an error ListMenu is set as the stack's
        // dialog and false is returned. With the current tab at index 2, the new page is inserted
        // at 3 and becomes current.
        int tabCount = pageStack.getTabCount();
        
        if(tabCount >= Settings.tabLimit) {
            pageStack.listMenu = new ListMenu(displayManager, StringTable.getText(96), 3, TAG_ERROR, true);
            return false;
        }
        
        int nextIndex = pageStack.currentIndex + 1;
        BrowserScreen newPage = new BrowserScreen(StringTable.getText(20), this);
        pageStack.insertTab(newPage, nextIndex);
        pageStack.setCurrentIndex(nextIndex);
        
        if(1 != pageStack.layoutStyle) {
            pageStack.setLayoutStyle(3);
        }
        
        return true;
    }
    
    /**
     * 处理表单项命令
     */
    public final void commandAction(Command cmd, Item item) {
        // When the paste returns -1, an error alert is shown and the field's content is left as
        // it was.
        if(cmd.equals(pasteCommand) && item instanceof TextField) {
            TextField field = (TextField)item;
            int result = Capabilities.paste(field);
            if(result == -1) {
                displayManager.showAlert(new Alert(StringTable.getText(60), StringTable.getText(61), null, AlertType.ERROR));
            }
        }
    }
    
    /**
     * 处理屏幕命令
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        // Closing also drops any ListMenu dialog on the stack and repaints, so the page under the
        // form is redrawn clean.
        if(cmd.equals(closeCommand)) {
            displayManager.popScreen();
            pageStack.listMenu = null;
            displayManager.repaintAll();
            return;
        }
        
        if(cmd.equals(pasteCommand)) {
            // A failed paste into a text box shows an error alert and returns before any other
            // branch can run.
            if(displayable instanceof TextBox) {
                TextBox textBox = (TextBox)displayable;
                int result = Capabilities.paste(textBox);
                if(result == -1) {
                    displayManager.showAlert(new Alert(StringTable.getText(60), StringTable.getText(61), null, AlertType.ERROR));
                    return;
                }
            }
        } else if(cmd.equals(platformCommand)) {
            // pendingDialogType, set by showForm, picks the action. A platform request pops the
            // form only when it does not throw, while a dial request always pops it.
            switch(pendingDialogType) {
                case 2004:
                    try {
                        displayManager.getMidlet().platformRequest(url);
                        displayManager.popScreen();
                        displayManager.repaintAll();
                    } catch (ConnectionNotFoundException e) {
                        // 忽略异常
                    }
                    break;
                case 2005:
                    dialPhone(phoneNumber);
                    displayManager.popScreen();
                    break;
            }
        } else if(cmd.equals(applyCommand)) {
            // Saves the chosen engine and closes the form without loading anything.
            saveSelectedIndex(engineChoice.getSelectedIndex());
            displayManager.popScreen();
        } else if(cmd.equals(submitCommand)) {
            // Empty input shows an info alert and keeps the form open. Otherwise the engine choice
            // is saved, the form closed, and the text loaded behind the engine prefix, and it is
            // logged only when a tab was actually added.
            if(urlField != null) {
                String inputUrl = urlField.getString();
                if(inputUrl != null && inputUrl.length() > 0) {
                    saveSelectedIndex(engineChoice.getSelectedIndex());
                    displayManager.popScreen();
                    
                    boolean success = this.loadSelectedUrl(inputUrl);
                    if(success) {
                        ByteUtil.log(ByteUtil.EVENT_SEARCH, (byte)7, inputUrl);
                    }
                } else {
                    Alert alert = new Alert(StringTable.getText(60), StringTable.getText(66), null, AlertType.INFO);
                    displayManager.showAlert(alert);
                }
            }
        } else if(cmd.equals(clearCommand)) {
            if(urlField != null) {
                urlField.setString("");
            }
        } else if(cmd.equals(copyCommand)) {
            if(urlField != null) {
                String url = urlField.getString();
                if(url != null && url.length() > 0) {
                    Capabilities.copyText(url);
                }
            }
        } else if(cmd.equals(insertCommand)) {
            if(urlField != null) {
                // The clipboard text is inserted at the caret and the result is cut to the field's
                // maximum. For example, with a 30-character limit, a 25-character text, the caret
                // at 10 and 8 pasted characters, 33 characters become 30 and the last three are
                // dropped.
                int maxSize = urlField.getMaxSize();
                int caretPos = urlField.getCaretPosition();
                String clipboard = Capabilities.getClipboardText();
                String originalText = urlField.getString();
                String newText = originalText.substring(0, caretPos) + clipboard + originalText.substring(caretPos);
                
                if(newText.length() > maxSize) {
                    newText = newText.substring(0, maxSize);
                }
                urlField.setString(newText);
            }
        } else if(cmd.equals(backCommand)) {
            displayManager.popScreen();
        } else if(cmd.equals(helpCommand)) {
            // The help page opens in a new tab through loadUrl, and the About form is then popped
            // off the screen.
            String helpUrl = AppConfig.getEngineUrl(6);
            this.loadUrl(helpUrl);
            displayManager.popScreen();
        } else if(cmd == cancelCommand) {
            // When the engine reports a redirect, Cancel quits the application instead of closing
            // the dialog.
            if(this.engine.redirected) {
                exit();
            } else {
                displayManager.popScreen();
            }
        } else if(cmd == okCommand) {
            String selectedUrl = engine.currentUrl;
            if(selectedUrl == null) {
                displayManager.popScreen();
                return;
            }
            
            try {
                if(selectedUrl.indexOf("://") < 0) {
                    selectedUrl = "http://" + selectedUrl;
                }
                
                selectedUrl = UrlUtil.normalize(selectedUrl, true);
                displayManager.getMidlet().platformRequest(AppController.encodeUrl(selectedUrl));
                exit();
            } catch (ConnectionNotFoundException e) {
                // 忽略异常
            }
        } else if(cmd.equals(saveModeCommand)) {
            // The chosen mode is stored through saveMode before the form closes and a key hint is
            // shown.
            int selectedIndex = modeChoice.getSelectedIndex();
            saveMode(selectedIndex);
            displayManager.popScreen();
            UiRenderer.showKeyHint((byte)18, 1);
        } else if(cmd.equals(confirmCommand)) {
            // The value must be a number of at least 20. For example, the default "30" sets the
            // current tab's limit and closes the box, while "15" shows a two-second alert and
            // leaves the box open. Text that cannot be parsed is ignored.
            String limitStr = ((TextBox)displayable).getString();
            if(limitStr != null && limitStr.length() > 0) {
                try {
                    int limit = Integer.parseInt(limitStr);
                    
                    if(limit >= 20) {
                        BrowserScreen page = (BrowserScreen)pageStack.getCurrentTab();
                        page.pageView.startAutoRefresh(limit);
                        displayManager.popScreen();
                    } else {
                        Alert timeoutAlert = new Alert("");
                        timeoutAlert.setString(StringTable.getText(229));
                        timeoutAlert.setTimeout(2000);
                        displayManager.showDisplayable(timeoutAlert, false);
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
            }
        }
    }
    
    /**
     * The record store is written only when the index actually changes, so saving the same index
     * repeatedly does no extra writes.
     */
    private void saveSelectedIndex(int index) {
        if(selectedIndex != index) {
            selectedIndex = index;
            RecordCache.getInstance().putInt(524318, selectedIndex);
        }
    }
    
    /**
     * 退出应用
     */
    public final void exit() {
        // Cleanup runs before notifyDestroyed, so the record stores are closed while the MIDlet
        // still exists.
        shutdown();
        displayManager.getMidlet().notifyDestroyed();
    }
    
    /**
     * 应用配置更改
     */
    public final void applyConfig() {
        // Pushes every UserSettings preference into the theme, AppConfig, ScreenManager and fonts.
        // The page stack is then laid out again and repainted, so the stack must already exist
        // when this is called.
        Theme theme = ScreenManager.getTheme();
        UserSettings prefs = UserSettings.getInstance();
        theme.setPadding(prefs.padding);
        AppConfig.setZoomLevel(prefs.zoomLevel);
        AppConfig.setSendCookies(prefs.sendCookies);
        ScreenManager.setWaiting(prefs.pageCache);
        AppConfig.pageSize = prefs.pageSize;
        ScreenManager.setRenderPaused(prefs.bufferedDrawing);
        UiRenderer.applyFont(TextFonts.getSelectedFont());
        pageStack.onBoundsChanged();
        displayManager.repaintAll();
    }

    
    /**
     * The type is stored so that platformCommand knows which action to run. Callers assign url or
     * phoneNumber right after this returns, before the user can press a command.
     */
    private void showForm(String title, String text, int type) {
        Form form = new Form(title);
        form.addCommand(platformCommand);
        form.addCommand(closeCommand);
        form.append(text);
        form.setCommandListener(this);
        this.pendingDialogType = type;
        displayManager.showDisplayable(form, true);
    }
    
    /**
     * 显示关于信息
     */
    public final void showAbout() {
        // About form; Back closes it and Help opens the help page.
        Form form = new Form(StringTable.getText(119));
        form.append("Demo Viewer 2.0 Build0035" + StringTable.getText(120));
        form.addCommand(backCommand);
        form.addCommand(helpCommand);
        form.setCommandListener(this);
        displayManager.showDisplayable(form, true);
    }
    
    /**
     * 显示电话拨号提示
     */
    public final void showPhonePrompt(String phone) {
        String title = StringTable.getText(27);
        // The phone number is put into the prompt text before the form is shown as dialog type
        // 2005.
        String message = StringTable.getText(70, new String[]{phone});
        showForm(title, message, 2005);
        this.phoneNumber = phone;
    }
    
    /**
     * 刷新待处理内容
     */
    public final void flushPending() {
        // Pending text loads into the current tab only when that tab is a BrowserScreen, and it is
        // cleared either way. The stored phone number is dialled afterwards in every case.
        if(pendingText != null && pendingText.length() > 0) {
            if(pageStack.getCurrentTab() instanceof BrowserScreen) {
                BrowserScreen page = (BrowserScreen)pageStack.getCurrentTab();
                page.pageView.load(pendingText);
            }
            pendingText = "";
        }
        dialPhone(phoneNumber);
    }
    
    /**
     * 拨打电话
     */
    private void dialPhone(String phone) {
        // In MIDP, platformRequest returns true when the suite must exit before the request is
        // handled, and only then is the info alert shown.
        try {
            String telUrl = "tel:" + phone;
            boolean success = displayManager.getMidlet().platformRequest(telUrl);
            if(success) {
                Alert alert = new Alert(StringTable.getText(62), StringTable.getText(63), null, AlertType.INFO);
                displayManager.showAlert(alert);
            }
        } catch (ConnectionNotFoundException e) {
            // 忽略异常
        }
    }
    
    /**
     * 显示确认对话框
     */
    public final void showConfirmDialog() {
        // The OK and Cancel handling in commandAction decides whether the application hands off a
        // URL, exits, or just closes this dialog.
        Form form = new Form(StringTable.getText(62));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.append(StringTable.getText(63));
        form.setCommandListener(this);
        displayManager.showDisplayable(form, false);
    }
    
    /**
     * 向首个标签页加载数据，无数据时使用默认根数据
     */
    public final void applyData(byte[] data) {
        // Always writes to tab 0, whichever tab is current; a null or zero-length array is
        // replaced by AppConfig.getHomePage.
        PageView page = ((BrowserScreen)pageStack.getTab(0)).pageView;
        byte[] displayData = data;
        if(data == null || data.length <= 0) {
            displayData = AppConfig.getHomePage();
        }
        page.load(displayData);
    }
    
    /**
     * 显示消息提示
     */
    public final void showMessage(String text, int tag, int messageType) {
        // Replaces any dialog already on the stack; it is cleared again when the close command
        // runs.
        pageStack.listMenu = new ListMenu(displayManager, text, tag, messageType, true);
    }
    
    /**
     * 显示模式选择界面
     */
    public final void showModeChooser() {
        // The list has three names, so the current mode must be 0 to 2 for the preselection to
        // succeed.
        modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, modeNames, null);
        Form form = new Form(StringTable.getText(134));
        form.append(modeChoice);
        modeChoice.setSelectedIndex(ThemePalette.getMode(), true);
        form.addCommand(saveModeCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        displayManager.showDisplayable(form, true);
    }
    
    /**
     * The stored value is compared after setMode, so whatever ThemePalette actually keeps is what
     * gets persisted, and an unchanged mode writes nothing.
     */
    private synchronized void saveMode(int newMode) {
        int oldMode = ThemePalette.getMode();
        ThemePalette.setMode(newMode);
        if(oldMode != ThemePalette.getMode()) {
            RecordCache.getInstance().putInt(65538, ThemePalette.getMode());
        }
    }
    
    /**
     * 显示帮助文本
     */
    public final void showHelp() {
        Form form = new Form(StringTable.getText(114));
        form.append(StringTable.getText(125));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        displayManager.showDisplayable(form, true);
    }
    
    /**
     * 显示启动画面
     */
    public final void showSplash() {
        // Same LoadingScreen class as at startup, but in mode 1 and shown with true rather than
        // false.
        LoadingScreen splash = new LoadingScreen(this, 1);
        displayManager.showScreen(splash, true);
    }
    
    /**
     * 显示设置表单
     */
    public final void showSettings() {
        // showSettings prepares the screen's form, which is then shown through the screen's own
        // midlet reference.
        SettingsScreen screen = new SettingsScreen(this);
        screen.showSettings();
        screen.controller.displayManager.showDisplayable(screen.settingsForm, true);
    }
    
    /**
     * 启动任务
     */
    public final void showRecentPages(int taskData) {
        BrowserLauncher recentPages = new BrowserLauncher(this, 1);
        recentPages.showContent();
    }
    
    /**
     * 打开账户配置并填入服务器信息
     */
    public final void addBookmark(String title, String url) {
        AccountScreen configScreen = new AccountScreen(this, (byte)0);
        configScreen.beginAddBookmark(title, url);
    }
    
    /**
     * 显示设置屏幕
     */
    public final void showClearData() {
        SettingsScreen settingsScreen = new SettingsScreen(this);
        // The clear-data list is a multiple-choice group of six entries. Every call checks the first
        // two entries and unchecks the rest before showing the form.
        if(settingsScreen.clearDataForm == null) {
            settingsScreen.clearDataForm = new Form(StringTable.getText(127));
            settingsScreen.clearDataGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            settingsScreen.clearDataGroup.append(StringTable.getText(128), null);
            settingsScreen.clearDataGroup.append(StringTable.getText(130), null);
            settingsScreen.clearDataGroup.append(StringTable.getText(129), null);
            settingsScreen.clearDataGroup.append(StringTable.getText(190), null);
            settingsScreen.clearDataGroup.append(StringTable.getText(41), null);
            settingsScreen.clearDataGroup.append(StringTable.getText(225), null);
            settingsScreen.clearDataForm.append(settingsScreen.clearDataGroup);
            settingsScreen.clearDataForm.addCommand(settingsScreen.clearCommand);
            settingsScreen.clearDataForm.addCommand(settingsScreen.closeCommand);
            settingsScreen.clearDataForm.setCommandListener(settingsScreen);
        }
        
        if(settingsScreen.clearDataGroup != null) {
            for(int i = 0; i < 2; ++i) {
                settingsScreen.clearDataGroup.setSelectedIndex(i, true);
            }
            
            for(int i = 2; i < settingsScreen.clearDataGroup.size(); ++i) {
                settingsScreen.clearDataGroup.setSelectedIndex(i, false);
            }
        }
        
        settingsScreen.controller.displayManager.showDisplayable(settingsScreen.clearDataForm, false);
    }
    
    /**
     * 显示布局配置
     */
    public final void showBookmarks() {
        // The AccountScreen is created in mode 0 and builds its own field layout.
        AccountScreen configScreen = new AccountScreen(this, (byte)0);
        configScreen.layoutFields();
    }
    
    /**
     * 读取第一个整数值
     */
    public static int importBookmarks(byte[] data) {
        // Returns only element 0 of the array that AccountScreen.parseBookmarks produces.
        int[] values = AccountScreen.parseBookmarks(data);
        return values[0];
    }
    
    /**
     * 显示地址输入界面
     */
    public final void showUrlInput() {
        // Reuses the url input screen created in initialize, so its history and text persist
        // between calls.
        browseState.navigator.showDisplayable(browseState.urlBox, false);
    }
    
    /**
     * 打开浏览处理器，不支持时提示
     */
    public final void openWithBrowser(Listener listener) {
        // When file support is missing, a warning ListMenu is set as the stack's dialog instead.
        boolean fileSupport = AppConfig.checkFileSupport();
        if(fileSupport) {
            BrowseHandler handler = new BrowseHandler(displayManager);
            handler.open(listener, "Browse");
        } else {
            pageStack.listMenu = new ListMenu(displayManager, StringTable.getText(200), 1, ALERT_KIND_WARNING, true);
        }
    }
    
    /**
     * 重置地址输入状态
     */
    public final void resetHome() {
        browseState.history.removeAllElements();
        browseState.urlBox.setString("http://");
        browseState.storage.remove(131073);
        browseState.storage.remove(131074);
        browseState.storage.remove(131075);
    }
    
    /**
     * 显示主页
     */
    public final void showStartPage(int index) {
        // Passing 1 routes through loadUrl, so the tab cap applies and the title is not used.
        String url = Settings.mboxUrl;
        String title = StringTable.getText(204);
        handleResult(1, title, url);
    }
    
    /**
     * 显示下载页
     */
    public final void showOnlineBookmarks(int index) {
        String url = Settings.bookmarkUrl;
        String title = StringTable.getText(235);
        handleResult(1, title, url);
    }
    
    /**
     * 处理操作结果
     */
    public final void handleResult(int position, String title, String url) {
        // Position 0 appends a tab at the end and loads it directly without the tryAddPage cap
        // check. Any other position opens after the current tab through loadUrl.
        if(position == 0) {
            BrowserScreen newPage = new BrowserScreen(title, this);
            pageStack.addTab(newPage);
            newPage.pageView.load(url);
            displayManager.repaintAll();
        } else {
            loadUrl(url);
        }
    }
    
    /**
     * 启动任务 D
     */
    public final void showAccounts() {
        // Same AccountScreen flow as showBookmarks, but in mode 1.
        AccountScreen configScreen = new AccountScreen(this, (byte)1);
        configScreen.layoutFields();
    }
    
    /**
     * 发送类型请求
     */
    public final void addAccount(String name, String user, String password) {
        AccountScreen configScreen = new AccountScreen(this, (byte)1);
        configScreen.beginAddProfile(name, user, password);
    }
    
    /**
     * 设置 HTTP 头部
     */
    public final boolean setHeaderValue(String name, String value) {
        // Returns false when the current tab is not a BrowserScreen; otherwise it passes on the
        // page's own result.
        Tab tab = this.pageStack.getCurrentTab();
        if(tab instanceof BrowserScreen) {
            PageView page = ((BrowserScreen)tab).pageView;
            return page.fillLogin(name, value);
        }
        return false;
    }
    
    /**
     * 显示数值输入框
     */
    public final void showRefreshInput() {
        // A numeric text box of at most four digits, starting at "30", whose confirm command is
        // handled by the limit branch of commandAction.
        Displayable box = new TextBox(StringTable.getText(228), "30", 4, TextField.NUMERIC);
        box.addCommand(confirmCommand);
        box.addCommand(closeCommand);
        box.setCommandListener(this);
        displayManager.showDisplayable(box, false);
    }
    
    /**
     * 打开预设 D
     */
    public final void openInfoPage() {
        // A null title is allowed because position 1 goes through loadUrl, which never reads it.
        handleResult(1, null, Settings.infoUrl);
    }
    
    /**
     * 打开预设 C
     */
    public final void openUserPage() {
        handleResult(1, null, Settings.userUrl);
    }
    
    /**
     * 打开预设 G
     */
    public final void openNdPage() {
        handleResult(1, null, Settings.ndUrl);
    }
    
    /**
     * 加载选择的 URL
     */
    public final boolean loadSelectedUrl(String url) {
        // The resolved input is appended to the engine URL at selectedIndex, so that index must
        // fall within the array that getSearchEngineUrls returns.
        url = UrlUtil.encode(url, true);
        String[] engines = AppConfig.getSearchEngineUrls(0);
        String fullUrl = engines[this.selectedIndex] + url;
        return loadUrl(fullUrl);
    }
    
    /**
     * 设置 HTTP 请求体
     */
    public final void setBodyData(String name, String value, byte[] data) {
        // The body is set only when a new tab could be added; at the cap, the data is dropped and
        // the error dialog stays on the stack.
        boolean canAdd = tryAddPage();
        if(canAdd) {
            BrowserScreen page = (BrowserScreen)pageStack.getCurrentTab();
            page.pageView.share(name, value, data);
        }
    }
    
    /**
     * 显示页面源代码
     */
    public final void showHtmlSource() {
        // Pages reach the program only as the engine's records, so the source is fetched again
        // straight from the current page's address, on a thread of its own. The form shows the
        // loading text until the source arrives, or the connection-failed text when the fetch
        // fails; its Back command closes it.
        String pageUrl = ((BrowserScreen)pageStack.getCurrentTab()).pageView.getUrl();
        final String url = pageUrl == null ? null : UrlUtil.normalize(pageUrl, true);
        final Form form = new Form(StringTable.getText(249));
        form.append(StringTable.getText(188));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        displayManager.showDisplayable(form, true);
        new Thread() {
            public void run() {
                String source = readSource(url);
                form.deleteAll();
                form.append(source != null ? source : StringTable.getText(184));
            }
        }.start();
    }
    
    /**
     * Reads at most Settings.maxDownloadBytes of the body, in the charset the content type names
     * or else UTF-8. Returns null when there is no address or the connection fails.
     */
    private static String readSource(String url) {
        if(url == null) {
            return null;
        }
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection)Connector.open(AppController.prepareUrl(url));
            AppController.configure(conn);
            in = conn.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[Settings.chunkSize];
            int n;
            while(body.size() < Settings.maxDownloadBytes && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            String type = conn.getType();
            int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            String charset = at < 0 ? "UTF-8" : type.substring(at + 8).trim();
            try {
                return new String(body.toByteArray(), charset);
            } catch (UnsupportedEncodingException e) {
                return new String(body.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
                if(conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
                // 忽略异常
            }
        }
    }
}
