/*
 * Stores byte arrays under string keys in one of two RecordStoreCache instances, a permanent one
 * and a temp one, through a single lazily created manager, and turns profiles, strings, item
 * lists, bookmarks and volume trees into byte arrays with DataOutputStream and back. Every put,
 * get, delete and putCompacted opens the chosen cache, acts and closes it again. put and
 * putCompacted call compact first, and any write or delete on the permanent cache then rewrites
 * the key-to-Integer index kept in record 1 of the "map" record store. The index is read only
 * once, in the constructor. The profile is decoded once and then held in a static field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreManager {
	private static RecordStoreManager instance;
	private RecordStoreCache permanentCache = new RecordStoreCache("permanent");
	private RecordStoreCache tempCache = new RecordStoreCache("temp");

	private RecordStore store;
	private boolean indexLoaded;
	/**
	 * Shared by getUserProfile and setUserProfile; once it is non-null, decodeProfile returns it
	 * and no longer reads the stored bytes.
	 */
	private static ClientConfig userProfile;

	public static RecordStoreManager getInstance() {
		if (instance == null) {
			instance = new RecordStoreManager();
		}
		return instance;
	}

	/**
	 * Opens the "map" store only long enough to load the index into the permanent cache, and
	 * closes it again in every case. Any failure is swallowed, so the cache may start with an
	 * empty index; saveIndex then leaves the stored index as it is.
	 */
	public RecordStoreManager() {
		try {
			store = RecordStore.openRecordStore("map", true);
			Hashtable loadedIndex = loadIndex();
			permanentCache.setIndex(loadedIndex);
			indexLoaded = true;
		} catch (Exception e) {
		} finally {
			// If openRecordStore threw, store is still null here, so closeRecordStore throws a
			// NullPointerException, which is swallowed.
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private RecordStoreCache selectCache(boolean permanent) {
		if (permanent) {
			return permanentCache;
		}
		return tempCache;
	}

	/**
	 * compact runs while the cache is open and before the new entry is added, so space is freed
	 * before the write.
	 */
	public final void put(String key, byte[] data, boolean storagePermanent) {
		RecordStoreCache cache = selectCache(storagePermanent);
		cache.open();
		compact(cache);
		cache.put(key, data);
		cache.close();

		if (storagePermanent) {
			saveIndex();
		}
	}

	public final byte[] get(String key, boolean storagePermanent) {
		byte[] data = null;
		RecordStoreCache cache = selectCache(storagePermanent);
		cache.open();
		data = cache.get(key);
		cache.close();

		return data;
	}

	public final void delete(String key, boolean storagePermanent) {
		RecordStoreCache cache = selectCache(storagePermanent);
		cache.open();
		cache.remove(key);
		cache.close();

		if (storagePermanent) {
			saveIndex();
		}
	}

	public final void putCompacted(String key, byte[] data,
			boolean storagePermanent) {
		RecordStoreCache cache = selectCache(storagePermanent);
		cache.open();
		compact(cache);
		cache.update(key, data);
		cache.close();

		if (storagePermanent) {
			saveIndex();
		}
	}

	/**
	 * The whole temp cache is deleted, including the three entries that compact keeps.
	 */
	public final void flush() {
		saveIndex();
		tempCache.delete();
	}

	/**
	 * The "user" record is read on every call, but decodeProfile uses it only while the static
	 * profile is still null.
	 */
	public final ClientConfig getUserProfile() {
		String key = "user";
		byte[] profile = get(key, true);
		return decodeProfile(profile);
	}

	/**
	 * The static field is set before encoding, so later getUserProfile calls return this object
	 * even if encoding fails.
	 */
	public final void setUserProfile(ClientConfig profile) {
		if (profile != null) {
			userProfile = profile;
			String key = "user";
			byte[] profileData = encodeProfile(profile);
			putCompacted(key, profileData, true);
		}
	}

	// expects the record store to be open; the caller closes it
	private Hashtable loadIndex() throws IOException, RecordStoreException {
		// The index record holds repeated pairs of a UTF key followed by an int, read until no
		// bytes remain.
		Hashtable index = new Hashtable();

		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		// In a new store the first added record gets ID 1, and saveIndex later overwrites that
		// record with setRecord.
		if (store.getNumRecords() > 0) {
			byte[] mapData = null;

			// read index from record store
			mapData = store.getRecord(1);

			// The empty record created in the else branch gives null here, which leaves the index
			// empty.
			if (mapData != null) {
				// create byte array input stream
				byteStream = new ByteArrayInputStream(mapData);
				// create data input stream
				dataStream = new DataInputStream(byteStream);

				// read key and index
				while (dataStream.available() > 0) {
					// Java evaluates arguments left to right, so the key is read before its int,
					// matching the order saveIndex writes them.
					index.put(dataStream.readUTF(), new Integer(dataStream
							.readInt()));
				}

				// clean-up
				dataStream.close();
				dataStream = null;
				byteStream.close();
				byteStream = null;
				mapData = null;
			}
		} else {
			// add record
			store.addRecord(null, 0, 0);
		}
		return index;
	}

	/**
	 * Writes each index entry as a UTF key followed by its Integer value, the layout loadIndex
	 * reads back.
	 */
	private void saveIndex() {
		// An index that was never read would replace the stored one and lose its entries.
		if (!indexLoaded) {
			return;
		}
		// The store is opened only after the bytes are built and is closed in finally; any
		// failure, such as a missing record 1 or a value that is not an Integer, is swallowed and
		// leaves the stored index unchanged.
		try {
			Hashtable index = permanentCache.getIndex();
			// When getIndex returns null, this single zero byte is stored in place of any entries.
			byte[] mapData = new byte[1];
			if (index != null) {

				// create byte array output stream
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// create data output stream
				DataOutputStream dataStream = new DataOutputStream(byteStream);

				// write index
				Enumeration keys = null;
				if ((keys = index.keys()) != null) {
					while (keys.hasMoreElements()) {
						// get key
						String key = (String) keys.nextElement();
						// write key
						dataStream.writeUTF(key);
						// write entry index
						dataStream.writeInt(((Integer) index.get(key)).intValue());
					}
				}

				// get byte array
				mapData = byteStream.toByteArray();

				// close data output stream
				dataStream.close();
				dataStream = null;
				// close byte array output stream
				byteStream.close();
				byteStream = null;
			}

			// open record store
			store = RecordStore.openRecordStore("map", true);

			// write index to record store
			store.setRecord(1, mapData, 0, mapData.length);
		} catch (Exception e) {
		} finally {
			try {
				// close record store
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs when the temp cache holds more than 131072 bytes (128 * 1024) or the given cache has
	 * under 8192 bytes free. Example: a permanent cache with 5000 bytes free triggers it, because
	 * 5000 < 8192. Either way only the temp cache is emptied; the permanent cache is never cleared
	 * here.
	 */
	private void compact(RecordStoreCache cache) {
		if ((cache.equals(tempCache) && cache.getSize() > 1024 * 128)
				|| cache.getFreeSize() < 8192) {
			// A temp cache passed in by the caller is already open; the permanent case must open
			// the temp cache itself and close it at the end.
			if (cache.equals(permanentCache)) {
				tempCache.open();
			}

			String pageIDKey = "pageIDInfo";
			byte[] pageIDData = tempCache.get(pageIDKey);
			String pageDKey = "savePageDataInfo";
			byte[] pageDData = tempCache.get(pageDKey);
			String bookMarkKey = "getSystemBookmark";
			byte[] bookMarkData = tempCache.get(bookMarkKey);

			tempCache.close();
			// After delete the cache is reopened empty. In the temp case it stays open for the
			// caller, which closes it.
			tempCache.delete();
			tempCache.open();

			// Only these three values are written back, so every other temp entry is lost by
			// compaction.
			tempCache.put(pageIDKey, pageIDData);
			tempCache.put(pageDKey, pageDData);
			tempCache.put(bookMarkKey, bookMarkData);

			if (cache.equals(permanentCache)) {
				tempCache.close();
			}
		}
	}

	/**
	 * A null becomes the empty string, so decoding gives "" rather than null.
	 */
	private static void writeNullableUtf(DataOutputStream out, String value)
			throws IOException {
		if (value != null) {
			out.writeUTF(value);
		} else {
			out.writeUTF("");
		}
	}

	/**
	 * Writes fields in the exact order decodeProfile reads them. Returns null on any write
	 * failure; a failure inside closeAll still returns the bytes already taken.
	 */
	private static byte[] encodeProfile(ClientConfig profile) {
		byte[] data = null;
		if (profile != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				writeNullableUtf(out, profile.appKey);
				writeNullableUtf(out, profile.catalogTimestamp);
				out.writeBoolean(profile.loginTips);
				writeNullableUtf(out, profile.fontSize);

				writeNullableUtf(out, profile.sound);
				writeNullableUtf(out, profile.readingMode);
				writeNullableUtf(out, profile.vibration);
				writeNullableUtf(out, profile.updateType);
				writeNullableUtf(out, profile.interactionTips);

				data = baos.toByteArray();

				closeAll(out, baos, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * A record that ends after fontSize leaves the last five fields at their defaults. If reading
	 * fails partway, the partly filled profile is still cached and returned.
	 */
	private static ClientConfig decodeProfile(byte[] data) {
		if (userProfile == null) {
			userProfile = new ClientConfig();

			if (data != null) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream in = new DataInputStream(bais);

					userProfile.appKey = in.readUTF();
					userProfile.catalogTimestamp = in.readUTF();
					userProfile.loginTips = in.readBoolean();
					userProfile.fontSize = in.readUTF();
					if (in.available() > 0) {
						userProfile.sound = in.readUTF();
						userProfile.readingMode = in.readUTF();
						userProfile.vibration = in.readUTF();
						userProfile.updateType = in.readUTF();
						userProfile.interactionTips = in.readUTF();
					}

					closeAll(null, null, in, bais);
				} catch (Exception e) {
				}
			}
		}
		return userProfile;
	}

	/**
	 * Returns null for null input or when writeUTF throws, for example on a string longer than
	 * 65535 bytes in modified UTF-8.
	 */
	public static byte[] encodeString(String str) {
		byte[] data = null;
		if (str != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			try {
				out.writeUTF(str);

				data = baos.toByteArray();

				closeAll(out, baos, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static String decodeString(byte[] data) {
		String str = null;
		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);

			try {
				str = in.readUTF();

				closeAll(null, null, in, bais);
			} catch (Exception e) {
			}
		}

		return str;
	}

	/**
	 * Layout: an int count, then an id and a name for each element. An element that is not a
	 * VolumeInfo throws, and the method returns null.
	 */
	public static byte[] encodeItems(Vector items) {
		byte[] data = null;
		if (items != null) {
			int itemsCount = items.size();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			VolumeInfo volumeInfo = null;
			try {
				out.writeInt(itemsCount);
				for (int i = 0; i < itemsCount; i++) {
					volumeInfo = (VolumeInfo) items.elementAt(i);

					writeNullableUtf(out, volumeInfo.id);
					writeNullableUtf(out, volumeInfo.name);
				}

				data = baos.toByteArray();

				closeAll(out, baos, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Returns an empty Vector for null input; on a read failure it returns the elements decoded
	 * before the failure.
	 */
	public static Vector decodeItems(byte[] data) {
		Vector items = new Vector();
		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);

			VolumeInfo volumeInfo = null;
			try {
				int itemsCount = in.readInt();
				for (int i = 0; i < itemsCount; i++) {
					volumeInfo = new VolumeInfo();

					volumeInfo.id = in.readUTF();
					volumeInfo.name = in.readUTF();

					items.addElement(volumeInfo);
				}

				closeAll(null, null, in, bais);
			} catch (Exception e) {
			}
		}
		return items;
	}

	/**
	 * Each bookmark takes six UTF strings followed by an int position. Both branches below write
	 * the same value.
	 */
	public static byte[] encodeBookmarks(Vector items) {
		byte[] data = null;
		if (items != null) {
			int itemsCount = items.size();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			Bookmark bookmark = null;
			try {
				out.writeInt(itemsCount);
				for (int i = 0; i < itemsCount; i++) {
					bookmark = (Bookmark) items.elementAt(i);
					writeNullableUtf(out, bookmark.contentId);
					writeNullableUtf(out, bookmark.contentName);

					writeNullableUtf(out, bookmark.chapterId);
					writeNullableUtf(out, bookmark.chapterName);
					writeNullableUtf(out, bookmark.bookmarkId);
					writeNullableUtf(out, bookmark.contentType);
					if (bookmark.position != 0) {
						out.writeInt(bookmark.position);
					} else {
						out.writeInt(0);
					}
				}

				data = baos.toByteArray();

				closeAll(out, baos, null, null);
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * Unlike decodeItems, null input gives null and any read failure gives an empty Vector,
	 * discarding the bookmarks already read.
	 */
	public static Vector decodeBookmarks(byte[] data) {
		Vector items = null;
		if (data != null) {
			items = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);

			Bookmark bookmark = null;
			try {
				int itemsCount = in.readInt();
				for (int i = 0; i < itemsCount; i++) {
					bookmark = new Bookmark();
					bookmark.contentId = in.readUTF();
					bookmark.contentName = in.readUTF();

					bookmark.chapterId = in.readUTF();
					bookmark.chapterName = in.readUTF();
					bookmark.bookmarkId = in.readUTF();
					bookmark.contentType = in.readUTF();
					bookmark.position = in.readInt();
					items.addElement(bookmark);
				}

				closeAll(null, null, in, bais);
			} catch (Exception e) {
				items = new Vector();
			}
		}
		return items;
	}

	/**
	 * Layout: root count, then for each root its id, name and child count, followed by each
	 * child's id and name. Example: one root with two children is int 1, id, name, int 2, then two
	 * id and name pairs. Uses writeUTF directly, so a null id, name or volumes list throws and the
	 * method returns null.
	 */
	public static byte[] encodeTree(Vector items) {
		byte[] data = null;
		if (items != null) {
			int itemsCount = items.size();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			VolumeInfo volumeInfoRoot = null;
			VolumeInfo volumeInfoChild = null;
			int count = 0;
			try {
				out.writeInt(itemsCount);
				for (int i = 0; i < itemsCount; i++) {
					volumeInfoRoot = (VolumeInfo) items.elementAt(i);

					count = volumeInfoRoot.volumes.size();
					out.writeUTF(volumeInfoRoot.id);
					out.writeUTF(volumeInfoRoot.name);
					out.writeInt(count);
					for (int j = 0; j < count; j++) {
						volumeInfoChild = (VolumeInfo) volumeInfoRoot.volumes
								.elementAt(j);
						out.writeUTF(volumeInfoChild.id);
						out.writeUTF(volumeInfoChild.name);
					}
				}

				data = baos.toByteArray();

				closeAll(out, baos, null, null);
			} catch (Exception e) {
			}
		}

		return data;
	}

	public static Vector decodeTree(byte[] data) {
		Vector items = new Vector();
		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);

			VolumeInfo volumeInfoRoot = null;
			VolumeInfo volumeInfoChild = null;
			int count = 0;
			try {
				int itemsCount = in.readInt();
				for (int i = 0; i < itemsCount; i++) {
					volumeInfoRoot = new VolumeInfo();
					// Every root gets its own Vector even when it has no children.
					volumeInfoRoot.volumes = new Vector();

					volumeInfoRoot.id = in.readUTF();
					volumeInfoRoot.name = in.readUTF();
					count = in.readInt();
					for (int j = 0; j < count; j++) {
						volumeInfoChild = new VolumeInfo();
						volumeInfoChild.id = in.readUTF();
						volumeInfoChild.name = in.readUTF();
						volumeInfoRoot.volumes.addElement(volumeInfoChild);
					}

					items.addElement(volumeInfoRoot);
				}

				// On a read failure the roots decoded so far are returned.
				closeAll(null, null, in, bais);
			} catch (Exception e) {
			}
		}
		return items;
	}

	/**
	 * Only the first bookmark whose id matches is removed. The list is written back even when
	 * nothing matched. A null contentId throws, and the exception is swallowed.
	 */
	public static void removeBookmark(String contentId) {
		// The same temp key that compact keeps, so bookmarks survive compaction but not flush.
		String key = "getSystemBookmark";
		try {
			byte[] data = RecordStoreManager.getInstance().get(key, false);
			if (data != null) {
				Vector bookmarks = RecordStoreManager
						.decodeBookmarks(data);

				int size = bookmarks.size();
				Bookmark bookmark = null;
				for (int i = 0; i < size; i++) {
					bookmark = (Bookmark) bookmarks.elementAt(i);
					if (contentId.equals(bookmark.contentId)) {
						bookmarks.removeElementAt(i);
						break;
					} else {
						bookmark = null;
					}
				}
				// Writes through putCompacted into the temp cache (false), so no index save
				// follows.
				RecordStoreManager.getInstance().putCompacted(key,
						RecordStoreManager.encodeBookmarks(bookmarks), false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Null arguments are skipped; the output streams are closed before the input streams.
	 */
	private static void closeAll(DataOutputStream dataOutputStream,
			ByteArrayOutputStream byteArrayOutputStream,
			DataInputStream dataInputStream,
			ByteArrayInputStream byteArrayInputStream) throws IOException {
		if (dataOutputStream != null) {
			dataOutputStream.close();
		}
		if (byteArrayOutputStream != null) {
			byteArrayOutputStream.close();
		}
		if (dataInputStream != null) {
			dataInputStream.close();
		}
		if (byteArrayInputStream != null) {
			byteArrayInputStream.close();
		}
	}
}
