/*
 * What a PageView asks of the tab that shows it (BrowserScreen): repaints, the progress gauge and
 * tab title (onNetworkEvent), opening an address in a new tab, native text entry, messages, phone
 * and download prompts, the file browser, strip and text-selection modes, the address boxes, the
 * recent-pages list, the login-profile questions and the import of bookmark data.
 */
package unnamed;

import java.util.Vector;

public interface Callback {
    void onHide2();

    void onNetworkEvent(int code, Vector params);

    boolean isAllowed(String url);

    void refreshDisplay();

    void showTextInput(String title, String text, boolean password, String format, int maxLength);

    void showMessage(String text);

    void showNotice(String text);

    void showInfo(String phone);

    void showPlatformPrompt(String url);

    void showDownloadResult(int result, String fileName);

    void onDownloadResult(int code, String message);

    int handleData(byte[] data);

    void registerScreen();

    void suspend();

    void sendRequest(String url);

    void openLink(String title, String url);

    void closeSession();

    void showMenu();

    void sendCancel();

    void navigateBack();

    boolean validateFileName(String user, String password);

    boolean hasPendingDownloads();

    void repaintRegion(int x, int y, int width, int height);
}
