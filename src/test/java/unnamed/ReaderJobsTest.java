package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J9-J13: the table of contents, reading a text chapter, bookmarks, the end of a book and a comic chapter. */
@RunWith(InEmulator.class)
public class ReaderJobsTest {
    /** The page the comic viewer shows, once it shows one (not loading). */
    static int comicPage() {
        // Polls every 100 ms until WAIT. A page counts only once the viewer has a pager and its
        // overlay is not loading.
        for (long end = System.currentTimeMillis() + Client.WAIT; ; Client.sleep(100)) {
            ChapterPage page = Client.top().type == 37 ? (ChapterPage) Client.top().keyHandler : null;
            if (page != null && page.pager != null && page.pager.getPageCount() >= 0
                    && !((ReaderMenu) Client.field(ChapterPage.class, page, "overlay")).loading) {
                return page.pager.getCurrentPage();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no comic page on screen " + Client.top().type);
            }
        }
    }

    /** J9: the read button opens the table of contents; a chapter row opens the chapter. */
    @Test
    public void contentsListTheVolumesAndOpenAChapter() {
        Client.ready();
        ItemFactory.create(15, Client.top().type, new String[] {null, "1001"}).onEnter(1);
        Client.select("在线阅读");
        Client.await("[目录]");
        assertEquals(26, Client.top().type);
        // startsWith pins the title line as the first line.
        assertTrue(Client.texts(), Client.texts().startsWith("青石巷\n最新章节:\n正文 第三章 回信(2024-01-12更)\n"));
        assertTrue(Client.texts(), Client.texts().endsWith("[目录]\n正文\n    第一章 雨夜\n    第二章 怀表\n    第三章 回信\n"));
        Client.select("第二章 怀表");
        Client.await("怀表背面刻着一行小字：巷尾第三棵槐树。");
        assertEquals(39, Client.top().type);
    }

    /** J10: page through, next and previous chapter, 跳转 to a page, key # and 夜间/白天. */
    @Test
    public void readerPagesChaptersJumpsAndSwitchesFontAndNightMode() {
        Client.contents("1001", "青石巷", "1");
        Client.select("第一章 雨夜");
        Client.await("1/2");
        assertTrue(Client.texts().indexOf("傍晚的雨落在青石巷里。") > 0);
        // '9' pages on; after the last page it opens the next chapter at its first page, as the
        // "1/2" before 第二章 shows.
        Client.press('9');
        Client.await("2/2");
        assertTrue(Client.texts().indexOf("他递给她一只停了的怀表") > 0);
        Client.press('9');
        Client.await("怀表背面刻着一行小字");
        assertTrue(Client.texts().indexOf("1/2\n\n第二章 怀表") > 0);
        // '7' goes back a chapter.
        Client.press('7');
        Client.await("傍晚的雨落在青石巷里。");
        // 跳转 asks for a page number: '2' is typed and the left soft key confirms.
        Client.menu("跳转");
        Client.press('2');
        Client.press(Client.LEFT_SOFT);
        Client.await("他递给她一只停了的怀表");
        assertTrue(Client.texts().indexOf("2/2\n\n第一章 雨夜") > 0);
        // '#' toggles the stored font size to "1" and back to "0". Settings persist in the shared
        // emulator, so the test leaves them as it found them.
        Client.press('#');
        Client.waitIdle();
        assertEquals("1", RecordStoreManager.getInstance().getUserProfile().fontSize);
        Vector items = Client.top().getItems();
        // The text item just after the first key index takes the large font.
        assertSame(Theme.largeFont, ((TextItem) items.elementAt(Client.top().keyIndexes[0] + 1)).font);
        Client.press('#');
        Client.waitIdle();
        assertEquals("0", RecordStoreManager.getInstance().getUserProfile().fontSize);
        // 夜间 and 白天 set the colour scheme to 1 and 0 and the stored reading mode to "1" and "0";
        // the test switches back.
        Client.menu("夜间");
        Client.waitIdle();
        assertEquals(1, Theme.colorScheme);
        assertEquals("1", RecordStoreManager.getInstance().getUserProfile().readingMode);
        Client.menu("白天");
        Client.waitIdle();
        assertEquals(0, Theme.colorScheme);
        assertEquals("0", RecordStoreManager.getInstance().getUserProfile().readingMode);
    }

    /** J11: 书签 while reading: the server's bookmark name in the toast, then the bookshelf lists it. */
    @Test
    public void bookmarkWhileReadingReachesTheBookshelf() {
        Client.contents("1001", "青石巷", "1");
        Client.select("第三章 回信");
        Client.await("1/2");
        Client.menu("书签");
        Client.waitIdle();
        assertTrue(Client.shown(), Client.shown().indexOf("您已成功将\"第三章 回信\"设为书签，请进入书架-书签查看") >= 0);
        ItemFactory.create(1, 1, null).onEnter(1);
        Client.await("我的书签");
        assertTrue(Client.texts(), Client.texts().indexOf("我的书签\n青石巷\n第三章 回信\n") > 0);
    }

    /** J12: paging on from the last page of the last chapter opens the recommendations (view 55). */
    @Test
    public void pagingOnAfterTheLastPageShowsRecommendations() {
        Client.contents("1001", "青石巷", "1");
        Client.select("第三章 回信");
        Client.await("1/2");
        // The third chapter is the last: past its last page comes the end note, and one more '9'
        // opens the recommendations.
        Client.press('9');
        Client.await("更多精彩图书");
        Client.press('9');
        Client.await("猜你喜欢");
        assertEquals(55, Client.top().type);
        assertEquals("更多精彩图书", Client.top().title);
        assertTrue(Client.texts(), Client.texts().indexOf("您已读完《青石巷》全本,欢迎阅读更多精彩图书.") > 0);
        assertTrue(Client.texts(), Client.texts().indexOf("猜你喜欢\n剑出寒山\n星海归途\n青石巷·续\n") > 0);
    }

    /** J13: a comic chapter in the paged viewer: keys, 跳转, the end panel, and 结束阅读 back to the contents. */
    @Test
    public void comicChapterPagesToItsEndAndLeavesToTheContents() {
        Client.contents("2001", "小猫阿吉", "2");
        PageView contents = Client.top();
        Client.select("第1话 新家");
        // Pages count from 0, so the four pages are 0 to 3.
        assertEquals(0, comicPage());
        assertEquals(4, ((ChapterPage) Client.top().keyHandler).pager.getPageCount());
        Client.press(Client.DOWN);
        assertEquals(1, comicPage());
        Client.press(Client.DOWN);
        assertEquals(2, comicPage());
        // 跳转 takes a page number from 1: typing '1' shows page 0.
        Client.menu("跳转");
        Client.press('1');
        Client.press(Client.LEFT_SOFT);
        assertEquals(0, comicPage());
        for (int i = 1; i < 4; i++) {
            Client.press(Client.DOWN);
            assertEquals(i, comicPage());
        }
        // DOWN on the last page (3) shows the end panel.
        Client.press(Client.DOWN);
        Client.await("[推荐您接着看]");
        assertTrue(Client.texts(), Client.texts().indexOf("下一集\n第2话 鱼干\n结束阅读") > 0);
        Client.select("结束阅读");
        Client.await("最近阅读:");
        // 结束阅读 returns to the very contents screen, which now shows the chapter under 最近阅读.
        assertSame(contents, Client.top());
        assertTrue(Client.texts(), Client.texts().indexOf("最近阅读:\n第1话 新家\n") > 0);
    }
}
