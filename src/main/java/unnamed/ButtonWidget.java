package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Focusable button sized to its text. A button with a step turns the page number typed into
 * linkedItem into the start record of that page before it fires.
 */
public final class ButtonWidget extends UiItem {
    public String text;
    /**
     * Records per page. Zero makes fire() pass labels[0] on unchanged.
     */
    public int step;
    /**
     * Holds the typed page number in labels[0]. It must be set whenever step is non-zero.
     */
    public FriendInputItem linkedItem;
    // Background images: [0] normal, [1] selected.
    public Image[] images;

    public ButtonWidget(String text) {
        this(text, 0, 0, null);
    }

    public ButtonWidget(String text, int commandType, int commandIndex, String[] labels) {
        this.commandType = commandType;
        this.commandIndex = commandIndex;
        this.labels = labels;
        this.focusable = true;
        // Three pixels above and below the text, the height of an input field.
        this.height = Theme.fontHeight + 6;
        this.setText(text);
    }

    public final void setText(String text) {
        this.text = text;
        // Five pixels either side of the text; a search button left without a label has none.
        this.width = (text == null ? 0 : Theme.normalFont.stringWidth(text)) + 10;
    }

    /**
     * Draws both states at the given width and this.height, so the height must be set first, as
     * the constructor does.
     */
    public final Image[] createButtonImages(int width) {
        Image[] result = new Image[2];
        for (int i = 0; i < 2; ++i) {
            result[i] = Image.createImage(width, this.height);
            Graphics g = result[i].getGraphics();
            g.setColor(i == 0 ? Theme.buttonColor : Theme.linkColor);
            g.fillRect(0, 0, width, this.height);
            g.setColor(i == 0 ? Theme.borderColor : Theme.selectedBorder);
            g.drawRect(0, 0, width - 1, this.height - 1);
        }
        return result;
    }

    public final void loadImages(int pageType, Hashtable imageCache) throws IOException {
        this.images = this.createButtonImages(this.width);
    }

    public final void unload() {
        this.images = null;
    }

    public final void paint(Graphics gfx, int x, int y) {
        this.dirty = false;
        // loadImages must have run first. After unload() images is null.
        gfx.drawImage(this.images[this.selected ? 1 : 0], x, y, 20);
        gfx.setColor(this.selected ? Theme.selectedBg : Theme.fgColor);
        gfx.setFont(Theme.normalFont);
        // Anchor 17 is TOP|HCENTER.
        gfx.drawString(this.text, x + (this.width >> 1), y + 3, 17);
    }

    public final int fire(int pageType) {
        // Page p starts at record (p-1)*step+1, e.g. page 3 with step 10 gives "21".
        if (this.step != 0) {
            // A page number that is not numeric makes parseInt throw NumberFormatException, and
            // super.fire is not reached.
            this.labels[0] = String.valueOf((Integer.parseInt(this.linkedItem.labels[0]) - 1) * this.step + 1);
        }
        return super.fire(pageType);
    }
}
