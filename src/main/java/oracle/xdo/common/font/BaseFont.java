package oracle.xdo.common.font;

import java.io.IOException;

/**
 * The metrics every font kind gives for layout and PDF output: TrueType (also in collections),
 * the standard Type1 fonts, custom Type1 fonts (PFB+PFM) and Type3 fonts.
 * Sizes are in points for the given font size; descent and underline offset count downwards.
 */
public interface BaseFont
{
  public float getAscent(float fontSize);

  /**
   * Positive distance below the baseline.
   */
  public float getDescent(float fontSize);

  public float getLineGap(float fontSize);

  /** Sum of ascent, descent and line gap. */
  public float getLineHeight(float fontSize);

  public float getUnderlineOffset(float fontSize);

  public float getUnderlineThickness(float fontSize);

  /**
   * Widest glyph advance at the given size.
   */
  public float getMaxAdvance(float fontSize);

  public float getWidth(String s, float fontSize);

  public float getWidth(int charcode, float fontSize);

  public String getFamilyName();

  public String getFullName();

  /** 0 standard Type1, 1 TrueType, 3 custom Type1, 4 Type3. */
  public int getFontType();

  /**
   * AFMFont treats a character of zero width as having no glyph.
   */
  public boolean glyphExists(int charcode);

  /** Closes the files the font holds open. */
  public void close() throws IOException;
}
