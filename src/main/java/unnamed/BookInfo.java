package unnamed;

public final class BookInfo {
    public String bookId;
    public String title;
    public String author;
    public String cover;
    public String publisher;
    public String intro;
    public int score;
    public String category = "";
    public String status;
    public String updateTime;
    public String lastChapter;
    public String tags;
    public String source;
    public String language = "";
    public String link;
    public String extra;
    public String note;
    public String remark;
    private int[] ids = new int[5];
    private int idCount;

    public final int getIdAt(int index) {
        // An index at or beyond the count returns 0 rather than throwing. A negative index still
        // throws.
        if (index < this.idCount)
            return this.ids[index];
        return 0;
    }

    /**
     * Duplicate ids are ignored. The array grows as soon as it fills, so there is always room for
     * the next add. For example, the fifth id doubles the capacity to 10.
     */
    public final void addId(int id) {
        for (int i = 0; i < this.idCount; i++) {
            if (id == this.ids[i])
                return;
        }
        this.ids[this.idCount++] = id;
        // 数组已满时容量翻倍
        if (this.idCount == this.ids.length) {
            int[] oldIds = this.ids;
            this.ids = new int[this.ids.length << 1];
            for (int j = 0; j < oldIds.length; j++)
                this.ids[j] = oldIds[j];
        }
    }

    public final int getIdCount() {
        return this.idCount;
    }
}
