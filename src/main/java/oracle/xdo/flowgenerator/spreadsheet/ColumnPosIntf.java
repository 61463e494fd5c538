package oracle.xdo.flowgenerator.spreadsheet;

/**
 * Turns the horizontal positions of content on a page (x and width in points) into spreadsheet
 * columns. Positions are added first; getNumbers() then fixes the column boundaries, after
 * which calcColInfo() finds the columns of a position. getParamCount() tells which of the
 * addColumn/calcColInfo forms the implementation takes (2 or 5 parameters).
 */
public interface ColumnPosIntf {

  /**
   * The two-parameter form, which the implementation takes when getParamCount() returns 2.
   */
  public int addColumn(float x, float w);

  /**
   * @param spanCol columns the content spans (-1: not given)
   * @param dtype SpreadsheetGenerator.DATATYPE_* of the content
   * @param cpIndex index returned for the enclosing content, or -1
   * @return the index of this content, for setContentWidth and enclosed content
   */
  public int addColumn(float x, float w, int spanCol, int dtype, int cpIndex);

  /**
   * Valid once getNumbers() has fixed the column boundaries. Use the form that matches
   * getParamCount().
   */
  public ColumnPos.ColInfo calcColInfo(float x, float width);

  /**
   * The cpIndex is the index that addColumn returned for the enclosing content, so both calls must
   * see the same content.
   */
  public ColumnPos.ColInfo calcColInfo(float x, float width, int spanCol, int dtype,
                                       int cpIndex);

  /**
   * @return the column boundaries in points, 0 first
   */
  public Number[] getNumbers();

  public int getParamCount();

  /**
   * The width the content at idx needs (automatic table layout).
   */
  public void setContentWidth(int idx, float width);

  public void setDefaultColumnWidth(float defaultColumnWidth);

  public void setMinColWidth(float minColWidth);

  /**
   * The copy keeps its settings and positions apart from this one.
   */
  public ColumnPosIntf duplicate();

  public void reset();
}
