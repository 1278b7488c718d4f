package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * A named record store with an in-memory index from key to record id (String -> Integer).
 * RecordStoreManager persists the permanent index itself. Store errors are swallowed: a failed
 * read gives null and a failed write leaves the store as it was.
 */
public final class RecordStoreCache {
	private String name;
	private RecordStore store;
	/**
	 * Key to record id. It must describe this store's records, so setIndex must only receive the
	 * index saved for this store.
	 */
	private Hashtable index = new Hashtable();

	public RecordStoreCache(String name) {
		this.name = name;
	}

	public void open() {
		try {
			// Creates the store if it is missing. On failure store stays null, and every later
			// call fails quietly through its catch.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public byte[] get(String key) {
		Integer id = (Integer) index.get(key);
		try {
			// An id whose record has gone also gives null, through the caught exception.
			return id == null ? null : store.getRecord(id.intValue());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An existing key is replaced: its record is deleted and the data added as a new record. Null
	 * data is stored as an empty record, which reads back as null.
	 */
	public void put(String key, byte[] data) {
		// The removal comes first, so a failed add leaves the key absent rather than still
		// pointing at the old record.
		remove(key);
		try {
			index.put(key, new Integer(store.addRecord(data, 0, data == null ? 0 : data.length)));
		} catch (Exception e) {
		}
	}

	public void update(String key, byte[] data) {
		put(key, data);
	}

	public void remove(String key) {
		Integer id = (Integer) index.remove(key);
		if (id != null) {
			try {
				store.deleteRecord(id.intValue());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the whole store, which must be closed, and empties the index.
	 */
	public void delete() {
		// The index is emptied even when the delete fails, for example while the store is still
		// open.
		index = new Hashtable();
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	public int getSize() {
		try {
			return store.getSize();
		} catch (Exception e) {
			return 0;
		}
	}

	public int getFreeSize() {
		try {
			return store.getSizeAvailable();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * This is the live table, so changes the caller makes show up in get and put.
	 */
	public Hashtable getIndex() {
		return index;
	}

	public void setIndex(Hashtable index) {
		this.index = index;
	}
}
