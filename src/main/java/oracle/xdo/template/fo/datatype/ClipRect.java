package oracle.xdo.template.fo.datatype;

/**
 * The "clip" property of an image: rect(top right bottom left), each an offset inward from that
 * side of the image ("auto" = 0), as a pixel rectangle of the image.
 */
public class ClipRect
{
  private static final String[] UNITS = {"px", "pt", "pc", "in", "cm", "mm"};
  /**
   * Pixels per unit at 96 per inch: 1pt = 96/72 px, 1pc = 16 px, 1in = 96 px, 1cm = 96/2.54 px.
   */
  private static final float[] PIXELS = {1f, 96f / 72f, 16f, 96f, 96f / 2.54f, 96f / 25.4f};

  private final int[] mOffsets = new int[4];   // top, right, bottom, left
  private final int mImageWidth;
  private final int mImageHeight;

  /**
   * @param clip   the property value, e.g. "rect(10px, auto, 5px, 0)"
   * @param width  the image's width in pixels
   * @param height the image's height in pixels
   */
  public ClipRect(String clip, int width, int height)
  {
    mImageWidth = width;
    mImageHeight = height;
    String s = clip.trim();
    int open = s.indexOf('(');
    int close = s.lastIndexOf(')');
    // A value that is not rect(...) clips nothing, and all offsets stay 0.
    if (!s.regionMatches(true, 0, "rect", 0, 4) || open < 0 || close < open)
    {
      return;
    }
    // Offsets may be separated by commas or spaces. Only the first four are used, and missing ones
    // stay 0.
    String[] parts = s.substring(open + 1, close).trim().split("\\s*,\\s*|\\s+");
    for (int i = 0; i < parts.length && i < 4; i++)
    {
      mOffsets[i] = toPixels(parts[i]);
    }
  }

  private static int toPixels(String value)
  {
    String v = value.trim().toLowerCase();
    float factor = 1f;
    for (int u = 0; u < UNITS.length; u++)
    {
      if (v.endsWith(UNITS[u]))
      {
        factor = PIXELS[u];
        // Every unit is two letters long; a value without a unit is taken as pixels.
        v = v.substring(0, v.length() - 2);
        break;
      }
    }
    // Any value that does not parse as a number gives 0, not only auto.
    try
    {
      return Math.round(Float.parseFloat(v) * factor);
    }
    catch (NumberFormatException e)
    {
      return 0;   // auto
    }
  }

  /** True if no side is clipped. */
  public boolean isZeros()
  {
    return mOffsets[0] == 0 && mOffsets[1] == 0 && mOffsets[2] == 0 && mOffsets[3] == 0;
  }

  /** Left edge of the visible part, in pixels. */
  public int getX()
  {
    return mOffsets[3];
  }

  /** Top edge of the visible part, in pixels. */
  public int getY()
  {
    return mOffsets[0];
  }

  public int getWidth()
  {
    // For example, width 200 with left offset 10 and right offset 20 leaves 170 visible.
    return mImageWidth - mOffsets[3] - mOffsets[1];
  }

  public int getHeight()
  {
    return mImageHeight - mOffsets[0] - mOffsets[2];
  }
}
