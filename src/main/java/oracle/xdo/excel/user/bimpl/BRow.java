/*
 * Holds a row's cells by column number in a growable vector, plus its height, style and flags as
 * plain values. The row knows its sheet from creation, which supplies its starting height. It asks
 * the sheet's row block for its own number instead of storing one.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.excel.common.AutoExpandVector;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Row;

/**
 * A row of a BIFF sheet: its cells by column, its height in points and its flags.
 */
public class BRow implements Row
{
  private BSheet mSheet;
  private AutoExpandVector mCells = new AutoExpandVector();
  private float mHeight;
  private boolean mHidden = false;
  private CellStyle mStyle = null;
  private boolean mCustomFormat = false;
  private boolean mCustomHeight = false;
  private boolean mThickBot = false;
  private boolean mThickTop = false;

  public BRow(BSheet sheet)
  {
    mSheet = sheet;
    // Takes the sheet's default height at creation; a later change to the default does not reach
    // this row.
    mHeight = sheet.getDefaultRowHeight();
  }

  BSheet getSheet()
  {
    return mSheet;
  }

  public Cell createCell(int colNo)
  {
    BCell c = (BCell)mCells.elementAt(colNo);
    // An existing cell is returned as is, so calling twice keeps its value and style.
    if (c == null)
    {
      c = new BCell(this);
      mCells.setAt(colNo, c);
    }
    return c;
  }

  public Cell getCell(int colNo)
  {
    return (Cell)mCells.elementAt(colNo);
  }

  public void deleteCell(int colNo)
  {
    // Columns at or past the vector's size already hold no cell.
    if (colNo < mCells.size())
      mCells.setElementAt(null, colNo);
  }

  public int getRowNo()
  {
    return mSheet.getRowBlock().getRowNo(this);
  }

  /** @return the first column with a cell, -1 when there is none */
  public int getFirstColumnNo()
  {
    // Scans from column 0, so the cost grows with the first used column.
    for (int i = 0; i < mCells.size(); i++)
      if (mCells.elementAt(i) != null)
        return i;
    return -1;
  }

  /** @return the last column with a cell, -1 when there is none */
  public int getLastColumnNo()
  {
    // Calls shrink before reading the size, so this getter changes the vector; BSheet calls it on
    // every column step while writing.
    mCells.shrink();
    return mCells.size() - 1;
  }

  public void setHeight(float rowHeight)
  {
    mHeight = rowHeight;
  }

  public float getHeight()
  {
    return mHeight;
  }

  public void setStyle(CellStyle cellStyle)
  {
    mStyle = cellStyle;
  }

  public CellStyle getStyle()
  {
    return mStyle;
  }

  public void setCustomFormat(boolean customFormat)
  {
    mCustomFormat = customFormat;
  }

  public boolean getCustomFormat()
  {
    return mCustomFormat;
  }

  public void setCustomHeight(boolean customHeight)
  {
    mCustomHeight = customHeight;
  }

  public boolean getCustomHeight()
  {
    return mCustomHeight;
  }

  public void setThickBot(boolean thickBot)
  {
    mThickBot = thickBot;
  }

  public boolean getThickBot()
  {
    return mThickBot;
  }

  public void setThickTop(boolean thickTop)
  {
    mThickTop = thickTop;
  }

  public boolean getThickTop()
  {
    return mThickTop;
  }

  public boolean isHidden()
  {
    return mHidden;
  }

  public void setHide(boolean hide)
  {
    mHidden = hide;
  }
}
