/*
 * Builds a book detail screen from a content-info XML response, and sends the page's follow-up
 * actions: adding a favorite, voting, and booking or cancelling update notices. onEnter builds the
 * URL for a numbered action and queues it. onXmlTag and onXmlValue then fill infoMap, the chapter
 * and comment list and the series list as tags arrive, and onUpdate turns that state into screen
 * items and the popup menu. onReturn shows the result of a finished action, adjusts counters or
 * buttons on the top screen, then clears contentId and infoMap, so a new getContentInfo request
 * must come before the next parse. Cover images travel as code 6 requests that are read from and
 * written to the record store by URL.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookDetailPage extends ContentPage {
    /**
     * Text of the message tag from a bookUpdate response (code 4). It starts empty so the toast in
     * onReturn(4) has text even when no message tag arrived.
     */
    private String messageText;
    /**
     * Latest-chapter, volume and comment items gathered while parsing, each group led by a
     * TitleItem. onUpdate adds them to the screen before sideItems.
     */
    private Vector chapterItems;
    /**
     * Series and block items gathered while parsing, added to the screen after chapterItems.
     */
    private Vector sideItems;
    /**
     * Item that the following tags fill in while parsing. onUpdate also reuses it as a scratch
     * reference while building items.
     */
    private NavigationItem currentItem;
    /**
     * Parsed contentType. 2 changes the chapter style and read label, 3 and 5 get only a notice,
     * and 1 enables the word count and gift entries.
     */
    private int contentType;
    /**
     * Style passed to chapter items. It stays 0 unless contentType 2 sets it to 10, so chapters
     * parsed before the contentType tag keep the earlier value.
     */
    private int chapterStyle;
    /**
     * Id of the book, taken from the first contentID tag; later contentID tags belong to series
     * items. onReturn clears it.
     */
    private String contentId;
    /**
     * Static, so this count is shared by every instance and outlives the page. onReturn(2)
     * increments it together with the screen item.
     */
    private static String favoriteCount;
    /**
     * Likewise static. It is filled from the book's flowerValue and incremented by onReturn(3).
     */
    private static String flowerCount;
    /**
     * Text of book-level tags, keyed by tag name. Only onEnter(1) creates it and onReturn sets it
     * to null, so parsing and onUpdate must fall between those calls.
     */
    private Hashtable infoMap;
    /**
     * Text of the isFinished tag; "0" shows the book as still being serialized.
     */
    private String finishedFlag;
    /**
     * Only "true" lets onUpdate show the update booking button.
     */
    private String canBookUpdate;
    /**
     * Target of code 6 image responses. It must be set before such a response arrives, since
     * handleRequest and fetchCache write its image without a null check.
     */
    public UiItem coverItem;
    /**
     * Vertical offset for the read button, worked out in onUpdate.
     */
    private int bottomY;
    /**
     * params[0] of the info request, or "-99" when absent. It is passed on to the booking button
     * and the refresh entry.
     */
    private String catalogId;
    /**
     * Text of the latest content tag, joined to the floor number when the order tag follows.
     */
    private String lastComment;
    /**
     * "0" means updates are not booked and "1" that they are. onUpdate and onReturn(4/5) keep the
     * button in step with it.
     */
    private String updateStatus;

    
    /**
     * Both lists start empty and are filled only by onXmlTag and onXmlValue.
     */
    public BookDetailPage(int mode, int actionCode, final String[] params) {
        super(mode, actionCode, params);
        this.messageText = "";
        this.chapterItems = new Vector();
        this.sideItems = new Vector();
    }
    
    /**
     * Queues a cover-image request. Code 6 routes its response to the cover branches of
     * handleRequest and fetchCache, and actionCode ties it to this page, so the cancelByKey call
     * in onReturn covers it too.
     */
    public final void sendRequest(final String url) {
        final HttpRequest httpRequest;
        (httpRequest = new HttpRequest(url, this)).priority = 1;
        httpRequest.code = 6;
        httpRequest.actionCode = this.actionCode;
        RequestQueue.enqueue(httpRequest);
    }
    
    /**
     * Builds and queues the request for action codes 1 to 5; any other code leaves action null and
     * queues nothing. The default URL carries params[0] as contentId, and level 4 applies unless a
     * case changes it.
     */
    public final void onEnter(final int code) {
        final StringBuffer sb = new StringBuffer(ContentPage.urlBase).append("?contentId=").append(this.params[0]);
        String action = null;
        int level = 4;
        switch (code) {
            case 1: {
                action = "getContentInfo";
                // For the info request the URL is rebuilt, with params[1] as the content id and
                // params[0] as the catalog. With params[0] null and params[1] "123", the URL ends
                // "?contentId=123&catalogId=-99&count=3".
                sb.delete(0, sb.length()).append(ContentPage.urlBase).append("?contentId=").append(this.params[1]);
                if (this.params[0] == null) {
                    this.params[0] = "-99";
                }
                this.catalogId = this.params[0];
                sb.append("&catalogId=").append(this.params[0]);
                sb.append("&count=3");
                level = 2;
                // A fresh map for the tags of this response; onXmlTag writes into it without a
                // null check.
                this.infoMap = new Hashtable();
                break;
            }
            case 2: {
                action = "addFavorite";
                break;
            }
            case 3: {
                sb.append("&vote=1");
                action = "submitVote";
                // level is 4 by default. A vote from anywhere but screen types 15 and 37 uses 2
                // instead.
                if (ScreenStack.getInstance().peekTop().type != 15 && ScreenStack.getInstance().peekTop().type != 37) {
                    level = 2;
                    break;
                }
                break;
            }
            case 4: {
                action = "bookUpdate";
                MainCanvas.getInstance().dialogOpen = true;
                break;
            }
            case 5: {
                action = "unbookUpdate";
                MainCanvas.getInstance().dialogOpen = true;
                break;
            }
        }
        if (action != null) {
            this.queueRequest(action, new String(sb), code, level);
        }
    }
    
    /**
     * Handles code 6 cover responses itself and passes every other code to ContentPage.
     */
    public final void handleRequest(final ResponseData responseData) {
        if (responseData.code == 6) {
            // At stage 11, a cached image that is found is shown, and CancelException is thrown
            // instead of returning.
            if (responseData.stage == 11) {
                if (this.fetchCache(responseData)) {
                    throw new CancelException();
                }
            }
            else if (responseData.stage == 1 && responseData.body != null) {
                RecordStoreManager.getInstance().put(responseData.url, responseData.body, false);
                this.coverItem.image = Image.createImage(responseData.body, 0, responseData.body.length);
                this.coverItem.dirty = true;
            }
        }
        else {
            super.handleRequest(responseData);
        }
    }
    
    /**
     * For code 6, looks the URL up in the record store. On a hit it decodes the bytes into the
     * cover and marks it for redraw, and the return value tells whether that happened. Other codes
     * defer to ContentPage.
     */
    protected final boolean fetchCache(final ResponseData responseData) {
        if (responseData.code == 6) {
            boolean found = false;
            final byte[] cached;
            if ((cached = RecordStoreManager.getInstance().get(responseData.url, false)) != null) {
                this.coverItem.image = Image.createImage(cached, 0, cached.length);
                this.coverItem.dirty = true;
                found = true;
            }
            return found;
        }
        return super.fetchCache(responseData);
    }
    
    /**
     * Called for each tag with the reader on the tag; next() moves to its text, which getText then
     * reads. Code 4 keeps only the message. Code 1 parses content info, where the order of tags
     * matters: the first contentID and contentName go to the book, and each chapterID, Comment or
     * later contentID starts a new currentItem that the following tags fill.
     */
    protected final void onXmlTag(final String tag, final XmlReader xmlReader, final int code) {
        xmlReader.next();
        switch (code) {
            case 4: {
                if ("message".equals(tag)) {
                    this.messageText = xmlReader.getText();
                    break;
                }
                break;
            }
            case 1: {
                String text = xmlReader.getText();
                if ("contentID".equals(tag)) {
                    if (this.contentId != null) {
                        // A second contentID belongs to a series entry. It becomes a type 15 item
                        // in sideItems with labels {"-20", id}, and its name comes from the next
                        // contentName.
                        this.currentItem = new NavigationItem("", 15, 1, new String[] { "-20", text }, 0);
                        this.sideItems.addElement(this.currentItem);
                        break;
                    }
                    this.contentId = text;
                    break;
                }
                else if ("contentName".equals(tag)) {
                    // The first contentName, read while screen.title is still null, becomes the
                    // screen title; each later one names currentItem.
                    if (this.screen.title != null) {
                        this.currentItem.setText(new StringBuffer(" ").append(text).toString());
                        break;
                    }
                    this.screen.title = text;
                    break;
                }
                else {
                    if ("isLastest".equals(tag) && "true".equals(text)) {
                        // Picks the book_status image with index "0", the same spec onXmlValue
                        // sets at the end of LastestChapter. iconWidth 16 leaves room for the
                        // icon.
                        this.currentItem.imageSpec = new String[] { "/book_status.png", "0", "3" };
                        this.currentItem.iconWidth = 16;
                        break;
                    }
                    if ("chapterID".equals(tag)) {
                        // Chapter items carry the book id, chapter id and title in labels 1, 2 and
                        // 5, with the style taken from contentType.
                        this.currentItem = new NavigationItem("", 39, this.chapterStyle, new String[] { null, this.contentId, text, null, null, this.screen.title }, 0);
                        this.chapterItems.addElement(this.currentItem);
                        break;
                    }
                    if ("chapterName".equals(tag)) {
                        this.currentItem.setText(new StringBuffer(" ").append(text).toString());
                        break;
                    }
                    if ("type".equals(tag) && "0".equals(text)) {
                        // A type of "0" uses the other status image index, "1".
                        this.currentItem.imageSpec = new String[] { "/book_status.png", "1", "3" };
                        this.currentItem.iconWidth = 16;
                        break;
                    }
                    if ("LastestChapter".equals(tag)) {
                        // Section headers go in before their entries, and onXmlValue removes a
                        // header again if no entry followed it.
                        this.chapterItems.addElement(new TitleItem("最新章节", true, false));
                        break;
                    }
                    if ("VolumnInfoList".equals(tag)) {
                        this.chapterItems.addElement(new TitleItem("目录", true, false));
                        break;
                    }
                    if ("CommentList".equals(tag)) {
                        this.chapterItems.addElement(new TitleItem("评论", true, false));
                        break;
                    }
                    if ("SerialContentList".equals(tag)) {
                        this.sideItems.addElement(new TitleItem("同系列", true, false));
                        break;
                    }
                    if ("blockName".equals(tag)) {
                        this.sideItems.addElement(new TitleItem(text, true, false));
                        break;
                    }
                    if ("Comment".equals(tag)) {
                        // Comment items have eight labels, filled by the following tags: 0 user, 1
                        // time, 2 content, 3 flowers, 4 eggs, 5 id, 7 floor.
                        this.currentItem = new NavigationItem("", 31, 1, new String[8], 0);
                        this.chapterItems.addElement(this.currentItem);
                        break;
                    }
                    if ("commentID".equals(tag)) {
                        this.currentItem.labels[5] = text;
                        break;
                    }
                    if ("fromUser".equals(tag)) {
                        // Hide the middle part of the commenter's account
                        this.currentItem.labels[0] = new StringBuffer(text).delete(3, 7).insert(3, "****").toString();
                        break;
                    }
                    if ("time".equals(tag)) {
                        // Only the first 16 characters of the time are kept; a shorter time, such
                        // as a date alone, is kept whole.
                        this.currentItem.labels[1] = text.length() > 16 ? text.substring(0, 16) : text;
                        break;
                    }
                    if ("content".equals(tag)) {
                        // A missing body becomes one space, so the item text and the later order
                        // line still have content.
                        if (text == null) {
                            text = " ";
                        }
                        this.currentItem.labels[2] = text;
                        this.lastComment = text;
                        this.currentItem.setText(new StringBuffer().append(" ").append(this.lastComment).toString());
                        break;
                    }
                    else if ("order".equals(tag)) {
                        if (text == null) {
                            text = " ";
                        }
                        // The order tag rebuilds the text as " <floor>楼 <content>", so it relies
                        // on content having come before it in the same comment. With order "3" and
                        // content "good" the text is " 3楼 good".
                        final StringBuffer orderText;
                        (orderText = new StringBuffer(" ")).append(text).append("楼 ").append(this.lastComment);
                        this.currentItem.setText(new String(orderText));
                        this.currentItem.labels[7] = text;
                        break;
                    }
                    else {
                        // An eggValue that arrives before any item exists is dropped.
                        if ("eggValue".equals(tag) && this.currentItem != null) {
                            this.currentItem.labels[4] = text;
                            break;
                        }
                        if ("isUpdate".equals(tag)) {
                            this.updateStatus = text;
                            break;
                        }
                        // Tags in this list are book-level details that the else branch stores in
                        // infoMap; any other tag is checked against the remaining names below.
                        if (!"smallLogo".equals(tag) && !"mark".equals(tag) && !"clickValue".equals(tag) && !"authorName".equals(tag) && !"authorID".equals(tag) && !"chargeMode".equals(tag) && !"count".equals(tag) && !"description".equals(tag) && !"longDescription".equals(tag) && !"volumnName".equals(tag) && !"recommendedValue".equals(tag) && !"infomation".equals(tag) && !"chargeDesc".equals(tag) && !"isSerial".equals(tag) && !"totalChapterCount".equals(tag) && !"readerValue".equals(tag) && !"isMore".equals(tag)) {
                            if ("fascicleDesc".equals(tag)) {
                                // fascicleDesc is kept even without text, as one space, so
                                // onUpdate still shows the fascicle link.
                                if (text != null) {
                                    this.infoMap.put(tag, text);
                                    break;
                                }
                                this.infoMap.put(tag, " ");
                                break;
                            }
                            else if ("isFinished".equals(tag)) {
                                this.finishedFlag = text;
                                break;
                            }
                            else {
                                if ("canBookUpdate".equals(tag)) {
                                    this.canBookUpdate = text;
                                    break;
                                }
                                if ("flowerValue".equals(tag)) {
                                    // A flowerValue with no current item is the book's count, kept
                                    // in the static field with "0" for a missing value. Once an
                                    // item exists, the value goes to that item's label 3.
                                    if (this.currentItem == null) {
                                        BookDetailPage.flowerCount = text == null ? "0" : text;
                                        break;
                                    }
                                    else {
                                        this.currentItem.labels[3] = text;
                                        break;
                                    }
                                }
                                else if ("favoriteValue".equals(tag)) {
                                    // favoriteValue goes to the static count whatever item is
                                    // current, again with "0" for missing text.
                                    if (text == null) {
                                        BookDetailPage.favoriteCount = "0";
                                        break;
                                    }
                                    BookDetailPage.favoriteCount = text;
                                    break;
                                }
                                else if ("contentType".equals(tag) && text != null) {
                                    // Type 2 switches chapterStyle to 10 for chapters read after
                                    // this point. A non-numeric value makes parseInt throw
                                    // NumberFormatException.
                                    this.contentType = Integer.parseInt(text);
                                    if (this.contentType == 2) {
                                        this.chapterStyle = 10;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Listed tags with text are stored under their own name. A missing
                            // description or longDescription is stored as "", and any other
                            // missing tag is left out of the map.
                            if (text != null) {
                                this.infoMap.put(tag, text);
                                break;
                            }
                            if ("description".equals(tag) || "longDescription".equals(tag)) {
                                this.infoMap.put(tag, "");
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Cancels the page's pending requests, then acts on the finished action. Every branch then
     * clears contentId and infoMap, so the next parse starts with the book's own contentID, and
     * onEnter(1) must build a new map first.
     */
    public final void onReturn(final int code) {
        RequestQueue.cancelByKey(this.actionCode);
        switch (code) {
            case 1: {
                ContentPage.pushScreen(this.screen);
                break;
            }
            case 2: {
                // With item 9 showing "12", both the item and favoriteCount become "13"; a
                // non-numeric text makes parseLong throw. Other top screens get only the toast.
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // On the detail screen (type 15), item 9 holds the favorite count of the book
                    // it shows, which is increased by one.
                    final NavigationItem favoriteItem;
                    (favoriteItem = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(9)).setText(BookDetailPage.favoriteCount = String.valueOf(Long.parseLong(favoriteItem.getText()) + 1L));
                }
                // A favorite sets bit 0x8 in PageView.changedLists, while the booking cases set
                // 0x4.
                PageView.changedLists |= 0x8;
                MenuPanel.showToast("收藏成功,请进入书架-收藏查看");
                break;
            }
            case 3: {
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // On the detail screen, item 11 holds the flower count of the book it shows,
                    // which is increased by one locally.
                    final NavigationItem flowerItem;
                    (flowerItem = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(11)).setText(BookDetailPage.flowerCount = String.valueOf(Long.parseLong(flowerItem.getText()) + 1L));
                }
                MenuPanel.showToast("送花成功");
                break;
            }
            case 4: {
                PageView.changedLists |= 0x4;
                MenuPanel.showToast(this.messageText);
                // sleep(3000) pauses after the toast and before the button changes; the cancel
                // case waits 1500.
                sleep(3000);
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // Item 15 of the detail screen is the booking button. Switching it to command
                    // 5 with status "1" makes the next press send unbookUpdate.
                    final ButtonWidget updateButton;
                    (updateButton = (ButtonWidget)ScreenStack.getInstance().peekTop().getItems().elementAt(15)).commandIndex = 5;
                    updateButton.text = "取消预订";
                    this.updateStatus = "1";
                    break;
                }
                break;
            }
            case 5: {
                PageView.changedLists |= 0x4;
                MenuPanel.showToast("取消预订更新成功");
                sleep(1500);
                if (ScreenStack.getInstance().peekTop().type == 15) {
                    // The reverse switch: command 4 sends bookUpdate again, and the status returns
                    // to "0".
                    final ButtonWidget updateButton;
                    (updateButton = (ButtonWidget)ScreenStack.getInstance().peekTop().getItems().elementAt(15)).commandIndex = 4;
                    updateButton.setText("预订更新");
                    this.updateStatus = "0";
                    break;
                }
                break;
            }
        }
        this.contentId = null;
        this.infoMap = null;
    }
    
    /**
     * Runs at the end of a tag. For code 1 it closes the sections that onXmlTag opened.
     */
    protected final void onXmlValue(final String tag, final int code) {
        if (tag != null && code == 1) {
            // currentItem is the last item read inside LastestChapter, so that item gets the
            // latest marker.
            if ("LastestChapter".equals(tag)) {
                this.currentItem.imageSpec = new String[] { "/book_status.png", "0", "3" };
                this.currentItem.iconWidth = 16;
                return;
            }
            if ("VolumnInfoList".equals(tag) || "CommentList".equals(tag)) {
                // A header that is still last in the list means the section had no entries, so the
                // header is removed. The header added at the start tag keeps the vector non-empty
                // here.
                if (this.chapterItems.lastElement() instanceof TitleItem) {
                    this.chapterItems.removeElementAt(this.chapterItems.size() - 1);
                    return;
                }
                if ("VolumnInfoList".equals(tag)) {
                    // A non-empty volume list gets a "more" link with the same labels as the read
                    // button; a comment list gets one that matches the comment menu entry.
                    this.chapterItems.addElement(new NavigationItem(" 更多>>", 26, 1, new String[] { "1", this.contentId, "30", this.screen.title, Integer.toString(this.contentType) }, 0));
                    return;
                }
                this.chapterItems.addElement(new NavigationItem(" 更多>>", 29, 1, new String[] { "1", this.contentId, "20" }, 0));
            }
            else if ("SerialContentList".equals(tag)) {
                if (this.sideItems.lastElement() instanceof TitleItem) {
                    this.sideItems.removeElementAt(this.sideItems.size() - 1);
                    return;
                }
                // The series "more" link needs isMore "1" in infoMap and a content type other than
                // 3.
                if (this.infoMap.get("isMore") != null && ((String)this.infoMap.get("isMore")).equals("1") && this.contentType != 3) {
                    this.sideItems.addElement(new NavigationItem(" 更多>>", 17, 4, new String[] { "1", this.contentId, "20" }, 0));
                }
            }
        }
    }
    
    /**
     * Only code 1 builds anything, turning the parsed state into screen items and the menu. Types
     * 3 and 5 get a single notice, and every other type gets the full layout.
     */
    protected final void onUpdate(final int code) {
        if (code == 1) {
            this.screen.rightLabel = "返回";
            if (this.contentType == 3) {
                // Because + binds before <<, the notice height is screenHeight minus twice
                // (itemHeight + 3); with 320 and 20 that is 320 - 46 = 274.
                this.screen.addItem(new TextItem("该版本客户端不支持杂志", true, Theme.screenHeight - (Theme.itemHeight + 3 << 1)));
            }
            else if (this.contentType == 5) {
                this.screen.addItem(new TextItem("该版本客户端不支持听书", true, Theme.screenHeight - (Theme.itemHeight + 3 << 1)));
                return;
            }
            else {
                this.screen.leftLabel = "菜单";
                String chargeDesc = "";
                // Cover placeholder, 51 by 68, placed at left 5 and top 9. Its image path is
                // smallLogo when that is present.
                final LoadingView loadingView = new LoadingView(3, new String[] { null, null, null, null }, 51, 68);
                final Object logo;
                if ((logo = this.infoMap.get("smallLogo")) != null) {
                    loadingView.imageSpec[0] = logo.toString();
                }
                this.screen.addItem(loadingView);
                loadingView.top = 9;
                loadingView.left = 5;
                // Rating stars: the mark counts half stars
                int mark = Integer.parseInt(this.infoMap.get("mark").toString());
                UiItem star = null;
                // mark is read from infoMap without a null check, so the info must include it.
                // Example: mark 7 gives full stars at slots 0 to 2, a half star at slot 3 and an
                // empty star at slot 4.
                for (int i = 0; i < 5; ++i) {
                    // mark >> 1 is the number of full stars. An odd mark adds a half star
                    // at the first slot after them.
                    if (i < mark >> 1) {
                        star = createStarIcon("/star_full.png");
                    }
                    else if (mark % 2 != 0 && i == mark >> 1) {
                        star = createStarIcon("/star_half.png");
                    }
                    else {
                        star = createStarIcon("/star_null.png");
                    }
                    // The first star is placed at left 5 and the rest have centered turned off;
                    // each star's height is raised by 7 after it is added.
                    if (i != 0) {
                        star.centered = false;
                    }
                    else {
                        star.left = 5;
                    }
                    this.screen.addItem(star);
                    star.height += 7;
                }
                // After the loop, star holds the fifth icon. Its centered flag is turned back on,
                // and bottomY becomes the bottom of that row plus 3.
                star.centered = true;
                this.bottomY = star.height + star.top + 3;
                // Labels are sized by "鲜花:" so every value starts at the same x.
                final int labelWidth = Theme.normalFont.stringWidth("鲜花:") + 3;
                final String[] statLabels = { "点击:", "收藏:", "鲜花:", "读者:" };
                final String[] statValues = { (String)this.infoMap.get("clickValue"), BookDetailPage.favoriteCount, BookDetailPage.flowerCount, (String)this.infoMap.get("readerValue") };
                NavigationItem valueItem = null;
                for (int j = 0; j < 4; ++j) {
                    final UiItem labelItem;
                    (labelItem = new NavigationItem(statLabels[j])).centered = false;
                    this.screen.addItem(labelItem);
                    labelItem.left = 65;
                    if (j == 0) {
                        labelItem.top = 6;
                    }
                    (valueItem = new NavigationItem(statValues[j])).centered = false;
                    this.screen.addItem(valueItem);
                    // Example: on a 240-wide screen with labelWidth 30, each value gets 240 - 60 -
                    // 5 - 30 - 4 = 141 pixels.
                    final int valueWidth = Theme.screenWidth - 60 - 5 - labelWidth - 4;
                    valueItem.left = labelWidth + 65;
                    // The label was added just before this value, so the second-to-last screen
                    // item is the label and the value shares its top.
                    valueItem.top = ((UiItem)this.screen.getItems().elementAt(this.screen.getItems().size() - 2)).top;
                    valueItem.anchor = 0;
                    valueItem.width = valueWidth;
                }
                // bottomY ends as how far the star row reaches below the last stat value, or 0
                // when the values reach lower. A star bottom of 90 gives 93, and a last value
                // ending at 80 leaves an offset of 13 for the read button.
                if (valueItem.top + valueItem.height < this.bottomY) {
                    this.bottomY -= valueItem.top + valueItem.height;
                }
                else {
                    this.bottomY = 0;
                }
                String readLabel = "在线阅读";
                if (this.contentType == 2) {
                    readLabel = "马上阅读";
                }
                ButtonWidget readButton = null;
                if (this.contentType != 3) {
                    readButton = new ButtonWidget(readLabel, 26, 1, new String[] { "1", this.contentId, "30", this.screen.title, Integer.toString(this.contentType) });
                }
                this.screen.addItemOffset(readButton, 0, this.bottomY);
                // The booking button appears only when canBookUpdate is "true" and isUpdate gave
                // "0" or "1". "0" offers booking with command 4, and "1" offers cancelling with
                // command 5, which are the codes onEnter sends.
                if ("true".equals(this.canBookUpdate) && this.updateStatus != null && (this.updateStatus.equals("0") || this.updateStatus.equals("1"))) {
                    UiItem updateButton = null;
                    if (this.updateStatus.equals("0")) {
                        updateButton = new ButtonWidget("预订更新", this.mode, 4, new String[] { this.contentId, this.catalogId, BookDetailPage.favoriteCount });
                    }
                    else {
                        updateButton = new ButtonWidget("取消预订", this.mode, 5, new String[] { this.contentId, this.catalogId, BookDetailPage.favoriteCount });
                    }
                    updateButton.centered = false;
                    final int room;
                    // room is the horizontal room left beside the read button. On 240 pixels with a
                    // 60-pixel button it is 240-120-7 = 113, which is more than 50, so a fixed 25
                    // offset is used. From 6 to 50 the button is centered in half the room. Below
                    // 6 the default offset is kept.
                    if ((room = Theme.screenWidth - (updateButton.width << 1) - 3 - 4) > 50) {
                        updateButton.left = 25;
                    }
                    else if (room >= 6) {
                        updateButton.left = room >> 1;
                    }
                    this.screen.addItem(updateButton);
                }
                // The author link is narrowed by the label width plus 3, and its textWidth is kept
                // at least as large as the new width.
                if (this.infoMap.get("authorName") != null || this.infoMap.get("serialName") != null) {
                    String authorName = "";
                    String authorId = "";
                    final String count = "10";
                    final String authorLabel = "[作者]";
                    if (this.contentType != 3) {
                        authorName = (String)this.infoMap.get("authorName");
                        authorId = (String)this.infoMap.get("authorID");
                    }
                    this.screen.addItem(new NavigationItem(authorLabel));
                    (this.currentItem = new NavigationItem(authorName, 32, 1, new String[] { "1", authorId, count }, 0)).width -= 3 + Theme.normalFont.stringWidth(authorLabel);
                    this.currentItem.textWidth = Math.max(this.currentItem.width, this.currentItem.textWidth);
                    this.currentItem.centered = false;
                    this.screen.addItem(this.currentItem);
                }
                // A missing chargeDesc leaves the fee line with an empty value.
                if (this.infoMap.containsKey("chargeDesc")) {
                    chargeDesc = (String)this.infoMap.get("chargeDesc");
                }
                this.screen.addItem(new TextItem(new StringBuffer().append("[资费] ").append(chargeDesc).toString()));
                if (this.infoMap.containsKey("fascicleDesc")) {
                    (this.currentItem = new NavigationItem((String)this.infoMap.get("fascicleDesc"), 20, 7, new String[] { null, null, this.contentId, null, this.screen.title }, 0)).singleLine = true;
                    this.screen.addItem(this.currentItem);
                }
                // For a serial book, a finishedFlag of "0" shows "本书连载中" and anything else
                // "本书已完结". For type 2 the first two characters are cut, so "本书连载中" becomes "连载中".
                if (this.infoMap.get("isSerial") != null && ((String)this.infoMap.get("isSerial")).equals("true")) {
                    String status = "本书已完结";
                    String statusLabel = "[状态] ";
                    if ("0".equals(this.finishedFlag)) {
                        status = "本书连载中";
                    }
                    if (this.contentType == 2) {
                        status = status.substring(2);
                    }
                    this.screen.addItem(new TextItem(new StringBuffer().append(statusLabel).append(status).toString()));
                }
                // The word and chapter count line appears only for type 1 with both counts
                // present.
                if (1 == this.contentType && this.infoMap.get("count") != null && this.infoMap.get("totalChapterCount") != null) {
                    this.screen.addItem(new TextItem(new StringBuffer().append("[字数] ").append(this.infoMap.get("count")).append("字  共").append(this.infoMap.get("totalChapterCount")).append("章").toString()));
                }
                String longDescription = " ";
                if (this.infoMap.get("longDescription") != null) {
                    longDescription = this.infoMap.get("longDescription").toString().trim();
                }
                // The intro link carries the title "简介" and the trimmed long description, or one
                // space when that is absent.
                this.currentItem = new NavigationItem("", 24, 2, new String[] { "简介", longDescription }, 1);
                this.currentItem.setText("[查看简介]");
                this.screen.addItem(this.currentItem);
                String description = " ";
                // Newlines and ideographic spaces (U+3000) become plain spaces; a missing or blank
                // description stays a single space.
                if (this.infoMap.get("description") != null && !"".equals(this.infoMap.get("description").toString().trim())) {
                    description = this.infoMap.get("description").toString().replace('\n', ' ').replace('\u3000', ' ').trim();
                }
                // The short description is added with a vertical offset of minus the link's height
                // minus 3, which moves it up by that amount.
                this.screen.addItemOffset(new TextItem(description, this.currentItem.width + 3), 0, -this.currentItem.height - 3);
                // Chapter and comment items go in before series items, each in the order they were
                // parsed.
                final Vector[] lists = { this.chapterItems, this.sideItems };
                for (int i = 0; i < 2; ++i) {
                    for (int size = lists[i].size(), j = 0; j < size; ++j) {
                        this.screen.addItem((UiItem)lists[i].elementAt(j));
                    }
                }

                this.loadRecommendSection();
                // The refresh entry gets the catalog id in label 0 and the content id in label 1,
                // the order in which onEnter(1) reads params 0 and 1.
                this.currentItem = new NavigationItem("刷新", this.mode, 1, this.params, 2);
                this.currentItem.labels[0] = this.catalogId;
                this.currentItem.labels[1] = this.contentId;
                this.items.addElement(this.currentItem);
                // String.valueOf turns a missing chargeMode into "null", so the gift entry needs
                // type 1 and a chargeMode of exactly "1".
                if (this.contentType == 1 && "1".equals(String.valueOf(this.infoMap.get("chargeMode")))) {
                    this.currentItem = new NavigationItem("赠书", 28, 9);
                    this.currentItem.labels = new String[] { this.contentId };
                    this.items.addElement(this.currentItem);
                }
                this.currentItem = new NavigationItem("推荐", 28, 4);
                this.currentItem.labels = new String[] { this.contentId, null, String.valueOf(this.contentType) };
                this.items.addElement(this.currentItem);
                this.currentItem = new NavigationItem("送花", 15, 3);
                // The flower and favorite entries carry the counts as they stand now. Later
                // increments in onReturn touch only the screen items and the static fields.
                this.currentItem.labels = new String[] { this.contentId, this.screen.title, BookDetailPage.flowerCount };
                this.items.addElement(this.currentItem);
                this.currentItem = new NavigationItem("评论", 29, 1);
                this.currentItem.labels = new String[] { "1", this.contentId, "20" };
                this.items.addElement(this.currentItem);
                this.currentItem = new NavigationItem("收藏", 15, 2);
                this.currentItem.labels = new String[] { this.contentId, this.screen.title, BookDetailPage.favoriteCount };
                this.items.addElement(this.currentItem);
                this.items.addElement(NavigationItem.MENU_FEEDBACK);
                this.items.addElement(NavigationItem.MENU_SETTINGS);
                this.items.addElement(NavigationItem.MENU_HELP);
                this.items.addElement(NavigationItem.MENU_EXIT);
                // The finished item list becomes the screen's popup menu.
                this.menu = new ListPanel(this.items, 1);
                this.screen.popupMenu = this.menu;
            }
        }
    }
    
    /**
     * Star icon: a type 2 LoadingView, 7 by 10, holding the given image path.
     */
    private static LoadingView createStarIcon(final String path) {
        return new LoadingView(2, new String[] { path, null, null, null }, 7, 10);
    }
    
    /**
     * Adds a "分类推荐" section from the record store entry named saverecommendData plus the content
     * type. Nothing is added when the entry decodes to no items.
     */
    private void loadRecommendSection() {
        final Vector recommendations;
        final int size;
        if ((size = (recommendations = RecordStoreManager.decodeItems(RecordStoreManager.getInstance().get("saverecommendData" + this.contentType, true))).size()) > 0) {
            this.screen.addItem(new TitleItem("分类推荐", true, false));
            // gap spreads four names per row across the screen. Example: width 240, "新书" 24 wide
            // and a space 4 wide give (240 - 96 - 6 - 4 - 8) / 3 = 42.
            final int gap = (Theme.screenWidth - (Theme.normalFont.stringWidth("新书") << 2) - 6 - 4 - (Theme.normalFont.stringWidth(" ") << 1)) / 3;
            for (int i = 0; i < size; ++i) {
                // Each entry is a type 0 item with the content type as its mode and the volume id
                // as its only label.
                final VolumeInfo volumeInfo = (VolumeInfo)recommendations.elementAt(i);
                (this.currentItem = new NavigationItem(volumeInfo.name, 0, this.contentType)).labels = new String[] { volumeInfo.id };
                // Every fourth entry (i = 0, 4, 8 and so on) starts a row with an indent of one
                // space width plus 3; the others are placed at gap.
                if (i % 4 == 0) {
                    this.currentItem.left = Theme.normalFont.stringWidth(" ") + 3;
                }
                else {
                    this.currentItem.left = gap;
                }
                this.currentItem.centered = false;
                this.screen.addItem(this.currentItem);
            }
        }
    }
}
