package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * <p>Defines a path segment, a single line or a mathematical curve.
 *
 */
public class PathSegment
{
  private double[] mPos1 = new double[2];
  private double[] mPos2;
  
  /**
   * Package-private, so segments are only made through subclasses in this package such as Line and
   * CubicBezierCurve.
   */
  PathSegment(double x1, double y1, double x2, double y2)
  {
    mPos1[0] = x1;
    mPos1[1] = y1;
    
    mPos2 = new double[2];
    mPos2[0] = x2;
    mPos2[1] = y2;
  }

  /**
   * Returns the start position as {x, y}
   */
  public double[] getStartPos()
  {
    // The stored array itself is returned, not a copy; writing to it moves the segment.
    return mPos1;
  }
  public double[] getEndPos()
  {
    return mPos2;
  }
}
