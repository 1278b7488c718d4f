package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Billing stays with the server: unpaid content shows only the 资费 page, and an unpaid order is refused. */
@RunWith(InEmulator.class)
public class BillingRulesTest {
    @Test
    public void aChargedChapterShowsTheFeePageAndItsOrderIsRefused() throws Exception {
        // 2002's second episode is charged; no test makes 2002 paid
        Client.contents("2002", "少年铁拳", "2");
        Client.clearShown();
        Client.select("擂台");
        Client.await("为收费章节");
        assertEquals(20, Client.top().type);
        assertEquals("|", Client.shown());
        Client.select("订购本章");
        Client.awaitShown("订购未成功:尚未付费。");
        Client.waitIdle();
        Vector screens = (Vector) Client.field(ScreenStack.class, ScreenStack.getInstance(), "screens");
        for (int i = 0; i < screens.size(); i++) {
            int type = ((PageView) screens.elementAt(i)).type;
            assertTrue("reader screen " + type, type != 37 && type != 39);
        }
        assertEquals(20, Client.top().type);
    }
}
