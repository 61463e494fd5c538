/*
 * Holds one spreadsheet color in one of four forms chosen by mType and writes it as the attributes
 * of a color element. Each setter switches the form but leaves the other forms' fields as they
 * were. For that reason equals and hashCode read only the fields of the current form, so two
 * colors that differ only in such stale fields compare equal and hash alike.
 */
package oracle.xdo.excel.xlsx;

/**
 * A SpreadsheetML color (CT_Color): automatic, an RGB value, an index into the palette, or a
 * theme color with a tint.
 */
public class Color {
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_RGB = 1;
    public static final int TYPE_INDEXED = 2;
    public static final int TYPE_THEME = 3;

    private int mType = TYPE_AUTO;
    private int mRGB = -1;      // 0xRRGGBB
    private int mIndex = -1;
    private int mTheme = -1;
    private float mTint = 0f;

    public Color() {
    }

    public Color(int rgb) {
        setRGB(rgb);
    }

    public Color(Color c) {
        mType = c.mType;
        mRGB = c.mRGB;
        mIndex = c.mIndex;
        mTheme = c.mTheme;
        mTint = c.mTint;
    }

    /**
     * @return 0xRRGGBB, or -1 if the color is not given as RGB
     */
    public int getRGB() {
        return mType == TYPE_RGB ? mRGB : -1;
    }

    public void setRGB(int rgb) {
        mType = TYPE_RGB;
        // Keeps only the low 24 bits, so an ARGB value such as 0xFF336699 is stored as 0x336699.
        mRGB = rgb & 0xFFFFFF;
    }

    public void setIndex(int index) {
        mType = TYPE_INDEXED;
        mIndex = index;
    }

    public void setTheme(int theme, float tint) {
        mType = TYPE_THEME;
        mTheme = theme;
        mTint = tint;
    }

    /**
     * The attributes of a color element: ' rgb="FF336699"', ' indexed="64"', ' theme="1" tint="0.5"',
     * or "" for an automatic color.
     */
    public String getXMLAttributes() {
        switch (mType) {
        case TYPE_RGB:
            String hex = Integer.toHexString(mRGB).toUpperCase();
            // Pads the hex to six digits and prefixes the opaque alpha FF: 0x0000FF gives hex
            // "FF", then padding "0000", then rgb="FF0000FF".
            return " rgb=\"FF" + "000000".substring(hex.length()) + hex + "\"";
        case TYPE_INDEXED:
            return " indexed=\"" + mIndex + "\"";
        case TYPE_THEME:
            // A zero tint is left out, so theme 1 with tint 0 gives just theme="1".
            return " theme=\"" + mTheme + "\"" + (mTint != 0f ? " tint=\"" + mTint + "\"" : "");
        default:
            return "";
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Color)) {
            return false;
        }
        Color c = (Color)o;
        if (c.mType != mType) {
            return false;
        }
        switch (mType) {
        case TYPE_RGB:
            return c.mRGB == mRGB;
        case TYPE_INDEXED:
            return c.mIndex == mIndex;
        case TYPE_THEME:
            return c.mTheme == mTheme && c.mTint == mTint;
        default:
            return true;
        }
    }

    public int hashCode() {
        switch (mType) {
        case TYPE_RGB:
            return mType * 31 + mRGB;
        case TYPE_INDEXED:
            return mType * 31 + mIndex;
        case TYPE_THEME:
            // Mixes in the same fields that equals compares for the theme form, with the tint
            // entering by its bit pattern.
            return (mType * 31 + mTheme) * 31 + Float.floatToIntBits(mTint);
        default:
            return 0;
        }
    }
}
