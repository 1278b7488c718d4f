/*
 * Tests drive the client in the emulator by pressing keys, choosing items and awaiting text, then
 * check the top page's type, title, footer tab and item texts. Some tests change the lists
 * returned by Client.records so the server drops a category or a channel. They put each row back
 * in a finally block, so a failed assertion does not leave the changed data for later tests.
 * Helpers here open the home page, read the selected footer tab, read a rank row's number and
 * register a click on a book.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J2-J6 and J26: exit dialog, channel homes and columns, block lists, catalogs, news, refresh. */
@RunWith(InEmulator.class)
public class BrowseJobsTest {
    /** Opens the books home as the menu's 首页 does (this also closes the tips popup shown after sign-in). */
    static void home() {
        Client.ready();
        ItemFactory.create(0, 0, null).onEnter(1);
        Client.await("编辑推荐");
    }

    /**
     * Gives the text of the footer bar's selected tab, which tells which column is open.
     */
    static String footer() {
        TabBar bar = Client.top().getFooterBar();
        return ((NavigationItem) bar.getItems().elementAt(bar.selectedIndex)).text;
    }

    /** The number a rank row of the book shows, such as 1280 for "1280次". */
    static int rankValue(String book) {
        Vector items = Client.top().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof NavigationItem) {
                NavigationItem row = (NavigationItem) items.elementAt(i);
                if (row.texts != null && book.equals(row.text)) {
                    // Every non-digit is stripped from the right-hand text, so "1280次" gives 1280;
                    // only rows with a texts array are rank rows.
                    return Integer.parseInt(row.texts[1].replaceAll("[^0-9]", ""));
                }
            }
        }
        throw new AssertionError("no rank row " + book + ":\n" + Client.texts());
    }

    /** Opens the book's detail (the server counts a click) and goes back. */
    static void clickBook(String book) {
        Client.select(book);
        Client.await("[查看简介]");
        Client.press(Client.RIGHT_SOFT);
        Client.waitIdle();
    }

    @Test
    public void exitDialogAsksAndCancelKeepsTheProgramRunning() {
        home();
        PageView page = Client.top();
        Client.menu("退出");
        assertTrue(MenuPanel.isBusy());
        // The dialog's text is read from MenuPanel's pageText field with no instance; RIGHT_SOFT
        // then cancels, and the same page object must still be on top.
        assertTrue(((String) Client.field(MenuPanel.class, null, "pageText")).startsWith("确定退出手机阅读?"));
        Client.press(Client.RIGHT_SOFT);
        assertFalse(MenuPanel.isBusy());
        assertSame(page, Client.top());
    }

    @Test
    public void headerTabsOpenTheChannelsFooterTabsTheirColumnsAndACategoryPinsAsAColumnUntilTheServerDropsIt() throws Exception {
        home();
        Client.press('3');
        Client.await("免费好书");
        assertEquals("免费", footer());
        Client.press(Client.RIGHT_SOFT);
        Client.await("热门漫画");
        Client.press(Client.RIGHT_SOFT);
        Client.await("精选书包");
        Client.press('3');
        Client.await("名家名作");
        assertEquals("名家", footer());
        home();
        Client.select("都市");
        Client.await("青石巷·续");
        assertEquals("都市", footer());
        home();
        assertEquals("都市", ((NavigationItem) Client.top().getFooterBar().getItems().elementAt(2)).text);
        // the server drops the category: refreshing the pinned column (it is cached) removes it
        List catalogs = Client.records("K");
        Object city = catalogs.remove(2);
        assertEquals("1101", ((String[]) city)[1]);
        try {
            Client.press('3');
            Client.press('3');
            Client.await("青石巷·续");
            // The pinned column is cached, so only a refresh with '*' lets the client see the
            // category is gone; the footer then falls back to 免费 with three tabs.
            Client.press('*');
            Client.await("免费好书");
            assertEquals("免费", footer());
            assertEquals(3, Client.top().getFooterBar().getItems().size());
            home();
            assertEquals("分类", ((NavigationItem) Client.top().getFooterBar().getItems().elementAt(2)).text);
        } finally {
            catalogs.add(2, city);
        }
        // a pinned comics column (request 14) is removed the same way
        Client.press(Client.RIGHT_SOFT);
        Client.press('3');
        Client.select("热血");
        Client.await("少年铁拳");
        Object action = catalogs.remove(6);
        assertEquals("2101", ((String[]) action)[1]);
        // Field 6 of row 12 holds the comics category ids; "2102" alone drops 2101, and the
        // finally block restores "2101,2102".
        String[] list = (String[]) Client.records("L").get(12);
        list[6] = "2102"; // 漫画分类 no longer lists it
        try {
            Client.press('1');
            Client.press('3');
            Client.await("少年铁拳");
            Client.press('*');
            Client.await("漫画分类");
            assertEquals(2, Client.top().getFooterBar().getItems().size());
        } finally {
            catalogs.add(6, action);
            list[6] = "2101,2102";
        }
        // a channel that the server's channel list leaves out opens with its home column alone
        List channels = Client.records("C");
        Object comics = channels.remove(1);
        // Deleting the cached tab list makes the client fetch it again, so the shortened channel
        // list is what it sees.
        RecordStoreManager.getInstance().delete("getCatalogListTab2", true);
        try {
            ItemFactory.create(0, 0, null).onEnter(2);
            Client.await("热门漫画");
            assertEquals(1, Client.top().getFooterBar().getItems().size());
        } finally {
            channels.add(1, comics);
        }
        // listed again, it is fetched again with its columns
        home();
        // With the comics channel listed again, reopening it must fetch its columns and show two
        // footer tabs.
        ItemFactory.create(0, 0, null).onEnter(2);
        Client.await("热门漫画");
        assertEquals(2, Client.top().getFooterBar().getItems().size());
    }

    @Test
    public void moreShowsAllItemsOfTheBlock() {
        home();
        Client.select("更多>>");
        Client.await("图书-首页-编辑推荐");
        assertEquals(11, Client.top().type);
        assertTrue(Client.texts().indexOf("青石巷\n剑出寒山\n星海归途\n青石巷·续\n") > 0);
    }

    @Test
    public void packagePageCategoryBooksAndSameSeriesBooks() {
        home();
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        Client.select("经典书包");
        Client.await("资费:5.00元/月");
        assertEquals(13, Client.top().type);
        assertTrue(Client.texts().indexOf("确认订购") > 0 && Client.texts().indexOf("星海归途") > 0);
        home();
        Client.press('1');
        Client.select("武侠");
        Client.await("刀光剑影");
        assertEquals(17, Client.top().type);
        assertTrue(Client.texts().indexOf("剑出寒山") > 0);
        home();
        Client.select("青石巷");
        Client.await("同系列");
        Vector items = Client.top().getItems();
        // Focus moves to each item whose command is (17, 4), so the last such item ends up
        // focused; mode 17 builds a CatalogPage, which FIRE then opens.
        for (int i = 0; i < items.size(); i++) {
            if (((UiItem) items.elementAt(i)).commandType == 17 && ((UiItem) items.elementAt(i)).commandIndex == 4) {
                Client.top().moveTo(i, true);
            }
        }
        Client.press(Client.FIRE);
        Client.await("青石巷·续(免费)");
        assertEquals("同系列", Client.top().title);
    }

    @Test
    public void newsItemShowsItsTextAndLinksTheNextOne() {
        home();
        Client.select("经典书包上线");
        Client.await("包月五元");
        assertEquals(23, Client.top().type);
        assertEquals("书讯", Client.top().title);
        Client.select("春季征文开启");
        Client.await("本站春季征文开始报名");
    }

    @Test
    public void refreshByStarOrMenuShowsWhatChangedOnTheServer() {
        home();
        int before = rankValue("星海归途");
        // Opening the book's detail makes the server count a click, so after '*' refreshes the
        // list the shown count must be larger.
        clickBook("星海归途");
        Client.press('*');
        Client.waitIdle();
        assertTrue(rankValue("星海归途") > before);
        // Three RIGHT_SOFT presses reach the rank page; refreshing it from the menu must keep type
        // 2, the RankListPage mode, and show the higher count.
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        Client.await("青石巷·续");
        before = rankValue("青石巷");
        clickBook("青石巷");
        Client.menu("刷新");
        Client.waitIdle();
        assertEquals(2, Client.top().type);
        assertTrue(rankValue("青石巷") > before);
    }
}
