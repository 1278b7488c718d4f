package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of the UI items as the screens build them: a search result's description highlights a
 * term that runs over three of its lines piece by piece (TextItem), and the shortcut tips shown
 * after sign-in follow a drag of their scroll bar as far as the finger went (MenuPanel).
 */
@RunWith(InEmulator.class)
public class UiItemRulesTest {
    @Test
    public void aSearchTermOverThreeLinesIsHighlightedPieceByPiece() throws Exception {
        // The term is long enough that its match in the description runs over three lines.
        String term = "的信。一条老巷等待回信的温柔故事";
        Client.ready();
        ItemFactory.create(19, 11, null).onEnter(11);
        Client.await("名家搜索");
        Client.select("请输入关键字");
        Client.type(term);
        Client.select("搜索");
        try {
            Client.await("温柔故事");
            Vector items = Client.top().getItems();
            TextItem description = null;
            // The last TextItem on the screen is taken as the description.
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) instanceof TextItem) {
                    description = (TextItem) items.elementAt(i);
                }
            }
            assertEquals(3, ((String[]) Client.field(TextItem.class, description, "lines")).length);
            // each line's piece: x, line offset, width, start and length in the term
            int[] spans = (int[]) Client.field(TextItem.class, description, "highlightSpans");
            StringBuffer drawn = new StringBuffer();
            // Five ints per piece, with start and length at offsets 3 and 4; joined in order the
            // pieces must rebuild the whole term, none missed or repeated.
            for (int i = 0; i < spans.length; i += 5) {
                drawn.append(term.substring(spans[i + 3], spans[i + 3] + spans[i + 4]));
            }
            assertEquals(term, drawn.toString());
        } finally {
            // The search stores the term among the hot words (column 2 of "S"); removing it keeps
            // the list as later tests expect.
            for (Iterator hot = Client.records("S").iterator(); hot.hasNext();) {
                if (term.equals(((String[]) hot.next())[2])) {
                    hot.remove();
                }
            }
        }
    }

    @Test
    public void theTipsListFollowsADragOfItsScrollBarAsFarAsTheFingerWent() {
        Client.ready();
        // signing in again shows the shortcut tips over the books home
        ItemFactory.create(18, 18, null).onEnter(0);
        Client.await("编辑推荐");
        assertTrue(MenuPanel.isBusy() && MenuPanel.getMode() == 4);
        // Three pixels from the right edge, where the scroll bar is, and 50 above the bottom.
        int x = Theme.screenWidth - 3, y = Theme.screenHeight - 50;
        // three short moves end where one move of the same distance does
        dragThumb(x, y, new int[] {5, 10, 15});
        int stepped = ((Integer) Client.field(MenuPanel.class, null, "topIndex")).intValue();
        dragThumb(x, y, new int[] {15});
        assertTrue(stepped > 0);
        assertEquals(Client.field(MenuPanel.class, null, "topIndex"), new Integer(stepped));
        scrollUp();
        Client.press(Client.RIGHT_SOFT);
        assertTrue(!MenuPanel.isBusy());
    }

    /** Presses the list's scroll bar at (x, y) with the list at its top, moves it down by each distance in turn, and lets go. */
    static void dragThumb(int x, int y, int[] moves) {
        // Each drag starts with the list at its top, so both drags are compared from the same
        // place.
        scrollUp();
        Client.waitIdle();
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.pointerPressed(x, y);
        for (int i = 0; i < moves.length; i++) {
            canvas.pointerDragged(x, y + moves[i]);
        }
        canvas.pointerReleased(x, y + moves[moves.length - 1]);
    }

    static void scrollUp() {
        // Six UP presses are taken as enough to bring the tips list back to its top.
        for (int i = 0; i < 6; i++) {
            Client.press(Client.UP);
        }
    }
}
