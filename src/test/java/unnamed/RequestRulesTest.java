package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** How pages' requests are queued, answered (result codes, gzip, the response cache) and paged. */
@RunWith(InEmulator.class)
public class RequestRulesTest {
    static ContentPage news(int actionCode) {
        // A news page of type 23; its action code is the page key that queue() prints in the
        // middle field and that cancelByKey matches.
        return ItemFactory.create(23, actionCode, new String[] {"n2", "1"});
    }

    @Test
    public void resultCodesShowTheirTextOrTheGenericMessages() throws Exception {
        Client.ready();
        Client.clearShown();
        ItemFactory.create(23, 2, new String[] {"n404", "1"}).onEnter(2);
        Client.awaitShown("没有找到您要的内容。");
        // answers as the queue hands them to the page: a code /system.txt has no text for, and none
        ContentPage page = news(2);
        // Builds by hand the kind of answer the queue passes to the page; fetch() treats stages
        // other than 8, 9 and 11 as final, and stage 1 is what a finished request reports there.
        ResponseData answer = new ResponseData();
        answer.request = new HttpRequest(ContentPage.urlBase, new String[] {"Action", "getNewsInfo"}, page);
        answer.priority = 2;
        answer.stage = 1;
        answer.resultCode = "9999";
        page.loading = true;
        page.handleRequest(answer);
        Client.awaitShown("服务器返回未知错误");
        // The same answer with no result code at all gives the other generic message.
        answer.resultCode = null;
        page.handleRequest(answer);
        Client.awaitShown("服务器无返回码");
    }

    @Test
    public void aGzipBodyIsUnpackedAndParsed() {
        Client.ready();
        ContentPage page = news(2);
        // Skips the stored copy so the gzip body really comes over the wire and is unpacked.
        page.bypassCache = true;
        page.onEnter(2);
        Client.await("经典书包收录");
        assertSame(page.screen, Client.top());
        assertEquals("gzip", page.lastResponse.encodingType);
        assertEquals("0", page.lastResponse.resultCode);
    }

    @Test
    public void aCachedListIsAnsweredFromTheStoreUntilRefreshed() throws Exception {
        Client.ready();
        // The key is built the way the page keys its cache: the action name, then the URL with
        // catalogId 1101, start 1 and count 10 from the create arguments below.
        String key = "getCatalogContent" + ContentPage.urlBase + "?catalogId=1101&start=1&count=10";
        RecordStoreManager.getInstance().put(key, ("<Response>\n<totalRecordCount>1</totalRecordCount>\n<ContentInfo>\n"
                + "<contentID>1001</contentID>\n<contentName>旧书单</contentName>\n</ContentInfo>\n</Response>\n").getBytes("UTF-8"), false);
        ItemFactory.create(17, 3, new String[] {"1", "1101", "10", null, "都市"}).onEnter(3);
        Client.await("旧书单");
        Client.press('*');
        Client.await("青石巷·续");
        assertTrue(Client.texts().indexOf("旧书单") < 0);
        assertTrue(new String(RecordStoreManager.getInstance().get(key, false), "UTF-8").indexOf("青石巷·续") > 0);
    }

    @Test
    public void pagingControlsAndTheJumpButtonAskForTheRightStart() throws Exception {
        Client.ready();
        // Catalog 1 with two records a page, so each paging control carries the start of the page
        // it asks for: page 2 starts at (2-1)*2+1 = 3.
        ItemFactory.create(17, 3, new String[] {"1", "1", "2", null, "图书"}).onEnter(3);
        Client.await("末页");
        assertEquals("3", start("下页"));
        // The last page also starts at 3, so the list has two pages.
        assertEquals("3", start("末页"));
        Vector items = Client.top().getItems();
        for (int i = 0; i < items.size(); i++) {
            // The page-number field is found by type, since focus() works by displayed text and
            // this field shows only its default.
            if (items.elementAt(i) instanceof FriendInputItem) {
                Client.top().moveTo(i, true);
            }
        }
        // Fire opens the text box, type() enters 2 and confirms, and 跳转 then asks for page 2.
        Client.press(Client.FIRE);
        Client.type("2");
        Client.select("跳转");
        Client.await("上页");
        assertEquals("剑出寒山\n星海归途\n", Client.texts().substring(Client.texts().indexOf("剑出寒山"), Client.texts().indexOf("上页")));
        // From page 2, 上页 goes back to start 1.
        assertEquals("1", start("上页"));
    }

    static String start(String control) {
        Vector items = Client.top().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (control.equals(Client.text((UiItem) items.elementAt(i)))) {
                // A control's first label is the start value its request uses.
                return ((UiItem) items.elementAt(i)).labels[0];
            }
        }
        throw new AssertionError("no " + control);
    }

    /** The pending requests as "prio:page:code", with the queue held so that none is sent. */
    static String queue(int[][] requests, int cancelKey) {
        // Lets any real request finish first, so that only the rows queued below are pending.
        Client.waitIdle();
        Vector pending = (Vector) Client.field(RequestQueue.class, null, "pending");
        // While this lock is held the sender cannot take entries, so the order is read exactly as
        // queued.
        synchronized (Client.field(RequestQueue.class, null, "lock")) {
            try {
                for (int i = 0; i < requests.length; i++) {
                    // Each row is {priority, action code, code}.
                    news(requests[i][1]).queueRequest("getNewsInfo", ContentPage.urlBase + "?newsId=n1", requests[i][2], requests[i][0]);
                }
                if (cancelKey != 0) {
                    RequestQueue.cancelByKey(cancelKey);
                }
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < pending.size(); i++) {
                    HttpRequest r = (HttpRequest) pending.elementAt(i);
                    sb.append(r.priority).append(':').append(r.actionCode).append(':').append(r.code).append(' ');
                }
                return sb.toString().trim();
            } finally {
                // Empties the queue and ContentPage's static state so none of these requests is
                // ever sent and later tests start clean.
                pending.removeAllElements();
                ContentPage.resetState();
            }
        }
    }

    @Test
    public void imagesGoBeforeBackgroundAndForegroundGoesFirstDroppingTheOtherForeground() {
        Client.ready();
        // Traced: the 2:41:4 entry is gone, 5 leads, the image request (1) goes before the
        // background one (3), and 0 comes last.
        assertEquals("5:40:5 1:41:3 3:40:1 0:40:2",
                queue(new int[][] {{3, 40, 1}, {0, 40, 2}, {1, 41, 3}, {2, 41, 4}, {5, 40, 5}}, 0));
    }

    @Test
    public void aForegroundRequestReplacesThatPagesPendingBackgroundOne() {
        Client.ready();
        // The foreground 2:40:50 goes to the front and removes 3:40:50 for the same page and code;
        // page 41's 3:41:50 stays.
        assertEquals("2:40:50 3:41:50 3:40:51",
                queue(new int[][] {{3, 40, 50}, {3, 41, 50}, {3, 40, 51}, {2, 40, 50}}, 0));
    }

    @Test
    public void cancellingAPageDropsItsImageAndForegroundRequestsOnly() {
        Client.ready();
        // Cancelling page 40 removes its priority-1 and priority-2 entries (1:40:1 and 2:40:4) but
        // keeps its 3 and 0 entries and page 41's request.
        assertEquals("1:41:5 3:40:2 0:40:3",
                queue(new int[][] {{1, 40, 1}, {3, 40, 2}, {0, 40, 3}, {2, 40, 4}, {1, 41, 5}}, 40));
    }

    /** The final answer the queue hands to the page for one request to the url: "stage:result code". */
    static String fetch(String url) {
        final String[] end = new String[1];
        ContentPage page = new ContentPage(23, 40, null) {
            public void handleRequest(ResponseData answer) {
                // Stages 8, 9 and 11 are not final answers, so only the last of the other stages
                // is recorded.
                if (answer.stage != 8 && answer.stage != 9 && answer.stage != 11) {
                    end[0] = answer.stage + ":" + answer.resultCode;
                }
            }
        };
        RequestQueue.enqueue(new HttpRequest(url, new String[] {"Action", "getNewsInfo"}, page));
        // waitIdle returns once the queue is empty and nothing is running, which is when end[0]
        // holds the result.
        Client.waitIdle();
        return end[0];
    }

    @Test
    public void eachRequestRetriesTwoGatewayPages() throws Exception {
        Client.ready();
        // an operator gateway that shows its page twice before the first answer and once before the second
        final String[] answers = {"text/vnd.wap.wml", "text/vnd.wap.wml", "text/xml", "text/vnd.wap.wml", "text/xml"};
        final int[] hits = {0};
        // Port 0 picks any free port, and the socket is bound to loopback only.
        final ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket connection = gateway.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                        // Reads the request headers up to the blank line and ignores the rest.
                        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                        }
                        byte[] body = "<Response>\n</Response>\n".getBytes("UTF-8");
                        OutputStream out = connection.getOutputStream();
                        // Each connection takes the next content type in the cycle; the WML ones
                        // stand for a gateway page that makes the client try again.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + answers[hits[0]++ % answers.length] + "\r\nresult-code: 0\r\n"
                                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        out.write(body);
                        connection.close();
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        java.lang.reflect.Field useProxy = RequestQueue.class.getDeclaredField("useProxy");
        useProxy.setAccessible(true);
        // Turns the proxy off so the client connects straight to the gateway socket.
        useProxy.set(null, Boolean.FALSE);
        try {
            String url = "http://127.0.0.1:" + gateway.getLocalPort() + "/?newsId=n1";
            assertEquals("1:0", fetch(url));
            assertEquals("1:0", fetch(url));
            // The first fetch uses WML, WML, then XML (3 hits) and the second uses WML, then XML
            // (2 hits), making 5, and both end with stage 1 and result 0.
            assertEquals(5, hits[0]);
        } finally {
            useProxy.set(null, Boolean.TRUE);
            // Closing the socket makes accept throw, which ends the gateway thread.
            gateway.close();
        }
    }
}
