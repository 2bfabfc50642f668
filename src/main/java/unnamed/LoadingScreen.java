/*
 * Shows a full-screen loading view while a start-up step that depends on the mode runs. On the
 * first paint it records the start time and starts the network thread for non-zero modes. It then
 * picks the status text, and in mode 0 it may load a stored splash image. Finally it launches a
 * LoadingTicker thread, which bumps animFrame and repaints every half second while loading stays
 * true. Each paint draws the status with zero to three trailing dots, or the probe's outcome once
 * it is known: "connected" while the network is suspended (the last probe found it), a failure
 * text when no probe runs or past timeoutMillis. onVisibilityChanged holds the screen
 * for minDisplayMillis before the ticker is stopped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends ActionScreen {
    private String statusText = "";
    int animFrame;
    boolean loading;
    /**
     * Zero means the wait has not begun; hasTimedOut sets it on its first call.
     */
    private long waitStartMillis;
    /**
     * Two minutes in milliseconds, measured from waitStartMillis.
     */
    private long timeoutMillis = 120000L;
    private BrowserController owner;
    private HttpCommunicator network;
    /**
     * Set by paintBody whenever an error text replaces the status; in mode 2 it makes every later
     * paint sleep and then notify the owner.
     */
    private boolean networkError;
    int mode;
    /**
     * Guards the one-time setup in paintBody so the network and ticker threads are started only
     * once per instance.
     */
    private boolean started;
    private int backgroundColor = 11366;
    private Image logo;
    /**
     * Stays zero unless a splash image was decoded, in which case onVisibilityChanged never waits.
     */
    private int minDisplayMillis;
    private long startTime;

    public LoadingScreen(BrowserController owner, int mode) {
        super(owner.displayManager);
        this.mode = mode;
        this.owner = owner;
        this.network = owner.communicator;
    }

    /**
     * The first call only records the current time and returns false. Later calls return true once
     * more than timeoutMillis has passed, e.g. a wait started at 1000 ms reports true from 121001
     * ms on.
     */
    private boolean hasTimedOut() {
        long currentTimeMillis = System.currentTimeMillis();
        if(this.waitStartMillis < 1L) {
            this.waitStartMillis = currentTimeMillis;
            return false;
        } else if(this.waitStartMillis + this.timeoutMillis < currentTimeMillis) {
            return true;
        } else {
            return false;
        }
    }

    protected final void paintBody(Graphics graphics) {
        if(!this.started) {
            // An already set start time is kept, so the minimum display period is measured from
            // the first paint.
            if(this.startTime == 0L) {
                this.startTime = System.currentTimeMillis();
            }

            this.started = true;
            if(this.mode != 0) {
                // Only non-zero modes use the network; mode 0 takes the offline splash path below.
                HttpCommunicator.resetSuspended(false);
                this.network.startThread(false);
            }

            if(1 == this.mode) {
                this.statusText = StringTable.getText(182);
            } else if(2 == this.mode) {
                this.statusText = StringTable.getText(201);
            } else {
                this.statusText = StringTable.getText(188);
                // Elapsed time in whole seconds; the image bytes are read only when this is at
                // least the stored threshold.
                int elapsedSeconds = (int)(AppConfig.getElapsedTime() / 1000L);
                int splashFrom = RecordCache.getInstance().getInt(524311);
                byte[] imageBytes = null;
                if(elapsedSeconds >= splashFrom) {
                    imageBytes = RecordCache.getInstance().getBytes(524310);
                }

                // Any positive elapsed time clears all three stored splash records, so they are
                // not reused on a later start.
                if(elapsedSeconds > 0) {
                    RecordCache.getInstance().remove(524310);
                    RecordCache.getInstance().remove(524311);
                    RecordCache.getInstance().remove(524312);
                }

                // Optional splash image; its top-left pixel sets the background colour.
                if(imageBytes != null) {
                    try {
                        this.logo = Image.createImage(imageBytes, 0, imageBytes.length);
                        int[] pixel = new int[2];
                        // Reads only the pixel at (0,0) into the first element; the second slot is
                        // never used.
                        this.logo.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                        this.minDisplayMillis = RecordCache.getInstance().getInt(524313);
                        // The stored value is in seconds, e.g. 3 becomes 3000 ms.
                        this.minDisplayMillis *= 1000;
                        this.backgroundColor = pixel[0];
                    } catch (Exception ex) {
                        this.logo = null;
                    }
                }
            }

            LoadingTicker ticker = new LoadingTicker(this);
            // This must be true before the thread starts, or LoadingTicker's loop would exit at
            // once.
            this.loading = true;
            new Thread(ticker).start();
        }

        String text = this.statusText;
        // The labelled block lets an outcome text skip the dot animation. Suspension is checked
        // first, so its message wins over the not-started or timeout message.
        outcome:
        {
            if(this.mode != 0) {
                if(HttpCommunicator.isSuspended()) {
                    text = StringTable.getText(183);
                    this.networkError = true;
                    break outcome;
                }
            }

            if(this.mode != 0) {
                // hasTimedOut is reached only once the communicator is started, so the timeout
                // clock begins on the first such paint.
                if(!HttpCommunicator.isStarted() || this.hasTimedOut()) {
                    text = StringTable.getText(184);
                    this.networkError = true;
                    break outcome;
                }
            }

            // The frame counter cycles through four states, e.g. frame 6 gives two dots; frame 0
            // or any multiple of 4 shows the bare text.
            switch(this.animFrame % 4) {
                case 1:
                    text = new StringBuffer().append(this.statusText).append(".").toString();
                    break;
                case 2:
                    text = new StringBuffer().append(this.statusText).append("..").toString();
                    break;
                case 3:
                    text = new StringBuffer().append(this.statusText).append("...").toString();
            }
        }

        int width = this.screen.getBounds().width;
        int height = this.screen.getBounds().height;
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(this.screen.getBounds().x, this.screen.getBounds().y, width, height);
        // With a logo, only the image is drawn, centred, and the method returns early.
        if(this.logo != null) {
            graphics.drawImage(this.logo, this.bounds.width / 2, this.bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        } else {
            // Centres the two title lines vertically: subtract both font heights from the screen
            // height and halve the rest.
            int titleY = (height - TextFonts.fontBold.getHeight() - TextFonts.fontLargeBold.getHeight()) / 2;
            graphics.setColor(16777215);
            graphics.setFont(TextFonts.fontLargeBold);
            graphics.drawString("QQ Phone Browser", (width - TextFonts.fontLargeBold.stringWidth("QQ Phone Browser")) / 2, titleY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(3577558);
            graphics.setFont(TextFonts.fontBold);
            graphics.drawString("Mini2.0", (width - TextFonts.fontBold.stringWidth("Mini2.0")) / 2, titleY + TextFonts.fontLargeBold.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.setFont(TextFonts.fontDefault);
            graphics.setColor(16777215);
            // The status line's bottom ends 6 pixels above the first small line, which starts at
            // height - 2 small heights - 8.
            graphics.drawString(text, (width - TextFonts.fontDefault.stringWidth(this.networkError ? text : this.statusText)) / 2, height - 2 * TextFonts.fontSmall.getHeight() - 14 - TextFonts.fontDefault.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.setColor(1657215);
            graphics.setFont(TextFonts.fontSmall);
            int x = (width - TextFonts.fontSmall.stringWidth("Copyright 1998-2011 Example Corp.")) / 2;
            int y = height - 2 * TextFonts.fontSmall.getHeight() - 8;
            graphics.drawString("Copyright 1998-2011 Example Corp.", x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("All Rights Reserved.", (width - TextFonts.fontSmall.stringWidth("All Rights Reserved.")) / 2, y + TextFonts.fontSmall.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // A mode 2 network failure wakes the owner after a half-second pause, which runs after the
        // error text has been painted.
        if(2 == this.mode && this.networkError) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                ;
            }

            this.owner.notifyLock();
        }

    }

    /**
     * Both soft-key ids set in updateState close this screen and repaint what lies beneath; other
     * ids are ignored.
     */
    public final void onCommand(int commandType, int commandId) {
        switch(commandType) {
            case 103:
            case 104:
                this.screen.popScreen();
                this.screen.repaintAll();
                return;
            default:
        }
    }

    /**
     * Blocks the calling thread until minDisplayMillis has passed since startTime, e.g. start
     * 1000, minimum 3000 and now 2500 sleeps 1500 ms. On hide, clearing loading ends the ticker
     * loop after its current sleep.
     */
    public final void onVisibilityChanged(boolean isShown) {
        long difference;
        if((difference = this.minDisplayMillis + this.startTime - System.currentTimeMillis()) > 0L && System.currentTimeMillis() - this.startTime <= this.minDisplayMillis) {
            try {
                Thread.sleep(difference);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(!isShown) {
            this.loading = false;
        }

    }

    /**
     * Only mode 1 gets soft keys: a finished or timed-out probe offers the left key (id 103),
     * otherwise the right key (id 104) is shown. Calling hasTimedOut here may also start the
     * timeout clock.
     */
    protected final void updateState() {
        if(1 != this.mode) {
            this.leftSoftKey = null;
            this.rightSoftKey = null;
        } else {
            if(HttpCommunicator.isSuspended() || !HttpCommunicator.isStarted() || this.hasTimedOut()) {
                this.leftSoftKey = new SoftKey(StringTable.getText(0), 103, this, 0);
                this.rightSoftKey = null;
                return;
            }

            this.leftSoftKey = null;
            this.rightSoftKey = new SoftKey(StringTable.getText(2), 104, this, 0);
        }

    }

    protected final void paintSoftKeys(Graphics graphics) {
        graphics.setFont(TextFonts.fontSmall);
        graphics.setColor(16777215);
        // The soft-key band is the bottom headerHeight pixels, with the text centred vertically in
        // it. The left label is drawn at x 2, and the right one is right-aligned 2 pixels from the
        // edge.
        int y = this.bounds.y + this.bounds.height - UiRenderer.headerHeight;
        int textY = (UiRenderer.headerHeight - TextFonts.fontSmall.getHeight()) / 2;
        String leftText = this.leftSoftKey == null?null:this.leftSoftKey.text;
        String rightText = this.rightSoftKey == null?null:this.rightSoftKey.text;
        if(leftText != null && leftText.length() > 0) {
            TextFonts.drawText(leftText, 2, y + textY, Graphics.TOP | Graphics.LEFT, graphics);
        }

        if(rightText != null && rightText.length() > 0) {
            TextFonts.drawText(rightText, this.bounds.width - 2, y + textY, Graphics.TOP | Graphics.RIGHT, graphics);
        }

    }

    protected final void onKeyEvent(MessageEvent event) {
    }

    protected final void onPointerEvent(MessageEvent event) {
    }

    protected final void onFire() {
    }
}
