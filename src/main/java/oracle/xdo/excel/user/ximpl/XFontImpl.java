/*
 * Holds a font's style flags, color, family name, size, generic family type and charset while they
 * pass between a cell style and user code. Bold, italic, strike-through and four underline
 * variants are packed as bits in mStyle, and each setter sets or clears only its own bits.
 * XCellStyleImpl.getFont fills one from a style, and XCellStyleImpl.setFont reads the values back
 * through the protected and public getters.
 */
package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.xlsx.Color;

public class XFontImpl implements Font {

	/**
	 * Each flag is a distinct power of two so that several can be combined in mStyle; bold plus
	 * italic, for example, gives 3.
	 */
	private static final int X_PLAIN  = 0;
	private static final int X_BOLD   = 1;
	private static final int X_ITALIC = 2;
	private static final int X_UNDERLINE = 4;
	private static final int X_STRIKE = 8;
	private static final int X_UNDERLINE_DOUBLE = 16;
	private static final int X_UNDERLINE_SINGLE_ACCOUNTING = 32;
	private static final int X_UNDERLINE_DOUBLE_ACCOUBTING = 64;
  
  private int mStyle = X_PLAIN;
  private Color mColor = new Color();
  private String mFamily = "Calibri";
  private float mSize = 11.0f;
  private int mFamilyType = -1;
  private int mCharset = -1;

  public XFontImpl(int style, Color color, String family, float size,
				int familyType, int charset)
  {
    mStyle = style;
    mColor = color;
    mFamily = family;
    mSize = size;
    mFamilyType = familyType;
    mCharset = charset;
  }

	protected int getFontStyle()
	{
		return mStyle;
	}

  // Font size(point)
  public double getSize() {
    // The size is stored as a float and widened on read, while setSize narrows the argument back
    // to float.
    return mSize;
  }
  public void setSize(double size) {
    mSize = (float)size;
  }

  // Font color: RGB format
  public int getColor() {
    return mColor.getRGB();
  }

  /**
   * A new Color built from the held one is returned, so changes to the result do not reach this
   * font.
   */
  public oracle.xdo.excel.xlsx.Color getColorCT() {
    return new oracle.xdo.excel.xlsx.Color(mColor);
  }
  public void setColor(int rgb) {
    // The held Color object is changed in place rather than replaced.
    mColor.setRGB(rgb);
  }
  public void setColorCT(oracle.xdo.excel.xlsx.Color color) {
    // The given object itself is stored, so changes the caller later makes to it show up in this
    // font.
    mColor = color;
  }


  // Font Name
  public String getFontName()
  {
    return mFamily;
  }

  // Font Charset
  public int getCharset()
  {
    return mCharset;
  }

  // Generic Font Family
  public int getFamily()
  {
    return mFamilyType;
  }
  public void setFontNameAndFamily(String fontName, int family, int charset)
  {
    mFamily = fontName;
    mFamilyType  = family;
    mCharset = charset;
  }


  // Font style
  public boolean isBold()
  {
    return ( (mStyle & X_BOLD) != 0  );
  }

  public void setBold(boolean isBold) 
  {
    if ( isBold ) {
      mStyle |= X_BOLD;
    } else {
      // Clearing uses the complement of the bit, so the other flags in mStyle keep their values.
      mStyle &= ~X_BOLD;
    }
  }

  public boolean isItalic()
  {
    return ( (mStyle & X_ITALIC) != 0  );
  }
  public void setItalic(boolean isItalic)
  {
    if ( isItalic ) {
      mStyle |= X_ITALIC;
    } else {
      mStyle &= ~X_ITALIC;
    }
  }
  
	public boolean isStrikeThrough()
	{
    return ( (mStyle & X_STRIKE) != 0  );
  }

	public void setStrikeThrough(boolean isStrikeThrough)
	{
    if ( isStrikeThrough ) {
      mStyle |= X_STRIKE;
    } else {
      mStyle &= ~X_STRIKE;
    }
  }

	public boolean isOutline()
	{
		// not supported
		return false;
	}

	public void setOutline(boolean isOutline)
  {
    // not supported
  }
  
	public boolean isShadow()
	{
		// not supported
		return false;
	}


	public void setShadow(boolean isShadow)
  {
    // not supported
  }
  
	public int getUnderlineStyle()
	{
    // The checks run in this order, so if several underline bits were set, the first match wins;
    // setUnderlineStyle never leaves more than one of them set.
    if ( (mStyle & X_UNDERLINE ) != 0 ) {
      return 1;
    } else if (  (mStyle & X_UNDERLINE_DOUBLE ) != 0 ) {
      return 2;
    } else if ((mStyle & X_UNDERLINE_SINGLE_ACCOUNTING) != 0) {
			return 33;
		} else if ((mStyle & X_UNDERLINE_DOUBLE_ACCOUBTING) != 0) {
			return 34;
		} else {
      return 0;
    }
	}

	public void setUnderlineStyle(int underlineStyle)
	{
    // All four underline bits are cleared first so that only one variant remains; values other
    // than 1, 2, 33 and 34 leave the font without underline. For example, with mStyle 3,
    // setUnderlineStyle(2) gives 19, and getUnderlineStyle then returns 2.
    mStyle &= ~X_UNDERLINE;
		mStyle &= ~X_UNDERLINE_DOUBLE;
		mStyle &= ~X_UNDERLINE_SINGLE_ACCOUNTING; 
		mStyle &= ~X_UNDERLINE_DOUBLE_ACCOUBTING;
    if ( underlineStyle == 1) {
      mStyle |= X_UNDERLINE;
    } else if ( underlineStyle == 2 ) {
      mStyle |= X_UNDERLINE_DOUBLE;
		} else if ( underlineStyle == 33 ) {
			mStyle |= X_UNDERLINE_SINGLE_ACCOUNTING;
		} else if ( underlineStyle == 34 ) {
      mStyle |= X_UNDERLINE_DOUBLE_ACCOUBTING;
    }
  }
}
