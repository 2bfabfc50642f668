/*
 * Boots the MIDlet. startApp creates one AppController with this object as its handler. onStart
 * checks two application properties against decoded prefixes, then on its first call runs
 * checkRmsVersion. That method matches stored data against the current app id and then builds and
 * initializes the BrowserController. pauseApp and destroyApp forward to that controller once it
 * exists; before that, destroyApp only closes the shared RecordCache.
 */
package com.qq.main;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppConfig;
import unnamed.AppController;
import unnamed.BrowserController;
import unnamed.HandlerUIIFace;
import unnamed.GameCanvas;
import unnamed.RecordCache;

public class MainMidlet extends MIDlet implements HandlerUIIFace {
    AppController appController;
    BrowserController controller;
    /**
     * Cleared at the end of checkRmsVersion whatever happens there, so later onStart calls never
     * build a second controller.
     */
    boolean initPending = true;

    protected void destroyApp(boolean unconditional) {
        // Without a controller the record cache is the only thing to release, so it is closed
        // directly; otherwise controller.shutdown() is called instead.
        if (this.controller != null) {
            this.controller.shutdown();
        } else {
            RecordCache.getInstance().close();
        }
    }

    protected void pauseApp() {
        if (this.controller != null) {
            this.controller.displayManager.pause();
        }
    }

    public void onStart() {
        byte[] bArr = {57, 61, 55, 106, 100, 111, 103, 77, 94, 39, 40, 40, 45, 60, 73, 90, 89, 100, 90, 106, 73, 49};
        byte[] bArr2 = {21, 58, 86, 101, 90};
        String decode = AppController.decode(bArr);
        String decode2 = AppController.decode(bArr2);
        String decode3 = AppController.decode("559dZl".getBytes());
        String appProperty = getAppProperty(decode3 + decode2);
        // The second property is cut to the prefix's length, bArr.length characters, before
        // comparing; a shorter value makes substring throw.
        String substring = getAppProperty(decode3 + "-1").substring(0, bArr.length);
        // Both application properties must start with the expected prefix, otherwise the MIDlet quits
        if (!appProperty.startsWith(decode) || !substring.startsWith(decode)) {
            System.out.println(AppController.decode("8UgYXq".getBytes()));
            notifyDestroyed();
        }
        if (this.initPending) {
            checkRmsVersion();
        }
    }

    // The "rmsver" store keeps the version the stored data was written with; a change clears the stores
    private void checkRmsVersion() {
        // appId needs at least six characters, each pair a decimal in byte range; for example
        // "010203" gives bytes {1, 2, 3}.
        byte[] version = new byte[3];
        version[0] = Byte.parseByte(AppConfig.appId.substring(0, 2));
        version[1] = Byte.parseByte(AppConfig.appId.substring(2, 4));
        version[2] = Byte.parseByte(AppConfig.appId.substring(4, 6));
        RecordStore recordStore = null;
        try {
            recordStore = RecordCache.openRecordStore("rmsver", true);
            // An empty store means a first run: clearStores is called with true and the version
            // becomes record 1.
            if (recordStore.getNumRecords() == 0) {
                RecordCache.clearStores(true);
                recordStore.addRecord(version, 0, version.length);
            } else {
                byte[] record = recordStore.getRecord(1);
                // Both sides pack three bytes into one 24-bit number, masking each so negative
                // bytes don't sign-extend; {1, 2, 3} gives 65536 + 512 + 3 = 66051.
                if (!((((record[0] & 255) << 16) + ((record[1] & 255) << 8)) + (record[2] & 255) == (((version[0] << 16) & 16711680) + ((version[1] << 8) & 65280) + (version[2] & 255)))) {
                    RecordCache.clearStores(false);
                }
                // Record 1 is rewritten even when equal, so it always holds the current version
                // afterwards.
                recordStore.setRecord(1, version, 0, version.length);
            }
            RecordCache.closeStore(recordStore);
        } catch (Throwable e) {
            RecordCache.closeStore(recordStore);
            RecordCache.deleteStore("rmsver");
        }
        this.initPending = false;
        // setMidlet is called for its return value, so the canvas is tied to this MIDlet before
        // the controller is built from it.
        this.controller = new BrowserController(GameCanvas.getInstance().setMidlet(this));
        this.controller.initialize();
    }

    public void startApp() {
        // MIDP calls startApp again after each resume; the null check keeps a single
        // AppController.
        if (this.appController == null) {
            this.appController = new AppController(this);
        }
    }

    public void onExit() {
    }
}
