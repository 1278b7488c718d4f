package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pull parser's events and texts, as the pages read them (next() then getText() on every start tag). */
@RunWith(InEmulator.class)
public class XmlReaderTest {
    static XmlReader reader(String xml) {
        XmlReader reader = new XmlReader();
        reader.setInput(new StringReader(xml));
        return reader;
    }

    /** The events of a document, one "event:name:text" each, with the text only on text events. */
    static String events(String xml) {
        XmlReader reader = reader(xml);
        StringBuffer sb = new StringBuffer();
        // Event 1 ends the document; the expected strings show 2 for a start tag, 3 for an end tag
        // and 4 for text.
        for (int event; (event = reader.next()) != 1; ) {
            sb.append(event).append(':').append(event == 4 ? reader.getText() : reader.getName()).append(' ');
        }
        // trim drops the space after the last event; a document with no events gives "".
        return sb.toString().trim();
    }

    @Test
    public void aPageReadingTheTextOfAContainerStillSeesItsChildren() throws Exception {
        // compact XML: a list page advances past the start tag of ContentInfo to read its text
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><totalRecordCount>2</totalRecordCount>"
                + "<ContentInfo><contentID>1001</contentID><contentName>青石巷</contentName></ContentInfo>"
                + "<ContentInfo><contentID>1002</contentID><contentName>青石巷·续</contentName></ContentInfo></Response>";
        CatalogPage page = (CatalogPage) ItemFactory.create(17, 3, new String[] {"1", "1101", "10", null, "都市"});
        page.parseContent(xml.getBytes("UTF-8"), 3);
        assertEquals(2, page.totalCount);
        assertEquals("青石巷", Client.text((UiItem) page.screen.getItems().elementAt(0)));
        assertEquals("1002", ((UiItem) page.screen.getItems().elementAt(1)).labels[1]);
        // A text event follows every start tag, with null text when a tag comes first, so <c/>
        // gives 2:c 4:null 3:c and a page calling next() then getText() does not skip past a
        // child.
        assertEquals("2:a 4:null 2:b 4:x 3:b 2:c 4:null 3:c 2:d 4:null 3:d 3:a", events("<a><b>x</b><c/><d></d></a>"));
    }

    @Test
    public void entitiesAreDecodedInTextAndAttributes() {
        XmlReader reader = reader("<p k=\"a&amp;b&#20013;\">&lt;b&gt; &quot;&apos;&amp; &#65;&#x4E2D; &copy; &reg; &nbsp;</p>");
        assertEquals(2, reader.next());
        assertEquals("a&b中", reader.getAttribute(null, "k"));
        assertEquals(4, reader.next());
        // &nbsp; stays as written, while &copy;, &reg; and decimal or hex references are decoded.
        assertEquals("<b> \"'& A中 \u00a9 \u00ae &nbsp;", reader.getText());
        assertEquals(3, reader.next());
        assertEquals("p", reader.getName());
    }

    @Test
    public void aDocumentInTextAndATextOnlyDocumentAreReadAgain() {
        // the chapter text comes as an escaped XML document inside <content>
        XmlReader outer = reader("<content>&lt;chapter&gt;&lt;title&gt;雨夜&lt;/title&gt;&lt;p&gt;A&amp;amp;B&lt;/p&gt;&lt;/chapter&gt;</content>");
        // The first next() reaches the start tag of content, the second its text.
        outer.next();
        outer.next();
        // Entities are decoded once per read: A&amp;amp;B is A&amp;B after the outer read and A&B
        // after the inner one.
        assertEquals("2:chapter 4:null 2:title 4:雨夜 3:title 2:p 4:A&B 3:p 3:chapter", events(outer.getText()));
        // a comic chapter's content is a bare URL
        XmlReader url = reader("http://127.0.0.1/comic/200101");
        // Text with no tag is one text event, then the end of the document, where getName gives
        // null.
        assertEquals(4, url.next());
        assertEquals("http://127.0.0.1/comic/200101", url.getText());
        assertEquals(1, url.next());
        assertNull(url.getName());
    }
}
