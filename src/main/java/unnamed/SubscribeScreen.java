/*
 * Runs the fee and ordering flow for content. onEnter maps an action code to a server method and a
 * query, then queues the request. onXmlTag parses the reply into productInfo and batchList.
 * onUpdate turns that data into text and charge buttons, and each button's action code leads back
 * into onEnter. onReturn, onConfirm, onDataReceived and onResponse finish an order: they show a
 * toast, drop cached records and pass the data to a chapter page made by ItemFactory. Positions in
 * params: 0 product id, 1 content id, 2 chapter id, 3 fascicle id, 4 catalog id, 5 count or page
 * order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 购买/订购功能页面
 */
final public class SubscribeScreen extends ContentPage {
	/**
	 * Doubles as the key prefix for productInfo, so feeDescription read inside FascicleInfo is
	 * stored as "FascfeeDescription".
	 */
	private String productType; // Pro, Cata, Fasc, Batch
	private Hashtable productInfo;
	/**
	 * Holds batch offers for actions 1 and 11, and fascicle entries for action 7.
	 */
	private Vector batchList;
	private Hashtable batchInfo;
	private String description;

	public SubscribeScreen(int type, int mode, String[] params) {
		super(type, mode, params);
	}

	public final void onEnter(int action) {
		// While the progress display is visible, every action except -1 and 7 is dropped, so a
		// pending order cannot be sent twice.
		if (action != -1 && action != 7 && MenuPanel.isProgressVisible() == true) {
			return;
		}
		String methodName = null;
		StringBuffer query = null;
		int requestType = 4;
		switch (action) {
			case -1:
				// This second URL, built from content id, chapter id and an optional page order,
				// goes with the subscribe query as the request key.
				StringBuffer lReplaceSAData = new StringBuffer(urlBase);
				lReplaceSAData.append("?contentId=").append(params[1]).append("&chapterId=").append(params[2]);
				if (params[5] != null) {
					lReplaceSAData.append("&pageOrder=").append(params[5]);
				}
				queueRequestWithKey("subscribeContent2", buildSubscribeQuery(action).toString(), action, 3, lReplaceSAData.toString());
				break;
			case 2:
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 13:
				methodName = "subscribeContent";
				// Actions 3, 8 and 9 use subscribeContent2, action 13 uses subscribeContent3, and
				// the rest use subscribeContent.
				if (action == 3 || action == 8 || action == 9) {
					methodName = "subscribeContent2";
				} else if (action == 13) {
					methodName = "subscribeContent3";
				}

				query = buildSubscribeQuery(action);
				// Set while an order is pending; onReturn clears it after a completed order.
				MainCanvas.getInstance().dialogOpen = true;
				break;
			case 7:
				methodName = "getFascicleList";
				query = new StringBuffer(urlBase);
				query.append("?contentId=").append(params[2]);
				requestType = 2;
				break;
			case 10:
			case 20:
				// A params[8] of "6" orders the catalog at once. Any other value first shows a
				// confirm dialog, and onConfirm then sends the same request.
				if ("6".equals(params[8]) == true) {
					methodName = "subscribeCatalog";
					query = new StringBuffer(urlBase);
					query.append("?catalogId=").append(params[4]);
					MainCanvas.getInstance().dialogOpen = true;
				} else {
					showDialog(0, ImageUtil.getConfig(String.valueOf(25)), "确定", "取消", action);
				}
				break;
			case 15:
				queueRequest("subscribeContent3", buildSubscribeQuery(action).toString(), action, 10);
				break;
			case 16:
			case 18:
				this.onReturn(action);
				break;
		}
		// Every case that sets methodName also sets query, so query is never null here.
		if (methodName != null) {
			this.queueRequest(methodName, query.toString(), action, requestType);
		}
	}

	/**
	 * 构建请求地址
	 * @param action 操作类型
	 * @return 请求地址
	 */
	private StringBuffer buildSubscribeQuery(int action) {
		// Worked example: action 12 gives 12 % 10 == 2, so the query ends with chapterId=-1.
		// Action 5 with params[3]="f1" and params[5]="3" gives ...&fascicleId=f1&count=3. Actions
		// -1, 3, 8 and 9 send params[5] as pageOrder instead, and actions 13 and 15 leave it out.
		StringBuffer query = new StringBuffer(urlBase);
		query.append("?productId=").append(params[0])
			.append("&contentId=").append(params[1]);
		if(action%10 == 2){
			query.append("&chapterId=").append("-1");
		}else{
			if (params[3] != null) {
				query.append("&fascicleId=").append(params[3]);
			} else if(params[2] != null){
				query.append("&chapterId=").append(params[2]);
			}
		}
		if(action != 13 && action != 15 && params[5] != null){
			if(action == -1 || action == 3 || action == 8 || action == 9){
				query.append("&pageOrder=");
			}else{
				query.append("&count=");
			}
			query.append(params[5]);
		}
		return query;
	}

	/**
	 * Advances to the tag's text first; a tag with no text is ignored.
	 */
	protected final void onXmlTag(String tag, XmlReader reader, int action) {
		reader.next();
		String lXmlText = reader.getText();
		if (tag != null && lXmlText != null) {
			switch (action) {
				case 1:
				case 11:
					// A container tag switches productType, and the fields after it are stored
					// under that prefix. productInfo exists only after GetContentProductInfoRsp
					// has arrived, and batchInfo only after BatchProductInfo, so those tags must
					// come first.
					if ("GetContentProductInfoRsp".equals(tag) == true) {
						productType = "Pro";
						productInfo = new Hashtable();
					} else if ("CatalogInfo".equals(tag)) {
						productType = "Cata";
					} else if ("FascicleInfo".equals(tag) == true) {
						productType = "Fasc";
					} else if (("isOrdered".equals(tag) || "chargeMode".equals(tag) || "couponInfo".equals(tag) || "productID".equals(tag) || "fascicleID".equals(tag) || "catalogID".equals(tag) || "catalogType".equals(tag) || "catalogName".equals(tag) || "chargeDesc".equals(tag) || "feeDescription".equals(tag)) && "Batch".equals(productType) == false) {
						productInfo.put(new StringBuffer(productType).append(tag).toString(), lXmlText);
					} else if ("chargeText".equals(tag) || "isMixed".equals(tag)) {
						productInfo.put(tag, lXmlText);
					} else if ("BatchProductInfoList".equals(tag) == true) {
						productType = "Batch";
						batchList = new Vector();
					} else if ("BatchProductInfo".equals(tag) == true) {
						batchInfo = new Hashtable();
						batchList.addElement(batchInfo);
					} else if (("serialCount".equals(tag) || "feeDescription".equals(tag) || "chargeDesc".equals(tag)) && "Batch".equals(productType) == true) {
						batchInfo.put(tag, lXmlText);
					}
					break;
				case 7:
					if ("totalRecordCount".equals(tag) == true) {
						// A non-numeric value makes parseInt throw NumberFormatException.
						this.totalCount = Integer.parseInt(lXmlText);
					} else if ("FascicleInfoList".equals(tag) == true) {
						batchList = new Vector();
					} else if ("FascicleInfo".equals(tag) == true) {
						// Each fascicle gets a fresh table that reuses the productInfo field; its
						// keys carry no prefix.
						productInfo = new Hashtable();
						batchList.addElement(productInfo);
					} else if ("fascicleID".equals(tag) || "productID".equals(tag) || "feeDescription".equals(tag) || "isOrdered".equals(tag)) {
						productInfo.put(tag, lXmlText);
					}
					break;
				case 17:
				case 19:
					if ("description".equals(tag)) {
						this.description = lXmlText;
					}
					break;
			}
		}
	}

	protected final void onUpdate(int action) {
		this.screen.setLabels(new String[] { null, "返回" });
		this.screen.title = "资费";
		// For actions 1 and 11 the page is built in this order: greeting, illustration tip,
		// coupon, product fee and button, batch offers, fascicle fee with two buttons, catalog fee
		// and button, and finally the charge text.
		if (action == 1 || action == 11) {
			this.screen.addItem(new NavigationItem("用户您好:"));

			if("1".equals(productInfo.get("isMixed")) == true){
				PageView.setLoaded(true);
				this.screen.addItem(new TextItem("温馨提示:您的手机无法正常显示本书中的插图,但不影响文字阅读."));
			}

			String coupontext = null;
			if ((coupontext = (String) this.productInfo.get("ProcouponInfo")) != null) {
				UiItem couponItem = new TextItem(coupontext);
				// If only the greeting is present, the item is added plainly; otherwise it is
				// added with offset (0,10).
				if(this.screen.getItems().size() == 1){
					this.screen.addItem(couponItem);
				}else{
					this.screen.addItemOffset(couponItem, 0, 10);
				}
			}

			String chargeMode = null;
			if (this.productInfo.containsKey("ProfeeDescription")) {
				if(this.screen.getItems().size() == 1){
					this.screen.addItem(new TextItem((String) this.productInfo.get("ProfeeDescription")));
				}else{
					this.screen.addItemOffset(new TextItem((String) this.productInfo.get("ProfeeDescription")),0,10);
				}
				// Charge mode "1" sets args[5] to "1" and uses action+1, which gives 2 from 1 or
				// 12 from 11. Modes "2" and "3" use action+2, giving 3 or 13. Any other mode adds
				// no button.
				String[] args = new String[] { (String) this.productInfo.get("ProproductID"), this.params[1], this.params[2], null, this.params[0], this.params[3], this.params[this.params.length-1] };
				chargeMode = (String) this.productInfo.get("ProchargeMode");
				String[] buttonList = new String[] { (String) this.productInfo.get("ProchargeDesc") };

				if ("1".equals(chargeMode)) {
					args[5] = "1";
					this.addChargeButton(buttonList[0], action + 1, args);
				} else if ("2".equals(chargeMode) || "3".equals(chargeMode)) {
					this.addChargeButton(buttonList[0], action + 2, args);
				}
			}

			if(this.batchList != null){
				Hashtable entry = null;
				String[] args = null;
				int count = this.batchList.size();

				for (int index = 0; index < count; ++index) {
					entry = (Hashtable) this.batchList.elementAt(index);
					this.screen.addItemOffset(new TextItem((String) entry.get("feeDescription")), 0, 20);
					// Each batch button uses action 5, and its serialCount in args[5] is sent as
					// count.
					args = new String[] { (String) this.productInfo.get("ProproductID"), this.params[1], this.params[2], null, this.params[0], (String) entry.get("serialCount"), this.params[this.params.length-1] };
					this.addChargeButton((String) entry.get("chargeDesc"),5,args);
				}
			}

			if (this.productInfo.containsKey("FascfeeDescription")) {
				UiItem button = null;
				this.screen.addItemOffset(new TextItem((String) this.productInfo.get("FascfeeDescription")), 0, 20);
				String label = null;
				if ((label = (String) this.productInfo.get("FascchargeDesc")) == null) {
					label = "确认订购";
				} else {
					// The label is wrapped to about half the screen width and only its first line
					// is kept, because two buttons share the row.
					String[] lines = ImageUtil.wrapText(label, Theme.normalFont, Theme.screenWidth - 10 >> 1, 0);
					label = lines[0];
				}
				// Action 6 with the fascicle id in args[3], so the query sends fascicleId. args[7]
				// keeps the current chapter id.
				button = new ButtonWidget(label, this.mode, 6, new String[] { (String) this.productInfo.get("FascproductID"), this.params[1], null, (String) this.productInfo.get("FascfascicleID"), this.params[0], "1", this.params[this.params.length-1],this.params[2] });
				// Splits the leftover width into three gaps around the two buttons; with width 240
				// and buttons 80 wide: (240-4-160)/3 = 25.
				int spacing = (Theme.screenWidth - 4 - (button.width << 1)) / 3;
				this.screen.addItemOffset(button, spacing, 6);
				// Action 7 sends args[2], the content id, to getFascicleList.
				button = new ButtonWidget("更多分册", this.mode, 7, new String[] { null, null, this.params[1] ,this.params[this.params.length-1]});
				((ButtonWidget) button).centered = false;
				this.screen.addItemOffset(button, spacing, 0);
			}

			if (this.productInfo.containsKey("CatafeeDescription")) {
				this.screen.addItemOffset(new TextItem((String) this.productInfo.get("CatafeeDescription")), 0, 20);
				// Uses action+9, giving 10 or 20. The catalog id goes in args[4], its name in
				// args[7] and its type in args[8], which onEnter tests for "6".
				this.addChargeButton((String) this.productInfo.get("CatachargeDesc"), action + 9, new String[] { null, this.params[1], this.params[2], null, (String) this.productInfo.get("CatacatalogID"), "1", this.params[this.params.length-1] ,(String) this.productInfo.get("CatacatalogName"),(String) this.productInfo.get("CatacatalogType")});
			}
			String fromString = null;
			if((fromString = (String) this.productInfo.get("chargeText")) != null){
				addWrappedText(fromString);
			}
			return;
		} else if (action == 7) {
			this.screen.title = "更多分册";
			Hashtable lHashTable = null;
			if (this.batchList != null) {
				int count = this.batchList.size();

				// The first fascicle is added plainly and later ones with offset (0,20). Ordered
				// fascicles get a read button with action 8, and the others get an order button
				// with action 9.
				for (int index = 0; index < count; ++index) {
					lHashTable = (Hashtable) this.batchList.elementAt(index);
					if(index == 0){
						this.screen.addItem(new TextItem((String) lHashTable.get("feeDescription")));
					}else{
						this.screen.addItemOffset(new TextItem((String) lHashTable.get("feeDescription")), 0, 20);
					}

					String[] args = new String[] { (String) lHashTable.get("productID"), this.params[2], null, (String) lHashTable.get("fascicleID"), null, "0", this.params[3] };

					if("true".equals(lHashTable.get("isOrdered")) == true){
						String readLabel = "开始阅读";
						this.addChargeButton(readLabel, action + 1, args);
					}else{
						this.addChargeButton(null, action + 2, args);
					}
				}
			}
		} else if (action == 17 || action == 19) {
			// Actions 17 and 19 show the description with a button for action 16 or 18.
			this.screen.addItem(new TextItem(this.description));
			String[] texts = { "开始阅读" };
			this.addChargeButton(texts[0], action - 1, this.params);
		}
	}

	/**
	 * Splits on the literal two characters backslash and n, not on a newline. "A\\nB" gives the
	 * items "A" and "B"; an empty segment adds nothing.
	 */
	private void addWrappedText(String text) {
		int breakIndex = 0;
		if ((breakIndex = text.indexOf("\\n")) >= 0) {
			if (text.substring(0, breakIndex).length() > 0) {
				UiItem textItem = new TextItem(text.substring(0, breakIndex));
				this.screen.addItemOffset(textItem, 0, 15);
			}
			this.addWrappedText(text.substring(breakIndex + "\\n".length()));
		} else {
			if (text.length() > 0) {
				UiItem textItem = new TextItem(text);
				this.screen.addItemOffset(textItem, 0, 15);
			}
			return;
		}
	}

	private void addChargeButton(String text, int action, String[] args) {
		String[] lines = null;
		if (text == null) {
			text = "确认订购";
		} else {
			lines = ImageUtil.wrapText(text, Theme.normalFont, Theme.screenWidth - 10, 0);
			text = lines[0];
		}
		UiItem button = new ButtonWidget(text, this.mode, action, args);
		// Shift binds looser than minus, so x = (screenWidth - 4 - width) / 2. For example, 240
		// and 100 give 68.
		this.screen.addItemOffset(button, Theme.screenWidth - 4 - button.width >> 1, 6);
	}

	public final void onReturn(int action) {
		switch (action) {
			case 1:
			case 7:
			case 11:
			case 17:
			case 19: {
				// An empty screen is reset instead of handed to the superclass.
				if (this.screen.getItems().size() > 0) {
					super.onReturn(action);
					return;
				}
				resetState();
				return;
			}
			case 16: {
				byte[] cached;
				// Uses the record that action 9's response saved, if one exists. Otherwise it
				// requests again with the action 9 query, which sends pageOrder.
				if ((cached = RecordStoreManager.getInstance().get("FascDuplicateSubscribe", false)) != null && cached.length > 0) {
					ItemFactory.create(39, this.actionCode, new String[]{this.params[4], this.params[1], this.params[2], this.params[5], null ,this.params[6]}).onDataReceived(cached, 0);
				} else {
					this.queueRequest("subscribeContent2", this.buildSubscribeQuery(9).toString(), action, 2);
				}
				return;
			}
			case 2:
			case 5:
			case 6:
			case 10:
			case 12:
			case 18:
			case 20: {
				// Catalog orders (10, 20) delete the cached getCatalogInfo record for that
				// catalog.
				if(action%10 == 0){
					RecordStoreManager.getInstance().delete(new StringBuffer("getCatalogInfo").append(urlBase).append("?catalogId=").append(this.params[4]).toString(), false);
				}
				String message;
				if(action != 18){
					PageView.setCursorMemory(1);
					// A catalog ordered through the dialog gets a message built from config entry
					// 24 and the catalog name in params[7], shown for 3000 ms.
					if (action % 10 == 0 && "6".equals(params[8]) == false) {
						PageView.changedLists |= 2|64;
						StringBuffer sb = new StringBuffer();
						MenuPanel.showToast(message = sb.append(ImageUtil.getConfig(String.valueOf(24))).append("[").append(params[7]).append("]").append("书包,当日生效").toString());
						ContentPage.sleep(3000);
					}else{
						PageView.changedLists |= 2|64;
						MenuPanel.showToast(message = "订购成功");
						ContentPage.sleep(1500);
					}
				}
				MainCanvas.getInstance().dialogOpen = false;
				// For the fascicle button, params[2] is null and params[7] holds the chapter id,
				// which is copied back before the chapter page is built.
				if(params[2] == null && params.length > 7){
					params[2] = params[7];
				}
				ChapterPage page = (ChapterPage) ItemFactory.create(39, this.actionCode, new String[] { this.params[4], this.params[1], this.params[2], "0", null, this.params[6] });
				// Actions 12 and 20 enter the page with 10, and the other orders listed here enter
				// with 0.
				if (action == 2 || action == 5 || action == 6 || action == 10 || action == 18) {
					page.onEnter(0);
				} else if (action == 12 || action == 20) {
					page.onEnter(10);
				}
				return;
			}
		}
	}
	
	public final void onConfirm(int action) {
		// Only catalog actions (10, 20) reach here from the dialog.
		if(action%10 == 0){
			MainCanvas.getInstance().dialogOpen = true;
			this.queueRequest("subscribeCatalog", new StringBuffer(urlBase).append("?catalogId=").append(params[4]).toString(), action, 4);
		}
	}

	public final void onDataReceived(byte[] data, int action) {
		// Actions 3 and 9 pass the data to the chapter page with mode 0. Actions 13 and 15 pass it
		// with mode 10, and only 13 shows the toast first. Action -1 is dropped.
		if (action == 3 || action == 9) {
			PageView.setCursorMemory(1);
			PageView.changedLists |= 2|64;
			PageView.setPendingAction(1);
			ItemFactory.create(39, this.actionCode, new String[] { this.params[4], this.params[1], this.params[2], this.params[5], null,this.params[6]}).onDataReceived(data, 0);
			return;
		}else if(action == 13 || action == 15){
			PageView.changedLists |= 2|64;
			if(action == 13){
				PageView.setCursorMemory(1);
				MenuPanel.showToast("订购成功");
				ContentPage.sleep(1500);
				MenuPanel.hideToast(false);
				showProgressState(10,0);
			}
			ItemFactory.create(39, this.actionCode, new String[] { this.params[4], this.params[1], this.params[2], this.params[5], null ,this.params[6]}).onDataReceived(data, 10);
			return;
		}else if(action != -1) {
			super.onDataReceived(data, action);
		}
		return;
	}

	protected final void onResponse(int code, int action, byte[] data) {
		// Action -1 only deletes the stored getReloadChapterInfo record for this chapter at
		// pageOrder 0.
		if(action == -1){
			StringBuffer key = new StringBuffer("getReloadChapterInfo");
			key.append(urlBase).append("?contentId=").append(this.params[1]).append("&chapterId=").append(this.params[2]).append("&pageOrder=0");	
			RecordStoreManager.getInstance().delete(key.toString(), false);
			return;
		}
		// With code 2017, actions 3, 13 and 15 send their data to the chapter page, using the same
		// modes as onDataReceived.
		if (code == 2017){
			if(data != null){
				if (action == 3 || action == 13 || action == 15) {
					ChapterPage mainpage = (ChapterPage)ItemFactory.create(39, this.actionCode, new String[] { this.params[4], this.params[1], this.params[2], this.params[5], null, this.params[6] });
					if(action == 13 || action == 15){
						if(action == 13){
							ContentPage.sleep(1500);
							MenuPanel.hideToast(false);
							showProgressState(10,0);
						}
						mainpage.onDataReceived(data, 10);
					}else{
						PageView.setPendingAction(2);
						mainpage.onDataReceived(data, 0);
					}
				}
			}
		} else if (code == 2022) {
			if (data != null) {
				// With code 2022, action 6 is re-dispatched as 19 and action 9 as 17, the codes
				// that onXmlTag and onUpdate treat as a description page. Action 9's data is also
				// stored under FascDuplicateSubscribe, which onReturn(16) replays.
				if(action == 6){
					this.onDataReceived(data, 19);
				}else if (action == 8 || action == 16){
					ItemFactory.create(39, this.actionCode, new String[] { this.params[4], this.params[1], this.params[2], this.params[5], null, this.params[6] }).onDataReceived(data, 0);
				}else if(action == 9){
					this.onDataReceived(data, 17);
					RecordStoreManager.getInstance().put("FascDuplicateSubscribe", data, false);
				}
			}
		}
	}
}
