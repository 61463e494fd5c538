package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * <p>
 * A cubic bezier curve has four defining points: a start point, two control
 * points and an end point.
 * </p>
 */
public class CubicBezierCurve
  extends PathSegment
{
  // control points, positions only
  private double[] mCtlPos2 = new double[2];
  private double[] mCtlPos3;

  public CubicBezierCurve(double x1, double y1,
      double x2, double y2,
      double x3, double y3,
      double x4, double y4)
  {
    // The start and end points live in PathSegment; only the two control points are kept here.
    super(x1, y1, x4, y4);
    mCtlPos2[0] = x2;
    mCtlPos2[1] = y2;

    mCtlPos3 = new double[2];
    mCtlPos3[0] = x3;
    mCtlPos3[1] = y3;
  }
  
  /**
   * <p>Returns an array, size 4, of PDF positions for the four defining
   * points. The positions are of type double.</p>
   * <p>
   * <pre>
   *  double[][] ctl = getCtlPos();
   *  ctl[0]     // starting position
   *  ctl[1]     // control point #1
   *  ctl[2]     // control point #2
   *  ctl[3]     // ending position
   * </pre>
   * </p>
   */
  public double[][] getCtlPos()
  {
    // The rows made here are replaced by references, so callers that change ctl[i] change this
    // curve's own state.
    double[][] val = new double[4][2];
    val[0] = getStartPos();
    val[1] = mCtlPos2;
    val[2] = mCtlPos3;
    val[3] = getEndPos();
    return val;
  }
}
