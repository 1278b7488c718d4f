package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J14, J15: charged content and its 资费 page; ordering and cancelling a book package. Orders are
 * refused by the server stand-in until the test itself marks the book or package paid.
 */
@RunWith(InEmulator.class)
public class ShopJobsTest {
    @Test
    public void aChargedChapterShowsTheFeePageAndOpensOnlyOnceItsOrderIsPaid() throws Exception {
        // 1003's third chapter is charged; only this test makes 1003 paid
        Client.contents("1003", "剑出寒山", "1");
        Client.select("第三章 客栈");
        // The charged chapter opens the fee page in place of its text.
        Client.await("第三章 客栈为收费章节,0.10元/章.");
        assertEquals(20, Client.top().type);
        assertEquals("资费", Client.top().title);
        assertTrue(Client.texts().indexOf("江南客栈") < 0);
        // Forgetting earlier toasts makes awaitShown wait for this order's reply.
        Client.clearShown();
        Client.select("订购本章(0.10元)");
        Client.awaitShown("订购未成功:尚未付费。");
        Client.waitIdle();
        assertEquals(20, Client.top().type);
        assertTrue(Client.texts().indexOf("江南客栈") < 0);
        // After a refused order no screen of type 37 or 39 may be left anywhere on the stack, not
        // just on top.
        Vector screens = (Vector) Client.field(ScreenStack.class, ScreenStack.getInstance(), "screens");
        for (int i = 0; i < screens.size(); i++) {
            int type = ((PageView) screens.elementAt(i)).type;
            assertTrue("reader screen " + type, type != 37 && type != 39);
        }
        // Only once the book is marked paid does the same order succeed and open the chapter.
        Client.setPaid("1003");
        Client.select("订购本章(0.10元)");
        Client.await("江南客栈里，陆青刚坐下");
        assertEquals(39, Client.top().type);
    }

    @Test
    public void aBookPackageIsOrderedOnlyWhenPaidAndCancelledFromTheShelf() throws Exception {
        Client.ready();
        ItemFactory.create(0, 4, null).onEnter(4);
        Client.select("经典书包");
        Client.await("资费:5.00元/月");
        assertEquals(13, Client.top().type);
        Client.clearShown();
        Client.select("确认订购");
        Client.awaitShown("订购未成功:尚未付费。");
        Client.setPaid("4101");
        Client.select("确认订购");
        Client.awaitShown("订购成功");
        Client.waitIdle();
        assertEquals(13, Client.top().type);
        // Once ordered, the order button no longer shows on the package page.
        assertTrue(Client.texts().indexOf("确认订购") < 0);
        // the bookshelf's 订购 tab lists the package with [退订]
        ItemFactory.create(1, 2, new String[] {"1"}).onEnter(2);
        Client.select("[退订]");
        Client.awaitShown("退订后本书包内的图书将不能免费阅读,确定退订?");
        Client.press(Client.LEFT_SOFT);
        Client.awaitShown("退订成功");
        Client.await("暂无已办理包月书包");
        // a package of catalog type 3 asks to confirm first; unpaid, the order is then refused
        ItemFactory.create(0, 4, null).onEnter(4);
        Client.select("漫画书包");
        Client.await("资费:3.00元/月");
        Client.clearShown();
        Client.select("确认订购");
        Client.awaitShown("本书包订购当日生效,当月扣费(不支持书券支付),确定办理?");
        // Confirming still sends the order, which the server refuses while the package is unpaid.
        Client.press(Client.LEFT_SOFT);
        Client.awaitShown("订购未成功:尚未付费。");
    }
}
