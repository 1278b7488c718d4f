/*
 * Search form and results page. onEnter picks a catalog and a keyword, adds an input box plus a
 * button that share one searchParams array, then sends a request. Modes 11, 21, 31 and 41 ask for
 * hot-search rankings. Mode 22 posts a SearchContentReq built from params and saves the keyword
 * per catalog. onXmlTag appends items as the reply streams in. In mode 22 these are the result
 * count and results with name, author and description. Otherwise they are ranking titles and
 * entries packed into rows. onUpdate adds pagination in mode 22 and the popup menu, and onReturn
 * sets focus.
 */
package unnamed;

/**
 * 搜索表单
 */
public final class SearchScreen extends ContentPage {
	private String keyword;
	/**
	 * Seven slots: [0] start, [1] "searchKey"+catalog, [2] and [4] keyword, [3] count, [5]
	 * catalog, [6] search type.
	 */
	private String[] searchParams;
    private NavigationItem resultItem;
    private TextItem descriptionItem;
    private String rankTitle;
    /**
     * Set for searchType "2", and then keyword highlighting is skipped.
     */
    private boolean authorSearch;
    private NavigationItem authorItem;
    /**
     * "" means no catalog, "1" means books and "2" means comics.
     */
    private String catalogID;

    public SearchScreen(int mode, int backMode, String[] params) {
        super(mode, backMode, params);
        screen.title = "搜索";
        pageSize = 20;
        keyword = "请输入关键字";
        catalogID = "";
        rankTitle = "";
        authorSearch = false;
        screen.setLabels(new String[] { "菜单", "返回" });
    }

    protected final void onXmlTag(String qName, XmlReader reader, int mode) {
    	reader.next();
    	if (mode == 22) {
    		if ("totalRecordCount".equals(qName)) {
    			this.screen.addSeparator();
    			this.totalCount = Integer.parseInt(reader.getText());
    			resultItem = new NavigationItem(reader.getText() + "项搜索结果");
    			this.screen.addItem(resultItem);
    			this.screen.addSeparator();
    			return;
    		} else if ("ContentInfo".equals(qName)) {
    			// Both label slots are filled later by the contentID tag.
    			resultItem = new NavigationItem("", 15, 1, new String[2], 2);
    			resultItem.singleLine = false;
    			this.screen.addItem(resultItem);
    		} else if ("contentID".equals(qName)) {
    			resultItem.labels[1] = reader.getText();
    			resultItem.labels[0] = "-12";
    			return;
    		} else if ("name".equals(qName)) {
    			resultItem.setText(reader.getText());
    			// authorSearch is set only for author searches (searchType "2"), where the keyword
    			// matched an author, so the title is not highlighted.
    			if (!authorSearch) {
    				resultItem.highlightMatches(keyword);
    			}
    			return;
    		} else if ("authorID".equals(qName)) {
    			screen.addItem(new NavigationItem("作者:"));
    			authorItem = new NavigationItem("", 32, 1, new String[] {"1",
    					reader.getText(), "10" }, 2);
    			authorItem.singleLine = false;
    			authorItem.centered = false;
    			// Indents the author name by the text width of the label plus 3.
    			authorItem.gap = Theme.normalFont.stringWidth("作者:") + 3;
    			this.screen.addItem(authorItem);
    			return;
    		} else if ("authorName".equals(qName) && reader.getText() != null) {
    			authorItem.setText(reader.getText());
    			authorItem.highlightMatches(keyword);
    			return;
    		}

    		if (!"description".equals(qName)) {
    			return;
    		}

    		// Newlines and ideographic spaces become plain spaces, so the description can be
    		// trimmed and wrapped.
    		String description = reader.getText().replace('\n', ' ').replace(
    				'\u3000', ' ').trim();
    		descriptionItem = new TextItem(description, 0);
    		descriptionItem.lineSpacing = 3;
    		// Cut to 3 lines within the screen width minus 12.
    		descriptionItem.truncateLines(3, Theme.screenWidth - 8 - 4);
    		if (!authorSearch) {
    			descriptionItem.setHighlight(keyword);
    		}
    		this.screen.addItem(descriptionItem);
    		NavigationItem spacer = new NavigationItem("");
    		spacer.height = 2;
    		this.screen.addItem(spacer);
    		this.screen.addSeparator();
    		return;
    	} else if ("TopContent".equals(qName)
    			|| "HotContentSearch".equals(qName)
    			|| "HotAuthorSearch".equals(qName)) {
    		// TopContent keeps this default; the other two tags replace it. rankTitle persists, so
    		// later searchContent tags check the latest title.
    		rankTitle = "搜索TOP10";
    		if (qName.equals("HotContentSearch")) {
    			rankTitle = "热词搜索";
    		}
    		if (qName.equals("HotAuthorSearch")) {
    			rankTitle = "名家搜索";
    		}
    		TitleItem item = new TitleItem(rankTitle);
    		screen.addItem(item);
    		return;
    	} else if ("ContentInfo".equals(qName)) {
    		// Not added yet; contentName adds it once its text is set.
    		resultItem = new NavigationItem("", 15, 1, new String[2], 2);
    		resultItem.singleLine = false;
    		resultItem.centered = false;
    		resultItem.focusable = true;
    	} else if ("contentID".equals(qName)) {
    		resultItem.labels[1] = reader.getText();
    		resultItem.labels[0] = "-99";
    	} else if ("contentName".equals(qName)) {
    		resultItem.setText(reader.getText());
    		screen.addItem(resultItem);
    		// fill the rest of the row with a blank item when the next one fits
    		if (resultItem.left + resultItem.width + 6 + 4
    				+ Theme.normalFont.stringWidth(" ") <= Theme.screenWidth) {
    			// For example, with left 10, width 150, a space width of 4 and a screen width of
    			// 240, 10+150+6+4+4=174 fits, so a blank filler follows.
    			resultItem = new NavigationItem(" ");
    			resultItem.centered = false;
    			this.screen.addItem(resultItem);
    		}
    	} else if ("searchContent".equals(qName)) {
    		String searchKey = reader.getText();
    		// Each keyword gets a fresh array, so ranking items do not share parameters.
    		searchParams = new String[7];
    		searchParams[0] = "1";
    		searchParams[3] = "20";
    		searchParams[4] = searchKey;
    		if ("名家搜索".equals(rankTitle)) {
    			// Keywords under the 名家搜索 heading become author searches.
    			searchParams[6] = "2";
    		}
    		if (!catalogID.equals("")) {
    			searchParams[1] = "searchKey" + catalogID;
    			searchParams[5] = catalogID;
    		}

    		// Pressing the keyword opens mode 22 with these params.
    		resultItem = new NavigationItem(searchKey, this.mode, 22, searchParams, 2);
    		resultItem.centered = false;
    		screen.addItem(resultItem);
    		if (resultItem.left + resultItem.width + 6 + 4
    				+ Theme.normalFont.stringWidth(" ") <= Theme.screenWidth) {
    			resultItem = new NavigationItem(" ");
    			resultItem.centered = false;
    			this.screen.addItem(resultItem);
    		}
    	}
    }

	public final void onEnter(int mode) {
		String buttonLabel = "搜索";
		String action = null;
		byte[] body = null;
		switch (mode) {
		case 11:
		case 21:
		case 31:
		case 41:
			if (mode == 11) {
				// Mode 11 clears the stored catalog choice, so it falls to the default branch
				// below.
				Theme.searchArgs[2] = null;
			}
			// Mode 31 or a stored "1" gives books. Mode 41 or a stored "2" gives comics. Anything
			// else, such as mode 11, keeps catalogID "" and the label 搜索.
			if (mode != 31 && !"1".equals(Theme.searchArgs[2])) {
				if (mode == 41 || "2".equals(Theme.searchArgs[2])) {
					catalogID = "2";
					buttonLabel = "搜漫画";
				}
			} else {
				catalogID = "1";
				buttonLabel = "搜图书";
			}
			// Reads the keyword saved under, for example, "searchKey2" by an earlier mode 22
			// search.
			byte[] savedKey = RecordStoreManager.getInstance().get(
					"searchKey" + catalogID, true);
			String searchKey = RecordStoreManager.decodeString(savedKey);
			if (searchKey != null) {
				keyword = searchKey;
			}
			action = "getHotSearchInfo";
			break;
		case 22:
			if (params != null) {
				if (params[1] != null) {
					// Drops the 9-character "searchKey" prefix, so "searchKey2" gives "2" and
					// "searchKey" gives "".
					catalogID = params[1].substring(9);
				} else if (params.length > 5 && params[5] != null) {
					catalogID = params[5];
				}
				keyword = params[4];
				// Default search type "6" unless params[6] overrides it.
				String searchType = "6";
				if (params.length > 6 && params[6] != null) {
					searchType = params[6];
					if (searchType.equals("2")) {
						authorSearch = true;
					}
				}
				String title = "搜索";
				// Sending the placeholder or a blank keyword would search for it, so the request
				// is skipped and the button gets no label.
				if ("".equals(keyword.replace('　', ' ').trim())
						|| keyword.endsWith("请输入关键字")) {
					MenuPanel.showToast("请输入有效关键字");
					buttonLabel = null;
				} else {
					StringBuffer requestXml = new StringBuffer();
					requestXml
							.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Request><SearchContentReq>");
					if (catalogID != null) {
						requestXml.append("<catalogID>").append(catalogID).append(
								"</catalogID>");
						if ("1".equals(catalogID)) {
							title = "搜图书";
						} else if ("2".equals(catalogID)) {
							title = "搜漫画";
						}
					}
					// params[0] and params[3] supply start and count.
					requestXml.append("<start>").append(params[0]).append(
							"</start><count>").append(params[3]).append(
							"</count>").append("<SearchInfo>").append(
							"<searchType>").append(searchType).append(
							"</searchType>").append("<searchContent>").append(
							ImageUtil.escapeHtml(keyword)).append(
							"</searchContent></SearchInfo>").append(
							"<contentType>");

					// With no catalog, both content types "1;2" are requested, while the catalogID
					// element above is still sent empty.
					if (catalogID == null || "".equals(catalogID)) {
						requestXml.append("1;2");
					} else {
						requestXml.append(catalogID);
					}

					requestXml.append("</contentType>");
					requestXml.append("</SearchContentReq></Request>");
					body = ContentPage.toUtf8(requestXml);
					action = "searchContent";
					// Saved per catalog, so the next visit to the form restores it.
					RecordStoreManager.getInstance().putCompacted(
							"searchKey" + catalogID,
							RecordStoreManager.encodeString(keyword), true);
					buttonLabel = title;
				}
			}
			break;
		default:
			break;
		}
		// Runs for every mode, so the form is always rebuilt.
		searchParams = new String[7];
		searchParams[0] = "1";
		searchParams[3] = "20";
		searchParams[1] = "searchKey" + catalogID;

		// Slots [2] and [4] get the untrimmed keyword; only the field used for highlighting is
		// trimmed.
		searchParams[2] = keyword;
		searchParams[4] = keyword;
		keyword = keyword.replace('　', ' ');
		keyword = keyword.trim();

		FriendInputItem inputItem = new FriendInputItem("输入关键字", searchParams, 4,
				Theme.charWidth * 5 + 4, -1, 20, 0);
		inputItem.defaultText = "请输入关键字";
		// The button receives the same searchParams array as the input box.
		ButtonWidget buttonWidget = new ButtonWidget(buttonLabel, this.mode, 22,
				searchParams);
		buttonWidget.centered = false;
		buttonWidget.linkedItem = inputItem;
		// For example, 240 - 10 - a 60-wide button - a left of 2 leaves 168 for the input.
		inputItem.width = Theme.screenWidth - 4 - 6 - buttonWidget.width
				- inputItem.left;
		inputItem.height = buttonWidget.height;
		this.screen.addItem(inputItem);
		this.screen.addItem(buttonWidget);
		// The request goes out only now, so that a quick answer cannot show the page before its
		// search box is on it.
		if (action != null) {
			this.openRequest(body, action, ContentPage.urlBase, null, mode, 2);
		}
	}
    
    protected final void onUpdate(int mode) {
        if (mode == 22) {
            buildPagination(mode);
        }
        items.addElement(NavigationItem.MENU_HOME);
        items.addElement(NavigationItem.MENU_SETTINGS);
        items.addElement(NavigationItem.MENU_HELP);
        items.addElement(NavigationItem.MENU_EXIT);
        menu = new ListPanel(items, 1);
        this.screen.popupMenu = menu;
    }

	public final void onReturn(int mode) {
		super.onReturn(mode);

		if ((mode == 11)
				|| mode == 21
				|| mode == 31
				|| mode == 41) {
			// On the form modes, focus returns to the first item.
			this.screen.moveTo(0, true);
			return;
		}
		// Otherwise focus goes to item 5 if there are more than 5 items, else item 1.
		if (this.screen.getItems().size() > 5) {
			this.screen.moveTo(5, true);
			return;
		}
		this.screen.moveTo(1, true);
	}

}
