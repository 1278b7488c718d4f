/*
 * Entry point that shows the shared MainCanvas in its constructor and, on the first startApp,
 * starts a background loop, records the static instance and enters the page that ItemFactory
 * builds for type 18. The loop reads the top of ScreenStack about every 100 ms, hands it to the
 * canvas and flushes pending repaints. While an up or down key is held and no dialog is open, it
 * resends that key every 70 ms. The static helpers change the displayed screen or exit through the
 * stored instance, and exiting flushes the record store first.
 */
package com.huawei.mread.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ItemFactory;
import unnamed.MainCanvas;
import unnamed.RecordStoreManager;
import unnamed.ScreenStack;

public class MReadMIDlet extends MIDlet implements Runnable{
	/**
	 * Set only in startApp, so the static helpers below throw NullPointerException if called
	 * before the MIDlet has started.
	 */
	private static MReadMIDlet instance;
	private Display display;
	private MainCanvas rootScreen;
	
    public MReadMIDlet() {
    	this.display = Display.getDisplay(this);
        this.rootScreen = MainCanvas.getInstance();
        this.display.setCurrent(this.rootScreen);
    }
    
    public static MReadMIDlet getInstance() {
        return instance;
    }
    
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		RecordStoreManager.getInstance().flush();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// Guards against a second loop thread and a second start page when startApp runs again
		// after pauseApp.
		if (instance == null) {
			new Thread(this).start();
			instance = this;
			ItemFactory.create(18, 18, null).onEnter(0);
		}
	}
   public void run() {
        try {
            while (true) {
                rootScreen.currentScreen = ScreenStack.getInstance().peekTop();
                if (rootScreen.currentScreen != null) {
                    // long-press auto-repeat
                    if ((rootScreen.downHeld || rootScreen.upHeld) && !rootScreen.dialogOpen) {
                        // Down wins when both keys are held; 1 and 2 are the same up/down codes
                        // that ListPanel.handleKey scrolls on.
                        int action = rootScreen.downHeld ? 2 : 1;
                        rootScreen.currentScreen.handleKey(action);
                        rootScreen.flushRepaint();
                        Thread.sleep(70);
                    } else {
                        rootScreen.flushRepaint();
                        Thread.sleep(100);
                    }
                } else {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends this loop, so a new thread
            // running the same method takes over.
            new Thread(this).start();
        }
    }
	
	public static void switchScreen(Displayable d) {
		instance.display.setCurrent(d);
	}
	
    public static void showMain() {
        instance.display.setCurrent(MainCanvas.getInstance());
    }
	
    public static void exitApp() {
        try {
            // A MIDletStateChangeException from the flush is only printed, and notifyDestroyed is
            // then skipped.
            instance.destroyApp(false);
            instance.notifyDestroyed();
        }
        catch (final MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }
}
