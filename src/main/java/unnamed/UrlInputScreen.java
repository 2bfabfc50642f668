/*
 * Lets the user type, paste, copy or reset a URL, or pick one from a history list, and hands it to
 * the owner for loading. The history is a most-recent-first Vector of at most ten strings. It is
 * loaded from the record cache in the constructor and written back after a typed URL is accepted.
 * Both displayables share this listener, so commandAction tells them apart by comparing command
 * objects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class UrlInputScreen implements CommandListener {
  private Command goCommand = new Command(StringTable.getText(0), Command.SCREEN, 1);
  private Command pasteCommand = new Command(StringTable.getText(18), Command.SCREEN, 1);
  private Command resetCommand = new Command(StringTable.getText(110), Command.SCREEN, 1);
  private Command copyCommand = new Command(StringTable.getText(9), Command.SCREEN, 1);
  private Command historyCommand = new Command(StringTable.getText(190), Command.SCREEN, 1);
  private Command cancelCommand = new Command(StringTable.getText(1), Command.BACK, 1);
  TextBox urlBox = new TextBox(StringTable.getText(189), "http://", 1024, TextField.ANY);
  private Command selectCommand = new Command(StringTable.getText(0), Command.OK, 1);
  private Command backCommand = new Command(StringTable.getText(1), Command.BACK, 1);
  /**
   * An IMPLICIT list, so choosing an entry fires the select command set in the constructor.
   */
  private List historyList = new List(StringTable.getText(190), List.IMPLICIT);
  private BrowserController owner;
  GameCanvas navigator;
  Vector history = new Vector();
  RecordCache storage = RecordCache.getInstance();

  UrlInputScreen(BrowserController owner) {
    this.owner = owner;
    this.navigator = GameCanvas.getInstance();
    this.urlBox.addCommand(this.goCommand);
    this.urlBox.addCommand(this.pasteCommand);
    this.urlBox.addCommand(this.resetCommand);
    this.urlBox.addCommand(this.copyCommand);
    this.urlBox.addCommand(this.historyCommand);
    this.urlBox.addCommand(this.cancelCommand);
    this.urlBox.setCommandListener(this);
    this.historyList.addCommand(this.selectCommand);
    this.historyList.addCommand(this.backCommand);
    this.historyList.setSelectCommand(this.selectCommand);
    this.historyList.setCommandListener(this);
    // History is read from storage once here; later changes live only in memory until saveHistory
    // runs.
    this.loadHistory();
  }

  public final void commandAction(Command command, Displayable displayable) {
    int index;
    if(command == this.goCommand) {
      String url;
      // Rewriting runs only for trimmed input of at least 8 characters; shorter text reaches the
      // validity check unchanged.
      if((url = this.urlBox.getString().trim()) != null && url.length() >= 8) {
        if(ByteUtil.hasPrefix(url, "http://")) {
          url = "http://" + url.substring(7);
        }

        if(ByteUtil.hasPrefix(url, "https://")) {
          url = "https://" + url.substring(8);
        }

        if(ByteUtil.hasPrefix(url, "http://http://")) {
          url = "http://" + url.substring(14);
        }

        if(ByteUtil.hasPrefix(url, "http://https://")) {
          url = "https://" + url.substring(15);
        }

        if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("page://") && !url.startsWith("hotpre://")) {
          url = "http://" + url;
        }
      }

      if(UrlUtil.isValidUrl(url)) {
        // Moving an existing entry to the front keeps the history free of duplicates, and the size
        // check drops the oldest entry past ten.
        if((index = this.indexOfUrl(url)) != -1) {
          this.history.removeElementAt(index);
        }

        this.history.insertElementAt(url, 0);
        if(this.history.size() > 10) {
          this.history.removeElementAt(this.history.size() - 1);
        }

        this.navigator.popScreen();
        if(this.owner.loadUrl(url)) {
          ByteUtil.log(ByteUtil.EVENT_ADDRESS, (byte)1, url);
        }

        // Only this path stores the history; a list selection reorders it in memory, and that
        // order is written on the next accepted typed URL.
        this.saveHistory();
      }
    } else if(command == this.pasteCommand) {
      if(Capabilities.hasClipboard()) {
        this.urlBox.setString(Capabilities.getClipboardText());
      }
    } else if(command == this.resetCommand) {
      this.urlBox.setString("http://");
    } else if(command == this.copyCommand) {
      Capabilities.copyText(this.urlBox.getString().trim());
    } else if(command == this.historyCommand) {
      this.historyList.deleteAll();

      for(index = 0; index < this.history.size(); ++index) {
        this.historyList.append((String)this.history.elementAt(index), null);
      }

      this.navigator.showDisplayable(this.historyList, false);
    } else if(command == this.cancelCommand) {
      this.navigator.popScreen();
    } else if(command == this.selectCommand) {
      // Rejects the -1 of no selection and any index beyond the history, should the list and the
      // Vector differ.
      if((index = this.historyList.getSelectedIndex()) >= 0 && index < this.history.size()) {
        String selectedUrl = (String)this.history.elementAt(index);
        this.history.removeElementAt(index);
        this.history.insertElementAt(selectedUrl, 0);
        this.navigator.popScreen();
        if(this.owner.loadUrl(selectedUrl)) {
          ByteUtil.log(ByteUtil.EVENT_ADDRESS, (byte)3, selectedUrl);
        }
      }
    } else if(command == this.backCommand) {
      this.navigator.popScreen();
    }

  }

  private int indexOfUrl(String url) {
    for(int i = 0; i < this.history.size(); ++i) {
      if(this.history.elementAt(i).equals(url)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Writes each non-null entry with writeUTF into one byte array, then stores a flag, the entry
   * count and the bytes. An empty history writes nothing, so the earlier stored records stay.
   * Exceptions are swallowed, so the entries written before a failure are still saved.
   */
  private void saveHistory() {
    int count = 0;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      for(int i = 0; i < this.history.size(); ++i) {
        String entry;
        if((entry = (String)this.history.elementAt(i)) != null) {
          out.writeUTF(entry);
          ++count;
        }
      }

      bytes.flush();
      out.close();
      bytes.close();
    } catch (Exception e) {
      ;
    }

    if(count > 0) {
      this.storage.putBoolean(131073, true);
      this.storage.putInt(131074, count);
      this.storage.putBytes(131075, bytes.toByteArray(), true);
    }

  }

  /**
   * Appends exactly the stored count of writeUTF strings in order. A missing flag, a zero count or
   * empty data leaves the history as it is, and a read failure keeps the entries read before it.
   */
  private void loadHistory() {
    if(this.storage.getBoolean(131073)) {
      int count;
      if((count = this.storage.getInt(131074)) > 0) {
        byte[] data;
        if((data = this.storage.getBytes(131075)) == null || data.length == 0) {
          return;
        }

        try {
          DataInputStream src = ByteUtil.createInputStream(data);

          for(int i = 0; i < count; ++i) {
            this.history.addElement(src.readUTF());
          }

          src.close();
        } catch (Exception e) {
          ;
        }
      }
    }
  }
}
