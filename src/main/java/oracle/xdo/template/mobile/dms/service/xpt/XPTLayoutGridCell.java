/*
 * Represents one cell of a layout grid. At construction it builds its child templates from its own
 * element, then gathers the data fields used by those children into one sorted set. It reads its
 * column and row spans from attributes, defaulting each to 1. Apart from the children, the spans
 * and that field set, its template accessors return null, and isComponent reports true.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.LayoutGridCellTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xml.parser.v2.XMLElement;

/**
 * XPT source for layoutgrid cell component.
 */
@SuppressWarnings("restriction")
public class XPTLayoutGridCell extends XPTItem implements LayoutGridCellTemplate
{

  // Data fields used in this cell.
  Set<String> mUsedDataFields = null;
  /**
   * Spans default to 1 when the attribute is missing or empty.
   */
  int mColspan = 1;
  int mRowspan = 1;

  public XPTLayoutGridCell(XMLElement xptElement, ReportTemplate reportTemplate) {

    super(xptElement, reportTemplate);
    this.mTemplateType = TYPE.LAYOUT_GRID_CELL;
    initialize();
    // Spans are read from the attributes, which XPTItem's construction fills from the element's
    // Property key/value pairs; "2" becomes 2. A non-numeric value throws NumberFormatException.
    String span = getAttribute("number-columns-spanned");
    if(span !=null && span.length() > 0) {
      mColspan = Integer.valueOf(span);
    }
    String rspan = getAttribute("number-rows-spanned");
    if(rspan !=null && rspan.length() > 0) {
      mRowspan = Integer.valueOf(rspan);
    }
  }

  private void initialize() {

    // Create all of its children.
    this.mChildTemplates = createChildTemplates(mXptElement);
    // With no children, mUsedDataFields stays null instead of becoming an empty set.
    if(mChildTemplates != null && mChildTemplates.size() > 0) {

      // Collect the data fields used by the child components.
      this.mUsedDataFields = new TreeSet<String>();
      // Only ComponentTemplate children add fields; page breaks and other templates are skipped.
      for(Template t : mChildTemplates) {
        if(t instanceof ComponentTemplate) {
          ComponentTemplate ct = (ComponentTemplate)t;
          Set<String> used = ct.getUsedDataFields();
          // The TreeSet merges duplicates and sorts: children using {"B","A"} and {"B"} give
          // {"A","B"}.
          if(used != null) {
            // Add the data fields used by this child to the set.
            this.mUsedDataFields.addAll(used);
          }
        }
      }
    }
  }

  /**
   * Returns null when the cell has no children; callers must handle null.
   */
  @Override
  public Set<String> getUsedDataFields() { return mUsedDataFields; }

  @Override
  public List<Template> getChildTemplates() {

    // Returns the stored list itself, so changes by the caller affect this cell.
    return mChildTemplates;
  }

  @Override
  public boolean isComposite() { return true; }

  @Override
  public int getColumnSpan()
  {
    return this.mColspan;
  }

  @Override
  public int getRowSpan() {

    return this.mRowspan;
  }

  /**
   * This method and each accessor below it return null, except isComponent, which returns true. A
   * cell exposes its data only through its children.
   */
  @Override
  public Map<String, BindingInfo> getBindingInfoMap()
  {
    return null;
  }

  @Override
  public Set<String> getConditionalFormatBindings()
  {
    return null;
  }

  @Override
  public DataAggregator getDataAggregatorAt(int sequenceNumber)
  {
    return null;
  }

  @Override
  public List<String> getFieldIDs()
  {
    return null;
  }

  @Override
  public List<FieldTemplate> getFieldTemplates()
  {
    return null;
  }

  @Override
  public Set<String> getFilterBindings()
  {
    return null;
  }

  @Override
  public List<UrlProperty> getUrlProperties()
  {
    return null;
  }

  @Override
  public List<IValueExpression> getValueExpressionAt(int sequenceNumber)
  {
    return null;
  }

  @Override
  public BusinessContext getBusinessContext() {

    return null;
  }

  @Override
  public String getContextPath() {

    // Returns null whatever context path was set.
    return null;
  }

  @Override
  public DMSFilter getFilter() {

    return null;
  }

  /**
   * Overrides XPTItem's default of false.
   */
  @Override
  public boolean isComponent() { return true; }

  @Override
  public ExpressionHandler getFilterExpressionHandler() {

    return null;
  }
}
