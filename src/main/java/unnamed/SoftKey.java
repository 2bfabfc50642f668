/*
 * Describes a soft key: its label text, the command id handed to its listener when pressed, and a
 * flag bit set read by the three state accessors.
 */
package unnamed;

public final class SoftKey {
    public String text;
    public int commandId;
    public ItemActionListener listener;

    /**
     * 状态标志 enable|visible|default
     */
    int flags;
    public byte tag;

    public SoftKey(String text, int commandId, ItemActionListener listener, int flags) {
        this.commandId = commandId;
        this.listener = listener;
        this.flags = flags;
        this.text = text;
    }

    public final boolean hasSubmenu() {
        return (this.flags & 1) != 0;
    }

    public final boolean isDisabled() {
        return (this.flags & 2) != 0;
    }

    public final boolean isTagged() {
        // Bits 1, 2 and 8 are tested, so a flags value of 11 makes hasSubmenu, isDisabled and
        // isTagged all true.
        return (this.flags & 8) != 0;
    }
}
