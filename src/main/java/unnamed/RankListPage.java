/*
 * Shows ranking lists: a footer tab picks a top-level catalog, while an optional catalog selector,
 * a rank type selector and a tab bar of rank times pick one list, whose rows are fetched and
 * shown. onEnter dispatches on a command code; when no rank type selector is cached it hands off
 * to loadBillboard with t + 20 or queues getRankType2, and replies above 20 are parsed by onXmlTag
 * and turned into selectors by onUpdate, which caches them at subItems 1 and 2 of the selected
 * footer tab. Content replies below 20 are parsed into a Vector attached as subItems of the
 * matching time tab, so a later visit shows them without a new request; command 20 shows one list
 * page by page. The params array carries the selection between steps: slot 0 start, 1 top catalog,
 * 2 catalog, 3 rank type, 4 rank time, 5 display name.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RankListPage extends ContentPage
{
  // 可选项目
  /** 目录选择框 */
  public ChoiceList catalogSelector;
  /** 榜单类型选择框 */
  private ChoiceList rankTypeSelector;
  // 榜单内容
  /** 当前的榜单时间的ID */
  private String currentRankTime;
  /** 当前榜单时间项目 */
  private Vector rankTimeEntries = new Vector();

  /**
   * Hashtable for the CatalogID block being parsed; rankType and rankName tags are stored in it
   * under their tag names, and onUpdate reads them back to build the rank type choices.
   */
  private Hashtable currentCatalog;
  /** 榜单匹配状态, 0 表示已匹配榜单时间, 1 表示已匹配榜单类型 */
  private int rankMatchState = -1;
  /**
   * Row most recently created by the parser; later tags such as contentID, contentName, rankValue
   * or rankTimeID fill it, so they must follow their RankContent or RankTime tag.
   */
  private NavigationItem currentItem;
  /**
   * Running row number used for the "1.", "2." prefixes; a non-zero value also tells onXmlValue
   * and onUpdate that rows arrived.
   */
  private int rankCount = 0;
  /** 榜单时间列表 */
  private TabBar rankTimeList;
  /** 刷新状态, 0代表初始状态, 1代表开始刷新状态, -1代表结束刷新状态 */
  private int refreshState = 0;

  /**
   * 创建一个榜单列表页面。
   */
  public RankListPage(int type, int code, String param[])
  {
    super(type, code, param);
  }

  /**
   * 初始化页面。
   */
  public final void onEnter(int t)
  {
    // topView stays null when the page on top of the ScreenStack has type 0; the paths below that
    // read topView or topItems require a top page of non-zero type.
    PageView topView = null;
    Vector topItems = null;
    ScreenStack stack = ScreenStack.getInstance();
    if (stack.peekTop().type != 0)
    {
      topView = stack.peekTop();
      topItems = topView.getItems();
    }
    // Requests still queued under this page's actionCode are cancelled before new ones are queued
    // under the same key.
    RequestQueue.cancelByKey(actionCode);
    switch (t)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 8:
    case 9:
      // Command 5 starts from an empty screen; the others keep their items until buildPageStack
      // replaces them.
      if (t == 5)
      {
        screen.clearItems();
      }
      screen.headerBar = TabBar.getInstance();
      screen.headerBar.setSelected(4);
      if (t == 1)
      {
        // Commands 1 and 9 do nothing else here; loadBillboard gets t + 20, that is 21 or 29, a
        // value above 20, the range onXmlTag and onUpdate handle as rank type and time data.
        new LoginScreen(mode, actionCode, params).loadBillboard(this, t + 20);
        showProgressState(2, 4);
        return;
      }
      else if (t == 9)
      {
        new LoginScreen(mode, actionCode, params).loadBillboard(this, t + 20);
        showProgressState(2, 4);
        return;
      }
      // footerBar is taken from the previous page once and then kept, so the selected top-level
      // tab is the one chosen there.
      if (footerBar == null)
      {
        footerBar = topView.getFooterBar();
      }
      if (t == 2)
      {
        if (catalogSelector == null)
        {
          showProgressState(2, 4);
          // Command 2 without a catalog selector calls loadBillboard with 22 when the selected
          // footer tab has no cached sub items yet.
          if (topView != null && ((NavigationItem) footerBar.getItems().elementAt(footerBar.selectedIndex)).subItems.size() == 0)
          {
            new LoginScreen(mode, actionCode, params).loadBillboard(this, t + 20);
            return;
          }
        }
      }
      NavigationItem tabItem = (NavigationItem) footerBar.getItems().elementAt(footerBar.selectedIndex);
      // Commands 8 and 9 keep the selectors this page already holds; lower commands reload them
      // from the footer tab's cache, where slot 0 holds a catalog ChoiceList when there is one and
      // slot 1 the rank type selector.
      if (t < 8)
      {
        if (tabItem != null)
        {
          if (tabItem.subItems != null && tabItem.subItems.size() != 0)
          {
            if (tabItem.subItems.size() > 1)
            {
              rankTypeSelector = (ChoiceList) tabItem.subItems.elementAt(1);
            }
            if (tabItem.subItems.elementAt(0) instanceof ChoiceList)
            {
              catalogSelector = (ChoiceList) tabItem.subItems.elementAt(0);
              catalogSelector.top = 0;
            }
          }
        }
      }
      // Commands 2 and 3, or any command without a rank type selector, rebuild the page and push
      // it before going on.
      if (t == 2 || rankTypeSelector == null || t == 3)
      {
        int level = 2;
        String catalog = null;
        // The catalog id comes from params[1] when given, else from the footer tab: index 0 gives
        // "1", index 1 gives "2" and any other index "3".
        if (params != null && params[1] != null)
        {
          catalog = params[1];
        }
        else
        {
          if (footerBar.selectedIndex == 0)
          {
            catalog = "1";
          }
          else if (footerBar.selectedIndex == 1)
          {
            catalog = "2";
          }
          else
          {
            catalog = "3";
          }
        }
        if (t != 3)
        {
          footerBar.setSelected(true);
        }
        if (rankTypeSelector != null)
        {
          // 如果已有榜单类型选择框, 则直接构建页面
          buildPageStack();
          // 更新榜单时间列表
          rankTimeList = (TabBar) tabItem.subItems.elementAt(2);
          // The time list cached at subItems 2 becomes the third screen item, after the two
          // selector slots set up by buildPageStack.
          screen.addItem(rankTimeList);
          buildMenu(0);
          // The hint fills the height left below the time list: screen height minus one item, the
          // list's top and height, the view top and a 6 pixel margin.
          TextItem hintItem = new TextItem(
              "示例书城\n免流量畅读海量图书\n左右键翻屏", true, Theme.screenHeight - Theme.itemHeight - rankTimeList.top - rankTimeList.height - topView.viewTop - 6, 10);
          screen.addItem(hintItem);
        }
        else
        {
          buildMenu(0);
        }
        if (t != 3)
        {
          footerBar.setSelected(true);
          if (t == 2 || t == 9)
          {
            if (topView != null)
            {
              // 取消上一页面中选中项目的选中状态
              if (topView.selectedIndex > 0)
              {
                ((UiItem) topItems.elementAt(topView.selectedIndex)).setSelected(false);
              }
            }
          }
        }
        if (t == 2 && refreshState == -1)
        { // 如果是结束刷新状态, 沿用上一页面菜单的重绘状态
          menu.needsRedraw = topView.popupMenu.needsRedraw;
        }
        // prepareView pushes the current screen on the ScreenStack; screen is then replaced by a
        // fresh PageView of the same type, so the remaining steps and replies fill a new page.
        prepareView(4);
        if (rankTypeSelector != null && rankTypeSelector.selected)
        {
          screen.moveTo(1, true);
        }
        screen = new PageView(screen.type);
        screen.headerBar = TabBar.getInstance();
        buildMenu(0);
        screen.headerBar.setSelected(4);
        // With no cached rank type selector, the rank types and times must be fetched first; type
        // 9 (the refresh entry) sets bypassCache so the reply skips the cache.
        if (rankTypeSelector == null)
        {
          int action;
          if (t == 9)
          {
            action = 22;
            bypassCache = true;
          }
          else
          {
            action = 24;
          }
          // rankTimeEntries is emptied so the reply's CatalogID blocks start a new list of
          // Hashtables.
          rankTimeEntries = new Vector();
          // Example: with catalog "2" the URL is urlBase followed by "?catalogId=2", queued with
          // action code 22 or 24 and the level computed above.
          queueRequest("getRankType2", new StringBuffer(ContentPage.urlBase).append("?catalogId=").append(catalog).toString(), action, level);
          showProgressState(2, 5);
          return;
        }
      }
      // Here rankTypeSelector is always set, which buildPageStack needs.
      buildPageStack();
      // Command 4 reuses the time list at item 2 of the page below and shows what is cached for
      // its selected tab; the page is pushed here only when that tab already has content, since
      // otherwise onUpdate has already pushed it and requested the rows.
      if (t == 4)
      {
        rankTimeList = (TabBar) topItems.elementAt(2);
        onUpdate(t);
        buildMenu(t);
        refreshView(t);
        if (rankTimeList.labels.length != 0
            && ((NavigationItem) rankTimeList.getItems().elementAt(rankTimeList.selectedIndex)).subItems != null)
        {
          ContentPage.pushScreen(screen);
        }
        screen.moveTo(2, true);
        return;
      }

      // The time list is taken from slot 2 of the footer tab only when the tab holds all three
      // slots; otherwise the list already held stays.
      tabItem = (NavigationItem) footerBar.getItems().elementAt(footerBar.selectedIndex);
      if (tabItem.subItems.size() >= 3)
      {
        rankTimeList = (TabBar) tabItem.subItems.elementAt(2);
      }
      screen.addItem(rankTimeList);
      // 刷新页面时候需要清除rankTime中所有subItem缓存, 重新进行加载
      if (t == 3 || t == 2)
      {
        if (t == 3)
        {
          int length = rankTimeList.getItems().size();
          for (int i = 0; i < length; i++)
          {
            NavigationItem timeItem = (NavigationItem) rankTimeList.getItems().elementAt(i);
            timeItem.subItems = null;
          }
        }
      }
      if (t != 4)
      {
        // The content for the current selection is requested with the entry command itself, so the
        // handlers see the same t.
        requestRank(t);
        return;
      }
      break;
    // Command 20 shows one list by itself, titled with the display name in params[5], and pages
    // through it from the start in params[0].
    case 20:
      screen.title = params[5];
      buildMenu(t);
      requestRank(t);
      break;
    default:
      break;
    }
  }

  /**
   * 显示榜单时间列表。
   * @param rankTimeList 榜单时间列表
   * @param previousState 前一个页面的状态
   */
  protected final void showRankList(TabBar rankTimeList, int previousState)
  {
    // Clearing the items first means only the hint or the footer time list remains.
    screen.setItems(new Vector());
    screen.headerBar = TabBar.getInstance();
    screen.headerBar.setSelected(4);
    if (rankTimeList == null)
    {
      TextItem hintItem = new TextItem("示例书城\n免流量畅读海量图书\n左右键翻屏", true, Theme.screenHeight - screen.headerBar.height - 6 - Theme.itemHeight, 10);
      screen.addItem(hintItem);
    }
    else
    {
      screen.setFooterBar(rankTimeList);
      rankTimeList.selected = true;
    }
    buildMenu(1);
    // refreshState -1 marks the refresh as finished; onEnter(2) then copies the previous menu's
    // redraw flag.
    refreshState = -1;
    refreshView(1);

    super.onReturn(1);
  }

  protected final void refreshView(int p)
  {
    // Focus goes to the first selected of catalog selector, rank type selector and time list, in
    // that order.
    if (catalogSelector != null && catalogSelector.selected)
    {
      screen.focusedItem = catalogSelector;
    }
    else if (rankTypeSelector != null && rankTypeSelector.selected)
    {
      screen.focusedItem = rankTypeSelector;
    }
    else if (rankTimeList != null && rankTimeList.selected)
    {
      screen.focusedItem = rankTimeList;
    }
    screen.layout();
    // Both selectors are rebound to the current screen, since the same ChoiceList objects are
    // cached in the footer tab and reused by successive PageViews.
    if (catalogSelector != null)
    {
      catalogSelector.owner = screen;
    }
    if (rankTypeSelector != null)
    {
      rankTypeSelector.owner = screen;
    }
  }

  /** 构建页面顶部的选择框布局 */
  private void buildPageStack()
  {
    // Requires rankTypeSelector to be set. Slot 0 always holds the catalog selector or a blank
    // placeholder, so the rank type selector is item 1 and the time list added later is item 2,
    // the indexes moveTo and onEnter rely on.
    screen.setItems(new Vector());
    rankTypeSelector.left = 0;
    rankTypeSelector.top = 0;
    screen.setFooterBar(footerBar);
    screen.setItems(new Vector());
    if (catalogSelector == null)
    {
      screen.addItem(new NavigationItem(""));
      rankTypeSelector.centered = false;
      screen.addItem(rankTypeSelector);
      rankTypeSelector.left = 0;
    }
    else
    {
      screen.addItem(catalogSelector);
      rankTypeSelector.centered = false;
      screen.addItem(rankTypeSelector);
      // Beside a catalog selector the type selector starts at half the screen width, e.g. 120 on a
      // 240 pixel wide screen.
      rankTypeSelector.left = Theme.screenWidth >> 1;
    }
  }

  /**
   * Writes the current selection into params and builds the content URL from it; command -1 only
   * updates params. Returns null when there is no rank type selector.
   */
  private String prepareRequest(int t)
  {
    // 更新ParamArray内容
    String catalog = null;
    String rankType = null;
    String rankName = null;
    String currentTime = null;
    if (rankTypeSelector != null)
    {
      rankType = rankTypeSelector.getSelectedValue();
      // When no footer bar is held, a new TabBar over the same items and selection as the top
      // page's footer is used.
      if (footerBar == null && ScreenStack.getInstance().peekTop().getFooterBar() != null)
      {
        footerBar = new TabBar(ScreenStack.getInstance().peekTop().getFooterBar().getItems(), ScreenStack.getInstance().peekTop().getFooterBar().selectedIndex, 0);
      }
      // 重置参数项
      if (params == null || params.length < 6)
      {
        params = new String[6];
        if (footerBar.selectedIndex == 0)
        {
          params[1] = "1";
        }
        else if (footerBar.selectedIndex == 1)
        {
          params[1] = "2";
        }
        else if (footerBar.selectedIndex == 2)
        {
          params[1] = "3";
        }
      }
      if (catalogSelector != null)
      {
        catalog = catalogSelector.getSelectedValue();
      }
      else
      {
        catalog = params[1];
      }
      params[2] = catalog;
      params[3] = rankType;
      // 得到本次请求所使用的榜单类别名称
      rankName = null;
      // The display name joins the footer tab text, the catalog text if any and the rank type text
      // with hyphens, e.g. "A-B-C", or "A-C" without a catalog.
      if (catalogSelector != null)
      {
        rankName = new StringBuffer(((NavigationItem) footerBar.getItems().elementAt(footerBar.selectedIndex)).getText()).append("-")
            .append(catalogSelector.getSelectedText()).append("-").append(rankTypeSelector.getSelectedText()).toString();
      }
      else
      {
        rankName = new StringBuffer(((NavigationItem) footerBar.getItems().elementAt(footerBar.selectedIndex)).getText()).append("-")
            .append(rankTypeSelector.getSelectedText()).toString();
      }
      params[5] = rankName;
      // 得到榜单时间
      if (rankTimeList != null)
      {
        NavigationItem timeItem = (NavigationItem) rankTimeList.getItems().elementAt(rankTimeList.selectedIndex);
        // Only a time tab whose labels hold at least two slots supplies its id from labels[0];
        // rankTimeID tags create such two-slot labels.
        if (null != timeItem.labels && timeItem.labels.length > 1)
        {
          currentTime = timeItem.labels[0];
          params[4] = currentTime;
        }
      }
      if (t == -1)
      {
        return null;
      }
      // No rank time or start is put in this URL, only catalog, count and rank type.
      return buildUrl(catalog, rankType, null, null, t);
    }
    return null;
  }

  private void resetNavigation()
  {
    // Closes any toast and dialog and pushes the screen onto the ScreenStack; it is called before
    // content is requested for that screen.
    MenuPanel.hideToast(false);
    MenuPanel.setDialogShown(false);
    ScreenStack.getInstance().push(screen);
  }

  /**
   * 请求榜单列表
   * @param t Command请求命令
   */
  private void requestRank(int t)
  {
    if (t != 20)
    {
      String url = prepareRequest(t);
      // refreshState 1 marks a refresh in progress; onReturn then clears the menu's redraw flag.
      refreshState = 1;
      // 请求榜单列表
      if (t != 1 && t != 2 && t != 9)
      {
        queueRequestCaching("getCatalogRank", url, t, 2, true);
      }
      else
      {
        queueRequestCaching("getCatalogRank", url, t, 5, true);
      }
      // Command 3 passes progress 4, others 6; on a type 2 screen showProgressState turns these
      // into 0 and 2.
      if (t != 3)
      {
        showProgressState(2, 6);
      }
      else
      {
        showProgressState(2, 4);
      }
    }
    else
    {
      // A start of "0" becomes "1" so the totalRecordCount handler sets rankCount to 0 and
      // numbering begins at "1." rather than "0.".
      if (params[0].equals("0"))
      {
        params[0] = "1";
      }
      // 请求特定榜单
      String url = buildUrl(params[2], params[3], params[4], params[0], t);
      queueRequest("getSpecifiedRank", url, t, 2);
    }
  }

  /** 解析XML标签 */
  protected final void onXmlTag(String tag, XmlReader parser, int t)
  {
    parser.next();
    // Command 20 adds rows straight to the screen, commands above 20 collect rank types and times,
    // and lower commands go to parseRankElement.
    if (t == 20)
    {
      if (tag == null)
      {
        return;
      }
      String value;
      if ("Response".equals(tag))
      {
        // A trailing TextItem, such as the hint or an empty-list notice, is dropped before new
        // rows are added; the size check covers an empty screen.
        Vector screenItems = screen.getItems();
        if (screenItems.size() > 0 && screenItems.elementAt(screenItems.size() - 1) instanceof TextItem)
        {
          // 去掉最后的TextItem
          screenItems.removeElementAt(screenItems.size() - 1);
        }
        // 根节点
      }
      else if ("totalRecordCount".equals(tag))
      {
        rankCount = 0;
        value = parser.getText();
        totalCount = Integer.parseInt(value);
        if (params == null || params[0] == null)
        {
          return;
        }
        // Numbering continues from the requested start: params[0] "21" gives rankCount 20, so the
        // first row reads "21.".
        rankCount = Integer.parseInt(params[0]) - 1;
      }
      else if ("RankContent".equals(tag))
      {// 榜单
        currentItem = new NavigationItem("", 15, 1, null, 0);
        screen.addItem(currentItem);
        rankCount++;
        currentItem.texts = new String[2];
        // texts[0] is the row number, e.g. "3.", and texts[1] is filled later by rankValue.
        currentItem.texts[0] = new StringBuffer("").append(rankCount).append(".").toString();
      }
      else if ("contentID".equals(tag))
      {
        currentItem.labels = new String[2];
        // labels keeps the fixed value "-11" in slot 0 and the content id in slot 1.
        currentItem.labels[0] = "-11";
        currentItem.labels[1] = parser.getText();
      }
      else if ("contentName".equals(tag))
      {
        currentItem.setText(parser.getText());
        currentItem.singleLine = true;
      }
      else if ("rankValue".equals(tag))
      {
        value = parser.getText();
        if (value == null)
        {
          return;
        }
        else if (Theme.normalFont.stringWidth(value) > Theme.screenWidth / 3)
        {
          // 如果显示宽度超过了屏幕宽度的1/3, 那么需要砍掉后面的字符串, 只留下部分值显示
          currentItem.texts[1] = ImageUtil.ellipsize(value, Theme.screenWidth / 3 - 4, Theme.normalFont);
          return;
        }
        currentItem.texts[1] = value;
      }
    }
    else if (t > 20)
    {// 榜单时间或者榜单类型
      // Each CatalogID opens a new Hashtable in rankTimeEntries, so rankType and rankName tags
      // must follow their CatalogID tag.
      if ("CatalogID".equals(tag))
      {
        currentCatalog = new Hashtable();
        rankTimeEntries.addElement(currentCatalog);
      }
      else if ("rankType".equals(tag) || "rankName".equals(tag))
      {
        currentCatalog.put(tag, parser.getText());
      }
      else if ("RankTimeList".equals(tag))
      {
        // RankTimeList starts a fresh tabItems Vector; each RankTime adds one tab to it, and
        // onUpdate builds the time TabBar from it when none is cached.
        tabItems = new Vector();
      }
      else if ("RankTime".equals(tag))
      {
        currentItem = new NavigationItem("", screen.type, 4);
        tabItems.addElement(currentItem);
      }
      else if ("rankTimeID".equals(tag))
      {
        currentItem.labels = new String[2];
        // Only labels[0] is set; the two-slot size lets prepareRequest accept the tab.
        currentItem.labels[0] = parser.getText();
      }
      else if ("rankTimeName".equals(tag))
      {
        currentItem.setText(parser.getText());
      }
    }
    else
    {// 加载榜单内容
      parseRankElement(tag, parser);
    }
  }

  /**
   * Handles the tags of a content reply for commands below 20, collecting rows in rankTimeEntries
   * instead of on the screen.
   */
  private void parseRankElement(String tag, XmlReader parser)
  {
    String value;
    if (tag == null)
    {
      return;
    }
    else
    {
      value = parser.getText();
      if ("Response".equals(tag))
      {
        Vector screenItems = screen.getItems();
        // Unlike the command 20 path this needs at least one screen item, since elementAt(size -
        // 1) throws on an empty Vector.
        if (screenItems.elementAt(screenItems.size() - 1) instanceof TextItem)
        {
          // 去掉最后的TextItem
          screenItems.removeElementAt(screenItems.size() - 1);
        }
        // 根节点
      }
    }
    // Any tag whose text is null ends processing here, so only tags with text are matched below.
    if (value == null)
    {
      return;
    }
    else if ("rankTimeID".equals(tag))
    {
      // A rankTimeID starts a new list: numbering restarts and a new Vector is attached as
      // subItems of every time tab whose id equals the value, so the rows parsed next are cached
      // on that tab.
      rankCount = 0;
      // 重构结果缓冲区, 便于缓存这次请求的结果
      rankTimeEntries = new Vector();
      int length = rankTimeList.getItems().size();
      for (int i = 0; i < length; i++)
      {
        NavigationItem timeItem = (NavigationItem) rankTimeList.getItems().elementAt(i);
        if (timeItem.labels[0].equals(value))
        {
          timeItem.subItems = rankTimeEntries;
          currentRankTime = value;
        }
      }
    }
    else if ("RankContent".equals(tag))
    {// 榜单
      currentItem = new NavigationItem("", 15, 1, null, 0);
      rankTimeEntries.addElement(currentItem);
      rankCount++;
      currentItem.texts = new String[2];
      currentItem.texts[0] = new StringBuffer("").append(rankCount).append(".").toString();
    }
    else if ("contentName".equals(tag))
    {
      currentItem.setText(value);
      currentItem.singleLine = true;
    }
    else if ("rankValue".equals(tag))
    {
      if (value != null)
      {
        if (Theme.normalFont.stringWidth(value) > Theme.screenWidth / 3)
        {
          // 如果显示宽度超过了屏幕宽度的1/3, 那么需要砍掉后面的字符串, 只留下部分值显示
          currentItem.texts[1] = ImageUtil.ellipsize(value, Theme.screenWidth / 3, Theme.normalFont);
        }
        else
        {
          currentItem.texts[1] = value;
        }
      }
    }
    else if ("contentID".equals(tag))
    {
      currentItem.labels = new String[2];
      currentItem.labels[0] = "-11";
      // 记录图书的ID
      currentItem.labels[1] = value;
    }
  }

  /** 处理XML元素的值 */
  protected final void onXmlValue(String tag, int t)
  {
    // Only content replies for commands below 20 get a "more" row.
    if (t >= 20)
    {
      return;
    }
    if ("RankTime".equals(tag))
    {
      // The row is added when the RankTime value arrives and only when rows were parsed or the
      // total is positive.
      if (rankCount > 0 || totalCount > 0)
      {
        currentItem = new NavigationItem("更多>>", 14, 20, null, 0);
        // Its six labels follow the params layout used by command 20: start "1", the catalog
        // slots, the rank type, the time id and the display name.
        currentItem.labels = new String[6];
        currentItem.labels[0] = "1";
        currentItem.labels[1] = params[1];
        currentItem.labels[2] = params[2];
        currentItem.labels[3] = params[3];

        // 取得当前的榜单类别名称和时间名称
        String rankName = params[5];
        NavigationItem timeItem = null;
        // The display name gets the matching time tab's text appended, e.g. "A-B-C" becomes
        // "A-B-C-D"; with no match params[5] is used as is.
        int length = rankTimeList.getItems().size();
        for (int i = 0; i < length; i++)
        {
          timeItem = (NavigationItem) rankTimeList.getItems().elementAt(i);
          if (timeItem.labels[0].equals(currentRankTime))
          {
            rankName = new StringBuffer(rankName).append("-").append(timeItem.getText()).toString();
            break;
          }
        }
        currentItem.labels[5] = rankName;
        currentItem.labels[4] = currentRankTime;
        rankTimeEntries.addElement(currentItem);
      }
    }
  }

  /**
   * 根据请求类型更新页面内容
   * @param t Command的值
   */
  protected final void onUpdate(int t)
  {
    PageView topScreen = ScreenStack.getInstance().peekTop();
    if (t == 20)
    {
      // 更新排行榜内容列表
      buildPagination(20);
      // The notice is centered vertically: e.g. (320 - 30 - 20) >> 1 = 135 for a 320 pixel screen,
      // 30 pixel items and 20 pixel lines.
      if (totalCount <= 0 || rankCount <= 0)
      {
        screen.addItem(new TextItem("榜单暂无数据", true, (Theme.screenHeight - Theme.itemHeight - Theme.lineHeight) >> 1));
      }
      // 加入导航栏
      screen.addBar(footerBar);
    }
    else if (t > 20)
    {// 获取榜单时间列表
      // 优先使用上级导航项中缓存的榜单时间列表
      TabBar top = null;
      if (topScreen.getFooterBar() != null)
      {
        top = topScreen.getFooterBar();
      }
      // A footer tab that already holds three sub items supplies the cached time list, deselected;
      // otherwise a new TabBar is made from the tabItems just parsed.
      if (top != null && ((NavigationItem) top.getItems().elementAt(top.selectedIndex)).subItems.size() >= 3)
      {
        rankTimeList = (TabBar) ((NavigationItem) top.getItems().elementAt(top.selectedIndex)).subItems.elementAt(2);
        rankTimeList.selected = false;
      }
      else
      {
        rankTimeList = new TabBar(tabItems, 0, 2);
      }
      rankTimeList.labels = new String[6];
      // 根据榜单类型生成选择框内容
      int length = rankTimeEntries.size();
      String[][] rankTypes = null;
      String value = null;
      if (length != 0)
      {
        rankTypes = new String[length][2];
        for (int i = 0; i < length; i++)
        {
          Hashtable rankTypeEntry = (Hashtable) rankTimeEntries.elementAt(i);
          value = (String) rankTypeEntry.get("rankType");
          if (value != null)
          {
            rankTypes[i][1] = value;
            rankTypes[i][0] = (String) rankTypeEntry.get("rankName");
          }
        }
        // 加入榜单类别选择框
        if (top != null && ((NavigationItem) top.getItems().elementAt(top.selectedIndex)).subItems.size() > 2)
        {
          rankTypeSelector = (ChoiceList) ((NavigationItem) top.getItems().elementAt(top.selectedIndex)).subItems.elementAt(1);
          rankTypeSelector.selected = false;
        }
        else
        {
          rankTypeSelector = new ChoiceList(rankTypes, null, 3, 2);
        }
        rankTypeSelector.commandIndex = 3;
        rankTypeSelector.commandType = screen.type;
        // The width is about half the screen: for 240 pixels, ((240 - 10) >> 1) - 6 = 109.
        rankTypeSelector.setTotalWidth(((Theme.screenWidth - 6 - 3 - 1) >> 1) - 6);
        // Restoring happens only when params has more than two slots; slot 4 is compared with
        // labels[0] of each parsed time tab.
        if (params != null && params.length > 2)
        {
          rankMatchState = -1;
          // 加载榜单时间
          value = params[4];
          if (value != null)
          {
            int size = tabItems.size();
            for (int i = 0; i < size; i++)
            {
              if (value.equals(((NavigationItem) tabItems.elementAt(i)).labels[0]))
              {
                rankTimeList.setSelected(i);
                rankTimeList.saveState();
                rankMatchState = 0;
                break;
              }
            }
          }
          // 加载榜单类型, 只有在已匹配榜单时间时才恢复
          value = params[3];
          // The rank type is restored only after the rank time matched (rankMatchState 0);
          // otherwise the defaults below reset all selectors to index 0.
          if (value != null && rankMatchState == 0)
          {
            for (int i = 0; i < length; i++)
            {
              if (value.equals(rankTypes[i][1]))
              {
                rankTypeSelector.setSelectedIndex(i);
                rankMatchState = 1;
                break;
              }
            }
          }

          // 默认选择第一个
          if (rankMatchState != 1)
          {
            if (catalogSelector != null)
            {
              catalogSelector.setSelectedIndex(0);
            }
            rankTypeSelector.setSelectedIndex(0);
            rankTimeList.setSelected(0);
            rankTimeList.saveState();
          }
        }
        if (top != null)
        {// 嵌入到上级目录中
          NavigationItem tabItem = (NavigationItem) top.getItems().elementAt(top.selectedIndex);
          // The selector and the time list are put at subItems 1 and 2, after the catalog slot 0
          // (left empty when there is none) and in place of any pair cached there; onEnter and the
          // branch above read them back by these positions.
          tabItem.subItems.setSize(1);
          tabItem.subItems.addElement(rankTypeSelector);
          tabItem.subItems.addElement(rankTimeList);
        }
      }
    }
    else
    {
      // Commands below 20 show the rows cached on the selected time tab.
      if (t == 4)
      {
        screen.addItem(rankTimeList);
      }
      Vector content = ((NavigationItem) rankTimeList.getItems().elementAt(rankTimeList.selectedIndex)).subItems;
      // A null list means the tab was never loaded, while an empty one means it was loaded with no
      // rows.
      if (content != null)
      {
        // 更新榜单内容
        int size = content.size();
        for (int i = 0; i < size; i++)
        {
          screen.addItem((NavigationItem) content.elementAt(i));
        }
        // 如果没有榜单内容数据的处理
        if (size == 0)
        {
          // 显示"暂无数据" 字样
          TextItem emptyItem = new TextItem("榜单暂无数据", true, Theme.screenHeight - Theme.itemHeight - topScreen.viewTop - 3 - rankTimeList.top - rankTimeList.height);
          screen.addItem(emptyItem);
        }
      }
      else
      {// 显示快捷键说明
        // Without cached rows the page shows the hint, is pushed, and requests the content with
        // command 3.
        TextItem hintItem = new TextItem("示例书城\n免流量畅读海量图书\n左右键翻屏", true, Theme.screenHeight
            - Theme.itemHeight - rankTimeList.top - rankTimeList.height - topScreen.viewTop - 6, 10);
        buildMenu(t);
        screen.addItem(hintItem);
        refreshView(t);
        RequestQueue.cancelByKey(actionCode);
        resetNavigation();
        // 获取榜单内容
        requestRank(3);
      }
      if (t == 4)
      {
        refreshView(t);
      }
      // Command 8 hands focus to the footer bar and clears the selection and highlight of the time
      // list and selectors.
      if (t == 8)
      {
        rankTypeSelector.selected = false;
        if (catalogSelector != null)
        {
          catalogSelector.selected = false;
        }
        rankTimeList.selected = false;
        rankTimeList.highlighted = false;
        footerBar.selected = true;
      }
      else
      {
        // Otherwise the top page's focus follows whichever of items 1 and 2 is selected.
        if (rankTypeSelector.selected)
        {
          topScreen.moveTo(1, true);
        }
        if (rankTimeList.selected)
        {
          topScreen.moveTo(2, true);
        }
      }
    }
    // When both selectors exist they are bound to this screen and collapsed.
    if (rankTypeSelector != null && catalogSelector != null)
    {
      rankTypeSelector.owner = screen;
      catalogSelector.owner = screen;
      rankTypeSelector.expanded = false;
      catalogSelector.expanded = false;
    }
  }

  /** 准备视图并压入页面栈 */
  protected final void prepareView(int t)
  {
    // Header tab t is selected; onEnter passes 4.
    screen.setFooterBar(footerBar);
    screen.headerBar = TabBar.getInstance();
    screen.headerBar.setSelected(t);
    refreshView(1);
    RequestQueue.cancelByKey(actionCode);
    resetNavigation();
  }

  protected final void showProgressState(int state, int progress)
  {
    // The progress value is shifted down by 4 only for type 2 screens; type 14 passes it through
    // unchanged, and other screen types show no progress.
    if (progress > 3 && screen.type == 2)
    {
      loading = true;
      // E.g. progress 6 on a type 2 screen reaches the base class as 2; loading is set only on
      // this path.
      super.showProgressState(state, progress - 4);
    }
    else if (screen.type == 14)
    {
      super.showProgressState(state, progress);
    }
  }

  /**
   * 生成URL
   * @param catalogId 目录ID
   * @param rankType 榜单类型
   * @param rankTime 特定榜单时间
   * @param start 请求的项目的起始位置
   * @param requestType 请求类型
   */
  private String buildUrl(String catalogId, String rankType, String rankTime, String start, int requestType)
  {
    // Parameters are appended in a fixed order: catalogId, count, rankTime, start, rankType; a
    // null rankTime or rankType and a start of null or "0" are left out.
    StringBuffer url = new StringBuffer(ContentPage.urlBase).append("?").append("catalogId=").append(catalogId);
    if (requestType == 20)
    {
      // Command 20 sets the pageSize field to 20, and later URLs keep using that count.
      pageSize = 20;
    }
    url.append("&count=").append(pageSize);
    if (rankTime != null)
    {
      url.append("&rankTime=").append(rankTime);
    }
    if (start != null && !"0".equals(start))
    {
      url.append("&start=").append(start);
    }
    if (rankType != null)
    {
      url.append("&rankType=").append(rankType);
    }
    return url.toString();
  }

  /**
   * 处理返回命令。
   * @param oldPageType 旧页面的类型
   */
  public final void onReturn(int oldPageType)
  {
    // A return from page type 7 re-enters with command 2, and types above 20 other than 30 with
    // command 8.
    if (oldPageType == 7)
    {
      onEnter(2);
    }
    else if (oldPageType > 20 && oldPageType != 30)
    {
      onEnter(8);
    }
    else
    {
      if (menu != null && refreshState == 1)
      {
        menu.needsRedraw = false;
      }
      if (oldPageType == 30)
      {
        RequestQueue.cancelByKey(actionCode);
        resetNavigation();
      }
      else
      {
        super.onReturn(0);
      }
    }
    // After type 30 the screen is pushed again and rebuilt with command 4 from the cached time
    // list.
    if (oldPageType == 30)
    {
      onEnter(4);
    }
    // Focus goes back to the selected control: item 1 for rank type, item 2 for the time list,
    // item 0 for the catalog.
    if (rankTypeSelector != null)
    {
      if (rankTypeSelector.selected)
      {
        screen.moveTo(1, true);
      }
      else if (rankTimeList.selected)
      {
        screen.moveTo(2, true);
      }
      else if (catalogSelector != null && catalogSelector.selected)
      {
        screen.moveTo(0, true);
      }
    }
  }

  /**
   * 初始化排行榜菜单项
   */
  private void buildMenu(int t)
  {
    // A new menu is built each time; the refresh entry carries a copy of params so it repeats the
    // current selection.
    items = new Vector();
    if (t != 20)
    {
      // prepareRequest(-1) first writes the current selectors into params, so the copy below
      // matches them.
      prepareRequest(-1);
      screen.setLabels(new String[] { "菜单", "切换" });
      NavigationItem refreshItem = new NavigationItem("刷新", 2, 9, null, 2);
      refreshItem.labels = ContentPage.copyArray(params);
      items.addElement(refreshItem);
    }
    else
    {
      screen.setLabels(new String[] { "菜单", "返回" });
      NavigationItem refreshItem = new NavigationItem("刷新", 14, 20, null, 2);
      refreshItem.labels = ContentPage.copyArray(params);
      // In the command 20 menu the refresh restarts at record 1.
      refreshItem.labels[0] = "1";
      items.addElement(refreshItem);
    }
    items.addElement(NavigationItem.MENU_SEARCH);
    items.addElement(NavigationItem.MENU_HOME);
    items.addElement(NavigationItem.MENU_FEEDBACK);
    items.addElement(NavigationItem.MENU_SETTINGS);
    items.addElement(NavigationItem.MENU_HELP);
    items.addElement(NavigationItem.MENU_EXIT);
    menu = new ListPanel(items, 1);
    screen.popupMenu = menu;
  }
}
