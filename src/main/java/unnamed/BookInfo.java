package unnamed;

public final class BookInfo {
    public String bookId;
    public String title;
    public String chapterId;
    public String chapterName;
    public String pageOrder;
    public String position;
    public int totalPages;
    public String fascicleId = "";
    public String prevChapterId;
    public String prevChapterName;
    public String nextChapterId;
    public String nextChapterName;
    public String nextChargeMode;
    public String nextFascicleId = "";
    public String nextProductId;
    public String nextType;
    public String contentChargeMode;
    public String remark;
    private int[] pageStarts = new int[5];
    private int pageStartCount;

    public final int getPageStart(int index) {
        // An index at or beyond the count returns 0 rather than throwing. A negative index still
        // throws.
        if (index < this.pageStartCount)
            return this.pageStarts[index];
        return 0;
    }

    /**
     * Duplicate starts are ignored. The array grows as soon as it fills, so there is always room for
     * the next add. For example, the fifth start doubles the capacity to 10.
     */
    public final void addPageStart(int start) {
        for (int i = 0; i < this.pageStartCount; i++) {
            if (start == this.pageStarts[i])
                return;
        }
        this.pageStarts[this.pageStartCount++] = start;
        // 数组已满时容量翻倍
        if (this.pageStartCount == this.pageStarts.length) {
            int[] oldStarts = this.pageStarts;
            this.pageStarts = new int[this.pageStarts.length << 1];
            for (int j = 0; j < oldStarts.length; j++)
                this.pageStarts[j] = oldStarts[j];
        }
    }

    public final int getPageStartCount() {
        return this.pageStartCount;
    }
}
