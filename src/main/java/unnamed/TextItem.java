/*
 * A multi-line text item that wraps its text with ImageUtil.wrapText, sizes its height from the
 * line count, and paints the lines, optionally centered vertically and horizontally. truncateLines
 * can then cut the wrapped lines to a limit, ending in an ellipsized last line. setHighlight
 * searches the wrapped lines for a string and stores a flat array of spans, which paint draws over
 * the text as filled boxes with the matching characters. Text must be laid out, through setText or
 * layoutText, before setHighlight, which reads lines[0]. The Font-and-boolean constructor lays out
 * nothing, so paint draws no lines until text is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends UiItem {
    private String[] lines;
    /**
     * -1 means not yet known; paint takes lines.length in that case.
     */
    private int lineCount;
    private int indent;
    /**
     * A Graphics anchor: 20 is TOP|LEFT, and 17 is TOP|HCENTER for centered text.
     */
    private int anchor;
    private int lineHeight;
    private String highlight;
    private int[] highlightSpans;
    private int highlightWidth;
    public int lineSpacing;
    private boolean centerText;

    public TextItem(String text, boolean center, int height) {
        this(text, true, height, 4);
    }

    /**
     * With center, the height given here is kept, and layoutText only raises it when the lines
     * need more room.
     */
    public TextItem(String text, boolean center, int height, int lineGap) {
        this.lineCount = -1;
        this.anchor = 20;
        this.lineHeight = Theme.fontHeight;
        this.lineSpacing = 4;
        if (center) {
            this.anchor = 17;
        }

        this.centerText = center;
        this.height = height;
        this.lineSpacing = lineGap;
        this.setText(text);
    }

    public TextItem(String text, Font font) {
        this.lineCount = -1;
        this.anchor = 20;
        this.lineHeight = Theme.fontHeight;
        this.lineSpacing = 4;
        this.font = font;
        this.lineHeight = font.getHeight();
        this.setText(text);
    }

    public TextItem(String text) {
        this(text, 0);
    }

    public TextItem(String text, int indent) {
        this.lineCount = -1;
        this.anchor = 20;
        this.lineHeight = Theme.fontHeight;
        this.lineSpacing = 4;
        this.indent = indent;
        this.setText(text);
    }

    public TextItem(Font font, boolean centered) {
        this.lineCount = -1;
        this.anchor = 20;
        this.lineHeight = Theme.fontHeight;
        this.lineSpacing = 4;
        this.font = font;
        // Indent is twice the width of one character, and it applies only to the first painted
        // line.
        this.indent = font.charWidth('\u74e3') << 1;
        if (font != Theme.normalFont) {
            this.lineHeight = font.getHeight();
        }

    }

    public final void paint(Graphics gfx, int x, int y) {
        this.dirty = false;
        gfx.setFont(this.font);
        // 3 pixels of top padding, which matches part of the 6 extra pixels that layoutText adds
        // to the height.
        y += 3;
        if (this.lines != null && this.lines.length > 0) {
            if (this.lineCount == -1) {
                this.lineCount = this.lines.length;
            }

            if (this.centerText) {
                // Compound assignment adds the whole shifted expression to y. For example, height
                // 60, lineHeight 12, lineSpacing 4 and 2 lines give (60 - 32 - 4) >> 1 = 12 pixels
                // down.
                y += this.height - (this.lineHeight + this.lineSpacing) * this.lineCount - this.lineSpacing >> 1;
                // Centered lines are anchored at mid-screen with anchor 17, so the x argument is
                // ignored.
                x = Theme.screenWidth >> 1;
            }

            if (this.font == Theme.boldFont) {
                ++y;
            }

            gfx.setColor(0);
            if (this.commandType == 39) {
                gfx.setColor(Theme.fgColorDim);
            }

            if (this.fontColor != -1) {
                gfx.setColor(this.fontColor);
            }

            int i;
            // Lines whose y falls off screen are skipped but still advance y. Only the first line
            // gets the indent.
            if (y > 0 && y < Theme.screenHeight - this.lineHeight) {
                gfx.drawString(this.lines[0], x + this.indent, y, this.anchor);
            }

            for (i = 1; i < this.lineCount; ++i) {
                y += this.lineHeight + this.lineSpacing;
                if (y > 0 && y < Theme.screenHeight - this.lineHeight) {
                    gfx.drawString(this.lines[i], x, y, this.anchor);
                }
            }
        }

        if (this.highlightSpans != null) {
            // Steps back from the last line's y to the first line's y, because span offsets are
            // measured from the first line.
            int start = y - (this.lineHeight + this.lineSpacing) * (this.lineCount - 1);
            int len = this.highlightSpans.length;
            int offset = x;
            // Uses the inherited centered flag, which defaults to true, not centerText.
            if (!this.centered) {
                offset = x - this.indent;
            }

            for (int i = 0; i < len; ++i) {
                int xPos = this.highlightSpans[i] + offset;
                // A span on the first line (vertical offset 0) gets the indent back, matching the
                // indented first line.
                if (this.highlightSpans[i + 1] == 0) {
                    xPos += this.indent;
                }

                // A 3-int span (x, offset, -1) covers the whole highlight on one line. i += 2 plus
                // the loop increment skips its 3 ints.
                if (this.highlightSpans[i + 2] == -1) {
                    gfx.setColor(Theme.bgColor);
                    gfx.fillRect(xPos, start + this.highlightSpans[i + 1], this.highlightWidth, this.lineHeight);
                    gfx.setColor(14628935);
                    gfx.drawString(this.highlight, xPos, start + this.highlightSpans[i + 1], 20);
                    i += 2;
                } else {
                    // A 5-int span (x, offset, width, start, length) draws only its part of the
                    // highlight, and i += 4 plus the loop increment skips 5 ints.
                    gfx.setColor(Theme.bgColor);
                    gfx.fillRect(xPos, start + this.highlightSpans[i + 1], this.highlightSpans[i + 2], this.lineHeight);
                    gfx.setColor(14628935);
                    gfx.drawSubstring(this.highlight, this.highlightSpans[i + 3], this.highlightSpans[i + 4], xPos, start + this.highlightSpans[i + 1], 20);
                    i += 4;
                }
            }
        }

    }

    public final void truncateLines(int maxLines, int maxWidth) {
        if (maxLines < this.lineCount) {
            String[] newLines = new String[maxLines];

            for (int i = 0; i < maxLines - 1; ++i) {
                newLines[i] = this.lines[i];
            }

            newLines[maxLines - 1] = ImageUtil.ellipsize(new StringBuffer().append(this.lines[maxLines - 1]).append(this.lines[maxLines]).toString(), maxWidth, this.font);
            this.lineCount = maxLines;
            this.lines = newLines;
            this.height = Math.max(this.lineCount * this.lineHeight + (this.lineCount - 1) * 3 + 6, 0);
        }
    }

    public final void setText(String text) {
        this.layoutText(text, false, -1, -1, true);
    }

    public final String layoutText(String text, boolean translate, int maxHeight, int extraIndent, boolean expandHeight) {
        if (text == null) {
            text = "";
        }

        text.length();
        // Width is the screen width minus 10 pixels of margin.
        this.width = Theme.screenWidth - 4 - 6;
        this.lines = ImageUtil.wrapText(text, this.font, this.width, this.indent, translate);
        // If wrapText returns null, lineCount keeps its previous value.
        if (this.lines != null) {
            this.lineCount = this.lines.length;
        }

        if (!this.centerText) {
            // For example, 3 lines of height 12 with spacing 4 give 36 + 8 + 6 = 50.
            this.height = Math.max(this.lineCount * this.lineHeight + (this.lineCount - 1) * this.lineSpacing + 6, 0);
        }

        if (this.centerText && this.height < this.lineCount * (this.lineHeight + this.lineSpacing)) {
            this.height = this.lineCount * (this.lineHeight + this.lineSpacing);
        }

        return null;
    }

    // Spans are stored flat: a match within one line takes 3 ints (x, line offset, -1),
    // a match split over lines takes 5 ints per line part (x, line offset, width, start, length).
    public final void setHighlight(String highlight) {
        this.highlight = highlight;
        this.highlightWidth = this.font.stringWidth(highlight);
        int highLen = highlight.length();
        int line = 0;
        int charCount = this.lines[0].length();
        StringBuffer buffer = new StringBuffer();

        int index;
        for (index = 0; index < this.lineCount; ++index) {
            buffer.append(this.lines[index]);
        }

        String joined = buffer.toString();
        Vector spans = new Vector();
        index = joined.indexOf(highlight);

        while (index != -1) {
            // The match runs past the end of the current line. It is split when it starts on this
            // line, and otherwise the search moves to a later line.
            if (index + highLen > charCount) {
                if (index <= charCount) {
                    int startLine = line;
                    int startCount = charCount;
                    // For example, with lines "abcd" and "efgh" and the highlight "cde" at index
                    // 2, x is the width of "ab", the first part has the width of "cd", start 0 and
                    // length 2. The last part is "e" with start 2 and length 1.
                    spans.addElement(new Integer(this.font.stringWidth(this.lines[line].substring(0, this.lines[line].length() - charCount + index))));
                    // Vertical offsets step by lineHeight + lineSpacing, as paint does.
                    spans.addElement(new Integer(line * (this.lineHeight + this.lineSpacing)));
                    spans.addElement(new Integer(this.font.stringWidth(highlight.substring(0, charCount - index))));
                    spans.addElement(new Integer(0));
                    spans.addElement(new Integer(charCount - index));
                    ++line;

                    while (line < this.lineCount) {
                        charCount += this.lines[line].length();
                        // This line lies wholly inside the match, so the whole line is one span.
                        if (charCount < index + highLen) {
                            spans.addElement(new Integer(0));
                            spans.addElement(new Integer(line * (this.lineHeight + this.lineSpacing)));
                            spans.addElement(new Integer(this.font.stringWidth(this.lines[line])));
                            spans.addElement(new Integer(charCount - this.lines[line].length() - index));
                            spans.addElement(new Integer(this.lines[line].length()));
                            ++line;
                        } else {
                            spans.addElement(new Integer(0));
                            spans.addElement(new Integer(line * (this.lineHeight + this.lineSpacing)));
                            spans.addElement(new Integer(this.font.stringWidth(highlight.substring(charCount - this.lines[line].length() - index))));
                            spans.addElement(new Integer(charCount - this.lines[line].length() - index));
                            spans.addElement(new Integer(index + highLen - charCount + this.lines[line].length()));
                            break;
                        }
                    }

                    // Searching from index + 1 allows overlapping matches, which may start on the
                    // line this match started on.
                    line = startLine;
                    charCount = startCount;
                    ++index;
                    index = joined.indexOf(highlight, index);
                    continue;
                }

                // The match lies on a later line, so the search moves down one line and extends
                // charCount. The loop retests until the match's line is reached.
                ++line;
                charCount += this.lines[line].length();
            } else {
                // The match fits on the current line, so x is the width of the line's text before
                // it.
                spans.addElement(new Integer(this.font.stringWidth(this.lines[line].substring(0, index - charCount + this.lines[line].length()))));
                spans.addElement(new Integer(line * (this.lineHeight + this.lineSpacing)));
                spans.addElement(new Integer(-1));
                ++index;
                index = joined.indexOf(highlight, index);
            }
        }

        index = spans.size();
        if (index > 0) {
            this.highlightSpans = new int[index];

            for (int i = 0; i < index; ++i) {
                this.highlightSpans[i] = (Integer) spans.elementAt(i);
            }
        } else {
            // No match clears highlight and the spans of an earlier match.
            this.highlight = null;
            this.highlightSpans = null;
        }
    }
}
