package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text item used for labels, links, tab entries and popup-menu entries. Style 0 links span the
 * row (callers narrow them by setting width); labels and style 1 and 2 items are as wide as their
 * text. Long text wraps unless singleLine keeps it on one line.
 */
public final class NavigationItem extends UiItem {
    /**
     * Must be set before any selected item paints. It is tiled once per line pitch.
     */
    public static Image selectBarImage;
    // Shared entries that end the popup menus.
    public static final NavigationItem MENU_SEARCH = new NavigationItem("搜索", 19, 11, null, 2);
    public static final NavigationItem MENU_HOME = new NavigationItem("首页", 0, 1, null, 2);
    public static final NavigationItem MENU_SHELF = new NavigationItem("书架", 1, 26, null, 2);
    public static final NavigationItem MENU_SHELF_HELP = new NavigationItem("帮助", 25, 1, null, 2);
    public static final NavigationItem MENU_FEEDBACK = new NavigationItem("反馈", 28, 1, null, 2);
    public static final NavigationItem MENU_SETTINGS = new NavigationItem("设置", 10, 1, null, 2);
    public static final NavigationItem MENU_HELP = new NavigationItem("帮助", 25, 1, null, 2);
    public static final NavigationItem MENU_SHARE = new NavigationItem("分享", 28, 3, null, 2);
    public static final NavigationItem MENU_EXIT = new NavigationItem("退出", 18, 1, null, 2);
    public String text;
    /**
     * Width of text in font. Only setText updates it.
     */
    public int textWidth;
    public int iconWidth;
    // [0] is drawn before the text (a rank such as "3."), [1] right-aligned at the item's end.
    public String[] texts;
    public boolean singleLine;
    public Vector subItems;
    /**
     * Pixels before the icon. Together with iconWidth it indents only the first line; wrapped
     * lines start at the item's left edge.
     */
    public int gap;
    public boolean bordered;
    /**
     * Anchor for the text rows; 20 is TOP|LEFT. Highlight overdraws always use 20.
     */
    public int anchor;
    /**
     * Set only for style 0, so that setText keeps the row width instead of sizing the item to its
     * text.
     */
    private boolean fixedWidth;
    private String[] lines;
    private String highlight;
    // the indent (gap and icon), width and singleLine that lines and height were laid out for
    private int laidIndent;
    private int laidWidth;
    private boolean laidSingle;

    public NavigationItem(String text) {
        this(text, Theme.normalFont);
    }

    public NavigationItem(String text, Font font) {
        this.anchor = 20;
        this.font = font;
        this.setText(text);
    }

    public NavigationItem(int style) {
        this(null, 0, 0, null, style);
    }

    public NavigationItem(String text, int commandType, int commandIndex) {
        this(text, commandType, commandIndex, null, 2);
    }

    public NavigationItem(String text, int commandType, int commandIndex, String[] labels, int style) {
        this.anchor = 20;
        this.commandType = commandType;
        this.commandIndex = commandIndex;
        this.labels = labels;
        this.focusable = true;
        // A style-0 row takes the same cap setText applies to other items. For example, 230 on a
        // 240-pixel screen.
        if (style == 0) {
            this.fixedWidth = true;
            this.width = Theme.screenWidth - 4 - 6;
        }
        this.setText(text);
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        if (text == null) {
            // Null is treated as empty text for width and wrapping.
            text = "";
        }

        this.text = text;
        this.textWidth = this.font.stringWidth(text);
        if (!this.fixedWidth) {
            // Indent plus text, capped. For example, gap 2, icon 16 and text 300 on a 240-pixel
            // screen give 230. Setting gap or iconWidth later does not widen the item until
            // setText runs again.
            this.width = Math.min(this.gap + this.iconWidth + this.textWidth, Theme.screenWidth - 4 - 6);
        }

        this.wrap();
    }

    /**
     * Lays the text out again when a caller has set the indent (gap, iconWidth), the width or
     * singleLine since: PageView.addItem calls it before it reads the height, and paint before it
     * draws the lines.
     */
    public final void layoutText() {
        if (this.gap + this.iconWidth != this.laidIndent || this.width != this.laidWidth || this.singleLine != this.laidSingle) {
            this.wrap();
        }
    }

    private void wrap() {
        // Remembers the inputs of this layout, so layoutText can tell when it is stale.
        this.laidIndent = this.gap + this.iconWidth;
        this.laidWidth = this.width;
        this.laidSingle = this.singleLine;
        // One line has 3 pixels above and below; wrapped lines are 3 pixels apart.
        this.lines = null;
        this.height = this.font.getHeight() + 6;
        // Wraps only when the indent plus the text overflows the width. Single-line text is
        // ellipsized in paint instead.
        if (!this.singleLine && this.laidIndent + this.textWidth > this.width) {
            this.lines = ImageUtil.wrapText(this.text, this.font, this.width, this.laidIndent, false);
            // For example, three lines of a 12-pixel font give 3*15+3 = 48 pixels.
            this.height = this.lines.length * (this.font.getHeight() + 3) + 3;
        }
    }

    public final void highlightMatches(String keyword) {
        // Matched case-sensitively in paint. Null turns highlighting off.
        this.highlight = keyword;
    }

    public final void loadImages(int pageType, Hashtable imageCache) throws IOException {
        if (this.imageSpec != null) {
            this.image = this.loadImage(this.imageSpec, imageCache);
        }
    }

    public final void paint(Graphics gfx, int x, int y) {
        this.dirty = false;
        this.layoutText();
        int lineHeight = this.font.getHeight();
        // Links clear their area so a removed selection bar disappears on a partial repaint;
        // labels fill only a colour of their own (15987699 is UiItem's default).
        if (this.focusable || this.bgColor != 15987699) {
            // 15987699 stands for no colour of its own, so a link clears to the theme background.
            gfx.setColor(this.bgColor == 15987699 ? Theme.bgColor : this.bgColor);
            gfx.fillRect(x, y, this.width, this.height);
        }

        if (this.selected) {
            gfx.setClip(x, y, this.width, this.height);
            // The clip stops the last bar tile from spilling below the item.
            for (int barY = y; barY < y + this.height; barY += lineHeight + 3) {
                gfx.drawImage(selectBarImage, x, barY, 20);
            }
            // This resets to a full-screen clip, not the caller's, so callers cannot count on
            // their clip surviving a selected item.
            gfx.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
        }

        if (this.bordered) {
            gfx.setColor(Theme.borderColor);
            gfx.drawRect(x, y, this.width - 1, this.height - 1);
        }

        int textX = x + this.gap;
        if (this.image != null) {
            // Anchor 6 is VCENTER|LEFT, centring the icon on the first line.
            gfx.drawImage(this.image, textX, y + (lineHeight + 6 >> 1), 6);
        }

        textX += this.iconWidth;
        // Precedence: a set fontColor (not -1) beats selected, which beats link, which beats plain
        // text colour.
        int color = Theme.fgColor;
        if (this.selected) {
            color = Theme.selectedBg;
        } else if (this.focusable) {
            color = Theme.selectedBorder;
        }

        if (this.fontColor != -1) {
            color = this.fontColor;
        }

        gfx.setFont(this.font);
        gfx.setColor(color);
        int right = x + this.width;
        if (this.texts != null) {
            if (this.texts[0] != null) {
                gfx.drawString(this.texts[0], textX, y + 3, 20);
                textX += this.font.stringWidth(this.texts[0]);
            }

            if (this.texts[1] != null) {
                // Anchor 24 is TOP|RIGHT.
                gfx.drawString(this.texts[1], right, y + 3, 24);
                // Text before the right-hand part must end 4 pixels short of it.
                right -= this.font.stringWidth(this.texts[1]) + 4;
            }
        }

        String[] rows = this.lines;
        if (rows == null || this.singleLine) {
            // Unwrapped or single-line text is cut to fit between the prefix and the right-hand
            // text.
            rows = new String[] { ImageUtil.ellipsize(this.text, right - textX, this.font) };
        }

        for (int i = 0; i < rows.length; ++i) {
            // Only the first row is shifted by the gap, icon and prefix.
            int rowX = i == 0 ? textX : x;
            int rowY = y + 3 + i * (lineHeight + 3);
            gfx.setColor(color);
            gfx.drawString(rows[i], rowX, rowY, this.anchor);
            if (this.highlight != null) {
                // Each match inside the row is drawn again over itself in the highlight colour.
                gfx.setColor(14628935);
                for (int k = rows[i].indexOf(this.highlight); k != -1; k = rows[i].indexOf(this.highlight, k + 1)) {
                    // The match's x is the row's width up to k. Searching from k+1 also finds
                    // overlapping matches.
                    gfx.drawString(this.highlight, rowX + this.font.substringWidth(rows[i], 0, k), rowY, 20);
                }
            }
        }
    }
}
