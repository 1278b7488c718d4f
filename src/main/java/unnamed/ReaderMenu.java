/*
 * Drives the reading screen's overlay. Each paint redraws the ReaderView, works out whether the
 * menu may be used, animates a loading indicator and fills the background of an expanded panel.
 * setExpanded and setAutoPlay build or remove popup items inside the shared PageView: item 0 stays
 * put and the popup items occupy index 1 onward. The menuExpanded, autoPlaying and loading flags
 * decide what paint draws and how handleEvent turns a touch's y coordinate into a return code. The
 * close path of each call removes items by index from the end down to 1, so it relies on the items
 * that the matching open call added.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderMenu extends UiItem {

	/**
	 * When null, paint skips the view and menu-state work, and handleEvent ignores the two
	 * half-screen touch zones.
	 */
	private ReaderView view;

	/**
	 * 书籍状态图标
	 */
	private Image descIcon;

	/**
	 * 弹出面板的坐标
	 */
	private int panelX;

	/**
	 * 弹出面板的宽度
	 */
	private int panelWidth;

	/**
	 * 按钮在面板内的水平偏移
	 */
	private int buttonOffset;

	/**
	 * 弹出面板的高度
	 */
	private int panelHeight;

	/**
	 * 弹出面板的坐标
	 */
	private int panelY;

	/**
	 * 面板按钮
	 */
	private ButtonWidget flipButton;

	/**
	 * 面板标签
	 */
	private NavigationItem tabs;

	/**
	 * 加载Loading图片
	 */
	private Image[] loadIcons;

	/**
	 * 加载Loading的当前帧
	 */
	private int loadFrame;

	/**
	 * 容纳菜单项的容器
	 */
	private PageView viewCtrl;

	/**
	 * 是否弹出工具条
	 */
	public boolean menuExpanded;

	/**
	 * 是否正在加载章节内容
	 */
	public boolean loading;

	/**
	 * 是否自动阅读中
	 */
	public boolean autoPlaying;

	/**
	 * 菜单当前是否可用
	 */
	private boolean menuEnabled;

	/**
	 * 菜单上一次是否可用
	 */
	private boolean menuWasEnabled;

	/**
	 * 菜单可用状态是否发生变化
	 */
	private boolean menuChanged;

	/**
	 * 书籍摘要信息，如书名，作者等
	 */
	private BookInfo bookInfo;

	/**
	 * 控制自动阅读速度
	 */
	public int autoPlayIndex;

	public ReaderMenu(ReaderView view, BookInfo bookInfo, PageView viewCtrl) {
		this.view = view;
		this.bookInfo = bookInfo;
		this.viewCtrl = viewCtrl;
		// With commandIndex at 10, the end-reading button gets 31 (21 + 10) as its second
		// ButtonWidget argument. The autoPlayIndex of -1 makes setAutoPlay select index 2 when
		// nothing was chosen before.
		this.commandIndex = 10;
		this.menuEnabled = true;
		this.autoPlayIndex = -1;
	}

	/**
	 * 刷新阅读菜单
	 */
	public final void paint(Graphics g, int x, int y) {
		// 刷新阅读底部
		if (view != null) {
			view.update();
			view.paint(g);
			this.menuWasEnabled = this.menuEnabled;
			if (MainCanvas.getInstance().currentScreen.popupMenu != null) {
				// The menu counts as usable only when the popup needs no redraw, MenuPanel is
				// idle, and neither auto-play nor chapter loading is running. With no popup menu,
				// the previous value is kept.
				this.menuEnabled = !MainCanvas.getInstance().currentScreen.popupMenu.needsRedraw && !MenuPanel.isBusy() && !this.autoPlaying && !this.loading;
			}
			// menuChanged is true only on the paint where menu availability changes, so the
			// selection reset below runs once per transition, not every frame.
			this.menuChanged = this.menuEnabled != this.menuWasEnabled;
			// 按钮要求刷新才刷新
			if (this.menuEnabled && this.menuChanged) {
				// A positive autoPlayIndex is passed to the view as the auto-play seconds. Both 0
				// and -1 go to reset instead.
				if (this.autoPlayIndex > 0) {
					this.view.setAutoPlaySeconds(this.autoPlayIndex);
				} else {
					this.view.reset();
				}
			}
			// 自动翻页的时候才定位选中按钮
			if (this.autoPlaying) {
				((ButtonWidget) this.viewCtrl.getItems().elementAt(this.viewCtrl.selectedIndex)).selected = true;
				int size = this.viewCtrl.getItems().size();
				for (int i = 1; i < size; i++) {
					((ButtonWidget) this.viewCtrl.getItems().elementAt(i)).dirty = true;
				}
			}
		}
		// 加载loading动画绘制
		if (this.loading) {
			// The four frames /viva/1.png to /viva/4.png are loaded once, on first use. A frame
			// that fails to load is printed and its slot stays null.
			if (this.loadIcons == null) {
				this.loadIcons = new Image[4];
				for (int i = 0; i < 4; i++) {
					try {
						this.loadIcons[i] = Image.createImage("/viva/" + (i + 1) + ".png");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			g.drawImage(this.loadIcons[this.loadFrame], Theme.screenWidth >> 1, Theme.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
			// The frame advances once per paint and cycles 0, 1, 2, 3, 0.
			this.loadFrame = (this.loadFrame + 1) % 4;
		}
		if (this.menuExpanded) {
			int size = this.viewCtrl.getItems().size();
			for (int i = 1; i < size; i++) {
				((UiItem) this.viewCtrl.getItems().elementAt(i)).dirty = true;
			}
			g.setColor(0x00DCDCDC);
			// The panel background extends 10 pixels above and below the item block, matching the
			// panelY - 10 limit used in handleEvent.
			g.fillRect(this.panelX, this.panelY - 10, this.panelWidth, this.panelHeight + 20);
		}
	}

	public final void setExpanded(boolean expand) {
		if (expand) {
			this.flipButton = new ButtonWidget("结束阅读");
			// On a 240-pixel screen the panel is 180 wide (60 * 3) and starts at x 30 (240 / 8).
			this.panelWidth = (Theme.screenWidth >> 2) * 3;
			this.panelX = Theme.screenWidth >> 3;
			// buttonOffset centres the button inside the panel; it is recomputed below if the title
			// forces a wider panel.
			this.buttonOffset = (this.panelWidth - this.flipButton.width) / 2;
			// The extra 20 gives the 10-pixel margins that tabs applies with panelX + 10 and
			// panelWidth - 20.
			int titleWidth = Theme.normalFont.stringWidth("[推荐您接着看]") + 20;
			if (titleWidth > this.panelWidth) {
				this.panelWidth = titleWidth;
				this.panelX = (Theme.screenWidth - this.panelWidth) >> 1;
				this.buttonOffset = (this.panelWidth - this.flipButton.width) / 2;
			}
			try {
				// This replaces the temporary button above, which existed only to measure width
				// before buttonOffset was fixed.
				this.flipButton = new ButtonWidget("结束阅读", 39, 21 + this.commandIndex, new String[] { null, this.bookInfo.bookId, this.bookInfo.chapterId, "0", null, this.bookInfo.title, String.valueOf(0), this.bookInfo.title });
				this.flipButton.images = this.flipButton.createButtonImages(this.flipButton.width);
				this.viewCtrl.getItems().addElement(this.flipButton);
				this.flipButton.left = this.panelX + this.buttonOffset;
				// Subtraction binds tighter than >>, so this is (screenHeight - height) / 2, which
				// centres the button vertically.
				this.flipButton.top = Theme.screenHeight - this.flipButton.height >> 1;
				this.panelHeight = this.flipButton.height + 20;
				// descIcon must be loaded before tabs runs, because tabs attaches it to the
				// next-chapter item.
				descIcon = ImageUtil.getFrame(Image.createImage("/book_status.png"), 1, 3);
				this.tabs(this.bookInfo);
				int size;
				if ((size = this.viewCtrl.getItems().size()) > 1) {
					this.viewCtrl.shiftItems(size - 1, 3);
				}
				// Item 1 is the first tab header, or the button when there are no tabs. Its top is
				// where the panel content begins.
				int pageTop = ((UiItem) this.viewCtrl.getItems().elementAt(1)).top;
				UiItem pageBottom = (UiItem) this.viewCtrl.getItems().elementAt(this.viewCtrl.getItems().size() - 1);
				// panelHeight is replaced by the real stacked height from item 1 to the last item, so
				// the panel is then centred vertically on that height.
				int pageHeight = pageBottom.top + pageBottom.height - pageTop;
				this.panelHeight = pageHeight;
				this.panelY = Theme.screenHeight - pageHeight >> 1;
				// panelY - pageTop is the offset that places item 1's top at panelY.
				this.viewCtrl.shiftItems(1, this.panelY - pageTop);
				// Tabs are inserted at indices 1 to 3, which pushes the button after them. Index 3
				// is therefore the next-chapter entry, and 1 is the button when no tabs exist.
				if (viewCtrl.getItems().size() == 2) {
					this.viewCtrl.moveTo(1, true);
				} else {
					this.viewCtrl.moveTo(3, true);
				}
			} catch (Exception e) {
			}
		} else {
			this.descIcon = null;
			// 移除除第一项外的所有项目
			int size = this.viewCtrl.getItems().size();
			// The pre-decrement stops before index 0. Removing from the end keeps the lower
			// indices valid while the loop runs.
			while (--size > 0) {
				((UiItem) this.viewCtrl.getItems().elementAt(size)).unload();
				this.viewCtrl.removeItem(size);
			}
			this.viewCtrl.moveTo(0, true);
		}
		this.menuExpanded = expand;
	}

	/**
	 * 标签页
	 */
	private void tabs(BookInfo info) {
		// 有标签列出标签
		if (this.bookInfo.nextChapterName != null) {
			this.tabs = new NavigationItem("[推荐您接着看]");
			this.viewCtrl.insertItem(this.tabs, 1);
			// left is set after insertItem, for each of the three items.
			this.tabs.left = this.panelX + 10;
			this.tabs = new NavigationItem("下一集");
			this.viewCtrl.insertItem(this.tabs, 2);
			this.tabs.left = this.panelX + 10;
			this.tabs = new NavigationItem(info.nextChapterName, 39, this.commandIndex, new String[] { null, info.bookId, info.nextChapterId, "0", null, info.nextChargeMode, info.nextProductId, info.nextType, null, info.remark, info.title }, 0);
			this.tabs.singleLine = true;
			this.tabs.bgColor = 0x00DCDCDC;
			this.tabs.width = this.panelWidth - 20;
			// Only a nextType of "0" shows the status icon, which is reserved 16 pixels of width.
			if ("0".equals(info.nextType)) {
				this.tabs.image = this.descIcon;
				this.tabs.iconWidth = 16;
			}
			this.viewCtrl.insertItem(this.tabs, 3);
			this.tabs.left = this.panelX + 10;
		}
	}

	public final void setAutoPlay(boolean play) {
		if (play) {
			String[] items = { "停止", "2 秒", "4 秒", "6 秒" };
			try {
				for (int i = 0; i < items.length; i++) {
					this.flipButton = new ButtonWidget(items[i], 39, 23, new String[] { null, this.bookInfo.bookId, this.bookInfo.chapterId, "0", null, this.bookInfo.title, String.valueOf(i), this.bookInfo.title });
					this.flipButton.width = (Theme.screenWidth >> 2);
					this.flipButton.images = this.flipButton.createButtonImages(this.flipButton.width);
					this.viewCtrl.getItems().addElement(this.flipButton);
					this.flipButton.left = Theme.screenWidth - this.flipButton.width >> 1;
					// The four button heights are centred as one block. With a screen height of
					// 320 and a button height of 30, the tops are 100, 130, 160 and 190.
					this.flipButton.top = (Theme.screenHeight - (this.flipButton.height << 2) >> 1) + (this.flipButton.height) * i;
				}
			} catch (Exception e) {
			}
			if (autoPlayIndex == -1) {
				this.viewCtrl.moveTo(2, true);
			} else {
				// Items 1 to 4 are 停止, 2 秒, 4 秒 and 6 秒. An autoPlayIndex of 2, 4 or 6 maps to 2,
				// 3 or 4, and 0 maps to 1.
				this.viewCtrl.moveTo((this.autoPlayIndex >> 1) + 1, true);
			}
		} else {
			// The count is fixed at 4, matching the four buttons added above.
			int size = 4;
			while (size > 0) {
				((UiItem) this.viewCtrl.getItems().elementAt(size)).unload();
				this.viewCtrl.removeItem(size);
				size--;
			}
			this.viewCtrl.moveTo(0, true);
		}
		this.autoPlaying = play;
	}

	/**
	 * 根据触摸位置处理阅读界面事件
	 */
	public final int handleEvent(int key, int x, int y) {
		if (menuExpanded) {
			// A touch above the panel background, whose top is panelY - 10, closes the panel and
			// forwards key 8 to the view.
			if (y > 0 && y < this.panelY - 10) {
				setExpanded(false);
				if (view != null) {
					view.handleKey(8);
				}
			}
		} else if (!autoPlaying && view != null) {
			// With a screen height of 320, a y of 1 to 159 gives -6 and a y of 160 to 289 gives
			// -7. Other values, including exactly 160, fall through to -101 (for example, y 160
			// fails both y < 160 and y > 160).
			if (y > 0 && y < Theme.screenHeight >> 1) {
				return -6;
			} else if (y > Theme.screenHeight >> 1 && y < Theme.screenHeight - 30) {
				return -7;
			}
		}
		return -101;
	}
}
