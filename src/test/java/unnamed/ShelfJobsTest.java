package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J16-J19: the bookshelf, rank lists, search, and an author's introduction and works. */
@RunWith(InEmulator.class)
public class ShelfJobsTest {
    /** The extra columns (rank number, value) of the row showing the text. */
    static String columns(String text) {
        // Rows are scanned in screen order and the first NavigationItem whose getText equals the
        // text wins; other item kinds are skipped, so a heading with the same words cannot match.
        Vector items = Client.top().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof NavigationItem && text.equals(((NavigationItem) items.elementAt(i)).getText())) {
                String[] texts = ((NavigationItem) items.elementAt(i)).texts;
                // The two extra columns are joined with one space, e.g. "1." and "120次" give "1.
                // 120次", the shape that the pattern "1\\. \\d+次" accepts.
                return texts[0] + " " + texts[1];
            }
        }
        // The message carries the whole screen text, so a failure shows which rows were there.
        throw new AssertionError("no row " + text + ":\n" + Client.texts());
    }

    @Test
    public void shelfResumesABookAndDeletesAndClearsEntries() throws Exception {
        Client.contents("1001", "青石巷", "1");
        Client.menu("收藏");
        Client.select("第二章 怀表");
        Client.await("怀表背面");
        // The bookmark is added from the reader's menu; the list that follows names each entry as
        // book name plus chapter name.
        Client.menu("书签");
        Client.press('5');
        Client.await("我的书签");
        assertEquals(1, Client.top().type);
        Client.select("青石巷 第二章 怀表");
        Client.await("怀表背面");
        // Choosing the entry reopens the same passage on a screen of type 39.
        assertEquals(39, Client.top().type);
        Client.press('5');
        Client.focus("青石巷 第二章 怀表");
        Client.menu("删除");
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        assertTrue(Client.texts(), Client.texts().indexOf("青石巷 第二章 怀表") < 0);
        // The chapter title still appears later on the screen, so deleting removed only the
        // bookmark entry.
        assertTrue(Client.texts().indexOf("第二章 怀表") > 0);
        // the bookmarks' "更多 >>" list, cleared
        ItemFactory.create(36, 6, new String[] {"1"}).onEnter(6);
        Client.await("第二章 怀表");
        Client.menu("清空");
        Client.press(Client.LEFT_SOFT);
        Client.await("暂无已添加书签");
        // the full reading history (最近阅读, 更多>>): a deleted entry goes, the others stay
        Client.contents("1003", "剑出寒山", "1");
        // Reading one chapter of each book gives the history two entries, 青石巷 read last.
        Client.select("第一章 寒山寺");
        Client.await("寒山终年积雪");
        Client.contents("1001", "青石巷", "1");
        Client.select("第三章 回信");
        Client.await("最后一封信");
        Client.press('5');
        Client.select("更多 >>");
        // The book name is awaited as a whole line, so it cannot match inside 青石巷·续 or a chapter
        // row.
        Client.await("\n青石巷\n");
        Client.focus("第三章 回信");
        Client.menu("删除");
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        // Deleting the focused entry removes the 青石巷 book, while the other book's entry stays.
        assertTrue(Client.texts(), Client.texts().indexOf("青石巷") < 0 && Client.texts().indexOf("第一章 寒山寺") > 0);
        // the 收藏 tab
        ItemFactory.create(1, 4, new String[] {"1"}).onEnter(4);
        Client.await("作者：林远");
        Client.focus("青石巷");
        Client.menu("删除");
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        // The name is newline-bounded again, so the 青石巷·续 row does not count.
        assertTrue(Client.texts(), Client.texts().indexOf("\n青石巷\n") < 0);
        // the 预订 tab, with a reservation made on the book's page
        ItemFactory.create(15, 1, new String[] {"-99", "1002"}).onEnter(1);
        // A reservation is made on the page of 1002, so the 预订 tab has a row to cancel.
        Client.select("预订更新");
        Client.waitIdle();
        ItemFactory.create(1, 3, new String[] {"1"}).onEnter(3);
        Client.await("青石巷·续");
        // Clearing what was shown makes awaitShown match only the toast raised by this cancel.
        Client.clearShown();
        Client.select("[取消预订]");
        Client.awaitShown("取消预订更新成功");
        Client.waitIdle();
        assertTrue(Client.texts(), Client.texts().indexOf("青石巷·续") < 0);
    }

    @Test
    public void rankListsShowTheChosenRankAndItsFullList() throws Exception {
        Client.ready();
        ItemFactory.create(2, 1, null).onEnter(1);
        Client.await("点击榜");
        assertTrue(columns("青石巷"), columns("青石巷").matches("1\\. \\d+次"));
        // the rank times (the tabs under the selectors): 月榜 ranks by the month's figures
        Client.top().moveTo(2, true);
        Client.press(Client.RIGHT);
        Client.waitIdle();
        assertTrue(columns("青石巷·续"), columns("青石巷·续").matches("1\\. \\d+次"));
        Client.press(Client.LEFT);
        Client.waitIdle();
        // the rank type selector: the next type
        Client.focus("点击榜");
        // Opening the type selector and moving down once picks the type after 点击榜; the awaited 鲜花榜
        // and the 朵 unit confirm it.
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.await("鲜花榜");
        Client.waitIdle();
        assertTrue(columns("青石巷"), columns("青石巷").matches("1\\. \\d+朵"));
        assertTrue(columns("青石巷·续"), columns("青石巷·续").matches("2\\. \\d+朵"));
        Client.select("更多>>");
        Client.await("青石巷·续");
        assertEquals(14, Client.top().type);
        assertEquals("图书-都市-鲜花榜-周榜", Client.top().title);
        assertTrue(columns("青石巷"), columns("青石巷").matches("1\\. \\d+朵"));
        // a channel with no categories (the server drops 漫画's, and a new sign-in learns it): its next rank type
        List catalogs = Client.records("K");
        String[] version = (String[]) Client.records("V").get(0);
        Object[] comics = {catalogs.remove(6), catalogs.remove(6)};
        version[1] = "20240302080000";
        try {
            ItemFactory.create(18, 18, null).onEnter(0);
            Client.await("编辑推荐");
            ItemFactory.create(2, 1, null).onEnter(1);
            Client.await("点击榜");
            Client.press('3');
            Client.await("少年铁拳");
            Client.focus("点击榜");
            Client.press(Client.FIRE);
            Client.press(Client.DOWN);
            Client.press(Client.FIRE);
            Client.await("鲜花榜");
            // Any single-digit rank is accepted, since only the value's unit is checked in this
            // channel.
            assertTrue(columns("少年铁拳"), columns("少年铁拳").matches("\\d\\. \\d+朵"));
        } finally {
            // The records go back in their first order, the old timestamp is set, and sign-in is
            // repeated so the catalogs are reloaded; awaiting 都市 shows that the categories are
            // back.
            catalogs.add(6, comics[0]);
            catalogs.add(7, comics[1]);
            version[1] = "20240301080000";
            ItemFactory.create(18, 18, null).onEnter(0);
            Client.await("编辑推荐");
            ItemFactory.create(2, 1, null).onEnter(1);
            Client.await("都市");
        }
    }

    @Test
    public void searchByHotAuthorAndByTypedKeyword() throws Exception {
        Client.ready();
        ItemFactory.create(19, 11, null).onEnter(11);
        Client.await("名家搜索");
        // The first item is the keyword field, which shows its placeholder while empty.
        assertEquals("请输入关键字", Client.text((UiItem) Client.top().getItems().elementAt(0)));
        assertTrue(Client.texts().indexOf("热词搜索\n青石巷") > 0);
        Client.clearShown();
        Client.select("搜索");
        // Searching with the placeholder still in the field is refused with a toast.
        Client.awaitShown("请输入有效关键字");
        Client.select("沈秋");
        Client.await("1项搜索结果");
        assertTrue(Client.texts().indexOf("剑出寒山\n作者:\n沈秋\n") > 0);
        Client.select("请输入关键字");
        Client.type("归途");
        Client.select("搜索");
        Client.await("远航三百年的归途号");
        // A typed keyword finds the book through its description text, shown with its author.
        assertTrue(Client.texts().indexOf("1项搜索结果\n\n星海归途\n作者:\n周行\n") > 0);
    }

    @Test
    public void authorIntroductionAndWorks() {
        Client.ready();
        ItemFactory.create(0, 1, null).onEnter(1);
        Client.select("林远");
        Client.await("[简介]都市作家，擅长写小巷里的日常与温情。");
        assertEquals(32, Client.top().type);
        assertTrue(Client.texts().startsWith("作者介绍\n[姓名]林远\n"));
        assertTrue(Client.texts().endsWith("[作品]\n青石巷\n青石巷·续\n"));
        // the works list that "更多>>" opens for an author of more than ten works
        ItemFactory.create(33, 1, new String[] {"1", "a1", "20", "林远"}).onEnter(1);
        Client.await("青石巷·续");
        assertEquals(33, Client.top().type);
        assertEquals("林远\n青石巷\n青石巷·续\n", Client.texts());
        Client.select("青石巷·续");
        Client.await("[查看简介]");
        assertEquals(15, Client.top().type);
        assertEquals("青石巷·续", Client.top().title);
    }
}
