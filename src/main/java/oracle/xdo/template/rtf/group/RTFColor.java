package oracle.xdo.template.rtf.group;

import oracle.xdo.template.rtf.RTFProperty;

/**
 * One entry of the color table (\red \green \blue).
 */
public final class RTFColor extends RTFProperty
{
  protected int mRed;
  protected int mGreen;
  protected int mBlue;

  public void setRed(int value)
  {
    mRed = value;
  }

  public void setGreen(int value)
  {
    mGreen = value;
  }

  public void setBlue(int value)
  {
    mBlue = value;
  }

  /**
   * The color as an FO color, e.g. "#ff0000".
   */
  public String toHexString()
  {
    // The & 0xff keeps each part to two hex digits.
    return String.format("#%02x%02x%02x", mRed & 0xff, mGreen & 0xff, mBlue & 0xff);
  }

  /**
   * The automatic text color on this color as a background, as a COLORREF (0x00bbggrr): black
   * on a light color, white on a dark one.
   */
  public int intDefaultValue()
  {
    // The weights sum to 1000, so luminance stays in 0..255 for components in range. Example: pure
    // red 255,0,0 gives 76, which is below 128, so the text is white.
    int luminance = (299 * mRed + 587 * mGreen + 114 * mBlue) / 1000;
    return luminance < 128 ? 0xffffff : 0x000000;
  }

  /**
   * A COLORREF (0x00bbggrr) as an FO color, e.g. 0x0000ff gives "#ff0000".
   */
  public static String getMSHexColorString(int colorref)
  {
    // Example: 0x336699 gives "#996633"; the byte above blue is dropped.
    return String.format("#%02x%02x%02x", colorref & 0xff, (colorref >> 8) & 0xff, (colorref >> 16) & 0xff);
  }
}
