package oracle.xdo.template.excel.render;

/**
 * The Worksheet action: the template sheet and the name of the sheet to write from it.
 */
public class WorksheetData
{
  private String mSrcSheetName;
  private TargetSheet mTargetSheet;

  public WorksheetData(String srcSheetName, String targetSheetName)
  {
    mSrcSheetName = srcSheetName;
    mTargetSheet = new TargetSheet(targetSheetName);
  }

  public String getSrcSheetName()
  {
    return mSrcSheetName;
  }

  public TargetSheet getTargetSheet()
  {
    return mTargetSheet;
  }

  /** The WorkSheetName of the action; the template sheet's name when it is empty. */
  public class TargetSheet
  {
    private String mValue;

    TargetSheet(String value)
    {
      mValue = value;
    }

    public String getValue()
    {
      // A null or blank name falls back to the template sheet's name; others are trimmed, e.g. "
      // Sales " gives "Sales". The outer field is read on every call.
      return mValue == null || mValue.trim().length() == 0 ? mSrcSheetName : mValue.trim();
    }
  }
}
