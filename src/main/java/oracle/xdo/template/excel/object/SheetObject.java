package oracle.xdo.template.excel.object;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import oracle.xdo.common.xliff.CommonXLIFFUtil;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * The XDO objects of one template sheet (groups, data fields, crosstabs) arranged as a tree of
 * blocks, and the part of the stylesheet that writes the sheet's actions:
 * <pre>
 * &lt;Worksheet srcName="sheet"&gt;&lt;WorkSheetName&gt;output sheet&lt;/WorkSheetName&gt;
 *   &lt;Group name="XDOROOT?"&gt;
 *     &lt;Row&gt;&lt;Cell Index="0" copy="R1C1" id="unit"/&gt;...&lt;/Row&gt;
 *     &lt;xsl:for-each ...&gt;&lt;Group name="EMP" endCell="3"&gt;
 *       &lt;Row&gt;&lt;Cell Index="1" field="XDO_?NAME?" style="R2C2"&gt;value
 *         [&lt;Link Style=".."&gt;url&lt;/Link&gt;] [&lt;OverrideStyle name=".."&gt;..&lt;/OverrideStyle&gt;]
 *         [&lt;SkipRow&gt;1|0&lt;/SkipRow&gt;]&lt;/Cell&gt;&lt;/Row&gt;
 *     &lt;/Group&gt;&lt;/xsl:for-each&gt;
 *   &lt;/Group&gt;
 * &lt;/Worksheet&gt;
 * </pre>
 * Each Row is one output row; a Cell copies the template cell RrCc (1-based) into column Index,
 * with the data value when it is a field. A Group whose first occurrence has seq="1" starts on
 * the row its parent is writing.
 */
public class SheetObject
{
  private Sheet mSheet;
  private String mSheetName;
  private BookManager mBookManager;

  private Vector mGroups = new Vector();
  private Vector mFields = new Vector();
  private Vector mCrosstabs = new Vector();
  private Hashtable mFieldIndex;
  private Hashtable mStaticIds = new Hashtable();
  private Group mRoot;

  /**
   * The sheet's objects. The translation unit ids of the static texts are written whether or not
   * XLIFF is extracted (xliff), so that a translated XLIFF can be applied to the report later.
   */
  public SheetObject(Workbook workbook, String sheetName, BookManager bookManager, boolean xliff)
  {
    mSheetName = sheetName;
    mSheet = workbook.getSheet(sheetName);
    mBookManager = bookManager;
  }

  public Sheet getSheet()
  {
    return mSheet;
  }

  public void initSimpleFieldsIndex()
  {
    mFieldIndex = new Hashtable();
  }

  public void addComponent(Group group)
  {
    mGroups.addElement(group);
  }

  public void addComponent(SimpleField field)
  {
    mFields.addElement(field);
    mFieldIndex.put(key(field.getRow(), field.getCol()), field);
  }

  public void addComponent(CrosstabObject crosstab)
  {
    mCrosstabs.addElement(crosstab);
  }

  private static String key(int row, int col)
  {
    return row + "," + col;
  }

  /**
   * The id of the translation unit of a static text cell: sheet number and 1-based position.
   */
  private String unitId(int row, int col)
  {
    return "S" + mSheet.getSheetNo() + "_R" + (row + 1) + "C" + (col + 1);
  }

  /**
   * Collects the texts of the sheet's static cells that can be translated, by unit id, into the
   * book's table (when there is one) and for the ids the stylesheet writes.
   */
  public void collectAllStaticFields(Hashtable bookStaticFields)
  {
    CommonXLIFFUtil.XLIFFProperties rule = new CommonXLIFFUtil.XLIFFProperties();
    int last = mSheet.getLastRowNo();
    for (int r = Math.max(mSheet.getFirstRowNo(), 0); r <= last; r++)
    {
      Row row = mSheet.getRow(r);
      if (row == null || row.getFirstColumnNo() < 0)
        continue;
      for (int c = row.getFirstColumnNo(); c <= row.getLastColumnNo(); c++)
      {
        Cell cell = row.getCell(c);
        if (cell == null || cell.getType() != 1 || mFieldIndex.containsKey(key(r, c)))
          continue;
        String text = cell.getStringValue();
        if (text == null || !rule.canTranslate(text))
          continue;
        String id = unitId(r, c);
        mStaticIds.put(key(r, c), id);
        if (bookStaticFields != null)
          bookStaticFields.put(id, text);
      }
    }
  }

  public Group createRootGroup()
  {
    mRoot = new Group(this, 0, Math.max(mSheet.getLastRowNo(), 0));
    return mRoot;
  }

  /**
   * Nests the groups by their blocks (each in the smallest group holding it, the root when none
   * does), then the crosstabs and the fields; each group's children are in row and column order.
   */
  public void buildObjectNodeTree()
  {
    Comparator byPosition = new Comparator()
    {
      public int compare(Object a, Object b)
      {
        int[] pa = position(a), pb = position(b);
        return pa[0] != pb[0] ? pa[0] - pb[0] : pa[1] - pb[1];
      }
    };
    Vector groups = new Vector(mGroups);
    Collections.sort(groups, byPosition);
    for (int i = 0; i < groups.size(); i++)
    {
      Group g = (Group)groups.elementAt(i);
      Group parent = mRoot;
      for (int j = 0; j < groups.size(); j++)
      {
        Group p = (Group)groups.elementAt(j);
        // of two groups on the same block, the earlier one holds the later one
        if (p == g || !p.contains(g) || (g.contains(p) && j > i))
          continue;
        if (parent == mRoot || parent.contains(p))
          parent = p;
      }
      parent.addChild(g);
    }
    Vector others = new Vector(mCrosstabs);
    others.addAll(mFields);
    Collections.sort(others, byPosition);
    for (int i = 0; i < others.size(); i++)
    {
      Object o = others.elementAt(i);
      int[] p = position(o);
      innermostGroup(p[0], p[1]).addChild(o);
    }
    mRoot.sortChildren(byPosition);
  }

  private static int[] position(Object o)
  {
    if (o instanceof Group)
      return new int[]{((Group)o).getFirstRow(), ((Group)o).getFirstCol()};
    if (o instanceof CrosstabObject)
      return new int[]{((CrosstabObject)o).getFirstRow(), ((CrosstabObject)o).getFirstCol()};
    return new int[]{((SimpleField)o).getRow(), ((SimpleField)o).getCol()};
  }

  private Group innermostGroup(int row, int col)
  {
    Group g = mRoot;
    boolean deeper = true;
    while (deeper)
    {
      deeper = false;
      Vector children = g.getChildren();
      for (int i = 0; i < children.size(); i++)
      {
        Object o = children.elementAt(i);
        if (o instanceof Group && ((Group)o).contains(row, col))
        {
          g = (Group)o;
          deeper = true;
          break;
        }
      }
    }
    return g;
  }

  public void setXpathMetaData()
  {
    for (int i = 0; i < mGroups.size(); i++)
      ((Group)mGroups.elementAt(i)).setXpathMetaData();
    for (int i = 0; i < mFields.size(); i++)
      ((SimpleField)mFields.elementAt(i)).setXpathMetaData(mBookManager);
  }

  /** The bursting of this sheet, or null. */
  private BurstingId getBurstingId()
  {
    Hashtable multi = mBookManager.getMultiBurstingIds();
    if (multi != null)
      return (BurstingId)multi.get(mSheetName.toLowerCase());
    BurstingId b = mBookManager.getBurstingId();
    if (b.getBurstingField() != null
        && (b.getOriginalSheetName() == null
            || b.getOriginalSheetName().equalsIgnoreCase(mSheetName)))
      return b;
    return null;
  }

  public void generateXSLT(PrintWriter out)
  {
    BurstingId bursting = getBurstingId();
    if (bursting != null)
    {
      String field = bursting.getBurstingField();
      out.println((field.startsWith("/") || field.startsWith(".")
                   ? ExcelConstants.XSLT_BURSTING_LOOP_START2
                   : ExcelConstants.XSLT_BURSTING_LOOP_START1)
                  + escape(field) + ExcelConstants.XSLT_START_END);
    }
    out.println(ExcelConstants.XSLT_WORKSHEET_START + escape(mSheetName)
                + ExcelConstants.XSLT_START_END);
    String target = bursting != null ? bursting.getSheetName() : null;
    out.println(ExcelConstants.XSLT_WORKSHEET_TARGET_START
                + (target != null ? target : escape(mSheetName))
                + ExcelConstants.XSLT_WORKSHEET_TARGET_END);
    mRoot.generateXSLT(out, false);
    out.println(ExcelConstants.XSLT_WORKSHEET_END);
    if (bursting != null)
      out.println(ExcelConstants.XSLT_GROUP_LOOP_END);
  }

  /**
   * Whether the group has cells on the row outside its child groups.
   */
  boolean hasCellsOutside(Group group, int row)
  {
    return !columns(group, row).isEmpty();
  }

  /**
   * The columns of the row that have a cell or a field within the group's columns and outside
   * its child groups (every one that starts on the row, when several sit side by side).
   */
  private TreeSet columns(Group group, int rowNo)
  {
    TreeSet cols = new TreeSet();
    Row row = mSheet.getRow(rowNo);
    if (row != null && row.getFirstColumnNo() >= 0)
    {
      for (int c = row.getFirstColumnNo(); c <= row.getLastColumnNo(); c++)
      {
        if (row.getCell(c) != null && c >= group.getFirstCol() && c <= group.getLastCol()
            && innermostGroup(rowNo, c) == group)
          cols.add(Integer.valueOf(c));
      }
    }
    for (int i = 0; i < mFields.size(); i++)
    {
      SimpleField f = (SimpleField)mFields.elementAt(i);
      if (f.getRow() == rowNo && f.getCol() >= group.getFirstCol()
          && f.getCol() <= group.getLastCol() && innermostGroup(rowNo, f.getCol()) == group)
        cols.add(Integer.valueOf(f.getCol()));
    }
    return cols;
  }

  /**
   * Writes the Row action of a template row of the group, leaving out its child groups' blocks.
   */
  void generateRowXSLT(PrintWriter out, Group group, int rowNo)
  {
    out.println(ExcelConstants.XSLT_ROW_START);
    TreeSet cols = columns(group, rowNo);
    for (java.util.Iterator it = cols.iterator(); it.hasNext(); )
    {
      int c = ((Integer)it.next()).intValue();
      SimpleField field = (SimpleField)mFieldIndex.get(key(rowNo, c));
      if (field != null)
      {
        field.generateXSLT(out, rowNo, c);
        continue;
      }
      StringBuffer sb = new StringBuffer();
      sb.append(ExcelConstants.XSLT_CELL_START).append(c).append("\" copy=\"R")
        .append(rowNo + 1).append('C').append(c + 1);
      String id = (String)mStaticIds.get(key(rowNo, c));
      if (id != null)
        sb.append(ExcelConstants.XSLT_TRANSUNIT_ID).append(id);
      sb.append(ExcelConstants.XSLT_TAG_END1);
      out.println(sb);
    }
    out.println(ExcelConstants.XSLT_ROW_END);
  }

  /**
   * Writes sample data for the sheet: the fields as elements holding the template's text, the
   * groups as elements around their fields.
   */
  public void generate_XDOXML(PrintWriter out, Properties props)
  {
    boolean empty = props != null
                    && "true".equalsIgnoreCase(props.getProperty(ExcelConstants.EXCEL_DATA_EMPTYTAG));
    generate_XDOXML(out, mRoot, 2, empty);
  }

  private void generate_XDOXML(PrintWriter out, Group group, int indent, boolean empty)
  {
    ExcelUtil util = new ExcelUtil();
    Vector children = group.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      Object o = children.elementAt(i);
      if (o instanceof SimpleField)
      {
        SimpleField f = (SimpleField)o;
        f.generate_XDOXML(out, empty ? null : cellText(f.getRow(), f.getCol()), indent);
      }
      else if (o instanceof CrosstabObject)
      {
        ((CrosstabObject)o).generate_XDOXML(out, indent);
      }
      else
      {
        Group g = (Group)o;
        StringBuffer sb = new StringBuffer();
        util.padLeadingSpace(sb, indent, util.getStartXMLTag(g.getElementName()));
        out.println(sb);
        generate_XDOXML(out, g, indent + 2, empty);
        sb.setLength(0);
        util.padLeadingSpace(sb, indent, util.getEndXMLTag(g.getElementName()));
        out.println(sb);
      }
    }
  }

  private String cellText(int rowNo, int col)
  {
    Row row = mSheet.getRow(rowNo);
    Cell cell = row == null ? null : row.getCell(col);
    if (cell == null)
      return null;
    switch (cell.getType())
    {
    case 0:
    case 6:
      {
        double d = cell.getNumericValue();
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d)
               : Double.toString(d);
      }
    case 1:
      return cell.getStringValue();
    case 4:
      return String.valueOf(cell.getBooleanValue());
    default:
      return null;
    }
  }

  static String escape(String s)
  {
    return XMLEscape.escape(s);
  }
}
