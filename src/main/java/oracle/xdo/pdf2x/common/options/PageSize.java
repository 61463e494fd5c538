package oracle.xdo.pdf2x.common.options;

import java.util.Hashtable;

/**
 * A page size in points (1/72 inch), given by a paper name, by width and height, or by the
 * corners of a PDF box.
 */
public class PageSize
{
  /**
   * Sizes are width and height in points, in portrait orientation except ledger.
   */
  private static final Hashtable<String, double[]> SIZES = new Hashtable<String, double[]>();
  static
  {
    SIZES.put("letter", new double[] {612, 792});
    SIZES.put("legal", new double[] {612, 1008});
    SIZES.put("executive", new double[] {522, 756});
    SIZES.put("ledger", new double[] {1224, 792});
    SIZES.put("tabloid", new double[] {792, 1224});
    SIZES.put("a3", new double[] {842, 1191});
    SIZES.put("a4", new double[] {595, 842});
    SIZES.put("a5", new double[] {420, 595});
    SIZES.put("b4", new double[] {729, 1032});
    SIZES.put("b5", new double[] {516, 729});
  }

  private double mWidth;
  private double mHeight;

  /**
   * Takes a paper name such as "Letter" or "A4", in any case.
   */
  public PageSize(String sizeName)
  {
    // Both null and unknown names throw.
    double[] wh = sizeName == null ? null : SIZES.get(sizeName.trim().toLowerCase());
    if (wh == null)
    {
      throw new IllegalArgumentException("Unknown page size: " + sizeName);
    }
    mWidth = wh[0];
    mHeight = wh[1];
  }

  public PageSize(double width, double height)
  {
    mWidth = width;
    mHeight = height;
  }

  /**
   * The corners of a box such as a MediaBox; the size is their distance.
   */
  public PageSize(double llx, double lly, double urx, double ury)
  {
    // abs() accepts the corners in either order.
    this(Math.abs(urx - llx), Math.abs(ury - lly));
  }

  public double getWidth()
  {
    return mWidth;
  }

  public double getHeight()
  {
    return mHeight;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof PageSize))
    {
      return false;
    }
    PageSize ps = (PageSize)obj;
    // Comparison is exact, so 595 and 595.3 differ.
    return mWidth == ps.mWidth && mHeight == ps.mHeight;
  }

  @Override
  public int hashCode()
  {
    // Equal sizes give equal hashes.
    long bits = Double.doubleToLongBits(mWidth) * 31 + Double.doubleToLongBits(mHeight);
    return (int)(bits ^ (bits >>> 32));
  }
}
