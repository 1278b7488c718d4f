package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J20-J23: comments, recommending and gifting, feedback, messages, gift lists and spending history. */
@RunWith(InEmulator.class)
public class SocialJobsTest {
    /** J20: a book's comments from its detail menu; vote one up and down; post one and see it after a refresh. */
    @Test
    public void commentsAreReadVotedAndPosted() throws Exception {
        // one comment's time is a date alone
        Object comment = ((List) Client.server("comments")).get(2);
        // Reflection sets the third comment's time to a date alone; the old value goes back once
        // the detail has shown it.
        java.lang.reflect.Field time = comment.getClass().getDeclaredField("time");
        time.setAccessible(true);
        Object was = time.get(comment);
        time.set(comment, "2024-02-12");
        Client.ready();
        ItemFactory.create(15, 15, new String[] {"-99", "1001"}).onEnter(1);
        Client.await("怀表那一段看哭了。");
        Client.menu("评论");
        Client.await("评论总数:3条");
        Client.select("结尾有点仓促。");
        Client.await("2024-02-12");
        time.set(comment, was);
        // Each vote raises the shown count by one: 顶(1) to 顶(2), 驳(2) to 驳(3).
        Client.select("顶(1)");
        Client.await("顶(2)");
        Client.select("驳(2)");
        Client.await("驳(3)");
        Client.press(Client.RIGHT_SOFT);
        // Going back keeps the raised count on the list.
        Client.await("驳(3)");
        Client.press(Client.LEFT_SOFT);
        Client.select("按ok键编辑评论内容");
        Client.type("巷子里的钟声写得真好。");
        Client.press(Client.LEFT_SOFT);
        // The new comment is not listed until '*' refreshes, so the total reads 3 before and 4
        // after.
        Client.await("评论总数:3条");
        Client.press('*');
        Client.await("巷子里的钟声写得真好。");
        assertTrue(Client.texts().indexOf("评论总数:4条") >= 0);
    }

    /** J21: recommend a book, gift one (the unpaid order is refused), send feedback, recommend the client. */
    @Test
    public void recommendationsGiftsAndFeedbackAreSent() throws Exception {
        // The server's own list of requests; its last element is always the latest one sent.
        List sent = (List) Client.server("sent");
        Client.ready();
        ItemFactory.create(15, 15, new String[] {"-99", "1004"}).onEnter(1);
        Client.menu("推荐");
        Client.select("输入手机号码");
        Client.type("13912345678");
        Client.select("请输入您的留言");
        Client.type("这本书值得一读。");
        Client.press(Client.LEFT_SOFT);
        Client.await("[查看简介]");
        // A book recommendation carries number, message and content id in that order.
        assertArrayEquals(new String[] {"recommendedContent", "13912345678", "这本书值得一读。", "1004", null}, (String[]) sent.get(sent.size() - 1));
        Client.menu("赠书");
        Client.select("输入手机号码");
        Client.type("13712345678");
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        // The unpaid gift order is refused as a toast while the dialog's fee text stays on screen.
        assertEquals("订购未成功:尚未付费。", Client.field(MenuPanel.class, null, "toastText"));
        assertTrue(Client.texts().indexOf("赠送《星海归途》给好友,资费2.00元,由您支付.") >= 0);
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.LEFT_SOFT);
        Client.menu("反馈");
        Client.select("点ok键进入输入您的建议");
        Client.type("希望增加书签分组。");
        Client.press(Client.LEFT_SOFT);
        Client.await("[查看简介]");
        assertArrayEquals(new String[] {"feedback", "希望增加书签分组。"}, (String[]) sent.get(sent.size() - 1));
        ItemFactory.create(3, 15, null).onEnter(4);
        Client.await("最新消息：");
        Client.menu("分享");
        Client.select("输入手机号码");
        Client.type("13612345678");
        Client.press(Client.LEFT_SOFT);
        Client.await("最新消息：");
        // Sharing the client sends an empty message and no content id.
        assertArrayEquals(new String[] {"recommendedService", "13612345678", "", null, null}, (String[]) sent.get(sent.size() - 1));
    }

    /** J22: the message list; read an update notice, cancel the book's reservation from it; delete one message, clear all. */
    @Test
    public void messagesAreReadDeletedAndCleared() throws Exception {
        Client.ready();
        // the last message's time is a date alone
        String[] welcome = (String[]) Client.records("G").get(3);
        String time = welcome[5];
        welcome[5] = "2024-02-01";
        try {
            ItemFactory.create(3, 3, null).onEnter(4);
            // the last row wraps only beside its icon, and the page is as high as its lines
            Client.focus("欢迎使用手机阅读，祝阅读愉快。");
        } finally {
            welcome[5] = time;
        }
        NavigationItem row = (NavigationItem) Client.top().focusedItem;
        // The last row's bottom is the content height: no space is left below the last line.
        assertEquals(row.top + row.height, Client.top().contentHeight);
        // a row that wraps starts its first line beside the icon and loses no character
        Client.focus("您预订的《青石巷·续》已更新至第二章");
        row = (NavigationItem) Client.top().focusedItem;
        String[] lines = (String[]) Client.field(NavigationItem.class, row, "lines");
        // The two lines joined give the whole text back, so wrapping drops no character.
        assertEquals(row.text, lines[0] + lines[1]);
        // The first line plus the icon fits in the row width.
        assertTrue(lines[0], row.iconWidth + row.font.stringWidth(lines[0]) <= row.width);
        Client.press(Client.FIRE);
        Client.select("青石巷·续");
        Client.select("预订更新");
        Client.await("取消预订");
        Client.press(Client.RIGHT_SOFT);
        Client.select("取消预订");
        Client.select("青石巷·续");
        Client.await("预订更新");
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        Client.await("最新消息：2/4条");
        Client.focus("好友向您推荐《剑出寒山》");
        Client.menu("删除");
        Client.press(Client.LEFT_SOFT);
        Client.await("最新消息：");
        assertTrue(Client.texts().indexOf("剑出寒山") < 0);
        Client.menu("清空");
        Client.press(Client.LEFT_SOFT);
        Client.await("暂无最新消息");
    }

    /** J23: books received and given, the full received list, and spending history picked by month. */
    @Test
    public void giftListsAndSpendingByMonth() {
        Client.ready();
        ItemFactory.create(3, 3, null).onEnter(4);
        Client.await("最新消息：");
        Client.press('3');
        Client.await("赠送者:13900002222");
        assertTrue(Client.texts().indexOf("获赠者:13600004444") >= 0);
        Client.select("更多>>");
        Client.await("赠送者:13900002222");
        assertEquals("我获赠的书", Client.top().title);
        Client.press(Client.RIGHT_SOFT);
        Client.press('3');
        Client.await("本消费记录仅供参考");
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.add(Calendar.DATE, -40);
        Client.menu("查询");
        // Months between now and 40 days back, with one press of key code -3 per month; e.g. 5
        // January back to 26 November is 1*12 + 0 - 10 = 2 presses.
        for (int i = (now.get(Calendar.YEAR) - then.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - then.get(Calendar.MONTH); i > 0; i--) {
            Client.press(-3);
        }
        Client.press(Client.LEFT_SOFT);
        Client.await("武侠书包");
        // The month 40 days back is the one that lists this package purchase.
        assertTrue(Client.texts().indexOf("类型：包月\n金额：5.00元\n(其中书券1.00元)") >= 0);
    }
}
