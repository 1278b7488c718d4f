package unnamed;

import java.util.Stack;

public final class ScreenStack {

    private Stack screens;
    private static ScreenStack instance;
    private PageView current;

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
                top.keyHandler.combine(-102, screen.type);
            } else if (top.type == 37 && screen.type != 37) {
                top.keyHandler.combine(-102, screen.type);
            }
        }
        int index;
        if (screen.type >= 10) {
            index = -1;
            for (int i = screens.size() - 1; i >= 0; --i) {
                final PageView canvasHost;
                if ((canvasHost = (PageView) screens.elementAt(i)).type == screen.type) {
                    index = i;
                    // the replaced screen gives up its pager
                    if (screen.type == 37) {
                        releaseScreen(canvasHost);
                    }
                    break;
                }
                if (canvasHost.type == 55) {
                    break;
                }
            }
        } else {
            index = 0;
        }
        final int n = index;
        if (n == -1) {
            screens.push(screen);
            if (screens.size() > 1) {
                // remember the covered screen, or drop it when the new one takes its place
                if (top.type != 20 && screen.type != 55 && (top.type != 39 || screen.type != 55)) {
                    current = top;
                } else {
                    screens.removeElementAt(screens.size() - 2);
                }
            }
        } else if (n >= 0 && n < screens.size()) {
            screens.setElementAt(screen, n);
            for (int i = screens.size() - n - 1; i > 0; --i) {
                final PageView canvasHost;
                if ((canvasHost = (PageView) screens.pop()).type == 37) {
                    releaseScreen(canvasHost);
                }
                if (current == null) {
                    current = canvasHost;
                } else {
                    canvasHost.release();
                }
            }
        }
        if (screen.type != 18) {
            MenuPanel.clearBusy(false);
        }
        screen.needsRedraw = true;
    }

    private static void releaseScreen(final PageView screen) {
        final ChapterPage chapterPage;
        if (screen.keyHandler != null && (chapterPage = (ChapterPage) screen.keyHandler) != null && chapterPage.pager != null) {
            chapterPage.pager.releaseLayout();
            chapterPage.pager.releaseBuffers();
            chapterPage.pager = null;
        }
    }

    public final void pop(final Object o) {
        if (screens.size() > 1) {
            current = (PageView) screens.peek();
            PageView canvasHost;
            if ((canvasHost = (PageView) screens.elementAt(screens.size() - 2)) != null && (canvasHost.type == 39 || canvasHost.type == 37)) {
                ((ChapterPage) canvasHost.keyHandler).onEnter(-10);
            }
            if (o != null && o instanceof String[]) {
                final ContentPage request;
                (request = ItemFactory.create(canvasHost.type, canvasHost.type, (String[]) o)).screen = canvasHost;
                request.onEnter(-10);
                if (request.loading) {
                    return;
                }
            }
            canvasHost.loadResources();
            screens.pop();
            if (current != null && (canvasHost.width & PageView.sharedCount) != 0) {
                if (canvasHost.type != 36) {
                    canvasHost.clearItems();
                }
                canvasHost.handleKey(42);
            }
            canvasHost.needsRedraw = true;
            if (canvasHost.overlayVisible) {
                MenuPanel.setDialogShown(true);
            }
        }
    }

    public final PageView getCurrent() {
        return this.current;
    }

    public final void setCurrent(final PageView current) {
        this.current = current;
    }

    public final PageView peekTop() {
        if (screens.isEmpty()) {
            return null;
        }
        return (PageView) screens.peek();
    }

    static {
        instance = new ScreenStack();
    }
}
