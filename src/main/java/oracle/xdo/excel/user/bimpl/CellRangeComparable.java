/*
 * Orders CellRanges by first row, then first column, and ignores their last row and column.
 * CONDFMT sorts ranges this way so that ranges starting on the same row sit next to each other in
 * column order for merging.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.excel.user.CellRange;

public class CellRangeComparable implements oracle.xdo.template.rtf.util.Comparable
{
  public int compare(Object o1, Object o2)
  {
    CellRange r1 = (CellRange)o1;
    CellRange r2 = (CellRange)o2;
    
    int row1, col1;
    int row2, col2;
    
    row1 = r1.getFirstRowNo();
    col1 = r1.getFirstColNo();
    row2 = r2.getFirstRowNo();
    col2 = r2.getFirstColNo();

    if(row1<row2)
    {
      return -1;
    }
    else if(row1==row2)
    {
      if(col1<col2)
      {
        return -1;
      }
      else if(col1==col2)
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
