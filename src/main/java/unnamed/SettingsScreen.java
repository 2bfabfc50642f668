/*
 * Builds a settings form of popup choice groups, fills each group from the UserSettings singleton,
 * AppConfig statics and UiRenderer, and writes the choices back when the user saves. One
 * commandAction handles every command from the settings form, from a reset confirmation form, and
 * from an info alert whose OK command runs whichever clearDataGroup entries are checked. Saving and a
 * confirmed reset both go through applySettings, which applies the choices on the controller
 * before persisting UserSettings. showSettings must run before save or reset commands can arrive,
 * because the choice groups are only created there.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsScreen implements CommandListener {
    BrowserController controller;
    Form clearDataForm;
    ChoiceGroup clearDataGroup;
    /**
     * commandAction answers clearCommand by opening the clear-data alert and closeCommand by returning
     * to the previous screen.
     */
    Command clearCommand = new Command(StringTable.getText(24), Command.SCREEN, 1);
    Command closeCommand = new Command(StringTable.getText(1), Command.BACK, 1);

    /**
     * These two commands belong to the info alert; OK applies the checked clearDataGroup actions and
     * cancel shows clearDataForm again.
     */
    private Command alertOkCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    private Command alertCancelCommand = new Command(StringTable.getText(2), Command.BACK, 1);
    Form settingsForm;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup zoomGroup;
    private ChoiceGroup pageCacheGroup;
    private ChoiceGroup keysGroup;
    private ChoiceGroup notifyGroup;
    private ChoiceGroup cookiesGroup;
    private ChoiceGroup clockGroup;
    private ChoiceGroup pageSizeGroup;
    private ChoiceGroup bufferedDrawingGroup;
    private ChoiceGroup accountsGroup;
    private ChoiceGroup keyHintsGroup;
    private Command saveCommand = new Command(StringTable.getText(5), Command.OK, 0);
    private Command resetCommand = new Command(StringTable.getText(6), Command.OK, 1);
    private Command cancelCommand = new Command(StringTable.getText(1), Command.BACK, 0);
    /**
     * These two commands belong to the confirmation form that resetCommand opens.
     */
    private Command confirmResetCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    private Command declineResetCommand = new Command(StringTable.getText(2), Command.BACK, 1);

    public SettingsScreen(BrowserController controller) {
        this.controller = controller;
    }

    void showSettings() {
        // Build settings form if not built yet
        if (settingsForm == null) {
            // Built once, so later calls reuse the same groups and only refresh their selections
            // below.
            settingsForm = new Form(StringTable.getText(39));

            fontSizeGroup = new ChoiceGroup(StringTable.getText(57), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(12), StringTable.getText(13),
                            StringTable.getText(14)}, null);

            zoomGroup = new ChoiceGroup(StringTable.getText(58), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(191), StringTable.getText(192),
                            StringTable.getText(193), StringTable.getText(194), StringTable.getText(195)}, null);

            pageCacheGroup = new ChoiceGroup(StringTable.getText(59), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            keysGroup = new ChoiceGroup(StringTable.getText(145), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(146), StringTable.getText(147)}, null);

            notifyGroup = new ChoiceGroup(StringTable.getText(152), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(16), StringTable.getText(151)}, null);

            cookiesGroup = new ChoiceGroup(StringTable.getText(148), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(149), StringTable.getText(150)}, null);

            clockGroup = new ChoiceGroup(StringTable.getText(154), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(16), StringTable.getText(151)}, null);

            // Labels line up by index with the page sizes 10, 20, 50 and 100 used in
            // showSettings and on save.
            pageSizeGroup = new ChoiceGroup(StringTable.getText(199), ChoiceGroup.POPUP,
                    new String[]{"10K", "20K", "50K", "100K"}, null);

            bufferedDrawingGroup = new ChoiceGroup(StringTable.getText(208), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(209), StringTable.getText(210)}, null);

            accountsGroup = new ChoiceGroup(StringTable.getText(238), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            keyHintsGroup = new ChoiceGroup(StringTable.getText(243), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            // The form shows the groups in this append order, which differs from the order they
            // are created in.
            settingsForm.append(fontSizeGroup);
            settingsForm.append(zoomGroup);
            settingsForm.append(clockGroup);
            settingsForm.append(keysGroup);
            settingsForm.append(cookiesGroup);
            settingsForm.append(pageCacheGroup);
            settingsForm.append(pageSizeGroup);
            settingsForm.append(accountsGroup);
            settingsForm.append(bufferedDrawingGroup);
            settingsForm.append(keyHintsGroup);
            settingsForm.append(notifyGroup);

            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(resetCommand);
            settingsForm.addCommand(cancelCommand);
            settingsForm.setCommandListener(this);
        }

        // Selections are reloaded on every call, so the form reflects the stored values even after
        // a reset has changed them.
        UserSettings config = UserSettings.getInstance();

        // Index 0 stands for true in every two-entry group here, and the save branch reads them
        // back the same way.
        fontSizeGroup.setSelectedIndex(AppConfig.fontIndex, true);
        // config.zoomLevel is used directly as an index, so it must stay within 0 to 4 for the five
        // entries.
        zoomGroup.setSelectedIndex(config.zoomLevel, true);
        pageCacheGroup.setSelectedIndex(config.pageCache ? 0 : 1, true);
        keysGroup.setSelectedIndex(config.isStandardKeys() ? 0 : 1, true);
        clockGroup.setSelectedIndex(UiRenderer.getShowClock() ? 0 : 1, true);
        cookiesGroup.setSelectedIndex(config.sendCookies ? 0 : 1, true);
        notifyGroup.setSelectedIndex(config.notify ? 0 : 1, true);

        // A page size outside 10, 20, 50 and 100 matches no branch and leaves the selection as
        // it already was.
        if (config.pageSize == 10) {
            pageSizeGroup.setSelectedIndex(0, true);
        } else if (config.pageSize == 20) {
            pageSizeGroup.setSelectedIndex(1, true);
        } else if (config.pageSize == 50) {
            pageSizeGroup.setSelectedIndex(2, true);
        } else if (config.pageSize == 100) {
            pageSizeGroup.setSelectedIndex(3, true);
        }

        bufferedDrawingGroup.setSelectedIndex(config.bufferedDrawing ? 0 : 1, true);
        accountsGroup.setSelectedIndex(config.useAccounts ? 0 : 1, true);
        keyHintsGroup.setSelectedIndex(AppConfig.showKeyHints ? 0 : 1, true);
    }

    /**
     * Every command from the settings form, the confirmation form and the info alert arrives here
     * and is told apart by equals.
     */
    public final void commandAction(Command cmd, Displayable d) {
        // Each press builds a new alert holding both alert commands, with this object as its
        // listener.
        if (cmd.equals(clearCommand)) {
            Alert alertInfo = new Alert("");
            alertInfo.setString(StringTable.getText(207));
            alertInfo.addCommand(alertOkCommand);
            alertInfo.addCommand(alertCancelCommand);
            alertInfo.setCommandListener(this);
            controller.displayManager.showAlert(alertInfo);
            return;
        }

        if (cmd.equals(closeCommand)) {
            controller.displayManager.popScreen();
            return;
        }

        if (cmd.equals(saveCommand)) {
            UserSettings config = UserSettings.getInstance();

            int selectedIndex = fontSizeGroup.getSelectedIndex();
            // Narrowed to a byte, which is enough for the three font entries; the engine is reset
            // only when one exists, after the index changes.
            AppConfig.fontIndex = (byte) selectedIndex;
            if (controller.engine != null) {
                controller.engine.requestSync();
            }

            selectedIndex = zoomGroup.getSelectedIndex();
            config.zoomLevel = (byte) selectedIndex;

            selectedIndex = pageCacheGroup.getSelectedIndex();
            config.pageCache = (selectedIndex == 0);

            selectedIndex = keysGroup.getSelectedIndex();
            // Set through setStandardKeys rather than a field, unlike the other boolean options.
            UserSettings.getInstance().setStandardKeys(selectedIndex == 0);

            selectedIndex = clockGroup.getSelectedIndex();
            UiRenderer.setShowClock(selectedIndex == 0);

            selectedIndex = cookiesGroup.getSelectedIndex();
            config.sendCookies = (selectedIndex == 0);

            selectedIndex = notifyGroup.getSelectedIndex();
            config.notify = (selectedIndex == 0);

            // Reverses the mapping in showSettings; for example, index 2 stores a page size of 50.
            selectedIndex = pageSizeGroup.getSelectedIndex();
            if (selectedIndex == 0) {
                config.pageSize = 10;
            } else if (selectedIndex == 1) {
                config.pageSize = 20;
            } else if (selectedIndex == 2) {
                config.pageSize = 50;
            } else if (selectedIndex == 3) {
                config.pageSize = 100;
            }

            selectedIndex = bufferedDrawingGroup.getSelectedIndex();
            if (selectedIndex == 0) {
                config.bufferedDrawing = true;
            } else {
                config.bufferedDrawing = false;
            }

            selectedIndex = accountsGroup.getSelectedIndex();
            config.useAccounts = (selectedIndex == 0);

            selectedIndex = keyHintsGroup.getSelectedIndex();
            AppConfig.showKeyHints = (selectedIndex == 0);

            // Values are persisted before leaving the form, so the previous screen sees the saved
            // configuration.
            applySettings();
            controller.displayManager.popScreen();

        } else if (cmd.equals(confirmResetCommand)) {
            // Defaults are restored and saved, popScreen closes the confirmation form, and
            // showSettings then reloads the groups with the default values.
            UserSettings config = UserSettings.getInstance();
            config.resetDefaults();
            applySettings();
            controller.displayManager.popScreen();
            showSettings();
            return;
        } else if (cmd.equals(declineResetCommand)) {
            // Declining only closes the confirmation form and leaves the settings untouched.
            controller.displayManager.popScreen();

        } else if (cmd.equals(resetCommand)) {
            // A new confirmation form is built each time, and its two commands come back to this
            // listener.
            Form resetConfirm = new Form("");
            resetConfirm.append(StringTable.getText(171));
            resetConfirm.addCommand(confirmResetCommand);
            resetConfirm.addCommand(declineResetCommand);
            resetConfirm.setCommandListener(this);
            controller.displayManager.showDisplayable(resetConfirm, true);

        } else if (cmd.equals(cancelCommand)) {
            controller.displayManager.popScreen();

        } else if (cmd.equals(alertOkCommand)) {
            // The flags array is sized to clearDataGroup, but entries 0 to 5 are read, so clearDataGroup
            // needs at least six elements.
            boolean[] flags = new boolean[clearDataGroup.size()];
            clearDataGroup.getSelectedFlags(flags);

            if (flags[0]) {
                BrowserLauncher.clearRecentItems();
            }
            if (flags[1]) {
                ScreenManager.recycle(1);
            }
            if (flags[2]) {
                ScreenManager.commit();
            }
            if (flags[3]) {
                controller.resetHome();
            }
            if (flags[4]) {
                AccountScreen.resetBookmarks();
            }
            if (flags[5]) {
                AccountScreen.resetProfiles();
            }

            // popScreen runs first, then a confirmation alert appears for 2000 milliseconds.
            controller.displayManager.popScreen();

            Alert done = new Alert("");
            done.setString(StringTable.getText(132));
            done.setTimeout(2000);
            controller.displayManager.showAlert(done);

        } else if (cmd.equals(alertCancelCommand)) {
            // Cancel on the info alert returns to clearDataForm instead of going back.
            controller.displayManager.showDisplayable(clearDataForm, false);
        }
    }

    /**
     * The new choices are pushed into the theme, AppConfig and fonts before UserSettings is written,
     * so the save comes after that work.
     */
    private void applySettings() {
        controller.applyConfig();
        UserSettings.getInstance().save();
    }
}
