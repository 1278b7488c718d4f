/*
 * A one-line input field that draws its stored value or a placeholder and opens an InputTextBox
 * when fired. It shares the labels array with its caller, and paint itself rewrites
 * labels[valueIndex]: numeric fields are clamped into 1..maxValue, and a blank value or one equal
 * to the placeholder is stored as an empty string. fire hands the same array, index and this item
 * to InputTextBox.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import javax.microedition.lcdui.Graphics;

public final class FriendInputItem extends UiItem {
   private int maxLength;
   public int constraints;
   private String title;
   private int maxValue;
   public String defaultText;
   public String[] wrappedLines;
   private int lineCount;
   private int valueIndex;

   /**
    * labels is kept by reference, so the edits paint and the input box make are seen by the
    * caller; defaultText is the entry at index when the item is built. The field defaults set
    * first are overwritten below, and the height fits one font line plus 6 pixels.
    */
   public FriendInputItem(String title, String[] labels, int index, int width, int inputType, int maxLength, int maxValue) {
      this.maxLength = 20;
      this.constraints = 0;
      this.title = "";
      this.maxValue = 0;
      this.title = title;
      this.labels = labels;
      this.valueIndex = index;
      this.defaultText = labels[index];
      this.focusable = true;
      // inputType 0 gives numeric constraints 2, clamped to 1..maxValue. inputType 2 gives
      // constraints 3. Anything else gives constraints 0.
      if(inputType == 0) {
         this.constraints = 2;
         this.maxValue = maxValue;
      } else if(inputType == 2) {
         this.constraints = 3;
      } else {
         this.constraints = 0;
      }

      this.width = width;
      this.maxLength = maxLength;
      this.height = Theme.fontHeight + 6;
   }

   public final void paint(Graphics graphics, int x, int y) {
      this.dirty = false;
      graphics.setFont(Theme.normalFont);
      if(this.selected) {
         graphics.setColor(13033721);
         graphics.fillRect(x, y, this.width, this.height);
         graphics.setColor(10724259);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(x, y, this.width, this.height);
         graphics.setColor(10724259);
      }

      // The border starts one pixel left of x and the clip is one pixel narrower than the item,
      // keeping the text inside the right edge.
      graphics.drawRect(x - 1, y, this.width + 1, this.height - 1);
      graphics.setColor(6579300);
      graphics.setClip(x, y, this.width - 1, this.height);
      // A numeric value is clamped before drawing: with maxValue 99, "150" becomes "99", "0"
      // becomes "1", and a null or blank value becomes "1". Anchor 17 is TOP | HCENTER, centring
      // the text.
      if(this.constraints == 2) {
         if(this.labels[this.valueIndex] != null && this.labels[this.valueIndex].trim().length() > 0) {
            if(Integer.parseInt(this.labels[this.valueIndex]) > this.maxValue) {
               this.labels[this.valueIndex] = Integer.toString(this.maxValue);
            } else if(Integer.parseInt(this.labels[this.valueIndex]) < 1) {
               this.labels[this.valueIndex] = Integer.toString(1);
            }
         } else {
            this.labels[this.valueIndex] = Integer.toString(1);
         }

         graphics.drawString(this.labels[this.valueIndex], x + (this.width >> 1), y + 3, 17);
      } else if(this.labels[this.valueIndex] != null && this.labels[this.valueIndex].replace('　', ' ').trim().length() > 0) {
         // The placeholder keeps the color set above while any other value is drawn in color 0; a
         // placeholder stored as the value is cleared to an empty string after it is drawn once.
         if(!this.labels[this.valueIndex].equals(this.defaultText)) {
            graphics.setColor(0);
         }

         this.drawText(graphics, x, y + 3, this.labels[this.valueIndex]);
         if(this.labels[this.valueIndex].equals(this.defaultText)) {
            this.labels[this.valueIndex] = "";
         }
      } else {
         // A blank value is stored as an empty string and defaultText is drawn in its place.
         this.labels[this.valueIndex] = "";
         this.drawText(graphics, x, y + 3, this.defaultText);
      }

      // The clip is reset to the full screen so later painting is not cut to this item.
      graphics.setClip(0, 0, Theme.screenWidth, Theme.screenHeight);
   }

   /**
    * Text wider than the screen less 12 pixels is wrapped once and cached in wrappedLines; later
    * calls draw the cached lines even for other text until wrappedLines is set to null. With the
    * constructor's height, lineCount is (fontHeight + 6 - 6) / fontHeight = 1, so text wrapping to
    * three lines draws only ellipsize(line0 + line1). Anchor 20 is TOP | LEFT.
    */
   private void drawText(Graphics graphics, int x, int y, String text) {
      if(Theme.normalFont.stringWidth(text) > Theme.screenWidth - 12) {
         if(this.wrappedLines == null) {
            this.wrappedLines = ImageUtil.wrapText(text, Theme.normalFont, Theme.screenWidth - 12);
            this.lineCount = Math.max((this.height - 6) / Theme.fontHeight, 1);
            int length = this.wrappedLines.length;
            if(this.lineCount < length) {
               this.wrappedLines[this.lineCount - 1] = ImageUtil.ellipsize(this.wrappedLines[this.lineCount - 1] + this.wrappedLines[this.lineCount], Theme.screenWidth - 12, Theme.normalFont);
            } else {
               this.lineCount = length;
            }
         }

         for(int line = 0; line < this.lineCount; ++line) {
            graphics.drawString(this.wrappedLines[line], x + 1, y + Theme.fontHeight * line, 20);
         }
      } else {
         graphics.drawString(text, x + 1, y, 20);
      }

   }

   /**
    * The input box gets the same labels array, index, length limit and constraints, together with
    * this item.
    */
   public final int fire(int pageType) {
      // Only labels[0] is compared with the placeholder, whatever valueIndex is.
      if(this.constraints == 3 && "请输入好友号码".equals(this.labels[0])) {
         this.labels[0] = "";
      }

      MReadMIDlet.switchScreen(new InputTextBox(this.title, this.labels, this.valueIndex, this.maxLength, this.constraints, this));
      RequestQueue.cancelByKey(pageType);
      MenuPanel.hideProgress(false);
      MainCanvas.getInstance().menuPending = false;
      return -101;
   }
}
