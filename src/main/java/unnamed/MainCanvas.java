/*
 * Singleton full-screen Canvas that paints the current PageView and routes device input to it.
 * paint and showNotify share a static Graphics that points either at an offscreen Image or at the
 * Graphics of the running paint call, depending on whether the device double-buffers. Key and
 * pointer events are dropped while isBlocked holds; otherwise they go to MenuPanel while it is
 * busy or shows a dialog, and to currentScreen in all other cases. Releases on the soft-key bar
 * and returned hit codes become synthetic keyPressed calls, and most handlers end with
 * flushRepaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {
    private static MainCanvas instance;
    /**
     * Offscreen frame: kept for good on devices that do not double-buffer, and on double-buffered
     * ones only from showNotify until the next paint.
     */
    private static Image buffer;
    private static Graphics graphics;
    public PageView currentScreen;
    public boolean dialogOpen;
    public boolean menuPending;
    public long lastEventTime;
    private boolean doubleBuffered;
    /**
     * Set by keyRepeated while a scroll key repeats, and cleared on key or pointer release or
     * while a menu or dialog is busy.
     */
    public boolean upHeld;
    public boolean downHeld;
    /**
     * Set when a drag leaves the content area; the next drag event clears it and rebases
     * lastTouchY on that event.
     */
    private boolean dragStarted;

    private boolean isBlocked() {
        // Input is blocked while a dialog is open or when this screen is not the top of
        // ScreenStack.
        if(!this.dialogOpen && this.currentScreen == ScreenStack.getInstance().peekTop()) {
            return false;
        }
        return true;
    }

    private MainCanvas() {
        this.doubleBuffered = this.isDoubleBuffered();
        this.setFullScreenMode(true);
        // Any scheme other than 1 selects the default colors.
        Theme.applyTheme(7);
        // Screen size is read only while paint has not yet set up graphics.
        if(graphics == null) {
	        Theme.screenWidth = this.getWidth();
	        Theme.screenHeight = this.getHeight();
	        Theme.createFont();
        }
    }

    public static MainCanvas getInstance() {
        if(instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    protected final void paint(Graphics g) {
        // First paint: without device double buffering frames go to a screen-sized Image,
        // otherwise straight to g.
        if(null == graphics) {
            Theme.setWidth(this.getWidth());
            Theme.setHeight(this.getHeight());
            g.setColor(Theme.bgColor);
            g.fillRect(0, 0, Theme.screenWidth, Theme.screenHeight);
            if(!this.doubleBuffered) {
                buffer = Image.createImage(Theme.screenWidth, Theme.screenHeight);
                initGraphics(buffer.getGraphics());
            } else {
                graphics = g;
            }
            graphics.setFont(Theme.createFont());
        } else if(this.doubleBuffered && null == buffer) {
            // A paint Graphics is valid only during its own paint call, so later frames take the
            // current one.
            graphics = g;
            graphics.setFont(Theme.createFont());
        }
        if(this.currentScreen != null) {
            this.currentScreen.paint(graphics);
        }
        if(null != buffer) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. On a double-buffered device the Image
            // made by showNotify serves this one frame, then is dropped and the screen marked for
            // a full redraw straight to g.
            g.drawImage(buffer, 0, 0, 20);
            if(this.doubleBuffered) {
                graphics = g;
                buffer = null;
                if(this.currentScreen != null) {
                    this.currentScreen.needsRedraw = true;
                }
            }
        }
        // A covered screen is released only once a paint has run with a different current screen,
        // so it is never released while still being drawn.
        PageView covered = ScreenStack.getInstance().getPendingRelease();
        if(covered != null && covered != this.currentScreen) {
            covered.release();
            ScreenStack.getInstance().setPendingRelease(null);
        }
        // After a menu action finishes, its references are cleared once and the screen is redrawn.
        if(MenuPanel.isActionDone()) {
            MenuPanel.clearRefs();
            MenuPanel.setActionDone(false);
            this.currentScreen.needsRedraw = true;
        }
    }

    // Tracks held up/down keys so the screen can keep scrolling while a key repeats.
    protected final void keyRepeated(int keycode) {
        int key;
        // Type 37 screens get no repeat scrolling; mapped keys 2 and 16 (codes -2, '8', 'b') count
        // as down, and 1 and 10 (-1, '2', 't') as up.
        if(this.currentScreen != null && !this.isBlocked() && this.currentScreen.type != 37 && ((key = mapKeyCode(keycode)) == 2 || key == 1 || key == 10 || key == 16)) {
            if(!MenuPanel.isBusy() && !MenuPanel.isDialogShown() && (this.currentScreen.popupMenu == null || !this.currentScreen.popupMenu.needsRedraw)) {
                if(key == 2 || key == 16) {
                    this.downHeld = true;
                }
                if(key == 1 || key == 10) {
                    this.upHeld = true;
                    return;
                }
            } else if(MenuPanel.isBusy() || MenuPanel.isDialogShown()) {
                this.upHeld = false;
                this.downHeld = false;
            }
        }
    }

    protected final void keyReleased(int keycode) {
        // Runs even while input is blocked, so a held flag is cleared by any matching release.
        int key = mapKeyCode(keycode);
        if(key == 2 || key == 16) {
            this.downHeld = false;
        }
        if(key == 1 || key == 10) {
            this.upHeld = false;
        }
    }

    protected final void keyPressed(int keycode) {
        int key = mapKeyCode(keycode);
        if(this.currentScreen == null || this.isBlocked()) {
            return;
        }
        // Key presses are ignored for the whole of a pointer drag.
        if(PageView.dragging) {
            return;
        }
        // A pending menu is handled only for mapped key 7 when no popup is open, MenuPanel is idle
        // and any focused ChoiceList is collapsed; the screen then gets key 21 instead.
        if(this.menuPending && key == 7 && !MenuPanel.isBusy() && (this.currentScreen.popupMenu == null || !this.currentScreen.popupMenu.needsRedraw) && (!(this.currentScreen.focusedItem instanceof ChoiceList) || !((ChoiceList)this.currentScreen.focusedItem).expanded)) {
            RequestQueue.mergeIfDuplicate(null);
            MenuPanel.hideProgress(false);
            this.currentScreen.handleKey(21);
            this.menuPending = false;
        } else if(!MenuPanel.isBusy() && !MenuPanel.isDialogShown()) {
            this.currentScreen.handleKey(key);
        } else {
            MenuPanel.onKey(key);
        }
        flushRepaint();
    }

    protected final void pointerDragged(int x, int y) {
        if(this.currentScreen != null && !this.isBlocked() && (!MenuPanel.isDialogShown() || !MenuPanel.isBusy() || MenuPanel.getMode() != 4)) {
            if(this.dragStarted) {
                this.currentScreen.lastTouchY = y;
                this.dragStarted = false;
            }
            // A drag at or above viewTop, at or below viewBottom, or on the last pixel column
            // stops scrollbar dragging and checks whether focus must follow the scroll.
            if(!this.dragStarted && (y <= this.currentScreen.viewTop || y >= this.currentScreen.viewBottom || x >= Theme.screenWidth - 1)) {
                this.currentScreen.scrollbarActive = false;
                this.dragStarted = true;
                this.scrollIfNeeded();
                return;
            }
            this.currentScreen.handlePointerDragged(x, y);
        }
        // MenuPanel scrolls with the drag whenever it is busy, whatever the screen state.
        if(MenuPanel.isBusy()) {
            MenuPanel.dragScroll(y);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if(PageView.dragging) {
            PageView.dragging = false;
            this.currentScreen.scrollbarActive = false;
            this.scrollIfNeeded();
        }
        if(this.currentScreen == null || this.isBlocked()) {
            return;
        }
        this.currentScreen.lastTouchX = x;
        this.currentScreen.lastTouchY = y;
        if(!MenuPanel.isBusy() && !MenuPanel.isDialogShown()) {
            // An open popup menu takes the hit before the screen; -1 means nothing was hit, so
            // only a hit triggers a repaint.
            if(this.currentScreen.popupMenu != null && this.currentScreen.popupMenu.needsRedraw) {
                this.currentScreen.anchorIndex = this.currentScreen.popupMenu.handlePointer(x, y);
            } else {
                this.currentScreen.anchorIndex = this.currentScreen.handlePointer(x, y);
            }
            if(this.currentScreen.anchorIndex + 1 != 0) {
                flushRepaint();
            }
            // The scroll position at press time lets scrollIfNeeded tell later whether the view
            // moved.
            this.currentScreen.pressScrollY = this.currentScreen.scrollY;
            return;
        } else {
            MenuPanel.onPointer(x, y);
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        this.downHeld = false;
        this.upHeld = false;
        // anchorIndex is read and cleared before the block check; with no screen yet nothing was
        // hit.
        int hit = -1;
        if(this.currentScreen != null) {
            hit = this.currentScreen.anchorIndex;
            this.currentScreen.anchorIndex = -1;
        }
        if(!this.isBlocked() && this.currentScreen != null) {
            if(!PageView.dragging) {
                // A release in the content area only closes an open popup that the press missed.
                // On types 39, 37 and 18 the last item row above viewBottom belongs to the
                // soft-key bar: with viewBottom 300 and itemHeight 27, y = 280 goes to the bar
                // there but to the content on other types.
                if(y <= this.currentScreen.viewBottom + 3 && (y <= (this.currentScreen.viewBottom - Theme.itemHeight) + 3 || this.currentScreen.type != 39 && this.currentScreen.type != 37 && this.currentScreen.type != 18)) {
                    if(this.currentScreen.popupMenu != null && this.currentScreen.popupMenu.needsRedraw && hit == -1) {
                        this.currentScreen.popupMenu.needsRedraw = false;
                        this.currentScreen.needsRedraw = true;
                    }
                } else {
                    // Taps on the soft-key bar act like the left or right soft key.
                    int leftWidth = Theme.charWidth << 1;
                    // The left zone is two character widths wide, or the width of MenuPanel's left
                    // action text while it is busy.
                    if(MenuPanel.isBusy() && MenuPanel.getLeftAction() != null) {
                        leftWidth = Theme.normalFont.stringWidth(MenuPanel.getLeftAction());
                    }
                    if(x >= 1 && x <= leftWidth + 4) {
                        this.keyPressed(-6);
                    } else if(x >= Theme.screenWidth - (Theme.charWidth << 1) - 4 && x <= Theme.screenWidth - 1 || this.currentScreen.popupMenu != null && this.currentScreen.popupMenu.needsRedraw) {
                        this.keyPressed(-7);
                    }
                }
                // A hit item index becomes code -5 (mapped 5); hit codes -6 and -7 become -1 and
                // -2 (mapped 1 and 2) and return before the screen sees the release.
                if(hit >= 0) {
                    this.keyPressed(-5);
                } else if(hit == -6) {
                    this.keyPressed(-1);
                    return;
                } else if(hit == -7) {
                    this.keyPressed(-2);
                    return;
                }
            } else if(PageView.dragging && !this.dragStarted) {
                this.scrollIfNeeded();
            }
            this.currentScreen.handlePointerReleased(x, y);
            flushRepaint();
        }
        // A mode-4 MenuPanel drag ends on release regardless of blocking.
        if(MenuPanel.isBusy() && MenuPanel.getMode() == 4) {
            MenuPanel.releaseDrag(false);
        }
    }

    private void scrollIfNeeded() {
        // Focus is reset only when the view scrolled since the press and the focused item is out
        // of view; a press position of 1, or one where pressScrollY + fontHeight + 4 equals
        // viewTop, is exempt, e.g. 10 with fontHeight 16 and viewTop 30.
        if(this.currentScreen.pressScrollY != this.currentScreen.scrollY && (this.currentScreen.pressScrollY + Theme.fontHeight + 6) - 2 != this.currentScreen.viewTop && this.currentScreen.pressScrollY != 1 && !this.currentScreen.isFocusInView()) {
            this.currentScreen.resetFocus();
        }
    }

    // Maps device key codes to the application's key constants; -101 for unknown keys.
    private static int mapKeyCode(int keycode) {
        // Digit and letter codes share constants, e.g. '5' (53) and 'g' (103) both give 13.
        switch(keycode) {
        case -21: // '\uFFEB'
        case -6: // '\uFFFA'
        case 21: // '\025'
        case -202: 
            return 6;

        case -22: // '\uFFEA'
        case -7: // '\uFFF9'
        case 22: // '\026'
        case -203: // '\uFF35'
            return 7;

        case -8: // '\uFFF8'
        case -16: // '\uFFF0'
            return 18;

        case -11: // '\uFFF5'
            return 19;

        case -10: // '\uFFF6'
            return 20;

        case -1: // '\uFFFF'
            return 1;

        case -2: // '\uFFFE'
            return 2;

        case 35: // '#'
            return 35;

        case 42: // '*'
            return 42;

        case 48: // '0'
        case 109: // 'm'
            return 8;

        case 49: // '1'
        case 114: // 'r'
            return 9;

        case 50: // '2'
        case 116: // 't'
            return 10;

        case 51: // '3'
        case 121: // 'y'
            return 11;

        case 52: // '4'
        case 102: // 'f'
            return 12;

        case 53: // '5'
        case 103: // 'g'
            return 13;

        case 54: // '6'
        case 104: // 'h'
            return 14;

        case 55: // '7'
        case 118: // 'v'
            return 15;

        case 56: // '8'
        case 98: // 'b'
            return 16;

        case 57: // '9'
        case 110: // 'n'
            return 17;

        case -5: // '\uFFFB'
            return 5;

        case -4: // '\uFFFC'
            return 4;

        case -3: // '\uFFFD'
            return 3;
        }
        return -101;
    }

    protected final void showNotify() {
        if(this.currentScreen != null) {
            // On double-buffered devices a fresh Image is made so the next paint draws into it
            // once.
            if(this.doubleBuffered) {
                buffer = Image.createImage(Theme.screenWidth, Theme.screenHeight);
                initGraphics(buffer.getGraphics());
                Theme.createFont();
            }
            this.currentScreen.needsRedraw = true;
        }
    }

    public final void flushRepaint() {
        this.repaint();
        boolean waitForPaint = false;
        // currentScreen must be set; the types in the first group block in serviceRepaints until
        // the queued paint has run, and every other type returns at once.
        switch(this.currentScreen.type) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 17: // '\021'
        case 22: // '\026'
        case 23: // '\027'
        case 26: // '\032'
        case 28: // '\034'
            waitForPaint = true;
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 16: // '\020'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 24: // '\030'
        case 25: // '\031'
        default:
            waitForPaint = false;
            break;
        }
        if(waitForPaint) {
            this.serviceRepaints();
        }
    }

    private static void initGraphics(Graphics g) {
        // The first setup stores the screen size in Theme and relies on instance already existing.
        if(graphics == null) {
            Theme.setWidth(instance.getWidth());
            Theme.setHeight(instance.getHeight());
            Theme.createFont();
        }
        graphics = g;
    }
}
