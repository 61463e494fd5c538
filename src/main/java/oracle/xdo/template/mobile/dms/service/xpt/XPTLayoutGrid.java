/*
 * Builds a layout grid from its XPT element: column widths come from the Column children, and a
 * two-dimensional list of cell templates comes from the Cell children of each Row. The constructor
 * sets the type and then calls initialize. initialize fills the width list and the row lists, then
 * flattens the cells into the child-template list and copies the owner's context path. After
 * construction, the getters only return these structures.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.api.internal.LayoutGridCellTemplate;
import oracle.xdo.template.mobile.dms.api.internal.LayoutGridTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * XPT source for component LayoutGrid in a report.
 */
@SuppressWarnings("restriction")
public class XPTLayoutGrid extends XPTComponent implements LayoutGridTemplate
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");

  // 2D List - the rows first, then the list of cells in each row.
  private List<List<LayoutGridCellTemplate>> mGridCellRows = null;
  private List<String> mGridColumnWidths;
  private Map<String, /*style properties*/String> mGridStyleProperties;
  /**
   * mColumnCount counts Column elements; mRowCount counts every Row element, including rows with
   * no cells.
   */
  int mColumnCount = 0;
  int mRowCount = 0;

  public XPTLayoutGrid(XMLElement xptElement, ReportTemplate reportTemplate) {

    super(xptElement, reportTemplate);
    this.mTemplateType = TYPE.LAYOUT_GRID;
    initialize();
  }

  private void initialize() {

    List<XMLElement> cols = DMSXmlUtil.getChildrenByTagName("Column", mXptElement);
    mColumnCount = cols.size();
    if(cols != null && mColumnCount > 0) {
      this.mGridColumnWidths = new ArrayList<String>(cols.size());
    }
    for(XMLElement col : cols) {
      Map<String,String> attrs = DMSXmlUtil.getElementProperties(col);
      String width = attrs.get("column-width");
      // A column without a width, or with an empty one, gets 100px.
      String foColWidth = "100px";// default value to use when the width value is undefined.
      if(width != null && width.length() > 0) {
        foColWidth = width;
        // Only px values are converted; other units such as "2in" are kept as written.
        if(width.endsWith("px") ) {
          // Values given in px are converted.
          foColWidth = DMSDataUtil.convertMeasure(width); 
        }
      }
      mGridColumnWidths.add(foColWidth);
    }

    List<XMLElement> rows = DMSXmlUtil.getChildrenByTagName("Row", mXptElement);
    if(rows != null && rows.size() > 0) {

      // Rows without cells get no entry in mGridCellRows, so its size can be smaller than
      // mRowCount. For Rows with 2, 0 and 3 cells, mRowCount is 3 but mGridCellRows holds 2 lists.
      mRowCount = rows.size();
      mGridCellRows = new ArrayList<List<LayoutGridCellTemplate>>(mRowCount);
      int rowIdx = 0;
      for(XMLElement row : rows) {

        List<XMLElement> cells = DMSXmlUtil.getChildrenByTagName("Cell", row);
        if(cells != null && cells.size() > 0) {

          mGridCellRows.add(new ArrayList(cells.size()));
          List<LayoutGridCellTemplate> cellTemplates = mGridCellRows.get(rowIdx);
          for(XMLElement cell : cells) {

            // The owner must return a LayoutGridCellTemplate for a Cell element; the cast and
            // setParent rely on that.
            Template template = mOwner.createTemplate(cell);
            template.setParent(this);
            cellTemplates.add((LayoutGridCellTemplate)template);
          }
          // rowIdx indexes the rows added to mGridCellRows
          rowIdx++;
        }
      }
    }
    // Runs after the rows are built. It flattens the cells in row-major order, so rows of 3 and 2
    // cells give 5 children: row 0's cells first, then row 1's.
    initializeChildTemplates();
    // The grid takes the owner's context path as its own.
    this.mContextPath = mOwner.getContextPath();
  }

  private void initializeChildTemplates() {

    if(this.mGridCellRows != null) {
      this.mChildTemplates = new ArrayList<Template>();
      for(List<LayoutGridCellTemplate> x : this.mGridCellRows) {
        for(LayoutGridCellTemplate c: x) {
          c.setParent(this);
          this.mChildTemplates.add(c);
        }
      }
    }
  }

  /**
   * Writes column widths, per-row cell counts, each cell's column span and its children's types to
   * standard output.
   */
  private void printLayoutGridCells() {

    int ri = 0;
    System.out.println("\nPrint a layout grid.");
    for(String w : this.mGridColumnWidths) {
      System.out.println("Column width: " + w);
    }
    if(this.mGridCellRows != null) {
      for(List<LayoutGridCellTemplate> x : this.mGridCellRows) {
        System.out.println("Row Index: " + ri++ + ", Cells: " + x.size());
        for(LayoutGridCellTemplate c: x) {
          System.out.println(c.getColumnSpan());

          List<Template> children = c.getChildTemplates();
          if(children != null) {
            for(Template t : children) {
              System.out.println(t.getTemplateType());
            }
          }
        }
      }
    }
  }

  @Override
  public boolean isComposite() { return true; }

  @Override
  public List<List<LayoutGridCellTemplate>> getGridCellRows()
  {
    return this.mGridCellRows;
  }

  @Override
  public List<String> getGridColumnWidths()
  {
    return this.mGridColumnWidths;
  }

  @Override
  public Map<String, String> getGridStyleProperties()
  {
    return mGridStyleProperties;
  }

}
