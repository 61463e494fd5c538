/*
 * Holds one cell's formatting as plain fields with getters and setters, starting from Calibri 11,
 * bottom alignment, no borders or fill, and the General format. Colors are stored as Color
 * objects: int setters turn a negative value into an automatic Color, and CT setters store a copy.
 * The number format keeps a built-in id and a code in step, so a code can be tested for dates and
 * times. equals compares every field, and hashCode mixes a subset of them.
 */
package oracle.xdo.excel.xlsx;

/**
 * The formatting of a cell: font, alignment, borders, fill and number format. Codes follow the
 * BIFF values: font style bits 1 bold, 2 italic, 4 underline, 8 strike, 16 double underline,
 * 32/64 single/double accounting underline; horizontal alignment 0 general, 1 left, 2 center,
 * 3 right, 4 fill, 5 justify, 6 center across selection, 7 distributed; vertical alignment 0 top,
 * 1 center, 2 bottom, 3 justify, 4 distributed; border styles 0 none to 13 slant dash-dot; fill
 * pattern 0 none, 1 solid, 2-18 the pattern fills. Colors given as int are 0xRRGGBB (-1: automatic).
 */
public class CellStyle {
    /**
     * Same values as the 2-bit direction field that XF.getTextDirection reads.
     */
    public static final int DIR_CONTEXT = 0;
    public static final int DIR_LEFT_TO_RIGHT = 1;
    public static final int DIR_RIGHT_TO_LEFT = 2;

    /** The built-in number formats, by id. */
    static final String[] BUILTIN_FORMATS = new String[50];
    static {
        // Ids left unset stay null (5-8, 23-36, 41-44). setNumberFormatId maps them to a null
        // code, and setNumberFormat never matches them, since equals with null is false.
        String[] f = BUILTIN_FORMATS;
        f[0] = "General"; f[1] = "0"; f[2] = "0.00"; f[3] = "#,##0"; f[4] = "#,##0.00";
        f[9] = "0%"; f[10] = "0.00%"; f[11] = "0.00E+00"; f[12] = "# ?/?"; f[13] = "# ??/??";
        f[14] = "m/d/yyyy"; f[15] = "d-mmm-yy"; f[16] = "d-mmm"; f[17] = "mmm-yy";
        f[18] = "h:mm AM/PM"; f[19] = "h:mm:ss AM/PM"; f[20] = "h:mm"; f[21] = "h:mm:ss";
        f[22] = "m/d/yyyy h:mm"; f[37] = "#,##0 ;(#,##0)"; f[38] = "#,##0 ;[Red](#,##0)";
        f[39] = "#,##0.00;(#,##0.00)"; f[40] = "#,##0.00;[Red](#,##0.00)";
        f[45] = "mm:ss"; f[46] = "[h]:mm:ss"; f[47] = "mmss.0"; f[48] = "##0.0E+0"; f[49] = "@";
    }

    private String mFontFamily = "Calibri";
    private float mFontSize = 11f;
    private int mFontStyle = 0;
    private Color mFontColor = new Color();
    private int mFontFamilyType = -1;
    private int mFontCharset = -1;

    private int mHAlign = 0;
    /**
     * 2 is bottom in the vertical codes.
     */
    private int mVAlign = 2;
    private boolean mWrapText = false;
    private boolean mShrinkToFit = false;
    private int mIndent = 0;
    private int mTextRotation = 0;
    private int mTextDirection = DIR_CONTEXT;

    private int mLeftBorder = 0, mRightBorder = 0, mTopBorder = 0, mBottomBorder = 0, mDiagonalBorder = 0;
    private Color mLeftColor = new Color(), mRightColor = new Color(), mTopColor = new Color(),
        mBottomColor = new Color(), mDiagonalColor = new Color();
    private boolean mDiagonalUp = false, mDiagonalDown = false;

    private int mFillPattern = 0;
    private Color mFgColor = new Color();
    private Color mBgColor = new Color();

    // built-in id, or -1 for a format given only by its code
    private int mNumFmtId = 0;
    /**
     * Starts as the code of id 0, matching mNumFmtId.
     */
    private String mNumFmt = "General";

    public CellStyle() {
    }

    /**
     * Every Color is copied with new Color, so the two styles share no Color object; Strings are
     * shared, since they are immutable.
     */
    public CellStyle(CellStyle s) {
        mFontFamily = s.mFontFamily;
        mFontSize = s.mFontSize;
        mFontStyle = s.mFontStyle;
        mFontColor = new Color(s.mFontColor);
        mFontFamilyType = s.mFontFamilyType;
        mFontCharset = s.mFontCharset;
        mHAlign = s.mHAlign;
        mVAlign = s.mVAlign;
        mWrapText = s.mWrapText;
        mShrinkToFit = s.mShrinkToFit;
        mIndent = s.mIndent;
        mTextRotation = s.mTextRotation;
        mTextDirection = s.mTextDirection;
        mLeftBorder = s.mLeftBorder;
        mRightBorder = s.mRightBorder;
        mTopBorder = s.mTopBorder;
        mBottomBorder = s.mBottomBorder;
        mDiagonalBorder = s.mDiagonalBorder;
        mLeftColor = new Color(s.mLeftColor);
        mRightColor = new Color(s.mRightColor);
        mTopColor = new Color(s.mTopColor);
        mBottomColor = new Color(s.mBottomColor);
        mDiagonalColor = new Color(s.mDiagonalColor);
        mDiagonalUp = s.mDiagonalUp;
        mDiagonalDown = s.mDiagonalDown;
        mFillPattern = s.mFillPattern;
        mFgColor = new Color(s.mFgColor);
        mBgColor = new Color(s.mBgColor);
        mNumFmtId = s.mNumFmtId;
        mNumFmt = s.mNumFmt;
    }

    /**
     * Any negative value, not only -1, gives an automatic Color.
     */
    private static Color rgbColor(int rgb) {
        return rgb < 0 ? new Color() : new Color(rgb);
    }

    /**
     * null becomes an automatic Color; otherwise a new Color is built, so the caller's object is
     * never stored.
     */
    private static Color copy(Color c) {
        return c == null ? new Color() : new Color(c);
    }

    // font
    public String getFontFamily() { return mFontFamily; }
    public void setFontFamily(String family) { mFontFamily = family; }
    public float getFontSize() { return mFontSize; }
    public void setFontSize(float size) { mFontSize = size; }
    public int getFontStyle() { return mFontStyle; }
    public void setFontStyle(int style) { mFontStyle = style; }
    public int getFontColor() { return mFontColor.getRGB(); }
    public void setFontColor(int rgb) { mFontColor = rgbColor(rgb); }
    /**
     * Returns the stored Color itself, not a copy, while the CT setter stores a copy.
     */
    public Color getFontColorCT() { return mFontColor; }
    public void setFontColorCT(Color c) { mFontColor = copy(c); }
    public int getFontFamilyType() { return mFontFamilyType; }
    public void setFontFamilyType(int type) { mFontFamilyType = type; }
    public int getFontCharset() { return mFontCharset; }
    public void setFontCharset(int charset) { mFontCharset = charset; }

    // alignment
    public int getHorizontalAlignment() { return mHAlign; }
    public void setHorizontalAlignment(int align) { mHAlign = align; }
    public int getVerticalAlignment() { return mVAlign; }
    public void setVerticalAlignment(int align) { mVAlign = align; }
    public boolean getWrapText() { return mWrapText; }
    public void setWrapText(boolean wrap) { mWrapText = wrap; }
    public boolean getShrinkToFit() { return mShrinkToFit; }
    public void setShrinkToFit(boolean shrink) { mShrinkToFit = shrink; }
    public int getIndent() { return mIndent; }
    public void setIndent(int indent) { mIndent = indent; }
    public int getTextRotation() { return mTextRotation; }
    public void setTextRotation(int rotation) { mTextRotation = rotation; }
    public int getTextDirection() { return mTextDirection; }
    public void setTextDirection(int dir) { mTextDirection = dir; }

    // borders
    public int getLeftBorderStyle() { return mLeftBorder; }
    public void setLeftBorderStyle(int style) { mLeftBorder = style; }
    public int getRightBorderStyle() { return mRightBorder; }
    public void setRightBorderStyle(int style) { mRightBorder = style; }
    public int getTopBorderStyle() { return mTopBorder; }
    public void setTopBorderStyle(int style) { mTopBorder = style; }
    public int getBottomBorderStyle() { return mBottomBorder; }
    public void setBottomBorderStyle(int style) { mBottomBorder = style; }
    public int getDiagonalBorderStyle() { return mDiagonalBorder; }
    public void setDiagonalBorderStyle(int style) { mDiagonalBorder = style; }

    public int getLeftBorderColor() { return mLeftColor.getRGB(); }
    public void setLeftBorderColor(int rgb) { mLeftColor = rgbColor(rgb); }
    public Color getLeftBorderColorCT() { return mLeftColor; }
    public void setLeftBorderColorCT(Color c) { mLeftColor = copy(c); }
    public int getRightBorderColor() { return mRightColor.getRGB(); }
    public void setRightBorderColor(int rgb) { mRightColor = rgbColor(rgb); }
    public Color getRightBorderColorCT() { return mRightColor; }
    public void setRightBorderColorCT(Color c) { mRightColor = copy(c); }
    public int getTopBorderColor() { return mTopColor.getRGB(); }
    public void setTopBorderColor(int rgb) { mTopColor = rgbColor(rgb); }
    public Color getTopBorderColorCT() { return mTopColor; }
    public void setTopBorderColorCT(Color c) { mTopColor = copy(c); }
    public int getBottomBorderColor() { return mBottomColor.getRGB(); }
    public void setBottomBorderColor(int rgb) { mBottomColor = rgbColor(rgb); }
    public Color getBottomBorderColorCT() { return mBottomColor; }
    public void setBottomBorderColorCT(Color c) { mBottomColor = copy(c); }
    public Color getDiagonalBorderColorCT() { return mDiagonalColor; }
    public void setDiagonalBorderColorCT(Color c) { mDiagonalColor = copy(c); }
    public boolean getDiagonalUp() { return mDiagonalUp; }
    public void setDiagonalUp(boolean b) { mDiagonalUp = b; }
    public boolean getDiagonalDown() { return mDiagonalDown; }
    public void setDiagonalDown(boolean b) { mDiagonalDown = b; }

    // fill
    public int getFillPattern() { return mFillPattern; }
    public void setFillPattern(int pattern) { mFillPattern = pattern; }
    public int getForegroundFillColor() { return mFgColor.getRGB(); }
    public void setForegroundFillColor(int rgb) { mFgColor = rgbColor(rgb); }
    public Color getForegroundFillColorCT() { return mFgColor; }
    public void setForegroundFillColorCT(Color c) { mFgColor = copy(c); }
    public int getBackgroundFillColor() { return mBgColor.getRGB(); }
    public void setBackgroundFillColor(int rgb) { mBgColor = rgbColor(rgb); }
    public Color getBackgroundFillColorCT() { return mBgColor; }
    public void setBackgroundFillColorCT(Color c) { mBgColor = copy(c); }

    // number format
    /**
     * The format code; null for a built-in id whose code depends on the locale.
     */
    public String getNumberFormat() { return mNumFmt; }

    /**
     * A code equal to a built-in format takes that format's id.
     */
    public void setNumberFormat(String format) {
        // null is taken as "General", which then finds id 0.
        if (format == null) {
            format = "General";
        }
        mNumFmt = format;
        // Starts at -1 and takes the first id whose code matches exactly and case-sensitively:
        // "0.00%" gets 10, while "0.0%" stays -1 as a custom code.
        mNumFmtId = -1;
        for (int i = 0; i < BUILTIN_FORMATS.length; i++) {
            if (format.equals(BUILTIN_FORMATS[i])) {
                mNumFmtId = i;
                break;
            }
        }
    }

    public void setNumberFormatId(int id) {
        mNumFmtId = id;
        // An id outside 0-49, or in a gap, leaves the code null but keeps the id: id 5 gives a
        // null code with id 5.
        mNumFmt = (id >= 0 && id < BUILTIN_FORMATS.length) ? BUILTIN_FORMATS[id] : null;
    }

    /**
     * @return the built-in id, or -1 when the format is a custom code
     */
    public int getNumberFormatId() { return mNumFmtId; }

    /**
     * True for the built-in date and time formats (ids 14-22 and 45-47) and for codes that
     * contain a date or time part (y, m, d, h, s) outside quoted text, escapes and brackets other
     * than elapsed time ([h], [mm], [ss]).
     */
    public boolean isDateTimeNumberFormat() {
        // Example: id 22 returns here.
        if ((mNumFmtId >= 14 && mNumFmtId <= 22) || (mNumFmtId >= 45 && mNumFmtId <= 47)) {
            return true;
        }
        // Any id other than -1 outside the date ranges returns false without a look at the code,
        // so id 49 ("@") does. setNumberFormatId(-1) leaves id -1 with a null code, which also
        // returns false here.
        if (mNumFmtId != -1 || mNumFmt == null) {
            return false;
        }
        String f = mNumFmt;
        // Scans the code one character at a time, skipping parts that cannot hold date or time
        // letters: "d/mm/yy" returns true at its first character, and 0.0 "days" returns false.
        for (int i = 0; i < f.length(); i++) {
            char ch = f.charAt(i);
            if (ch == '"') {
                int end = f.indexOf('"', i + 1);
                // An unclosed quote treats the rest as quoted text, which ends the scan.
                i = end < 0 ? f.length() : end;
            } else if (ch == '\\' || ch == '_' || ch == '*') {
                // The character after \, _ or * is skipped, so an escaped d does not count as a
                // day.
                i++;
            } else if (ch == '[') {
                int end = f.indexOf(']', i + 1);
                if (end < 0) {
                    // An unclosed bracket ends the scan with false.
                    break;
                }
                String in = f.substring(i + 1, end).toLowerCase();
                // A bracket holding one repeated letter h, m or s, such as [hh], returns true;
                // [hm] and [Red] are skipped whole.
                if (in.matches("h+|m+|s+")) {
                    return true;
                }
                i = end;
            } else if ("yYmMdDhHsS".indexOf(ch) >= 0) {
                return true;
            } else if (ch == ';') {
                // only the first section decides
                break;
            }
        }
        return false;
    }

    /**
     * Compares every field, including font family type and charset, the diagonals and text
     * direction; font size is compared with ==.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellStyle)) {
            return false;
        }
        CellStyle s = (CellStyle)o;
        return eq(mFontFamily, s.mFontFamily) && mFontSize == s.mFontSize && mFontStyle == s.mFontStyle
            && mFontColor.equals(s.mFontColor) && mFontFamilyType == s.mFontFamilyType
            && mFontCharset == s.mFontCharset && mHAlign == s.mHAlign && mVAlign == s.mVAlign
            && mWrapText == s.mWrapText && mShrinkToFit == s.mShrinkToFit && mIndent == s.mIndent
            && mTextRotation == s.mTextRotation && mTextDirection == s.mTextDirection
            && mLeftBorder == s.mLeftBorder && mRightBorder == s.mRightBorder
            && mTopBorder == s.mTopBorder && mBottomBorder == s.mBottomBorder
            && mDiagonalBorder == s.mDiagonalBorder && mLeftColor.equals(s.mLeftColor)
            && mRightColor.equals(s.mRightColor) && mTopColor.equals(s.mTopColor)
            && mBottomColor.equals(s.mBottomColor) && mDiagonalColor.equals(s.mDiagonalColor)
            && mDiagonalUp == s.mDiagonalUp && mDiagonalDown == s.mDiagonalDown
            && mFillPattern == s.mFillPattern && mFgColor.equals(s.mFgColor)
            && mBgColor.equals(s.mBgColor) && mNumFmtId == s.mNumFmtId && eq(mNumFmt, s.mNumFmt);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Mixes only part of the fields equals compares, leaving out family type, charset, shrink,
     * direction and the diagonal settings. Styles that differ only in those fields share a hash
     * but still differ under equals.
     */
    public int hashCode() {
        int h = mFontFamily == null ? 0 : mFontFamily.hashCode();
        h = h * 31 + Float.floatToIntBits(mFontSize);
        h = h * 31 + mFontStyle;
        h = h * 31 + mFontColor.hashCode();
        // Horizontal codes reach 7 and vertical codes 4, so mHAlign * 8 + mVAlign gives each pair
        // in those ranges its own value.
        h = h * 31 + mHAlign * 8 + mVAlign;
        h = h * 31 + (mWrapText ? 1 : 0) + mIndent * 2 + mTextRotation * 64;
        // Packs the four border styles at 4 bits each; codes 0-13 fit, so (1, 2, 0, 13) gives
        // 0x120D.
        h = h * 31 + ((mLeftBorder * 16 + mRightBorder) * 16 + mTopBorder) * 16 + mBottomBorder;
        // Border colors are summed, so swapping two sides' colors keeps the hash.
        h = h * 31 + mLeftColor.hashCode() + mRightColor.hashCode() + mTopColor.hashCode() + mBottomColor.hashCode();
        h = h * 31 + mFillPattern;
        h = h * 31 + mFgColor.hashCode() + mBgColor.hashCode();
        // A null code, as a gap id leaves it, adds 0.
        h = h * 31 + mNumFmtId + (mNumFmt == null ? 0 : mNumFmt.hashCode());
        return h;
    }
}
