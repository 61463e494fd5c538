/*
 * Orders CellRefs by column first, then row; for example, column 0 row 5 comes before column 1 row
 * 0. It returns 0 only for the same cell. CONDFMT sorts cells this way so consecutive rows in a
 * column can be joined into vertical ranges.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.excel.user.CellRef;

public class CellRefComparable implements oracle.xdo.template.rtf.util.Comparable
{
  public final static String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/user/bimpl/CellRefComparable.java,v 1.4 2007/08/08 21:46:00 asmith Exp $";
  
  public int compare(Object o1, Object o2)
  {
    CellRef r1 = (CellRef)o1;
    CellRef r2 = (CellRef)o2;

    int row1, col1;
    int row2, col2;

    row1 = r1.getRowNo();
    col1 = r1.getColNo();
    row2 = r2.getRowNo();
    col2 = r2.getColNo();

    if(col1<col2)
    {
      return -1;
    }
    else if(col1==col2)
    {
      if(row1<row2)
      {
        return -1;
      }
      else if(row1==row2)
      {
        return 0;
      }
      else
      {
        return 1;
      }
    }
    return 1;
  }
}
