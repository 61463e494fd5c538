package oracle.xdo.excel.user.biff;

import java.io.IOException;

/**
 * A block of BIFF8 records of the workbook model, which writes itself back out.
 */
public abstract class BIFFBlock extends oracle.xdo.excel.biff.BIFFBlock implements Cloneable
{
  public abstract void writeTo(BIFFWriter out) throws IOException;

  /**
   * Returns a copy made by super.clone(); callers cast it back.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // null is returned only if cloning is refused.
      return null;
    }
  }
}
