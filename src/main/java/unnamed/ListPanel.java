/*
 * Numbered pop-up menu drawn at the bottom left above the soft-key bar, with up to five rows shown
 * and scroll arrows when a group has more. Entries are kept in groups. The constructor fills group
 * 0 only when there is one group, and setItemsAt fills the others from positions in the same
 * vector. activate or handleCommand pick the group from a row's index through updateLayout. After
 * that, handleKey, handlePointer and paint work on that group's selection and scroll state.
 * Entries are run by sending them key 5.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListPanel extends UiItem {
    /**
     * Indexed by absolute entry position, so a group must hold no more than ten entries to be
     * painted.
     */
    private static String[] keyLabels = { "1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "0." };
    /**
     * Index of the first visible entry in the current group.
     */
    private int scrollTop;
    /**
     * Absolute index of the highlighted entry within the current group.
     */
    private int selectedEntry;
    private int groupIndex;
    public NavigationItem[][] items;
    private int itemCount;
    private Vector itemList;
    private int bottomMargin;
    private int rowHeight;
    /**
     * min(itemCount, 5), set by updateLayout.
     */
    private int visibleCount;
    /**
     * Top edge of the pop-up; rows start 10 px below it and the last 10 px hold the down arrow.
     */
    private int originY;
    public boolean needsRedraw;

    /**
     * With more than one group, only the outer array is allocated here; each group must be filled
     * by setItemsAt before updateLayout selects it.
     */
    public ListPanel(Vector items, int groups) {
        this.bottomMargin = Theme.itemHeight;
        this.rowHeight = Theme.fontHeight + 4;
        this.width = Theme.charWidth * 3 + Theme.indexWidth;
        this.items = new NavigationItem[groups][];
        if (groups == 1) {
            this.itemCount = items.size();
            this.items[0] = new NavigationItem[this.itemCount];
            for (int i = 0; i < this.itemCount; ++i) {
                this.items[0][i] = (NavigationItem) items.elementAt(i);
            }
        }
        this.itemList = items;
    }

    /**
     * The indices are positions in the vector given to the constructor.
     */
    public final void setItemsAt(int index, int[] indices) {
        int n = indices.length;
        this.items[index] = new NavigationItem[n];
        for (int i = 0; i < n; ++i) {
            this.items[index][i] = (NavigationItem) this.itemList.elementAt(indices[i]);
        }
    }

    public final void activate(UiItem row) {
        this.updateLayout(row);
        this.scrollTop = 0;
        this.selectedEntry = 0;
        this.needsRedraw = true;
    }

    private void updateLayout(UiItem row) {
        // A null row or an index beyond the last group falls back to group 0.
        if (row != null && row.index < this.items.length) {
            this.groupIndex = row.index;
        } else {
            this.groupIndex = 0;
        }
        this.itemCount = this.items[this.groupIndex].length;
        this.visibleCount = Math.min(this.itemCount, 5);
        // Height is visibleCount rows plus 20 px of arrow bands, placed above bottomMargin and
        // moved down 3 px. Example: screenHeight 320, bottomMargin 30, rowHeight 20, five rows
        // gives 320 - 30 - 100 - 20 + 3 = 173.
        this.originY = Theme.screenHeight - this.bottomMargin - this.rowHeight * this.visibleCount - 20 + 3; 
    }

    /**
     * Keys 9 to 17 run entries 0 to 8 directly, and key 8 runs entry 9 only when the group has
     * exactly ten. Moves return -101; running an entry or key 7 clears needsRedraw and returns
     * -102.
     */
    public final int handleKey(final int key, final int pageType) {
        int result = -101;
        if (key >= 9 && key <= 17 && this.itemCount > key - 9) {
            this.items[this.groupIndex][key - 9].handleKey(5, pageType);
        } else if (key == 8 && this.itemCount == 10) {
            this.items[this.groupIndex][9].handleKey(5, pageType);
        } else {
            switch (key) {
                case 1: {
                    if (this.selectedEntry > 0) {
                        --this.selectedEntry;
                        if (this.selectedEntry < this.scrollTop) {
                            --this.scrollTop;
                        }
                        return result;
                    }
                    // Wraps from the first entry to the last and scrolls so the last page shows;
                    // with 8 entries and 5 rows, selection becomes 7 and scrollTop 3.
                    this.selectedEntry = this.itemCount - 1;
                    this.scrollTop = this.itemCount - this.visibleCount;
                    return result;
                }
                case 2: {
                    if (this.selectedEntry < this.itemCount - 1) {
                        ++this.selectedEntry;
                        if (this.selectedEntry >= this.scrollTop + this.visibleCount) {
                            ++this.scrollTop;
                        }
                        return result;
                    }
                    // Wraps from the last entry back to the top.
                    this.selectedEntry = 0;
                    this.scrollTop = 0;
                    return result;
                }
                case 5: case 6: {
                    this.items[this.groupIndex][this.selectedEntry].handleKey(5, pageType);
                    break;
                }
                // Runs nothing but still reaches the -102 return below.
                case 7: {
                    break;
                }
                default: {
                    return result;
                }
            }
        }
        this.needsRedraw = false;
        result = -102;
        return result;
    }

    public final void paint(final Graphics g, final int x, final int y) {
        g.setColor(Theme.buttonColor);
        g.fillRect(0, this.originY, this.width, this.visibleCount * this.rowHeight + 20);
        // Each arrow is a four-row triangle drawn line by line: the up one widens downward and the
        // down one narrows downward.
        if (this.itemCount > this.visibleCount) {
            g.setColor(Theme.selectedBorder);
            final int arrowX = (this.width >> 1) - 3;
            final int upArrowY = this.originY + 3;
            final int downArrowY = Theme.screenHeight - this.bottomMargin - 3 - 1;
            for (int i = 0; i < 4; ++i) {
                g.drawLine(arrowX + 4 - i, upArrowY + i, arrowX + 4 + i, upArrowY + i);
                g.drawLine(arrowX + i, downArrowY + i, arrowX + 6 - i, downArrowY + i);
            }
        }
        g.setFont(Theme.normalFont);
        int clipY = 0;
        for (int k = 0; k < this.visibleCount; ++k) {
            // The 10 px offset leaves room for the up-arrow band.
            final int rowY = this.originY + this.rowHeight * k + 10;
            if (this.selectedEntry == this.scrollTop + k) {
                g.setColor(Theme.linkColor);
                g.fillRect(0, rowY, this.width, this.rowHeight);
                g.setColor(Theme.currentBg);
            } else {
                g.setColor(Theme.currentBorder);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(ListPanel.keyLabels[k + this.scrollTop], Theme.charWidth >> 1, rowY + 2, 20);
            g.drawString(this.items[this.groupIndex][this.scrollTop + k].getText(),
                (Theme.charWidth >> 1) + Theme.indexWidth, rowY + 2, 20);
        }
        g.setColor(Theme.borderColor);
        // drawRect covers height + 1 pixels, so a height of 19 outlines the same 20 extra pixels
        // that fillRect painted.
        g.drawRect(0, this.originY, this.width, this.visibleCount * this.rowHeight + 19);
    }

    /**
     * Selects the group for row, then runs the first entry labelled "删除" for key 18. For key 42,
     * the first entry labelled "刷新" instead gets a fresh page built from its command type and
     * labels, with the cache bypassed.
     */
    public final void handleCommand(final int key, final int pageType, final UiItem row) {
        this.updateLayout(row);
        for (int i = 0; i < this.itemCount; ++i) {
            final NavigationItem menuItem = this.items[this.groupIndex][i];
            if ("删除".equals(menuItem.getText()) && key == 18) {
                menuItem.handleKey(5, pageType);
                return;
            }
            if ("刷新".equals(menuItem.getText()) && key == 42) {
                final ContentPage page;
                // If the factory gives no page for this command type, the scan stops.
                if ((page = ItemFactory.create(menuItem.commandType, pageType, menuItem.labels)) == null) {
                    break;
                }
                page.bypassCache = true;
                page.onEnter(menuItem.commandIndex);
                break;
            }
        }
    }

    /**
     * Returns -2 for the arrow bands, 0 when a row is hit (moving the selection there) and -1
     * outside. Example: originY 173, rowHeight 20 and five rows give an up band at 173 to 183,
     * rows at 183 to 283 and a down band at 284 to 293. Shared edges go to the earlier test.
     */
    public final int handlePointer(int x, int y) {
        int top = originY + 10;
        // upper scroll arrow area
        if (x >= 0 && x <= width && y >= originY && y <= top) {
            if (itemCount > visibleCount) {
                // Uses the keyboard path, so tapping up at the first entry wraps to the last.
                handleKey(1, 0); // scroll up
            }
            return -2;
        }
        // lower scroll arrow area
        if (x >= 0 && x <= width && y > top + rowHeight * visibleCount && y <= top + rowHeight * visibleCount + 10) {
            if (itemCount > visibleCount) {
                handleKey(2, 0); // scroll down
            }
            return -2;
        }
        // item rows
        for (int i = 0; i < visibleCount; i++) {
            if (x >= 0 && x <= width && y >= top + rowHeight * i && y <= top + rowHeight * (i + 1)) {
                selectedEntry = i + scrollTop;
                return 0; // an item was hit
            }
        }
        return -1; // outside the popup
    }

    public final void unload() {
        this.needsRedraw = false;
    }
}
