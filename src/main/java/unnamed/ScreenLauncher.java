/*
 * The quick launch list, opened from the "More" menu (command 60): the service pages the browser
 * knows by address, the start page, "My page", the online bookmarks, the offline downloads and the
 * information page.
 * Choosing one closes the list and opens that page in a new tab through the BrowserController of
 * the tab screen that is current when launch runs; Back only closes the list.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ScreenLauncher implements CommandListener {
    private GameCanvas canvas;
    private BrowserController controller;
    private Command selectCommand = new Command(StringTable.getText(0), Command.OK, 1);
    private Command backCommand = new Command(StringTable.getText(1), Command.BACK, 1);
    /**
     * An IMPLICIT list, so choosing an entry fires selectCommand. The entries are in the order of
     * the cases in commandAction.
     */
    private List list = new List(StringTable.getText(117), List.IMPLICIT);

    private ScreenLauncher(GameCanvas canvas, BrowserController controller) {
        this.canvas = canvas;
        this.controller = controller;
        list.append(StringTable.getText(204), null);
        list.append(StringTable.getText(241), null);
        list.append(StringTable.getText(235), null);
        list.append(StringTable.getText(248), null);
        list.append(StringTable.getText(250), null);
        list.addCommand(selectCommand);
        list.addCommand(backCommand);
        list.setSelectCommand(selectCommand);
        list.setCommandListener(this);
    }

    /**
     * Called from the MessageBrowser's menu, so the canvas's current screen is that MessageBrowser.
     */
    public static void launch(GameCanvas canvas) {
        MessageBrowser tabs = (MessageBrowser) canvas.getScreen();
        ScreenLauncher launcher = new ScreenLauncher(canvas, tabs.commandHandler);
        canvas.showDisplayable(launcher.list, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The list is closed before the page opens, as BrowserLauncher does, so the new tab shows.
        canvas.popScreen();
        if (command == selectCommand) {
            switch (list.getSelectedIndex()) {
                case 0:
                    controller.showStartPage(1);
                    break;
                case 1:
                    controller.openUserPage();
                    break;
                case 2:
                    controller.showOnlineBookmarks(1);
                    break;
                case 3:
                    controller.openNdPage();
                    break;
                case 4:
                    controller.openInfoPage();
                    break;
            }
        }
    }
}
