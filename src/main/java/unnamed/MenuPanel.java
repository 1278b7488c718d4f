/*
 * Holds the global popup state as static fields and draws it each frame: a modal panel (modes 0 to
 * 4: text, page-number input, month picker, timed notice, scrolling icon list), a bottom strip
 * showing either a moving progress bar or a short toast, and a two-column button selector (mode
 * 5). The show methods fill the fields, and paint, paintProgress and paintDialog render from them.
 * onKey, onPointer and dragScroll change the same fields and call the DialogListener set by the
 * show method when the panel is confirmed or dismissed. Progress fields are written by
 * startProgress and hideProgress and read while painting under progressLock.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//统一管理全局弹出面板(页、内容页、提示、弹出选择框等等)

public final class MenuPanel {
	/**
	 * Set by showPage for every mode but 4, which showContents sets after building its lines;
	 * cleared on confirm or dismiss, by the mode 3 timeout and by clearBusy.
	 */
	private static boolean busy = false; //面板显示中

	/**
	 * While true, paintProgress draws the bar and progress text and skips the toast.
	 */
	private static boolean progressVisible = false;
	/**
	 * A toast is only drawn while no progress is visible, and it hides itself 1500 ms after its
	 * first painted frame.
	 */
	private static boolean toastVisible = false;
	private static String toastText = "";

	/**
	 * Pixel scroll of the list, kept at topIndex times the line height after each key or drag;
	 * paint turns it into the thumb position.
	 */
	private static int scrollPos;//滚动汇总
	/**Allowable mode: 0(just textbox), 1(plus input), 2(plus calander), 3(toast box as normal), 4(list contents with scrolling), 5(button selector dialog)*/
	private static int mode;
	/**
	 * Advances by at most one per painted frame and is pinned to 100 when the 60 s window runs
	 * out.
	 */
	private static int progressPercent;//进度百分比
	private static int progressTarget;//进度目标
	/**
	 * Below this value the percent grows one per frame without checking time.
	 */
	private static int progressRamp;//进度快速增长上限
	private static boolean progressStarted;//进度百分比设置标志
	/**
	 * When set, running out of time only pins the bar at 100 instead of aborting the request.
	 */
	private static boolean progressLoading;
	/**进度开始时间*/
	private static long progressStartTime;
	/**
	 * In mode 1 it holds text with a "/" followed by the page total, which showPage parses into
	 * totalPages.
	 */
	private static String pageText = "";//面板和提示内容文字
	private static String[] textLines = null; //面板文字按最大宽度换行
	/**
	 * A non-null value lets key 6 confirm; rightAction does the same for key 7 dismissing.
	 */
	private static String leftAction = null;
	private static String rightAction = null;
	/**
	 * Passed to the callbacks in every mode; in mode 2 it stays within 20 to 25.
	 */
	private static int calendarOffset; //日历起始月偏移
	private static String progressText; //进度内容文字
	private static Image progressBarImage;//进度条图片
	/**
	 * Width of one bar tile; barOffset wraps at this value so the tiled image always covers the
	 * filled part.
	 */
	private static int barWidth;

	private static int barOffset;//进度滚动条X偏移
	/**
	 * The top screen when showPage ran; its viewBottom bounds list drawing and its needsRedraw is
	 * raised.
	 */
	private static PageView host = null;
	/**
	 * One-element array so InputTextBox and the digit keys write into the same slot.
	 */
	private static String[] inputBuffer = { "" }; //跳转页数缓冲
	private static DialogListener callback;
	/**
	 * Set after a confirm or dismiss; callers read it through isActionDone and reset it with
	 * setActionDone.
	 */
	private static boolean actionDone;

	/** Button selector dialog is shown */
	private static boolean dialogShown = false;
	/**
	 * First entry of ImageUtil.getMonthRange for the current offset; paint deletes characters 6 to
	 * 8 from it, so it needs at least eight characters.
	 */
	private static String dateText;
	/**
	 * Shared by the strip toast and the mode 3 panel; zero means the timer starts on the next
	 * painted frame.
	 */
	private static long toastStartTime = 0;

	/**
	 * Empty array used only as the monitor for progress fields.
	 */
	private static byte[] progressLock = {};

	/**弹出框长宽*/
	private static int dialogWidth, dialogHeight;

	private static int panelHeight;
	/** First visible line of the scrolling list */
	private static int topIndex;
	/** Highlight image for the selected dialog item */
	private static Image selectImage;
	/**
	 * Number of wrapped lines after paint flattens the items, not the number of items; scrollList
	 * and dragScroll rely on a paint having set it.
	 */
	private static int itemCount;
	/**
	 * Absolute screen y of the scrollbar thumb.
	 */
	private static int thumbY;
	private static int thumbHeight;
	/** Wrapped lines of each list item */
	private static String[][] itemLines = null;

	private static Image iconImage;

	/** Corrections for list icon position */
	private static int iconOffsetY;
	/** Flag for drag-down on scroll bar */
	private static boolean dragDown;
	/** Track height of scroll bar */
	private static int trackSpan;

	/** Items in left column */
	private static String[] leftItems = null;
	/** Items in right column */
	private static String[] rightItems = null;
	/** True range for drag&drop */
	private static int dragRange;
	/** Start position for drag&drop */
	private static int dragStartY;
	/** Thumb position at the start of drag&drop */
	private static int dragStartThumbY;
	/** Title of the list panel */
	private static TitleItem header;
	/** Background drawn over the list panel */
	private static Image backgroundImage;
	/** Buttons */
	private static ButtonWidget[] buttons = null;
	/**
	 * Rows of the right column are 0 to count-1, count selects the close button and count+1 the
	 * second button.
	 */
	private static int selectedIndex;
	private static DialogListener dialogCallback;
	/**为空*/
	public static final DialogListener EMPTY_CALLBACK = new EmptyKeyListener();//空回调

	/**
	 * Static members only; never instantiated.
	 */
	private MenuPanel() {}

	/**
	 * Builds the mode 5 selector: the height is the button height plus one row of fontHeight+6 per
	 * right item plus 27, and the width is ten characters plus extraWidth, clamped between room
	 * for two buttons and the screen width minus 10.
	 */
	public static void showDialog(String[] left, String[] right,
			DialogListener callback, int selected, int extraWidth) {

		dialogShown = true;
		mode = 5;
		selectedIndex = selected;
		dialogCallback = callback;
		leftItems = left;
		rightItems = right;

		buttons = new ButtonWidget[2];
		buttons[0] = new ButtonWidget("关闭");
		buttons[1] = new ButtonWidget("不再提示");
		// Both buttons take the second one's width, which the equal spacing in paintDialog and
		// onPointer assumes.
		buttons[0].width = buttons[1].width;

		// Example: button height 30, fontHeight 16, three rows gives 30 + 22*3 + 27 = 123.
		dialogHeight = buttons[0].height
				+ (Theme.fontHeight + 6) * right.length + 27;
		dialogWidth = Theme.charWidth * 10 + extraWidth;

		if (dialogWidth < buttons[0].width * 2 + 9)
			dialogWidth = buttons[0].width * 2 + 9;

		if (dialogWidth > Theme.screenWidth - 10)
			dialogWidth = Theme.screenWidth - 10;
		try {
			Hashtable hashtable = new Hashtable();
			buttons[0].loadImages(0, hashtable);
			buttons[1].loadImages(0, hashtable);

			// The highlight bar is stretched to a full screen width by one row height, then
			// clipped per item in paintItem.
			selectImage = ImageUtil.resizeImage(Image
					.createImage("/select_bar.png"),
					Theme.screenWidth, Theme.fontHeight + 6);

		} catch (Exception ex) {

			ex.printStackTrace();
		}

	}

	/**
	 * Stops any progress strip, then sets mode, actions and callback; label parsing depends on the
	 * mode, and a null label keeps the previous pageText.
	 */
	public static void showPage(int panelMode, String label,
			DialogListener callback, String left,
			String right, int index) {
		stopProgress();

		host = ScreenStack.getInstance().peekTop();

		// A panel already showing was covering the host, so the host is told to repaint before the
		// new one is drawn.
		if (busy)
			host.needsRedraw = true;


		// Restarts the cursor blink cycle used by mode 1.
		blinkStart = 0;//闪烁时初始化开始时间可同步
		calendarOffset = index;
		mode = panelMode;
		leftAction = left;
		rightAction = right;
		MenuPanel.callback = callback;
		// Default height of two text lines plus 40 px of margin; modes 0 and 3 recompute it from
		// the wrapped lines and showContents replaces it.
		panelHeight = (Theme.fontHeight + 2) * 2 + 40;

		if (label != null) {
			pageText = label;

			if ((mode == 0) || (mode == 3)) {
				textLines = ImageUtil.wrapText(pageText,
						Theme.normalFont, Theme.screenWidth - 10);
				// Example: fontHeight 16 and three wrapped lines gives 18*3 + 40 = 94.
				panelHeight = (Theme.fontHeight + 2) * textLines.length
						+ 40;
				// toast timer starting
				toastStartTime = 0;
			} else if (mode == 1) {
				// "12/300" yields 300; a label without "/" is parsed whole, and text that is not
				// an integer makes parseInt throw.
				totalPages = Integer.parseInt(pageText.substring(pageText
						.indexOf("/") + 1));
			} else if (mode == 2) {
				// calendarOffset runs from 20 to 25. Subtracting 20 gives a month offset of 0 to 5
				// for getMonthRange. onKey keeps it within those bounds.
				dateText = ImageUtil.getMonthRange(index - 20)[0];
			}
		}

		// Mode 4 becomes busy only at the end of showContents, once its lines exist.
		if (mode != 4)
			busy = true;
	}

	/**
	 * Upper bound that getInputPage clamps the typed page to.
	 */
	private static int totalPages;

	public static void showContents(String title, String[] items, int height,
			DialogListener confirm, String left,
			String right, int index) {
		// Mode 4 first runs showPage, then adds a header, a list height and a blank image whose
		// height reaches from the screen top to the panel top, so paint can cover that area.
		showPage(4, null, confirm, left, right, index);

		header = new TitleItem(title);
		header.left = 0;
		header.width = Theme.screenWidth;
		itemLines = new String[items.length][];
		panelHeight = height;
		
		// When not even one line fits under the header, the height falls back to two padded lines;
		// for example fontHeight 16, header 30 and height 40 give 19 > 7, so panelHeight becomes
		// 46.
		if (Theme.fontHeight + 3 > panelHeight - header.height - 3) {
			panelHeight = (Theme.fontHeight + 7) * 2;
		}

		/* background image of the list panel */
		backgroundImage = ImageUtil.createBlankImage(Theme.screenHeight
				- panelHeight - Theme.itemHeight + 3, Theme.screenWidth);

		try {
			header.loadImages(-2, new Hashtable());

			// The icon is loaded once and kept until a mode 4 close clears it.
			if (iconImage == null) {
				Image icon = Image.createImage("/icon03.png");
				int target = Theme.normalFont.getHeight();
				int source = icon.getHeight();

				// A smaller icon is centred in the line, for example font 16 and icon 12 give an
				// offset of 2; a taller one is scaled to font height keeping its aspect, so 24x24
				// becomes 16x16.
				if (target >= source) {
					iconOffsetY = (target - source) >> 1;
					iconImage = icon;
				} else {
					iconOffsetY = 0;
					iconImage = ImageUtil.resizeImage(icon,
							icon.getWidth() * target
									/ icon.getHeight(), target);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Lines wrap to the screen width minus 21 px and the icon width, leaving room for the left
		// margin and the scrollbar.
		int width = Theme.screenWidth - 21;

		int availWidth = width - iconImage.getWidth();

		for (int i = 0, max = items.length; i < max; i++) {
			itemLines[i] = ImageUtil.wrapText(items[i],
					Theme.normalFont, availWidth);
		}
		busy = true;
	}

	/**
	 * Text that fits the strip between its side margins and half a character more becomes a strip
	 * toast; for a 240 px screen with 12 px characters that is 240 - 58 - 6 = 176 px. Longer text
	 * opens a mode 3 panel instead.
	 */
	public static void showToast(String text) {
		if (Theme.normalFont.stringWidth(text) <= Theme.screenWidth
				- (Theme.charWidth * 2 + 5) * 2 - (Theme.charWidth >> 1)) {
			stopProgress();//展示提示停止进度显示
			toastVisible = true;
			toastText = text;
			toastStartTime = 0;
		} else {
			showPage(3, text, null, null, null, 0);
		}
	}

	/**
	 * Hiding the progress also clears the canvas flag that showLoading raised.
	 */
	private static void stopProgress() {
		if (progressVisible) {
			MainCanvas.getInstance().menuPending = false;
			hideProgress(false);
		}
	}

	/**
	 * Restarts the 60 s window and updates text, target and ramp.
	 */
	public static void startProgress(String text, int current, int target,
			int ramp, boolean started) {
		loadProgressImage();

		synchronized (progressLock) {
			progressStartTime = System.currentTimeMillis();
			blinkStart = 0;//闪烁时初始化开始时间可同步
			progressText = text;
			progressVisible = true;

			// The percent never moves back except to restart: it takes current when larger, or
			// when current is 0 and the previous run's ramp, still unchanged here, was non-zero.
			// With percent 70 and current 30 it stays 70.
			if ((progressRamp != 0 && current == 0)||(current > progressPercent)){
				progressPercent = current;
				barOffset = 0;
			}
			progressTarget = target;
			progressRamp = ramp;
			progressStarted = started;
		}
	}

	/**
	 * The bar image is resized to the strip height and tiled to the strip width plus one tile, so
	 * shifting it by up to barWidth still fills the strip.
	 */
	private static void loadProgressImage() {
		if (progressBarImage == null) {
			try {
				Image bar = Image.createImage("/scroll_task_bar.png");
				barWidth = bar.getWidth();
				progressBarImage = ImageUtil.tileImage(ImageUtil.resizeImage(bar,
						barWidth, Theme.itemHeight - 4),
						Theme.screenWidth - (Theme.charWidth * 2 + 5) * 2
								+ barWidth, Theme.itemHeight - 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Start to count.
	 */
	public static void showLoading() {
		// Fixed loading run: ramp to 50 quickly, then climb toward 100 paced by the 60 s window.
		loadProgressImage();
		blinkStart = 0;//闪烁时初始化开始时间可同步
		progressText = "加载中";
		progressStartTime = System.currentTimeMillis();
		progressPercent = 0;
		barOffset = 0;
		progressTarget = 100;
		progressRamp = 50;
		progressStarted = progressVisible = true;
		progressLoading = true;

		MainCanvas.getInstance().menuPending = true;
	}

	private static long blinkStart;

	//加载progress过程中背景增强
	public static void paintProgress(Graphics g) {
		// The strip sits above the bottom item row, inset 2*charWidth+5 px on each side.
		int x = Theme.charWidth * 2 + 5;
		int y = Theme.screenHeight - Theme.itemHeight + 3 + 1;
		int width = Theme.screenWidth - (x << 1);
		int height = Theme.itemHeight - 2 - 3;

		//设置背景
		g.setColor(Theme.subtextColor);
		g.fillRect(x, y, width, height);

		if (progressVisible) {
			// timeLeft is the time left, in ms, of a 60 s window from progressStartTime.
			// touchProgress can push that window forward.
			int timeLeft = (int) (60000 - System.currentTimeMillis()
					+ progressStartTime);

			if (timeLeft < 0) {
				// timed out
				if ((progressPercent == 100) && (!progressLoading)) {
					// release request
					MainCanvas canvas = MainCanvas.getInstance();
					// Runs only when the window is over and the percent was already 100, so the
					// frame that first pins it to 100 does not abort; showToast then hides the
					// progress through stopProgress.
					RequestQueue.abortCurrent();
					RequestQueue.mergeIfDuplicate(null);
					canvas.currentScreen.handleKey(21);
					canvas.dialogOpen = false;
					canvas.menuPending = false;
					MenuPanel.showToast("网络忙,稍后再试");
				}
				progressPercent = 100;
			} else if ((progressPercent < progressRamp)
					|| ((progressPercent < progressTarget) && ((progressTarget - progressPercent)
							* 60000L > (progressTarget - progressRamp) * timeLeft))) {
				// Between ramp and target the bar advances only while the part left to fill
				// exceeds the part of time left: with target 100, ramp 50 and 30000 ms left,
				// (100-p)*60000 > 50*30000 holds while p < 75.
				++progressPercent;
			}

			// Example: width 176 at 50% puts the filled edge 88 px right of x.
			int filledX = x + (width * progressPercent) / 100;

			//背景覆盖填充
			g.setClip(x, y, filledX - x, height);
			// The image's right edge sits barOffset px past the filled edge and is clipped to the
			// filled part, so moving it one pixel per frame makes the stripes move.
			g.drawImage(progressBarImage, filledX + barOffset, y,
					Graphics.RIGHT | Graphics.TOP);
			barOffset++;

			if (barOffset >= barWidth) {
				barOffset = 0;
			}

			g.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
		}

		g.setColor(0);
		g.drawRect(x, y, width - 1, height - 1);
		// Centres the text line vertically in the strip.
		y += (height - Theme.fontHeight) >> 1;
		g.setFont(Theme.normalFont);

		if (progressVisible) {
			// Done under the lock because hideProgress nulls progressText under the same lock.
			synchronized (progressLock) {
				g.setColor(Theme.titleBg);//文字颜色

				if (progressText != null)
					g.drawString(progressText, Theme.screenWidth >> 1, y,
							Graphics.TOP | Graphics.HCENTER);
			}
		} else if (toastVisible) {
			// Starting the clock on the first painted frame makes the 1500 ms count visible time.
			if (toastStartTime == 0) {
				toastStartTime = System.currentTimeMillis();
			}
			g.setColor(Theme.itemColor);
			g.drawString(toastText, Theme.screenWidth >> 1, y,
					Graphics.TOP | Graphics.HCENTER);

			if (System.currentTimeMillis() - toastStartTime > 1500) {
				toastVisible = false;
				toastStartTime = 0;
			}
		}
	}

	/**
	 * Does nothing until showDialog has run or after release; the box is centred on screen.
	 */
	public static void paintDialog(Graphics g) {
		if (buttons == null)
			return;

		// Shift binds looser than minus, so this is (screenHeight - dialogHeight) / 2.
		int y = Theme.screenHeight - dialogHeight >> 1;
		int x = Theme.screenWidth - dialogWidth >> 1;

		/* background */
		g.setColor(0xdce7f2); // #DCE7F2
		g.fillRect(x, y, dialogWidth, dialogHeight);
		/* border */
		g.setColor(0x6fa2c2); // #6FA2C2
		g.drawRect(x, y, dialogWidth - 1, dialogHeight - 1);

		y += 12;

		// Left labels take six characters and the right ones four; example dialogWidth 140 and
		// charWidth 12 give (140-72-48)/3 = 6 px gaps.
		int colSize = Theme.charWidth * 6;
		int eachWidth = Theme.charWidth * 4;
		int offsetColumn = (dialogWidth - colSize - eachWidth) / 3;

		// If the gaps would be under 3 px the right column narrows to two characters; width 120
		// gives gaps of (120-96)/3 = 8.
		if (offsetColumn < 3) {
			eachWidth = (Theme.charWidth << 1);
			offsetColumn = (dialogWidth - colSize - eachWidth) / 3;
		}

		int displayHeight = Theme.fontHeight + 6;
		int count = rightItems.length;

		for (int i = 0; i < count; i++) {// paint each item
			paintItem(g, leftItems[i], false, x + offsetColumn, y
					+ displayHeight * i, false, eachWidth);
			paintItem(g, rightItems[i], true, x + (offsetColumn << 1)
					+ colSize, y + displayHeight * i,
					i == selectedIndex, eachWidth);
		}

		y += 3 + displayHeight * count;
		buttons[0].setSelected(false);
		buttons[1].setSelected(false);

		// Only the values count and count+1 highlight a button.
		if (selectedIndex - count == 0 || selectedIndex - count == 1)
			buttons[selectedIndex - count].setSelected(true);

		// Spreads the two equal buttons with three equal gaps.
		offsetColumn = (dialogWidth - (buttons[0].width << 1)) / 3;
		buttons[0].paint(g, x + offsetColumn, y);
		buttons[1].paint(g, x + (offsetColumn << 1) + buttons[0].width,
				y);

	}

	/**
	 * Left column text is black and left-aligned; right column text is centred for a two-character
	 * label inside width, and the selected item also gets the clipped highlight, a border and
	 * white text.
	 */
	private static void paintItem(Graphics g, String label, boolean isRight,
			int offset, int top, boolean isSelected, int width) {
		g.setFont(Theme.normalFont);

		int height = Theme.fontHeight + 6;

		if (isSelected) {

			g.setClip(offset, top, width - 1, height);
			g.drawImage(selectImage, offset, top, Graphics.LEFT
					| Graphics.TOP);

			g.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);

			g.setColor(0x649ec4);
			g.drawRect(offset - 1, top, width, height - 1);

			g.setColor(0xffffff);
			// Means (width - 2*charWidth) / 2 because the shift applies last.
			offset += width - (Theme.charWidth << 1) >> 1;

		} else {

			if (isRight) {
				g.setColor(0x004293);
				offset += width - (Theme.charWidth << 1) >> 1;
			} else
				g.setColor(0x000000);

		}

		g.drawString(label, offset, top + 3, Graphics.LEFT | Graphics.TOP);

	}

	public static void paint(Graphics g) {

		// The panel top is panelHeight above the bottom item row; mode 3 sits only 2 px from the
		// screen bottom and mode 4 overlaps the row by 3 px.
		int offset = Theme.screenHeight - panelHeight;

		if (mode == 4)
			g.setColor(0xdce7f2);
		else
			g.setColor(Theme.dividerColor);

		if (mode == 3)
			offset -= 2;
		else if (mode == 4)
			offset -= Theme.itemHeight - 3;
		else
			offset -= Theme.itemHeight;

		// The list panel is a plain rectangle; all other modes get a bordered rounded box.
		if (mode == 4) {
			g.fillRect(0, offset, Theme.screenWidth, panelHeight);
		} else {
			g.fillRoundRect(1, offset, Theme.screenWidth - 2,
					panelHeight + 2, 15, 15);
			g.setColor(Theme.scrollColor);// 弹出框边框颜色
			g.drawRoundRect(1, offset, Theme.screenWidth - 3,
					panelHeight + 1, 15, 15);
		}

		g.setFont(Theme.normalFont);
		offset += 20;

		if (mode == 0 || mode == 3) {
			int visibleCount = textLines.length;
			// The mode 3 panel closes itself once 3000 ms have passed since its first painted
			// frame.
			if (mode == 3) { //提示3秒自动消失
				if (toastStartTime == 0) {
					toastStartTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - toastStartTime > 3000) {
					busy = false;
					toastStartTime = 0;
				}
			}
			g.setColor(Theme.fgColor);//提示文字颜色
			for (int i = 0; i < visibleCount; i++) {//可显示多行
				g.drawString(textLines[i], Theme.screenWidth >> 1, offset
						+ (Theme.fontHeight + 2) * i, Graphics.TOP
						| Graphics.HCENTER);
			}
		} else if (mode == 1) {

			String cursor = "";

			// 800 ms blink cycle: the cursor shows during the second 400 ms.
			if (blinkStart == 0)
				blinkStart = System.currentTimeMillis();
			else if (System.currentTimeMillis() - blinkStart > 800)
				blinkStart = System.currentTimeMillis();
			else if (System.currentTimeMillis() - blinkStart > 400)
				cursor = "|";

			g.setColor(Theme.itemColorDim);
			String label = pageText;

			// A slash after the first character is redrawn with spaces and the parsed total, so
			// "12/300" becomes "12  /  300".
			int slash;
			/*StringBuffer 字符串缓冲*/
			if ((slash = label.indexOf("/")) > 0)
				label = new StringBuffer(label.substring(0, slash))
						.append("  /  ").append(totalPages).toString();

			g.drawString(label, Theme.screenWidth >> 1, offset - 6,
					Graphics.TOP | Graphics.HCENTER);

			// The input box is three characters wide starting just left of centre, with the prompt
			// right-aligned before it and "页" after it.
			int x = (Theme.screenWidth - Theme.charWidth) >> 1;

			offset += Theme.fontHeight;
			g.drawString("跳转到", x - Theme.normalFont.stringWidth("跳转到")
					- 1, offset, Graphics.LEFT | Graphics.TOP);
			g.drawRect(x, offset - 1, Theme.charWidth * 3,
					Theme.fontHeight + 1);

			// getInputPage clamps the buffer and sets rightAction on every frame.
			g.drawString(getInputPage() + cursor, x + 1, offset, Graphics.LEFT
					| Graphics.TOP);

			g.drawString("页", x + Theme.charWidth * 3 + 2, offset,
					Graphics.LEFT | Graphics.TOP);
		} else if (mode == 2) {

			g.setColor(Theme.fgColor); //日期字体颜色
			g.drawString(pageText, Theme.screenWidth >> 1, offset - 6,
					Graphics.TOP | Graphics.HCENTER);
			offset += Theme.fontHeight;

			int dateWidth = Theme.charWidth * 6;

			g
					.setColor(Theme.borderColor);
			g.drawRect((Theme.screenWidth - dateWidth) >> 1, offset - 1,
					dateWidth, Theme.fontHeight + 4);

			g.setColor(Theme.fgColor);
			// Keeps the first six characters, inserts 年 after the fourth and appends 月.
			g.drawString(new StringBuffer(dateText).delete(6, 8)
					.insert(4, "年").append("月").toString(), Theme.screenWidth >> 1,
					offset + 1, Graphics.TOP | Graphics.HCENTER);

			// Each arrow is six vertical lines shrinking by two pixels, forming a triangle; the
			// left one hides at offset 25 and the right one at 20, matching the limits in onKey.
			int height = offset + (Theme.fontHeight >> 1) - 3;

			g.setColor(Theme.borderColor);

			if (calendarOffset != 25) {
				offset = ((Theme.screenWidth - dateWidth) >> 1) - 2;
				for (int i = 0; i < 6; i++) {
					g.drawLine(offset - i, height + i, offset - i, height + 10
							- i);
				}
			}

			if (calendarOffset != 20) {
				offset = ((Theme.screenWidth + dateWidth) >> 1) + 2;
				for (int i = 0; i < 6; i++) {
					g.drawLine(offset + i, height + i, offset + i, height + 10
							- i);
				}
			}
		} else if (mode == 4) { // long list with icons
			// back to the panel top and draw the title
			offset -= 20;
			int height = panelHeight;

			if (header != null) {
				header.paint(g, 0, offset);
				offset += header.height;
				height -= header.height;
			}

			int count = itemLines.length;
			// Flattens all wrapped lines every frame, marking each item's first line with a prefix
			// so the draw loop knows where an icon goes.
			Vector allLines = new Vector();
			for (int i = 0; i < count; i++) {
				String[] lines = itemLines[i];
				int each = lines.length;
				for (int j = 0; j < each; j++) {
					String text = lines[j];
					if (j == 0) {
						text = new StringBuffer().append("icon03").append(text)
								.toString();
					}
					allLines.addElement(text);
				}
			}

			itemCount = allLines.size();
			int displayHeight = 3 + Theme.fontHeight;
			// One line is fontHeight+3 px plus 3 px of padding at the end.
			int totalHeight = itemCount * displayHeight + 3;

			if (totalHeight > height) { // need scroll
				// Thumb length is proportional to the visible share: height 200 and total 500 give
				// 80, with a 120 px track and 300 px of scroll range.
				thumbHeight = height * height / totalHeight;
				int x = Theme.screenWidth;
				trackSpan = height - thumbHeight;
				dragRange = totalHeight - height;

				// The thumb follows scrollPos but snaps flush to the track ends at the first and
				// last scroll positions.
				thumbY = (height * scrollPos / totalHeight + offset);

				if (topIndex == 0)
					thumbY = offset;
				else if (topIndex == itemCount
						- ((height - 3) / displayHeight))
					thumbY = offset + (height - thumbHeight);

				g.setColor(Theme.hintColor);
				g.fillRect(x - 4, offset, 4, height);
				if (dragDown)
					g.setColor(Theme.separatorColor);
				else
					g.setColor(Theme.menuBg);

				g.fillRect(x - 3, thumbY, 3, thumbHeight);
			}

			// Covers the area above the panel after the scrollbar is drawn.
			if (backgroundImage != null)
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);

			int row = 0;
			g.setColor(Theme.fgColor);
			int x = 7;
			g.setFont(Theme.normalFont);

			for (int i = topIndex; i < itemCount; i++) {
				// Only lines whose bottom stays above the host's viewBottom are drawn. row
				// counts drawn rows, not list indexes.
				if ((offset + displayHeight * (row + 1)) <= host.viewBottom) {
					String line = (String) allLines.elementAt(i);
					x = 7;

					String prefix = "";
					if (line.length() > 6)
						prefix = line.substring(0, 6);

					if ("icon03".equals(prefix)) {
						line = line.substring(6);
						g.drawImage(iconImage, 7, offset + 3 + iconOffsetY
								+ displayHeight * (row), Graphics.TOP
								| Graphics.LEFT);
						x += iconImage.getWidth() + 3;
					}
					g.drawString(line, x, offset + 3 + displayHeight
							* (row), Graphics.TOP | Graphics.LEFT);
					row++;
				}
			}
			// Keeps the host repainting while the list is up.
			host.needsRedraw = true;
		}
	}

	/**
	 * Keys 1 to 4 scroll a scrollable list or move the selector and month; 5 activates; 8 to 17
	 * type digits; 6, 7 and 18 confirm, dismiss or delete.
	 */
	public static void onKey(int key) {

		switch (key) {
		case 1:
			// dragRange is non-zero only after paint found the list taller than the panel.
			if (mode == 4 && dragRange != 0) {
				scrollList(key);
				return;
			}
			if (dialogShown) {
				if (selectedIndex > 0)
					selectedIndex--;
				return;
			}

			break;

		case 2: // down
			if (mode == 4 && dragRange != 0) {
				scrollList(key);
				return;
			}
			if (dialogShown) {
				// Allows two steps past the last row, onto the two buttons.
				if (selectedIndex < rightItems.length + 1) {
					selectedIndex++;
				}
				return;
			}

			break;

		case 3: // page up
			if (mode == 4 && dragRange != 0) {
				scrollList(key);
				return;
			}
			// Page up moves the month offset toward 25 and page down toward 20, refreshing
			// dateText each time.
			if (mode == 2 && calendarOffset != 25) {
				calendarOffset++;
				dateText = ImageUtil.getMonthRange(calendarOffset - 20)[0];
				return;
			}

			break;

		case 4: // page down
			if (mode == 4 && dragRange != 0) {
				scrollList(key);
				return;
			}
			if (mode == 2 && calendarOffset != 20) {
				calendarOffset--;
				dateText = ImageUtil.getMonthRange(calendarOffset - 20)[0];
				return;
			}

			break;
		case 5:// mid selection
			// In mode 1 it opens a text box that writes the typed page into inputBuffer; in the
			// selector it reports the selected index to onCancel.
			if (mode == 1) { // page input
				MReadMIDlet.switchScreen(new InputTextBox("输入页数",
						inputBuffer, 0, 5, 2, null));
			} else if ((dialogShown))
				dialogCallback.onCancel(selectedIndex);
			return;

		case 8:// key 0
		case 9:// key 1
		case 10:// key 2
		case 11:// key 3
		case 12:// key 4
		case 13:// key 5
		case 14:// key 6
		case 15:// key 7
		case 16:// key 8
		case 17:// key 9
			// The digit is key minus 8, so key 11 appends "3"; ignored outside mode 1.
			if (mode == 1)
				inputBuffer[0] = new StringBuffer(inputBuffer[0]).append(
						key - 8).toString();
			return;
		case 6:
		case 7:
		case 18:
	
			// Mode 3 panels ignore these keys and close only by timeout.
			if (callback != null && mode != 3) {
				// In mode 1 with typed text, keys 7 and 18 delete the last digit instead of
				// closing; key 18 does nothing otherwise.
				if (key != 6 && mode == 1 && inputBuffer[0].length() > 0) {
					inputBuffer[0] = inputBuffer[0].substring(0,
							inputBuffer[0].length() - 1);
				}else if (((key == 6) && (leftAction != null))
						|| ((key == 7) && (rightAction != null))) {
					busy = false;
					if (key == 6) {
						textLines = null;
						callback.onConfirm(calendarOffset);
						inputBuffer[0] = "";
					} else {
						callback.onDismiss(calendarOffset);
					}

					// Closing a list frees its header and images, so the next showContents reloads
					// the icon.
					if ((mode == 4) && (header != null)) {
						header.unload();
						iconImage = null;
						backgroundImage = null;
					}
					actionDone = true;
				}
			}

		}
	}

	/* scroll item list with keyboard */
	private static void scrollList(int key) {
		// Keeps topIndex between 0 and itemCount - visibleLines, with a page move of visibleLines.
		int displayHeight = 3 + Theme.fontHeight;
		int listHeight = panelHeight - header.height - 3;
		int visibleLines = listHeight / displayHeight;
		int offset = visibleLines;

		switch (key) {
		case 1: // up
			if (topIndex > 0) {
				topIndex--;
				scrollPos -= displayHeight;
			}
			break;
		case 2: // down
			if (topIndex < (itemCount - visibleLines)) {
				topIndex++;
				scrollPos += displayHeight;
			}
			break;
		case 3: // page up
			// Example: topIndex 3 and 8 visible lines go to -5, so only 3 lines are scrolled and
			// topIndex becomes 0.
			if (topIndex > 0) {
				topIndex -= offset;
				if (topIndex < 0) {
					offset += topIndex;
					topIndex = 0;
				}
				scrollPos -= offset * displayHeight;
			}
			break;
		case 4: // page down
			// Example: 20 lines, 8 visible, topIndex 10 steps to 18 and is clamped to 12.
			if (topIndex < (itemCount - visibleLines)) {
				topIndex += offset;

				if (topIndex > (itemCount - visibleLines)) {
					offset = itemCount - topIndex;
					topIndex = itemCount - visibleLines;
				}

				scrollPos += offset * displayHeight;
			}
			break;
		}

		// At either end scrollPos is reset exactly, whatever the page arithmetic added.
		if (topIndex == itemCount - visibleLines) {
			scrollPos = topIndex * displayHeight;
		} else if (topIndex == 0) {
			scrollPos = 0;
		}
	}

	/**
	 * Empty text offers "取消"; otherwise the page is clamped to 1..totalPages and written back, so
	 * "0" becomes "1" and "999" becomes "300" with 300 pages, and "清除" is offered.
	 */
	public static String getInputPage() {
		rightAction = "取消";
		if (inputBuffer[0] != null && inputBuffer[0].trim().length() > 0) {
			// parseInt throws on text that is not an integer.
			int page = Math.max(1, Integer.parseInt(inputBuffer[0].trim()));
			page = Math.min(page, totalPages);

			inputBuffer[0] = String.valueOf(page);
			rightAction = "清除";
		} else
			inputBuffer[0] = "";

		return inputBuffer[0];
	}

	/**
	 * Hit areas repeat the geometry paint uses; every path returns -101.
	 */
	public static int onPointer(int x, int y) {
		int offset = Theme.screenHeight - Theme.itemHeight - panelHeight;
		offset += 20;

		if (mode == 1) {
			if (x >= (Theme.screenWidth - Theme.charWidth >> 1)
					&& x <= (Theme.screenWidth - Theme.charWidth >> 1)
							+ Theme.charWidth * 3
					&& y >= (offset + Theme.fontHeight)
					&& y <= (offset + (Theme.fontHeight << 1))) {
				onKey(5);
			}
		} else if (mode == 2) {
			// Taps left of centre act like key 3 and right of centre like key 4, within the middle
			// three quarters of the width.
			if (y >= offset && y <= Theme.screenHeight - Theme.itemHeight) {
				if (x >= Theme.screenWidth >> 3
						&& x <= (Theme.screenWidth >> 1) - (Theme.charWidth << 1)) {
					onKey(3);
				} else if (x >= (Theme.screenWidth >> 1)
						+ (Theme.charWidth << 1)
						&& x <= Theme.screenWidth - (Theme.screenWidth >> 3)) {
					onKey(4);
				}
			}
		} else if (mode == 4) {
			// A press on the 4 px scrollbar means the thumb is dragged; elsewhere the content is
			// dragged.
			if (x >= Theme.screenWidth - 4 && x <= Theme.screenWidth) {
				dragDown = true;
			}

			// A drag only starts from inside the list area. dragStartY 0 means no drag is active.
			// Each move places the thumb from where it stood at the press.
			if (y < host.viewBottom && y > host.viewBottom - panelHeight - header.height)
				dragStartY = y;
			else
				dragStartY = 0;
			dragStartThumbY = thumbY;
		} else if (dialogShown) {
			// Right column position assumes four-character items; it matches paintDialog when the
			// column was not narrowed.
			int left = (Theme.screenWidth - dialogWidth >> 1)
					+ Theme.charWidth * 6 + ((dialogWidth - Theme.charWidth * 10) / 3 << 1);
			int top = (Theme.screenHeight - dialogHeight >> 1) + 12;

			int count = rightItems.length;
			int displayHeight = Theme.fontHeight + 6;

			for (int i = 0; i < count; i++) {
				if (y > top + displayHeight * i
						&& y < top + displayHeight * (i + 1) && x > left
						&& x < left + (Theme.charWidth << 2)) {
					selectedIndex = i;
					onKey(5);

				}
			}

			top += 3 + displayHeight * count;

			if (y > top && y < top + buttons[0].height) {
				int buttonGap = (dialogWidth - (buttons[0].width << 1)) / 3;
				left = (Theme.screenWidth - dialogWidth >> 1) + buttonGap;

				if (x >= left && x <= left + buttons[0].width) {
					selectedIndex = count;

					onKey(5);

				} else if (x > left + buttons[0].width + buttonGap
						&& x < left + (buttons[0].width << 1) + buttonGap) {
					selectedIndex = count + 1;

					onKey(5);
				}
			}
		}
		return -101;
	}

	/**
	 * Moves the thumb from its pressed position by the finger movement scaled by track over list
	 * height, then derives topIndex and scrollPos.
	 */
	public static void dragScroll(int y) {
		/* 1 pointer for drag field */
		if (mode == 4 && dragStartY != 0 && dragRange != 0
				&& y >= Theme.screenHeight - panelHeight
				&& y <= Theme.screenHeight) {

			// Example: list height 170, thumb 68 and a 50 px move give 102*50/170 = 30.
			int delta = (panelHeight - header.height - thumbHeight)
					* (y - dragStartY) / (panelHeight - header.height);

			if (dragDown)
				thumbY = dragStartThumbY + delta;
			else
				thumbY = dragStartThumbY - delta;

			// Keeps the thumb on the track above the host's viewBottom.
			thumbY = Math.max(thumbY, host.viewBottom - panelHeight);
			thumbY = Math.min(thumbY, host.viewBottom - thumbHeight);

			// Top of the track in screen coordinates.
			int trackTop = Theme.screenHeight - panelHeight
					+ header.height - Theme.itemHeight;
			int displayHeight = Theme.fontHeight + 3;
			// Dividing by the thumb pixels per line (displayHeight * trackSpan / dragRange) gives
			// the top line. A remainder over 3 px rounds up.
			topIndex = (thumbY - trackTop) * dragRange / (displayHeight * trackSpan);

			if ((thumbY - trackTop) * dragRange % (displayHeight * trackSpan) > 3 * dragRange)
				topIndex++;

			int listHeight = panelHeight - header.height - 3;
			int visibleLines = listHeight / displayHeight;

			// Clamps to the same range scrollList keeps.
			if (topIndex >= itemCount - visibleLines) {
				topIndex = itemCount - visibleLines;
			} else if (topIndex < 0)
				topIndex = 0;

			/* update scrolling position */
			scrollPos = topIndex * displayHeight;
		}
	}

	public static boolean isBusy() {
		return busy;
	}

	/**
	 * Always clears busy, whatever argument is passed.
	 */
	public static void clearBusy(boolean bussy) {
		busy = false;
	}

	public static boolean isProgressStarted() {
		return progressStarted;
	}

	/**
	 * Pushes the 60 s window forward to the given time, but only while progress shows and the
	 * window has not already run out.
	 */
	public static void touchProgress(long currentTimeMillis) {
		if ((System.currentTimeMillis() - progressStartTime) >= 60000)
			return;
		if (progressVisible)
			progressStartTime = currentTimeMillis;
	}

	public static boolean isProgressVisible() {
		return progressVisible;
	}

	/**
	 * Resets every progress field under the lock so painting never sees half-cleared state.
	 */
	public static void hideProgress(boolean cert) {
		synchronized (progressLock) {
			progressVisible = false;
			progressLoading = false;
			progressPercent = 0;
			progressText = null;
			progressStarted = false;
		}
	}

	public static void hideToast(boolean cert) {
		toastVisible = false;
	}

	public static boolean isToastVisible() {
		return toastVisible;
	}

	public static void releaseDrag(boolean b) {
		dragDown = false;
	}

	public static void clearLoading(boolean b) {
		progressLoading = false;
	}

	public static void setDialogShown(boolean shown) {
		dialogShown = shown;
	}

	public static int getMode() {
	return mode;
}

	public static String getLeftAction() {
		return leftAction;
	}

	public static String getRightAction() {
		return rightAction;
	}

	public static boolean isLoading() {
		return progressLoading;
	}

	public static boolean isDialogShown() {
		return dialogShown;
	}

	public static void setActionDone(boolean b) {
		actionDone = b;
	}

	/**
	 * Tears down the selector; expects showDialog to have run, since buttons is walked without a
	 * null check.
	 */
	public static void release() {
		// helps to release objects
		rightItems = null;
		leftItems = null;

		for (int i = buttons.length - 1; i >= 0; i--) {
			buttons[i].unload();
			buttons[i] = null;
		}

		buttons = null;
		dialogCallback = null;
		selectImage = null;
		dialogShown = false;
	}

	public static boolean isActionDone() {
		return actionDone;
	}

	/**
	 * Drops the host and callback; paint in mode 4 and onPointer use host, so call this only once
	 * the panel is closed.
	 */
	public static void clearRefs() {
		host = null;
		callback = null;
	}
}
