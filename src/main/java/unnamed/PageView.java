/*
 * Keeps a vertical list of UiItem objects for one screen, tracks which one has focus, and scrolls
 * them through a window bounded by viewTop and viewBottom. Screen y of an item is item.top +
 * scrollY; scrollY equals viewTop at the top of the content and falls to viewBottom -
 * contentHeight at the end. Pages are built with addItem, addBar, insertItem and their relatives,
 * then layout() fixes the window and first focus, loadResources() loads images, and paint,
 * handleKey and the pointer handlers drive it. release() drops per-page images. Static fields such
 * as bottomBarImage, scrollStep, lastMode and dragging are shared by every page.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageView {
	public int              type;
	/**
	 * Vector that painting, navigation and hit testing read. It is the same vector as items after
	 * construction and after loadResources; clearItems and setItems can make the two differ until
	 * loadResources runs again.
	 */
	private Vector          displayItems;
	/**
	 * Vector that addItem, insertItem, removeItem, shiftItems and layout edit.
	 */
	private Vector          items;
	/**
	 * Index in displayItems of the focused list item, or -1 when focus is on the header or footer
	 * bar or nothing is focusable.
	 */
	public int              selectedIndex;
	public UiItem           focusedItem;
	/**
	 * Pixels moved by one up or down key when no item is reached. It is static, so the last page
	 * to run loadResources sets it for all pages: fontHeight + 7, or fontHeight + 2 for type 39.
	 */
	private static int      scrollStep;
	/**
	 * Screen rows that bound the list area, set by computeViewBounds; they exclude the title or
	 * tab bars above and the soft-key bar below.
	 */
	public int              viewBottom;
	public int              viewTop;
	/**
	 * selectedIndex as it was when the current key event began; handleKey compares against it to
	 * detect that no move happened.
	 */
	private int             previousIndex;
	/**
	 * Forces the next paint to clear the whole screen and redraw every visible item, not just
	 * dirty ones.
	 */
	public boolean          needsRedraw;
	public String           leftLabel;
	public String           rightLabel;
	public String           title;
	private Image           titleBarImage;
	private static Image    bottomBarImage;
	/**
	 * Offset added to item.top to get a screen row, so its greatest value is viewTop.
	 */
	public int              scrollY;
	/**
	 * scrollY at the last full redraw; a difference from scrollY triggers another full redraw, and
	 * the page keys compare against it to see whether the screen actually moved.
	 */
	private int             paintedScrollY;
	/**
	 * Bottom edge of the last item in content coordinates, kept by updateContentHeight.
	 */
	public int              contentHeight;
	public ListPanel        popupMenu;
	public IntCombiner      keyHandler;
	public TabBar           headerBar;
	private TabBar          footerBar;
	/**
	 * Marquee state for long titles on types 15 and 26: pixel offset, time of the last 50 ms tick,
	 * and time the title first showed.
	 */
	private int             titleScrollX;
	private long            scrollTickTime;
	private long            scrollStartTime;
	private Image[]         arrowImages;
	protected int           lastTouchY;
	public int              lastTouchX;
	protected boolean       scrollbarActive;
	public static boolean   dragging;
	private int             repeatCount;
	private int             titleWidth;
	private String[]        helpTexts;
	/**
	 * Colour scheme that paint last applied, shared by all pages so a switch between type 39 and
	 * other pages reapplies the theme once.
	 */
	private static int      lastMode;
	public boolean          overlayVisible;
	/**
	 * Two items that take over when page-up or page-down can move no further; see handleSlotKey.
	 */
	public UiItem[]         softKeySlots;
	/**
	 * Indexes into displayItems of the two items that get the 1 px line image in loadArrowImages;
	 * it must be set before a type 39 page loads in the night scheme.
	 */
	public int[]            keyIndexes;
	public static int       changedLists;
	public int              listBit;
	public int              anchorIndex;
	public int              pressScrollY;
	/**
	 * Static values shared across pages, reached only through the accessors at the end of the
	 * class.
	 */
	private static int      cursorMemory;
	private static boolean  loaded;
	private static int      pendingAction;

	/**
	 * Both vectors start as one shared Vector so that additions made before loadResources are
	 * already visible to painting.
	 */
	public PageView(int pageType) {
		this.type    = pageType;
		anchorIndex  = -1;
		pressScrollY = 1;
		softKeySlots = new UiItem[2];
		displayItems = new Vector();
		this.items   = this.displayItems;
	}

	/**
	 * Loads images for the bars, title, every item, the tab bars and the popup. Any exception
	 * stops the rest of the loading and is only printed, but displayItems is still pointed at
	 * items at the end.
	 */
	public final void loadResources() {
		// One table passed to every loadImages call in this pass and cleared once they finish.
		Hashtable cache = new Hashtable();

		try {
			// The bottom bar image is static, so it loads only once for all pages; an IOException
			// here leaves selectBarImage null and the check below loads a fallback.
			if (bottomBarImage == null) {
				try {
					bottomBarImage = ImageUtil.resizeImage(Image.createImage("/task_bar_bg.png"),
							Theme.screenWidth, Theme.itemHeight - 2);
					NavigationItem.selectBarImage = ImageUtil.resizeImage(Image.createImage(Theme.selectBarPath),
							Theme.screenWidth, Theme.fontHeight + 6);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (this.title != null) {
				titleBarImage = ImageUtil.resizeImage(Image.createImage("/title_bar_bg.png"),
						Theme.screenWidth, Theme.lineHeight);
			}

			// Fallback when the first load failed or was skipped because bottomBarImage was
			// already set.
			if (NavigationItem.selectBarImage == null) {
				NavigationItem.selectBarImage = ImageUtil.resizeImage(Image.createImage("/select_bar.png"),
						Theme.screenWidth, Theme.fontHeight + 6);
			}

			UiItem item;
			// Default step; type 39 overrides it below.
			scrollStep = Theme.fontHeight + 7;
			if (this.items != null) {
				int size = this.items.size();

				for (int i = 0; i < size; ++i) {
					item = (UiItem)this.items.elementAt(i);
					item.loadImages(this.type, cache);
				}
			}

			if (this.headerBar != null) {
				this.headerBar.loadImages(this.type, cache);
				// The footer bar loads its images only when a header bar also exists.
				if (this.footerBar != null) {
					this.footerBar.loadImages(this.type, cache);
				}
			}

			if (this.popupMenu != null) {
				this.popupMenu.loadImages(this.type, cache);
			}

			// Type 39 in the night scheme also needs keyIndexes, because loadArrowImages writes
			// the line image into two list items.
			if (this.type == 39) {
				scrollStep = Theme.fontHeight + 2;
				if (Theme.colorScheme == 1) {
					this.loadArrowImages("/night/arrow_night.png", "/night/return_night.png", "/night/line_night.png");
				} else {
					this.arrowImages = new Image[]{Image.createImage(
							"/realNew/arrow.png"),
							Image.createImage("/realNew/return.png")};
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// From here on, painting and navigation see the items vector, including one installed by
		// setItems or created by clearItems.
		this.displayItems = this.items;
		cache.clear();
	}

	/**
	 * Called from paint when the colour scheme changes. Type 39 reloads its arrows and line image
	 * and picks a bar image matching the scheme; every other type gets the default bar. A load
	 * failure is only printed and leaves the earlier images in place.
	 */
	private void reloadBottomBar() {
		try {
			if (this.type == 39) {
				if (Theme.colorScheme == 1) {
					this.loadArrowImages("/night/arrow_night.png", "/night/return_night.png", "/night/line_night.png");
					bottomBarImage = ImageUtil.resizeImage(Image.createImage("/night/select_bar.png"),
							Theme.screenWidth, Theme.itemHeight - 2);
				} else {
					this.loadArrowImages("/realNew/arrow.png", "/realNew/return.png", "/line.png");
					bottomBarImage = ImageUtil.resizeImage(Image.createImage("/task_bar_bg.png"),
							Theme.screenWidth, Theme.itemHeight - 2);
				}
			} else {
				bottomBarImage = ImageUtil.resizeImage(Image.createImage("/task_bar_bg.png"),
						Theme.screenWidth, Theme.itemHeight - 2);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the left and right corner icons and scales one line image to screen width by 1 px; the
	 * two items at keyIndexes[0] and keyIndexes[1] then share that single Image.
	 */
	private void loadArrowImages(String arrowPath, String returnPath, String linePath) throws IOException {
		this.arrowImages = new Image[]{Image.createImage(arrowPath), Image.createImage(returnPath)};
		((UiItem)this.displayItems.elementAt(this.keyIndexes[0])).image = ImageUtil.resizeImage(Image.createImage(linePath),
				Theme.screenWidth, 1);
		((UiItem)this.displayItems.elementAt(this.keyIndexes[1])).image = ((UiItem)this.displayItems.elementAt(
				this.keyIndexes[0])).image;
	}

	/**
	 * Frees per-page images; the static bottom bar image stays for other pages.
	 */
	public final void release() {
		for (int i = this.items.size() - 1; i >= 0; --i) {
			((UiItem)this.items.elementAt(i)).unload();
		}

		// A tab bar may be shared by several pages; paint makes the page that draws it the
		// handler, so only that page unloads it.
		if (this.headerBar != null && this.headerBar.handler == this) {
			this.headerBar.unload();
		}

		if (this.footerBar != null && this.footerBar.handler == this) {
			this.footerBar.unload();
		}

		if (this.popupMenu != null) {
			this.popupMenu.unload();
		}

		this.titleBarImage = null;
		// Resetting the marquee means the title waits its full second again before scrolling the
		// next time the page shows.
		if (this.type == 15 || this.type == 26) {
			this.scrollStartTime = 0L;
			this.scrollTickTime = 0L;
			this.titleScrollX = 0;
		}

		this.arrowImages = null;
	}

	/**
	 * Focuses targetIndex, treating the current selectedIndex as the previous one, and optionally
	 * scrolls it into view.
	 */
	public final void moveTo(int targetIndex, boolean scrollIntoView) {
		this.scrollToItem(targetIndex, this.selectedIndex, scrollIntoView);
	}

	/**
	 * Out-of-range indexes, including -1 for a focused bar, are ignored. When scrollIntoView is
	 * set, the item is moved just far enough to be fully shown. Example: viewTop 40, viewBottom
	 * 300, scrollY 40, item top 500 and height 30 gives 570 > 300, so scrollY becomes 300 - 500 -
	 * 30 = -230 and the item's bottom sits at row 300.
	 */
	private void scrollToItem(int targetIndex, int previousIndex, boolean scrollIntoView) {
		if (targetIndex > -1 && targetIndex < this.displayItems.size()) {
			// Re-selecting the same index skips setFocus but still applies the scroll below.
			if (targetIndex != previousIndex) {
				UiItem item = (UiItem)this.displayItems.elementAt(targetIndex);
				this.setFocus(targetIndex, item);
			}

			// An item above the window wins: its top is aligned with viewTop rather than its
			// bottom with viewBottom.
			if (this.focusedItem.top + this.scrollY < this.viewTop && scrollIntoView) {
				this.scrollY = this.viewTop - this.focusedItem.top;
			} else if (this.focusedItem.top + this.focusedItem.height + this.scrollY > this.viewBottom
					&& scrollIntoView) {
				this.scrollY = this.viewBottom - this.focusedItem.top - this.focusedItem.height;
			}
		}

	}

	/**
	 * Moves the selected flag from the old focus to the new one; itemIndex is -1 when the new
	 * focus is a tab bar.
	 */
	private void setFocus(int itemIndex, UiItem newFocus) {
		if (this.focusedItem != null) {
			this.focusedItem.setSelected(false);
		}

		newFocus.setSelected(true);
		this.focusedItem = newFocus;
		this.previousIndex = this.selectedIndex;
		this.selectedIndex = itemIndex;
	}

	/**
	 * Draws in layers: background and items, scrollbar or empty-page text, title or tab bars,
	 * soft-key bar, popup, dialog, then toast or progress and the busy panel. Later layers cover
	 * earlier ones.
	 */
	public final void paint(Graphics graphics) {
		// Type 39 follows Theme.colorScheme; any other page forces scheme 0 back if the last
		// applied scheme was 1.
		if (this.type == 39) {
			if (lastMode != Theme.colorScheme) {
				Theme.applyTheme(Theme.colorScheme);
				lastMode = Theme.colorScheme;
				this.reloadBottomBar();
			}
		} else if (lastMode == 1) {
			Theme.applyTheme(0);
			lastMode = 0;
			this.reloadBottomBar();
		}

		Vector items = this.displayItems;
		// needsRedraw is cleared before drawing, so only the overlays at the end of paint can set
		// it again for the next frame.
		boolean fullRedraw = this.needsRedraw || this.paintedScrollY != this.scrollY;
		this.needsRedraw = false;
		// Type 37 never clears the background, even on a full redraw.
		if (fullRedraw && this.type != 37) {
			graphics.setColor(Theme.bgColor);
			graphics.fillRect(0, 0, Theme.screenWidth, Theme.screenHeight);
			this.paintedScrollY = this.scrollY;
		}

		if (items != null && items.size() > 0) {
			UiItem item = null;
			int count = items.size();

			for (int i = 0; i < count; ++i) {
				item = (UiItem)items.elementAt(i);
				// Called with the bottom edge and a negative height, isInView accepts any item
				// that overlaps the window, even partly, so items cut by an edge are still drawn.
				if ((fullRedraw || item.dirty)
						&& this.isInView(this.scrollY + item.top + item.height, -item.height)) {
					item.paint(graphics, item.left, this.scrollY + item.top);
				}
			}

			// item is the last element here: a top-aligned TitleItem at the end of the list is
			// drawn at its unscrolled position once it has scrolled out of view.
			if (item instanceof TitleItem && ((TitleItem)item).alignTop
					&& !this.isInView(this.scrollY + item.top + item.height, -item.height)) {
				item.paint(graphics, item.left, item.top);
			}

			if (this.focusedItem instanceof ChoiceList) {
				((ChoiceList)this.focusedItem).drawList(graphics);
			}

			// draw scrollbar
			int x = Theme.screenWidth - 4;
			int yOffset = 0;
			// Type 39 shortens the scrollbar track by lineHeight + 3 at each end and measures
			// content the same way.
			int contentHeight = this.contentHeight;
			int visibleHeight = this.viewBottom - this.viewTop;
			if (this.type == 39) {
				yOffset = Theme.lineHeight + 3;
				contentHeight = this.contentHeight - (yOffset << 1);
				visibleHeight -= (yOffset << 1);
			}

			// The bar shows only when content is taller than the track, which also keeps both
			// divisors positive.
			if (visibleHeight < contentHeight) {
				// The thumb is the visible fraction of the track. Example: track 200 and content
				// 800 give a 50 px thumb; at scrollY = viewTop it starts at viewTop, and at
				// scrollY = viewTop - 600 it starts at viewTop + 600*150/600 = viewTop + 150,
				// ending exactly at the track bottom.
				int thumbHeight = visibleHeight * visibleHeight / contentHeight;
				int thumbY = this.viewTop + yOffset - (this.scrollY - this.viewTop) * (visibleHeight - thumbHeight) / (contentHeight - visibleHeight);
				graphics.setColor(Theme.hintColor);
				graphics.fillRect(x, this.viewTop + yOffset, 4, visibleHeight);
				if (this.scrollbarActive) {
					graphics.setColor(Theme.separatorColor);
				} else {
					graphics.setColor(Theme.menuBg);
				}

				graphics.fillRect(x + 1, thumbY, 3, thumbHeight);
			}
		} else if (this.footerBar != null && fullRedraw) {
			// Empty page with a footer bar: two fixed lines of text plus one help line, centred in
			// the window.
			this.helpTexts = new String[]{"左右键翻屏", "0键快速返回", "#键切换阅读文字大小"};
			int rowHeight = Theme.fontHeight + 10;
			int showHelp = 1;
			int rows = 3;
			// The help line is dropped when the window is shorter than three rows minus 4 px; with
			// fontHeight 16, a row is 26 px, so at least 74 px are needed.
			if (this.viewBottom - this.viewTop < rowHeight * 3 + 6 - 10) {
				rows = 2;
				showHelp = 0;
			}

			// Starting row that centres the block; the last row's trailing 10 px are not counted
			// in the block height.
			int startY = (this.viewBottom + this.viewTop >> 1) - (rows * rowHeight - 10 >> 1);
			graphics.setColor(0);
			graphics.setFont(Theme.normalFont);
			graphics.drawString("示例书城", Theme.screenWidth >> 1, startY, 17);
			graphics.drawString("免流量畅读海量图书", Theme.screenWidth >> 1, startY + rowHeight, 17);
			if (showHelp != 0) {
				graphics.drawString(this.helpTexts[this.footerBar.selectedIndex %
								this.helpTexts.length], Theme.screenWidth >> 1,
						startY + (rowHeight << 1), 17);
			}
		}

		if (this.title != null) {
			// Vertical offset that centres the font inside the lineHeight title bar.
			int topPadding = Theme.lineHeight - Theme.fontHeight >> 1;
			graphics.drawImage(this.titleBarImage, 0, 0, 20);
			graphics.setColor(14408667);
			graphics.setFont(Theme.normalFont);
			int viewportWidth = Theme.screenWidth - 20;
			// Only types 15 and 26 scroll a long title; computeViewBounds shortens it with an
			// ellipsis for the other types.
			if (this.titleWidth > viewportWidth
					&& (this.type == 15 || this.type == 26)) {
				String text = this.title;
				int clipWidth = Theme.screenWidth - 20;
				int textWidth = this.titleWidth;
				int baseX = 23;
				// draw scrolling title
				if (this.scrollStartTime == 0L) {
					this.scrollStartTime = System.currentTimeMillis();
				}

				// The title stays still for 1 s, then moves 1 px left per 50 ms. Example: 130 ms
				// since the last tick gives 2 steps, and the tick time is set 30 ms in the past so
				// the remainder carries over.
				if (System.currentTimeMillis() - this.scrollStartTime > 1000L) {
					if (this.scrollTickTime == 0L) {
						this.scrollTickTime = System.currentTimeMillis();
					}

					int steps = (int)(System.currentTimeMillis() - this.scrollTickTime) / 50;
					this.titleScrollX -= steps;
					this.scrollTickTime = System.currentTimeMillis()
							- (System.currentTimeMillis() - this.scrollTickTime) % 50L;
				}

				graphics.setClip(baseX, topPadding - (Theme.lineHeight - Theme.fontHeight >> 1), clipWidth,
						Theme.lineHeight);
				// Once the right end of the text passes clipWidth - 10, a second copy follows 20
				// px behind. When the first copy is fully gone, the offset jumps to 20, which is
				// about where the second copy was, so the loop looks continuous.
				if (this.titleScrollX + textWidth <= clipWidth - 10) {
					if (this.titleScrollX + textWidth > 0) {
						graphics.drawString(text, baseX + this.titleScrollX + textWidth + 20, topPadding, 20);
					} else {
						this.titleScrollX = 20;
					}
				}

				graphics.drawString(text, 23 + this.titleScrollX, topPadding, 20);
				graphics.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
			} else if (this.titleWidth > 0) {
				graphics.drawString(this.title, 20, topPadding, 20);
			}
		} else if (this.headerBar != null) {
			// The bar remembers which page drives it; when it comes from another page, this page
			// takes it over and saveState is called before drawing.
			if (this.headerBar.handler != this) {
				this.headerBar.handler = this;
				this.headerBar.saveState();
			}

			this.headerBar.paint(graphics, 0, 0);
			if (this.footerBar != null) {
				if (this.footerBar.handler != this) {
					this.footerBar.handler = this;
					this.footerBar.saveState();
				}

				this.footerBar.paint(graphics, 0, this.headerBar.height);
			}
		}

		// Clears the 3 px gap that computeViewBounds leaves under the bars, covering any item
		// drawn partly above viewTop.
		if (this.viewTop > 2) {
			graphics.setColor(Theme.bgColor);
			graphics.fillRect(0, this.viewTop - 3, Theme.screenWidth, 3);
		}

		// These two types need popupMenu to be set. The left soft label shows the fixed menu text
		// while the popup is open and is cleared again when the panel is not busy.
		if (this.type == 39 || this.type == 37) {
			if (this.arrowImages != null) {
				if (this.type == 39) {
					graphics.drawImage(this.arrowImages[0], 5, Theme.screenHeight - 5, 36);
					graphics.drawImage(this.arrowImages[1], Theme.screenWidth - 5, Theme.screenHeight - 5, 40);
				}
			}

			// popupMenu.needsRedraw serves throughout this class as the test for whether the popup
			// is open.
			if (this.popupMenu.needsRedraw) {
				this.leftLabel = "菜单";
			} else if (!MenuPanel.isBusy()) {
				this.leftLabel = null;
			}
		}

		// The soft-key bar is drawn when either label exists, although computeViewBounds reserves
		// room for it only when rightLabel is set.
		if (this.rightLabel != null || this.leftLabel != null) {
			this.drawBottomBar(graphics);
		}

		if (this.popupMenu != null && this.popupMenu.needsRedraw) {
			this.popupMenu.paint(graphics, 0, 0);
		}

		if (this.overlayVisible) {
			MenuPanel.paintDialog(graphics);
		}

		// The toast or progress strip and the busy panel are drawn over the page each frame.
		// Setting needsRedraw makes the next paint redraw everything beneath them.
		if (MenuPanel.isToastVisible() || MenuPanel.isProgressVisible() && this.type != 18) {
			MenuPanel.paintProgress(graphics);
			this.needsRedraw = true;
		}

		if (MenuPanel.isBusy()) {
			if (MenuPanel.getMode() != 3) {
				this.drawBottomBar(graphics);
			}

			MenuPanel.paint(graphics);
			this.needsRedraw = true;
		}

	}

	/**
	 * Recomputes contentHeight from the last item and clamps the scroll. An empty list keeps the
	 * old contentHeight.
	 */
	public final void updateContentHeight() {
		if (this.items != null && this.items.size() > 0) {
			UiItem last = (UiItem)this.items.lastElement();
			// A trailing NavigationItem lays out its text before its height is read.
			if(last instanceof NavigationItem) {
				((NavigationItem)last).layoutText();
			}
			this.contentHeight = last.top + last.height;
		}

		this.clampScroll();
	}

	/**
	 * Keeps the window filled. Tall content may not leave a gap below its end; example: view
	 * 40..300, content 500, scrollY -300 gives 200 < 300, so scrollY becomes -200. Content that
	 * fits is pinned to the top.
	 */
	private void clampScroll() {
		if (this.contentHeight > this.viewBottom - this.viewTop
				&& this.contentHeight + this.scrollY < this.viewBottom) {
			this.scrollY = this.viewBottom - this.contentHeight;
		} else if (this.contentHeight <= this.viewBottom - this.viewTop) {
			this.scrollY = this.viewTop;
		}

	}

	/**
	 * Draws the bar image 3 px below the bar's row, then the left and right labels and the current
	 * time centred in the middle.
	 */
	private void drawBottomBar(Graphics graphics) {
		byte gap = 3;
		int y = Theme.screenHeight - Theme.itemHeight + gap;
		// Reduced form: the 3 px strip is filled when the panel is busy or the page is neither
		// type 39 nor 37. colorScheme has no effect on the result.
		if ((Theme.colorScheme == 0 || MenuPanel.isBusy() || this.type != 39 && this.type != 37)
				&& (MenuPanel.isBusy() || this.type != 39 && this.type != 37)) {
			graphics.setColor(Theme.bgColor);
			graphics.fillRect(0, Theme.screenHeight - Theme.itemHeight, Theme.screenWidth, gap);
		}

		graphics.drawImage(bottomBarImage, 0, y, 20);
		// Labels are white except for type 39 in the night scheme.
		if (Theme.colorScheme == 1 && this.type == 39) {
			graphics.setColor(Theme.selectedBg);
		} else {
			graphics.setColor(16777215);
		}

		graphics.setFont(Theme.normalFont);
		y += 4;
		if (MenuPanel.isBusy()) {
			if (MenuPanel.getLeftAction() != null) {
				graphics.drawString(MenuPanel.getLeftAction(), 2, y, 20);
			}

			if (MenuPanel.getRightAction() != null) {
				graphics.drawString(MenuPanel.getRightAction(), Theme.screenWidth - 2, y, 24);
			}
		} else {
			// The right label becomes the fixed cancel text while progress has run more than 500
			// ms past the last event, while the popup is open, or while a choice list is expanded.
			if (MenuPanel.isProgressStarted()
					&& System.currentTimeMillis() - MainCanvas.getInstance().lastEventTime > 500L
					|| this.popupMenu != null && this.popupMenu.needsRedraw
					|| this.focusedItem instanceof ChoiceList
					&& ((ChoiceList)this.focusedItem).expanded) {
				graphics.drawString("取消", Theme.screenWidth - 2, y, 24);
			} else if (this.rightLabel != null) {
				graphics.drawString(this.rightLabel, Theme.screenWidth - 2, y, 24);
			}

			if (this.leftLabel != null) {
				// The left label becomes the fixed select text while the popup is open.
				if (this.popupMenu != null && this.popupMenu.needsRedraw) {
					graphics.drawString("选择", 2, y, 20);
				} else {
					graphics.drawString(this.leftLabel, 2, y, 20);
				}
			}
		}

		graphics.drawString(ImageUtil.currentTime(), Theme.screenWidth >> 1, y, 17);
	}

	/**
	 * True when yTop lies in [viewTop, viewBottom] and so does yTop + height. Callers pass a
	 * bottom edge with a negative height, or a top edge with a positive height.
	 */
	private boolean isInView(int yTop, int height) {
		boolean visible = false;
		if (yTop >= this.viewTop && yTop + height <= this.viewBottom) {
			visible = true;
		}

		return visible;
	}

	/**
	 * Soft-key slot 0 answers key 15 and slot 1 answers key 17; the chosen slot receives key 5.
	 */
	private void handleSlotKey(int key) {
		if (key == 15 && this.softKeySlots[0] != null) {
			this.softKeySlots[0].handleKey(5, this.type);
		} else if (key == 17 && this.softKeySlots[1] != null) {
			this.softKeySlots[1].handleKey(5, this.type);
		}
	}

	/**
	 * The popup, keyHandler and focused item each get a chance to handle the key, in that order,
	 * and return the key to pass on. A value of -101 or below stops further handling, and -102
	 * also requests a full redraw. Whatever the result, the final scrollToItem call applies any
	 * change to selectedIndex.
	 */
	public final void handleKey(int key) {
		this.previousIndex = this.selectedIndex;
		// Only an open popup sees keys.
		if(this.popupMenu != null && this.popupMenu.needsRedraw && key > -101) {
			key = this.popupMenu.handleKey(key, this.type);
		}

		if(this.keyHandler != null && key > -101) {
			key = this.keyHandler.handleKey(key, this.type);
		}

		// The focused item gets the key only while it is selected and overlaps the window, except
		// that a TabBar always gets it.
		if(this.focusedItem != null && this.focusedItem.selected && key > -101 && (this.isInView(this.focusedItem.top + this.scrollY + this.focusedItem.height, -this.focusedItem.height) || this.focusedItem instanceof TabBar)) {
			key = this.focusedItem.handleKey(key, this.type);
		}

		dispatch: {
			// Cases that break out of the switch, rather than out of dispatch, run the back
			// handling after it; only 7 does this, and 21 does when it arrives within 500 ms.
			if(key > -101) {
				switch(key) {
					case 1:
					case 10: {
						// Up from the footer bar moves focus to the header bar without scrolling.
						if(this.footerBar != null && this.headerBar != null && this.footerBar.selected && this.selectedIndex == -1 && this.focusedItem == this.footerBar) {
							this.headerBar.setSelected(true);
							this.footerBar.setSelected(false);
							this.headerBar.highlighted = true;
							this.footerBar.highlighted = false;
							this.focusedItem = this.headerBar;
							break dispatch;
						}

						// Looks at the nearest focusable item above the current one. If its top is
						// on screen, it is selected with no scroll. If it is on another row and
						// one step brings it close enough, it is selected and the step grows so
						// that its top can reach viewTop.
						int step = scrollStep;
						boolean scroll = true;
						int index = this.selectedIndex - 1;

						while(index >= 0) {
							UiItem item;
							if(!(item = (UiItem)this.displayItems.elementAt(index)).focusable) {
								--index;
								continue;
							}

							// Example: scrollStep 23, viewTop 40, scrollY 30, item top 0 and
							// height 20. Its top row 30 is above 40, but 0 + 20 + 30 + 23 = 73 >=
							// 40, so it is selected with step max(23, 10) = 23 and scrollY becomes
							// min(53, 40) = 40.
							if(item.top + this.scrollY >= this.viewTop) {
								this.selectedIndex = index;
								scroll = false;
							} else if(item.top + item.height + this.scrollY + step >= this.viewTop && ((UiItem)this.displayItems.elementAt(this.selectedIndex)).top != item.top) {
								this.selectedIndex = index;
								step = Math.max(step, -this.scrollY + this.viewTop - item.top);
							}
							break;
						}

						// Nothing left to reach and already at the top, so focus moves to the
						// footer bar, or to the header bar when there is no footer.
						if(this.previousIndex == this.selectedIndex && this.scrollY >= this.viewTop) {
							if(this.footerBar != null) {
								this.setFocus(-1, this.footerBar);
								this.footerBar.highlighted = true;
							} else if(this.headerBar != null) {
								this.setFocus(-1, this.headerBar);
								this.headerBar.highlighted = true;
							}
						}

						// Scrolling stops at viewTop and snaps there once within 3 px, which
						// avoids a final tiny step.
						if(scroll) {
							this.scrollY = Math.min(this.scrollY + step, this.viewTop);
							if(this.viewTop - this.scrollY <= 3) {
								this.scrollY = this.viewTop;
							}
						}
						break dispatch;
					}
					case 2:
					case 16: {
						// Down from the header bar moves focus to the footer bar when both exist.
						if(this.headerBar != null && this.footerBar != null && this.headerBar.selected && this.selectedIndex == -1 && this.focusedItem == this.headerBar) {
							this.headerBar.setSelected(false);
							this.footerBar.setSelected(true);
							this.headerBar.highlighted = false;
							this.footerBar.highlighted = true;
							this.focusedItem = this.footerBar;
							break dispatch;
						}

						// Mirror of the up case: a fully visible next item is selected in place,
						// and one within a step is selected with the step grown so its bottom
						// reaches viewBottom. The selectedIndex < 0 test avoids comparing rows
						// with a focused tab bar.
						int step = scrollStep;
						boolean scroll = true;
						int size = this.displayItems.size();
						int index = this.selectedIndex + 1;

						while(index < size) {
							UiItem item;
							if(!(item = (UiItem)this.displayItems.elementAt(index)).focusable) {
								++index;
								continue;
							}

							if(item.top + item.height + this.scrollY <= this.viewBottom) {
								this.selectedIndex = index;
								scroll = false;
							} else if(item.top + this.scrollY - step <= this.viewBottom && (this.selectedIndex < 0 || this.focusedItem.top != item.top)) {
								this.selectedIndex = index;
								step = Math.max(step, item.top + item.height - this.viewBottom + this.scrollY);
							}
							break;
						}

						// Content that fits never scrolls; if nothing is selected, focus moves to
						// a bar instead.
						if(scroll) {
							if(this.contentHeight <= this.viewBottom - this.viewTop) {
								this.scrollY = this.viewTop;
								if(this.selectedIndex == -1) {
									if(this.footerBar != null) {
										this.setFocus(-1, this.footerBar);
										this.footerBar.highlighted = true;
									} else if(this.headerBar != null) {
										this.setFocus(-1, this.headerBar);
										this.headerBar.highlighted = true;
									}
								}
							} else {
								// Stops at viewBottom - contentHeight and snaps to it once within
								// 3 px.
								this.scrollY = Math.max(this.scrollY - step, this.viewBottom - this.contentHeight);
								if(this.scrollY + this.contentHeight - this.viewBottom <= 3) {
									this.scrollY = this.viewBottom - this.contentHeight;
								}
							}
						}
						break dispatch;
					}
					case 3:
					case 12: {
						// A page is the screen height, minus the soft-key bar, the top area and
						// one scroll step.
						int step = Theme.screenHeight - Theme.itemHeight - this.viewTop - scrollStep;
						// More than 3 px from the top: scroll up one page, then pick the nearest
						// focusable item at or above the current one that is fully in view.
						if(this.scrollY < this.viewTop - 3) {
							this.scrollY = Math.min(this.scrollY + step, this.viewTop);

							// With selectedIndex -1 this loop does not run.
							for(int index = this.selectedIndex; index > -1; --index) {
								UiItem item;
								if((item = (UiItem)this.displayItems.elementAt(index)).focusable && this.isInView(item.top + this.scrollY, item.height)) {
									this.selectedIndex = index;
									break;
								}
							}

							// The current item is still chosen, so the first focusable item whose
							// bottom reaches viewBottom is taken instead.
							if(this.previousIndex == this.selectedIndex) {
								for(int index = 0; index < this.selectedIndex; ++index) {
									UiItem item;
									if((item = (UiItem)this.displayItems.elementAt(index)).focusable && item.top + this.scrollY + item.height >= this.viewBottom) {
										this.selectedIndex = index;
										break;
									}
								}
							}
						} else {
							// Already near the top: jump there and select the first focusable
							// item.
							this.scrollY = this.viewTop;

							for(int index = 0; index < this.selectedIndex; ++index) {
								UiItem item;
								if((item = (UiItem)this.displayItems.elementAt(index)).focusable) {
									this.selectedIndex = index;
									break;
								}
							}
						}

						// Neither selection nor the painted screen moved, so the key goes to
						// soft-key slot 0.
						if(this.previousIndex == this.selectedIndex && this.paintedScrollY == this.scrollY) {
							this.handleSlotKey(15);
						}
						break dispatch;
					}
					case 4:
					case 14: {
						int step = Theme.screenHeight - Theme.itemHeight - this.viewTop - scrollStep;
						int size = this.displayItems.size();
						// Mirror of page-up; Math.max below starts the search at 0 when a bar
						// holds focus.
						if(this.scrollY + this.contentHeight > this.viewBottom + 3) {
							this.scrollY = Math.max(this.scrollY - step, this.viewBottom - this.contentHeight);

							for(int index = Math.max(0, this.selectedIndex); index < size; ++index) {
								UiItem item;
								if((item = (UiItem)this.displayItems.elementAt(index)).focusable && this.isInView(item.top + this.scrollY, item.height)) {
									this.selectedIndex = index;
									break;
								}
							}

							// The current item is still chosen, so the search runs from the end
							// for a focusable item whose top is at or above viewTop.
							if(this.previousIndex == this.selectedIndex) {
								for(int index = size - 1; index > this.selectedIndex; --index) {
									UiItem item;
									if((item = (UiItem)this.displayItems.elementAt(index)).focusable && item.top + this.scrollY <= this.viewTop) {
										this.selectedIndex = index;
										break;
									}
								}
							}
						} else {
							// Near the end: pin the content bottom to viewBottom if the content is
							// scrollable, then select the last focusable item after the current
							// one.
							if(this.contentHeight > this.viewBottom - this.viewTop) {
								this.scrollY = this.viewBottom - this.contentHeight;
							}

							for(int index = size - 1; index > this.selectedIndex; --index) {
								UiItem item;
								if((item = (UiItem)this.displayItems.elementAt(index)).focusable) {
									this.selectedIndex = index;
									break;
								}
							}
						}

						// At the end with no movement, the key goes to soft-key slot 1.
						if(this.previousIndex == this.selectedIndex && this.paintedScrollY == this.scrollY) {
							this.handleSlotKey(17);
						}
						break dispatch;
					}
					// Opens the popup for the focused item.
					case 6:
						if(this.popupMenu != null) {
							this.popupMenu.activate(this.focusedItem);
						}
						break dispatch;
					// Falls through to the back handling below the switch.
					case 7:
						break;
					// With a footer bar, the key returns to the top and focuses the footer.
					// Without one, outside type 18 and unless progress is showing with no menu
					// pending, it cancels queued requests keyed -1 and enters a new factory item.
					case 8:
						if(this.footerBar != null) {
							if(this.focusedItem instanceof TabBar) {
								((TabBar)this.focusedItem).highlighted = false;
							}

							this.scrollY = this.viewTop;
							this.setFocus(-1, this.footerBar);
							this.footerBar.highlighted = true;
						} else if((!MenuPanel.isProgressVisible() || MainCanvas.getInstance().menuPending)
								&& this.type != 18) {
							// Requests are cancelled before the new item starts.
							RequestQueue.cancelByKey(-1);
							ItemFactory.create(0, this.type, null).onEnter(1);
						}
						break dispatch;
					// Passes the key to the footer bar unless it is a style 1 bar.
					case 9:
					case 11:
						if(this.footerBar != null && this.footerBar.style != 1) {
							this.setFocus(-1, this.footerBar);
							this.footerBar.handleKey(key, this.type);
						}
						break dispatch;
					// Type 1 also needs footerBar, and the key does nothing there while footer tab
					// 0 is chosen.
					case 13:
						if((!MenuPanel.isProgressVisible() || MainCanvas.getInstance().menuPending) && this.type != 18
								&& (this.type != 1 || this.footerBar.selectedIndex != 0)) {
							ItemFactory.create(1, this.type, null).onEnter(126);
						}
						break dispatch;
					case 15:
					case 17:
						this.handleSlotKey(key);
						break dispatch;
					case 18:
					case 42:
						if(this.popupMenu != null) {
							this.popupMenu.handleCommand(key, this.type, this.focusedItem);
						}
						break dispatch;
					case 21:
						// only acts as "back" within 500 ms of the last event
						if(System.currentTimeMillis() - MainCanvas.getInstance().lastEventTime <= 500L) {
							break;
						}
						break dispatch;
					default:
						break dispatch;
				}

				// Back on a page whose right label is the fixed switch text gives focus to the
				// header bar and sends it key 4 instead of leaving the page.
				if("切换".equals(this.rightLabel)) {
					if(this.headerBar != null) {
						if(this.footerBar != null) {
							this.footerBar.setSelected(false);
						}

						this.headerBar.setSelected(true);
						this.headerBar.handleKey(4, this.type);
					}
				} else if(this.type == 18) {
					ItemFactory.create(18, this.type, null).onEnter(1);
				} else {
					// Leaving the page: drop its queued requests, hide every overlay and clear
					// menuPending before popping the screen, so nothing carries over to the page
					// below.
					RequestQueue.cancelByKey(this.type);
					MenuPanel.hideToast(false);
					MenuPanel.setDialogShown(false);
					MenuPanel.hideProgress(false);
					MainCanvas canvas = MainCanvas.getInstance();
					canvas.menuPending = false;
					ScreenStack.getInstance().pop(null);
				}
			} else if(key == -102) {
				this.needsRedraw = true;
			}
		}

		// Passes previousIndex so setFocus runs only when a case changed selectedIndex; no
		// scrolling is forced.
		this.scrollToItem(this.selectedIndex, this.previousIndex, false);
	}

	/**
	 * Returns the focused item's event result, -102 to ask only for a redraw, or -1 when nothing
	 * was hit. An expanded choice list takes every tap.
	 */
	protected final int handlePointer(int touchX, int touchY) {
		int result = -1;
		if(this.focusedItem instanceof ChoiceList) {
			ChoiceList list = (ChoiceList) this.focusedItem;
			if(list.expanded) {
				return list.handleEvent(touchX, touchY, this.type);
			}
		}

		boolean handled = false;
		// Taps inside the window go to either the scrollbar or the items; taps above it go to the
		// tab bars further down.
		if(touchY >= this.viewTop && touchY <= this.viewBottom) {
			int yOffset = 0;
			int contentHeight = this.contentHeight;
			int viewportHeight = this.viewBottom - this.viewTop;
			// Type 39 shortens the track by lineHeight at the top and itemHeight at the bottom.
			if(this.type == 39) {
				yOffset = Theme.lineHeight;
				contentHeight = this.contentHeight - Theme.lineHeight - Theme.itemHeight;
				viewportHeight -= Theme.itemHeight + Theme.lineHeight;
			}

			// The scrollbar's touch zone is the rightmost 10 px, wider than the 4 px bar, and it
			// exists only when content overflows.
			if(viewportHeight < contentHeight && touchY <= this.viewBottom - yOffset && touchX >= Theme.screenWidth - 10) {
				if(this.focusedItem instanceof ChoiceList
						&& ((ChoiceList)this.focusedItem).expanded) {
					((ChoiceList)this.focusedItem).expanded = false;
				}

				// Thumb position as in paint, so a tap on the thumb itself does not jump.
				int thumbHeight = viewportHeight * viewportHeight / contentHeight;
				int thumbTop = this.viewTop + yOffset - (this.scrollY - this.viewTop + yOffset) * (viewportHeight - thumbHeight) / (contentHeight - viewportHeight);
				if(touchY < thumbTop || touchY > thumbTop + thumbHeight) {
					int oldScrollY = this.scrollY;
					// Maps the tapped row to a scroll offset through contentHeight /
					// viewportHeight, then clamps it. Example: viewTop 40, track 200, content 800,
					// tap at 140 gives (40 - 140 + 40) * 4 = -240, which lies inside [-560, 40].
					this.scrollY = (this.viewTop + yOffset - touchY + this.viewTop) * contentHeight / viewportHeight;
					this.scrollY = Math.min(this.scrollY, this.viewTop);
					this.scrollY = Math.max(this.scrollY, viewportHeight - contentHeight + this.viewTop + yOffset);
					// When the jump scrolled the focused item out of view, focus moves to the
					// first visible item.
					if(oldScrollY != this.scrollY && !this.isFocusInView()) {
						this.resetFocus();
					}
				}

				// Set even for taps on the thumb, so the following drags move scrollY in content
				// scale.
				this.scrollbarActive = true;
			} else if(touchX >= 0 && touchX <= Theme.screenWidth - 4) {
				// Anywhere else across the width, except the 4 px bar, counts as an item tap.
				handled = true;
			}
		}

		// Taps in the window return from this branch; only other taps reach the tab bars.
		if(handled) {
			int hit = -1;
			int size = this.displayItems.size();

			// Looks for the first item whose top lies above the tap in content coordinates; the
			// backward search below then finds the actual hit, and the outer loop ends after that.
			for(int i = 0; i < size; ++i) {
				UiItem item;
				if((item = (UiItem)this.displayItems.elementAt(i)).top < touchY - this.scrollY) {
					int itemY = touchY - this.scrollY;
					int found;
					int index = this.displayItems.size() - 1;

					while(true) {
						if(index >= 0) {
							UiItem candidate = (UiItem)this.displayItems.elementAt(index);
							// Type 37 ignores item taps while progress is visible and loading.
							if(this.type != 37 || !MenuPanel.isProgressVisible()
									|| !MenuPanel.isLoading()) {
								// A ReaderMenu takes the event wherever the tap lands, and its
								// result is used as the hit.
								if(candidate instanceof ReaderMenu) {
									found = candidate.handleEvent(touchX, itemY, this.type);
									break;
								}

								// left serves as the item's x offset here, the same way addItem
								// uses it.
								if(candidate.top <= itemY
										&& candidate.top + candidate.height >= itemY
										&& touchX >= candidate.left
										&& touchX <= candidate.left + candidate.width
										&& candidate.focusable) {
									found = index;
									break;
								}

								--index;
								continue;
							}
						}

						found = -1;
						break;
					}

					hit = found;
					// Any hit takes selection away from both tab bars.
					if(found >= 0) {
						boolean selectionChanged = false;
						if(this.headerBar != null) {
							this.headerBar.selected = false;
							this.headerBar.highlighted = false;
						}

						if(this.footerBar != null) {
							this.footerBar.selected = false;
							this.footerBar.highlighted = false;
						}

						// A tap on a new item resets the repeat count; on type 1, a repeat tap on
						// the same item adds one more.
						if(this.selectedIndex != hit) {
							this.repeatCount = 0;
							selectionChanged = true;
						} else if(this.type == 1) {
							++this.repeatCount;
						}

						// Scrolls the tapped item fully into view.
						this.moveTo(hit, true);
						if(selectionChanged && this.focusedItem instanceof TabBar) {
							TabBar bar = (TabBar)this.focusedItem;
							if(bar.style == 1) {
								bar.rewindOnWrap = true;
							}
						}

						// The item receives the tap in content coordinates, and its result
						// replaces the index.
						hit = this.focusedItem.handleEvent(touchX, touchY - this.scrollY, this.type);
					}
					break;
				}
			}

			// Type 1 (footer tabs 0, 1, 2 and 4) and type 36 need a second tap. The first tap on a
			// new item raises the count to 1 and returns -102. On type 36 the next tap raises it
			// to 2, passes through and resets, so taps alternate. On type 1 the extra count means
			// every later tap on the same item passes.
			if(this.type == 1 && hit >= 0) {
				if(this.footerBar.selectedIndex == 0 || this.footerBar.selectedIndex == 1
						|| this.footerBar.selectedIndex == 4 || this.footerBar.selectedIndex == 2) {
					++this.repeatCount;
					if(this.repeatCount > 1) {
						this.repeatCount = 0;
					} else {
						hit = -102;
					}
				}
			} else if(this.type == 36 && hit >= 0) {
				++this.repeatCount;
				if(this.repeatCount > 1) {
					this.repeatCount = 0;
				} else {
					hit = -102;
				}
			}

			return hit;
		} else {
			// While the scrollbar is being dragged, taps outside the window are ignored.
			if(!this.scrollbarActive) {
				// The header zone uses footerBar and the footer zone uses headerBar, so both bars
				// must exist for either zone to be tapped.
				if(this.headerBar != null && touchY <= this.headerBar.height && touchY > 0) {
					this.setFocus(-1, this.headerBar);
					result = this.headerBar.handleEvent(touchX, touchY, this.type);
					// Tapping the tab that is already committed highlights that bar and scrolls
					// the list to the top.
					if(this.headerBar.selectedIndex == this.headerBar.committedIndex) {
						this.headerBar.highlighted = true;
						this.footerBar.highlighted = false;
						this.scrollY = this.viewTop;
					}
				} else if(this.footerBar != null && touchY > this.headerBar.height
						&& touchY <= this.headerBar.height + this.footerBar.height) {
					this.setFocus(-1, this.footerBar);
					result = this.footerBar.handleEvent(touchX, touchY, this.type);
					if(this.footerBar.selectedIndex == this.footerBar.committedIndex) {
						this.footerBar.highlighted = true;
						this.headerBar.highlighted = false;
						this.scrollY = this.viewTop;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Dragging scrolls the content with the finger, or, when the drag began on the scrollbar,
	 * moves it in content scale. lastTouchY is not updated for ignored moves, so small moves add
	 * up until they pass the threshold.
	 */
	protected final void handlePointerDragged(int x, int y) {
		// An expanded choice list takes drags of 4 px or more vertically, but only while it is
		// both dragging and pressed.
		if(this.focusedItem instanceof ChoiceList && ((ChoiceList)this.focusedItem).expanded) {
			if(Math.abs(this.lastTouchY - y) < 4) {
				return;
			}

			if(((ChoiceList)this.focusedItem).dragging && ((ChoiceList)this.focusedItem).pressed) {
				((ChoiceList)this.focusedItem).handleDrag(x, y);
			}
			return;
		} else if(Math.abs(this.lastTouchY - y) < 8 && Math.abs(this.lastTouchX - x) < 8) {
			// Moves under 8 px on both axes are treated as jitter.
			return;
		}

		// Only drags inside the window set the shared dragging flag and scroll.
		if(y > this.viewTop && y < this.viewBottom) {
			dragging = true;
			int paneHeight;
			// Content that fits never scrolls.
			if((paneHeight = this.viewBottom - this.viewTop) < this.contentHeight) {
				int moved = y - this.lastTouchY;
				this.lastTouchY = y;
				int delta;
				// Scrollbar drags move against the finger and in content scale. Example: track
				// 200, content 800, finger down 10 px gives delta 40, so scrollY drops by 40.
				// Content drags are blocked while a dialog, busy panel or popup is showing.
				if(this.scrollbarActive) {
					delta = moved * this.contentHeight / paneHeight;
					this.scrollY -= delta;
				} else if(!MenuPanel.isDialogShown() && !MenuPanel.isBusy() && (this.popupMenu == null || !this.popupMenu.needsRedraw)) {
					this.scrollY += moved;
				}

				// Keeps scrollY within [track height - contentHeight + viewTop, viewTop].
				this.scrollY = Math.min(this.scrollY, this.viewTop);
				this.scrollY = Math.max(this.scrollY, paneHeight - this.contentHeight + this.viewTop);
			}
		} else {
			// Outside the window the position is only recorded, so a later drag inside starts from
			// here.
			this.lastTouchY = y;
		}

	}

	/**
	 * Completes a drag or click on an expanded choice list, then clears the drag state and forces
	 * a full redraw so the scrollbar colour and the items are refreshed.
	 */
	protected final void handlePointerReleased(int x, int y) {
		if(this.focusedItem instanceof ChoiceList && ((ChoiceList)this.focusedItem).expanded &&
				(((ChoiceList)this.focusedItem).dragging || ((ChoiceList)this.focusedItem).itemClicked)) {
			((ChoiceList)this.focusedItem).handleRelease(x, y);
		}

		this.scrollbarActive = false;
		dragging = false;
		this.needsRedraw = true;
	}

	/**
	 * True only when the focused item is fully inside the window and is a list item; a focused tab
	 * bar (selectedIndex -1) counts as out of view.
	 */
	protected final boolean isFocusInView() {
		if(this.focusedItem == null) {
			return false;
		} else if(this.focusedItem.top + this.scrollY >= this.viewTop &&
				this.focusedItem.top + this.scrollY + this.focusedItem.height <= this.viewBottom) {
			return this.selectedIndex != -1;
		} else {
			return false;
		}
	}

	/**
	 * Focuses, without scrolling, the first focusable item whose top is at or below viewTop, then
	 * clears both tab bars; the bars are cleared even if no item qualifies.
	 */
	protected final void resetFocus() {
		int size = this.displayItems.size();

		for(int i = 0; i < size; ++i) {
			UiItem item;
			if((item = (UiItem)this.displayItems.elementAt(i)).focusable && item.top + this.scrollY >= this.viewTop) {
				this.moveTo(i, false);
				break;
			}
		}

		if(this.footerBar != null) {
			this.footerBar.selected = false;
			this.footerBar.highlighted = false;
		}

		if(this.headerBar != null) {
			this.headerBar.selected = false;
			this.headerBar.highlighted = false;
		}

	}

	public final void setFooterBar(TabBar bar) {
		this.footerBar = bar;
	}

	public final TabBar getFooterBar() {
		return this.footerBar;
	}

	/**
	 * Resets selection and scroll to the top. When nothing holds focus, the first focusable item
	 * is marked selected directly, without setSelected. If computeViewBounds handed focus to a tab
	 * bar, selectedIndex stays -1.
	 */
	public final void layout() {
		this.selectedIndex = -1;
		this.computeViewBounds();
		this.scrollY = this.viewTop;
		if(this.focusedItem == null && this.items != null) {
			int size = this.items.size();

			for(int i = 0; i < size; ++i) {
				UiItem item;
				if((item = (UiItem)this.items.elementAt(i)).focusable) {
					this.selectedIndex = i;
					item.selected = true;
					this.focusedItem = item;
					break;
				}
			}
		}

		this.updateContentHeight();
		// When everything fits, centred TitleItems are shifted 4 px right; every call adds another
		// 4 px.
		if(this.viewBottom - this.viewTop >= this.contentHeight) {
			int size = this.items.size();

			for(int i = 0; i < size; ++i) {
				UiItem item;
				if((item = (UiItem)this.items.elementAt(i)) instanceof TitleItem && item.centered) {
					item.left += 4;
				}
			}
		}

	}

	/**
	 * A title reserves lineHeight at the top; otherwise the header and footer heights stack. Any
	 * top area gets a 3 px gap, and a right label reserves itemHeight at the bottom.
	 */
	private void computeViewBounds() {
		this.viewTop = 0;
		this.viewBottom = Theme.screenHeight;
		if(this.title != null) {
			this.viewTop = Theme.lineHeight;
			this.titleWidth = Theme.normalFont.stringWidth(this.title);
			int maxWidth = Theme.screenWidth - 20;
			// Other types shorten long titles with an ellipsis; types 15 and 26 keep the full text
			// for the marquee in paint.
			if(this.titleWidth > maxWidth && this.type != 15 && this.type != 26) {
				this.title = ImageUtil.ellipsize(this.title, maxWidth, Theme.normalFont);
			}
		} else {
			// If both bars are selected, the header keeps focus, because its check clears the
			// footer's flag before the footer is tested.
			if(this.headerBar != null) {
				this.viewTop += this.headerBar.height;
				if(this.headerBar.selected) {
					this.focusedItem = this.headerBar;
					if(this.footerBar != null && this.footerBar.selected) {
						this.footerBar.selected = false;
					}
				}
			}

			if(this.footerBar != null) {
				this.viewTop += this.footerBar.height;
				if(this.footerBar.selected) {
					this.focusedItem = this.footerBar;
					if(this.headerBar != null && this.headerBar.selected) {
						this.headerBar.selected = false;
					}
				}
			}
		}

		if(this.viewTop > 0) {
			this.viewTop += 3;
		}

		if(this.rightLabel != null) {
			this.viewBottom -= Theme.itemHeight;
		}

	}

	/**
	 * Lays items out in rows. An item's left is an offset added to the previous item's right edge,
	 * and it wraps 3 px below that item when centred or when it would pass screenWidth - 7.
	 * Example: last at left 0 width 100, new left 5 width 80, screen 240 gives 185 <= 233, so it
	 * stays on the row at left 105.
	 */
	public final void addItem(UiItem item) {
		if(this.items.size() > 0) {
			UiItem last = (UiItem)this.items.lastElement();
			if(last instanceof NavigationItem) {
				((NavigationItem)last).layoutText();
			}
			// The row height used when wrapping comes only from the previous item, not from the
			// tallest item in that row.
			item.top = last.top;
			if(item.centered || last.left + last.width + item.left + item.width > Theme.screenWidth - 4 - 3) {
				item.top += last.height + 3;
			} else {
				item.left += last.left + last.width;
			}
		}

		this.items.addElement(item);
	}

	/**
	 * Adds a tab bar as a list item: style 1, 2 px taller, not selected, tab 0 chosen.
	 */
	public final void addBar(TabBar tabBar) {
		if(tabBar != null) {
			this.computeViewBounds();
			tabBar.style = 1;
			tabBar.height += 2;
			tabBar.selected = false;
			tabBar.setSelected(0);
			this.addItem(tabBar);
			// When the bar fits, shiftItems, which starts at the bar's own index, moves only the
			// bar down so its bottom meets the window height, and it takes the full width.
			// Otherwise it stops 4 px short of the right edge, leaving room for the scrollbar.
			if(tabBar.top + tabBar.height <= this.viewBottom - this.viewTop) {
				this.shiftItems(this.items.size() - 1, this.viewBottom - this.viewTop - (tabBar.top + tabBar.height));
				tabBar.layout(1, Theme.screenWidth);
			} else {
				tabBar.layout(1, Theme.screenWidth - 4);
			}
		}

	}

	/**
	 * The offsets apply after flow placement, so they move the item away from where addItem put
	 * it.
	 */
	public final void addItemOffset(UiItem item, int left, int top) {
		this.addItem(item);
		item.left += left;
		item.top += top;
	}

	/**
	 * A 1 px line image across the full width, pulled 3 px left.
	 */
	public final void addSeparator() {
		this.addItemOffset(new LoadingView(2, new String[]{"/line.png", null, null},
				Theme.screenWidth, 1), -3, 0);
	}

	/**
	 * The new item takes the top of the item it displaces, and that item and everything after it
	 * move down by the new item's height plus the 3 px gap. At index == size it is appended and
	 * keeps its own top; other out-of-range indexes make insertElementAt throw.
	 */
	public final void insertItem(UiItem item, int index) {
		if(index >= 0 && index < this.items.size()) {
			item.top = ((UiItem)this.items.elementAt(index)).top;
		}

		this.items.insertElementAt(item, index);
		this.shiftItems(index + 1, item.height + 3);
	}

	/**
	 * Both fields get separate new vectors, so displayItems stays empty until loadResources. Focus
	 * goes to the footer bar when one exists; otherwise focusedItem and selectedIndex are left as
	 * they were.
	 */
	public final void clearItems() {
		this.displayItems = new Vector();
		this.items = new Vector();
		if(this.footerBar != null) {
			this.selectedIndex = -1;
			this.footerBar.selected = true;
			this.footerBar.highlighted = true;
			this.focusedItem = this.footerBar;
		}

		this.contentHeight = 0;
		this.softKeySlots[0] = null;
		this.softKeySlots[1] = null;
	}

	/**
	 * Moves every item from fromIndex to the end by deltaY, then recomputes contentHeight and
	 * clamps the scroll.
	 */
	public final void shiftItems(int fromIndex, int deltaY) {
		for(int i = this.items.size() - 1; i >= fromIndex; --i) {
			UiItem item = (UiItem)this.items.elementAt(i);
			item.top += deltaY;
		}

		this.updateContentHeight();
	}

	/**
	 * Closes the gap by moving later items up by the removed height plus the 3 px gap. The height
	 * is read from displayItems, while the removal happens in items.
	 */
	public final void removeItem(int index) {
		UiItem item = (UiItem)this.displayItems.elementAt(index);
		int removedHeight = item.height + 3;
		this.items.removeElementAt(index);
		this.shiftItems(index, -removedHeight);
	}

	/**
	 * Null entries leave the current label, so this method can set labels but never clear them.
	 */
	public final void setLabels(String[] labels) {
		if(labels[0] != null) {
			this.leftLabel = labels[0];
		}

		if(labels[1] != null) {
			this.rightLabel = labels[1];
		}

	}

	/**
	 * The offset is clamped, so a value past either end is pulled back into range.
	 */
	public final void setScrollOffset(int offset) {
		this.scrollY = offset;
		this.clampScroll();
	}

	public static int getCursorMemory() {
		return cursorMemory;
	}

	public static void setCursorMemory(int value) {
		cursorMemory = value;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void setLoaded(boolean loaded) {
		PageView.loaded = true;
	}

	public static int getPendingAction() {
		return pendingAction;
	}

	public static void setPendingAction(int action) {
		pendingAction = action;
	}

	public final Vector getItems() {
		return this.items;
	}

	/**
	 * Replaces only items; displayItems keeps the old vector until loadResources.
	 */
	public final void setItems(Vector newItems) {
		this.items = newItems;
	}
}
