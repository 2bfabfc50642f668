/*
 * Builds a settings form of popup choice groups, fills each group from the UserSettings singleton,
 * AppConfig statics and UiRenderer, and writes the choices back when the user saves. One
 * commandAction handles every command from the settings form, from a reset confirmation form, and
 * from an info alert whose OK command runs whichever toolsGroup entries are checked. Saving and a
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
    BrowserController midlet;
    Form backForm;
    ChoiceGroup toolsGroup;
    /**
     * commandAction answers infoCommand by opening the tools alert and closeCommand by returning
     * to the previous screen.
     */
    Command infoCommand = new Command(StringTable.getText(24), Command.SCREEN, 1);
    Command closeCommand = new Command(StringTable.getText(1), Command.BACK, 1);

    /**
     * These two commands belong to the info alert; OK applies the checked toolsGroup actions and
     * cancel shows backForm again.
     */
    private Command alertOkCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    private Command alertCancelCommand = new Command(StringTable.getText(2), Command.BACK, 1);
    Form settingsForm;
    private ChoiceGroup modeGroup;
    private ChoiceGroup levelGroup;
    private ChoiceGroup soundGroup;
    private ChoiceGroup vibrateGroup;
    private ChoiceGroup notifyGroup;
    private ChoiceGroup autoSaveGroup;
    private ChoiceGroup touchGroup;
    private ChoiceGroup cacheSizeGroup;
    private ChoiceGroup backlightGroup;
    private ChoiceGroup confirmGroup;
    private ChoiceGroup hintGroup;
    private Command saveCommand = new Command(StringTable.getText(5), Command.OK, 0);
    private Command resetCommand = new Command(StringTable.getText(6), Command.OK, 1);
    private Command cancelCommand = new Command(StringTable.getText(1), Command.BACK, 0);
    /**
     * These two commands belong to the confirmation form that resetCommand opens.
     */
    private Command confirmResetCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
    private Command declineResetCommand = new Command(StringTable.getText(2), Command.BACK, 1);

    public SettingsScreen(BrowserController p) {
        midlet = p;
    }

    void showSettings() {
        // Build settings form if not built yet
        if (settingsForm == null) {
            // Built once, so later calls reuse the same groups and only refresh their selections
            // below.
            settingsForm = new Form(StringTable.getText(39));

            modeGroup = new ChoiceGroup(StringTable.getText(57), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(12), StringTable.getText(13),
                            StringTable.getText(14)}, null);

            levelGroup = new ChoiceGroup(StringTable.getText(58), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(191), StringTable.getText(192),
                            StringTable.getText(193), StringTable.getText(194), StringTable.getText(195)}, null);

            soundGroup = new ChoiceGroup(StringTable.getText(59), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            vibrateGroup = new ChoiceGroup(StringTable.getText(145), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(146), StringTable.getText(147)}, null);

            notifyGroup = new ChoiceGroup(StringTable.getText(152), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(16), StringTable.getText(151)}, null);

            autoSaveGroup = new ChoiceGroup(StringTable.getText(148), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(149), StringTable.getText(150)}, null);

            touchGroup = new ChoiceGroup(StringTable.getText(154), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(16), StringTable.getText(151)}, null);

            // Labels line up by index with the timeout values 10, 20, 50 and 100 used in
            // showSettings and on save.
            cacheSizeGroup = new ChoiceGroup(StringTable.getText(199), ChoiceGroup.POPUP,
                    new String[]{"10K", "20K", "50K", "100K"}, null);

            backlightGroup = new ChoiceGroup(StringTable.getText(208), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(209), StringTable.getText(210)}, null);

            confirmGroup = new ChoiceGroup(StringTable.getText(238), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            hintGroup = new ChoiceGroup(StringTable.getText(243), ChoiceGroup.POPUP,
                    new String[]{StringTable.getText(8), StringTable.getText(15)}, null);

            // The form shows the groups in this append order, which differs from the order they
            // are created in.
            settingsForm.append(modeGroup);
            settingsForm.append(levelGroup);
            settingsForm.append(touchGroup);
            settingsForm.append(vibrateGroup);
            settingsForm.append(autoSaveGroup);
            settingsForm.append(soundGroup);
            settingsForm.append(cacheSizeGroup);
            settingsForm.append(confirmGroup);
            settingsForm.append(backlightGroup);
            settingsForm.append(hintGroup);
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
        modeGroup.setSelectedIndex(AppConfig.fontIndex, true);
        // config.zoomLevel is used directly as an index, so it must stay within 0 to 4 for the five
        // entries.
        levelGroup.setSelectedIndex(config.zoomLevel, true);
        soundGroup.setSelectedIndex(config.pageCache ? 0 : 1, true);
        vibrateGroup.setSelectedIndex(config.isStandardKeys() ? 0 : 1, true);
        touchGroup.setSelectedIndex(UiRenderer.getHintEnabled() ? 0 : 1, true);
        autoSaveGroup.setSelectedIndex(config.sendCookies ? 0 : 1, true);
        notifyGroup.setSelectedIndex(config.notify ? 0 : 1, true);

        // A timeout outside 10, 20, 50 and 100 matches no branch and leaves the cache selection as
        // it already was.
        if (config.pageSize == 10) {
            cacheSizeGroup.setSelectedIndex(0, true);
        } else if (config.pageSize == 20) {
            cacheSizeGroup.setSelectedIndex(1, true);
        } else if (config.pageSize == 50) {
            cacheSizeGroup.setSelectedIndex(2, true);
        } else if (config.pageSize == 100) {
            cacheSizeGroup.setSelectedIndex(3, true);
        }

        backlightGroup.setSelectedIndex(config.bufferedDrawing ? 0 : 1, true);
        confirmGroup.setSelectedIndex(config.useAccounts ? 0 : 1, true);
        hintGroup.setSelectedIndex(AppConfig.showKeyHints ? 0 : 1, true);
    }

    /**
     * Every command from the settings form, the confirmation form and the info alert arrives here
     * and is told apart by equals.
     */
    public final void commandAction(Command cmd, Displayable d) {
        BrowserController p = midlet;

        // Each press builds a new alert holding both alert commands, with this object as its
        // listener.
        if (cmd.equals(infoCommand)) {
            Alert alertInfo = new Alert("");
            alertInfo.setString(StringTable.getText(207));
            alertInfo.addCommand(alertOkCommand);
            alertInfo.addCommand(alertCancelCommand);
            alertInfo.setCommandListener(this);
            p.displayManager.showAlert(alertInfo);
            return;
        }

        if (cmd.equals(closeCommand)) {
            p.displayManager.popScreen();
            return;
        }

        if (cmd.equals(saveCommand)) {
            UserSettings config = UserSettings.getInstance();

            int selectedIndex = modeGroup.getSelectedIndex();
            // Narrowed to a byte, which is enough for the three font entries; the engine is reset
            // only when one exists, after the index changes.
            AppConfig.fontIndex = (byte) selectedIndex;
            if (p.engine != null) {
                p.engine.requestSync();
            }

            selectedIndex = levelGroup.getSelectedIndex();
            config.zoomLevel = (byte) selectedIndex;

            selectedIndex = soundGroup.getSelectedIndex();
            config.pageCache = (selectedIndex == 0);

            selectedIndex = vibrateGroup.getSelectedIndex();
            // Set through setStandardKeys rather than a field, unlike the other boolean options.
            UserSettings.getInstance().setStandardKeys(selectedIndex == 0);

            selectedIndex = touchGroup.getSelectedIndex();
            UiRenderer.setHintEnabled(selectedIndex == 0);

            selectedIndex = autoSaveGroup.getSelectedIndex();
            config.sendCookies = (selectedIndex == 0);

            selectedIndex = notifyGroup.getSelectedIndex();
            config.notify = (selectedIndex == 0);

            // Reverses the mapping in showSettings; for example, index 2 stores a timeout of 50.
            selectedIndex = cacheSizeGroup.getSelectedIndex();
            if (selectedIndex == 0) {
                config.pageSize = 10;
            } else if (selectedIndex == 1) {
                config.pageSize = 20;
            } else if (selectedIndex == 2) {
                config.pageSize = 50;
            } else if (selectedIndex == 3) {
                config.pageSize = 100;
            }

            selectedIndex = backlightGroup.getSelectedIndex();
            if (selectedIndex == 0) {
                config.bufferedDrawing = true;
            } else {
                config.bufferedDrawing = false;
            }

            selectedIndex = confirmGroup.getSelectedIndex();
            config.useAccounts = (selectedIndex == 0);

            selectedIndex = hintGroup.getSelectedIndex();
            AppConfig.showKeyHints = (selectedIndex == 0);

            // Values are persisted before leaving the form, so the previous screen sees the saved
            // configuration.
            applySettings();
            p.displayManager.popScreen();

        } else if (cmd.equals(confirmResetCommand)) {
            // Defaults are restored and saved, popScreen closes the confirmation form, and
            // showSettings then reloads the groups with the default values.
            UserSettings config = UserSettings.getInstance();
            config.resetDefaults();
            applySettings();
            p.displayManager.popScreen();
            showSettings();
            return;
        } else if (cmd.equals(declineResetCommand)) {
            // Declining only closes the confirmation form and leaves the settings untouched.
            p.displayManager.popScreen();

        } else if (cmd.equals(resetCommand)) {
            // A new confirmation form is built each time, and its two commands come back to this
            // listener.
            Form resetConfirm = new Form("");
            resetConfirm.append(StringTable.getText(171));
            resetConfirm.addCommand(confirmResetCommand);
            resetConfirm.addCommand(declineResetCommand);
            resetConfirm.setCommandListener(this);
            p.displayManager.showDisplayable(resetConfirm, true);

        } else if (cmd.equals(cancelCommand)) {
            p.displayManager.popScreen();

        } else if (cmd.equals(alertOkCommand)) {
            // The flags array is sized to toolsGroup, but entries 0 to 5 are read, so toolsGroup
            // needs at least six elements.
            boolean[] flags = new boolean[toolsGroup.size()];
            toolsGroup.getSelectedFlags(flags);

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
                p.resetHome();
            }
            if (flags[4]) {
                AccountScreen.resetServers();
            }
            if (flags[5]) {
                AccountScreen.resetProfiles();
            }

            // popScreen runs first, then a confirmation alert appears for 2000 milliseconds.
            p.displayManager.popScreen();

            Alert done = new Alert("");
            done.setString(StringTable.getText(132));
            done.setTimeout(2000);
            p.displayManager.showAlert(done);

        } else if (cmd.equals(alertCancelCommand)) {
            // Cancel on the info alert returns to backForm instead of going back.
            p.displayManager.showDisplayable(backForm, false);
        }
    }

    /**
     * The new choices are pushed into the theme, AppConfig and fonts before UserSettings is written,
     * so the save comes after that work.
     */
    private void applySettings() {
        midlet.applyConfig();
        UserSettings.getInstance().save();
    }
}
