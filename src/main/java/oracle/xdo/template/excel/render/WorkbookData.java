package oracle.xdo.template.excel.render;

/**
 * The Workbook action: the markup, new-sheet and scalable modes of the report.
 */
public class WorkbookData
{
  private String mMarkup;
  private boolean mNewsheet;
  private boolean mScalable;
  private int mFlushCellSize = -1;

  /**
   * The parser passes the Newsheet attribute when present, else its own default; flushCellSize is
   * -1 when Flushsize is missing or not a number.
   */
  public WorkbookData(String markup, boolean newsheet, boolean scalable, int flushCellSize)
  {
    mMarkup = markup;
    mNewsheet = newsheet;
    mScalable = scalable;
    mFlushCellSize = flushCellSize;
  }

  public String getMarkup()
  {
    return mMarkup;
  }

  public boolean getNewsheet()
  {
    return mNewsheet;
  }

  public boolean getScalable()
  {
    return mScalable;
  }

  /** The number of cells to write between two flushes, -1 when not set. */
  public int getFlushCellSize()
  {
    return mFlushCellSize;
  }
}
