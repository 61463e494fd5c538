package oracle.xdo.flowgenerator.spreadsheet;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Columns from the edges of all content: every start and end position becomes a column
 * boundary, except one closer than the minimum column width to the previous boundary, so content
 * wider than one column is merged over the columns it covers.
 */
public class ColumnPos implements ColumnPosIntf {

  /**
   * The first column (0-based) of a position and the number of columns it covers.
   */
  public static class ColInfo {
    private int mCol;
    private int mColCount;

    public ColInfo(int col, int colCount) {
      mCol = col;
      mColCount = colCount;
    }

    public int getCol() {
      return mCol;
    }

    public int getColCount() {
      return mColCount;
    }

    public ColInfo duplicate() {
      return new ColInfo(mCol, mColCount);
    }
  }

  private TreeSet<Float> mEdges = new TreeSet<Float>();
  private float mMinColWidth = 3f;
  private float mDefaultColumnWidth = 48f;
  private Float[] mArray;

  public ColumnPos() {
    // 0 is always a boundary, so the first column starts at position 0.
    mEdges.add(0f);
  }

  public int addColumn(float x, float w) {
    // Rounding to hundredths merges float noise such as 72.004 and 71.996 into one boundary, 72.0.
    mEdges.add(round(x));
    mEdges.add(round(x + w));
    mArray = null;
    return -1;
  }

  public int addColumn(float x, float w, int spanCol, int dtype, int cpIndex) {
    return addColumn(x, w);
  }

  private static float round(float f) {
    return Math.round(f * 100f) / 100f;
  }

  public Number[] getNumbers() {
    if (mArray == null) {
      ArrayList<Float> kept = new ArrayList<Float>();
      for (Float f : mEdges) {
        // Edges are sorted, so each is checked against the last kept one: with minimum 3, edges 0,
        // 72, 73.5, 144 give 0, 72, 144.
        if (kept.isEmpty() || f - kept.get(kept.size() - 1) >= mMinColWidth)
          kept.add(f);
      }
      // Only edge 0 means no content: one column of the default width.
      if (kept.size() == 1)
        kept.add(mDefaultColumnWidth);
      mArray = kept.toArray(new Float[kept.size()]);
    }
    return mArray;
  }

  // the boundary nearest to pos
  private int nearest(float pos) {
    int best = 0;
    for (int i = 1; i < mArray.length; i++) {
      if (Math.abs(mArray[i] - pos) < Math.abs(mArray[best] - pos))
        best = i;
    }
    return best;
  }

  public ColInfo calcColInfo(float x, float width) {
    getNumbers();
    // The last boundary never starts a column, so there is always one after the start; e.g.
    // boundaries 0, 72, 144 with x=70, w=80 give column 1 covering one column.
    int start = Math.min(nearest(round(x)), mArray.length - 2);
    int end = nearest(round(x + width));
    return new ColInfo(start, Math.max(1, end - start));
  }

  public ColInfo calcColInfo(float x, float width, int spanCol, int dtype, int cpIndex) {
    return calcColInfo(x, width);
  }

  public int getParamCount() {
    return 2;
  }

  /**
   * Column widths follow the content's positions only: nothing to do.
   */
  public void setContentWidth(int idx, float width) {
  }

  public void setDefaultColumnWidth(float defaultColumnWidth) {
    mDefaultColumnWidth = defaultColumnWidth;
    mArray = null;
  }

  public void setMinColWidth(float minColWidth) {
    mMinColWidth = minColWidth;
    mArray = null;
  }

  public ColumnPosIntf duplicate() {
    ColumnPos cp = new ColumnPos();
    cp.mEdges.addAll(mEdges);
    cp.mMinColWidth = mMinColWidth;
    cp.mDefaultColumnWidth = mDefaultColumnWidth;
    return cp;
  }

  public void reset() {
    mEdges.clear();
    mEdges.add(0f);
    mArray = null;
  }
}
