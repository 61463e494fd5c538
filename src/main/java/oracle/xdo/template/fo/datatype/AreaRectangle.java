package oracle.xdo.template.fo.datatype;

/**
 * A rectangle in millipoints: x grows to the right, y downwards.
 */
public class AreaRectangle
{
  public int x;
  public int y;
  public int width;
  public int height;

  public AreaRectangle()
  {
  }

  public AreaRectangle(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Copies the four ints, so changing the copy leaves r unchanged.
   */
  public AreaRectangle(AreaRectangle r)
  {
    this(r.x, r.y, r.width, r.height);
  }

  public String toString()
  {
    return "[" + x + "," + y + " " + width + "x" + height + "]";
  }
}
