package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import stubserver.Run;

/**
 * What a test does as the user: presses the phone's keys on the client's canvas, picks menu
 * entries, and reads what the top screen shows. Loaded with the client's own classes (InEmulator).
 */
public class Client {
    /**
     * Key codes as the canvas receives them: negative codes for the soft and navigation keys.
     * Number keys, '*' and '#' are passed as their characters.
     */
    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Milliseconds every wait gives up after: 15000 is 15 seconds.
     */
    static final long WAIT = 15000;

    /**
     * Waits idle first, so the key reaches the page a finished request built and not a screen
     * still loading. Press then release is sent, as one key stroke.
     */
    public static void press(int keyCode) {
        waitIdle();
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    public static PageView top() {
        return ScreenStack.getInstance().peekTop();
    }

    /** The texts of the top screen's items, one a line, with its title first. */
    public static String texts() {
        PageView view = top();
        StringBuffer sb = new StringBuffer();
        // With no screen yet the text is empty, so the waits that poll it keep polling instead of
        // failing.
        if (view == null) {
            return "";
        }
        sb.append(view.title).append('\n');
        Vector items = view.getItems();
        // A view with no item list reads as its title line only.
        for (int i = 0; items != null && i < items.size(); i++) {
            sb.append(text((UiItem) items.elementAt(i))).append('\n');
        }
        return sb.toString();
    }

    static String text(UiItem item) {
        if (item instanceof NavigationItem) {
            return ((NavigationItem) item).getText();
        } else if (item instanceof TitleItem) {
            return ((TitleItem) item).text;
        } else if (item instanceof ButtonWidget) {
            return ((ButtonWidget) item).text;
        } else if (item instanceof ChoiceList) {
            return ((ChoiceList) item).getSelectedText();
        } else if (item instanceof FriendInputItem) {
            return ((FriendInputItem) item).defaultText;
        } else if (item instanceof TextItem) {
            // The wrapped lines are joined with no separator, so a searched sentence still matches
            // when the view broke it across lines.
            String[] all = (String[]) field(TextItem.class, item, "lines");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; all != null && i < all.length; i++) {
                sb.append(all[i]);
            }
            return sb.toString();
        }
        // Items of other kinds add an empty line, which keeps one line per item.
        return "";
    }

    /** Waits until the top screen shows the text; fails with what it shows instead. */
    public static void await(String text) {
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 100 ms; after a match it also waits idle, so the caller acts on a settled
        // screen.
        while (texts().indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                // The screen type is -1 when no screen is up.
                throw new AssertionError("no \"" + text + "\" on screen " + (top() == null ? -1 : top().type) + ":\n" + texts());
            }
            sleep(100);
        }
        waitIdle();
    }

    /** Waits until sign-in has replaced the splash screen and no request is pending. */
    public static void ready() {
        long end = System.currentTimeMillis() + WAIT;
        // Unlike await, this gives up silently after WAIT and only waits idle; a later await
        // reports what is on screen.
        while ((top() == null || top().type == 18) && System.currentTimeMillis() < end) {
            sleep(100);
        }
        waitIdle();
    }

    /** Waits until no request is queued or running and no notice that hides itself (a toast, or a page of mode 3) is up. */
    public static void waitIdle() {
        long end = System.currentTimeMillis() + WAIT;
        // && binds tighter than ||, so a busy panel holds the wait only in mode 3.
        while ((requestsPending() || MenuPanel.isProgressVisible() || MenuPanel.isToastVisible() || MenuPanel.isBusy() && MenuPanel.getMode() == 3) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        // The extra 200 ms is slept even when the loop timed out, so every call costs at least
        // that.
        sleep(200);
    }

    static boolean requestsPending() {
        // Both fields are static, hence the null receiver. A request counts as running while the
        // instance's current is set; no instance means none is running.
        Vector pending = (Vector) field(RequestQueue.class, null, "pending");
        Object queue = field(RequestQueue.class, null, "instance");
        return pending != null && pending.size() > 0 || queue != null && field(RequestQueue.class, queue, "current") != null;
    }

    /**
     * A null from reads a static field. Any reflection failure becomes unchecked, so a renamed
     * field fails the test at once.
     */
    static Object field(Class type, Object from, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(from);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the focus to the item showing the text, as the up/down keys do, and presses fire. */
    public static void select(String text) {
        focus(text);
        press(FIRE);
    }

    /** Moves the focus to the item showing the text, as the up/down keys do. */
    public static void focus(String text) {
        await(text);
        PageView view = top();
        Vector items = view.getItems();
        for (int i = 0; i < items.size(); i++) {
            String shown = text((UiItem) items.elementAt(i));
            // The first focusable item containing the text wins; matching titles and other
            // unfocusable items are skipped.
            if (shown != null && shown.indexOf(text) >= 0 && ((UiItem) items.elementAt(i)).focusable) {
                view.moveTo(i, true);
                return;
            }
        }
        throw new AssertionError("no focusable \"" + text + "\" on screen:\n" + texts());
    }

    /** Opens the popup menu with the left soft key and picks the entry by its number key. */
    public static void menu(String entry) {
        press(LEFT_SOFT);
        ListPanel menu = top().popupMenu;
        UiItem focused = top().focusedItem;
        // The popup's entries are kept per row, indexed by the focused item's index. Row 0 is used
        // when nothing is focused or the index is past the last row.
        NavigationItem[] entries = menu.items[focused != null && focused.index < menu.items.length ? focused.index : 0];
        for (int i = 0; i < entries.length; i++) {
            if (entry.equals(entries[i].getText())) {
                // Entries are picked by number key: the first nine by '1' to '9', the tenth by
                // '0'. For example, i = 2 presses '3'.
                press(i == 9 ? '0' : '1' + i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Types the text into the text box that an input field opened, and presses the box's OK command. */
    public static void type(String text) throws Exception {
        // The text box lives on the Display, not on the canvas's screen stack, so the MIDlet is
        // fetched through its static getInstance to reach the Display.
        MIDlet midlet = (MIDlet) Class.forName(Run.midletClass()).getMethod("getInstance").invoke(null);
        long end = System.currentTimeMillis() + WAIT;
        Displayable shown;
        while (!((shown = Display.getDisplay(midlet).getCurrent()) instanceof InputTextBox)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no text box shown");
            }
            sleep(50);
        }
        InputTextBox box = (InputTextBox) shown;
        box.setString(text);
        // The box's own OK command is passed to its commandAction, as pressing OK would do.
        box.commandAction((Command) field(InputTextBox.class, box, "okCommand"), box);
    }

    /** A field of the content-server stand-in, such as the messages it was sent. */
    public static Object server(String name) throws Exception {
        // Loaded through the system class loader, because the runner set server on the copy of
        // InEmulator that JUnit loaded, not on the emulator's copy this class runs in.
        Object instance = field(ClassLoader.getSystemClassLoader().loadClass("unnamed.InEmulator"), null, "server");
        return field(instance.getClass(), instance, name);
    }

    /** The stand-in's records of one kind (the first field in data.txt): a test that changes them puts them back. */
    public static List records(String kind) throws Exception {
        return (List) ((Map) server("recs")).get(kind);
    }

    /** Opens a book's table of contents as the detail page's read button does. */
    public static void contents(String contentId, String name, String type) {
        ready();
        // ready() first, so top() has a screen whose type can be passed.
        ItemFactory.create(26, top().type, new String[] {"1", contentId, "30", name, type}).onEnter(1);
        await("[目录]");
    }

    /** Marks a book paid in the content-server stand-in: only a test's own call does this. */
    public static void setPaid(String contentId) throws Exception {
        // Reached through the system loader as in server(); setPaid is found on the instance's own
        // class and called reflectively.
        Class server = ClassLoader.getSystemClassLoader().loadClass("unnamed.InEmulator");
        Object instance = field(server, null, "server");
        instance.getClass().getMethod("setPaid", new Class[] {String.class}).invoke(instance, new Object[] {contentId});
    }

    /** The last toast and notice-box texts. */
    static String shown() {
        // Both texts are joined with "|" so one search covers both; an unset field shows as
        // "null".
        return field(MenuPanel.class, null, "toastText") + "|" + field(MenuPanel.class, null, "pageText");
    }

    /**
     * Emptying both before a step keeps awaitShown from matching text left by an earlier step.
     */
    static void clearShown() throws Exception {
        for (String name : new String[] {"toastText", "pageText"}) {
            java.lang.reflect.Field field = MenuPanel.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
    }

    static void awaitShown(String text) {
        // Polls every 50 ms.
        for (long end = System.currentTimeMillis() + WAIT; shown().indexOf(text) < 0; sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" shown: " + shown());
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
