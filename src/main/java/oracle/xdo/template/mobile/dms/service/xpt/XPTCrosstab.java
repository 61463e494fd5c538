/*
 * Builds a crosstab template from its element when it is constructed. Each RowHeader and
 * ColumnHeader becomes a header whose field ID joins the row or column field IDs. Each MeasureItem
 * of the first CrosstabMeasure child becomes a measure, and summary expressions are registered for
 * every group level plus one extra level for the whole crosstab. Afterwards init registers
 * bindings and merges the filter and conditional-format fields into the used fields. Finally it
 * sets the context path from the absolute field IDs.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * A crosstab: row headers and column headers (each a grouping field, outermost first) and the
 * measure items of its CrosstabMeasure, aggregated at every group level (row levels, then column
 * levels) and over all rows; the measure header holds the label styles.
 */
public class XPTCrosstab extends XPTGrid
{
  /**
   * init fills these lists in document order, and the getters below return the lists themselves,
   * not copies.
   */
  List<XPTRowHeader> mXPTRowHeaders = new ArrayList<XPTRowHeader>();
  List<XPTColumnHeader> mXPTColumnHeaders = new ArrayList<XPTColumnHeader>();
  List<XPTMeasureItem> mXPTMeasureItems = new ArrayList<XPTMeasureItem>();
  /**
   * Stays null when the crosstab has no measureHeader child.
   */
  XPTMeasureHeader mMeasureHeader = null;

  public XPTCrosstab(XMLElement xptElement, ReportTemplate reportTemplate)
  {
    super(xptElement, reportTemplate);
    mTemplateType = Template.TYPE.CROSSTAB;
    // init runs after the base constructors have finished, so any filter bindings they gathered
    // already exist when init merges them into the used fields.
    init(bDebugMode);
  }

  @Override
  void init(boolean debug)
  {
    // init needs a non-null business context, and its context path is kept as the fallback context
    // path.
    String ctxPath = mBusinessContext.getContextPath();
    mRowFieldIDs = new ArrayList<String>();
    mColumnFieldIDs = new ArrayList<String>();
    mMeasureFieldIDs = new ArrayList<String>();
    List<XMLElement> rows = DMSXmlUtil.getXMLElementsByTagName("RowHeader", mXptElement);
    for (XMLElement elem : rows != null ? rows : new ArrayList<XMLElement>())
    {
      XPTRowHeader rh = new XPTRowHeader(elem, mBusinessContext, ctxPath);
      mXPTRowHeaders.add(rh);
      addHeader(rh, mRowFieldIDs);
      // mNumRows and mNumColumns count the headers, and their sum below is the number of group
      // levels.
      mNumRows++;
    }
    List<XMLElement> columns = DMSXmlUtil.getXMLElementsByTagName("ColumnHeader", mXptElement);
    for (XMLElement elem : columns != null ? columns : new ArrayList<XMLElement>())
    {
      XPTColumnHeader ch = new XPTColumnHeader(elem, mBusinessContext, ctxPath);
      mXPTColumnHeaders.add(ch);
      addHeader(ch, mColumnFieldIDs);
      mNumColumns++;
    }
    XMLElement measures = null;
    // Only direct children are searched, and the loop stops at the first CrosstabMeasure, so any
    // later one is ignored.
    for (Node n = mXptElement.getFirstChild(); n != null && measures == null; n = n.getNextSibling())
      if (n instanceof XMLElement && "CrosstabMeasure".equals(((XMLElement)n).getTagName()))
        measures = (XMLElement)n;
    // Without a CrosstabMeasure, no measures are read and no summary levels are registered.
    if (measures != null)
    {
      for (XMLElement elem : DMSXmlUtil.getChildrenByTagName("MeasureItem", measures))
      {
        XPTMeasureItem mi = new XPTMeasureItem(elem, mBusinessContext);
        mXPTMeasureItems.add(mi);
        addFieldTemplate(mi);
        mMeasureFieldIDs.add(mi.getFieldID());
        addUsedFieldSet(mi.getUsedDataFields());
        mNumMeasures++;
      }
      // the measures are summarized at each group level and over all rows
      int levels = mNumRows + mNumColumns;
      // populateSummaryExpressionValuesAtLevel subtracts one, so this fills levels 0 to levels-1.
      // For example, two row headers and one column header fill levels 0, 1 and 2 here, and level
      // 3 below.
      for (int j = 0; j < levels; j++)
        populateSummaryExpressionValuesAtLevel(j + 1, mXptElement);
      populateSummaryExpressionValues(levels, mXptElement);
    }
    XMLElement header = DMSXmlUtil.getFirstChildByTagName("measureHeader", mXptElement);
    if (header != null)
      mMeasureHeader = new XPTMeasureHeader(header);

    // Must come after the headers and measures are created. updateUsedFieldSet also relies on
    // addFieldTemplate having already gathered the conditional-format bindings of every header and
    // measure.
    updateBindingInfoMap(mXPTRowHeaders, mXPTColumnHeaders, mXPTMeasureItems);
    updateUsedFieldSet();
    List<String> paths = new ArrayList<String>();
    // Only field IDs starting with "/" count; null and relative IDs are skipped. With none left,
    // the business context path stays.
    for (String fld : getFieldIDs() != null ? getFieldIDs() : new ArrayList<String>())
      if (fld != null && fld.startsWith("/"))
        paths.add(fld);
    mContextPath = paths.isEmpty() ? ctxPath : DMSDataUtil.findLongestContextPath(paths);
  }

  /** A header's field is a group field; a formula header gives several values per row. */
  private void addHeader(XPTRepeatableField header, List<String> fieldIDs)
  {
    addFieldTemplate(header);
    fieldIDs.add(header.getFieldID());
    addUsedFieldSet(header.getUsedDataFields());
    // A header formula that is not a single terminal expression is marked multivalued.
    ExpressionHandler eh = header.getExpressionHandler();
    if (eh != null && !eh.isTerminalExpression())
      eh.setMultivalued(true);
  }

  public List<XPTRowHeader> getRowHeaders()
  {
    return mXPTRowHeaders;
  }

  public List<XPTColumnHeader> getColumnHeaders()
  {
    return mXPTColumnHeaders;
  }

  public List<XPTMeasureItem> getMeasureItems()
  {
    return mXPTMeasureItems;
  }

  public XPTMeasureHeader getMeasureHeader()
  {
    return mMeasureHeader;
  }

  /** The label of each measure: its measure-label-text, or else its field's name. */
  public List<String> getMeasureLabels()
  {
    // Holds one entry per measure item, in measure order, containing whatever getMeasureLabelText
    // returns.
    List<String> labels = new ArrayList<String>(mXPTMeasureItems.size());
    for (XPTMeasureItem mi : mXPTMeasureItems)
      labels.add(mi.getMeasureLabelText());
    return labels;
  }
}
