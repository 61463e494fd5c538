package oracle.xdo.excel.util.dump;

import java.util.Vector;

/**
 * The XF records of a workbook stream, in record order (an XF's number is its position).
 */
public class XFBlock
{
  private Vector mXFs = new Vector();

  public void addXF(XF xf)
  {
    // The number of an XF is its position, and nothing is removed, so positions never shift.
    mXFs.addElement(xf);
  }

  public int getXFCount()
  {
    return mXFs.size();
  }
}
