/*
 * Builds a layout grid from "Column" and "Row" child elements. Column widths become display
 * strings, and each row's "Cell" elements become cell templates through the owning report's
 * factory. The cells are kept both as a row-by-row list and as one flat child list, with this grid
 * set as every cell's parent. The grid takes its context path from the owner once the cells are
 * built.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.api.internal.LayoutGridCellTemplate;
import oracle.xdo.template.online.dms.api.internal.LayoutGridTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTLayoutGrid extends XPTComponent implements LayoutGridTemplate
{
 protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.render");
  /**
   * Holds only rows that have at least one cell, so its size can be smaller than mRowCount.
   */
  private List<List<LayoutGridCellTemplate>> mGridCellRows = null;
  private List<String> mGridColumnWidths;
  private Map<String, String> mGridStyleProperties;

  /**
   * mColumnCount counts every "Column" element. mRowCount counts every "Row" element, including
   * rows with no cells. Example: three rows, one of them empty, give mRowCount 3 but two entries
   * in mGridCellRows.
   */
  int mColumnCount = 0;
  int mRowCount = 0;

  public XPTLayoutGrid(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
    this.mTemplateType = Template.TYPE.LAYOUT_GRID;
    initialize();
  }

  private void initialize()
  {
    List<XMLElement> cols = DMSXmlUtil.getChildrenByTagName("Column", mXptElement);
    // The widths list is created only when there is at least one column. With none, it stays null
    // and the loop below does nothing.
    mColumnCount = cols.size();
    if (cols != null && mColumnCount > 0)
    {
      mGridColumnWidths = new ArrayList<String> (cols.size());
    }

    for (XMLElement col: cols)
    {
      Map<String, String> attrs = DMSXmlUtil.getElementProperties(col);
      String width = attrs.get("column-width");
      // A column without a usable "column-width" gets "100px". Only values ending in "px" are
      // converted, so for example "2in" is passed through unchanged.
      String foColWidth = "100px";
      if (width != null && width.length() > 0)
      {
        foColWidth = width;
        if (width.endsWith("px"))
        {
          foColWidth = DMSDataUtil.convertMeasure(width);
        }
      }
      mGridColumnWidths.add(foColWidth);
    }
    List<XMLElement> rows = DMSXmlUtil.getChildrenByTagName("Row", mXptElement);
    if (rows != null && rows.size() > 0)
    {
      mRowCount = rows.size();
      mGridCellRows = new ArrayList<List<LayoutGridCellTemplate>>(mRowCount);
      for (XMLElement row: rows)
      {
        List<XMLElement> cells = DMSXmlUtil.getChildrenByTagName("Cell", row);
        if (cells != null && cells.size() > 0)
        {
          mGridCellRows.add(new ArrayList(cells.size()));
          // rows without cells are not added, so take the list just added
          List<LayoutGridCellTemplate> cellTemplates = mGridCellRows.get(mGridCellRows.size() - 1);
          for (XMLElement cell: cells)
          {
            // The cell factory result is cast to a cell template, so each "Cell" element must
            // produce one.
            Template template = this.mOwner.createTemplate(cell);
            template.setParent(this);
            cellTemplates.add((LayoutGridCellTemplate) template);
          }
        }
      }
    }
    // Must follow the row loop, because the flat child list is built from mGridCellRows.
    initializeChildTemplates();
    this.mContextPath = mOwner.getContextPath();
  }

  /**
   * Flattens the rows in row-major order into mChildTemplates. When no row has cells the child
   * list stays as the base class left it.
   */
  private void initializeChildTemplates()
  {
    if (this.mGridCellRows != null)
    {
      this.mChildTemplates = new ArrayList<Template> ();
      for (List<LayoutGridCellTemplate> x : mGridCellRows)
      {
        for (LayoutGridCellTemplate c : x)
        {
          c.setParent(this);
          mChildTemplates.add(c);
        }
      }
    }
  }

  private void printLayoutGridCells()
  {
    int ri = 0;
    System.out.println("\nPrint a layout grid.");
    for (String w : this.mGridColumnWidths)
    {
      System.out.println("Column width: " + w);
    }
    if (mGridCellRows != null)
    {
      for (List<LayoutGridCellTemplate> x : mGridCellRows)
      {
        System.out.println("Row Index: " + ri++ + ", Cells: " + x.size());
        for (LayoutGridCellTemplate c : x)
        {
          System.out.println(c.getColumnSpan());
          List<Template> children = c.getChildTemplates();
          if (children != null)
          {
            for (Template t:children)
            {
              System.out.println(t.getTemplateType());
            }
          }
        }
      }
    }
  }

  public List<List<LayoutGridCellTemplate>> getGridCellRows()
  {
    return this.mGridCellRows;
  }

  public List<String> getGridColumnWidths()
  {
    return this.mGridColumnWidths;
  }

  public Map<String, String> getGridStyleProperties()
  {
    return this.mGridStyleProperties;
  }

  public boolean isComposite()
  {
    return true;
  }
}
