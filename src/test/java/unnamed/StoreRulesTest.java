/*
 * Tests the record stores behind RecordStoreManager: entries put with the false flag are wiped by
 * flush while those put with true survive, and a new manager rebuilds the permanent index from the
 * "map" store. They also check that an index that cannot be read is left untouched, that the
 * profile reads back as saved once its cache is cleared, that bookmarks survive encoding and
 * removal, and that leaving the reader moves the book to the front of a 30-entry history. The
 * stores are shared between tests, so each test saves the history record, index or profile it
 * changes and writes it back in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The record stores: permanent and temporary data, the profile, and the local reading history. */
@RunWith(InEmulator.class)
public class StoreRulesTest {
    /**
     * The history is kept under this key with the false flag, so flush wipes it and tests put it
     * back afterwards.
     */
    static final String HISTORY = "getSystemBookmark";

    static Bookmark mark(String contentId, String chapterId, int position) {
        // The content name is derived from the id, e.g. "9001" gets "书9001", which the round-trip
        // assertion expects.
        Bookmark mark = new Bookmark();
        mark.contentId = contentId;
        mark.contentName = "书" + contentId;
        mark.chapterId = chapterId;
        mark.position = position;
        return mark;
    }

    @Test
    public void flushWipesTheTemporaryStoreAndTheNextRunFindsThePermanentOne() {
        Client.ready();
        RecordStoreManager store = RecordStoreManager.getInstance();
        // The history is saved first because the flush below wipes it with the other temporary
        // entries.
        byte[] history = store.get(HISTORY, false);
        store.put("t5-temp", new byte[] {1}, false);
        store.put("t5-kept", new byte[] {2}, true);
        store.flush();
        try {
            assertNull(store.get("t5-temp", false));
            assertArrayEquals(new byte[] {2}, store.get("t5-kept", true));
            // a new run reads the permanent index back from its own store
            RecordStoreManager next = new RecordStoreManager();
            assertArrayEquals(new byte[] {2}, next.get("t5-kept", true));
            assertNull(next.get("t5-temp", false));
        } finally {
            store.delete("t5-kept", true);
            // When there was no history, nothing is put back.
            if (history != null) {
                store.put(HISTORY, history, false);
            }
        }
    }

    @Test
    public void anIndexThatCouldNotBeReadIsNotOverwritten() throws Exception {
        Client.ready();
        RecordStore map = RecordStore.openRecordStore("map", true);
        byte[] index = map.getRecord(1);
        // an index record cut off in the middle of an entry: reading it fails
        byte[] unreadable = new byte[index.length + 1];
        System.arraycopy(index, 0, unreadable, 0, index.length);
        map.setRecord(1, unreadable, 0, unreadable.length);
        map.closeRecordStore();
        try {
            RecordStoreManager next = new RecordStoreManager();
            // Both put and delete would write the index if it had been loaded; the record read
            // back shows they leave it as it was.
            next.put("t14-new", new byte[] {4}, true);
            next.delete("t14-new", true);
            map = RecordStore.openRecordStore("map", true);
            byte[] stored = map.getRecord(1);
            map.closeRecordStore();
            assertArrayEquals(unreadable, stored);
        } finally {
            map = RecordStore.openRecordStore("map", true);
            map.setRecord(1, index, 0, index.length);
            map.closeRecordStore();
        }
    }

    @Test
    public void theProfileIsReadBackAsItWasSaved() throws Exception {
        Client.ready();
        RecordStoreManager store = RecordStoreManager.getInstance();
        ClientConfig saved = store.getUserProfile();
        String style = saved.interactionTips, level = saved.updateType;
        saved.interactionTips = "0";
        saved.updateType = "2";
        store.setUserProfile(saved);
        java.lang.reflect.Field cached = RecordStoreManager.class.getDeclaredField("userProfile");
        cached.setAccessible(true);
        // The cached profile is static and is set to null, so the next getUserProfile reads from
        // the store.
        cached.set(null, null);
        ClientConfig read = store.getUserProfile();
        try {
            String[] names = {"appKey", "catalogTimestamp", "fontSize", "sound", "readingMode", "vibration", "updateType", "interactionTips"};
            for (int i = 0; i < names.length; i++) {
                Object value = ClientConfig.class.getField(names[i]).get(saved);
                // A field saved as null reads back as the empty string; every other field must
                // match exactly.
                assertEquals(names[i], value == null ? "" : value, ClientConfig.class.getField(names[i]).get(read));
            }
            assertEquals(saved.loginTips, read.loginTips);
        } finally {
            read.interactionTips = style;
            read.updateType = level;
            store.setUserProfile(read);
        }
    }

    @Test
    public void bookmarksRoundTripAndRemovingOneKeepsTheRest() {
        Client.ready();
        RecordStoreManager store = RecordStoreManager.getInstance();
        byte[] history = store.get(HISTORY, false);
        Vector marks = new Vector();
        marks.addElement(mark("9001", "900102", 37));
        // The second mark has no chapter; it decodes to an empty chapter id, since a null would
        // print as "null" in the joined string.
        marks.addElement(mark("9002", null, 0));
        ((Bookmark) marks.elementAt(0)).bookmarkId = "s7";
        ((Bookmark) marks.elementAt(0)).contentType = "2";
        ((Bookmark) marks.elementAt(0)).chapterName = "第二章";
        try {
            store.put(HISTORY, RecordStoreManager.encodeBookmarks(marks), false);
            Vector read = RecordStoreManager.decodeBookmarks(store.get(HISTORY, false));
            Bookmark first = (Bookmark) read.elementAt(0), second = (Bookmark) read.elementAt(1);
            assertEquals("9001|书9001|900102|第二章|s7|2|37", first.contentId + "|" + first.contentName + "|" + first.chapterId
                    + "|" + first.chapterName + "|" + first.bookmarkId + "|" + first.contentType + "|" + first.position);
            assertEquals("9002||0", second.contentId + "|" + second.chapterId + "|" + second.position);
            // Removal goes by content id and rewrites the stored history.
            RecordStoreManager.removeBookmark("9001");
            read = RecordStoreManager.decodeBookmarks(store.get(HISTORY, false));
            assertEquals(1, read.size());
            assertEquals("9002", ((Bookmark) read.elementAt(0)).contentId);
        } finally {
            store.put(HISTORY, history, false);
        }
    }

    @Test
    public void leavingTheReaderPutsTheBookFirstAndKeepsThirtyEntries() {
        Client.ready();
        RecordStoreManager store = RecordStoreManager.getInstance();
        byte[] history = store.get(HISTORY, false);
        Vector marks = new Vector();
        // Thirty entries, h0 to h29, fill the history before the book is read.
        for (int i = 0; i < 30; i++) {
            marks.addElement(mark("h" + i, "c" + i, i));
        }
        store.put(HISTORY, RecordStoreManager.encodeBookmarks(marks), false);
        try {
            Client.contents("1001", "青石巷", "1");
            Client.select("雨夜");
            Client.await("傍晚的雨");
            Client.press('0');
            Client.await("编辑推荐");
            Vector read = RecordStoreManager.decodeBookmarks(store.get(HISTORY, false));
            // The size stays 30: the book goes first, h0 to h28 move down one place, and h29, the
            // last, is dropped.
            assertEquals(30, read.size());
            assertEquals("1001", ((Bookmark) read.elementAt(0)).contentId);
            assertEquals("100101", ((Bookmark) read.elementAt(0)).chapterId);
            assertEquals("h0", ((Bookmark) read.elementAt(1)).contentId);
            assertEquals("h28", ((Bookmark) read.elementAt(29)).contentId);
        } finally {
            store.put(HISTORY, history, false);
        }
    }
}
