package oracle.xdo.template.excel.render;

/**
 * A Group action. One object stands for all occurrences of a group in a sheet, so its position
 * {first row, first column, last row, last column} (in the output sheet, -1 when not set) grows
 * over every occurrence.
 */
public class GroupData
{
  private String mName;
  private int mSeq;
  private int mEndCell = -1;
  private int mRowMark;
  private Object mParent;
  /**
   * -1 marks an unset bound; addCell treats any negative first bound as unset.
   */
  private int[] mPosition = {-1, -1, -1, -1};

  public GroupData(String name, Object parent)
  {
    mName = name;
    mParent = parent;
  }

  /** Takes the attributes of one occurrence. */
  void setOccurrence(int seq, int endCell, int rowMark)
  {
    // These are overwritten by each occurrence, while the position keeps growing across them.
    mSeq = seq;
    mEndCell = endCell;
    mRowMark = rowMark;
  }

  public String getName()
  {
    return mName;
  }

  /** 1 when this occurrence starts on the row being written, else 0. */
  public int getSeq()
  {
    return mSeq;
  }

  public int getEndCell()
  {
    return mEndCell;
  }

  public int getRowMark()
  {
    return mRowMark;
  }

  /** The enclosing GroupData, or the WorksheetData of a sheet's root group. */
  public Object getParent()
  {
    return mParent;
  }

  public int[] getPosition()
  {
    return mPosition;
  }

  /** Widens the position to the output cell. */
  void addCell(int row, int col)
  {
    if (mPosition[0] < 0 || row < mPosition[0])
      mPosition[0] = row;
    if (mPosition[1] < 0 || col < mPosition[1])
      mPosition[1] = col;
    // Math.max works from the -1 start, since any real row or column exceeds it.
    mPosition[2] = Math.max(mPosition[2], row);
    mPosition[3] = Math.max(mPosition[3], col);
  }

  /** Makes the group reach at least to the last column of its template block. */
  public void resetColRange(int endCell)
  {
    // A negative endCell, the default for a missing attribute, leaves the range unchanged.
    if (endCell >= 0)
      mPosition[3] = Math.max(mPosition[3], endCell);
  }
}
