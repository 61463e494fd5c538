package oracle.xdo.template.excel.util;

import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;

/**
 * The style keywords of XDO_STYLE metadata rows and of cell style overrides, and their
 * application to a cell style. Border styles take the OOXML names (thin, medium, dashed, dotted,
 * thick, double, hair, ...); colors are hex RRGGBB with an optional '#'; the underline takes
 * None, Single, Double, SingleAccounting or DoubleAccounting; bold and italic take true or false.
 * Keywords and values are compared ignoring case.
 */
public class StyleUtil {
    public static String[] mStyleTypes = { "Border-Top-Style", "Border-Bottom-Style", "Border-Left-Style",
        "Border-Right-Style", "Border-Top-Color", "Border-Bottom-Color", "Border-Left-Color",
        "Border-Right-Color" };
    public static String[] mFontTypes = { "Font-Underline", "Font-Bold", "Font-Italic", "Font-Color" };

    /**
     * A name's position here is the border style code set on the cell: none is 0, thin 1, and so
     * on up to slantDashDot at 13.
     */
    private static final String[] BORDER_STYLES = { "none", "thin", "medium", "dashed", "dotted", "thick",
        "double", "hair", "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot",
        "slantDashDot" };
    private static final String[] UNDERLINES = { "None", "Single", "Double", "SingleAccounting", "DoubleAccounting" };
    /**
     * Parallel to UNDERLINES: each name's code is at the same index.
     */
    private static final int[] UNDERLINE_CODES = { 0, 1, 2, 33, 34 };

    public StyleUtil() {
    }

    public boolean isStyleExist(String[] table, String type) {
        return indexOf(table, type) >= 0;
    }

    private static int indexOf(String[] table, String s) {
        if (s == null) {
            return -1;
        }
        for (int i = 0; i < table.length; i++) {
            // The value is trimmed, and entries are compared ignoring case.
            if (table[i].equalsIgnoreCase(s.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return 0xRRGGBB, or -1 when the value is no color
     */
    private static int parseColor(String value) {
        String v = value.trim();
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        // Exactly six hex digits are required: "#FF0000" gives 0xFF0000, while "F00" or "red"
        // gives -1. A valid color is never negative.
        if (!v.matches("[0-9A-Fa-f]{6}")) {
            return -1;
        }
        return Integer.parseInt(v, 16);
    }

    /**
     * Applies one keyword to the style; an unknown keyword or value leaves it unchanged.
     */
    public void setOverrideStyle(CellStyle s, String type, String value) {
        if (value == null) {
            return;
        }
        int t = indexOf(mStyleTypes, type);
        if (t < 0) {
            // Not a border keyword, so the font keywords are tried. setFont is called after the
            // change so it reaches the style even if getFont returns a copy.
            if (isStyleExist(mFontTypes, type)) {
                Font f = s.getFont();
                setFontStyle(f, type, value);
                s.setFont(f);
            }
            return;
        }
        // Indexes 0-3 of mStyleTypes are border styles and 4-7 are border colors, each in the side
        // order top, bottom, left, right.
        if (t < 4) {
            int style = indexOf(BORDER_STYLES, value);
            if (style < 0) {
                return;
            }
            switch (t) {
            case 0: s.setTopBorderStyle(style); break;
            case 1: s.setBottomBorderStyle(style); break;
            case 2: s.setLeftBorderStyle(style); break;
            default: s.setRightBorderStyle(style); break;
            }
        } else {
            int rgb = parseColor(value);
            if (rgb < 0) {
                return;
            }
            switch (t) {
            case 4: s.setTopBorderColor(rgb); break;
            case 5: s.setBottomBorderColor(rgb); break;
            case 6: s.setLeftBorderColor(rgb); break;
            default: s.setRightBorderColor(rgb); break;
            }
        }
    }

    /**
     * Applies one font keyword to the font; an unknown keyword or value leaves it unchanged.
     */
    public void setFontStyle(Font f, String type, String value) {
        if (value == null) {
            return;
        }
        switch (indexOf(mFontTypes, type)) {
        case 0:
            int u = indexOf(UNDERLINES, value);
            if (u >= 0) {
                f.setUnderlineStyle(UNDERLINE_CODES[u]);
            }
            break;
        case 1:
            // Any value but "true" (any case) gives false, so an unrecognized value clears bold
            // rather than leaving it; italic works the same way.
            f.setBold(Boolean.parseBoolean(value.trim()));
            break;
        case 2:
            f.setItalic(Boolean.parseBoolean(value.trim()));
            break;
        case 3:
            int rgb = parseColor(value);
            if (rgb >= 0) {
                f.setColor(rgb);
            }
            break;
        }
    }
}
