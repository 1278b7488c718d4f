/*
 * Loads a catalog listing, a single news item or a same-series listing, chosen by the position
 * code given to onEnter, and handles subscribing to a catalog. onEnter builds each request URL
 * from params and queues it with caching on. The index use is params[0] start, params[1] id,
 * params[2] count, params[3] referring block and params[4] title. The base class parses the XML
 * reply into onXmlTag calls and then runs onUpdate and onReturn with the same code. headItem and
 * tailItem hold the row being filled while successive tags arrive, and newsPos records which news
 * section is open.
 */
package unnamed;

public final class CatalogPage extends ContentPage
{
	private NavigationItem headItem;

	private NavigationItem tailItem;

	private TextItem contentItem;

	private int newsPos;

	private String catalogId;

	public CatalogPage(int mode, int actionCode, String[] params)
	{
		super(mode, actionCode, params);
	}

	/**
	 * Codes 1 and 3 load a catalog page, 2 loads a news item, 4 loads the same-series list, 23 and
	 * 24 ask for confirmation before subscribing, and 26 subscribes at once.
	 */
	public final void onEnter(int pos)
	{
		switch (pos)
		{
			case 1:
			case 3:
			{
				if (params == null)
				{
					break;
				}
				catalogId = params[1];
				StringBuffer url = new StringBuffer(urlBase).append("?catalogId=").append(catalogId);
				if (pos == 1)
				{
					// Only code 1 sends a referring block, so for code 3 params[3] may be absent.
					url.append("&referBlock=").append(params[3]);
				}
				screen.title = params[4];
				// The raw title is replaced by a copy shortened to fit the screen width less 40
				// pixels in the bold font.
				String text = ImageUtil.ellipsize(params[4], Theme.screenWidth - 40, Theme.boldFont);
				screen.title = text;
				url.append("&start=").append(params[0]).append("&count=").append(params[2]);
				// pageSize is taken from the requested count, so buildPagination later works in
				// the same page size as the request.
				pageSize = Integer.parseInt(params[2]);
				queueRequestCaching("getCatalogContent", url.toString(), pos, 2, true);
				break;
			}
			case 2:
			{
				screen.title = "书讯";
				screen.rightLabel = "返回";
				// Here params[1] is the catalog id and params[0] the news id, the same order the
				// news-link rows store in their labels.
				queueRequestCaching("getNewsInfo", new StringBuffer(urlBase).append("?catalogId=")
						.append(params[1]).append("&newsId=")
						.append(params[0]).toString(), pos, 2, true);
				break;
			}
			case 4:
			{
				screen.title = "同系列";
				screen.rightLabel = "返回";
				if (params == null)
				{
					break;
				}
				pageSize = Integer.parseInt(params[2]);
				queueRequestCaching("getSerialContentInfo", new StringBuffer(urlBase).append("?contentId=")
						.append(params[1]).append("&start=").append(params[0])
						.append("&count=").append(params[2]).toString(), pos, 2, true);
				break;
			}
			case 23:
			case 24:
			{
				// The dialog carries pos as its code, so confirming reaches onConfirm with 23 or
				// 24.
				showDialog(0, "本书包订购当日生效,当月扣费(不支持书券支付),确定办理?", "确定", "取消", pos);
				break;
			}
			case 26:
			{
				queueRequest("subscribeCatalog", new StringBuffer(urlBase).append("?catalogId=").append(params[1]).toString(),
						pos, 4);
				break;
			}
		}
	}

	/**
	 * The reader is advanced first, so getText returns the text of the tag just opened.
	 */
	protected final void onXmlTag(String tag, XmlReader xmlreader, int code)
	{
		xmlreader.next();
		switch (code)
		{
			case 4:
			case 3:
			case 1:
			{
				// Codes 1, 3 and 4 share one list grammar: a ContentInfo tag opens a new row, and
				// the tags after it fill that row until the next ContentInfo.
				if ("totalRecordCount".equals(tag))
				{
					totalCount = Integer.parseInt(xmlreader.getText());
				}
				else if ("description".equals(tag) && code != 5)
				{
					screen.addItem(new TextItem(xmlreader.getText(), 0));
				}
				else if ("ContentInfo".equals(tag))
				{
					// The label pair holds a fixed first entry and a slot for the content id,
					// which the contentID tag fills in later.
					headItem = new NavigationItem("", 15, 1,
							new String[] {
									"-99", null },
							0);
					headItem.singleLine = true;
					screen.addItem(headItem);
				}
				else if ("contentID".equals(tag))
				{
					headItem.labels[1] = xmlreader.getText();
				}
				else if ("contentName".equals(tag))
				{
					headItem.setText(xmlreader.getText());
				}
				else if ("image".equals(tag) || ("isLastest".equals(tag) && "true".equals(xmlreader.getText())))
				{
					// Both an image tag and an isLastest tag whose text is true attach a status
					// icon from book_status.png; the second entry drops to "0" when the text is
					// "1" or "true".
					headItem.imageSpec = new String[] { "/book_status.png", "2", "3" };
					headItem.iconWidth = 16;
					if ("1".equals(xmlreader.getText()) || "true".equals(xmlreader.getText()))
					{
						headItem.imageSpec[1] = "0";
					}
				}
				else if ("recommend".equals(tag))
				{
					// The recommend text is appended in parentheses after the name already set by
					// contentName, so it must arrive after that tag to follow it.
					headItem.setText(new StringBuffer(headItem.getText()).append("(").append(xmlreader.getText())
							.append(")").toString());
				}
				break;
			}
			case 2:
			{
				String text;
				if ((text = xmlreader.getText()) != null)
				{
					// The section tags only set newsPos: -1 for the previous entry, 1 for the next
					// entry, 0 for the current item, which decides how later newsID and newsName
					// tags are used.
					if ("lastNewsInfo".equals(tag))
					{
						newsPos = -1;
					}
					else if ("nextNewsInfo".equals(tag))
					{
						newsPos = 1;
					}
					else if ("newsInfo".equals(tag))
					{
						newsPos = 0;
					}
					else if ("newsID".equals(tag) && newsPos != 0)
					{
						if (newsPos < 0)
						{
							tailItem = new NavigationItem("上一条:");
						}
						else
						{
							tailItem = new NavigationItem("下一条:");
						}
						headItem = new NavigationItem("", 23, 2,
								new String[] {
										text, params[1] },
								0);
						headItem.centered = false;
						headItem.singleLine = true;
						// The link width leaves room for the label, using the label string of the
						// positive-newsPos case plus 13 pixels of margin.
						headItem.width = Theme.screenWidth - 4 - 9
								- Theme.normalFont.stringWidth("下一条:");
						screen.addItem(tailItem);
						screen.addItem(headItem);
					}
					else if ("newsName".equals(tag))
					{
						// In a previous or next section the name becomes the link text; in the
						// current section it becomes a new title row.
						if (newsPos != 0)
						{
							headItem.setText(text);
						}
						else
						{
							tailItem = new NavigationItem(text);
							// If link rows were added earlier, the title is moved to the top with
							// a line under it; otherwise it is appended followed by a separator.
							if (screen.getItems().size() > 1)
							{
								screen.insertItem(tailItem, 0);
								addLine(1);
							}
							else
							{
								screen.addItem(tailItem);
								screen.addSeparator();
							}
							if (tailItem.textWidth < Theme.screenWidth - 4)
							{
								// The shift applies to the whole difference, so the row is
								// centered; for a 240-pixel screen and 100-pixel text, left is
								// (240 - 100 - 4) >> 1 = 68.
								tailItem.left = Theme.screenWidth - Theme.normalFont.stringWidth(text)
										- 4 >> 1;
							}
						}
					}
					else if ("content".equals(tag))
					{
						contentItem = new TextItem(text, 0);
						// With title and line already at the top, the body goes in at index 2 and
						// a line at index 3, ahead of any link rows.
						if (screen.getItems().size() > 2)
						{
							screen.insertItem(contentItem, 2);
							addLine(3);
						}
						else
						{
							screen.addItem(contentItem);
						}
					}
				}
				break;
			}
		}
	}

	private void addLine(int pos)
	{
		// A full-width row 1 pixel high showing line.png, used to divide the news rows.
		LoadingView line = new LoadingView(2, new String[] { "/line.png", null, null, null },
				Theme.screenWidth, 1);
		line.left = 0;
		screen.insertItem(line, pos);
	}

	protected final void onUpdate(int pos)
	{
		if (pos == 1 || pos == 3)
		{
			// The refresh entry gets a copy of params with the start reset to "1", so refreshing
			// reloads the first page and the page's own params stay unchanged.
			String[] refreshParams = copyArray(params);
			refreshParams[0] = "1";
			headItem = new NavigationItem("刷新", mode, pos, refreshParams, 0);
			items.addElement(headItem);
			if (pos == 3)
			{
				// Code 3 gets its own search entry; code 1 uses the shared search entry.
				items.addElement(new NavigationItem("搜索", 19, 31));
			}
			else
			{
				items.addElement(NavigationItem.MENU_SEARCH);
			}
			items.addElement(NavigationItem.MENU_SETTINGS);
			items.addElement(NavigationItem.MENU_HELP);
			items.addElement(NavigationItem.MENU_EXIT);
			menu = new ListPanel(items, 1);
			screen.popupMenu = menu;
			screen.setLabels(new String[] { "菜单", "返回", null });
		}
		if (pos == 4 && totalCount == 0)
		{
			screen.addItem(new NavigationItem("此书没有同系列作品！"));
		}
		// Subscription codes and the news page have no paging; every other code builds pagination
		// from totalCount and params.
		if (pos != 23 && pos != 24 && pos != 26 && pos != 2)
		{
			buildPagination(pos);
		}
	}

	public final void onConfirm(int pos)
	{
		// The subscription reply comes back through onReturn with the same pos, 23 or 24 here.
		queueRequest("subscribeCatalog", new StringBuffer(urlBase).append("?catalogId=").append(params[1]).toString(),
				pos, 4);
	}

	public final void onDismiss(int pos)
	{
	}

	public final void onReturn(int pos)
	{
		// Codes up to 5 are the listing and news loads and use the base behaviour; higher codes
		// are subscription replies.
		if (pos <= 5)
		{
			super.onReturn(pos);
		}
		else
		{
			// sleep adds 100 ms, so the toast is held for 2125 ms, or 1600 ms after code 26.
			int timeout = 2025;
			String info = null;
			if (pos == 26)
			{
				info = "订购成功";
				MenuPanel.showToast(info);
				timeout = 1500;
			}
			else
			{
				// For codes 23 and 24 the message includes params[0].
				info = "尊敬的用户,您已经成功订购["+params[0]+"]"+"书包,当日生效";
				MenuPanel.showToast(info);
			}
			sleep(timeout);
			// The key follows the Action-plus-url format from openRequestWithKey, so the next
			// catalog load refetches.
			String keys = new StringBuffer("getCatalogInfo").append(urlBase).append("?catalogId=")
					.append(params[1]).toString();
			RecordStoreManager.getInstance().delete(keys, false);
			// If a type-13 screen is on top, a fresh type-13 page is built with these params and
			// entered with the same pos, so it loads again without the deleted cache entry.
			if (ScreenStack.getInstance().peekTop().type == 13)
			{
				ItemFactory.create(13, 13, params).onEnter(pos);
			}
		}
	}
}
