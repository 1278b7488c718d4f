/*
 * Drives a tabbed list screen that fetches bookmark, favorite, subscription and update-reservation
 * data, turns the XML replies into list rows, and runs the delete and unsubscribe actions those
 * rows offer. onEnter maps an action code either to an XML body sent by requestNewBookmarks or
 * requestNewSubscriptions, or to a method name plus query string sent through queueRequest at its
 * end. onXmlTag reads each tag's text into shared state (currentContent, chapterList, the count
 * fields) and onXmlValue turns finished elements into rows through headerItem and cancelButton.
 * onUpdate and onReturn then add empty prompts, pagination and menus, and adjustSelection restores
 * focus. Confirm dialogs carry a code 20 above the action they start, which onConfirm subtracts
 * before re-entering onEnter.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Page for bookmarks, favorites, purchases and reservations.
 * Handles tab navigation, bookmark deletion, subscription management
 * and reading history access.
 *
 * <p>Key features:
 * <ul>
 *   <li>Multi-tab navigation (Bookmarks, Favorites, Purchases, Reservations)</li>
 *   <li>XML parsing of bookmark, favorite and subscription responses</li>
 *   <li>Context-sensitive menu (Delete, Clear, Summary, Refresh)</li>
 *   <li>Subscription and catalog management</li>
 * </ul>
 */
public final class BookmarkMenuPage extends ContentPage implements IntCombiner {

    /** Current page XML parsing context. */
    private Bookmark currentContent;

    /** Start record index for pagination. */
    private int pageStart;         

    /** Kind of list being requested; 2 marks the favorites list. */
    private int requestType;

    /** Parsed content entries, saved as system bookmarks on action 102. */
    private Vector contentList = new Vector();

    /** Bookmarks collected for the current content entry. */
    private Vector chapterList; 

    /** Set after a confirmed action other than 37. */
    private boolean refreshPending;  

    /** Cancel button of the current entry. */
    private NavigationItem cancelButton; 

    /** Most recently created list item. */
    private NavigationItem headerItem;

    /** Whether in system/common bookmark mode. */
    private boolean systemMode;

    /** Common bookmark count. */
    private int systemCount;   

    /** User bookmark count. */
    private int userCount;

    /** Subscription list count. */
    private int subscriptionCount;

    /** Catalog subscription count. */
    private int catalogCount;

    /** Current and total page numbers. */
    private Hashtable pageParams;

    /** Set for action 40; forces progress state 1. */
    private boolean forceSingleLine;

    /**
     * Registers this page as the screen's key handler so handleKey filters keys, and sets
     * cacheResponse false so replies for this page are not cached.
     */
    public BookmarkMenuPage(int mode, int actionCode, String[] params) {
        super(mode, actionCode, params);
        this.screen.setLabels(new String[] { "\u83dc\u5355", "\u5207\u6362" });
        this.screen.keyHandler = this;
        this.cacheResponse = false;
    }

    /**
     * Page entry handler. Initializes tab bar state and triggers requests
     * for bookmarks, favorites, or purchase history based on action code.
     *
     * @param actionCode Action code constants
     */
    public final void onEnter(int actionCode) {
        String methodName = null;
        StringBuffer buf = new StringBuffer(urlBase);
        // pageStart defaults to 1 and is overridden by params[0]; a non-numeric params[0] makes
        // parseInt throw NumberFormatException.
        this.pageStart = 1;
        int priority = 2;
        if (this.params != null && this.params.length > 0 && this.params[0] != null) {
            this.pageStart = Integer.parseInt(this.params[0]);
        }
        // Priority is 2 by default, 4 for codes 11 to 20, and 5 for the tab codes 1 to 4. Tab
        // codes also bypass the cache, reset changedLists and rebuild tabs and menu, with tab
        // index actionCode - 1.
        if (actionCode >= 11 && actionCode <= 20) {
            priority = 4;
        } else if (actionCode > 0 && actionCode < 5) {
            this.bypassCache = true;
            priority = 5;
            PageView.changedLists = 0;
            this.initTabs(actionCode - 1);
            this.setupMenu(actionCode);
            this.prepareView(0);
        } else if (actionCode == 54 || actionCode == 62 || actionCode == 64) {
            // Marks the favorites list early for 54, 62 and 64; for 62 the case below then
            // overwrites requestType with 3.
            this.requestType = 2;
        }
        if (actionCode >= 61 && actionCode <= 64) {
            PageView.changedLists = 0;
        }
        // 41, 46 and 61 fall through into case 1 after setupList(0), and 42 and 62 fall into case
        // 2 in the same way, so they share the request of the plain tab code.
        switch (actionCode) {
            case 41:
            case 46:
            case 61:
                this.setupList(0);
            case 1:
                this.requestType = 1;
                this.screen.listBit = 1;
                // Asks for system bookmarks from start 1, count 3, and user bookmarks from start
                // 1, count 2, in one XML request.
                this.requestNewBookmarks(actionCode, 1, 3, 1, 2, priority);
                break;
            case 42:
            case 62:
                this.setupList(2);
            case 2:
                this.requestType = 3;
                this.screen.listBit = 2;
                // Asks for three subscriptions from start 1 plus the catalog subscriptions with
                // status 1.
                this.requestNewSubscriptions(actionCode, 1, 3, 1, priority);
                break;
            case 3:
            case 53:
            case 63:
                this.requestType = 4;
                // 53 and 54 attach the footer bar only once, when footerBar has not been set yet.
                if (actionCode == 53 && footerBar == null) {
                    this.footerBar = ScreenStack.getInstance().peekTop()
                            .getFooterBar();
                    this.screen.headerBar = TabBar.getInstance();
                    this.screen.headerBar.setSelected(0);
                    this.screen.setFooterBar(this.footerBar);
                }
                if (actionCode == 63) {
                    this.setupList(3);
                }
                this.screen.listBit = 4;
                // Reservation pages hold 20 entries; for example, pageStart 21 builds
                // "?start=21&count=20".
                this.pageSize = 20;
                methodName = "getBookUpdateList";
                buf.append("?start=").append(this.pageStart).append("&count=20");
                break;
            case 4:
            case 54:
            case 64:
                if (actionCode == 64) {
                    this.setupList(1);
                }
                this.requestType = 2;
                this.screen.listBit = 8;
                if (actionCode == 54 && footerBar == null) {
                    this.footerBar = ScreenStack.getInstance().peekTop()
                            .getFooterBar();
                    this.screen.headerBar = TabBar.getInstance();
                    this.screen.headerBar.setSelected(0);
                    this.screen.setFooterBar(this.footerBar);
                }
                methodName = "getFavorite";
                // Favorites pages hold 10 entries, so the query is "?start=<pageStart>&count=10".
                buf.append("?start=").append(this.pageStart).append("&count=10");
                break;
            case 5:
                PageView.changedLists &= 1;
            // 5 falls through after keeping only bit 0 of changedLists.
            case 45:
            case 50:
                this.showTitle("\u6700\u8fd1\u9605\u8bfb");
                this.screen.listBit = 128;
                // System bookmarks are paged here from pageStart, 10 at a time;
                // requestNewBookmarks leaves out the user section for codes 5, 45 and 50.
                this.requestNewBookmarks(actionCode, this.pageStart, 10, 1, 2,
                        priority);
                break;
            case 66:
                PageView.changedLists &= 1;
            // 66 falls through after masking changedLists the same way as 5.
            case 6:
            case 44:
                this.showTitle("\u6211\u7684\u4e66\u7b7e");
                this.screen.listBit = 16;
                // User bookmarks are paged by pageSize from pageStart; the system section is left
                // out for codes 6, 44 and 66.
                this.requestNewBookmarks(actionCode, 1, 3, this.pageStart,
                        this.pageSize, priority);
                break;
            case 7:
                this.pageSize = 20;
                // Keeps only bit 1 of changedLists before loading the subscription page of 20
                // entries.
                PageView.changedLists &= 2;
                this.showTitle("\u6211\u7684\u8ba2\u8d2d");
                this.screen.listBit = 64;
                this.requestNewSubscriptions(actionCode, this.pageStart,
                        this.pageSize, 1, priority);
                break;
            case 40:
                if (actionCode == 40) {
                    // forceSingleLine makes showProgressState report state 1 for every non-zero
                    // state during this 30-entry system bookmark request.
                    this.forceSingleLine = true;
                }
                this.requestNewBookmarks(actionCode, 1, 30, 1, 2, priority);
                break;
            case 11:
            case 15:
            case 19:
            case 20:
                // Each of these delete codes takes the bookmark id from params[2]; getParams(31)
                // and getParams(35/39) place the bookmark id there. The request goes out through
                // queueRequest with priority 4.
                methodName = "deleteBookmark";
                buf.append("?bookmarkId=").append(this.params[2]);
                break;
            case 12:
                this.showTitle("\u6700\u8fd1\u9605\u8bfb");
                methodName = "deleteAllSystemBookmark";
                break;
            case 13:
                this.setupList(1);
                this.requestType = 2;
                methodName = "deleteFavorite";
                // params come from getParams(33) as {start, contentId}. For example, {"11", "abc"}
                // builds "?contentId=abc&start=11&count=10", so the reply lists the favorites page
                // again from that start.
                buf.append("?contentId=").append(this.params[1]).append(
                        "&start=").append(this.params[0]).append("&count=10");
                this.screen.listBit = 8;
                break;
            case 14:
                this.setupList(1);
                methodName = "deleteAllFavorite";
                break;
            case 16:
                this.showTitle("\u6211\u7684\u4e66\u7b7e");
                methodName = "deleteAllUserBookmark";
                break;
            case 17:
                methodName = "unsubscribeCatalog";
                buf.append("?catalogId=").append(this.params[1]);
                break;
            case 18:
                this.setupList(3);
                MainCanvas.getInstance().dialogOpen = true;
                this.pageSize = 20;
                // Uses params {start, contentId} from getParams(18); the count of 20 matches the
                // reservation page size.
                methodName = "unbookUpdate";
                buf.append("?contentId=").append(this.params[1]).append("&start=").append(
                        this.params[0]).append("&count=20");
                this.screen.listBit = 4;
                break;
            case 26:
            case 126:
                // Rebuilds the tabs with index 0 selected. For 126 it also moves focus from the
                // header TabBar to the first footer tab.
                this.initTabs(0);
                if (actionCode == 126) {
                    TabBar.getInstance().selected = false;
                    this.footerBar.setSelected(0);
                    this.footerBar.selected = true;
                }
                // Takes the params of the first footer tab ({"1"} when initTabs built it) and
                // reloads the screen as tab action 1.
                this.params = ((UiItem) this.footerBar.getItems().elementAt(0)).labels;
                this.onEnter(1);
                break;
            case 21:
                ItemFactory.create(15, this.actionCode, this.params).onEnter(1);
                break;
            case 32:
            case 34:
            case 36:
                // Shows the confirmation dialog tagged with this code; once it reaches onConfirm,
                // 32, 34 and 36 become 12, 14 and 16.
                this.showDialog(0, "\u786e\u5b9a\u5168\u90e8\u5220\u9664?",
                        "\u786e\u5b9a", "\u53d6\u6d88", actionCode);
                break;
            case 33:
            case 35:
            case 39:
                // 33, 35 and 39 become 13, 15 and 19 after onConfirm subtracts 20.
                this.showDialog(0, "\u786e\u5b9a\u5220\u9664?", "\u786e\u5b9a",
                        "\u53d6\u6d88", actionCode);
                break;
            case 37:
                // getParams(37) returns {"1", catalogId}, read from the selected cancel button, so
                // the confirmed action 17 finds the catalog id in params[1].
                this.params = this.getParams(actionCode);
                this.showDialog(0, ImageUtil.getConfig(String
                        .valueOf(27)),
                        "\u786e\u5b9a", "\u53d6\u6d88", actionCode);
                break;
            case 100:
                // params here follow the row layout {"-14", contentId, "30", name, contentType,
                // chapterId}; content types "5" and "3" are handed to the page built by
                // ItemFactory type 15.
                if (this.params.length > 4) {
                    if ("5".equals(this.params[4])
                            || "3".equals(this.params[4])) {
                        ItemFactory.create(15, this.actionCode, this.params)
                                .onEnter(1); 
                        return;
                    }
                }
                // Looks the content id up in the locally stored system bookmarks, which
                // onReturn(102) writes.
                Vector systemBookmarks = RecordStoreManager
                        .decodeBookmarks(RecordStoreManager.getInstance().get(
                                "getSystemBookmark", false));
                Bookmark contentItem = null;
                if (systemBookmarks != null && systemBookmarks.size() > 0) {
                    contentItem = findContentById(this.params[1], systemBookmarks);
                }
                if (contentItem != null) {
                    // A cached entry opens page type 39 at its stored chapter and position, with
                    // openMode 10 for content type "2" and 0 otherwise.
                    int openMode = 0;
                    if ("2".equals(contentItem.contentType)) {
                        openMode = 10;
                    }
                    // Array layout read by page type 39: 1 contentId, 2 chapterId, 4 position, 6
                    // bookmarkId, 7 contentName.
                    String[] cacheParams = {
                            null, contentItem.contentId,
                            contentItem.chapterId, null,
                            String.valueOf(contentItem.position), null,
                            contentItem.bookmarkId, contentItem.contentName };
                    ItemFactory.create(39, this.actionCode, cacheParams).onEnter(
                            openMode);
                } else {
                    // With no cached entry, page type 26 opens with the same params, except that
                    // the first element is set to "1".
                    String[] cacheParams = copyArray(this.params);
                    cacheParams[0] = "1";
                    ItemFactory.create(26, this.actionCode, cacheParams)
                            .onEnter(1); 
                }
                return;
            case 102:
                // Fetches 30 system bookmarks with no user section at priority 3. The parsed
                // entries collect in contentList and onReturn(102) stores them.
                this.requestNewBookmarks(actionCode, 1, 30, 0, 0, 3);
                break;
        }
        // Only the branches that set methodName send here; the XML requests above are already
        // open.
        if (methodName != null) {
            queueRequest(methodName, buf.toString(), actionCode, priority);
        }
    }

    private void setupList(int index) {
        // Rebuilds the tabs with the given index selected, then shows the TabBar singleton as
        // header, with its first item selected, above the footer bar.
        this.initTabs(index);
        this.screen.headerBar = TabBar.getInstance();
        this.screen.headerBar.setSelected(0);
        this.screen.setFooterBar(this.footerBar);
    }

    private void initTabs(int selectedIndex) {
        this.tabItems.removeAllElements();
        // Tab i opens route routeCodes[i], so indexes 0 to 3 open actions 1, 4, 2 and 3, each with
        // params {"1"} for the first page.
        String[] labels = { 
                "\u4e66\u7b7e", "\u6536\u85cf", "\u8ba2\u8d2d", "\u9884\u8ba2" };
        int[] routeCodes = { 1, 4, 2, 3 };
        int tabCount = labels.length;
        for (int i = 0; i < tabCount; i++) {
            NavigationItem tab = new NavigationItem(labels[i], 1, 
                    routeCodes[i], new String[] { "1" }, 2);
            this.tabItems.addElement(tab);
        }
        // Reuses the footer bar of the top screen when that screen has type 1. Only when none is
        // found is a new TabBar made, and only then is selectedIndex used.
        if (ScreenStack.getInstance().peekTop() != null
                && ScreenStack.getInstance().peekTop().type == 1) {
            this.footerBar = ScreenStack.getInstance().peekTop()
                    .getFooterBar();
        }
        if (footerBar == null) {
            this.footerBar = new TabBar(this.tabItems, selectedIndex, 0);
        }
    }

    /**
     * XML start tag handler. Creates list headers for bookmarks/subscriptions,
     * resets current item parsing context.
     *
     * @param tag        XML tag name
     * @param parser     XML parser
     * @param actionCode Request action code
     */
    protected final void onXmlTag(String tag, XmlReader parser, int actionCode) {
        // Advances the parser one step before dispatching, so text holds the value after the tag
        // rather than the tag itself.
        parser.next();
        String text = parser.getText();
        switch (actionCode) {
            case 1:
            case 41:
            case 46:
            case 61:
            case 102:
                // Bookmark replies carry a system section and a user section; each start tag sets
                // systemMode and adds its section title before the shared field parser runs.
                if ("GetSystemBookmarkRsp".equals(tag)) {
                    this.systemMode = true;
                    this.screen.addItem(new TitleItem("\u6700\u8fd1\u9605\u8bfb"));
                } else if ("GetUserBookmarkRsp".equals(tag)) {
                    this.systemMode = false;
                    this.screen.addItem(new TitleItem("\u6211\u7684\u4e66\u7b7e"));
                }
                this.parseField(tag, text, actionCode);
                return;
            case 2:
            case 42:
            case 62:
                if ("SubscriptionList".equals(tag)) {
                    this.systemMode = true;
                    this.screen.addItem(new TitleItem("\u6211\u7684\u8ba2\u8d2d"));
                } else if ("CatalogSubscriptionList".equals(tag)) {
                    this.systemMode = false;
                    this.screen.addItem(new TitleItem("\u6211\u7684\u5305\u6708"));
                } else if ("totalRecordCount".equals(tag)) {
                    // In the subscription reply, a total inside the subscription section sets
                    // subscriptionCount. Outside it, the same total sets systemCount, catalogCount
                    // and userCount.
                    this.totalCount = Integer.parseInt(text);
                    if (this.systemMode) {
                        this.subscriptionCount = this.totalCount;
                    } else {
                        this.systemCount = this.totalCount;
                        this.catalogCount = this.systemCount;
                        this.userCount = this.totalCount;
                    }
                } else if ("ContentInfo".equals(tag)) {
                    this.currentContent = new Bookmark();
                } else if ("contentType".equals(tag)) {
                    this.currentContent.contentType = text;
                } else if ("contentID".equals(tag)) {
                    this.currentContent.contentId = text;
                } else if ("contentName".equals(tag)) {
                    this.currentContent.contentName = text;
                } else if ("chapterID".equals(tag)) {
                    this.currentContent.chapterId = text;
                } else if ("CatalogInfo".equals(tag)) {
                    // Each catalog becomes a row (action 23) whose labels {name, id} are filled by
                    // later tags. Its width leaves room for the cancel label plus 16 pixels, and
                    // the cancel button (action 37) follows it.
                    this.headerItem = new NavigationItem("", 13, 23,
                            null, 0);
                    this.headerItem.labels = new String[2];
                    this.headerItem.index = 1;
                    this.headerItem.width = Theme.screenWidth 
                            - Theme.normalFont.stringWidth("[\u9000\u8ba2]") - 4 - 12;
                    this.screen.addItem(this.headerItem);
                    this.cancelButton = new NavigationItem(
                            "[\u9000\u8ba2]", this.mode, 37);
                    this.cancelButton.centered = false;
                    this.cancelButton.index = 1;
                    this.screen.addItem(this.cancelButton);
                    Theme.searchArgs[2] = null;
                } else if ("totalRecordCount".equals(tag)) {
                    this.catalogCount = Integer.parseInt(text);
                } else if ("catalogID".equals(tag)) {
                    // The cancel button's labels[0] is the catalog id, which getParams(37) reads
                    // when the button is chosen.
                    this.headerItem.labels[1] = text;
                    this.cancelButton.labels = new String[] { text };
                } else if ("catalogName".equals(tag)) {
                    this.headerItem.setText(text);
                    this.headerItem.labels[0] = text;
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 13:
            case 18:
            case 40:
            case 44:
            case 45:
            case 50:
            case 53:
            case 54:
            case 63:
            case 64:
            case 66:
                this.parseField(tag, text, actionCode);
                break;
            default:
                break;
        }
    }

    private void parseField(String tag, String text, int actionCode) {
        if ("GetSystemBookmarkRsp".equals(tag)) {
            this.systemMode = true;
        } else if ("totalRecordCount".equals(tag)) {
            // For the bookmark list codes, the total always sets userCount, and it also sets
            // systemCount and catalogCount while the system section is being parsed.
            this.totalCount = Integer.parseInt(text);
            if (actionCode == 1 || actionCode == 61 || actionCode == 41
                    || actionCode == 6 || actionCode == 46 || actionCode == 5
                    || actionCode == 45 || actionCode == 66 || actionCode == 50) {
                if (this.systemMode) {
                    this.systemCount = this.totalCount;
                    this.catalogCount = this.totalCount;
                }
                this.userCount = this.totalCount;
            }
        } else if ("ContentInfo".equals(tag)) {
            // Each content entry starts a new Bookmark. For bookmark list codes it is also
            // appended to contentList while that list exists, and a fresh chapterList collects its
            // Bookmark children.
            this.currentContent = new Bookmark();
            if (actionCode == 46 || actionCode == 1 || actionCode == 61 || actionCode == 45
                    || actionCode == 5 || actionCode == 6 || actionCode == 44
                    || actionCode == 41 || actionCode == 40 || actionCode == 66
                    || actionCode == 50 || actionCode == 102) {
                if (this.contentList != null) {
                    this.contentList.addElement(this.currentContent);
                }
                this.chapterList = new Vector();
            }
        } else if ("contentID".equals(tag)) {
            this.currentContent.contentId = text;
        } else if ("contentType".equals(tag)) {
            this.currentContent.contentType = text;
        } else if ("contentName".equals(tag)) {
            this.currentContent.contentName = text;
        } else if ("authorName".equals(tag)) {
            this.currentContent.authorName = text;
        } else if ("Bookmark".equals(tag)) {
            // A Bookmark tag outside a content entry still gets an object to fill, so the later
            // field tags do not dereference null.
            if (this.currentContent == null) {
                this.currentContent = new Bookmark();
            }
        } else if ("bookmarkID".equals(tag)) {
            this.currentContent.bookmarkId = text;
        } else if ("chapterID".equals(tag)) {
            this.currentContent.chapterId = text;
        } else if ("position".equals(tag)) {
            // position must be an integer string, or parseInt throws.
            this.currentContent.position = Integer.parseInt(text);
        } else if ("LastestChapter".equals(tag)) {
            new BookInfo();
        } else if ("chapterName".equals(tag)) {
            this.currentContent.chapterName = text;
        } else if ("isUpdate".equals(tag)) {
            this.currentContent.updateFlag = text;
        }
    }

    /**
     * XML end tag handler. Adds content details to the UI list after
     * parsing of a single content item is complete.
     *
     * @param tag        XML tag name
     * @param actionCode Request action code
     */
    protected final void onXmlValue(String tag, int actionCode) {
        switch (actionCode) {
            case 1:
            case 41:
            case 46:
            case 61:
                if ("GetSystemBookmarkRsp".equals(tag)) {
                    // At the end of the system section this adds either a "more" link to action 5
                    // or an empty prompt.
                    this.showMoreOrEmpty(this.systemCount, "\u6682\u65e0\u9605\u8bfb\u5386\u53f2\u8bb0\u5f55", 5);
                } else if ("GetUserBookmarkRsp".equals(tag)) {
                    if (this.userCount <= 0) {
                        // The empty prompt's height comes from the space left below the view. For
                        // example, screenHeight 320, viewTop 40 and itemHeight 30 give 244; 244 /
                        // 3 - fontHeight 16 - 2 = 63.
                        int empty = Theme.screenHeight 
                                - ScreenStack.getInstance().peekTop().viewTop
                                - Theme.itemHeight - 6;
                        this.screen.addItem(new TextItem(
                                "\u6682\u65e0\u5df2\u6dfb\u52a0\u4e66\u7b7e", true, 
                                empty / 3 - Theme.fontHeight - 2));
                    } else {
                        // The "more" link opens mode 36 with action 6, passing the current params.
                        this.headerItem = new NavigationItem(
                                "\u66f4\u591a >>", 36, 6, this.params, 0);
                        this.headerItem.index = 1;
                        this.screen.addItem(this.headerItem);
                    }
                }
                this.handleContentNode(tag, actionCode);
                return;
            case 2:
            case 42:
            case 62:
                if ("ContentInfo".equals(tag)) {
                    // Subscription rows open action 100 with labels {"-14", contentId, "30", name,
                    // type, chapterId}. onEnter(100) reads params[1] as the content id and
                    // params[4] as the type.
                    this.headerItem = new NavigationItem(
                            this.currentContent.contentName, 1, 100,
                            new String[] { "-14", this.currentContent.contentId, 
                                    "30", this.currentContent.contentName, 
                                    this.currentContent.contentType, 
                                    this.currentContent.chapterId }, 0);
                    this.headerItem.singleLine = true;
                    this.screen.addItem(this.headerItem);
                }
                if ("SubscriptionList".equals(tag)) {
                    this.showMoreOrEmpty(this.subscriptionCount, "\u6682\u65e0\u5df2\u8ba2\u8d2d\u4e66\u7c4d", 7);
                }
                if ("CatalogSubscriptionList".equals(tag)) {
                    if (this.catalogCount <= 0) {
                        int empty = Theme.screenHeight 
                                - ScreenStack.getInstance().peekTop().viewTop
                                - Theme.itemHeight - 6;
                        this.screen.addItem(new TextItem(
                                "\u6682\u65e0\u5df2\u529e\u7406\u5305\u6708\u4e66\u5305", true,
                                empty / 3 - Theme.fontHeight - 2));
                    }
                }
                return;
            case 4:
            case 7:
            case 13:
            case 40:
            case 54:
            case 64:
                if ("ContentInfo".endsWith(tag)) {
                    // Favorites rows (mode 15, action 1) carry {"-13", contentId, type, pageStart,
                    // null}. For these rows getParams(33) reads pageStart from the second-to-last
                    // label.
                    if (this.requestType == 2) {
                        this.headerItem = new NavigationItem(
                                this.currentContent.contentName, 15, 1,
                                new String[] { "-13", 
                                        this.currentContent.contentId,
                                        this.currentContent.contentType,
                                        Integer.toString(this.pageStart), null }, 0);
                    } else {
                        this.headerItem = new NavigationItem(
                                this.currentContent.contentName, 1, 100,
                                new String[] { "-14", 
                                        this.currentContent.contentId, 
                                        "30",
                                        this.currentContent.contentName, 
                                        this.currentContent.contentType,
                                        this.currentContent.chapterId }, 0);
                    }
                    // The author prefix is added only when an author was parsed; otherwise the
                    // author line gets null text.
                    if (this.currentContent.authorName != null) {
                        this.currentContent.authorName = "\u4f5c\u8005\uff1a"
                                + this.currentContent.authorName;
                    }
                    NavigationItem authorInfo = new NavigationItem(null);
                    authorInfo.gap = Theme.charWidth;
                    authorInfo.setText(this.currentContent.authorName);
                    // currentContent is cleared once the rows are built, so the next entry starts
                    // from its own ContentInfo tag.
                    this.currentContent = null;
                    this.screen.addItem(this.headerItem);
                    this.screen.addItemOffset(authorInfo, Theme.charWidth, 0);
                    this.screen.addSeparator();
                }
                return;
            case 3:
            case 18:
            case 53:
            case 63:
                if ("ContentInfo".equals(tag)) {
                    // Reservation rows carry {"-19", contentId, null, pageStart}; the width leaves
                    // room for the cancel label plus 16 pixels.
                    this.headerItem = new NavigationItem(
                            this.currentContent.contentName, 15, 1,
                            new String[] { "-19", this.currentContent.contentId,
                                    null, Integer.toString(this.pageStart) }, 0);
                    this.headerItem.width = Theme.screenWidth 
                            - Theme.normalFont.stringWidth("[\u53d6\u6d88\u9884\u8ba2]") - 4 - 12;
                    this.screen.addItem(this.headerItem);
                    // The cancel button runs action 18 with labels {pageStart, contentId};
                    // getParams(18) reads labels[0] as start and labels[1] as the content id.
                    this.cancelButton = new NavigationItem(
                            "[\u53d6\u6d88\u9884\u8ba2]", this.mode, 18,
                            new String[] { Integer.toString(this.pageStart), 
                                    this.currentContent.contentId }, 2);
                    this.cancelButton.centered = false;
                    this.cancelButton.hasCommand = true;
                    this.screen.addItem(this.cancelButton);
                }
                return;
            case 5:
            case 6:
            case 44:
            case 45:
            case 50:
            case 66:
                this.handleContentNode(tag, actionCode);
                break;
            default:
                break;
        }
    }

    /**
     * Update renderer. Refreshes menu labels, adds empty prompts,
     * and pagination buttons based on list state.
     *
     * @param actionCode Action code
     */
    protected final void onUpdate(int actionCode) {
        // Mode 1 and mode 36 get different right soft labels; other modes keep their current
        // labels.
        if (this.mode == 1) {
            this.screen.setLabels(new String[] { "\u83dc\u5355", "\u5207\u6362" });
        } else if (this.mode == 36) {
            this.screen.setLabels(new String[] { "\u83dc\u5355", "\u8fd4\u56de" });
        }
        String emptyText = null;
        // Codes 61 to 64 give focus to the footer bar. Delete acknowledgements and 102 return
        // before any prompt or paging is built, because onReturn reloads or stores instead.
        if (actionCode >= 61 && actionCode <= 64) {
            this.footerBar.selected = true;
        } else if (actionCode == 11 || actionCode == 15 || actionCode == 17
                || actionCode == 20 || actionCode == 19 || actionCode == 102) {
            return;
        }
        switch (actionCode) {
            case 3:
            case 18:
            case 53:
            case 63:
                emptyText = "\u6682\u65e0\u5df2\u9884\u8ba2\u66f4\u65b0\u4e66\u7c4d";
                // Each list passes its own paging action to loadPageParams: 53 reservations, 54
                // favorites, 50 reading history, 6 user bookmarks.
                if (this.totalCount > 0) {
                    this.loadPageParams(53);
                }
                break;
            case 4:
            case 13:
            case 14:
            case 54:
            case 64:
                if (actionCode == 14) {
                    // Clear-all codes 14, 12 and 16 force totalCount to 0, so the empty prompt
                    // shows without a reload.
                    this.totalCount = 0;
                }
                if (this.totalCount > 0) {
                    this.loadPageParams(54);
                }
                emptyText = "\u6682\u65e0\u5df2\u6536\u85cf\u4e66\u7c4d";
                break;
            case 5:
            case 12:
            case 45:
            case 50:
                if (actionCode == 12) {
                    this.totalCount = 0;
                }
                emptyText = "\u6682\u65e0\u9605\u8bfb\u5386\u53f2\u8bb0\u5f55";
                if (this.totalCount > 0) {
                    this.loadPageParams(50);
                }
                break;
            case 6:
            case 16:
            case 44:
            case 66:
                if (actionCode == 16) {
                    this.totalCount = 0;
                }
                emptyText = "\u6682\u65e0\u5df2\u6dfb\u52a0\u4e66\u7b7e";
                if (this.totalCount > 0) {
                    this.loadPageParams(6);
                }
                break;
            case 7:
                emptyText = "\u6682\u65e0\u5df2\u8ba2\u8d2d\u4e66\u7c4d";
                // Resets contentList and builds pagination, but does not store page numbers for
                // adjustSelection.
                this.contentList = new Vector();
                if (this.totalCount > 0) {
                    this.buildPagination(7);
                }
                break;
            default:
                break;
        }
        // The full remaining height is used for the prompt here. Codes 40, 15, 51, 1, 61 and 2,
        // and codes with no prompt text, get none.
        if (this.totalCount <= 0 && actionCode != 40 && actionCode != 15
                && actionCode != 51 && actionCode != 1 && actionCode != 61
                && actionCode != 2 && emptyText != null) {
            int empty = Theme.screenHeight 
                    - ScreenStack.getInstance().peekTop().viewTop
                    - Theme.itemHeight - 6;
            TextItem emptyTextItem = new TextItem(emptyText, true, empty);
            this.screen.addItem(emptyTextItem);
        }
    }

    /**
     * Return handler. Refreshes menu buttons, updates the local bookmark
     * cache, and adjusts list focus position after removal operations.
     *
     * @param actionCode Action code
     */
    public final void onReturn(int actionCode) {
        // Clears the old menu's redraw flag before the menu is rebuilt or the base return runs.
        if (this.menu != null) {
            this.menu.needsRedraw = false;
        }
        switch (actionCode) {
            case 5:
            case 6:
            case 7:
            case 50:
            case 52:
            case 53:
            case 54:
            case 55:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
                // List screens rebuild the popup menu for their code before the base return.
                this.setupMenu(actionCode);
                super.onReturn(actionCode);
                return;
            case 11:
            case 19:
                // After a single delete, the local cache entry keyed by content id is dropped:
                // params[3] for 11 (from getParams(31)) and params[1] for 19 (from getParams(39)).
                if (actionCode == 11) {
                    RecordStoreManager.removeBookmark(this.params[3]);
                } else {
                    RecordStoreManager.removeBookmark(this.params[1]);
                }
            case 20: 
                // Case 20 reaches here directly and 11 and 19 fall through; each reloads its list:
                // 11 to 41, 19 to 45, 20 to 46.
                if (actionCode == 11) {
                    this.onEnter(41);
                } else if (actionCode == 19) {
                    this.onEnter(45);
                } else {
                    this.onEnter(46);
                }
                return;
            case 12:
                RecordStoreManager.getInstance().delete("getSystemBookmark", false);
            // 12 falls through after dropping the cached system bookmarks, so both clear-all
            // actions reset changedLists to 1.
            case 16: 
                PageView.changedLists = 1;
                this.setupMenu(actionCode);
                super.onReturn(actionCode);
                return;
            case 44: 
            case 45:
                PageView.changedLists = 1;
            // 44 and 45 set changedLists before falling into the common selection adjustment.
            case 13:
            case 41:
            case 42:
            case 46:
                // Reloads are not sent here. Focus and scroll are corrected for the list that has
                // just shrunk.
                this.adjustSelection(actionCode);
                return;
            case 14:
                // After all favorites are cleared the footer takes focus and the layout is redone.
                this.footerBar.selected = true;
                this.setupMenu(actionCode);
                this.screen.layout();
                super.onReturn(actionCode);
                return;
            case 15:
                // Reloads the user bookmark list at the same page start after a confirmed delete
                // (35 → 15).
                this.params = new String[] { Integer.toString(this.pageStart) };
                this.onEnter(44);
                return;
            case 17:
                String retdesc = "\u9000\u8ba2\u6210\u529f";
                // Shows a toast and waits 1500 ms before refreshing.
                MenuPanel.showToast(retdesc);
                sleep(1500);
                // Drops the cached catalog info stored under the method name, urlBase and query,
                // then reloads the subscription tab with 42.
                RecordStoreManager.getInstance().delete(
                        "getCatalogInfo" + urlBase + "?catalogId="
                        + this.params[1], false);
                this.onEnter(42);
                return;
            case 18:
                String rdesc = "\u53d6\u6d88\u9884\u8ba2\u66f4\u65b0\u6210\u529f";
                MenuPanel.showToast(rdesc);
                sleep(1500);
                this.adjustSelection(actionCode);
                return;
            case 102:
                // Stores the entries parsed for 102 as compacted system bookmarks, then sets
                // contentList to null so parseField stops appending to it.
                if (this.contentList != null) {
                    RecordStoreManager.getInstance().putCompacted(
                            "getSystemBookmark",
                            RecordStoreManager.encodeBookmarks(this.contentList),
                            false);
                    this.contentList = null;
                }
                return;
        }
        super.onReturn(actionCode);
    }

    private void setupMenu(int actionCode) {
        // The ten items keep fixed indexes: 0 delete, 1 clear, 2 summary, 3 refresh, 4 to 9 shared
        // entries. The cases below choose which indexes each menu set shows.
        this.items.removeAllElements();
        // The delete item carries the current page, page count and page size, and its commandIndex
        // is replaced by one of the dialog codes 31, 33, 35 or 39.
        NavigationItem menuDelete = new NavigationItem("\u5220\u9664",
                this.mode, 31, new String[] { String.valueOf(this.currentPage),
                      String.valueOf(this.pageCount),
                      String.valueOf(this.pageSize) }, 0);
        menuDelete.commandType = this.mode;
        menuDelete.hasCommand = true;
        this.items.addElement(menuDelete);
        NavigationItem menuClear = new NavigationItem("\u6e05\u7a7a");
        menuClear.commandType = this.mode;
        this.items.addElement(menuClear);
        NavigationItem menuSummary = new NavigationItem("\u6458\u8981",
                this.mode, 21);
        menuSummary.hasCommand = true;
        this.items.addElement(menuSummary);
        // Refresh re-runs the current action with its params; labels[0] is set to "1" so a refresh
        // loads the first page.
        NavigationItem menuRefresh = new NavigationItem("\u5237\u65b0",
                this.mode, actionCode, this.params, 2);
        if (menuRefresh.labels != null && menuRefresh.labels.length > 0) {
            menuRefresh.labels[0] = "1";
        }
        this.items.addElement(menuRefresh);
        this.items.addElement(NavigationItem.MENU_HOME);
        this.items.addElement(NavigationItem.MENU_SHELF);
        this.items.addElement(NavigationItem.MENU_SHELF_HELP);
        this.items.addElement(NavigationItem.MENU_FEEDBACK);
        this.items.addElement(NavigationItem.MENU_SETTINGS);
        this.items.addElement(NavigationItem.MENU_SHARE);
        switch (actionCode) {
            case 1:
            case 11:
            case 20:
            case 41:
            case 46:
            case 61:
                ((NavigationItem) this.items.elementAt(0)).commandIndex = 31;
                ((NavigationItem) this.items.elementAt(3)).commandIndex = 61;
                this.menu = new ListPanel(this.items, 2);
                this.menu.setItemsAt(0, new int[] { 0, 2, 3, 6, 7, 8, 9 });
                this.menu.setItemsAt(1, new int[] { 3, 6, 7, 8, 9 });
                break;
            case 2:
            case 42:
            case 62:
                ((NavigationItem) this.items.elementAt(3)).commandIndex = 62;
                this.menu = new ListPanel(this.items, 2);
                this.menu.setItemsAt(0, new int[] { 3, 2, 6, 7, 8, 9 });
                this.menu.setItemsAt(1, new int[] { 3, 6, 7, 8, 9 });
                break;
            case 3:
            case 18:
            case 53:
            case 63:
                ((NavigationItem) this.items.elementAt(3)).commandIndex = 63;
                this.menu = new ListPanel(this.items, 1);
                this.menu.setItemsAt(0, new int[] { 3, 6, 7, 8, 9 });
                break;
            case 4:
            case 5:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
            case 44:
            case 45:
            case 50:
            case 54:
            case 64:
            case 66:
                ((NavigationItem) this.items.elementAt(0)).commandIndex = 33;
                ((NavigationItem) this.items.elementAt(1)).commandIndex = 34;
                ((NavigationItem) this.items.elementAt(3)).commandIndex = 64;
                if (actionCode == 6 || actionCode == 15 || actionCode == 16
                        || actionCode == 44 || actionCode == 66) { 
                    ((NavigationItem) this.items.elementAt(0)).commandIndex = 35;
                    ((NavigationItem) this.items.elementAt(1)).commandIndex = 36;
                    ((NavigationItem) this.items.elementAt(3)).commandIndex = 66;
                } else if (actionCode == 5 || actionCode == 12 
                        || actionCode == 45 || actionCode == 50) {
                    ((NavigationItem) this.items.elementAt(0)).commandIndex = 39;
                    ((NavigationItem) this.items.elementAt(1)).commandIndex = 32;
                    ((NavigationItem) this.items.elementAt(3)).commandIndex = 5;
                }
                // && binds tighter than ||, so 12 and 16 always get the short menu, while 44, 5,
                // 45 and 66 get it only when totalCount is 0 or less.
                if ((actionCode == 12 || actionCode == 16
                        || (actionCode == 44 || actionCode == 5)
                        && this.totalCount <= 0)
                        || (actionCode == 45 || actionCode == 66)
                        && this.totalCount <= 0) {
                    this.menu = new ListPanel(this.items, 1);
                    this.menu.setItemsAt(0, new int[] { 3, 7, 8, 9 });
                } else {
                    this.menu = new ListPanel(this.items, 2);
                    this.menu.setItemsAt(0, new int[] { 0, 1, 2, 3, 7, 8, 9 });
                    // Favorites codes keep item 6 in the second set; the other history and
                    // bookmark codes leave it out.
                    if (actionCode == 4 || actionCode == 14
                            || actionCode == 13 || actionCode == 54
                            || actionCode == 64) {
                        this.menu.setItemsAt(1, new int[] { 3, 6, 7, 8, 9 });
                    } else {
                        this.menu.setItemsAt(1, new int[] { 3, 7, 8, 9 });
                    }
                }
                break;
            case 7:
                ((NavigationItem) this.items.elementAt(3)).commandIndex = 7;
                this.menu = new ListPanel(this.items, 2);
                this.menu.setItemsAt(0, new int[] { 3, 2, 7, 8, 9 });
                this.menu.setItemsAt(1, new int[] { 3, 7, 8, 9 });
                break;
            // Codes without a menu return before popupMenu is assigned, so the screen keeps its
            // previous menu.
            default:
                return;
        }
        this.screen.popupMenu = this.menu;
    }

    /**
     * Parameter preprocessing. Computes delete offsets, shows the delete
     * confirmation for action 31, and extracts current content item properties.
     *
     * @param actionCode Action code
     * @return Processed parameter array
     */
    public final String[] getParams(int actionCode) {
        // The reservation codes set pageSize to 20 before the start offset below is adjusted by
        // it.
        if (actionCode == 18 || actionCode == 3 || actionCode == 53
                || actionCode == 63) {
            this.pageSize = 20;
        }
        String[] localParams = null;
        if (actionCode > 0 && actionCode <= 7 || actionCode >= 52
                && actionCode < 56) {
            localParams = super.getParams(actionCode);
        } else if (actionCode == 37) {
            // For 37 the catalog id comes from the selected cancel button's labels[0].
            localParams = new String[] { "1",
                    currentItem().labels[0] };
        }
        switch (actionCode) {
            case 18:
            case 33:
            case 35:
            case 39:
                int start = 0;
                // Rows with the -15 or -21 layout keep pageStart at labels[6]; cancel buttons and
                // favorites rows keep it second to last.
                if (actionCode == 35 || actionCode == 39) {
                    start = Integer.parseInt(this.currentItem().labels[6]);
                } else {
                    start = Integer.parseInt(this.currentItem().labels[this.currentItem().labels.length - 2]);
                }
                Vector pageItems = ScreenStack.getInstance().peekTop().getItems();
                // Looks at the end of the top screen's items: a ButtonWidget last, and a
                // NavigationItem five from the end whose text starts with a given character.
                if (pageItems.size() - 5 >= 0
                        && pageItems.elementAt(pageItems.size() - 1) instanceof ButtonWidget
                        && pageItems.elementAt(pageItems.size() - 5) instanceof NavigationItem
                        && ((NavigationItem) pageItems.elementAt(pageItems.size() - 5)).getText()
                                .startsWith(
                                        "\u9996")) {
                    // At exactly these item counts, start moves back one page before the delete
                    // reloads. For example, start 21 with pageSize 10 becomes 11.
                    if (actionCode == 18 && pageItems.size() == 8 
                            || actionCode == 33 && pageItems.size() == 9 
                            || actionCode == 39 && pageItems.size() == 9 
                            || actionCode == 35 && pageItems.size() == 9) {
                        start -= this.pageSize; 
                    }
                }
                if (actionCode == 33 || actionCode == 18) {
                    localParams = new String[] { Integer.toString(start),
                            currentItem().labels[1] };
                } else {
                    localParams = new String[] { Integer.toString(start),
                            currentItem().labels[1],
                            currentItem().labels[5] };
                }
                break;
            case 21:
                localParams = new String[]
                        { currentItem().labels[0], currentItem().labels[1] };
                break;
            case 31:
                // The dialog code is 31 plus the label at length - 2. That label is "0" on -15
                // rows, giving 31 and then action 11, and "9" on -21 rows, giving 40 and then
                // action 20.
                this.showDialog(0,
                        "\u786e\u5b9a\u5220\u9664?", "\u786e\u5b9a", "\u53d6\u6d88",
                        Integer.parseInt(this.currentItem().labels[this.currentItem().labels.length - 2])
                                + actionCode);
                // Returns {"1", "0", bookmarkId, contentId}; onEnter deletes by params[2] and
                // onReturn(11) drops params[3] from the local store.
                localParams = new String[] { "1", "0",
                        currentItem().labels[5], currentItem().labels[1] };
                break;
        }
        return localParams;
    }

    private UiItem currentItem() {
        // Reads the selected item of the top screen; selectedIndex must be a valid index into its
        // items.
        return (UiItem) ScreenStack.getInstance().peekTop().getItems().elementAt(
                ScreenStack.getInstance().peekTop().selectedIndex);
    }

    /**
     * Dialog confirmation handler. Sets refresh flags and converts
     * confirmation codes to actual execution codes.
     *
     * @param actionCode Action code
     */
    public final void onConfirm(int actionCode) {
        MainCanvas.getInstance().dialogOpen = true;
        // Action 37 (unsubscribe catalog, run as 17) does not set refreshPending, so only the
        // other confirmed actions change the progress state for priority 2.
        if (actionCode != 37) {
            this.refreshPending = true;
        }
        this.bypassCache = true;
        // Confirm dialogs are tagged 20 above the action they run, for example 33 → 13 and 37 →
        // 17.
        this.onEnter(actionCode - 20); 
    }

    private static Bookmark findContentById(String contentId, 
            Vector bookmarks) {
        // Scans from the last entry back, so the last entry with a matching id wins; contentId
        // must not be null.
        for (int k = bookmarks.size() - 1; k >= 0; k--) {
            Bookmark result = (Bookmark) bookmarks.elementAt(k);
            if (contentId.equals(result.contentId)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Adjust selection position after data update. Manages focus transfer
     * between items and tab bar when lists shrink or empty.
     *
     * @param actionCode Target action code
     */
    private void adjustSelection(int actionCode) {
        // The item count, selection and scroll are read before the base return rebuilds the
        // screen, then used to put focus back afterwards.
        this.setupMenu(actionCode);
        Vector pageItems = ScreenStack.getInstance().peekTop().getItems();
        int itemCount = pageItems.size();
        int currentIndex = ScreenStack.getInstance().peekTop().selectedIndex;
        int savedScroll = ScreenStack.getInstance().peekTop().scrollY;
        int pageOffset = 0;
        int currentPage = 0;
        int totalPages = 0;
        // Page numbers come from the strings loadPageParams stored; with none stored, both stay 0.
        if (this.pageParams != null && this.pageParams.get("current") != null) {
            currentPage = Integer.parseInt((String) this.pageParams.get("current"));
        }
        if (this.pageParams != null && this.pageParams.get("total") != null) {
            totalPages = Integer.parseInt((String) this.pageParams.get("total"));
        }
        // When the top screen is of another mode, only state is reset and a redraw requested.
        if (ScreenStack.getInstance().peekTop().type != this.mode) {
            ContentPage.resetState();
            ScreenStack.getInstance().peekTop().needsRedraw = true;
            return;
        }
        switch (actionCode) {
            case 13:
            case 45:
                if (actionCode == 45) {
                    pageOffset = -1;
                }
                // A favorite or history entry takes three items, so deleting the last one moves
                // focus up three. For example, itemCount 12 and index 9 on a single page give 6.
                // History lists use an offset of -1, and pages with paging controls have six more
                // trailing items.
                if (totalPages == 1) {
                    if (currentIndex == itemCount - 3 - pageOffset) {
                        currentIndex -= 3;
                    }
                } else if (currentPage == totalPages
                        && currentIndex == itemCount - 9 - pageOffset) {
                    currentIndex -= 3;
                }
                break;
            case 18:
            case 42:
                // Reservation entries take two items (row and cancel button). Above 20 entries
                // there is more than one page, so the last entry sits seven from the end.
                if (this.totalCount > 20 && actionCode != 42) {
                    if (currentPage == totalPages
                            && currentIndex == itemCount - 7) {
                        currentIndex -= 2;
                    }
                } else if (currentIndex == itemCount - 1) {
                    currentIndex -= 2;
                }
                break;
            case 44:
                // The focus goes up one when the item above is focusable and a LoadingView
                // follows. It goes up three when the item above is not focusable and the deleted
                // row was the last on the page.
                if (pageItems.elementAt(currentIndex - 1) instanceof NavigationItem
                        && ((NavigationItem) pageItems.elementAt(currentIndex - 1)).focusable
                        && pageItems.elementAt(currentIndex + 1) instanceof LoadingView) {
                    currentIndex--;
                } else if (pageItems.elementAt(currentIndex - 1) instanceof NavigationItem
                        && !((NavigationItem) pageItems.elementAt(currentIndex - 1)).focusable
                        && pageItems.elementAt(currentIndex + 1) instanceof LoadingView
                        && (totalPages == 1 && currentIndex == itemCount - 2
                                || currentPage == totalPages
                                && currentIndex == itemCount - 8)) {
                    currentIndex -= 3;
                }
                break;
            case 46:
                if (pageItems.elementAt(currentIndex - 1) instanceof NavigationItem
                        && ((NavigationItem) pageItems.elementAt(currentIndex - 1)).focusable) {
                    if (currentIndex == itemCount - 2
                            || pageItems.elementAt(currentIndex + 1) instanceof NavigationItem
                            && !((NavigationItem) pageItems.elementAt(currentIndex + 1)).focusable) {
                        currentIndex--;
                    }
                } else if (pageItems.elementAt(currentIndex - 1) instanceof NavigationItem
                        && !((NavigationItem) pageItems.elementAt(currentIndex - 1)).focusable
                        && currentIndex == itemCount - 2 && this.userCount == 1) {
                    currentIndex -= 2;
                }
                break;
            case 41:
                // With no system bookmarks left, -1 stops the restore below from focusing the
                // list. An index beyond systemCount steps back one row.
                if (this.systemCount <= 0) {
                    currentIndex = -1;
                }
                if (currentIndex > this.systemCount) {
                    currentIndex--;
                }
                break;
            default:
                break;
        }
        super.onReturn(actionCode);
        // scrollMax is the scroll that shows the end of the content. A saved scroll below it, or
        // below viewTop when the content fits, is clamped. For example, 320 - 30 - 400 = -110, so
        // a saved -200 becomes -110 when viewTop is 40.
        int scrollMax = Theme.screenHeight - Theme.itemHeight
                - ScreenStack.getInstance().peekTop().contentHeight;
        if (scrollMax - ScreenStack.getInstance().peekTop().viewTop >= 0
                && savedScroll < ScreenStack.getInstance().peekTop().viewTop) {
            savedScroll = ScreenStack.getInstance().peekTop().viewTop;
        } else if (scrollMax - ScreenStack.getInstance().peekTop().viewTop < 0
                && savedScroll < scrollMax) {
            savedScroll = scrollMax;
        }
        // Focus returns to the list only when it still has entries. Otherwise the focused item is
        // deselected and the footer bar takes focus.
        if (actionCode == 41 && this.systemCount > 0 && currentIndex >= 0) {
            ScreenStack.getInstance().peekTop().scrollY = savedScroll;
            ScreenStack.getInstance().peekTop().moveTo(currentIndex, true);
        } else if (this.totalCount > 0 && currentIndex >= 0) {
            ScreenStack.getInstance().peekTop().scrollY = savedScroll;
            ScreenStack.getInstance().peekTop().moveTo(currentIndex, true);
        } else if (currentIndex <= 0 && this.totalCount <= 0
                && this.footerBar != null) {
            if (this.screen.focusedItem != null) {
                this.screen.focusedItem.selected = false;
            }
            this.footerBar.selected = true;
            this.screen.layout();
        } else if (this.systemCount <= 0 || this.catalogCount <= 0
                || this.userCount <= 0) {
            if (this.footerBar != null) {
                if (this.screen.focusedItem != null) {
                    this.screen.focusedItem.selected = false;
                }
                this.footerBar.selected = true;
                this.screen.layout();
            }
        }
        ScreenStack.getInstance().peekTop().needsRedraw = true;
    }

    /**
     * Response callback. Flags the canvas after bookmark deletion and
     * catalog unsubscription requests.
     *
     * @param data       Response data bytes
     * @param actionCode Request action code
     */
    public final void onDataReceived(byte[] data, int actionCode) {
        // After the base handling, the delete and unsubscribe replies set dialogOpen on the
        // canvas.
        super.onDataReceived(data, actionCode);
        switch (actionCode) {
            case 11:
            case 15:
            case 17:
            case 19:
            case 20:
                MainCanvas.getInstance().dialogOpen = true;
                break;
            default:
                break;
        }
    }

    /**
     * Progress indicator display control. Overrides the state for action 40
     * and, after a confirmed action, for priority 2.
     *
     * @param priority Request priority
     * @param state    Progress state
     */
    public final void showProgressState(int priority, int state) {
        // Action 40 forces every non-zero state to 1. Otherwise, after a confirmed action,
        // priority 2 shows state 3.
        if (this.forceSingleLine && state != 0) {
            state = 1;
        } else if (this.refreshPending && priority == 2) {
            state = 3;
        }
        super.showProgressState(priority, state);
    }

    private void requestNewBookmarks(int actionCode, int systemStart,
            int systemCount, int userStart, int userCount, int priority) {
        // For action 1 this builds
        // <Request><GetNewBookmarkReq><SystemBookmark><start>1</start><count>3</count></SystemBookmark><UserBookmark><start>1</start><count>2</count></UserBookmark></GetNewBookmarkReq></Request>,
        // sent UTF-8 encoded.
        StringBuffer xml = new StringBuffer(
                "<Request><GetNewBookmarkReq>");
        if (actionCode != 6 && actionCode != 44 && actionCode != 66) {
            xml.append("<SystemBookmark><start>").append(systemStart).append(
                    "</start><count>").append(systemCount).append("</count></SystemBookmark>");
        }
        if (actionCode != 5 && actionCode != 40 && actionCode != 45
                && actionCode != 50 && actionCode != 102) {
            xml.append("<UserBookmark><start>").append(userStart).append(
                    "</start><count>").append(userCount).append("</count></UserBookmark>");
        }
        xml.append("</GetNewBookmarkReq></Request>");
        openRequestCaching(toUtf8(xml), "getNewBookmark", 
                urlBase, null, actionCode, priority, false);
    }

    private void requestNewSubscriptions(int actionCode, int subStart,
            int subCount, int catStatus, int priority) {
        // The subscription section is always sent. The catalog section is left out for 7, which
        // pages subscriptions alone.
        StringBuffer xml = new StringBuffer(
                "<Request><GetNewSubscriptionListReq><Subscription><start>");
        xml.append(subStart).append("</start><count>").append(subCount).append(
                "</count></Subscription>");
        if (actionCode != 7) {
            xml.append(
                "<CatalogSubscription><status>").append(
                catStatus).append("</status></CatalogSubscription>");
        }
        xml.append("</GetNewSubscriptionListReq></Request>");
        openRequestCaching(toUtf8(xml), "getNewSubscriptionList",
                urlBase, null, actionCode, priority, false);
    }

    private void handleContentNode(String tag, int actionCode) {
        if ("ContentInfo".equals(tag)) {
            // An entry without a chapter name gets "" so the text built below never contains
            // "null".
            if (this.currentContent.chapterName == null) {
                this.currentContent.chapterName = "";
            }
            // User bookmark entries, and entries parsed while the system list is empty, add a
            // title and one -21 row per collected chapter. Code 102 builds no rows at all; it only
            // fills contentList.
            if (!this.systemMode || this.systemCount <= 0 || actionCode == 102) {
                if (actionCode != 102) { 
                    NavigationItem contentTitle = new NavigationItem(this.currentContent.contentName);
                    this.screen.addItem(contentTitle);
                    int chapterCount = this.chapterList.size();
                    for (int j = 0; j < chapterCount; j++) {
                        Bookmark ch = (Bookmark) this.chapterList.elementAt(j);
                        // Chapter Bookmarks only hold chapter fields, so the content fields are
                        // copied in from the entry before the row is built.
                        ch.contentType = this.currentContent.contentType;
                        ch.contentId = this.currentContent.contentId;
                        ch.contentName = this.currentContent.contentName;
                        this.buildChapterTitle(ch.chapterName, ch);
                        this.headerItem.labels = new String[] {
                                "-21", ch.contentId, ch.chapterId, null,
                                String.valueOf(ch.position), ch.bookmarkId,
                                Integer.toString(this.pageStart), "9", 
                                ch.contentName
                        };
                        this.headerItem.singleLine = true;
                        this.headerItem.gap = Theme.charWidth;
                    }
                }
            } else {
                // System entries get one -15 row. Tab codes put name and chapter on that row;
                // other codes add a separate title row and show only the chapter.
                String text = new StringBuffer(this.currentContent.contentName)
                        .append(" ")
                        .append(this.currentContent.chapterName).toString();
                if (actionCode != 1 && actionCode != 41
                        && actionCode != 46 && actionCode != 61) {
                    NavigationItem contentTitle = new NavigationItem(
                            this.currentContent.contentName);
                    this.screen.addItem(contentTitle);
                    text = this.currentContent.chapterName;
                }
                this.buildChapterTitle(text, this.currentContent);
                this.headerItem.labels = new String[] {
                        "-15", this.currentContent.contentId,
                        this.currentContent.chapterId, null, 
                        String.valueOf(this.currentContent.position),
                        this.currentContent.bookmarkId,
                        Integer.toString(this.pageStart), "0",
                        this.currentContent.contentName
                };
                this.headerItem.singleLine = true;
                if (actionCode != 1 && actionCode != 41
                        && actionCode != 46 && actionCode != 61) {
                    this.headerItem.gap = Theme.charWidth;
                }
            }
            // Tab codes and 102 add no separator after an entry.
            if (actionCode != 1 && actionCode != 41 && actionCode != 46
                    && actionCode != 61 && actionCode != 102) {
                this.screen.addSeparator();
            }
        }
        if ("Bookmark".equals(tag)) {
            // At the end of each Bookmark element, the chapter fields last parsed into
            // currentContent are copied into a new chapter entry. chapterList must already exist
            // from the entry's ContentInfo tag.
            Bookmark ch = new Bookmark();
            if (this.currentContent.chapterName == null) {
                this.currentContent.chapterName = "";
            }
            ch.chapterName = this.currentContent.chapterName;
            ch.chapterId = this.currentContent.chapterId;
            ch.position = this.currentContent.position;
            ch.bookmarkId = this.currentContent.bookmarkId;
            this.chapterList.addElement(ch);
        }
    }

    private void buildChapterTitle(String title, Bookmark ch) {
        int openMode = 0;
        // Type "1" keeps the plain title and openMode 0. Other types append a page note: type "2"
        // shows position + 1 (position 4 shows 5), type "3" shows position unchanged.
        if (!"1".equals(ch.contentType)) { 
            StringBuffer text = new StringBuffer(title);
            String detail = "";
            if (ch != null) {
                if ("2".equals(ch.contentType)) {
                    detail = new StringBuffer(" \u7b2c ").append(
                        ch.position + 1).append(" \u9875").toString();
                } else if ("3".equals(ch.contentType)) {
                    detail = new StringBuffer(" \u7b2c ").append(
                            ch.position).append(" \u9875").toString();
                }
            }
            title = text.append(detail).toString();
            // openMode becomes the row's action: 10 for type "2", -1 for type "5", 11 for other
            // types.
            if ("2".equals(ch.contentType)) { 
                openMode = 10;
            } else if ("5".equals(ch.contentType)) { 
                openMode = -1;
            } else {
                openMode = 11;
            }
        }
        this.headerItem = new NavigationItem(title,
                39, openMode, null, 0);
        // The update icon reads updateFlag from currentContent, not from the chapter passed in.
        if ("1".equals(this.currentContent.updateFlag)) {
            this.headerItem.imageSpec = new String[] { "/book_status.png",
                    "0", "3" };
            this.headerItem.iconWidth = 16;
        }
        this.screen.addItem(this.headerItem);
    }

    private void showTitle(String title) {
        // Sub-pages show a return label on the right instead of the tab switch.
        this.screen.setLabels(new String[] { "\u83dc\u5355", "\u8fd4\u56de" });
        this.screen.title = title;
    }

    private void showMoreOrEmpty(int count, String emptyMessage,
            int actionCode) {
        // Uses the same third-of-remaining-height sizing as the empty bookmark prompt; a positive
        // count adds a "more" link to the given action instead.
        if (count <= 0) {
            int empty = Theme.screenHeight
                    - ScreenStack.getInstance().peekTop().viewTop
                    - Theme.itemHeight - 6;
            this.screen.addItem(new TextItem(emptyMessage, true, empty / 3
                    - Theme.fontHeight - 2));
        } else {
            this.headerItem = new NavigationItem("\u66f4\u591a >>", 36,
                    actionCode, params, 0);
            this.headerItem.index = 1;
            this.screen.addItem(this.headerItem);
        }
    }

    private void loadPageParams(int actionCode) {
        // After buildPagination, currentPage and pageCount are stored as strings, and
        // adjustSelection parses them back.
        this.pageParams = new Hashtable();
        this.buildPagination(actionCode);
        this.pageParams.put("current", String.valueOf(this.currentPage));
        this.pageParams.put("total", String.valueOf(this.pageCount));
    }

    public final int handleKey(int key, int pageType) {
        // Key 6 is turned into -101 while MenuPanel is loading; every other key passes through
        // unchanged.
        if (key == 6 && MenuPanel.isLoading()) {
            return -101;
        }
        return key;
    }
}
