/*
 * Base screen that sends input first to the soft keys, then to an open scroll bar, popup or
 * dialog, and only then to the subclass hooks. It paints the body, the status bar and the overlays
 * in that order. Soft-key presses and menu commands come back through onCommand, which fires,
 * dismisses or activates the popup or dialog and then requests a full repaint. While any overlay
 * field is non-null it takes every event that is not a soft key. Subclasses supply paintBody,
 * updateState, onFire and the key and pointer handlers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ActionScreen extends Widget implements ItemActionListener {
    public SoftKey rightSoftKey;
    public SoftKey leftSoftKey;
    private boolean pointerDown;
    private Rect rightKeyRect;
    private Rect leftKeyRect;
    public boolean showBackdrop;
    public ListMenu listMenu;
    public Menu dialog;
    public Menu popup;


    public ActionScreen(GameCanvas canvas) {
        super(canvas);
        leftKeyRect = new Rect();
        rightKeyRect = new Rect();
        // 底栏左右各三分之一作为软键触摸区域
        int keyWidth = this.bounds.width / 3;
        // Both touch rectangles sit in the bottom strip of height UiRenderer.headerHeight. The
        // right one is copied from the left and moved two key widths across; for example, a width
        // of 240 gives keyWidth 80 and a right rectangle starting at x 160.
        this.leftKeyRect.setBounds(0, this.bounds.y + this.bounds.height - UiRenderer.headerHeight, keyWidth, UiRenderer.headerHeight);
        this.rightKeyRect.copyFrom(this.leftKeyRect);
        this.rightKeyRect.x += keyWidth + keyWidth;
    }

    /**
     * Always returns true, so the event counts as consumed even when its type matches none of the
     * cases.
     */
    public final boolean handleEvent(MessageEvent event) {
        if (handleSoftKeys(event)) {
            return true;
        } else if (dispatchToPopups(event)) {
            return true;
        } else {
            switch (event.getEventType()) {
                case 257:
                case 258:
                    onKeyEvent(event);
                    break;
                case 260:
                case 261:
                case 262:
                    onPointerEvent(event);
                    break;
                case 263:
                    onKeyCode(event.lParam);
                    break;
            }

            return true;
        }
    }

    protected abstract void onKeyEvent(MessageEvent event);

    protected abstract void onPointerEvent(MessageEvent event);

    public final void paint(Graphics graphics) {
        updateState();
        if (!tryPaintPopup(graphics)) {
            paintBody(graphics);
            paintSoftKeys(graphics);
            paintOverlays(graphics);
        }
    }

    protected void paintSoftKeys(Graphics graphics) {
        String leftText = this.leftSoftKey == null ? null : this.leftSoftKey.text;
        String rightText = this.rightSoftKey == null ? null : this.rightSoftKey.text;
        UiRenderer.drawStatusBar(this.screen.getBounds(), leftText, rightText, graphics);
    }

    /**
     * Key presses are matched through the canvas's soft-key tables. A pointer press counts only at
     * or below the top of the soft-key strip. Once such a press is taken, the drag and release
     * events that follow are consumed too, so the body never sees part of a gesture.
     */
    protected boolean handleSoftKeys(MessageEvent event) {
        boolean handled = false;
        if (257 == event.getEventType()) {
            if (this.screen.isLeftSoftKey(event.wParam)) {
                if (this.leftSoftKey != null) {
                    this.leftSoftKey.listener.onCommand(this.leftSoftKey.commandId, -1);
                }

                handled = true;
            } else if (this.screen.isRightSoftKey(event.wParam)) {
                if (this.rightSoftKey != null) {
                    this.rightSoftKey.listener.onCommand(this.rightSoftKey.commandId, -1);
                }

                handled = true;
            }
        } else if (260 == event.getEventType() && event.lParam >= this.leftKeyRect.y) {
            // The listener gets param -1. A press inside the strip but outside both rectangles is
            // still consumed and still sets pointerDown.
            if (this.leftKeyRect.contains(event.wParam, event.lParam) && this.leftSoftKey != null) {
                this.leftSoftKey.listener.onCommand(this.leftSoftKey.commandId, -1);
            } else if (this.rightKeyRect.contains(event.wParam, event.lParam) && this.rightSoftKey != null) {
                this.rightSoftKey.listener.onCommand(this.rightSoftKey.commandId, -1);
            }

            handled = true;
            this.pointerDown = true;
        } else if (261 == event.getEventType() && this.pointerDown) {
            handled = true;
        } else if (262 == event.getEventType() && this.pointerDown) {
            handled = true;
            this.pointerDown = false;
        }

        return handled;
    }

    /**
     * The popup is anchored directly above the status bar, its top at screen height minus
     * headerHeight minus its own height. An optional pattern backdrop covers the area above the
     * bar.
     */
    protected void paintOverlays(Graphics graphics) {
        if (this.popup != null) {
            if (this.showBackdrop) {
                UiRenderer.drawPatternBackground(graphics, 0, 0, this.screen.getBounds().width, this.screen.getBounds().height - UiRenderer.headerHeight);
            }

            this.popup.setPosition(0, this.screen.getBounds().height - UiRenderer.headerHeight - this.popup.getHeight());
            this.popup.paint(graphics);
        }

        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }

        if (this.listMenu != null) {
            this.listMenu.setDirty(false);
            this.listMenu.paint(this.screen.getBounds().height - UiRenderer.headerHeight, graphics);
        }

    }

    /**
     * When the clip region lies inside the dialog or the popup, only that overlay is repainted and
     * the body and soft keys are skipped. The dialog is checked first.
     */
    protected boolean tryPaintPopup(Graphics graphics) {
        Rect clip = Capabilities.getClip(graphics);
        if (this.dialog != null && this.dialog.contains(clip)) {
            this.dialog.paint(graphics);
            return true;
        } else if (this.popup != null && this.popup.contains(clip)) {
            this.popup.paint(graphics);
            return true;
        } else {
            return false;
        }
    }

    protected abstract void paintBody(Graphics graphics);

    protected abstract void onFire();

    /**
     * The scroll bar comes first, then the popup, then the dialog, and only the first non-null one
     * sees the event. A popup or dialog that is invisible after handling the event is dropped and
     * the whole screen is repainted.
     */
    protected boolean dispatchToPopups(MessageEvent event) {
        if (this.listMenu != null) {
            this.listMenu.handleKey(event);
            return true;
        } else if (this.popup != null) {
            this.popup.handleEvent(event);
            if (!this.popup.isVisible()) {
                this.popup = null;
                this.screen.repaintAll();
            }

            return true;
        } else if (this.dialog != null) {
            this.dialog.handleEvent(event);
            if (!this.dialog.isVisible()) {
                this.dialog = null;
                this.screen.repaintAll();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Command ids 87 to 91 are handled here; any other id only triggers the final repaint.
     */
    public void onCommand(int commandId, int param) {
        switch (commandId) {
            case 87:
                this.onFire();
                break;
            case 88:
                this.popup.dismiss();
                if (!this.popup.isVisible()) {
                    this.popup = null;
                }
                break;
            case 89:
                this.popup.activateSelected();
                if (!this.popup.isVisible()) {
                    this.popup = null;
                }
                break;
            // Case 90 has no break, so after activating the selection it also clears the dialog,
            // as case 91 does.
            case 90:
                this.dialog.activateSelected();
            case 91:
                this.dialog = null;
        }

        this.screen.repaintAll();
    }

    protected abstract void updateState();

    protected void onKeyCode(int keyCode) {
    }
}
