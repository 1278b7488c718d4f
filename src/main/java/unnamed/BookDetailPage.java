package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookDetailPage extends ContentPage {
    private String messageText;
    private Vector chapterItems;
    private Vector sideItems;
    private NavigationItem currentItem;
    private int contentType;
    private int chapterStyle;
    private String contentId;
    private static String favoriteCount;
    private static String flowerCount;
    private Hashtable infoMap;
    private String finishedFlag;
    private String canBookUpdate;
    public UiItem coverItem;
    private int bottomY;
    private String catalogId;
    private String lastComment;
    private String updateStatus;

    
    public BookDetailPage(int n, int n2, final String[] array) {
        super(n, n2, array);
        this.messageText = "";
        this.chapterItems = new Vector();
        this.sideItems = new Vector();
    }
    
    public final void sendRequest(final String s) {
        final HttpRequest httpRequest;
        (httpRequest = new HttpRequest(s, this)).bytesRead = 1;
        httpRequest.readOffset = 6;
        httpRequest.bytesTotal = this.actionCode;
        RequestQueue.enqueue(httpRequest);
    }
    
    public final void onEnter(final int n) {
        final StringBuffer sb = new StringBuffer(ContentPage.urlBase).append("?contentId=").append(this.params[0]);
        String s = null;
        int n2 = 4;
        switch (n) {
            case 1: {
                s = "getContentInfo";
                // The first load replaces the base URL so that params[1] is the content id and
                // params[0] the catalog. A missing catalog is sent as -99.
                sb.delete(0, sb.length()).append(ContentPage.urlBase).append("?contentId=").append(this.params[1]);
                if (this.params[0] == null) {
                    this.params[0] = "-99";
                }
                this.catalogId = this.params[0];
                sb.append("&catalogId=").append(this.params[0]);
                sb.append("&count=3");
                n2 = 2;
                // Each full load starts a fresh info map. onReturn clears it again afterwards.
                this.infoMap = new Hashtable();
                break;
            }
            case 2: {
                s = "addFavorite";
                break;
            }
            case 3: {
                sb.append("&vote=1");
                s = "submitVote";
                // n2 is 4 by default. A vote from anywhere but screen types 15 and 37 uses 2
                // instead.
                if (ScreenStack.getInstance().peekTop().type != 15 && ScreenStack.getInstance().peekTop().type != 37) {
                    n2 = 2;
                    break;
                }
                break;
            }
            case 4: {
                s = "bookUpdate";
                MainCanvas.getInstance().dialogOpen = true;
                break;
            }
            case 5: {
                s = "unbookUpdate";
                MainCanvas.getInstance().dialogOpen = true;
                break;
            }
        }
        if (s != null) {
            this.showMessage(s, new String(sb), n, n2);
        }
    }
    
    public final void handleRequest(final ResponseData responseData) {
        if (responseData.code == 6) {
            if (responseData.timeout == 11) {
                if (this.fetchCache(responseData)) {
                    // A cached cover was found, so the network fetch is abandoned by throwing.
                    throw new CancelException();
                }
            }
            else if (responseData.timeout == 1 && responseData.header != null) {
                // The downloaded cover is cached under the request's message key before it is
                // decoded, so the next visit can use fetchCache.
                RecordStoreManager.getInstance().put(responseData.message, responseData.header, false);
                this.coverItem.image = Image.createImage(responseData.header, 0, responseData.header.length);
                this.coverItem.dirty = true;
            }
        }
        else {
            super.handleRequest(responseData);
        }
    }
    
    protected final boolean fetchCache(final ResponseData responseData) {
        if (responseData.code == 6) {
            boolean b = false;
            final byte[] array;
            // Only cover requests (code 6) use the record store here. Every other code is handled
            // by the parent class.
            if ((array = RecordStoreManager.getInstance().get(responseData.message, false)) != null) {
                this.coverItem.image = Image.createImage(array, 0, array.length);
                this.coverItem.dirty = true;
                b = true;
            }
            return b;
        }
        return super.fetchCache(responseData);
    }
    
    protected final void onXmlTag(final String s, final XmlReader xmlReader, final int n) {
        xmlReader.next();
        switch (n) {
            case 4: {
                if ("message".equals(s)) {
                    this.messageText = xmlReader.getText();
                    break;
                }
                break;
            }
            case 1: {
                final String text = xmlReader.getText();
                final BookDetailPage bookDetailPage = this;
                String contentId = text;
                final String s3 = s;
                if ("contentID".equals(s3)) {
                    // The first contentID is the book itself. Every later contentID belongs to a
                    // same-series entry, which becomes a side item and the current item for the
                    // tags that follow.
                    if (bookDetailPage.contentId != null) {
                        bookDetailPage.currentItem = new NavigationItem("", 15, 1, new String[] { "-20", contentId }, 0);
                        bookDetailPage.sideItems.addElement(bookDetailPage.currentItem);
                        break;
                    }
                    bookDetailPage.contentId = contentId;
                    break;
                }
                else if ("contentName".equals(s3)) {
                    // The first contentName is the page title. Later names label the current
                    // series or chapter item, so the title must be set before any of them arrive.
                    if (bookDetailPage.screen.title != null) {
                        bookDetailPage.currentItem.setText(new StringBuffer(" ").append(contentId).toString());
                        break;
                    }
                    bookDetailPage.screen.title = contentId;
                    break;
                }
                else {
                    if ("isLastest".equals(s3) && "true".equals(contentId)) {
                        bookDetailPage.currentItem.extraLabels = new String[] { "/book_status.png", "0", "3" };
                        bookDetailPage.currentItem.iconWidth = 16;
                        break;
                    }
                    if ("chapterID".equals(s3)) {
                        // A chapter item copies the book id and the title read so far. contentID
                        // and contentName must therefore precede the chapter list in the response.
                        bookDetailPage.currentItem = new NavigationItem("", 39, bookDetailPage.chapterStyle, new String[] { null, bookDetailPage.contentId, contentId, null, null, bookDetailPage.screen.title }, 0);
                        bookDetailPage.chapterItems.addElement(bookDetailPage.currentItem);
                        break;
                    }
                    if ("chapterName".equals(s3)) {
                        bookDetailPage.currentItem.setText(new StringBuffer(" ").append(contentId).toString());
                        break;
                    }
                    if ("type".equals(s3) && "0".equals(contentId)) {
                        bookDetailPage.currentItem.extraLabels = new String[] { "/book_status.png", "1", "3" };
                        bookDetailPage.currentItem.iconWidth = 16;
                        break;
                    }
                    if ("LastestChapter".equals(s3)) {
                        bookDetailPage.chapterItems.addElement(new TitleItem("最新章节", true, false));
                        break;
                    }
                    if ("VolumnInfoList".equals(s3)) {
                        bookDetailPage.chapterItems.addElement(new TitleItem("目录", true, false));
                        break;
                    }
                    if ("CommentList".equals(s3)) {
                        bookDetailPage.chapterItems.addElement(new TitleItem("评论", true, false));
                        break;
                    }
                    if ("SerialContentList".equals(s3)) {
                        bookDetailPage.sideItems.addElement(new TitleItem("同系列", true, false));
                        break;
                    }
                    if ("blockName".equals(s3)) {
                        bookDetailPage.sideItems.addElement(new TitleItem(contentId, true, false));
                        break;
                    }
                    if ("Comment".equals(s3)) {
                        bookDetailPage.currentItem = new NavigationItem("", 31, 1, new String[8], 0);
                        bookDetailPage.chapterItems.addElement(bookDetailPage.currentItem);
                        break;
                    }
                    if ("commentID".equals(s3)) {
                        bookDetailPage.currentItem.labels[5] = contentId;
                        break;
                    }
                    if ("fromUser".equals(s3)) {
                        // Hide the middle part of the commenter's account
                        bookDetailPage.currentItem.labels[0] = new StringBuffer(contentId).delete(3, 7).insert(3, "****").toString();
                        break;
                    }
                    if ("time".equals(s3)) {
                        // Only the first 16 characters of the time are kept; a shorter time, such
                        // as a date alone, is kept whole.
                        bookDetailPage.currentItem.labels[1] = contentId.length() > 16 ? contentId.substring(0, 16) : contentId;
                        break;
                    }
                    if ("content".equals(s3)) {
                        if (contentId == null) {
                            contentId = " ";
                        }
                        bookDetailPage.currentItem.labels[2] = contentId;
                        bookDetailPage.lastComment = contentId;
                        bookDetailPage.currentItem.setText(new StringBuffer().append(" ").append(bookDetailPage.lastComment).toString());
                        break;
                    }
                    else if ("order".equals(s3)) {
                        if (contentId == null) {
                            contentId = " ";
                        }
                        final StringBuffer append;
                        (append = new StringBuffer(" ")).append(contentId).append("楼 ").append(bookDetailPage.lastComment);
                        bookDetailPage.currentItem.setText(new String(append));
                        bookDetailPage.currentItem.labels[7] = contentId;
                        break;
                    }
                    else {
                        // eggValue is ignored until some item exists, because it can appear before
                        // any list entry.
                        if ("eggValue".equals(s3) && bookDetailPage.currentItem != null) {
                            bookDetailPage.currentItem.labels[4] = contentId;
                            break;
                        }
                        if ("isUpdate".equals(s3)) {
                            bookDetailPage.updateStatus = contentId;
                            break;
                        }
                        // The tags listed here are stored in infoMap by name. A missing value is
                        // kept only for the two description tags, as an empty string, so onUpdate
                        // can test them.
                        if (!"smallLogo".equals(s3) && !"mark".equals(s3) && !"clickValue".equals(s3) && !"authorName".equals(s3) && !"authorID".equals(s3) && !"chargeMode".equals(s3) && !"count".equals(s3) && !"description".equals(s3) && !"longDescription".equals(s3) && !"volumnName".equals(s3) && !"recommendedValue".equals(s3) && !"infomation".equals(s3) && !"chargeDesc".equals(s3) && !"isSerial".equals(s3) && !"totalChapterCount".equals(s3) && !"readerValue".equals(s3) && !"isMore".equals(s3)) {
                            if ("fascicleDesc".equals(s3)) {
                                if (contentId != null) {
                                    bookDetailPage.infoMap.put(s3, contentId);
                                    break;
                                }
                                bookDetailPage.infoMap.put(s3, " ");
                                break;
                            }
                            else if ("isFinished".equals(s3)) {
                                bookDetailPage.finishedFlag = contentId;
                                break;
                            }
                            else {
                                if ("canBookUpdate".equals(s3)) {
                                    bookDetailPage.canBookUpdate = contentId;
                                    break;
                                }
                                if ("flowerValue".equals(s3)) {
                                    // A flowerValue seen before any item belongs to the book and
                                    // is kept static. Later values belong to the current item.
                                    // favoriteValue is always treated as the book's count.
                                    if (bookDetailPage.currentItem == null) {
                                        BookDetailPage.flowerCount = contentId == null ? "0" : contentId;
                                        break;
                                    }
                                    else {
                                        bookDetailPage.currentItem.labels[3] = contentId;
                                        break;
                                    }
                                }
                                else if ("favoriteValue".equals(s3)) {
                                    if (contentId == null) {
                                        BookDetailPage.favoriteCount = "0";
                                        break;
                                    }
                                    BookDetailPage.favoriteCount = contentId;
                                    break;
                                }
                                else if ("contentType".equals(s3) && contentId != null) {
                                    // The contentType must be numeric. Type 2 switches chapter
                                    // items to style 10, and that style applies only to chapters
                                    // read after this tag.
                                    bookDetailPage.contentType = Integer.parseInt(contentId);
                                    if (bookDetailPage.contentType == 2) {
                                        bookDetailPage.chapterStyle = 10;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            if (contentId != null) {
                                bookDetailPage.infoMap.put(s3, contentId);
                                break;
                            }
                            if ("description".equals(s3) || "longDescription".equals(s3)) {
                                bookDetailPage.infoMap.put(s3, "");
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public final void onReturn(final int n) {
        // Pending requests for this page are dropped before the result is applied.
        RequestQueue.cancelByKey(this.actionCode);
        switch (n) {
            case 1: {
                ContentPage.resetScreen(this.screen);
                break;
            }
            case 2: {
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // On the detail screen (type 15), item 9 holds the favorite count of the book
                    // it shows, which is increased by one.
                    final NavigationItem navigationItem;
                    (navigationItem = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(9)).setText(BookDetailPage.favoriteCount = String.valueOf(Long.parseLong(navigationItem.getText()) + 1L));
                }
                PageView.sharedCount |= 0x8;
                MenuPanel.showToast("收藏成功,请进入书架-收藏查看");
                break;
            }
            case 3: {
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // On the detail screen, item 11 holds the flower count of the book it shows,
                    // which is increased by one locally.
                    final NavigationItem navigationItem2;
                    (navigationItem2 = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(11)).setText(BookDetailPage.flowerCount = String.valueOf(Long.parseLong(navigationItem2.getText()) + 1L));
                }
                MenuPanel.showToast("送花成功");
                break;
            }
            case 4: {
                PageView.sharedCount |= 0x4;
                MenuPanel.showToast(this.messageText);
                sleep(3000);
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    final ButtonWidget buttonWidget;
                    (buttonWidget = (ButtonWidget)ScreenStack.getInstance().peekTop().getItems().elementAt(15)).commandIndex = 5;
                    buttonWidget.text = "取消预订";
                    this.updateStatus = "1";
                    break;
                }
                break;
            }
            case 5: {
                PageView.sharedCount |= 0x4;
                MenuPanel.showToast("取消预订更新成功");
                sleep(1500);
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    final ButtonWidget buttonWidget2;
                    (buttonWidget2 = (ButtonWidget)ScreenStack.getInstance().peekTop().getItems().elementAt(15)).commandIndex = 4;
                    buttonWidget2.setText("预订更新");
                    this.updateStatus = "0";
                    break;
                }
                break;
            }
        }
        // contentId and infoMap are cleared so the next load starts from the first contentID
        // again.
        this.contentId = null;
        this.infoMap = null;
    }
    
    protected final void onXmlValue(final String s, final int n) {
        if (s != null && n == 1) {
            if ("LastestChapter".equals(s)) {
                this.currentItem.extraLabels = new String[] { "/book_status.png", "0", "3" };
                this.currentItem.iconWidth = 16;
                return;
            }
            if ("VolumnInfoList".equals(s) || "CommentList".equals(s)) {
                // A list closing right after its title had no entries, so the title is removed.
                // Otherwise a "more" link is appended.
                if (this.chapterItems.lastElement() instanceof TitleItem) {
                    this.chapterItems.removeElementAt(this.chapterItems.size() - 1);
                    return;
                }
                if ("VolumnInfoList".equals(s)) {
                    this.chapterItems.addElement(new NavigationItem(" 更多>>", 26, 1, new String[] { "1", this.contentId, "30", this.screen.title, Integer.toString(this.contentType) }, 0));
                    return;
                }
                this.chapterItems.addElement(new NavigationItem(" 更多>>", 29, 1, new String[] { "1", this.contentId, "20" }, 0));
            }
            else if ("SerialContentList".equals(s)) {
                if (this.sideItems.lastElement() instanceof TitleItem) {
                    this.sideItems.removeElementAt(this.sideItems.size() - 1);
                    return;
                }
                // The series "more" link is added only when isMore is "1" and the content is not
                // type 3.
                if (this.infoMap.get("isMore") != null && ((String)this.infoMap.get("isMore")).equals("1") && this.contentType != 3) {
                    this.sideItems.addElement(new NavigationItem(" 更多>>", 17, 4, new String[] { "1", this.contentId, "20" }, 0));
                }
            }
        }
    }
    
    protected final void onUpdate(final int n) {
        if (n == 1) {
            this.screen.rightLabel = "返回";
            // Types 3 and 5 are not supported by this client. Each shows only a notice in place of
            // the details.
            if (this.contentType == 3) {
                this.screen.addItem(new TextItem("该版本客户端不支持杂志", true, Theme.screenHeight - (Theme.itemHeight + 3 << 1)));
            }
            else if (this.contentType == 5) {
                this.screen.addItem(new TextItem("该版本客户端不支持听书", true, Theme.screenHeight - (Theme.itemHeight + 3 << 1)));
                return;
            }
            else {
                this.screen.leftLabel = "菜单";
                final BookDetailPage bookDetailPage = this;
                String str = "";
                final BookDetailPage bookDetailPage2 = bookDetailPage;
                final LoadingView loadingView = new LoadingView(3, new String[] { null, null, null, null }, 51, 68);
                final Object value;
                if ((value = bookDetailPage2.infoMap.get("smallLogo")) != null) {
                    loadingView.extraLabels[0] = value.toString();
                }
                bookDetailPage2.screen.addItem(loadingView);
                loadingView.top = 9;
                loadingView.mode = 5;
                // Rating stars: the mark counts half stars
                int intValue = Integer.parseInt(bookDetailPage.infoMap.get("mark").toString());
                final BookDetailPage bookDetailPage3 = bookDetailPage;
                UiItem uiItem = null;
                for (int i = 0; i < 5; ++i) {
                    // intValue >> 1 is the number of full stars. An odd intValue adds a half star
                    // at the first slot after them.
                    if (i < intValue >> 1) {
                        uiItem = createStarIcon("/star_full.png");
                    }
                    else if (intValue % 2 != 0 && i == intValue >> 1) {
                        uiItem = createStarIcon("/star_half.png");
                    }
                    else {
                        uiItem = createStarIcon("/star_null.png");
                    }
                    // Only the first star keeps the shared left offset (mode 5). Later stars are
                    // not centered, so they stay on the same row as the first.
                    if (i != 0) {
                        uiItem.centered = false;
                    }
                    else {
                        uiItem.mode = 5;
                    }
                    bookDetailPage3.screen.addItem(uiItem);
                    uiItem.height += 7;
                }
                // The last star is centered again, which ends the star row. bottomY records where
                // that row ends.
                uiItem.centered = true;
                bookDetailPage.bottomY = uiItem.height + uiItem.top + 3;
                final BookDetailPage bookDetailPage5 = bookDetailPage;
                final int labelWidth = Theme.normalFont.stringWidth("鲜花:") + 3;
                final String[] array2 = { "点击:", "收藏:", "鲜花:", "读者:" };
                final String[] array3 = { (String)bookDetailPage5.infoMap.get("clickValue"), BookDetailPage.favoriteCount, BookDetailPage.flowerCount, (String)bookDetailPage5.infoMap.get("readerValue") };
                NavigationItem valueItem = null;
                for (int j = 0; j < 4; ++j) {
                    final UiItem uiItem3;
                    (uiItem3 = new NavigationItem(array2[j])).centered = false;
                    bookDetailPage5.screen.addItem(uiItem3);
                    uiItem3.mode = 65;
                    if (j == 0) {
                        uiItem3.top = 6;
                    }
                    (valueItem = new NavigationItem(array3[j])).centered = false;
                    bookDetailPage5.screen.addItem(valueItem);
                    // Value column width is the screen minus the 60-pixel logo, the label column
                    // and margins. On a 240-pixel screen with a 30-pixel label width this gives
                    // 240-60-5-30-4 = 141.
                    final int n2 = Theme.screenWidth - 60 - 5 - labelWidth - 4;
                    valueItem.mode = labelWidth + 65;
                    // Each value shares the top of its label, which is the item added just before
                    // it, so both sit on one line.
                    valueItem.top = ((UiItem)bookDetailPage5.screen.getItems().elementAt(bookDetailPage5.screen.getItems().size() - 2)).top;
                    valueItem.anchor = 0;
                    valueItem.width = n2;
                }
                // bottomY becomes the gap left below the stats block down to the star row's
                // bottom. If the stats already reach past it, the gap is 0, so the read button is
                // not pulled upward.
                if (valueItem.top + valueItem.height < bookDetailPage.bottomY) {
                    final BookDetailPage bookDetailPage6 = bookDetailPage;
                    bookDetailPage6.bottomY -= valueItem.top + valueItem.height;
                }
                else {
                    bookDetailPage.bottomY = 0;
                }
                String s2 = "在线阅读";
                if (bookDetailPage.contentType == 2) {
                    s2 = "马上阅读";
                }
                final BookDetailPage bookDetailPage7 = bookDetailPage;
                ButtonWidget buttonWidget = null;
                if (bookDetailPage7.contentType != 3) {
                    buttonWidget = new ButtonWidget(s2, 26, 1, new String[] { "1", bookDetailPage.contentId, "30", bookDetailPage.screen.title, Integer.toString(bookDetailPage.contentType) });
                }
                // For type 3 no read button is created. In this branch contentType is never 3, so
                // a button is always made.
                bookDetailPage.screen.addItemOffset(buttonWidget, 0, bookDetailPage.bottomY);
                // The book-update button is shown only when the server allows it and isUpdate is
                // exactly "0" (not booked, command 4) or "1" (booked, command 5). Any other value
                // hides it.
                if ("true".equals(bookDetailPage.canBookUpdate) && bookDetailPage.updateStatus != null && (bookDetailPage.updateStatus.equals("0") || bookDetailPage.updateStatus.equals("1"))) {
                    UiItem uiItem2 = null;
                    if (bookDetailPage.updateStatus.equals("0")) {
                        uiItem2 = new ButtonWidget("预订更新", bookDetailPage.mode, 4, new String[] { bookDetailPage.contentId, bookDetailPage.catalogId, BookDetailPage.favoriteCount });
                    }
                    else {
                        uiItem2 = new ButtonWidget("取消预订", bookDetailPage.mode, 5, new String[] { bookDetailPage.contentId, bookDetailPage.catalogId, BookDetailPage.favoriteCount });
                    }
                    uiItem2.centered = false;
                    final int n3;
                    // n3 is the horizontal room left beside the read button. On 240 pixels with a
                    // 60-pixel button it is 240-120-7 = 113, which is more than 50, so a fixed 25
                    // offset is used. From 6 to 50 the button is centered in half the room. Below
                    // 6 the default offset is kept.
                    if ((n3 = Theme.screenWidth - (uiItem2.width << 1) - 3 - 4) > 50) {
                        uiItem2.mode = 25;
                    }
                    else if (n3 >= 6) {
                        uiItem2.mode = n3 >> 1;
                    }
                    bookDetailPage.screen.addItem(uiItem2);
                }
                if (bookDetailPage.infoMap.get("authorName") != null || bookDetailPage.infoMap.get("serialName") != null) {
                    String str3 = "";
                    String str5 = "";
                    final String str7 = "10";
                    final String str4 = "[作者]";
                    if (bookDetailPage.contentType != 3) {
                        str3 = (String)bookDetailPage.infoMap.get("authorName");
                        str5 = (String)bookDetailPage.infoMap.get("authorID");
                    }
                    bookDetailPage.screen.addItem(new NavigationItem(str4));
                    (bookDetailPage.currentItem = new NavigationItem(str3, 32, 1, new String[] { "1", str5, str7 }, 0)).width -= 3 + Theme.normalFont.stringWidth(str4);
                    final NavigationItem currentItem;
                    (currentItem = bookDetailPage.currentItem).textWidth = Math.max(currentItem.width, bookDetailPage.currentItem.textWidth);
                    bookDetailPage.currentItem.centered = false;
                    bookDetailPage.screen.addItem(bookDetailPage.currentItem);
                }
                if (bookDetailPage.infoMap.containsKey("chargeDesc")) {
                    str = (String)bookDetailPage.infoMap.get("chargeDesc");
                }
                bookDetailPage.screen.addItem(new TextItem(new StringBuffer().append("[资费] ").append(str).toString()));
                if (bookDetailPage.infoMap.containsKey("fascicleDesc")) {
                    (bookDetailPage.currentItem = new NavigationItem((String)bookDetailPage.infoMap.get("fascicleDesc"), 20, 7, new String[] { null, null, bookDetailPage.contentId, null, bookDetailPage.screen.title }, 0)).selected3 = true;
                    bookDetailPage.screen.addItem(bookDetailPage.currentItem);
                }
                if (bookDetailPage.infoMap.get("isSerial") != null && ((String)bookDetailPage.infoMap.get("isSerial")).equals("true")) {
                    String str8 = "本书已完结";
                    String str10 = "[状态] ";
                    if ("0".equals(bookDetailPage.finishedFlag)) {
                        str8 = "本书连载中";
                    }
                    if (bookDetailPage.contentType == 2) {
                        // For type 2 the status text drops its first two characters.
                        str8 = str8.substring(2);
                    }
                    bookDetailPage.screen.addItem(new TextItem(new StringBuffer().append(str10).append(str8).toString()));
                }
                if (1 == bookDetailPage.contentType && bookDetailPage.infoMap.get("count") != null && bookDetailPage.infoMap.get("totalChapterCount") != null) {
                    bookDetailPage.screen.addItem(new TextItem(new StringBuffer().append("[字数] ").append(bookDetailPage.infoMap.get("count")).append("字  共").append(bookDetailPage.infoMap.get("totalChapterCount")).append("章").toString()));
                }
                String str11 = " ";
                if (bookDetailPage.infoMap.get("longDescription") != null) {
                    str11 = bookDetailPage.infoMap.get("longDescription").toString().trim();
                }
                bookDetailPage.currentItem = new NavigationItem("", 24, 2, new String[] { "简介", str11 }, 1);
                bookDetailPage.currentItem.setText("[查看简介]");
                bookDetailPage.screen.addItem(bookDetailPage.currentItem);
                String str13 = " ";
                // A blank description shows a single space. Line breaks and full-width spaces are
                // flattened before trimming.
                if (bookDetailPage.infoMap.get("description") != null && !"".equals(bookDetailPage.infoMap.get("description").toString().trim())) {
                    str13 = bookDetailPage.infoMap.get("description").toString().replace('\n', ' ').replace('\u3000', ' ').trim();
                }
                // The short description is lifted up beside the intro link, offset by the link's
                // width plus 3.
                bookDetailPage.screen.addItemOffset(new TextItem(str13, bookDetailPage.currentItem.width + 3), 0, -bookDetailPage.currentItem.height - 3);
                final Vector[] array4 = { bookDetailPage.chapterItems, bookDetailPage.sideItems };
                for (int l = 0; l < 2; ++l) {
                    for (int size = array4[l].size(), n4 = 0; n4 < size; ++n4) {
                        bookDetailPage.screen.addItem((UiItem)array4[l].elementAt(n4));
                    }
                }

                bookDetailPage.loadRecommendSection();
                // The refresh entry reuses this page's params, with the catalog and content ids
                // restored into them.
                bookDetailPage.currentItem = new NavigationItem("刷新", bookDetailPage2.mode, 1, bookDetailPage2.params, 2);
                bookDetailPage.currentItem.labels[0] = bookDetailPage.catalogId;
                bookDetailPage.currentItem.labels[1] = bookDetailPage.contentId;
                bookDetailPage.items.addElement(bookDetailPage.currentItem);
                // The gift entry appears only for type 1 with chargeMode "1".
                if (bookDetailPage.contentType == 1 && "1".equals(String.valueOf(bookDetailPage.infoMap.get("chargeMode")))) {
                    bookDetailPage.currentItem = new NavigationItem("赠书", 28, 9);
                    bookDetailPage.currentItem.labels = new String[] { bookDetailPage.contentId };
                    bookDetailPage.items.addElement(bookDetailPage.currentItem);
                }
                bookDetailPage.currentItem = new NavigationItem("推荐", 28, 4);
                bookDetailPage.currentItem.labels = new String[] { bookDetailPage.contentId, null, String.valueOf(bookDetailPage.contentType) };
                bookDetailPage.items.addElement(bookDetailPage.currentItem);
                bookDetailPage.currentItem = new NavigationItem("送花", 15, 3);
                bookDetailPage.currentItem.labels = new String[] { bookDetailPage.contentId, bookDetailPage.screen.title, BookDetailPage.flowerCount };
                bookDetailPage.items.addElement(bookDetailPage.currentItem);
                bookDetailPage.currentItem = new NavigationItem("评论", 29, 1);
                bookDetailPage.currentItem.labels = new String[] { "1", bookDetailPage.contentId, "20" };
                bookDetailPage.items.addElement(bookDetailPage.currentItem);
                bookDetailPage.currentItem = new NavigationItem("收藏", 15, 2);
                bookDetailPage.currentItem.labels = new String[] { bookDetailPage.contentId, bookDetailPage.screen.title, BookDetailPage.favoriteCount };
                bookDetailPage.items.addElement(bookDetailPage.currentItem);
                bookDetailPage.items.addElement(NavigationItem.TAB_J);
                bookDetailPage.items.addElement(NavigationItem.TAB_K);
                bookDetailPage.items.addElement(NavigationItem.TAB_L);
                bookDetailPage.items.addElement(NavigationItem.TAB_N);
                bookDetailPage.menu = new ListPanel(bookDetailPage.items, 1);
                bookDetailPage.screen.popupMenu = bookDetailPage.menu;
            }
        }
    }
    
    private static LoadingView createStarIcon(final String s) {
        return new LoadingView(2, new String[] { s, null, null, null }, 7, 10);
    }
    
    private void loadRecommendSection() {
        final Vector decodeItems;
        final int size;
        // Recommendations come from the record store under a key per content type. An empty result
        // adds no section at all.
        if ((size = (decodeItems = RecordStoreManager.decodeItems(RecordStoreManager.getInstance().get("saverecommendData" + this.contentType, true))).size()) > 0) {
            this.screen.addItem(new TitleItem("分类推荐", true, false));
            // The spacing fits four recommendation titles per row, using the width of two
            // characters each. For example, with a screen width of 240, a two-character width of
            // 24 and a space width of 4: (240-96-6-4-8)/3 = 42.
            final int n2 = (Theme.screenWidth - (Theme.normalFont.stringWidth("新书") << 2) - 6 - 4 - (Theme.normalFont.stringWidth(" ") << 1)) / 3;
            for (int i = 0; i < size; ++i) {
                final VolumeInfo volumeInfo = (VolumeInfo)decodeItems.elementAt(i);
                (this.currentItem = new NavigationItem(volumeInfo.volumeId, 0, this.contentType)).labels = new String[] { volumeInfo.volumeName };
                // Every fourth item starts a new row and takes only the small left indent. The
                // others take the computed gap.
                if (i % 4 == 0) {
                    this.currentItem.mode = Theme.normalFont.stringWidth(" ") + 3;
                }
                else {
                    this.currentItem.mode = n2;
                }
                this.currentItem.centered = false;
                this.screen.addItem(this.currentItem);
            }
        }
    }
}
