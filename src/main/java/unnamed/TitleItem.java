/*
 * A one-line title bar, either centered across the screen or a narrow button at the right edge,
 * with a background image, an optional selection image and centered text. setText fixes width,
 * height and position, and loadImages uses that size to scale the images, so setText must run
 * first. loadImages takes the images from a shared cache, or builds and caches them. paint draws
 * the background, then picks the text colour from the focus and selection flags, and draws the
 * selection frame for a selected button. unload drops the item's image references.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleItem extends UiItem {
    public String text;
    private Image selectImage;
    public boolean alignTop;

    public TitleItem(String text, boolean centered, boolean focusable) {
        // For non-centered items setText replaces this value with a right-edge position.
        this.left = 2;
        this.centered = centered;
        this.focusable = focusable;
        this.setText(text);
    }

    public TitleItem(String text, int commandType, int commandIndex, String[] labels) {
        this.commandType = commandType;
        this.commandIndex = 7;
        this.labels = labels;
        this.centered = false;
        this.focusable = true;
        this.setText(text);
    }

    public TitleItem(String text, boolean alignLeft) {
        this(text, true, false);
    }

    public TitleItem(String text) {
        this(text, true, false);
    }

    public final void setText(String text) {
        if (text == null) {
            text = "";
        }

        if (this.centered) {
            this.width = Theme.screenWidth - 4 - 4;
        } else {
            // Non-centered titles are a narrow button, two characters plus 10 pixels wide; left
            // then places it at the right edge, after the 3-pixel left inset and two 4-pixel
            // margins.
            this.width = 10 + (Theme.charWidth << 1);
            // For example, screen width 240 and char width 12 give width 34 and left 240 - 34 - 11
            // = 195.
            this.left = Theme.screenWidth - this.width - 3 - 4 - 4;
        }

        // Height leaves 4 pixels above the text, matching the y + 4 used in paint.
        this.height = Theme.fontHeight + 8;
        this.text = text;
    }

    public final void paint(Graphics gfx, int x, int y) {
        this.dirty = false;
        if (this.alignTop) {
            // alignTop draws at the stored top instead of the y the caller passes.
            y = this.top;
        }

        if (this.image != null) {
            if (this.centered) {
                gfx.drawImage(this.image, x, y, 20);
            } else {
                // The button clips to its own rectangle and draws the full bar from x 3, so only
                // the slice under the button shows.
                gfx.setClip(x, y, this.width, this.height);
                gfx.drawImage(this.image, 3, y, 20);
                gfx.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
            }
        }

        gfx.setColor(0);
        gfx.setFont(Theme.normalFont);
        if (this.focusable) {
            if (this.selected) {
                if (!this.centered) {
                    // The selection image is inset 2 pixels top and bottom, matching the height -
                    // 4 it is scaled to in loadImages.
                    gfx.setClip(x, y + 2, this.width, this.height - 4);
                    gfx.drawImage(this.selectImage, x, y + 2, 20);
                    gfx.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
                    gfx.setColor(Theme.linkColorAlt);
                    gfx.drawRect(x, y + 2, this.width - 1, this.height - 5);
                    gfx.setColor(Theme.selectedBg);
                } else {
                    gfx.setColor(16777215);
                }
            } else {
                gfx.setColor(Theme.selectedBorder);
            }
        }

        if (this.centered) {
            // Anchor 17 (TOP|HCENTER) centers the text on the middle of the screen minus its
            // 4-pixel margin.
            gfx.drawString(this.text, Theme.screenWidth - 4 >> 1, y + 4, 17);
        } else {
            gfx.drawString(this.text, x + (this.width >> 1), y + 4, 17);
        }

    }

    public final void loadImages(int imageId, Hashtable imageCache) throws IOException {
        // Image id -2 selects the prompt bar; each bar is resized once and shared through the
        // cache, so items of different sizes sharing one cache get the first item's size. A
        // narrow button draws a slice of the title bar, so it sizes the bar as a centered title.
        if (imageId == -2) {
            this.image = (Image) imageCache.get("promt_title_bar");
            if (this.image == null) {
                this.image = ImageUtil.resizeImage(Image.createImage("/promt_title.png"), this.width, this.height);
                imageCache.put("promt_title_bar", this.image);
            }
        } else {
            this.image = (Image) imageCache.get("title_bar");
            if (this.image == null) {
                this.image = ImageUtil.resizeImage(Image.createImage("/title_bar.png"), this.centered ? this.width : Theme.screenWidth - 4 - 4, this.height);
                imageCache.put("title_bar", this.image);
            }

            // The selection image is loaded only for focusable non-centered items, the only case
            // in which paint draws it.
            if (this.focusable && !this.centered) {
                this.selectImage = (Image) imageCache.get("select_bar");
                if (this.selectImage == null) {
                    this.selectImage = ImageUtil.resizeImage(Image.createImage("/select_bar.png"), this.width, this.height - 4);
                    imageCache.put("select_bar", this.selectImage);
                }
            }
        }

    }

    /**
     * Only this item's references are dropped, and the cached images stay in the caller's table
     * for the next loadImages.
     */
    public final void unload() {
        this.image = null;
        this.selectImage = null;
    }
}
