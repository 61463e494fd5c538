package oracle.xdo.template.excel.render.crosstab;

/**
 * A FieldSection of a crosstab: the headers of one axis ("row" or "column").
 */
public class FieldSection
{
  public static final String AXIS_ROW = "row";
  public static final String AXIS_COLUMN = "column";

  private String mAxis;

  public FieldSection(String axis)
  {
    // A null axis counts as the column axis; any other string is kept unchecked.
    mAxis = axis == null ? AXIS_COLUMN : axis;
  }

  public String getAxis()
  {
    return mAxis;
  }
}
