package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: the splash, sign-in through authenticate4, and the books home page; a version that must be installed stops sign-in. */
@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void startSignsInAndLandsOnTheBooksHome() throws Exception {
        Client.ready();
        String[] update = (String[]) Client.records("UP").get(0);
        // A newer version that must be installed stops sign-in at the upgrade question.
        update[1] = "1.0.1";
        update[4] = "1";
        try {
            Client.clearShown();
            ItemFactory.create(18, 18, null).onEnter(0);
            Client.awaitShown("|新版本修复了已知问题,是否升级?");
        } finally {
            update[1] = "1.0.0";
            update[4] = "0";
            // Restoring the record and clearing the dialog lets the later sign-ins run normally.
            MenuPanel.clearBusy(false);
        }
        // a later sign-in whose advert has no text: the lines after it (the coupons) still show, and none twice
        String[] ad = (String[]) Client.records("AD").get(0);
        String text = ad[1];
        ad[1] = "";
        try {
            ItemFactory.create(18, 18, null).onEnter(0);
            Client.await("编辑推荐");
            // The coupon amount still shows although the advert line before it is empty.
            assertTrue(Client.texts(), Client.texts().indexOf("12.50元") > 0);
            Vector items = Client.top().getItems();
            for (int i = 0; i < items.size(); i++) {
                // lastIndexOf equal to i means no item appears twice.
                assertEquals(i, items.lastIndexOf(items.elementAt(i)));
            }
        } finally {
            ad[1] = text;
        }
        // what the MIDlet's startApp does
        ItemFactory.create(18, 18, null).onEnter(0);
        // Right after onEnter the created screen is still on top; the home page replaces it once
        // loaded.
        assertEquals(18, Client.top().type);
        Client.await("编辑推荐");
        assertEquals(0, Client.top().type);
        assertEquals("首页", ((NavigationItem) Client.top().getFooterBar().getItems().firstElement()).text);
    }
}
