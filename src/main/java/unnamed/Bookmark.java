package unnamed;

/**
 * One reading-history or bookmark entry. Only contentId, contentName, chapterId, chapterName,
 * bookmarkId, contentType and position are stored (RecordStoreManager.encodeBookmarks).
 */
public final class Bookmark {
	/**
	 * Only contentId, contentName, chapterId, chapterName, bookmarkId, contentType and position
	 * survive encodeBookmarks.
	 */
	public String contentId;
	public String contentName;
	public String contentType;
	public String chapterId;
	public String chapterName;
	public String bookmarkId;
	/**
	 * authorName and updateFlag are kept only in memory; encodeBookmarks leaves them out.
	 */
	public String authorName;
	public String updateFlag;
	public int position;
}
