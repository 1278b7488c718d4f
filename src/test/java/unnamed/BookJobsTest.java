package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J7, J8: a book's details with its cover and full intro; favourite, flower and update notices. */
@RunWith(InEmulator.class)
public class BookJobsTest {
    /**
     * Text of the top page's item at index, as Client.text gives it.
     */
    static String item(int index) {
        return Client.text((UiItem) Client.top().getItems().elementAt(index));
    }

    /** What the server or the client says after the update-notice button is pressed. */
    static String said(String button) {
        // Assumes the book with notices is 《青石巷·续》, id 1002, which the test opens below.
        return button.equals("预订更新") ? "预订成功,《青石巷·续》更新时将通知您" : "取消预订更新成功";
    }

    /** J7: a book row opens its details with the cover fetched; [查看简介] opens the full intro. */
    @Test
    public void detailFetchesTheCoverAndOpensTheFullIntro() {
        Client.ready();
        // Opens the home page so that the book row can be selected.
        ItemFactory.create(0, Client.top().type, null).onEnter(1);
        Client.select("青石巷");
        Client.await("[查看简介]");
        assertEquals(15, Client.top().type);
        assertTrue(Client.texts().indexOf("[字数] 223字  共3章") > 0);
        UiItem cover = (UiItem) Client.top().getItems().elementAt(0);
        assertNotNull("cover", cover.image);
        assertEquals(48, cover.image.getWidth());
        // the mark (9) counts half stars: four full stars and a half
        assertEquals("/star_full.png", ((UiItem) Client.top().getItems().elementAt(4)).imageSpec[0]);
        assertEquals("/star_half.png", ((UiItem) Client.top().getItems().elementAt(5)).imageSpec[0]);
        Client.select("[查看简介]");
        Client.await("一条老巷等待回信的温柔故事。");
        assertEquals(24, Client.top().type);
        assertEquals("简介", Client.top().title);
    }

    /** J8: 收藏, 送花 and the update-notice button; the refreshed page and the bookshelf show the server's state. */
    @Test
    public void favouriteFlowerAndUpdateNoticesChangeTheServersCounts() {
        Client.ready();
        ItemFactory.create(15, Client.top().type, new String[] {null, "1002"}).onEnter(1);
        Client.await("[查看简介]");
        // The counts are read first, so the checks hold whatever counts earlier runs left on the
        // server.
        int favourites = Integer.parseInt(item(9)), flowers = Integer.parseInt(item(11));
        Client.menu("收藏");
        Client.waitIdle();
        assertTrue(Client.shown(), Client.shown().indexOf("收藏成功,请进入书架-收藏查看") >= 0);
        assertEquals(String.valueOf(favourites + 1), item(9));
        Client.menu("送花");
        Client.waitIdle();
        assertTrue(Client.shown(), Client.shown().indexOf("送花成功") >= 0);
        assertFalse("the toast is drawn, and so goes after its time", MenuPanel.isToastVisible());
        assertEquals(String.valueOf(flowers + 1), item(11));
        // The button may start in either state. It is toggled twice, so it ends as it was found.
        String notice = item(15), other = notice.equals("预订更新") ? "取消预订" : "预订更新";
        Client.select(notice);
        Client.waitIdle();
        assertTrue(Client.shown(), Client.shown().indexOf(said(notice)) >= 0);
        assertEquals(other, item(15));
        Client.select(other);
        Client.waitIdle();
        assertTrue(Client.shown(), Client.shown().indexOf(said(other)) >= 0);
        assertEquals(notice, item(15));
        // The bookshelf opened with action 4 is expected to list 青石巷·续 first.
        ItemFactory.create(1, 4, null).onEnter(4);
        Client.await("作者：");
        assertEquals("青石巷·续", item(0));
        // another book's details opened over these (from the end-of-book list) leave this book's flower count
        ItemFactory.create(15, Client.top().type, new String[] {null, "1001"}).onEnter(1);
        Client.await("[查看简介]");
        flowers = Integer.parseInt(item(11));
        Client.select("在线阅读");
        Client.select("第三章 回信");
        // Two presses of 9 reach the chapter's end, where the end-of-book list offers 星海归途.
        Client.press('9');
        Client.press('9');
        Client.select("星海归途");
        Client.await("[查看简介]");
        // Three backs leave 星海归途's details and the reading screens, and uncover 青石巷's details.
        for (int i = 0; i < 3; i++) {
            Client.press(Client.RIGHT_SOFT);
        }
        Client.menu("送花");
        Client.waitIdle();
        // The flower must go to the uncovered 青石巷, not to the book opened over it.
        assertEquals("青石巷", Client.top().title);
        assertEquals(String.valueOf(flowers + 1), item(11));
    }
}
