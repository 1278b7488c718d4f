package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: the splash, sign-in through authenticate4, and the books home page. */
@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void startSignsInAndLandsOnTheBooksHome() {
        Client.ready();
        // what the MIDlet's startApp does
        ItemFactory.create(18, 18, null).onEnter(0);
        assertEquals(18, Client.top().type);
        Client.await("编辑推荐");
        assertEquals(0, Client.top().type);
        assertEquals("首页", ((NavigationItem) Client.top().getFooterBar().getItems().firstElement()).text);
    }
}
