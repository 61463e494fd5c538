package oracle.xdo.template.excel.object;

import java.io.PrintWriter;
import java.util.Vector;

import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * One data cell of the template (an XDO_?NAME? name, or one cell of an area name). Its value
 * comes from the XPath the XDO_METADATA sheet gives for the name, or from the data element of the
 * same name; links, style overrides and the skip-row test come from XDO_METADATA as well.
 */
public class SimpleField
{
  private String mName;
  private String mElementName;
  private int mRow;
  private int mCol;
  private String mXpath;
  private String[] mLink;
  private Vector mStyles;
  private String mSkipRow;

  public SimpleField(Name name, BookManager bookManager)
  {
    this(name, name.getRange());
    setXpathMetaData(bookManager);
  }

  public SimpleField(Name name, CellRange range)
  {
    mName = name.getName();
    // Only the top-left cell of the range is kept, so a multi-cell name places its value at that
    // cell.
    mElementName = new ExcelUtil().getXMLElementName(mName);
    mRow = range.getFirstRowNo();
    mCol = range.getFirstColNo();
  }

  public String getName()
  {
    return mName;
  }

  public String getElementName()
  {
    return mElementName;
  }

  public int getRow()
  {
    return mRow;
  }

  public int getCol()
  {
    return mCol;
  }

  /**
   * Takes the value XPath, link, style overrides and skip-row test of this field from the
   * XDO_METADATA tables.
   */
  void setXpathMetaData(BookManager bookManager)
  {
    // The metadata tables are keyed by element name, not by the template name; pair[0] holds the
    // value XPath.
    String[] pair = (String[])bookManager.getMetaDataHashtable().get(mElementName);
    if (pair != null && pair[0] != null && pair[0].length() > 0)
    {
      mXpath = toXPath(pair[0]);
    }
    else
    {
      String ns = bookManager.getNamespace();
      // With no XPath in the metadata, the first matching descendant is used, e.g. element TOTAL
      // with namespace ns gives "(.//ns:TOTAL)[1]"; the [1] keeps a single node when several
      // match.
      mXpath = "(.//" + (ns != null ? ns + ":" : "") + mElementName + ")[1]";
    }
    mLink = (String[])bookManager.getLinkHashtable().get(mElementName);
    mStyles = (Vector)bookManager.getStyleHashtable().get(mElementName);
    String skip = (String)bookManager.getSkipRowHashtable().get(mElementName);
    // An empty skip-row test counts as none, so no SkipRow is written.
    mSkipRow = skip != null && skip.length() > 0 ? toXPath(skip) : null;
  }

  /**
   * The XPath of a metadata value: the expression inside "&lt;?...?&gt;", or the value itself.
   */
  static String toXPath(String value)
  {
    value = value.trim();
    if (value.startsWith(ExcelConstants.XDO_SYNTAX_START)
        && value.endsWith(ExcelConstants.XDO_SYNTAX_END))
      value = value.substring(2, value.length() - 2).trim();
    return value;
  }

  /**
   * Writes the Cell action of this field: the data value, and its link, style overrides and
   * skip-row flag.
   */
  void generateXSLT(PrintWriter out, int row, int col)
  {
    StringBuffer sb = new StringBuffer();
    // The style names the template cell 1-based while the column stays as given, e.g. row 0, col 2
    // gives style "R1C3".
    sb.append(ExcelConstants.XSLT_CELL_START).append(col).append("\" field=\"")
      .append(SheetObject.escape(mName)).append("\" style=\"R").append(row + 1).append('C')
      .append(col + 1).append(ExcelConstants.XSLT_START_END);
    // A link is written only with a target; a missing link style becomes an empty attribute.
    if (mLink != null && mLink[0] != null)
    {
      sb.append(ExcelConstants.XSLT_LINK_START);
      sb.append(mLink[1] == null ? "" : SheetObject.escape(mLink[1]));
      sb.append(ExcelConstants.XSLT_START_END);
      sb.append(valueOf(mLink[0]));
      sb.append(ExcelConstants.XSLT_LINK_END);
    }
    for (int i = 0; mStyles != null && i < mStyles.size(); i++)
    {
      String[] style = (String[])mStyles.elementAt(i);
      sb.append(ExcelConstants.XSLT_OVERRIDESTYLE_START).append(SheetObject.escape(style[1]))
        .append(ExcelConstants.XSLT_START_END);
      sb.append(valueOf(style[0]));
      sb.append(ExcelConstants.XSTL_OVERRIDESTYLE_END);
    }
    if (mSkipRow != null)
    {
      sb.append(ExcelConstants.XSLT_SKIPROW_START);
      // number(boolean(...)) turns the test into 1 or 0, the text SkipRowData reads.
      sb.append(ExcelConstants.XSLT_SELECT_VALUE).append("number(boolean(")
        .append(SheetObject.escape(mSkipRow)).append("))").append(ExcelConstants.XSLT_TAG_END1);
      sb.append(ExcelConstants.XSLT_SKIPROW_END);
    }
    sb.append(ExcelConstants.XSLT_SELECT_VALUE).append(SheetObject.escape(mXpath))
      .append(ExcelConstants.XSLT_TAG_END1);
    sb.append(ExcelConstants.XSLT_CELL_END);
    out.println(sb);
  }

  /** An xsl:value-of of an "&lt;?expr?&gt;" value, or the value as text. */
  private static String valueOf(String value)
  {
    String v = value.trim();
    if (v.startsWith(ExcelConstants.XDO_SYNTAX_START))
      return ExcelConstants.XSLT_SELECT_VALUE + SheetObject.escape(toXPath(v))
             + ExcelConstants.XSLT_TAG_END1;
    return SheetObject.escape(v);
  }

  /**
   * Writes a sample data element for this field, holding the template cell's text.
   */
  void generate_XDOXML(PrintWriter out, String value, int indent)
  {
    StringBuffer sb = new StringBuffer();
    new ExcelUtil().padLeadingSpace(sb, indent, "<" + mElementName + ">");
    // A null value writes an empty element.
    if (value != null)
      sb.append(SheetObject.escape(value));
    sb.append("</").append(mElementName).append('>');
    out.println(sb);
  }
}
