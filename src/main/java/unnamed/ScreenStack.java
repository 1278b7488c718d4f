/*
 * Single shared stack of PageView screens; the MIDlet loop shows whatever peekTop returns. push
 * loads the new screen's resources and tells a covered reader screen (type 39 or 37) that it is
 * leaving. It then appends the new screen or puts it in place of an existing one, popping
 * everything above. pop returns to the screen below, optionally rebuilding it from new parameters.
 * Only one displaced screen is kept in pendingRelease; further screens removed in the same push
 * get release() right away.
 */
package unnamed;

import java.util.Stack;

public final class ScreenStack {

    private Stack screens;
    private static ScreenStack instance;
    /**
     * At most one covered or removed screen, kept for later release through the getter and setter.
     */
    private PageView pendingRelease;

    private ScreenStack() {
        this.screens = new Stack();
    }
    
    public static ScreenStack getInstance() {
        return instance;
    }
    
    /**
     * Pushes a screen. A screen with a type below 10 takes the bottom place of the
     * stack, one whose type is already stacked takes that place; in both cases the
     * screens above it are removed.
     */
    public final void push(final PageView screen) {
        screen.loadResources();
        final PageView top;
        if ((top = peekTop()) != null && top.keyHandler != null) {
            if (top.type == 39 && screen.type != 39) {
                // Key -102 with the incoming screen's type lets the reader page react to being
                // covered by a different kind of screen.
                top.keyHandler.handleKey(-102, screen.type);
            } else if (top.type == 37 && screen.type != 37) {
                top.keyHandler.handleKey(-102, screen.type);
            }
        }
        int index;
        if (screen.type >= 10) {
            index = -1;
            // The search runs from the top down and stops at the first type-55 screen, so
            // same-type screens beneath it are never reused.
            for (int i = screens.size() - 1; i >= 0; --i) {
                final PageView stacked;
                if ((stacked = (PageView) screens.elementAt(i)).type == screen.type) {
                    index = i;
                    // the replaced screen gives up its pager
                    if (screen.type == 37) {
                        releaseScreen(stacked);
                    }
                    break;
                }
                if (stacked.type == 55) {
                    break;
                }
            }
        } else {
            index = 0;
        }
        // Also reached when the stack is empty; in that case nothing is covered.
        if (index == -1) {
            screens.push(screen);
            if (screens.size() > 1) {
                // remember the covered screen, or drop it when the new one takes its place
                if (top.type != 20 && screen.type != 55 && (top.type != 39 || screen.type != 55)) {
                    pendingRelease = top;
                } else {
                    screens.removeElementAt(screens.size() - 2);
                }
            }
        } else if (index >= 0 && index < screens.size()) {
            screens.setElementAt(screen, index);
            // Pops size - index - 1 screens; with four stacked and index 1, the screens at 3 and 2
            // go. The first becomes pendingRelease if that is empty, and the rest are released at
            // once.
            for (int i = screens.size() - index - 1; i > 0; --i) {
                final PageView removed;
                if ((removed = (PageView) screens.pop()).type == 37) {
                    releaseScreen(removed);
                }
                if (pendingRelease == null) {
                    pendingRelease = removed;
                } else {
                    removed.release();
                }
            }
        }
        if (screen.type != 18) {
            MenuPanel.clearBusy(false);
        }
        screen.needsRedraw = true;
    }

    /**
     * Casts keyHandler to ChapterPage, so it may only be called for screens whose handler is one.
     * It frees the pager's layout and buffers and drops the pager.
     */
    private static void releaseScreen(final PageView screen) {
        final ChapterPage chapterPage;
        if (screen.keyHandler != null && (chapterPage = (ChapterPage) screen.keyHandler) != null && chapterPage.pager != null) {
            chapterPage.pager.releaseLayout();
            chapterPage.pager.releaseBuffers();
            chapterPage.pager = null;
        }
    }

    /**
     * Does nothing with fewer than two screens. A reader screen below is re-entered with -10
     * before anything else.
     */
    public final void pop(final Object params) {
        if (screens.size() > 1) {
            pendingRelease = (PageView) screens.peek();
            PageView below;
            if ((below = (PageView) screens.elementAt(screens.size() - 2)) != null && (below.type == 39 || below.type == 37)) {
                ((ChapterPage) below.keyHandler).onEnter(-10);
            }
            if (params != null && params instanceof String[]) {
                final ContentPage page;
                (page = ItemFactory.create(below.type, below.type, (String[]) params)).screen = below;
                page.onEnter(-10);
                // If the rebuilt page is still loading, the method returns before popping, and the
                // top screen stays visible.
                if (page.loading) {
                    return;
                }
            }
            below.loadResources();
            screens.pop();
            // The screen below is refreshed with key 42 when its listBit overlaps the shared
            // changedLists mask. Type 36 keeps its items while being refreshed.
            if (pendingRelease != null && (below.listBit & PageView.changedLists) != 0) {
                if (below.type != 36) {
                    below.clearItems();
                }
                below.handleKey(42);
            }
            below.needsRedraw = true;
            if (below.overlayVisible) {
                MenuPanel.setDialogShown(true);
            }
        }
    }

    public final PageView getPendingRelease() {
        return this.pendingRelease;
    }

    public final void setPendingRelease(final PageView pendingRelease) {
        this.pendingRelease = pendingRelease;
    }

    public final PageView peekTop() {
        // Null on an empty stack; the MIDlet loop then just sleeps.
        if (screens.isEmpty()) {
            return null;
        }
        return (PageView) screens.peek();
    }

    static {
        instance = new ScreenStack();
    }
}
