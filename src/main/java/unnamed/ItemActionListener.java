/*
 * Receives a command from a soft key, a menu item, a list or a key: the command id and its
 * parameter (-1 from soft keys and keys, the item's tag from a tagged menu item).
 */
package unnamed;

public interface ItemActionListener {
    void onCommand(int commandId, int param);
}
