package oracle.xdo.template.excel.render;

/**
 * The area a name covers in a sheet: {first row, first column, last row, last column}.
 */
public class RangeValue
{
  private String mName;
  private String mSheetName;
  /**
   * Stays {-1, -1, -1, -1} until setPosition is called.
   */
  private int[] mPosition = {-1, -1, -1, -1};

  public RangeValue(String name, String sheetName)
  {
    mName = name;
    mSheetName = sheetName;
  }

  public String getName()
  {
    return mName;
  }

  public String getSheetName()
  {
    return mSheetName;
  }

  public void setPosition(int firstRow, int firstCol, int lastRow, int lastCol)
  {
    // A new array is made, so arrays returned by earlier getPosition calls keep their old values.
    mPosition = new int[]{firstRow, firstCol, lastRow, lastCol};
  }

  public int[] getPosition()
  {
    return mPosition;
  }
}
