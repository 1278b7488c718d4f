package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J24, J25: settings with the version check, and help. */
@RunWith(InEmulator.class)
public class SettingsJobsTest {
    /** J24: menu 设置; change the reading mode and save it; 恢复默认 and save; check for a new version: none, then one the server was given. */
    @Test
    public void settingsAreSavedRestoredAndTheVersionChecked() throws Exception {
        Client.ready();
        ItemFactory.create(3, 3, null).onEnter(4);
        Client.menu("设置");
        Client.select("白天");
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        assertEquals("1", RecordStoreManager.getInstance().getUserProfile().readingMode);
        Client.select("恢复默认");
        Client.await("白天");
        Client.press(Client.LEFT_SOFT);
        Client.waitIdle();
        assertEquals("0", RecordStoreManager.getInstance().getUserProfile().readingMode);
        Client.select("检查更新");
        Client.waitIdle();
        // With the record as it was, the check finds nothing: the same screen stays on top and no
        // panel is busy.
        assertEquals(10, Client.top().type);
        assertEquals("保存", Client.top().leftLabel);
        assertFalse(MenuPanel.isBusy());
        // The server's update record is edited in place; the finally block puts back version,
        // message and the must-install flag so later tests find no update.
        String[] update = (String[]) Client.records("UP").get(0);
        String message = update[3];
        // Raising the server's version from 1.0.0 to 1.0.1 makes the same check find a new
        // version.
        update[1] = "1.0.1";
        try {
            Client.select("检查更新");
            Client.waitIdle();
            assertTrue(MenuPanel.isBusy());
            assertEquals("新版本修复了已知问题,是否升级?", Client.field(MenuPanel.class, null, "pageText"));
            // RIGHT_SOFT declines the upgrade and the dialog goes, leaving the previous screen on
            // top.
            Client.press(Client.RIGHT_SOFT);
            assertFalse(MenuPanel.isBusy());
            assertEquals(10, Client.top().type);
            // one without a message asks in the client's own words
            update[3] = "";
            Client.select("检查更新");
            Client.waitIdle();
            assertEquals("检测到新版本,是否升级?", Client.field(MenuPanel.class, null, "pageText"));
            Client.press(Client.RIGHT_SOFT);
            // one that must be installed asks with the dialog whose 取消 exits (20)
            update[4] = "1";
            Client.select("检查更新");
            Client.waitIdle();
            assertEquals(20, Client.field(MenuPanel.class, null, "calendarOffset"));
        } finally {
            update[1] = "1.0.0";
            update[3] = message;
            update[4] = "0";
            // Clearing the panel here means a failed assertion leaves no dialog over the next
            // test.
            MenuPanel.clearBusy(false);
        }
    }

    /** J25: menu 帮助 lists the ten topics of /help.txt; the first and the last open their text, in place of the list. */
    @Test
    public void helpListsTenTopicsAndOpensEach() {
        String[] topics = {"按键说明", "设置与反馈"};
        Client.ready();
        ItemFactory.create(3, 3, null).onEnter(4);
        for (int i = 0; i < topics.length; i++) {
            Client.menu("帮助");
            Client.await("设置与反馈");
            assertEquals(10, Client.top().getItems().size());
            Client.select(topics[i]);
            assertEquals(topics[i], Client.top().title);
            assertTrue(Client.texts().length() > topics[i].length() + 20);
            Client.press(Client.RIGHT_SOFT);
        }
    }
}
