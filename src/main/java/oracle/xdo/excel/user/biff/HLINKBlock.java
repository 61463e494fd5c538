package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.excel.user.bimpl.BHyperlink;

/**
 * The hyperlinks of a sheet, collected from its cells before the sheet is written and written
 * as HLINK records after the cells.
 */
public class HLINKBlock
{
  /**
   * Holds only the links given since the last writeTo.
   */
  private Vector mLinks = new Vector();

  public void addHyperlink(BHyperlink link)
  {
    mLinks.addElement(link);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    for (int i = 0; i < mLinks.size(); i++)
      ((BHyperlink)mLinks.elementAt(i)).writeTo(out);
    // the cells give their links again before the next write
    mLinks = new Vector();
  }
}
