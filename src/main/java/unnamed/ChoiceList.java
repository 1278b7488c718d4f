/*
 * A drop-down selector: paint draws a closed box with the committed label and an arrow button, and
 * drawList, which the owning PageView has to call, draws the opened list and an optional detail
 * popup. Key 5 or a tap opens the list, saving the owner's scrollY and contentHeight and perhaps
 * changing them so the rows fit. Keys move a highlight with wraparound, and pointer press, drag
 * and release scroll the list, drag its thumb or pick a row. Closing restores the saved owner
 * values, and a changed choice writes its value into labels at valueIndex and calls fire.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends UiItem implements IntCombiner {

	/**
	 * Each row holds the display text at index 0 and the value written to labels at index 1.
	 */
	private String[][] items;

	/**
	 * While the list is open this highlighted row can differ from selectedText, which holds the
	 * committed label until a commit.
	 */
	private int selectedIndex;

	private String selectedText;

	public PageView owner;

	/**
	 * scrollOffset is the first drawn row and visibleCount the number drawn; the two saved fields
	 * keep the owner's values from before opening.
	 */
	private int scrollOffset, visibleCount, savedScrollY, savedContentHeight, itemWidth;

	public boolean expanded;

	private int dragStartY;

	private int dragStartOffset;

	public boolean dragging;

	private int itemCount;

	private boolean thumbDrag;

	private boolean thumbGrabbed;

	private int scrollTrackLength;

	private int thumbHeight;

	private String[][] details;

	/**
	 * -1 means the popup is not timed, 0 means start timing at the next drawList, and any other
	 * value is the start time in milliseconds.
	 */
	private long showStartTime = -1;

	private boolean showingDetails = false;

	private int popupWidth;

	private int popupHeight;

	public boolean pressed;

	private int valueIndex;

	private boolean scrolling;

	public boolean itemClicked;

	/**
	 * Screen y of the first list row, one pixel below the closed box.
	 */
	private int listTop;

	/**
	 * With longestItemLength 5, charWidth 6 and fontHeight 12, itemWidth is 36, height 18 and
	 * width 54. If no row's value equals defaultValue, selectedIndex stays 0.
	 */
	public ChoiceList(String[][] items, String defaultValue,
			int valueIndex, int longestItemLength) {
		focusable = true;
		this.items = items;
		this.valueIndex = valueIndex;
		this.itemCount = items.length;
		this.visibleCount = itemCount;
		if (defaultValue != null) {
			for (int i = 0; i < itemCount; i++) {
				if (defaultValue.equals(items[i][1])) {
					selectedIndex = i;
					break;
				}
			}
		} else {
			selectedIndex = 0;
		}
		selectedText = items[selectedIndex][0];
		itemWidth = Theme.charWidth * (longestItemLength + 1);
		height = Theme.fontHeight + 6;
		// The arrow button is a square of side height to the right of the text area.
		width = itemWidth + height;
	}

	public final void paint(Graphics g, int x, int y) {
		dirty = false;

		g.setFont(Theme.normalFont);
		g.setColor(0xffffff);
		if (selected) {
			g.setColor(0xc6e0f9);
		}
		g.fillRect(x, y, itemWidth, height);
		g.setColor(0x89b1da);
		g.fillRect(x + itemWidth, y, height, height);
		g.setColor(0xffffff);

		// Draws a downward triangle seven rows tall, 13 pixels wide at the top and one at the tip,
		// centred in the button; with height 18 the rows run from y+5 to y+11.
		int dx = height >> 1;
		int dy = (height - 7) >> 1;

		dy = y + dy;
		for (int i = 6; i >= 0; i--) {
			g.drawLine(x + itemWidth + dx - i, dy, x + itemWidth + dx + i, dy);
			dy++;
		}

		g.setColor(0xa3a3a3);
		if (selected) {
			g.setColor(0xa3a3a3);
		}
		g.drawRect(x - 1, y, itemWidth, height - 1);
		g.drawRect(x - 1, y, width + 1, height - 1);

		g.setColor(0x000000);

		if (selectedText == null) {
			selectedText = items[selectedIndex][0];
		}
		g.drawString(selectedText, x + (itemWidth >> 1), y + 3,
				Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The list is drawn at the x position held in left and at listTop, which was computed when the
	 * list opened.
	 */
	public final void drawList(Graphics g) {
		if (expanded) {
			g.setFont(Theme.normalFont);

			g.setColor(0xc6e0f9);
			int x = left - 1;
			int y = listTop;
			g.fillRect(x, y, itemWidth, visibleCount * height);
			// Draws only the rows from scrollOffset up to but not including scrollOffset +
			// visibleCount.
			for (int i = scrollOffset; i < (visibleCount + scrollOffset); i++) {
				if (selectedIndex == i) {
					g.setColor(Theme.linkColor);
					g.fillRect(x + 1, y + (i - scrollOffset) * height,
							itemWidth - 1, height);
					g.setColor(Theme.selectedBg);
				} else {
					g.setColor(0);
				}
				g.drawString(items[i][0], x + (itemWidth >> 1),
						y + height * (i - scrollOffset) + 3, Graphics.HCENTER
								| Graphics.TOP);
			}

			g.setColor(0xa3a3a3);
			// The scrollbar shows only when the list is cut short. With 20 items, 5 visible and
			// height 18, the track is 90, the thumb 22, and offset 15 puts its top 67 pixels down.
			if (visibleCount < itemCount) {
				g.drawRect(x, y, itemWidth, visibleCount * height);
				g.setColor(0xd0d0d0);
				g
						.fillRect(x + itemWidth - 4, y + 1, 4,
								scrollTrackLength - 1);

				if (scrolling || thumbGrabbed) {
					g.setColor(0x629fca);
				} else {
					g.setColor(0xababab);
				}
				g.fillRect(x + itemWidth - 4, y + 1 + (scrollOffset * scrollTrackLength)
						/ itemCount, 4, thumbHeight);
			} else {
				g.drawRect(x, y, itemWidth, visibleCount * height);
			}
		}

		// The popup draws during the 3000 ms after showStartTime and keeps the owner redrawing so
		// it can time out.
		if (showingDetails) {
			int x = left - 1;
			int y = top + owner.scrollY;
			owner.needsRedraw = true;
			boolean below = false;
			if (showStartTime == 0) {
				showStartTime = System.currentTimeMillis();
			}
			if (showStartTime != -1
					&& ((System.currentTimeMillis() - showStartTime) <= 3000)) {
				g.setColor(0xdcdcdc);
				// If the popup does not fit above the item, it goes near the screen bottom with no
				// pointer; otherwise it sits above the item with a pointer.
				if ((popupHeight) >= y - Theme.lineHeight - 13) {
					g.fillRect(5, (Theme.screenHeight - popupHeight)
							- Theme.itemHeight, popupWidth - 1, popupHeight - 1);
					g.setColor(0xa89b83);
					g.drawRect(5, (Theme.screenHeight - popupHeight)
							- Theme.itemHeight, popupWidth - 1, popupHeight - 1);
					below = false;
				} else {
					g.fillRect(5, (y - 10) - popupHeight, popupWidth,
							popupHeight);
					g.setColor(0xa89b83);
					g.drawRect(5, y - popupHeight - 10, popupWidth - 1,
							popupHeight - 1);
					g.setColor(0xdcdcdc);
					// the pointer tip sits one pixel above the item
					g.fillTriangle(x + itemWidth / 2 + 5, y - 11, x
							+ itemWidth / 2 + 15, y - 11, x + itemWidth / 2, y - 1);
					g.setColor(0xa89b83);
					g.drawLine(x + itemWidth / 2 + 5, y - 11, x + itemWidth / 2, y - 1);
					g.drawLine(x + itemWidth / 2 + 15, y - 11, x
							+ itemWidth / 2, y - 1);
					below = true;
				}
				if (below) {
					y = y - (popupHeight) - 7;
				} else {
					y = (Theme.screenHeight - popupHeight) - Theme.itemHeight + 3;
				}
				g.setColor(Theme.fgColor);
				// Shows the detail lines that belong to the highlighted row.
				for (int j = 0; j < details[selectedIndex].length; j++) {
					g.drawString(details[selectedIndex][j], 10, y,
							Graphics.LEFT | Graphics.TOP);
					y += Theme.fontHeight + 3;
				}
			}
		} else {
			showStartTime = -1;
		}
	}

	public final String getSelectedText() {
		return items[selectedIndex][0];
	}

	public final String getSelectedValue() {
		return items[selectedIndex][1];
	}

	/**
	 * Sets both the highlight and the committed label and asks for a redraw, but calls neither
	 * fire nor labels.
	 */
	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		selectedText = items[selectedIndex][0];
		if (owner != null) {
			owner.needsRedraw = true;
		}
	}

	/**
	 * Acts only while selected. Up from row 0 wraps to the last row with the list scrolled to its
	 * end, and down from the last row wraps to row 0.
	 */
	public final int handleKey(int key, int pageType) {
		int result = key;
		if (selected) {
			if (expanded) {
				switch (key) {
				// up
				case 1:
				case 10:
					// Moving the highlight restarts the popup timer.
					showStartTime = 0;
					if (selectedIndex > 0) {
						selectedIndex--;
						// Scrolls one row so the highlight stays inside the drawn window.
						if ((selectedIndex < scrollOffset) && (scrollOffset > 0)) {
							scrollOffset--;
						}
					} else {
						scrollOffset = itemCount - visibleCount;
						selectedIndex = itemCount - 1;
					}
					result = -101;
					break;
				// down
				case 2:
				case 16:
					showStartTime = 0;
					if (selectedIndex < itemCount - 1) {
						selectedIndex++;
						if ((selectedIndex >= scrollOffset + visibleCount)
								&& ((scrollOffset + visibleCount) <= itemCount - 1)) {
							scrollOffset++;
						}
					} else {
						scrollOffset = 0;
						selectedIndex = 0;
					}
					result = -101;
					break;
				// cancel
				case 6:
				case 7:
					owner.contentHeight = savedContentHeight;
					owner.scrollY = savedScrollY;
					expanded = false;
					pressed = false;
					// Moves the highlight back to the row whose text matches the committed label.
					syncSelection(false);
					return -102;
				// Commits and closes; fire runs only when the committed text changes.
				case 5:
					showStartTime = -1;
					owner.contentHeight = savedContentHeight;
					owner.scrollY = savedScrollY;
					expanded = false;
					pressed = false;
					if (!selectedText.equals(items[selectedIndex][0])) {
						selectedText = items[selectedIndex][0];
						if (labels != null) {
							labels[valueIndex] = items[selectedIndex][1];
						}
						super.fire(pageType);
					}
					result = -102;
					break;
				default:
					result = -101;
					break;
				}
			} else {
				if (key == 5) {
					syncSelection(false);
					listTop = top + owner.scrollY + height + 1;
					// An item scrolled out of the view stays closed.
					if (top + owner.scrollY + height < owner.viewTop
							|| top + owner.scrollY > owner.viewBottom) {
						return -101;
					}
					savedScrollY = owner.scrollY;
					savedContentHeight = owner.contentHeight;
					// If the popup would cover the area above the item, the page scrolls so that
					// popupHeight + 3 pixels remain below the item before viewBottom.
					if ((popupHeight + 5 > top + owner.scrollY - Theme.lineHeight)
							&& (showingDetails)
							&& (popupHeight + owner.scrollY + top + height + 3 > owner.viewBottom)) {
						owner.scrollY = owner.viewBottom - top - height
								- popupHeight - 3;
						owner.contentHeight = Math.max(savedContentHeight, top + (itemCount + 1) * height);
					}
					// When the full list would pass viewBottom - 2, lists under four rows scroll
					// the page up; longer lists shrink to the rows that fit below the item, at
					// most half the screen. With screen 320, top 200, scrollY 0, height 18 and
					// itemHeight 20 that is min(160, 77) / 18 = 4.
					if (owner.scrollY + top + (itemCount + 1) * height + 3 >= owner.viewBottom - 2) {
						if (itemCount < 4) {
							owner.scrollY = owner.viewBottom - top - 3 - (itemCount + 1) * height - 2;
						} else {
							visibleCount = Math.min(Theme.screenHeight >> 1,
									(Theme.screenHeight - 5 - owner.scrollY
											- top - height - Theme.itemHeight))
									/ height;
							// When not one row fits below the item, the page scrolls up as for a
							// short list, for the rows that half the screen holds.
							if (visibleCount < 1) {
								visibleCount = Math.min((Theme.screenHeight >> 1) / height, itemCount);
								owner.scrollY = owner.viewBottom - top - 3 - (visibleCount + 1) * height - 2;
							}
							scrollTrackLength = visibleCount * height;
							thumbHeight = (scrollTrackLength * visibleCount) / itemCount;
						}
						owner.contentHeight = Math.max(savedContentHeight, top + (visibleCount + 1) * height);
						// With 20 items and 5 visible, selected row 10 gives offset 6, showing
						// rows 6 to 10; selected row 17 gives offset 15.
						if (selectedIndex >= (itemCount - visibleCount)) {
							scrollOffset = itemCount - visibleCount;
						} else if (selectedIndex < visibleCount) {
							scrollOffset = 0;
						} else {
							scrollOffset = selectedIndex - visibleCount + 1;
						}
					}
					expanded = true;
					dirty = true;
					showStartTime = 0;
					// Recomputed because scrollY may have changed above.
					listTop = top + owner.scrollY + height + 1;
					result = -101;
				}
			}
		}
		return result;
	}

	/**
	 * Handles a pointer press; taps at or below viewBottom leave the open list as it is.
	 */
	public final int handleEvent(int x, int y, int pageType) {
		if (expanded) {
			if (y < owner.viewBottom) {
				// Passes pressed so that a press during a drag does not reset the scroll offset.
				syncSelection(pressed);
			}
			// A press over a scrollable list starts a drag, and one within five pixels of the
			// right edge grabs the thumb.
			if (y >= listTop && y <= listTop + visibleCount * height
					&& x >= left && x <= left + itemWidth + 2
					&& itemCount > visibleCount) {
				dragging = true;
				dragStartY = y;
				dragStartOffset = scrollOffset;
				pressed = true;
				thumbDrag = false;
				if (x >= left + itemWidth - 1 - 4) {
					thumbDrag = true;
					thumbGrabbed = true;
					itemClicked = false;
					return -102;
				}
			}
			// A tap on a row only marks it, and handleRelease commits it.
			if (y > listTop && y < listTop + height * visibleCount && x >= left && x <= left + itemWidth) {
				for (int i = scrollOffset; i < (scrollOffset + visibleCount); i++) {
					if (y >= listTop + height * (i - scrollOffset) && y < listTop + height * (i - scrollOffset + 1)) {
						selectedIndex = i;
						itemClicked = true;
						return -102;
					}
				}
			} else if (y < owner.viewBottom) {
				if ((MenuPanel.isBusy()) == false) {
					owner.contentHeight = savedContentHeight;
					owner.scrollY = savedScrollY;
				}
				requestRepaint();
				pressed = false;
				return -102;
			}
			return -102;
		} else {
			// While closed, opening runs through handleKey(5), so it only happens when the item is
			// selected.
			if (x >= left && x <= left + width) {
				handleKey(5, pageType);
			}
			return -101;
		}
	}

	/**
	 * Closes the list without restoring the owner's scroll or content height.
	 */
	public final void unload() {
		expanded = false;
	}

	/**
	 * details is indexed by the same row numbers as items. The popup height uses the first row's
	 * line count; three lines at fontHeight 12 give 48.
	 */
	public final void setDetails(String[][] details) {
		this.showingDetails = true;
		this.details = details;
		this.popupWidth = Theme.screenWidth - 10;
		this.popupHeight = (details[0].length * (Theme.fontHeight + 3)) + 3;
	}

	/**
	 * Dragging the thumb moves the list with the pointer, and dragging the rows moves it the other
	 * way. With track 90 and 20 items, a 27 pixel thumb drag gives 27 * 20 / 90 + 1 = 7 rows past
	 * dragStartOffset, clamped to 0 through itemCount - visibleCount.
	 */
	public final void handleDrag(int x, int y) {
		if (x >= left && x <= left + itemWidth + 4 + 2) {
			int dragOffset = y - dragStartY;
			if (!thumbDrag) {
				dragOffset = -dragOffset;
			}
			scrollOffset = dragStartOffset;
			pressed = true;
			scrolling = true;
			thumbGrabbed = false;
			itemClicked = false;
			if (dragOffset < 0) {
				scrollOffset += (dragOffset * itemCount) / scrollTrackLength
						- 1;
			} else {
				scrollOffset += (dragOffset * itemCount) / scrollTrackLength
						+ 1;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			} else {
				if (scrollOffset >= (itemCount - visibleCount)) {
					scrollOffset = itemCount - visibleCount;
				}
			}
		}
	}

	public final void handleRelease(int x, int y) {
		if (dragging) {
			if (y >= listTop && y <= listTop + visibleCount * height && x >= left && x <= left + itemWidth + 4 + 2) {
				// Releasing a grabbed thumb jumps the list to the share of the track where the
				// pointer is.
				if (thumbGrabbed) {
					scrollOffset = ((y - listTop) * itemCount) / scrollTrackLength;
				}
			}
			if (scrollOffset >= 0 && (scrolling || y >= listTop)) {
				if (scrollOffset >= itemCount - visibleCount || (!scrolling && (y > listTop + visibleCount * height))) {
					scrollOffset = itemCount - visibleCount;
				}
			} else {
				scrollOffset = 0;
			}
			// A release above the list highlights the first drawn row, a release below highlights
			// the last, and one inside highlights the row under the pointer.
			if (y <= listTop) {
				selectedIndex = scrollOffset;
			} else if (y < listTop + height * visibleCount) {
				for (int i = scrollOffset; i < (scrollOffset + visibleCount); i++) {
					if (y >= listTop + height * (i - scrollOffset) && y < listTop + height * (i - scrollOffset + 1)) {
						selectedIndex = i;
						break;
					}
				}
			} else {
				selectedIndex = scrollOffset + visibleCount - 1;
			}
		}
		// A press that did not land on the list closes it, while a drag or thumb grab keeps it
		// open.
		if (!pressed && !thumbGrabbed) {
			if ((MenuPanel.isBusy()) == false) {
				owner.contentHeight = savedContentHeight;
				owner.scrollY = savedScrollY;
			}
			requestRepaint();
			pressed = false;
		} else {
			expanded = true;
		}
		// A row tap without scrolling commits like key 5, but fires with the owner's type.
		if (itemClicked && !scrolling) {
			if ((MenuPanel.isBusy()) == false) {
				owner.contentHeight = savedContentHeight;
				owner.scrollY = savedScrollY;
			}
			requestRepaint();
			if (!selectedText.equals(items[selectedIndex][0])) {
				selectedText = items[selectedIndex][0];
				if (labels != null) {
					labels[valueIndex] = items[selectedIndex][1];
				}
				super.fire(owner.type);
			}
			pressed = false;
		}
		// Clears the gesture flags for the next press and restarts the popup timer.
		showStartTime = 0;
		scrolling = false;
		itemClicked = false;
		thumbGrabbed = false;
		dragging = false;
	}

	/**
	 * Only widens, and stays below screenWidth - 6; the extra width goes to the text area and the
	 * button keeps its size.
	 */
	public final void setTotalWidth(int totalWidth) {
		if (totalWidth > width && totalWidth < Theme.screenWidth - 6) {
			width = totalWidth;
			itemWidth = totalWidth - height;
		}
	}

	/**
	 * Looks for the row whose text equals the committed label; since the loop does not break, the
	 * last match wins. The window is placed as on opening unless a press is under way.
	 */
	private void syncSelection(boolean pressed) {
		int i;
		if (!selectedText.equals(items[selectedIndex][0])) {
			for (i = 0; i < itemCount; i++) {
				if (selectedText.equals(items[i][0])) {
					selectedIndex = i;
					if (visibleCount < itemCount && !pressed) {
						if (selectedIndex >= itemCount - visibleCount) {
							scrollOffset = itemCount - visibleCount;
						} else if (selectedIndex < visibleCount) {
							scrollOffset = 0;
						} else {
							scrollOffset = selectedIndex - visibleCount + 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the list and asks the owner to redraw.
	 */
	private void requestRepaint() {
		expanded = false;
		owner.needsRedraw = true;
	}
}
