/*
 * A single full-screen canvas that turns platform key and pointer callbacks into MessageEvents and
 * queues them, and one background thread sends them to the current Widget and repaints. Each pass
 * of the run loop takes one event, drives key auto-repeat and a one-shot pointer long-press, and
 * repaints the collected dirty rectangle. It then sleeps on runLock for a time set by the repeat,
 * scroll or delayed-repaint flags. wakeUp, called by every enqueue and every markDirty, ends that
 * sleep early. A stack of Widgets and Displayables records navigation, and showScreen,
 * showDisplayable and popScreen move between them.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Pending input events, oldest first. Every access goes through eventLock except the size
     * checks in run.
     */
    private Vector events;
    private final Object eventLock;

    /**
     * Set by the first paint or by setMidlet. awaitReady waits on paintLock until it becomes true.
     */
    private boolean ready;

    /**
     * 帧计数器
     */
    private int frameCounter;

    /**
     * 运行标志
     */
    private volatile boolean running;

    /**
     * 页面栈锁
     */
    private Object stackLock;

    /**
     * 页面栈
     */
    private Stack screenStack;

    /**
     * 当前页面
     */
    private Widget currentScreen;

    /**
     * canvas 窗口区域
     */
    private Rect bounds;

    private MIDlet midlet;


    private static GameCanvas instance;

    // 键码

    private static int[] leftKeys;

    private static int[] rightKeys;

    private static int[] selectKeys;

    private static int[] backKeys;
    // 缓存键码，-99999999 表示尚未确定
    private static int cachedLeftKey;
    private static int cachedRightKey;
    private static int cachedSelectKey;
    private static int cachedBackKey;

    /**
     * Monitor for the ready handshake between paint and awaitReady.
     */
    private final Object paintLock;

    /**
     * Monitor the run thread sleeps on; wakeUp notifies it.
     */
    private final Object runLock;

    private boolean keyRepeating;

    /**
     * Set once a drag moves at least 5 pixels from the press point; after that, every drag event
     * is forwarded.
     */
    private boolean dragging;

    private boolean scrollHeld;

    private int dragStartX;

    private int dragStartY;

    /**
     * Key code being auto-repeated, or 0 when none; 50000 marks a pointer long-press.
     */
    private int repeatKey;

    /**
     * Number of idle loop passes left before the first repeat fires: 6 by default, 15 for a
     * pointer press.
     */
    private int repeatDelay;

    private boolean pendingRepaint;

    private boolean slowRepaint;

    private boolean repaintRequested;

    private boolean stopRequested;

    /**
     * The thread start made last; any other thread still in run leaves its loop.
     */
    private volatile Thread runThread;

    /**
     * Dirty rectangle built up by markDirty and used up by the run loop. A zero width or height
     * means there is nothing to repaint.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyW;
    private int dirtyH;


    private GameCanvas() {
        events = new Vector(5);
        eventLock = new Object();
        ready = false;
        running = false;
        stackLock = new Object();
        screenStack = new Stack();
        dragging = false;
        scrollHeld = false;
        dragStartX = -1;
        dragStartY = -1;
        paintLock = new Object();
        runLock = new Object();
        keyRepeating = false;
        repeatDelay = 6;
        // Bounds are read after switching to full-screen mode. The first paint refreshes them only
        // if the canvas is not yet ready.
        super.setFullScreenMode(true);
        this.bounds = new Rect(0, 0, super.getWidth(), super.getHeight());
    }

    /**
     * Creates the canvas on the first call and returns the same object afterwards.
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }

        return instance;
    }

    /**
     * Marks the canvas ready, so a later first paint no longer refreshes bounds, and returns the
     * shared instance.
     */
    public final GameCanvas setMidlet(MIDlet midlet) {
        this.ready = true;
        this.midlet = midlet;
        return instance;
    }

    public final void repaintAll() {
        if (this.bounds != null) {
            this.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }

    }

    /**
     * Does nothing if already running; otherwise a new thread runs the loop in run.
     */
    public final synchronized void start() {
        if (this.running) {
            return;
        }

        this.stopRequested = false;
        this.running = true;
        (this.runThread = new Thread(this)).start();
    }

    /**
     * Only sets flags. The loop ends at its next check of stopRequested, so a thread sleeping in
     * wait stays there until it is woken or the wait times out.
     */
    public final synchronized void stop() {
        if (!this.running) {
            return;
        }

        this.stopRequested = true;
        this.running = false;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public final int getFrameCount() {
        return this.frameCounter;
    }

    /**
     * When the platform hides the canvas, the current screen gets onVisibilityChanged(true), where
     * showScreen passes false, and auto-repeat is cancelled so no key keeps firing.
     */
    protected final void hideNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.onVisibilityChanged(true);
            this.resetKeyRepeat();
        }

    }

    /**
     * Called from the MIDlet's pauseApp: the same as the platform hiding the canvas. The run loop
     * keeps going, so queued input is still dispatched after the MIDlet resumes.
     */
    public final void pause() {
        this.hideNotify();
    }

    public final void setScrollHeld() {
        this.scrollHeld = true;
        this.wakeUp();
    }

    /**
     * Asks the loop to wait up to 500 ms and then repaint the whole screen.
     */
    public final void requestDelayedRepaintAll() {
        this.repaintRequested = true;
        this.wakeUp();
    }

    /**
     * Asks the loop to wait up to 3000 ms and then repaint the bottom strip of height
     * headerHeight.
     */
    public final void requestRepaintDelayed() {
        this.slowRepaint = true;
        this.wakeUp();
    }

    /**
     * Asks the loop to wait up to 500 ms and then repaint the bottom strip of height headerHeight.
     */
    public final void requestRepaintSlow() {
        this.pendingRepaint = true;
        this.wakeUp();
    }

    public final void clearScrollHeld() {
        this.scrollHeld = false;
    }

    private void startKeyRepeat(int keyCode, int delay) {
        this.keyRepeating = true;
        this.repeatKey = keyCode;
        this.repeatDelay = delay;
    }

    public final void resetKeyRepeat() {
        this.keyRepeating = false;
        this.repeatKey = 0;
        this.repeatDelay = 6;
    }

    /**
     * The game action is worked out here and carried in lParam; the run loop uses it to decide
     * whether to start auto-repeat.
     */
    protected final void keyPressed(int keyCode) {
        MessageEvent event = new MessageEvent(257);
        event.wParam = keyCode;
        event.lParam = this.getGameAction(keyCode);
        this.enqueueEvent(event);
    }

    protected final void keyReleased(int keyCode) {
        MessageEvent event = new MessageEvent(258);
        event.wParam = keyCode;
        this.enqueueEvent(event);
    }

    private void dispatchEvent(MessageEvent event) {
        if (this.currentScreen != null) {
            this.currentScreen.handleEvent(event);
        }

    }

    // 队列最多保留 5 个事件，满时丢弃最早的
    private void enqueueEvent(MessageEvent event) {
        synchronized (this.eventLock) {
            if (this.events.size() < 5) {
                this.events.addElement(event);
            } else {
                this.events.removeElementAt(0);
                this.events.addElement(event);
            }
        }

        this.wakeUp();
    }

    /**
     * Removes and returns the oldest event, or null when the queue is empty.
     */
    private MessageEvent pollEvent() {
        MessageEvent event = null;
        synchronized (this.eventLock) {
            if (this.events.size() > 0) {
                event = (MessageEvent) this.events.elementAt(0);
                this.events.removeElementAt(0);
            }
        }

        return event;
    }

    protected final void pointerPressed(int x, int y) {
        MessageEvent event = new MessageEvent(260);
        this.dragStartX = x;
        event.wParam = x;
        this.dragStartY = y;
        event.lParam = y;
        this.dragging = false;
        this.enqueueEvent(event);
    }

    protected final void pointerDragged(int x, int y) {
        // Drags that stay within 4 pixels of the press on both axes are dropped. For example,
        // after a press at (10,10), a drag to (13,14) is ignored, while a drag to (15,10) starts
        // the drag.
        if (this.dragging || Math.abs(x - this.dragStartX) >= 5 || Math.abs(y - this.dragStartY) >= 5) {
            this.dragging = true;
            MessageEvent event = new MessageEvent(261);
            event.wParam = x;
            event.lParam = y;
            this.enqueueEvent(event);
        }

    }

    protected final void pointerReleased(int x, int y) {
        MessageEvent event = new MessageEvent(262);
        event.wParam = x;
        event.lParam = y;
        this.enqueueEvent(event);
    }

    protected final void paint(Graphics graphics) {
        // On the first paint before ready, bounds take the canvas's current size and any
        // awaitReady caller is released.
        if (!this.ready) {
            synchronized (this.paintLock) {
                this.bounds.width = this.getWidth();
                this.bounds.height = this.getHeight();
                this.ready = true;
                this.paintLock.notifyAll();
            }
        }

        graphics.setFont(TextFonts.fontSmallPlain);
        if (this.currentScreen != null) {
            this.currentScreen.paint(graphics);
        }

    }

    /**
     * Switches to a non-canvas displayable, optionally records it on the stack, and then pauses
     * the calling thread for 100 ms. A null argument only cancels auto-repeat.
     */
    public final void showDisplayable(Displayable displayable, boolean push) {
        this.resetKeyRepeat();
        if (displayable != null) {
            Display.getDisplay(this.midlet).setCurrent(displayable);
            if (push) {
                synchronized (this.stackLock) {
                    this.screenStack.push(displayable);
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * After the alert, the display returns to the stack top. That is the canvas itself when the
     * top is a Widget, because widgets are drawn on this canvas, or the display's current screen
     * when the stack is empty.
     */
    public final void showAlert(Alert alert) {
        Display display = Display.getDisplay(this.midlet);
        Object next = null;

        try {
            next = this.screenStack.peek();
        } catch (EmptyStackException e) {
        }

        if (next == null) {
            next = display.getCurrent();
        } else if (next instanceof Widget) {
            next = this;
        }

        display.setCurrent(alert, (Displayable) next);
    }

    /**
     * If the canvas is shown with its current widget on top, or a displayable is shown that is the
     * top entry, the top is popped and the entry beneath it is shown. Otherwise the top entry
     * itself is shown again. The bottom entry is never popped, and nothing happens when the stack
     * is empty or no displayable is current.
     */
    public final void popScreen() {
        synchronized (this.stackLock) {
            if (!this.screenStack.empty()) {
                Object top = this.screenStack.peek();
                Displayable current;
                if ((current = Display.getDisplay(this.midlet).getCurrent()) != null) {
                    if (current.equals(this)) {
                        if (top.equals(this.currentScreen)) {
                            if (this.screenStack.size() > 1) {
                                this.screenStack.pop();
                                this.popUntil(this.screenStack.peek());
                            }
                        } else {
                            this.popUntil(top);
                        }
                    } else if (top.equals(current)) {
                        if (this.screenStack.size() > 1) {
                            this.screenStack.pop();
                            this.popUntil(this.screenStack.peek());
                        }
                    } else {
                        this.popUntil(top);
                    }
                }
            }

        }
    }

    /**
     * Pops down to and including target, then shows it with push true, which puts it back on top.
     * A target that is not on the stack leaves everything unchanged.
     */
    private void popUntil(Object target) {
        synchronized (this.stackLock) {
            if (this.screenStack.search(target) != -1) {
                Object popped;
                while (!(popped = this.screenStack.pop()).equals(target)) {
                }

                if (popped instanceof Widget) {
                    this.showScreen((Widget) popped, true);
                } else {
                    this.showDisplayable((Displayable) popped, true);
                }
            }

        }
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    /**
     * The old screen is deactivated before the new one's bounds are refreshed and it becomes
     * current. The canvas is set as the current display only when something else is shown. A null
     * screen only cancels auto-repeat.
     */
    public final void showScreen(Widget screen, boolean push) {
        this.resetKeyRepeat();
        if (screen == null) {
            return;
        }

        Widget previous;
        if ((previous = this.currentScreen) != null) {
            previous.onVisibilityChanged(false);
        }

        screen.refreshBounds();
        this.currentScreen = screen;
        if (push) {
            synchronized (this.stackLock) {
                this.screenStack.push(this.currentScreen);
            }
        }

        Displayable current;
        if ((current = Display.getDisplay(this.midlet).getCurrent()) == null || !current.equals(this)) {
            Display.getDisplay(this.midlet).setCurrent(this);
            super.setFullScreenMode(true);
        }

        this.repaintAll();
    }

    public final Widget getScreen() {
        return this.currentScreen;
    }

    /**
     * Numeric keys, # and * always give -1 without asking the platform, and so does a key code the
     * platform rejects with IllegalArgumentException.
     */
    public final int getGameAction(int keyCode) {
        int gameAction = -1;
        if (!isNumericKey(keyCode)) {
            try {
                gameAction = super.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
        }

        return gameAction;
    }

    public static boolean isNumericKey(int keyCode) {
        return keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*';
    }

    /**
     * True for numeric keys and for the game actions UP, LEFT, RIGHT, DOWN and FIRE. Such keys are
     * never treated as soft, select or back keys.
     */
    private boolean isGameKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (!isNumericKey(keyCode) && gameAction != UP && gameAction != DOWN &&
                gameAction != LEFT && gameAction != RIGHT && gameAction != FIRE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The first table match is cached, and after that only that exact code is accepted. For
     * example, if -6 is seen first, a later -21 returns false even though it is in the table.
     */
    public final boolean isLeftSoftKey(int keyCode) {
        if (cachedLeftKey != -99999999) {
            if (keyCode == cachedLeftKey) {
                return true;
            } else {
                return false;
            }
        }

        if (this.isGameKey(keyCode)) {
            return false;
        }

        int idx = ByteUtil.indexOf(keyCode, leftKeys);
        if (idx != -1) {
            cachedLeftKey = leftKeys[idx];
            return true;
        }

        return false;
    }

    /**
     * Caches the same way as isLeftSoftKey, using rightKeys and cachedRightKey.
     */
    public final boolean isRightSoftKey(int keyCode) {
        if (cachedRightKey != -99999999) {
            if (keyCode == cachedRightKey) {
                return true;
            } else {
                return false;
            }
        }

        if (this.isGameKey(keyCode)) {
            return false;
        }

        int idx = ByteUtil.indexOf(keyCode, rightKeys);
        if (idx != -1) {
            cachedRightKey = rightKeys[idx];
            return true;
        }

        return false;
    }

    public final boolean isSelectKey(int keyCode) {
        if (cachedSelectKey != -99999999) {
            if (keyCode == cachedSelectKey) {
                return true;
            } else {
                return false;
            }
        }

        if (this.isGameKey(keyCode)) {
            return false;
        }

        int idx = ByteUtil.indexOf(keyCode, selectKeys);
        if (idx != -1) {
            cachedSelectKey = selectKeys[idx];
            return true;
        }

        return false;
    }

    public final boolean isBackKey(int keyCode) {
        if (cachedBackKey != -99999999) {
            if (keyCode == cachedBackKey) {
                return true;
            } else {
                return false;
            }
        }

        if (this.isGameKey(keyCode)) {
            return false;
        }

        int idx = ByteUtil.indexOf(keyCode, backKeys);
        if (idx != -1) {
            cachedBackKey = backKeys[idx];
            return true;
        }

        return false;
    }

    public final void wakeUp() {
        synchronized (this.runLock) {
            this.runLock.notifyAll();
        }

    }

    public final void run() {
        // A loop left waiting by stop ends once a later start has made another thread the loop.
        while (!this.stopRequested && this.runThread == Thread.currentThread()) {
            try {
                // The post-increment compares the old value, so when that value was
                // Integer.MAX_VALUE the counter has already wrapped to Integer.MIN_VALUE and is
                // reset to 0.
                if (this.frameCounter++ >= Integer.MAX_VALUE) {
                    this.frameCounter = 0;
                }

                MessageEvent event = this.pollEvent();
                if (event != null) {
                    if (257 == event.getEventType()) {
                        // A press with game action LEFT, RIGHT, UP or DOWN, or with key code -8
                        // (the backKeys entry) or -7 (the first rightKeys entry), starts repeating
                        // after 6 idle passes.
                        if (LEFT == event.lParam || RIGHT == event.lParam || UP == event.lParam || DOWN == event.lParam || -8 == event.wParam || -7 == event.wParam) {
                            this.startKeyRepeat(event.wParam, 6);
                        }
                    } else if (260 == event.getEventType()) {
                        // 触摸按下：以 50000 作为长按的伪键码
                        this.startKeyRepeat(50000, 15);
                    } else if (this.repeatKey != 0) {
                        // Any other event type, such as a release or a drag, cancels a running
                        // repeat.
                        this.resetKeyRepeat();
                    }

                    this.dispatchEvent(event);
                } else if (this.keyRepeating && this.repeatKey != 0) {
                    // Repeats fire only on passes with no queued event. Each such pass sleeps up
                    // to 30 ms, so a held key first repeats after 6 idle passes and then once per
                    // pass.
                    if (this.repeatDelay > 0) {
                        --this.repeatDelay;
                    } else {
                        MessageEvent repeated;
                        // The pointer long-press is delivered once, as event 263 with lParam 9,
                        // and then cleared. A key keeps repeating as 257 events until another
                        // event cancels it.
                        if (50000 == this.repeatKey) {
                            repeated = new MessageEvent(263);
                            repeated.wParam = this.repeatKey;
                            repeated.lParam = 9;
                            this.resetKeyRepeat();
                        } else {
                            repeated = new MessageEvent(257);
                            repeated.wParam = this.repeatKey;
                            repeated.lParam = this.getGameAction(this.repeatKey);
                        }

                        this.dispatchEvent(repeated);
                    }
                }

                Widget screen;
                if ((screen = this.currentScreen) != null) {
                    // onTick is called on the current screen on every pass, whether or not an
                    // event arrived.
                    screen.onTick();
                }

                if (this.currentScreen == null) {
                    // With no current screen, the loop tries to restore one from the stack instead
                    // of painting.
                    this.popScreen();
                } else {
                    if (this.currentScreen != null) {
                        // The dirty rectangle is copied and cleared before repainting, so marks
                        // made during the paint are kept for the next pass. markDirty merges
                        // under the same lock, so no mark falls between the copy and the clear.
                        int x, y, w, h;
                        synchronized (this.runLock) {
                            x = this.dirtyX;
                            y = this.dirtyY;
                            w = this.dirtyW;
                            h = this.dirtyH;
                            this.dirtyH = 0;
                            this.dirtyW = 0;
                            this.dirtyY = 0;
                            this.dirtyX = 0;
                        }
                        if (w > 0 && h > 0) {
                            this.repaint(x, y, w, h);
                        }
                    } else {
                        this.repaint();
                    }

                    this.serviceRepaints();
                }

                // If more events are queued, the sleep is skipped, so input is drained one event
                // per pass without delay.
                if (this.events != null && this.events.size() != 0) {
                    continue;
                }

                synchronized (this.runLock) {
                    try {
                        // A dirty rectangle marked or an event queued since the repaint also skips
                        // the sleep, as their wakeUp may have come before this lock was taken;
                        // continue leaves the synchronized block and starts the next pass.
                        if (this.dirtyX != 0 || this.dirtyY != 0 || this.dirtyW != 0 || this.dirtyH != 0 || this.events.size() != 0) {
                            continue;
                        }

                        // The sleep length follows the first flag that is set, in this order. Any
                        // wakeUp ends the sleep early, and the timed repaint branches then run at
                        // once.
                        if (this.keyRepeating) {
                            this.runLock.wait(30L);
                        } else if (this.scrollHeld) {
                            this.runLock.wait(300L);
                        } else if (this.repaintRequested) {
                            this.repaintRequested = false;
                            this.runLock.wait(500L);
                            this.repaintAll();
                        } else if (this.pendingRepaint) {
                            this.runLock.wait(500L);
                            this.pendingRepaint = false;
                            this.markDirty(0, this.bounds.height - UiRenderer.headerHeight, this.bounds.width, UiRenderer.headerHeight);
                        } else if (this.slowRepaint) {
                            this.runLock.wait(3000L);
                            this.slowRepaint = false;
                            this.markDirty(0, this.bounds.height - UiRenderer.headerHeight, this.bounds.width, UiRenderer.headerHeight);
                        } else {
                            // With no flag set, the thread sleeps until an event, a markDirty call
                            // or another wakeUp.
                            this.runLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * ByteUtil.mergeRect combines the current dirty rectangle and the new one with the canvas
     * bounds. A null result keeps the old rectangle, and the loop is woken in both cases.
     */
    public final void markDirty(int x, int y, int w, int h) {
        Rect merged;
        synchronized (this.runLock) {
            if ((merged = ByteUtil.mergeRect(new Rect(this.dirtyX, this.dirtyY, this.dirtyW, this.dirtyH),
                    new Rect(x, y, w, h), this.bounds)) != null) {
                this.dirtyX = merged.x;
                this.dirtyY = merged.y;
                this.dirtyW = merged.width;
                this.dirtyH = merged.height;
            }
        }

        this.wakeUp();
    }

    /**
     * Returns once ready is true; an interrupt ends the wait early, even if the canvas is not
     * ready.
     */
    public final void awaitReady() {
        synchronized (this.paintLock) {
            try {
                while (!this.ready) {
                    this.paintLock.wait();
                }
            } catch (InterruptedException e) {
                ;
            }
        }
    }

    static {
        instance = null;
        // Candidate key codes tried for each key role until one is seen and cached.
        leftKeys = new int[]{-6, -20, 21, -21, -1, -16, -202, 105, 57345};
        rightKeys = new int[]{-7, 22, -22, -4, -18, -203, 106, 57346};
        backKeys = new int[]{-8};
        selectKeys = new int[]{-11};
        cachedLeftKey = -99999999;
        cachedRightKey = -99999999;
        cachedSelectKey = -99999999;
        cachedBackKey = -99999999;
    }

}
