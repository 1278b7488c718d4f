/*
 * Builds a paged chapter listing for one content id. onEnter reads the page parameters, may place
 * a bookmark row at the top of the screen and queues a getChapterList request whose URL carries
 * contentId, start and count. While the XML reply is parsed, onXmlTag stores chapterId and
 * chapterName and turns them into a row when an updateTime, type or position tag arrives, so those
 * two tags must come before the tag that builds the row. fillItemArgs fills each row's labels from
 * the same fields, and onUpdate builds the popup menu, soft-key labels and pagination.
 */
package unnamed;

public final class ChapterListPage extends ContentPage {
    /**
     * Set by the LastestChapter tag and cleared by onXmlValue at that tag's end; while set, a
     * volume name is kept for the row text instead of being shown as a heading.
     */
    private boolean inLatestChapter;
    /**
     * Scratch row shared by onEnter, onXmlTag, onUpdate and fillItemArgs; fillItemArgs writes into
     * whatever it holds, so it must be assigned a new row just before each call.
     */
    private NavigationItem currentItem;
    private String contentId;
    private String chapterId;
    private String bookName;
    private String contentType;
    private String chapterName;
    /**
     * Never cleared here, so once set it prefixes every later updateTime row built by this page.
     */
    private String volumeName;
    private String startIndex;

    public ChapterListPage(int type, int action, String[] args) {
        super(type, action, args);
        // Sent as the count in the request URL; the refresh menu item also carries "30".
        this.pageSize = 30;
    }

    /**
     * An id of -10 only reinstalls the recent-reading entry and sends no request; 11 and every
     * other value fetch the chapter list with different message modes.
     */
    public final void onEnter(int id) {
        if(this.params == null) return;
        this.startIndex = this.params[0];
        this.contentId = this.params[1];
        this.bookName = this.params[3];
        this.contentType = this.params[4];
        // Defaults to the first page and writes the value back so later readers of params[0] also
        // see "1".
        if(this.startIndex == null) {
            this.params[0] = this.startIndex = "1";
        }
        // The row's labels follow the slot layout of fillItemArgs: 1 content, 2 chapter from
        // params[5], 4 position from params[7], 9 start index, 10 book name, and 3 from params[9]
        // when present.
        if(this.params.length > 8 && id == -10) {
            this.startIndex = this.params[6];
            NavigationItem firstItem = (NavigationItem)this.screen.getItems().firstElement();
            String args[] = new String[11];
            args[1] = this.params[1];
            args[4] = this.params[7];
            args[2] = this.params[5];
            args[10] = this.params[3];
            args[9] = this.startIndex;
            if(this.params.length > 9) {
                args[3] = this.params[9];
            }
            // Only the first page shows the bookmark row; its command index is 10 for content type
            // "2" and 0 otherwise.
            if("1".equals(this.startIndex)) {
                int index = 0;
                if("2".equals(this.params[4])) {
                    index = 10;
                }
                // When the first item already carries this heading, item 1 is the bookmark row and
                // is updated in place, so a second visit does not insert it twice.
                if("\u6700\u8fd1\u9605\u8bfb:".equals(firstItem.getText())) {
                    ((NavigationItem)this.screen.getItems().elementAt(1)).setText(this.params[8]);
                    ((NavigationItem)this.screen.getItems().elementAt(1)).labels = args;
                } else {
                    this.currentItem = new NavigationItem("\u6700\u8fd1\u9605\u8bfb:");
                    this.screen.insertItem(this.currentItem, 0);
                    this.currentItem = new NavigationItem(this.params[8], 39, index, args, 0);
                    // The row sits right of the heading: with a 240-pixel screen and a 60-pixel
                    // heading, left is 66 and width is 240 - 60 - 13 = 167.
                    this.currentItem.left = 6 + Theme.normalFont.stringWidth("\u6700\u8fd1\u9605\u8bfb:");
                    this.currentItem.width = (Theme.screenWidth - Theme.normalFont.stringWidth("\u6700\u8fd1\u9605\u8bfb:") - 9) - 4;
                    this.currentItem.centered = false;
                    this.currentItem.singleLine = true;
                    this.screen.insertItem(this.currentItem, 1);
                    // shiftItems is called from index 1 with minus the row height plus 3, e.g. -23
                    // for a 20-pixel row; the selection then moves forward by the two items just
                    // inserted ahead of it.
                    this.screen.shiftItems(1, -this.currentItem.height - 3);
                    this.screen.moveTo(this.screen.selectedIndex + 2, true);
                }
            }
        }
        // Only when the top screen is type 39 or 37 and id is 2 or 11 is key -102 sent to that
        // screen's handler before the reload.
        if((ScreenStack.getInstance().peekTop().type == 39 || ScreenStack.getInstance().peekTop().type == 37) && (id == 2 || id == 11)) {
            ScreenStack.getInstance().peekTop().keyHandler.handleKey(-102, ScreenStack.getInstance().peekTop().type);
        }
        this.screen.title = this.bookName;
        // For example contentId 123 on the first page gives
        // urlBase?contentId=123&start=1&count=30.
        StringBuffer url;
        (url = new StringBuffer(ContentPage.urlBase)).append("?contentId=").append(this.contentId).append("&start=").append(this.startIndex).append("&count=").append(this.pageSize);
        // Id 11 uses message mode 4 and other ids except -10 use mode 2; the last flag is true on
        // every page but the first.
        if(id == 11) {
            this.queueRequestCaching("getChapterList", url.toString(), id, 4, !"1".equals(this.startIndex));
            return;
        }
        if(id != -10) {
            this.queueRequestCaching("getChapterList", url.toString(), id, 2, !"1".equals(this.startIndex));
        }
    }

    protected final void onXmlTag(String tag, XmlReader reader, int requestId) {
        // Advances the reader first so every getText below returns this tag's content.
        reader.next();
        // Opens the LastestChapter section so the volume name that follows is kept for the row
        // rather than listed.
        if("LastestChapter".equals(tag)) {
            this.inLatestChapter = true;
            this.screen.addItem(new NavigationItem("\u6700\u65b0\u7ae0\u8282:"));
            return;
        }
        if("volumnName".equals(tag)) {
            // A volume name with no text is ignored and leaves any stored name unchanged.
            if(reader.getText() == null) {
            	return;
            }
            if(this.inLatestChapter) {
                this.volumeName = reader.getText();
                return;
            } else {
                this.screen.addItem(new NavigationItem(reader.getText()));
                return;
            }
        }
        if("chapterId".equals(tag) || "chapterID".equals(tag)) {
            this.chapterId = reader.getText();
            return;
        }
        if("chapterName".equals(tag)) {
            this.chapterName = reader.getText();
            return;
        }
        // Builds the LastestChapter row from the stored ids, e.g. volume "V2", chapter "C5" and
        // time "12:30" give "V2 C5(12:30" followed by a fixed closing suffix.
        if("updateTime".equals(tag)) {
            String args[] = new String[11];
            if(this.volumeName != null) {
                this.currentItem = new NavigationItem((new StringBuffer()).append(this.volumeName).append(" ").append(this.chapterName).toString(), 0, 0, args, 0);
            } else {
                this.currentItem = new NavigationItem(this.chapterName, 0, 0, args, 0);
            }
            // Null marks slot 3 as "0" because this row has no bookmark position.
            this.fillItemArgs(null);
            this.currentItem.centered = false;
            this.currentItem.setText((new StringBuffer(this.currentItem.getText())).append("(").append(reader.getText()).append("\u66f4)").toString());
            this.currentItem.width = (Theme.screenWidth - 9 - 4) - Theme.normalFont.stringWidth("\u6700\u65b0\u7ae0\u8282:");
            this.currentItem.singleLine = true;
            this.screen.addItem(this.currentItem);
            this.currentItem.imageSpec = (new String[] {
                "/book_status.png", "0", "3"
            });
            this.currentItem.iconWidth = 16;
            return;
        }
        if("totalRecordCount".equals(tag)) {
            // Integer.parseInt throws NumberFormatException when the text is null or not a number.
            this.totalCount = Integer.parseInt(reader.getText());
            return;
        }
        // Builds an ordinary chapter row indented by four spaces; only type "0" gets the status
        // icon, with second value "1" where the updateTime row uses "0".
        if("type".equals(tag)) {
            String args[] = new String[11];
            this.currentItem = new NavigationItem((new StringBuffer()).append("    ").append(this.chapterName).toString(), 0, 0, args, 0);
            this.fillItemArgs(null);
            this.currentItem.singleLine = true;
            this.screen.addItem(this.currentItem);
            if("0".equals(reader.getText())) {
                this.currentItem.imageSpec = (new String[] {
                    "/book_status.png", "1", "3"
                });
                this.currentItem.iconWidth = 16;
            }
            return;
        }
        if("VolumnInfoList".equals(tag)) {
            this.screen.addItem(new NavigationItem("[\u76ee\u5f55]"));
            return;
        }
        if("Bookmark".equals(tag)) {
            this.screen.addItem(new NavigationItem("\u6700\u8fd1\u9605\u8bfb:"));
            return;
        }
        // Builds the bookmark row: the position text goes to label slot 4, slot 3 stays null, and
        // the width matches the bookmark row made in onEnter.
        if("position".equals(tag)) {
            String args[] = new String[11];
            this.currentItem = new NavigationItem(this.chapterName, 0, 0, args, 0);
            this.currentItem.centered = false;
            this.fillItemArgs(reader.getText());
            this.currentItem.width = (Theme.screenWidth - Theme.normalFont.stringWidth("\u6700\u8fd1\u9605\u8bfb:") - 9) - 4;
            this.currentItem.singleLine = true;
            this.screen.addItem(this.currentItem);
        }
    }

    protected final void onXmlValue(String tag, int requestId) {
        if("LastestChapter".equals(tag)) {
            this.inLatestChapter = false;
        }
    }

    protected final void onUpdate(int step) {
        // The refresh item re-enters at start "1" with count "30"; its labels line up with the
        // params slots onEnter reads: 0 start, 1 content, 3 book name, 4 content type.
        this.currentItem = new NavigationItem("\u5237\u65b0", this.mode, 1, (new String[] {
            "1", this.contentId, "30", this.bookName, this.contentType
        }), 0);
        this.items.addElement(this.currentItem);
        this.currentItem = new NavigationItem("\u63a8\u8350", 28, 4);
        // The menu labels read params[1] and params[2], so params must be non-null with at least
        // three entries here.
        this.currentItem.labels = (new String[] {
            this.params[1], null, this.contentType
        });
        this.items.addElement(this.currentItem);
        this.currentItem = new NavigationItem("\u9001\u82b1", 15, 3);
        this.currentItem.labels = (new String[] {
            this.params[1], "1", this.params[2]
        });
        this.items.addElement(this.currentItem);
        this.currentItem = new NavigationItem("\u8bc4\u8bba", 29, 1);
        this.currentItem.labels = (new String[] {
            "1", this.params[1], "20"
        });
        this.items.addElement(this.currentItem);
        this.currentItem = new NavigationItem("\u6536\u85cf", 15, 2);
        this.currentItem.labels = (new String[] {
            this.params[1], this.params[2], null
        });
        this.items.addElement(this.currentItem);
        this.currentItem = new NavigationItem("\u6458\u8981", 15, 1);
        this.currentItem.labels = (new String[] {
            "-99", this.params[1], null
        });
        this.items.addElement(this.currentItem);
        this.items.addElement(NavigationItem.MENU_SETTINGS);
        this.items.addElement(NavigationItem.MENU_HELP);
        this.items.addElement(NavigationItem.MENU_EXIT);
        this.menu = new ListPanel(this.items, 1);
        this.screen.popupMenu = this.menu;
        this.screen.setLabels(new String[] {
            "\u83dc\u5355", "\u8fd4\u56de", null
        });
        this.buildPagination(1);
    }

    /**
     * Fills the label slots that the command types read: 1 content, 2 chapter, 9 start index, 10
     * book name; slot 4 carries a bookmark position, and slot 3 is "0" when there is none.
     */
    private void fillItemArgs(String position) {
        // Callers must first give currentItem a fresh 11-slot labels array; slots 4 and 3 are
        // filled as alternatives, so a bookmark row never gets the "0" marker.
        if(position != null) {
            this.currentItem.labels[4] = position;
        } else {
            this.currentItem.labels[3] = "0";
        }
        this.currentItem.labels[1] = this.contentId;
        this.currentItem.labels[2] = this.chapterId;
        this.currentItem.labels[9] = this.startIndex;
        this.currentItem.labels[10] = this.bookName;
        // Every chapter row gets command type 39; content type "1" picks index 0, and any other
        // value, null included, picks 10.
        this.currentItem.commandType = 39;
        if("1".equals(this.contentType)) {
            this.currentItem.commandIndex = 0;
            return;
        } else {
            this.currentItem.commandIndex = 10;
            return;
        }
    }
}
