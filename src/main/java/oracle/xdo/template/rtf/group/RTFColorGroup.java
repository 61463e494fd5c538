package oracle.xdo.template.rtf.group;

import java.util.Vector;

/**
 * The color table: {\colortbl;\red255\green0\blue0;...}. Each ';' ends an entry; the first entry
 * is the automatic color (\cf0), so getColors() holds the entries from \cf1 on.
 */
public final class RTFColorGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "colortbl";

  protected Vector  mColors = new Vector(16);
  protected RTFColor mCurrentColor = new RTFColor();
  protected int     mEntries = 0;

  public RTFColorGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  public Vector getColors()
  {
    return mColors;
  }

  public void handleText(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) == ';')
      {
        // The first ';' closes the automatic entry, which is not stored. Example:
        // {\colortbl;\red255\green0\blue0;} stores one color, at index 0, for \cf1. An entry with
        // no closing ';' is never stored.
        if (mEntries++ > 0)
          mColors.addElement(mCurrentColor);
        mCurrentColor = new RTFColor();
      }
    }
  }

  public boolean handleKeyword(String keyword)
  {
    // Keywords go to the entry being read until the next ';'.
    return mCurrentColor.parseKeyword(keyword);
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    return mCurrentColor.parseKeyword(keyword, parameter);
  }

  public void begingroup()
  {
    mLevel++;
  }

  public void endgroup()
  {
    mLevel--;
  }
}
