/*
 * Checks ImageUtil inside the running client: cutting a tagged section out of a response body,
 * wrapping and ellipsizing text to a pixel width, the request signature, and month ranges counted
 * back from a settable date. Because InEmulator runs it through the client's own class loader,
 * Theme's fonts and the stored user profile are the ones the live client uses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The text and signing helpers the pages and the request queue rest on. */
@RunWith(InEmulator.class)
public class ImageUtilTest {
    @Test
    public void sliceBetweenCutsOutTheSectionWithItsTags() throws Exception {
        byte[] body = ("<Response>\n<UserInfo>\n<userId>13800138000</userId>\n</UserInfo>\n<GetCatalogList>\n"
                + "<timestamp>20240301080000</timestamp>\n</GetCatalogList>\n</Response>\n").getBytes("UTF-8");
        // The slice keeps both markers and nothing outside them, not even the newlines around
        // them, and a slice can itself be sliced again.
        assertEquals("<UserInfo>\n<userId>13800138000</userId>\n</UserInfo>",
                new String(ImageUtil.sliceBetween(body, "<UserInfo>", "</UserInfo>"), "UTF-8"));
        byte[] list = ImageUtil.sliceBetween(body, "<GetCatalogList>", "</GetCatalogList>");
        assertEquals("<timestamp>20240301080000</timestamp>", new String(ImageUtil.sliceBetween(list, "<timestamp>", "</timestamp>"), "UTF-8"));
        // A missing start marker gives null, and so does a start marker with no end marker after
        // it.
        assertNull(ImageUtil.sliceBetween(body, "<WelcomeInfo>", "</WelcomeInfo>"));
        assertNull(ImageUtil.sliceBetween("<a>open".getBytes("UTF-8"), "<a>", "</a>"));
    }

    @Test
    public void sliceBetweenEndsAtAnEndMarkerOfItsOwnLength() throws Exception {
        byte[] body = "<list><item>1</><item>2</></list>".getBytes("UTF-8");
        // Only the first item comes back: the slice stops at the first end marker after the start,
        // not at a later one.
        assertEquals("<item>1</>", new String(ImageUtil.sliceBetween(body, "<item>", "</>"), "UTF-8"));
    }

    @Test
    public void wrappedLinesKeepPunctuationAndNumbersWithTheirText() {
        Font font = Theme.normalFont;
        String text = "一二三四五，六七八九十。价格3.14元整\n数12345";
        // The width allows five wide glyphs, so the ten-character run must split over several
        // lines.
        String[] lines = ImageUtil.wrapText(text, font, font.charWidth('瓣') * 5);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= font.charWidth('瓣') * 5);
            // No line may begin with the full-width comma or full stop, so the punctuation has to
            // stay at the end of the line before it.
            assertTrue(lines[i], "，。".indexOf(lines[i].charAt(0)) < 0);
            all.append(lines[i]);
        }
        // Joining the lines gives back every character except the newline, and the newline forces
        // a break, which is why the last line is exactly the text after it.
        assertEquals(text.replace("\n", ""), all.toString());
        assertTrue(all.toString(), java.util.Arrays.asList(lines).toString().indexOf("3.14") > 0);
        assertEquals("数12345", lines[lines.length - 1]);
        String title = "一二三四五六七八九十一二三四五";
        String cut = ImageUtil.ellipsize(title, 80, font);
        assertTrue(cut, cut.endsWith("...") && title.startsWith(cut.substring(0, cut.length() - 3)) && font.stringWidth(cut) <= 80);
        // When the text fits exactly, the same String instance comes back, not a copy.
        assertSame(title, ImageUtil.ellipsize(title, font.stringWidth(title), font));
    }

    @Test
    public void theSignatureIsBase64OfMd5OfVersionUserAndClientKey() throws Exception {
        // Waits for sign-in so that the profile's appKey has been stored.
        Client.ready();
        String user = RecordStoreManager.getInstance().getUserProfile().appKey;
        // The expected value is computed separately with the JDK's MessageDigest and Base64.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("1.0.0" + user + "local-client-key").getBytes("UTF-8"));
        assertEquals("13800138000", user);
        assertEquals(java.util.Base64.getEncoder().encodeToString(md5), ImageUtil.buildSignature());
    }

    @Test
    public void monthRangesCountBackAcrossTheYear() throws Exception {
        java.lang.reflect.Field today = ImageUtil.class.getDeclaredField("dateOverride");
        today.setAccessible(true);
        // Keeps the current override so the finally block can put it back for later tests.
        Object before = today.get(null);
        try {
            ImageUtil.setDate("2024-03-15 10:00:00");
            assertArrayEquals(new String[] {"20240301", "20240331"}, ImageUtil.getMonthRange(0));
            // Offset 1 from March gives February, which ends on the 29th in a leap year; offset 4
            // reaches November of the year before.
            assertArrayEquals(new String[] {"20240201", "20240229"}, ImageUtil.getMonthRange(1));
            assertArrayEquals(new String[] {"20231101", "20231130"}, ImageUtil.getMonthRange(4));
            ImageUtil.setDate("2023-01-02 00:00:00");
            // From a January date, offset 1 goes back across the year into December, and offset 5
            // gives August.
            assertArrayEquals(new String[] {"20221201", "20221231"}, ImageUtil.getMonthRange(1));
            assertArrayEquals(new String[] {"20220801", "20220831"}, ImageUtil.getMonthRange(5));
        } finally {
            today.set(null, before);
        }
    }
}
