/*
 * Manages two saved lists on one screen: bookmarks (name, URL) when mode is 0 and login
 * profiles (name, user, password) when mode is 1. Both lists are static Vectors, loaded lazily
 * from TypedRecordStore and shared by every instance and by the static import, export and reset
 * helpers. editState switches between the list view (0) and an entry form (1). In the list view,
 * soft-key menus add, edit, delete, reorder, open or apply entries; in the form, fields are edited
 * in MIDP TextBoxes whose results come back through commandAction. Saving validates the form,
 * enforces a 50-entry limit and unique names, updates the Vector, persists it and pops the screen,
 * while notices and questions are ListMenus whose id tells onCommand which answer path to run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AccountScreen extends ActionScreen implements ItemActionListener, CommandListener {

	private BrowserController context;
	/**
	 * Ids passed to ListMenu so that command 98 can tell the delete question (deleteQuestionId) from the
	 * overwrite-duplicate question (replaceQuestionId) by reading the menu's message id.
	 */
	private static final int deleteQuestionId = ListMenu.nextId();
	private static final int replaceQuestionId = ListMenu.nextId();
	/**
	 * Each element is a String[2] of {name, url}; null until loadBookmarks runs, and shared by all
	 * instances.
	 */
	private static Vector bookmarks;
	/**
	 * Each element is a String[3] of {name, user, password}; findProfileIndex matches on the last
	 * two.
	 */
	public static Vector profiles;
	private Rect firstFieldBounds = new Rect();
	private Rect secondFieldBounds = new Rect();
	private Rect thirdFieldBounds = new Rect();
	/**
	 * 0 shows the list, 1 shows the entry form; paintBody, updateState and the input handlers all
	 * branch on it.
	 */
	private byte editState;
	private byte mode;
	private String bookmarkName = "";
	private String bookmarkUrl = "";
	private String profileName = "";
	private String profileUser = "";
	private String profilePassword = "";
	/**
	 * Form field with focus: 0 is the name, 1 the URL or user name, 2 the password (profiles
	 * only).
	 */
	private int focusIndex;
	/**
	 * Row being edited, or -1 when the form adds a new entry; saving replaces that row instead of
	 * appending.
	 */
	private int editIndex;
	/**
	 * Row whose name matches the form's name, set by the save methods and read later when the user
	 * confirms overwriting a duplicate.
	 */
	private int existingIndex;
	/**
	 * These are attached to every TextBox the form opens.
	 */
	private Command okCommand = new Command(StringTable.getText(0), Command.OK, 0);
	private Command pasteCommand = new Command(StringTable.getText(18), Command.OK, 2);
	private Command cancelCommand = new Command(StringTable.getText(1), Command.BACK, 0);
	private ItemList itemList;

	/**
	 * Modes other than 0 and 1 leave itemList null, and later calls that use it would fail.
	 */
	public AccountScreen(BrowserController context, byte mode) {
		super(context.displayManager);
		this.mode = mode;
		this.context = context;
		Vector list = null;
		if(mode == 0) {
			AccountScreen.loadBookmarks();
			list = bookmarks;
			itemList = new ItemList(list, this, StringTable.getText(168));
		}
		else if(mode == 1) {
			AccountScreen.loadProfiles();
			list = profiles;
			itemList = new ItemList(list, this, StringTable.getText(219));
		}
	}

	/**
	 * The list area spans from the top bar to the footer. The field rectangles mirror the row
	 * spacing in paintBody: each row is a label line, a 4-pixel gap, the field and 8 more pixels,
	 * so later fields sit 2*lineHeight+12 lower. For example, with a 14-pixel font the line height
	 * is 16, the name field starts at barHeight+20, and the URL field starts 44 pixels below that.
	 * Pointer taps are tested against these rectangles.
	 */
	public final void layoutFields() {
		Rect bounds = new Rect(0, UiRenderer.barHeight, this.bounds.width, this.bounds.height - UiRenderer.headerHeight - UiRenderer.barHeight);
		this.itemList.setBounds(bounds);
		int lineHeight = TextFonts.getSelectedFont().getHeight() + 2;
		this.firstFieldBounds.set(6, UiRenderer.barHeight + lineHeight + 4, this.bounds.width - 8 - 10, lineHeight);
		this.secondFieldBounds.copyFrom(this.firstFieldBounds);
		this.secondFieldBounds.y += lineHeight + lineHeight + 12;
		this.thirdFieldBounds.copyFrom(this.secondFieldBounds);
		this.thirdFieldBounds.y += lineHeight + lineHeight + 12;
		super.screen.showScreen(this, true);
	}

	/**
	 * Searches the bookmarks in mode 0 and the profile list in mode 1. It compares only element 0, the
	 * entry name, and returns the first match or -1.
	 */
	private int findNameIndex(String name) {
		Vector current = AccountScreen.bookmarks;
		if(this.mode == 1) {
			current = AccountScreen.profiles;
		}
		for(int i = 0; i < current.size(); ++i) {
			if(((String[])current.elementAt(i))[0].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Profile names are ignored here; a profile matches only when both its user and its password
	 * are equal. It loads the list first, so it works before any screen is built.
	 */
	public static int findProfileIndex(String username, String password) {
		AccountScreen.loadProfiles();
		int size = AccountScreen.profiles.size();
		for(int i = 0; i < size; ++i) {
			String[] list = (String[])AccountScreen.profiles.elementAt(i);
			if(username.equals(list[1]) && password.equals(list[2])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Null arguments become empty strings so that paintBody can call length() on the values. At 50
	 * entries the form is not opened; a notice is attached to the current ActionScreen instead.
	 */
	public final void beginAddBookmark(String name, String url) {
		if(name == null) {
			name = "";
		}
		if(url == null) {
			url = "";
		}
		this.bookmarkName = name;
		this.bookmarkUrl = url;
		if(AccountScreen.bookmarks.size() >= 50) {
			Widget widget = super.screen.getScreen();
			if(widget instanceof ActionScreen) {
				((ActionScreen)widget).listMenu = new ListMenu(super.screen, StringTable.getText(77), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
			return;
		}
		// editIndex -1 makes the form title read as a new entry and makes saveBookmark append.
		this.editState = 1;
		this.focusIndex = 0;
		this.layoutFields();
		this.editIndex = -1;
	}

	/**
	 * The name is cut to 256 characters, the same limit the name TextBox enforces.
	 */
	public final void beginAddProfile(String name, String user, String password) {
		if(name == null) {
			name = "";
		}
		if(user == null) {
			user = "";
		}
		if(password == null) {
			password = "";
		}
		if(name.length() > 256) {
			name = name.substring(0, 256);
		}
		this.profileName = name;
		this.profileUser = user;
		this.profilePassword = password;
		if(AccountScreen.profiles.size() >= 50) {
			Widget widget = super.screen.getScreen();
			if(widget instanceof ActionScreen) {
				((ActionScreen)widget).listMenu = new ListMenu(super.screen, StringTable.getText(233), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
			return;
		}
		this.editState = 1;
		this.focusIndex = 0;
		this.layoutFields();
		this.editIndex = -1;
	}

	/**
	 * Checks run in a fixed order: empty name, invalid URL, full list when adding, then duplicate
	 * name. Each failure leaves a message in listMenu and keeps the form open, except the
	 * full-list case, which also leaves the form.
	 */
	private synchronized void saveBookmark(int index, String name, String url) {
		if(name == null || name.trim().length() <= 0) {
			StringBuffer buffer = new StringBuffer(16);
			buffer.append(StringTable.getText(83)).append(StringTable.getText(73));
			super.listMenu = new ListMenu(super.screen, buffer.toString(), 1, BrowserController.ALERT_KIND_WARNING, true);
			return;
		}
		if(url != null) {
			url = url.trim();
		}
		// drop a doubled scheme prefix
		if(url != null && url.startsWith("http://http://")) {
			url = url.substring(7);
		}
		if(!UrlUtil.isValidUrl(url)) {
			StringBuffer buffer = new StringBuffer(16);
			buffer.append(StringTable.getText(84)).append(StringTable.getText(73));
			super.listMenu = new ListMenu(super.screen, buffer.toString(), 1, BrowserController.ALERT_KIND_WARNING, true);
			return;
		}
		// The limit applies only to new entries; editing an existing row never grows the list.
		if(index == -1 && AccountScreen.bookmarks.size() >= 50) {
			super.listMenu = new ListMenu(super.screen, StringTable.getText(77), 1, BrowserController.ALERT_KIND_WARNING, true);
			this.editState = 0;
			super.screen.popScreen();
			return;
		}
		this.existingIndex = this.findNameIndex(name);
		// A new entry clashes with any row of the same name. An edited entry clashes only with a
		// different row, so editing row 3 without renaming it finds row 3 and passes. On a clash
		// the user is asked, and a yes reaches the replaceQuestionId branch of command 98.
		if(index == -1 && this.existingIndex != -1 || index != -1 && this.existingIndex != -1 && this.existingIndex != index) {
			super.listMenu = new ListMenu(super.screen, StringTable.getText(78), 2, AccountScreen.replaceQuestionId, true);
			return;
		}
		// A fresh array is stored rather than changing the old one, so row references held
		// elsewhere keep their old values.
		String[] list = new String[2];
		list[0] = name;
		list[1] = url;
		if(index == -1) {
			AccountScreen.bookmarks.addElement(list);
		}
		else {
			AccountScreen.bookmarks.setElementAt(list, index);
		}
		this.editState = 0;
		this.persistBookmarks();
		super.screen.popScreen();
	}

	/**
	 * Reports only the first empty field among name, user and password; whitespace-only values
	 * count as empty. After that it follows the same limit, duplicate and store steps as
	 * saveBookmark.
	 */
	private synchronized void saveProfile(int index, String name, String user, String password) {
		StringBuffer buffer = new StringBuffer(16);
		if(name == null || name.trim().length() <= 0) {
			buffer.append(StringTable.getText(222));
		}
		else if(user == null || user.trim().length() <= 0) {
			buffer.append(StringTable.getText(223));
		}
		else if(password == null || password.trim().length() <= 0) {
			buffer.append(StringTable.getText(224));
		}
		else {
			buffer = null;
		}
		if(buffer != null) {
			buffer.append(StringTable.getText(73));
			super.listMenu = new ListMenu(super.screen, buffer.toString(), 1, BrowserController.ALERT_KIND_WARNING, true);
			return;
		}
		if(index == -1 && AccountScreen.profiles.size() >= 50) {
			super.listMenu = new ListMenu(super.screen, StringTable.getText(233), 1, BrowserController.ALERT_KIND_WARNING, true);
			this.editState = 0;
			super.screen.popScreen();
			return;
		}
		this.existingIndex = this.findNameIndex(name);
		if(index == -1 && this.existingIndex != -1 || index != -1 && this.existingIndex != -1 && this.existingIndex != index) {
			super.listMenu = new ListMenu(super.screen, StringTable.getText(232), 2, AccountScreen.replaceQuestionId, true);
			return;
		}
		String[] list = new String[3];
		list[0] = name;
		list[1] = user;
		list[2] = password;
		if(index == -1) {
			AccountScreen.profiles.addElement(list);
		}
		else {
			AccountScreen.profiles.setElementAt(list, index);
		}
		this.editState = 0;
		this.persistProfiles();
		super.screen.popScreen();
	}

	/**
	 * storeStrings returns 0 on success. Status 3 and any other failure show two different
	 * messages. The in-memory list keeps the change either way.
	 */
	private synchronized void persistBookmarks() {
		short status = TypedRecordStore.getInstance().storeStrings(AccountScreen.bookmarks, (byte)2);
		if(status != 0) {
			if(status == 3) {
				super.listMenu = new ListMenu(super.screen, StringTable.getText(186), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
			else {
				super.listMenu = new ListMenu(super.screen, StringTable.getText(187), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
		}
	}

	private synchronized void persistProfiles() {
		short status = TypedRecordStore.getInstance().storeStrings(AccountScreen.profiles, (byte)5);
		if(status != 0) {
			if(status == 3) {
				super.listMenu = new ListMenu(super.screen, StringTable.getText(186), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
			else {
				super.listMenu = new ListMenu(super.screen, StringTable.getText(187), 1, BrowserController.ALERT_KIND_WARNING, true);
			}
		}
	}

	/**
	 * Loads only once; afterwards the static Vector is the working copy, and changes are written
	 * back with storeStrings under the same type byte.
	 */
	private static void loadBookmarks() {
		if(AccountScreen.bookmarks == null) {
			AccountScreen.bookmarks = TypedRecordStore.getInstance().loadStrings((byte)2);
		}
	}

	public static void loadProfiles() {
		if(AccountScreen.profiles == null) {
			AccountScreen.profiles = TypedRecordStore.getInstance().loadStrings((byte)5);
		}
	}

	/**
	 * Builds the list-view options menu. Actions that need a selected row get state 2 when the
	 * list is empty or has no selection. The reorder entry also gets 2 when fewer than two rows
	 * exist, because there is nothing to move. Add, and the mode-0 entry with id 122, are always
	 * 0.
	 */
	protected final void onFire() {
		super.popup = new Menu(super.screen);
		switch(this.editState) {
		case 0: {
			int count = 0;
			if(this.mode == 0) {
				count = AccountScreen.bookmarks.size();
			}
			else if(this.mode == 1) {
				count = AccountScreen.profiles.size();
			}
			int actionState = 0;
			int moveState = 0;
			if(count <= 0 || this.itemList.getSelectedIndex() < 0) {
				actionState = 2;
				moveState = 2;
			}
			else {
				actionState = 0;
				moveState = ((count > 1) ? 1 : 2);
			}
			
			if(this.mode == 0) {
				super.popup.addItem(new SoftKey(StringTable.getText(79), 38, this, actionState));
			}
			else if(this.mode == 1) {
				super.popup.addItem(new SoftKey(StringTable.getText(0), 120, this, actionState));
			}
			super.popup.addItem(new SoftKey(StringTable.getText(81), 39, this, 0));
			super.popup.addItem(new SoftKey(StringTable.getText(82), 41, this, actionState));
			super.popup.addItem(new SoftKey(StringTable.getText(80), 42, this, actionState));
			super.popup.addItem(new SoftKey(StringTable.getText(180), 84, this, moveState));
			if(this.mode == 0) {
				super.popup.addItem(new SoftKey(StringTable.getText(235), 122, this, 0));
			}
			super.popup.layout();
			break;
		}
		}
	}

	/**
	 * Adds the four reorder commands. Up and top (80, 82) get state 2 on the first row, and down
	 * and bottom (81, 83) on the last; all four get 2 when the list is empty or nothing is
	 * selected. For example, with 3 rows and row 2 selected, only up and top stay at 0.
	 */
	private void addListCommands(Menu menu) {
		int count = 0;
		int selection = this.itemList.getSelectedIndex();
		if(this.mode == 0) {
			count = AccountScreen.bookmarks.size();
		}
		else if(this.mode == 1) {
			count = AccountScreen.profiles.size();
		}
		int state = 0;
		if(count == 0 || selection == -1 || selection == 0) {
			state = 2;
		}
		menu.addItem(new SoftKey(StringTable.getText(176), 80, this, state));
		state = 0;
		if(count == 0 || selection == -1 || selection == count - 1) {
			state = 2;
		}
		menu.addItem(new SoftKey(StringTable.getText(177), 81, this, state));
		state = 0;
		if(count == 0 || selection == -1 || selection == 0) {
			state = 2;
		}
		menu.addItem(new SoftKey(StringTable.getText(178), 82, this, state));
		state = 0;
		if(count == 0 || selection == -1 || selection == count - 1) {
			state = 2;
		}
		menu.addItem(new SoftKey(StringTable.getText(179), 83, this, state));
	}

	private void showItemMenu() {
		super.dialog = new Menu(super.screen);
		int x = 0;
		int y = 0;
		int selection = this.itemList.getSelectedIndex();
		this.addListCommands(super.dialog);
		if(super.dialog.getItemCount() > 0) {
			super.dialog.layout();
			x = super.screen.getWidth() - super.dialog.getWidth() - 20;
			// Places the menu beside the selected row, counting visible rows at 24 pixels each.
			// For example, with barHeight 20, selection 5 and scroll offset 2, y is 20 + 4*24 =
			// 116. If that would push the menu past the footer, it is lifted so that its bottom
			// touches the footer.
			y = UiRenderer.barHeight + (selection - this.itemList.getScrollOffset() + 1) * 24;
			if(y + super.dialog.getHeight() > super.screen.getBounds().height - UiRenderer.headerHeight) {
				y = super.screen.getBounds().height - UiRenderer.headerHeight - super.dialog.getHeight();
			}
			super.dialog.setPosition(x, y);
			super.screen.repaint();
		}
	}

	/**
	 * The base class handles the command first; the switch then maps soft-key and menu ids to list
	 * and form actions. Every action that changes order or contents writes the matching list back
	 * to storage at once.
	 */
	public final void onCommand(int commandId, int data) {
		super.onCommand(commandId, data);
		switch(commandId) {
		// Save key of the form: the edit buffers and editIndex decide whether the save appends or
		// replaces.
		case 85: {
			if(this.mode == 0) {
				this.saveBookmark(this.editIndex, this.bookmarkName, this.bookmarkUrl);
			}
			else if(this.mode == 1) {
				this.saveProfile(this.editIndex, this.profileName, this.profileUser, this.profilePassword);
			}
			break;
		}
		// Cancel leaves without saving; the edit buffers keep their values until the next add or
		// edit overwrites them.
		case 40: {
			super.screen.popScreen();
			if(this.editState == 1) {
				this.editState = 0;
				break;
			}
			break;
		}
		// Confirm key of an open ListMenu; the menu's message id shows which question or notice
		// was answered.
		case 98: {
			if(super.listMenu.getMessageId() == AccountScreen.deleteQuestionId) {
				this.itemList.removeSelected();
				if(this.mode == 0) {
					this.persistBookmarks();
				}
				else if(this.mode == 1) {
					this.persistProfiles();
				}
				super.listMenu = null;
			}
			else if(super.listMenu.getMessageId() == AccountScreen.replaceQuestionId) {
				// Overwrite path: the duplicate row at existingIndex receives the form values, and
				// the row being edited is then removed so the name exists only once. When
				// existingIndex is -1, the selected row is overwritten instead.
				if(this.mode == 0) {
					String[] list = new String[2];
					list[0] = this.bookmarkName;
					list[1] = this.bookmarkUrl;
					if(this.existingIndex == -1) {
						this.existingIndex = this.itemList.getSelectedIndex();
					}
					AccountScreen.bookmarks.setElementAt(list, this.existingIndex);
					if(this.editIndex >= 0) {
						AccountScreen.bookmarks.removeElementAt(this.editIndex);
					}
					this.editState = 0;
					this.persistBookmarks();
					super.screen.popScreen();
				}
				else if(this.mode == 1) {
					String[] list = new String[3];
					list[0] = this.profileName;
					list[1] = this.profileUser;
					list[2] = this.profilePassword;
					if(this.existingIndex == -1) {
						this.existingIndex = this.itemList.getSelectedIndex();
					}
					AccountScreen.profiles.setElementAt(list, this.existingIndex);
					if(this.editIndex >= 0) {
						AccountScreen.profiles.removeElementAt(this.editIndex);
					}
					this.editState = 0;
					this.persistProfiles();
					super.screen.popScreen();
				}
				super.listMenu = null;
			}
			else if(super.listMenu.getMessageId() == BrowserController.ALERT_KIND_WARNING) {
				super.listMenu = null;
			}
			super.screen.repaint();
			break;
		}
		// Dismiss key: closes the message without acting on it.
		case 99: {
			super.listMenu = null;
			super.screen.repaint();
			break;
		}
		// The ItemList move methods report whether the order changed; storage is written only
		// then.
		case 80: {
			if(this.itemList.moveSelectedUp()) {
				if(this.mode == 0) {
					this.persistBookmarks();
				}
				else if(this.mode == 1) {
					this.persistProfiles();
				}
				break;
			}
			break;
		}
		case 81: {
			if(this.itemList.moveSelectedDown()) {
				if(this.mode == 0) {
					this.persistBookmarks();
				}
				else if(this.mode == 1) {
					this.persistProfiles();
				}
				break;
			}
			break;
		}
		case 82: {
			if(this.itemList.moveSelectedToTop()) {
				if(this.mode == 0) {
					this.persistBookmarks();
				}
				else if(this.mode == 1) {
					this.persistProfiles();
				}
				break;
			}
			break;
		}
		case 83: {
			if(this.itemList.moveSelectedToBottom()) {
				if(this.mode == 0) {
					this.persistBookmarks();
				}
				else if(this.mode == 1) {
					this.persistProfiles();
				}
				break;
			}
			break;
		}
		case 39: {
			if(this.mode == 0) {
				this.beginAddBookmark("", "http://");
			}
			else if(this.mode == 1) {
				this.beginAddProfile("", "", "");
			}
			break;
		}
		// Only asks for confirmation; the row is actually removed in the deleteQuestionId branch of
		// command 98.
		case 42: {
			if(this.mode == 0) {
				if(this.itemList.getSelectedIndex() >= 0 && AccountScreen.bookmarks.size() > 0) {
					super.listMenu = new ListMenu(super.screen, StringTable.getText(74), 2, AccountScreen.deleteQuestionId, true);
				}
				break;
			}
			if(this.mode == 1 && this.itemList.getSelectedIndex() >= 0 && AccountScreen.profiles.size() > 0) {
				super.listMenu = new ListMenu(super.screen, StringTable.getText(231), 2, AccountScreen.deleteQuestionId, true);
				break;
			}
			break;
		}
		// Copies the selected row into the edit buffers, skipping null parts, and records its
		// index so that a save replaces the row in place.
		case 41: {
			if(this.mode == 0) {
				String[] list = (String[])AccountScreen.bookmarks.elementAt(this.itemList.getSelectedIndex());
				String name = list[0];
				String url = list[1];
				if(name != null) {
					this.bookmarkName = name;
				}
				if(url != null) {
					this.bookmarkUrl = url;
				}
				this.editState = 1;
				this.focusIndex = 0;
				this.editIndex = this.itemList.getSelectedIndex();
				this.layoutFields();
				break;
			}
			if(this.mode == 1) {
				String[] list = (String[])AccountScreen.profiles.elementAt(this.itemList.getSelectedIndex());
				String name = list[0];
				String user = list[1];
				String password = list[2];
				if(name != null) {
					this.profileName = name;
				}
				if(user != null) {
					this.profileUser = user;
				}
				if(password != null) {
					this.profilePassword = password;
				}
				this.editState = 1;
				this.focusIndex = 0;
				this.editIndex = this.itemList.getSelectedIndex();
				this.layoutFields();
				break;
			}
			break;
		}
		case 87: {
			this.onFire();
			break;
		}
		// Applies the selected profile's user and password through the controller. The screen
		// closes only when setHeaderValue returns true; otherwise a notice is shown.
		case 120: {
			if(AccountScreen.profiles.size() > 0) {
				String[] list = (String[])AccountScreen.profiles.elementAt(this.itemList.getSelectedIndex());
				if(this.context.setHeaderValue(list[1], list[2])) {
					super.screen.popScreen();
					break;
				}
				super.listMenu = new ListMenu(super.screen, StringTable.getText(234), 1, BrowserController.ALERT_KIND_WARNING, true);
				break;
			}
			break;
		}
		case 84: {
			Menu submenu = new Menu(super.screen, 1);
			this.addListCommands(submenu);
			super.popup.showSubmenu(submenu, commandId);
			break;
		}
		// The screen is popped before loading. The event is recorded only when loadUrl reports
		// success.
		case 38: {
			if(AccountScreen.bookmarks.size() > 0) {
				super.screen.popScreen();
				String url = ((String[])AccountScreen.bookmarks.elementAt(this.itemList.getSelectedIndex()))[1];
				if(this.context.loadUrl(url)) {
					ByteUtil.log(ByteUtil.EVENT_URL, (byte)2, url);
				}
				break;
			}
			break;
		}
		case 122: {
			super.screen.popScreen();
			this.context.showOnlineBookmarks(1);
			break;
		}
		// Item activation: opens the bookmark in mode 0 or applies the profile in mode 1, by
		// re-dispatching with data -1.
		case 114: {
			if(this.mode == 0) {
				this.onCommand(38, -1);
				return;
			}
			if(this.mode == 1) {
				this.onCommand(120, -1);
				return;
			}
			break;
		}
		}
	}

	/**
	 * In the list view every pointer event goes to the list. In the form, event type 260 picks a
	 * field by testing the pointer position (wParam, lParam) against the rectangles from
	 * layoutFields, then opens that field's TextBox; the third rectangle counts only for profiles.
	 */
	protected final void onPointerEvent(MessageEvent event) {
		if(this.editState == 0) {
			this.itemList.onPointerEvent(event);
			return;
		}
		if(1 == this.editState && 260 == event.getEventType()) {
			if(this.firstFieldBounds.contains(event.wParam, event.lParam)) {
				this.focusIndex = 0;
				this.showNameBox();
				return;
			}
			if(this.secondFieldBounds.contains(event.wParam, event.lParam)) {
				this.focusIndex = 1;
				if(this.mode == 0) {
					this.showUrlBox();
				}
				else if(this.mode == 1) {
					this.showUserBox();
				}
			}
			else if(this.mode == 1 && this.thirdFieldBounds.contains(event.wParam, event.lParam)) {
				this.focusIndex = 2;
				this.showPasswordBox();
			}
		}
	}

	/**
	 * This screen is the listener, so
	 * OK, paste and cancel all arrive in commandAction with focusIndex still naming the field.
	 */
	private void showTextBox(String title, String text, int maxSize, int constraints) {
		Displayable dlg = new TextBox(title, text, maxSize, constraints);
		dlg.addCommand(this.okCommand);
		if(Capabilities.hasClipboard()) {
			dlg.addCommand(this.pasteCommand);
		}
		dlg.addCommand(this.cancelCommand);
		dlg.setCommandListener(this);
		super.screen.showDisplayable(dlg, false);
	}

	private void showNameBox() {
		if(this.mode == 0) {
			this.showTextBox(StringTable.getText(83), this.bookmarkName, 256, TextField.ANY);
		}
		else if(this.mode == 1) {
			this.showTextBox(StringTable.getText(222), this.profileName, 256, TextField.ANY);
		}
	}

	private void showUrlBox() {
		this.showTextBox(StringTable.getText(84), this.bookmarkUrl, 1024, TextField.URL);
	}

	private void showUserBox() {
		this.showTextBox(StringTable.getText(223), this.profileUser, 256, TextField.ANY);
	}

	/**
	 * The password box always opens empty, and commandAction keeps the old password when the box
	 * is left empty.
	 */
	private void showPasswordBox() {
		this.showTextBox(StringTable.getText(224), "", 256, TextField.PASSWORD);
	}

	/**
	 * OK copies the TextBox text into the buffer picked by focusIndex and mode, then shows this
	 * screen again; cancel returns without copying. Paste shows an error alert only when
	 * Capabilities.paste returns -1.
	 */
	public final void commandAction(Command command, Displayable dlg) {
		if(dlg instanceof TextBox) {
			TextBox box = (TextBox)dlg;
			if(command.equals(this.okCommand)) {
				if(this.focusIndex == 0) {
					if(this.mode == 0) {
						this.bookmarkName = box.getString();
					}
					else if(this.mode == 1) {
						this.profileName = box.getString();
					}
				}
				else if(this.focusIndex == 1) {
					if(this.mode == 0) {
						this.bookmarkUrl = box.getString();
					}
					else if(this.mode == 1) {
						this.profileUser = box.getString();
					}
				}
				else if(this.focusIndex == 2 && box.getString().length() > 0) {
					this.profilePassword = box.getString();
				}
				super.screen.showScreen(this, false);
			}
			else if(command.equals(this.cancelCommand)) {
				super.screen.showScreen(this, false);
			}
			else if(command.equals(this.pasteCommand) && Capabilities.paste(box) == -1) {
				super.screen.showAlert(new Alert(StringTable.getText(60), StringTable.getText(61), null, AlertType.ERROR));
			}
		}
	}

	/**
	 * The list view draws the caption and the list. The form scrolls by whole rows of
	 * 2*lineHeight+12 pixels so the focused field stays visible, clamped to the form height. For
	 * example, with lineHeight 16 a row is 44, three profile rows are 132; with 100 pixels of
	 * content and focus on the password, offset 88 is cut to 32.
	 */
	protected final void paintBody(Graphics g) {
		switch(this.editState) {
		case 0: {
			g.setColor(ThemePalette.palette[0]);
			g.fillRect(0, 0, this.bounds.width, this.bounds.height);
			String caption = null;
			if(this.mode == 0) {
				caption = StringTable.getText(41);
			}
			else if(this.mode == 1) {
				caption = StringTable.getText(225);
			}
			UiRenderer.drawCaption(caption, 0, 0, this.bounds.width, UiRenderer.centerAlign, g);
			this.itemList.paint(g);
			break;
		}
		case 1: {
			g.setColor(ThemePalette.palette[0]);
			g.fillRect(0, 0, this.bounds.width, this.bounds.height);
			int contentHeight = this.bounds.height - UiRenderer.barHeight - UiRenderer.headerHeight;
			int lineHeight = TextFonts.getSelectedFont().getHeight() + 2;
			int rowHeight = lineHeight + lineHeight + 4 + 8;
			int totalHeight;
			if(this.mode == 0) {
				totalHeight = rowHeight * 2;
			}
			else {
				totalHeight = rowHeight * 3;
			}
			int offset = rowHeight * this.focusIndex;
			if(offset + contentHeight > totalHeight) {
				offset = totalHeight - contentHeight;
			}
			if(offset < 0) {
				offset = 0;
			}
			// The translation covers only the fields; it is undone before the caption and scroll
			// bar, so those stay fixed.
			g.translate(0, -offset);
			g.setFont(TextFonts.getSelectedFont());
			int y = UiRenderer.barHeight;
			String label = null;
			String value = null;
			if(this.mode == 0) {
				label = StringTable.getText(83);
				value = this.bookmarkName;
			}
			else if(this.mode == 1) {
				label = StringTable.getText(222);
				value = this.profileName;
			}
			g.setColor(ThemePalette.palette[1]);
			TextFonts.drawText(label, 6, y, 20, g);
			y += lineHeight + 4;
			int fieldWidth = this.bounds.width - 8 - 10;
			UiRenderer.drawTextField(value, TextFonts.getSelectedFont(), 6, y, fieldWidth, lineHeight, value.length(), false, false, true, false, null, g);
			if(this.focusIndex == 0) {
				UiRenderer.drawRoundedBorder(6, y, fieldWidth, lineHeight, g);
			}
			y += lineHeight + 4 + 4;
			if(this.mode == 0) {
				label = StringTable.getText(84);
				value = this.bookmarkUrl;
			}
			else if(this.mode == 1) {
				label = StringTable.getText(223);
				value = this.profileUser;
			}
			g.setColor(ThemePalette.palette[1]);
			TextFonts.drawText(label, 6, y, 20, g);
			y += lineHeight + 4;
			UiRenderer.drawTextField(value, TextFonts.getSelectedFont(), 6, y, fieldWidth, lineHeight, value.length(), false, false, true, false, null, g);
			if(this.focusIndex == 1) {
				UiRenderer.drawRoundedBorder(6, y, fieldWidth, lineHeight, g);
			}
			if(this.mode == 1) {
				y += lineHeight + 4 + 4;
				g.setColor(ThemePalette.palette[1]);
				TextFonts.drawText(StringTable.getText(224), 6, y, 20, g);
				y += lineHeight + 4;
				value = this.profilePassword;
				// The password is drawn as asterisks of the same length, so the real text is never
				// painted.
				StringBuffer stringBuffer = new StringBuffer(value);
				for(int i = 0; i < value.length(); ++i) {
					stringBuffer.setCharAt(i, '*');
				}
				UiRenderer.drawTextField(stringBuffer.toString(), TextFonts.getSelectedFont(), 6, y, fieldWidth, lineHeight, value.length(), false, false, true, false, null, g);
				if(this.focusIndex == 2) {
					UiRenderer.drawRoundedBorder(6, y, fieldWidth, lineHeight, g);
				}
			}
			g.translate(0, offset);
			String title = null;
			if(this.editState == 1 && this.editIndex < 0) {
				if(this.mode == 0) {
					title = StringTable.getText(36);
				}
				else if(this.mode == 1) {
					title = StringTable.getText(220);
				}
			}
			else if(this.editState == 1 && this.editIndex >= 0) {
				if(this.mode == 0) {
					title = StringTable.getText(85);
				}
				else if(this.mode == 1) {
					title = StringTable.getText(221);
				}
			}
			UiRenderer.drawCaption(title, 0, 0, this.bounds.width, UiRenderer.centerAlign, g);
			int count = 2;
			if(this.mode != 0) {
				count = 3;
			}
			// The scroll bar counts fields rather than pixels: position focusIndex of 2 or 3, with
			// contentHeight / rowHeight of them visible.
			UiRenderer.drawScrollBar(this.focusIndex, count, contentHeight / rowHeight, this.bounds.width - 5, super.bounds.y + UiRenderer.barHeight, contentHeight, g);
			break;
		}
		}
	}

	/**
	 * Soft keys follow what is on top. An open ListMenu gets confirm (98), plus dismiss (99)
	 * unless its alignment is 1 or 3, which is how the one-button notices are built. The list view
	 * uses ids 89/88 while the options menu is open and 90/91 while the item menu is open. The
	 * form gets save (85) and cancel (40).
	 */
	protected final void updateState() {
		if(super.listMenu != null) {
			super.leftSoftKey = new SoftKey(StringTable.getText(0), 98, this, 0);
			int alignment = super.listMenu.getAlignment();
			if(alignment != 1 && alignment != 3) {
				super.rightSoftKey = new SoftKey(StringTable.getText(2), 99, this, 0);
			}
			else {
				super.rightSoftKey = null;
			}
		}
		else if(this.editState == 0) {
			super.leftSoftKey = new SoftKey(StringTable.getText(21), 87, this, 0);
			super.rightSoftKey = new SoftKey(StringTable.getText(1), 40, this, 0);
			if(super.popup != null) {
				super.leftSoftKey = new SoftKey(StringTable.getText(4), 89, this, 0);
				super.rightSoftKey = new SoftKey(StringTable.getText(2), 88, this, 0);
			}
			else if(super.dialog != null) {
				super.leftSoftKey = new SoftKey(StringTable.getText(4), 90, this, 0);
				super.rightSoftKey = new SoftKey(StringTable.getText(2), 91, this, 0);
			}
		}
		else if(this.editState == 1) {
			super.leftSoftKey = new SoftKey(StringTable.getText(86), 85, this, 0);
			super.rightSoftKey = new SoftKey(StringTable.getText(1), 40, this, 0);
		}
	}

	protected final void onKeyEvent(MessageEvent event) {
		// Only event type 257 is handled. In the list view, a key the screen claims starts the
		// delete question, key operation 9 opens the item menu, and anything else goes to the
		// list.
		if(event.getEventType() == 257) {
			switch(this.editState) {
			case 0: {
				if(super.screen.isBackKey(event.wParam)) {
					this.onCommand(42, -1);
					return;
				}
				int inputOperation = KeyMap.mapKey(event.wParam);
				if(inputOperation == 9) {
					if(super.dialog == null) {
						this.showItemMenu();
					}
					return;
				}
				this.itemList.onKeyEvent(event);
				return;
			}
			case 1: {
				switch(event.lParam) {
				case 6: {
					if(this.mode == 0) {
						// With two fields, moving forward or back both toggle between 0 and 1.
						this.focusIndex = (this.focusIndex + 1) % 2;
					}
					else if(this.mode == 1) {
						this.focusIndex = (this.focusIndex + 1) % 3;
					}
					super.screen.repaint();
					break;
				}
				case 1: {
					if(this.mode == 0) {
						this.focusIndex = (this.focusIndex + 1) % 2;
					}
					else if(this.mode == 1) {
						// Adding 2 modulo 3 steps back one field, wrapping from 0 to 2.
						this.focusIndex = (this.focusIndex + 2) % 3;
					}
					super.screen.repaint();
					break;
				}
				case 8: {
					if(this.focusIndex == 0) {
						this.showNameBox();
					}
					else if(this.focusIndex == 1) {
						if(this.mode == 0) {
							this.showUrlBox();
						}
						else if(this.mode == 1) {
							this.showUserBox();
						}
					}
					else if(this.focusIndex == 2 && this.mode == 1) {
						this.showPasswordBox();
					}
					break;
				}
				}
				break;
			}
			}
		}
	}

	protected final void onKeyCode(int keyCode) {
		if(keyCode == 9 && super.dialog == null) {
			this.showItemMenu();
		}
	}

	/**
	 * Empties the shared Vector in place, so open screens see the empty list; the store status is
	 * ignored.
	 */
	public static void resetBookmarks() {
		AccountScreen.loadBookmarks();
		AccountScreen.bookmarks.removeAllElements();
		TypedRecordStore.getInstance().storeStrings(AccountScreen.bookmarks, (byte)2);
	}

	/**
	 * Replaces the bookmark list with the type-1 bookmarks decoded from UTF-8 data. ret[0] is the
	 * storeStrings status, or -1 if anything throws; ret[1] is how many bookmarks were decoded, of
	 * any type. For example, 5 bookmarks with 3 of type 1 keep 3 bookmarks and report 5.
	 */
	public static int[] parseBookmarks(byte[] data) {
		int[] ret = new int[2];
		try {
			BookmarkList list = new BookmarkList();
			ByteStream stream = new ByteStream(data, 0);
			stream.setEncoding("UTF-8");
			list.readFrom(stream);
			bookmarks = new Vector();
			Vector received = list.bookmarks;
			if(received != null && received.size() > 0) {
				ret[1] = received.size();
				BookMark bookMark = null;
				for(int i = 0; i < received.size(); ++i) {
					if((bookMark = (BookMark)received.elementAt(i)).type == 1) {
						String[] entry = new String[2];
						entry[0] = bookMark.title;
						entry[1] = bookMark.url;
						bookmarks.addElement(entry);
					}
				}
			}
			ret[0] = TypedRecordStore.getInstance().storeStrings(AccountScreen.bookmarks, (byte)2);
		}
		catch(Exception e) {
			ret[0] = -1;
		}
		return ret;
	}

	/**
	 * Writes each bookmark as a type-1 BookMark with ids numbered from 1 in list order and position
	 * 0. Returns null when writing fails.
	 */
	public static byte[] serializeBookmarks() {
		AccountScreen.loadBookmarks();
		BookmarkList list = new BookmarkList();
		BookMark bookMark = null;
		for(int i = 0; i < AccountScreen.bookmarks.size(); ++i) {
			String[] entry = (String[])AccountScreen.bookmarks.elementAt(i);
			bookMark = new BookMark();
			bookMark.type = 1;
			bookMark.bookmarkId = i + 1;
			bookMark.position = 0;
			bookMark.title = entry[0];
			bookMark.url = entry[1];
			list.bookmarks.addElement(bookMark);
		}
		byte[] ret = null;
		try {
			ByteStream stream = new ByteStream();
			list.writeTo(stream);
			ret = stream.toByteArray();
		}
		catch(Exception ex) {
		}
		return ret;
	}

	/**
	 * The null check matters only if the store returns null; otherwise this is the size of the
	 * loaded list.
	 */
	public static int getBookmarkCount() {
		AccountScreen.loadBookmarks();
		if(AccountScreen.bookmarks != null) {
			return AccountScreen.bookmarks.size();
		}
		return 0;
	}

	public static void resetProfiles() {
		AccountScreen.loadProfiles();
		AccountScreen.profiles.removeAllElements();
		TypedRecordStore.getInstance().storeStrings(AccountScreen.profiles, (byte)5);
	}
}
