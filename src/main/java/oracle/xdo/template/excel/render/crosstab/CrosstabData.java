package oracle.xdo.template.excel.render.crosstab;

/**
 * A CrosstabData action: a crosstab of the data, laid out at the template's XDO_CROSSTAB_?name?
 * block. It holds FieldSection elements (axis "row": the titles of the row headers, axis
 * "column": the column headers) and DataRow elements (the row header values, then the cells).
 */
public class CrosstabData
{
  private String mName;

  public CrosstabData(String name)
  {
    // Null when the action has no name; the writer then uses the first crosstab block of the
    // current template sheet.
    mName = name;
  }

  /** The crosstab's element name (the name between the '?' of XDO_CROSSTAB_?name?), or null. */
  public String getName()
  {
    return mName;
  }
}
