package oracle.xdo.svg;

import oracle.xdo.common.font.Font;

/**
 * A run of text placed at a point and turned by an angle, as laid along an SVG text path.
 */
public class PDFTextString
{
  /**
   * Set once in the constructor. The class has no setters.
   */
  private String mText;
  private double mX, mY;
  private Font mFont;
  private String mColor;
  private double mRotate;

  /**
   * @param x      start of the baseline, output coordinates
   * @param y      start of the baseline, output coordinates
   * @param color  fill colour as PDF colour operands
   * @param rotate angle of the baseline in radians
   */
  public PDFTextString(String text, double x, double y, Font f, String color, double rotate)
  {
    mText = text;
    mX = x;
    mY = y;
    mFont = f;
    mColor = color;
    mRotate = rotate;
  }

  public String getText() { return mText; }
  public double getX() { return mX; }
  public double getY() { return mY; }
  public Font getFont() { return mFont; }
  public String getColor() { return mColor; }
  public double getRotate() { return mRotate; }
}
