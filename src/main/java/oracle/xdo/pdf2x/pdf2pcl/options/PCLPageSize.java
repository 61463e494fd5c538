/*
 * Describes a page size with a rotation angle and a printable area 24 units smaller in each
 * dimension; getPageScale passes the printable and full sizes to getScale. Equality and hashing
 * both take the rotation into account.
 */
package oracle.xdo.pdf2x.pdf2pcl.options;

import oracle.xdo.pdf2x.common.options.PageSize;

public class PCLPageSize
  extends PageSize
{
  private int mRotateAngle = 0;
  public PCLPageSize(String sizeName)
  {
    super(sizeName);
  }
  public PCLPageSize(double x,
      double y)
  {
    super(x, y);
  }
  public PCLPageSize(double llx,
      double lly,
      double urx,
      double ury)
  {
    super(llx, lly, urx, ury);
  }
  public double getPrintableWidth()
  {
    return getWidth() - 24;
  }
  public double getPrintableHeight()
  {
    return getHeight() - 24;
  }

  public double getPageScale()
  {
    return getScale(getPrintableWidth()
          , getPrintableHeight()
          , getWidth()
          , getHeight());
  }
  public static double getScale(double w1
      , double h1
      , double w2
      , double h2)
  {
    // The result is a ratio of areas, not of lengths: a printable 76 by 76 inside a 100 by 100
    // page gives 0.5776.
    return (w1 * h1) / (w2 * h2);
  }
  public static double[] scale(double width
      , double height
      , double scale)
  {
    // Keeps the aspect ratio and multiplies the area by scale: width 4, height 9 and scale 0.25
    // give an area of 9, so the result is 2 by 4.5.
    double sq = width * height * scale;
    double sw = Math.sqrt(sq / (height / width));
    double sh = sw * (height / width);
    return new double[] {sw, sh};
  }
  public void setRotate(int angle)
  {
    this.mRotateAngle = angle;
  } 
  public int getRotate()
  {
    return this.mRotateAngle;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof PCLPageSize
      && super.equals(obj)
      && mRotateAngle == ((PCLPageSize)obj).mRotateAngle)
    {
      return true;  
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + mRotateAngle;
    return result;
  }
  
}
