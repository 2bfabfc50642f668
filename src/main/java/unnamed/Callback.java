/*
 * What a PageView asks of the tab that shows it (BrowserScreen): repaints, the progress gauge and
 * tab title (onNetworkEvent), opening an address in a new tab, native text entry, messages, phone
 * and download prompts, the file browser, strip and text-selection modes, the address boxes, the
 * recent-pages list, the login-profile questions and the import of bookmark data.
 */
package unnamed;

import java.util.Vector;

public interface Callback {
    void requestDelayedRepaint();

    void onNetworkEvent(int code, Vector params);

    boolean openInNewTab(String url);

    void refreshDisplay();

    void showTextInput(String title, String text, boolean password, String format, int maxLength);

    void showMessage(String text);

    void showNotice(String text);

    void showPhonePrompt(String phone);

    void showPlatformPrompt(String url);

    void showDownloadResult(int result, String fileName);

    void onDownloadResult(int code, String message);

    int importBookmarks(byte[] data);

    void showFileBrowser();

    void enterStripMode();

    void offerDownload(String url);

    void addRecent(String title, String url);

    void endSelection();

    void showAddressForm();

    void startCapture();

    void showAddressInput();

    boolean offerSaveLogin(String user, String password);

    boolean showProfileMenu();

    void repaintRegion(int x, int y, int width, int height);
}
