/*
 * Shows a web page inside one tab of a tabbed container. It turns key and pointer events and
 * numbered container commands into calls on its PageView, and it drives a progress gauge from
 * network event codes. It also answers callbacks from the page and network code by forwarding them
 * to BrowserController: text input boxes, alerts, downloads, saves and bookmarks. setContainer
 * must run first, because it creates pageView and every other handler uses it. Download result
 * messages that arrive while another tab is showing are kept in two fields and shown by onShow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 浏览器屏幕
 */
public final class BrowserScreen extends Tab implements Listener, CommandListener, Callback {
	/** 命令处理器 */
	private BrowserController controller;
	/**
	 * These commands are shared by all instances and are added to every TextBox that showTextInput
	 * builds; commandAction tells them apart with equals.
	 */
	private static Command cancelCommand = new Command(StringTable.getText(1), Command.BACK, 2);
	private static Command submitCommand = new Command(StringTable.getText(0), Command.OK, 1);
	private static Command pasteCommand = new Command(StringTable.getText(18), Command.SCREEN, 3);
	public PageView pageView;
	/**
	 * Holds a download result message while this tab is not the current tab; a code of -1 or a
	 * null message means nothing is waiting, and onShow clears both after showing it.
	 */
	private String pendingMessage = null;
	private int pendingCode = -1;
	/**
	 * Null whenever no transfer is being reported; onNetworkEvent creates it on connection start
	 * events, and completion events, downloads, offerDownload and command 96 set it back to null.
	 */
	public Gauge progressBar;

	public BrowserScreen(String title, BrowserController controller) {
		super(title);
		this.controller = controller;
	}

	/**
	 * Event 257 is handled as a key event (wParam is tested with isBackKey and isSelectKey), while
	 * 260 to 262 go to the page's pointer handlers; the return value tells the caller whether the
	 * event was used.
	 */
	public final boolean handleEvent(MessageEvent event) {
		boolean result = false;
		switch(event.getEventType()) {
			case 257:
			{
				// In mode 101 only the fire, back and select keys are used; any other key leaves
				// result false, so the event stays unhandled.
				if(pageView.kind == 101) {
					boolean ok = false;
					// Key 5 acts as the fire key with the alternative keys
					if(UserSettings.getInstance().isStandardKeys() == false && 53 == event.wParam) {
						event.lParam = Canvas.FIRE;
					}
					if(event.lParam == Canvas.FIRE) {
						ok = pageView.activateFocus();
					}else if(screen.isBackKey(event.wParam)) {
						container.onCommand(53, -1);
						ok = true;
					} else if(screen.isSelectKey(event.wParam)) {
						if(pageView.canGoBack()) {
							pageView.goBack();
						}
						ok = true;
					}
					result = ok;
				} else {
					switch(pageView.kind) {
						case 102:
							if(event.lParam == Canvas.FIRE) {
								pageView.selectOption();
							} else {
								pageView.handlePopupKey(event.lParam);
							}
							break;
						case 103:
							if(event.lParam == Canvas.FIRE) {
								pageView.endEdit();
							} else if(screen.isBackKey(event.wParam)) {
								pageView.deleteChar();
							} else {
								pageView.handleKey(event.wParam, event.lParam);
							}
							break;
					}
					// Modes other than 101 always use the event, even when the mode matches
					// neither case and nothing is called.
					result = true;
				}
			}break;
			case 260:
				// Pointer y is made relative to this tab by subtracting bounds.y; repaintRegion
				// adds it back when marking areas dirty.
				result = pageView.onPointerDown(event.wParam, event.lParam - bounds.y);
				break;
			case 261:
				result = pageView.onPointerDrag(event.wParam, event.lParam - bounds.y);
				break;
			case 262:
				result = pageView.onPointerUp(event.wParam, event.lParam - bounds.y);
				break;
		}
		return result;
	}

	public final void paint(Graphics g) {
		pageView.paint(g);
	}

	public final void onHide() {
		pageView.onHide();
	}

	public final void onShow() {
		// ByteUtil.level is changed only when this is the first tab of the container.
		if(super.container.currentIndex == 0) {
			ByteUtil.level = 2;
		}
		pageView.onShow();
		// Shows a message that onDownloadResult kept back while another tab was current; code 5014
		// uses the prompt alert kind and other codes use the warning kind, the same choice
		// onDownloadResult makes.
		if(pendingCode != -1 && pendingMessage != null) {
			int alertType = BrowserController.ALERT_KIND_WARNING;
			if(pendingCode == 5014) {
				alertType = BrowserController.ALERT_KIND_PROMPT;
			}
			controller.showMessage(pendingMessage, 1, alertType);
			pendingMessage = null;
			pendingCode = -1;
		}
	}

	public final void onDispose() {
		ScreenManager.removeWidget(pageView);
	}

	public final void onCommand(int command, int param) {
		// The result is thrown away; each branch below fetches the current entry again itself.
		pageView.getCurrentEntry();

		switch(command) {
			case 92:
				pageView.endEdit();
				break;
			case 93:
				pageView.deleteChar();
				break;
			case 94:
				pageView.selectOption();
				break;
			case 95:
				pageView.closePopup();
				break;
			case 96:
				pageView.stop();
				progressBar = null;
				screen.repaintAll();
				break;
			case 97:
				if(pageView.goBack()) {
					UiRenderer.showKeyHint((byte)6, 2);
				}
				break;
			// Command 2 does nothing on the first tab.
			case 2:
				if(super.container.getCurrentIndex() != 0) {
					pageView.refresh();
				}
				break;
			case 10:
				if(pageView.goForward()) {
					UiRenderer.showKeyHint((byte)10, 3);
				}
				break;

			case 25:
				if(-1 != pageView.focusPrevious()) {
					UiRenderer.showKeyHint((byte)14, 8);
				}
				break;
			case 26:
				if(-1 != pageView.focusNext()) {
					UiRenderer.showKeyHint((byte)15, 8);
				}
				break;
			// While the container is locked, commands 19, 21 and 24 call updateStyle instead of
			// moving, and commands 20, 22 and 23 do nothing.
			case 19:
				if(super.container.locked) {
					super.container.updateStyle();
				} else if(-1 != pageView.pageDown()) {
					UiRenderer.showKeyHint((byte)4, 3);
				}
				break;
			case 20:
				if(super.container.locked == false && -1 != pageView.pageUp()) {
					UiRenderer.showKeyHint((byte)3, 3);
				}
				break;
			case 21:
				if(super.container.locked) {
					super.container.updateStyle();
				} else {
					pageView.scrollToBottom();
				}
				break;
			case 22:
				if(super.container.locked == false) {
					pageView.scrollToTop();
				}
				break;
			case 23:
				if(super.container.locked == false && -1 != pageView.stepUp()) {
					UiRenderer.showKeyHint((byte)1, 10);
				}
				break;
			case 24:
				if(super.container.locked) {
					super.container.updateStyle();
				} else if(-1 != pageView.stepDown()) {
					UiRenderer.showKeyHint((byte)2, 10);
				}
				break;

			case 33:
				// The suggested text gets Capabilities.getClipboardText() appended before it is
				// inserted; null means there is nothing to insert.
				String autofillSuggestion = pageView.getEditableText();
				if(autofillSuggestion != null) {
					pageView.insertText(autofillSuggestion + Capabilities.getClipboardText());
				}
				break;

			case 30:
				Capabilities.copyText(pageView.getPageText());
				break;
			case 31:
				Capabilities.copyText(pageView.getAddress());
				break;
			case 32:
				Capabilities.copyText(pageView.getCurrentEntry().linkUrl);
				break;
			case 72:
				Capabilities.copyText(pageView.getCurrentEntry().text);
				break;
			case 73:
				Capabilities.copyText(pageView.getCurrentEntry().imageUrl);
				break;

			case 50:
				// The page reloads only when loadUrl returns true, and a history entry is added
				// only when the load worked on the first tab.
				PageEntry loadTarget = pageView.getCurrentEntry();
				if(loadTarget.linkUrl != null) {
					// Read before loadUrl, which makes the new tab current.
					boolean fromFirstTab = super.container.currentIndex == 0;
					boolean loadResult = controller.loadUrl(loadTarget.linkUrl);
					if(loadResult && fromFirstTab) {
						ByteUtil.log((byte)2, (byte)0, loadTarget.linkUrl);
					}
					if(loadResult) {
						pageView.markFocusVisited();
					}
				}
				break;
			case 111:
				PageEntry entrySave = pageView.getCurrentEntry();
				((MessageBrowser)super.container).showSaveDialog((byte)1, entrySave.text, entrySave.imageUrl, entrySave.fileSize);
				break;

			case 119:
				pageView.editField();
				break;

			case 115:
				PageEntry entryDownload = pageView.getCurrentEntry();
				String target = (entryDownload.imageUrl != null && entryDownload.imageUrl.length() > 0) ? entryDownload.imageUrl : entryDownload.linkUrl;
				String normalized = ByteUtil.normalizeUrl(target);
				int fileTypeIndex = ByteUtil.indexOfFileExtension(normalized);

				// The dialog kind is 3 for entries of type 2, 4 when the normalized image or link
				// URL is not found by indexOfFileExtension, and 2 otherwise.
				int saveKind = 2;
				if(entryDownload.type == 2) {
					saveKind = 3;
				} else if(fileTypeIndex < 0) {
					saveKind = 4;
				}
				((MessageBrowser)super.container).showSaveDialog((byte)saveKind, entryDownload.text, target, 0L);
				break;
		}

		// Runs after every command, so the hint always matches the entry that now has focus: hint
		// 5 for entry types 4, 5 and 6, otherwise hint 11 with Integer.MAX_VALUE as its second
		// argument.
		PageEntry entryCheck = pageView.getCurrentEntry();
		if(entryCheck != null && (entryCheck.type == 6 || entryCheck.type == 5 || entryCheck.type == 4)) {
			UiRenderer.showKeyHint((byte)5, 1);
		} else {
			UiRenderer.showKeyHint((byte)11, Integer.MAX_VALUE);
		}
	}

	public final void requestDelayedRepaint() {
		screen.requestDelayedRepaintAll();
	}

	/**
	 * Cases that only update the gauge return early; only 510, 710 and 600 break out of the switch
	 * and create a new gauge below. Codes that are not listed are ignored.
	 */
	public final void onNetworkEvent(int eventType, Vector params) {
		String prefix = "";
		switch(eventType) {
			// Connection start: the progress bar is set up after the switch
			case 510:
			case 710:
				break;
			case 511:
			case 711: {
				String text = "Receive data 0K";
				if(progressBar != null) {
					progressBar.setProgress(0);
					progressBar.setCaption(text, eventType);
				}
			}
				return;
			// Example: params "50" and "200" for code 512 give the caption "Receive data50K/200K"
			// and progress 100*50/200 = 25. A missing second value or "0" leaves only the received
			// size.
			case 602:
			case 701:
			case 712:
			case 512: {
				if(progressBar != null && params != null) {
					String title = "";
					if(eventType == 602) {
						title = "Download:";
					} else if(eventType == 701) {
						title = "From:";
					} else {
						title = "Receive data";
					}
					String caption = new StringBuffer().append(title).append(params.elementAt(0)).append("K").toString();
					if(params.size() > 1) {
						String contentLength = (String)params.elementAt(1);
						if(contentLength != null && (contentLength.equals("0") == false)) {
							caption = new StringBuffer().append(caption).append("/").append(params.elementAt(1)).append("K").toString();
							progressBar.visible = false;
							progressBar.setProgress(100 * Integer.parseInt((String)params.elementAt(0)) / Integer.parseInt((String)params.elementAt(1)));
						}
					}
					progressBar.setCaption(caption, eventType);
				}
			}
				return;
			case 513: {
				String title = (String)params.elementAt(0);
				super.title = title;
			}
				return;

			case 515:
				if(progressBar != null) {
					progressBar.setCaption("Receiving pictures", eventType);
					progressBar.setProgress(0);
				}
				return;
			case 516:
				if(progressBar != null && params != null) {
					String text = new StringBuffer().append("Receiving pictures").append(params.elementAt(0)).append("Zhang").toString();
					progressBar.setCaption(text, eventType);
				}
				return;

			// Completion: drops the gauge and goes back to the container from a LoadingScreen
			// whose mode is not 1. It shows a ListMenu when record 524308 holds 0.
			case 603:
			case 518:
			case 713: {
				progressBar = null;
				if(screen.getScreen() instanceof LoadingScreen) {
					LoadingScreen loading = (LoadingScreen)screen.getScreen();
					if(1 != loading.mode) {
						screen.showScreen(super.container, true);
						int tipShown = RecordCache.getInstance().getInt(524308);
						if(0 == tipShown) {
							super.container.listMenu = new ListMenu(screen, StringTable.getText(206), 1, BrowserController.ALERT_KIND_WARNING, true);
						}
					}
				}
				if(super.container.getTabCount() == 4) {
					UiRenderer.showKeyHint((byte)9, 1);
				}
				screen.repaintAll();
			}
				return;
			case 600:
				prefix = "Download:";
				break;
			case 601: {
				String text = "Download: 0K";
				if(progressBar != null) {
					progressBar.setProgress(0);
					progressBar.setCaption(text, eventType);
				}
			}
				return;
			default:
				return;
		}
		// Example: code 600 gives the caption "Download:Connect to the network", and codes 510 and
		// 710 give the text with no prefix.
		String text = new StringBuffer().append(prefix).append("Connect to the network").toString();
		// The width leaves room for the text of string 24 plus margins; setBounds uses the same
		// formula when it resizes, so both must change together.
		progressBar = new Gauge(screen.getWidth() - 3 - TextFonts.getSelectedFont().stringWidth(StringTable.getText(24)) - 10, UiRenderer.headerHeight);
		progressBar.setProgress(0);
		progressBar.setCaption(text, eventType);
		screen.setScrollHeld();
	}

	public final boolean openInNewTab(String url) {
		return controller.loadUrl(url);
	}
	
	public final void refreshDisplay() {
		screen.repaintAll();
	}
	
	/**
	 * maxLength values of 0 or less fall back to 256. A format that contains 'n' in either
	 * case selects PHONENUMBER, otherwise ANY, and the PASSWORD flag is added on top.
	 */
	public final void showTextInput (String title, String content, boolean isPassword, String format, int maxLength) {
		int maxLen = 256;
		if(maxLength > 0) {
			maxLen = maxLength;
		}
		int inputMode = 0;
		if(format != null && format.toLowerCase().indexOf('n') != -1) {
			inputMode = TextField.PHONENUMBER;
		} else {
			inputMode = TextField.ANY;
		}
		if(isPassword) {
			inputMode |= TextField.PASSWORD;
		}
		if(title == null) title = "";
		if(content == null) content = "";
		// MIDP TextBox throws IllegalArgumentException when the initial text is longer than its
		// maximum size, so the content is cut to fit first.
		if(content.length() > maxLen) {
			content = content.substring(0, maxLen);
		}
		TextBox textBox = new TextBox(title, content, maxLen, inputMode);
		textBox.addCommand(submitCommand);
		textBox.addCommand(cancelCommand);
		if(Capabilities.hasClipboard()) {
			textBox.addCommand(pasteCommand);
		}
		textBox.setCommandListener(this);
		screen.showDisplayable(textBox, true);
	}
	
	public final void showMessage(String text) {
		controller.showMessage(text, 1, BrowserController.ALERT_KIND_WARNING);
	}

	public final void showNotice(String message) {
		controller.showMessage(message, 1, BrowserController.ALERT_KIND_WARNING);
	}

	public final void showPhonePrompt(String phone) {
		controller.showPhonePrompt(phone);
	}

	public final void showPlatformPrompt(String url) {
		controller.showPlatformPrompt(url);
	}

	public final void showDownloadResult(int result, String fileName) {
		String title = new StringBuffer().append("File '").append(fileName).toString();
		String message;
		if(result == 0) {
			message = new StringBuffer().append(title).append("'Download successful!").toString();
		} else {
			String failed = new StringBuffer().append(title).append("'Download failed!").toString();
			if(result == 1) {
				message = new StringBuffer().append(failed).append("Disk space.").toString();
			} else {
				message = new StringBuffer().append(failed).append("Please check the following possible causes: Storage path is correct, or file name are correct").toString();
			}
		}
		controller.showMessage(message, 1, BrowserController.ALERT_KIND_WARNING);
		screen.repaintAll();
	}

	/**
	 * Only codes 5013 and 5014 show a message; every other code just drops the progress gauge.
	 */
	public final void onDownloadResult(int resultCode, String message) {
		progressBar = null;
		if(resultCode == 5014 || resultCode == 5013) {
			if(super.container.getCurrentTab() == this) {
				int alertType = BrowserController.ALERT_KIND_WARNING;
				if(resultCode == 5014) {
					alertType = BrowserController.ALERT_KIND_PROMPT;
				}
				controller.showMessage(message, 1, alertType);
			} else {
				pendingCode = resultCode;
				pendingMessage = message;
			}
			screen.repaintAll();
		}
	}
	
	public final int importBookmarks(byte[] data) {
		return BrowserController.importBookmarks(data);
	}

	public final void showFileBrowser() {
		controller.openWithBrowser(this);
	}

	public final void enterStripMode() {
		super.container.setLayoutStyle(3);
		ScreenManager.getTheme().setEnabled(false);
		super.container.locked = true;
	}

	/**
	 * Opens save dialog kind 2 for the URL when AppConfig.checkFileSupport() is true; otherwise
	 * the URL goes to the platform prompt.
	 */
	public final void offerDownload(String url) {
		progressBar = null;
		// A tab opened for the address has no page to go back to, so it does not stay behind.
		if(pageView.page == null && controller.pageStack.getCurrentTab() == this) {
			controller.pageStack.onCommand(53, -1);
		}
		if(AppConfig.checkFileSupport()) {
			controller.pageStack.showSaveDialog((byte)2, null, url, 0L);
		} else {
			controller.showPlatformPrompt(url);
		}
		screen.repaintAll();
	}
	public final void addRecent(String title, String url) {
		// Every non-null address except one fixed homepage URL is added to the recent items.
		if(url != null && url.equals("tencent://homepage/") == false) {
			BrowserLauncher.addRecentItem(title, url);
		}
	}

	/**
	 * Cancel and submit both pop the text box, and submit first inserts the typed text into the
	 * page. Paste leaves the box open and shows an error alert only when Capabilities.validate,
	 * which pastes the clipboard, returns -1.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		if(cmd.equals(cancelCommand)) {
			screen.popScreen();
			return;
		}
		if(cmd.equals(submitCommand)) {
			pageView.insertText(((TextBox)displayable).getString());
			screen.popScreen();
			return;
		}
		if(cmd.equals(pasteCommand)) {
			int result = Capabilities.paste((TextBox)displayable);
			if(result == -1) {
				screen.showAlert(new Alert(StringTable.getText(60), StringTable.getText(61), null, AlertType.ERROR));
			}
		}
	}
	
	public final void endSelection() {
		((MessageBrowser)super.container).endSelection();
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		pageView.resize(width, height);
		if(progressBar != null) {
			// Keeps the gauge the same width as it was given at creation in onNetworkEvent, now
			// measured against the new screen width.
			progressBar.width = screen.getWidth() - 3 - TextFonts.getSelectedFont().stringWidth(StringTable.getText(24)) - 10;
			progressBar.height = UiRenderer.headerHeight;
		}
	}

	/**
	 * Creates pageView from the container's tabBounds area; handleEvent, paint and onCommand all
	 * expect this to have run.
	 */
	protected final void setContainer(TabScreen tabs) {
		super.setContainer(tabs);
		bounds = new Rect(tabs.tabBounds);
		pageView = ScreenManager.addWidget(this, bounds.width, bounds.height);
		UiRenderer.requestHint(true);
	}

	public final void showAddressForm() {
		controller.showAddressForm();
	}

	public final void startCapture() {
		super.container.onCommand(128, -1);
	}

	public final void updateSaveDir(String fileName, String filePath) {
		if(pageView != null) {
			String url = FileManager.buildUrl(fileName, filePath);
			pageView.setUploadFile(url);
		}
	}

	public final void showAddressInput() {
		controller.showUrlInput();
	}

	/**
	 * Returns true only after showing error 227, which happens when confirmExit is on and no
	 * profile matches the user and password; otherwise it returns false.
	 */
	public final boolean offerSaveLogin(String user, String password) {
		if(UserSettings.getInstance().useAccounts == false) {
			return false;
		}
		int index = AccountScreen.findProfileIndex(user, password);
		if(index < 0) {
			controller.showMessage(StringTable.getText(227), 4, BrowserController.ALERT_KIND_ERROR);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when confirmExit is on and, after loading, at least one profile exists; in
	 * that case it also builds the container's popup.
	 */
	public final boolean showProfileMenu() {
		if(UserSettings.getInstance().useAccounts == false) {
			return false;
		}
		AccountScreen.loadProfiles();
		int size = AccountScreen.profiles.size();
		if(size == 0) {
			return false;
		}
		((MessageBrowser)super.container).buildPopup(false);
		return true;
	}

	/**
	 * Turns a y relative to this tab into screen coordinates by adding bounds.y before marking the
	 * area dirty.
	 */
	public final void repaintRegion(int x, int y, int width, int height) {
		screen.markDirty(x, bounds.y + y, width, height);
	}
}
