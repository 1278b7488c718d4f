package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListPanel extends UiItem {
    private static String[] keyLabels = { "1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "0." };
    private int scrollTop;
    private int selected2;
    private int selectedIndex;
    public NavigationItem[][] items;
    private int itemCount;
    private Vector itemList;
    private int bottomMargin;
    private int rowHeight;
    private int visibleCount;
    private int originY;
    public boolean needsRedraw;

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
        this.selected2 = 0;
        this.needsRedraw = true;
    }

    private void updateLayout(UiItem row) {
        if (row != null && row.index < this.items.length) {
            this.selectedIndex = row.index;
        } else {
            this.selectedIndex = 0;
        }
        this.itemCount = this.items[this.selectedIndex].length;
        this.visibleCount = Math.min(this.itemCount, 5);
        this.originY = Theme.screenHeight - this.bottomMargin - this.rowHeight * this.visibleCount - 20 + 3; 
    }

    public final int combine(final int n, final int n2) {
        int n3 = -101;
        if (n >= 9 && n <= 17 && this.itemCount > n - 9) {
            this.items[this.selectedIndex][n - 9].combine(5, n2);
        } else if (n == 8 && this.itemCount == 10) {
            this.items[this.selectedIndex][9].combine(5, n2);
        } else {
            switch (n) {
                case 1: {
                    if (this.selected2 > 0) {
                        --this.selected2;
                        if (this.selected2 < this.scrollTop) {
                            --this.scrollTop;
                        }
                        return n3;
                    }
                    this.selected2 = this.itemCount - 1;
                    this.scrollTop = this.itemCount - this.visibleCount;
                    return n3;
                }
                case 2: {
                    if (this.selected2 < this.itemCount - 1) {
                        ++this.selected2;
                        if (this.selected2 >= this.scrollTop + this.visibleCount) {
                            ++this.scrollTop;
                        }
                        return n3;
                    }
                    this.selected2 = 0;
                    this.scrollTop = 0;
                    return n3;
                }
                case 5: case 6: {
                    this.items[this.selectedIndex][this.selected2].combine(5, n2);
                    break;
                }
                case 7: {
                    break;
                }
                default: {
                    return n3;
                }
            }
        }
        this.needsRedraw = false;
        n3 = -102;
        return n3;
    }

    public final void paint(final Graphics g, final int n, final int n2) {
        g.setColor(Theme.buttonColor);
        g.fillRect(0, this.originY, this.width, this.visibleCount * this.rowHeight + 20);
        if (this.itemCount > this.visibleCount) {
            g.setColor(Theme.selectedBorder);
            final int n3 = (this.width >> 1) - 3;
            final int n4 = this.originY + 3;
            final int n5 = Theme.screenHeight - this.bottomMargin - 3 - 1;
            for (int i = 0; i < 4; ++i) {
                g.drawLine(n3 + 4 - i, n4 + i, n3 + 4 + i, n4 + i);
                g.drawLine(n3 + i, n5 + i, n3 + 6 - i, n5 + i);
            }
        }
        g.setFont(Theme.normalFont);
        int clipY = 0;
        for (int k = 0; k < this.visibleCount; ++k) {
            final int n6 = this.originY + this.rowHeight * k + 10;
            if (this.selected2 == this.scrollTop + k) {
                g.setColor(Theme.linkColor);
                g.fillRect(0, n6, this.width, this.rowHeight);
                g.setColor(Theme.currentBg);
            } else {
                g.setColor(Theme.currentBorder);
            }
            g.drawString(ListPanel.keyLabels[k + this.scrollTop], Theme.charWidth >> 1, n6 + 2, 20);
            g.drawString(this.items[this.selectedIndex][this.scrollTop + k].getText(),
                (Theme.charWidth >> 1) + Theme.indexWidth, n6 + 2, 20);
        }
        g.setColor(Theme.borderColor);
        g.drawRect(0, this.originY, this.width, this.visibleCount * this.rowHeight + 19);
    }

    public final void handleCommand(final int n, final int n2, final UiItem row) {
        this.updateLayout(row);
        for (int i = 0; i < this.itemCount; ++i) {
            final NavigationItem menuItem = this.items[this.selectedIndex][i];
            if ("删除".equals(menuItem.getText()) && n == 18) {
                menuItem.combine(5, n2);
                return;
            }
            if ("刷新".equals(menuItem.getText()) && n == 42) {
                final ContentPage request;
                if ((request = ItemFactory.create(menuItem.commandType, n2, menuItem.labels)) == null) {
                    break;
                }
                request.showProgress = true;
                request.onEnter(menuItem.commandIndex);
                break;
            }
        }
    }

    public final int handlePointer(int x, int y) {
        int top = originY + 10;
        // upper scroll arrow area
        if (x >= 0 && x <= width && y >= originY && y <= top) {
            if (itemCount > visibleCount) {
                combine(1, 0); // scroll up
            }
            return -2;
        }
        // lower scroll arrow area
        if (x >= 0 && x <= width && y > top + rowHeight * visibleCount && y <= top + rowHeight * visibleCount + 10) {
            if (itemCount > visibleCount) {
                combine(2, 0); // scroll down
            }
            return -2;
        }
        // item rows
        for (int i = 0; i < visibleCount; i++) {
            if (x >= 0 && x <= width && y >= top + rowHeight * i && y <= top + rowHeight * (i + 1)) {
                selected2 = i + scrollTop;
                return 0; // an item was hit
            }
        }
        return -1; // outside the popup
    }

    public final void unload() {
        this.needsRedraw = false;
    }
}
