package oracle.xdo.template.excel.render;

/**
 * The output position of a formula cell written in the current sheet.
 */
public class FormulaCell
{
  private int mRow;
  private int mCol;

  /**
   * Both positions are in the output sheet, not the template.
   */
  public FormulaCell(int row, int col)
  {
    mRow = row;
    mCol = col;
  }

  public int getRow()
  {
    return mRow;
  }

  public int getCol()
  {
    return mCol;
  }
}
