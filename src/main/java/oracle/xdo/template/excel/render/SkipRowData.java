package oracle.xdo.template.excel.render;

/**
 * The SkipRow of a Cell action: 1 when the row is to be left out.
 */
public class SkipRowData
{
  private int mValue;

  public SkipRowData(String value)
  {
    try
    {
      // Numbers are truncated, e.g. "1.0" gives 1 and "0.9" gives 0; other text gives 1 only for
      // "true".
      mValue = (int)Double.parseDouble(value.trim());
    }
    catch (NumberFormatException e)
    {
      mValue = "true".equalsIgnoreCase(value.trim()) ? 1 : 0;
    }
  }

  public int getValue()
  {
    return mValue;
  }
}
