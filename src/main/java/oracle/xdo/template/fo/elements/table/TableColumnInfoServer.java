package oracle.xdo.template.fo.elements.table;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * The columns of a table: their widths (fixed, percentage or proportional-column-width(n)) turned
 * into positions for a table width, and which columns are still taken by cells spanning rows
 * from the rows above.
 */
public class TableColumnInfoServer
{
  private List<String> mSpecs = new ArrayList<String>();
  private int[] mX = new int[0];
  private int[] mW = new int[0];
  /**
   * -1 means the positions must be recomputed.
   */
  private int mTableWidth = -1;
  /** per column: rows still spanned by the cell above, and that cell */
  private int[] mSpanRest = new int[0];
  private FOTableCell[] mSpanCell = new FOTableCell[0];

  /** Adds the column(s) of an fo:table-column. */
  public void setColumnInfo(FOProperties prop)
  {
    String w = prop.getProperty(AttrKey.FO_COLUMN_WIDTH, "proportional-column-width(1)");
    int rep = Math.max(1, Convert.convertInt(prop.getProperty(AttrKey.FO_NUMBER_COLUMNS_REPEATED, "1")));
    int num = Convert.convertInt(prop.getProperty(AttrKey.FO_COLUMN_NUMBER, "0"));
    for (int i = 0; i < rep; i++)
    {
      // column-number is 1-based, and repeats go to the following indices. Gaps are filled with
      // proportional-column-width(1). Example: num 3, rep 2 on an empty list sets indices 2 and 3;
      // 0 and 1 get the default.
      int idx = num > 0 ? num - 1 + i : mSpecs.size();
      while (mSpecs.size() <= idx)
        mSpecs.add("proportional-column-width(1)");
      mSpecs.set(idx, w);
    }
    mTableWidth = -1;
  }

  public int getColumnCount()
  {
    return mSpecs.size();
  }

  /** Makes sure there are n columns (undeclared ones share the room left). */
  public void ensureColumns(int n)
  {
    while (mSpecs.size() < n)
      mSpecs.add("proportional-column-width(1)");
    if (mX.length != mSpecs.size())
      mTableWidth = -1;
  }

  /** Computes the column positions for a table content width (millipoints). */
  public void layout(int tableWidth)
  {
    // Positions are recomputed only when the width or the column count changed.
    if (tableWidth == mTableWidth && mX.length == mSpecs.size())
      return;
    mTableWidth = tableWidth;
    int n = mSpecs.size();
    mX = new int[n];
    mW = new int[n];
    double prop = 0;
    int fixed = 0;
    for (int i = 0; i < n; i++)
    {
      String s = mSpecs.get(i).trim();
      if (s.startsWith("proportional-column-width("))
        prop += Double.parseDouble(s.substring(26, s.indexOf(')')).trim());
      else
        fixed += mW[i] = Convert.convertLength(s, tableWidth);
    }
    // Proportional columns share what the fixed ones leave, never below 0. Example: width 500000,
    // fixed 100000, factors 1 and 3 give 100000 and 300000. Truncation to int leaves any remainder
    // unused.
    int rest = Math.max(0, tableWidth - fixed);
    int x = 0;
    for (int i = 0; i < n; i++)
    {
      String s = mSpecs.get(i).trim();
      if (s.startsWith("proportional-column-width("))
        mW[i] = (int) (rest * Double.parseDouble(s.substring(26, s.indexOf(')')).trim()) / prop);
      mX[i] = x;
      x += mW[i];
    }
    // The span arrays only grow, so spans already running keep their counts.
    if (mSpanRest.length < n)
    {
      int[] r = new int[n];
      FOTableCell[] c = new FOTableCell[n];
      System.arraycopy(mSpanRest, 0, r, 0, mSpanRest.length);
      System.arraycopy(mSpanCell, 0, c, 0, mSpanCell.length);
      mSpanRest = r;
      mSpanCell = c;
    }
  }

  public int getX(int col)
  {
    // A column past the end starts at the table width.
    return col < mX.length ? mX[col] : mTableWidth;
  }

  public int getWidth(int col, int span)
  {
    int w = 0;
    // Only existing columns count, so a span past the end is clipped.
    for (int i = col; i < col + span && i < mW.length; i++)
      w += mW[i];
    return w;
  }

  /** Whether column col is taken by a cell from a row above. */
  public boolean isSpanned(int col)
  {
    return col < mSpanRest.length && mSpanRest[col] > 0;
  }

  /** Records a cell taking columns col..col+colSpan-1 for rowSpan rows. */
  public void startCell(FOTableCell cell, int col, int colSpan, int rowSpan)
  {
    // The width is saved first because ensureColumns may reset mTableWidth to -1.
    int tableWidth = mTableWidth;
    ensureColumns(col + colSpan);
    layout(tableWidth);
    for (int i = col; i < col + colSpan; i++)
    {
      mSpanRest[i] = rowSpan;
      // The cell is kept only when it spans more rows. A count of 1 still blocks the column until
      // this row's endRow().
      mSpanCell[i] = rowSpan > 1 ? cell : null;
    }
  }

  /** A row ended: the spans count down. */
  public void endRow()
  {
    for (int i = 0; i < mSpanRest.length; i++)
      if (mSpanRest[i] > 0 && --mSpanRest[i] == 0)
        mSpanCell[i] = null;
  }

  /** Starts a table body: no spans. */
  public void allInit()
  {
    forceOutput();
  }

  /** Ends all row spans. */
  public void forceOutput()
  {
    for (int i = 0; i < mSpanRest.length; i++)
    {
      mSpanRest[i] = 0;
      mSpanCell[i] = null;
    }
  }

  public boolean hasSpannedColumn()
  {
    for (int i = 0; i < mSpanRest.length; i++)
      if (mSpanRest[i] > 0 && mSpanCell[i] != null)
        return true;
    return false;
  }

  /** Per column, the cell spanning into the next row (or null). */
  public FOTableCell[] getSpannedFOTableCells()
  {
    FOTableCell[] r = new FOTableCell[mSpanCell.length];
    for (int i = 0; i < r.length; i++)
      if (mSpanRest[i] > 0 && mSpanCell[i] != null && (i == 0 || mSpanCell[i - 1] != mSpanCell[i]))
        r[i] = mSpanCell[i];
    return r;
  }

  /** Per column, the rows the spanning cell still takes. */
  public int[] getSpannedCounts()
  {
    // A copy, so callers cannot change the counts.
    return mSpanRest.clone();
  }

  /** Per column, the index among row's children a cell for that column goes at. */
  public int[] getCell2ElementIndex(FOTableRow row)
  {
    int[] r = new int[mSpanRest.length];
    int idx = 0;
    for (int i = 0; i < r.length; i++)
    {
      r[i] = idx;
      // Columns held by a spanning cell do not advance the index. Example: only column 1 spanned
      // gives [0, 1, 1].
      if (!(mSpanRest[i] > 0 && mSpanCell[i] != null))
        idx++;
    }
    return r;
  }

  /** The layout continues on a new page at y: the spans continue there. */
  public void resetStartY(int y)
  {
  }
}
