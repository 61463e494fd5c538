package oracle.xdo.common.font;

/**
 * Measures of a text in a {@link Font}, in points.
 */
public class FontMetrics
{
  /** Advance width of the text. */
  public float mWidth;
  /** Line height: ascent + descent + line gap. */
  public float mHeight;
  /**
   * Height above the baseline.
   */
  public float mAscent;
  /** Descent below the baseline (positive). */
  public float mDescent;
  /** Distance of the underline below the baseline. */
  public float mUnderlineOffset;
  /**
   * Thickness of the underline stroke.
   */
  public float mUnderlineThickness;
}
