package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

/** The BOUNDSHEET records of a workbook, in sheet order. */
public class BOUNDSHEETBlock
{
  private Vector mSheets = new Vector();

  public void addBOUNDSHEET(BOUNDSHEET bs)
  {
    mSheets.addElement(bs);
  }

  /**
   * Inserts bs after the sheet named sheetName (at the end when there is none).
   * @return the position of bs
   */
  public int addBOUNDSHEETAfter(String sheetName, BOUNDSHEET bs)
  {
    // When several sheets share the name, the last match wins; with no match bs is appended.
    int pos = mSheets.size();
    for (int i = 0; i < mSheets.size(); i++)
    {
      if (getBOUNDSHEET(i).getName().equals(sheetName))
        pos = i + 1;
    }
    mSheets.insertElementAt(bs, pos);
    return pos;
  }

  public int size()
  {
    return mSheets.size();
  }

  public BOUNDSHEET getBOUNDSHEET(int i)
  {
    return (BOUNDSHEET)mSheets.elementAt(i);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    for (int i = 0; i < mSheets.size(); i++)
      getBOUNDSHEET(i).writeTo(out);
  }
}
