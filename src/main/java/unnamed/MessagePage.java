/*
 * Runs a three-tab page for messages, given and received books, and monthly consumption history.
 * onEnter turns an option code into a request: a URL query for messages and consumption, or an XML
 * body for the book lists. onXmlTag then fills the shared records, acceptBooks, summary and
 * counter fields tag by tag, with the response code choosing which tags matter. onUpdate turns
 * that state into screen items and a popup menu. Deleting goes through getParams(13), a confirm
 * dialog, onConfirm and onReturn, and storeCache clears the affected cached pages along the way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class MessagePage extends ContentPage
{
    // Stored message records
    private Vector records;
    // Current record being parsed
    private Hashtable currentRecord;
    // Accept books list
    private Vector acceptBooks;
    // Billing summary
    private Hashtable summary;
    // Time range for queries {startDate, endDate}
    private String[] timeRange;
    // Unread message count
    private int unreadCount;
    // Flag indicating accept (false) vs present (true) context
    private boolean showingPresent;
    // Total count of given books
    private int presentTotal;
    // Total count of received books
    private int acceptTotal;
    // Title item for latest messages
    private TitleItem header;
    // Last known total for change detection
    private static int lastTotal;

    public MessagePage(int type, int code, String[] params) {
        super(type, code, params);
    }

    /**
     * Every option ends in one of four outcomes: a queued GET-style request (only the message and
     * consume cases set subAction), an XML book-list request, a dialog, or a recursive entry for a
     * tab. parseMode stays 2 except for tab-pick codes 7, 8 and 9, which use 5.
     */
    public final void onEnter(int option) {
        StringBuffer urlSuffix = new StringBuffer(urlBase);
        String subAction = null;
        int parseMode = 2;

        switch (option) {
            // Fetch presented books page
            case -17:
            case 17:
            case 117:
                // Negative and positive variants are treated alike, so -17 becomes 17, while the
                // refresh code 117 stays 117 for onUpdate and storeCache.
                option = Math.abs(option);
                // Asks for 10 given books starting at params[0] and no received books, since a
                // zero count drops that XML section. The label becomes the cache-key suffix, so
                // params[0] = "11" gives "Present11", which storeCache's 117 branch deletes by
                // start number.
                requestPresentBooks(option, params[0], 10, "1", 0,
                        new StringBuffer("Present").append(params[0]).toString(), 2);
                break;

            // Fetch received books page
            case -16:
            case 16:
            case 116:
                option = Math.abs(option);
                // Mirror of the given-books case, asking for 10 received books under an "Accept"
                // label.
                requestPresentBooks(option, "1", 0, params[0], 10,
                        new StringBuffer("Accept").append(params[0]).toString(), 2);
                break;

            // Fetch consume history -- Option key 3
            case -3:
            case 3:
            case 9:
            case 103:
                if (option == 9) {
                    parseMode = 5;
                }
                // Consumption pages always use a page size of 10, whatever the caller passed.
                params[1] = "10";
                if (option == 103) {
                    // Preserve month offset across tab refresh
                    params[2] = params[3];
                }
                // switchTab maps 9 to 3 and -3 to 3 and builds the tab UI for 3 and 9, while 103
                // passes through unchanged.
                option = switchTab(option);
                // params[2] is the month offset as a decimal string; the returned pair gives the
                // begin and end times for the query.
                timeRange = ImageUtil.getMonthRange(Integer.parseInt(params[2]));
                subAction = "getConsumeHistoryList";
                // With params {"1","10","0",...} the suffix ends "&start=1&count=10", after the
                // begintime and endtime taken from timeRange.
                urlSuffix.append("?begintime=").append(timeRange[0])
                        .append("&endtime=").append(timeRange[1])
                        .append("&start=").append(params[0])
                        .append("&count=").append(params[1]);
                break;

            // Fetch messages list -- Option key 1
            case -1:
            case 1:
            case 7:
            case 101:
                if (option == 7) {
                    parseMode = 5;
                }
                // Message pages use 20 records per page, unlike the other tabs.
                params[1] = "20";
                option = switchTab(option);
                subAction = "getMessage";
                // storeCache rebuilds this exact prefix to find cached message pages, so the two
                // strings must change together.
                urlSuffix.append("?isDelete=false&isRead=false")
                        .append("&start=").append(params[0])
                        .append("&count=").append(params[1]);
                break;

            // Fetch present/given books -- Option key 2
            case 2:
            case 8:
            case 102:
                if (option == 8) {
                    parseMode = 5;
                }
                option = switchTab(option);
                // The overview tab asks for 3 given and 3 received books, both starting at 1,
                // cached under the label "Space"; by now option is 2 for 2 and 8, or stays 102.
                requestPresentBooks(option, "1", 3, "1", 3, "Space", parseMode);
                break;

            // Tab switch -- Option key 4-6
            case 4:
            case 5:
            case 6:
                RequestQueue.cancelByKey(actionCode);
                // Options 4 to 6 pick tab index 0 to 2. The chosen tab's labels become params, and
                // its commandIndex (7, 8 or 9) is re-entered. For example, option 5 selects the
                // second tab and re-enters with 8, which loads the book overview with parseMode 5.
                addTabs();
                footerBar = new TabBar(tabItems, option - 4, 0);
                UiItem currentTab = (UiItem) tabItems.elementAt(option - 4);
                params = currentTab.labels;
                onEnter(currentTab.commandIndex);
                break;

            // Delete single message -- Option key 13
            case 13:
                // The option is handed to showDialog; onConfirm has branches for the same codes
                // 13, 14 and 20 to 25 these dialogs carry.
                showDialog(0, "确定删除？", "确定", "取消", option);
                break;

            // Clear all messages -- Option key 14
            case 14:
                showDialog(0, "确定全部删除？", "确定", "取消", option);
                break;

            // View summary -- Option key 15
            case 15:
                // The summary view is a separate page made by ItemFactory with code 15 and the
                // current params.
                ItemFactory.create(15, actionCode, params).onEnter(1);
                break;

            // Choose a past month to view -- Option keys 20-25
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Codes 20 to 25 encode a month offset of 0 to 5, which onConfirm turns into
                // params[2] with code - 20.
                showDialog(2, "查看过去:", "查看", "取消", option);
                break;
        }

        // Only the message and consume branches set subAction; the book branches have already sent
        // their own request.
        if (subAction != null) {
            queueRequestCaching(subAction, urlSuffix.toString(), option, parseMode, true);
        }
    }

    /**
     * Appends three tabs (messages, gifts, consumption) with command indices 7, 8 and 9 and
     * default params start 1, count 10, offsets 0 and 0; tabItems is not cleared here.
     */
    private void addTabs() {
        String[] tabLabels = {"消息", "赠送", "消费"};
        int count = tabLabels.length;
        for (int idx = 0; idx < count; idx++) {
            tabItems.addElement(new NavigationItem(
                    tabLabels[idx], mode, idx + 7,
                    new String[]{"1", "10", "0", "0"}, 2));
        }
    }

    /**
     * Builds the XML body and sends it with a cache key of "getPresentBookList" + urlBase + label.
     * A zero count leaves out that list's element, so the overview call with both counts at 3 asks
     * for both lists.
     */
    private void requestPresentBooks(int option, String presentStart,
            int presentCount, String acceptStart, int acceptCount, String label, int parseMode) {
        StringBuffer innerXml = new StringBuffer();
        innerXml.append("<Request><GetPresentBookListReq>");
        if (presentCount != 0) {
            innerXml.append("<PresentBooks><start>").append(presentStart)
                    .append("</start><count>").append(presentCount)
                    .append("</count></PresentBooks>");
        }
        if (acceptCount != 0) {
            innerXml.append("<AcceptBooks><start>").append(acceptStart)
                    .append("</start><count>").append(acceptCount)
                    .append("</count></AcceptBooks>");
        }
        innerXml.append("</GetPresentBookListReq></Request>");
        openRequestWithKey(
                toUtf8(innerXml),
                "getPresentBookList", urlBase, null,
                option, parseMode,
                new StringBuffer("getPresentBookList").append(urlBase)
                        .append(label).toString());
    }

    /**
     * Codes 7 to 9 become 1 to 3 and set bypassCache, except for the book tab (2). A negative code
     * is only made positive and skips the UI branch. Codes 1 to 3 build the tab bar if needed,
     * with index option - 1, then set the labels, build the menu and prepare the view. For
     * example, 9 returns 3 with bypassCache set and the third tab selected.
     */
    private int switchTab(int option) {
        if (option >= 7 && option <= 9) {
            option = option - 6;
            if (option != 2) bypassCache = true;
        }
        if (option < 0) {
            option = Math.abs(option);
        } else if (option < 4) {
            if (footerBar == null) {
                addTabs();
                footerBar = new TabBar(tabItems, option - 1, 0);
                // Copies the scroll state from the current top screen's footer, so the new tab
                // strip keeps the same visible window.
                if (ScreenStack.getInstance().peekTop() != null
                        && ScreenStack.getInstance().peekTop().getFooterBar() != null) {
                    footerBar.firstVisible = ScreenStack.getInstance()
                            .peekTop().getFooterBar().firstVisible;
                    footerBar.committedFirstVisible = ScreenStack.getInstance()
                            .peekTop().getFooterBar().committedFirstVisible;
                }
            }
            footerBar.selected = true;
            screen.setLabels(new String[]{"菜单", "切换", null});
            buildMenu(option);
            prepareView(5);
        }
        return option;
    }

    /**
     * Called for each element. The same tag name can mean different things per response, so
     * dispatch is by the request code first. totalRecordCount goes into totalCount for the message
     * and consume codes, and into presentTotal or acceptTotal for the book codes.
     */
    protected final void onXmlTag(String tag, XmlReader reader, int code) {
        reader.next();// Move on to the element's text
        String tagText = reader.getText();
        // When getText returns null the tag is dropped entirely, including list and record tags
        // that would otherwise create containers.
        if (tag == null || tagText == null) return;
        switch (code) {
            // Message list response -- Option key 1,13,101
            case 1:
            case 13:
            case 101:
                if ("totalRecordCount".equals(tag)) {
                    // totalCount drives pagination and the number of cached pages storeCache
                    // clears.
                    totalCount = Integer.parseInt(tagText);
                } else if ("unreadRecordCount".equals(tag)) {
                    unreadCount = Integer.parseInt(tagText);
                } else if ("MessageList".equals(tag)) {
                    records = new Vector();
                } else if ("Message".equals(tag)) {
                    // Each Message tag opens a new record that the following field tags fill.
                    currentRecord = new Hashtable();
                    records.addElement(currentRecord);
                } else if ("messageID".equals(tag) 
                        || "messageType".equals(tag) 
                        || "isRead".equals(tag) 
                        || "fromUser".equals(tag) 
                        || "fromUserName".equals(tag) 
                        || "time".equals(tag)) {
                    currentRecord.put(tag, tagText);
                } else if ("content".equals(tag)) {
                    // The content text is itself an XML fragment and is parsed separately into
                    // summary fields.
                    parseContent(tagText);
                }
                break;
            // Present/accept book list response (2,16,17)
            case 2:
            case 16:
            case 17:
            case 102:
            case 116:
            case 117:
                // These wrapper tags come before their totalRecordCount, so the flag is set in
                // time to route the count.
                if ("GetPresentBooksRsp".equals(tag)) {
                    showingPresent = true;
                } else if ("GetAcceptBooksRsp".equals(tag)) {
                    showingPresent = false;
                } else if ("totalRecordCount".equals(tag)) {
                    if (showingPresent) {
                        presentTotal = Integer.parseInt(tagText);
                    } else {
                        acceptTotal = Integer.parseInt(tagText);
                    }
                } else if ("PresentBookList".equals(tag)) {
                    // Given books go into records and received books into acceptBooks, matching
                    // what onUpdate shows under each heading.
                    records = new Vector();
                } else if ("PresentBookInfo".equals(tag)) {
                    currentRecord = new Hashtable();
                    records.addElement(currentRecord);
                } else if ("AcceptBookList".equals(tag)) {
                    acceptBooks = new Vector();
                } else if ("AcceptBookInfo".equals(tag)) {
                    currentRecord = new Hashtable();
                    acceptBooks.addElement(currentRecord);
                } else if ("contentId".equals(tag)) {
                    currentRecord.put(tag, tagText);
                } else if ("contentName".equals(tag)) {
                    currentRecord.put(tag, tagText);
                } else if ("phone".equals(tag)) {
                    currentRecord.put(tag, tagText);
                } else if ("time".equals(tag)) {
                    currentRecord.put(tag, tagText);
                }
                break;
            // Consume history response (3)
            case 3:
            case 103:
                if ("GetConsumeHistoryListRsp".equals(tag)) {
                    // summary is recreated per response; couponInfo is stored as sent.
                    summary = new Hashtable();
                } else if ("couponInfo".equals(tag)) {
                    summary.put(tag, tagText);
                } else if ("totalFee".equals(tag) || "totalCouponFee".equals(tag)) {
                    // A total of zero or less is not stored, so buildConsumePage shows "0.00" for
                    // a missing totalFee and leaves out the coupon line. "1234" would be stored as
                    // "12.34".
                    if (Integer.parseInt(tagText) > 0) {
                        summary.put(tag, formatFee(tagText));
                    }
                } else if ("totalRecordCount".equals(tag)) {
                    totalCount = Integer.parseInt(tagText);
                } else if ("ConsumeRecordList".equals(tag)) {
                    records = new Vector();
                } else if ("ConsumeRecord".equals(tag)) {
                    currentRecord = new Hashtable();
                    records.addElement(currentRecord);
                } else if ("chargeMode".equals(tag) ||
                        "contentName".equals(tag) ||
                        "time".equals(tag)) {
                    currentRecord.put(tag, tagText);
                } else if ("fee".equals(tag) || "couponFee".equals(tag)) {
                    // Same rule per record: fees of zero or less are not stored, and the display
                    // falls back to "0.00".
                    if (Integer.parseInt(tagText) > 0)
                        currentRecord.put(tag, formatFee(tagText));
                }
                break;
        }
    }

    /**
     * Reads the fragment with a new XmlReader over its UTF-8 bytes. Plain text is appended to the
     * summary, and the content element's text is appended between 『』 while its contentid attribute
     * and text are also stored. leaveWord text is only stored, because the inner reader.next()
     * consumes that text before the loop sees it. For example, a fragment a<content
     * contentid="X">B</content>c gives the summary "a『B』c".
     */
    private void parseContent(String xmlBlock) {
        StringBuffer summaryText = new StringBuffer();
        XmlReader reader = null;
        try {
            reader = new XmlReader();
            reader.setInput(new InputStreamReader(
                    new ByteArrayInputStream(xmlBlock.getBytes("UTF-8")), "UTF-8"));
            int token;
            // Token 1 ends the document
            while ((token = reader.next()) != 1) {
                String tagName;
                // Element open tag
                if (token == 2) {
                    tagName = reader.getName();
                    if ("content".equals(tagName)) {
                        // The attribute value goes in as given; contentId can be absent if the
                        // element lacks the attribute.
                        currentRecord.put("contentId", reader.getAttribute(null, "contentid"));
                        reader.next();
                        // These brackets are turned into 《》 when onUpdate builds the list labels.
                        summaryText.append("『");
                        if (reader.getText() != null) {
                            summaryText.append(reader.getText());
                            currentRecord.put("contentName", reader.getText());
                        } else {
                            summaryText.append("");
                        }
                        summaryText.append("』");
                    } else if ("leaveWord".equals(tagName)) {
                        reader.next();
                        if (reader.getText() != null) {
                            currentRecord.put("leaveWord", reader.getText());
                        }
                    }
                } else if (token == 4) {
                    // Text content
                    summaryText.append(reader.getText());
                }
            }
        } catch (Exception e) {
            // Parsing failed -- summary built from partial data
        }
        // Put after the try, so every parsed content leaves a strContent, possibly partial;
        // onUpdate relies on it when it replaces the brackets.
        currentRecord.put("strContent", summaryText.toString());
    }

    // Inserts a decimal point before the last two digits, padding with zeros
    private static String formatFee(String raw) {
        StringBuffer value = new StringBuffer(raw);
        // Worked cases: "5" becomes "0.05", "42" becomes "0.42", and "1234" becomes "12.34".
        if (raw.length() == 1) {
            value.insert(0, "00");
        } else if (raw.length() == 2) {
            value.insert(0, "0");
        }
        value.insert(value.length() - 2, ".");
        return value.toString();
    }

    /**
     * Starts each update with a new PageView. List codes get the shared tab header, the footer
     * tabs and menu/switch labels, while the book detail codes 16, 17, 116 and 117 get menu/back
     * labels only. Content is then added per code. The book overview and the clear-all code 14
     * return early, so they skip pagination.
     */
    protected final void onUpdate(int code) {
        screen = new PageView(mode);
        if (code != 16 && code != 17
                && code != 116 && code != 117) {
            // The refresh codes 101 to 103 rebuild the tabs with tab index code - 101 selected.
            if (code > 100 && code < 104) {
                addTabs();
                // The tab index comes from the code, so 103 selects the third tab.
                footerBar = new TabBar(tabItems, code - 101, 0);
                footerBar.selected = true;
                if (ScreenStack.getInstance().peekTop() != null
                        && ScreenStack.getInstance().peekTop().getFooterBar() != null) {
                    footerBar.firstVisible = ScreenStack.getInstance()
                            .peekTop().getFooterBar().firstVisible;
                    footerBar.committedFirstVisible = ScreenStack.getInstance()
                            .peekTop().getFooterBar().committedFirstVisible;
                }
            } else if (footerBar == null) {
                // Otherwise the top screen's existing footer is reused when this page has none
                // yet.
                footerBar = ScreenStack.getInstance().peekTop().getFooterBar();
            }
            screen.headerBar = TabBar.getInstance();
            screen.headerBar.setSelected(5);
            screen.setFooterBar(footerBar);
            screen.setLabels(new String[]{"菜单", "切换", null});
        } else {
            screen.setLabels(new String[]{"菜单", "返回", null});
        }
        switch (code) {
            // Messages list
            case 1:
            case 13:
            case 14:
            case 101:
                // When the total has changed since the last build, bypassCache is set so the next
                // load skips the cache.
                if (lastTotal != totalCount) {
                    lastTotal = totalCount;
                    bypassCache = true;
                }
                // With 3 unread out of 25 the title reads "最新消息：3/25条"; the two numbers are also
                // kept in header.labels.
                header = new TitleItem(
                        new StringBuffer("最新消息：")
                                .append(unreadCount).append("/")
                                .append(totalCount).append("条").toString());
                header.alignTop = true;
                header.width = Theme.screenWidth - 4;
                header.labels = new String[]{
                    String.valueOf(unreadCount),
                    String.valueOf(totalCount)
                };
                if (records != null && records.size() > 0) {
                    int count = records.size();
                    for (int idx = 0; idx < count; idx++) {
                        Hashtable record = (Hashtable) records.elementAt(idx);
                        String rawSummary = (String) record.get("strContent");
                        // Turns the 『』 book brackets from parseContent into 《》 for display. The
                        // unconverted text stays in imageSpec.
                        String openQuoted = rawSummary.replace('『', '《');
                        String label = openQuoted.replace('』', '》');
                        NavigationItem item = new NavigationItem(label, 21, 1, null, 0);
                        String time = (String) record.get("time");
                        // Slot layout used elsewhere: 0 is the icon, 3 the messageID (read by
                        // getSelectedId), 4 the type, 5 isRead, 6 the time cut to 16 characters, 7
                        // leaveWord, 8 the raw summary, 9 contentId, 10 the total, 11 the page
                        // size and 12 contentName.
                        item.imageSpec = new String[]{
                            "/mess_icons1.png", null, null,
                            (String) record.get("messageID"),
                            (String) record.get("messageType"),
                            (String) record.get("isRead"),
                            time.length() > 16 ? time.substring(0, 16) : time,
                            (String) record.get("leaveWord"),
                            (String) record.get("strContent"),
                            (String) record.get("contentId"),
                            String.valueOf(totalCount),
                            params[1],
                            (String) record.get("contentName")
                        };
                        // Read messages get the second icon; any other isRead value keeps the
                        // first.
                        if ("true".equals(record.get("isRead"))) {
                            item.imageSpec[0] = "/mess_icons2.png";
                        }
                        // labels shares the imageSpec array, so getParams(15) and getSelectedId
                        // read these slots.
                        item.labels = item.imageSpec;
                        item.focusable = true;
                        item.iconWidth = 17;
                        item.index = 0;
                        screen.addItem(item);
                    }
                } else {
                    footerBar.selected = true;
                    // The placeholder height is what is left of the screen after the item height,
                    // the top screen's header and footer bars, the title and 6 pixels.
                    screen.addItem(new TextItem(
                            "暂无最新消息", true,
                            Theme.screenHeight - Theme.itemHeight
                            - ScreenStack.getInstance().peekTop().headerBar.height
                            - ScreenStack.getInstance().peekTop().getFooterBar().height - header.height - 6));
                }
                // After a clear-all, only page size and menu are refreshed, with no pagination.
                if (code == 14) {
                    pageSize = Integer.parseInt(params[1]);
                    footerBar.selected = true;
                    buildMenu(1);
                    return;
                }
                // 13 and 101 collapse to 1 so pagination and the menu treat them as the plain
                // message list.
                code = 1;
                break;

            // Received and presented books overview
            case 2:
            case 102:
                // Each empty placeholder gets a third of the space below viewTop, less a font
                // height and 5 pixels. For example, a 320 high screen with item height 30, viewTop
                // 50 and font height 15 gives (320 - 30 - 50) / 3 - 15 - 5 = 60.
                int itemH = (Theme.screenHeight - Theme.itemHeight
                        - ScreenStack.getInstance().peekTop().viewTop)
                        / 3 - Theme.fontHeight - 2 - 3;
                screen.addItem(new TitleItem("我获赠的书"));
                if (acceptBooks != null && acceptBooks.size() > 0) {
                    // opt 6 marks received books (giver labels, "more" command 16) and opt 7 marks
                    // given books (command 17).
                    addRecordsWithMore(acceptBooks, 6);
                } else {
                    screen.addItem(new TextItem("暂无获赠图书", true, itemH));
                }
                screen.addItem(new TitleItem("我赠出的书"));
                if (records != null && records.size() > 0) {
                    addRecordsWithMore(records, 7);
                } else {
                    screen.addItem(new TextItem("暂无赠出图书", true, itemH));
                }
                buildMenu(2);
                return;

            // Consumption history
            case 3:
            case 103:
                buildConsumePage();
                // The month offset is saved in params[3], which a 103 refresh copies back into
                // params[2] in onEnter.
                params[3] = params[2];
                code = 3;
                break;

            // Accepted books details
            case 16:
            case 116:
                // The detail list pages by its own total rather than the message total.
                totalCount = acceptTotal;
                code = 16;
                screen.title = "我获赠的书";
                addRecords(code, acceptBooks);
                break;

            // Presented books details
            case 17:
            case 117:
                totalCount = presentTotal;
                code = 17;
                screen.title = "我赠出的书";
                addRecords(code, records);
                break;

            default:
                break;
        }
        // params[1] holds the page size the request used: 20 for messages and 10 for the other
        // lists.
        pageSize = Integer.parseInt(params[1]);
        // The negative code is passed to buildPagination. That is how this page marks paginated
        // content in refreshView and the page requests.
        buildPagination(-code);
        buildMenu(code);
    }

    /**
     * Adds the consumption screen in this order: coupon info and disclaimer (both only when
     * params[0] is "1", the first page), the month title, a total band, then one block per record.
     * It expects summary and timeRange to be set by an earlier consume response and request.
     */
    private void buildConsumePage() {
        if (summary.get("couponInfo") != null
                && "1".equals(params[0])) {
            screen.addItem(new TitleItem("我的书券"));
            screen.addItem(new TextItem(
                    (String) summary.get("couponInfo")));
        }
        // An eight-character value 12345678 loses characters 6 and 7 and gains 年 after position 4,
        // giving "1234年56月".
        screen.addItem(new TitleItem(
                new StringBuffer(timeRange[0])
                        .delete(6, 8).insert(4, "年")
                        .append("月").toString()));
        if ("1".equals(params[0])) {
            screen.addItem(new TextItem(
                    "本消费记录仅供参考,如有疑问请以营业厅话单为准!"));
        }
        if (records != null && records.size() > 0) {
            // The band's height is set only after the total, and possibly coupon, items are laid
            // out.
            UiItem sep = new LoadingView(1, null, Theme.screenWidth, 0);
            sep.bgColor = 12965613;
            sep.left = 0;
            screen.addItem(sep);
            String totalStr = "0.00";
            if (summary.get("totalFee") != null) {
                totalStr = (String) summary.get("totalFee");
            }
            NavigationItem totalItem = new NavigationItem(
                    new StringBuffer("总计：").append(totalStr).append("元 ").toString(),
                    Theme.boldFont);
            screen.addItem(totalItem);
            sep.height = totalItem.height + 3;
            if (summary.get("totalCouponFee") != null) {
                NavigationItem couponItem = new NavigationItem(
                        new StringBuffer("(含书券").append(summary.get("totalCouponFee"))
                        .append("元)").toString(),
                        Theme.boldFont);
                couponItem.centered = false;
                screen.addItem(couponItem);
                // A larger top means the coupon line wrapped onto a new row, so the band grows to
                // cover it as well.
                if (couponItem.top > totalItem.top) {
                    sep.height += couponItem.height + 3;
                }
            }
            for (int idx = 0, count = records.size(); idx < count; idx++) {
                Hashtable r = (Hashtable) records.elementAt(idx);
                // Records without a contentName are skipped entirely, including their fee and
                // time.
                if (r.get("contentName") != null) {
                    TextItem nameItem = new TextItem(
                            (String) r.get("contentName"), Theme.boldFont);
                    nameItem.truncateLines(1, Theme.screenWidth - 10);
                    screen.addItem(nameItem);
                    String typeStr;
                    // chargeMode 15 is shown as a gift, 3 as monthly, and any other value,
                    // including a missing one, as on-demand.
                    if ("15".equals(r.get("chargeMode"))) {
                        typeStr = "类型：赠送";
                    } else if ("3".equals(r.get("chargeMode"))) {
                        typeStr = "类型：包月";
                    } else {
                        typeStr = "类型：点播";
                    }
                    screen.addItem(new NavigationItem(typeStr));
                    String feeStr = "0.00";
                    if (r.get("fee") != null) {
                        feeStr = (String) r.get("fee");
                    }
                    screen.addItem(new NavigationItem(
                            new StringBuffer("金额：").append(feeStr).append("元").toString()));
                    if (r.get("couponFee") != null) {
                        screen.addItem(new NavigationItem(
                                new StringBuffer("(其中书券").append(r.get("couponFee"))
                                .append("元)").toString()));
                    }
                    screen.addItem(new NavigationItem(
                            new StringBuffer("消费时间：").append(
                                    ((String) r.get("time")).substring(0, 5)).toString()));
                    screen.addSeparator();
                }
            }
        } else {
            screen.addSeparator();
            // The empty-state height is measured from the bottom of the separator just added.
            UiItem last = (UiItem) screen.getItems().lastElement();
            screen.addItem(new TextItem("暂无消费记录",
                    true,
                    Theme.screenHeight - Theme.itemHeight
                    - ScreenStack.getInstance().peekTop().viewTop
                    - last.top - last.height - 6));
        }
    }

    /**
     * After the rows, a "更多>>" item carries command opt + 10 (16 or 17) with start 1 and count 10,
     * which onEnter's detail cases request.
     */
    private void addRecordsWithMore(Vector recList, int opt) {
        addRecords(opt, recList);
        NavigationItem more = new NavigationItem(
                "更多>>", 22, opt + 10, new String[]{"1", "10"}, 0);
        more.index = 1;
        screen.addItem(more);
    }

    /**
     * Each record gives a title row (command 15, params {"-99", contentId}) and two rows indented
     * by one character width for the phone and the time. The phone row is labelled recipient by
     * default, or giver for the received lists 6 and 16. Only the full detail views 16 and 17 add
     * separators between records, and a null list adds nothing.
     */
    private void addRecords(int opt, Vector recList) {
        if (recList == null) return;
        for (int idx = 0, count = recList.size(); idx < count; idx++) {
            Hashtable r = (Hashtable) recList.elementAt(idx);
            NavigationItem item = new NavigationItem(
                    (String) r.get("contentName"),
                    15, 1, new String[]{"-99", (String) r.get("contentId")}, 0);
            item.index = 0;
            item.singleLine = true;
            screen.addItem(item);
            String label = "获赠者:";
            if (opt == 6 || opt == 16) {
                label = "赠送者:";
            }
            NavigationItem phoneItem = new NavigationItem(
                    new StringBuffer(label).append(r.get("phone")).toString());
            screen.addItemOffset(phoneItem, Theme.charWidth, 0);
            NavigationItem timeItem = new NavigationItem(
                    new StringBuffer("时间:").append(r.get("time")).toString());
            screen.addItemOffset(timeItem, Theme.charWidth, 0);
            if (opt == 16 || opt == 17) {
                screen.addSeparator();
            }
        }
    }

    /**
     * For the message codes the header built in onUpdate is added at the current viewTop. viewTop
     * then moves down by its height plus 3, and the view scrolls there so the list starts below
     * it.
     */
    protected final void refreshView(int code) {
        super.refreshView(code);
        if (code == 1 || code == 13
                || code == 14 || code == 101) {
            screen.getItems().addElement(header);
            header.top = screen.viewTop;
            screen.viewTop += header.height + 3;
            screen.scrollY = screen.viewTop;
        }
    }

    /**
     * After a delete (13), the focus index and scroll of the current top screen are read before
     * super.onReturn replaces it, then applied to the new top. params[3] is compared with the mode
     * flags getParams(13) produces. "1" means the previous page was reloaded, so focus goes to its
     * last row (page size - 1) and the scroll is left alone. "0" and "2" step the focus back one
     * when it sat on a specific row near the end; for example, with 7 items and focus 5 under "0",
     * focus becomes 4.
     */
    public final void onReturn(int code) {
        if (code == 13) {
            int focusIndex = ScreenStack.getInstance().peekTop().selectedIndex;
            int targetPos = ScreenStack.getInstance().peekTop().scrollY;
            int itemCount = ScreenStack.getInstance().peekTop().getItems().size();
            boolean jumpToEnd = false;
            if ("0".equals(params[3])) {
                if (focusIndex == itemCount - 2) focusIndex--;
            } else if ("1".equals(params[3])) {
                jumpToEnd = true;
                focusIndex = Integer.parseInt(params[1]) - 1;
            } else if ("2".equals(params[3])) {
                if (focusIndex == itemCount - 8) focusIndex--;
            }
            super.onReturn(code);
            // A saved scroll above the new viewTop is raised to at least the screen height minus
            // item height minus content height, then capped at viewTop.
            if (targetPos < ScreenStack.getInstance().peekTop().viewTop) {
                targetPos = Math.max(targetPos,
                        Theme.screenHeight - Theme.itemHeight
                        - ScreenStack.getInstance().peekTop().contentHeight);
            }
            int setPos = Math.min(targetPos, ScreenStack.getInstance().peekTop().viewTop);
            if (!jumpToEnd) {
                ScreenStack.getInstance().peekTop().setScrollOffset(setPos);
            }
            if (focusIndex >= 0) {
                ScreenStack.getInstance().peekTop().moveTo(focusIndex, true);
                ScreenStack.getInstance().peekTop().getFooterBar().selected = false;
            }
        } else {
            super.onReturn(code);
        }
    }

    /**
     * Rebuilds the menu items in a fixed order: 0 refresh, 1 delete, 2 clear, then query (menuType
     * 3 only), then summary, feedback, share, settings, help and exit. The index lists given to
     * setItemsAt depend on that order. For type 3, the extra query item shifts summary to 4, so
     * {0,3,5,...} shows refresh, query, feedback and the rest without the summary.
     */
    private void buildMenu(int menuType) {
        if (items.size() > 0) {
            items = new Vector();
        }
        NavigationItem refresh = new NavigationItem(
                "刷新", this.mode, menuType + 100, params, 0);
        // params[0] is reset to "1" only after the refresh item has been built with params.
        if (params != null && params.length > 0) {
            params[0] = "1";
        }
        items.addElement(refresh);
        // The three values are read back in this order (page, page count, size) by getParams(13).
        NavigationItem delete = new NavigationItem(
                "删除", this.mode, 13, new String[]{
                    String.valueOf(currentPage),
                    String.valueOf(pageCount),
                    String.valueOf(pageSize)
                }, 0);
        delete.hasCommand = true;
        items.addElement(delete);
        items.addElement(new NavigationItem(
                "清空", this.mode, 14, new String[]{"1", "20"}, 0));
        if (menuType == 3) {
            // The query command is params[2] + 20, which is the same 20 to 25 range onEnter opens
            // the month dialog for.
            items.addElement(new NavigationItem(
                    "查询", this.mode, Integer.parseInt(params[2]) + 20,
                    new String[]{params[3]}, 0));
        }
        NavigationItem summaryItem = new NavigationItem(
                "摘要", this.mode, 15);
        summaryItem.hasCommand = true;
        items.addElement(summaryItem);
        items.addElement(NavigationItem.MENU_FEEDBACK);
        items.addElement(NavigationItem.MENU_SHARE);
        items.addElement(NavigationItem.MENU_SETTINGS);
        items.addElement(NavigationItem.MENU_HELP);
        items.addElement(NavigationItem.MENU_EXIT);
        switch (menuType) {
            case 1:
                if (records != null && records.size() > 0) {
                    // With messages present there are two variants, the second without delete.
                    // With no messages, delete and clear are left out.
                    this.menu = new ListPanel(items, 2);
                    this.menu.setItemsAt(0, new int[]{0, 1, 2, 4, 5, 6, 7, 8});
                    this.menu.setItemsAt(1, new int[]{0, 2, 4, 5, 6, 7, 8});
                } else {
                    this.menu = new ListPanel(items, 1);
                    this.menu.setItemsAt(0, new int[]{0, 4, 5, 6, 7, 8});
                }
                screen.popupMenu = this.menu;
                break;
            case 2:
            case 16:
            case 17:
                this.menu = new ListPanel(items, 2);
                this.menu.setItemsAt(0, new int[]{0, 3, 4, 6, 7, 8});
                this.menu.setItemsAt(1, new int[]{0, 4, 6, 7, 8});
                screen.popupMenu = this.menu;
                break;
            case 3:
                this.menu = new ListPanel(items, 1);
                this.menu.setItemsAt(0, new int[]{0, 3, 5, 6, 7, 8, 9});
                screen.popupMenu = this.menu;
                break;
        }
    }

    /**
     * For 15 it returns the selected item's labels, the message slots from onUpdate. For 13 it
     * returns {start, size, messageID, flag} for reloading after the delete. With 3 pages of 20 on
     * the last page, an 8-item screen gives start 21 with flag "1", otherwise start 41 with "2".
     * Page 1 gives start 1 with "3", and page 2 gives start 21 with "4". Any other action returns
     * null.
     */
    public final String[] getParams(int action) {
        String[] p = null;
        if (action == 15) {
            NavigationItem item = (NavigationItem) ScreenStack
                    .getInstance().peekTop().getItems().elementAt(
                            ScreenStack.getInstance().peekTop().selectedIndex);
            p = item.labels;
        } else if (action == 13) {
            // For a delete (13), params holds the current page, page count and page size, as put
            // into the delete menu item by buildMenu.
            int page = Integer.parseInt(params[0]);
            int pages = Integer.parseInt(params[1]);
            int size = Integer.parseInt(params[2]);

            if (pages == 1) {
                p = new String[]{"1", String.valueOf(size), getSelectedId(), "0"};
            } else if (page == pages) {
                if (ScreenStack.getInstance().peekTop()
                        .getItems().size() == 8) {
                    p = new String[]{String.valueOf((page - 2) * size + 1),
                        String.valueOf(size), getSelectedId(), "1"};
                } else {
                    p = new String[]{String.valueOf((page - 1) * size + 1),
                        String.valueOf(size), getSelectedId(), "2"};
                }
            } else if (page == 1) {
                p = new String[]{"1", String.valueOf(size)
                    , getSelectedId(), "3"};
            } else {
                p = new String[]{String.valueOf((page - 1) * size + 1),
                    String.valueOf(size), getSelectedId(), "4"};
            }
        }

        return p;
    }

    /**
     * Slot 3 of the selected item's labels is the messageID that onUpdate put there.
     */
    private String getSelectedId() {
        return ((NavigationItem) ScreenStack.getInstance().peekTop().getItems()
                .elementAt(ScreenStack.getInstance().peekTop().selectedIndex)).labels[3];
    }

    /**
     * For 13, params is expected to hold getParams(13)'s result. params[2] becomes the message ID
     * in the XML body, and params[0] and params[1] become the start and count of the reloaded
     * page, sent with parseMode 4.
     */
    public final void onConfirm(int code) {
        switch (code) {
            case 13:
                StringBuffer request = (new StringBuffer("<Request><DeleteMessageReq>"))
                        .append("<MessageIDList>").append("<messageID>").append(params[2])
                        .append("</messageID>").append("</MessageIDList>")
                        .append("</DeleteMessageReq></Request>");
                byte[] body = toUtf8(request);
                StringBuffer url = new StringBuffer(urlBase);
                url.append("?start=").append(params[0]).append("&count=").append(params[1]);
                MainCanvas.getInstance().dialogOpen = true;
                openRequestCaching(body, "deleteMessage", url.toString(), null, code, 4, true);
                break;
            case 14:
                MainCanvas.getInstance().dialogOpen = true;
                queueRequestCaching("deleteAllMessage", (new StringBuffer(urlBase)).append(
                        "?type=0").toString(), code, 4, true);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // A code of 22 gives offset 2, and the old params[0] moves to slot 3 before the
                // consume page is loaded.
                params = new String[]{"1", "10", String.valueOf(code - 20),
                    params[0]};
                onEnter(3);
                break;
            default:
        }
    }

    /**
     * Only runs when cacheResponse is set. List codes use the base behaviour. After a delete or
     * clear, every cached message page from start 1 in steps of pageSize is removed, up to
     * totalCount / pageSize + 1 pages; with 45 messages and size 20 that removes starts 1, 21 and
     * 41. The 116 and 117 refreshes remove their detail pages the same way.
     */
    protected final void storeCache(ResponseData response) {
        if (cacheResponse) {
            int code = response.code;
            String key = response.cacheKey;
            switch (code) {
                case 1:
                case 2:
                case 3:
                case 16:
                case 17:
                case 101:
                case 103:
                    super.storeCache(response);
                    return;
                case 13:
                case 14:
                    // Must stay identical to the getMessage query built in onEnter, or the deletes
                    // miss.
                    StringBuffer prefix = (new StringBuffer("getMessage")).append(urlBase).append("?")
                            .append("isDelete=false&isRead=false&");
                    int pages = totalCount / pageSize + 1;

                    for (int page = 0; page < pages; ++page) {
                        StringBuffer pageKey = new StringBuffer(prefix.toString());
                        pageKey.append("start=").append(page * pageSize + 1).append(
                                "&count=").append(pageSize);
                        RecordStoreManager.getInstance().delete(pageKey.toString(), false);
                    }

                    if (code == 13) {
                        // The delete response is stored under the message-list key for the page it
                        // reloaded, taken from "start" onward in its own key.
                        key = (new StringBuffer(prefix.toString())).append(response.cacheKey.substring(
                                response.cacheKey.indexOf("start"))).toString();
                    }
                    break;
                case 116:
                case 117:
                    // Keys are the prefix plus the start number, matching the labels onEnter
                    // builds, such as "Accept11" for a size of 10.
                    StringBuffer bookPrefix = (new StringBuffer("getPresentBookList")).append(urlBase).append("Accept");
                    if (code == 117) {
                        bookPrefix = (new StringBuffer("getPresentBookList")).append(urlBase)
                                .append("Present");
                    }

                    int bookPages = totalCount / pageSize + 1;

                    for (int page = 0; page < bookPages; ++page) {
                        StringBuffer pageKey = new StringBuffer(bookPrefix.toString());
                        pageKey.append(page * pageSize + 1);
                        RecordStoreManager.getInstance().delete(pageKey.toString(), false);
                    }
                    break;
                default:
                    break;
            }

            // A clear-all stores nothing, and every other code stores its body under the key
            // worked out above.
            if (code != 14) {
                RecordStoreManager.getInstance().put(key, response.body, false);
            }
        }

    }
}
