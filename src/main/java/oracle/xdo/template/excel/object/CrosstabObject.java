package oracle.xdo.template.excel.object;

import java.io.PrintWriter;

import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * A crosstab block of the template (XDO_CROSSTAB_?NAME?). Its rows are not written cell by
 * cell: the data holds the crosstab as a CrosstabData element (FieldSection elements with the
 * column and row headers, DataRow elements with the rows), which the stylesheet copies into the
 * action document for the crosstab writer.
 */
public class CrosstabObject
{
  private String mName;
  private String mElementName;
  /**
   * No last column is kept; the crosstab takes whole rows of the group's loop.
   */
  private int mFirstRow, mLastRow, mFirstCol;

  public CrosstabObject(Name name)
  {
    mName = name.getName();
    mElementName = new ExcelUtil().getXMLElementName(mName);
    CellRange r = name.getRange();
    mFirstRow = r.getFirstRowNo();
    mLastRow = r.getLastRowNo();
    mFirstCol = r.getFirstColNo();
  }

  public String getName()
  {
    return mName;
  }

  int getFirstRow()
  {
    return mFirstRow;
  }

  int getLastRow()
  {
    return mLastRow;
  }

  int getFirstCol()
  {
    return mFirstCol;
  }

  /**
   * Copies the crosstab of this name from the data (a CrosstabData element whose name is the
   * crosstab's element name, or that has no name).
   */
  void generateXSLT(PrintWriter out)
  {
    // [1] takes only the first match in document order, and a CrosstabData without a name matches
    // any crosstab.
    out.println("<xsl:apply-templates select=\"(.//CrosstabData[not(@name) or @name='"
                + SheetObject.escape(mElementName) + "'])[1]\"/>");
  }

  /** Writes a sample CrosstabData element. */
  void generate_XDOXML(PrintWriter out, int indent)
  {
    StringBuffer sb = new StringBuffer();
    new ExcelUtil().padLeadingSpace(sb, indent, "<CrosstabData name=\""
                                    + SheetObject.escape(mElementName) + "\">");
    // Fixed sample: one column header C1 and one row R1 with value 0.
    sb.append("<FieldSection axis=\"column\"><Field>C1</Field></FieldSection>");
    sb.append("<DataRow><Field>R1</Field><Field>0</Field></DataRow>");
    sb.append("</CrosstabData>");
    out.println(sb);
  }
}
