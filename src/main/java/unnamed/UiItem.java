package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiItem {
    public int bgColor;
    public int fontColor;
    public int width;
    public int height;
    public int top;
    public boolean selected;
    public boolean centered;
    public Font font;
    public Image image;
    public int commandType;
    public int commandIndex;
    public int index;
    public boolean hasCommand;
    public String[] labels;
    public String[] imageSpec;
    public int left;
    public boolean dirty;
    public boolean focusable;

    public UiItem() {
        // 15987699 is 0xF3F3F3; fontColor -1 means use the item's own default color.
        this.bgColor = 15987699;
        this.fontColor = -1;
        this.font = Theme.normalFont;
        this.centered = true;
        this.left = 3;
    }

    public void paint(Graphics gfx, int x, int y) {
    }

    public void loadImages(int pageType, Hashtable imageCache) throws IOException {
    }

    public void unload() {
        this.image = null;
    }

    public int handleEvent(int x, int y, int pageType) {
        return 0;
    }

    /**
     * pathParts holds a resource path, an optional crop argument and a second crop argument;
     * results are cached under the path plus both crop arguments.
     */
    protected final Image loadImage(String[] pathParts, Hashtable imageCache) throws IOException {
        Image result = null;
        if (pathParts != null && pathParts[0] != null) {
            // With no crop arguments the key is the path followed by the text "nullnull", which
            // never matches the bare-path key used for the uncropped source.
            result = (Image) imageCache.get(new StringBuffer().append(pathParts[0]).append(pathParts[1]).append(pathParts[2]).toString());
            if (result != null) {
                return result;
            } else {
                String resourceKey = pathParts[0];
                Image loaded = null;
                // The null check here does not cover the put below, so imageCache must be non-null
                // whenever pathParts[0] is set.
                if (imageCache != null) {
                    loaded = (Image) imageCache.get(resourceKey);
                }

                if (loaded == null) {
                    loaded = Image.createImage(resourceKey);
                    imageCache.put(resourceKey, loaded);
                }

                Image image = loaded;
                if (pathParts[1] != null) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric crop part,
                    // and pathParts[2] must exist whenever pathParts[1] is set.
                    image = ImageUtil.getFrame((Image) imageCache.get(pathParts[0]), Integer.parseInt(pathParts[1]), Integer.parseInt(pathParts[2]));
                }

                imageCache.put(new StringBuffer().append(pathParts[0]).append(pathParts[1]).append(pathParts[2]).toString(), image);

                return image;
            }
        } else {
            return null;
        }
    }

    public void setSelected(boolean value) {
        this.selected = value;
        this.dirty = true;
    }

    /**
     * Key 5 triggers fire; any other key passes through unchanged.
     */
    public int handleKey(int key, int pageType) {
        return key == 5 ? this.fire(pageType) : key;
    }

    public int fire(int pageType) {
        ContentPage page = ItemFactory.create(this.commandType, pageType, this.labels);
        if (page != null) {
            if (this.hasCommand) {
                page.params = page.getParams(this.commandIndex);
            }
            // a menu's 刷新 entry bypasses the response cache, as key * does (ListPanel.handleCommand)
            page.bypassCache = this instanceof NavigationItem && "刷新".equals(((NavigationItem) this).text);

            page.onEnter(this.commandIndex);
        }

        // Always returns -101 whether or not a page was created.
        return -101;
    }
}
