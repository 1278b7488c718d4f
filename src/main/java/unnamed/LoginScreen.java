/*
 * Runs the reader client's login screen and then turns the server's catalog data into tab bars for
 * channel and ranking pages. Entering with key 0 shows a loading animation, pushes the screen and
 * sends an Authenticate4 XML request. onDataReceived slices the reply into account, welcome and
 * catalog parts, and parseContent feeds them back through onXmlTag and onXmlValue, which fill
 * config and the channel and billboard trees and store them in the record store under each channel
 * id. onReturn routes by key: key 2 after login either forces an update dialog or opens the home
 * page, keys 11–19 go to loadChannelList and keys above 20 go to loadBillboard. pendingScreen
 * marks a page waiting for a catalog fetch and changes both how replies are sliced and what gets
 * saved.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class LoginScreen extends ContentPage {
    /**
     * Values parsed from the authentication reply: update flags, URL and message, and the user id
     * kept as appKey. This is separate from the stored user profile that authenticate and onReturn
     * read through RecordStoreManager.
     */
    private ClientConfig config;
    /**
     * Bytes between the WelcomeInfo tags, kept only from an appCode 2 reply and later parsed into
     * the home page.
     */
    private byte[] welcomeInfo;
    /**
     * The top-level CatalogInfo being filled while outside a ChildCatalogList; loadChannelList and
     * loadBillboard also reuse it as a cursor.
     */
    private VolumeInfo catalog;
    private VolumeInfo childCatalog;
    /**
     * Holds one VolumeInfo per Channel element, whose volumes are its top-level catalogs. It stays
     * null until a ChannelList tag is parsed, which makes loadChannelList fall back to the record
     * store.
     */
    private Vector channels;
    /**
     * channel and channelCatalog are created in pairs for each Channel and share its id and name.
     * channel collects the top-level catalogs, and channelCatalog collects the child catalogs and
     * goes into billboardList.
     */
    private VolumeInfo channel;
    private VolumeInfo channelCatalog;
    /**
     * Holds one channelCatalog per channel. It is rebuilt at each ChannelList tag, saved as
     * getBillboardTab when a page is pending, and read by loadBillboard.
     */
    private Vector billboardList;
    /**
     * The page waiting for getCatalogList data. When it is non-null, the GetCatalogListRsp element
     * is sliced, oldtimestamp is written and the billboard tree is saved.
     */
    private ContentPage pendingScreen;
    /**
     * Starts at -1 and is set to 0 only when loadBillboard finds a catalog matching the page
     * params; while it stays -1, loadBillboard resets page.params.
     */
    private int selectedIndex = -1;
    /**
     * Holds the catalogs flagged isRecommend for the current channel; it is replaced at each
     * Channel tag and saved when that tag closes.
     */
    private Vector recommendList;
    /**
     * True from a ChildCatalogList open tag until onXmlValue sees it close. While it is true,
     * CatalogInfo, catalogID and catalogName go to childCatalog instead of catalog.
     */
    private boolean inChildCatalogList;

    public LoginScreen(int mode, int actionCode, String[] params) {
        super(mode, actionCode, params);
        this.config = new ClientConfig();
        this.recommendList = new Vector();
    }

    /**
     * Key 0 starts the login, and key 1 asks to confirm leaving. That dialog is opened with code
     * 1, which onConfirm turns into exitApp.
     */
    public final void onEnter(int key) {
        switch (key) {
            case 0:
                // The loading view is added and laid out before onReturn(0) pushes the screen, so
                // the animation shows while the request runs.
                onUpdate(key);
                screen.layout();
                onReturn(key);
                // urlBase must be set before authenticate, which passes it to openRequest as the
                // target.
                ContentPage.urlBase = ImageUtil.getServerUrl();
                authenticate(2);
                return;
            case 1:
                showDialog(0, "确定退出手机阅读?\nwap.bookportal.example", "确定", "取消", key);
                return;
        }
    }

    private void authenticate(int appCode) {
        // This local config shadows the field and refers to the stored user profile. The resets
        // below and the appKey used in the hash therefore come from the profile, not from the
        // parsed reply.
        ClientConfig config = RecordStoreManager.getInstance().getUserProfile();
        String passWord = null;
        String clientId = ImageUtil.getConfig("version");
        // The stored version record is decoded as UTF-8 into passWord; if the record is missing,
        // passWord stays null and counts as a changed version.
        if (RecordStoreManager.getInstance().get("version", true) != null)
            try {
                passWord = new String(RecordStoreManager.getInstance().get("version", true), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        // a changed client version resets the stored profile settings
        if (passWord == null || !clientId.equals(passWord)) {
            // Writing the current version back makes the tip reset run only on the first start
            // after a version change.
            RecordStoreManager.getInstance().putCompacted("version", clientId.getBytes(), true);
            config.loginTips = true;
            config.interactionTips = "1";
        }

        String version;
        String channel;
        StringBuffer cookie;
        // clientHash is the Base64 of the MD5 over version, appKey and clientkey joined together.
        // If appKey is null, StringBuffer.append writes the text "null" in its place.
        byte[] role = ImageUtil.md5((cookie = new StringBuffer(ImageUtil.getConfig("version"))).append(config.appKey).append(ImageUtil.getConfig("clientkey")).toString());
        cookie.delete(0, cookie.length());
        version = new String(ImageUtil.base64Encode(role));
        channel = ImageUtil.loadCachedString("channel");
        // Only the last eight characters of the cached channel are sent; for example,
        // "abcdefghij12" becomes "efghij12".
        if (channel.length() > 8) {
            channel = channel.substring(channel.length() - 8, channel.length());
        }

        StringBuffer header;
        (header = new StringBuffer("<Request><Authenticate4Req><channel>")).append(channel).append("</channel><clientHash>").append(version).append("</clientHash><systembookmark>false</systembookmark>");
        header.append("<catalogTimestamp>");
        // When the profile has no catalog timestamp, a fixed default is sent. The timestamp that
        // comes back is compared in onDataReceived to decide whether to parse the channel list
        // again.
        if (config.catalogTimestamp != null) {
            header.append(config.catalogTimestamp);
        } else {
            header.append("20090721090813");
        }

        header.append("</catalogTimestamp>");
        header.append("</Authenticate4Req></Request>");
        // Requests the TimeStamp header; onUpdate with key 2 later passes the first header value
        // to ImageUtil.setDate.
        openRequest(ContentPage.toUtf8(header), "authenticate4", ContentPage.urlBase,
            new String[]{"TimeStamp"}, 2, 4);
    }

    /**
     * Keys 0 and -1 push this screen, and key 2 handles the end of authentication. Keys 11–19
     * reload the channel list and keys above 20 reload the billboard, while key 20, key 1 and keys
     * 3–10 do nothing.
     */
    public final void onReturn(int key) {
        if (key != 0 && key != -1) {
            if (key == 2) {
                // A forced update takes priority over a successful login. Its dialog uses code 3,
                // so confirming opens updateUrl and exits, and dismissing also exits.
                if (this.config.mustUpdate) {
                    if (this.config.updateMessage == null || this.config.updateMessage.length() < 1) {
                        this.config.updateMessage = "检测到新版本,如不升级将不能登录,请升级!";
                    }

                    this.showDialog(0, this.config.updateMessage, "确定", "取消", 3);
                } else if (null
                    != this.config.appKey) {
                    ClientConfig userProfile;
                    if ((userProfile = RecordStoreManager.getInstance().getUserProfile()).readingMode == null
                        || "".equals(userProfile.readingMode)) {
                        userProfile.readingMode = "0";
                    }

                    userProfile.appKey = this.config.appKey;
                    userProfile.updateType = "0";
                    // The home page comes from ItemFactory with mode 0, parses welcomeInfo with
                    // code 11 and is entered with key 1.
                    ContentPage homePage = ItemFactory.create(0, this.actionCode, null);
                    homePage.parseContent(this.welcomeInfo, 11);
                    homePage.onEnter(1);
                } else {
                    // With neither an update nor a user id, dialog code 5 is shown, and onConfirm
                    // maps it to exit.
                    this.showDialog(0, "连接网络失败", "确定", null, 5);
                }
            } else if (key > 10 && key < 20) {
                // These keys come back after a queued getCatalogList finishes. The page saved in
                // pendingScreen is rebuilt with goBack true, so it is also returned to.
                this.loadChannelList(this.pendingScreen, key, true);
            } else if (key > 20) {
                this.loadBillboard(this.pendingScreen, key);
            }
        } else {
            ContentPage.pushScreen(screen);
        }
    }

    /**
     * Handles each opening tag, advancing the reader once to its text. For appCodes 2 and 20, the
     * first branch reads the login and update fields. For appCodes 11–29 other than 20, the second
     * branch builds the channel and catalog tree.
     */
    protected final void onXmlTag(String tag, XmlReader reader, int appCode) {
        if (appCode == 2 || 20 == appCode) {
            reader.next();
            // Tags with no text are skipped, so a field that is empty in the reply keeps its old
            // value.
            if (reader.getText() != null) {
                if ("updateVersion".equals(tag)) {
                    this.config.updateVersion = reader.getText();
                } else if ("updateURL".equals(tag)) {
                    this.config.updateUrl = reader.getText();
                } else if ("mustUpdate".equals(tag)) {
                    String text;
                    // only the four-letter value "true" forces the update
                    if ((text = reader.getText()).length() == 4) {
                        this.config.mustUpdate = true;
                    }
                } else if ("updateMessage".equals(tag)) {
                    this.config.updateMessage = reader.getText();
                } else if ("userId".equals(tag)) {
                    // The user id is stored as appKey. onReturn checks it for login success and
                    // copies it into the profile, where the next authenticate hashes it.
                    this.config.appKey = reader.getText();
                }
            }

        } else if (appCode > 10 && appCode < 30) {
            reader.next();
            if ("timestamp".equals(tag)) {
                // The new timestamp goes into the profile, so the next login sends it and an
                // unchanged list is not parsed again.
                RecordStoreManager.getInstance().getUserProfile().catalogTimestamp = reader.getText();
                if (this.pendingScreen != null) {
                    // oldtimestamp is written only while a page is waiting. loadBillboard trusts
                    // the cached getBillboardTab only when oldtimestamp equals the profile
                    // timestamp.
                    RecordStoreManager.getInstance().putCompacted("oldtimestamp", reader.getText()
                        .getBytes(), true);
                }
            } else if ("ChannelList".equals(tag)) {
                // A ChannelList tag discards both trees, so each parse rebuilds them from scratch.
                this.billboardList = new Vector();
                this.channels = new Vector();
            } else if ("Channel".equals(tag)) {
                (this.channel = new VolumeInfo()).volumes = new Vector();
                this.channels.addElement(this.channel);
                (this.channelCatalog = new VolumeInfo()).volumes = new Vector();
                this.billboardList.addElement(this.channelCatalog);
                // The recommend list is replaced for each channel, so it holds only that channel's
                // flagged catalogs when onXmlValue saves it.
                this.recommendList = new Vector();
            } else if ("channelID".equals(tag)) {
                this.channel.id = reader.getText();
                this.channelCatalog.id = this.channel.id;
            } else if ("channelName".equals(tag)) {
                String text;
                // Channel names are cut to their first two characters, so "abcd" becomes "ab";
                // catalog names are cut the same way below.
                if ((text = reader.getText()).length() > 2) {
                    text = text.substring(0, 2);
                }

                this.channel.name = text;
                this.channelCatalog.name = this.channel.name;
            } else if ("ChildCatalogList".equals(tag)) {
                this.inChildCatalogList = true;
            } else if ("CatalogInfo".equals(tag)) {
                if (this.inChildCatalogList) {
                    this.childCatalog = new VolumeInfo();
                    this.channelCatalog.volumes.addElement(this.childCatalog);
                } else {
                    this.catalog = new VolumeInfo();
                    this.channel.volumes.addElement(this.catalog);
                }
            } else if ("catalogID".equals(tag)) {
                if (this.inChildCatalogList) {
                    this.childCatalog.id = reader.getText();
                } else {
                    this.catalog.id = reader.getText();
                }
            } else if ("catalogName".equals(tag)) {
                String text;
                if ((text = reader.getText()).length() > 2) {
                    text = text.substring(0, 2);
                }

                if (!this.inChildCatalogList) {
                    this.catalog.name = text;
                } else {
                    this.childCatalog.name = text;
                }
            } else if ("isRecommend".equals(tag)) {
                if ("true".equals(reader.getText())) {
                    // The catalog added here is the most recent top-level CatalogInfo, whatever
                    // list the flag appears in.
                    this.recommendList.addElement(this.catalog);
                }
            }
        }

    }

    /**
     * Handles closing tags, and only for appCodes 11–29.
     */
    protected final void onXmlValue(String tagId, int appCode) {
        if (appCode > 10 && appCode < 30) {
            if ("ChildCatalogList".equals(tagId)) {
                this.inChildCatalogList = false;
            } else if ("Channel".equals(tagId)) {
                // When a Channel closes, its recommend list and top-level catalogs are saved under
                // keys that end in the channel id; each key is deleted first so put replaces the
                // old record.
                RecordStoreManager.getInstance().delete("saverecommendData" + this.channel.id, true);
                byte[] data = RecordStoreManager.encodeItems(this.recommendList);
                RecordStoreManager.getInstance().put("saverecommendData" + this.channel.id, data, true);
                RecordStoreManager.getInstance().delete("getCatalogListTab" + this.channel.id, true);
                RecordStoreManager.getInstance().put("getCatalogListTab" + this.channel.id, RecordStoreManager
                    .encodeItems(this.channel.volumes), true);
            } else if ("GetCatalogListRsp".equals(tagId)) {
                // The billboard tree is saved only when a page is waiting, matching the
                // oldtimestamp write in onXmlTag.
                if (this.pendingScreen != null) {
                    RecordStoreManager.getInstance().delete("getBillboardTab", true);
                    RecordStoreManager.getInstance().put("getBillboardTab", RecordStoreManager.encodeTree
                        (this.billboardList), true);
                }
            }
        }

    }

    public final void onConfirm(int key) {
        // Codes 1, 10 and 5 exit directly. Codes 3 and 4 open updateUrl through platformRequest
        // and exit even if that call fails, and any other code does nothing.
        if (key != 1 && key != 10 && key != 5) {
            if (key == 3 || key == 4) {
                try {
                    MReadMIDlet.getInstance().platformRequest(this.config.updateUrl);
                } catch (ConnectionNotFoundException e) {
                }

                MReadMIDlet.exitApp();
            }

        } else {
            MReadMIDlet.exitApp();
        }
    }

    public final void onDismiss(int key) {
        // Dismissing the forced-update dialog (code 3) exits; any other dismissal leaves the app
        // running.
        if (key == 3) {
            MReadMIDlet.exitApp();
        }

    }

    protected final void onUpdate(int key) {
        if (key == 0) {
            try {
                Image loginMain = Image.createImage("/login_main.png");
                Image ball1 = Image.createImage("/ball1.png");
                Image ball2 = Image.createImage("/ball2.png");
                Image ball3 = Image.createImage("/ball3.png");
                // Builds a four-frame loading view from the three ball images followed by the main
                // image. If any image fails to load, the stack trace is printed and no view is
                // added.
                LoadingView loading = new LoadingView(4, new Image[]{ball1, ball2, ball3, loginMain});
                loading.dirty = true;
                screen.addItem(loading);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (key == 2 && this.lastResponse != null && this.lastResponse.headerValues != null) {
            // Runs only when the last response captured header values, and passes the first of
            // them to ImageUtil.setDate.
            ImageUtil.setDate(this.lastResponse.headerValues[0]);
        }

    }

    public final void onDataReceived(byte[] data, int appCode) {
        // A null body or appCode 4 is ignored. dialogOpen is held true while the reply is
        // processed and set back to false at the end.
        if (data != null && appCode != 4) {
            MainCanvas.getInstance().dialogOpen = true;
            byte[] userInfo;
            byte[] clientInfo;
            clientInfo = ImageUtil.sliceBetween(data, "<ClientInfo>", "</ClientInfo>");
            userInfo = ImageUtil.sliceBetween(data, "<UserInfo>", "</UserInfo>");
            byte[] accountInfo = null;
            // Account data is the ClientInfo slice followed by the UserInfo slice. If only one is
            // present it is used alone, and if both are missing nothing is parsed for the account.
            if (clientInfo != null && userInfo != null) {
                accountInfo = new byte[clientInfo.length + userInfo.length];
                System.arraycopy(clientInfo, 0, accountInfo, 0, clientInfo.length);
                System.arraycopy(userInfo, 0, accountInfo, clientInfo.length, userInfo.length);
            } else if (clientInfo == null && userInfo != null) {
                accountInfo = userInfo;
            } else if (clientInfo != null && userInfo == null) {
                accountInfo = clientInfo;
            }

            if (appCode == 2) {
                this.welcomeInfo = ImageUtil.sliceBetween(data, "<WelcomeInfo>", "</WelcomeInfo>");
            }

            byte[] catalogList;
            // A page-triggered fetch returns a GetCatalogListRsp element, whereas the login reply
            // embeds a GetCatalogList element.
            if (this.pendingScreen != null) {
                catalogList = ImageUtil.sliceBetween(data,
                    "<GetCatalogListRsp>", "</GetCatalogListRsp>");
            } else {
                catalogList = ImageUtil.sliceBetween(data,
                    "<GetCatalogList>", "</GetCatalogList>");
            }

            // During login the catalog list is handled here. In every other case, including a null
            // slice, it goes straight to the parent parser.
            if (catalogList != null && this.pendingScreen == null) {
                String timeStamp = null;

                try {
                    timeStamp = new String(ImageUtil.sliceBetween(catalogList, "<timestamp>",
                        "</timestamp>"), "UTF-8");
                    // The slice includes its tags, so they are stripped by length; for example,
                    // "<timestamp>123</timestamp>" becomes "123".
                    timeStamp = timeStamp.substring("<timestamp>".length(), timeStamp.length()
                        - "</timestamp>".length());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // the channel list is parsed only when its timestamp differs from the stored one
                ClientConfig userProfile;
                if ((userProfile = RecordStoreManager.getInstance().getUserProfile()).catalogTimestamp == null
                    || !RecordStoreManager.getInstance()
                    .getUserProfile().catalogTimestamp.equals(timeStamp)) {
                    // Parsing also requires the slice to contain ChannelList text; code 11 routes
                    // the tags into the channel branch of onXmlTag.
                    if (ImageUtil.containsText(catalogList, "ChannelList")) {
                        parseContent(catalogList, 11);
                    }
                }
            } else {
                super.onDataReceived(catalogList, appCode);
            }

            if (accountInfo != null) {
                // Account data is parsed after the catalog data, so its fields are applied last.
                super.onDataReceived(accountInfo, appCode);
            }

            MainCanvas.getInstance().dialogOpen = false;
        }
    }

    /**
     * Delegates to the ContentPage parser; onDataReceived calls it with code 11 to build the
     * channel tree.
     */
    public final void parseContent(byte[] data, int appCode) {
        super.parseContent(data, appCode);
    }

    protected final void onResponse(int resultCode, int requestCode, byte[] data) {
        // Acts only when the top screen on the stack has type 18. Every dialog here uses code 10,
        // which onConfirm turns into exit.
        if (ScreenStack.getInstance().peekTop().type == 18) {
            switch (resultCode) {
                case 4001:
                    this.showDialog(0, "用户鉴权失败", "退出", null, 10);
                    return;
                case 4002:
                    this.showDialog(0, "用户注册失败", "退出", null, 10);
                    return;
                case 4003:
                    // For 4003 with a request URL, that URL is saved as ServerUrl and login is
                    // retried. Without a URL, it falls through to the generic message read from
                    // config key "22", as any unlisted code does.
                    if (this.lastResponse.requestUrl != null) {
                        RecordStoreManager.getInstance().putCompacted("ServerUrl",
                            RecordStoreManager.encodeString(this.lastResponse.requestUrl), true);
                        authenticate(2);
                        return;
                    }
                    break;
                case 6000:
                    this.showDialog(0, "非法IP接入访问", "退出", null, 10);
                    return;
            }

            this.showDialog(0, ImageUtil.getConfig(String.valueOf(22)), "退出", null, 10);
        }

    }

    protected final void showProgressState(int loadId, int progress) {
        // Only a zero-progress event is passed on, as (2, 0), and only when a page is waiting and
        // the action is not 18; all other progress is dropped.
        if (this.actionCode != 18 && this.pendingScreen != null && progress == 0) {
            super.showProgressState(2, 0);
        }
    }

    /**
     * Builds the footer tab bar of a channel page. It uses catalogs from the channels in memory,
     * then the cached getCatalogListTab record, and otherwise queues a fetch whose reply returns
     * through onReturn with the same action id.
     */
    public final void loadChannelList(ContentPage page, int actionId, boolean goBack) {
        String channelId = null;
        // Action ids 12, 14 and 11 map to fixed channel ids; any other action takes the id from
        // page.params[2].
        if (actionId == 12) {
            channelId = "4";
        } else if (actionId == 14) {
            channelId = "2";
        } else if (actionId == 11) {
            channelId = "1";
        } else {
            channelId = page.params[2];
        }

        Vector catalogs = new Vector();
        if (this.channels != null) {
            int count = this.channels.size();

            // The loop does not stop at a match, so the last channel with that id wins. If nothing
            // matches, catalogs stays empty but the tabs are still built.
            for (int i = 0; i < count; ++i) {
                VolumeInfo channelInfo = (VolumeInfo)this.channels.elementAt(i);
                if (channelInfo.id.equals(channelId)) {
                    catalogs = channelInfo.volumes;
                }
            }
        } else {
            catalogs = RecordStoreManager.decodeItems(RecordStoreManager.getInstance().get("getCatalogListTab" + channelId, true));
        }

        // A fetch is queued only when nothing is in memory and the cache is empty; pendingScreen
        // remembers the page so the reply can rebuild it.
        if (this.channels == null && catalogs.size() <= 0) {
            this.pendingScreen = page;
            this.queueRequest("getCatalogList", ContentPage.urlBase, actionId, 2);
        } else {
            // Action 12 keeps its own mode and gets no home tab. Any other action uses mode 11, or
            // 14 for channel "2"; for example, action 13 with params[2] "2" gives mode 14.
            int mode = actionId;
            if (actionId != 12) {
                mode = 11;
                if ("2".equals(channelId)) {
                    mode = 14;
                }

                NavigationItem homeTab = new NavigationItem("首页", page.mode, mode, null, 2);
                this.tabItems.addElement(homeTab);
                homeTab.labels = new String[]{channelId};
            }

            String catalogId = null;
            String catalogName = null;
            int size = catalogs.size();
            int selected = 0;

            for (int i = 0; i < size; ++i) {
                this.catalog = (VolumeInfo)catalogs.elementAt(i);
                catalogId = this.catalog.id;
                catalogName = this.catalog.name;
                if (page.params != null && (catalogId.equals(page.params[0]) || catalogName.equals
                    (page.params[0]))) {
                    // The selection is the index the matching tab is about to take. Setting
                    // actionId to 1 means a matched page never takes the action-15 branch below.
                    selected = this.tabItems.size();
                    actionId = 1;
                }

                NavigationItem item = new NavigationItem(catalogName, 0, mode, new String[]{catalogId, catalogName}, 2);
                this.tabItems.addElement(item);
            }

            if (goBack) {
                // Only the first stored custom tab is used. It is inserted at index 2 and flagged
                // through advancePending so the selection can be shifted.
                Vector customTabs = RecordStoreManager.decodeItems(RecordStoreManager.getInstance().get
                    ("getCustomTab" + channelId, true));
                ContentBlockScreen.advancePending = false;
                if (customTabs.size() > 0) {
                    this.catalog = (VolumeInfo)customTabs.elementAt(0);
                    ContentBlockScreen.advancePending = true;
                    this.tabItems.insertElementAt(new NavigationItem(this.catalog.name,
                        page.mode, mode, new String[]{this.catalog.id}, 0), 2);
                }
            }

            // the custom tab inserted at index 2 shifts a later selection by one
            if (ContentBlockScreen.advancePending && selected > 1) {
                // For example, a selection at 2 becomes 3, while a selection at 0 or 1 stays where
                // it is.
                ++selected;
                ContentBlockScreen.advancePending = false;
            }

            this.footerBar = new TabBar(this.tabItems, selected, 0);
            page.footerBar = this.footerBar;
            this.footerBar.selected = true;
            // Action 15 with no match clears the flag and returns with 7. Other actions return
            // with 1 only when goBack is set.
            if (actionId != 15) {
                if (goBack) {
                    page.onReturn(1);
                }

            } else {
                ContentBlockScreen.advancePending = false;
                page.onReturn(7);
            }
        }
    }

    /**
     * Builds the ranking page's footer bar from billboardList. When the list is empty, it shows a
     * default bar and queues a fetch whose reply comes back through onReturn with a key above 20.
     */
    public final void loadBillboard(ContentPage page, int actionId) {
        String timestamp;
        int length;
        if (this.billboardList == null) {
            timestamp = RecordStoreManager.getInstance().getUserProfile().catalogTimestamp;
            byte[] storedTimestamp;
            // The cached billboard tree is loaded only when oldtimestamp equals the profile
            // timestamp. Otherwise oldtimestamp is overwritten with the current timestamp and the
            // list stays null, which forces a fetch.
            if ((storedTimestamp = RecordStoreManager.getInstance().get("oldtimestamp", true)) != null && new String(storedTimestamp).equals(timestamp)) {
                this.billboardList = RecordStoreManager.decodeTree(RecordStoreManager.getInstance().get("getBillboardTab", true));
            } else {
                RecordStoreManager.getInstance().delete("oldtimestamp", true);
                RecordStoreManager.getInstance().putCompacted("oldtimestamp", timestamp.getBytes(), true);
            }
        }

        length = 0;
        if (this.billboardList != null) {
            length = this.billboardList.size();
        }

        if (length <= 0) {
            this.pendingScreen = page;
            // While the data loads, a default two-tab bar is built with labels[1] "1" and "2", and
            // the selected tab comes from params[1].
            if (page.footerBar == null) {
                Vector tabs = new Vector();
                int selectedTab = 0;
                NavigationItem tab;
                (tab = new NavigationItem("图书", page.mode, 2)).labels = new String[6];
                tab.labels[1] = "1";
                tab.subItems = new Vector();
                tabs.addElement(tab);
                (tab = new NavigationItem("漫画", page.mode, 2)).labels = new String[6];
                tab.labels[1] = "2";
                tab.subItems = new Vector();
                tabs.addElement(tab);
                if (this.params != null && this.params[1] != null) {
                    if ("1".equals(this.params[1])) {
                        selectedTab = 0;
                    } else if ("2".equals(this.params[1])) {
                        selectedTab = 1;
                    } else if ("3".equals(this.params[1])) {
                        selectedTab = 2;
                    }
                }

                page.footerBar = new TabBar(tabs, selectedTab, 0);
            }

            (new RankListPage(this.screen.type, this.actionCode, this.params)).showRankList(page
                .footerBar, 1);
            // The rank list is shown at once with the default bar, and getCatalogList is queued
            // after it.
            this.queueRequest("getCatalogList", ContentPage.urlBase, actionId, 2);
        } else {
            NavigationItem[] channelTabs = null;
            // Action 26 builds plain tabs only for channels "1" and "2", in billboard order, with
            // the first tab selected.
            if (actionId == 26) {
                for (int i = 0; i < length; ++i) {
                    VolumeInfo info = (VolumeInfo)this.billboardList.elementAt(i);
                    NavigationItem item;
                    (item = new NavigationItem(info.name, page.mode, 1)).labels = new String[6];
                    item.labels[0] = "1";
                    item.labels[1] = info.id;
                    if ("2".equals(info.id) || "1".equals(info.id)) {
                        this.tabItems.addElement(item);
                    }
                }

                this.footerBar = new TabBar(this.tabItems, 0, 0);
                page.footerBar = this.footerBar;
            } else {
                int defSelectedIndex = 0;
                ChoiceList catalogSelector = null;
                // There is one slot per channel id minus one. Only ids 1 and 2 are stored, so the
                // tabs come out in id order; for example, billboard order "2","1" still gives tab
                // 1 first.
                channelTabs = new NavigationItem[3];

                for (int i = 0; i < length; ++i) {
                    VolumeInfo naviInfo = (VolumeInfo)this.billboardList.elementAt(i);
                    NavigationItem menuItem = new NavigationItem(naviInfo.name, page.mode, 2);
                    menuItem.labels = new String[6];
                    menuItem.labels[0] = "1";
                    menuItem.labels[1] = naviInfo.id;
                    if ("2".equals(naviInfo.id) || "1".equals(naviInfo.id)) {
                        channelTabs[Integer.parseInt(naviInfo.id) - 1] = menuItem;
                        int catalogCount = naviInfo.volumes.size();
                        if (catalogCount > 0) {
                            // Each choice is a name and id pair. The selector width is half the
                            // screen width less margins: a width of 240 gives ((240 - 10) >> 1) -
                            // 6 = 109.
                            String[][] choices = new String[catalogCount][2];
                            catalogSelector = new ChoiceList(choices, null, 2, 2);
                            catalogSelector.commandType = page.mode;
                            catalogSelector.commandIndex = 3;
                            catalogSelector.setTotalWidth((Theme.screenWidth - 6 - 4 >> 1) - 6);

                            for (int j = 0; j < catalogCount; ++j) {
                                VolumeInfo entry = (VolumeInfo)naviInfo.volumes.elementAt(j);
                                choices[j][0] = entry.name;
                                choices[j][1] = entry.id;
                                if (page.params != null && this.params.length > 2 && entry
                                    .id.equals(page.params[2]) && naviInfo.id.equals
                                    (page.params[1])) {
                                    // A catalog matching page params[2] within the channel in
                                    // params[1] is preselected, and selectedIndex is marked 0 so
                                    // the params are kept.
                                    catalogSelector.setSelectedIndex(j);
                                    this.selectedIndex = 0;
                                }
                            }
                        }

                        menuItem.subItems = new Vector();
                        // reuse the entries of the rank page already on top of the stack
                        if (page.params != null && page.params[1] != null && ScreenStack.getInstance
                            ().peekTop().type == 2 && ScreenStack.getInstance().peekTop().getFooterBar
                            () != null && Integer.parseInt(page.params[1]) != Integer.parseInt
                            (naviInfo.id)) {
                            // Copies the sub item at position 0, and positions 1 and 2 when there
                            // is more than one, from the tab at the same index in the top screen's
                            // footer bar.
                            if (((NavigationItem)ScreenStack.getInstance().peekTop().getFooterBar()
                                .getItems().elementAt(i)).subItems.size() > 0) {
                                menuItem.subItems.addElement(((NavigationItem)ScreenStack.getInstance
                                    ().peekTop().getFooterBar().getItems().elementAt(i)).subItems
                                    .elementAt(0));
                            }

                            if (((NavigationItem)ScreenStack.getInstance().peekTop().getFooterBar()
                                .getItems().elementAt(i)).subItems.size() > 1) {
                                menuItem.subItems.addElement(((NavigationItem)ScreenStack.getInstance
                                    ().peekTop().getFooterBar().getItems().elementAt(i)).subItems
                                    .elementAt(1));
                                menuItem.subItems.addElement(((NavigationItem)ScreenStack.getInstance
                                    ().peekTop().getFooterBar().getItems().elementAt(i)).subItems
                                    .elementAt(2));
                            }
                        } else if (catalogCount == 0) {
                            // A channel with no catalogs gets a blank placeholder so its tab still
                            // has one sub item.
                            menuItem.subItems.addElement(new NavigationItem(""));
                        } else {
                            menuItem.subItems.addElement(catalogSelector);
                        }
                    }

                    if (page.params == null) {
                        defSelectedIndex = 0;
                    } else if (naviInfo.id.equals(page.params[1])) {
                        // The default tab follows params[1] as id minus one, so "2" selects index
                        // 1; a null params keeps index 0.
                        defSelectedIndex = Integer.parseInt(naviInfo.id) - 1;
                    }
                }

                for (int i = 0; i < 3; ++i) {
                    if (channelTabs[i] != null) {
                        this.tabItems.addElement(channelTabs[i]);
                    }
                }

                this.footerBar = new TabBar(this.tabItems, defSelectedIndex, 0);
                this.footerBar.selected = true;
                page.footerBar = this.footerBar;
                // When no catalog matched, page.params is replaced by a fresh six-slot array that
                // keeps only params[1].
                if (this.selectedIndex != 0 && page.params != null && page.params[2] != null) {
                    String subTab = null;
                    if (page.params[1] != null) {
                        subTab = page.params[1];
                    }

                    page.params = new String[6];
                    if (subTab != null) {
                        page.params[1] = subTab;
                    }
                }

                ((RankListPage)page).catalogSelector = catalogSelector;
                page.onReturn(7);
            }
        }
    }
}
