package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind 1 fills its area with bgColor, kind 2 shows the resource image named by imageSpec
 * (icons, stars, separator lines), kind 3 the book cover at the URL in imageSpec[0], and
 * kind 4 the splash image with its loading frames.
 */
public final class LoadingView extends UiItem {
    private int kind;
    private Image[] frames;
    private int frameIndex;

    /**
     * For kinds 1 to 3. Kind 3 needs a non-null imageSpec, because loadImages reads imageSpec[0].
     */
    public LoadingView(int kind, String[] imageSpec, int width, int height) {
        this.kind = kind;
        this.imageSpec = imageSpec;
        this.width = width;
        this.height = height;
    }

    /**
     * For kind 4 only. There must be at least two frames, and the last must be the splash, or the
     * modulo in paint divides by zero.
     */
    public LoadingView(int kind, Image[] frames) {
        this.kind = kind;
        this.frames = frames;
        this.width = Theme.screenWidth;
        this.height = Theme.screenHeight;
    }

    public final void loadImages(int pageType, Hashtable imageCache) throws IOException {
        if (this.kind == 2) {
            this.image = this.loadImage(this.imageSpec, imageCache);
        } else if (this.kind == 3 && this.imageSpec[0] != null) {
            // The page fetches the cover (or reads it from the record store) and puts it into
            // coverItem.image; the request is keyed by the page type, so leaving the page cancels it.
            BookDetailPage page = new BookDetailPage(15, pageType, null);
            page.coverItem = this;
            page.sendRequest(this.imageSpec[0]);
        }
    }

    public final void paint(Graphics gfx, int x, int y) {
        this.dirty = false;
        if (this.kind == 1) {
            gfx.setColor(this.bgColor);
            gfx.fillRect(x, y, this.width, this.height);
        } else if (this.kind == 4) {
            // The last frame is the splash image, centred on the screen; the others take turns
            // at its lower edge, one per paint, so the item stays dirty.
            Image splash = this.frames[this.frames.length - 1];
            int centerY = y + (this.height >> 1);
            // Anchor 3 is HCENTER|VCENTER. The 33 below is HCENTER|BOTTOM, so each frame's bottom
            // meets the splash's bottom edge.
            gfx.drawImage(splash, Theme.screenWidth >> 1, centerY, 3);
            gfx.drawImage(this.frames[this.frameIndex], Theme.screenWidth >> 1, centerY + (splash.getHeight() >> 1), 33);
            // This cycles over every frame but the splash. For example, four frames give 0, 1, 2,
            // 0.
            this.frameIndex = (this.frameIndex + 1) % (this.frames.length - 1);
            this.dirty = true;
        } else if (this.image != null) {
            gfx.drawImage(this.image, x, y, 20);
        }
    }
}
