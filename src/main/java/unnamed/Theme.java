/*
 * Static palette, fonts and text metrics shared by the drawing code. The static initializer sets
 * default colors, picks fonts and derives fixed metrics from normalFont. applyTheme later swaps
 * every color between scheme 1 and a default set and copies the selection colors into currentBg
 * and currentBorder. screenWidth and screenHeight start at 0 until MainCanvas fills them in.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Theme {
    /**
     * 0xf3f3f3 equals the 15987699 that the default branch of applyTheme restores.
     */
    public static int bgColor = 0xf3f3f3;
    public static int borderColor = 0xadadad;
    public static String selectBarPath = "/select_bar.png";
    public static int fgColor;
    public static int fgColorDim;
    public static int itemColor;
    public static int itemColorDim;
    public static int selectedBg;
    public static int selectedBorder;
    public static int titleBg;
    public static int scrollColor;
    public static int separatorColor;
    public static int hintColor;
    public static int shadowColor;
    public static int subtextColor;
    public static int menuBg;
    public static int dividerColor;
    public static int buttonColor;
    public static int currentBg;
    public static int currentBorder;
    public static int linkColor;
    public static int linkColorAlt;
    public static int colorScheme;
    public static int screenWidth;
    public static int screenHeight;
    public static final Font normalFont;
    public static final Font largeFont;
    public static final Font boldFont;
    public static final int indexWidth;
    public static final int charWidth;
    public static final String searchArgs[];
    public static final int fontHeight;
    public static final int itemHeight;
    public static final int lineHeight;

    static {
        ImageUtil.getConfig("version");
        fgColor = 0;
        fgColorDim = 0;
        itemColor = 16777215;
        itemColorDim = 0;
        selectedBg = 16777215;
        selectedBorder = 17043;
        titleBg = 16777215;
        scrollColor = 11382189;
        separatorColor = 6463434;
        hintColor = 13684944;
        shadowColor = 0;
        subtextColor = 3947580;
        menuBg = 11250603;
        dividerColor = 14474460;
        buttonColor = 13821423;
        // The current selection colors start as copies of the selected ones, as applyTheme also
        // sets them.
        currentBg = selectedBg;
        currentBorder = selectedBorder;
        linkColor = 7647204;
        linkColorAlt = 6594244;
        colorScheme = 0;
        normalFont = createFont();
        largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
        boldFont = getBoldFont();
        indexWidth = normalFont.stringWidth("9. ");
        normalFont.stringWidth("[]");
        // Width of one wide glyph; MainCanvas uses twice this as the soft-key tap zone.
        charWidth = normalFont.charWidth('\u74e3');
        searchArgs = new String[] {
            "1", "20", null, "6", "\u8f93\u5165\u5173\u952e\u5b57"
        };
        fontHeight = normalFont.getHeight();
        // Both heights add fixed padding to the font height: a 16-pixel font gives itemHeight 27
        // and lineHeight 25.
        itemHeight = fontHeight + 6 + 3 + 2;
        lineHeight = fontHeight + 6 + 3;
    }

    private Theme() {
    }

    public static void applyTheme(int scheme) {
        // Only scheme 1 selects the alternate set; every other value, such as the 7 MainCanvas
        // passes, restores the defaults.
        if(scheme == 1) {
            selectedBg = 16777215;
            selectedBorder = 7237775;
            fgColor = 6777235;
            fgColorDim = 6777235;
            borderColor = 5987692;
            dividerColor = 3553088;
            buttonColor = 3553088;
            scrollColor = 6777235;
            menuBg = 4868690;
            separatorColor = 5263460;
            hintColor = 2566706;
            titleBg = 16777215;
            itemColor = 6777235;
            itemColorDim = 6777235;
            bgColor = 2566706;
            subtextColor = 3947580;
            shadowColor = 0;
            linkColor = 7647204;
            linkColorAlt = 6594244;
        } else {
            selectedBg = 16777215;
            selectedBorder = 17043;
            fgColor = 0;
            fgColorDim = 0;
            borderColor = 11382189;
            dividerColor = 14474460;
            buttonColor = 13821423;
            scrollColor = 11382189;
            menuBg = 11250603;
            separatorColor = 6463434;
            hintColor = 13684944;
            itemColorDim = 0;
            itemColor = 16777215;
            bgColor = 15987699;
            subtextColor = 3947580;
            shadowColor = 0;
            linkColorAlt = 6594244;
            linkColor = 7647204;
            titleBg = 16777215;
        }
        currentBg = selectedBg;
        currentBorder = selectedBorder;
    }

    public static Font createFont() {
        // Picks the first plain system font at least 14 pixels high, stepping small, medium,
        // large; the large font is returned even if it is still shorter.
        Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
        if(font.getHeight() < 14) {
            font = Font.getFont(0, 0, Font.SIZE_MEDIUM);
            if(font.getHeight() < 14) {
                font = Font.getFont(0, 0, Font.SIZE_LARGE);
            }
        }
        return font;
    }

    private static Font getBoldFont() {
        Font font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if(font.getHeight() < 14) {
            // Size 0 is Font.SIZE_MEDIUM, so the steps match createFont.
            font = Font.getFont(0, Font.STYLE_BOLD, 0);
            if(font.getHeight() < 14) {
                font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        }
        return font;
    }

    public static void setWidth(int width) {
        screenWidth = width;
    }

    public static void setHeight(int height) {
        screenHeight = height;
    }

}
