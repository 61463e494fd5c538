/*
 * Holds one point already in output coordinates; the no-argument constructor leaves it at 0,0.
 */
package oracle.xdo.svg.obj;

/**
 * A point in output coordinates.
 */
public class SVGCoordinate
{
  private double mX, mY;

  public SVGCoordinate()
  {
  }

  public SVGCoordinate(double x, double y)
  {
    mX = x;
    mY = y;
  }

  public double getActualX()
  {
    return mX;
  }

  public double getActualY()
  {
    return mY;
  }

  public String toString()
  {
    return "(" + mX + "," + mY + ")";
  }
}
