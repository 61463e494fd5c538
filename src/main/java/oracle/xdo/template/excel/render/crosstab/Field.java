package oracle.xdo.template.excel.render.crosstab;

/**
 * One value of a crosstab: a header or a cell.
 */
public class Field
{
  private String mValue;

  public Field(String value)
  {
    // The value is kept as given, null included.
    mValue = value;
  }

  public String getValue()
  {
    return mValue;
  }
}
