package oracle.xdo.template.excel.object;

/**
 * The bursting of a sheet (XDO_SHEET_? and XDO_SHEET_NAME_? in XDO_METADATA): the data element
 * that gives one output sheet per occurrence, the template sheet it applies to, and the
 * expression (or text) of the output sheet names.
 */
public class BurstingId
{
  private String mBurstingField;
  private String mOriginalSheetName;
  private String mSheetName;

  public String getBurstingField()
  {
    return mBurstingField;
  }

  /**
   * A null field means the sheet is not burst.
   */
  public void setBurstingField(String field)
  {
    mBurstingField = field;
  }

  public String getOriginalSheetName()
  {
    return mOriginalSheetName;
  }

  /**
   * Null applies the bursting to every sheet.
   */
  public void setOriginalSheetName(String name)
  {
    mOriginalSheetName = name;
  }

  public String getSheetName()
  {
    return mSheetName;
  }

  /**
   * Written as it stands (it may be an expression), not escaped.
   */
  public void setSheetName(String name)
  {
    mSheetName = name;
  }
}
