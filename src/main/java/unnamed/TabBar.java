package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal tab strip; selectedIndex/firstVisible move with input, while
 * committedIndex/committedFirstVisible (copied by saveState) are what paint draws as the current
 * tab.
 */
public final class TabBar extends UiItem {
	private Vector items;
	
	public int selectedIndex;
	public int committedIndex;
	private int leftMargin;
	private int visibleCount;
	private int cellWidth;
	public int firstVisible;
	public int committedFirstVisible;
	public int itemCount;
	private boolean mainMode;
	public int style;
	private boolean pendingEdge;
	private static TabBar instance;
	private Image selectedImage;
	private Image unselectedImage;
	public boolean rewindOnWrap;
	public PageView handler;
	private Image backgroundImage;
	private Image[] arrowImages;
	public boolean highlighted;
	
	/**
	 * Picks asset paths and pads by mainMode and style, then scales them to cellWidth/height; the
	 * pageType and imageCache arguments are not read.
	 */
	public final void loadImages(int pageType, Hashtable imageCache) throws IOException {
		String bgPath = "/tab/mainTab_bg.png";
		String selectedPath = "/tab/tab_select_bar.png";
		int bottomTrim = 0;
		
		// bottomTrim trims the background height so the bottom row stays free for the separator
		// line paint draws in style 0.
		if (!this.mainMode && this.style == 0) {
			bgPath = "/tab/tab_bg.png";
			bottomTrim = 1;
		} else if (this.mainMode) {
			selectedPath = "/tab/mainTab_Selected.png";
			this.arrowImages = new Image[]{Image.createImage("/tab/tab_sel_arrow.png"), Image.createImage("/tab/tab_unsel_arrow.png")};
			bottomTrim = 1;
		} else if (this.style == 1) {
			bgPath = "/tab/bottomTab_bg.png";
			bottomTrim = 2;
		} else if (this.style == 2) {
			selectedPath = "/select_bar.png";
		}
		
		int heightPadding = 0;
		int widthPadding = 0;
		
		if (this.style == 1) {
			widthPadding = 2;
			heightPadding = 6;
		} else if (this.mainMode) {
			this.unselectedImage = ImageUtil.resizeImage(Image.createImage("/tab/mainTab_unSelected.png"), this.cellWidth, this.height);
		} else if (!this.mainMode && this.style == 0) {
			widthPadding = 2;
			this.unselectedImage = ImageUtil.scaleImage(
				Image.createImage("/tab/tab_unselect_bar.png"), 
				3, 3, 2, 2, 
				this.cellWidth, this.height
			);
		}
		
		this.selectedImage = ImageUtil.resizeImage(
			Image.createImage(selectedPath), 
			this.cellWidth - widthPadding, 
			this.height - heightPadding
		);
		
		// style 2 has no background image; paint fills a flat colour instead.
		if (this.style != 2) {
			this.backgroundImage = ImageUtil.resizeImage(
				Image.createImage(bgPath), 
				this.width, 
				this.height - bottomTrim
			);
		}
	}
	
	/**
	 * Drops every image; paint reloads them when backgroundImage is null.
	 */
	public final void unload() {
		this.selectedImage = null;
		this.backgroundImage = null;
		this.arrowImages = null;
		this.unselectedImage = null;
	}
	
	public TabBar(Vector items, int selectedIndex, int style) {
		this.style = style;
		this.left = 0;
		this.focusable = true;
		this.index = 1;
		this.items = items;
		this.itemCount = items.size();
		this.height = Theme.fontHeight + 10;
		
		if (style == 2) {
			this.height = Theme.fontHeight + 8;
		}
		
		// Cells fit two characters plus 16 px, e.g. charWidth 12 gives 40 px cells.
		this.cellWidth = (Theme.charWidth << 1) + 16;
		// 20 px is kept for the side arrows; a 240 px screen with 40 px cells shows (240-20)/40 =
		// 5 tabs, leaving 240-200 = 40 px, so leftMargin 20.
		this.visibleCount = (Theme.screenWidth - 20) / this.cellWidth;
		this.leftMargin = Theme.screenWidth - this.cellWidth * this.visibleCount >> 1;
		
		// When every item fits, the margin is capped at half a cell so the strip does not drift
		// far from the left edge.
		if (this.visibleCount >= this.itemCount) {
			this.visibleCount = this.itemCount;
			if (this.leftMargin >= this.cellWidth >> 1) {
				this.leftMargin = this.cellWidth >> 1;
			}
		}
		
		this.layout(style, Theme.screenWidth);
		this.setSelected(selectedIndex);
	}
	
	/**
	 * In style 2 cells are separated by a charWidth gap, and the whole width is clamped to
	 * screenWidth-10 by shrinking cellWidth.
	 */
	public final void layout(int style, int width) {
		if (style == 2) {
			this.left = 3;
			this.leftMargin = 0;
			this.width = this.visibleCount * this.cellWidth + (this.visibleCount - 1) * Theme.charWidth;
			
			if (this.width > Theme.screenWidth - 4 - 6) {
				this.width = Theme.screenWidth - 4 - 6;
				this.cellWidth = (this.width - (this.visibleCount - 1) * Theme.charWidth) / this.visibleCount;
			}
		} else {
			this.width = width;
			if (style == 1) {
				this.visibleCount = (this.width - 20) / this.cellWidth;
				// Fewer than four cells forces four narrower ones, but only if each still holds at
				// least 2*(charWidth+1) px.
				if (this.visibleCount < 4) {
					int newCellWidth = this.width - 20 >> 2;
					if (newCellWidth >= Theme.charWidth + 1 << 1) {
						this.visibleCount = 4;
						this.cellWidth = newCellWidth;
					}
				}
				
				int widthPad = this.width - this.cellWidth * this.visibleCount;
				this.leftMargin = widthPad >> 1;
				
				if (this.visibleCount >= this.itemCount) {
					this.visibleCount = this.itemCount;
					this.leftMargin = 0;
				}
			}
		}
	}
	
	/**
	 * Scrolls the window only as far as needed to bring index into view.
	 */
	public final void setSelected(int index) {
		this.selectedIndex = index;
		
		if (this.firstVisible + this.visibleCount <= index) {
			this.firstVisible = index - this.visibleCount + 1;
		} else if (index < this.firstVisible) {
			this.firstVisible = index;
		}
	}
	
	/**
	 * Lazily builds the shared main tab bar; mainMode is set after construction, so the
	 * constructor's layout runs as a plain style-0 bar.
	 */
	public static TabBar getInstance() {
		if (instance == null) {
			Vector tabItems = new Vector();
			tabItems.addElement(new NavigationItem("\u4e66\u67b6", 1, 26));
			tabItems.addElement(new NavigationItem("\u56fe\u4e66", 0, 1));
			tabItems.addElement(new NavigationItem("\u6f2b\u753b", 0, 2));
			tabItems.addElement(new NavigationItem("\u4e13\u533a", 0, 4));
			tabItems.addElement(new NavigationItem("\u6392\u884c", 2, 1));
			tabItems.addElement(new NavigationItem("\u7a7a\u95f4", 3, 4));
			
			instance = new TabBar(tabItems, 0, 0);
			instance.mainMode = true;
		}
		
		return instance;
	}
	
	/**
	 * Maps an input event to a tab move and returns a code for the caller; -101 and -102 come from
	 * fire or a rejected move, 17 when a style 1 bar is at its right end.
	 */
	public final int handleKey(int key, int pageType) {
		this.dirty = true;
		int result = key;
		
		switch (key) {
			case 1:
			case 10:
				if (this.mainMode) {
					return -101;
				}
				return result;
			case 2:
			case 16:
				if (this.mainMode || this.style == 2 || this.style == 1) {
					return result;
				}
				
				this.selected = false;
				this.highlighted = false;
				return result;
			case 9:
				if (this.mainMode || this.style == 2 || this.style == 1) {
					return result;
				}
				// falls through: step to the previous tab
			case 3:
			case 12:
				// A single tab cannot move; the key is reported as consumed.
				if (this.items.size() <= 1) {
					return -101;
				}
				
				if (this.selectedIndex > 0) {
					if (this.pendingEdge) {
						this.pendingEdge = false;
					}
					
					--this.selectedIndex;
					if (this.selectedIndex < this.firstVisible) {
						this.firstVisible = Math.max(this.selectedIndex - this.visibleCount + 1, 0);
					}
				} else {
					// In style 1 the first press at the left end returns instead of wrapping; wrap
					// happens only when pendingEdge was set by an edge tap.
					if (this.style == 1 && !this.pendingEdge) {
						return -101;
					}
					
					this.pendingEdge = false;
					this.selectedIndex = this.itemCount - 1;
					// Wrapping to the last tab shows the final full window; this goes negative if
					// itemCount < visibleCount, but layout caps visibleCount at itemCount.
					this.firstVisible = this.itemCount - this.visibleCount;
				}
				
				result = this.fire(pageType);
				return result;
			case 11:
				if (this.mainMode || this.style == 2 || this.style == 1) {
					return result;
				}
				// falls through: step to the next tab
			case 4:
			case 14:
				if (this.items.size() > 1) {
					if (this.selectedIndex < this.itemCount - 1) {
						++this.selectedIndex;
						int maxVisibleIndex = this.firstVisible + this.visibleCount - 1;
						if (this.selectedIndex > maxVisibleIndex) {
							// Pages forward a whole window, stopping where the last item is at the
							// right edge.
							this.firstVisible = Math.min(this.firstVisible + this.visibleCount, this.itemCount - this.visibleCount);
						}
						
						// rewindOnWrap sends a single forward step back to the first tab, then
						// clears itself.
						if (this.rewindOnWrap) {
							this.selectedIndex = 0;
							this.firstVisible = 0;
							this.rewindOnWrap = false;
						}
						
						if (this.pendingEdge) {
							this.pendingEdge = false;
						}
					} else {
						if (this.style == 1 && !this.pendingEdge) {
							return 17;
						}
						
						this.pendingEdge = false;
						this.firstVisible = 0;
						this.selectedIndex = 0;
					}
					
					result = this.fire(pageType);
				} else {
					result = -101;
				}
				return result;
			case 5:
				if (this.style == 1) {
					NavigationItem navItem = (NavigationItem)this.items.elementAt(this.selectedIndex);
					navItem.handleKey(5, pageType);
				}
				return result;
			default:
				return result;
		}
	}
	
	public final Vector getItems() {
		return this.items;
	}
	
	/**
	 * Taps in the left or right margin page the strip only when it overflows; the cell loop then
	 * still runs on the same x.
	 */
	public final int handleEvent(int x, int y, int pageType) {
		if (this.style != 2) {
			int i;
			if (this.itemCount > this.visibleCount) {
				if (x >= 0 && x < this.leftMargin) {
					this.pendingEdge = this.style == 1;
					this.handleKey(3, pageType);
				} else if (x > this.width - this.leftMargin && x <= this.width) {
					this.pendingEdge = this.style == 1;
					this.handleKey(4, pageType);
				}
			}
			
			for (i = this.visibleCount - 1; i >= 0; --i) {
				// The loop runs from the right and stops at the first cell it fires, so a tap on a
				// shared boundary pixel fires one cell only.
				if (x >= i * this.cellWidth + this.leftMargin && x <= (i + 1) * this.cellWidth + this.leftMargin) {
					if (this.selectedIndex != i + this.firstVisible && this.style == 0) {
						this.selectedIndex = i + this.firstVisible;
						this.fire(pageType);
						break;
					} else if (this.style == 1) {
						this.rewindOnWrap = false;
						this.selectedIndex = i + this.firstVisible;
						this.saveState();
						this.dirty = true;
						return 0;
					}
				}
			}
		} else {
			for (int i = this.visibleCount - 1; i >= 0; --i) {
				// left is set to 3 by layout for style 2, so it acts as an extra x offset here.
				if (x >= this.left + i * (this.cellWidth + Theme.charWidth) + this.leftMargin 
					&& x <= this.left + i * (this.cellWidth + Theme.charWidth) + this.leftMargin + this.cellWidth) {
					if (this.selectedIndex != i + this.firstVisible) {
						this.selectedIndex = i + this.firstVisible;
						this.fire(pageType);
					}
				}
			}
		}
		
		return -2;
	}
	
	/**
	 * Besides style 1, drops queued requests keyed by pageType, then activates the selected item;
	 * style 1 only commits and returns -102.
	 */
	public final int fire(int pageType) {
		if (this.style != 1) {
			RequestQueue.cancelByKey(pageType);
			NavigationItem navItem = (NavigationItem)this.items.elementAt(this.selectedIndex);
			navItem.handleKey(5, pageType);
			
			if (this.style == 2) {
				this.saveState();
			}
			
			return -101;
		} else {
			this.saveState();
			return -102;
		}
	}
	
	public final void saveState() {
		this.committedIndex = this.selectedIndex;
		this.committedFirstVisible = this.firstVisible;
		this.highlighted = this.selected;
	}
	
	public final void paint(Graphics g, int xOffset, int yOffset) {
		if (this.style == 2 && this.dirty) {
			g.setColor(15987699);
			g.fillRect(0, yOffset, Theme.screenWidth, this.height);
		} else if (this.style == 1) {
			++yOffset;
			g.setColor(15724527);
			g.drawLine(0, yOffset, this.width - 1, yOffset);
			g.drawLine(this.width - 2, yOffset, this.width, yOffset);
			++yOffset;
		}
		
		this.dirty = false;
		
		if (this.style != 2) {
			if (this.backgroundImage == null) {
				try {
					this.loadImages(0, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			g.drawImage(this.backgroundImage, 0, yOffset, 20);
			
			if (this.style == 0) {
				if (this.mainMode) {
					g.setColor(15069686);
				} else {
					g.setColor(10864087);
				}
				
				g.drawLine(0, yOffset + this.height - 1, Theme.screenWidth, yOffset + this.height - 1);
			}
		}
		
		int arrowSize;
		// Draws two 5 px wedge arrows inside the margins whenever not all items fit.
		if (this.style != 2 && this.visibleCount < this.itemCount) {
			arrowSize = this.leftMargin >> 2;
			if (arrowSize <= 2) {
				arrowSize = 1;
			}
			
			byte verticalOffset = 0;
			if (!this.mainMode) {
				verticalOffset = 0;
			}
			
			g.setColor(16777215);
			int leftArrowX = arrowSize;
			int rightArrowX = this.width - arrowSize;
			// style is subtracted so bottom tabs raise the arrows by one pixel.
			int arrowY = yOffset + (this.height >> 1) - this.style;
			
			for (int i = 0; i < 5; ++i) {
				g.drawLine(leftArrowX + i, arrowY - i, leftArrowX + i, arrowY + i);
				g.drawLine(rightArrowX - i, arrowY - i, rightArrowX - i, arrowY + i);
			}
		}
		
		// arrowSize is reused as the visible cell index here.
		for (arrowSize = 0; arrowSize < this.visibleCount; ++arrowSize) {
			g.setColor(4605510);
			if (this.mainMode) {
				g.setColor(14408667);
			}
			
			g.setFont(Theme.normalFont);
			int cellCenterX = xOffset + this.leftMargin + arrowSize * this.cellWidth + (this.cellWidth >> 1);
			
			// The committed cell is drawn by paintHighlighted instead, so its label is not painted
			// twice.
			if (this.committedIndex != arrowSize + this.committedFirstVisible) {
				int textY = yOffset + 5;
				
				if (this.style == 2) {
					g.setColor(17043);
					cellCenterX += arrowSize * Theme.charWidth;
					--textY;
				}
				
				NavigationItem navItem = (NavigationItem)this.items.elementAt(arrowSize + this.committedFirstVisible);
				g.drawString(navItem.text, cellCenterX, textY, 17);
			}
			
			if (this.style == 2 && arrowSize != this.visibleCount - 1) {
				int separatorX = xOffset + this.leftMargin + (arrowSize + 1) * (this.cellWidth + Theme.charWidth) - (Theme.charWidth >> 1);
				g.setColor(0);
				g.drawLine(separatorX, yOffset + 6, separatorX, this.height + yOffset - 6);
			}
			
			if (this.committedIndex == arrowSize + this.committedFirstVisible) {
				this.paintHighlighted(g, xOffset, yOffset, arrowSize);
			}
		}
	}
	
	/**
	 * Draws the committed cell's highlight, image and label; style 2 adds the inter-cell gap to
	 * the x position.
	 */
	private void paintHighlighted(Graphics g, int xOffset, int yOffset, int index) {
		int cellX = xOffset + this.leftMargin + index * this.cellWidth;
		if (this.style == 2) {
			cellX += index * Theme.charWidth;
		}
		
		int centerX = cellX + (this.cellWidth >> 1);
		int verticalAdjust = 0;
		
		if (this.highlighted) {
			if (this.selectedImage != null) {
				if (this.style == 1) {
					verticalAdjust = 2;
					g.setColor(6594244);
					g.drawRect(cellX, yOffset + 1, this.cellWidth - 1, this.height - 5);
				}
				
				g.drawImage(this.selectedImage, centerX, yOffset + verticalAdjust, 17);
			}
		} else if (this.unselectedImage != null) {
			g.drawImage(this.unselectedImage, centerX, yOffset, 17);
		}
		
		if (this.mainMode) {
			Image arrowImage = null;
			// arrowImages is only loaded when mainMode, the only case that reads it here.
			if (this.highlighted) {
				arrowImage = this.arrowImages[0];
			} else {
				arrowImage = this.arrowImages[1];
			}
			
			if (arrowImage != null) {
				g.drawImage(arrowImage, centerX, yOffset + this.height - 5, 17);
			}
		}
		
		if (this.highlighted) {
			g.setColor(16777215);
			if (this.mainMode) {
				g.setColor(16777215);
			} else if (this.style == 2) {
				g.setColor(16777215);
			}
		} else {
			g.setColor(4605510);
			if (this.mainMode) {
				g.setColor(16777215);
			} else if (this.style == 2) {
				g.setColor(17043);
			}
		}
		
		g.setFont(Theme.normalFont);
		NavigationItem navItem;
		if (this.style != 2) {
			// Outside style 2 the label is looked up by committedIndex; style 2 uses the visible
			// position instead.
			navItem = (NavigationItem)this.items.elementAt(this.committedIndex);
			g.drawString(navItem.text, centerX, yOffset + 5, 17);
		} else {
			g.drawLine(centerX - Theme.charWidth, yOffset + this.height - 2, centerX + Theme.charWidth, yOffset + this.height - 2);
			
			navItem = (NavigationItem)this.items.elementAt(index + this.committedFirstVisible);
			g.drawString(navItem.text, centerX, yOffset + 4, 17);
		}
	}
	
	/**
	 * Focus change; for style 1 it also resets the selection to the first tab, and style 0 does
	 * not commit.
	 */
	public final void setSelected(boolean value) {
		this.selected = value;
		
		if (this.style != 0) {
			if (this.style == 1) {
				this.setSelected(0);
			}
			
			this.saveState();
			this.dirty = true;
		}
	}
}
