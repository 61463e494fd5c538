package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * <p>A line is a path segment with only a start and end position.</p>
 *
 */
public class Line
  extends PathSegment
{
  /**
   * A straight segment from (x1, y1) to (x2, y2).
   */
  public Line(double x1, double y1, double x2, double y2)
  {
    super(x1, y1, x2, y2);
  }
}
