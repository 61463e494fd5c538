package oracle.xdo.svg.obj;

/**
 * A point of an SVG path in its own coordinates, with the scale and offset that take it to
 * output coordinates (getOffX = x * ratiox + offX).
 */
public class Coordinate
{
  /**
   * The raw path values are kept so that relative steps and reflections are computed before
   * scaling. Example: x 3, ratio 2, offset 10 gives getOffX 16.
   */
  private double mX, mY;
  private double mRatioX, mRatioY;
  private double mOffX, mOffY;

  public Coordinate(double x, double y, double ratiox, double ratioy, double offX, double offY)
  {
    mX = x;
    mY = y;
    mRatioX = ratiox;
    mRatioY = ratioy;
    mOffX = offX;
    mOffY = offY;
  }

  public double getX()
  {
    return mX;
  }

  public double getY()
  {
    return mY;
  }

  /** x in output coordinates */
  public double getOffX()
  {
    return mX * mRatioX + mOffX;
  }

  /** y in output coordinates */
  public double getOffY()
  {
    return mY * mRatioY + mOffY;
  }

  public String toString()
  {
    return "(" + getOffX() + "," + getOffY() + ")";
  }
}
