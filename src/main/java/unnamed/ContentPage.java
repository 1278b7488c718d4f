/*
 * Base page that queues HTTP requests, parses their XML replies and fills a PageView, with paging
 * controls and a record-store cache. A subclass calls one of the queueRequest variants, which all
 * end in openRequestWithKey; it sets the request's Action header, code, priority and cache key and
 * enqueues it. Responses come back to handleRequest by stage. Stage 11 offers a cached body and
 * stage 1 delivers a live one; onDataReceived then runs parseContent (onXmlTag and onXmlValue),
 * onUpdate, refreshView and onReturn in that order. cacheResponse is shared state: the last
 * openRequest variant sets it and storeCache reads it. Paging works from params[0] as a 1-based
 * start index, pageSize and totalCount.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ContentPage implements DialogListener
{
	public int mode;

	protected int actionCode;

	public String[] params;

	public PageView screen;

	protected Vector items;

	protected Vector tabItems;

	public TabBar footerBar;

	protected ListPanel menu;

	/**
	 * Shared by every page; filled from the server URL by the first page built with a mode other
	 * than 18.
	 */
	protected static String urlBase;

	/**
	 * Set once a progress display starts; error toasts and busy messages appear only while it is
	 * set.
	 */
	protected boolean loading;

	public boolean bypassCache;

	protected boolean cacheResponse;

	protected int currentPage;

	protected int pageCount;

	protected int totalCount;

	public ResponseData lastResponse;

	protected int pageSize;

	public ContentPage(int mode, int actionCode, String[] params)
	{
		pageSize = 10;
		screen = new PageView(mode);
		items = new Vector();
		tabItems = new Vector();
		this.params = params;
		this.actionCode = actionCode;
		this.mode = mode;
		if (urlBase == null && mode != 18)
		{
			// Later pages reuse this value, because the check only fills urlBase while it is still
			// null.
			urlBase = ImageUtil.getServerUrl();
		}
	}

	protected void prepareView(int mode)
	{
		screen.setFooterBar(footerBar);
		screen.headerBar = TabBar.getInstance();
		screen.headerBar.setSelected(mode);
		screen.layout();
		// Pending requests are cancelled under the old actionCode before it is re-keyed below.
		RequestQueue.cancelByKey(actionCode);
		ContentPage.pushScreen(screen);
		// actionCode is re-keyed to mode here, so later requests are stamped with mode (via
		// actionCode) and cancelled by it.
		if (actionCode != 18)
		{
			actionCode = this.mode;
			screen.setItems(new Vector());
		}
	}

	public void onEnter(int code)
	{
	}

	/**
	 * The queueRequest variants all fill in null content and headers and only differ in whether
	 * cacheResponse or a custom cache key is set.
	 */
	protected final void queueRequest(String action, String url, int code, int priority)
	{
		openRequest(null, action, url, null, code, priority);
	}

	protected final void queueRequestCaching(String action, String url, int code, int priority, boolean caching)
	{
		openRequestCaching(null, action, url, null, code, priority, caching);
	}

	protected final void queueRequestWithKey(String action, String url, int code, int priority, String cacheKey)
	{
		openRequestWithKey(null, action, url, null, code, priority, cacheKey);
	}

	protected final void openRequest(byte[] content, String action, String url, String[] headers, int code,
			int priority)
	{
		openRequestCaching(content, action, url, headers, code, priority, false);
	}

	protected final void openRequestCaching(byte[] content, String action, String url, String[] headers, int code,
			int priority, boolean caching)
	{
		// openRequest passes false here, so a plain queueRequest clears any caching set by an
		// earlier call.
		cacheResponse = caching;
		openRequestWithKey(content, action, url, headers, code, priority, null);
	}

	/**
	 * Builds one request and queues it. Its cacheKey is either the caller's
	 * cacheKey or action followed by url.
	 */
	protected final void openRequestWithKey(byte[] content, String action, String url, String[] headers,
			int code, int priority, String cacheKey)
	{
		String[] key = { "Action", action };
		HttpRequest httprequest;
		if (content != null)
		{
			httprequest = new HttpRequest(url, content, key, this);
		}
		else
		{
			httprequest = new HttpRequest(url, key, this);
		}
		// level keeps the caller's original value for the progress display, even when priority is
		// remapped just below.
		int level = priority;
		// Level 5 also records the current time as the canvas's last event time.
		if (level == 5)
		{
			MainCanvas.getInstance().lastEventTime = System.currentTimeMillis();
		}
		// Priority 10 is remapped: it is sent as 2, or as 4 when the top screen has type 37.
		if (priority == 10)
		{
			priority = 2;
			if (ScreenStack.getInstance().peekTop().type == 37)
			{
				priority = 4;
			}
		}
		showProgressState(level, 0);
		httprequest.code = code;
		httprequest.priority = priority;
		if (cacheKey != null)
		{
			// A caller-supplied key always turns on cacheResponse, so storeCache will write this
			// response.
			cacheResponse = true;
			httprequest.cacheKey = cacheKey;
		}
		else
		{
			// The default key is the action name followed by the full URL, such as "getNewsInfo"
			// then urlBase plus "?catalogId=...&newsId=...", so identical requests share one cache
			// entry.
			StringBuffer buffer = new StringBuffer();
			if (key[1] != null)
			{
				buffer.append(key[1]);
			}
			if (httprequest.url != null)
			{
				buffer.append(httprequest.url);
			}
			httprequest.cacheKey = buffer.toString();
		}
		// bypassCache is copied onto the request, and storeCache also uses it to clear old entries
		// before writing.
		httprequest.skipCache = bypassCache;
		// Requests carry the page's actionCode, which prepareView and onReturn pass to
		// RequestQueue.cancelByKey.
		httprequest.actionCode = actionCode;
		if (headers != null)
		{
			httprequest.responseHeaderNames = headers;
		}
		RequestQueue.enqueue(httprequest);
	}

	public void onDataReceived(byte[] bytes, int code)
	{
		// dialogOpen stays true during parsing and view updates and is cleared once onReturn
		// finishes.
		MainCanvas.getInstance().dialogOpen = true;
		if (lastResponse != null && lastResponse.request != null)
		{
			// If the request has not reached state 3, the progress display is moved to its
			// processing step first.
			if (lastResponse.request.state != 3)
			{
				showProgressState(lastResponse.priority, 3);
			}
		}
		parseContent(bytes, code);
		onUpdate(code);
		refreshView(code);
		onReturn(code);
		MainCanvas.getInstance().dialogOpen = false;
	}

	protected void refreshView(int code)
	{
		screen.layout();
	}

	public void parseContent(byte[] body, int code)
	{
		if (body == null)
		{
			return;
		}
		InputStreamReader reader = null;
		try
		{
			// The body is decoded as UTF-8; events 2 go to onXmlTag, events 3 to onXmlValue, and
			// event 1 ends the loop.
			reader = new InputStreamReader(new ByteArrayInputStream(body), "UTF-8");
			XmlReader xmlReader = new XmlReader();
			xmlReader.setInput(reader);
			int eventType;
			while ((eventType = xmlReader.next()) != 1)
			{
				String xmlTag = xmlReader.getName();
				switch (eventType)
				{
					case 2:
						onXmlTag(xmlTag, xmlReader, code);
						break;
					case 3:
						onXmlValue(xmlTag, code);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception expt)
		{
			// A parse failure is only printed, so items added before it remain and onDataReceived
			// still runs onUpdate and onReturn.
			expt.printStackTrace();
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException ioexpt)
			{
				ioexpt.printStackTrace();
			}
		}
	}

	protected void onXmlTag(String tag, XmlReader xmlReader, int code) throws IOException
	{
	}

	protected void onXmlValue(String tag, int code)
	{
	}

	protected void onUpdate(int code)
	{
	}

	public void onReturn(int param)
	{
		// The base return cancels this page's other pending requests and shows its screen.
		RequestQueue.cancelByKey(actionCode);
		ContentPage.pushScreen(screen);
	}

	protected static void pushScreen(PageView pageView)
	{
		MenuPanel.hideToast(false);
		MenuPanel.setDialogShown(false);
		ScreenStack.getInstance().push(pageView);
		MenuPanel.hideProgress(false);
		MainCanvas.getInstance().menuPending = false;
	}

	protected static void popScreen(Object object)
	{
		MenuPanel.hideToast(false);
		MenuPanel.setDialogShown(false);
		MenuPanel.hideProgress(false);
		MainCanvas.getInstance().menuPending = false;
		ScreenStack.getInstance().pop(object);
	}

	/**
	 * Stores the response, then acts on its stage. CancelException escapes unchecked
	 * through sneakyThrow, so callers must not assume header and body are cleared on that path.
	 */
	public void handleRequest(ResponseData responseData)
	{
		lastResponse = responseData;
		// A finished callback (state 3) cancels all later responses except the stages 2 and
		// 3.
		if (lastResponse.request.state == 3 && responseData.stage != 2 && responseData.stage != 3)
		{
			throw sneakyThrow(new CancelException());
		}
		// Stages are handled as follows: 1 is a server result, 2 an HTTP failure, 13 a busy reply,
		// 8 and 9 progress steps, and 11 a cache lookup.
		switch (responseData.stage)
		{
			case 1:
			{
				if (responseData.resultCode != null)
				{
					int errorCode;
					// Only result code 0 is success; the body is shown and then written to the
					// cache, so storeCache can use the totalCount that parsing just set.
					if ((errorCode = Integer.parseInt(responseData.resultCode)) == 0)
					{
						onDataReceived(responseData.body, responseData.code);
						storeCache(responseData);
					}
					else
					{
						showError(errorCode, true);
						onResponse(errorCode, responseData.code, responseData.body);
						MainCanvas.getInstance().dialogOpen = false;
					}
					break;
				}
				// A missing result code is reported as -1.
				showError(-1, true);
				onResponse(-1, responseData.code, responseData.body);
				MainCanvas.getInstance().dialogOpen = false;
				break;
			}
			case 2:
			{
				showError(responseData.httpStatus, false);
				onResponse(-2, responseData.code, responseData.body);
				MainCanvas.getInstance().dialogOpen = false;
				break;
			}
			case 13:
			{
				if (loading && responseData.priority != 3)
				{
					String tip = null;
					// With no result code the busy toast is shown and handling ends here; with a
					// code the toast includes it and control reaches the shared onResponse below,
					// so onResponse runs once on either path.
					if (null == responseData.resultCode)
					{
						tip = "网络忙,稍后再试";
						MenuPanel.showToast(tip);
						onResponse(-2, responseData.code, responseData.body);
						MainCanvas.getInstance().dialogOpen = false;
						break;
					}
					else
					{
						tip = "网络忙(" + responseData.resultCode + "),请重试";
						MenuPanel.showToast(tip);
					}

				}
				onResponse(-2, responseData.code, responseData.body);
				MainCanvas.getInstance().dialogOpen = false;
				break;
			}
			case 8:
			{
				showProgressState(lastResponse.priority, 1);
				break;
			}
			case 9:
			{
				showProgressState(lastResponse.priority, 2);
				break;
			}
			case 11:
			{
				if (fetchCache(responseData))
				{
					throw sneakyThrow(new CancelException());
				}
				break;
			}
		}
		// Dropping the body and read buffer releases them once handled.
		responseData.body = null;
		responseData.readBuffer = null;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The method never returns; its return type lets callers write throw sneakyThrow(...) so
		// the compiler sees the path end.
		throw (T) thrown;
	}

	protected void onResponse(int code, int level, byte[] body)
	{
	}

	private void showError(int errorCode, boolean isServerError)
	{
		// Errors are shown only while loading and for priorities other than 3.
		if (loading && lastResponse.priority != 3)
		{
			String tip = null;
			if (isServerError)
			{
				if (errorCode == -1)
				{
					tip = "服务器无返回码";
				}
				else if ((tip = ImageUtil.getConfig(String.valueOf(errorCode))) == null)
				{
					tip = "服务器返回未知错误";
				}
				else if (tip.length() == 0)
				{
					tip = "网络异常(" + errorCode + "),请稍后重试";
				}
				// These codes are silent; 2017 is silent only for the subscribeContent2 action
				// (headers[1] holds the Action value) or while the loading panel is up.
				if (errorCode == 2016 || errorCode == 2022 || errorCode == 3109 || errorCode == 3114
						|| errorCode == 3122 || errorCode == 6103 || errorCode == 7034 || (errorCode == 2017
								&& ("subscribeContent2".equals(lastResponse.request.headers[1])
										|| MenuPanel.isLoading())))
				{
					return;
				}
				MenuPanel.showToast(tip);
			}
			else
			{
				// HTTP failures open a page with a confirm button, giving the status or, for
				// status 0, an unknown-error text.
				if (errorCode != 0)
				{
					tip = "网络错误(" + errorCode + ")";
				}
				else
				{
					tip = "网络未知错误";
				}
				MenuPanel.showPage(0, tip, MenuPanel.EMPTY_CALLBACK, "确认", null, 0);
			}
		}
	}

	protected void showProgressState(int state, int progress)
	{
		// Only levels 2, 4, 5 and 6 drive the progress bar; level 10 shows the loading panel
		// instead, and other levels show nothing.
		if (state != 2 && state != 4 && state != 5 && state != 6)
		{
			if (state == 10)
			{
				loading = true;
				resetState();
				MenuPanel.showLoading();
			}
			return;
		}
		String labelText = null;
		int initialProgress = 0;
		int displayProgress = 0;
		int maxProgress = 0;
		// progress selects the step: 0 starts connecting, 1 continues connecting, 2 is receiving
		// and 3 is processing, each with its own label and start, display and max values.
		switch (progress)
		{
			case 0:
			{
				loading = true;
				labelText = "正在连接";
				MenuPanel.clearLoading(false);
				initialProgress = 0;
				displayProgress = 50;
				maxProgress = 30;
				// Only levels 2 and 5 set menuPending, at step 0; level 6 updates only if
				// menuPending is already set.
				if (state == 2 || state == 5)
				{
					MainCanvas.getInstance().menuPending = true;
				}
				break;
			}
			case 1:
			{
				labelText = "正在连接";
				initialProgress = -1;
				displayProgress = 50;
				maxProgress = 30;
				break;
			}
			case 2:
			{
				labelText = "正在接收";
				initialProgress = -1;
				displayProgress = 100;
				maxProgress = 70;
				break;
			}
			case 3:
			{
				labelText = "正在处理";
				initialProgress = 90;
				displayProgress = 100;
				maxProgress = 100;
				break;
			}
		}
		boolean needUpdate = loading;
		needUpdate = needUpdate && !MenuPanel.isLoading();
		// The bar updates only while loading and without the loading panel. It also needs either
		// menuPending at level 2, 5 or 6, or level 4 at its first step or while the bar is still
		// visible.
		needUpdate = needUpdate && ((MainCanvas.getInstance().menuPending
				&& (state == 2 || state == 5 || state == 6)) || (state == 4 && (progress == 0
						|| MenuPanel.isProgressVisible())));
		if (needUpdate)
		{
			MenuPanel.startProgress(labelText, initialProgress, displayProgress, maxProgress,
					MainCanvas.getInstance().menuPending && progress != 3);
		}
	}

	protected static void resetState()
	{
		MainCanvas.getInstance().menuPending = false;
		MenuPanel.hideProgress(false);
	}

	private UiItem createPageControl(int type, int code)
	{
		NavigationItem navItem = new NavigationItem(2);
		// Each control gets a copy of params with labels[0] replaced by the start index of the
		// page it opens.
		navItem.labels = copyArray(params);
		navItem.commandType = mode;
		navItem.commandIndex = code;
		navItem.index = 1;
		switch (type)
		{
			case 0:
			{
				navItem.setText("下页");
				// Next adds one page: start 11 with pageSize 10 gives 21. Previous subtracts it,
				// and both are also bound to soft-key slots.
				navItem.labels[0] = String.valueOf(Integer.parseInt(params[0]) + pageSize);
				screen.softKeySlots[1] = navItem;
				break;
			}
			case 3:
			{
				navItem.setText("末页");
				// Last page starts at (pageCount - 1) * pageSize + 1: 35 items in pages of 10 give
				// pageCount 4 and start 31.
				navItem.labels[0] = String.valueOf((pageCount - 1) * pageSize + 1);
				break;
			}
			case 2:
			{
				navItem.setText("首页");
				navItem.labels[0] = "1";
				break;
			}
			case 1:
			{
				navItem.setText("上页");
				navItem.labels[0] = String.valueOf(Integer.parseInt(params[0]) - pageSize);
				screen.softKeySlots[0] = navItem;
				break;
			}
			case 4:
			{
				// The jump button gets the page's own params with params[0] set to the current
				// page number.
				params[0] = Integer.toString(currentPage);
				ButtonWidget submitButton = new ButtonWidget("跳转", mode, code, params);
				submitButton.index = 1;
				submitButton.step = pageSize;
				submitButton.centered = false;
				return submitButton;
			}
		}
		return navItem;
	}

	public final void buildPagination(int code)
	{
		// Both values round up: start 21 with pageSize 10 gives page (21 + 9) / 10 = 3, and
		// totalCount 35 gives 4 pages.
		currentPage = (Integer.parseInt(params[0]) + pageSize - 1) / pageSize;
		pageCount = (totalCount + pageSize - 1) / pageSize;
		// Nothing is built for a single page, for totalCount 0, or when the start lies beyond the
		// last page.
		if (pageCount >= currentPage && pageCount > 1)
		{
			UiItem item;
			// The first page shows Next and Last, the last page shows Previous and First, and a
			// middle page shows all four at quarter widths, for example 63, 123 and 183 on a
			// 240-pixel screen.
			if (currentPage == 1)
			{
				item = createPageControl(0, code);
				screen.addItem(item);
				item = createPageControl(3, code);
				item.centered = false;
				screen.addItem(item);
				item.left = (Theme.screenWidth >> 2) + 3;
			}
			else if (currentPage == pageCount)
			{
				item = createPageControl(1, code);
				screen.addItem(item);
				item = createPageControl(2, code);
				item.centered = false;
				screen.addItem(item);
				item.left = (Theme.screenWidth >> 2) + 3;
			}
			else
			{
				item = createPageControl(0, code);
				screen.addItem(item);
				item = createPageControl(1, code);
				item.centered = false;
				screen.addItem(item);
				item.left = (Theme.screenWidth >> 2) + 3;
				item = createPageControl(2, code);
				item.centered = false;
				screen.addItem(item);
				item.left = (Theme.screenWidth >> 1) + 3;
				item = createPageControl(3, code);
				item.centered = false;
				screen.addItem(item);
				item.left = (Theme.screenWidth >> 2) * 3 + 3;
			}
			UiItem toItem = new NavigationItem("至");
			screen.addItem(toItem);
			// The input is prefilled with the current page, sized to the width of " 0000 ", and
			// given pageCount as its last argument.
			FriendInputItem friendInputItem = new FriendInputItem("请输入页码", new String[] {
					Integer.toString(currentPage) }, 0, Theme.normalFont.stringWidth(" 0000 "), 0, 6, pageCount);
			friendInputItem.centered = false;
			friendInputItem.index = 1;
			screen.addItem(friendInputItem);
			NavigationItem totalItem = new NavigationItem(
					new StringBuffer().append("/ ").append(pageCount).append("页").toString());
			totalItem.centered = false;
			screen.addItem(totalItem);
			ButtonWidget submitBtn = (ButtonWidget) createPageControl(4, code);
			// The jump button is linked to the input.
			submitBtn.linkedItem = friendInputItem;
			screen.addItem(submitBtn);
		}
	}

	public String[] getParams(int code)
	{
		return params;
	}

	protected final void showDialog(int type, String text, String confirmText, String cancelText, int code)
	{
		MenuPanel.showPage(type, text, this, confirmText, cancelText, code);
	}

	protected final void showMenu(String[] key, String[] keys, int anchor, int param)
	{
		MenuPanel.showDialog(key, keys, this, anchor, param);
		ScreenStack.getInstance().peekTop().overlayVisible = true;
	}

	public void onConfirm(int param)
	{
	}

	public void onDismiss(int param)
	{
	}

	public void onCancel(int param)
	{
	}

	/**
	 * A hit is delivered through onDataReceived only at stage 11, and any hit returns true, which
	 * makes handleRequest throw CancelException.
	 */
	protected boolean fetchCache(ResponseData responseData)
	{
		byte[] cached = null;
		cached = (RecordStoreManager.getInstance().get(responseData.cacheKey, false));
		if (cached != null)
		{
			if (responseData.stage == 11)
			{
				onDataReceived(cached, responseData.code);
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes only when cacheResponse is set. With bypassCache set, stale entries are deleted first.
	 */
	protected void storeCache(ResponseData res)
	{
		if (cacheResponse)
		{
			if (bypassCache)
			{
				// For a paged key, every page key is deleted first: totalCount 25 with pageSize 10
				// deletes the keys ending start=1, start=11 and start=21, each followed by
				// &count=10.
				if (totalCount != 0 && res.cacheKey.indexOf("start") != -1)
				{
					int pages = totalCount / pageSize + (totalCount % pageSize != 0 ? 1 : 0);
					StringBuffer buffer = new StringBuffer(
							res.cacheKey.substring(0, res.cacheKey.indexOf("start")));
					for (int index = 0; index < pages; index++)
					{
						String key = new StringBuffer(buffer.toString()).append("start=")
								.append(index * pageSize + 1).append("&count=").append(pageSize)
								.toString();

						RecordStoreManager.getInstance().delete(key, false);
					}
				}
				else
				{
					// Without a known total or a start parameter, only the exact key is deleted
					// before it is written again.
					RecordStoreManager.getInstance().delete(res.cacheKey, false);
				}
			}
			RecordStoreManager.getInstance().put(res.cacheKey, res.body, false);
		}
	}

	protected static void sleep(int time)
	{
		try
		{
			// The wait is always 100 ms longer than requested.
			Thread.sleep(time + 100);
		}
		catch (InterruptedException expt)
		{
			expt.printStackTrace();
		}
	}

	protected static String[] copyArray(String[] array)
	{
		// A null array gives null; otherwise a new array with the same elements.
		String[] clone = null;
		if (array != null)
		{
			clone = new String[array.length];
			System.arraycopy(array, 0, clone, 0, array.length);
		}
		return clone;
	}

	protected static byte[] toUtf8(StringBuffer stringbuffer)
	{
		byte[] result = null;
		try
		{
			result = stringbuffer.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		// Returns null if UTF-8 encoding is not supported.
		return result;
	}
}
